/*
 * Checks ArqMisc, ArqStatus, ArqSecurity and the raw frame path of ArqManager against a
 * TerminalStandIn wrapped by one ArqService. Each test calls a service class and compares its
 * return codes and outputs with what the terminal object recorded or answers. JUnit makes a fresh
 * instance for each test, so the terminal, service and misc fields start new every time. tearDown
 * ends the service after each test.
 */
package com.talmeria.sdk.mpos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.talmeria.arqII.ArqManager;
import android.talmeria.arqII.ArqMessage;
import android.talmeria.arqII.ArqMisc;
import android.talmeria.arqII.ArqReceiverListener;
import android.talmeria.arqII.ArqSecurity;
import android.talmeria.arqII.ArqService;
import android.talmeria.arqII.ArqStatus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import standin.MiscGroup;
import standin.SecurityGroup;
import standin.TerminalStandIn;

@RunWith(RobolectricTestRunner.class)
public class MiscServicesTest {
	/**
	 * Fourteen characters. It is used both as the value given to setDate and as raw ASCII bytes
	 * copied into the frame of the last test.
	 */
	private static final String DATE = "20240102030405";
	private final TerminalStandIn terminal = new TerminalStandIn();
	private final ArqService service = new ArqService(terminal);
	private final Context ctx = RuntimeEnvironment.getApplication();
	private final ArqMisc misc = new ArqMisc(ctx, service);

	@After
	public void tearDown() {
		// Ends this test's service; the next test builds its own service over a new terminal.
		service.OnFinishService();
	}

	@Test
	public void miscServicesAnswerWhatTheTerminalKeeps() {
		byte[] data = "kept in NV memory".getBytes(StandardCharsets.US_ASCII);
		// The string is 17 ASCII bytes, and the write returns that count for offset 1000.
		assertEquals(data.length, misc.writeNvSram(1000, data.length, data));
		byte[] back = new byte[data.length];
		// The read fills a separate array, so the equality below shows a real round trip through
		// the terminal.
		assertEquals(data.length, misc.readNvSram(1000, data.length, back));
		assertArrayEquals(data, back);

		assertEquals(0, misc.setDate(DATE));
		assertEquals(DATE, misc.getDate());

		byte[] info = new byte[8];
		assertEquals(0, misc.setSystemInfo(5, 0x2A));
		// setSystemInfo returns 0, while getSystemInfo returns 1, the count of bytes it filled,
		// with 0x2A in the first of them.
		assertEquals(1, misc.getSystemInfo(5, info));
		assertEquals(0x2A, info[0]);

		byte[] rng = new byte[16];
		assertEquals(0, misc.getRng(rng, rng.length));
		// Comparing with 16 zero bytes only shows the output is not all zero.
		assertFalse(Arrays.equals(new byte[16], rng));

		assertEquals(0, misc.buzzerCtl(2, 150, 50));
		// The terminal keeps the three buzzer arguments in call order.
		assertArrayEquals(new int[] {2, 150, 50}, terminal.misc.getBuzzer());
	}

	@Test
	public void malformedDateIsRefused() {
		// A 10-character date gets -2, and a full 14-character one with 13 in the month position
		// gets -3.
		assertEquals(-2, misc.setDate("2024010203"));
		assertEquals(-3, misc.setDate("20241301000000"));
		// Null shows that neither refused call stored anything.
		assertNull(terminal.misc.getDate());
	}

	@Test
	public void nvMemoryBeyondWhatTheTerminalHoldsIsRefused() {
		// Offset NV_SIZE - 2 with length 4 runs 2 bytes past the end, and both read and write
		// answer -3.
		assertEquals(-3, misc.readNvSram(MiscGroup.NV_SIZE - 2, 4, new byte[4]));
		assertEquals(-3, misc.writeNvSram(MiscGroup.NV_SIZE - 2, 4, new byte[4]));
	}

	@Test
	public void firmwareVersionLongerThanTheBufferIsAnError() {
		// A 4-byte buffer is too short for the version the terminal holds, so the call returns -3.
		assertEquals(-3, misc.getRdpVer(new byte[4]));
	}

	@Test
	public void sleepAndResetChangeWhatTheEchoSays() {
		ArqStatus status = new ArqStatus(ctx, service);
		// Echo answers 1 while awake, 0 after Sleep, and 1 again after reset.
		assertEquals(1, status.echoWithOutPermission(1000));
		assertEquals(0, status.Sleep());
		assertEquals(0, status.echoWithOutPermission(1000));
		assertEquals(0, status.reset());
		assertTrue(terminal.status.wasReset());
		assertEquals(1, status.echoWithOutPermission(1000));
	}

	@Test
	public void securityStatusIsTheTerminals() {
		String[] s = new String[1];
		assertEquals(0, new ArqSecurity(ctx, service).getStatus(s));
		assertEquals(SecurityGroup.STATUS, s[0]);
	}

	@Test
	public void serviceClientSendsFramesAndHearsTheTerminal() throws Exception {
		ArqManager manager = new ArqManager(service);
		// One 1028-byte buffer carries the request, and arqSendReceive overwrites it in place with
		// the reply.
		byte[] buf = new byte[1028];
		// A 4-byte header comes first, and DATE follows at offset 4 for its 14 bytes.
		System.arraycopy(new byte[] {0x0B, 0x03, 0x00, 0x14}, 0, buf, 0, 4);
		System.arraycopy(DATE.getBytes(StandardCharsets.US_ASCII), 0, buf, 4, 14);
		assertEquals(0, manager.arqSendReceive(buf, buf.length, 1000));
		// Only the first 6 bytes of the reply are checked; its first two bytes repeat those of the
		// request header.
		assertArrayEquals(new byte[] {0x0B, 0x03, 0x00, 0x02, 0x00, 0x00}, Arrays.copyOf(buf, 6));
		assertEquals(DATE, terminal.misc.getDate());

		// The reply to a frame sent without waiting comes to the listener for its type.
		final AtomicReference<ArqMessage> heard = new AtomicReference<ArqMessage>();
		ArqReceiverListener listener = new ArqReceiverListener.Stub() {
			@Override
			public void actionPerformed(ArqMessage msg) {
				heard.set(msg);
			}
		};
		byte[] getDate = {0x0B, 0x04, 0x00, 0x00};
		// The listener is registered for 0x0B, the first byte of the getDate frame.
		manager.registerListener(listener, 0x0B);
		assertEquals(0, manager.arqSendFrame(getDate));
		Await.until(() -> heard.get() != null, 2000);
		byte[] reply = new byte[16];
		// The reply's frame data is 16 bytes, and the date starts at offset 2.
		assertEquals(16, heard.get().getCmdFrameData(reply, 0, 16));
		assertEquals(DATE, new String(reply, 2, 14, StandardCharsets.US_ASCII));

		manager.unregisterListener(listener);
		heard.set(null);
		assertEquals(0, manager.arqSendFrame(getDate));
		// A fixed 300 ms wait, then null, shows nothing was delivered after unregistering, as far
		// as a timed wait can show.
		Thread.sleep(300);
		assertNull(heard.get());
	}
}
