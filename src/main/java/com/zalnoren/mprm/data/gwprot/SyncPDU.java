/*
 * Carries a gateway's synchronization snapshot: one BundleSyncInfo per bundle, hashes of system
 * properties and capabilities, and the current and initial start levels. write emits the bundle
 * count, each record, then the four ints, and read consumes them in the same order.
 */
package com.zalnoren.mprm.data.gwprot;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Contains a list with synchronization data (BundleSyncInfo) for every bundle.
 */
public class SyncPDU 
{
  protected Vector bundleSyncInfos;

  /**
   * Written and read as plain ints; nothing in this class computes them.
   */
  public int sysPropsHash;
  
  public int capabilitiesHash;
  
  public int startLevel;
  
  public int initialStartLevel;
  
  public SyncPDU() 
  {
    bundleSyncInfos = new Vector();
  }
  
  /**
   * Returns bundle records (BundleSyncInfo).
   * @return Vector BundleSyncInfo-s
   */
  public Vector getBundleRecs() 
  {
    return bundleSyncInfos;
  }

  /**
   * Adds a bundle record.
   */
  public void addBundleRec(BundleSyncInfo bundleInfo) 
  {
    bundleSyncInfos.addElement(bundleInfo);  
  }

  /* Streaming methods */
  
  public void write(java.io.DataOutputStream out) throws java.io.IOException 
  {
    out.writeInt(bundleSyncInfos.size());
    for (int i = 0; i < bundleSyncInfos.size(); i++)
    {
       ((BundleSyncInfo)bundleSyncInfos.elementAt(i)).write(out);    
    }
    out.writeInt(sysPropsHash);
    out.writeInt(capabilitiesHash);
    out.writeInt(startLevel);
    out.writeInt(initialStartLevel);
  }
  
  public void read(java.io.DataInputStream in) throws java.io.IOException 
  {
    // read appends to the existing list instead of replacing it, so records added earlier stay
    // ahead of those read. Calling read on a fresh instance yields only the streamed records.
    int size = in.readInt();
    for (int i = 0; i < size; i++)
    {
      BundleSyncInfo bundleRec = new BundleSyncInfo();
      bundleRec.read(in);
      
      bundleSyncInfos.addElement(bundleRec);    
    }

    sysPropsHash = in.readInt();
    capabilitiesHash = in.readInt();
    startLevel = in.readInt();
    initialStartLevel = in.readInt();
  }  
}
