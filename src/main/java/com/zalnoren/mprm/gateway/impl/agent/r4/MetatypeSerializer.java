/*
 * Serializes a metatype object class definition into a binary record using PDataStream primitives.
 * The public write emits a header (format marker, bundle ID, a count of one, the definition's ID),
 * then the definition body, then a zero error count. The body recurses: each object class writes
 * its name, ID, a placeholder byte, its description, required and optional attributes and an empty
 * int map. It then writes input, output and nested definitions and modifiers, which are filled
 * only when the definition is one of the two extension types. Absent collections are written as a
 * -1 length throughout, so a reader must treat -1 as none. The version argument only affects
 * syntax codes and how pair types are looked up.
 */
package com.zalnoren.mprm.gateway.impl.agent.r4;

import com.zalnoren.mprm.debug.Log;
import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.io.ExternalizableDictionary;
import com.zalnoren.util.io.PDataStream;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

import org.welnetra.services.metatype.AttributeDefinitionEx;
import org.welnetra.services.metatype.ObjectClassDefinitionEx;
import org.osgi.service.metatype.AttributeDefinition;
import org.osgi.service.metatype.ObjectClassDefinition;

public class MetatypeSerializer {
  /**
   * Format marker written first by write; it is fixed and does not follow the version argument.
   */
  private static final int VERSION = -2;

  /**
   * The definition and its ID must be non-null, since the ID is dereferenced with toString before
   * anything is checked.
   */
  public static void write(long bundleId, ObjectClassDefinition ocd, OutputStream out, int version) throws IOException {
    PDataStream.writeInt(VERSION, out);
    PDataStream.writeLong(bundleId, out); // bundle ID on agent side
    PDataStream.writeInt(1, out); // number of defined services
    Object pid = ocd.getID();
    // The ID appears twice in the record: here as the service key, and again inside the body.
    PDataStream.writeUTF(pid.toString(), out);

    write(ocd, out, version);

    PDataStream.writeInt(0, out); // number of errors
  }

  private static void write(ObjectClassDefinition ocd, OutputStream os, int version) throws IOException {
    writeObject(ocd, os, version);
  }

  private static void writeObject(ObjectClassDefinition ocd, OutputStream out, int version) throws IOException {
    PDataStream.writeString(ocd.getName(), out);
    PDataStream.writeString(ocd.getID(), out);
    out.write(0); // constant placeholder byte

    PDataStream.writeString(ocd.getDescription(), out);
    // Required attributes always precede optional ones; a reader depends on this fixed order.
    writeArray(out, ocd.getAttributeDefinitions(ObjectClassDefinition.REQUIRED), version);
    writeArray(out, ocd.getAttributeDefinitions(ObjectClassDefinition.OPTIONAL), version);

    writeHashIntObjNS(out, null); // always written as empty

    AttributeDefinition[] input = null;
    AttributeDefinition[] output = null;
    ObjectClassDefinition[] nested = null;
    Dictionary modifiers = null;
    // Both extension interfaces expose the same calls and are handled identically; for a plain
    // definition all four locals stay null, so the record ends with four -1 markers.
    if (ocd instanceof ObjectClassDefinitionEx) {
      ObjectClassDefinitionEx ex = (ObjectClassDefinitionEx) ocd;
      input = ex.getAttributeDefinitions(3);
      output = ex.getAttributeDefinitions(4);
      nested = ex.getObjectClassDefinitions();
      String[] keys = ex.getModifierKeys();
      if (keys != null && keys.length > 0) {
        // Every modifier key must map to a non-null value, because Hashtable rejects null values.
        modifiers = new Hashtable(keys.length, 1);
        for (int i = 0; i < keys.length; i++) {
          modifiers.put(keys[i], ex.getModifier(keys[i]));
        }
      }
    } else if (ocd instanceof com.zalnoren.mbs.services.metatype.ObjectClassDefinitionEx) {
      com.zalnoren.mbs.services.metatype.ObjectClassDefinitionEx ex = (com.zalnoren.mbs.services.metatype.ObjectClassDefinitionEx) ocd;
      input = ex.getAttributeDefinitions(3);
      output = ex.getAttributeDefinitions(4);
      nested = ex.getObjectClassDefinitions();
      String[] keys = ex.getModifierKeys();
      if (keys != null && keys.length > 0) {
        modifiers = new Hashtable(keys.length, 1);
        for (int i = 0; i < keys.length; i++) {
          modifiers.put(keys[i], ex.getModifier(keys[i]));
        }
      }
    }
    writeArray(out, input, version);
    writeArray(out, output, version);
    writeArray(out, nested, version);
    writeDictionary(modifiers, out);
  }

