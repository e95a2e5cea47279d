package standin;

/**
 * Stand-in for the terminal's common EMV group (type E2): kernel init, which needs the config,
 * AIDs and CAPKs in the EMV parameter store.
 */
public class EmvCommonGroup implements TerminalStandIn.Group {

	private final EmvFileGroup store;
	private volatile boolean configLoadFails = false;

	public EmvCommonGroup(EmvFileGroup store) {
		this.store = store;
	}

	/** From now on the kernel fails to load its config, however often it is rewritten. */
	public void failConfigLoad() {
		configLoadFails = true;
	}

	@Override
	public byte[] handle(int id, byte[] payload) {
		if (id != 0x01) {
			return null;
		}
		// The shop id comes as 4 BCD bytes.
		if (payload.length != 4) {
			return TerminalStandIn.reply(0xE205);
		}
		if (store.getConfig() == null || configLoadFails) {
			return TerminalStandIn.reply(0xE202);
		}
		if (store.getAids().isEmpty()) {
			return TerminalStandIn.reply(0xE203);
		}
		if (store.getCapks().isEmpty()) {
			return TerminalStandIn.reply(0xE204);
		}
		return TerminalStandIn.reply(0);
	}
}
