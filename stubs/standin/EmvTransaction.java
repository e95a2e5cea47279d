package standin;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the EMV transaction the terminal runs with the presented card (group E0, run by
 * EmvGroup under its lock): the start (01), the card data (03), the dialogs the card calls for,
 * each pushed and its answer awaited (05..0B, 0D), and the result it pushes (EmvReturn on 01).
 */
class EmvTransaction {
	/** Time from a start or an answer to the terminal's next push. */
	static final long STEP_MS = 100;
	private static final Charset GBK = Charset.forName("GBK");
	/** The data the cryptogram (9F26) covers, in this order. */
	private static final String[] CRYPTOGRAM_DATA = {"9F02", "9F03", "9A", "9C", "9F37", "9F36", "9F27", "57",
			"5F24", "5F34", "84"};

	private final TerminalStandIn terminal;
	private final EmvGroup group;
	private final SecureRandom random = new SecureRandom();

	private Card card;
	private final List<Card.App> candidates = new ArrayList<Card.App>();
	private Card.App app;
	private long amount;
	private int type;
	private boolean qpboc;
	private boolean forceOnline;
	private Keypad.PinOutcome pinOutcome;
	private byte[] pinBlock;
	private int stage;
	/** The id of the answer awaited, or -1. */
	private int awaiting = -1;
	/** Counts the dialogs, so that a late timeout finds its own dialog answered. */
	private int dialogs;
	/** It went online: the next start completes it. */
	private boolean online;
	/** This transaction's data by tag hex, as getEmvData answers it. */
	private final Map<String, byte[]> data = new HashMap<String, byte[]>();

	EmvTransaction(TerminalStandIn terminal, EmvGroup group) {
		this.terminal = terminal;
		this.group = group;
	}

	/** The PAN of the card in the transaction, or null. */
	String pan() {
		return card == null ? null : card.pan;
	}

	/** A stop ends what runs. */
	void stop() {
		online = false;
		awaiting = -1;
	}

	/** A start, a data request, or the answer to a dialog; never a reply but to the data request. */
	byte[] handle(int id, byte[] p) {
		if (id == 0x01) {
			if (online) {
				complete(p);
			} else {
				start(p);
			}
			return null;
		}
		if (id == 0x03) {
			return emvData(p);
		}
		if (id != awaiting) {
			return null;
		}
		awaiting = -1;
		int answer = p.length > 2 ? p[2] & 0xFF : 0;
		switch (id) {
		case 0x09:
			if (answer >= candidates.size()) {
				finish(-1);
				return null;
			}
			app = candidates.get(answer);
			break;
		case 0x06: // confirm and ID confirmation: ENTER goes on, ESC ends
		case 0x0A:
		case 0x07: // account type: CANCEL ends
			if (answer == 0) {
				finish(-1);
				return null;
			}
			break;
		case 0x08: // issuer referral: ACCEPT, DENIAL or CANCEL
			finish(answer == 1 ? 1 : answer == 2 ? 2 : -1);
			return null;
		case 0x0B: // the PIN entry runs (EmvGroup pushes its events); its end is acknowledged on 0D
			pinOutcome = terminal.keypad.getPinOutcome();
			pinBlock = pinOutcome == Keypad.PinOutcome.ENTERED && terminal.keys.get(KeyStore.PIN) != null
					? terminal.keys.pinBlock(terminal.keypad.getPin(), card.pan) : null;
			awaiting = 0x0D;
			return null;
		case 0x0D:
			if (pinBlock == null && pinOutcome != Keypad.PinOutcome.BYPASS) {
				finish(-1);
				return null;
			}
			break;
		default: // 05: the prompt was seen
			break;
		}
		advance();
		return null;
	}

