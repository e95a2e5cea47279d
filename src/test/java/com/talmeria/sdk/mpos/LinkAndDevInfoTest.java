/*
 * Checks the link state and the device info query. The link stays up until destroy. getDevInfo
 * sets the terminal's date and then reports driver version, firmware version and serial. When the
 * terminal's clock is locked, getDevInfo calls onGetDevInfoErr instead.
 */
package com.talmeria.sdk.mpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import standin.MiscGroup;

@RunWith(RobolectricTestRunner.class)
public class LinkAndDevInfoTest extends DevContrlTest {

	@Test
	public void linkIsUpUntilDestroyed() {
		assertTrue(dev.isConnected());
		dev.destroy();
		assertFalse(dev.isConnected());
	}

	@Test
	public void devInfoArrivesAfterTheDateIsSet() {
		final AtomicReference<String[]> info = new AtomicReference<String[]>();
		dev.getDevInfo(new WtCallback.WtGetDevInfoCallback() {
			@Override
			public void onGetDevInfo(String driveVer, String softwareVer, String sn) {
				info.set(new String[] {driveVer, softwareVer, sn});
			}

			@Override
			public void onGetDevInfoErr() {
				// An empty array marks the error, so the length check fails.
				info.set(new String[0]);
			}
		});
		Await.until(() -> info.get() != null, 5000);
		assertEquals(3, info.get().length);
		assertEquals("DRV-1.0.7", info.get()[0]);
		assertEquals(MiscGroup.FIRMWARE_VERSION, info.get()[1]);
		assertEquals("SN20261213001", info.get()[2]);
		// Asking for device info also sets the terminal's date.
		assertNotNull(terminal.misc.getDate());
	}

	@Test
	public void refusedDateGivesDevInfoErr() {
		// A locked clock refuses the date, which turns the info request into onGetDevInfoErr.
		terminal.misc.lockClock(true);
		final AtomicReference<Boolean> err = new AtomicReference<Boolean>();
		dev.getDevInfo(new WtCallback.WtGetDevInfoCallback() {
			@Override
			public void onGetDevInfo(String driveVer, String softwareVer, String sn) {
				err.set(false);
			}

			@Override
			public void onGetDevInfoErr() {
				err.set(true);
			}
		});
		Await.until(() -> err.get() != null, 5000);
		assertTrue(err.get());
	}
}
