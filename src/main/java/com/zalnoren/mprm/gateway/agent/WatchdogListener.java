/*
 * Callback interface whose single method, checkStatus, takes no arguments.
 */
package com.zalnoren.mprm.gateway.agent;

public interface WatchdogListener {
	void checkStatus();
}
