package standin;

import java.util.Arrays;

/**
 * Stand-in for the terminal's factory init (type E6): PED initialisation, then the master KEK,
 * taken only with its check value (the key's encryption of 8 zero bytes, first 4 bytes).
 */
public class FactoryInitGroup implements TerminalStandIn.Group {

	private boolean ped = false;
	private byte[] kek = null;

	@Override
	public byte[] handle(int id, byte[] p) {
		switch (id) {
		case 0x01:
			ped = true;
			return TerminalStandIn.reply(0);
		case 0x02:
			if (!ped) {
				return TerminalStandIn.reply(0xE602);
			}
			byte[] key = Arrays.copyOf(p, 16);
			byte[] kcv = Arrays.copyOf(KeyStore.des(key, new byte[8], true), 4);
			if (!Arrays.equals(kcv, Arrays.copyOfRange(p, 16, 20))) {
				return TerminalStandIn.reply(0xE601);
			}
			kek = key;
			return TerminalStandIn.reply(0);
		default:
			return null;
		}
	}
}
