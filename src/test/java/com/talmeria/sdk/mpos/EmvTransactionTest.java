/*
 * Runs contact and contactless EMV transactions through the inherited dev object against
 * TerminalStandIn. Expected values are rebuilt by decrypting the results with the KeysMacPinTest
 * helpers. Before each test, a PIN key and a track key go into key group 3, that group is made
 * current, and two AIDs are loaded. A transaction checks for the card with cardOperateExec, runs
 * IccPbocExec, RfPbocExec or QpbocExec, and answers onEmvRequestOnline through
 * IccPbocOnlineAuthExec. One Result collects the callbacks, and the test polls its volatile
 * fields. The terminal's questions come up as AlertDialogs, and next() waits for each new one.
 */
package com.talmeria.sdk.mpos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.talmeria.arqII.EmvParam.TransType;

import com.talmeria.sdk.mpos.WtCallback.WtEmvExecCallback.TRANS_RESULT;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.Cipher;

import standin.Card;
import standin.KeyStore;

/** Jobs 10 and 11: contact and contactless EMV transactions with the terminal's dialogs. */
@RunWith(RobolectricTestRunner.class)
public class EmvTransactionTest extends DevContrlTest {
	static final String PAN = KeysMacPinTest.PAN;
	/**
	 * The PIN key and track key are KeysMacPinTest's first and third work keys, so its tdes helper
	 * can check PIN and track ciphertext.
	 */
	static final String PIN_KEY = KeysMacPinTest.WORK[0];
	static final String TRACK_KEY = KeysMacPinTest.WORK[2];
	static final String DEBIT = "A000000333010101";
	static final String CREDIT = "A000000333010102";
	/**
	 * 27 ASCII characters (19 PAN digits, the D separator, 7 more); the extended test rebuilds its
	 * encrypted field from these bytes.
	 */
	static final byte[] TRACK2 = "6222021234567890128D2612201".getBytes(StandardCharsets.US_ASCII);

	/**
	 * The dialog returned last by next(), kept so the next call waits for a different one.
	 */
	private AlertDialog shown;

	@Before
	public void loadKeysAndAids() {
		terminal.keys.put(3, KeyStore.PIN, hex(PIN_KEY));
		terminal.keys.put(3, KeyStore.TRACK, hex(TRACK_KEY));
		terminal.keys.setCurrent(3);
		// floor limit 100.00; the debit application's contactless limit (DF19) 50.00
		final boolean[] done = {false};
		dev.emvAidUpdateTask(new String[] {EmvInitAndUpdateTest.aid(DEBIT, "DF180101DF1906000000005000"),
				EmvInitAndUpdateTest.aid(CREDIT, "DF180101")}, new WtCallback.WtEmvParamUpdate() {
					@Override
					public void onSucc() {
						done[0] = true;
					}

					@Override
					public void onErr(WtCallback.WtEmvParamUpdateErrResult errResult, int errCode) {
					}
				});
		// onErr leaves done false, so a failed AID update only ends when this 10-second wait runs
		// out.
		Await.until(() -> done[0], 10000);
	}

	/**
	 * The card carries only the debit application; tests that need an application choice add the
	 * credit one.
	 */
	private static Card card() {
		Card card = new Card(PAN, "2612", "201");
		card.contactless = true;
		card.apps.add(new Card.App(DEBIT, "PBOC DEBIT"));
		return card;
	}

