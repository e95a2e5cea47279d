package standin;

import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Stand-in for the terminal's QR group (type E5): answers request packets built from the user and
 * price it was sent, and keeps the packets and the QR symbol it is given to show.
 */
public class QrGroup implements TerminalStandIn.Group {

	private static final Charset GBK = Charset.forName("GBK");

	private String user = null;
	private String price = null;
	private String loginPacket = null;
	private String payPacket = null;
	private String checkPacket = null;
	private int qrSize = 0;
	private byte[] qrBits = null;

	public synchronized String getLoginPacket() {
		return loginPacket;
	}

	public synchronized String getPayPacket() {
		return payPacket;
	}

	public synchronized String getCheckPacket() {
		return checkPacket;
	}

	/** Width of the QR matrix shown. */
	public synchronized int getQrSize() {
		return qrSize;
	}

	/** Whether the module at x, y of the symbol shown is dark (row by row, low bit first). */
	public synchronized boolean qrDark(int x, int y) {
		int k = y * qrSize + x;
		return (qrBits[k / 8] & (1 << (k % 8))) != 0;
	}

	@Override
	public synchronized byte[] handle(int id, byte[] p) {
		switch (id) {
		case 0x01:
			int n = p[0] & 0xFF;
			user = new String(p, 1, n, GBK);
			return packet("{\"user\":\"" + user + "\",\"step\":\"login\"}");
		case 0x02:
			loginPacket = new String(p, GBK);
			break;
		case 0x03:
			price = new String(p, GBK);
			return packet("{\"user\":\"" + user + "\",\"price\":\"" + price + "\"}");
		case 0x04:
			int len = TerminalStandIn.bcd(p, 0, 2);
			int size = p[2 + len + 2] & 0xFF;
			int bits = TerminalStandIn.bcd(p, 2 + len + 3, 2);
			if (bits != (size * size + 7) / 8) {
				return TerminalStandIn.reply(0xE501);
			}
			payPacket = new String(p, 2, len, GBK);
			qrSize = size;
			qrBits = Arrays.copyOfRange(p, 2 + len + 5, 2 + len + 5 + bits);
			break;
		case 0x05:
			return packet("{\"user\":\"" + user + "\",\"price\":\"" + price + "\",\"step\":\"check\"}");
		case 0x06:
			checkPacket = new String(p, GBK);
			break;
		default:
			return null;
		}
		return TerminalStandIn.reply(0);
	}

	private static byte[] packet(String json) {
		return TerminalStandIn.reply(0, json.getBytes(GBK));
	}
}
