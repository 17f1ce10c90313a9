/*
 * Snapshot of a bundle's name, vendor and version manifest headers, plus a flag marking agent
 * bundles.
 */
package com.zalnoren.mprm.gateway.impl.agent;

import java.util.Dictionary;

import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;

public class BundleItem {
	Bundle bundle;
	String name;
	String vendor;
	String version;
	boolean agentBundle;
	public BundleItem(Bundle bundle) {
		this.bundle = bundle;
		Dictionary headers = bundle.getHeaders();
		// A missing header leaves the field null.
		name = (String) headers.get(Constants.BUNDLE_NAME);
		vendor = (String) headers.get(Constants.BUNDLE_VENDOR);
		version = (String) headers.get(Constants.BUNDLE_VERSION);
		// True only if system property mprm.sysmode is not "true" and the category is mprm.agent
		// or the name is Initial Provisioning.
		agentBundle = !Boolean.getBoolean("mprm.sysmode") &&
				("mprm.agent".equals(headers.get(Constants.BUNDLE_CATEGORY)) ||
				("Initial Provisioning").equals(headers.get(Constants.BUNDLE_NAME)));
	}
}
