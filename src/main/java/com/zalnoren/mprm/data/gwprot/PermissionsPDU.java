/*
 * Pairs a bundle location with its permission strings and streams them, sending the permissions
 * array through StringStreamer. A null location is written as an empty string, and an empty string
 * read back becomes null.
 */
package com.zalnoren.mprm.data.gwprot;

import com.zalnoren.mprm.util.externalizable.StringStreamer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class PermissionsPDU 
{
  private String location;
  private String[] permissions;

  public PermissionsPDU() 
  {
    
  }

  public void setBundleLocation(String bundleLocation) 
  {
    this.location = bundleLocation;
  }

  public String getBundleLocation() 
  {
    return location;
  }
  
  public void setPermissions(String[] permissions) 
  {
    this.permissions = permissions;
  }

  public String[] getPermissions() 
  {
    return permissions;
  }

  public void write(DataOutputStream out) throws IOException 
  {
    out.writeUTF(location != null ? location : "");
    StringStreamer.writeStringArray(out, permissions);
  }
  
  public void read(DataInputStream in) throws IOException 
  {
    location = in.readUTF();
    // Maps the empty-string placeholder back to null, so a real empty location also reads as null.
    if (location.length() == 0) 
    {
      location = null; 
    }
    permissions = StringStreamer.readStringArray(in);
  } 
}
