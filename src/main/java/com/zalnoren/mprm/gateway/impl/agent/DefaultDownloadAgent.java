/*
 * Asks the mPRM server for a bundle by sending its location on an already open Connection. The
 * reply decides the outcome: a jar reply returns the message's input stream to read the bundle
 * from, an error reply becomes an IOException carrying the server's text, and a missing or unknown
 * reply also becomes an IOException.
 */
package com.zalnoren.mprm.gateway.impl.agent;

import com.zalnoren.mprm.data.gwprot.PDU;
import com.zalnoren.mprm.gateway.download.mPRMDownloadAgent;
import com.zalnoren.mprm.net.message.Connection;
import com.zalnoren.mprm.net.message.Message;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class DefaultDownloadAgent implements mPRMDownloadAgent {	
	public DefaultDownloadAgent() { }
	
	/**
	 * Default implementation of method which downloads a bundle from mPRM
	 * to the Gateway.
	 * @param connection
	 * @param location
	 * @throws IOException
	 */
	public InputStream downloadBundle(final Connection connection, String location) throws IOException{
		if(connection.isClosed()){			
			throw new IOException("Connection to mPRM was closed.");
		}
		
		Message bundleRequest = connection.createMessage(PDU.DOWNLOAD_BUNDLE_REQUEST, true);
		DataOutputStream out = bundleRequest.getOutput();		
		// The location goes into the request body as a single UTF string.
		out.writeUTF(location);
		
		// A null response is reported as no response from the server.
		Message bundleResponse = bundleRequest.send();
		if(bundleResponse==null){
			throw new IOException("No response from server.");
		}else if(bundleResponse.getTypeCode()==PDU.BUNDLE_JAR_FILE){
			return bundleResponse.getInput();
		}else if(bundleResponse.getTypeCode()==PDU.ERROR_MESSAGE){
			// The server's error text is read as one UTF string and becomes the exception message.
			throw new IOException(bundleResponse.getInput().readUTF());
		}
			
		// Any other type code is reported with both its numeric code and its type.
		throw new IOException("Unknown response from server: " + bundleResponse.getTypeCode() + ", " + bundleResponse.getType());
	}
}
