/*
 * Checks two CommandUtils behaviours. A custom command that is written and read back arrives as a
 * SerializedCommand, which does not itself count as custom. It keeps the original type greeting
 * and rebuilds the Greeting through a class loader. makeScriptString wraps text in quotes with
 * backslash escapes and returns null for null.
 */
package com.zalnoren.mprm.util.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.zalnoren.mprm.commands.Command;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.junit.Test;

/** Custom commands streamed as SerializedCommand; script strings. */
public class CommandUtilsTest {
	public static class Greeting implements Command {
		String text;

		public String getType() {
			return "greeting";
		}

		public void writeObject(OutputStream out) throws Exception {
			new DataOutputStream(out).writeUTF(text);
		}

		public void readObject(InputStream in) throws Exception {
			text = new DataInputStream(in).readUTF();
		}
	}

	@Test
	public void customCommandReadsBackSerialized() throws Exception {
		Greeting greeting = new Greeting();
		greeting.text = "hello";
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		CommandUtils.writeCommand(new DataOutputStream(bytes), greeting);

		Command read = CommandUtils.readCommand(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		assertEquals(SerializedCommand.SERIALIZED_COMMAND, read.getType());
		assertFalse(CommandUtils.isCustomCommand(read));
		SerializedCommand serialized = (SerializedCommand) read;
		assertEquals("greeting", serialized.getOriginalType());
		// deserialize needs a class loader that can load Greeting; the test's own loader can, and
		// the rebuilt object carries the text hello.
		assertEquals("hello", ((Greeting) serialized.deserialize(getClass().getClassLoader())).text);
	}

	@Test
	public void makesScriptStrings() {
		assertEquals("\"plain\"", CommandUtils.makeScriptString("plain"));
		// The quote and the backslash each gain a leading backslash, and CR, LF and tab become a
		// backslash followed by r, n and t, all inside the surrounding quotes.
		assertEquals("\"a\\\"b\\\\c\\r\\n\\t\"", CommandUtils.makeScriptString("a\"b\\c\r\n\t"));
		assertEquals(null, CommandUtils.makeScriptString((String) null));
	}
}
