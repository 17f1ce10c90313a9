package com.zalnoren.mprm.debug;

import com.zalnoren.mprm.debug.util.Util;

/**
 * <p>
 * DeviceLog provides an API for logging.
 * </p>
 * <p>
 * In order to turn debugging on, the JVM property prm.debug must be set
 * to the string "true". Log records are sent to the main log communicator if one is set,
 * otherwise to the backup one.
 * </p>
 */
public class DeviceLog {

    /**
     * Whether anonymous mode is turned on.
     * The default value is determined by the "mprm.debug.anonymousMode" property.
     */
    public static final boolean ANONYMOUS_MODE = Boolean.getBoolean("mprm.debug.anonymousMode");

    /**
     * Level constants for logging.
     * Empty log level.
     */
    public static final int LOG_EMPTY = -1;
    /**
     * The debugging log level.
     */
    public static final int LOG_DEBUG = 0;
    /**
     * The warning log level.
     */
    public static final int LOG_WARNING = 1;
    /**
     * The error log level.
     */
    public static final int LOG_ERROR = 2;
    /**
     * The debugging with exception log level.
     */
    public static final int LOG_DEBUG_EXC = 3;
    /**
     * The warning log level with exception.
     */
    public static final int LOG_WARNING_EXC = 4;
    /**
     * The error log level with exception.
     */
    public static final int LOG_ERROR_EXC = 5;
    /**
     * The information log level.
     */
    public static final int LOG_INFO = -1;

    /**
     * Whether debugging is on/off.
     */
    public static boolean debug = "true".equalsIgnoreCase(System.getProperty("prm.debug"));

    /**
     * Default detail level for logging messages.
     */
    public static final int DEFAULT_DETAIL_LEVEL = 0x40;

    /**
     * The stored command to send the log entry to the main log.
     */
    static private LogCommunicator main;
    /**
     * The stored command to send the log entry to the backup log.
     */
    static private LogCommunicator backup
            = !debug ? null : new StdoutCommunicator
            ("true".equalsIgnoreCase(System.getProperty("prm.debug.perthread")),
                    System.getProperty("prm.debug.detaillevel"), (byte) 0x7F,
                    !Boolean.getBoolean("prm.debug.no-timestamp"));

    /**
     * The category name.
     */
    private final String category;
    /**
     * The device type.
     */
    private final String deviceType;
    /**
     * The device identifier.
     */
    private final String deviceId;

    /**
     * Creates non-modifiable log record with given category and device information.
     *
     * @param category   the category describes probable focus or context of the information to be logged
     * @param deviceType the device type
     * @param deviceId   the device identifier
     */
    public DeviceLog(String category, String deviceType, String deviceId) {
        // Category and device fields are fixed here. Every instance method logs with exactly these
        // three values and offers no per-call override.
        this.category = category;
        this.deviceType = deviceType;
        this.deviceId = deviceId;
    }

    /**
     * Returns the main log communicator.
     *
     * @return the current main communicator
     */
    static LogCommunicator getMain() {
        // These accessors are package-private, so only classes in com.zalnoren.mprm.debug can read
        // or replace the communicators.
        return main;
    }

    /**
     * Sets the stored main log communicator.
     *
     * @param lc the new communicator for log records
     */
    static void setMain(LogCommunicator lc) {
        // Takes effect on the next log call, because getLogCommunuicator reads main on each call.
        // Passing null sends records to the backup again.
        main = lc;
    }

    /**
     * Returns the backup log communicator.
     *
     * @return the current backup communicator
     */
    static LogCommunicator getBackup() {
        // Returns the backup even while a main is set; the backup is only used for logging when
        // main is null.
        return backup;
    }

    /**
     * Sets the stored backup log communicator.
     *
     * @param lc the new backup communicator
     */
    static void setBackup(LogCommunicator lc) {
        // Passing null while no main is set sends every record to Util.SKIP_LC. The backup starts
        // null when prm.debug was not "true" at class load. Setting the debug field afterwards
        // doesn't create one; only this method does.
        backup = lc;
    }

    /**
     * Tells the caller whether the debugging for the given category and level is in the debug mode with the default detail level.
     *
     * @param category   the category to be checked
     * @param deviceType the device type
     * @param deviceId   the device identifier
     * @param level      the level to be checked
     * @return whether the debugging for the given category and level is in the debug mode
     */
    public static boolean isDebugOn(String category, String deviceType, String deviceId, int level) {
        // Uses DEFAULT_DETAIL_LEVEL, 0x40 (64), the same detail level the overloads without a
        // detail argument log at, so the check matches what those calls send.
        return isDebugOn(category, deviceType, deviceId, level, DEFAULT_DETAIL_LEVEL);
    }

