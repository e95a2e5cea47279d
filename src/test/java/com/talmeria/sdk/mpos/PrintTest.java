/*
 * Drives WtPrint's string, image and mixed print calls against a TerminalStandIn and checks what
 * the terminal's printer recorded. Each print call takes a listener; the run helper supplies one
 * that stores the reported PRINT_STATE, waits for it and returns it. After a successful job the
 * test reads the first recorded job, a list of PrinterGroup.Line and PrinterGroup.Image entries in
 * print order, and compares text, settings and pixels. A printer status set on the terminal
 * beforehand decides which state the listener gets.
 */
package com.talmeria.sdk.mpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.talmeria.arqII.ArqService;
import android.talmeria.arqII.WtPrint;
import android.talmeria.arqII.WtPrintContent;
import android.talmeria.arqII.WtPrintImageSet;
import android.talmeria.arqII.WtPrintStringSet;
import android.talmeria.arqII.onPrintListener;
import android.talmeria.arqII.onPrintListener.PRINT_STATE;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import standin.PrinterGroup;
import standin.TerminalStandIn;

/** Job 15: printing through WtPrint over ArqPrinter. */
@RunWith(RobolectricTestRunner.class)
public class PrintTest {
	/**
	 * A new terminal per test, so getPrinted().get(0) is always this test's first job.
	 */
	private final TerminalStandIn terminal = new TerminalStandIn();
	private final ArqService service = new ArqService(terminal);
	private final WtPrint print = new WtPrint(RuntimeEnvironment.getApplication(), service);

	@After
	public void tearDown() {
		service.OnFinishService();
	}

	/**
	 * Hands the job a listener that stores the state and ignores err. It then gives Await.until a
	 * check for a non-null state with a 10000 limit and returns whatever state is stored. A second
	 * callback would overwrite the first.
	 */
	private PRINT_STATE run(Consumer<onPrintListener> job) {
		AtomicReference<PRINT_STATE> state = new AtomicReference<PRINT_STATE>();
		job.accept((s, err) -> state.set(s));
		Await.until(() -> state.get() != null, 10000);
		return state.get();
	}

	private static WtPrintStringSet text(String data) {
		WtPrintStringSet s = new WtPrintStringSet();
		s.setData(data);
		return s;
	}

