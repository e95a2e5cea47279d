/*
 * Checks that Led switches reach terminal.misc, that index 0 is refused with -2 and never sent,
 * and that gotoCmdMode calls its onExit only after the terminal leaves command mode.
 */
package com.talmeria.sdk.mpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class LedAndCmdModeTest extends DevContrlTest {

	@Test
	public void ledReachesTheTerminal() {
		assertEquals(0, dev.Led(3, true));
		assertEquals(Boolean.TRUE, terminal.misc.getLed(3));
		assertEquals(0, dev.Led(3, false));
		assertEquals(Boolean.FALSE, terminal.misc.getLed(3));
	}

	@Test
	public void ledIndexZeroIsRefusedBeforeAnythingIsSent() {
		assertEquals(-2, dev.Led(0, true));
		// Null means the terminal recorded nothing for LED 0.
		assertNull(terminal.misc.getLed(0));
	}

	@Test
	public void onExitComesWhenTheTerminalLeavesCommandMode() {
		final AtomicBoolean exited = new AtomicBoolean();
		dev.gotoCmdMode(() -> exited.set(true));
		Await.until(terminal.misc::exitCmdMode, 5000);
		// Just after the terminal leaves command mode, onExit has not run yet; it arrives later.
		assertFalse(exited.get());
		Await.until(exited::get, 5000);
	}
}
