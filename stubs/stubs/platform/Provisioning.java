/*
 * Stand-in for the OSGi Initial Provisioning service, which Felix has none of: the dictionary is
 * loaded on first start from the settings file that the framework property stubs.provisioning
 * names (conf/provisioning.properties) and kept in the bundle's data area. Every change adds one
 * to provisioning.update.count, in the dictionary and in the service properties.
 */
package stubs.platform;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.zip.ZipInputStream;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.provisioning.ProvisioningService;

public class Provisioning implements ProvisioningService {
	ServiceRegistration registration;
	private final Hashtable<String, Object> info = new Hashtable<String, Object>();
	private final File store;

	Provisioning(BundleContext bc) throws IOException {
		store = bc.getDataFile("provisioning.properties");
		String settings = bc.getProperty("stubs.provisioning");
		Properties props = new Properties();
		File file = store.exists() ? store : new File(settings != null ? settings : "conf/provisioning.properties");
		if (file.exists())
			try (InputStream in = new FileInputStream(file)) {
				props.load(in);
			}
		for (String name : props.stringPropertyNames())
			info.put(name, props.getProperty(name));
		info.put(PROVISIONING_UPDATE_COUNT, Integer.valueOf(props.getProperty(PROVISIONING_UPDATE_COUNT, "0")));
	}

	public Dictionary getInformation() {
		return info;
	}

	public void setInformation(Dictionary information) {
		Integer count = (Integer) info.get(PROVISIONING_UPDATE_COUNT);
		synchronized (info) {
			info.clear();
			info.put(PROVISIONING_UPDATE_COUNT, count);
		}
		addInformation(information);
	}

	public void addInformation(Dictionary information) {
		Hashtable<String, Object> props = new Hashtable<String, Object>();
		synchronized (info) {
			for (Enumeration keys = information.keys(); keys.hasMoreElements();) {
				Object key = keys.nextElement();
				if (!PROVISIONING_UPDATE_COUNT.equals(key))
					info.put((String) key, information.get(key));
			}
			Integer count = (Integer) info.get(PROVISIONING_UPDATE_COUNT) + 1;
			info.put(PROVISIONING_UPDATE_COUNT, count);
			props.put(PROVISIONING_UPDATE_COUNT, count);
			save();
		}
		if (registration != null)
			registration.setProperties(props);
	}

	public void addInformation(ZipInputStream zis) throws IOException {
		throw new IOException("Provisioning from a ZIP stream is not supported by this stand-in");
	}

	private void save() {
		Properties props = new Properties();
		for (String key : info.keySet())
			props.setProperty(key, String.valueOf(info.get(key)));
		try (OutputStream out = new FileOutputStream(store)) {
			props.store(out, "provisioning data");
		} catch (IOException e) {
			System.err.println("Could not store the provisioning data: " + e);
		}
	}
}