    /**
     * Tells the caller whether the debugging for the given category, level and detail level is in the debug mode.
     *
     * @param category    the category to be checked
     * @param deviceType  the device type
     * @param deviceId    the device identifier
     * @param level       the level to be checked
     * @param detailLevel the detail level to be checked
     * @return whether the debugging for the given category and level is in the debug mode
     */
    public static boolean isDebugOn(String category, String deviceType, String deviceId, int level, int detailLevel) {
        // The communicator answers with an int, and any nonzero value counts as on. When neither
        // main nor backup is set, the answer comes from Util.SKIP_LC.
        return getLogCommunuicator().isDebugOn(category, deviceType, deviceId, level, detailLevel) != 0;
    }

    /**
     * Tells the caller whether the debugging for this object is in the debug mode with the default detail level.
     *
     * @param level the level to be checked
     * @return whether the debugging for this object is in the debug mode with this level
     */
    public boolean isDebugOn(int level) {
        // The default detail level is assumed here. Pass the detail level the later call will log
        // at, or the answer may not match it.
        return isDebugOn(level, DEFAULT_DETAIL_LEVEL);
    }

    /**
     * Tells the caller whether the debugging for this object is in the debug mode with the given level and detail level.
     *
     * @param level       the level to be checked
     * @param detailLevel the detail level to be checked
     * @return whether the debugging for this object is in the debug mode with this level
     */
    public boolean isDebugOn(int level, int detailLevel) {
        // Delegates to the static form with this object's fields, so the answer is judged on the
        // same values this object's log calls send.
        return isDebugOn(category, deviceType, deviceId, level, detailLevel);
    }

    /**
     * Tells the caller whether the debugging for the given category is off.
     *
     * @param category   the category to be checked
     * @param deviceType the device type
     * @param deviceId   the device identifier
     * @return whether the debugging is off
     */
    public static boolean isDebugOff(String category, String deviceType, String deviceId) {
        // Asked of the same communicator the log calls would use, and resolved fresh on each call.
        return getLogCommunuicator().isDebugOff(category, deviceType, deviceId);
    }

    /**
     * Tells the caller whether the debugging for this object is off.
     *
     * @return whether the debugging is off
     */
    public boolean isDebugOff() {
        // Uses the same three fields as this object's log calls, so it answers for the records
        // they would send.
        return isDebugOff(category, deviceType, deviceId);
    }

    /**
     * Logs the given category, message with default detail level.
     *
     * @param category the category name
     * @param deviceType  the device type
     * @param deviceId    the device identifier
     * @param message  the message to be logged
     */
    public static void debug(String category, String deviceType, String deviceId, String message) {
        // A null message is passed through as null, unlike the Object overloads, which turn a null
        // argument into the text "null". A bare null literal here doesn't compile, since the
        // String, Object and Throwable overloads then tie; cast it to choose one.
        getLogCommunuicator().sendLog1(category, deviceType, deviceId, LOG_DEBUG, DEFAULT_DETAIL_LEVEL, message, null);
    }

    /**
     * Logs the category and a string representation of the object at the default detail level.
     *
     * @param category the category name
     * @param deviceType  the device type
     * @param deviceId    the device identifier
     * @param obj      the object to be logged
     */
    public static void debug(String category, String deviceType, String deviceId, Object obj) {
        // toString runs here, before the communicator decides whether the record is wanted. An
        // expensive toString therefore costs even when debugging is off; check isDebugOn first in
        // busy code.
        getLogCommunuicator().sendLog1(category, deviceType, deviceId, LOG_DEBUG, DEFAULT_DETAIL_LEVEL, (null == obj ? "null" : obj.toString()), null);
    }

    /**
     * Logs the category and two objects.
     *
     * @param category the category name
     * @param deviceType  the device type
     * @param deviceId    the device identifier
     * @param obj1     the first object
     * @param obj2     the second object
     */
    public static void debug(String category, String deviceType, String deviceId, Object obj1, Object obj2) {
        // The objects are handed over unconverted, leaving any toString and joining to the
        // communicator. Null elements are passed as null, not as "null".
        getLogCommunuicator().sendLog2(category, deviceType, deviceId, LOG_DEBUG, DEFAULT_DETAIL_LEVEL, obj1, obj2);
    }

    /**
     * Logs the category and three objects.
     *
     * @param category the category name
     * @param deviceType  the device type
     * @param deviceId    the device identifier
     * @param obj1     the first object
     * @param obj2     the second object
     * @param obj3     the third object
     */
    public static void debug(String category, String deviceType, String deviceId, Object obj1, Object obj2, Object obj3) {
        getLogCommunuicator().sendLog3(category, deviceType, deviceId, LOG_DEBUG, DEFAULT_DETAIL_LEVEL, obj1, obj2, obj3);
    }

