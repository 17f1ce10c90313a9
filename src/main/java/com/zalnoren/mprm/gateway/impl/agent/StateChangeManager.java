package com.zalnoren.mprm.gateway.impl.agent;

import com.zalnoren.mprm.data.gwprot.ChangeStatePDU;
import com.zalnoren.mprm.data.gwprot.PDU;
import com.zalnoren.mprm.data.gwprot.ServicesInfo;
import com.zalnoren.mprm.data.gwprot.SyncRequestPDU;
import com.zalnoren.mprm.net.message.Connection;
import com.zalnoren.mprm.net.message.Message;
import com.zalnoren.mprm.net.message.Packet;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.io.IOException;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;

/**
 * Collects bundle and service changes while connected and batches them into one packet, sent after
 * a timer delay. The three buffers are guarded by this object's monitor and are null while
 * disconnected.
 */
public  abstract class StateChangeManager implements ServiceListener, TimerListener {
	/**
	 * A reference to the framework context.
	 */
	protected BundleContext bc;

	/**
	 * cache to hold information about installed bundles.
	 */
	protected Hashtable bundleCache;

	/**
	 * These are collections that store bundles for which we have info regarding
	 * them. For example when a bundle is installed we keep it on this
	 * collection, so the next time a state change event occurs for it, we
	 * exclude it from the state change list and send a Bundle Message instead
	 * of a State Change Message to the server.
	 */
	protected Hashtable installed;
	/**
	 * A location queued in installed is not also queued here until it is uninstalled. Keying by
	 * location means each bundle appears at most once per flush.
	 */
	private Hashtable changedState;
	private Vector changedServices;

	/**
	 * A reference to the connection object and the agent.
	 */
	protected Connection conn;
	protected ManagementAgent agent;
	
	/**
	 * True while a flush is pending. schedule() starts no new timer until flush(Packet) clears it.
	 */
	private boolean waitTimer;

	/**
	 * While set, bundle events are collected even with sync option 32 off, and schedule() starts
	 * no timer. The next flush(Packet) clears it.
	 */
	protected boolean runningJob = false;

	/**
	 * Creates a new instance of StateChangeManager
	 */
	public StateChangeManager(BundleContext bc, ManagementAgent agent) {
		this.bc = bc;
		this.agent = agent;
	}

	/**
	 * This method is called from the agent when this client successfully
	 * connects to the management server. It prepares the client for creating
	 * and sending Synchronization PDUs according to the specified
	 * synchronization options.
	 * 
	 * @param conn instance of <code>Connection</code> class
	 * @param syncOpts the synchronization options.
	 */
	public void connected(Connection conn, int syncOpts) {
		// New buffers drop anything collected on an earlier connection.
		synchronized (this) {
			installed = new Hashtable();
			changedState = new Hashtable();
			changedServices = new Vector();
			this.conn = conn;
			waitTimer = false;
		}
		try {
			// Service events are listened to only when sync option 8 is set. Otherwise a listener
			// left from an earlier connection is removed.
			if (SyncRequestPDU.getSyncOption(syncOpts, 8)) {
				bc.addServiceListener(this);
			} else {
				bc.removeServiceListener(this);
			}
		} catch (Exception e) {
			agent.debug("[GM.AGENT] ", e);
		}
	}

	/**
	 * Called from the agent when this client disconnects from the server. This
	 * method performs any manual cleanup required by the client.
	 */
	public void disconnected() {
		// The bundle context throws IllegalStateException once it is no longer valid. It is
		// ignored so the buffers are still cleared.
		try {
			bc.removeServiceListener(this);
		} catch (IllegalStateException e) {

		}
		// Null buffers make bundleChanged, serviceChanged and flush(Packet) ignore changes until
		// the next connected().
		synchronized (this) {
			installed = null;
			changedState = null;
			changedServices = null;
			this.conn = null;
		}
	}

	/**
	 * Keyed by bundle location. This replaces any earlier cache, and bundleChanged keeps it
	 * current.
	 */
	protected void initCache() {
		bundleCache = new Hashtable();
		Bundle[] bundles = bc.getBundles();
		for (int i = 0; i < bundles.length; i++) {
			bundleCache.put(bundles[i].getLocation(), new BundleItem(bundles[i]));
		}
	}

