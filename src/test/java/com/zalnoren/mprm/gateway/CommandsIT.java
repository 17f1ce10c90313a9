/*
 * Integration tests for the console and custom job commands; setup gives each test a fresh Server
 * and a synced Gateway, and teardown stops both.
 */
package com.zalnoren.mprm.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.zalnoren.mprm.data.gwprot.ChangeStatePDU;
import com.zalnoren.mprm.data.gwprot.CommandResult;
import com.zalnoren.mprm.data.gwprot.JobResponsePDU;
import com.zalnoren.mprm.data.gwprot.PDU;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.Bundle;

import stubs.server.Server;

/** Console commands and custom commands. */
public class CommandsIT {
	private Server server;
	private Gateway gateway;

	@Before
	public void start() throws Exception {
		server = new Server(0, new File("."));
		gateway = Gateway.synced(server);
	}

	@After
	public void stop() throws Exception {
		gateway.stop();
		server.close();
	}

	@Test
	public void runsConsoleCommandInTheShell() throws Exception {
		Bundle bundle = gateway.context().installBundle(TestBundles.plain("console.jar", "test.console", "1.0.0"));
		bundle.start();
		// Consumes the BUNDLE_INFO that follows the start, so the later CHANGE_STATE_PDU read is
		// not preceded by it.
		assertNotNull(server.next(PDU.BUNDLE_INFO, 60000));
		// console hands the rest of the text to the shell; stopping the bundle there must leave it
		// RESOLVED and send a CHANGE_STATE_PDU with that state.
		Gateway.job(server, "console stop " + bundle.getBundleId());
		assertEquals(Bundle.RESOLVED, bundle.getState());
		ChangeStatePDU change = new ChangeStatePDU();
		change.read(server.next(PDU.CHANGE_STATE_PDU, 60000).getInput());
		assertEquals(Bundle.RESOLVED, change.getNewState());
	}

	@Test
	public void runsCustomCommandsThroughTheirInterpreter() throws Exception {
		// The bundle from TestBundles.interpreter supplies the interpreter for type t; type u has
		// none, as the last job shows.
		gateway.context().installBundle(TestBundles.interpreter()).start();
		String command = "custom t com.zalnoren.mprm.gateway.interpreter.TestCommand";
		JobResponsePDU response = Gateway.job(server, command + " hello");
		CommandResult result = (CommandResult) response.getCommandResults().get(0);
		// A successful custom command reports its type, mode 1 and the text done followed by its
		// argument.
		assertEquals("t 1 done hello", result.getCommandType() + " " + result.getMode() + " " + result.getPrimitiveResult());

		response = Gateway.job(server, command + " fail");
		assertEquals("Error executing custom command of type t - failed on purpose", response.getMessages());
		// A failing command reports mode 3 and an error message naming its type.
		assertEquals(3, ((CommandResult) response.getCommandResults().get(0)).getMode());

		response = Gateway.job(server, "custom u com.zalnoren.mprm.gateway.interpreter.TestCommand x");
		assertEquals("There is no registered interpreter for command with type u", response.getMessages());
	}
}
