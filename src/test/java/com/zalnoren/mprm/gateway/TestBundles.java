package com.zalnoren.mprm.gateway;

import com.zalnoren.mprm.gateway.interpreter.TestCommand;
import com.zalnoren.mprm.gateway.interpreter.TestInterpreter;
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
		return jar(fileName, headers, null, null, classes);
	}

	/** A bundle jar with one more entry (a resource and its text). */
	public static File jar(String fileName, String headers, String resource, String text, Class<?>... classes)
			throws Exception {
		String manifestText = "Manifest-Version: 1.0\nBundle-ManifestVersion: 2\n" + headers.replace("; ", "\n") + "\n";
		Manifest manifest = new Manifest(new ByteArrayInputStream(manifestText.getBytes("UTF-8")));
		File file = new File(DIR, fileName);
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(file), manifest)) {
			if (resource != null) {
				out.putNextEntry(new JarEntry(resource));
				out.write(text.getBytes("UTF-8"));
			}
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

	/** A bundle with metatype for pid test.meta (attribute a, metadata version 163) and factory pid test.meta.factory. */
	public static String metatype() throws Exception {
		return jar("meta.jar", "Bundle-SymbolicName: test.meta", "OSGI-INF/metatype/meta.xml",
				"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
						+ "<metatype:MetaData xmlns:metatype=\"http://www.osgi.org/xmlns/metatype/v1.2.0\">\n"
						+ " <OCD id=\"ocd\" name=\"Test\"><AD id=\"a\" name=\"A\" type=\"String\" cardinality=\"0\"/></OCD>\n"
						+ " <OCD id=\"focd\" name=\"Factory\"><AD id=\"n\" name=\"N\" type=\"Integer\"/></OCD>\n"
						+ " <Designate pid=\"test.meta\"><Object ocdref=\"ocd\"/></Designate>\n"
						+ " <Designate factoryPid=\"test.meta.factory\"><Object ocdref=\"focd\"/></Designate>\n"
						+ "</metatype:MetaData>\n").toURI().toString();
	}

	/** The bundle whose activator registers TestInterpreter for custom commands of type t. */
	public static String interpreter() throws Exception {
		return jar("interpreter.jar", "Bundle-SymbolicName: test.interpreter; Bundle-Activator: "
				+ TestInterpreter.class.getName() + "; Import-Package: org.osgi.framework, com.zalnoren.mprm.commands,"
				+ " com.zalnoren.mprm.gateway.commands, com.zalnoren.mprm.net.message, com.zalnoren.util.io",
				TestInterpreter.class, TestCommand.class).toURI().toString();
	}

	/** The bundle whose activator registers TestPlugin as capability provider, sync plugin and event handler. */
	public static String plugin() throws Exception {
		return jar("plugin.jar", "Bundle-SymbolicName: test.plugin; Bundle-Activator: " + TestPlugin.class.getName()
				+ "; Import-Package: org.osgi.framework, com.zalnoren.mprm.gateway.agent, com.zalnoren.mprm.gateway.platform,"
				+ " com.zalnoren.mprm.net.message, org.osgi.service.event", TestPlugin.class).toURI().toString();
	}
}
