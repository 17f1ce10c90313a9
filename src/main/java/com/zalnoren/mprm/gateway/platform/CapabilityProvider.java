package com.zalnoren.mprm.gateway.platform;

import java.util.Dictionary;

/**
 * A service that adds its entries to the gateway's capabilities.
 */
public interface CapabilityProvider {
	Dictionary getCapabilities();
}
