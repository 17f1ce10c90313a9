package com.zalnoren.mprm.debug;

import com.zalnoren.mprm.debug.util.Util;

import java.io.StringWriter;
import java.lang.reflect.Array;

/**
 * The class is an abstract communicator to log consumers.
 * <p>
 * Subclasses decide where the formatted log lines are written and which events are let through.
 */
public abstract class LogCommunicator
{
	
	/** Format of the category name in the log header **/
	private static final String CATEGORY_FORMAT = System.getProperty("mprm.debug.category.format", "[{category}]");
	
	/** Format of the debugging level value in the log header **/
	private static final String DEBUG_LEVEL_FORMAT = System.getProperty("mprm.debug.level.format", "[*** {level} ***]");
	
	/** Format of the device id value in the log header **/
	private static final String DEVICE_ID_FORMAT = System.getProperty("mprm.debug.deviceId.format", "[{device.type}/{device.id}]");
	
	/** A constant array with the names of the log levels, indexed by level + 1 **/
	public static final String[] LOG_LEVELS_EXT = new String[] {
		"INFO", "DEBUG", "WARN", "ERROR", "DEBUG_EXC", "WARN_EXC", "ERROR_EXC",
	};

    /**
     * Levels below this value get no level tag in the header. With the default 1 only WARN and
     * above are tagged, since the name is read from LOG_LEVELS_EXT[level + 1].
     */
    private static final int MIN_LEVEL_NAME_LOGGED = Integer.getInteger("mprm.debug.min.level.name.logged", 1);
	
	/**
	 * The detail level threshold of the events that are logged.
	 * <br> The variable is protected only for visibility reasons to all subclasses.
	 */
	protected volatile byte detailLevel = (byte) 0x7F;

	// when this flag is enabled every event is sent with its thread fact
	protected volatile boolean perThread;
	
	// Levels of debug transfer
	public static final int DEBUG_OFF = 0;
	/**
	 * Any value other than DEBUG_OFF lets a device event through, and that value is handed to
	 * sendLog as debugOnType.
	 */
	public static final int DEBUG_ON_CAT = 1;
	public static final int DEBUG_ON_DEVICE = 2;
	public static final int DEBUG_ALL = 3;
	
	
	/**
	 * Constructor - the object has to know that it is working per thread or not
	 */
	protected LogCommunicator(boolean perThread) {
		super();
		
		this.perThread = perThread;
	}
	
    /**
     * These accessors only forward to static methods of Log and DeviceLog; nothing is stored in
     * this instance.
     */
    protected LogCommunicator getMain() {
    	return Log.getMain();
    }
    
    protected void setMain(LogCommunicator main) {
    	Log.setMain(main);
    }

    protected LogCommunicator getBackup() {
    	return Log.getBackup();    	
    }
    
    protected void setBackup(LogCommunicator backup) {
    	Log.setBackup(backup);
    }
    
    protected void debugStateChanged(String category, byte detailLevel) {
    	Log.debugStateChanged(category, detailLevel);
    }
    
    protected void setDeviceMain(LogCommunicator main) {
    	DeviceLog.setMain(main);
    }
    
    protected LogCommunicator getDeviceBackup() {
    	return DeviceLog.getBackup();
    }
    
    protected void setDeviceBackup(LogCommunicator backup) {
    	DeviceLog.setBackup(backup);
    }
        
    /**
     * Sends a regular log event.
     * 
     * @param cat - the unique name of the class/bundle/project which is sending this event
     * @param level - the log level of the event
     * @param msg - the event to be sent
     * @param exc - if present, the exception for the event to be sent
     */
    protected abstract void sendLog(String cat, int level, String msg, Throwable exc);
    
    /**
     * Sends a regular log event - the extended version with device id : type and deviceId
     * 
     * @param cat - the unique name of the class/bundle/project which is sending this event
     * @param devType - the device type
     * @param deviceId - the device id
     * @param level - the log level of the event
     * @param msg - the event to be sent
     * @param exc - if present, the exception for the event to be sent
     * @param debugOnType - the debug state returned by isDebugOn for this event
     */
    public abstract void sendLog(String cat, String devType, String deviceId, int level, String msg, Throwable exc, int debugOnType);

