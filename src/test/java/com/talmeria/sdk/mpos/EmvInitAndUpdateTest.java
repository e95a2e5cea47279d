package com.talmeria.sdk.mpos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class EmvInitAndUpdateTest extends DevContrlTest {

	/** An AID record with the twelve elements every EmvConfigInit record has; floor limit 100.00. */
	public static String aid(String aid, String tail) {
		return "9F06" + String.format("%02X", aid.length() / 2) + aid + "DF0101009F08020002DF1105FC5080A000"
				+ "DF1205F85080F800DF130504000000009F1B0400002710DF150400000000DF160199DF170199DF14039F3704" + tail;
	}

	/** A CAPK record whose DF03 is the SHA-1 of RID, index, modulus and exponent. */
	public static String capk(String rid, String index) throws Exception {
		String modulus = "C3".repeat(128);
		byte[] sum = MessageDigest.getInstance("SHA-1").digest(HexFormat.of().parseHex(rid + index + modulus + "03"));
		return "9F0605" + rid + "9F2201" + index + "DF05083230333031323331DF060101DF070101DF028180" + modulus
				+ "DF040103DF0314" + HexFormat.of().withUpperCase().formatHex(sum);
	}

	private String update(boolean isAid, String... records) {
		final AtomicReference<String> outcome = new AtomicReference<String>();
		WtCallback.WtEmvParamUpdate listener = new WtCallback.WtEmvParamUpdate() {
			@Override
			public void onSucc() {
				outcome.set("ok");
			}

			@Override
			public void onErr(WtCallback.WtEmvParamUpdateErrResult errResult, int errCode) {
				outcome.set(errResult + " at " + errCode);
			}
		};
		if (isAid) {
			dev.emvAidUpdateTask(records, listener);
		} else {
			dev.emvCapkUpdateTask(records, listener);
		}
		Await.until(() -> outcome.get() != null, 10000);
		return outcome.get();
	}

	@Test
	public void initEmvReloadsConfigAidsAndCapks() {
		final AtomicReference<WtCallback.EmvInitState> state = new AtomicReference<WtCallback.EmvInitState>();
		dev.initEmv(1234, s -> state.set(s));
		Await.until(() -> state.get() != null, 60000);
		assertEquals(WtCallback.EmvInitState.EMVINIT_SUCC, state.get());
		assertEquals(106, terminal.emvFile.getConfig().length);
		assertEquals(10, terminal.emvFile.getAids().size());
		assertEquals(21, terminal.emvFile.getCapks().size());
		assertNotNull(terminal.emvFile.getCapks().get("A00000006512"));
	}

	@Test
	public void initEmvFailsWhenTheConfigStillDoesNotLoadAfterTheReload() {
		terminal.emvCommon.failConfigLoad();
		final AtomicReference<WtCallback.EmvInitState> state = new AtomicReference<WtCallback.EmvInitState>();
		dev.initEmv(1234, s -> state.set(s));
		Await.until(() -> state.get() != null, 60000);
		assertEquals(WtCallback.EmvInitState.EMVFILE_LOAD_ERR, state.get());
	}

	@Test
	public void aidAndCapkUpdatesAreStored() throws Exception {
		assertEquals("ok", update(true, aid("A0000000999090", "DF180101")));
		assertEquals("ok", update(false, capk("A000000999", "99")));
		assertArrayEquals(new byte[] {0, 0, 0x27, 0x10},
				terminal.emvFile.getAids().get("A0000000999090").get("9F1B"));
		assertTrue(terminal.emvFile.getCapks().containsKey("A00000099999"));
	}

	@Test
	public void refusedRecordsGiveReasonAndIndex() throws Exception {
		String good = capk("A000000999", "98");
		String bad = good.substring(0, good.length() - 2) + (good.endsWith("00") ? "01" : "00");
		assertEquals("EMV_PARAM_PARSE_FAIL at 1", update(false, capk("A000000999", "97"), bad));
		assertTrue(terminal.emvFile.getCapks().containsKey("A00000099997"));
		assertEquals(1, terminal.emvFile.getCapks().size());
		// DF18, the online PIN capability, is missing.
		assertEquals("EMV_MUST_ELEM_MISS at 0", update(true, aid("A0000000999091", "")));
		assertTrue(terminal.emvFile.getAids().isEmpty());
	}
}
