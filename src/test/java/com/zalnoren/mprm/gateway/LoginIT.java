/*
 * Integration tests that start the gateway in Felix against a stub Server and check the management
 * agent's login: the PDUs it sends, the status its admin service reports, and the messages it
 * gives when provisioning lacks a manager URL or names a scheme with no transport. Replies are
 * read from the server by PDU type with a 60-second wait. The admin service is reached through
 * Gateway.call by method name rather than by a cast. Each test gets a new server and closes it
 * afterwards, along with any gateway it started.
 */
package com.zalnoren.mprm.gateway;

import static com.zalnoren.mprm.gateway.Gateway.await;
import static com.zalnoren.mprm.gateway.Gateway.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.zalnoren.mprm.data.gwprot.LoginPDU;
import com.zalnoren.mprm.data.gwprot.PDU;
import com.zalnoren.mprm.data.gwprot.SyncPDU;
import com.zalnoren.mprm.net.message.Message;

import java.io.File;
import java.util.Collections;
import java.util.Dictionary;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.server.Server;

/** The agent in Felix logs in to the server stand-in; the admin service. */
public class LoginIT {
	/**
	 * Class name under which the agent registers its admin service; status and the tests look it
	 * up by this name.
	 */
	private static final String ADMIN = "com.zalnoren.mprm.gateway.agent.ManagementAgentAdmin";
	private Server server;
	private Gateway gateway;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the server take a free port, which provisioned later reads back with getPort
		// for the manager URL.
		server = new Server(0, new File("."));
	}

	@After
	public void stop() throws Exception {
		// Null when a test failed before creating its gateway.
		if (gateway != null)
			gateway.stop();
		server.close();
	}

	/**
	 * Looks the service up again on each call, so it reads whichever admin service is registered
	 * now; the result is a status key such as "status.connected".
	 */
	private Object status() throws Exception {
		return call(gateway.service(ADMIN), "getCurrentOnlineStatus");
	}

	@Test
	public void logsInRegistersAndSyncs() throws Exception {
		// prm.owner=admin is the value the agent must send as the owner user name in its login.
		gateway = Gateway.provisioned(server, "prm.owner=admin");
		LoginPDU login = new LoginPDU();
		login.read(server.next(PDU.LOGIN_PDU, 60000).getInput());
		assertEquals("admin", login.ownerUserName);
		// Each Gateway gets a new temporary storage directory, so this login carries no gateway
		// id.
		assertNull(login.gatewayId);
		assertNotNull(server.next(PDU.REGISTRATION_INFO, 60000));
		SyncPDU sync = new SyncPDU();
		sync.read(server.next(PDU.SYNC_PDU, 60000).getInput());
		// getBundles includes the system bundle, so the sync must carry one record per bundle, the
		// framework's own among them.
		assertEquals(gateway.context().getBundles().length, sync.getBundleRecs().size());
		assertNotNull(server.next(PDU.SYNC_FINISHED, 60000));
		assertEquals("status.connected", status());

		// The provisioning.spid read here must also tag a registered Connection service;
		// references returns null when no service matches the filter, which the last assert rules
		// out.
		Dictionary info = (Dictionary) call(gateway.service("org.osgi.service.provisioning.ProvisioningService"), "getInformation");
		String id = (String) info.get("provisioning.spid");
		assertNotNull(id);
		assertNotNull(gateway.references("com.zalnoren.mprm.net.message.Connection", "(provisioning.spid=" + id + ")"));
	}

	@Test
	public void reportsMissingUrlAndTransport() throws Exception {
		// Provisioning with an owner but no prm.manager.url.
		gateway = new Gateway(Collections.singletonMap("stubs.provisioning", Gateway.provisioning("prm.owner=admin")));
		// The admin service may not be registered yet right after start, so it is null-checked
		// before its message is compared; await retries every 50 ms for up to a minute.
		await("no manager URL", () -> gateway.service(ADMIN) != null
				&& "Management Agent is not configured. Missing Remote Manager URL".equals(call(gateway.service(ADMIN), "getConnectionMessage")));
		assertEquals("status.disconnected", status());
		// The first gateway is stopped before a second framework starts in this JVM.
		gateway.stop();

		// No bundle of the gateway provides a transport for the udp scheme, as the awaited message
		// shows.
		gateway = new Gateway(Collections.singletonMap("stubs.provisioning", Gateway.provisioning("prm.manager.url=udp:127.0.0.1:1")));
		await("no transport", () -> gateway.service(ADMIN) != null
				&& "Transport Service is not available.".equals(call(gateway.service(ADMIN), "getConnectionMessage")));
		assertEquals("status.disconnected", status());
	}

	@Test
	public void disconnectsAndConnectsAgain() throws Exception {
		gateway = Gateway.provisioned(server);
		// Waiting for SYNC_FINISHED makes sure the agent is connected before it is told to
		// disconnect.
		assertNotNull(server.next(PDU.SYNC_FINISHED, 60000));
		Object admin = gateway.service(ADMIN);
		call(admin, "disconnect");
		// The status changes as soon as disconnect returns, but the message reads "Disconnected"
		// only once the close has been handled, hence the await.
		assertEquals("status.disconnected", status());
		await("the close", () -> "Disconnected".equals(call(admin, "getConnectionMessage")));

		// connectSync connects before returning, so the status is connected at once.
		assertNotNull(call(admin, "connectSync"));
		assertEquals("status.connected", status());
		// next picks messages by type and leaves the rest queued, as synced relies on, so the
		// first LOGIN_PDU is the initial login's and the second the reconnect's.
		assertNotNull(server.next(PDU.LOGIN_PDU, 60000));
		assertNotNull(server.next(PDU.LOGIN_PDU, 60000));
		assertNotNull(call(admin, "getConnection"));
	}
}