    /**
     * Logs the category and four objects.
     *
     * @param category the category name
     * @param deviceType  the device type
     * @param deviceId    the device identifier
     * @param obj1     the first object
     * @param obj2     the second object
     * @param obj3     the third object
     * @param obj4     the fourth object
     */
    public static void debug(String category, String deviceType, String deviceId, Object obj1, Object obj2, Object obj3, Object obj4) {
        getLogCommunuicator().sendLog4(category, deviceType, deviceId, LOG_DEBUG, DEFAULT_DETAIL_LEVEL, obj1, obj2, obj3, obj4);
    }

    /**
     * Logs the category and five objects.
     *
     * @param category the category name
     * @param deviceType  the device type
     * @param deviceId    the device identifier
     * @param obj1     the first object
     * @param obj2     the second object
     * @param obj3     the third object
     * @param obj4     the fourth object
     * @param obj5     the fifth object
     */
    public static void debug(String category, String deviceType, String deviceId, Object obj1, Object obj2, Object obj3, Object obj4, Object obj5) {
        getLogCommunuicator().sendLog5(category, deviceType, deviceId, LOG_DEBUG, DEFAULT_DETAIL_LEVEL, obj1, obj2, obj3, obj4, obj5);
    }

    /**
     * Logs the category and six objects.
     *
     * @param category the category name
     * @param deviceType  the device type
     * @param deviceId    the device identifier
     * @param obj1     the first object
     * @param obj2     the second object
     * @param obj3     the third object
     * @param obj4     the fourth object
     * @param obj5     the fifth object
     * @param obj6     the sixth object
     */
    public static void debug(String category, String deviceType, String deviceId, Object obj1, Object obj2, Object obj3, Object obj4, Object obj5,
                             Object obj6) {
        getLogCommunuicator().sendLog6(category, deviceType, deviceId, LOG_DEBUG, DEFAULT_DETAIL_LEVEL, obj1, obj2, obj3, obj4, obj5, obj6);
    }

    /**
     * Logs the category and seven objects.
     *
     * @param category the category name
     * @param deviceType  the device type
     * @param deviceId    the device identifier
     * @param obj1     the first object
     * @param obj2     the second object
     * @param obj3     the third object
     * @param obj4     the fourth object
     * @param obj5     the fifth object
     * @param obj6     the sixth object
     * @param obj7     the seventh object
     */
    public static void debug(String category, String deviceType, String deviceId, Object obj1, Object obj2, Object obj3, Object obj4, Object obj5,
                             Object obj6, Object obj7) {
        getLogCommunuicator().sendLog7(category, deviceType, deviceId, LOG_DEBUG, DEFAULT_DETAIL_LEVEL, obj1, obj2, obj3, obj4, obj5, obj6, obj7);
    }

    /**
     * Logs the category and eight objects.
     *
     * @param category the category name
     * @param deviceType  the device type
     * @param deviceId    the device identifier
     * @param obj1     the first object
     * @param obj2     the second object
     * @param obj3     the third object
     * @param obj4     the fourth object
     * @param obj5     the fifth object
     * @param obj6     the sixth object
     * @param obj7     the seventh object
     * @param obj8     the eighth object
     */
    public static void debug(String category, String deviceType, String deviceId, Object obj1, Object obj2, Object obj3, Object obj4, Object obj5,
                             Object obj6, Object obj7, Object obj8) {
        // Eight objects is the widest form; more values need the Object[] overloads, which format
        // through Util.arrMessage instead.
        getLogCommunuicator().sendLog8(category, deviceType, deviceId, LOG_DEBUG, DEFAULT_DETAIL_LEVEL, obj1, obj2, obj3, obj4, obj5, obj6, obj7, obj8);
    }

    /**
     * Logs the category, detail level and given message.
     *
     * @param category    the category name
     * @param deviceType  the device type
     * @param deviceId    the device identifier
     * @param detailLevel the detail level
     * @param message     the message to be logged
     */
    public static void debug(String category, String deviceType, String deviceId, int detailLevel, String message) {
        // An int literal before a String or Object binds to the detail-level overloads. So
        // debug(category, type, id, 5, "x") logs "x" at detail level 5 rather than logging the two
        // objects 5 and "x"; box the number to log it as an object.
        getLogCommunuicator().sendLog1(category, deviceType, deviceId, LOG_DEBUG, detailLevel, message, null);
    }

