package standin;

/**
 * Stand-in for the terminal's status group (type 00): echo.
 */
public class StatusGroup implements TerminalStandIn.Group {

	@Override
	public byte[] handle(int id, byte[] payload) {
		switch (id) {
		case 0x01:
			// Echo: data[1] > 0 says the terminal is up.
			return TerminalStandIn.reply(0, (byte) 0, (byte) 1);
		default:
			return null;
		}
	}
}
