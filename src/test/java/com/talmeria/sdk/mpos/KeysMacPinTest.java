/*
 * Checks key loading, MAC, PIN entry and factory init through the inherited dev object. Every
 * expected value is computed locally with JCE 3DES. The main key is loaded in clear into group 3
 * with its check value. The work keys are loaded encrypted under it, in the order PIN, MAC, track,
 * each with its check value. Callback results land in AtomicReferences that the test polls;
 * EmvTransactionTest reuses the constants and the tdes helper.
 */
package com.talmeria.sdk.mpos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.talmeria.arqII.ArqConverts;
import android.talmeria.arqII.onPinListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import standin.Keypad.PinOutcome;

/** Jobs 4, 5, 6 and 12 through WtDevContrl: keys, MAC, PIN entry, factory init. */
@RunWith(RobolectricTestRunner.class)
public class KeysMacPinTest extends DevContrlTest {
	static final String MAIN = "0123456789ABCDEFFEDCBA9876543210";
	/**
	 * Index 0 serves as the PIN key, 1 as the MAC key and 2 as the track key.
	 */
	static final String[] WORK = {"1111111122222222333333334444444F", "5555555566666666777777778888888F",
			"99999999AAAAAAAABBBBBBBBCCCCCCCF"};
	static final String ZEROS = "0000000000000000";
	static final String PAN = "6222021234567890128";

	/** 3DES (K1 K2 K1) in ECB, or CBC when iv is given. */
	static byte[] tdes(String key, byte[] data, int mode, byte[] iv) throws Exception {
		// A 32-hex double-length key is extended with its first 16 hex characters (K1) into the 24
		// bytes DESede needs.
		byte[] k = ArqConverts.hexStr2HexByte(key + key.substring(0, 16));
		// NoPadding requires data in whole 8-byte blocks.
		Cipher c = Cipher.getInstance(iv == null ? "DESede/ECB/NoPadding" : "DESede/CBC/NoPadding");
		SecretKeySpec spec = new SecretKeySpec(k, "DESede");
		if (iv == null) {
			c.init(mode, spec);
		} else {
			c.init(mode, spec, new IvParameterSpec(iv));
		}
		return c.doFinal(data);
	}

	/** The check value of a clear key: its encryption of 8 zero bytes, first 4 bytes. */
	static String kcv(String key) throws Exception {
		// 8 zero bytes encrypted give 8 bytes; the first 4 become 8 hex characters.
		return utils.hexByte2HexStr(tdes(key, new byte[8], Cipher.ENCRYPT_MODE, null), 0, 4);
	}

	static String underMain(String key) throws Exception {
		// Work keys are sent encrypted in ECB under MAIN, the form loadWorkKey is given.
		return utils.hexByte2HexStr(tdes(MAIN, ArqConverts.hexStr2HexByte(key), Cipher.ENCRYPT_MODE, null));
	}

	private Object[] loadMain(String val) {
		final AtomicReference<Object[]> state = new AtomicReference<Object[]>();
		dev.loadMainKey(3, MAIN, ZEROS, val, (type, wtype, result, err) -> state.set(new Object[] {result, err}));
		Await.until(() -> state.get() != null, 5000);
		return state.get();
	}

	private Object[] loadWork(String[] vals) throws Exception {
		final AtomicReference<Object[]> state = new AtomicReference<Object[]>();
		String[] enc = {underMain(WORK[0]), underMain(WORK[1]), underMain(WORK[2])};
		dev.loadWorkKey(3, enc, new String[] {ZEROS, ZEROS, ZEROS}, vals,
				(type, wtype, result, err) -> state.set(new Object[] {result, err, wtype}));
		Await.until(() -> state.get() != null, 5000);
		return state.get();
	}

	private void loadKeys() throws Exception {
		assertEquals(WtCallback.WtResult.WT_SUCC, loadMain(kcv(MAIN))[0]);
		Object[] work = loadWork(new String[] {kcv(WORK[0]), kcv(WORK[1]), kcv(WORK[2])});
		assertArrayEquals(new Object[] {WtCallback.WtResult.WT_SUCC, 0, WtCallback.WtWorkKeyType.TYPE_TRACK_KEY}, work);
	}

	@Test
	public void keysLoadIntoAGroupThatBecomesCurrent() throws Exception {
		loadKeys();
		// Loading into group 3 makes it current. Group 5 is accepted, group 10 is refused with -3,
		// and clearing the current group leaves none, so getCurrKey gives -3.
		assertEquals(3, dev.getCurrKey());
		assertEquals(0, dev.setCurrKey(5));
		assertEquals(5, dev.getCurrKey());
		assertEquals(-3, dev.setCurrKey(10));
		assertEquals(0, dev.clearKeyGroup(5));
		assertEquals(-3, dev.getCurrKey());
	}

	@Test
	public void noCurrentGroupAndCheckValueMismatchOrMissing() throws Exception {
		assertEquals(-3, dev.getCurrKey());
		// A wrong check value fails with -3, a missing one with -2.
		assertArrayEquals(new Object[] {WtCallback.WtResult.WT_FAIL, -3}, loadMain("00000000"));
		assertArrayEquals(new Object[] {WtCallback.WtResult.WT_FAIL, -2}, loadMain(null));
		assertEquals(WtCallback.WtResult.WT_SUCC, loadMain(kcv(MAIN))[0]);
		Object[] work = loadWork(new String[] {kcv(WORK[0]), "00000000", kcv(WORK[2])});
		assertArrayEquals(new Object[] {WtCallback.WtResult.WT_FAIL, -3, WtCallback.WtWorkKeyType.TYPE_MAC_KEY}, work);
		work = loadWork(new String[] {kcv(WORK[0]), null, kcv(WORK[2])});
		assertArrayEquals(new Object[] {WtCallback.WtResult.WT_FAIL, -2, WtCallback.WtWorkKeyType.TYPE_MAC_KEY}, work);
	}

