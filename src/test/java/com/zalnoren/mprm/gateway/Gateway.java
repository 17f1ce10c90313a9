package com.zalnoren.mprm.gateway;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.felix.framework.Felix;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * The gateway as README starts it, in-process: Felix with the launcher settings and the bundles
 * of target/gateway (but the console shell, which would read the test's stdin).
 */
public class Gateway {
	public static final File DIR = new File(System.getProperty("gateway.dir", "target/gateway"));

	public final Felix felix;
	public final List<Bundle> bundles = new ArrayList<Bundle>();

	public Gateway(Map<String, String> settings) throws Exception {
		Properties conf = new Properties();
		try (FileInputStream in = new FileInputStream(new File(DIR, "conf/config.properties"))) {
			conf.load(in);
		}
		Map<String, Object> config = new HashMap<String, Object>();
		for (String name : conf.stringPropertyNames())
			config.put(name, conf.getProperty(name));
		config.put("org.osgi.framework.storage", Files.createTempDirectory("felix").toString());
		config.putAll(settings);
		felix = new Felix(config);
		felix.start();
		File[] jars = new File(DIR, "bundle").listFiles();
		for (File jar : jars)
			if (!jar.getName().contains("gogo.shell"))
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

	public void stop() throws Exception {
		felix.stop();
		felix.waitForStop(10000);
	}
}
