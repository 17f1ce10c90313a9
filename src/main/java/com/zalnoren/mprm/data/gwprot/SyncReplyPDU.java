/*
 * Holds bundle ids for a sync reply and moves them to and from a stream as an unsigned 16-bit
 * count followed by one 8-byte long per id, so two ids take 2 + 16 = 18 bytes.
 */
package com.zalnoren.mprm.data.gwprot;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * This is a reply to SyncRequest PDU. It contains a list of bundle ids.
 */
public class SyncReplyPDU
{
	// Fields
	private Vector bundles = new Vector();

	public SyncReplyPDU() {}

	public void add(long bundleID)
	{
		bundles.addElement(new Long(bundleID));
	}

	public long[] getBundleIDs()
	{
		long[] result = new long[bundles.size()];
		for(int i = 0;i<result.length;i++)
			result[i] = ((Long)bundles.elementAt(i)).longValue();

		return result;
	}

	public void write(DataOutputStream out) throws IOException
	{
		out.writeShort(bundles.size());
		for(int i = 0;i<bundles.size();i++)
			out.writeLong(((Long)bundles.elementAt(i)).longValue());
	}

	/**
	 * Adds the read ids to any already held rather than replacing them, so a reused instance keeps
	 * its old entries.
	 */
	public void read(DataInputStream in) throws IOException
	{
		int size = in.readUnsignedShort();
		for(int i = 0;i<size;i++)
			bundles.addElement(new Long(in.readLong()));
	}

}
