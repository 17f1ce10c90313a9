/*
 * Carries one bundle's synchronization snapshot (location, id, version, state, start level,
 * persistent-start flag, service and permission hashes, and per-configuration hashes) and moves it
 * over a data stream. write and read handle the fields in the same order, so a new field must go
 * at the same position in both.
 */
package com.zalnoren.mprm.data.gwprot;

import com.zalnoren.mprm.util.externalizable.StringStreamer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class BundleSyncInfo {

    public String location;
    public long bundleID;
    public String version;
    public int state;
    public int startLevel;
    public boolean persistentlyStarted;
    public int serviceHash;
    public int permissionsHash;
    public ConfigSyncInfo[] configSyncInfo;

    /**
     * location goes through writeUTF, so it must not be null, while version goes through
     * StringStreamer.
     */
    void write(DataOutputStream out) throws IOException {
        out.writeUTF(this.location);
        out.writeLong(this.bundleID);
        StringStreamer.writeString(out, this.version);
        // Only the low 8 bits of state are written and read() returns them as 0..255, so only
        // states in that range round-trip.
        out.write(this.state);
        out.writeInt(this.startLevel);
        out.writeBoolean(this.persistentlyStarted);
        out.writeInt(this.serviceHash);
        out.writeInt(this.permissionsHash);
        // A null configSyncInfo array is sent as count 0, and read turns that into an empty array
        // rather than null. Every entry that is present must be non-null.
        out.writeInt(this.configSyncInfo != null ? this.configSyncInfo.length : 0);
        if (this.configSyncInfo != null) {
            for (int i = 0; i < this.configSyncInfo.length; i++) {
                this.configSyncInfo[i].write(out);
            }
        }
    }

    void read(DataInputStream in) throws IOException {
        this.location = in.readUTF();
        this.bundleID = in.readLong();
        this.version = StringStreamer.readString(in);
        this.state = in.read();
        this.startLevel = in.readInt();
        this.persistentlyStarted = in.readBoolean();
        this.serviceHash = in.readInt();
        this.permissionsHash = in.readInt();
        int length = in.readInt();
        this.configSyncInfo = new ConfigSyncInfo[length];
        for (int i = 0; i < this.configSyncInfo.length; i++) {
            this.configSyncInfo[i] = new ConfigSyncInfo();
            this.configSyncInfo[i].read(in);
        }
    }

}
