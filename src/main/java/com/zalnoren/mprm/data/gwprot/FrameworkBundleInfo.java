/*
 * Holds one bundle's state, location, id, ranking, start level, persistence flag, manifest,
 * service property sets, permissions and configurations, and streams them to and from a data
 * stream. The setters fill the fields. write emits them in a fixed order and read must consume the
 * same order, so a field added to one method has to be added at the same spot in the other. Null
 * arrays are written as a zero count and read back as empty arrays. Dictionaries read back are
 * instances of the class ReflectUtils resolves.
 */
package com.zalnoren.mprm.data.gwprot;

import com.zalnoren.mprm.util.externalizable.DictionaryStreamer;
import com.zalnoren.mprm.util.externalizable.StringStreamer;
import com.zalnoren.util.io.Externalizable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Dictionary;
import java.util.Vector;

/**
 * This class implements FrameworkBundleInfo.
 * 
 */
public class FrameworkBundleInfo 
{
  protected int    state;
  protected String bundleLocation;
  protected long   bundleID;
  protected int    ranking;
  protected int    startLevel;
  protected boolean persistentlyStarted;
  /**
   * Each element is one service's property dictionary. After read, the array's runtime component
   * type is the class from ReflectUtils.extOrCmDictClass, not plain Dictionary.
   */
  protected Dictionary[]   services;
  protected String[] permissions;
  protected Dictionary[]   configs; 
  protected Dictionary   manifest;

  
  public FrameworkBundleInfo()
  {
    
  }
  
  /* some getters and setters */
  
  public void setState(int state)
  {
    this.state = state;
  }
  
  public int getState()
  {
    return state;
  }
  
  public int getStartLevel()
  {
    return startLevel;
  }
  
  public void setStartLevel(int startLevel)
  {
    this.startLevel = startLevel;
  }
  
  public boolean getPersistentlyStarted()
  {
    return persistentlyStarted;
  }
  
  public void setPersistentlyStarted(boolean persistent) 
  {
    this.persistentlyStarted = persistent;
  }
  
  public void setBundleLocation(String location)
  {
    this.bundleLocation = location;
  }
  
  public String getBundleLocation()
  {
    return bundleLocation;
  }
  
  public long getBundleID()
  {
    return bundleID;
  }
  
  public void setBundleID (long bundleID)
  {
    this.bundleID = bundleID;
  }
  
  public int getRanking() 
  {
    return ranking;
  }
  
  public void setRanking(int rank) 
  {
    this.ranking = rank;
  }
  
  public void setManifest(Dictionary headers)
  {
    manifest = headers;
  }
  
  public Dictionary getManifest()
  {
    return manifest;
  }
  
  public void setServices(Dictionary servicesInfo[])
  {
    this.services = servicesInfo;
  }
  
  public Dictionary[] getServices()
  {
    return services;
  }
  
  public String[] getPermissions() 
  {
    return permissions;
  }
  
  public void setPermissions(String[] permissions) 
  {
    this.permissions = permissions;
  }
  
  public Dictionary[] getConfigs() 
  {
    return configs;
  }

  public void setConfigs(Dictionary[] properties) 
  {
    this.configs = properties;
  }
    
  /* Streaming methods */
  
  public void write(DataOutputStream out) throws IOException 
  {
    out.writeInt(state);
    out.writeInt(startLevel);
    out.writeBoolean(persistentlyStarted);
    StringStreamer.writeString(out, bundleLocation);
    out.writeLong(bundleID);
    // Only the low 8 bits of ranking are written, and read gets them back as 0 to 255. A ranking
    // of 300 comes back as 44, and -1 comes back as 255.
    out.write(ranking);
    DictionaryStreamer.writeDictionary(out, manifest);
    // The count comes first, then each element. A null array and an empty array both produce a
    // count of 0.
    out.writeInt(services != null ? services.length : 0);
    if (services != null) 
    {
      for (int i = 0; i < services.length; i++) 
      {
        DictionaryStreamer.writeDictionary(out, services[i]);
      }
    }
    out.writeInt(permissions != null ? permissions.length : 0);
    if (permissions != null) 
    {
      for (int i = 0; i < permissions.length; i++) 
      {
        // writeUTF throws NullPointerException on a null element, so every permission string must
        // be non-null before write.
        out.writeUTF(permissions[i]);
      }
    }

    out.writeInt(configs != null ? configs.length : 0);
    if (configs != null) 
    {
      for (int i = 0; i < configs.length; i++) 
      {
        try 
        {
          ExternalizableDictionaryStreamer.write(configs[i], out);
        } 
        catch (Exception e) 
        {
          // Any failure while writing a config is rethrown as IOException that keeps only the
          // original message.
          throw new IOException(e.getMessage());
        }
      }
    }

  }
  
  public void read(DataInputStream in) throws IOException 
  {
    state = in.readInt();
    startLevel = in.readInt();
    persistentlyStarted = in.readBoolean();
    bundleLocation = StringStreamer.readString(in);
    bundleID = in.readLong();
    ranking = in.read();
    // readDictionary is given the class to instantiate. ReflectUtils prefers the externalizable
    // dictionary class and falls back to the CMDictionary class.
    manifest = DictionaryStreamer.readDictionary(in, ReflectUtils.extOrCmDictClass());
    int len = in.readInt();
    // Elements are gathered in a Vector and then copied into an array created by reflection, so
    // the array's component type matches the resolved dictionary class.
    Vector items = new Vector();
    for (int i = 0; i < len; i++) 
    {
      items.addElement(DictionaryStreamer.readDictionary(in, ReflectUtils.extOrCmDictClass()));
    }
    services = (Dictionary[]) Array.newInstance(ReflectUtils.extOrCmDictClass(), items.size());
    items.copyInto(services);
    len = in.readInt();
    items = new Vector();
    for (int i = 0; i < len; i++) 
    {
      items.addElement(in.readUTF());
    }
    permissions = new String[items.size()];
    items.copyInto(permissions);
    len = in.readInt();
    items = new Vector();
    for (int i = 0; i < len; i++) 
    {
      try 
      {
        // Each config is read by a fresh externalizable dictionary instance that reads itself from
        // the stream. A missing class or a read error becomes IOException.
        Dictionary config = (Dictionary)ReflectUtils.externalizableDictionaryInstance();
        ((Externalizable)config).readObject(in);
        items.addElement(config);
      } 
      catch (Exception e) 
      {
        throw new IOException(e.getMessage());
      }
    }
    configs = (Dictionary[]) Array.newInstance(ReflectUtils.extOrCmDictClass(), items.size());
    items.copyInto(configs);
  }
  
}
