package standin;

/**
 * Stand-in for the EMV library's stop alone (type E0, id 02), sent before a card check; the EMV group replaces it.
 */
public class EmvStop implements TerminalStandIn.Group {

	@Override
	public byte[] handle(int id, byte[] payload) {
		return id == 0x02 ? TerminalStandIn.reply(0) : null;
	}
}
