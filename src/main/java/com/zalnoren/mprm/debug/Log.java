package com.zalnoren.mprm.debug;

import com.zalnoren.mprm.debug.util.Util;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * <p>The <code>Log</code> logger is meant to be used from
 * within the framework for tracing and logging purposes. It
 * introduces a mechanism for tracing and logging different
 * kinds of events and other relevant information with
 * different level of detail.</p>
 *
 * <p>Log entries are sent to the main communicator if one is
 * set, otherwise to the backup communicator.</p>
 *
 * @see LogCommunicator
 * @see StdoutCommunicator
 */
public class Log {
	/** log entry category for empty strings */
	public static final int LOG_EMPTY = -1;

	/** debug log entry category for debug messages */
	public static final int LOG_DEBUG = 0;
	/** debug log entry category for warning messages */
	public static final int LOG_WARNING = 1;
	/** debug log entry category for error messages */
	public static final int LOG_ERROR = 2;
	/** debug log entry category for debug exceptions */
	public static final int LOG_DEBUG_EXC = 3;
	/** debug log entry category for warning exceptions */
	public static final int LOG_WARNING_EXC = 4;
	/** debug log entry category for error exceptions */
	public static final int LOG_ERROR_EXC = 5;
	/** debug log entry category for info */
	public static final int LOG_INFO = -1;

	/**
	 * A convenience flag for debugging. <code>true</code>, 
	 * if property "prm.debug" is set to <code>true</code>.
	 */
	public static boolean debug = "true".equalsIgnoreCase(System.getProperty("prm.debug"));
	/** default debug level for messages */
	public static final int DEFAULT_DETAIL_LEVEL = 64;

	/**
	 * main <code>LogCommunicator</code>
	 */
	private static LogCommunicator main;
	/**
	 * default <code>StdoutCommunicator</code>
	 */
	private static LogCommunicator backup;

	/**
	 * Listeners registered for debug state change.
	 * <p><code><em><strong>
	 * All listeners
	 * have to be registered with category in lower case !!!
	 * </code></em></strong></p>
	 */
	private static Hashtable listeners;

	/**
	 * the category of this <code>Log</code>
	 */
	private final String category;

	// the stdout backup communicator is only created when the "prm.debug" property is set
	static {
		// This runs once, at class load. Setting the public debug flag later does not create a
		// backup. Without prm.debug and with no main set, entries go to Util.SKIP_LC.
		if (debug) {
			// Per-thread mode and timestamps are chosen from system properties. Timestamps are on
			// unless prm.debug.no-timestamp is "true". The detail level string is passed through
			// unparsed.
			backup = new StdoutCommunicator("true".equalsIgnoreCase(System.getProperty("prm.debug.perthread")),
					System.getProperty("prm.debug.detaillevel"), (byte) 127, !Boolean.getBoolean("prm.debug.no-timestamp"));
		} else {
			backup = null;
		}
	}

	/**
	 * creates <code>Log</code> with the given category
	 */
	public Log(String category) {
		// The category is stored as given. Listener registration and lookup lower-case it, but log
		// entries carry it unchanged.
		this.category = category;
	}

	/**
	 * return the main communicator that may be null if not defined
	 */
	static LogCommunicator getMain() {
		// Null means entries go to the backup, or to the skip fallback when there is no backup
		// either.
		return main;
	}

	/**
	 * set the main communicator
	 */
	static void setMain(LogCommunicator m) {
		// Assign main before notifying, so a listener that logs from its callback already reaches
		// the new communicator.
		main = m;
		if (m != null) {
			// Listeners follow the active communicator's detail level. When main is cleared, they
			// fall back to backup's level, or to DEFAULT_DETAIL_LEVEL when there is no
			// backup.
			debugStateChanged(null, m.detailLevel);
		} else {
			if (backup != null) {
				debugStateChanged(null, backup.detailLevel);
			} else {
				debugStateChanged(null, (byte) DEFAULT_DETAIL_LEVEL);
			}
		}
	}

	/**
	 * returns the backup communicator
	 */
	static LogCommunicator getBackup() {
		// May be null when prm.debug was not set at class load and no backup has been assigned
		// since.
		return backup;
	}