    /**
     * Each sendLogN tests isDebugOn before building the message, so filtered events never pay for
     * formatObject or string concatenation.
     */
    protected void sendLog1(String cat, int level, int detailLevel, String msg, Throwable exc) {
    	if( isDebugOn(cat, level, detailLevel) ) {
    		sendLog(cat, level, msg, exc);
    	}
    }

    /**
     * The device overloads send only when isDebugOn returns something other than DEBUG_OFF, and
     * pass that result on unchanged.
     */
    protected void sendLog1(String cat, String devType, String deviceId, int level, int detailLevel, String msg, Throwable exc) {
    	int debugOnType = isDebugOn(cat, devType, deviceId, level, detailLevel);
    	if( debugOnType != DEBUG_OFF ) {
    		sendLog(cat, devType, deviceId, level, msg, exc, debugOnType);
    	}
    }

    /**
     * Parts are joined with no separator, so callers supply their own spacing. A null part appears
     * as "null", and no exception is ever passed on from these helpers.
     */
    protected void sendLog2(String cat, int level, int detailLevel, Object m1, Object m2) {
    	if( isDebugOn(cat, level, detailLevel) ) {
    		sendLog(cat, level, formatObject(m1) + formatObject(m2), null);
    	}
    }
    
    protected void sendLog2(String cat, String devType, String deviceId, int level, int detailLevel, Object m1, Object m2) {
    	int debugOnType = isDebugOn(cat, devType, deviceId, level, detailLevel);
    	if( debugOnType != DEBUG_OFF ) {
    		sendLog(cat, devType, deviceId, level, formatObject(m1) + formatObject(m2), null, debugOnType);
    	}
    }
    
    protected void sendLog3(String cat, int level, int detailLevel, Object m1, Object m2, Object m3) {
    	if( isDebugOn(cat, level, detailLevel) ) {
    		sendLog(cat, level, formatObject(m1) + formatObject(m2) + formatObject(m3), null);
    	}
    }
    
    protected void sendLog3(String cat, String devType, String deviceId, int level, int detailLevel, Object m1, Object m2, Object m3) {
    	int debugOnType = isDebugOn(cat, devType, deviceId, level, detailLevel);
    	if( debugOnType != DEBUG_OFF ) {
    		sendLog(cat, devType, deviceId, level, formatObject(m1) + formatObject(m2) + formatObject(m3), null, debugOnType);
    	}
    }
    
    protected void sendLog4(String cat, int level, int detailLevel, Object m1, Object m2, Object m3, Object m4) {
    	if( isDebugOn(cat, level, detailLevel) ) {
    		sendLog(cat, level, formatObject(m1) + formatObject(m2) + formatObject(m3) + formatObject(m4), null);
    	}
    }
    
    protected void sendLog4(String cat, String devType, String deviceId, int level, int detailLevel, Object m1, Object m2, Object m3, Object m4) {
    	int debugOnType = isDebugOn(cat, devType, deviceId, level, detailLevel);
    	if( debugOnType != DEBUG_OFF ) {
    		sendLog(cat, devType, deviceId, level, formatObject(m1) + formatObject(m2) + formatObject(m3) + formatObject(m4), null, debugOnType);
    	}
    }
    
    protected void sendLog5(String cat, int level, int detailLevel, Object m1, Object m2, Object m3, Object m4, Object m5) {
    	if( isDebugOn(cat, level, detailLevel) ) {
    		sendLog(cat, level, formatObject(m1) + formatObject(m2) + formatObject(m3) + formatObject(m4) + formatObject(m5), null);
    	}
    }
    
    protected void sendLog5(String cat, String devType, String deviceId, int level, int detailLevel, Object m1, Object m2, Object m3, Object m4, Object m5) {
    	int debugOnType = isDebugOn(cat, devType, deviceId, level, detailLevel);
    	if( debugOnType != DEBUG_OFF ) {
    		sendLog(cat, devType, deviceId, level, formatObject(m1) + formatObject(m2) + formatObject(m3) + formatObject(m4) + formatObject(m5), null, debugOnType);
    	}
    }
    