	@Test
	public void contactTransactionGoesOnlineWithPinAndIsAccepted() throws Exception {
		Card card = card();
		card.onlinePin = true;
		terminal.cards.insert(card);
		terminal.keypad.typePin("123456");
		Result r = new Result();
		// With false, detection reports the inserted chip as "icc"; the contactless test passes
		// true and gets "rf".
		dev.cardOperateExec(false, 10, r);
		Await.until(() -> r.check != null, 10000);
		assertEquals("icc", r.check);

		dev.IccPbocExec(TransType.EMV_TRANS_GOODS, 12.34, false, r);
		Await.until(() -> r.pan != null, 10000);
		assertEquals(PAN + " 261231 001", r.pan + " " + r.expiry + " " + r.sn);
		// Tag 9F02 holds the amount as 12 BCD digits, so 12.34 becomes 000000001234; 9F27 of 80 is
		// the EMV code for an online request (ARQC).
		assertEquals("000000001234", tag(r.icc, "9F02"));
		assertEquals("80", tag(r.icc, "9F27"));
		// This undoes an ISO format 0 PIN block. The block is decrypted, then XORed with "0000"
		// plus the 12 PAN digits before the check digit. For this 19-digit PAN that is
		// substring(6, 18). The result is length 06, the PIN, and F fill.
		byte[] pin = KeysMacPinTest.tdes(PIN_KEY, r.pin, Cipher.DECRYPT_MODE, null);
		byte[] panField = hex("0000" + PAN.substring(PAN.length() - 13, PAN.length() - 1));
		for (int i = 0; i < 8; i++) {
			pin[i] ^= panField[i];
		}
		assertEquals("06123456FFFFFFFF", utils.hexByte2HexStr(pin));
		// The track is hex text padded with F to whole bytes (14 bytes), then zero-filled to 16
		// bytes and encrypted in CBC with a zero IV.
		assertArrayEquals(Arrays.copyOf(hex("6222021234567890128D2612201F"), 16),
				KeysMacPinTest.tdes(TRACK_KEY, r.track2, Cipher.DECRYPT_MODE, new byte[8]));

		// Issuer response code "00" with issuer data ends the transaction accepted, with 9F27 of
		// 40 (TC).
		dev.IccPbocOnlineAuthExec("00".getBytes(), hex("910A01020304050607083030"), r);
		Await.until(() -> r.result != null, 10000);
		assertEquals(TRANS_RESULT.EMV_TRANS_ACCEPT, r.result);
		assertEquals("40", tag(r.emv, "9F27"));
		// The card info still holds the PAN after the transaction completes.
		assertEquals(PAN, dev.getIcCardInfo().getPan());
	}

	@Test
	public void contactlessQpbocAndPbocTransactions() throws Exception {
		terminal.cards.tap(card());
		Result r = new Result();
		dev.cardOperateExec(true, 10, r);
		Await.until(() -> r.check != null, 10000);
		assertEquals("rf", r.check);

		// qPBOC: accepted at the contactless limit, online above it
		assertEquals(TRANS_RESULT.EMV_TRANS_QPBOC_ACCEPT, qpboc(50.00).result);
		Result online = qpboc(50.01);
		assertEquals(TRANS_RESULT.EMV_TRANS_QPBOC_ONLINE, online.result);
		assertEquals("000000005001", tag(online.emv, "9F02"));
		// The online qPBOC track is read from getIcCardInfo rather than from a callback, and it
		// uses the same encryption as the contact track.
		assertArrayEquals(Arrays.copyOf(hex("6222021234567890128D2612201F"), 16),
				KeysMacPinTest.tdes(TRACK_KEY, dev.getIcCardInfo().getTrack2(), Cipher.DECRYPT_MODE, new byte[8]));

		// PBOC over contactless: online above the floor limit, like the contact flow
		Result pboc = new Result();
		// 150.00 is above the 100.00 floor limit, so this reaches onEmvRequestOnline.
		dev.RfPbocExec(TransType.EMV_TRANS_GOODS, 150.00, false, pboc);
		Await.until(() -> pboc.pan != null, 10000);
		assertEquals("000000015000", tag(pboc.icc, "9F02"));
		// A null issuer data argument with response "00" is still accepted.
		dev.IccPbocOnlineAuthExec("00".getBytes(), null, pboc);
		Await.until(() -> pboc.result != null, 10000);
		assertEquals(TRANS_RESULT.EMV_TRANS_ACCEPT, pboc.result);
	}