	public BundleItem getBundleItem(String location) {
		if (location == null) {
			return null;
		}
		return (BundleItem) bundleCache.get(location);
	}

	public Bundle findByLocation(String location) {
		BundleItem item = getBundleItem(location);
		return (item != null) ? item.bundle : null;
	}

	protected Bundle findBundle(String name, String vendor, String version) {
		Hashtable cache = bundleCache;
		if (name == null || vendor == null || version == null || cache == null) {
			return null;
		}
		// Locking the table blocks concurrent put and remove from bundleChanged during the scan.
		// If several bundles match, the first one enumerated is returned.
		synchronized (cache) {
			for (Enumeration i = cache.elements(); i.hasMoreElements();) {
				BundleItem tmp = (BundleItem) i.nextElement();
				if (name.equals(tmp.name) && vendor.equals(tmp.vendor)
						&& version.equals(tmp.version)) {
					return tmp.bundle;
				}
			}
		}
		return null;
	}

	/**
	 * This method collects information about state changes of this bundles and
	 * stores it to buffer.
	 * 
	 * @param event bundle event associated with the installation or module
	 *            binding
	 */
	public void bundleChanged(BundleEvent event) {
		if (this.agent.isFrameworkStopping()) {
			return;
		}
		int type = event.getType();
		Bundle b = event.getBundle();
		String location = b.getLocation();
		// The cache is updated for every event before the sync checks, so lookups stay current
		// even when changes are not reported.
		if (type == BundleEvent.UNINSTALLED) {
			bundleCache.remove(location);
		} else if (type == BundleEvent.INSTALLED || type == BundleEvent.UPDATED) {
			bundleCache.put(location, new BundleItem(b));
		}

		if (!(runningJob || agent.isSyncOn(SyncRequestPDU.BUNDLES_FLAG))) {
			return;
		}
		// Events about the agent's own bundle are never reported.
		if (b == bc.getBundle()) {
			return;
		}
		synchronized (this) {
			if (installed == null) {
				return;
			}
			// A bundle already queued as installed is sent as a full bundle message, which covers
			// later state changes. Only an uninstall moves it to the state-change list.
			if (installed.containsKey(location)) {
				if (type == BundleEvent.UNINSTALLED) {
					installed.remove(location);
					changedState.put(location, b);
				}
				return;
			}
			// INSTALLED and UPDATED queue a bundle message, and every other event queues a state
			// change. A later event for the same location overwrites the entry.
			if (type == BundleEvent.INSTALLED || type == BundleEvent.UPDATED) {
				installed.put(location, b);
				changedState.remove(location);
			} else {
				changedState.put(location, b);
			}
		}
		schedule();
	}

	/**
	 * This method collects information about state changes of services and
	 * stores it to buffer.
	 * 
	 * @param event service event associated with service install, removal or
	 *            property change
	 */
	public void serviceChanged(ServiceEvent event) {
		if (this.agent.isFrameworkStopping()) {
			return;
		}
		ServiceReference sr = event.getServiceReference();
		if (sr == null) {
			return;
		}
		Bundle b = sr.getBundle();
		if (b == null || b == bc.getBundle()) {
			return;
		}
		String location = b.getLocation();
		if (location == null) {
			return;
		}
		synchronized (this) {
			if (installed == null || changedState == null || changedServices == null) {
				return;
			}
			// don't send any service info for the bundles that will be send
			// within BundleMessage
			if (installed.containsKey(location) || changedState.containsKey(location)) {
				return;
			}
			changedServices.addElement(b);
		}
		schedule();
	}

	/**
	 * Only event 21, the one schedule() registers, triggers a flush.
	 */
	public void timer(int e) {
		if (e == 21) {
			flush();
		}
	}

	/**
	 * Set flag <code>runningJob</code> to true.
	 */
	public synchronized void setRunningJob() {
		runningJob = true;
	}
	
	public boolean isRunningJob() {
		return runningJob;
	}

