/*
 * Reads the service information of one bundle: its location string, a count, then that many
 * dictionaries collected into the services array.
 */
package com.zalnoren.mprm.data.gwprot.v31;

import com.zalnoren.mprm.util.externalizable.DictionaryStreamer;
import com.zalnoren.mprm.util.externalizable.StringStreamer;
import com.zalnoren.util.io.ExternalizableDictionary;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Service information of a bundle
 */
public class ServicesInfo extends com.zalnoren.mprm.data.gwprot.ServicesInfo {

    public void read(DataInputStream in) throws IOException {
        bundleLocation = StringStreamer.readString(in);
        int len = in.readInt();
        // A zero count yields an empty array rather than null.
        if (len < 0) {
            throw new IOException("Invalid services count: " + len);
        }
        // Growing the Vector per dictionary means a huge bogus count fails at end of stream
        // instead of allocating upfront.
        Vector temp = new Vector();
        for (int i = 0; i < len; i++) {
            temp.addElement(DictionaryStreamer.readDictionary(in));
        }
        services = new ExternalizableDictionary[temp.size()];
        temp.copyInto(services);
    }
}
