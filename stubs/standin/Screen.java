package standin;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

/**
 * Stand-in for the terminal's screen (type 01): keeps what was drawn and shown, for a test to read back.
 */
public class Screen implements TerminalStandIn.Group {
	private static final Charset GBK = Charset.forName("GBK");

	private final List<String> drawn = new ArrayList<String>();
	private int reverse = 0;
	private int backlight = 1;
	private int grey = 0;

	/** What the screen shows, in the order it was drawn. */
	public synchronized List<String> drawn() {
		return new ArrayList<String>(drawn);
	}

	public synchronized int[] settings() {
		return new int[] {reverse, backlight, grey};
	}

	@Override
	public synchronized byte[] handle(int id, byte[] p) {
		int x = p.length > 0 ? p[0] & 0xFF : 0;
		int y = p.length > 1 ? p[1] & 0xFF : 0;
		switch (id) {
		case 0x01:
			drawn.clear();
			break;
		case 0x02:
			reverse = x;
			break;
		case 0x03:
			backlight = x;
			break;
		case 0x04:
			grey = x;
			break;
		case 0x05:
			drawn.add("vline " + x + "," + y + " " + (p[2] & 0xFF));
			break;
		case 0x06:
			drawn.add("hline " + x + "," + y + " " + (p[2] & 0xFF));
			break;
		case 0x07:
			drawn.add("text " + x + "," + y + " " + new String(p, 4, (int) TerminalStandIn.bcd(p, 2, 2), GBK));
			break;
		case 0x08:
			int w = p[2] & 0xFF;
			int h = p[3] & 0xFF;
			int n = (int) TerminalStandIn.bcd(p, 4, 2);
			if (n != (w + 7) / 8 * h || p.length != 6 + n) {
				return TerminalStandIn.reply(0x0101);
			}
			drawn.add("image " + x + "," + y + " " + w + "x" + h + " " + HexFormat.of().withUpperCase().formatHex(p, 6, 6 + n));
			break;
		case 0x09:
			// Title and three lines, each: x, length, GBK text.
			drawn.clear();
			for (int i = 0, off = 0; i < 4; i++) {
				int len = p[off + 1] & 0xFF;
				if (len > 0) {
					drawn.add("line" + i + " " + (p[off] & 0xFF) + " " + new String(p, off + 2, len, GBK));
				}
				off += 2 + len;
			}
			break;
		case 0x0A:
			drawn.clear();
			drawn.add("home");
			break;
		default:
			return null;
		}
		return TerminalStandIn.reply(0);
	}
}
