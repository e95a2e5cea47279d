/*
 * Checks PIN entry through ArqPinLib and amount entry through ArqInput, with the TerminalStandIn's
 * keypad set up before each call. For PIN entry the Entry listener gathers the per-digit counts
 * and the final PIN block or error. The test decrypts that block with the PIN key and compares it
 * with the clear format-0 block. Errors come from the keypad outcome or from a missing PIN key.
 * Amount entry is event driven: the registered listener answers each pushed amount and finish
 * message, and the test then confirms with reqAmtInputDone.
 */
package com.talmeria.sdk.mpos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.talmeria.arqII.AmtInput;
import android.talmeria.arqII.ArqEmvLib;
import android.talmeria.arqII.ArqInput;
import android.talmeria.arqII.ArqMessage;
import android.talmeria.arqII.ArqPinLib;
import android.talmeria.arqII.ArqReceiverListener;
import android.talmeria.arqII.ArqService;
import android.talmeria.arqII.onPinListener.ERR_STATE;
import android.talmeria.arqII.onPinProcessListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import standin.Keypad.PinOutcome;
import standin.KeyStore;
import standin.TerminalStandIn;

/** Job 26: PIN and amount typed on the terminal, through ArqPinLib and ArqInput. */
@RunWith(RobolectricTestRunner.class)
public class TerminalInputTest {
	/**
	 * A double-length 3DES key of 32 hex digits; clear() extends it to three parts.
	 */
	private static final String KEY = "0123456789ABCDEFFEDCBA9876543210";
	/**
	 * Dropping the check digit 0 leaves 622202123456789, whose rightmost 12 digits are
	 * 202123456789. So 041234FFFFFFFFFF XOR 0000202123456789 gives 041214DEDCBA9876.
	 */
	private static final String PAN = "6222021234567890";

