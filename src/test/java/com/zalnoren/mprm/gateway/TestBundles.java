package com.zalnoren.mprm.gateway;

import com.zalnoren.mprm.gateway.plugin.TestPlugin;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

/** Small bundle jars that the tests build. */
public class TestBundles {
	public static final File DIR = tempDir();

	private static File tempDir() {
		try {
			return Files.createTempDirectory("bundles").toFile();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** A bundle jar in DIR with the manifest headers ("Name: value" lines) and classes. */
	public static File jar(String fileName, String headers, Class<?>... classes) throws Exception {
		String text = "Manifest-Version: 1.0\nBundle-ManifestVersion: 2\n" + headers.replace("; ", "\n") + "\n";
		Manifest manifest = new Manifest(new ByteArrayInputStream(text.getBytes("UTF-8")));
		File file = new File(DIR, fileName);
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(file), manifest)) {
			for (Class<?> c : classes) {
				String name = c.getName().replace('.', '/') + ".class";
				out.putNextEntry(new JarEntry(name));
				try (InputStream in = c.getClassLoader().getResourceAsStream(name)) {
					byte[] buffer = new byte[8192];
					for (int n; (n = in.read(buffer)) > 0;)
						out.write(buffer, 0, n);
				}
			}
		}
		return file;
	}

	/** A bundle of only a manifest. */
	public static String plain(String fileName, String name, String version) throws Exception {
		return jar(fileName, "Bundle-SymbolicName: " + name + "; Bundle-Version: " + version).toURI().toString();
	}

	/** The bundle whose activator registers TestPlugin as capability provider and sync plugin. */
	public static String plugin() throws Exception {
		return jar("plugin.jar", "Bundle-SymbolicName: test.plugin; Bundle-Activator: " + TestPlugin.class.getName()
				+ "; Import-Package: org.osgi.framework, com.zalnoren.mprm.gateway.agent, com.zalnoren.mprm.gateway.platform,"
				+ " com.zalnoren.mprm.net.message", TestPlugin.class).toURI().toString();
	}
}
