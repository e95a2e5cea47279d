package standin;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the terminal's key group (type 02): what a test typed on the keypad, or a timeout.
 */
public class KeyGroup implements TerminalStandIn.Group {
	private final TerminalStandIn terminal;

	KeyGroup(TerminalStandIn terminal) {
		this.terminal = terminal;
	}

	@Override
	public byte[] handle(final int id, byte[] p) {
		Keypad keypad = terminal.keypad;
		String typed = "";
		switch (id) {
		case 0x01:
			typed = keypad.takeKeys(1);
			if (!typed.isEmpty()) {
				return TerminalStandIn.reply(0, (byte) typed.charAt(0));
			}
			break;
		case 0x02:
			typed = keypad.takeKeys(p[3] & 0xFF);
			if (!typed.isEmpty()) {
				byte[] data = ((char) typed.length() + typed).getBytes(StandardCharsets.ISO_8859_1);
				return TerminalStandIn.reply(0, data);
			}
			break;
		case 0x03:
			if (keypad.getAmount() >= 0) {
				return keypad.isAmountConfirmed() ? TerminalStandIn.reply(0, TerminalStandIn.bcd(keypad.getAmount(), 6))
						: TerminalStandIn.reply(0x0203);
			}
			break;
		default:
			return null;
		}
		terminal.later(TerminalStandIn.bcd(p, p.length - 4, 4), () -> terminal.answer(0x02, id, TerminalStandIn.reply(0x0202)));
		return null;
	}
}
