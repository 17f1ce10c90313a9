/*
 * Stand-in for the OSGi Initial Provisioning service, which Felix has none of: the dictionary is
 * loaded on first start from the settings file that the framework property stubs.provisioning
 * names (conf/provisioning.properties) and kept in the bundle's data area. Every change adds one
 * to provisioning.update.count, in the dictionary and in the service properties. Added data that
 * holds provisioning.reference also loads the ZIP at that URL, as one change.
 */
package stubs.platform;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.zip.ZipEntry;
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
		synchronized (info) {
			merge(information);
		}
		Object reference = information.get(PROVISIONING_REFERENCE);
		if (reference != null)
			try (InputStream in = new URL((String) reference).openStream()) {
				addInformation(new ZipInputStream(in));
				return;
			} catch (IOException e) {
				System.err.println("Could not load the provisioning data from " + reference + ": " + e);
			}
		changed();
	}

	/** The Initial Provisioning ZIP format: an entry's name is the key, its extra field the MIME type. */
	public void addInformation(ZipInputStream zis) throws IOException {
		Hashtable<String, Object> loaded = new Hashtable<String, Object>();
		byte[] buffer = new byte[4096];
		for (ZipEntry entry; (entry = zis.getNextEntry()) != null;) {
			String type = entry.getExtra() == null ? MIME_BYTE_ARRAY : new String(entry.getExtra(), "UTF-8");
			if (type.equals(MIME_BUNDLE) || type.equals(MIME_BUNDLE_ALT) || type.equals(MIME_BUNDLE_URL))
				throw new IOException("Bundle entries are not supported by this stand-in: " + entry.getName());
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			for (int n; (n = zis.read(buffer)) > 0;)
				data.write(buffer, 0, n);
			loaded.put(entry.getName(), MIME_STRING.equals(type) ? data.toString("UTF-8") : data.toByteArray());
		}
		synchronized (info) {
			merge(loaded);
		}
		changed();
	}

	private void merge(Dictionary information) {
		for (Enumeration keys = information.keys(); keys.hasMoreElements();) {
			Object key = keys.nextElement();
			if (!PROVISIONING_UPDATE_COUNT.equals(key))
				info.put((String) key, information.get(key));
		}
	}

	private void changed() {
		Hashtable<String, Object> props = new Hashtable<String, Object>();
		synchronized (info) {
			Integer count = (Integer) info.get(PROVISIONING_UPDATE_COUNT) + 1;
			info.put(PROVISIONING_UPDATE_COUNT, count);
			props.put(PROVISIONING_UPDATE_COUNT, count);
			save();
		}
		if (registration != null)
			registration.setProperties(props);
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
