/*
 * Calls ArqEncryption and ArqKeyRel on a TerminalStandIn and checks their outputs against the
 * JDK's MessageDigest and Cipher, or against the tdes and kcv helpers and the MAIN and WORK keys
 * of KeysMacPinTest. Hashes and single-call DES take their key and data in the call itself. PIN,
 * track and communication encryption need a key group imported and made current first, so that
 * test imports the main key, then three work keys encrypted under it, then selects group 4 of set
 * 0. The DUKPT test follows one group from a refused import through KSN reads to clearing.
 */
package com.talmeria.sdk.mpos;

import static com.talmeria.sdk.mpos.KeysMacPinTest.MAIN;
import static com.talmeria.sdk.mpos.KeysMacPinTest.WORK;
import static com.talmeria.sdk.mpos.KeysMacPinTest.kcv;
import static com.talmeria.sdk.mpos.KeysMacPinTest.tdes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.talmeria.arqII.ArqConverts;
import android.talmeria.arqII.ArqEncryption;
import android.talmeria.arqII.ArqKeyRel;
import android.talmeria.arqII.ArqService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import standin.TerminalStandIn;

/** Jobs 25 and 31: ArqEncryption and ArqKeyRel used directly. */
@RunWith(RobolectricTestRunner.class)
public class TerminalCryptoTest {
	private final ArqService service = new ArqService(new TerminalStandIn());
	private final ArqEncryption crypto = new ArqEncryption(RuntimeEnvironment.getApplication(), service);
	private final ArqKeyRel keyRel = new ArqKeyRel(RuntimeEnvironment.getApplication(), service);

	@After
	public void tearDown() {
		service.OnFinishService();
	}

	/**
	 * Hex text to bytes through ArqConverts, for keys, data and expected results.
	 */
	private static byte[] hex(String s) {
		return ArqConverts.hexStr2HexByte(s);
	}

	@Test
	public void hashesEqualJavaSecurityOverSeveralFrames() throws Exception {
		// A short message and a 2500-byte one, the latter meant by the test name to span several
		// frames.
		for (int len : new int[] {10, 2500}) {
			byte[] msg = new byte[len];
			for (int i = 0; i < len; i++) {
				// i * 7 is cast to byte and wraps: i = 37 gives 259, stored as 3.
				msg[i] = (byte) (i * 7);
			}
			byte[] sha1 = new byte[20];
			byte[] sha256 = new byte[32];
			assertEquals(0, crypto.sha1(msg, len, sha1));
			assertEquals(0, crypto.sha256(msg, len, sha256));
			assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(msg), sha1);
			assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(msg), sha256);
		}
	}

	@Test
	public void desAndTripleDesUseTheKeyInTheFrame() throws Exception {
		byte[] key = hex("133457799BBCDFF1");
		byte[] data = hex("0123456789ABCDEF0011223344556677");
		Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
		des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
		byte[] rec = new byte[16];
		// Mode 1 returns 16 bytes equal to JCE DES/ECB encryption under the same key.
		assertEquals(16, crypto.desOperation(1, key, data, 16, rec));
		assertArrayEquals(des.doFinal(data), rec);
		byte[] cipher = tdes(MAIN, data, Cipher.ENCRYPT_MODE, null);
		// Mode 2 with MAIN turns the tdes ciphertext back into the original data.
		assertEquals(16, crypto.des3Operation(2, hex(MAIN), 16, cipher, 16, rec));
		assertArrayEquals(data, rec);
	}

	@Test
	public void pinTrackAndDataEncryptionUseTheCurrentGroupsKeys() throws Exception {
		assertEquals(0, keyRel.importMainKeyGroup(0, 4, hex(MAIN), 16, null, 0, null));
		for (int type = 1; type <= 3; type++) {
			// Work key type t is WORK[t - 1] encrypted under MAIN. Below, WORK[0] decrypts the PIN
			// block and WORK[2] checks the track and communication results.
			byte[] enc = tdes(MAIN, hex(WORK[type - 1]), Cipher.ENCRYPT_MODE, null);
			assertEquals(0, keyRel.importWorkKeyGroup(0, 4, type, enc, 16, null, 0, null));
		}
		assertEquals(0, keyRel.setCurKeyGroup(0, 4));

		byte[] rec = new byte[32];
		// With a null PAN the decrypted block is the PIN field alone: 04 for the length, the
		// digits 1234, then F fill.
		assertEquals(0, crypto.pinCipherText(0xFF, "1234", null, rec));
		assertArrayEquals(hex("041234FFFFFFFFFF"), tdes(WORK[0], Arrays.copyOf(rec, 8), Cipher.DECRYPT_MODE, null));

		byte[] track = "6222021234567890128=2512".getBytes("US-ASCII");
		// The track is 24 bytes, a multiple of 8, so the output keeps that length.
		assertEquals(24, crypto.trackEncrypt(0xFF, track, track.length, null, 0, rec));
		assertArrayEquals(tdes(WORK[2], track, Cipher.ENCRYPT_MODE, new byte[8]), Arrays.copyOf(rec, 24));

		byte[] iv = hex("A1A2A3A4A5A6A7A8");
		byte[] data = hex("00112233445566778899");
		// 10 input bytes yield 16, and the expected value zero-pads the data to 16 with
		// Arrays.copyOf.
		assertEquals(16, crypto.commDataEncrypt(1, data, data.length, iv, 8, rec));
		assertArrayEquals(tdes(WORK[2], Arrays.copyOf(data, 16), Cipher.ENCRYPT_MODE, iv), Arrays.copyOf(rec, 16));

		assertEquals(8, crypto.commTrackEncrypt(1, "12345", null, iv, 8, rec));
		// "12345" becomes 8 bytes: 05 for the length, the ASCII codes 31 to 35, then two 00 bytes
		// of fill.
		assertArrayEquals(tdes(WORK[2], hex("0531323334350000"), Cipher.ENCRYPT_MODE, iv), Arrays.copyOf(rec, 8));
	}

	@Test
	public void dukptGroupKeepsItsKsnWhichAdvances() throws Exception {
		String ipek = "6AC292FAA1315B4D858AB3A3D7D5933A";
		String zeros = "0000000000000000";
		// A check value that does not match the key is refused with -3, while kcv(ipek) on the
		// next line is accepted.
		assertEquals(-3, keyRel.importDukptKeyGroup(2, ipek, zeros, "00000000", "FFFF9876543210E00000", null, null));
		assertEquals(0, keyRel.importDukptKeyGroup(2, ipek, zeros, kcv(ipek), "FFFF9876543210E00000", null, null));
		byte[] status = new byte[1];
		assertEquals(0, keyRel.getKeyGroupStatus(1, 2, status));
		assertEquals(1, status[0]);

		byte[] ksn = new byte[10];
		// Each read advances the KSN counter by one: imported as E00000, read as E00001, then as
		// E00002.
		assertEquals(10, keyRel.getCurrKsn(ksn));
		assertArrayEquals(hex("FFFF9876543210E00001"), ksn);
		assertEquals(10, keyRel.getCurrKsn(ksn));
		assertArrayEquals(hex("FFFF9876543210E00002"), ksn);

		assertEquals(1, keyRel.keyInjection());
		assertEquals(0, keyRel.crlInjection());
		assertEquals(0, keyRel.clearAllKeyGroups());
		// After clearAllKeyGroups the group reports 0, and getCurrKsn fails with -3.
		assertEquals(0, keyRel.getKeyGroupStatus(1, 2, status));
		assertEquals(0, status[0]);
		assertEquals(-3, keyRel.getCurrKsn(ksn));
	}
}
