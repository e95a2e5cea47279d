package standin;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the terminal's misc group (type 0B): date, firmware version and system info.
 */
public class MiscGroup implements TerminalStandIn.Group {

	public static final String FIRMWARE_VERSION = "RDP-2.4.1";

	private String date = null;
	private boolean clockLocked = false;
	private final Map<Integer, String> systemInfo = new HashMap<Integer, String>();

	public MiscGroup() {
		systemInfo.put(1, "DRV-1.0.7");
		systemInfo.put(2, "SN20261213001");
	}

	/** The date that was last set, yyyyMMddHHmmss, or null. */
	public String getDate() {
		return date;
	}

	/** While the clock is locked the terminal refuses every date, as 0B01. */
	public void lockClock(boolean locked) {
		clockLocked = locked;
	}

	@Override
	public byte[] handle(int id, byte[] payload) {
		switch (id) {
		case 0x03:
			return setDate(new String(payload, StandardCharsets.US_ASCII));
		case 0x08:
			return info(systemInfo.get(payload[0] & 0xFF));
		case 0x0B:
			return info(FIRMWARE_VERSION);
		default:
			return null;
		}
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

	private static byte[] info(String value) {
		if (value == null) {
			return TerminalStandIn.reply(0x0B04);
		}
		byte[] bytes = value.getBytes(StandardCharsets.US_ASCII);
		byte[] data = new byte[1 + bytes.length];
		data[0] = (byte) bytes.length;
		System.arraycopy(bytes, 0, data, 1, bytes.length);
		return TerminalStandIn.reply(0, data);
	}
}
