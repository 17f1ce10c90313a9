/*
 * Pairs a bundle location with an array of service property dictionaries and streams them as the
 * location, a count, then each dictionary. read builds the array by reflection, so its component
 * type is the class ReflectUtils resolves. A null array is written as count 0 and read back as an
 * empty array.
 */
package com.zalnoren.mprm.data.gwprot;

import com.zalnoren.mprm.util.externalizable.DictionaryStreamer;
import com.zalnoren.mprm.util.externalizable.StringStreamer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Dictionary;
import java.util.Vector;

public class ServicesInfo 
{
  public String bundleLocation;
  public Dictionary[] services;

  public ServicesInfo() {
    
  }
  
  /* Streaming methods */
  
  public void write(DataOutputStream out) throws IOException 
  {
    StringStreamer.writeString(out, bundleLocation);
    out.writeInt(services != null ? services.length : 0);
    if (services != null) 
    {
      for (int i = 0; i < services.length; i++) 
      {
        DictionaryStreamer.writeDictionary(out, services[i]);
      }
    }
  }
  
  public void read(DataInputStream in) throws IOException 
  {
    bundleLocation = StringStreamer.readString(in);
    int len = in.readInt();
    Vector items = new Vector();
    for (int i = 0; i < len; i++) 
    {
      // The class is resolved again for each element; after the first successful call it comes
      // from ReflectUtils' cache.
      items.addElement(DictionaryStreamer.readDictionary(in, ReflectUtils.extOrCmDictClass()));
    }
    services = (Dictionary[]) Array.newInstance(ReflectUtils.extOrCmDictClass(), items.size());
    items.copyInto(services);
  }  
}
