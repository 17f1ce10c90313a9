package com.zalnoren.mprm.net.message;

import java.io.IOException;

/**
 * The transport that a URL names is not available.
 */
public class TransportUnavailableException extends IOException {
	public TransportUnavailableException(String message) {
		super(message);
	}
}