    /**
     * Logs the category, detail level and a string representation of the object.
     *
     * @param category    the category name
     * @param deviceType  the device type
     * @param deviceId    the device identifier
     * @param detailLevel the detail level
     * @param obj         the object to be logged
     */
    public static void debug(String category, String deviceType, String deviceId, int detailLevel, Object obj) {
        // Null is turned into "null" before sending, so the communicator can't tell a null object
        // from the string "null".
        getLogCommunuicator().sendLog1(category, deviceType, deviceId, LOG_DEBUG, detailLevel, (null == obj ? "null" : obj.toString()), null);
    }

    /**
     * Logs only the category and user given exception.
     *
     * @param category the category name
     * @param deviceType  the device type
     * @param deviceId    the device identifier
     * @param exc      the exception to be logged
     */
    public static void debug(String category, String deviceType, String deviceId, Throwable exc) {
        // Sends a null message with the exception; what text appears then is up to the
        // communicator.
        getLogCommunuicator().sendLog1(category, deviceType, deviceId, LOG_DEBUG, DEFAULT_DETAIL_LEVEL, null, exc);
    }

    /**
     * Logs only the category, detail level and user given exception.
     *
     * @param category    the category name
     * @param deviceType  the device type
     * @param deviceId    the device identifier
     * @param detailLevel the detail level
     * @param exc         the exception to be logged
     */
    public static void debug(String category, String deviceType, String deviceId, int detailLevel, Throwable exc) {
        getLogCommunuicator().sendLog1(category, deviceType, deviceId, LOG_DEBUG, detailLevel, null, exc);
    }

    /**
     * Logs the given category, message and exception.
     *
     * @param category the category name
     * @param deviceType  the device type
     * @param deviceId    the device identifier
     * @param message  the message to be logged
     * @param exc      the exception to be logged
     */
    public static void debug(String category, String deviceType, String deviceId, String message, Throwable exc) {
        // Message and exception go in a single record; the level stays LOG_DEBUG, not
        // LOG_DEBUG_EXC.
        getLogCommunuicator().sendLog1(category, deviceType, deviceId, LOG_DEBUG, DEFAULT_DETAIL_LEVEL, message, exc);
    }

    /**
     * Logs the given category, detail level, message and exception.
     *
     * @param category    the category name
     * @param deviceType  the device type
     * @param deviceId    the device identifier
     * @param detailLevel the detailed level to be marked
     * @param message     the message to be logged
     * @param exc         the exception to be logged
     */
    public static void debug(String category, String deviceType, String deviceId, int detailLevel, String message, Throwable exc) {
        getLogCommunuicator().sendLog1(category, deviceType, deviceId, LOG_DEBUG, detailLevel, message, exc);
    }

    /**
     * Logs the given message with this object's category at the default detail level.
     *
     * @param message the message to be logged
     */
    public void debug(String message) {
        // Instance forms mirror the static ones but take category and device from the fields set
        // in the constructor.
        getLogCommunuicator().sendLog1(category, deviceType, deviceId, LOG_DEBUG, DEFAULT_DETAIL_LEVEL, message, null);
    }

    /**
     * Logs a string representation of the object with this object's category at the default detail level.
     *
     * @param obj the object to be logged
     */
    public void debug(Object obj) {
        // Same rules as the static Object overload: null becomes "null", and toString runs before
        // any level check.
        getLogCommunuicator().sendLog1(category, deviceType, deviceId, LOG_DEBUG, DEFAULT_DETAIL_LEVEL, (null == obj ? "null" : obj.toString()), null);
    }

    /**
     * Logs two objects with this object's category.
     *
     * @param obj1 the first object
     * @param obj2 the second object
     */
    public void debug(Object obj1, Object obj2) {
        // A String followed by an Object[] goes to debug(String, Object[]) instead, since that
        // overload is more specific. The array is then formatted by Util.arrMessage.
        getLogCommunuicator().sendLog2(category, deviceType, deviceId, LOG_DEBUG, DEFAULT_DETAIL_LEVEL, obj1, obj2);
    }

    /**
     * Logs three objects with this object's category.
     *
     * @param obj1 the first object
     * @param obj2 the second object
     * @param obj3 the third object
     */
    public void debug(Object obj1, Object obj2, Object obj3) {
        getLogCommunuicator().sendLog3(category, deviceType, deviceId, LOG_DEBUG, DEFAULT_DETAIL_LEVEL, obj1, obj2, obj3);
    }

    /**
     * Logs four objects with this object's category.
     *
     * @param obj1 the first object
     * @param obj2 the second object
     * @param obj3 the third object
     * @param obj4 the fourth object
     */
    public void debug(Object obj1, Object obj2, Object obj3, Object obj4) {
        getLogCommunuicator().sendLog4(category, deviceType, deviceId, LOG_DEBUG, DEFAULT_DETAIL_LEVEL, obj1, obj2, obj3, obj4);
    }

