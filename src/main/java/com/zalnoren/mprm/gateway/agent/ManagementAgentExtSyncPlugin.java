package com.zalnoren.mprm.gateway.agent;

import com.zalnoren.mprm.net.message.Connection;

/** implemented by watchers of logical entities which state needs be synchronized with remote management */
public interface ManagementAgentExtSyncPlugin {
	/** called by agent on successful reconnect for syncState */
	public void syncState(Connection connection) throws Exception;
	/** called by agent on yet not completed reconnect and yet opened connection 
	 * for buffered entities state events flush
	 */
	public void flushPendingStateChanges();
}