	/**
	 * sets the backup communicator
	 */
	static void setBackup(LogCommunicator b) {
		// The backup is stored even while main is set, so it takes over as soon as main is
		// cleared.
		backup = b;
		// While main is set, backup receives no entries, so replacing it leaves the active level
		// unchanged and sends no notification.
		if (main != null) { //if there is main, it supersedes backup
			return;
		}

		if (b != null) {
			debugStateChanged(null, b.detailLevel);
		} else {
			// With neither communicator set, listeners are told DEFAULT_DETAIL_LEVEL.
			debugStateChanged(null, (byte) DEFAULT_DETAIL_LEVEL);
		}
	}

	/**
	 * notify all interested parties for debug state change
	 */
	static void debugStateChanged(String cat, byte level) {
		// Return early if no listener was ever added, since listeners is created lazily on first
		// registration.
		if (listeners == null) {
			return;
		}

		// A non-null cat targets only that category's listener, and a category with no listener is
		// silently ignored. A null cat falls through to notify every registered listener.
		if (cat != null) {
			// The lookup uses the lower-cased key, but the listener receives cat in the caller's
			// original case.
			DebugListener l = (DebugListener)listeners.get(cat.toLowerCase());  //listener is registered by lower case category
			if (l != null) {
				l.debugStateChanged(cat, level);
				return;
			} else {
				return;
			}
		}

		// In the broadcast, each listener receives its stored key, which is always lower case, as
		// its category.
		for (Enumeration en = listeners.keys(); en.hasMoreElements();) {
			cat = (String)en.nextElement();
			DebugListener l = (DebugListener)listeners.get(cat);
			// Skip the entry when get returns null, which happens if the key was removed after the
			// enumeration handed it out.
			if (l != null) {
				l.debugStateChanged(cat, level);
			}
		}
	}

	/**
	 * Checks whether debugging is on for the selected category and on
	 * the given debug level using default detail level for
	 * the check.
	 * @param category debugging category
	 * @param debugLevel debug entry category
	 * @return whether debugging is on for the given category and
	 *	debug level
	 */
	public static boolean isDebugOn(String category,
			int debugLevel) {
		// Callers that give no detail level are checked at DEFAULT_DETAIL_LEVEL (64), the same
		// level the default logging overloads send with.
		return isDebugOn(category, debugLevel, DEFAULT_DETAIL_LEVEL);
	}

	/**
	 * Checks whether debugging is on for the selected category and on
	 * the given debug and detail level.
	 * @param category debugging category
	 * @param debugLevel debug entry category
	 * @param detailLevel debug detail level
	 * @return whether debugging is on for the given category and
	 *	detail level
	 */
	public static boolean isDebugOn(String category,
			int debugLevel,
			int detailLevel) {
		// The check goes to whichever communicator is active now: main, then backup, then the skip
		// fallback.
		return getLogCommunuicator().isDebugOn(category, debugLevel, detailLevel);
	}

	/**
	 * Checks whether debugging is on for the category of this logger and on
	 * the given debug level
	 * @param level debug entry category
	 * @return whether debugging is on for the given debug level
	 */
	public boolean isDebugOn(int level) {
		return isDebugOn(level, DEFAULT_DETAIL_LEVEL);
	}

	/**
	 * Checks whether debugging is on for the category of this logger and on
	 * the given debug level
	 * @param level debug entry category
	 * @param detailLevel debugging detail level
	 * @return whether debugging is on for the given debug and
	 *	detail level
	 */
	public boolean isDebugOn(int level, int detailLevel) {
		return isDebugOn(category, level, detailLevel);
	}

	/**
	 * <p>Method indicating to whether turn off all debug messages in 
	 * whole framework during  debug process. Method can be used by the 
	 * managers that have complex structures that produce overwhelming 
	 * quantities of debug entries during program execution.</p>
	 *
	 * @param category debugging category
	 * @return indicating whether the framework should turn off
	 *         sending debug entries or not
	 */
	public static boolean isDebugOff(String category) {
		// This uses the same main, backup, skip fallback as logging, so the answer changes when
		// the main communicator is set or cleared.
		return getLogCommunuicator().isDebugOff(category);
	}

	/**
	 * Same check, using this logger's own category.
	 */
	public boolean isDebugOff() {
		return isDebugOff(category);
	}

	/**
	 * Logs a debug message.
	 *
	 * @param category the name of debug category to log with
	 * @param message the message text to be logged
	 */
	public static void debug(String category, String message) {
		getLogCommunuicator().sendLog1(category, Log.LOG_DEBUG, DEFAULT_DETAIL_LEVEL, message, null);
	}