	/**
	 * This method creates several PDUs, which are appended to the packet. These
	 * PDUs are: - services info for each of the service changed bundles -
	 * bundle message for each of the installed or updated bundles - state
	 * change pdu for each of the state changed bundles
	 * 
	 * @param packet reference to instance of <code>Packet</code> class
	 *            representing packet to be sent to the management server
	 */
	public void flush(Packet packet) {
		Vector serv;
		Hashtable inst, state;

		// Buffers are copied and cleared under the lock, then PDUs are written without it.
		// Clearing waitTimer lets the next change schedule a new flush.
		synchronized (this) {
			waitTimer = false;

			runningJob = false;

			if (changedServices == null) {
				return;
			}
			serv = (Vector) changedServices.clone();
			inst = (Hashtable) installed.clone();
			state = (Hashtable) changedState.clone();

			changedServices.removeAllElements();
			installed.clear();
			changedState.clear();
		}

		for (int i = 0; i < serv.size(); i++) {
			Bundle b;

			b = (Bundle) serv.elementAt(i);
			String location = b.getLocation();
			// Checked again because a bundle can be queued as installed or changed after its
			// service event was buffered.
			if (inst.containsKey(location) || state.containsKey(location)) {
				// don't send any service info for the bundles that will be sent
				// within BundleMessage
				continue;
			}
			try {
				Dictionary[] servInfo = agent.getServicesInfo(b);
				if (servInfo != null) {
					ServicesInfo ps = new ServicesInfo();
					ps.bundleLocation = location;
					ps.services = servInfo;
					Message msg = packet.beginMessage(PDU.SERVICE_INFO);
					ps.write(msg.getOutput());
				}
			} catch (IOException ioe) {
				agent.debug("[GM.AGENT] ", ioe);
			}
		}

		// A bundle whose message fails is logged and skipped, and the rest of the packet is still
		// built.
		for (Enumeration i = inst.elements(); i.hasMoreElements();) {
			Bundle b;

			b = (Bundle) i.nextElement();
			try {
				agent.makeNewBundleMessage(b, packet.beginMessage(PDU.BUNDLE_INFO));
			} catch (IOException ioe) {
				agent.debug("[GM.AGENT] ", ioe);
			}
		}

		for (Enumeration i = state.elements(); i.hasMoreElements();) {
			Bundle b;

			b = (Bundle) i.nextElement();
			try {
				ChangeStatePDU ps = agent.makeChangeStatePDU(b);
				// The services hash is attached only for active bundles with sync option 8 on, and
				// is -1 otherwise.
				if (b.getState() == Bundle.ACTIVE && agent.isSyncOn(SyncRequestPDU.SERVICES_FLAG)) {
					ps.setServicesHash(agent.getServicesHash(b));
				} else {
					ps.setServicesHash(-1);
				}
				Message msg = packet.beginMessage(PDU.CHANGE_STATE_PDU);
				ps.write(msg.getOutput());
			} catch (IOException ioe) {
				agent.debug("[GM.AGENT] ", ioe);
			}
		}
	}

	/**
	 * Sends the collected changes over the current connection, if it is open.
	 */
	private void flush() {
		// Read once, so a concurrent disconnected() cannot null it between the check and the send.
		Connection c = conn;
		if (c != null && !c.isClosed()) {
			Packet packet = c.createPacket();
			flush(packet);
			// Nothing is sent when no PDU was written.
			if (packet.getSize() > 0) {
				try {
					c.send(packet);
				} catch (Exception e) {
					agent.debug("[GM.AGENT] ", e);
				}
			}
		}
	}

	/**
	 * If not already waiting, schedules a delayed flush of the collected changes.
	 */
	protected void schedule() {
		synchronized (this) {
			// At most one timer is pending. While runningJob is set, changes wait for the caller's
			// flush(Packet).
			if (waitTimer || runningJob || agent == null) {
				return;
			}
			waitTimer = true;
		}

		// With a timer the flush runs later on the timer's callback. Without one it runs at once
		// on the calling thread.
		Timer timer = agent.getTimer();
		if (timer != null)
			timer.notifyAfter(this, 2,
					21);
		else
			flush();
	}

}