	/** A white picture with a pattern of black pixels that no shift or flip keeps. */
	private static Bitmap picture(int w, int h) {
		// ARGB_8888 lets getPixel return exactly Color.BLACK for the pixels set below, which
		// assertPrinted relies on.
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.WHITE);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				// (0,0) gives 0 and is black; (3,0) gives 3 and stays white; (2,2) gives 6 but
				// lies on the diagonal, so it is black.
				if ((x + 2 * y) % 7 < 3 || x == y) {
					bmp.setPixel(x, y, Color.BLACK);
				}
			}
		}
		return bmp;
	}

	/**
	 * Checks the size and the x offset, then every pixel's darkness; the "x,y" message names the
	 * first pixel that differs.
	 */
	private static void assertPrinted(Bitmap bmp, int xpos, PrinterGroup.Image image) {
		assertEquals(bmp.getWidth(), image.xsize);
		assertEquals(bmp.getHeight(), image.ysize);
		assertEquals(xpos, image.xpos);
		for (int y = 0; y < bmp.getHeight(); y++) {
			for (int x = 0; x < bmp.getWidth(); x++) {
				assertEquals(x + "," + y, bmp.getPixel(x, y) == Color.BLACK, image.dark(x, y));
			}
		}
	}

	@Test
	public void printStringKeepsTextAndSettings() {
		WtPrintStringSet title = text("收据 RECEIPT");
		title.setHzFont(2);
		title.setAscFont(3);
		title.setIsUnderline(true);
		title.setBorder(4);
		title.setColumn(1);
		title.setRow(6);
		// The first argument, 5, comes back as the grey of every line; here it is checked on the
		// first line.
		assertEquals(PRINT_STATE.STATE_PRINT_SUCC,
				run(l -> print.printString(5, Arrays.asList(title, text("Total 12.50")), l)));

		List<Object> job = terminal.printer.getPrinted().get(0);
		assertEquals(2, job.size());
		PrinterGroup.Line first = (PrinterGroup.Line) job.get(0);
		assertEquals("收据 RECEIPT", first.text);
		// The order is grey, hzFont, ascFont, border, column, row and underline as 1/0, matching
		// the setter values above.
		assertEquals(Arrays.asList(5, 2, 3, 4, 1, 6, 1), Arrays.asList(first.grey, first.hzFont,
				first.ascFont, first.border, first.column, first.row, first.underline ? 1 : 0));
		PrinterGroup.Line second = (PrinterGroup.Line) job.get(1);
		assertEquals("Total 12.50", second.text);
		// The second set had only data set, so the line shows fonts of 1 and zeros elsewhere; its
		// grey is not checked.
		assertEquals(Arrays.asList(1, 1, 0, 0, 0, 0), Arrays.asList(second.hzFont, second.ascFont,
				second.border, second.column, second.row, second.underline ? 1 : 0));
	}

	@Test
	public void longChineseTextIsPrintedInPieces() {
		String body = "收".repeat(600);
		// The body is 600 copies of one character, printed as a single string set.
		assertEquals(PRINT_STATE.STATE_PRINT_SUCC, run(l -> print.printString(1, Arrays.asList(text(body)), l)));
		StringBuilder printed = new StringBuilder();
		// Joining every line of the job must give the body exactly, so no character may be lost,
		// repeated or reordered between pieces.
		for (Object line : terminal.printer.getPrinted().get(0)) {
			printed.append(((PrinterGroup.Line) line).text);
		}
		assertEquals(body, printed.toString());
	}

	@Test
	public void printImageKeepsTheDarkPixels() {
		// 96 x 80 pixels are 960 bytes: a first chunk and one continued chunk.
		Bitmap bmp = picture(96, 80);
		WtPrintImageSet image = new WtPrintImageSet();
		// The x position 8 given here must come back as image.xpos; the grey of 3 passed below is
		// not checked.
		image.imageSet(8, bmp);
		assertEquals(PRINT_STATE.STATE_PRINT_SUCC, run(l -> print.printImage(3, image, l)));

		List<Object> job = terminal.printer.getPrinted().get(0);
		assertEquals(1, job.size());
		assertPrinted(bmp, 8, (PrinterGroup.Image) job.get(0));
	}

	@Test
	public void printMixedListKeepsItsOrder() {
		Bitmap bmp = picture(20, 12);
		WtPrintImageSet logo = new WtPrintImageSet();
		logo.imageSet(0, bmp);
		List<WtPrintContent> list = Arrays.asList(text("Shop"), logo, text("Thanks"));
		// print accepts text and image content in one list, and the job keeps the list's order.
		assertEquals(PRINT_STATE.STATE_PRINT_SUCC, run(l -> print.print(1, list, l)));

		List<Object> job = terminal.printer.getPrinted().get(0);
		assertEquals(3, job.size());
		assertEquals("Shop", ((PrinterGroup.Line) job.get(0)).text);
		assertPrinted(bmp, 0, (PrinterGroup.Image) job.get(1));
		assertEquals("Thanks", ((PrinterGroup.Line) job.get(2)).text);
	}

	@Test
	public void printerStatusReachesTheListener() {
		terminal.printer.setStatus(PrinterGroup.NO_PAPER);
		// NO_PAPER on the terminal gives STATE_NO_PAPER, and OVERHEAT below gives STATE_OVER_HEAT.
		assertEquals(PRINT_STATE.STATE_NO_PAPER,
				run(l -> print.printString(1, Arrays.asList(text("x")), l)));
		terminal.printer.setStatus(PrinterGroup.OVERHEAT);
		assertEquals(PRINT_STATE.STATE_OVER_HEAT,
				run(l -> print.printString(1, Arrays.asList(text("x")), l)));
		// Neither refused job left anything in the printed list.
		assertTrue(terminal.printer.getPrinted().isEmpty());
	}

	@Test
	public void eachJobReportsToItsOwnListener() {
		// CopyOnWriteArrayList lets the waiting check read the list while the callbacks append to
		// it.
		List<String> done = new CopyOnWriteArrayList<String>();
		terminal.printer.setStatus(PrinterGroup.NO_PAPER);
		print.printString(1, Arrays.asList(text("x")), (s, err) -> done.add("first " + s));
		// the first job's end is posted, and not yet handled, when the second job starts
		Await.until(() -> !shadowOf(Looper.getMainLooper()).isIdle(), 10000);
		// READY lets the second job succeed while the first job's NO_PAPER report is still queued.
		terminal.printer.setStatus(PrinterGroup.READY);
		print.printString(1, Arrays.asList(text("y")), (s, err) -> done.add("second " + s));
		Await.until(() -> done.size() == 2, 10000);
		// Both the order and the pairing show that each listener received its own job's state, not
		// the other's.
		assertEquals(Arrays.asList("first STATE_NO_PAPER", "second STATE_PRINT_SUCC"), done);
	}
}
