/*
 * Stand-in for the maker's transport (CommunicationService), which cannot be had: messages in
 * frames over TCP for URLs of the form socket:<host>:<port>. The server stand-in uses it too.
 */
package stubs.transport;

import com.zalnoren.mprm.net.message.CommunicationService;
import com.zalnoren.mprm.net.message.Connection;
import com.zalnoren.mprm.net.message.MessageHandler;
import com.zalnoren.mprm.net.message.TransportUnavailableException;

import java.io.IOException;
import java.net.Socket;

public class SocketTransport implements CommunicationService {
	private volatile MessageHandler handler;

	public Connection openConnection(String url) throws IOException {
		int port = url.lastIndexOf(':');
		if (!url.startsWith("socket:") || port < 7)
			throw new TransportUnavailableException("No transport for " + url);
		Socket socket = new Socket(url.substring(7, port), Integer.parseInt(url.substring(port + 1)));
		return new SocketConnection(socket, handler);
	}

	public void registerControlHandler(MessageHandler handler) {
		this.handler = handler;
	}
}
