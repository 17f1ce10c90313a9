/*
 * Contract for executing a Command with a Packet as context, returning any result or throwing.
 */
package com.zalnoren.mprm.gateway.commands;

import com.zalnoren.mprm.commands.Command;
import com.zalnoren.mprm.net.message.Packet;

public interface CommandInterpreter {
	String COMMAND_TYPE = "mprm.command.type";
	Object executeCommand(Command cmd, Packet context) throws Exception;
}
