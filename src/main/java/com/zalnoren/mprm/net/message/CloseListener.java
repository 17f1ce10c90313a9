package com.zalnoren.mprm.net.message;

public interface CloseListener {
	/**
	 * @param reason 0 closed locally, 1 closed by the remote side, 2 broken,
	 *               3 re-provisioning requested
	 */
	void connectionClosed(Connection connection, int reason);
}
