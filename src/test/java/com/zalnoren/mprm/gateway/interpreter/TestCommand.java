package com.zalnoren.mprm.gateway.interpreter;

import com.zalnoren.mprm.commands.Command;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/** A custom command of type t of a test bundle: its data is its text. */
public class TestCommand implements Command {
	String text;

	public String getType() {
		return "t";
	}

	public void writeObject(OutputStream out) throws Exception {
		new DataOutputStream(out).writeUTF(text);
	}

	public void readObject(InputStream in) throws Exception {
		text = new DataInputStream(in).readUTF();
	}
}
