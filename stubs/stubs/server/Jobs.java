/*
 * Part of the server stand-in: builds the job commands (CommandPDU) from typed command lines.
 */
package stubs.server;

import com.zalnoren.mprm.data.gwprot.CommandPDU;
import com.zalnoren.mprm.data.gwprot.MgmtJobPDU;

import java.util.Arrays;

public class Jobs {
	private static int jobs;

	/** A job of the commands separated by " ; ", with a command id each. */
	static MgmtJobPDU job(String line, int options) {
		MgmtJobPDU job = new MgmtJobPDU("job-" + ++jobs, "job " + jobs, line, options);
		String[] commands = line.split(" ; ");
		for (int i = 0; i < commands.length; i++) {
			job.addCommand(command(commands[i].trim().split("\\s+")));
			job.addCommandId("job-" + jobs + "." + (i + 1));
		}
		return job;
	}

	static CommandPDU command(String[] words) {
		String[] args = Arrays.copyOfRange(words, 1, words.length);
		CommandPDU command;
		switch (words[0]) {
		case "install":
		case "lone-install":
			command = new CommandPDU(5);
			command.setStart(!args[args.length - 1].equals("nostart"));
			command.setLocations(Arrays.copyOf(args, args.length > 1 && !args[1].equals("nostart") ? 2 : 1));
			return command;
		case "uninstall":
			return locations(7, args);
		case "start":
			return locations(8, args);
		case "stop":
			return locations(9, args);
		case "update":
			command = locations(10, new String[] {args[0]});
			command.setUpdateLocation(args.length > 1 ? args[1] : null);
			return command;
		case "bundlelevel":
			command = locations(45, new String[] {args[0]});
			command.setStartLevel(Integer.parseInt(args[1]));
			return command;
		case "setprop":
			command = new CommandPDU(16);
			command.setPropertyName(args[0]);
			command.setPropertyValue(args.length > 1 ? args[1] : null);
			return command;
		case "remprop":
			command = new CommandPDU(26);
			command.setPropertyName(args[0]);
			return command;
		case "fwlevel":
		case "initlevel":
			command = new CommandPDU(words[0].equals("fwlevel") ? 43 : 44);
			command.setStartLevel(Integer.parseInt(args[0]));
			return command;
		case "refresh":
			return new CommandPDU(55);
		case "jobsync":
			command = new CommandPDU(27);
			command.setRanking(Integer.parseInt(args[0]));
			return command;
		}
		throw new IllegalArgumentException("unknown job command: " + words[0] + " (try help)");
	}

	private static CommandPDU locations(int code, String[] locations) {
		CommandPDU command = new CommandPDU(code);
		command.setLocations(locations);
		return command;
	}
}
