/*
 * Link returned by CommunicationService.openConnection: it creates messages, batches them into
 * packets for send, and reports its id and closed state.
 */
package com.zalnoren.mprm.net.message;

import java.io.IOException;

public interface Connection {
	Message createMessage(int typeCode, boolean replyExpected);

	Message createMessage(String type, boolean replyExpected);

	Packet createPacket();

	void send(Packet packet) throws IOException;

	void close();

	boolean isClosed();

	String getId();
}
