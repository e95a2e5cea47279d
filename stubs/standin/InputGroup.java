package standin;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the terminal's input group (type E3): PIN and amount entry on its keypad, pushed
 * to the app key by key, and the PIN entry that answers at once (id 03).
 */
public class InputGroup implements TerminalStandIn.Group {

	/** Time between two key events of an entry. */
	static final long KEY_GAP_MS = 100;

	/**
	 * The key events of one entry: the first goes out KEY_GAP_MS after the start, each next one
	 * KEY_GAP_MS after the app has acknowledged the one before.
	 */
	static class KeyEvents {
		private final TerminalStandIn terminal;
		private final int type;
		private final List<byte[]> pending = new ArrayList<byte[]>();

		KeyEvents(TerminalStandIn terminal, int type) {
			this.terminal = terminal;
			this.type = type;
		}

		/** The id, then the payload. */
		synchronized void add(int id, byte... payload) {
			byte[] event = new byte[1 + payload.length];
			event[0] = (byte) id;
			System.arraycopy(payload, 0, event, 1, payload.length);
			pending.add(event);
		}

		synchronized void next() {
			if (pending.isEmpty()) {
				return;
			}
			final byte[] event = pending.remove(0);
			terminal.later(KEY_GAP_MS, new Runnable() {
				@Override
				public void run() {
					terminal.push(type, event[0] & 0xFF, Arrays.copyOfRange(event, 1, event.length));
				}
			});
		}
	}

	private final TerminalStandIn terminal;
	private KeyEvents events;

	public InputGroup(TerminalStandIn terminal) {
		this.terminal = terminal;
	}

	@Override
	public byte[] handle(int id, byte[] payload) {
		switch (id) {
		case 0x01:
			// type, timeout, limit, PSAM number, PAN length, PAN, then the app's own data
			int panLen = payload[4] & 0xFF;
			events = pinEntry(terminal, 0xE3, 0x11, 0x12,
					panLen == 0 ? null : new String(payload, 5, panLen, StandardCharsets.US_ASCII));
			return TerminalStandIn.reply(0);
		case 0x03:
			return enter(terminal.keys, terminal.keypad, payload, 0);
		case 0x02:
			events = amountEntry();
			return TerminalStandIn.reply(0);
		case 0x11:
		case 0x21:
			// the app has acknowledged a digit count or the amount
			events.next();
			return null;
		case 0x13:
		case 0x22:
			// the app ends the entry
			return TerminalStandIn.reply(0);
		default:
			return null;
		}
	}

	/**
	 * Starts a PIN entry with what the test typed: one count per digit, then the result, [1] and
	 * the PIN block under the current group's PIN key, [4] with no PIN key, or the cancel [0],
	 * bypass [2] or timeout [3] that the test chose.
	 */
	static KeyEvents pinEntry(TerminalStandIn t, int type, int countId, int doneId, String pan) {
		KeyEvents events = new KeyEvents(t, type);
		String pin = t.keypad.getPin();
		switch (t.keypad.getPinOutcome()) {
		case ENTERED:
			for (int n = 1; n <= pin.length(); n++) {
				events.add(countId, (byte) n);
			}
			if (t.keys.get(KeyStore.PIN) == null) {
				events.add(doneId, (byte) 4);
			} else {
				byte[] result = new byte[9];
				result[0] = 1;
				System.arraycopy(t.keys.pinBlock(pin, pan), 0, result, 1, 8);
				events.add(doneId, result);
			}
			break;
		case CANCEL:
			events.add(doneId, (byte) 0);
			break;
		case BYPASS:
			events.add(doneId, (byte) 2);
			break;
		default:
			events.add(doneId, (byte) 3);
			break;
		}
		events.next();
		return events;
	}

	/** The amount typed as 6 BCD bytes in cents, then [1] when confirmed or [0]. */
	private KeyEvents amountEntry() {
		KeyEvents events = new KeyEvents(terminal, 0xE3);
		long cents = terminal.keypad.getAmount();
		if (cents >= 0) {
			events.add(0x21, KeyStore.hex(String.format("%012d", cents)));
		}
		events.add(0x23, (byte) (cents >= 0 && terminal.keypad.isAmountConfirmed() ? 1 : 0));
		events.next();
		return events;
	}

	/**
	 * The answer to a PIN entry whose PinInput_II block (x, y, type, timeout, limit, PAN length,
	 * PAN) starts at p[at].
	 */
	static byte[] enter(KeyStore keys, Keypad keypad, byte[] p, int at) {
		switch (keypad.getPinOutcome()) {
		case BYPASS:
			return TerminalStandIn.reply(0x832E);
		case TIMEOUT:
			return TerminalStandIn.reply(0x8330);
		case CANCEL:
			return TerminalStandIn.reply(0x8331);
		default:
			break;
		}
		if (keys.get(KeyStore.PIN) == null) {
			return TerminalStandIn.reply(0x0A07);
		}
		String pan = new String(p, at + 6, p[at + 5] & 0xFF, Charset.forName("GBK"));
		return TerminalStandIn.reply(0, keys.pinBlock(keypad.getPin(), pan));
	}
}