    /**
     * Logs five objects with this object's category.
     *
     * @param obj1 the first object
     * @param obj2 the second object
     * @param obj3 the third object
     * @param obj4 the fourth object
     * @param obj5 the fifth object
     */
    public void debug(Object obj1, Object obj2, Object obj3, Object obj4, Object obj5) {
        getLogCommunuicator().sendLog5(category, deviceType, deviceId, LOG_DEBUG, DEFAULT_DETAIL_LEVEL, obj1, obj2, obj3, obj4, obj5);
    }

    /**
     * Logs six objects with this object's category.
     *
     * @param obj1 the first object
     * @param obj2 the second object
     * @param obj3 the third object
     * @param obj4 the fourth object
     * @param obj5 the fifth object
     * @param obj6 the sixth object
     */
    public void debug(Object obj1, Object obj2, Object obj3, Object obj4, Object obj5, Object obj6) {
        getLogCommunuicator().sendLog6(category, deviceType, deviceId, LOG_DEBUG, DEFAULT_DETAIL_LEVEL, obj1, obj2, obj3, obj4, obj5, obj6);
    }

    /**
     * Logs seven objects with this object's category.
     *
     * @param obj1 the first object
     * @param obj2 the second object
     * @param obj3 the third object
     * @param obj4 the fourth object
     * @param obj5 the fifth object
     * @param obj6 the sixth object
     * @param obj7 the seventh object
     */
    public void debug(Object obj1, Object obj2, Object obj3, Object obj4, Object obj5, Object obj6, Object obj7) {
        getLogCommunuicator().sendLog7(category, deviceType, deviceId, LOG_DEBUG, DEFAULT_DETAIL_LEVEL, obj1, obj2, obj3, obj4, obj5, obj6, obj7);
    }

    /**
     * Logs eight objects with this object's category.
     *
     * @param obj1 the first object
     * @param obj2 the second object
     * @param obj3 the third object
     * @param obj4 the fourth object
     * @param obj5 the fifth object
     * @param obj6 the sixth object
     * @param obj7 the seventh object
     * @param obj8 the eighth object
     */
    public void debug(Object obj1, Object obj2, Object obj3, Object obj4, Object obj5, Object obj6, Object obj7,
                      Object obj8) {
        getLogCommunuicator().sendLog8(category, deviceType, deviceId, LOG_DEBUG, DEFAULT_DETAIL_LEVEL, obj1, obj2, obj3, obj4, obj5, obj6, obj7, obj8);
    }

    /**
     * Logs the given message with this object's category and the given detail level.
     *
     * @param detailLevel the detail level
     * @param message     the message to be logged
     */
    public void debug(int detailLevel, String message) {
        // An int followed by a String or Object lands here or in debug(int, Object), not in the
        // two-object overload. To log a number as the first of two objects, box it.
        getLogCommunuicator().sendLog1(category, deviceType, deviceId, LOG_DEBUG, detailLevel, message, null);
    }

    /**
     * Logs a string representation of the object with this object's category and the given detail level.
     *
     * @param detailLevel the detail level
     * @param obj         the object to be logged
     */
    public void debug(int detailLevel, Object obj) {
        // The static type decides the text. debug(3, (String) null) sends a null message, while
        // debug(3, (Object) null) sends the text "null".
        getLogCommunuicator().sendLog1(category, deviceType, deviceId, LOG_DEBUG, detailLevel, (null == obj ? "null" : obj.toString()), null);
    }

    /**
     * Logs the given exception with this object's category.
     *
     * @param exc the exception to be logged
     */
    public void debug(Throwable exc) {
        getLogCommunuicator().sendLog1(category, deviceType, deviceId, LOG_DEBUG, DEFAULT_DETAIL_LEVEL, null, exc);
    }

    /**
     * Logs the given exception with this object's category and the given detail level.
     *
     * @param detailLevel the detail level
     * @param exc         the exception to be logged
     */
    public void debug(int detailLevel, Throwable exc) {
        getLogCommunuicator().sendLog1(category, deviceType, deviceId, LOG_DEBUG, detailLevel, null, exc);
    }

    /**
     * Logs the given message and exception with this object's category and the given detail level.
     *
     * @param detailLevel the detail level
     * @param message     the message to be logged
     * @param exc         the exception to be logged
     */
    public void debug(int detailLevel, String message, Throwable exc) {
        getLogCommunuicator().sendLog1(category, deviceType, deviceId, LOG_DEBUG, detailLevel, message, exc);
    }

