package standin;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the terminal's printer group (type 09): keeps each printed job's lines with their
 * settings and its images, and reports the status a test set.
 */
public class PrinterGroup implements TerminalStandIn.Group {

	public static final int READY = 0;
	public static final int BUSY = 1;
	public static final int NO_PAPER = 2;
	public static final int OVERHEAT = 3;

	/** A line of text with the settings it was printed with. */
	public static class Line {
		public String text;
		public int grey, hzFont, ascFont, border, column, row;
		public boolean underline;
	}

	/** An image: width and height in pixels, one bit per pixel, rows padded to whole bytes. */
	public static class Image {
		public int xsize, ysize, xpos;
		public byte[] bits = new byte[0];

		public boolean dark(int x, int y) {
			return (bits[y * ((xsize + 7) / 8) + x / 8] & (0x80 >> (x % 8))) != 0;
		}
	}

	private final List<List<Object>> printed = new ArrayList<List<Object>>();
	private List<Object> job = new ArrayList<Object>();
	private final Line settings = new Line();
	private volatile int status = READY;
	private int busyPolls = 0;

	/** The printer's status from now on: READY, NO_PAPER, OVERHEAT. */
	public void setStatus(int status) {
		this.status = status;
	}

	/** The jobs printed so far, each a list of Line and Image in print order. */
	public synchronized List<List<Object>> getPrinted() {
		return new ArrayList<List<Object>>(printed);
	}

	@Override
	public synchronized byte[] handle(int id, byte[] p) {
		switch (id) {
		case 0x01:
			job = new ArrayList<Object>();
			break;
		case 0x02:
			settings.hzFont = p[0] & 0xFF;
			settings.ascFont = p[1] & 0xFF;
			break;
		case 0x03:
			if (busyPolls > 0) {
				busyPolls--;
				return TerminalStandIn.reply(0, (byte) BUSY);
			}
			return TerminalStandIn.reply(0, (byte) status);
		case 0x04:
			settings.grey = p[0] & 0xFF;
			break;
		case 0x05:
			Line line = new Line();
			line.text = new String(p, 2, TerminalStandIn.bcd(p, 0, 2), Charset.forName("GBK"));
			line.grey = settings.grey;
			line.hzFont = settings.hzFont;
			line.ascFont = settings.ascFont;
			line.border = settings.border;
			line.column = settings.column;
			line.row = settings.row;
			line.underline = settings.underline;
			job.add(line);
			break;
		case 0x06:
			Image image = new Image();
			image.xsize = TerminalStandIn.bcd(p, 0, 2);
			image.ysize = TerminalStandIn.bcd(p, 2, 2);
			image.xpos = p[4] & 0xFF;
			job.add(image);
			addBits(image, p, 6);
			break;
		case 0x0A:
			addBits((Image) job.get(job.size() - 1), p, 1);
			break;
		case 0x07:
			settings.border = p[0] & 0xFF;
			settings.column = p[1] & 0xFF;
			settings.row = p[2] & 0xFF;
			break;
		case 0x08:
			settings.underline = p[0] != 0;
			break;
		case 0x09:
			if (status == READY) {
				printed.add(job);
				busyPolls = 1;
			}
			job = new ArrayList<Object>();
			break;
		default:
			return null;
		}
		return TerminalStandIn.reply(0);
	}

	private static void addBits(Image image, byte[] p, int off) {
		int n = TerminalStandIn.bcd(p, off, 2);
		byte[] bits = new byte[image.bits.length + n];
		System.arraycopy(image.bits, 0, bits, 0, image.bits.length);
		System.arraycopy(p, off + 2, bits, image.bits.length, n);
		image.bits = bits;
	}
}