	private byte[] mac(Integer alg, byte[] data, String random) {
		final AtomicReference<byte[]> mac = new AtomicReference<byte[]>();
		// A failure is stored as an empty array, so the wait ends and the array comparison fails.
		WtCallback.WtMacCallback cb = (result, err, m) -> mac.set(result == WtCallback.WtResult.WT_SUCC ? m : new byte[0]);
		if (alg == null) {
			dev.macCalculate(data, cb);
		} else {
			dev.macCalculateExtend(alg, data, random, cb);
		}
		Await.until(() -> mac.get() != null, 5000);
		return mac.get();
	}

	@Test
	public void macIsTheCbcMacOfTheLoadedMacKey() throws Exception {
		loadKeys();
		byte[] data = "0200 amount 000000012345".getBytes("US-ASCII");
		byte[] padded = Arrays.copyOf(data, 24);
		// The 24 data bytes are three whole blocks. The MAC is the last block of 3DES-CBC under
		// the MAC key, with a zero IV for macCalculate and with the random as IV for algorithm 1.
		byte[] cbc = tdes(WORK[1], padded, Cipher.ENCRYPT_MODE, new byte[8]);
		assertArrayEquals(Arrays.copyOfRange(cbc, 16, 24), mac(null, data, null));
		String random = "0102030405060708";
		cbc = tdes(WORK[1], padded, Cipher.ENCRYPT_MODE, ArqConverts.hexStr2HexByte(random));
		assertArrayEquals(Arrays.copyOfRange(cbc, 16, 24), mac(1, data, random));
	}

	private Object pin(boolean extend) {
		final AtomicReference<Object> out = new AtomicReference<Object>();
		onPinListener l = new onPinListener() {
			@Override
			public void onGetPinData(byte[] data) {
				// The data is cloned so the stored block stays as it was delivered.
				out.set(data.clone());
			}

			@Override
			public void onError(ERR_STATE state, String msg, int error) {
				out.set(state + " " + error);
			}
		};
		if (extend) {
			// The extended call adds the "A1B2C3D4" argument; the test expects the same block from
			// both calls.
			dev.pinCalculateExtend(0, 0, 1, "A1B2C3D4", PAN, l);
		} else {
			dev.pinCalculate(0, 0, 1, PAN, l);
		}
		Await.until(() -> out.get() != null, 5000);
		return out.get();
	}

	@Test
	public void typedPinComesBackAsFormat0BlockUnderThePinKey() throws Exception {
		loadKeys();
		terminal.keypad.typePin("123456");
		byte[] expected = ArqConverts.hexStr2HexByte("06123456FFFFFFFF");
		// For this 19-digit PAN, characters 6 to 17 are the 12 digits before the check digit.
		byte[] panField = ArqConverts.hexStr2HexByte("0000" + PAN.substring(6, 18));
		for (int i = 0; i < 8; i++) {
			expected[i] ^= panField[i];
		}
		for (boolean extend : new boolean[] {false, true}) {
			byte[] block = (byte[]) pin(extend);
			assertArrayEquals(expected, tdes(WORK[0], block, Cipher.DECRYPT_MODE, null));
		}
	}

	@Test
	public void pinBypassCancelAndTimeoutReachOnError() throws Exception {
		loadKeys();
		// Each keypad outcome must reach onError as the state name and code, through both PIN
		// calls.
		String[] expected = {"STATE_PIN_BYPASS -3046", "STATE_PIN_QUIT -3049", "STATE_PIN_TIMEOUT -3048"};
		PinOutcome[] outcomes = {PinOutcome.BYPASS, PinOutcome.CANCEL, PinOutcome.TIMEOUT};
		for (int i = 0; i < 3; i++) {
			terminal.keypad.pinOutcome(outcomes[i]);
			assertEquals(expected[i], pin(false));
			assertEquals(expected[i], pin(true));
		}
	}

	private Integer factory(String kek, String kcv) {
		final AtomicReference<Integer> out = new AtomicReference<Integer>();
		WtCallback.WtFactoryInit cb = new WtCallback.WtFactoryInit() {
			@Override
			public void onSucc() {
				out.set(0);
			}

			@Override
			public void onErr(int errCode) {
				out.set(errCode);
			}
		};
		// A null kek runs ped() instead of setting a KEK.
		if (kek == null) {
			dev.ped(cb);
		} else {
			dev.SetMasterKek(kek, kcv, cb);
		}
		Await.until(() -> out.get() != null, 5000);
		return out.get();
	}

	@Test
	public void factoryInitTakesTheKekWithItsCheckValueAfterPed() throws Exception {
		// SetMasterKek fails with -3 before ped(). After ped(), a wrong check value gives -2 and
		// the right one succeeds.
		assertEquals(-3, (int) factory(MAIN, kcv(MAIN)));
		assertEquals(0, (int) factory(null, null));
		assertEquals(-2, (int) factory(MAIN, "00000000"));
		assertEquals(0, (int) factory(MAIN, kcv(MAIN)));
	}
}