    /**
     * Logs the category and text with subsequent elements of byte array barr{0}.. barr{barr.length-1}".
     *
     * @param detailLevel the detail level for the message
     * @param message     the message to be logged
     * @param barr        the array whose elements will be printed
     */
    public void debug(int detailLevel, String message, byte[] barr) {
        // Util.barrMessage runs here on every call, before the communicator filters by level, so
        // guard large arrays with isDebugOn.
        getLogCommunuicator().sendLog1(category, deviceType, deviceId, LOG_DEBUG, detailLevel, Util.barrMessage(message, barr), null);
    }

    /**
     * Logs the category, detail level and text with subsequent elements of byte array barr.".
     *
     * @param category    the category name
     * @param deviceType  the device type
     * @param deviceId    the device identifier
     * @param detailLevel the detail level for the message
     * @param message     the message to be logged
     * @param barr        the array whose elements will be printed
     */
    public static void debug(String category, String deviceType, String deviceId, int detailLevel, String message, byte[] barr) {
        getLogCommunuicator().sendLog1(category, deviceType, deviceId, LOG_DEBUG, detailLevel, Util.barrMessage(message, barr), null);
    }

    /**
     * Logs the category and text with subsequent elements of array arr.
     *
     * @param detailLevel the detail level for the message
     * @param message     the message to be logged
     * @param arr         the array whose elements will be printed
     */
    public void debug(int detailLevel, String message, Object[] arr) {
        getLogCommunuicator().sendLog1(category, deviceType, deviceId, LOG_DEBUG, detailLevel, Util.arrMessage(message, arr), null);
    }

    /**
     * Logs the category, detail level and text with subsequent elements of array arr.
     *
     * @param category    the category name
     * @param deviceType  the device type
     * @param deviceId    the device identifier
     * @param detailLevel the detail level for the message
     * @param message     the message to be logged
     * @param arr         the array whose elements will be printed
     */
    public static void debug(String category, String deviceType, String deviceId, int detailLevel, String message, Object[] arr) {
        getLogCommunuicator().sendLog1(category, deviceType, deviceId, LOG_DEBUG, detailLevel, Util.arrMessage(message, arr), null);
    }

    /**
     * Logs the category and text with subsequent elements of array arr.
     *
     * @param message the message to be logged
     * @param arr     the array whose elements will be printed
     */
    public void debug(String message, Object[] arr) {
        getLogCommunuicator().sendLog1(category, deviceType, deviceId, LOG_DEBUG, DEFAULT_DETAIL_LEVEL, Util.arrMessage(message, arr), null);
    }

    /**
     * Logs the category and text with subsequent elements of array arr.
     *
     * @param category the category name
     * @param deviceType  the device type
     * @param deviceId    the device identifier
     * @param message  the message to be logged
     * @param arr      the array whose elements will be printed
     */
    public static void debug(String category, String deviceType, String deviceId, String message, Object[] arr) {
        getLogCommunuicator().sendLog1(category, deviceType, deviceId, LOG_DEBUG, DEFAULT_DETAIL_LEVEL, Util.arrMessage(message, arr), null);
    }

    /**
     * Logs the category, detail level and text with subsequent elements of array arr.".
     *
     * @param category    the category name
     * @param deviceType  the device type
     * @param deviceId    the device identifier
     * @param detailLevel the detail level for the message
     * @param message     the message to be logged
     * @param arr         the array whose elements will be printed
     */
    public static void debugArray(String category, String deviceType, String deviceId, int detailLevel, String message, Object arr) {
        // arr is typed Object, so primitive arrays such as int[] compile here where the Object[]
        // overloads of debug reject them. The text is built eagerly by Util.arrMessage.
        getLogCommunuicator().sendLog1(category, deviceType, deviceId, LOG_DEBUG, detailLevel, Util.arrMessage(message, arr), null);
    }

    /**
     * Logs the category, detail level and text with subsequent elements of array arr.".
     *
     * @param detailLevel the detail level for the message
     * @param message     the message to be logged
     * @param arr         the array whose elements will be printed
     */
    public void debugArray(int detailLevel, String message, Object arr) {
        getLogCommunuicator().sendLog1(category, deviceType, deviceId, LOG_DEBUG, detailLevel, Util.arrMessage(message, arr), null);
    }

    /**
     * Logs the category and text with subsequent elements of array arr.".
     *
     * @param category the category name
     * @param deviceType  the device type
     * @param deviceId    the device identifier
     * @param message  the message to be logged
     * @param arr      the array whose elements will be printed
     */
    public static void debugArray(String category, String deviceType, String deviceId, String message, Object arr) {
        getLogCommunuicator().sendLog1(category, deviceType, deviceId, LOG_DEBUG, DEFAULT_DETAIL_LEVEL, Util.arrMessage(message, arr), null);
    }

