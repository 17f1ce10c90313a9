package com.zalnoren.mprm.data;

import com.zalnoren.mprm.util.externalizable.DictionaryStreamer;
import com.zalnoren.util.io.Externalizable;
import com.zalnoren.util.io.ExternalizableDictionary;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Implementation of the Dictionary class which uses internal representation of Hashtable.
 * Notes: from Dictionary only the get(), put(), remove(), elements(), keys(), size() and
 * isEmpty() methods are operational.
 */
public class DictionaryInfo extends Dictionary implements Externalizable, Cloneable {

    private Dictionary dictionary;

    public DictionaryInfo() {
        this.dictionary = new Hashtable(5);
    }

    public DictionaryInfo(Dictionary dictionary) {
        this.dictionary = (dictionary != null ? dictionary : new Hashtable(5));
    }

    public void writeObject(OutputStream out) throws IOException {
        DictionaryStreamer.writeDictionary(out, this.dictionary);
    }

    public void readObject(InputStream in) throws IOException {
        this.dictionary = new Hashtable();
        DictionaryStreamer.readDictionary(in, this.dictionary);
    }

    public int size() {
        return dictionary.size();
    }

    public boolean isEmpty() {
        return dictionary.isEmpty();
    }

    public Enumeration keys() {
        return dictionary.keys();
    }

    public Enumeration elements() {
        return dictionary.elements();
    }

    public Object get(Object key) {
        return dictionary.get(key);
    }

    public Object put(Object key, Object value) {
        return dictionary.put(key, value);
    }

    public Object remove(Object key) {
        return dictionary.remove(key);
    }

    public Object clone() {
        final Dictionary cloned;
        if (dictionary instanceof Hashtable) {
            cloned = (Dictionary)((Hashtable)dictionary).clone();
        } else if (dictionary instanceof ExternalizableDictionary) {
            cloned = (Dictionary)((ExternalizableDictionary)dictionary).clone();
        } else {
            synchronized (dictionary) {
                int size = dictionary.size();
                Enumeration keys = dictionary.keys();
                Enumeration values = dictionary.elements();
                cloned = new Hashtable(size + (size >> 2));
                while (size-- > 0) {
                    cloned.put(keys.nextElement(), values.nextElement());
                }
            }
        }
        return new DictionaryInfo(cloned);
    }

    /**
     * Returns the string value of the key or null if it doesn't exists
     * 
     * @param key The key
     * @return the value to which the key is mapped in this dictionary; null if the key is not
     *         mapped to any value.
     */
    public String getString(String key) {
        Object obj = get(key);
        return obj == null ? null : obj.toString();
    }

    public String toString() {
        Enumeration keys;
        Enumeration values;
        synchronized (dictionary) {
            keys = dictionary.keys();
            values = dictionary.elements();
        }
        StringBuffer buffer = new StringBuffer(30 * (size() + 1));
        buffer.append("DictionaryInfo {");
        while (keys.hasMoreElements()) {
            buffer.append('[').append(keys.nextElement()).append('=');
            buffer.append(values.nextElement()).append("], ");
        }
        buffer.append('}');
        return buffer.toString();
    }

}
