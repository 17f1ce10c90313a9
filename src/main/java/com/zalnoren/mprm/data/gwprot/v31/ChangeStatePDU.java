/*
 * Writes and reads a state change as one state byte, a UTF location and an int services hash, and
 * read must keep the field order that write uses.
 */
package com.zalnoren.mprm.data.gwprot.v31;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Change state object.
 *
 *
 */
public class ChangeStatePDU extends com.zalnoren.mprm.data.gwprot.ChangeStatePDU
{

	public void write(DataOutputStream out) throws IOException
	{
		out.write(newState);
		out.writeUTF(location);
		out.writeInt(servicesHash);
	}

	public void read(DataInputStream in) throws IOException
	{
		newState = in.read();
		location = in.readUTF();
		servicesHash = in.readInt();
	}
}
