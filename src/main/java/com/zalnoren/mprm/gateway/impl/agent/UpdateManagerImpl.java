/*
 * Keeps management jobs that wait for a local confirm or cancel decision in the DB service, under
 * Commands keyed by job UID, and posts each new one to EventAdmin. A decision made while the agent
 * reports status.connected runs the job through the agent, or sends a job response carrying a
 * cancel error. Any other status stores the decision under Pending and registers a timer whose
 * timer() call replays every pending entry. The constructor opens both trackers before registering
 * and replaying, because getDB and savePendingUpdate read them.
 */
package com.zalnoren.mprm.gateway.impl.agent;

import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mprm.data.gwprot.JobResponsePDU;
import com.zalnoren.mprm.data.gwprot.MgmtJobPDU;
import com.zalnoren.mprm.data.gwprot.PDU;
import com.zalnoren.mprm.gateway.update.Update;
import com.zalnoren.mprm.gateway.update.UpdateManager;
import com.zalnoren.mprm.net.message.Message;
import com.zalnoren.mprm.net.message.Packet;
import com.zalnoren.util.io.Externalizable;
import com.zalnoren.util.timer.TimerListener;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Vector;

import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Implementation of the UpdateManager interface.
 */
public class UpdateManagerImpl implements UpdateManagerExt, TimerListener {
	private ServiceRegistration reg;

	private ManagementAgent agent;

	private ServiceTracker dbTracker, eventAdminTracker;

	// DB path constants
	private static final String COMMANDS = "Commands";

	private static final String PENDING = "Pending";

	// action constants
	private static final int CONFIRM = 1;

	private static final int CANCEL = 2;

	/**
	 * One queued decision, stored as a single action byte followed by the job bytes that
	 * UpdateImpl writes. readObject reads them in the same order, so the two methods must change
	 * together. out.write keeps only the low 8 bits, which is enough for CONFIRM and CANCEL.
	 */
	private class PendingUpdate implements Externalizable {
		private UpdateImpl update;
		private int action;

		private PendingUpdate() {
		}

		private PendingUpdate(UpdateImpl update, int action) {
			this.update = update;
			this.action = action;
		}

		public void writeObject(OutputStream out) throws Exception {
			out.write(action);
			update.writeObject(out);
		}

		public void readObject(InputStream in) throws Exception {
			action = in.read();
			update = new UpdateImpl();
			update.readObject(in);
		}
	}

	/**
	 * Creates UpdateManager instance
	 * 
	 * @param agent Management agent
	 */
	public UpdateManagerImpl(ManagementAgent agent) {
		this.agent = agent;
		this.dbTracker = new ServiceTracker(agent.bc, DB.class.getName(), null);
		dbTracker.open();
		eventAdminTracker = new ServiceTracker(agent.bc, EventAdmin.class.getName(), null);
		eventAdminTracker.open();
		reg = agent.bc.registerService(UpdateManager.class.getName(), this, null);
		// Replays decisions left under Pending by an earlier run. If the DB service is not tracked
		// yet, getDB throws and processPendingUpdates only logs it.
		processPendingUpdates();
	}

	/**
	 * Unregister management service
	 */
	public void close() {
		if (reg != null) {
			reg.unregister();
			reg = null;
		}
		if (dbTracker != null) {
			dbTracker.close();
			dbTracker = null;
		}
		if (eventAdminTracker != null) {
			eventAdminTracker.close();
			eventAdminTracker = null;
		}
	}

	/**
	 * @see UpdateManagerExt#savePendingUpdate(MgmtJobPDU)
	 */
	public void savePendingUpdate(MgmtJobPDU job) throws Exception {
		UpdateImpl update = new UpdateImpl(agent, job);
		agent.debug("[GM.AGENT] ", "Save " + update);
		// post update to the event service
		EventAdmin eventAdmin = (EventAdmin) eventAdminTracker.getService();
		// Without EventAdmin the update is still saved. With it, sendEvent delivers synchronously,
		// so handlers see the update before it is in the DB.
		if (eventAdmin == null) {
			agent.debug("[GM.AGENT] ", "EventAdmin is not available");
		} else {
			HashMap props = new HashMap();
			props.put("pending.update", update);
			agent.debug("[GM.AGENT] ", "Pending update ");
			eventAdmin.sendEvent(new Event("com/zalnoren/mprm/gateway/update/PENDING_UPDATE", props));
		}
		// Save update in DB
		getDB().setValue(new String[] {COMMANDS, job.getJobUID()}, update, (byte) 20);
	}

	/**
	 * @see UpdateManager#getPendingUpdates()
	 */
	public String[] getPendingUpdates() throws Exception {
		return getDB().list(new String[] {COMMANDS}, (byte) 2);
	}

	/**
	 * @see UpdateManager#getUpdate(String)
	 */
	public Update getUpdate(String id) throws Exception {
		// The no-argument constructor leaves agent unset and gives an empty job for the DB to fill
		// through readObject. A DB IllegalArgumentException is reported as an invalid id.
		UpdateImpl uc = new UpdateImpl();
		try {
			getDB().getValue(new String[] {COMMANDS, id}, uc);
		} catch (IllegalArgumentException e) {
			throw new Exception("Invalid update id: " + id);
		}
		return uc;
	}

	/**
	 * @see UpdateManager#confirmUpdate(String)
	 */
	public void confirmUpdate(String id) throws Exception {
		processUpdate(id, CONFIRM);
	}

