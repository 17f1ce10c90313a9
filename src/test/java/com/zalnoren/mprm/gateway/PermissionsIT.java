/*
 * Tests that permission jobs sent through the stub Server change what the framework's
 * PermissionAdmin holds, and that each job answers with a PERMISSIONS_PDU listing the permissions
 * that result. held reads PermissionAdmin directly and answered reads the reply, so the two can be
 * compared entry by entry. Each test starts from a synced gateway, so the queue holds only PDUs
 * that the jobs cause.
 */
package com.zalnoren.mprm.gateway;

import static com.zalnoren.mprm.gateway.Gateway.call;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalnoren.mprm.data.gwprot.PDU;
import com.zalnoren.mprm.data.gwprot.PermissionsPDU;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.server.Server;

/** Permission jobs through the framework's PermissionAdmin. */
public class PermissionsIT {
	/**
	 * Permissions in the encoded form that PermissionAdmin's getEncoded gives back, so they
	 * compare as plain strings.
	 */
	private static final String READ_TMP = "(java.io.FilePermission \"/tmp\" \"read\")";
	private static final String READ_PROPS = "(java.util.PropertyPermission \"*\" \"read\")";
	private Server server;
	private Gateway gateway;
	private Object permissionAdmin;

	@Before
	public void start() throws Exception {
		server = new Server(0, new File("."));
		gateway = Gateway.synced(server);
		permissionAdmin = gateway.service("org.osgi.service.permissionadmin.PermissionAdmin");
	}

	@After
	public void stop() throws Exception {
		gateway.stop();
		server.close();
	}

	/** The permissions PermissionAdmin holds for the location (null: the defaults). */
	private String[] held(String location) throws Exception {
		// PermissionAdmin returns null for a location with no permissions of its own, and held
		// passes that null through.
		Object[] infos = (Object[]) (location == null ? call(permissionAdmin, "getDefaultPermissions")
				: call(permissionAdmin, "getPermissions", location));
		if (infos == null)
			return null;
		String[] encoded = new String[infos.length];
		for (int i = 0; i < infos.length; i++)
			encoded[i] = (String) call(infos[i], "getEncoded");
		return encoded;
	}

	private String[] answered() throws Exception {
		PermissionsPDU pdu = new PermissionsPDU();
		pdu.read(server.next(PDU.PERMISSIONS_PDU, 60000).getInput());
		return pdu.getPermissions();
	}

	@Test
	public void setsRemovesAndReplacesPermissions() throws Exception {
		String location = "file:/test/perm.jar";
		Gateway.job(server, "perm set " + location + " -- " + READ_TMP + " " + READ_PROPS);
		assertArrayEquals(held(location), answered());
		assertEquals(2, held(location).length);
		Gateway.job(server, "perm remove " + location + " -- " + READ_PROPS);
		assertArrayEquals(new String[] {READ_TMP}, answered());
		assertArrayEquals(new String[] {READ_TMP}, held(location));
		// After this job the location holds no permissions of its own, so getPermissions returns
		// null.
		Gateway.job(server, "perm set " + location + " -- (\"<<default>>\")");
		// The reply is read only to take it off the queue, so that the next answered() gets the
		// reply to the next job.
		answered();
		assertNull(held(location));

		Gateway.job(server, "perm replace " + location + " -- " + READ_PROPS);
		assertArrayEquals(new String[] {READ_PROPS}, answered());
		// A replace with no location changes the default permissions, as held(null) confirms.
		Gateway.job(server, "perm replace -- (java.security.AllPermission)");
		assertArrayEquals(new String[] {"(java.security.AllPermission)"}, answered());
		assertArrayEquals(new String[] {"(java.security.AllPermission)"}, held(null));

		// An unclosed permission entry makes the job fail.
		assertTrue(Gateway.job(server, "perm set " + location + " -- (java.io.FilePermission").isError());

		// The bundle's location is its URL, so permissions given with "perm" at install are held
		// under that URL; an empty message means the install reported nothing.
		String url = TestBundles.plain("permitted.jar", "test.permitted", "1.0.0");
		assertEquals("", Gateway.job(server, "install " + url + " perm " + READ_TMP).getMessages());
		assertArrayEquals(new String[] {READ_TMP}, held(url));
	}
}
