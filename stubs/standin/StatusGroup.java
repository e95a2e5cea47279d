package standin;

/**
 * Stand-in for the terminal's status group (type 00): echo, sleep and reset.
 */
public class StatusGroup implements TerminalStandIn.Group {

	private volatile boolean asleep = false;
	private volatile boolean wasReset = false;

	/** Whether the terminal was told to reset. */
	public boolean wasReset() {
		return wasReset;
	}

	@Override
	public byte[] handle(int id, byte[] payload) {
		switch (id) {
		case 0x01:
			// Echo: data[1] > 0 says the terminal is up, 0 that it sleeps.
			return TerminalStandIn.reply(0, (byte) 0, (byte) (asleep ? 0 : 1));
		case 0x02:
			asleep = true;
			return TerminalStandIn.reply(0);
		case 0x03:
			// A reset wakes the terminal.
			asleep = false;
			wasReset = true;
			return TerminalStandIn.reply(0);
		default:
			return null;
		}
	}
}