	/**
	 * @see UpdateManager#cancelUpdate(String)
	 */
	public void cancelUpdate(String id) throws Exception {
		processUpdate(id, CANCEL);
	}

	/**
	 * Expects the bytes UpdateImpl.getData produces, which are a written MgmtJobPDU, and saves the
	 * job again, so a new pending-update event is also posted.
	 */
	public void restoreUpdate(byte[] data) throws Exception {
		MgmtJobPDU job = new MgmtJobPDU();
		DataInputStream dataIn = new DataInputStream(new ByteArrayInputStream(data));
		job.read(dataIn);
		dataIn.close();
		savePendingUpdate(job);
	}

	// periodically check if device is connected
	public void timer(int id) {
		// The id is ignored: each firing replays all pending entries, not just the one whose
		// action it carries.
		processPendingUpdates();
	}

	private void processUpdate(String id, int action) throws Exception {
		processUpdate((UpdateImpl) getUpdate(id), action);
	}

	private void processUpdate(UpdateImpl update, int action) throws Exception {
		agent.debug("[GM.AGENT] ", (action == CONFIRM ? "Confirm" : "Cancel") + update);
		// check current agent status
		String status = agent.getCurrentOnlineStatus();
		if ("status.connected".equals(status)) {
			agent.debug("[GM.AGENT] ", "Device is connected. Process update");
			// if connected, process update
			// clear option flag 8 of the job
			int options = update.job.getOptions();
			// Clearing bit 8 turns options 13 (binary 1101) into 5 (0101) and leaves the other
			// bits unchanged. It happens before either action, so the job that is processed or
			// answered no longer has the flag set.
			options &= ~8;
			update.job.setOptions(options);
			switch (action) {
				case CONFIRM:
					// processJob appends its replies to this packet, which is sent only after
					// processJob returns, so an exception from it sends nothing.
					Packet responsePacket = agent.getConnection().createPacket();
					// "process" this job
					agent.processJob(update.job, responsePacket);
					agent.getConnection().send(responsePacket);
					break;
				case CANCEL:
					// send JOB_RESPONSE
					JobResponsePDU jobResponse = new JobResponsePDU(update.job.getJobUID());
					// Command ids are copied only when present, so a job without them still gets a
					// response carrying the user-cancel error.
					Vector commandIds = update.job.getCommandIds();
					if (commandIds != null && commandIds.size() > 0)
						jobResponse.setCommandIds((String[]) commandIds
								.toArray(new String[commandIds.size()]));
					jobResponse.addErrorMessage("User cancelled the operation!");
					responsePacket = agent.getConnection().createPacket();
					Message message = responsePacket.beginMessage(PDU.JOB_RESPONSE_PDU);
					jobResponse.write(message.getOutput());
					agent.getConnection().send(responsePacket);
					break;
			}
		} else {
			// Only status.disconnected triggers a connect attempt. For every non-connected status
			// the decision is stored under the update id and a timer is registered to retry
			// through timer().
			if ("status.disconnected".equals(status)) {
				agent.debug("[GM.AGENT] ", "The device disconnected. Try to connect.");
				agent.connect();
			}
			// add update to pending updates
			getDB().setValue(new String[] {PENDING, update.getId()},
					new PendingUpdate(update, action), (byte) 20);
			// schedule timer
			agent.timer.addNotifyListener(this, 5, 0, 3000L, action);
		}
	}

	/**
	 * Looks the service up on each call, so a DB that appears or disappears later is picked up; an
	 * absent DB becomes an exception for callers.
	 */
	private DB getDB() throws Exception {
		DB db = (DB) dbTracker.getService();
		if (db == null)
			throw new Exception("DB Service is not available");
		return db;
	}

	/**
	 * Process all queued pending updates
	 */
	private void processPendingUpdates() {
		try {
			// Each entry is deleted before processUpdate, which queues it again if still not
			// connected. An exception queues the entry again, as that branch does, and stops the
			// loop; the remaining entries wait for the next run.
			String pendingUpdates[] = getDB().list(new String[] {PENDING}, (byte) 2);
			for (int i = 0; i < pendingUpdates.length; i++) {
				PendingUpdate pending = new PendingUpdate();
				getDB().getValue(new String[] {PENDING, pendingUpdates[i]}, pending);
				// delete key from DB
				getDB().delete(new String[] {PENDING, pending.update.getId()});
				try {
					processUpdate(pending.update, pending.action);
				} catch (Exception e) {
					getDB().setValue(new String[] {PENDING, pending.update.getId()}, pending, (byte) 20);
					agent.timer.addNotifyListener(this, 5, 0, 3000L, pending.action);
					throw e;
				}
			}
		} catch (Exception e) {
			agent.debug("[GM.AGENT] ", e);
		}
	}

	/**
	 * @see UpdateManagerExt#updateProcessed(String)
	 */
	public void updateProcessed(String id) {
		// The presence check turns an unknown or already deleted id into a no-op. Failures are
		// only logged, since this method throws nothing.
		agent.debug("[GM.AGENT] ", "Update " + id + " was processed. Delete it from DB.");
		try {
			String[] name = new String[] {COMMANDS, id};
			if (getDB().isPresent(name)) {
				getDB().delete(name);
			}
		} catch (Exception e) {
			agent.debug("[GM.AGENT] ", e);
		}
	}
}
