package com.zalnoren.mprm.util.externalizable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes and reads strings and string arrays that may be null.
 */
public class StringStreamer
{
	public static void writeString(DataOutputStream out, String value) throws IOException
	{
		out.writeBoolean(value != null);
		if(value != null) out.writeUTF(value);
	}

	public static String readString(DataInputStream in) throws IOException
	{
		return in.readBoolean() ? in.readUTF() : null;
	}

	/**
	 * A null array is written as length -1; elements may be null.
	 */
	public static void writeStringArray(DataOutputStream out, String[] values) throws IOException
	{
		out.writeInt(values == null ? -1 : values.length);
		if(values == null) return;
		for(int i = 0; i < values.length; ++i)
			writeString(out, values[i]);
	}

	public static String[] readStringArray(DataInputStream in) throws IOException
	{
		int len = in.readInt();
		if(len == -1) return null;
		String[] values = new String[len];
		for(int i = 0; i < len; ++i)
			values[i] = readString(in);
		return values;
	}
}
