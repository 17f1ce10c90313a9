/*
 * Holds a bit mask of data kinds to synchronize, with static helpers to test or change one flag,
 * and stores the mask as a single 4-byte big-endian int on a stream.
 */
package com.zalnoren.mprm.data.gwprot;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class SyncRequestPDU {
    //class constants
    public static final int SYS_PROPS_FLAG = 1;
    /**
     * Each flag is a distinct power of two, so flags combine with OR; SYS_PROPS_FLAG |
     * SERVICES_FLAG gives 9.
     */
    public static final int PERMISSIONS_FLAG = 2;
    public static final int CONFIGURATIONS_FLAG = 4;
    public static final int SERVICES_FLAG = 8;
    public static final int CAPABILITIES_FLAG = 16;
    public static final int BUNDLES_FLAG = 32;

    //class fields
    private int syncOptions;

    //constructor
    public SyncRequestPDU() {
    }

    public SyncRequestPDU(int syncOptions) {
        this.syncOptions = syncOptions;
    }

    //interface
    public void setSyncOptions(int bitMask) {
        this.syncOptions = bitMask;
    }

    public static boolean getSyncOption(int bitMask, int flag) {
        return (bitMask & flag) != 0;
    }

    /**
     * Returns a new mask and leaves any stored one alone; setSyncOption(9, 8, false) gives 1.
     */
    public static int setSyncOption(int bitMask, int flag, boolean value) {
        if (value) bitMask |= flag;
        else bitMask &= ~flag;

        return bitMask;
    }

    public void write(DataOutputStream out) throws IOException {
        out.writeInt(syncOptions);
    }

    /**
     * Reads exactly the four bytes that write produces.
     */
    public void read(DataInputStream in) throws IOException {
        syncOptions = in.readInt();
    }

}
