/* Stand-in for the maker's transport: one message of a SocketConnection. */
package stubs.transport;

import com.zalnoren.mprm.net.message.Message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class FrameMessage implements Message {
	final SocketConnection connection;
	final int typeCode;
	final String type;
	final int id;
	final int replyTo;
	final boolean replyExpected;
	private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	private final DataOutputStream output = new DataOutputStream(bytes);
	private final byte[] received;

	/** An outgoing message. */
	FrameMessage(SocketConnection connection, int typeCode, String type, boolean replyExpected, int replyTo) {
		this(connection, typeCode, type, SocketConnection.nextId(), replyTo, null, replyExpected);
	}

	/** A received message. */
	FrameMessage(SocketConnection connection, int typeCode, String type, int id, int replyTo, byte[] data) {
		this(connection, typeCode, type, id, replyTo, data, false);
	}

	private FrameMessage(SocketConnection connection, int typeCode, String type, int id, int replyTo, byte[] data,
			boolean replyExpected) {
		this.connection = connection;
		this.typeCode = typeCode;
		this.type = type;
		this.id = id;
		this.replyTo = replyTo;
		this.received = data;
		this.replyExpected = replyExpected;
	}

	byte[] data() {
		return received != null ? received : bytes.toByteArray();
	}

	public DataOutputStream getOutput() {
		return output;
	}

	public DataInputStream getInput() {
		return new DataInputStream(new ByteArrayInputStream(data()));
	}

	public Message send() throws IOException {
		return connection.send(this);
	}

	public int getTypeCode() {
		return typeCode;
	}

	public String getType() {
		return type;
	}

	public String getDataAsString() throws IOException {
		return getInput().readUTF();
	}

	public void setData(String data) throws IOException {
		output.writeUTF(data);
	}
}
