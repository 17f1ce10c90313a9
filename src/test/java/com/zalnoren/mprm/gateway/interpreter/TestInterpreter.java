/*
 * Registers itself at start as a CommandInterpreter service whose COMMAND_TYPE property is t.
 * executeCommand returns the TestCommand's text prefixed with done, so hi gives done hi, and
 * throws IllegalStateException when the text is fail.
 */
package com.zalnoren.mprm.gateway.interpreter;

import com.zalnoren.mprm.commands.Command;
import com.zalnoren.mprm.gateway.commands.CommandInterpreter;
import com.zalnoren.mprm.net.message.Packet;

import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/** The activator of a test bundle: the interpreter of commands of type t; "fail" throws. */
public class TestInterpreter implements BundleActivator, CommandInterpreter {
	public void start(BundleContext bc) {
		Hashtable<String, String> props = new Hashtable<String, String>();
		props.put(COMMAND_TYPE, "t");
		bc.registerService(CommandInterpreter.class.getName(), this, props);
	}

	public void stop(BundleContext bc) {
	}

	public Object executeCommand(Command cmd, Packet context) {
		// A Command of any other class fails here with ClassCastException, and a null text gives a
		// NullPointerException at the equals check below.
		String text = ((TestCommand) cmd).text;
		if (text.equals("fail"))
			throw new IllegalStateException("failed on purpose");
		return "done " + text;
	}
}
