/*
 * Checks that parsing a Provide-Capability clause keeps the equals sign inside a typed, quoted
 * value, returning the filter without its type or quotes.
 */
package com.zalnoren.mprm.gateway.impl.agent.ee;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Capability clauses of the framework's system capabilities. */
public class ProvideCapabilityTest {
	@Test
	public void typedValueKeepsItsEqualsSigns() throws Exception {
		ManifestClause clause = (ManifestClause) new ProvideCapability("osgi.service; filter:String=\"(objectClass=x.Y)\"").getClauses().get(0);
		assertEquals("(objectClass=x.Y)", clause.getAttribute("filter"));
	}
}
