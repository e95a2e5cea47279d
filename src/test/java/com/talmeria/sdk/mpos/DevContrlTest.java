package com.talmeria.sdk.mpos;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import standin.TerminalStandIn;

/**
 * A new stand-in behind WtDevContrl for each test, and the link closed after it.
 */
public abstract class DevContrlTest {
	protected final TerminalStandIn terminal = new TerminalStandIn();
	protected final WtDevContrl dev = WtDevContrl.getInstance();

	@Before
	public void initDev() {
		dev.initDev(RuntimeEnvironment.getApplication(), terminal);
	}

	@After
	public void destroy() {
		dev.destroy();
	}
}