    protected void sendLog6(String cat, int level, int detailLevel, Object m1, Object m2, Object m3, Object m4, Object m5, Object m6) {
    	if( isDebugOn(cat, level, detailLevel) ) {
    		sendLog(cat, level, formatObject(m1) + formatObject(m2) + formatObject(m3) + formatObject(m4) + formatObject(m5) + formatObject(m6), null);
    	}
    }
    
    protected void sendLog6(String cat, String devType, String deviceId, int level, int detailLevel, Object m1, Object m2, Object m3, Object m4, Object m5, Object m6) {
    	int debugOnType = isDebugOn(cat, devType, deviceId, level, detailLevel);
    	if( debugOnType != DEBUG_OFF ) {
    		sendLog(cat, devType, deviceId, level, formatObject(m1) + formatObject(m2) + formatObject(m3) + formatObject(m4) + formatObject(m5) + formatObject(m6), null, debugOnType);
    	}
    }
    
    protected void sendLog7(String cat, int level, int detailLevel, Object m1, Object m2, Object m3, Object m4, Object m5, Object m6, Object m7) {
    	if( isDebugOn(cat, level, detailLevel) ) {
    		sendLog(cat, level, formatObject(m1) + formatObject(m2) + formatObject(m3) + formatObject(m4) + formatObject(m5) + formatObject(m6) + formatObject(m7), null);
    	}
    }
    
    protected void sendLog7(String cat, String devType, String deviceId, int level, int detailLevel, Object m1, Object m2, Object m3, Object m4, Object m5, Object m6, Object m7) {
    	int debugOnType = isDebugOn(cat, devType, deviceId, level, detailLevel);
    	if( debugOnType != DEBUG_OFF ) {
    		sendLog(cat, devType, deviceId, level, formatObject(m1) + formatObject(m2) + formatObject(m3) + formatObject(m4) + formatObject(m5) + formatObject(m6) + formatObject(m7), null, debugOnType);
    	}
    }
    
    protected void sendLog8(String cat, int level, int detailLevel, Object m1, Object m2, Object m3, Object m4, Object m5, Object m6, Object m7, Object m8) {
    	if( isDebugOn(cat, level, detailLevel) ) {
    		sendLog(cat, level, formatObject(m1) + formatObject(m2) + formatObject(m3) + formatObject(m4) + formatObject(m5) + formatObject(m6) + formatObject(m7) + formatObject(m8), null);
    	}
    }
    
    protected void sendLog8(String cat, String devType, String deviceId, int level, int detailLevel, Object m1, Object m2, Object m3, Object m4, Object m5, Object m6, Object m7, Object m8) {
    	int debugOnType = isDebugOn(cat, devType, deviceId, level, detailLevel);
    	if( debugOnType != DEBUG_OFF ) {
    		sendLog(cat, devType, deviceId, level, formatObject(m1) + formatObject(m2) + formatObject(m3) + formatObject(m4) + formatObject(m5) + formatObject(m6) + formatObject(m7) + formatObject(m8), null, debugOnType);
    	}
    }

    /**
     * Arrays are shown as component type and length, e.g. new int[]{1, 2} becomes "int[2] = [1,
     * 2]". Elements go through this method again, so nested arrays are expanded the same way.
     */
    private String formatObject(Object obj) {
        if (obj == null) {
            return "null";
        } else {
            Class type = obj.getClass();
            if (type.isArray()) {
                int len = Array.getLength(obj);
                StringBuffer result = new StringBuffer(16 + len * 16);
                result.append(type.getComponentType().getName()).append('[').append(len).append(']');
                // An empty array, or one of 50 or more elements, shows only the type and length,
                // e.g. "java.lang.String[60]".
                if ((len > 0) && (len < 50)) { // List only small arrays
                    result.append(" = [");
                    result.append(formatObject(Array.get(obj, 0)));
                    for (int i = 1; i < len; i++) {
                        result.append(", ").append(formatObject(Array.get(obj, i)));
                    }
                    result.append(']');
                }
                return result.toString();
            } else {
                return obj.toString();
            }
        }
    }
    
