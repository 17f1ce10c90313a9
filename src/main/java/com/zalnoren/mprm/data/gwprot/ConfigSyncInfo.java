/*
 * Pairs a configuration pid with a hash and streams both in the same order. pid must be non-null
 * because writeUTF rejects null.
 */
package com.zalnoren.mprm.data.gwprot;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ConfigSyncInfo {

    public String pid;
    public int hash;

    public void write(DataOutputStream out) throws IOException {
        out.writeUTF(this.pid);
        out.writeInt(this.hash);
    }

    public void read(DataInputStream in) throws IOException {
        this.pid = in.readUTF();
        this.hash = in.readInt();
    }

}
