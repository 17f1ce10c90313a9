/* Stand-in for the maker's platform library, which cannot be had: only what the agent calls. */
package com.zalnoren.util.io;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class PDataStream {
	public static void writeInt(int value, OutputStream out) throws IOException {
		new DataOutputStream(out).writeInt(value);
	}

	public static void writeLong(long value, OutputStream out) throws IOException {
		new DataOutputStream(out).writeLong(value);
	}

	public static void writeUTF(String value, OutputStream out) throws IOException {
		new DataOutputStream(out).writeUTF(value);
	}

	/** A flag byte (0: null) and, when not null, the UTF string. */
	public static void writeString(String value, OutputStream out) throws IOException {
		out.write(value == null ? 0 : 1);
		if (value != null) writeUTF(value, out);
	}
}
