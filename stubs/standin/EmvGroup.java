package standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the terminal's EMV group (type E0): the transaction (EmvTransaction), the PIN entry
 * that answers a PIN notice, and the logs of the transactions it has completed.
 */
public class EmvGroup implements TerminalStandIn.Group {

	/** One completed transaction as logged; a load (EC) also has the balances around it. */
	public static class LogEntry {
		public String date = "260101"; // yyMMdd
		public String time = "120000"; // HHmmss
		public long amount; // cents
		public long otherAmount;
		public String country = "0156";
		public String currency = "0156";
		public String merchant = "";
		public int type; // 9C
		public int atc; // 9F36
		public boolean load;
		public long balanceBefore;
		public long balanceAfter;
	}

	// The log format: date, time, amount, other amount, country, currency, merchant, type, ATC.
	private static final byte[] LOG_DOL = KeyStore.hex("9A039F21039F02069F03069F1A025F2A029F4E149C019F3602");
	private static final int MERCHANT_LEN = 20;

	/** The seconds the terminal gives each dialog of a transaction. */
	public volatile int dialogTimeout = 30;

	private final TerminalStandIn terminal;
	private final EmvTransaction transaction;
	private InputGroup.KeyEvents pinEvents;
	// the most recent entry first, as record 1
	private final List<LogEntry> transLog = new ArrayList<LogEntry>();
	private final List<LogEntry> loadLog = new ArrayList<LogEntry>();

	public EmvGroup(TerminalStandIn terminal) {
		this.terminal = terminal;
		this.transaction = new EmvTransaction(terminal, this);
	}

	/** Adds a completed transaction to its log (the load log when entry.load). */
	public synchronized void addToLog(LogEntry entry) {
		(entry.load ? loadLog : transLog).add(0, entry);
	}

	@Override
	public synchronized byte[] handle(int id, byte[] payload) {
		switch (id) {
		case 0x02:
			// stop: ends what runs
			transaction.stop();
			return TerminalStandIn.reply(0);
		case 0x0B:
			// the app answers a PIN notice: the terminal runs its PIN entry with the card's PAN
			pinEvents = InputGroup.pinEntry(terminal, 0xE0, 0x0C, 0x0D, transaction.pan());
			return transaction.handle(id, payload);
		case 0x0C:
			// the app has acknowledged a digit count
			pinEvents.next();
			return null;
		case 0x0E:
			return TerminalStandIn.reply(0);
		case 0x13:
			return logFormat(payload[0]);
		case 0x14:
			return logRecord(payload[0], payload[1] & 0xFF);
		default:
			return transaction.handle(id, payload);
		}
	}

	/** Record count, format length, then the format: 9F4F (DF4F for loads), its length, the DOL. */
	private byte[] logFormat(int type) {
		List<LogEntry> log = type == 1 ? loadLog : transLog;
		if (log.isEmpty()) {
			return TerminalStandIn.reply(0xE004);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(log.size());
		out.write(3 + LOG_DOL.length);
		out.write(type == 1 ? 0xDF : 0x9F);
		out.write(0x4F);
		out.write(LOG_DOL.length);
		out.write(LOG_DOL, 0, LOG_DOL.length);
		return TerminalStandIn.reply(0, out.toByteArray());
	}

	/** Record length, then the record; a load starts with P1P2 and the two EC balances. */
	private byte[] logRecord(int type, int index) {
		List<LogEntry> log = type == 1 ? loadLog : transLog;
		if (index < 1 || index > log.size()) {
			return TerminalStandIn.reply(0xE005);
		}
		LogEntry e = log.get(index - 1);
		StringBuilder hex = new StringBuilder();
		if (e.load) {
			hex.append("9F79").append(String.format("%012d%012d", e.balanceBefore, e.balanceAfter));
		}
		hex.append(e.date).append(e.time).append(String.format("%012d%012d", e.amount, e.otherAmount))
				.append(e.country).append(e.currency);
		// the merchant name in GB2312, cut or padded with spaces to its 20 bytes
		byte[] name = e.merchant.getBytes(Charset.forName("GB2312"));
		byte[] merchant = Arrays.copyOf(name, MERCHANT_LEN);
		Arrays.fill(merchant, Math.min(name.length, MERCHANT_LEN), MERCHANT_LEN, (byte) ' ');
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0);
		out.writeBytes(KeyStore.hex(hex.toString()));
		out.writeBytes(merchant);
		out.writeBytes(KeyStore.hex(String.format("%02X%04X", e.type, e.atc)));
		byte[] data = out.toByteArray();
		data[0] = (byte) (data.length - 1);
		return TerminalStandIn.reply(0, data);
	}
}
