package standin;

/**
 * What a test has typed on the stand-in terminal's keypad.
 */
public class Keypad {
	public enum PinOutcome { ENTERED, BYPASS, CANCEL, TIMEOUT }

	private volatile String pin = null;
	private volatile PinOutcome pinOutcome = PinOutcome.TIMEOUT;
	private volatile long amount = -1;
	private volatile boolean amountConfirmed = false;
	private final StringBuilder keys = new StringBuilder();

	/** The cardholder types this PIN and presses enter. */
	public void typePin(String pin) {
		this.pin = pin;
		this.pinOutcome = PinOutcome.ENTERED;
	}

	/** The cardholder bypasses, cancels or lets the PIN entry time out. */
	public void pinOutcome(PinOutcome outcome) {
		this.pin = null;
		this.pinOutcome = outcome;
	}

	public String getPin() {
		return pin;
	}

	public PinOutcome getPinOutcome() {
		return pinOutcome;
	}

	/** The cardholder types an amount in cents, then confirms it or cancels. */
	public void typeAmount(long cents, boolean confirmed) {
		this.amount = cents;
		this.amountConfirmed = confirmed;
	}

	/** The amount typed in cents, or -1 when none was typed. */
	public long getAmount() {
		return amount;
	}

	public boolean isAmountConfirmed() {
		return amountConfirmed;
	}

	/** The cardholder presses these keys, one character each. */
	public synchronized void typeKeys(String typed) {
		keys.append(typed);
	}

	/** Takes up to max of the keys typed and not read yet; empty when none. */
	public synchronized String takeKeys(int max) {
		String taken = keys.substring(0, Math.min(max, keys.length()));
		keys.delete(0, taken.length());
		return taken;
	}
}
