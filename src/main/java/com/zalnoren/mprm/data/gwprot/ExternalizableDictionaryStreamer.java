/*
 * Writes any Dictionary in the form ExternalizableDictionary reads back: the entries are copied
 * into a fresh ExternalizableDictionary, which then writes itself to the stream.
 */
package com.zalnoren.mprm.data.gwprot;

import com.zalnoren.util.io.ExternalizableDictionary;

import java.io.DataOutputStream;
import java.util.Dictionary;

/**
 * Writes a dictionary in the form that ExternalizableDictionary.readObject reads.
 */
public class ExternalizableDictionaryStreamer
{
  public static void write(Dictionary dictionary, DataOutputStream out) throws Exception
  {
    ExternalizableDictionary ext = new ExternalizableDictionary();
    ext.copyFrom(dictionary);
    ext.writeObject(out);
  }
}
