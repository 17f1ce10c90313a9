/*
 * Looks up two dictionary classes by name at runtime, caches them in static fields and creates
 * instances. Lookup and construction failures become IOException. extOrCmDictClass prefers the
 * externalizable dictionary class and falls back to the CMDictionary class when the first cannot
 * be loaded. The caches are static fields without synchronization, so concurrent first calls may
 * each do the lookup, and both get the same Class.
 */
package com.zalnoren.mprm.data.gwprot;

import java.io.IOException;

public class ReflectUtils 
{
  
  private static final String extDictClassName=
     "com.zalnoren.util.io.ExternalizableDictionary";
  private static final String cmDictClassName=
     "com.zalnoren.mbs.services.config.cm.CMDictionary";   
  private static Class extDictClass=null;
  private static Class cmDictClass=null;
  
  public static Class externazliableDictionaryClass() throws IOException
  {
    if (extDictClass==null)
    {
      try
      {
        extDictClass=Class.forName(extDictClassName);
      } 
      catch (Throwable e)
      {
        throw new IOException(extDictClassName+" is not found");
      }
    }
    return extDictClass;
  }
  
  public static Class cmDictionaryClass() throws IOException
  {
    if (cmDictClass==null)
    {
      try
      {
        cmDictClass=Class.forName(cmDictClassName);
      } 
      catch (Throwable e)
      {
        throw new IOException(cmDictClassName+" is not found");
      }
    }
    return cmDictClass;
  }
 
  /**
   * If both classes are missing, the caller sees the IOException from cmDictionaryClass.
   */
  public static Class extOrCmDictClass() throws IOException
  {
    try
    {
      return externazliableDictionaryClass();
    } catch (Throwable e)
    {
      return cmDictionaryClass();
    }
  }
  
  /**
   * Builds the externalizable class through its no-argument constructor, without falling back. An
   * IOException from the lookup passes through unchanged, and any other failure is wrapped in a
   * new IOException.
   */
  public static Object externalizableDictionaryInstance()
  throws IOException
  {
    try
    {
      return externazliableDictionaryClass().newInstance();
    } catch(IOException ioe)
    {
      throw ioe;
    }
    catch(Throwable e)
    {
      throw new IOException(e.toString());
    }
  }

  public static Object extOrCmDictionaryInstance()
  throws IOException
  {
    try
    {
      return extOrCmDictClass().newInstance();
    } catch(IOException ioe)
    {
      throw ioe;
    }
    catch(Throwable e)
    {
      throw new IOException(e.toString());
    }
  }
  
}
