/*
 * Wraps another command as its original type, class name, toString text and the bytes its
 * writeObject produced, so the wrapper can be streamed without loading that class. deserialize
 * rebuilds the original by loading the class, instantiating it and replaying the bytes into its
 * readObject. readObject and writeObject share one field order: type, class name, toString, then a
 * length-prefixed byte block.
 */
package com.zalnoren.mprm.util.commands;

import com.zalnoren.mprm.commands.Command;
import com.zalnoren.mprm.util.externalizable.StringStreamer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class SerializedCommand implements Command
{
	public static final String SERIALIZED_COMMAND = "mprm.serialized";

	private String type;
	private String className;
	private byte[] data;
	private String toString;

	/**
	 * Needed by readers that instantiate by class name; all fields stay null until readObject
	 * fills them.
	 */
	public SerializedCommand()
	{
	}

  public SerializedCommand( Command command ) throws Exception
  {
    this.type = command.getType();
    this.className = command.getClass().getName();

    ByteArrayOutputStream buff = new ByteArrayOutputStream();
    command.writeObject( buff );

    this.data = buff.toByteArray();
    toString = command.toString();
  }

	/**
	 * Returns the command type
	 *
	 * @return the command type
	 */
	public String getType()
	{
		// Always reports the wrapper type, which keeps CommandUtils from wrapping it again; the
		// wrapped type is in getOriginalType.
		return SERIALIZED_COMMAND;
	}

  public String getOriginalType()
  {
    return type;
  }

  public Command deserialize( ClassLoader loader ) throws Exception
  {
    Class clazz = null;

    // Tries the given loader first; any exception from it falls back to Class.forName with this
    // class's own loader.
    if ( loader != null )
    {
      try
      {
        clazz = loader.loadClass( className );
      }
      catch ( Exception e )
      {
        // Ignore -- will load with our loader
      }
    }

    if ( clazz == null )
      clazz = Class.forName( className );

    // Create new instance
    Command result = ( Command )clazz.newInstance();

    // Initialize it
    result.readObject( new ByteArrayInputStream( data ) );

    return result;
  }

  public void readObject( InputStream in ) throws Exception
  {
    DataInputStream dis = ( in instanceof DataInputStream ? ( DataInputStream )in :
                            new DataInputStream( in ) );

    type = StringStreamer.readString( dis );
    className = StringStreamer.readString( dis );
    toString = StringStreamer.readString( dis );

    // The int prefix sizes the buffer; readFully throws if the stream ends before that many bytes
    // arrive.
    data = new byte[ dis.readInt() ];
    dis.readFully( data );
  }

	/**
	 * Writes the command data on the given output stream
	 *
	 * @param out the output stream
	 */
	public void writeObject( OutputStream out ) throws Exception
	{
    DataOutputStream dos = ( out instanceof DataOutputStream ? ( DataOutputStream )out :
                             new DataOutputStream( out ) );

    StringStreamer.writeString( dos, type );
    StringStreamer.writeString( dos, className );
    StringStreamer.writeString( dos, toString );

    dos.writeInt( data.length );
    dos.write( data );
	}

  public String toString()
  {
    return toString;
  }
}