  /**
   * A null array and an empty array both produce -1, so a reader cannot tell them apart; each
   * element recurses into writeObject, so nesting depth follows the definition tree.
   */
  private static void writeArray(OutputStream out, ObjectClassDefinition[] array, int version) throws IOException {
    if (array == null || array.length == 0) {
      PDataStream.writeInt(-1, out);
    } else {
      PDataStream.writeInt(array.length, out);
      for (int i = 0; i < array.length; i++) {
        writeObject(array[i], out, version);
      }
    }
  }

  /**
   * For a non-null map, this writes the size, then scans the parallel keys and values arrays and
   * emits each slot whose value is non-null as an int key and a UTF string; the only caller passes
   * null, which yields -1.
   */
  private static void writeHashIntObjNS(OutputStream out, HashIntObjNS obj) throws IOException {
    if (obj == null) {
      PDataStream.writeInt(-1, out);
    } else {
      PDataStream.writeInt(obj.size(), out);
      for (int i = 0; i < obj.values.length; i++)
        if (obj.values[i] != null) {
          PDataStream.writeInt(obj.keys[i], out);
          PDataStream.writeUTF(obj.values[i].toString(), out);
        }
    }
  }

  private static void writeObject(OutputStream out, AttributeDefinition attribute, int version) throws IOException {
    PDataStream.writeString(attribute.getName(), out);
    PDataStream.writeString(attribute.getID(), out);
    PDataStream.writeString(attribute.getDescription(), out);

    PDataStream.writeInt(attribute.getCardinality(), out);

    // The converted code is both written and used below, e.g. with version -3 a raw type of 100 is
    // written as 12.
    int syntax = convertSyntax(attribute.getType(), version);
    PDataStream.writeInt(syntax, out);
    writeStringArray(attribute.getOptionValues(), out);
    writeStringArray(attribute.getOptionLabels(), out);
    String[] defaults = attribute.getDefaultValue();
    writeStringArray(defaults, out);

    // Attribute properties are copied into an ExternalizableDictionary so that writeExternDict can
    // serialize them with its own writeObject.
    ExternalizableDictionary xtrn = null;
    Dictionary modifiers = null;
    if (attribute instanceof AttributeDefinitionEx) {
      AttributeDefinitionEx ex = (AttributeDefinitionEx) attribute;
      Dictionary d = ex.getProperties();
      if (d != null) {
        xtrn = new ExternalizableDictionary(d.size(), 1);
        xtrn.copyFrom(d);
      }
      String[] keys = ex.getModifierKeys();
      if (keys != null && keys.length > 0) {
        modifiers = new Hashtable(keys.length, 1);
        for (int i = 0; i < keys.length; i++) {
          modifiers.put(keys[i], ex.getModifier(keys[i]));
        }
      }
    } else if (attribute instanceof com.zalnoren.mbs.services.metatype.AttributeDefinitionEx) {
      com.zalnoren.mbs.services.metatype.AttributeDefinitionEx ex = (com.zalnoren.mbs.services.metatype.AttributeDefinitionEx) attribute;
      Dictionary d = ex.getProperties();
      if (d != null) {
        xtrn = new ExternalizableDictionary(d.size(), 1);
        xtrn.copyFrom(d);
      }
      String[] keys = ex.getModifierKeys();
      if (keys != null && keys.length > 0) {
        modifiers = new Hashtable(keys.length, 1);
        for (int i = 0; i < keys.length; i++) {
          modifiers.put(keys[i], ex.getModifier(keys[i]));
        }
      }
    }

    writeExternDict(xtrn, out);
    // The test uses the converted code: with version -3, a raw type of 100 becomes 12 and gets a
    // pair-type list, while a raw 12 becomes 100 and gets none.
    if (syntax == 12) {
      // defaults hold name/value pairs; the type of each pair is looked up by its name
      int[] syntaxes = null;
      if (defaults != null) {
        // For these versions, the pair types come from the other extension interface, loaded by
        // name and called through reflection; any failure is logged rather than thrown.
        if (version <= -3) {
          try {
            Class exClass = MetatypeSerializer.class.getClassLoader().loadClass("com.zalnoren.mbs.services.metatype.AttributeDefinitionEx");
            if (exClass.isAssignableFrom(attribute.getClass())) {
              Method getType = attribute.getClass().getMethod("getType", new Class[] { String.class });
              // Defaults are read as name/value pairs, so five entries give two pairs whose names
              // sit at indexes 0 and 2, and a trailing odd entry is ignored.
              syntaxes = new int[defaults.length / 2];
              for (int i = 0; i < syntaxes.length; i++) {
                syntaxes[i] = convertSyntax((Integer) getType.invoke(attribute, new Object[] { defaults[2 * i] }), version);
              }
            }
          } catch (Exception e) {
            Log.warning("[GM.AGENT] ", e);
          }
        } else {
          // Only this extension type can supply pair types here; any other attribute leaves
          // syntaxes null, which is written as -1.
          if (attribute instanceof AttributeDefinitionEx) {
            AttributeDefinitionEx ex = (AttributeDefinitionEx) attribute;
            syntaxes = new int[defaults.length / 2];
            for (int i = 0; i < syntaxes.length; i++) {
              syntaxes[i] = convertSyntax(ex.getType(defaults[2 * i]), version);
            }
          }
        }
      }
      // Because this list is written only for syntax 12, the length of an attribute record depends
      // on its syntax.
      writeInts(syntaxes, out);
    }
    writeDictionary(modifiers, out);
  }