	/**
	 * By default every event passes; subclasses override this to filter.
	 */
	protected boolean isDebugOn(String cat, int level, int detailLevel) {
		return true;
	}
	
	/**
	 * By default every device event is reported as DEBUG_ON_DEVICE, so none is dropped.
	 */
	protected int isDebugOn(String cat, String devType, String deviceId, int level, int detailLevel) {
		return DEBUG_ON_DEVICE;		
	}
	
	/**
	 * Both isDebugOff variants report nothing as switched off unless overridden.
	 */
	protected boolean isDebugOff(String cat) {
		return false;
	}
	
	protected boolean isDebugOff(String cat, String devType, String deviceId) {
		return false;
	}
	
	/**
	 * Flushes the accumulated events; does nothing by default.
	 */
	public void flush() {
		// nothing in the impl
	}
	
	/**
	 * Releases the communicator's resources; does nothing by default.
	 */
	public void close() {
		// nothing in the impl
	}
	
    /**
     * Replaces first string occurrence with other string.
     *
     * @param str  the source string.
     * @param toReplace  the replaced string.
     * @param replacement  the replacement string.
     * @return new string with replaced result.
     */
    protected static String replace(String str, String toReplace, String replacement) {
    	// Only the first occurrence is replaced, and a missing placeholder leaves the string
    	// unchanged. A null replacement becomes the text "null" through concatenation.
    	int index = str.indexOf(toReplace);
    	if (index < 0) {
    		return str;
    	} else {
    		return str.substring(0, index) + replacement + str.substring(index+toReplace.length());
    	}
    }	
    
    /**
     * Parts come in the order level, category, device id, each followed by one space, and an empty
     * part is left out entirely. With the default formats, level 1, category "net", type "router"
     * and id "42" give "[*** WARN ***] [net] [router/42] ". Keep this overload and the
     * StringBuffer one in step.
     */
    protected void formatHeader(String cat, String devType, String deviceId, int level, boolean supressAnonMode, StringWriter sw) {
        String s = formatLevel(level);
        if (s.length() > 0) {
            sw.write(s);
            sw.write(' ');
        }
        s = formatCategory(cat);
        if (s.length() > 0) {
            sw.write(s);
            sw.write(' ');
        }
        s = formatDeviceID(devType, deviceId, supressAnonMode);
        if (s.length() > 0) {
            sw.write(s);
            sw.write(' ');
        }    	
    }
    
    protected void formatHeader(String cat, String devType, String deviceId, int level, boolean supressAnonMode, StringBuffer sb) {
        String s = formatLevel(level);
        if (s.length() > 0) {
            sb.append(s).append(' ');
        }
        s = formatCategory(cat);
        if (s.length() > 0) {
            sb.append(s).append(' ');
        }
        s = formatDeviceID(devType, deviceId, supressAnonMode);
        if (s.length() > 0) {
            sb.append(s).append(' ');
        }    	
    }
    
    private String formatLevel(int level) {
        // The level must be at most 5, the last index of LOG_LEVELS_EXT minus one. For example,
        // level 2 gives "[*** ERROR ***]".
        if (level >= MIN_LEVEL_NAME_LOGGED) {
        	// level names start at level -1
        	return replace(DEBUG_LEVEL_FORMAT, "{level}", LOG_LEVELS_EXT[level+1]);
        }
        return "";    	
    }

    private String formatCategory(String cat) {
    	// With the default format the category part is never empty, so it always appears; a null
    	// category shows as "[null]".
    	return replace(CATEGORY_FORMAT, "{category}", cat);
    }
    
    private String formatDeviceID(String devType, String deviceId, boolean supressAnonMode) {
    	// Without a device type the whole device part is omitted, even if deviceId is set. In
    	// anonymous mode the id goes through Util.tempDeviceId unless supressAnonMode is true.
    	if( devType != null ) {
    		return replace(replace(DEVICE_ID_FORMAT, "{device.type}", devType), "{device.id}", 
    				DeviceLog.ANONYMOUS_MODE && !supressAnonMode ? Util.tempDeviceId(deviceId) : deviceId);
    	} else {
    		return "";
    	}
    }


}
