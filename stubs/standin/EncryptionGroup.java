package standin;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

/**
 * Stand-in for the terminal's crypto group (type 06): hashes, DES/3DES with the key in the frame,
 * MAC, PIN block, track and data encryption with the current group's keys.
 */
public class EncryptionGroup implements TerminalStandIn.Group {

	private final KeyStore keys;
	private final Keypad keypad;
	private MessageDigest digest;
	private int frames;

	public EncryptionGroup(KeyStore keys, Keypad keypad) {
		this.keys = keys;
		this.keypad = keypad;
	}

	@Override
	public byte[] handle(int id, byte[] p) {
		switch (id) {
		case 0x01:
			return hash("SHA-1", p);
		case 0x02:
			return hash("SHA-256", p);
		case 0x03:
			return des(p[0], Arrays.copyOfRange(p, 1, 9), Arrays.copyOfRange(p, 9, p.length), 0x0600);
		case 0x04:
			if (p[1] != 16 && p[1] != 24) {
				return TerminalStandIn.reply(0x0603);
			}
			return des(p[0], Arrays.copyOfRange(p, 2, 2 + p[1]), Arrays.copyOfRange(p, 2 + p[1], p.length), 0x0602);
		case 0x05:
		case 0x09:
			byte[] mac = withKey(KeyStore.MAC, p);
			return mac == null ? TerminalStandIn.reply(0x0A07)
					: TerminalStandIn.reply(0, Arrays.copyOfRange(mac, mac.length - 8, mac.length));
		case 0x06:
			int len = p[1];
			String pin = new String(p, 2, len, StandardCharsets.US_ASCII);
			String pan = new String(p, 3 + len, p[2 + len], StandardCharsets.US_ASCII);
			return keys.get(KeyStore.PIN) == null ? TerminalStandIn.reply(0x0A07)
					: TerminalStandIn.reply(0, keys.pinBlock(pin, pan));
		case 0x07:
		case 0x0A:
		case 0x0B:
			byte[] out = withKey(KeyStore.TRACK, p);
			return out == null ? TerminalStandIn.reply(0x0A07) : TerminalStandIn.reply(0, out);
		case 0x08:
			return InputGroup.enter(keys, keypad, p, 1);
		default:
			return null;
		}
	}

	/**
	 * A frame of a message to hash: tag (00 first, 01 middle, 02 last), part. Replies the BCD
	 * count of frames so far, after the last one followed by the digest.
	 */
	private byte[] hash(String algorithm, byte[] p) {
		try {
			if (p[0] == 0 || digest == null || !digest.getAlgorithm().equals(algorithm)) {
				digest = MessageDigest.getInstance(algorithm);
				frames = 0;
			}
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
		digest.update(p, 1, p.length - 1);
		frames++;
		byte[] count = KeyStore.hex(String.format("%04d", frames));
		if (p[0] != 2) {
			return TerminalStandIn.reply(0, count);
		}
		byte[] hash = digest.digest();
		digest = null;
		byte[] data = Arrays.copyOf(count, 2 + hash.length);
		System.arraycopy(hash, 0, data, 2, hash.length);
		return TerminalStandIn.reply(0, data);
	}

	/** mode 1 encrypts, 2 decrypts; a bad mode or length is an operation error (base + 2). */
	private static byte[] des(int mode, byte[] key, byte[] data, int base) {
		if ((mode != 1 && mode != 2) || data.length % 8 != 0) {
			return TerminalStandIn.reply(base + 2);
		}
		return TerminalStandIn.reply(0, KeyStore.des(key, data, mode == 1));
	}

	/**
	 * idx, BCD2 length, data, BCD2 length, parameter: the data zero-padded to blocks of 8 and
	 * encrypted in CBC mode with the current group's key of this type, the parameter (zero-padded
	 * to 8 bytes) as initial vector. Returns the cipher text, or null when the key is missing.
	 */
	private byte[] withKey(int type, byte[] p) {
		byte[] key = keys.get(type);
		if (key == null) {
			return null;
		}
		int len = TerminalStandIn.bcd(p, 1, 2);
		byte[] data = Arrays.copyOfRange(p, 3, 3 + Math.max(8, (len + 7) / 8 * 8));
		Arrays.fill(data, len, data.length, (byte) 0);
		int plen = TerminalStandIn.bcd(p, 3 + len, 2);
		byte[] iv = Arrays.copyOfRange(p, 5 + len, 5 + len + 8);
		Arrays.fill(iv, Math.min(plen, 8), 8, (byte) 0);
		for (int i = 0; i < data.length; i += 8) {
			for (int j = 0; j < 8; j++) {
				iv[j] ^= data[i + j];
			}
			iv = KeyStore.des(key, iv, true);
			System.arraycopy(iv, 0, data, i, 8);
		}
		return data;
	}
}
