/*
 * Tests deferred jobs kept by the UpdateManager service. A "defer" job is answered as offline and
 * stays pending until it is confirmed, cancelled or deleted, and its saved data can restore it. A
 * confirm made while disconnected still leads to a job response, and pending updates outlast a
 * framework restart on the same storage. mprm: URLs are also checked to download through the
 * agent's connection. The server serves TestBundles.DIR, where the tests write their jars, and
 * each test starts from a synced gateway.
 */
package com.zalnoren.mprm.gateway;

import static com.zalnoren.mprm.gateway.Gateway.await;
import static com.zalnoren.mprm.gateway.Gateway.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalnoren.mprm.data.gwprot.JobResponsePDU;
import com.zalnoren.mprm.data.gwprot.PDU;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.BundleException;

import stubs.server.Server;

/** Deferred jobs and the UpdateManager, mprm: URLs. */
public class UpdatesIT {
	private Server server;
	private Gateway gateway;

	@Before
	public void start() throws Exception {
		server = new Server(0, TestBundles.DIR);
		gateway = Gateway.synced(server);
	}

	@After
	public void stop() throws Exception {
		gateway.stop();
		server.close();
	}

	/**
	 * Looked up on each call: after a restart the service is registered again and is null until
	 * then.
	 */
	private Object updates() throws Exception {
		return gateway.service("com.zalnoren.mprm.gateway.update.UpdateManager");
	}

	private boolean pending(String id) throws Exception {
		// getPendingUpdates returns the ids of the updates still pending.
		return Arrays.asList((String[]) call(updates(), "getPendingUpdates")).contains(id);
	}

	/** Disconnects and waits until the agent has handled the close (its message then reads "Disconnected"). */
	private void disconnect() throws Exception {
		Object admin = gateway.service("com.zalnoren.mprm.gateway.agent.ManagementAgentAdmin");
		call(admin, "disconnect");
		await("the close", () -> "Disconnected".equals(call(admin, "getConnectionMessage")));
	}

	private JobResponsePDU response() throws Exception {
		JobResponsePDU response = new JobResponsePDU();
		response.read(server.next(PDU.JOB_RESPONSE_PDU, 60000).getInput());
		return response;
	}

	@Test
	public void defersConfirmsCancelsAndRestoresUpdates() throws Exception {
		// The plugin is installed first so that its event handler writes the update event into
		// test.event.update.
		gateway.context().installBundle(TestBundles.plugin()).start();
		JobResponsePDU deferred = Gateway.job(server, "defer setprop deferred.a yes");
		// A deferred job is answered at once as an offline interpretation, and its job UID is the
		// id of the pending update.
		assertTrue(deferred.isOfflineInterpretation());
		String id = deferred.getJobUID();
		assertTrue(System.getProperty("test.event.update").contains("id: " + id));
		assertTrue(pending(id));
		Object update = call(updates(), "getUpdate", id);
		assertEquals("setprop deferred.a yes", call(update, "getDescription"));
		assertTrue(((String) call(update, "getName")).startsWith("job"));
		// Kept to restore the update after it has been deleted.
		byte[] data = (byte[]) call(update, "getData");

		// Confirming runs the job: the response carries the same UID, is no longer offline, and
		// the property is set.
		call(updates(), "confirmUpdate", id);
		JobResponsePDU confirmed = response();
		assertEquals(id, confirmed.getJobUID());
		assertFalse(confirmed.isOfflineInterpretation());
		assertEquals("yes", System.getProperty("deferred.a"));

		String other = Gateway.job(server, "defer setprop deferred.b yes").getJobUID();
		// Cancelling answers the job with a fixed message instead of running it.
		call(updates(), "cancelUpdate", other);
		assertEquals("User cancelled the operation!", response().getMessages());

		// The agent deletes the update once the server sends a job response for it; restoreUpdate
		// with the saved data then makes it pending again under the same id.
		server.command("jobresponse " + id);
		await("the update deleted", () -> !pending(id));
		call(updates(), "restoreUpdate", data);
		assertTrue(pending(id));
	}

	@Test
	public void queuesConfirmWhileDisconnectedAndKeepsUpdatesOverRestart() throws Exception {
		String id = Gateway.job(server, "defer setprop deferred.c yes").getJobUID();
		disconnect();
		// The confirm is made with the connection closed, yet its response must reach the server
		// within the 60-second wait.
		call(updates(), "confirmUpdate", id);
		JobResponsePDU confirmed = response();
		assertEquals(id, confirmed.getJobUID());
		assertEquals("yes", System.getProperty("deferred.c"));

		String kept = Gateway.job(server, "defer setprop deferred.d yes").getJobUID();
		gateway.stop();
		// start reuses the same configuration and storage, so the deferred update must come back
		// pending.
		gateway.start();
		await("the update after restart", () -> updates() != null && pending(kept));
	}

	@Test
	public void opensMprmUrlsThroughTheConnection() throws Exception {
		TestBundles.plain("url.jar", "test.url", "1.0.0");
		assertEquals("test.url", gateway.context().installBundle("mprm://url.jar").getSymbolicName());

		disconnect();
		try {
			// With the connection closed the download fails; the install wraps the handler's error
			// as the cause of a BundleException.
			gateway.context().installBundle("mprm://url.jar.2");
			fail();
		} catch (BundleException e) {
			assertEquals("Connection to mPRM is not active.", e.getCause().getMessage());
		}
	}
}
