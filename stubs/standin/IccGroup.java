package standin;

import java.util.Arrays;

/**
 * Stand-in for the terminal's IC card group (type 04): slot 0 holds the inserted card.
 */
public class IccGroup implements TerminalStandIn.Group {
	private final CardReader reader;
	private boolean powered = false;

	IccGroup(CardReader reader) {
		this.reader = reader;
	}

	@Override
	public byte[] handle(int id, byte[] p) {
		Card card = reader.inserted();
		boolean present = card != null && card.chip;
		if (id == 0x01) {
			return TerminalStandIn.reply(0, (byte) (present ? 1 : 0), (byte) 0, (byte) 0, (byte) 0, (byte) 0);
		}
		if (p.length < 1 || p[0] != 0) {
			return TerminalStandIn.reply(0x0401);
		}
		switch (id) {
		case 0x02:
			powered = present;
			if (!present) {
				return TerminalStandIn.reply(0x0402);
			}
			return TerminalStandIn.reply(0, concat(TerminalStandIn.bcd(card.atr.length, 2), card.atr));
		case 0x03:
			int n = (int) TerminalStandIn.bcd(p, 1, 2);
			if (p.length != 3 + n || n < 4) {
				return TerminalStandIn.reply(0x0401);
			}
			if (!present || !powered) {
				return TerminalStandIn.reply(0x0403);
			}
			byte[] cmd = Arrays.copyOfRange(p, 3, p.length);
			// The card answers SELECT by name with the name and 90 00, anything else with 6D 00.
			byte[] resp = {0x6D, 0x00};
			if (cmd[0] == 0x00 && cmd[1] == (byte) 0xA4 && cmd[2] == 0x04 && n > 5 && n >= 5 + (cmd[4] & 0xFF)) {
				resp = concat(Arrays.copyOfRange(cmd, 5, 5 + (cmd[4] & 0xFF)), new byte[] {(byte) 0x90, 0x00});
			}
			return TerminalStandIn.reply(0, concat(TerminalStandIn.bcd(resp.length, 2), resp));
		case 0x04:
			powered = false;
			return TerminalStandIn.reply(0);
		default:
			return null;
		}
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] out = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, out, a.length, b.length);
		return out;
	}
}
