/*
 * Starts a Gateway with no extra properties and expects the agent bundle to be ACTIVE; the finally
 * block stops the gateway even when the assertion fails.
 */
package com.zalnoren.mprm.gateway;

import static org.junit.Assert.assertEquals;

import java.util.Collections;

import org.junit.Test;
import org.osgi.framework.Bundle;

public class AgentBundleIT {
	@Test
	public void agentBundleResolvesAndStarts() throws Exception {
		Gateway gateway = new Gateway(Collections.<String, String>emptyMap());
		try {
			assertEquals(Bundle.ACTIVE, gateway.bundle("com.zalnoren.mprm.agent").getState());
		} finally {
			gateway.stop();
		}
	}
}
