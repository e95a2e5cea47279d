package standin;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the terminal's EMV parameter store (type E1): the config record, AIDs, CAPKs and
 * the certificate and card blacklists, kept as sent and listed as stored.
 */
public class EmvFileGroup implements TerminalStandIn.Group {

	/** The elements an AID record must carry, else E104. */
	private static final String[] AID_MUST = {"9F06", "DF01", "9F08", "DF11", "DF12", "DF13", "9F1B",
			"DF15", "DF16", "DF17", "DF14", "DF18"};
	private static final HexFormat HEX = HexFormat.of().withUpperCase();

	private byte[] config = null;
	/** AID hex -> its elements, tag hex -> value. */
	private final Map<String, Map<String, byte[]>> aids = new LinkedHashMap<String, Map<String, byte[]>>();
	/** RID and index hex (A00000006512) -> the CAPK's elements. */
	private final Map<String, Map<String, byte[]>> capks = new LinkedHashMap<String, Map<String, byte[]>>();
	private final Set<String> disabled = new HashSet<String>();
	/** RID, index and serial, 9 bytes as hex. */
	private final Set<String> certBlk = new LinkedHashSet<String>();
	private final Set<String> cardBlk = new LinkedHashSet<String>();

	/** The config record as last set (layout of EmvConfig.outEmvConfig), or null. */
	public synchronized byte[] getConfig() {
		return config;
	}

	/** The stored AIDs by AID hex, each with its elements by tag hex (e.g. 9F1B floor limit). */
	public synchronized Map<String, Map<String, byte[]>> getAids() {
		return new LinkedHashMap<String, Map<String, byte[]>>(aids);
	}

	/** The enabled CAPKs by RID and index hex (A00000006512), each with its elements by tag hex. */
	public synchronized Map<String, Map<String, byte[]>> getCapks() {
		Map<String, Map<String, byte[]>> out = new LinkedHashMap<String, Map<String, byte[]>>(capks);
		out.keySet().removeAll(disabled);
		return out;
	}

	@Override
	public synchronized byte[] handle(int id, byte[] p) {
		switch (id) {
		case 0x01:
			config = p;
			return TerminalStandIn.reply(0);
		case 0x02:
			return config == null ? TerminalStandIn.reply(0xE102) : TerminalStandIn.reply(0, config);
		case 0x03:
			return aidUpdate(p);
		case 0x04:
			if (p.length == 1 && p[0] == 0x08) {
				aids.clear();
			} else if (p.length >= 2 && p[0] == 0x01 && p.length == 2 + (p[1] & 0xFF)) {
				aids.remove(hex(p, 2, p.length - 2));
			} else {
				return TerminalStandIn.reply(0xE102);
			}
			return TerminalStandIn.reply(0);
		case 0x05:
			return list(aids.keySet(), true);
		case 0x06:
			return capkUpdate(p);
		case 0x07:
			return capkOper(p);
		case 0x08:
			return list(capks.keySet(), false);
		case 0x09:
			if (p.length != 9) {
				return TerminalStandIn.reply(0xE102);
			}
			certBlk.add(hex(p, 0, 9));
			return TerminalStandIn.reply(0);
		case 0x0A:
			return remove(certBlk, p, p.length == 10 ? hex(p, 1, 9) : null);
		case 0x0B:
			return list(certBlk, false);
		case 0x0C:
			if (p.length < 2 || p.length != 1 + (p[0] & 0xFF)) {
				return TerminalStandIn.reply(0xE102);
			}
			cardBlk.add(hex(p, 1, p.length - 1));
			return TerminalStandIn.reply(0);
		case 0x0D:
			return remove(cardBlk, p, p.length >= 2 && p.length == 2 + (p[1] & 0xFF) ? hex(p, 2, p.length - 2) : null);
		case 0x0E:
			return list(cardBlk, true);
		default:
			return null;
		}
	}

	private byte[] aidUpdate(byte[] p) {
		Map<String, byte[]> tlv = tlv(p);
		if (tlv == null) {
			return TerminalStandIn.reply(0xE103);
		}
		for (String tag : AID_MUST) {
			if (!tlv.containsKey(tag)) {
				return TerminalStandIn.reply(0xE104);
			}
		}
		byte[] aid = tlv.get("9F06");
		if (aid.length < 5 || aid.length > 16) {
			return TerminalStandIn.reply(0xE103);
		}
		aids.put(HEX.formatHex(aid), tlv);
		return TerminalStandIn.reply(0);
	}