	private final TerminalStandIn terminal = new TerminalStandIn();
	private final ArqService service = new ArqService(terminal);
	private final Context context = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		service.OnFinishService();
	}

	/**
	 * What ArqPinLib reports for one entry; the counts are taken, sorted, when the PIN data comes,
	 * since each pushed frame reaches the listener on a thread of its own.
	 */
	private static class Entry implements onPinProcessListener {
		final List<Integer> counts = Collections.synchronizedList(new ArrayList<Integer>());
		List<Integer> countsBeforePin;
		byte[] pin;
		ERR_STATE error;
		String message;

		@Override
		public void onGetPinData(byte[] data) {
			// The copy is taken when the PIN data arrives, so counts reported after that moment
			// are not included.
			countsBeforePin = new ArrayList<Integer>(counts);
			Collections.sort(countsBeforePin);
			pin = data.clone();
		}

		@Override
		public void onPinInputReturn(int ret) {
			counts.add(ret);
		}

		@Override
		public void onError(ERR_STATE state, String msg) {
			error = state;
			message = msg;
		}

		/**
		 * Waits up to 5000 for either the PIN block or an error, and returns this so calls can
		 * chain.
		 */
		Entry await() {
			Await.until(() -> pin != null || error != null, 5000);
			return this;
		}
	}

	private void loadPinKey() {
		// Stores KEY as the PIN key of group 1 and makes group 1 current; tests that skip this
		// call have no PIN key.
		terminal.keys.put(1, KeyStore.PIN, KeyStore.hex(KEY));
		terminal.keys.setCurrent(1);
	}

	@Test
	public void typedPinArrivesAsItsPinBlockAfterItsCounts() throws Exception {
		loadPinKey();
		ArqPinLib lib = new ArqPinLib(context, service);

		// The keypad's input is queued before the call that reads it.
		terminal.keypad.typePin("1234");
		Entry e3 = new Entry();
		lib.pinProcessExe(1, PAN, 6, null, 60, e3);
		e3.await();
		// One count per digit typed, 1 to 4, all before the PIN block.
		assertEquals(Arrays.asList(1, 2, 3, 4), e3.countsBeforePin);
		// ISO 9564 format 0: 041234FF.. XOR 0000 and the 12 PAN digits left of the check digit
		assertEquals("041214DEDCBA9876", clear(e3.pin));

		terminal.keypad.typePin("908172");
		Entry e0 = new Entry();
		lib.emvPinProcessExe(0x81, 6, 60, e0);
		e0.await();
		assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6), e0.countsBeforePin);
		// Six digits and no PAN mixed in: 06, the digits 908172, then F fill.
		assertEquals("06908172FFFFFFFF", clear(e0.pin));
	}

	@Test
	public void cancelTimeoutAndMissingKeyReachOnError() {
		// loadPinKey is not called here, which makes the third entry fail on the missing key.
		ArqPinLib lib = new ArqPinLib(context, service);

		terminal.keypad.pinOutcome(PinOutcome.CANCEL);
		Entry cancel = new Entry();
		lib.pinProcessExe(1, PAN, 6, null, 60, cancel);
		assertEquals(ERR_STATE.STATE_PIN_QUIT, cancel.await().error);

		terminal.keypad.pinOutcome(PinOutcome.TIMEOUT);
		Entry timeout = new Entry();
		lib.emvPinProcessExe(1, 6, 60, timeout);
		assertEquals(ERR_STATE.STATE_PIN_TIMEOUT, timeout.await().error);

		terminal.keypad.typePin("1234");
		Entry noKey = new Entry();
		lib.pinProcessExe(1, PAN, 6, null, 60, noKey);
		assertEquals(ERR_STATE.STATE_PIN_FAIL, noKey.await().error);
		assertEquals("密钥未设置", noKey.message);
	}

	@Test
	public void typedAmountArrivesThroughRecvAmtInputVal2() {
		terminal.keypad.typeAmount(123456, true);
		final AtomicReference<Double> amount = new AtomicReference<Double>();
		final AtomicReference<ArqEmvLib.ConfirmRes> done = new AtomicReference<ArqEmvLib.ConfirmRes>();
		final ArqInput input = new ArqInput(context, service);
		input.registerListener(new ArqReceiverListener.Stub() {
			@Override
			public void actionPerformed(ArqMessage msg) {
				// Each notice gets its own reply call, amount first and finish second.
				if (ArqMessage.ACTION_INPUT_AMT_INPUT_VAL.equals(msg.getAction())) {
					amount.set(msg.RecvAmtInputVal2());
					input.respValOfAmtNotice();
				} else if (ArqMessage.ACTION_INPUT_AMT_FINISH_NOTIFICATION.equals(msg.getAction())) {
					done.set(msg.RecvAmtFinishNotification2());
					input.respAmtInputDoneNotice();
				}
			}
		});

		assertEquals(0, input.startAmtInput(new AmtInput()));
		Await.until(() -> done.get() != null, 5000);
		// 123456 typed becomes 1234.56, with two decimal places implied.
		assertEquals(1234.56, amount.get(), 0.001);
		assertEquals(ArqEmvLib.ConfirmRes.ENTER, done.get());
		assertEquals(0, input.reqAmtInputDone(ArqEmvLib.ConfirmRes.ENTER));
	}

	/** The clear PIN block, decrypted with the PIN key. */
	private static String clear(byte[] pinBlock) throws Exception {
		// KEY plus its first 16 hex digits gives the 24-byte K1K2K1 key that DESede needs.
		byte[] k = KeyStore.hex(KEY + KEY.substring(0, 16));
		Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(k, "DESede"));
		byte[] block = cipher.doFinal(pinBlock);
		StringBuilder sb = new StringBuilder();
		for (byte b : block) {
			// & 0xFF gives the byte's unsigned value 0 to 255, so each byte prints as two digits.
			sb.append(String.format("%02X", b & 0xFF));
		}
		return sb.toString();
	}
}
