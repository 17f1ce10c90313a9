package com.zalnoren.mprm.gateway;

import com.zalnoren.mprm.data.gwprot.JobResponsePDU;
import com.zalnoren.mprm.data.gwprot.PDU;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.apache.felix.framework.Felix;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

import stubs.server.Server;

/**
 * The gateway as README starts it, in-process: Felix with the launcher settings and the bundles
 * of target/gateway; its shell reads no console.
 */
public class Gateway {
	public static final File DIR = new File(System.getProperty("gateway.dir", "target/gateway"));

	public Felix felix;
	private final Map<String, Object> config = new HashMap<String, Object>();

	public Gateway(Map<String, String> settings) throws Exception {
		Properties conf = new Properties();
		try (FileInputStream in = new FileInputStream(new File(DIR, "conf/config.properties"))) {
			conf.load(in);
		}
		for (String name : conf.stringPropertyNames())
			config.put(name, conf.getProperty(name));
		config.put("org.osgi.framework.storage", Files.createTempDirectory("felix").toString());
		config.put("gosh.args", "--nointeractive");
		config.putAll(settings);
		start();
	}

	/** Starts the framework (again, on the same storage) and every bundle. */
	public void start() throws Exception {
		felix = new Felix(config);
		felix.start();
		List<Bundle> bundles = new ArrayList<Bundle>();
		for (File jar : new File(DIR, "bundle").listFiles())
			bundles.add(context().installBundle(jar.toURI().toString()));
		for (Bundle bundle : bundles)
			if (bundle.getHeaders().get("Fragment-Host") == null)
				bundle.start();
	}

	public BundleContext context() {
		return felix.getBundleContext();
	}

	public Bundle bundle(String symbolicName) {
		for (Bundle bundle : context().getBundles())
			if (symbolicName.equals(bundle.getSymbolicName()))
				return bundle;
		return null;
	}

	/** The service object registered under the class name (in the bundles' own class space). */
	public Object service(String className) throws Exception {
		ServiceReference<?>[] refs = references(className, null);
		return refs != null ? context().getService(refs[0]) : null;
	}

	/** References of all services of the class (whatever class space) that match the filter. */
	public ServiceReference<?>[] references(String className, String filter) throws Exception {
		return context().getAllServiceReferences(className, filter);
	}

	/** Calls a public method of a bundle's object by name. */
	public static Object call(Object target, String name, Object... args) throws Exception {
		for (Method method : target.getClass().getMethods())
			if (method.getName().equals(name) && method.getParameterTypes().length == args.length)
				try {
					return method.invoke(target, args);
				} catch (InvocationTargetException e) {
					throw (Exception) e.getCause();
				}
		throw new NoSuchMethodException(name);
	}

	/** Waits (up to a minute) until the condition holds. */
	public static void await(String what, Callable<Boolean> condition) throws Exception {
		for (long end = System.currentTimeMillis() + 60000; !condition.call();) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(50);
		}
	}

	/** A provisioning settings file holding the lines. */
	public static String provisioning(String... lines) throws Exception {
		File file = File.createTempFile("provisioning", ".properties");
		Files.write(file.toPath(), Arrays.asList(lines));
		return file.getPath();
	}

	/** A gateway provisioned with the server stand-in as its manager and the given settings. */
	public static Gateway provisioned(Server server, String... settings) throws Exception {
		String[] lines = Arrays.copyOf(settings, settings.length + 1);
		lines[settings.length] = "prm.manager.url=socket:127.0.0.1:" + server.getPort();
		return new Gateway(Collections.singletonMap("stubs.provisioning", provisioning(lines)));
	}

	/** A provisioned gateway, after its first sync (the BUNDLE_INFOs of the sync are taken). */
	public static Gateway synced(Server server, String... settings) throws Exception {
		Gateway gateway = provisioned(server, settings);
		if (server.next(PDU.SYNC_FINISHED, 60000) == null)
			throw new AssertionError("no sync");
		server.next(PDU.SYNC_PDU, 0);
		while (server.next(PDU.BUNDLE_INFO, 0) != null);
		return gateway;
	}

	/** Sends the typed job and returns its JOB_RESPONSE. */
	public static JobResponsePDU job(Server server, String line) throws Exception {
		server.command(line);
		JobResponsePDU response = new JobResponsePDU();
		response.read(server.next(PDU.JOB_RESPONSE_PDU, 60000).getInput());
		return response;
	}

	public void stop() throws Exception {
		felix.stop();
		felix.waitForStop(10000);
		// Felix's security provider caches permissions, with their framework's context, in static
		// maps: cleared for the next framework in this JVM
		Class<?> permissions = Felix.class.getClassLoader().loadClass("org.apache.felix.framework.security.util.Permissions");
		for (String name : new String[] {"m_permissionCache", "m_permissions"}) {
			Field field = permissions.getDeclaredField(name);
			field.setAccessible(true);
			((Map<?, ?>) field.get(null)).clear();
		}
	}
}
