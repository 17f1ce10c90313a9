/*
 * Registers one object at start under two service names, CapabilityProvider and
 * ManagementAgentExtSyncPlugin, and registers it again as an EventHandler for the pending update
 * topic. Calls leave their trace in JVM system properties. syncState and flushPendingStateChanges
 * each add one to their own counter. Each event overwrites test.event.update with its
 * pending.update property. getCapabilities returns one fixed entry, test.capability=yes.
 */
package com.zalnoren.mprm.gateway.plugin;

import com.zalnoren.mprm.gateway.agent.ManagementAgentExtSyncPlugin;
import com.zalnoren.mprm.gateway.platform.CapabilityProvider;
import com.zalnoren.mprm.net.message.Connection;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

/**
 * The activator of a test bundle: a capability provider and sync plugin counting its calls in
 * system properties, and a handler of pending update events keeping the last one's update there.
 */
public class TestPlugin implements BundleActivator, CapabilityProvider, ManagementAgentExtSyncPlugin, EventHandler {
	public void start(BundleContext bc) {
		bc.registerService(new String[] {CapabilityProvider.class.getName(), ManagementAgentExtSyncPlugin.class.getName()}, this, null);
		Hashtable<String, String> props = new Hashtable<String, String>();
		props.put(EventConstants.EVENT_TOPIC, "com/zalnoren/mprm/gateway/update/PENDING_UPDATE");
		bc.registerService(EventHandler.class.getName(), this, props);
	}

	public void handleEvent(Event event) {
		// String.valueOf stores the text null when the event has no pending.update property,
		// rather than failing.
		System.setProperty("test.event.update", String.valueOf(event.getProperty("pending.update")));
	}

	public void stop(BundleContext bc) {
	}

	public Dictionary getCapabilities() {
		Hashtable<String, String> capabilities = new Hashtable<String, String>();
		capabilities.put("test.capability", "yes");
		return capabilities;
	}

	public void syncState(Connection connection) {
		count("test.plugin.syncState");
	}

	public void flushPendingStateChanges() {
		count("test.plugin.flush");
	}

	private static void count(String name) {
		// Integer.getInteger reads the property as a number and gives 0 when it is unset or not
		// numeric, so the first call stores 1 and the second stores 2.
		System.setProperty(name, String.valueOf(Integer.getInteger(name, 0) + 1));
	}
}
