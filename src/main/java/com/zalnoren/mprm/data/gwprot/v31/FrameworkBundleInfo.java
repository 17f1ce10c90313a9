/*
 * Writes and reads a bundle's full record in a fixed order: state, location, id and manifest, then
 * three counted lists of service dictionaries, permission strings and configuration dictionaries.
 * Each list is an int count followed by its items, and read rebuilds each list into an array.
 */
package com.zalnoren.mprm.data.gwprot.v31;

import com.zalnoren.mprm.data.gwprot.ReflectUtils;
import com.zalnoren.mprm.util.externalizable.DictionaryStreamer;
import com.zalnoren.mprm.util.externalizable.StringStreamer;
import com.zalnoren.util.io.Externalizable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Dictionary;
import java.util.Vector;

/**
 * All info for a bundle - manifest, services, permissions and configurations.
 */
public class FrameworkBundleInfo extends com.zalnoren.mprm.data.gwprot.FrameworkBundleInfo
{
    public void write(DataOutputStream out) throws IOException
	{
		out.writeInt(state);
		StringStreamer.writeString(out, bundleLocation);
		out.writeLong(bundleID);
		DictionaryStreamer.writeDictionary(out, manifest);
		// services
		out.writeInt(services != null ? services.length : 0);
		// A null array is written as count 0, so after read it comes back as an empty array rather
		// than null.
		if(services != null)
			for(int i = 0; i < services.length; ++i)
				DictionaryStreamer.writeDictionary(out, services[i]);

		// permissions
		out.writeInt(permissions != null ? permissions.length : 0);
		if(permissions != null)
			for(int i = 0; i < permissions.length; ++i)
				out.writeUTF(permissions[i]);

		// configurations
		out.writeInt(configs != null ? configs.length : 0);
		if(configs != null)
		{
			for(int i = 0; i < configs.length; ++i)
			{
				// A config that is not Externalizable fails the cast, and that or any write error
				// becomes an IOException that keeps only the message.
				try
				{
					((Externalizable)configs[i]).writeObject(out);
				}
				catch(Exception ex)
				{
					throw new IOException(ex.getMessage());
				}
			}
		}

	}

	public void read(DataInputStream in) throws IOException
	{
		state = in.readInt();
		bundleLocation = StringStreamer.readString(in);
		bundleID = in.readLong();
		manifest = DictionaryStreamer.readDictionary(in);

		// services
		int len = readLength(in);
		Vector items = new Vector();
		for(int i = 0; i < len; ++i)
			items.addElement(DictionaryStreamer.readDictionary(in));
		// The element type of the array comes from ReflectUtils.extOrCmDictClass() rather than
		// Dictionary, and each dictionary read is copied into an array of that class.
		services = (Dictionary[]) Array.newInstance(ReflectUtils.extOrCmDictClass(), items.size());
		items.copyInto(services);

		// permissions
		len = readLength(in);
		items = new Vector();
		for(int i = 0; i < len; ++i)
			items.addElement(in.readUTF());
		permissions = new String[items.size()];
		items.copyInto(permissions);

		// configurations
		len = readLength(in);
		items = new Vector();
		for(int i = 0; i < len; ++i)
		{
			try
			{
				// Each config is a fresh instance from ReflectUtils that reads its own contents
				// from the stream.
				Dictionary config = (Dictionary) ReflectUtils.externalizableDictionaryInstance();
				((Externalizable)config).readObject(in);
				items.addElement(config);
			}
			catch(Exception ex)
			{
				throw new IOException(ex.getMessage());
			}
		}
		configs = (Dictionary[]) Array.newInstance(ReflectUtils.extOrCmDictClass(), items.size());
		items.copyInto(configs);
	}

	/**
	 * Rejects a negative count before any loop runs, while zero gives an empty list.
	 */
	private static int readLength(DataInputStream in) throws IOException
	{
		int len = in.readInt();
		if(len < 0)
			throw new IOException("Invalid length: " + len);
		return len;
	}
}
