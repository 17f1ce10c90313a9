/*
 * Describes the framework and its runtime platform with nine optional strings, a persistence flag
 * and a registration-properties dictionary, and computes a hash over them. write and read mirror
 * each other: each string goes through a presence flag so null survives the round trip, then comes
 * the flag, then the dictionary. The dictionary read back is a java.util.Hashtable, whose Class
 * object is looked up once and cached in hashtableClass.
 */
package com.zalnoren.mprm.data.gwprot;

import com.zalnoren.mprm.util.checksum.DictionaryHash;
import com.zalnoren.mprm.util.externalizable.DictionaryStreamer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Dictionary;

/**
 * This class implements Framework Info.
 *
 */
public class FrameworkInfo
{
  public String displayName;
  public String frameworkVersion;
  public String frameworkVendor;
  public String frameworkLanguage;
  public String jvmVendor;
  public String jvmVersion;
  public String osVersion;
  public String osName;
  public String processor;
  public boolean persistent;
  public Dictionary regProps;

  /**
   * Sums the per-string hashes of the nine strings and adds 1024 when persistent, letting int
   * overflow wrap. regProps is not included, so two objects that differ only in registration
   * properties get the same hash. Because the result is a sum, swapping values between two string
   * fields gives the same result.
   */
  public int calculateHash( )
  {
    int hash = 0;
    hash += DictionaryHash.stringHash( displayName );
    hash += DictionaryHash.stringHash( frameworkVersion );
    hash += DictionaryHash.stringHash( frameworkVendor );
    hash += DictionaryHash.stringHash( frameworkLanguage );
    hash += DictionaryHash.stringHash( jvmVendor );
    hash += DictionaryHash.stringHash( jvmVersion );
    hash += DictionaryHash.stringHash( osVersion );
    hash += DictionaryHash.stringHash( osName );
    hash += DictionaryHash.stringHash( processor );
    hash += persistent ? 1024 : 0;
    return hash;
  }

  public void write(DataOutputStream out) throws IOException
  {
    writeString( out, displayName );
    writeString( out, frameworkVersion );
    writeString( out, frameworkVendor );
    writeString( out, frameworkLanguage );
    writeString( out, jvmVendor );
    writeString( out, jvmVersion );
    writeString( out, osVersion );
    writeString( out, osName );
    writeString( out, processor );
    out.writeBoolean( persistent );
    DictionaryStreamer.writeDictionary( out, regProps );
  }

  public void read(DataInputStream in) throws IOException
  {
    displayName = readString( in );
    frameworkVersion = readString( in );
    frameworkVendor = readString( in );
    frameworkLanguage = readString( in );
    jvmVendor = readString( in );
    jvmVersion = readString( in );
    osVersion = readString( in );
    osName = readString( in );
    processor = readString( in );
    persistent = in.readBoolean();
    // The Hashtable class is resolved on the first read and stored in hashtableClass, and later
    // reads reuse it.
    regProps = DictionaryStreamer.readDictionary( in, hashtableClass == null ? hashtableClass
                                                                             = classForName( "java.util.Hashtable" )
                                                                            : hashtableClass );
  }

  /**
   * Writes true followed by the modified UTF-8 string, or just false for null. readString reverses
   * this, so one boolean precedes every string on the wire.
   */
  private void writeString(DataOutputStream out, String string)
    throws IOException
  {
    if( string != null )
    {
      out.writeBoolean( true );
      out.writeUTF( string );
    }
    else
    {
      out.writeBoolean( false );
    }
  }

  private String readString(DataInputStream in) throws IOException
  {
    return in.readBoolean() ? in.readUTF() : null;
  }

  static Class hashtableClass;

  /**
   * Turns a ClassNotFoundException into NoClassDefFoundError, which is unchecked, so read needs no
   * separate catch for it.
   */
  static Class classForName(String className)
  {
    try
    {
      return Class.forName( className );
    }
    catch( ClassNotFoundException e )
    {
      throw new NoClassDefFoundError( e.getMessage() );
    }
  }

}