	/** mode, type, seq, amount request, RF id, force online, account, amount, other amount (BCD 6). */
	private void start(byte[] p) {
		boolean rf = p[0] == 1;
		card = rf ? terminal.cards.tapped() : terminal.cards.inserted();
		type = p[1];
		qpboc = rf && p[4] == 0;
		forceOnline = p[5] != 0;
		amount = TerminalStandIn.bcd(p, 7, 6);
		pinOutcome = null;
		pinBlock = null;
		app = null;
		stage = 0;
		awaiting = -1;
		data.clear();
		candidates.clear();
		if (card != null && (rf ? card.contactless : card.chip)) {
			for (Card.App a : card.apps) {
				if (stored(a) != null) {
					candidates.add(a);
				}
			}
		}
		if (candidates.isEmpty()) {
			finish(-1);
			return;
		}
		card.atc++;
		LocalDateTime now = LocalDateTime.now();
		byte[] unpredictable = new byte[4];
		random.nextBytes(unpredictable);
		data.put("9F02", Arrays.copyOfRange(p, 7, 13));
		data.put("9F03", Arrays.copyOfRange(p, 13, 19));
		data.put("9A", KeyStore.hex(now.format(DateTimeFormatter.ofPattern("yyMMdd"))));
		data.put("9F21", KeyStore.hex(now.format(DateTimeFormatter.ofPattern("HHmmss"))));
		data.put("9C", new byte[] {(byte) type});
		data.put("9F37", unpredictable);
		data.put("9F36", new byte[] {(byte) (card.atc >> 8), (byte) card.atc});
		String track2 = card.track2.replace('=', 'D');
		data.put("57", KeyStore.hex(track2.length() % 2 == 0 ? track2 : track2 + "F"));
		int yy = Integer.parseInt(card.expiry.substring(0, 2));
		int mm = Integer.parseInt(card.expiry.substring(2, 4));
		data.put("5F24", KeyStore.hex(card.expiry + YearMonth.of(2000 + yy, mm).lengthOfMonth()));
		data.put("5F34", new byte[] {(byte) card.panSeq});
		advance();
	}

	/** The second start: ARC at 26, online result at 28, field 55 (BCD 2 length) at 29. */
	private void complete(byte[] p) {
		online = false;
		data.put("8A", Arrays.copyOfRange(p, 26, 28));
		int n = (int) TerminalStandIn.bcd(p, 29, 2);
		Map<String, byte[]> f55 = EmvFileGroup.tlv(Arrays.copyOfRange(p, 31, 31 + n));
		if (f55 != null) {
			data.putAll(f55);
		}
		switch (p[28]) {
		case 1:
			finish(1);
			break;
		case 2:
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(group.dialogTimeout);
			text(out, card.pan);
			ask(0x08, out.toByteArray());
			break;
		default: // denied, or no answer from the issuer
			finish(2);
			break;
		}
	}

	/** Pushes the next dialog the card calls for, or the result when none is left. */
	private void advance() {
		int t = group.dialogTimeout;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(t);
		while (true) {
			switch (stage++) {
			case 0:
				if (candidates.size() == 1) {
					app = candidates.get(0);
					break;
				}
				out.write(1);
				out.write(candidates.size());
				for (Card.App a : candidates) {
					text(out, a.label);
				}
				ask(0x09, out.toByteArray());
				// respAppListSelect has no cancel: the choice ends when its time runs out
				final int dialog = dialogs;
				terminal.later(t * 1000L, () -> {
					synchronized (group) {
						if (awaiting == 0x09 && dialogs == dialog) {
							finish(-1);
						}
					}
				});
				return;
			case 1: // the prompt, then the question to confirm
			case 2:
				boolean prompt = stage == 2;
				String msg = prompt ? card.prompt : card.confirm;
				if (msg == null) {
					break;
				}
				text(out, app.label);
				text(out, msg);
				ask(prompt ? 0x05 : 0x06, out.toByteArray());
				return;
			case 3:
				if (!card.accountType) {
					break;
				}
				ask(0x07, out.toByteArray());
				return;
			case 4:
				if (card.certType < 0) {
					break;
				}
				out.write(card.certType);
				text(out, card.certNo);
				ask(0x0A, out.toByteArray());
				return;
			case 5:
				if (!card.onlinePin || qpboc) {
					break;
				}
				out.write(3); // online PIN
				ask(0x0B, out.toByteArray());
				return;
			default:
				decide();
				return;
			}
		}
	}

	/**
	 * qPBOC: online above the stored AID's contactless limit (DF19), else accepted offline. PBOC:
	 * online when forced, above the floor limit (9F1B) or with an online PIN, else accepted.
	 */
	private void decide() {
		data.put("84", KeyStore.hex(app.aid));
		Map<String, byte[]> aid = stored(app);
		if (qpboc) {
			byte[] limit = aid.get("DF19");
			finish(forceOnline || amount > (limit == null ? 0 : TerminalStandIn.bcd(limit, 0, limit.length)) ? 15 : 13);
		} else {
			long floor = new BigInteger(1, aid.get("9F1B")).longValue();
			finish(forceOnline || amount > floor || pinBlock != null ? 3 : 1);
		}
	}

