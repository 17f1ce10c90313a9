/* Stand-in for the maker's platform library, which cannot be had: only what the agent calls. */
package com.zalnoren.util.io;

import com.zalnoren.mprm.util.externalizable.DictionaryStreamer;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A dictionary that writes and reads itself with its typed values (DictionaryStreamer's form).
 */
public class ExternalizableDictionary extends Hashtable implements Externalizable {
	public ExternalizableDictionary() {
	}

	public ExternalizableDictionary(int capacity, int loadFactor) {
		super(capacity, loadFactor);
	}

	public void copyFrom(Dictionary source) {
		for (Enumeration keys = source.keys(); keys.hasMoreElements();) {
			Object key = keys.nextElement();
			put(key, source.get(key));
		}
	}

	public void writeObject(OutputStream out) throws Exception {
		DictionaryStreamer.writeDictionary(out, this);
	}

	public void readObject(InputStream in) throws Exception {
		clear();
		DictionaryStreamer.readDictionary(in, this);
	}
}
