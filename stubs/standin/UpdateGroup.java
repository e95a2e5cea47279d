package standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the terminal's update group (type 0C): an update image kept frame by frame and
 * checked against its tag's SHA-256, progress pushed on 0C/04; and the OTA download frames.
 */
public class UpdateGroup implements TerminalStandIn.Group {

	private final TerminalStandIn terminal;
	private String name = null;
	private byte[] sha256 = null;
	private final ByteArrayOutputStream image = new ByteArrayOutputStream();
	private final List<byte[]> otaFrames = new ArrayList<byte[]>();
	private int otaTotal = -1;

	public UpdateGroup(TerminalStandIn terminal) {
		this.terminal = terminal;
	}

	/** The name in the last update tag. */
	public synchronized String getName() {
		return name;
	}

	/** The OTA frames kept since the last OTA download request, each as sent after its number. */
	public synchronized List<byte[]> getOtaFrames() {
		return new ArrayList<byte[]>(otaFrames);
	}

	/** The total given at the end of the OTA download, or -1. */
	public synchronized int getOtaTotal() {
		return otaTotal;
	}

	@Override
	public synchronized byte[] handle(int id, byte[] p) {
		switch (id) {
		case 0x01:
			name = new String(p, 2, p[1] & 0xFF, StandardCharsets.US_ASCII);
			sha256 = Arrays.copyOfRange(p, 2 + (p[1] & 0xFF), 34 + (p[1] & 0xFF));
			image.reset();
			break;
		case 0x02:
			image.write(p, 4, TerminalStandIn.bcd(p, 2, 2));
			return TerminalStandIn.reply(0, p[0], p[1]);
		case 0x03:
			try {
				if (sha256 == null || !MessageDigest.isEqual(sha256,
						MessageDigest.getInstance("SHA-256").digest(image.toByteArray()))) {
					return TerminalStandIn.reply(0x0C02);
				}
			} catch (java.security.NoSuchAlgorithmException e) {
				throw new IllegalStateException(e);
			}
			sha256 = null;
			for (int i = 1; i <= 4; i++) {
				final byte percent = (byte) (25 * i);
				terminal.later(100 * i, () -> terminal.push(0x0C, 0x04, TerminalStandIn.reply(0, percent)));
			}
			break;
		case 0x05:
			otaFrames.clear();
			otaTotal = -1;
			break;
		case 0x06:
			otaFrames.add(Arrays.copyOfRange(p, 2, p.length));
			return TerminalStandIn.reply(0, p[0], p[1]);
		case 0x07:
			otaTotal = TerminalStandIn.bcd(p, 0, 2);
			break;
		default:
			return null;
		}
		return TerminalStandIn.reply(0);
	}
}
