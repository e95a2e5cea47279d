/*
 * Checks that log entries placed in terminal.emv come back through ArqEmvLib as formatted PbocLog
 * fields. JUnit builds new fields for each test, so every test starts with an empty log. getLogFmt
 * picks a log type and fills the record count in the PbocLog. getLogData then reads one record
 * into that same PbocLog, which makes getLogFmt a required first step.
 */
package com.talmeria.sdk.mpos;

import static org.junit.Assert.assertEquals;

import android.talmeria.arqII.ArqEmvCommon.LogType;
import android.talmeria.arqII.ArqEmvLib;
import android.talmeria.arqII.ArqService;
import android.talmeria.arqII.PbocLog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.EmvGroup.LogEntry;
import standin.TerminalStandIn;

/** Job 28: the terminal's transaction and load logs, read through ArqEmvLib into PbocLog. */
@RunWith(RobolectricTestRunner.class)
public class EmvLogTest {
	private final TerminalStandIn terminal = new TerminalStandIn();
	/**
	 * The service and the library share this terminal, so whatever addToLog puts in terminal.emv
	 * is what getLogFmt and getLogData read.
	 */
	private final ArqService service = new ArqService(terminal);
	private final ArqEmvLib emv = new ArqEmvLib(RuntimeEnvironment.getApplication(), service);

	@After
	public void tearDown() {
		service.OnFinishService();
	}

	/**
	 * Time and ATC are fixed, so only date and amount vary; they read back as "10:30:05" and
	 * "0007".
	 */
	private static LogEntry entry(String date, long amount) {
		LogEntry e = new LogEntry();
		e.date = date;
		e.time = "103005";
		e.amount = amount;
		e.merchant = "塔美利亚商店";
		e.atc = 7;
		return e;
	}

	@Test
	public void loggedTransactionsReadBack() {
		terminal.emv.addToLog(entry("260301", 999));
		terminal.emv.addToLog(entry("260415", 12345));
		LogEntry load = entry("260416", 50000);
		load.load = true;
		load.balanceBefore = 1000;
		load.balanceAfter = 51000;
		// The load flag keeps this entry out of TRANS_LOG, which therefore counts 2.
		terminal.emv.addToLog(load);

		PbocLog sales = new PbocLog();
		assertEquals(0, emv.getLogFmt(LogType.TRANS_LOG, sales));
		assertEquals(2, sales.getLogNum());
		// Records count from 1, since the only load record is number 1; sales record 1 being the
		// later 260415 entry means the newest comes first. Amount 12345 shows as "123.45".
		assertEquals(0, emv.getLogData(1, sales));
		assertEquals("26年04月15日", sales.getLogOptionData(0));
		assertEquals("10:30:05", sales.getLogOptionData(1));
		assertEquals("123.45", sales.getLogOptionData(2));
		assertEquals("0156", sales.getLogOptionData(4));
		assertEquals("塔美利亚商店", sales.getLogOptionData(6).trim());
		assertEquals("0007", sales.getLogOptionData(8));

		PbocLog loads = new PbocLog();
		assertEquals(0, emv.getLogFmt(LogType.LOAD_LOG, loads));
		assertEquals(0, emv.getLogData(1, loads));
		// Balances 1000 and 51000 show as "10.00" and "510.00", and the amount 50000 as "500.00"
		// in field 5.
		assertEquals("10.00", loads.getLogOptionData(1));
		assertEquals("510.00", loads.getLogOptionData(2));
		assertEquals("26年04月16日", loads.getLogOptionData(3));
		assertEquals("500.00", loads.getLogOptionData(5));
	}

	@Test
	public void emptyLogAndRecordPastTheEnd() {
		PbocLog log = new PbocLog();
		// -5 means there are no records of the requested type.
		assertEquals(-5, emv.getLogFmt(LogType.TRANS_LOG, log));
		terminal.emv.addToLog(entry("260415", 12345));
		assertEquals(0, emv.getLogFmt(LogType.TRANS_LOG, log));
		// With one record, number 2 is past the end and gives the same -5.
		assertEquals(-5, emv.getLogData(2, log));
	}
}
