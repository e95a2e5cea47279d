/*
 * Exercises terminal file storage, firmware update, OTA download and the QR packet exchange. These
 * go through ArqFileOps, ArqUpdate, ArqTextOpt and ArqQrEncode, each built on an ArqService
 * wrapping a fresh TerminalStandIn. Outcomes are read back from the return codes and from
 * terminal.update and terminal.qr. Updates follow one order: sendTag with the name and SHA-256,
 * numbered frames through sendData, then startUpdate.
 */
package com.talmeria.sdk.mpos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.talmeria.arqII.ArqFileOps;
import android.talmeria.arqII.ArqMessage;
import android.talmeria.arqII.ArqQrEncode;
import android.talmeria.arqII.ArqReceiverListener;
import android.talmeria.arqII.ArqService;
import android.talmeria.arqII.ArqTextOpt;
import android.talmeria.arqII.ArqUpdate;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.FileGroup;
import standin.TerminalStandIn;

/** Jobs 16 to 19: files on the terminal, firmware update, OTA download, QR exchange. */
@RunWith(RobolectricTestRunner.class)
public class FileUpdateOtaQrTest {
	private final TerminalStandIn terminal = new TerminalStandIn();
	private final ArqService service = new ArqService(terminal);
	private final Context ctx = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		service.OnFinishService();
	}

	private static byte[] data(int n) {
		byte[] b = new byte[n];
		// Seeding with the length makes the content repeat across runs, while data(1200) and
		// data(1201) still differ.
		new Random(n).nextBytes(b);
		return b;
	}

	@Test
	public void fileIsReadBackAsWritten() {
		ArqFileOps files = new ArqFileOps(ctx, service);
		int h = files.open("notes.txt", FileGroup.CREATE);
		assertTrue(h >= 0);
		byte[] text = "hello terminal".getBytes(StandardCharsets.US_ASCII);
		assertEquals(14, files.write(h, text, 14));
		// Seek mode 0 counts from the start, so the result is offset 6; reading up to 32 bytes
		// then gives the remaining 14 - 6 = 8 bytes.
		assertEquals(6, files.lseek(h, 6, 0));
		byte[] buf = new byte[32];
		assertEquals(8, files.read(h, buf, 32));
		assertEquals("terminal", new String(buf, 0, 8, StandardCharsets.US_ASCII));
		assertEquals(0, files.close(h));
		assertEquals(14, files.getFileSize("notes.txt"));
		assertEquals(0, files.unlink("notes.txt"));
		// After unlink, the size query gives -3, the same code as for a file that never existed.
		assertEquals(-3, files.getFileSize("notes.txt"));
	}

	@Test
	public void fileThatIsNotThereCannotBeRead() {
		ArqFileOps files = new ArqFileOps(ctx, service);
		// Without CREATE, opening a missing file fails with -3.
		assertEquals(-3, files.open("absent.bin", 0));
		int h = files.open("gone.bin", FileGroup.CREATE);
		assertEquals(0, files.unlink("gone.bin"));
		// A handle whose file was unlinked reads as -3.
		assertEquals(-3, files.read(h, new byte[8], 8));
	}

	/** Sends the image in frames of 1000 bytes under a tag with this SHA-256, then starts it. */
	private int update(ArqUpdate update, byte[] image, byte[] sha256) {
		assertEquals(0, update.sendTag(ArqUpdate.FILE_TYPE_APPLICATION, "app.bin", sha256));
		// sendData returns the frame id it was given. 2500 bytes go as frames 0, 1 and 2 of 1000,
		// 1000 and 500 bytes.
		for (int id = 0; id * 1000 < image.length; id++) {
			byte[] frame = Arrays.copyOfRange(image, id * 1000, Math.min(image.length, id * 1000 + 1000));
			assertEquals(id, update.sendData(id, frame, frame.length));
		}
		return update.startUpdate(ArqUpdate.START_UPDATE_APPLICATION);
	}

	@Test
	public void updateProgressReachesTheListener() throws Exception {
		ArqUpdate update = new ArqUpdate(ctx, service);
		// A copy-on-write list lets the test read progress while the listener adds to it.
		List<Integer> progress = new CopyOnWriteArrayList<Integer>();
		update.registerProgressListener(new ArqReceiverListener.Stub() {
			@Override
			public void actionPerformed(ArqMessage msg) {
				byte[] result = new byte[3];
				// Only messages with id 0x04 that carry 3 bytes are treated as progress;
				// getUpdateResult turns those bytes into a percent.
				if (msg.getId() == 0x04 && msg.getCmdFrameData(result, 0, 3) == 3) {
					progress.add(update.getUpdateResult(result));
				}
			}
		});
		byte[] image = data(2500);
		assertEquals(0, update(update, image, MessageDigest.getInstance("SHA-256").digest(image)));
		Await.until(() -> progress.contains(100), 5000);
		assertEquals("app.bin", terminal.update.getName());
		// After 100 arrives, the intermediate steps 25, 50 and 75 must also have been reported.
		assertTrue(progress.containsAll(Arrays.asList(25, 50, 75)));
	}

	@Test
	public void updateWithAnotherSha256IsRefused() throws Exception {
		ArqUpdate update = new ArqUpdate(ctx, service);
		byte[] image = data(1200);
		// The tag's hash is taken over different bytes, so startUpdate refuses the image with -3.
		assertEquals(-3, update(update, image, MessageDigest.getInstance("SHA-256").digest(data(1201))));
	}

	@Test
	public void normalFileUpdateStarts() throws Exception {
		ArqUpdate update = new ArqUpdate(ctx, service);
		byte[] file = data(300);
		assertEquals(0, update.sendTag(ArqUpdate.FILE_TYPE_NORMAL, "logo.bmp", MessageDigest.getInstance("SHA-256").digest(file)));
		assertEquals(0, update.sendData(0, file, file.length));
		assertEquals(0, update.startUpdate(ArqUpdate.START_UPDATE_NORMAL));
	}

	@Test
	public void otaFramesAreCounted() {
		ArqTextOpt ota = new ArqTextOpt(ctx, service);
		byte[] file = data(2000);
		assertEquals(0, ota.OTADownload());
		byte[] frameId = new byte[2];
		// the 2-byte frame number and the data share the frame's 1024 bytes
		assertEquals(-1, ota.OTAWrite(1, new byte[1023], frameId));
		// 2000 bytes in 800-byte frames give 800, 800 and 400. Each frame number is echoed high
		// byte first into frameId.
		for (int i = 0; i < 3; i++) {
			byte[] frame = Arrays.copyOfRange(file, i * 800, Math.min(file.length, i * 800 + 800));
			assertEquals(0, ota.OTAWrite(i + 1, frame, frameId));
			assertArrayEquals(new byte[] {0, (byte) (i + 1)}, frameId);
		}
		// The total given at the end is kept. The terminal's frames, joined in order, must equal
		// the file.
		assertEquals(0, ota.OTADownloadEnd(file.length));
		ByteArrayOutputStream kept = new ByteArrayOutputStream();
		terminal.update.getOtaFrames().forEach(kept::writeBytes);
		assertEquals(3, terminal.update.getOtaFrames().size());
		assertArrayEquals(file, kept.toByteArray());
		assertEquals(2000, terminal.update.getOtaTotal());
	}

	@Test
	public void qrExchangeShowsTheQrCodeOfThePacket() throws Exception {
		Charset gbk = Charset.forName("GBK");
		ArqQrEncode qr = new ArqQrEncode(ctx, service);
		byte[] out = new byte[256];
		int n = qr.qrLoginReqData("alice", "secret", "S001", out);
		assertTrue(new String(out, 0, n, gbk).contains("\"user\":\"alice\""));
		assertEquals(0, qr.qrLoginRpData("{\"user\":\"alice\",\"token\":\"T1\"}"));
		assertEquals("{\"user\":\"alice\",\"token\":\"T1\"}", terminal.qr.getLoginPacket());

		// the price has a dot in a locale that writes a comma
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		// 12.5 is written with two decimals and a dot, so it shows as 12.50. The default locale is
		// restored right away so later tests are not affected.
		n = qr.qrDmfPreReqData(12.5, out);
		Locale.setDefault(locale);
		assertTrue(new String(out, 0, n, gbk).contains("\"price\":\"12.50\""));
		String packet = "{\"qr_code\":\"付款码4711\",\"n\":1}";
		assertEquals(0, qr.qrDmfPreRpData(packet, 10, 20));
		assertEquals(packet, terminal.qr.getPayPacket());
		// The terminal reports a 64-module code and each module's darkness; here each module
		// becomes one black or white pixel.
		assertEquals(64, terminal.qr.getQrSize());
		int[] pixels = new int[64 * 64];
		for (int k = 0; k < pixels.length; k++) {
			pixels[k] = terminal.qr.qrDark(k % 64, k / 64) ? 0xFF000000 : 0xFFFFFFFF;
		}
		BinaryBitmap shown = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(64, 64, pixels)));
		Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
		// The image holds only the code, so PURE_BARCODE applies; GBK is the character set for the
		// Chinese text.
		hints.put(DecodeHintType.PURE_BARCODE, Boolean.TRUE);
		hints.put(DecodeHintType.CHARACTER_SET, "GBK");
		assertEquals("付款码4711", new QRCodeReader().decode(shown, hints).getText());

		// The check request takes no price, yet it carries 12.50 from the earlier prepay request.
		n = qr.qrPreChkReqData(out);
		assertTrue(new String(out, 0, n, gbk).contains("\"price\":\"12.50\""));
		assertEquals(0, qr.qrPreChkRpData("{\"paid\":1}"));
		assertEquals("{\"paid\":1}", terminal.qr.getCheckPacket());
	}
}
