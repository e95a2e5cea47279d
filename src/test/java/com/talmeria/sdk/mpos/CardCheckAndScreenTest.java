package com.talmeria.sdk.mpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.talmeria.arqII.MposDialogContent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import standin.Card;
import standin.KeyStore;

/** Card check (job 7) and the terminal screen (job 3), through WtDevContrl. */
@RunWith(RobolectricTestRunner.class)
public class CardCheckAndScreenTest extends DevContrlTest {
	private final Outcome out = new Outcome();

	@Test
	public void swipedCardReachesOnTrackExistence() {
		Card card = new Card("6222021234567890123", "2612", "101");
		card.track1 = "B6222021234567890123^LI/HUA^2612101";
		terminal.cards.swipe(card);
		dev.cardOperateExec(false, 10, out);
		Await.until(() -> out.result != null, 10000);
		assertEquals("track", out.result);
		assertEquals("6222021234567890123", out.pan);
		assertEquals("2612", out.expiry);
		assertEquals("101", out.svc);
		assertEquals(hex(card.track1.getBytes(StandardCharsets.US_ASCII)), out.tracks[0]);
		assertEquals(hex("6222021234567890123=2612101".getBytes(StandardCharsets.US_ASCII)), out.tracks[1]);
		assertEquals(null, out.tracks[2]);
		assertFalse(out.chipCard);
	}

	@Test
	public void extendedCheckEncryptsTracksWithTheTrackKey() throws Exception {
		byte[] trackKey = HexFormat.of().parseHex("0123456789ABCDEFFEDCBA9876543210");
		terminal.keys.put(3, KeyStore.TRACK, trackKey);
		terminal.keys.setCurrent(3);
		terminal.cards.swipe(new Card("4761739001010010", "2512", "201"));
		dev.cardOperateExecExtend(1, "0011223344556677", false, 10, out);
		Await.until(() -> out.result != null, 10000);
		assertEquals("track", out.result);
		assertEquals("4761739001010010", out.pan);
		Cipher des3 = Cipher.getInstance("DESede/ECB/NoPadding");
		byte[] k24 = Arrays.copyOf(trackKey, 24);
		System.arraycopy(trackKey, 0, k24, 16, 8);
		des3.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k24, "DESede"));
		byte[] track2 = Arrays.copyOf("4761739001010010=2512201".getBytes(StandardCharsets.US_ASCII), 24);
		assertEquals(hex(des3.doFinal(track2)), out.tracks[1]);
		assertTrue(out.chipCard);
	}

	@Test
	public void refusedTrackEncryptionGivesMagDataEncryptFail() {
		terminal.cards.swipe(new Card("4761739001010010", "2512", "201"));
		dev.cardOperateExecExtend(1, "0011223344556677", false, 10, out);
		Await.until(() -> out.result != null, 10000);
		assertEquals("ERR_MAG_DATA_ENCRYPT_FAIL", out.result);
		assertEquals(-3001, out.errCode);
	}

	@Test
	public void chipAndContactlessCardsAreDetected() {
		Card card = new Card("4761739001010010", "2512", "201");
		card.contactless = true;
		terminal.cards.insert(card);
		dev.cardOperateExec(false, 10, out);
		Await.until(() -> out.result != null, 10000);
		assertEquals("icc", out.result);

		terminal.cards.remove();
		terminal.cards.tap(card);
		final Outcome rf = new Outcome();
		dev.cardOperateExec(true, 10, rf);
		Await.until(() -> rf.result != null, 10000);
		assertEquals("rf", rf.result);
	}

	@Test
	public void noCardSeenTimesOut() {
		// A contactless card is not seen when the check leaves RF out.
		Card card = new Card("4761739001010010", "2512", "201");
		card.contactless = true;
		terminal.cards.tap(card);
		dev.cardOperateExec(false, 1, out);
		Await.until(() -> out.result != null, 10000);
		assertEquals("ERR_TIME_OUT", out.result);
	}

	@Test
	public void cancelGivesEsc() {
		dev.cardOperateExec(false, 30, out);
		dev.cancel();
		Await.until(() -> out.result != null, 10000);
		assertEquals("ERR_ESC", out.result);
	}

	@Test
	public void dialogAndHomeShowOnTheScreen() {
		MposDialogContent content = new MposDialogContent();
		content.setTitle(16, "消费");
		content.setLine1(0, "Amount: 12.34");
		content.setLine3(8, "Insert card");
		assertEquals(0, dev.lcdShowDialog(content));
		assertEquals(Arrays.asList("line0 16 消费", "line1 0 Amount: 12.34", "line3 8 Insert card"),
				terminal.screen.drawn());
		assertEquals(0, dev.lcdShowHome());
		assertEquals(Arrays.asList("home"), terminal.screen.drawn());
	}

	private static String hex(byte[] b) {
		return HexFormat.of().withUpperCase().formatHex(b);
	}

	private static class Outcome implements WtCallback.WtCardCheckCallback {
		volatile String result;
		String pan, expiry, svc;
		String[] tracks;
		boolean chipCard;
		int errCode;

		@Override
		public void onTrackExistence(String pan, String expireDate, String cardSn, String[] trackEncData, boolean isTrack2Exist) {
			this.pan = pan;
			expiry = expireDate;
			svc = cardSn;
			tracks = trackEncData;
			chipCard = isTrack2Exist;
			result = "track";
		}

		@Override
		public void onIccExistence() {
			result = "icc";
		}

		@Override
		public void onRfExistence() {
			result = "rf";
		}

		@Override
		public void onCardCheckErr(WtCallback.WtCardCheckErrResult errResult, int errCode) {
			this.errCode = errCode;
			result = errResult.name();
		}
	}
}
