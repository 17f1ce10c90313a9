package com.zalnoren.mprm.util.externalizable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes and reads one primitive value (null, String, a boxed primitive or an array of them)
 * in the typed form of DictionaryStreamer.
 */
public class ObjectStreamer
{
	public static void writeValue(DataOutputStream out, Object value) throws IOException
	{
		DictionaryStreamer.writeValue(out, value);
	}

	public static Object readValue(DataInputStream in) throws IOException
	{
		return DictionaryStreamer.readValue(in);
	}
}
