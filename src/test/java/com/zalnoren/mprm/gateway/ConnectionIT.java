/*
 * Integration tests for connections: failover from a refused manager URL, reconnecting after a
 * close, redirects, watchdog pings, re-provisioning from a zip, unregistering, and basic-auth data
 * in the login. Tests set system properties before starting the gateway; teardown stops the
 * gateway, closes both servers and clears each property any test sets.
 */
package com.zalnoren.mprm.gateway;

import static com.zalnoren.mprm.gateway.Gateway.await;
import static com.zalnoren.mprm.gateway.Gateway.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.zalnoren.mprm.data.gwprot.LoginPDU;
import com.zalnoren.mprm.data.gwprot.PDU;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.Dictionary;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;
import org.osgi.service.provisioning.ProvisioningService;

import stubs.server.Server;

/** Staying connected, unregister and re-provisioning, basic authentication. */
public class ConnectionIT {
	private Server server, second;
	private Gateway gateway;

	@After
	public void stop() throws Exception {
		if (gateway != null)
			gateway.stop();
		for (Server s : new Server[] {server, second})
			if (s != null)
				s.close();
		for (String name : new String[] {"prm.redundant.list", "gw.net.reconnect.interval", "gw.net.watchdog.ping",
				"gw.net.watchdog.ping.timeout", "stubs.reply.timeout", "enable.basic.auth", "basic.auth.username",
				"basic.auth.password"})
			System.clearProperty(name);
	}

	/**
	 * Builds the socket:host:port manager URL for a server.
	 */
	private static String url(Server server) {
		return "socket:127.0.0.1:" + server.getPort();
	}

	private Dictionary provisioning() throws Exception {
		return (Dictionary) call(gateway.service("org.osgi.service.provisioning.ProvisioningService"), "getInformation");
	}

	@Test
	public void failsOverReconnectsAndFollowsRedirects() throws Exception {
		int refused;
		// Binding port 0 and closing the socket again gives a port that nothing listens on
		// afterwards, so connecting there is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			refused = socket.getLocalPort();
		}
		server = new Server(0, new File("."));
		second = new Server(0, new File("."));
		System.setProperty("prm.redundant.list", url(server));
		System.setProperty("gw.net.reconnect.interval", "1");
		// The provisioned manager URL is the refused port, so the gateway has to fall back to the
		// redundant list entry and sync with server.
		gateway = new Gateway(Collections.singletonMap("stubs.provisioning", Gateway.provisioning(
				"prm.manager.url=socket:127.0.0.1:" + refused, "prm.redundant.list=" + url(server))));
		assertNotNull(server.next(PDU.SYNC_FINISHED, 60000));

		// After the server closes, the test expects two LOGIN_PDUs and then a finished sync,
		// helped by the reconnect interval of 1 set above.
		server.command("close");
		assertNotNull(server.next(PDU.LOGIN_PDU, 60000));
		assertNotNull(server.next(PDU.LOGIN_PDU, 60000));
		assertNotNull(server.next(PDU.SYNC_FINISHED, 60000));
		server.command("ping");
		assertNotNull(server.next(PDU.PING_CONNECTION, 60000));

		// A redirect makes the gateway log in to second and store second's URL as prm.manager.url.
		server.command("redirect " + url(second));
		assertNotNull(second.next(PDU.LOGIN_PDU, 60000));
		assertEquals(url(second), provisioning().get("prm.manager.url"));
	}

	@Test
	public void pingsFromTheWatchdog() throws Exception {
		System.setProperty("gw.net.watchdog.ping", "true");
		System.setProperty("gw.net.watchdog.ping.timeout", "1");
		System.setProperty("stubs.reply.timeout", "2");
		server = new Server(0, new File("."));
		gateway = Gateway.synced(server);
		Object watchdogListener = gateway.service("com.zalnoren.mprm.gateway.agent.WatchdogListener");
		Thread.sleep(5); // past the ping timeout of 1 ms
		// Once the 1 ms timeout has passed, checkStatus sends a message of type mprm.message.ping
		// and the status stays connected.
		call(watchdogListener, "checkStatus");
		assertEquals("mprm.message.ping", server.next(0, 60000).getType());
		assertEquals("status.connected", call(watchdogListener, "getCurrentOnlineStatus"));

		// With pings left unanswered, the next check must close the connection; await polls until
		// it is closed.
		server.answerPings = false;
		Thread.sleep(5);
		call(watchdogListener, "checkStatus");
		await("the close", () -> server.getConnection().isClosed());
	}

	@Test
	public void reprovisionsAndUnregisters() throws Exception {
		server = new Server(0, new File("."));
		second = new Server(0, new File("."));
		File zip = File.createTempFile("provisioning", ".zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			ZipEntry entry = new ZipEntry("prm.manager.url");
			// Setting MIME_STRING as the extra field marks the entry's content as a string value
			// for the provisioning service.
			entry.setExtra(ProvisioningService.MIME_STRING.getBytes("UTF-8"));
			out.putNextEntry(entry);
			out.write(url(second).getBytes("UTF-8"));
		}
		String reference = zip.toURI().toString();
		gateway = Gateway.synced(server, "provisioning.reference=" + reference);
		// After close 3 the gateway must load the reference zip, log in to second and keep both
		// the new URL and the reference.
		server.command("close 3");
		assertNotNull(second.next(PDU.LOGIN_PDU, 60000));
		assertEquals(url(second), provisioning().get("prm.manager.url"));
		assertEquals(reference, provisioning().get("provisioning.reference"));

		assertNotNull(second.next(PDU.SYNC_FINISHED, 60000));
		second.command("unregister");
		// unregister clears the manager URL and the reference; await polls until the URL is gone.
		await("unregistered", () -> provisioning().get("prm.manager.url") == null);
		assertNull(provisioning().get("provisioning.reference"));
	}

	@Test
	public void sendsBasicAuthenticationInLogin() throws Exception {
		System.setProperty("enable.basic.auth", "true");
		System.setProperty("basic.auth.username", "bob");
		System.setProperty("basic.auth.password", "secret");
		server = new Server(0, new File("."));
		gateway = Gateway.provisioned(server);
		LoginPDU login = new LoginPDU();
		login.read(server.next(PDU.LOGIN_PDU, 60000).getInput());
		// userData holds the user name and the password as two UTF strings.
		DataInputStream user = new DataInputStream(new ByteArrayInputStream(login.userData));
		assertEquals("bob secret", user.readUTF() + " " + user.readUTF());
		gateway.stop();

		// Without a password no user data is sent, even though basic auth is still enabled.
		System.clearProperty("basic.auth.password");
		gateway = Gateway.provisioned(server);
		login = new LoginPDU();
		login.read(server.next(PDU.LOGIN_PDU, 60000).getInput());
		assertNull(login.userData);
	}
}
