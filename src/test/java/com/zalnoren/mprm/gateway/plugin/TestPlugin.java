package com.zalnoren.mprm.gateway.plugin;

import com.zalnoren.mprm.gateway.agent.ManagementAgentExtSyncPlugin;
import com.zalnoren.mprm.gateway.platform.CapabilityProvider;
import com.zalnoren.mprm.net.message.Connection;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/** The activator of a test bundle: a capability provider and sync plugin counting its calls in system properties. */
public class TestPlugin implements BundleActivator, CapabilityProvider, ManagementAgentExtSyncPlugin {
	public void start(BundleContext bc) {
		bc.registerService(new String[] {CapabilityProvider.class.getName(), ManagementAgentExtSyncPlugin.class.getName()}, this, null);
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
		System.setProperty(name, String.valueOf(Integer.getInteger(name, 0) + 1));
	}
}
