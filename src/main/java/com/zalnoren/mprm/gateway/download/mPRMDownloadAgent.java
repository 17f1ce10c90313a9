/*
 * Contract for fetching a bundle from a location over a Connection as an input stream.
 */
package com.zalnoren.mprm.gateway.download;

import com.zalnoren.mprm.net.message.Connection;

import java.io.IOException;
import java.io.InputStream;

public interface mPRMDownloadAgent {
	InputStream downloadBundle(final Connection connection, final String location) throws IOException;
}
