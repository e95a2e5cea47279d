package standin;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the terminal's file group (type 08): files kept in memory under their names, open
 * handles with their read/write position.
 */
public class FileGroup implements TerminalStandIn.Group {

	/** Open mode bit: create the file when it is not there. */
	public static final int CREATE = 0x01;

	private final Map<String, byte[]> files = new HashMap<String, byte[]>();
	private final Map<Integer, String> names = new HashMap<Integer, String>();
	private final Map<Integer, Integer> positions = new HashMap<Integer, Integer>();
	private int nextHandle = 1;

	@Override
	public synchronized byte[] handle(int id, byte[] p) {
		switch (id) {
		case 0x01:
			String name = new String(p, 2, p[1] & 0xFF, StandardCharsets.US_ASCII);
			if (!files.containsKey(name)) {
				if ((p[0] & CREATE) == 0) {
					return TerminalStandIn.reply(0x0801);
				}
				files.put(name, new byte[0]);
			}
			names.put(nextHandle, name);
			positions.put(nextHandle, 0);
			return TerminalStandIn.reply(0, TerminalStandIn.bcd(nextHandle++, 4));
		case 0x02:
			return TerminalStandIn.reply(names.remove(TerminalStandIn.bcd(p, 0, 4)) == null ? 0x0802 : 0);
		case 0x03:
			return read(TerminalStandIn.bcd(p, 0, 4), TerminalStandIn.bcd(p, 4, 2));
		case 0x04:
			return write(TerminalStandIn.bcd(p, 0, 4), Arrays.copyOfRange(p, 6, 6 + TerminalStandIn.bcd(p, 4, 2)));
		case 0x05:
			return lseek(TerminalStandIn.bcd(p, 0, 4), TerminalStandIn.bcd(p, 4, 4), p[8]);
		case 0x06:
			return TerminalStandIn.reply(files.remove(name(p)) == null ? 0x0806 : 0);
		case 0x07:
			byte[] file = files.get(name(p));
			return file == null ? TerminalStandIn.reply(0x0807) : TerminalStandIn.reply(0, TerminalStandIn.bcd(file.length, 4));
		default:
			return null;
		}
	}

	private byte[] read(int h, int n) {
		byte[] file = h2file(h);
		if (file == null) {
			return TerminalStandIn.reply(0x0803);
		}
		int pos = Math.min(positions.get(h), file.length);
		n = Math.min(n, file.length - pos);
		positions.put(h, pos + n);
		byte[] data = new byte[2 + n];
		System.arraycopy(TerminalStandIn.bcd(n, 2), 0, data, 0, 2);
		System.arraycopy(file, pos, data, 2, n);
		return TerminalStandIn.reply(0, data);
	}

	private byte[] write(int h, byte[] data) {
		byte[] file = h2file(h);
		if (file == null) {
			return TerminalStandIn.reply(0x0804);
		}
		int pos = positions.get(h);
		if (pos + data.length > file.length) {
			file = Arrays.copyOf(file, pos + data.length);
		}
		System.arraycopy(data, 0, file, pos, data.length);
		files.put(names.get(h), file);
		positions.put(h, pos + data.length);
		return TerminalStandIn.reply(0, TerminalStandIn.bcd(data.length, 2));
	}

	/** Mode 0 from the start, 1 from the current position, 2 from the end. */
	private byte[] lseek(int h, int off, int mode) {
		byte[] file = h2file(h);
		if (file == null || mode < 0 || mode > 2) {
			return TerminalStandIn.reply(0x0805);
		}
		int pos = off + (mode == 1 ? positions.get(h) : mode == 2 ? file.length : 0);
		positions.put(h, pos);
		return TerminalStandIn.reply(0, TerminalStandIn.bcd(pos, 4));
	}

	private byte[] h2file(int h) {
		String name = names.get(h);
		return name == null ? null : files.get(name);
	}

	private static String name(byte[] p) {
		return new String(p, 1, p[0] & 0xFF, StandardCharsets.US_ASCII);
	}
}
