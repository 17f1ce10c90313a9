package com.zalnoren.mprm.debug;

/**
 * Listener interface for notification when debug state of a gateway has changed.
 */
public interface DebugListener 
{
	/**
	 * Provides information for the new debugging state of a given gateway.
	 * 
	 * @param gwName the name of the gateway
	 * @param newState the new debugging state of the gateway
	 */
	public void debugStateChanged(final String gwName, final byte newState);
}
