/*
 * Serializes a job response as three strings. write sends the job uid and the error and warning
 * messages. read treats the first string as a ';'-separated id, splitting it into the uid and
 * command ids before reading both message strings.
 */
package com.zalnoren.mprm.data.gwprot.v31;

import com.zalnoren.mprm.util.externalizable.StringStreamer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

public class JobResponsePDU extends com.zalnoren.mprm.data.gwprot.JobResponsePDU {

    public void write(DataOutputStream out) throws IOException {
        StringStreamer.writeString(out, jobUID);
        StringStreamer.writeString(out, errorMessages);
        StringStreamer.writeString(out, warningMessages);
    }

    /* The id is the job uid followed by optional ';'-separated command ids */
    public void read(DataInputStream in) throws IOException {
        // For example, "job7;c1;c2" yields jobUID "job7" and commandIds {"c1", "c2"}.
        String id = StringStreamer.readString(in);
        if (id != null) {
            StringTokenizer tokenizer = new StringTokenizer(id, ";");
            // StringTokenizer skips empty tokens, so a null id or one made only of ';' leaves
            // jobUID and commandIds untouched.
            if (tokenizer.hasMoreTokens()) {
                jobUID = tokenizer.nextToken();
                Vector temp = new Vector();
                while (tokenizer.hasMoreTokens()) {
                    temp.addElement(tokenizer.nextToken());
                }
                // A bare uid with no ';' leaves commandIds at its previous value.
                if (temp.size() > 0) {
                    commandIds = new String[temp.size()];
                    temp.copyInto(commandIds);
                }
            }
        }
        errorMessages = StringStreamer.readString(in);
        warningMessages = StringStreamer.readString(in);
    }
    
    private String append(String messages, String el) {
        return new StringBuffer().append(messages).append("\n").append(el).toString();
    }

}
