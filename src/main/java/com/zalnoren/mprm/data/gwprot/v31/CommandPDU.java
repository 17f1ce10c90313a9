/*
 * Encodes and decodes a command whose payload layout depends on its code: a single code byte goes
 * first, then the fields that code's case selects. write and read keep matching case lists, so a
 * field added on one side must be added at the same place on the other. Codes with no case carry
 * only the code byte.
 */
package com.zalnoren.mprm.data.gwprot.v31;

import com.zalnoren.mprm.debug.Log;
import com.zalnoren.mprm.util.commands.CommandUtils;
import com.zalnoren.mprm.util.externalizable.DictionaryStreamer;
import com.zalnoren.mprm.util.externalizable.StringStreamer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Dictionary;
import java.util.Vector;

/**
 * Command PDU. Indicates an operation to be executed.
 */
public class CommandPDU extends com.zalnoren.mprm.data.gwprot.CommandPDU
{

	/**
	 * Used before read, which sets the code and the fields its case needs.
	 */
	public CommandPDU() 
	{
	}

    /**
     * Creates a command PDU with the given command code
     * 
     * @param command command code
     */
	public CommandPDU(int command)
	{
		super(command);
	}

	public void write(DataOutputStream out) throws IOException
	{
		// codes 7..10 are written shifted down by one
		if(commandCode >= 7 && commandCode <= 10)
			out.write(commandCode - 1);
		else
			out.write(commandCode);

		switch(commandCode)
		{
			case 5:
				StringStreamer.writeStringArray(out, arguments);
				out.writeBoolean(start);
				// A null props array is sent as count 0, so read restores it as an empty array,
				// not null.
				if(props != null)
				{
					out.writeInt(props.length);
					for(int i = 0; i < props.length; ++i)
						DictionaryStreamer.writeDictionary(out, props[i]);
				}
				else
					out.writeInt(0);
				StringStreamer.writeStringArray(out, propNames);
				StringStreamer.writeString(out, bundleName);
				StringStreamer.writeString(out, bundleVendor);
				StringStreamer.writeString(out, bundleVersion);
				break;
			case 7:
			case 8:
			case 9:
				StringStreamer.writeStringArray(out, arguments);
				break;
			case 10:
				StringStreamer.writeStringArray(out, arguments);
				StringStreamer.writeString(out, pid);
				break;
			// pid goes through writeUTF here but through StringStreamer for codes 10 and 17, so
			// read must use the same call for each case or the stream falls out of step.
			case 11:
			case 13:
				StringStreamer.writeStringArray(out, arguments);
				out.writeUTF(pid);
				DictionaryStreamer.writeDictionary(out, getProperties());
				break;
			case 12:
				StringStreamer.writeStringArray(out, arguments);
				out.writeUTF(pid);
				StringStreamer.writeStringArray(out, propNames);
				break;
			case 14:
			case 15:
				StringStreamer.writeStringArray(out, arguments);
				StringStreamer.writeStringArray(out, propNames);
				break;
			case 16:
				StringStreamer.writeStringArray(out, arguments);
				break;
			case 17:
				StringStreamer.writeString(out, pid);
				break;
			case 26:
				// Only the first argument is sent, and read rebuilds a one-element array from it.
				StringStreamer.writeString(out, arguments[0]);
				break;
			case 34:
				// Any failure in the custom command writer is logged and rethrown as an
				// IOException that keeps only its text.
				try
				{
					CommandUtils.writeCommand(out, custom);
				}
				catch(Exception ex)
				{
					Log.error("gm.gwprot", ex);
					throw new IOException(ex.toString());
				}
				break;
		}
	}

	public void read(DataInputStream in) throws IOException
	{
		// A value of -1 at end of stream matches no case, so nothing more is read.
		commandCode = in.read();
		// codes 7..10 arrive shifted down by one
		if(commandCode >= 6 && commandCode <= 9)
			commandCode++;
		// After the shift, a wire value of 8 becomes 9 again, so read dispatches on the same code
		// that write was given.
		switch(commandCode)
		{
			case 5:
				arguments = StringStreamer.readStringArray(in);
				start= in.readBoolean();
				int count = in.readInt();
				// A negative count is rejected before any dictionary is read.
				if(count < 0)
					throw new IOException("Invalid number of properties: " + count);
				Vector dicts = new Vector();
				for(int i = 0; i < count; ++i)
					dicts.addElement(DictionaryStreamer.readDictionary(in));
				props = new Dictionary[dicts.size()];
				dicts.copyInto(props);
				propNames = StringStreamer.readStringArray(in);
				bundleName = StringStreamer.readString(in);
				bundleVendor = StringStreamer.readString(in);
				bundleVersion = StringStreamer.readString(in);

				break;
			case 7:
			case 8:
			case 9:
				arguments = StringStreamer.readStringArray(in);
				break;
			case 10:
				arguments = StringStreamer.readStringArray(in);
				pid = StringStreamer.readString(in);
				break;
			case 11:
			case 13:
				arguments = StringStreamer.readStringArray(in);
				pid = in.readUTF();
				setProperties(DictionaryStreamer.readDictionary(in));
				break;
			case 12:
				arguments = StringStreamer.readStringArray(in);
				pid = in.readUTF();
				propNames = StringStreamer.readStringArray(in);
				break;
			case 14:
			case 15:
				arguments = StringStreamer.readStringArray(in);
				propNames = StringStreamer.readStringArray(in);
				break;
			case 16:
				arguments = StringStreamer.readStringArray(in);
				break;
			case 17:
				pid = StringStreamer.readString(in);
				break;
			case 26:
				arguments = new String[] { StringStreamer.readString(in) };
				break;
			case 34:
				try
				{
					// Must consume exactly what CommandUtils.writeCommand produced, since nothing
					// else in this PDU follows it.
					custom = CommandUtils.readCommand(in);
				}
				catch(Exception ex)
				{
					Log.error("gm.gwprot", ex);
					throw new IOException(ex.toString());
				}
				break;
		}
	}
}
