package standin;

import android.talmeria.arqII.ArqConverts;
import android.talmeria.arqII.CRC16;
import android.talmeria.arqII.DataTransmit;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * A stand-in for the mPOS terminal, for the tests and the example only; it is no part of the SDK.
 * It takes whole frames through DataTransmit, checks their CRC, hands each request to the group
 * registered for its type and answers with the same type and id and a payload of reply code and
 * data. Frames it pushes on its own go out at least 50 ms after its last reply, never in the same
 * read. The command groups live in their own classes beside this one.
 */
public class TerminalStandIn implements DataTransmit {

	/** One command group of the terminal, registered by its type. */
	public interface Group {
		/**
		 * Returns the reply payload (reply code and data), or null when the group answers later
		 * through answer() or not at all.
		 */
		byte[] handle(int id, byte[] payload);
	}

	private static final long PUSH_GAP_MS = 50;

	private final Map<Integer, Group> groups = new HashMap<Integer, Group>();
	private final List<byte[]> replies = new ArrayList<byte[]>();
	private final List<byte[]> pushes = new ArrayList<byte[]>();
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
	private long lastReplyAt = 0;
	private int pushSeq = 0;
	private int lastType = -1;
	private int lastId = -1;

	public final MiscGroup misc = new MiscGroup(this);
	public final StatusGroup status = new StatusGroup();
	public final KeyStore keys = new KeyStore();
	public final Keypad keypad = new Keypad();
	public final EmvFileGroup emvFile = new EmvFileGroup();
	public final EmvCommonGroup emvCommon = new EmvCommonGroup(emvFile);
	public final PrinterGroup printer = new PrinterGroup();
	public final FileGroup files = new FileGroup();
	public final UpdateGroup update = new UpdateGroup(this);
	public final QrGroup qr = new QrGroup();
	public final CardReader cards = new CardReader(this);
	public final Screen screen = new Screen();
	public final VirtualKeyboard vk = new VirtualKeyboard(keys);
	public final EmvGroup emv = new EmvGroup(this);

	public TerminalStandIn() {
		register(0x00, status);
		register(0x07, new SecurityGroup());
		register(0x0B, misc);
		register(0xE1, emvFile);
		register(0xE2, emvCommon);
		register(0x0A, new KeyRelGroup(keys));
		register(0x06, new EncryptionGroup(keys, keypad));
		register(0xE6, new FactoryInitGroup());
		register(0x09, printer);
		register(0x08, files);
		register(0x0C, update);
		register(0xE5, qr);
		register(0x01, screen);
		register(0x02, new KeyGroup(this));
		register(0x03, cards);
		register(0x04, new IccGroup(cards));
		register(0xE4, vk);
		register(0xE0, emv);
		register(0xE3, new InputGroup(this));
	}

	public void register(int type, Group group) {
		groups.put(type, group);
	}

	@Override
	public int _arq_send_frame(byte[] frame) {
		int len = frame.length;
		if (len < 11 || frame[0] != 0x02 || frame[len - 1] != 0x03) {
			return 0;
		}
		int crc = CRC16.crc16((short) 0, frame, 1, len - 4) & 0xFFFF;
		if (crc != ((frame[len - 3] & 0xFF) | ((frame[len - 2] & 0xFF) << 8))) {
			return 0;
		}
		final int type = frame[4] & 0xFF;
		final int id = frame[5] & 0xFF;
		final byte[] payload = new byte[len - 11];
		System.arraycopy(frame, 8, payload, 0, payload.length);
		worker.execute(new Runnable() {
			@Override
			public void run() {
				Group group = groups.get(type);
				byte[] reply = group == null ? null : group.handle(id, payload);
				if (reply != null) {
					answer(type, id, reply);
				}
			}
		});
		return 0;
	}

	@Override
	public synchronized byte[] _arq_receive_frame() {
		if (!replies.isEmpty()) {
			lastReplyAt = System.currentTimeMillis();
			return replies.remove(0);
		}
		if (!pushes.isEmpty() && System.currentTimeMillis() - lastReplyAt >= PUSH_GAP_MS) {
			return pushes.remove(0);
		}
		return null;
	}

	/**
	 * Queues a reply to the request of this type and id. Only answered frames count as the SDK's
	 * last request: its acknowledgements of pushes wait for no reply.
	 */
	public synchronized void answer(int type, int id, byte[] payload) {
		lastType = type;
		lastId = id;
		replies.add(frame(0, type, id, payload));
	}

	/**
	 * Queues a frame the terminal sends on its own. Its type and id must differ from the SDK's
	 * last request, which the SDK would take as its reply.
	 */
	public synchronized void push(int type, int id, byte[] payload) {
		if (type == lastType && id == lastId) {
			throw new IllegalStateException("push with the type and id of the last request");
		}
		pushSeq = pushSeq % 255 + 1;
		pushes.add(frame(pushSeq, type, id, payload));
	}

	/** Runs a task on the terminal's side after a delay. */
	public void later(long ms, Runnable task) {
		timer.schedule(task, ms, TimeUnit.MILLISECONDS);
	}

	private static byte[] frame(int seq, int type, int id, byte[] payload) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x02);
		out.write(0x81);
		out.write(0x01);
		out.write(seq);
		out.write(type);
		out.write(id);
		int n = payload.length;
		out.write(bcd(n, 2), 0, 2);
		out.write(payload, 0, n);
		byte[] body = out.toByteArray();
		int crc = CRC16.crc16((short) 0, body, 1, body.length - 1) & 0xFFFF;
		out.write(crc & 0xFF);
		out.write(crc >> 8);
		out.write(0x03);
		return out.toByteArray();
	}

	/** A reply payload: the 2-byte reply code, then the data. */
	public static byte[] reply(int code, byte... data) {
		byte[] out = new byte[2 + data.length];
		out[0] = (byte) (code >> 8);
		out[1] = (byte) code;
		System.arraycopy(data, 0, out, 2, data.length);
		return out;
	}

	/** Packed BCD, most significant digits first, read as the SDK reads it. */
	static int bcd(byte[] b, int off, int len) {
		return (int) ArqConverts.bcd2Dec(b, off, len);
	}

	/** The value as len bytes of packed BCD. */
	static byte[] bcd(long v, int len) {
		byte[] out = new byte[len];
		ArqConverts.dec2Bcd(v, out, len);
		return out;
	}
}
