/*
 * Holds one gateway command as a numeric code plus a payload whose layout depends on that code.
 * Several fields carry different meanings: pid also holds the update location or console command,
 * propNames holds property names or permissions, intArgument holds sync option bits, a ranking or
 * a start level, and arguments holds bundle locations or a property name and value. write sends
 * the code as one byte followed by the code-specific payload, and read must consume exactly the
 * same layout, so the two switches have to change together.
 */
package com.zalnoren.mprm.data.gwprot;

import com.zalnoren.mprm.commands.Command;
import com.zalnoren.mprm.debug.Log;
import com.zalnoren.mprm.util.commands.CommandUtils;
import com.zalnoren.mprm.util.externalizable.DictionaryStreamer;
import com.zalnoren.mprm.util.externalizable.StringStreamer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Dictionary;

public class CommandPDU {

    public static final String GWPROT_CATEGORY = "gm.gwprot";
    protected int commandCode;
    /**
     * Defaults to true, so a code 5 PDU asks for a start unless setStart(false) is called.
     */
    protected boolean start = true;
    protected String[] arguments;
    protected int intArgument;
    protected String pid; // also holds the update location or the console command
    /**
     * Can hold several configuration dictionaries, but the single-dictionary accessors only use
     * the first element.
     */
    protected Dictionary[] props;
    protected String[] propNames;
    protected Command custom;
    protected String bundleName;
    protected String bundleVendor;
    protected String bundleVersion;

    public CommandPDU() {
    }

    public CommandPDU(int code) {
        this.commandCode = code;
    }

    public int getCommand() {
        return this.commandCode;
    }

    public void setCommand(int code) {
        this.commandCode = code;
    }

    public String[] getLocations() {
        return this.arguments;
    }

