/*
 * Part of the server stand-in: builds the job commands (CommandPDU) from typed command lines.
 */
package stubs.server;

import com.zalnoren.mprm.commands.Command;
import com.zalnoren.mprm.data.gwprot.CommandPDU;
import com.zalnoren.mprm.data.gwprot.MgmtJobPDU;
import com.zalnoren.mprm.util.commands.SerializedCommand;
import com.zalnoren.mprm.util.externalizable.StringStreamer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Jobs {
	private static int jobs;

	/** A job of the commands separated by " ; ", with a command id each. */
	static MgmtJobPDU job(String line, int options) throws Exception {
		MgmtJobPDU job = new MgmtJobPDU("job-" + ++jobs, "job " + jobs, line, options);
		String[] commands = line.split(" ; ");
		for (int i = 0; i < commands.length; i++) {
			job.addCommand(command(commands[i].trim()));
			job.addCommandId("job-" + jobs + "." + (i + 1));
		}
		return job;
	}

	static CommandPDU command(String line) throws Exception {
		String[] words = line.split("\\s+");
		String[] args = Arrays.copyOfRange(words, 1, words.length);
		CommandPDU command;
		switch (words[0]) {
		case "install":
		case "lone-install":
			command = new CommandPDU(5);
			int end = line.contains(" perm ") ? line.indexOf(" perm ") : line.length();
			String[] parts = line.substring(0, end).split(" config ");
			List<String> plain = new ArrayList<String>(Arrays.asList(parts[0].split("\\s+")));
			if (parts.length > 1) {
				Dictionary[] configs = new Dictionary[parts.length - 1];
				for (int i = 1; i < parts.length; i++)
					configs[i - 1] = properties(Arrays.asList(parts[i].trim().split("\\s+")));
				command.setMultiConfigs(configs);
			}
			if (end < line.length())
				command.setPermissions(permissions(line.substring(end + 6)));
			command.setStart(!plain.remove("nostart"));
			command.setLocations(plain.subList(1, Math.min(3, plain.size())).toArray(new String[0]));
			return command;
		case "config":
			command = new CommandPDU(words[1].equals("set") ? 11 : words[1].equals("create") ? 13 : 12);
			command.setLocations(new String[] {args[1]});
			command.setPid(args[2]);
			List<String> rest = Arrays.asList(args).subList(3, args.length);
			if (command.getCommand() == 12)
				command.setPropertyNames(rest.isEmpty() ? null : rest.toArray(new String[0]));
			else
				command.setProperties(properties(rest));
			return command;
		case "perm":
			command = new CommandPDU(words[1].equals("set") ? 14 : words[1].equals("remove") ? 15 : 50);
			int dashes = Arrays.asList(args).indexOf("--");
			command.setLocations(dashes > 1 ? Arrays.copyOfRange(args, 1, dashes) : null);
			command.setPermissions(permissions(line.substring(line.indexOf(" -- ") + 4)));
			return command;
		case "console":
			command = new CommandPDU(17);
			command.setConsoleCommand(line.substring(8));
			return command;
		case "custom":
			command = new CommandPDU(34);
			command.setCustomCommand(custom(args[0], args[1], line.substring(line.indexOf(args[1]) + args[1].length()).trim()));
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

	/** k=v pairs as a dictionary of strings. */
	private static Dictionary properties(List<String> pairs) {
		Hashtable<String, String> props = new Hashtable<String, String>();
		for (String pair : pairs)
			props.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
		return props;
	}

	/** The permissions in "(type "name" "actions") (...)" form. */
	private static String[] permissions(String text) {
		List<String> permissions = new ArrayList<String>();
		Matcher m = Pattern.compile("\\([^)]*\\)|\\S+").matcher(text);
		while (m.find())
			permissions.add(m.group());
		return permissions.toArray(new String[0]);
	}

	/**
	 * A custom command of the type whose class (held by the gateway's interpreter bundle) reads its
	 * data as one UTF string, the text: the serialized form that CommandUtils.writeCommand sends.
	 */
	private static Command custom(String type, String className, String text) throws Exception {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		new DataOutputStream(data).writeUTF(text);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		StringStreamer.writeString(out, type);
		StringStreamer.writeString(out, className);
		StringStreamer.writeString(out, type + " " + text);
		out.writeInt(data.size());
		data.writeTo(out);
		SerializedCommand command = new SerializedCommand();
		command.readObject(new ByteArrayInputStream(bytes.toByteArray()));
		return command;
	}

	private static CommandPDU locations(int code, String[] locations) {
		CommandPDU command = new CommandPDU(code);
		command.setLocations(locations);
		return command;
	}
}
