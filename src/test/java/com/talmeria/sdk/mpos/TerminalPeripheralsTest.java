/*
 * Exercises the LCD, IC card reader, magstripe reader, keypad and virtual keyboard classes
 * directly against a TerminalStandIn. Each test sets up the terminal first, then checks return
 * codes and what the terminal recorded. The screen test reads back the drawn list and settings;
 * the card tests insert or swipe a Card; the keypad tests queue keys or an amount. The virtual
 * keyboard tests map digits to key positions through the terminal's current layout and compare
 * getPin output with a block encrypted by the des helper under the stored PIN key.
 */
package com.talmeria.sdk.mpos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.talmeria.arqII.ArqIcc;
import android.talmeria.arqII.ArqKey;
import android.talmeria.arqII.ArqLcd;
import android.talmeria.arqII.ArqMagc;
import android.talmeria.arqII.ArqService;
import android.talmeria.arqII.ArqVirtualKeyboard;
import android.talmeria.arqII.MagcCard;
import android.talmeria.arqII.RequestKeyBitmapData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import standin.Card;
import standin.KeyStore;
import standin.TerminalStandIn;

/** Screen drawing, IC card APDUs, magstripe reads, keypad input and the virtual keyboard (jobs 24, 23, 7, 22, 29), used directly. */
@RunWith(RobolectricTestRunner.class)
public class TerminalPeripheralsTest {
	private final TerminalStandIn terminal = new TerminalStandIn();
	private final ArqService service = new ArqService(terminal);
	private final Context context = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		service.OnFinishService();
	}

	@Test
	public void screenKeepsWhatWasDrawn() {
		ArqLcd lcd = new ArqLcd(context, service);
		assertEquals(0, lcd.lcdString(0, 0, "old"));
		// Clearing after drawing "old" leaves it out of the drawn list checked below.
		assertEquals(0, lcd.lcdClear());
		assertEquals(0, lcd.lcdReverse(1));
		assertEquals(0, lcd.lcdBacklight(0));
		assertEquals(0, lcd.lcdGrayCtrl(7));
		assertEquals(0, lcd.lcdVline(2, 3, 40));
		assertEquals(0, lcd.lcdHline(4, 5, 60));
		assertEquals(0, lcd.lcdString(8, 16, "请刷卡"));
		assertEquals(0, lcd.lcdImg(10, 20, 12, 2, new byte[] {(byte) 0xF0, 0x10, 0x0F, 0x20}));
		// The same image call with only 3 bytes gets -2 and adds no entry.
		assertEquals(-2, lcd.lcdImg(10, 20, 12, 2, new byte[3]));
		assertEquals(Arrays.asList("vline 2,3 40", "hline 4,5 60", "text 8,16 请刷卡", "image 10,20 12x2 F0100F20"),
				terminal.screen.drawn());
		// Reverse, backlight and gray, in that order, from the values 1, 0 and 7 set above.
		assertArrayEquals(new int[] {1, 0, 7}, terminal.screen.settings());
	}

	@Test
	public void chipCardAnswersApdus() {
		Card card = new Card("4761739001010010", "2512", "201");
		terminal.cards.insert(card);
		ArqIcc icc = new ArqIcc(context, service);
		byte[] status = new byte[5];
		assertEquals(0, icc.iccPresent(status));
		assertEquals(1, status[0]);
		byte[] atr = new byte[64];
		// powerUp returns the ATR length and fills the start of the buffer with the ATR.
		assertEquals(card.atr.length, icc.iccPowerUp(0, atr));
		assertArrayEquals(card.atr, Arrays.copyOf(atr, card.atr.length));

		byte[] select = HexFormat.of().parseHex("00A404000E315041592E5359532E444446303100");
		byte[] rec = new byte[256];
		// 16 bytes: 14 bytes equal to the data field of the SELECT, then 9000.
		assertEquals(16, icc.iccApdu(0, select, select.length, rec));
		assertEquals("315041592E5359532E44444630319000", HexFormat.of().withUpperCase().formatHex(rec, 0, 16));
		byte[] readRecord = HexFormat.of().parseHex("00B2010C00");
		// This command gets only a 2-byte status, 6D00.
		assertEquals(2, icc.iccApdu(0, readRecord, readRecord.length, rec));
		assertArrayEquals(new byte[] {0x6D, 0x00}, Arrays.copyOf(rec, 2));
		assertEquals(0, icc.iccPowerDown(0));
		// After powerDown the card no longer answers, and the call returns -3.
		assertEquals(-3, icc.iccApdu(0, select, select.length, rec));
	}

	@Test
	public void magstripeReadGivesTheTracksAskedFor() {
		Card card = new Card("4761739001010010", "2512", "201");
		card.track1 = "B4761739001010010^TEST/CARD^2512201";
		terminal.cards.swipe(card);
		MagcCard magc = new MagcCard();
		// 0x02 asks for track 2 only, so track 1 stays null even though the card has one.
		magc.setReadFlag(0x02);
		assertEquals(0, new ArqMagc(context, service).magcRead(magc));
		assertNull(magc.getTrack1Data());
		// Track 2 comes from the Card constructor: "4761739001010010=2512201".
		assertArrayEquals(card.track2.getBytes(StandardCharsets.US_ASCII), magc.getTrack2Data());
	}

	@Test
	public void apduWithNoCardFails() {
		ArqIcc icc = new ArqIcc(context, service);
		byte[] status = new byte[5];
		assertEquals(0, icc.iccPresent(status));
		assertEquals(0, status[0]);
		// With no card inserted, both powerUp and APDU calls return -3.
		assertEquals(-3, icc.iccPowerUp(0, new byte[64]));
		byte[] select = HexFormat.of().parseHex("00A4040002A00000");
		assertEquals(-3, icc.iccApdu(0, select, select.length, new byte[256]));
	}

	@Test
	public void keypadReturnsWhatWasTyped() {
		ArqKey key = new ArqKey(context, service);
		terminal.keypad.typeKeys("7");
		byte[] keyval = new byte[1];
		assertEquals(0, key.getKey(keyval, 5000));
		assertEquals('7', keyval[0]);

		terminal.keypad.typeKeys("4711");
		byte[] str = new byte[8];
		// Returns the number of characters read, 4, written at the start of str.
		assertEquals(4, key.getAsciiStr(0, 16, 1, 6, 1, 2, 5000, str));
		assertEquals("4711", new String(str, 0, 4));

		terminal.keypad.typeAmount(123456, true);
		byte[] amount = new byte[6];
		assertEquals(0, key.getTransAmount(0, 16, 5000, amount));
		// 123456 arrives as BCD in 6 bytes with zeros on the left.
		assertArrayEquals(new byte[] {0, 0, 0, 0x12, 0x34, 0x56}, amount);
	}

	@Test
	public void virtualKeyboardMapsKeysThroughItsLayout() throws Exception {
		ArqVirtualKeyboard vk = new ArqVirtualKeyboard(context, service);
		byte[][] bitmapOfDigit = new byte[10][];
		String layout = terminal.vk.layout();
		for (int k = 0; k < 10; k++) {
			// layout.charAt(k) is the digit shown on key k, so each bitmap is stored under its
			// digit.
			bitmapOfDigit[layout.charAt(k) - '0'] = bitmap(vk, k);
		}
		assertEquals(0, vk.vkRandomLayout());
		layout = terminal.vk.layout();
		StringBuilder typed = new StringBuilder();
		for (char digit : "2580".toCharArray()) {
			// Appends the key position of each digit; with an identity layout typed would be
			// "2580" itself.
			typed.append(layout.indexOf(digit));
		}
		for (int k = 0; k < 10; k++) {
			// After re-randomizing, every key must show the bitmap of the digit it now carries.
			assertArrayEquals(bitmapOfDigit[layout.charAt(k) - '0'], bitmap(vk, k));
		}

		byte[] pinKey = HexFormat.of().parseHex("1111111111111111");
		terminal.keys.put(2, KeyStore.PIN, pinKey);
		byte[] out = new byte[8];
		// The PAN has 19 digits; dropping check digit 3 and taking the rightmost 12 gives
		// 123456789012.
		assertEquals(0, vk.getPin(typed.toString(), 2, "6222021234567890123", out));
		// ISO 9564 format 0: 042580FFFFFFFFFF xor 0000123456789012.
		assertArrayEquals(des(pinKey, "042592CBA9876FED"), out);
	}

	@Test
	public void getPinWithoutPanSendsAZeroLength() throws Exception {
		ArqVirtualKeyboard vk = new ArqVirtualKeyboard(context, service);
		byte[] pinKey = HexFormat.of().parseHex("0123456789ABCDEF");
		terminal.keys.put(1, KeyStore.PIN, pinKey);
		// Key positions of 1, 9, 9 and 7 under the current layout.
		String typed = "" + terminal.vk.layout().indexOf('1') + terminal.vk.layout().indexOf('9')
				+ terminal.vk.layout().indexOf('9') + terminal.vk.layout().indexOf('7');
		byte[] out = new byte[8];
		// The casts pick the String and byte[] overloads; with either null the block is the PIN
		// field alone.
		assertEquals(0, vk.getPin(typed, 1, (String) null, out));
		assertArrayEquals(des(pinKey, "041997FFFFFFFFFF"), out);
		out = new byte[8];
		assertEquals(0, vk.getPin(typed, 1, (byte[]) null, out));
		assertArrayEquals(des(pinKey, "041997FFFFFFFFFF"), out);
	}

	private static byte[] bitmap(ArqVirtualKeyboard vk, int key) {
		RequestKeyBitmapData data = new RequestKeyBitmapData();
		// Requests key k with 0 as the second argument; the reply must echo the id and hold one
		// bitmap.
		assertEquals(0, vk.vkRequestKeyBitmap(key, 0, data));
		assertEquals(key, data.getId());
		assertEquals(1, data.getCount());
		return data.getOutStream();
	}

	/**
	 * Single-DES ECB encryption of one hex block, used to build the expected getPin output.
	 */
	private static byte[] des(byte[] key, String block) throws Exception {
		Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
		return cipher.doFinal(HexFormat.of().parseHex(block));
	}
}
