/*
 * Property keys under which gateway configuration values are looked up. Each constant is only a
 * key string, never a value. All keys except the unique id share the prm. prefix.
 */
package com.zalnoren.mprm.gateway.config;

/**
 * Interface fields are implicitly public, static and final, so the modifiers written below change
 * nothing.
 */
public interface PRMConfigConstants {
	/**
	 * Gateway unique id.
	 */
	static final String UNIQUE_ID = "provisioning.spid";

	/**
	 * Key naming the configuration service property, distinct from the individual setting keys
	 * below.
	 */
	static final String SERVICE_PROPERTY = "prm.config";

	/**
	 * BootStrap url.
	 */
	static final String BOOT_URL = "prm.boot.url";

	/**
	 * mPRM url - the url in the format <transport>:<mPRM_Host>:<Port>
	 */
	static final String MANAGER_URL = "prm.manager.url";

	/**
	 * Each of these keys maps to one setting, and none of them defines a default value here.
	 */
	static final String TRANSPORT = "prm.transport";
	static final String GM_HOST = "prm.gm.host";
	static final String GM_HOST_IP = "prm.gm.host.ip";
	static final String WEB_URL = "prm.web.url";
	static final String GM_PORT = "prm.gm.port";
	static final String PARENT_PATH = "prm.parent.path";
	static final String DISPLAY_NAME = "prm.name";
	static final String LOCKED = "prm.locked";
	static final String LOCAL_PORT = "prm.local.port";
	static final String SECURE_TRANSPORT = "prm.secure";
	static final String SERVER_AUTHENTICATION = "prm.authenticate";
	static final String GATEWAY_OWNER = "prm.owner";
	static final String PLATFORM_PROFILE = "prm.platform.profile";
	/**
	 * Keys in the prm.support. group, one per optional feature, grouped by this shared prefix.
	 */
	static final String USERS_SUPPORT = "prm.support.user.manager";
	static final String PERMISSIONS_SUPPORT = "prm.support.permissions";
	static final String DRIVER_SUPPORT = "prm.support.driver";
	static final String ACCOUNTING_SUPPORT = "prm.support.accounting";
	static final String PREFERENCES_SUPPORT = "prm.support.preferences";
	static final String J2ME_IO_SUPPORT = "prm.support.io";
	static final String JMS_SUPPORT = "prm.support.jms";
	static final String SUBSCRIPTION_SUPPORT = "prm.support.subscription";
	static final String OS_COMMANDS_SUPPORT = "prm.support.os.commands";
	static final String REMOTE_LOG_SUPPORT = "prm.support.log.remote";

	/**
	 * Redundant mPRMs to connect
	 */
	static final String REDUNDANT_MS = "prm.redundant.list";

	/**
	 * Key for a limit on preferences; no unit or range is fixed by this constant.
	 */
	static final String PREFS_LIMIT = "prm.prefs.limit";

	/**
	 * Ends in a dot, so a capability name appended after it forms a full key.
	 */
	static final String PLATFORM_CAPABILITY_PREFIX = "prm.platform.capability.";

}
