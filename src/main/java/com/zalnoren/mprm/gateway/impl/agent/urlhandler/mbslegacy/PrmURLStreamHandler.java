package com.zalnoren.mprm.gateway.impl.agent.urlhandler.mbslegacy;

import com.zalnoren.mprm.gateway.download.mPRMDownloadAgent;
import com.zalnoren.mprm.gateway.impl.agent.urlhandler.ConnectionSetter;
import com.zalnoren.mprm.gateway.impl.agent.urlhandler.PrmURLConnection;
import com.zalnoren.mprm.net.message.Connection;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * The implementation of {@link URLStreamHandler} for MBS Legacy framework.
 */
public class PrmURLStreamHandler extends URLStreamHandler implements ConnectionSetter {

  // the connection to mPRM.
  private Connection connection;
  // the downloadAgent.
  private mPRMDownloadAgent agent;

  /** {@inheritDoc} */
  public void setDownloadAgent(mPRMDownloadAgent agent) {
    this.agent = agent;
  }

  /** {@inheritDoc} */
  public void connected(Connection connnection) {
    // Each call replaces the connection used by later openConnection calls; connections already
    // opened keep the one they were given.
    this.connection = connnection;
  }

  /** {@inheritDoc} */
  public void disconnect() {
    // After this, openConnection fails until connected() is called again.
    this.connection = null;
  }

  /**
   * Returns <code>URLConnection</code> for the given url.
   * @param url - url
   * @return a url connection object for the given url
   */
  public URLConnection openConnection(URL url) throws IOException  {
    // Refuses before connected() or after disconnect(), and also when the connection has closed.
    if (connection == null  || connection.isClosed()) {
      throw new IOException("Connection to mPRM is not active.");
    }
    return new PrmURLConnection(url, agent, connection);
  }
}