	/**
	 * Waits only on result, which onIccComplete sets.
	 */
	private Result qpboc(double amount) {
		Result r = new Result();
		dev.QpbocExec(TransType.EMV_TRANS_GOODS, amount, false, r);
		Await.until(() -> r.result != null, 10000);
		return r;
	}

	@Test
	public void dialogAnswersSteerAnOfflineAccept() {
		Card card = card();
		card.apps.add(new Card.App(CREDIT, "PBOC CREDIT"));
		card.prompt = "See phone";
		card.confirm = "Use EC?";
		card.accountType = true;
		card.certType = 0;
		card.certNo = "110101199001011234";
		terminal.cards.insert(card);
		Result r = new Result();
		dev.IccPbocExec(TransType.EMV_TRANS_GOODS, 99.99, false, r);
		AlertDialog apps = next();
		// The application list shows the card's application names in the card's order, so item 1
		// is the credit application.
		assertEquals(Arrays.asList("PBOC DEBIT", "PBOC CREDIT"), Arrays.asList(shadowOf(apps).getItems()));
		shadowOf(apps).clickOnItem(1);
		assertEquals("See phone", shadowOf(next()).getMessage());
		shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("Use EC?", shadowOf(next()).getMessage());
		shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(next()).clickOnItem(1); // savings
		// The certificate dialog shows the card's certificate number as its message.
		assertEquals(card.certNo, shadowOf(next()).getMessage());
		shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Await.until(() -> r.result != null, 10000);
		assertEquals(TRANS_RESULT.EMV_TRANS_ACCEPT, r.result);
		assertEquals(CREDIT, tag(r.emv, "84"));
		assertEquals("40", tag(r.emv, "9F27"));
	}

	@Test
	public void cancelledDialogsTerminate() {
		terminal.emv.dialogTimeout = 1;
		Card card = card();
		card.apps.add(new Card.App(CREDIT, "PBOC CREDIT"));
		terminal.cards.insert(card);
		// the application choice has no cancel answer: the terminal's timeout ends it
		Result r = new Result();
		dev.IccPbocExec(TransType.EMV_TRANS_GOODS, 1.00, false, r);
		next().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Await.until(() -> r.result != null, 10000);
		assertEquals(TRANS_RESULT.EMV_TRANS_TERMINATE, r.result);
		// A terminate caused by the dialog timeout reports error code -1.
		assertEquals(-1, r.code);

		// With the credit application removed there is no choice, so the first dialog is the EC
		// confirmation, and its negative answer terminates.
		card.apps.remove(1);
		card.confirm = "Use EC?";
		Result esc = new Result();
		dev.IccPbocExec(TransType.EMV_TRANS_GOODS, 1.00, false, esc);
		next().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Await.until(() -> esc.result != null, 10000);
		assertEquals(TRANS_RESULT.EMV_TRANS_TERMINATE, esc.result);
	}

	@Test
	public void issuerDeclineAndReferralWithExtendedTrackEncryption() throws Exception {
		terminal.cards.insert(card());
		Result r = new Result();
		// The 8-byte random given here becomes the CBC IV of the extended track encryption checked
		// below.
		dev.cardOperateExecExtend(1, "0011223344556677", false, 10, r);
		Await.until(() -> r.check != null, 10000);
		dev.IccPbocExec(TransType.EMV_TRANS_GOODS, 0.29, true, r);
		Await.until(() -> r.pan != null, 10000);
		assertEquals("000000000029", tag(r.icc, "9F02"));
		// the track as hex text: its length, the text, an empty track 3; CBC with the random as IV
		byte[] field = new byte[32];
		field[0] = (byte) TRACK2.length;
		System.arraycopy(TRACK2, 0, field, 1, TRACK2.length);
		assertArrayEquals(KeysMacPinTest.tdes(TRACK_KEY, field, Cipher.ENCRYPT_MODE, hex("0011223344556677")), r.track2);
		// Response "05" ends in denial, with 9F27 of 00 (AAC).
		dev.IccPbocOnlineAuthExec("05".getBytes(), null, r);
		Await.until(() -> r.result != null, 10000);
		assertEquals(TRANS_RESULT.EMV_TRANS_DENIAL, r.result);
		assertEquals("00", tag(r.emv, "9F27"));

		Result ref = new Result();
		dev.IccPbocExec(TransType.EMV_TRANS_GOODS, 0.29, true, ref);
		Await.until(() -> ref.pan != null, 10000);
		// Response "01" brings up a dialog showing the PAN, and confirming it accepts the
		// transaction.
		dev.IccPbocOnlineAuthExec("01".getBytes(), null, ref);
		assertEquals(PAN, shadowOf(next()).getMessage());
		shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Await.until(() -> ref.result != null, 10000);
		assertEquals(TRANS_RESULT.EMV_TRANS_ACCEPT, ref.result);
	}

