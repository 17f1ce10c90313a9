/*
 * Reports a configuration change for a bundle location, pid and factory pid, with an optional
 * dictionary of properties. The three strings are streamed with StringStreamer, then a boolean
 * says whether a dictionary follows, and read mirrors this order.
 */
package com.zalnoren.mprm.data.gwprot;

import com.zalnoren.mprm.util.externalizable.DictionaryStreamer;
import com.zalnoren.mprm.util.externalizable.StringStreamer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Dictionary;

public class ConfigChangedPDU {

    protected String location;
    protected String pid;
    protected String factoryPid;
    protected Dictionary properties;

    public String getLocation() {
        return this.location;
    }

    public void setLocation(String bundleLocation) {
        this.location = bundleLocation;
    }

    public String getPid() {
        return this.pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public String getFactoryPid() {
        return this.factoryPid;
    }

    public void setFactoryPid(String factoryPid) {
        this.factoryPid = factoryPid;
    }
    
    public Dictionary getProperties() {
        return this.properties;
    }

    public void setProperties(Dictionary properties) {
        this.properties = properties;
    }

    public void write(DataOutputStream out) throws IOException {
        StringStreamer.writeString(out, this.location);
        StringStreamer.writeString(out, this.pid);
        StringStreamer.writeString(out, this.factoryPid);
        // The presence flag lets a null dictionary travel without encoding it.
        if(this.properties != null) {
            out.writeBoolean(true);
            DictionaryStreamer.writeDictionary(out, this.properties);
        } else {
            out.writeBoolean(false);
        }
    }

    public void read(DataInputStream in) throws IOException {
        this.location = StringStreamer.readString(in);
        this.pid = StringStreamer.readString(in);
        this.factoryPid = StringStreamer.readString(in);
        // When the flag is false, properties is left as it was, which is null on a fresh instance.
        // A dictionary that is present is rebuilt as the class given by
        // ReflectUtils.extOrCmDictClass().
        if(in.readBoolean()) {
            this.properties = DictionaryStreamer.readDictionary(in,
                ReflectUtils.extOrCmDictClass());
        }
    }

}