	/**
	 * <p>Logs a debug message with provided debug context.</p>
	 *
	 * <p>The debug context may be an object of any type; it is
	 * converted to a string and logged. A <code>null</code> context
	 * is logged as "null".</p>
	 *
	 * @param category the name of debug category to log with
	 * @param ctxt0 debug context
	 */
	public static void debug(String category, Object ctxt0) {
		// With a single context object, toString is called here, before the communicator decides
		// whether the entry is logged. The multi-context overloads pass the objects unconverted.
		getLogCommunuicator().sendLog1(category, Log.LOG_DEBUG, DEFAULT_DETAIL_LEVEL, ctxt0 == null ? "null" : ctxt0.toString(), null);
	}

	/**
	 * Logs a debug message with provided debug context.
	 * @see #debug(java.lang.String, java.lang.Object)
	 *
	 * @param category the name of debug category to log with
	 * @param ctxt0 debug context
	 * @param ctxt1 debug context
	 * @see #debug(java.lang.String, java.lang.Object)
	 */
	public static void debug(String category, Object ctxt0, Object ctxt1) {
		// The two to eight context overloads hand the raw objects to sendLogN. Formatting them,
		// including nulls, is left to the communicator.
		getLogCommunuicator().sendLog2(category, Log.LOG_DEBUG, DEFAULT_DETAIL_LEVEL, ctxt0, ctxt1);
	}

	/**
	 * Logs a debug message with provided debug context.
	 * @see #debug(java.lang.String, java.lang.Object)
	 *
	 * @param category the name of debug category to log with
	 * @param ctxt0 debug context
	 * @param ctxt1 debug context
	 * @param ctxt2 debug context
	 * @see #debug(java.lang.String, java.lang.Object)
	 */
	public static void debug(String category, Object ctxt0, Object ctxt1, Object ctxt2) {
		getLogCommunuicator().sendLog3(category, Log.LOG_DEBUG, DEFAULT_DETAIL_LEVEL, ctxt0, ctxt1, ctxt2);
	}

	/**
	 * Logs a debug message with provided debug context.
	 * @see #debug(java.lang.String, java.lang.Object)
	 *
	 * @param category the name of debug category to log with
	 * @param ctxt0 debug context
	 * @param ctxt1 debug context
	 * @param ctxt2 debug context
	 * @param ctxt3 debug context
	 * @see #debug(java.lang.String, java.lang.Object)
	 */
	public static void debug(String category, Object ctxt0, Object ctxt1, Object ctxt2, Object ctxt3) {
		getLogCommunuicator().sendLog4(category, Log.LOG_DEBUG, DEFAULT_DETAIL_LEVEL, ctxt0, ctxt1, ctxt2, ctxt3);
	}

	/**
	 * Logs a debug message with provided debug context.
	 * @see #debug(java.lang.String, java.lang.Object)
	 *
	 * @param category the name of debug category to log with
	 * @param ctxt0 debug context
	 * @param ctxt1 debug context
	 * @param ctxt2 debug context
	 * @param ctxt3 debug context
	 * @param ctxt4 debug context
	 * @see #debug(java.lang.String, java.lang.Object)
	 */
	public static void debug(String category, Object ctxt0, Object ctxt1, Object ctxt2, Object ctxt3, Object ctxt4) {
		getLogCommunuicator().sendLog5(category, Log.LOG_DEBUG, DEFAULT_DETAIL_LEVEL, ctxt0, ctxt1, ctxt2, ctxt3, ctxt4);
	}

	/**
	 * Logs a debug message with provided debug context.
	 * @see #debug(java.lang.String, java.lang.Object)
	 *
	 * @param category the name of debug category to log with
	 * @param ctxt0 debug context
	 * @param ctxt1 debug context
	 * @param ctxt2 debug context
	 * @param ctxt3 debug context
	 * @param ctxt4 debug context
	 * @param ctxt5 debug context
	 * @see #debug(java.lang.String, java.lang.Object)
	 */
	public static void debug(String category, Object ctxt0, Object ctxt1, Object ctxt2, Object ctxt3, Object ctxt4, Object ctxt5) {
		getLogCommunuicator().sendLog6(category, Log.LOG_DEBUG, DEFAULT_DETAIL_LEVEL, ctxt0, ctxt1, ctxt2, ctxt3, ctxt4, ctxt5);
	}