	/** The next dialog the terminal asks for. */
	private AlertDialog next() {
		// Each call returns a dialog other than the one returned before, because it polls until
		// Robolectric's latest dialog changes.
		Await.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog() != shown, 10000);
		shown = ShadowAlertDialog.getLatestAlertDialog();
		return shown;
	}

	private static byte[] hex(String s) {
		return HexFormat.of().parseHex(s);
	}

	/** The value of a tag in a TLV list, as hex, or null. */
	static String tag(byte[] tlv, String tag) {
		// Tags are matched in uppercase hex. A tag takes 4 hex characters when its first byte has
		// all five low bits set, otherwise 2. A single length byte follows the tag. For 9F02 06
		// 000000001234, 0x9F & 0x1F is 0x1F, so t is 4 and end is i + 4 + 2 + 12.
		String h = HexFormat.of().withUpperCase().formatHex(tlv);
		for (int i = 0; i < h.length();) {
			int t = (Integer.parseInt(h.substring(i, i + 2), 16) & 0x1F) == 0x1F ? 4 : 2;
			int end = i + t + 2 + 2 * Integer.parseInt(h.substring(i + t, i + t + 2), 16);
			if (h.substring(i, i + t).equals(tag)) {
				return h.substring(i + t + 2, end);
			}
			i = end;
		}
		return null;
	}

	/**
	 * Each callback writes its volatile field last, so a test that sees it non-null also sees the
	 * plain fields written before it.
	 */
	private static class Result implements WtCallback.WtCardCheckCallback, WtCallback.WtEmvExecCallback {
		volatile String check;
		volatile String pan;
		volatile TRANS_RESULT result;
		String expiry, sn;
		byte[] pin, track2, icc, emv;
		int code;

		@Override
		public void onTrackExistence(String pan, String expireDate, String cardSn, String[] trackEncData, boolean isTrack2Exist) {
			check = "track";
		}

		@Override
		public void onIccExistence() {
			check = "icc";
		}

		@Override
		public void onRfExistence() {
			check = "rf";
		}

		@Override
		public void onCardCheckErr(WtCallback.WtCardCheckErrResult errResult, int errCode) {
			check = errResult.name();
		}

		@Override
		public void onEmvRequestOnline(String pan, String appExpireDate, String cardSn, byte[] pin, byte[] track2, byte[] emvData) {
			expiry = appExpireDate;
			sn = cardSn;
			this.pin = pin;
			this.track2 = track2;
			icc = emvData;
			this.pan = pan;
		}

		@Override
		public void onIccComplete(TRANS_RESULT transResult, byte[] emvData, int errCode) {
			emv = emvData;
			code = errCode;
			result = transResult;
		}

		@Override
		public void onError(WtCallback.WtEmvExecErrResult errResult, int errCode) {
			// Any exec error surfaces as an AssertionError carrying the error result and code.
			throw new AssertionError(errResult + " " + errCode);
		}
	}
}
