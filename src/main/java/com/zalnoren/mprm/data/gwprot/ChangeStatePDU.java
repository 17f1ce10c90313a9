/*
 * Asks for a bundle, identified by its location, to move to a new state with a given start level
 * and persistent-start flag, plus a hash of its services. write and read stream the five fields in
 * the same order.
 */
package com.zalnoren.mprm.data.gwprot;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ChangeStatePDU {

    protected int newState;
    private int startLevel;
    private boolean persistentlyStarted;
    protected String location;
    protected int servicesHash;

    public ChangeStatePDU() {
    }

    /**
     * servicesHash is not set here. It stays 0 unless setServicesHash is called before write.
     */
    public ChangeStatePDU(int newState, int startLevel, boolean persistentlyStarted,
                          String location) {
        this.newState = newState;
        this.location = location;
        this.startLevel = startLevel;
        this.persistentlyStarted = persistentlyStarted;
    }

    public int getNewState() {
        return this.newState;
    }

    public int getStartLevel() {
        return this.startLevel;
    }

    public boolean isPersistentlyStarted() {
        return this.persistentlyStarted;
    }

    public String getBundleLocation() {
        return this.location;
    }

    public void setServicesHash(int hash) {
        this.servicesHash = hash;
    }

    public int getServicesHash() {
        return this.servicesHash;
    }

    public void write(DataOutputStream out) throws IOException {
        // newState is written as one byte and read back with read(), so only values 0..255
        // round-trip. location must be non-null because writeUTF rejects null.
        out.write(this.newState);
        out.writeInt(this.startLevel);
        out.writeBoolean(this.persistentlyStarted);
        out.writeUTF(this.location);
        out.writeInt(this.servicesHash);
    }

    public void read(DataInputStream in) throws IOException {
        this.newState = in.read();
        this.startLevel = in.readInt();
        this.persistentlyStarted = in.readBoolean();
        this.location = in.readUTF();
        this.servicesHash = in.readInt();
    }

}
