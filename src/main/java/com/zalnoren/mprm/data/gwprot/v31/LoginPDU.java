/*
 * Streams login data: four strings, optional user data as a flag, an int length and raw bytes, and
 * then the gateway hash int. read consumes fields in exactly the order write produces them.
 */
package com.zalnoren.mprm.data.gwprot.v31;

import com.zalnoren.mprm.util.externalizable.StringStreamer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * Login PDU
 */
public class LoginPDU extends com.zalnoren.mprm.data.gwprot.LoginPDU {
    public String platformProfile;

    /**
     * Gateway hash value
     */
    public int gatewayHash;

    public void write(DataOutputStream out) throws IOException {
        StringStreamer.writeString(out, gatewayId);
        StringStreamer.writeString(out, groupPath);
        StringStreamer.writeString(out, platformProfile);
        StringStreamer.writeString(out, ownerUserName);
        // The flag lets null user data be told apart from an empty array, which is written as true
        // followed by length 0.
        out.writeBoolean(userData != null);
        if (userData != null) {
            out.writeInt(userData.length);
            out.write(userData);
        }
        out.writeInt(gatewayHash);
    }

    public void read(DataInputStream in) throws IOException {
        gatewayId = StringStreamer.readString(in);
        groupPath = StringStreamer.readString(in);
        platformProfile = StringStreamer.readString(in);
        ownerUserName = StringStreamer.readString(in);
        // When the flag is false, userData keeps whatever value it already had.
        if (in.readBoolean()) {
            userData = readBytes(in, in.readInt());
        }
        gatewayHash = in.readInt();
    }

    /**
     * Reads exactly len bytes in chunks of at most 8192, so a large declared length grows the
     * buffer only as data actually arrives. For example, len 20000 takes reads of up to 8192, 8192
     * and 3616 bytes.
     */
    private static byte[] readBytes(DataInputStream in, int len) throws IOException {
        if (len < 0) {
            throw new IOException("Invalid user data length: " + len);
        }
        ByteArrayOutputStream buf = new ByteArrayOutputStream(Math.min(len, 8192));
        byte[] chunk = new byte[Math.min(len, 8192)];
        int remaining = len;
        while (remaining > 0) {
            // read may return fewer bytes than asked, so the loop repeats until the count is met.
            // An early end of stream gives EOFException.
            int n = in.read(chunk, 0, Math.min(remaining, chunk.length));
            if (n < 0) {
                throw new EOFException();
            }
            buf.write(chunk, 0, n);
            remaining -= n;
        }
        return buf.toByteArray();
    }
}
