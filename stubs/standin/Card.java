package standin;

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

	/** A card with track 2 built from its PAN, expiry and service code, and no track 1 or 3. */
	public Card(String pan, String expiry, String serviceCode) {
		this.pan = pan;
		this.expiry = expiry;
		this.serviceCode = serviceCode;
		this.track2 = pan + "=" + expiry + serviceCode;
		this.chip = serviceCode.startsWith("2") || serviceCode.startsWith("6");
	}
}
