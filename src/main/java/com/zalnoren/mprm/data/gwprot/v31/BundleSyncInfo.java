/*
 * Reads a bundle's sync fields from a stream in a fixed order: location, id, version, a one-byte
 * state, the service and permission hashes, then a counted list of configuration sync entries.
 */
package com.zalnoren.mprm.data.gwprot.v31;

import com.zalnoren.mprm.data.gwprot.ConfigSyncInfo;
import com.zalnoren.mprm.util.externalizable.StringStreamer;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Bundle sync info. is a collection of different sync info. fields.
 */
public class BundleSyncInfo extends com.zalnoren.mprm.data.gwprot.BundleSyncInfo
{
	void read(DataInputStream in) throws IOException
	{
		location = in.readUTF();
		bundleID = in.readLong();
		version = StringStreamer.readString(in);
		// read() takes a single byte as 0..255 and gives -1 at end of stream instead of throwing.
		state = in.read();
		serviceHash = in.readInt();
		permissionsHash = in.readInt();

		int count = in.readInt();
		if(count < 0)
			throw new IOException("Invalid number of configurations: " + count);
		Vector infos = new Vector();
		for(int i = 0; i < count; ++i)
		{
			ConfigSyncInfo info = new ConfigSyncInfo();
			info.read(in);
			infos.addElement(info);
		}
		configSyncInfo = new ConfigSyncInfo[infos.size()];
		infos.copyInto(configSyncInfo);
	}
}
