/*
 * Integration tests that start a Gateway against a local Server, send jobs written as command
 * strings through Gateway.job, and check bundle states, start levels and job responses. Each test
 * creates its own gateway; teardown stops it, closes the server and clears the read-only and
 * minimal properties so that later tests start in normal mode.
 */
package com.zalnoren.mprm.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.zalnoren.mprm.data.gwprot.JobResponsePDU;
import com.zalnoren.mprm.data.gwprot.PDU;
import com.zalnoren.mprm.data.gwprot.SyncPDU;
import com.zalnoren.mprm.net.message.Message;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.startlevel.BundleStartLevel;

import stubs.server.Server;

/** Bundle jobs, framework jobs, read-only and minimal modes. */
public class BundleJobsIT {
	private Server server;
	private Gateway gateway;

	@Before
	public void start() throws Exception {
		// TestBundles.DIR holds the jars that TestBundles creates, so locations such as
		// mprm:served.jar can be fetched through the server.
		server = new Server(0, TestBundles.DIR);
	}

	@After
	public void stop() throws Exception {
		if (gateway != null)
			gateway.stop();
		server.close();
		System.clearProperty("prm.agent.readonly");
		System.clearProperty("prm.agent.minimal");
	}

	private Bundle bundle(String location) {
		return gateway.context().getBundle(location);
	}

	/**
	 * A job counts as successful only when it has an empty message text and the success flag is
	 * set.
	 */
	private static void assertSuccess(JobResponsePDU response) {
		assertEquals("", response.getMessages());
		assertTrue(response.isSuccess());
	}

	@Test
	public void installsStartsStopsUpdatesAndUninstalls() throws Exception {
		gateway = Gateway.synced(server);
		String a = TestBundles.plain("a.jar", "test.a", "1.0.0");
		String b = TestBundles.plain("b.jar", "test.b", "1.0.0");
		// Commands in one job are separated by " ; "; nostart leaves b installed but not active,
		// while a is started.
		assertSuccess(Gateway.job(server, "install " + a + " ; install " + b + " nostart"));
		assertEquals(Bundle.ACTIVE, bundle(a).getState());
		assertTrue(bundle(b).getState() != Bundle.ACTIVE);

		assertSuccess(Gateway.job(server, "stop " + a + " ; start " + b));
		assertEquals(Bundle.RESOLVED, bundle(a).getState());
		assertEquals(Bundle.ACTIVE, bundle(b).getState());

		String a2 = TestBundles.plain("a2.jar", "test.a", "2.0.0");
		// update b with a2 replaces b's content with the 2.0.0 jar while b keeps its location,
		// which is why bundle(b) still finds it; bundlelevel then sets b's start level to 3.
		assertSuccess(Gateway.job(server, "update " + a + " ; update " + b + " " + a2 + " ; bundlelevel " + b + " 3"));
		assertEquals("2.0.0", bundle(b).getVersion().toString());
		assertEquals(3, bundle(b).adapt(BundleStartLevel.class).getStartLevel());

		assertSuccess(Gateway.job(server, "uninstall " + a + " " + b));
		assertNull(bundle(a));
		assertNull(bundle(b));

		// A job on the agent's own bundle is refused with a message, and the bundle stays ACTIVE.
		String agent = gateway.bundle("com.zalnoren.mprm.agent").getLocation();
		assertEquals("Management operations are not allowed to mPRM Agent bundles.",
				Gateway.job(server, "stop " + agent).getMessages());
		assertEquals(Bundle.ACTIVE, bundle(agent).getState());
	}

