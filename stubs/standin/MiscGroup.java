package standin;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the terminal's misc group (type 0B): buzzer, LEDs, date, random bytes, NV memory,
 * firmware version, system info and command mode.
 */
public class MiscGroup implements TerminalStandIn.Group {

	public static final String FIRMWARE_VERSION = "RDP-2.4.1";
	/** Bytes of NV memory the terminal holds. */
	public static final int NV_SIZE = 4096;

	private final TerminalStandIn terminal;
	private String date = null;
	private boolean clockLocked = false;
	private final Map<Integer, byte[]> systemInfo = new HashMap<Integer, byte[]>();
	private final Map<Integer, Boolean> leds = new HashMap<Integer, Boolean>();
	private volatile int[] buzzer = null;
	private final byte[] nv = new byte[NV_SIZE];
	private final SecureRandom random = new SecureRandom();
	private boolean cmdMode = false;

	public MiscGroup(TerminalStandIn terminal) {
		this.terminal = terminal;
		systemInfo.put(1, "DRV-1.0.7".getBytes(StandardCharsets.US_ASCII));
		systemInfo.put(2, "SN20261213001".getBytes(StandardCharsets.US_ASCII));
	}

	/** The date that was last set, yyyyMMddHHmmss, or null. */
	public String getDate() {
		return date;
	}

	/** While the clock is locked the terminal refuses every date, as 0B01. */
	public void lockClock(boolean locked) {
		clockLocked = locked;
	}

	/** Whether LED index was last switched on, or null when it was never switched. */
	public synchronized Boolean getLed(int index) {
		return leds.get(index);
	}

	/** The last beep pattern: repeat, on time, off time (ms); or null. */
	public int[] getBuzzer() {
		return buzzer;
	}

	/** Leaves command mode, answering the SDK's request; false when not in command mode. */
	public synchronized boolean exitCmdMode() {
		if (!cmdMode) {
			return false;
		}
		cmdMode = false;
		terminal.answer(0x0B, 0x0A, TerminalStandIn.reply(0));
		return true;
	}

	@Override
	public synchronized byte[] handle(int id, byte[] payload) {
		switch (id) {
		case 0x01:
			buzzer = new int[] {payload[0] & 0xFF, TerminalStandIn.bcd(payload, 1, 4), TerminalStandIn.bcd(payload, 5, 4)};
			return TerminalStandIn.reply(0);
		case 0x02:
			leds.put(payload[0] & 0xFF, payload[1] != 0);
			return TerminalStandIn.reply(0);
		case 0x03:
			return setDate(new String(payload, StandardCharsets.US_ASCII));
		case 0x04:
			String now = date != null ? date : new java.text.SimpleDateFormat("yyyyMMddHHmmss").format(new java.util.Date());
			return TerminalStandIn.reply(0, now.getBytes(StandardCharsets.US_ASCII));
		case 0x05:
			byte[] rng = new byte[payload[0] & 0xFF];
			random.nextBytes(rng);
			return TerminalStandIn.reply(0, rng);
		case 0x06:
			return readNv(TerminalStandIn.bcd(payload, 0, 4), TerminalStandIn.bcd(payload, 4, 2));
		case 0x07:
			return writeNv(TerminalStandIn.bcd(payload, 0, 4), TerminalStandIn.bcd(payload, 4, 2), payload);
		case 0x08:
			return info(systemInfo.get(payload[0] & 0xFF));
		case 0x09:
			systemInfo.put(payload[0] & 0xFF, new byte[] {payload[1]});
			return TerminalStandIn.reply(0);
		case 0x0A:
			cmdMode = true;
			return null;
		case 0x0B:
			return info(FIRMWARE_VERSION.getBytes(StandardCharsets.US_ASCII));
		default:
			return null;
		}
	}

	private byte[] readNv(int off, int len) {
		if (off + len > NV_SIZE || len > 1020) {
			return TerminalStandIn.reply(0x0B02);
		}
		byte[] data = new byte[2 + len];
		System.arraycopy(TerminalStandIn.bcd(len, 2), 0, data, 0, 2);
		System.arraycopy(nv, off, data, 2, len);
		return TerminalStandIn.reply(0, data);
	}

	private byte[] writeNv(int off, int len, byte[] payload) {
		if (off + len > NV_SIZE || payload.length != 6 + len) {
			return TerminalStandIn.reply(0x0B03);
		}
		System.arraycopy(payload, 6, nv, off, len);
		return TerminalStandIn.reply(0, payload[4], payload[5]);
	}

	private byte[] setDate(String text) {
		try {
			if (clockLocked || !text.matches("\\d{14}")) {
				throw new java.text.ParseException(text, 0);
			}
			java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyyMMddHHmmss");
			format.setLenient(false);
			format.parse(text);
		} catch (java.text.ParseException e) {
			return TerminalStandIn.reply(0x0B01);
		}
		date = text;
		return TerminalStandIn.reply(0);
	}

	private static byte[] info(byte[] value) {
		if (value == null) {
			return TerminalStandIn.reply(0x0B04);
		}
		byte[] data = new byte[1 + value.length];
		data[0] = (byte) value.length;
		System.arraycopy(value, 0, data, 1, value.length);
		return TerminalStandIn.reply(0, data);
	}
}
