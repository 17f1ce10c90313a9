/*
 * Tests that the agent answers the stub Server's requests for system properties, capabilities and
 * a bundle's service info. It also checks that setprop and remprop jobs change the system
 * properties of the JVM the tests run in, which the gateway shares. Each test starts from a synced
 * gateway and reads the replies by PDU type.
 */
package com.zalnoren.mprm.gateway;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalnoren.mprm.data.gwprot.PDU;
import com.zalnoren.mprm.data.gwprot.ServicesInfo;
import com.zalnoren.mprm.data.gwprot.SysPropPDU;
import com.zalnoren.mprm.util.externalizable.DictionaryStreamer;

import java.io.File;
import java.util.Arrays;
import java.util.Dictionary;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.server.Server;

/** System properties, capabilities, service info. */
public class RequestsIT {
	private Server server;
	private Gateway gateway;

	@Before
	public void start() throws Exception {
		server = new Server(0, new File("."));
		gateway = Gateway.synced(server);
	}

	@After
	public void stop() throws Exception {
		gateway.stop();
		server.close();
	}

	/**
	 * Waits up to 60 seconds for the next PDU of the type and reads its body as a
	 * DictionaryStreamer dictionary.
	 */
	private Dictionary dictionary(int type) throws Exception {
		return DictionaryStreamer.readDictionary(server.next(type, 60000).getInput());
	}

	@Test
	public void getsSetsAndRemovesSystemProperties() throws Exception {
		server.command("sysprops");
		assertEquals(System.getProperty("java.version"), dictionary(PDU.SYSTEM_PROPERTIES).get("java.version"));

		Gateway.job(server, "setprop test.prop on");
		SysPropPDU prop = new SysPropPDU();
		prop.read(server.next(PDU.SYS_PROP_PDU, 60000).getInput());
		// Besides the job response, the agent sends a SYS_PROP_PDU with the name and value it set.
		assertEquals("test.prop=on", prop.getName() + "=" + prop.getValue());
		assertEquals("on", System.getProperty("test.prop"));

		Gateway.job(server, "remprop test.prop");
		assertNull(System.getProperty("test.prop"));
	}

	@Test
	public void answersAndPushesCapabilities() throws Exception {
		// A prm.platform.capability.x property of "a,b" must appear as capability x split at the
		// comma into {"a", "b"}; it is cleared in finally because system properties outlive the
		// test.
		System.setProperty("prm.platform.capability.x", "a,b");
		try {
			server.command("caps");
			Dictionary caps = dictionary(PDU.CAPABILITIES);
			assertEquals(System.getProperty("java.version"), caps.get("java.version"));
			assertArrayEquals(new String[] {"a", "b"}, (String[]) caps.get("x"));
		} finally {
			System.clearProperty("prm.platform.capability.x");
		}
		// Starting the plugin bundle makes its capability provider push a CAPABILITIES update with
		// no request from the server.
		gateway.context().installBundle(TestBundles.plugin()).start();
		assertEquals("yes", dictionary(PDU.CAPABILITIES).get("test.capability"));
	}

	@Test
	public void answersServiceInfo() throws Exception {
		// The stubs bundle's location names the bundle whose services are asked for.
		String stubs = gateway.bundle("com.zalnoren.stubs").getLocation();
		server.command("services " + stubs);
		ServicesInfo info = new ServicesInfo();
		info.read(server.next(PDU.SERVICE_INFO, 60000).getInput());
		assertEquals(stubs, info.bundleLocation);
		boolean timer = false;
		for (Dictionary service : info.services) {
			// Reported service dictionaries leave out service.id; at least one service must list
			// the Timer class.
			assertNull(service.get("service.id"));
			timer |= Arrays.asList((String[]) service.get("objectClass")).contains("com.zalnoren.util.timer.Timer");
		}
		assertTrue(timer);
	}
}
