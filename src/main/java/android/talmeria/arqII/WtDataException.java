package android.talmeria.arqII;

/**
 * Raised on bad arguments to the command clients.
 */
public class WtDataException extends Exception {

	public WtDataException(String msg) {
		super(msg);
	}
}