    public void setLocations(String[] locations) {
        this.arguments = locations;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public String getPid() {
        return this.pid;
    }

    /**
     * Replaces any multi-config array with a one-element array, so a later getMultiConfigs returns
     * just this dictionary.
     */
    public void setProperties(Dictionary props) {
        this.props = new Dictionary[]{props};
    }

    /**
     * Returns null both when nothing was set and when an empty array was set through
     * setMultiConfigs.
     */
    public Dictionary getProperties() {
        if (this.props != null && this.props.length > 0) {
            return this.props[0];
        }
        return null;
    }

    public void setMultiConfigs(Dictionary[] props) {
        this.props = props;
    }

    public Dictionary[] getMultiConfigs() {
        return this.props;
    }

    public void setPropertyNames(String[] keys) {
        this.propNames = keys;
    }

    public String[] getPropertyNames() {
        return this.propNames;
    }

    /**
     * Shares propNames with the property-name accessors, so setting permissions overwrites
     * property names and the other way round.
     */
    public void setPermissions(String[] permissions) {
        this.propNames = permissions;
    }

    public String[] getPermissions() {
        return this.propNames;
    }

    public void setConsoleCommand(String command) {
        this.pid = command;
    }

    public String getConsoleCommand() {
        return this.pid;
    }

    /**
     * A two-slot array is created only when arguments is null. If arguments was already set, for
     * example by setLocations, that array is reused and must have room for the index written.
     */
    public void setPropertyName(String name) {
        if (this.arguments == null) {
            this.arguments = new String[2];
        }
        this.arguments[0] = name;
    }

    /**
     * Throws NullPointerException unless a setter or a read has filled arguments.
     */
    public String getPropertyName() {
        return this.arguments[0];
    }

    public void setPropertyValue(String value) {
        if (this.arguments == null) {
            this.arguments = new String[2];
        }
        this.arguments[1] = value;
    }

    public String getPropertyValue() {
        return this.arguments[1];
    }

    public void setStart(boolean start) {
        this.start = start;
    }

    public boolean getStart() {
        return this.start;
    }

    public void setUpdateLocation(String src) {
        this.pid = src;
    }

    public String getUpdateLocation() {
        return this.pid;
    }

    public void setCustomCommand(Command custom) {
        this.custom = custom;
    }

    public Command getCustomCommand() {
        return this.custom;
    }

    public void setBundleName(String symbolicName) {
        this.bundleName = symbolicName;
    }

    public String getBundleName() {
        return this.bundleName;
    }

    public void setBundleVendor(String vendor) {
        this.bundleVendor = vendor;
    }

    public String getBundleVendor() {
        return this.bundleVendor;
    }

    public void setBundleVersion(String version) {
        this.bundleVersion = version;
    }

    public String getBundleVersion() {
        return this.bundleVersion;
    }

    /**
     * SyncRequestPDU folds the option bits into intArgument, which also stores the ranking and
     * start level, so only one of these meanings can be held at a time.
     */
    public void setSyncOption(int option, boolean value) {
        this.intArgument = SyncRequestPDU.setSyncOption(this.intArgument, option, value);
    }

    public boolean getSyncOption(int option) {
        return SyncRequestPDU.getSyncOption(this.intArgument, option);
    }

    public void setRanking(int ranking) {
        this.intArgument = ranking;
    }

    public int getRanking() {
        return this.intArgument;
    }

    public void setStartLevel(int startLevel) {
        this.intArgument = startLevel;
    }

    public int getStartLevel() {
        return this.intArgument;
    }

    /**
     * For a code the switch does not list, write sends only the command byte, and read then
     * expects nothing more.
     */
    public void write(DataOutputStream out) throws IOException {
        // Only the low 8 bits of commandCode are sent, so codes must stay within 0..255.
        out.write(this.commandCode);
        switch (this.commandCode) {
            case 5:
                StringStreamer.writeStringArray(out, this.arguments);
                out.writeBoolean(this.start);
                // The count is always written (0 for a null array), and read turns a count of 0
                // into an empty array rather than null.
                if(this.props != null) {
                    out.writeInt(this.props.length);
                    for(int i = 0; i < this.props.length; i++) {
                        DictionaryStreamer.writeDictionary(out, this.props[i]);
                    }
                } else {
                    out.writeInt(0);
                }
                StringStreamer.writeStringArray(out, this.propNames);
                StringStreamer.writeString(out, this.bundleName);
                StringStreamer.writeString(out, this.bundleVendor);
                StringStreamer.writeString(out, this.bundleVersion);
                // Unlike codes 27, 43, 44 and 45, code 5 sends intArgument as a single byte, so
                // only its low 8 bits arrive; for example, 300 is read back as 44.
                out.write(this.intArgument);
                break;
            case 7:
            case 8:
            case 9:
                StringStreamer.writeStringArray(out, this.arguments);
                break;
            case 10:
                StringStreamer.writeStringArray(out, this.arguments);
                StringStreamer.writeString(out, this.pid);
                out.write(this.intArgument);
                break;
            case 11:
            case 13:
                StringStreamer.writeStringArray(out, this.arguments);
                // pid goes through writeUTF for codes 11, 12 and 13, so it must not be null there,
                // whereas codes 10 and 17 use StringStreamer.
                out.writeUTF(this.pid);
                // Only the first dictionary is sent, so any further entries set through
                // setMultiConfigs do not travel for these codes.
                DictionaryStreamer.writeDictionary(out, getProperties());
                break;
            case 12:
                StringStreamer.writeStringArray(out, this.arguments);
                out.writeUTF(this.pid);
                StringStreamer.writeStringArray(out, this.propNames);
                break;
            case 14:
            case 15:
            case 50:
                StringStreamer.writeStringArray(out, this.arguments);
                StringStreamer.writeStringArray(out, this.propNames);
                break;
            case 16:
                StringStreamer.writeStringArray(out, this.arguments);
                break;
            case 17:
                StringStreamer.writeString(out, this.pid);
                break;
            case 26:
                // Code 26 sends just the first argument, and read rebuilds a one-element array
                // from it.
                StringStreamer.writeString(out, this.arguments[0]);
                break;
            case 27:
                out.writeInt(this.intArgument);
                break;
            case 34:
                try {
                    // Any failure while encoding the custom command is logged under
                    // GWPROT_CATEGORY and rethrown as an IOException that carries only the
                    // exception's toString text.
                    CommandUtils.writeCommand(out, this.custom);
                } catch (Exception e) {
                    Log.error(GWPROT_CATEGORY, e);
                    throw new IOException(e.toString());
                }
                break;
            case 43:
            case 44:
              out.writeInt(this.intArgument);
              break;
            case 45:
              StringStreamer.writeStringArray(out, arguments);
              out.writeInt(intArgument);
              break;
        }
    }

    public void read(DataInputStream in) throws IOException {
        // read() returns -1 at end of stream, and that value matches no case, so nothing further
        // is read.
        this.commandCode = in.read();
        switch (this.commandCode) {
            case 5:
                this.arguments = StringStreamer.readStringArray(in);
                this.start = in.readBoolean();
                // The count read here sizes the array directly, and each dictionary is rebuilt as
                // the class given by ReflectUtils.extOrCmDictClass().
                this.props = new Dictionary[in.readInt()];
                for(int i = 0; i < this.props.length; i++) {
                    this.props[i] = DictionaryStreamer.readDictionary(in,
                        ReflectUtils.extOrCmDictClass());
                }
                this.propNames = StringStreamer.readStringArray(in);
                this.bundleName = StringStreamer.readString(in);
                this.bundleVendor = StringStreamer.readString(in);
                this.bundleVersion = StringStreamer.readString(in);
                this.intArgument = in.read();
                break;
            case 7:
            case 8:
            case 9:
                this.arguments = StringStreamer.readStringArray(in);
                break;
            case 10:
                this.arguments = StringStreamer.readStringArray(in);
                this.pid = StringStreamer.readString(in);
                this.intArgument = in.read();
                break;
            case 11:
            case 13:
                this.arguments = StringStreamer.readStringArray(in);
                this.pid = in.readUTF();
                // setProperties wraps the single received dictionary, so both getProperties and
                // getMultiConfigs see it.
                setProperties(DictionaryStreamer.readDictionary(in,
                    ReflectUtils.extOrCmDictClass()));
                break;
            case 12:
                this.arguments = StringStreamer.readStringArray(in);
                this.pid = in.readUTF();
                this.propNames = StringStreamer.readStringArray(in);
                break;
            case 14:
            case 15:
            case 50:
                this.arguments = StringStreamer.readStringArray(in);
                this.propNames = StringStreamer.readStringArray(in);
                break;
            case 16:
                this.arguments = StringStreamer.readStringArray(in);
                break;
            case 17:
                this.pid = StringStreamer.readString(in);
                break;
            case 26:
                // Wraps the single string so that getLocations and getPropertyName work after a
                // code 26 read.
                this.arguments = new String[]{StringStreamer.readString(in)};
                break;
            case 27:
                this.intArgument = in.readInt();
                break;
            case 34:
                try {
                    this.custom = CommandUtils.readCommand(in);
                } catch (Exception e) {
                    Log.error(GWPROT_CATEGORY, e);
                    throw new IOException(e.toString());
                }
                break;
            case 43:
            case 44:
              this.intArgument = in.readInt();
              break;
            case 45:
              this.arguments = StringStreamer.readStringArray(in);
              this.intArgument = in.readInt();
              break;

        }
    }

}