	/**
	 * Pushes the EmvReturn: 00 00, result + 10000 (BCD 4), 10000, advice, force accept, signature,
	 * PIN flag, the PIN block if any, no script results. An accepted transaction is logged.
	 */
	private void finish(int ret) {
		awaiting = -1;
		online = ret == 3;
		if (app != null) {
			int cid = ret == 3 || ret == 15 ? 0x80 : ret == 1 || ret == 13 ? 0x40 : 0x00;
			data.put("9F27", new byte[] {(byte) cid});
			data.put("9F26", cryptogram());
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(new byte[2]);
		out.writeBytes(TerminalStandIn.bcd(10000 + ret, 4));
		out.writeBytes(TerminalStandIn.bcd(10000, 4));
		out.writeBytes(new byte[] {0, 0, 0, (byte) (pinBlock == null ? 0 : 1)});
		if (pinBlock != null) {
			out.writeBytes(pinBlock);
		}
		out.writeBytes(new byte[2]);
		push(0x01, out.toByteArray());
		if (ret == 1 || ret == 13) {
			EmvGroup.LogEntry e = new EmvGroup.LogEntry();
			e.date = hex(data.get("9A"));
			e.time = hex(data.get("9F21"));
			e.amount = amount;
			e.otherAmount = TerminalStandIn.bcd(data.get("9F03"), 0, 6);
			e.type = type;
			e.atc = card.atc;
			group.addToLog(e);
		}
	}

	/** 3DES CBC MAC with the card key over CRYPTOGRAM_DATA, zero-padded. */
	private byte[] cryptogram() {
		ByteArrayOutputStream in = new ByteArrayOutputStream();
		for (String tag : CRYPTOGRAM_DATA) {
			in.writeBytes(data.getOrDefault(tag, new byte[0]));
		}
		byte[] d = Arrays.copyOf(in.toByteArray(), (in.size() + 7) / 8 * 8);
		byte[] mac = new byte[8];
		for (int i = 0; i < d.length; i += 8) {
			for (int j = 0; j < 8; j++) {
				mac[j] ^= d[i + j];
			}
			mac = KeyStore.des(card.key, mac, true);
		}
		return mac;
	}

	/** count, then 2-byte tags (00 xx for one-byte tags): BCD 2 length, the known ones as TLV. */
	private byte[] emvData(byte[] p) {
		if (data.isEmpty()) {
			return TerminalStandIn.reply(0xE002);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < (p[0] & 0xFF); i++) {
			int tag = ((p[1 + 2 * i] & 0xFF) << 8) | (p[2 + 2 * i] & 0xFF);
			String name = String.format(tag > 0xFF ? "%04X" : "%02X", tag);
			byte[] v = data.get(name);
			if (v != null) {
				out.writeBytes(KeyStore.hex(name));
				out.write(v.length);
				out.writeBytes(v);
			}
		}
		byte[] tlv = out.toByteArray();
		byte[] reply = Arrays.copyOf(TerminalStandIn.bcd(tlv.length, 2), 2 + tlv.length);
		System.arraycopy(tlv, 0, reply, 2, tlv.length);
		return TerminalStandIn.reply(0, reply);
	}

	/** The stored AID whose AID starts the application's, or null. */
	private Map<String, byte[]> stored(Card.App a) {
		for (Map.Entry<String, Map<String, byte[]>> e : terminal.emvFile.getAids().entrySet()) {
			if (a.aid.toUpperCase().startsWith(e.getKey())) {
				return e.getValue();
			}
		}
		return null;
	}

	private void ask(int id, byte[] payload) {
		awaiting = id;
		dialogs++;
		push(id, payload);
	}

	private void push(final int id, final byte[] payload) {
		terminal.later(STEP_MS, () -> terminal.push(0xE0, id, payload));
	}

	/** Length byte, then the text in GBK. */
	private static void text(ByteArrayOutputStream out, String s) {
		byte[] b = s.getBytes(GBK);
		out.write(b.length);
		out.writeBytes(b);
	}

	private static String hex(byte[] b) {
		return HexFormat.of().formatHex(b);
	}
}
