/*
 * Stand-in for the maker's DB service: a path is a folder under the stubs bundle's data area,
 * its value the file "value" in it.
 */
package stubs.platform;

import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.util.io.Externalizable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class FileDB implements DB {
	private final File root;

	FileDB(File root) {
		this.root = root;
	}

	private File folder(String[] path) {
		File folder = root;
		for (String name : path)
			folder = new File(folder, name);
		return folder;
	}

	public synchronized void setValue(String[] path, Externalizable value, byte flags) throws Exception {
		File folder = folder(path);
		folder.mkdirs();
		try (OutputStream out = new FileOutputStream(new File(folder, "value"))) {
			value.writeObject(out);
		}
	}

	public synchronized Externalizable getValue(String[] path, Externalizable into) throws Exception {
		File file = new File(folder(path), "value");
		if (!file.isFile())
			throw new IllegalArgumentException("No value at " + String.join("/", path));
		try (InputStream in = new FileInputStream(file)) {
			into.readObject(in);
		}
		return into;
	}

	public synchronized String[] list(String[] path, byte flags) {
		String[] names = folder(path).list();
		return names != null ? names : new String[0];
	}

	public synchronized void delete(String[] path) {
		delete(folder(path));
	}

	private void delete(File file) {
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				delete(child);
		file.delete();
	}

	public synchronized boolean isPresent(String[] path) {
		return folder(path).exists();
	}
}
