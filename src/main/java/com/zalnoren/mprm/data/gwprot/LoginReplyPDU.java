/*
 * Server reply to a login: the gateway's unique name, a web host, a flag asking the gateway to
 * send its information, the reservedMSs string and optional raw user data, streamed in that order.
 * Unlike LoginPDU there is no version prefix, and strings carry no presence flag.
 */
package com.zalnoren.mprm.data.gwprot;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

public class LoginReplyPDU
{
  String gatewayUniqueName;
  /**
   * Defaults to an empty string so write does not fail when no host was set.
   */
  String webHost = "";
  boolean getGateway;
  byte[] userData;
  
  public String reservedMSs;
  
  public void setUniqueName(String uniqueName)
  {
    gatewayUniqueName = uniqueName;
  }

  public String getUniqueName()
  {
    return gatewayUniqueName;
  }
    
  public void setUserData(byte[] data)
  {
    userData = data;
  }
  
  public byte[] getUserData()
  {
    return userData;
  }
  
  public void setWebHost(String host)
  {
    this.webHost = host;
  }
  
  public String getWebHost()
  {
    return webHost;
  }
   
  public boolean needGatewayInfo()
  {
    return getGateway;
  }

  public void setNeedGatewayInfo(boolean flag)
  {
    getGateway = flag;
  }

  public void write(DataOutputStream out) throws IOException
  {
    // writeUTF throws NullPointerException for null, so gatewayUniqueName, webHost and reservedMSs
    // must all be set before write.
    out.writeUTF(gatewayUniqueName);
    out.writeUTF(webHost);
    out.writeBoolean(getGateway);
    out.writeUTF(reservedMSs);
    out.writeBoolean(userData != null);
    if (userData != null) 
    {
      out.writeInt(userData.length);
      out.write(userData);      
    }
  }
  
  public void read(DataInputStream in) throws IOException
  {
    gatewayUniqueName = in.readUTF();
    webHost = in.readUTF();
    getGateway = in.readBoolean();
    reservedMSs = in.readUTF();
    if (in.readBoolean()) 
    {
      userData = readBytes(in, in.readInt());
    }
  }

  /**
   * Same chunked reader as in LoginPDU. It reads at most 8192 bytes per step, rejects a negative
   * length and raises EOFException if the stream ends early.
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
