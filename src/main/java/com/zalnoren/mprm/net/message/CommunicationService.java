package com.zalnoren.mprm.net.message;

import java.io.IOException;

/**
 * The messaging service: opens connections to a remote manager and hands incoming messages to
 * the registered control handler.
 */
public interface CommunicationService {
	/**
	 * A URL whose transport is not present throws TransportUnavailableException.
	 */
	Connection openConnection(String url) throws IOException;

	void registerControlHandler(MessageHandler handler);
}
