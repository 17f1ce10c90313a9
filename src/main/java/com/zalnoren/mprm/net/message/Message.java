package com.zalnoren.mprm.net.message;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public interface Message {
	DataOutputStream getOutput();

	DataInputStream getInput();

	/**
	 * Sends the message; returns the reply when one is expected, else null.
	 */
	Message send() throws IOException;

	int getTypeCode();

	/**
	 * The type name of a named message, else null.
	 */
	String getType();

	/**
	 * The data as one UTF string (as written by setData).
	 */
	String getDataAsString() throws IOException;

	void setData(String data) throws IOException;
}