	/**
	 * Logs a debug message with provided debug context.
	 * @see #debug(java.lang.String, java.lang.Object)
	 *
	 * @param category the name of debug category to log with
	 * @param ctxt0 debug context
	 * @param ctxt1 debug context
	 * @param ctxt2 debug context
	 * @param ctxt3 debug context
	 * @param ctxt4 debug context
	 * @param ctxt5 debug context
	 * @param ctxt6 debug context
	 * @see #debug(java.lang.String, java.lang.Object)
	 */
	public static void debug(String category, Object ctxt0, Object ctxt1, Object ctxt2, Object ctxt3, Object ctxt4, Object ctxt5, Object ctxt6) {
		getLogCommunuicator().sendLog7(category, Log.LOG_DEBUG, DEFAULT_DETAIL_LEVEL, ctxt0, ctxt1, ctxt2, ctxt3, ctxt4, ctxt5, ctxt6);
	}

	/**
	 * Logs a debug message with provided debug context.
	 * @see #debug(java.lang.String, java.lang.Object)
	 *
	 * @param category the name of debug category to log with
	 * @param ctxt0 debug context
	 * @param ctxt1 debug context
	 * @param ctxt2 debug context
	 * @param ctxt3 debug context
	 * @param ctxt4 debug context
	 * @param ctxt5 debug context
	 * @param ctxt6 debug context
	 * @param ctxt7 debug context
	 * @see #debug(java.lang.String, java.lang.Object)
	 */
	public static void debug(String category, Object ctxt0, Object ctxt1, Object ctxt2, Object ctxt3, Object ctxt4, Object ctxt5, Object ctxt6, Object ctxt7) {
		getLogCommunuicator().sendLog8(category, Log.LOG_DEBUG, DEFAULT_DETAIL_LEVEL, ctxt0, ctxt1, ctxt2, ctxt3, ctxt4, ctxt5, ctxt6, ctxt7);
	}

	/**
	 * Logs a debug message with the given detail level.
	 *
	 * @param category the name of debug category to log with
	 * @param detailLevel the debug entry detail level to be logged
	 * @param message the message text to be logged
	 */
	public static void debug(String category, int detailLevel, String message) {
		getLogCommunuicator().sendLog1(category, Log.LOG_DEBUG, detailLevel, message, null);
	}

	/**
	 * Logs a debug message with provided debug context.
	 *
	 * @param category the name of debug category to log with
	 * @param detailLevel the debug entry detail level to be logged
	 * @param ctxt0 the debug context
	 * @see #debug(java.lang.String, java.lang.Object)
	 */
	public static void debug(String category, int detailLevel, Object ctxt0) {
		getLogCommunuicator().sendLog1(category, Log.LOG_DEBUG, detailLevel, ctxt0 == null ? "null" : ctxt0.toString(), null);
	}

	/**
	 * Logs a throwable content.
	 *
	 * @param category the name of debug category to log with
	 * @param ex the Throwable to log
	 */
	public static void debug(String category, Throwable ex) {
		// A throwable-only entry is sent with a null message, so the communicator must accept a
		// null text when ex is present.
		getLogCommunuicator().sendLog1(category, Log.LOG_DEBUG, DEFAULT_DETAIL_LEVEL, null, ex);
	}

	/**
	 * Logs a throwable content.
	 *
	 * @param category the name of debug category to log with
	 * @param detailLevel the debugging detail level of the entry
	 * @param ex the Throwable to log
	 */
	public static void debug(String category, int detailLevel, Throwable ex) {
		getLogCommunuicator().sendLog1(category, Log.LOG_DEBUG, detailLevel, null, ex);
	}

	/**
	 * Logs a debug message with a throwable content.
	 *
	 * @param category the name of debug category to log with
	 * @param ex the Throwable to log
	 * @param message the message text to be logged
	 */
	public static void debug(String category, String message, Throwable ex) {
		getLogCommunuicator().sendLog1(category, Log.LOG_DEBUG, DEFAULT_DETAIL_LEVEL, message, ex);
	}

	/**
	 * Logs a debug message with a throwable content.
	 *
	 * @param category the name of debug category to log with
	 * @param detailLevel the debug entry detail level to be logged
	 * @param ex the Throwable to log
	 * @param message the message text to be logged
	 */
	public static void debug(String category, int detailLevel, String message, Throwable ex) {
		getLogCommunuicator().sendLog1(category, Log.LOG_DEBUG, detailLevel, message, ex);
	}

	/**
	 * Same as the static debug(String, String), using this logger's category and the default
	 * detail level.
	 */
	public void debug(String message) {
		getLogCommunuicator().sendLog1(category, Log.LOG_DEBUG, DEFAULT_DETAIL_LEVEL, message, null);
	}

