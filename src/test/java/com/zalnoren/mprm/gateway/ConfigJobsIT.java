/*
 * Integration tests for configuration jobs, server requests for configurations and metadata, and
 * the messages the gateway sends when configurations change. Setup starts a synced Gateway, looks
 * up ConfigurationAdmin, installs conf.jar and consumes its BUNDLE_INFO, so the next reads begin
 * at configuration messages.
 */
package com.zalnoren.mprm.gateway;

import static com.zalnoren.mprm.gateway.Gateway.call;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zalnoren.mprm.data.gwprot.PDU;
import com.zalnoren.mprm.net.message.Message;
import com.zalnoren.mprm.util.externalizable.StringStreamer;
import com.zalnoren.util.io.ExternalizableDictionary;

import java.io.DataInputStream;
import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.server.Server;

/** Configuration jobs and requests, metadata. */
public class ConfigJobsIT {
	private Server server;
	private Gateway gateway;
	/**
	 * ConfigurationAdmin held as a plain Object and used only through Gateway.call with method
	 * names.
	 */
	private Object cm;
	private String location;

	@Before
	public void start() throws Exception {
		server = new Server(0, new File("."));
		gateway = Gateway.synced(server);
		cm = gateway.service("org.osgi.service.cm.ConfigurationAdmin");
		location = TestBundles.plain("conf.jar", "test.conf", "1.0.0");
		gateway.context().installBundle(location);
		server.next(PDU.BUNDLE_INFO, 60000);
	}

	@After
	public void stop() throws Exception {
		gateway.stop();
		server.close();
	}

	private Dictionary stored(String pid) throws Exception {
		// Returns the properties of the first configuration matching the pid, or null when
		// listConfigurations finds none.
		Object[] configs = (Object[]) call(cm, "listConfigurations", "(service.pid=" + pid + ")");
		return configs == null ? null : (Dictionary) call(configs[0], "getProperties");
	}

	/** The next CONFIG_INFO: location and dictionary. */
	private Dictionary configInfo() throws Exception {
		// A CONFIG_INFO body is the bundle location as a nullable string followed by an
		// ExternalizableDictionary; the location must be conf.jar's.
		DataInputStream in = server.next(PDU.CONFIG_INFO, 60000).getInput();
		assertEquals(location, StringStreamer.readString(in));
		ExternalizableDictionary dictionary = new ExternalizableDictionary();
		dictionary.readObject(in);
		return dictionary;
	}

	@Test
	public void setsCreatesAndRemovesConfigurations() throws Exception {
		// config set creates test.pid bound to conf.jar with string values, reports it in a
		// CONFIG_INFO and stores it in ConfigurationAdmin.
		assertEquals("", Gateway.job(server, "config set " + location + " test.pid a=1 b=2").getMessages());
		assertEquals("1", configInfo().get("a"));
		assertEquals("2", stored("test.pid").get("b"));
		Object[] configs = (Object[]) call(cm, "listConfigurations", "(service.pid=test.pid)");
		assertEquals(location, call(configs[0], "getBundleLocation"));

		Hashtable<String, Object> typed = new Hashtable<String, Object>();
		typed.put("n", 1);
		// typed.pid first gets an Integer directly, so config set must turn n=5 into the Integer 5
		// and refuse n=x.
		call(call(cm, "getConfiguration", "typed.pid", location), "update", typed);
		Gateway.job(server, "config set " + location + " typed.pid n=5");
		assertEquals(5, stored("typed.pid").get("n"));
		assertEquals("Value does not match the type of the property!",
				Gateway.job(server, "config set " + location + " typed.pid n=x").getMessages());

		assertEquals("", Gateway.job(server, "config create " + location + " test.factory x=y").getMessages());
		Dictionary created = configInfo();
		// Factory configurations get a generated pid, so CONFIG_INFO messages are skipped until
		// one arrives with factory pid test.factory and x set.
		while (!"test.factory".equals(created.get("service.factoryPid")) || created.get("x") == null)
			created = configInfo();
		assertEquals("y", stored((String) created.get("service.pid")).get("x"));
		assertEquals("Configuration with pid 'test.pid' allready exists!",
				Gateway.job(server, "config create " + location + " test.pid x=y").getMessages());

		// Removing one key keeps the others; removing the whole pid sends a DELETE_CONFIG whose
		// body is the location and the pid as two UTF strings.
		Gateway.job(server, "config remove " + location + " test.pid a");
		assertNull(stored("test.pid").get("a"));
		assertEquals("2", stored("test.pid").get("b"));
		Gateway.job(server, "config remove " + location + " test.pid");
		DataInputStream deleted = server.next(PDU.DELETE_CONFIG, 60000).getInput();
		assertEquals(location + " test.pid", deleted.readUTF() + " " + deleted.readUTF());
		assertNull(stored("test.pid"));
		// A second remove finds nothing and reports that.
		assertEquals("There is no configuration with pid: test.pid",
				Gateway.job(server, "config remove " + location + " test.pid").getMessages());
	}

	@Test
	public void answersAndReportsConfigurations() throws Exception {
		call(call(cm, "getConfiguration", "info.pid", location), "update", new Hashtable<String, Object>(Collections.singletonMap("k", "v")));
		assertEquals("v", configInfo().get("k"));
		// A configinfo request from the server is answered with a CONFIG_INFO for the named pid.
		server.command("configinfo " + location + " info.pid");
		assertEquals("info.pid", configInfo().get("service.pid"));

		// Deleting directly in ConfigurationAdmin also makes the gateway send a DELETE_CONFIG.
		call(call(cm, "getConfiguration", "info.pid", location), "delete");
		DataInputStream deleted = server.next(PDU.DELETE_CONFIG, 60000).getInput();
		assertEquals(location + " info.pid", deleted.readUTF() + " " + deleted.readUTF());

		String url = TestBundles.plain("configured.jar", "test.configured", "1.0.0");
		// The config part of install creates inst.pid bound to the new bundle's location.
		assertEquals("", Gateway.job(server, "install " + url + " config service.pid=inst.pid k=w").getMessages());
		Object[] configs = (Object[]) call(cm, "listConfigurations", "(service.pid=inst.pid)");
		assertEquals(url, call(configs[0], "getBundleLocation"));
		assertEquals("w", stored("inst.pid").get("k"));
	}

	@Test
	public void answersMetadata() throws Exception {
		String meta = TestBundles.metatype();
		gateway.context().installBundle(meta);
		// The unknown pid gets no METADATA answer: exactly two arrive, and the final next with
		// timeout 0 returns null.
		server.command("metadata no.such.pid " + meta);
		server.command("metadata test.meta " + meta);
		server.command("metadata test.meta.factory " + meta);
		for (String pid : new String[] {"test.meta", "test.meta.factory"}) {
			Message message = server.next(PDU.METADATA, 60000);
			DataInputStream in = message.getInput();
			assertEquals(pid, in.readUTF());
			assertEquals(meta, in.readUTF());
			// The flag after the two strings is true only for the factory pid.
			assertEquals(pid.endsWith("factory"), in.readBoolean());
			byte[] rest = new byte[in.available()];
			in.readFully(rest);
			if (pid.equals("test.meta"))
				assertArrayEquals(new byte[] {0, 3, '1', '6', '3'}, Arrays.copyOfRange(rest, rest.length - 5, rest.length));
		}
		assertNull(server.next(PDU.METADATA, 0));
	}
}
