package standin;

import java.nio.charset.Charset;

/**
 * Stand-in for the terminal's PIN entry on its own keypad (type E3, id 03 only): the PIN a test
 * has typed, as an ISO format-0 block under the current group's PIN key, or bypass, cancel, timeout.
 */
public class PinInputGroup implements TerminalStandIn.Group {

	private final KeyStore keys;
	private final Keypad keypad;

	public PinInputGroup(KeyStore keys, Keypad keypad) {
		this.keys = keys;
		this.keypad = keypad;
	}

	@Override
	public byte[] handle(int id, byte[] payload) {
		return id == 0x03 ? enter(keys, keypad, payload, 0) : null;
	}

	/**
	 * The answer to a PIN entry whose PinInput_II block (x, y, type, timeout, limit, PAN length,
	 * PAN) starts at p[at].
	 */
	static byte[] enter(KeyStore keys, Keypad keypad, byte[] p, int at) {
		switch (keypad.getPinOutcome()) {
		case BYPASS:
			return TerminalStandIn.reply(0x832E);
		case TIMEOUT:
			return TerminalStandIn.reply(0x8330);
		case CANCEL:
			return TerminalStandIn.reply(0x8331);
		default:
			break;
		}
		if (keys.get(KeyStore.PIN) == null) {
			return TerminalStandIn.reply(0x0A07);
		}
		String pan = new String(p, at + 6, p[at + 5] & 0xFF, Charset.forName("GBK"));
		return TerminalStandIn.reply(0, keys.pinBlock(keypad.getPin(), pan));
	}
}