	public void debug(Object ctxt0) {
		getLogCommunuicator().sendLog1(category, Log.LOG_DEBUG, DEFAULT_DETAIL_LEVEL, ctxt0 == null ? "null" : ctxt0.toString(), null);
	}

	public void debug(Object ctxt0, Object ctxt1) {
		getLogCommunuicator().sendLog2(category, Log.LOG_DEBUG, DEFAULT_DETAIL_LEVEL, ctxt0, ctxt1);
	}

	public void debug(Object ctxt0, Object ctxt1, Object ctxt2) {
		getLogCommunuicator().sendLog3(category, Log.LOG_DEBUG, DEFAULT_DETAIL_LEVEL, ctxt0, ctxt1, ctxt2);
	}

	public void debug(Object ctxt0, Object ctxt1, Object ctxt2, Object ctxt3) {
		getLogCommunuicator().sendLog4(category, Log.LOG_DEBUG, DEFAULT_DETAIL_LEVEL, ctxt0, ctxt1, ctxt2, ctxt3);
	}

	public void debug(Object ctxt0, Object ctxt1, Object ctxt2, Object ctxt3, Object ctxt4) {
		getLogCommunuicator().sendLog5(category, Log.LOG_DEBUG, DEFAULT_DETAIL_LEVEL, ctxt0, ctxt1, ctxt2, ctxt3, ctxt4);
	}

	public void debug(Object ctxt0, Object ctxt1, Object ctxt2, Object ctxt3, Object ctxt4, Object ctxt5) {
		getLogCommunuicator().sendLog6(category, Log.LOG_DEBUG, DEFAULT_DETAIL_LEVEL, ctxt0, ctxt1, ctxt2, ctxt3, ctxt4, ctxt5);
	}

	public void debug(Object ctxt0, Object ctxt1, Object ctxt2, Object ctxt3, Object ctxt4, Object ctxt5, Object ctxt6) {
		getLogCommunuicator().sendLog7(category, Log.LOG_DEBUG, DEFAULT_DETAIL_LEVEL, ctxt0, ctxt1, ctxt2, ctxt3, ctxt4, ctxt5, ctxt6);
	}

	public void debug(Object ctxt0, Object ctxt1, Object ctxt2, Object ctxt3, Object ctxt4, Object ctxt5, Object ctxt6, Object ctxt7) {
		getLogCommunuicator().sendLog8(category, Log.LOG_DEBUG, DEFAULT_DETAIL_LEVEL, ctxt0, ctxt1, ctxt2, ctxt3, ctxt4, ctxt5, ctxt6, ctxt7);
	}

	public void debug(int detailLevel, String message) {
		getLogCommunuicator().sendLog1(category, Log.LOG_DEBUG, detailLevel, message, null);
	}

	public void debug(int detailLevel, Object ctxt0) {
		getLogCommunuicator().sendLog1(category, Log.LOG_DEBUG, detailLevel, ctxt0 == null ? "null" : ctxt0.toString(), null);
	}

	public void debug(Throwable ex) {
		getLogCommunuicator().sendLog1(category, Log.LOG_DEBUG, DEFAULT_DETAIL_LEVEL, null, ex);
	}

	public void debug(int detailLevel, Throwable ex) {
		getLogCommunuicator().sendLog1(category, Log.LOG_DEBUG, detailLevel, null, ex);
	}

	public void debug(int detailLevel, String message, Throwable ex) {
		getLogCommunuicator().sendLog1(category, Log.LOG_DEBUG, detailLevel, message, ex);
	}

	/**
	 * Logs a debug message together with the given byte array.
	 *
	 * @param category the name of debug category to log with
	 * @param detailLevel the debug entry detail level to be logged
	 * @param message the message text to be logged
	 * @param arr the array of bytes to be logged
	 */
	public static void debug(String category, 
			int detailLevel, 
			String message, 
			byte[] arr) {
		// The message and bytes are combined into one string before sending, regardless of whether
		// the entry ends up logged.
		getLogCommunuicator().sendLog1(category, Log.LOG_DEBUG, detailLevel, Util.barrMessage(message, arr), null);
	}

	public void debug(int detailLevel, String message, byte[] arr) {
		getLogCommunuicator().sendLog1(category, Log.LOG_DEBUG, detailLevel, Util.barrMessage(message, arr), null);
	}

