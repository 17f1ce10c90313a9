/*
 * Captures System.out in a buffer and checks what Log, DeviceLog and StdoutCommunicator print: a
 * timestamped error line, nothing for a debug call at detail 200, the device tag in a warning,
 * at-once listener calls and thread ids.
 */
package com.zalnoren.mprm.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Before;
import org.junit.Test;

/** With prm.debug=true (set for the tests): the lines Log and DeviceLog print. */
public class LogTest {
	private static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();

	static {
		// before Log is loaded: its stdout communicator writes to the stream it finds then
		System.setOut(new PrintStream(OUT, true));
	}

	@Before
	public void clear() {
		OUT.reset();
	}

	private static String printed() {
		return OUT.toString();
	}

	@Test
	public void printsFormattedLines() {
		Log.error("gm.test", "it failed");
		// The pattern requires a bracketed yyyy-MM-dd HH:mm:ss.SSS timestamp, the error marker,
		// the category and the text, then one line break of any kind.
		assertTrue(printed(), printed().matches("\\[\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}\\] \\[\\*\\*\\* ERROR \\*\\*\\*\\] \\[gm.test\\] it failed\\R"));

		OUT.reset();
		new Log("gm.test").debug(200, "too detailed");
		assertEquals("", printed());

		new DeviceLog("gm.test", "camera", "cam-7").warning("battery low");
		assertTrue(printed(), printed().endsWith("[*** WARN ***] [gm.test] [camera/cam-7] battery low" + System.lineSeparator()));
	}

	@Test
	public void tellsListenersTheLevelAtOnce() {
		byte[] told = new byte[1];
		Log.addDebugListener("GM.Listened", (category, level) -> told[0] = level);
		// The listener runs inside addDebugListener itself, so told already holds the level when
		// this assertion runs.
		assertEquals(127, told[0]);
	}

	@Test
	public void printsThreadIdsAndParsesTheDetailLevel() {
		// With "5" as the detail argument, debug calls at detail 5 pass and calls at detail 6 are
		// filtered out.
		StdoutCommunicator communicator = new StdoutCommunicator(true, "5", (byte) 127, false);
		assertTrue(communicator.isDebugOn("gm.test", Log.LOG_DEBUG, 5));
		assertTrue(!communicator.isDebugOn("gm.test", Log.LOG_DEBUG, 6));
		communicator.sendLog("gm.test", null, null, Log.LOG_INFO, "hello", null, 0);
		// With these constructor flags the line holds the category and the thread's hash code in
		// hex, with no timestamp.
		assertEquals("[gm.test] [" + Integer.toHexString(Thread.currentThread().hashCode()) + "] hello"
				+ System.lineSeparator(), printed());
	}
}
