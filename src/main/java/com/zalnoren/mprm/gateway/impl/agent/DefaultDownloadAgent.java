package com.zalnoren.mprm.gateway.impl.agent;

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
		
		// 48: bundle request, 49: bundle response, 8: error response
		Message bundleRequest = connection.createMessage(48, true);
		DataOutputStream out = bundleRequest.getOutput();		
		out.writeUTF(location);
		
		Message bundleResponse = bundleRequest.send();
		if(bundleResponse==null){
			throw new IOException("No response from server.");
		}else if(bundleResponse.getTypeCode()==49){
			return bundleResponse.getInput();
		}else if(bundleResponse.getTypeCode()==8){
			throw new IOException(bundleResponse.getInput().readUTF());
		}
			
		throw new IOException("Unknown response from server: " + bundleResponse.getTypeCode() + ", " + bundleResponse.getType());
	}
}
