package com.zalnoren.mprm.net.message;

import java.io.IOException;

/**
 * Messages sent together, in order.
 */
public interface Packet {
	Message beginMessage(int typeCode) throws IOException;

	/**
	 * 0 while no message was begun.
	 */
	int getSize();
}
