/*
 * Carries descriptive text about a framework, its JVM, operating system and processor, plus a
 * persistence flag and a property dictionary, to and from a data stream. write and read must
 * handle the fields in the same order: nine strings, the boolean, then the dictionary. Each string
 * carries a presence marker, so null fields survive the round trip. calculateHash combines only
 * the strings and the flag into one int.
 */
package com.zalnoren.mprm.data.gwprot.v31;

import com.zalnoren.mprm.util.checksum.DictionaryHash;
import com.zalnoren.mprm.util.externalizable.DictionaryStreamer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Dictionary;

/**
 * Framework information
 */
public class FrameworkInfo {

    /**
     * Framework display name
     */
    public String displayName;

    /**
     * Framework version
     */
    public String frameworkVersion;

    /**
     * Framework vendor
     */
    public String frameworkVendor;

    /**
     * Framework language
     */
    public String frameworkLanguage;

    /**
     * JVM vendor
     */
    public String jvmVendor;

    /**
     * JVM version
     */
    public String jvmVersion;

    /**
     * OS version
     */
    public String osVersion;

    /**
     * OS name
     */
    public String osName;

    /**
     * Processor info
     */
    public String processor;

    /**
     * Persistence enabled
     */
    public boolean persistent;

    /**
     * Registry properties
     */
    public Dictionary regProps;

    /**
     * Returns a hash value computed from the framework, JVM, OS and processor
     * strings and the persistence flag. The registry properties are not included.
     * 
     * @return hash value
     */
    public int calculateHash() {
        // The result is a plain sum, so int overflow wraps silently, and swapping the values of
        // two string fields gives the same hash.
        int hash = 0;
        hash = hash += DictionaryHash.stringHash(displayName);
        hash = hash += DictionaryHash.stringHash(frameworkVersion);
        hash = hash += DictionaryHash.stringHash(frameworkVendor);
        hash = hash += DictionaryHash.stringHash(frameworkLanguage);
        hash = hash += DictionaryHash.stringHash(jvmVendor);
        hash = hash += DictionaryHash.stringHash(jvmVersion);
        hash = hash += DictionaryHash.stringHash(osVersion);
        hash = hash += DictionaryHash.stringHash(osName);
        hash = hash += DictionaryHash.stringHash(processor);
        // With all strings equal, a persistent and a non-persistent instance differ by exactly
        // 1024.
        hash = hash += (persistent ? 1024 : 0);
        return hash;
    }

    /**
     * The field order here must stay identical to read; moving or adding a field in one method
     * without the other misaligns every later value.
     */
    public void write(DataOutputStream out) throws IOException {
        writeString(out, displayName);
        writeString(out, frameworkVersion);
        writeString(out, frameworkVendor);
        writeString(out, frameworkLanguage);
        writeString(out, jvmVendor);
        writeString(out, jvmVersion);
        writeString(out, osVersion);
        writeString(out, osName);
        writeString(out, processor);
        out.writeBoolean(persistent);
    	// The dictionary goes last, after the flag, so read can only reach it after consuming all
    	// nine strings and the boolean.
    	DictionaryStreamer.writeDictionary(out, regProps);
    }

    public void read(DataInputStream in) throws IOException {
        displayName = readString(in);
        frameworkVersion = readString(in);
        frameworkVendor = readString(in);
        frameworkLanguage = readString(in);
        jvmVendor = readString(in);
        jvmVersion = readString(in);
        osVersion = readString(in);
        osName = readString(in);
        processor = readString(in);
        persistent = in.readBoolean();
        regProps = DictionaryStreamer.readDictionary(in);
    }

    /**
     * A null string becomes a lone false byte; otherwise true is followed by modified UTF-8, and
     * writeUTF throws if the encoded form exceeds 65535 bytes.
     */
    private void writeString(DataOutputStream out, String string)
	throws IOException {
	    if (string != null) {
	        out.writeBoolean(true);
	        out.writeUTF(string);
	    } else {
	        out.writeBoolean(false);
	    }
	}

    private String readString(DataInputStream in) throws IOException {
        // This mirrors writeString: null comes back as null and an empty string comes back empty,
        // since the flag, not the content, marks absence.
        return in.readBoolean() ? in.readUTF() : null;
	}
}
