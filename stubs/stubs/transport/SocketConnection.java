/*
 * Stand-in for the maker's transport: one TCP connection. A frame holds the type code, the type
 * name (named messages), the message id, the id it replies to and the payload; type code -1 is
 * the close frame, its payload the reason. Incoming messages go to the handler one at a time on
 * a thread of their own, replies to the thread waiting in Message.send().
 */
package stubs.transport;

import com.zalnoren.mprm.net.message.CloseListener;
import com.zalnoren.mprm.net.message.Connection;
import com.zalnoren.mprm.net.message.Message;
import com.zalnoren.mprm.net.message.MessageHandler;
import com.zalnoren.mprm.net.message.Packet;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class SocketConnection implements Connection {
	/** Seconds a sender waits for a reply (system property stubs.reply.timeout). */
	static final int REPLY_TIMEOUT = Integer.getInteger("stubs.reply.timeout", 60).intValue();

	private static final AtomicInteger ids = new AtomicInteger();

	private final Socket socket;
	private final DataOutputStream out;
	private final MessageHandler handler;
	private final ExecutorService dispatcher = Executors.newSingleThreadExecutor();
	private final Map<Integer, SynchronousQueue<FrameMessage>> waiting = new ConcurrentHashMap<Integer, SynchronousQueue<FrameMessage>>();
	private volatile boolean closed;

	public SocketConnection(Socket socket, MessageHandler handler) throws IOException {
		this.socket = socket;
		this.handler = handler;
		out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
		Thread reader = new Thread(new Runnable() {
			public void run() {
				read();
			}
		}, "Connection reader " + socket.getRemoteSocketAddress());
		reader.setDaemon(true);
		reader.start();
	}

	public Message createMessage(int typeCode, boolean replyExpected) {
		return new FrameMessage(this, typeCode, null, replyExpected, 0);
	}

	public Message createMessage(String type, boolean replyExpected) {
		return new FrameMessage(this, 0, type, replyExpected, 0);
	}

	public Packet createPacket() {
		return new FramePacket(this, 0);
	}

	public void send(Packet packet) throws IOException {
		for (FrameMessage message : ((FramePacket) packet).messages)
			write(message);
	}

	public void close() {
		close(1, true);
	}

	/** Closes with the reason told to the other side (1 normally, 3 to ask for re-provisioning). */
	public void close(int reason) {
		close(reason, true);
	}

	public boolean isClosed() {
		return closed;
	}

	public String getId() {
		return socket.getLocalPort() + "-" + socket.getPort();
	}

	/** Sends the message; with a reply expected, waits for it (null after the timeout). */
	FrameMessage send(FrameMessage message) throws IOException {
		SynchronousQueue<FrameMessage> reply = new SynchronousQueue<FrameMessage>();
		if (message.replyExpected)
			waiting.put(message.id, reply);
		try {
			write(message);
			return message.replyExpected ? reply.poll(REPLY_TIMEOUT, TimeUnit.SECONDS) : null;
		} catch (InterruptedException e) {
			return null;
		} finally {
			waiting.remove(message.id);
		}
	}

	static int nextId() {
		return ids.incrementAndGet();
	}

	private synchronized void write(FrameMessage message) throws IOException {
		if (closed)
			throw new IOException("Connection is closed");
		byte[] data = message.data();
		out.writeInt(message.typeCode);
		out.writeBoolean(message.type != null);
		if (message.type != null)
			out.writeUTF(message.type);
		out.writeInt(message.id);
		out.writeInt(message.replyTo);
		out.writeInt(data.length);
		out.write(data);
		out.flush();
	}

	private void read() {
		int reason = 2;
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			while (true) {
				int typeCode = in.readInt();
				String type = in.readBoolean() ? in.readUTF() : null;
				int id = in.readInt();
				int replyTo = in.readInt();
				byte[] data = new byte[in.readInt()];
				in.readFully(data);
				final FrameMessage message = new FrameMessage(this, typeCode, type, id, replyTo, data);
				if (typeCode == -1) {
					reason = message.getInput().readInt();
					break;
				}
				SynchronousQueue<FrameMessage> waiter = waiting.get(replyTo);
				if (waiter != null && waiter.offer(message, REPLY_TIMEOUT, TimeUnit.SECONDS))
					continue;
				dispatcher.execute(new Runnable() {
					public void run() {
						dispatch(message);
					}
				});
			}
		} catch (Exception e) {
			// end of stream or I/O error without a close frame: reason 2
		}
		close(reason, false);
	}

	private void dispatch(FrameMessage message) {
		FramePacket response = new FramePacket(this, message.id);
		if (handler != null)
			handler.processMessage(this, message, response);
		try {
			if (response.getSize() > 0)
				send(response);
		} catch (IOException e) {
			// the connection closed meanwhile
		}
	}

	private void close(final int reason, boolean local) {
		synchronized (this) {
			if (closed)
				return;
			if (local) {
				FrameMessage frame = new FrameMessage(this, -1, null, false, 0);
				try {
					frame.getOutput().writeInt(reason);
					write(frame);
				} catch (IOException e) {
					// already broken
				}
			}
			closed = true;
		}
		try {
			socket.close();
		} catch (IOException e) {
			// closing anyway
		}
		Runnable tell = new Runnable() {
			public void run() {
				if (handler instanceof CloseListener)
					((CloseListener) handler).connectionClosed(SocketConnection.this, local ? 0 : reason);
			}
		};
		// a local close is told before close() returns, a remote one after the messages before it
		if (local)
			tell.run();
		else
			dispatcher.execute(tell);
		dispatcher.shutdown();
	}
}
