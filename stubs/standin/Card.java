package standin;

import java.util.ArrayList;
import java.util.List;

/**
 * A card that a test presents to the stand-in terminal: what the card carries.
 */
public class Card {
	public String pan;
	/** YYMM. */
	public String expiry;
	public String serviceCode;
	public String track1;
	public String track2;
	public String track3;
	/** Whether it has a chip (service code 2xx or 6xx) and whether it answers in the field. */
	public boolean chip;
	public boolean contactless;
	public byte[] atr = KeyStore.hex("3B6800000073C84013009000");

	/** An EMV application on the chip: its AID (hex) and label. */
	public static class App {
		public final String aid;
		public final String label;

		public App(String aid, String label) {
			this.aid = aid;
			this.label = label;
		}
	}

	/** The chip's applications; the terminal offers those whose AID it has stored. */
	public final List<App> apps = new ArrayList<App>();
	/** Its cardholder verification is an online PIN. */
	public boolean onlinePin;
	/** It asks for the account type. */
	public boolean accountType;
	/** The cardholder ID it asks to confirm: type (0 ID card .. 4 temporary ID) and number; -1 none. */
	public int certType = -1;
	public String certNo;
	/** A message it has the terminal show, and a question it has the terminal confirm; or null. */
	public String prompt;
	public String confirm;
	/** PAN sequence number (5F34), transaction counter (9F36), and the 3DES key of its cryptograms. */
	public int panSeq = 1;
	public int atc = 0;
	public byte[] key = KeyStore.hex("404142434445464748494A4B4C4D4E4F");

	/** A card with track 2 built from its PAN, expiry and service code, and no track 1 or 3. */
	public Card(String pan, String expiry, String serviceCode) {
		this.pan = pan;
		this.expiry = expiry;
		this.serviceCode = serviceCode;
		this.track2 = pan + "=" + expiry + serviceCode;
		this.chip = serviceCode.startsWith("2") || serviceCode.startsWith("6");
	}
}