    /**
     * Logs the category and text with subsequent elements of array arr.".
     *
     * @param message the message to be logged
     * @param arr     the array whose elements will be printed
     */
    public void debugArray(String message, Object arr) {
        getLogCommunuicator().sendLog1(category, deviceType, deviceId, LOG_DEBUG, DEFAULT_DETAIL_LEVEL, Util.arrMessage(message, arr), null);
    }

    /**
     * Logs the category and given message.
     *
     * @param category the category name
     * @param deviceType  the device type
     * @param deviceId    the device identifier
     * @param message  the message to be logged
     */
    public static void info(String category, String deviceType, String deviceId, String message) {
        // LOG_INFO is -1, the same value as LOG_EMPTY, so the communicator receives info records
        // under that shared number. info, warning and error offer no detail-level argument and
        // always send DEFAULT_DETAIL_LEVEL.
        getLogCommunuicator().sendLog1(category, deviceType, deviceId, LOG_INFO, DEFAULT_DETAIL_LEVEL, message, null);
    }

    /**
     * Logs the category and a string representation of the object.
     *
     * @param category the category name
     * @param deviceType  the device type
     * @param deviceId    the device identifier
     * @param obj      the object to be logged
     */
    public static void info(String category, String deviceType, String deviceId, Object obj) {
        getLogCommunuicator().sendLog1(category, deviceType, deviceId, LOG_INFO, DEFAULT_DETAIL_LEVEL, (null == obj ? "null" : obj.toString()), null);
    }

    /**
     * Logs the category, message and exception.
     *
     * @param category the category name
     * @param deviceType  the device type
     * @param deviceId    the device identifier
     * @param message  the message to be logged
     * @param exc      the exception to be logged
     */
    public static void info(String category, String deviceType, String deviceId, String message, Throwable exc) {
        // The exception goes as its own argument at the plain LOG_INFO level. None of these
        // methods passes the _EXC levels, leaving any exception handling to the communicator.
        getLogCommunuicator().sendLog1(category, deviceType, deviceId, LOG_INFO, DEFAULT_DETAIL_LEVEL, message, exc);
    }

    /**
     * Logs the category and given message. The caller's context has the same category.
     *
     * @param message the message to be logged
     */
    public void info(String message) {
        getLogCommunuicator().sendLog1(category, deviceType, deviceId, LOG_INFO, DEFAULT_DETAIL_LEVEL, message, null);
    }

    /**
     * Logs the category and a string representation of the object.
     * The caller's context has the same category.
     *
     * @param obj the object to be logged
     */
    public void info(Object obj) {
        getLogCommunuicator().sendLog1(category, deviceType, deviceId, LOG_INFO, DEFAULT_DETAIL_LEVEL, (null == obj ? "null" : obj.toString()), null);
    }

    /**
     * Logs only the category and exception.
     *
     * @param exc the exception to be logged
     */
    public void info(Throwable exc) {
        getLogCommunuicator().sendLog1(category, deviceType, deviceId, LOG_INFO, DEFAULT_DETAIL_LEVEL, null, exc);
    }

    /**
     * Logs the category and exception.
     *
     * @param category the category name
     * @param deviceType  the device type
     * @param deviceId    the device identifier
     * @param exc      the exception to be logged
     */
    public static void info(String category, String deviceType, String deviceId, Throwable exc) {
        getLogCommunuicator().sendLog1(category, deviceType, deviceId, LOG_INFO, DEFAULT_DETAIL_LEVEL, null, exc);
    }

    /**
     * Logs the category and given message.
     *
     * @param category the category name
     * @param deviceType  the device type
     * @param deviceId    the device identifier
     * @param message  the message to be logged
     */
    public static void warning(String category, String deviceType, String deviceId, String message) {
        getLogCommunuicator().sendLog1(category, deviceType, deviceId, LOG_WARNING, DEFAULT_DETAIL_LEVEL, message, null);
    }

    /**
     * Logs the category and a string representation of the object.
     *
     * @param category the category name
     * @param deviceType  the device type
     * @param deviceId    the device identifier
     * @param obj      the object to be logged
     */
    public static void warning(String category, String deviceType, String deviceId, Object obj) {
        getLogCommunuicator().sendLog1(category, deviceType, deviceId, LOG_WARNING, DEFAULT_DETAIL_LEVEL, (null == obj ? "null" : obj.toString()), null);
    }

    /**
     * Logs the category, message and exception.
     *
     * @param category the category name
     * @param deviceType  the device type
     * @param deviceId    the device identifier
     * @param message  the message to be logged
     * @param exc      the exception to be logged
     */
    public static void warning(String category, String deviceType, String deviceId, String message, Throwable exc) {
        getLogCommunuicator().sendLog1(category, deviceType, deviceId, LOG_WARNING, DEFAULT_DETAIL_LEVEL, message, exc);
    }

