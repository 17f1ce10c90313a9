/*
 * Tests that URLHandlerWrapper opens mprm: URLs through the handler object stored under the system
 * property mprm.urlhandler. With a PrmURLStreamHandler connected to a stub Server, the URL yields
 * the served file's bytes; with no handler, opening fails with an IOException. The property is
 * removed after each test because system properties are shared by the whole JVM and the second
 * test needs none.
 */
package com.zalnoren.mprm.gateway.impl.agent.urlhandler.mbslegacy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.zalnoren.mprm.gateway.impl.agent.DefaultDownloadAgent;
import com.zalnoren.mprm.net.message.Connection;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

import stubs.server.Server;
import stubs.transport.SocketTransport;

/** URLs of URLHandlerWrapper open through the handler in the system property mprm.urlhandler. */
public class URLHandlerWrapperTest {
	@After
	public void clear() {
		System.getProperties().remove("mprm.urlhandler");
	}

	@Test
	public void opensThroughTheLegacyHandler() throws Exception {
		File folder = Files.createTempDirectory("served").toFile();
		byte[] content = {1, 2, 3};
		Files.write(new File(folder, "b.jar").toPath(), content);
		Server server = new Server(0, folder);
		Connection connection = new SocketTransport().openConnection("socket:127.0.0.1:" + server.getPort());
		try {
			PrmURLStreamHandler handler = new PrmURLStreamHandler();
			// The handler is given a download agent and a live connection before it is stored in
			// the system property.
			handler.setDownloadAgent(new DefaultDownloadAgent());
			handler.connected(connection);
			System.getProperties().put("mprm.urlhandler", handler);
			try (InputStream in = new URL(null, "mprm://b.jar", new URLHandlerWrapper()).openStream()) {
				byte[] read = new byte[3];
				new DataInputStream(in).readFully(read);
				assertArrayEquals(content, read);
				// Exactly the three bytes, then end of stream.
				assertEquals(-1, in.read());
			}
		} finally {
			// Closed in finally so a failed assert leaves no connection or server open.
			connection.close();
			server.close();
		}
	}

	@Test
	public void failsWithoutHandler() throws Exception {
		try {
			new URL(null, "mprm://b.jar", new URLHandlerWrapper()).openConnection();
			fail();
		} catch (IOException e) {
			assertEquals("Connection to mPRM is not active.", e.getMessage());
		}
	}
}
