/*
 * Supplies credentials for the PRMAuthentication service. The constructor registers the instance
 * with the agent's bundle context right away, and unregister removes it. getCredentials builds the
 * credentials from system properties on each call, and verify accepts any server credentials.
 */
package com.zalnoren.mprm.gateway.impl.agent;

import com.zalnoren.mprm.gateway.authentication.PRMAuthentication;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.osgi.framework.ServiceRegistration;

public class BasicAuthenticationDataProvider implements PRMAuthentication{

	private ManagementAgent agent;
	private ServiceRegistration reg;

	public BasicAuthenticationDataProvider(ManagementAgent agent) {
		this.agent = agent;
		// The service is registered with no properties, and the registration is kept only so that
		// unregister can undo it.
		reg = agent.bc.registerService(PRMAuthentication.class.getName(),this,null);
	}
	
	public void unregister()  {
		if(reg!=null){
			reg.unregister();
			// Clearing the field makes further unregister calls do nothing.
			reg=null;
		}
	}
	
	public byte[] getCredentials() {
		try{
		    ByteArrayOutputStream byteOut=new ByteArrayOutputStream();
		    DataOutputStream dataOut=new DataOutputStream(byteOut);
		    
		    String username = (String)System.getProperty("basic.auth.username");
		    String password = (String)System.getProperty("basic.auth.password");		   		    
		   
		    agent.debug("[GM.AGENT] ","[Authentication Provider] username: " + username);
		    
		    // A missing username or password yields null instead of partial credentials.
		    if(username==null || password==null){
		      agent.error("[GM.AGENT] ","[Authentication Provider] Invalid username and/or password");
		      return null;
		    }
		    
		    // Each writeUTF writes a two-byte length followed by modified UTF-8, so the result is
		    // the username record followed by the password record.
		    dataOut.writeUTF(username);
		    dataOut.writeUTF(password);		    		    
		    
		    return byteOut.toByteArray();
		    
		}catch(Exception e){
		    agent.error("[GM.AGENT] ",e);		    
		}
		
	    return null;
	}

	public boolean verify(byte[] credentials) {
		// Do not validate server credentials.
		return true;
	}

}
