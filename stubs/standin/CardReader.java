package standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the terminal's card reader: the cards a test presents, and the magstripe group (type 03).
 */
public class CardReader implements TerminalStandIn.Group {
	/** The terminal's answer to a track encryption with no track key loaded. */
	public static final int NO_TRACK_KEY = 0x8301;

	private final TerminalStandIn terminal;
	private volatile Card swiped;
	private volatile Card inserted;
	private volatile Card tapped;

	CardReader(TerminalStandIn terminal) {
		this.terminal = terminal;
	}

	public void swipe(Card card) {
		swiped = card;
	}

	public void insert(Card card) {
		inserted = card;
	}

	public void tap(Card card) {
		tapped = card;
	}

	/** Takes every card away. */
	public void remove() {
		swiped = null;
		inserted = null;
		tapped = null;
	}

	/** The card in the chip slot, or null. */
	public Card inserted() {
		return inserted;
	}

	/** The card in the contactless field, or null. */
	public Card tapped() {
		return tapped;
	}

	@Override
	public byte[] handle(int id, byte[] p) {
		if (id != 0x01) {
			return null;
		}
		// flag(1) mask(10) timeout BCD4, algorithm id(1), BCD2 length, parameter, PSAM number.
		int flag = p[0] & 0xFF;
		int ms = (int) TerminalStandIn.bcd(p, 11, 4);
		int alg = p[15] & 0xFF;
		Card chipCard = inserted;
		Card rfCard = tapped;
		Card card = swiped;
		if ((flag & 0x08) != 0 && chipCard != null && chipCard.chip) {
			return TerminalStandIn.reply(0x0307);
		}
		if ((flag & 0x80) != 0 && rfCard != null && rfCard.contactless) {
			return TerminalStandIn.reply(0x0308);
		}
		if (card == null) {
			terminal.later(ms, () -> terminal.answer(0x03, 0x01, TerminalStandIn.reply(0x0302)));
			return null;
		}
		byte[] key = terminal.keys.get(KeyStore.TRACK);
		if (alg != 0 && key == null) {
			return TerminalStandIn.reply(NO_TRACK_KEY);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0);
		out.write(KeyStore.hex((card.pan + "FFFFFFFFFFFFFFFFFFFF").substring(0, 20)), 0, 10);
		out.write(card.expiry.getBytes(StandardCharsets.US_ASCII), 0, 4);
		out.write(card.serviceCode.getBytes(StandardCharsets.US_ASCII), 0, 3);
		// Tracks as ASCII; with an algorithm named, 3DES (ECB, zero-padded) under the track key.
		String[] tracks = {card.track1, card.track2, card.track3};
		for (int i = 0; i < 3; i++) {
			byte[] t = tracks[i] == null || (flag & (1 << i)) == 0 ? new byte[0]
					: tracks[i].getBytes(StandardCharsets.US_ASCII);
			if (alg != 0 && t.length > 0) {
				t = KeyStore.des(key, java.util.Arrays.copyOf(t, (t.length + 7) / 8 * 8), true);
			}
			out.write(t.length);
			out.write(t, 0, t.length);
		}
		return TerminalStandIn.reply(0, out.toByteArray());
	}
}