	private byte[] capkUpdate(byte[] p) {
		Map<String, byte[]> tlv = tlv(p);
		byte[] rid = tlv == null ? null : tlv.get("9F06");
		byte[] index = tlv == null ? null : tlv.get("9F22");
		byte[] modulus = tlv == null ? null : tlv.get("DF02");
		byte[] exponent = tlv == null ? null : tlv.get("DF04");
		byte[] check = tlv == null ? null : tlv.get("DF03");
		if (rid == null || rid.length != 5 || index == null || index.length != 1 || modulus == null
				|| exponent == null || check == null) {
			return TerminalStandIn.reply(0xE105);
		}
		try {
			MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
			sha1.update(rid);
			sha1.update(index);
			sha1.update(modulus);
			sha1.update(exponent);
			if (!Arrays.equals(sha1.digest(), check)) {
				return TerminalStandIn.reply(0xE105);
			}
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
		String key = HEX.formatHex(rid) + HEX.formatHex(index);
		capks.put(key, tlv);
		disabled.remove(key);
		return TerminalStandIn.reply(0);
	}

	private byte[] capkOper(byte[] p) {
		int oper = p.length == 0 ? 0 : p[0] & 0xFF;
		String key = p.length == 7 ? hex(p, 1, 6) : null;
		if (oper == 0x20 && p.length == 1) {
			capks.clear();
			disabled.clear();
		} else if (oper == 0x40 && p.length == 6) {
			String rid = hex(p, 1, 5);
			capks.keySet().removeIf(k -> k.startsWith(rid));
			disabled.removeIf(k -> k.startsWith(rid));
		} else if (oper == 0x01 && key != null) {
			capks.remove(key);
			disabled.remove(key);
		} else if (oper == 0x04 && key != null) {
			if (capks.containsKey(key)) {
				disabled.add(key);
			}
		} else if (oper == 0x08 && key != null) {
			disabled.remove(key);
		} else {
			return TerminalStandIn.reply(0xE102);
		}
		return TerminalStandIn.reply(0);
	}

	/** Delete (01, then the entry) or clear (20). */
	private static byte[] remove(Set<String> set, byte[] p, String entry) {
		if (p.length == 1 && p[0] == 0x20) {
			set.clear();
		} else if (entry != null && p[0] == 0x01) {
			set.remove(entry);
		} else {
			return TerminalStandIn.reply(0xE102);
		}
		return TerminalStandIn.reply(0);
	}

	/** A count byte, then each entry's bytes, with a length byte before each if asked. */
	private static byte[] list(Set<String> entries, boolean withLength) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(entries.size());
		for (String entry : entries) {
			byte[] b = HEX.parseHex(entry);
			if (withLength) {
				out.write(b.length);
			}
			out.write(b, 0, b.length);
		}
		return TerminalStandIn.reply(0, out.toByteArray());
	}

	/** BER-TLV list to tag hex -> value; null when it does not parse. */
	static Map<String, byte[]> tlv(byte[] p) {
		Map<String, byte[]> out = new LinkedHashMap<String, byte[]>();
		int i = 0;
		try {
			while (i < p.length) {
				int start = i;
				if ((p[i++] & 0x1F) == 0x1F) {
					while ((p[i++] & 0x80) != 0) {
					}
				}
				String tag = hex(p, start, i - start);
				int len = p[i++] & 0xFF;
				if (len == 0x80 || len > 0x82) {
					return null;
				}
				if (len > 0x80) {
					int n = len & 0x7F;
					len = 0;
					while (n-- > 0) {
						len = (len << 8) | (p[i++] & 0xFF);
					}
				}
				if (i + len > p.length) {
					return null;
				}
				out.put(tag, Arrays.copyOfRange(p, i, i + len));
				i += len;
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			return null;
		}
		return out;
	}

	private static String hex(byte[] p, int off, int len) {
		return HEX.formatHex(p, off, off + len);
	}
}