	@Test
	public void installsFromServerAndHttpAndRetriesStarts() throws Exception {
		gateway = Gateway.synced(server);
		TestBundles.plain("served.jar", "test.served", "1.0.0");
		// The jar is fetched through the server and installed under the second argument,
		// mprm:served, which is the location bundle() looks up.
		assertSuccess(Gateway.job(server, "install mprm:served.jar mprm:served"));
		assertEquals(Bundle.ACTIVE, bundle("mprm:served").getState());

		byte[] jar = Files.readAllBytes(TestBundles.jar("web.jar", "Bundle-SymbolicName: test.web").toPath());
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/web.jar", exchange -> {
			// The handler sends 200 with the jar only when the Authorization header equals the
			// expected value, and otherwise 401 with no body (length -1).
			boolean allowed = "Basic dXNlcjpwdw==".equals(exchange.getRequestHeaders().getFirst("Authorization"));
			exchange.sendResponseHeaders(allowed ? 200 : 401, allowed ? jar.length : -1);
			try (OutputStream out = exchange.getResponseBody()) {
				if (allowed)
					out.write(jar);
			}
		});
		http.start();
		try {
			String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/web.jar";
			// The header value travels URL-encoded in a query parameter; the install succeeds only
			// if the gateway sends it as the Authorization header, and the bundle's location is
			// the URL without the query.
			assertSuccess(Gateway.job(server, "install " + url + "?Authorization=Basic%20dXNlcjpwdw%3D%3D"));
			assertEquals(Bundle.ACTIVE, bundle(url).getState());
		} finally {
			http.stop(0);
		}

		String user = TestBundles.jar("user.jar", "Bundle-SymbolicName: test.user; Import-Package: test.api").toURI().toString();
		String api = TestBundles.jar("api.jar", "Bundle-SymbolicName: test.api; Export-Package: test.api").toURI().toString();
		// user imports test.api, which only api exports and which is installed after user; user
		// must still end ACTIVE, so its failed start has to be retried.
		assertSuccess(Gateway.job(server, "install " + user + " ; install " + api));
		assertEquals(Bundle.ACTIVE, bundle(user).getState());

		// Installing a missing file must produce an ERROR_MESSAGE whose text names the location.
		server.command("lone-install file:/no/such.jar");
		assertTrue(server.next(PDU.ERROR_MESSAGE, 60000).getDataAsString().contains("file:/no/such.jar"));
	}

	@Test
	public void runsFrameworkJobs() throws Exception {
		gateway = Gateway.synced(server);
		// Level 0 is refused because it is below the agent's start level.
		assertEquals("Framework start level cannot be set to a value lower than the level of the mPRM Management Agent: 0",
				Gateway.job(server, "fwlevel 0").getMessages());
		assertSuccess(Gateway.job(server, "fwlevel 3"));
		// The framework changes its start level asynchronously, so the test polls with await.
		Gateway.await("framework level 3", () -> gateway.felix.adapt(org.osgi.framework.startlevel.FrameworkStartLevel.class).getStartLevel() == 3);

		assertSuccess(Gateway.job(server, "initlevel 2"));
		// The body of the INITIAL_START_LEVEL message is the new level as an int.
		assertEquals(2, server.next(PDU.INITIAL_START_LEVEL, 60000).getInput().readInt());
		assertSuccess(Gateway.job(server, "refresh"));
		assertSuccess(Gateway.job(server, "jobsync 32"));
		assertNotNull(server.next(PDU.SYNC_PDU, 60000));
	}

	@Test
	public void refusesInReadOnlyAndSyncsNoBundlesInMinimalMode() throws Exception {
		System.setProperty("prm.agent.readonly", "true");
		gateway = Gateway.synced(server, "provisioning.spid=read-only");
		// In read-only mode setprop fails with this message and the property stays unset, while
		// jobsync still sends a SYNC_PDU.
		JobResponsePDU response = Gateway.job(server, "setprop test.readonly yes ; jobsync 32");
		assertEquals("java.io.IOException: Agent is running in a READ-ONLY mode!", response.getMessages());
		assertNull(System.getProperty("test.readonly"));
		assertNotNull(server.next(PDU.SYNC_PDU, 60000));
		gateway.stop();
		System.clearProperty("prm.agent.readonly");

		// In minimal mode the sync sent after provisioning must hold no bundle records.
		System.setProperty("prm.agent.minimal", "true");
		gateway = Gateway.provisioned(server);
		Message sync = server.next(PDU.SYNC_PDU, 60000);
		SyncPDU pdu = new SyncPDU();
		pdu.read(sync.getInput());
		assertEquals(0, pdu.getBundleRecs().size());
	}
}
