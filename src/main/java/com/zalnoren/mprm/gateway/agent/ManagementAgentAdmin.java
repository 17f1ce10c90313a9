package com.zalnoren.mprm.gateway.agent;

import com.zalnoren.mprm.net.message.Connection;

import java.io.IOException;

/** used by clients to query or modify management agent state */
public interface ManagementAgentAdmin {
	/** 
	 * <b>property</b> in MF, current agent connectivity status
	 * @see #STATUS_CONNECTED
	 * @see #STATUS_CONNECTING
	 * @see #STATUS_DISCONNECTED
	 */
	String ONLINE_STATUS = "online.status";
	String STATUS_CONNECTED = "status.connected";
	String STATUS_CONNECTING = "status.connecting";
	String STATUS_DISCONNECTED = "status.disconnected";
	String getCurrentOnlineStatus();
	String getConnectionMessage();
	/** 
	 * if isConnected() do nothing, else start new connect thread, if one not active
	 * @throws IOException if no active managerUrl available
	 */
	void connect() throws IOException;
	/**
	 * if isConnected() and <code>restart==false</code> do nothing and return, else if no active managerUrl available
	 * @param restart reset already registered Connection object
	 * @throws IOException if no active managerUrl available
	 */
	void connect(boolean restart) throws IOException;
	/**<pre>
	 * Connect synchronous if gets agentLock:
	 *  - do nothing if isConnected()
	 *  - else connect to first non-blacklisted redundant (from indexed 0 to current_active) managerUrl
	 * Otherwise return:
	 *  - null if last connection failed  
	 *  - else always returns current connection
	 * </pre>
	 * @throws IOException only if can't get agentLock
	 */
	Connection connectSync() throws IOException;
	/**<pre>
	 * Connect synchronous if gets agentLock:
	 *  - if isConnected() and !reconnect do nothing, else
	 *  - reconnect to first non-blacklisted redundant (from indexed 0 to current_active) managerUrl
	 * Otherwise return:
	 *  - null if last connection failed  
	 *  - else always returns current connection 
	 * </pre> 
	 * @param reconnect reset already registered Connection object
	 * @throws IOException only if can't get agentLock
	 */
	Connection connectSync(boolean reconnect) throws IOException;
	/** close registered Connection if exist and reset reconnect mechanism */
	void disconnect();
	/** return registered Connection, if exist, else null */
	Connection getConnection();
}
