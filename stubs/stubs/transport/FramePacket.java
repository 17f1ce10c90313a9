/* Stand-in for the maker's transport: messages sent together, in order. */
package stubs.transport;

import com.zalnoren.mprm.net.message.Message;
import com.zalnoren.mprm.net.message.Packet;

import java.util.ArrayList;
import java.util.List;

public class FramePacket implements Packet {
	final List<FrameMessage> messages = new ArrayList<FrameMessage>();
	private final SocketConnection connection;
	private final int replyTo;

	/** replyTo: the id of the message the packet answers, else 0. */
	FramePacket(SocketConnection connection, int replyTo) {
		this.connection = connection;
		this.replyTo = replyTo;
	}

	public Message beginMessage(int typeCode) {
		FrameMessage message = new FrameMessage(connection, typeCode, null, false, replyTo);
		messages.add(message);
		return message;
	}

	public int getSize() {
		return messages.size();
	}
}
