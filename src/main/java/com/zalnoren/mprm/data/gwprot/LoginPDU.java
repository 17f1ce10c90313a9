/*
 * Carries a gateway's login: a protocol version, then gateway id, group path and owner user name,
 * then optional raw user data. read checks the version first. On a mismatch it only sets
 * oldVersion and stops, leaving the other fields untouched and the rest of the stream unread.
 */
package com.zalnoren.mprm.data.gwprot;

import com.zalnoren.mprm.util.externalizable.StringStreamer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

public class LoginPDU 
{
  /**
   * Written as the first int of every login, and on read it must match exactly.
   */
  public static final int GW_PROT_VERSION = 43826;
  
  public String gatewayId; 
  public String groupPath;
  public String ownerUserName;
  public byte[] userData;
  public boolean oldVersion;
  
  public void write(DataOutputStream out) throws IOException
  {
    out.writeInt( GW_PROT_VERSION );
    StringStreamer.writeString(out, gatewayId);
    StringStreamer.writeString(out, groupPath);
    StringStreamer.writeString(out, ownerUserName);
    out.writeBoolean(userData != null);
    if (userData != null) 
    {
      out.writeInt(userData.length);
      out.write(userData);
    }
  }
  
  public void read(DataInputStream in) throws IOException
  {
    int protVersion = in.readInt();
    if( protVersion != GW_PROT_VERSION )
    {
      oldVersion = true;
      return;
    }  
    
    gatewayId = StringStreamer.readString(in);   
    groupPath = StringStreamer.readString(in);
    ownerUserName = StringStreamer.readString(in);
    
    if (in.readBoolean()) 
    {
      // Reads a presence flag, then a length, then the bytes, matching the order in write.
      userData = readBytes(in, in.readInt());
    }
  }

  /**
   * Reads exactly length bytes in chunks of at most 8192, so memory grows only as data really
   * arrives. For length 20000 the chunk is 8192 and at least three reads are needed (8192, 8192,
   * 3616). Length 0 returns an empty array, a negative length fails, and an early end of stream
   * throws EOFException.
   */
  private static byte[] readBytes(DataInputStream in, int length) throws IOException
  {
    if (length < 0)
    {
      throw new IOException("Invalid data length: " + length);
    }
    byte[] chunk = new byte[Math.min(length, 8192)];
    ByteArrayOutputStream buf = new ByteArrayOutputStream(chunk.length);
    int remaining = length;
    while (remaining > 0)
    {
      int n = in.read(chunk, 0, Math.min(remaining, chunk.length));
      if (n < 0)
      {
        throw new EOFException();
      }
      buf.write(chunk, 0, n);
      remaining -= n;
    }
    return buf.toByteArray();
  }
}
