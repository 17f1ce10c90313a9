/*
 * Carries a command's result, with its command type and a mode, back across the link. writeObject
 * sends an Externalizable result as its class name plus its serialized bytes, and any other value
 * through ObjectStreamer. readObject keeps an extern result as raw bytes and a class name, and
 * deserializeResult rebuilds the object later with a chosen class loader.
 */
package com.zalnoren.mprm.data.gwprot;

import com.zalnoren.mprm.util.externalizable.ObjectStreamer;
import com.zalnoren.util.io.Externalizable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * CommandResult is an object for sending Command execution result from Client side to Server side.
 * The primitives are stored in actual format in order to optimize transmission. The extern classes
 * are stored as byte array using their readObject/writeObject methods
 */
public class CommandResult implements Externalizable {

    private byte[] resultData;
    private String className;
    private String commandType;
    private Object result;
    /**
     * The setters use 1 for success, 2 for warning and 3 for error. The no-argument constructor
     * leaves the mode at 0 until readObject or a setter fills it.
     */
    private int mode;

    public CommandResult() {
    }

    public CommandResult(String commandType, Object result) {
        this(commandType, result, 1);
    }

    public CommandResult(String commandType, Object result, int mode) {
        this.commandType = commandType;
        this.result = result;
        this.mode = mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setSuccess() {
        this.mode = 1;
    }

    public void setWarning() {
        this.mode = 2;
    }

    public void setError() {
        this.mode = 3;
    }

    public int getMode() {
        return this.mode;
    }

    /**
     * True only after readObject has received an extern result, since nothing else sets className.
     * A locally built result holding an Externalizable value reports false.
     */
    public boolean isExtern() {
        return (this.className != null);
    }

    public Object getPrimitiveResult() {
        return this.result;
    }

    public String getCommandType() {
        return this.commandType;
    }

    public String getResultClassName() {
        return this.className;
    }

    public byte[] getResultData() {
        return this.resultData;
    }

    /**
     * The class is loaded through the given loader first, and through Class.forName if that fails
     * or no loader is given. It needs a public no-argument constructor, and the new object is then
     * filled from the stored bytes.
     */
    public Object deserializeResult(ClassLoader loader) throws Exception {
        if(!isExtern()) {
            return getPrimitiveResult();
        }
        Class resClass = null;
        if(loader != null) {
            try {
                resClass = loader.loadClass(this.className);
            } catch (Exception e) {
                // fall back to Class.forName below
            }
        }
        if(resClass == null) {
            resClass = Class.forName(this.className);
        }
        Externalizable res = (Externalizable)resClass.newInstance();
        res.readObject(new ByteArrayInputStream(this.resultData));
        return res;
    }

    public void readObject(InputStream is) throws IOException {
        DataInputStream in = (is instanceof DataInputStream ? (DataInputStream)is
            : new DataInputStream(is));
        this.commandType = in.readUTF();
        this.mode = in.readInt();
        if(in.readBoolean()) {
            this.className = in.readUTF();
            this.resultData = new byte[in.readInt()];
            in.readFully(this.resultData);
        } else {
            this.result = ObjectStreamer.readValue(in);
        }
    }

    public void writeObject(OutputStream os) throws IOException {
        DataOutputStream out = (os instanceof DataOutputStream ? (DataOutputStream)os
            : new DataOutputStream(os));
        out.writeUTF(this.commandType);
        out.writeInt(this.mode);
        // Bytes already held from an earlier readObject are resent unchanged, so a received extern
        // result can be forwarded without being rebuilt.
        if(this.resultData != null) {
            // The flag is a single byte written with write(); readObject reads it with
            // readBoolean, which treats any nonzero byte as true.
            out.write(1);
            out.writeUTF(this.className);
            out.writeInt(this.resultData.length);
            out.write(this.resultData);
        } else if((this.result != null) && (this.result instanceof Externalizable)) {
            out.write(1); // extern result
            out.writeUTF(this.result.getClass().getName());
            ByteArrayOutputStream bOut = new ByteArrayOutputStream();
            try {
                ((Externalizable)this.result).writeObject(bOut);
            } catch (Exception e) {
                throw new IOException(e.getMessage());
            }
            byte[] b = bOut.toByteArray();
            out.writeInt(b.length);
            out.write(b);
        } else {
            out.write(0); // primitive result
            ObjectStreamer.writeValue(out, this.result);
        }
    }

}
