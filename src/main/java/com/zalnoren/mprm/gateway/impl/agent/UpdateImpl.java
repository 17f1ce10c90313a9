package com.zalnoren.mprm.gateway.impl.agent;

import com.zalnoren.mprm.data.gwprot.MgmtJobPDU;
import com.zalnoren.mprm.gateway.update.Update;
import com.zalnoren.util.io.Externalizable;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Implementation of the Update interface.
 */
public class UpdateImpl implements Update, Externalizable {

	/**
	 * Null for instances created with the no-argument constructor.
	 */
	private ManagementAgent agent;

	protected MgmtJobPDU job;

	/**
	 * Serialized form of job, built on first getData() and then reused.
	 */
	private byte[] data;

	public UpdateImpl() {
		this.job = new MgmtJobPDU();
	}

	/**
	 * Creates Update instance
	 * 
	 * @param agent management agent
	 * @param job actual mgmt job pdu
	 */
	public UpdateImpl(ManagementAgent agent, MgmtJobPDU job) {
		this.agent = agent;
		this.job = job;
	}

	/**
	 * Returns the unique update identifier.
	 * 
	 * @return the unique update identifier.
	 * 
	 */
	public String getId() {
		return job.getJobUID();
	}

	/**
	 * Returns the name of the update.
	 * 
	 * @return the name of the update.
	 * 
	 */
	public String getName() {
		return job.getName();
	}

	/**
	 * Returns the description of the update.
	 * 
	 * @return the description of the update.
	 * 
	 */
	public String getDescription() {
		return job.getDescription();
	}

	/**
	 * Returns the data of the update.
	 * 
	 * @return the data of the update.
	 * 
	 */
	public byte[] getData() {
		// If writing fails, data stays null and the error is logged, so the next call tries again.
		if (data == null) {
			ByteArrayOutputStream dataOut = new ByteArrayOutputStream();
			try {
				writeObject(dataOut);
				dataOut.flush();
				data = dataOut.toByteArray();
			} catch (Exception e) {
				agent.error("[GM.AGENT] ", e);
			} finally {
				try {
					dataOut.close();
				} catch (IOException e) {
					agent.error("[GM.AGENT] ", e);
				}
			}
		}
		return data;
	}

	public String toString() {
		return "Update[id: " + getId() + "; name: " + getName() + "; description: "
				+ getDescription() + "]";
	}

	// hook for Externalizable support
	// writes the update to the output stream
	public void writeObject(OutputStream out) throws Exception {
		if (job != null) {
			// A DataOutputStream is used as given, and any other stream is wrapped. Nothing is
			// written when job is null.
			job.write(out instanceof DataOutputStream ? (DataOutputStream) out : new DataOutputStream(out));
		}
	}

	// hook for Externalizable support
	// reads the update from the input stream
	public void readObject(InputStream in) throws Exception {
		// Must read exactly what writeObject wrote through job.write.
		job.read(in instanceof DataInputStream ? (DataInputStream) in : new DataInputStream(in));
	}
}
