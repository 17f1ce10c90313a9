/* Stand-in for the maker's platform library, which cannot be had: only what the agent calls. */
package com.zalnoren.util.io;

import java.io.InputStream;
import java.io.OutputStream;

public interface Externalizable {
	void writeObject(OutputStream out) throws Exception;

	void readObject(InputStream in) throws Exception;
}