	/**
	 * <p>Logs a debug message together with the elements of the
	 * given array.</p>
	 *
	 * @param category the name of debug category to log with
	 * @param detailLevel the debug entry detail level to be logged
	 * @param message the message text to be logged
	 * @param arr the array of objects to be logged
	 */
	public static void debug(String category, 
			int detailLevel, 
			String message, 
			Object[] arr) {
		getLogCommunuicator().sendLog1(category, Log.LOG_DEBUG, detailLevel, Util.arrMessage(message, arr), null);
	}

	public void debug(int detailLevel, String message, Object[] arr) {
		getLogCommunuicator().sendLog1(category, Log.LOG_DEBUG, detailLevel, Util.arrMessage(message, arr), null);
	}

	/**
	 * Logs a debug message together with the elements of the
	 * given array.
	 *
	 * @param category the name of debug category to log with
	 * @param message the message text to be logged
	 * @param arr the array of objects to be logged
	 */
	public static void debug(String category, String message, Object[] arr) {
		getLogCommunuicator().sendLog1(category, Log.LOG_DEBUG, DEFAULT_DETAIL_LEVEL, Util.arrMessage(message, arr), null);
	}

	public void debug(String message, Object[] arr) {
		getLogCommunuicator().sendLog1(category, Log.LOG_DEBUG, DEFAULT_DETAIL_LEVEL, Util.arrMessage(message, arr), null);
	}


	public static void debugArray(String category, 
			int detailLevel, 
			String labelPrefix,
			Object arr) {
		// arr is typed Object, so primitive arrays can be passed. Turning them into text is left
		// to Util.arrMessage.
		getLogCommunuicator().sendLog1(category, Log.LOG_DEBUG, detailLevel, Util.arrMessage(labelPrefix, arr), null);
	}

	public void debugArray(int detailLevel, String labelPrefix, Object arr) {
		getLogCommunuicator().sendLog1(category, Log.LOG_DEBUG, detailLevel, Util.arrMessage(labelPrefix, arr), null);
	}

	public static void debugArray(String category, 
			String labelPrefix,
			Object arr) {
		getLogCommunuicator().sendLog1(category, Log.LOG_DEBUG, DEFAULT_DETAIL_LEVEL, Util.arrMessage(labelPrefix, arr), null);
	}

	public void debugArray(String labelPrefix, Object arr) {
		getLogCommunuicator().sendLog1(category, Log.LOG_DEBUG, DEFAULT_DETAIL_LEVEL, Util.arrMessage(labelPrefix, arr), null);
	}

	/**
	 * Sends an information message to the debug communicator.
	 *
	 * @param category the name of information category
	 * @param message the message text to be logged as information
	 */
	public static void info(String category, 
			String message) {
		// Info entries carry -1, the same value as LOG_EMPTY, so a communicator sees both as the
		// same entry kind.
		getLogCommunuicator().sendLog1(category, Log.LOG_INFO, DEFAULT_DETAIL_LEVEL, message, null);
	}

	public static void info(String category, 
			int detailLevel, 
			String message) {
		getLogCommunuicator().sendLog1(category, Log.LOG_INFO, detailLevel, message, null);
	}

	public static void info(String category, 
			Object ctxt0) {
		// A null context is logged as the text "null", not dropped.
		getLogCommunuicator().sendLog1(category, Log.LOG_INFO, DEFAULT_DETAIL_LEVEL, ctxt0 == null ? "null" : ctxt0.toString(), null);
	}

	/**
	 * Sends an information throwable to the debug communicator.
	 *
	 * @param category the name of information category
	 * @param message the message text to be logged as information
	 * @param ex the information throwable to be logged
	 */
	public static void info(String category, 
			String message, 
			Throwable ex) {
		getLogCommunuicator().sendLog1(category, Log.LOG_INFO, DEFAULT_DETAIL_LEVEL, message, ex);
	}

	public void info(String message) {
		getLogCommunuicator().sendLog1(category, Log.LOG_INFO, DEFAULT_DETAIL_LEVEL, message, null);
	}

	public void info(Object ctxt0) {
		getLogCommunuicator().sendLog1(category, Log.LOG_INFO, DEFAULT_DETAIL_LEVEL, ctxt0 == null ? "null" : ctxt0.toString(), null);
	}

	public void info(Throwable ex) {
		getLogCommunuicator().sendLog1(category, Log.LOG_INFO, DEFAULT_DETAIL_LEVEL, null, ex);
	}

