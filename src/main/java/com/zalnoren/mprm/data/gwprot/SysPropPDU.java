package com.zalnoren.mprm.data.gwprot;

import com.zalnoren.mprm.util.externalizable.StringStreamer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Object to define property name and value.
 */
public class SysPropPDU
{
    // Fields
	String propName;
	String propValue;


    // METHODS --------------------------------------------------------------------------------------------
    /**
     * Creates empty syspropPDU
     */
    public SysPropPDU() 
    {
	}

    /**
     * Creates syspropPDU that holds the given values
     * 
     * @param name property name
     * @param value property value
     */
    public SysPropPDU(String name, String value) 
    {
		propName = name;
		propValue = value;
	}

    /**
     * Returns property name
     * 
     * @return property name
     */
	public String getName()
	{
		return propName;
	}

    /**
     * Returns property value
     * 
     * @return property value
     */
	public String getValue()
	{
		return propValue;
	}

    /**
	 * Write the specified PDU to the specified stream
	 *
	 * @param out the stream to which the PDU is to be written
	 *
	 * @exception IOException on error
	 */
	public void write(DataOutputStream out) throws IOException
	{
		out.writeUTF(propName);
		StringStreamer.writeString(out, propValue);
	}
	
	/**
	 * Read the PDU from the specified stream
	 *
	 * @param in the stream from which the PDU is to be read
	 *
	 * @exception IOException on error
	 */
	public void read(DataInputStream in) throws IOException
	{
		propName = in.readUTF();
		propValue = StringStreamer.readString(in);
	}
}
