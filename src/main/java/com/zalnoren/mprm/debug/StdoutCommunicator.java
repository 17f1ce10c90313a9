/*
 * Writes each log event to System.out as one line: an optional timestamp, the header from
 * formatHeader, an optional thread tag, then the message and any stack trace. Category events are
 * filtered against this instance's detail threshold, then passed to the device form with no
 * device.
 */
package com.zalnoren.mprm.debug;

import java.io.PrintStream;
import java.util.Calendar;

public class StdoutCommunicator extends LogCommunicator
{
	private final boolean timestamp;
	
	private final PrintStream out;

	/**
	 * Constructor - the object to be created has to know that it is working per thread or not
	 * and its stream to send info to is System.out
	 */
	public StdoutCommunicator(boolean perThread, String detailLevelStr, byte defaultDetailLevel, boolean timestamp) {
		super(perThread);
		
		this.out = System.out;
		try
		{
			// A string Byte.parseByte rejects, such as "200", gives defaultDetailLevel too.
			this.detailLevel = detailLevelStr == null ? defaultDetailLevel : Byte.parseByte(detailLevelStr);
		} catch (Exception e)
		{
			this.detailLevel = defaultDetailLevel;
		}
		this.timestamp = timestamp;
	}
	
	@Override
	protected boolean isDebugOn(String cat, int level, int detailLevel)
	{
		// An event passes when its detail level is at or below the threshold; e.g. threshold 3
		// lets 2 and 3 through but not 4.
		return detailLevel <= this.detailLevel;
	}
	
	@Override
	protected void sendLog(String cat, int level, String msg, Throwable exc)
	{
		sendLog(cat, null, null, level, msg, exc, DEBUG_ON_CAT);
	}
	
	@Override
	public void sendLog(String cat, String devType, String deviceId, int level, String msg, Throwable exc, int debugOnType)
	{
		StringBuffer sb = new StringBuffer(64);
		if( timestamp )
			sb.append('[').append(formatDate(Calendar.getInstance())).append("] ");
		// Passing true for supressAnonMode prints device ids as given, without Util.tempDeviceId.
		formatHeader(cat, devType, deviceId, level, true, sb);
		if( perThread )
			sb.append('[').append(Integer.toHexString(Thread.currentThread().hashCode())).append("] ");
		if( msg != null )
			sb.append(msg);

		// Locking the stream keeps a line and its stack trace together when threads log at once.
		synchronized( out )
		{
			out.println(sb.toString());
			if( exc != null )
				exc.printStackTrace(out);
		}
	}
	
	private static final String WARNING = "WARN";
	private static final String ERROR = "ERROR";

	private String formatDate(Calendar cc)
	{
		// Calendar months count from 0, so January gives "01".
		return cc.get(Calendar.YEAR)+"-"+twoDigit(cc.get(Calendar.MONTH)+1)+"-"+twoDigit(cc.get(Calendar.DAY_OF_MONTH))+
			" "+twoDigit(cc.get(Calendar.HOUR_OF_DAY))+":"+twoDigit(cc.get(Calendar.MINUTE))+":"+twoDigit(cc.get(Calendar.SECOND))+
			"."+treeDigit(cc.get(Calendar.MILLISECOND));
	}
	
	private String twoDigit(int n)
	{
		return (n<10 ? "0" : "")+n;
	}
	
	private String treeDigit(int n)
	{
		// Pads milliseconds to three digits: 7 gives "007", 45 gives "045".
		return (n<10 ? "00" : n<100 ? "0" : "")+n;
	}

}