  /**
   * Swaps codes 100 and 12 when version is -3 or lower; for example version -4 maps 12 to 100,
   * while version -2 returns every code unchanged.
   */
  private static int convertSyntax(int syntax, int version) {
    // for versions up to -3 the syntax codes 100 and 12 are swapped
    if (version <= -3) {
      if (syntax == 100) {
        return 12;
      } else if (syntax == 12) {
        return 100;
      }
    }
    return syntax;
  }

  private static void writeArray(OutputStream out, AttributeDefinition[] array, int version) throws IOException {
    if (array == null || array.length == 0) {
      PDataStream.writeInt(-1, out);
    } else {
      PDataStream.writeInt(array.length, out);
      for (int i = 0; i < array.length; i++) {
        writeObject(out, array[i], version);
      }
    }
  }

  /**
   * Unlike writeArray, an empty array writes 0 here and only null writes -1.
   */
  private static void writeStringArray(String[] array, OutputStream out) throws IOException {
    if (array == null) {
      PDataStream.writeInt(-1, out);
    } else {
      PDataStream.writeInt(array.length, out);
      for (int i = 0; i < array.length; i++) {
        PDataStream.writeString(array[i], out);
      }
    }
  }

  /**
   * Keys must be Strings and values must be non-null, since each is cast and written with
   * toString.
   */
  private static void writeDictionary(Dictionary props, OutputStream out) throws IOException {
    if (props == null || props.isEmpty()) {
      PDataStream.writeInt(-1, out);
    } else {
      int size = props.size();
      PDataStream.writeInt(size, out);
      if (size > 0) {
        Enumeration k = props.keys();
        // The loop takes exactly size elements, which assumes the enumeration yields that many
        // keys.
        while (size-- > 0) {
          String key = (String) k.nextElement();
          PDataStream.writeUTF(key, out);
          PDataStream.writeUTF(props.get(key).toString(), out);
        }
      }
    }
  }

  /**
   * Writes the entry count, then the dictionary's own serialized form; non-IO failures are
   * rethrown as IOException carrying only the message.
   */
  private static void writeExternDict(ExternalizableDictionary props, OutputStream out) throws IOException {
    if (props == null || props.isEmpty()) {
      PDataStream.writeInt(-1, out);
    } else {
      PDataStream.writeInt(props.size(), out);
      try {
        props.writeObject(out);
      } catch (IOException ioe) {
        throw ioe;
      } catch (Exception exc) {
        throw new IOException(exc.getMessage());
      }
    }
  }

  /**
   * Null writes -1, and an empty array writes 0 with no elements.
   */
  private static void writeInts(int[] array, OutputStream out) throws IOException {
    if (array != null) {
      PDataStream.writeInt(array.length, out);
      for (int i = 0; i < array.length; i++) {
        PDataStream.writeInt(array[i], out);
      }
    } else {
      PDataStream.writeInt(-1, out);
    }
  }
}
