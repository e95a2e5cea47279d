package standin;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the terminal's key group store (type 0A): main and work keys per group in the
 * shared KeyStore, the current group, DUKPT groups with their KSN.
 */
public class KeyRelGroup implements TerminalStandIn.Group {

	/** Key groups 0..GROUPS-1 in each key file (0 main/work keys, 1 DUKPT). */
	public static final int GROUPS = 10;

	private final KeyStore keys;
	private final Map<Integer, byte[][]> dukpt = new HashMap<Integer, byte[][]>();
	private int dukptCurrent = -1;

	public KeyRelGroup(KeyStore keys) {
		this.keys = keys;
	}

	@Override
	public byte[] handle(int id, byte[] p) {
		switch (id) {
		case 0x01:
			keys.clearAll();
			dukpt.clear();
			dukptCurrent = -1;
			return TerminalStandIn.reply(0);
		case 0x02:
		case 0x05:
			if (p[0] != 0) {
				return TerminalStandIn.reply(0x0A01);
			}
			if ((p[1] & 0xFF) >= GROUPS) {
				return TerminalStandIn.reply(0x0A02);
			}
			if (id == 0x02) {
				keys.clear(p[1] & 0xFF);
			} else {
				keys.setCurrent(p[1] & 0xFF);
			}
			return TerminalStandIn.reply(0);
		case 0x03:
		case 0x04:
			return importKey(id == 0x04, p);
		case 0x06:
			int current = keys.getCurrent();
			return current < 0 ? TerminalStandIn.reply(0x0A08) : TerminalStandIn.reply(0, (byte) 0, (byte) current);
		case 0x07:
			return status(p[0], p[1] & 0xFF);
		case 0x08:
			return TerminalStandIn.reply(0, TerminalStandIn.bcd(countKeys(), 4));
		case 0x09:
			// The stand-in holds no revocation list, so none is injected.
			return TerminalStandIn.reply(0, TerminalStandIn.bcd(0, 4));
		case 0x0A:
			return importDukpt(p);
		case 0x0B:
			return ksn();
		default:
			return null;
		}
	}

	/** 03: fid gid len key tail; 04: fid gid wktype len key tail. A work key comes under the main key. */
	private byte[] importKey(boolean work, byte[] p) {
		int gid = p[1] & 0xFF;
		int type = work ? p[2] : KeyStore.MAIN;
		int at = work ? 3 : 2;
		int len = p[at];
		if (p[0] != 0) {
			return TerminalStandIn.reply(0x0A01);
		}
		if (gid >= GROUPS) {
			return TerminalStandIn.reply(0x0A02);
		}
		if (work && (type < KeyStore.PIN || type > KeyStore.TRACK)) {
			return TerminalStandIn.reply(0x0A03);
		}
		if (len != 8 && len != 16) {
			return TerminalStandIn.reply(0x0A04);
		}
		byte[] key = Arrays.copyOfRange(p, at + 1, at + 1 + len);
		if (work) {
			byte[] main = keys.get(gid, KeyStore.MAIN);
			if (main == null) {
				return TerminalStandIn.reply(0x0A07);
			}
			key = KeyStore.des(main, key, false);
		}
		if (!checks(key, p, at + 1 + len)) {
			return TerminalStandIn.reply(0x0A01);
		}
		keys.put(gid, type, key);
		return TerminalStandIn.reply(0);
	}

	/**
	 * The check block at p[at]: 00, or len, check data, 4-byte check value, which must be the
	 * first 4 bytes of the check data (zero-padded to 8) encrypted with the key.
	 */
	private static boolean checks(byte[] key, byte[] p, int at) {
		int len = p[at] & 0xFF;
		if (len == 0) {
			return true;
		}
		byte[] data = Arrays.copyOfRange(p, at + 1, at + 1 + (len + 7) / 8 * 8);
		Arrays.fill(data, len, data.length, (byte) 0);
		byte[] value = Arrays.copyOfRange(p, at + 1 + len, at + 5 + len);
		return Arrays.equals(Arrays.copyOf(KeyStore.des(key, data, true), 4), value);
	}

	/** One bit per key held: bit 0 main, 1 PIN, 2 MAC, 3 track; in file 1, bit 0 the DUKPT key. */
	private byte[] status(int fid, int gid) {
		if (fid != 0 && fid != 1) {
			return TerminalStandIn.reply(0x0A01);
		}
		if (gid >= GROUPS) {
			return TerminalStandIn.reply(0x0A02);
		}
		int bits = 0;
		if (fid == 1) {
			bits = dukpt.containsKey(gid) ? 1 : 0;
		} else {
			for (int type = KeyStore.MAIN; type <= KeyStore.TRACK; type++) {
				bits |= keys.get(gid, type) == null ? 0 : 1 << type;
			}
		}
		return TerminalStandIn.reply(0, (byte) bits);
	}

	private int countKeys() {
		int n = dukpt.size();
		for (int gid = 0; gid < GROUPS; gid++) {
			for (int type = KeyStore.MAIN; type <= KeyStore.TRACK; type++) {
				n += keys.get(gid, type) == null ? 0 : 1;
			}
		}
		return n;
	}

	/** gid, len key, check block, len ksn, check block (checked with the key as well). */
	private byte[] importDukpt(byte[] p) {
		int gid = p[0] & 0xFF;
		int len = p[1];
		if (gid >= GROUPS) {
			return TerminalStandIn.reply(0x0A02);
		}
		if (len != 8 && len != 16) {
			return TerminalStandIn.reply(0x0A04);
		}
		byte[] key = Arrays.copyOfRange(p, 2, 2 + len);
		int at = 2 + len;
		boolean ok = checks(key, p, at);
		at += p[at] == 0 ? 1 : 5 + (p[at] & 0xFF);
		int ksnLen = p[at];
		if (ksnLen != 10) {
			return TerminalStandIn.reply(0x0A04);
		}
		byte[] ksn = Arrays.copyOfRange(p, at + 1, at + 11);
		if (!ok || !checks(key, p, at + 11)) {
			return TerminalStandIn.reply(0x0A01);
		}
		dukpt.put(gid, new byte[][] {key, ksn});
		dukptCurrent = gid;
		return TerminalStandIn.reply(0);
	}

	/** Advances the 21-bit counter of the last loaded DUKPT group; replies len, KSN. */
	private byte[] ksn() {
		byte[][] group = dukpt.get(dukptCurrent);
		if (group == null) {
			return TerminalStandIn.reply(0x0A07);
		}
		byte[] ksn = group[1];
		int counter = ((ksn[7] & 0x1F) << 16 | (ksn[8] & 0xFF) << 8 | (ksn[9] & 0xFF)) + 1;
		ksn[7] = (byte) (ksn[7] & 0xE0 | counter >> 16 & 0x1F);
		ksn[8] = (byte) (counter >> 8);
		ksn[9] = (byte) counter;
		byte[] data = new byte[11];
		data[0] = 10;
		System.arraycopy(ksn, 0, data, 1, 10);
		return TerminalStandIn.reply(0, data);
	}
}
