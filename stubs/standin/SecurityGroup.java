package standin;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the terminal's security group (type 07): its security status.
 */
public class SecurityGroup implements TerminalStandIn.Group {

	/** The terminal's own security status, 8 characters. */
	public static final String STATUS = "SEC-OK-1";

	@Override
	public byte[] handle(int id, byte[] payload) {
		if (id == 0x01) {
			return TerminalStandIn.reply(0, STATUS.getBytes(StandardCharsets.US_ASCII));
		}
		return null;
	}
}
