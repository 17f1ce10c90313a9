package com.zalnoren.mprm.net.message;

public interface MessageHandler {
	/**
	 * Messages begun in the response packet are sent when this returns.
	 */
	void processMessage(Connection connection, Message message, Packet response);

	void openChannel(Connection connection, Channel channel);
}