	/**
	 * Sends an information throwable to the debug communicator.
	 *
	 * @param category the name of information category
	 * @param ex the information throwable to be logged
	 */
	public static void info(String category, Throwable ex) {
		getLogCommunuicator().sendLog1(category, Log.LOG_INFO, DEFAULT_DETAIL_LEVEL, null, ex);
	}

	/**
	 * Sends a warning message to the debugger provided by this package.
	 *
	 * @param category the name of warning category
	 * @param message the message text to be logged as a warning
	 */
	public static void warning(String category, 
			String message) {
		// The short overloads delegate to the detail-level variant, so the entry kind and sending
		// stay in one place.
		warning(category, DEFAULT_DETAIL_LEVEL, message);
	}

	public static void warning(String category, 
			int detailLevel, 
			String message) {
		getLogCommunuicator().sendLog1(category, Log.LOG_WARNING, detailLevel, message, null);
	}

	public static void warning(String category, 
			Object ctxt0) {
		// The context object is converted to text by the detail-level variant.
		warning(category, DEFAULT_DETAIL_LEVEL, ctxt0);
	}

	public static void warning(String category, int detailLevel, 
			Object ctxt0) {
		getLogCommunuicator().sendLog1(category, Log.LOG_WARNING, detailLevel, ctxt0 == null ? "null" : ctxt0.toString(), null);
	}

	/**
	 * Sends a warning throwable to the debugger provided by this package.
	 *
	 * @param category the name of warning category
	 * @param message the message text to be logged as a warning
	 * @param ex the warning throwable to be logged
	 */
	public static void warning(String category, 
			String message, 
			Throwable ex) {
		// Entries carrying both a message and a throwable are sent together in one sendLog1 call.
		warning(category, DEFAULT_DETAIL_LEVEL, message, ex);
	}

	public static void warning(String category, 
			int detailLevel, 
			String message, 
			Throwable ex) {
		getLogCommunuicator().sendLog1(category, Log.LOG_WARNING, detailLevel, message, ex);
	}

	/**
	 * Instance forms use the category given at construction.
	 */
	public void warning(String message) {
		warning(DEFAULT_DETAIL_LEVEL, message);
	}

	public void warning(int detailLevel, 
			String message) {
		getLogCommunuicator().sendLog1(category, Log.LOG_WARNING, detailLevel, message, null);
	}

	public void warning(Object ctxt0) {
		warning(DEFAULT_DETAIL_LEVEL, ctxt0);
	}

	public void warning(int detailLevel, 
			Object ctxt0) {
		getLogCommunuicator().sendLog1(category, Log.LOG_WARNING, detailLevel, ctxt0 == null ? "null" : ctxt0.toString(), null);
	}

	public void warning(Throwable ex) {
		warning(DEFAULT_DETAIL_LEVEL, ex);
	}

	public void warning(int detailLevel, 
			Throwable ex) {
		getLogCommunuicator().sendLog1(category, Log.LOG_WARNING, detailLevel, null, ex);
	}

	/**
	 * Sends a warning throwable to the debugger provided by this package.
	 *
	 * @param category the name of warning category
	 * @param ex the warning throwable to be logged
	 */
	public static void warning(String category, 
			Throwable ex) {
		warning(category, DEFAULT_DETAIL_LEVEL, ex);
	}

	public static void warning(String category, 
			int detailLevel, 
			Throwable ex) {
		getLogCommunuicator().sendLog1(category, Log.LOG_WARNING, detailLevel, null, ex);
	}

	/**
	 * Sends an error message to the debugger provided by this package.
	 *
	 * @param category the name of error category
	 * @param message the message text to be logged as an error
	 */
	public static void error(String category, 
			String message) {
		// Error entries follow the same delegation as warnings, with LOG_ERROR as the entry kind.
		error(category, DEFAULT_DETAIL_LEVEL, message);
	}

	public static void error(String category, 
			int detailLevel, 
			String message) {
		getLogCommunuicator().sendLog1(category, Log.LOG_ERROR, detailLevel, message, null);
	}

	public static void error(String category, 
			Object ctxt0) {
		error(category, DEFAULT_DETAIL_LEVEL, ctxt0);
	}

	public static void error(String category, 
			int detailLevel, 
			Object ctxt0) {
		getLogCommunuicator().sendLog1(category, Log.LOG_ERROR, detailLevel, ctxt0 == null ? "null" : ctxt0.toString(), null);
	}

	/**
	 * Sends an error throwable to the debugger provided by this package.
	 *
	 * @param category the name of error category
	 * @param ex the error throwable to be logged
	 */
	public static void error(String category, 
			Throwable ex) {
		error(category, DEFAULT_DETAIL_LEVEL, ex);
	}

