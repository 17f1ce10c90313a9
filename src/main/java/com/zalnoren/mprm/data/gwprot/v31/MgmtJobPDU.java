package com.zalnoren.mprm.data.gwprot.v31;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Represents the management job data structure.
 */
public class MgmtJobPDU extends com.zalnoren.mprm.data.gwprot.MgmtJobPDU {

    /**
     * Instantiates an empty object.    
     */
    public MgmtJobPDU() {
        super();
    }
    
    /**
     * Instantiates a job object with specific uid.    
     * @param uid uid for the job.
     */
    public MgmtJobPDU(String uid) {
        super(uid);
    }
    
    /* The job uid and the command ids are written as one ';'-separated string */
    public void write(DataOutputStream out) throws IOException {
        // A null jobUID is sent as "". For example, uid "j1" with command ids c1 and c2 is sent as
        // "j1;c1;c2".
        String id = jobUID != null ? jobUID : "";
        if (commandIds != null)
            for (int i = 0; i < commandIds.size(); i++)
                id = new StringBuffer().append(id).append(";").append(commandIds.elementAt(i)).toString();
        out.writeUTF(id);
        out.writeInt(commands.size());
        for (int i = 0; i < commands.size(); i++)
            ((CommandPDU) commands.elementAt(i)).write(out);
    }

    public void read(DataInputStream in) throws IOException {
        // The whole string, including any ';' parts, is stored in jobUID.
        jobUID = in.readUTF();
        commands = new Vector();
        // A negative or zero count skips the loop and leaves commands empty.
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            CommandPDU command = new CommandPDU();
            command.read(in);
            commands.addElement(command);
        }
    }
}
