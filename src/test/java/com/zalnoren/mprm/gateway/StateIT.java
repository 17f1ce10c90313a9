/*
 * Tests that the agent's first sync describes every installed bundle, and that later changes reach
 * the stub Server as they happen: a new bundle, a registered service, a stop and a new start
 * level. syncsBundlesAndPlugins also checks that the test plugin's sync and flush hooks run once
 * each, by counts read from system properties that the shared JVM makes visible here. Counts are
 * read before each step and compared after it, because they persist from earlier tests in the same
 * JVM.
 */
package com.zalnoren.mprm.gateway;

import static com.zalnoren.mprm.gateway.Gateway.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import com.zalnoren.mprm.data.gwprot.BundleSyncInfo;
import com.zalnoren.mprm.data.gwprot.ChangeStatePDU;
import com.zalnoren.mprm.data.gwprot.FrameworkBundleInfo;
import com.zalnoren.mprm.data.gwprot.PDU;
import com.zalnoren.mprm.data.gwprot.ServicesInfo;
import com.zalnoren.mprm.data.gwprot.SyncPDU;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.startlevel.FrameworkStartLevel;

import stubs.server.Server;

/** Sync and live state reporting. */
public class StateIT {
	private Server server;
	private Gateway gateway;

	@Before
	public void start() throws Exception {
		server = new Server(0, new File("."));
	}

	@After
	public void stop() throws Exception {
		if (gateway != null)
			gateway.stop();
		server.close();
	}

	@Test
	public void syncsBundlesAndPlugins() throws Exception {
		// provisioned rather than synced, so the first sync's PDUs are still queued for this test
		// to read.
		gateway = Gateway.provisioned(server);
		SyncPDU sync = new SyncPDU();
		sync.read(server.next(PDU.SYNC_PDU, 60000).getInput());
		assertNotEquals(0, sync.sysPropsHash);
		assertNotEquals(0, sync.capabilitiesHash);
		assertEquals(gateway.context().getBundles().length, sync.getBundleRecs().size());
		for (Object o : sync.getBundleRecs()) {
			BundleSyncInfo rec = (BundleSyncInfo) o;
			// Each record is matched to its live bundle by id, and its location, version and state
			// must agree with that bundle.
			Bundle bundle = gateway.context().getBundle(rec.bundleID);
			assertEquals(bundle.getLocation(), rec.location);
			assertEquals(bundle.getVersion().toString(), rec.version);
			assertEquals(bundle.getState(), rec.state);
			assertNotEquals(-1, rec.serviceHash);
		}
		// One BUNDLE_INFO follows per record, then SYNC_FINISHED.
		for (int i = 0; i < sync.getBundleRecs().size(); i++)
			assertNotNull(server.next(PDU.BUNDLE_INFO, 60000));
		assertNotNull(server.next(PDU.SYNC_FINISHED, 60000));

		gateway.context().installBundle(TestBundles.plugin()).start();
		// Defaults to 0 when the plugin has not yet synced in this JVM; for example 0 before, 1
		// expected after the one sync below.
		int synced = Integer.getInteger("test.plugin.syncState", 0);
		server.command("sync");
		assertNotNull(server.next(PDU.SYNC_FINISHED, 60000));
		assertEquals(synced + 1, (int) Integer.getInteger("test.plugin.syncState"));
		int flushed = Integer.getInteger("test.plugin.flush", 0);
		// A setprop job must make the plugin flush exactly once.
		Gateway.job(server, "setprop test.flush yes");
		assertEquals(flushed + 1, (int) Integer.getInteger("test.plugin.flush"));
	}

	@Test
	public void reportsLiveState() throws Exception {
		// synced already took the first sync's BUNDLE_INFOs, so the next one read is the new
		// plugin's.
		gateway = Gateway.synced(server);
		Bundle bundle = gateway.context().installBundle(TestBundles.plugin());
		bundle.start();
		FrameworkBundleInfo info = new FrameworkBundleInfo();
		info.read(server.next(PDU.BUNDLE_INFO, 60000).getInput());
		assertEquals(bundle.getLocation(), info.getBundleLocation());
		// A service registered by the plugin's own context must produce a SERVICE_INFO under that
		// bundle's location.
		bundle.getBundleContext().registerService(Runnable.class, () -> {}, null);
		ServicesInfo services = new ServicesInfo();
		services.read(server.next(PDU.SERVICE_INFO, 60000).getInput());
		assertEquals(bundle.getLocation(), services.bundleLocation);

		bundle.stop();
		ChangeStatePDU change = new ChangeStatePDU();
		change.read(server.next(PDU.CHANGE_STATE_PDU, 60000).getInput());
		// A stopped bundle falls back to RESOLVED, which the agent reports as its new state.
		assertEquals(Bundle.RESOLVED, change.getNewState());

		gateway.felix.adapt(FrameworkStartLevel.class).setStartLevel(3);
		// Each try waits at most a second and takes one START_LEVEL off the queue, so messages for
		// other levels are skipped until one carries 3.
		await("START_LEVEL 3", () -> {
			com.zalnoren.mprm.net.message.Message level = server.next(PDU.START_LEVEL, 1000);
			return level != null && level.getInput().readInt() == 3;
		});
	}
}