	public static void error(String category, 
			int detailLevel, 
			Throwable ex) {
		getLogCommunuicator().sendLog1(category, Log.LOG_ERROR, detailLevel, null, ex);
	}

	/**
	 * Sends an error throwable to the debugger provided by this package.
	 *
	 * @param category the name of error category
	 * @param message the message text to be logged as an error
	 * @param ex the error throwable to be logged
	 */
	public static void error(String category, 
			String message, 
			Throwable ex) {
		// Delegates with DEFAULT_DETAIL_LEVEL, as the other short error overloads do.
		error(category, DEFAULT_DETAIL_LEVEL, message, ex);
	}

	public static void error(String category, 
			int detailLevel, 
			String message, 
			Throwable ex) {
		getLogCommunuicator().sendLog1(category, Log.LOG_ERROR, detailLevel, message, ex);
	}

	public void error(String message) {
		error(DEFAULT_DETAIL_LEVEL, message);
	}

	public void error(int detailLevel, 
			String message) {
		getLogCommunuicator().sendLog1(category, Log.LOG_ERROR, detailLevel, message, null);
	}

	public void error(Object ctxt0) {
		error(DEFAULT_DETAIL_LEVEL, ctxt0);
	}

	public void error(int detailLevel, 
			Object ctxt0) {
		getLogCommunuicator().sendLog1(category, Log.LOG_ERROR, detailLevel, ctxt0 == null ? "null" : ctxt0.toString(), null);
	}

	public void error(Throwable ex) {
		error(DEFAULT_DETAIL_LEVEL, ex);
	}

	public void error(int detailLevel, 
			Throwable ex) {
		getLogCommunuicator().sendLog1(category, Log.LOG_ERROR, detailLevel, null, ex);
	}

	/**
	 * Registers a listener for debug state changes of the given
	 * category and notifies it of the current detail level.
	 *
	 * @param category the name of the state change category
	 * @param listener the listener to register
	 * @see DebugListener
	 */
	public static synchronized void addDebugListener(String category, 
			DebugListener listener) {
		// The table is created lazily. Reads in debugStateChanged treat a null table as having no
		// listeners.
		if (listeners == null) {
			listeners = new Hashtable();
		}

		// The key is lower-cased, so categories that differ only in case share one slot. A second
		// registration for the same category replaces the first listener. A null category throws
		// here, before anything is stored.
		listeners.put(category.toLowerCase(), listener);
		// Notify the new listener at once, so it need not wait for a later change. The level is
		// main's, else backup's, else DEFAULT_DETAIL_LEVEL when neither communicator is set.
		listener.debugStateChanged(category, (main != null ? main.detailLevel : (backup != null ? backup.detailLevel : (byte) DEFAULT_DETAIL_LEVEL)));
	}

	/**
	 * Do not sent info about a change of the debug state
	 * for the given category.
	 *
	 * @param category the name of the state change category
	 */
	public static synchronized void removeDebugListener(String category) {
		// Removing is a no-op when nothing was ever registered. The key is lower-cased to match
		// addDebugListener, so any case of the category removes it.
		if (listeners != null) {
			listeners.remove(category.toLowerCase());
		}
	}

  /**
   * Registers a listener for debug state changes of the
   * category under which the logger is declared.
   *
   * @param listener the listener to register
   * @see DebugListener
   */
	public void addDebugListener(DebugListener listener) {
		// Registers under this logger's category. That category is lower-cased for the key, so
		// loggers whose categories differ only in case share one listener.
		addDebugListener(category, listener);
	}

	/**
	 * Do not send info about a change of the debug state
	 * for the category under which the logger is declared.
	 */
	public void removeDebugListener() {
		// Removes whatever listener is registered for this logger's category, including one added
		// through the static method in a different case.
		removeDebugListener(category);
	}

	/**
	 * Returns communuicator to be used. As a safe fallback
	 * communicator the skip communicator is provided.
	 */
	private static LogCommunicator getLogCommunuicator() {
		// Read main once into a local, so a concurrent setMain(null) between the check and the
		// return cannot make this method return null.
		LogCommunicator c = main;
		if (c == null) {
			c = backup;
		}
		if (c == null) {
			// This is the last fallback when neither main nor backup is set, so the logging
			// methods never call through a null communicator.
			c = Util.SKIP_LC;
		}
		return c;
	}
}