    /**
     * Logs the category and given message. The caller's context has the same category.
     *
     * @param message the message to be logged
     */
    public void warning(String message) {
        getLogCommunuicator().sendLog1(category, deviceType, deviceId, LOG_WARNING, DEFAULT_DETAIL_LEVEL, message, null);
    }

    /**
     * Logs the category and a string representation of the object.
     * The caller's context has the same category.
     *
     * @param obj the object to be logged
     */
    public void warning(Object obj) {
        getLogCommunuicator().sendLog1(category, deviceType, deviceId, LOG_WARNING, DEFAULT_DETAIL_LEVEL, (null == obj ? "null" : obj.toString()), null);
    }

    /**
     * Logs the category and exception.
     *
     * @param exc the exception to be logged
     */
    public void warning(Throwable exc) {
        getLogCommunuicator().sendLog1(category, deviceType, deviceId, LOG_WARNING, DEFAULT_DETAIL_LEVEL, null, exc);
    }

    /**
     * Logs only the category and exception.
     *
     * @param category the category name
     * @param deviceType  the device type
     * @param deviceId    the device identifier
     * @param exc      the exception to be logged
     */
    public static void warning(String category, String deviceType, String deviceId, Throwable exc) {
        getLogCommunuicator().sendLog1(category, deviceType, deviceId, LOG_WARNING, DEFAULT_DETAIL_LEVEL, null, exc);
    }

    /**
     * Logs the category and given message.
     *
     * @param category the category name
     * @param deviceType  the device type
     * @param deviceId    the device identifier
     * @param message  the message to be logged
     */
    public static void error(String category, String deviceType, String deviceId, String message) {
        getLogCommunuicator().sendLog1(category, deviceType, deviceId, LOG_ERROR, DEFAULT_DETAIL_LEVEL, message, null);
    }

    /**
     * Logs the category and a string representation of the object.
     *
     * @param category the category name
     * @param deviceType  the device type
     * @param deviceId    the device identifier
     * @param obj      the object to be logged
     */
    public static void error(String category, String deviceType, String deviceId, Object obj) {
        // Error overloads, like info and warning, stop at one object plus an optional exception;
        // only debug has multi-object forms.
        getLogCommunuicator().sendLog1(category, deviceType, deviceId, LOG_ERROR, DEFAULT_DETAIL_LEVEL, (null == obj ? "null" : obj.toString()), null);
    }

    /**
     * Logs the category and exception.
     *
     * @param category the category name
     * @param deviceType  the device type
     * @param deviceId    the device identifier
     * @param exc      the exception to be logged
     */
    public static void error(String category, String deviceType, String deviceId, Throwable exc) {
        getLogCommunuicator().sendLog1(category, deviceType, deviceId, LOG_ERROR, DEFAULT_DETAIL_LEVEL, null, exc);
    }

    /**
     * Logs the category, message and exception.
     *
     * @param category the category name
     * @param deviceType  the device type
     * @param deviceId    the device identifier
     * @param message  the message to be logged
     * @param exc      the exception to be logged
     */
    public static void error(String category, String deviceType, String deviceId, String message, Throwable exc) {
        getLogCommunuicator().sendLog1(category, deviceType, deviceId, LOG_ERROR, DEFAULT_DETAIL_LEVEL, message, exc);
    }

    /**
     * Logs the category and given message.
     *
     * @param message the message to be logged
     */
    public void error(String message) {
        getLogCommunuicator().sendLog1(category, deviceType, deviceId, LOG_ERROR, DEFAULT_DETAIL_LEVEL, message, null);
    }

    /**
     * Logs the category and a string representation of the object.
     *
     * @param obj the object to be logged
     */
    public void error(Object obj) {
        getLogCommunuicator().sendLog1(category, deviceType, deviceId, LOG_ERROR, DEFAULT_DETAIL_LEVEL, (null == obj ? "null" : obj.toString()), null);
    }

    /**
     * Logs the category and exception.
     *
     * @param exc the exception to be logged
     */
    public void error(Throwable exc) {
        getLogCommunuicator().sendLog1(category, deviceType, deviceId, LOG_ERROR, DEFAULT_DETAIL_LEVEL, null, exc);
    }

    /**
     * Returns the main communicator, or the backup one if no main is set, or a skipping one if neither is set.
     *
     * @return the log communicator used for managing
     */
    final static private LogCommunicator getLogCommunuicator() {
        // main is read once into a local, so a concurrent setMain(null) between the check and the
        // return can't make this hand back null.
        LogCommunicator lc = main;
        if (null == lc)
            lc = backup;
        // With neither communicator set, Util.SKIP_LC is returned instead of null, and every log
        // method above uses the result without a null check.
        return (null == lc ? Util.SKIP_LC : lc);
    }

}
