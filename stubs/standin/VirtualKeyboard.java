package standin;

import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Stand-in for the terminal's virtual keyboard (type E4): a shuffled key layout, key bitmaps, PIN blocks.
 */
public class VirtualKeyboard implements TerminalStandIn.Group {
	public static final int NO_PIN_KEY = 0x8301;
	private static final int[] GLYPHS = {0x7B6F, 0x2C97, 0x73E7, 0x73CF, 0x5BC9, 0x79CF, 0x79EF, 0x7249, 0x7BEF, 0x7BCF};
	private static final Charset GB2312 = Charset.forName("GB2312");

	private final KeyStore keys;
	private final char[] layout = "0123456789".toCharArray();

	VirtualKeyboard(KeyStore keys) {
		this.keys = keys;
	}

	/** The digit on each key position. */
	public synchronized String layout() {
		return new String(layout);
	}

	@Override
	public synchronized byte[] handle(int id, byte[] p) {
		switch (id) {
		case 0x01:
			SecureRandom random = new SecureRandom();
			for (int i = layout.length - 1; i > 0; i--) {
				int j = random.nextInt(i + 1);
				char c = layout[i];
				layout[i] = layout[j];
				layout[j] = c;
			}
			return TerminalStandIn.reply(0);
		case 0x02:
			if (p[0] < 0 || p[0] > 9) {
				return TerminalStandIn.reply(0xE401);
			}
			if (p[1] != 0) {
				return TerminalStandIn.reply(0xE402);
			}
			// One fragment: the key's digit in a 3x5 font, one byte per row.
			int glyph = GLYPHS[layout[p[0]] - '0'];
			byte[] data = {p[0], 1, 0, 0, 5, 0, 0, 0, 0, 0};
			for (int row = 0; row < 5; row++) {
				data[5 + row] = (byte) (((glyph >> (12 - 3 * row)) & 7) << 5);
			}
			return TerminalStandIn.reply(0, data);
		case 0x03:
			// table length, table (key positions typed), key group, parameter length, parameter (PAN);
			// the positions go through the layout to the PIN, encrypted with the group's PIN key.
			int n = p[0] & 0xFF;
			if (p.length < n + 3 || p.length != n + 3 + (p[n + 2] & 0xFF)) {
				return TerminalStandIn.reply(0xE403);
			}
			StringBuilder pin = new StringBuilder();
			for (char c : new String(p, 1, n, GB2312).toCharArray()) {
				if (c < '0' || c > '9') {
					return TerminalStandIn.reply(0xE403);
				}
				pin.append(layout[c - '0']);
			}
			byte[] key = keys.get(p[n + 1] & 0xFF, KeyStore.PIN);
			if (key == null) {
				return TerminalStandIn.reply(NO_PIN_KEY);
			}
			String pan = new String(Arrays.copyOfRange(p, n + 3, p.length), GB2312);
			return TerminalStandIn.reply(0, KeyStore.des(key, KeyStore.clearPinBlock(pin.toString(), pan), true));
		default:
			return null;
		}
	}
}
