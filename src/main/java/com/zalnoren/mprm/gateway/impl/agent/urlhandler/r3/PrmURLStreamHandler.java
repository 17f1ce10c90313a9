package com.zalnoren.mprm.gateway.impl.agent.urlhandler.r3;

import com.zalnoren.mprm.gateway.download.mPRMDownloadAgent;
import com.zalnoren.mprm.gateway.impl.agent.urlhandler.ConnectionSetter;
import com.zalnoren.mprm.gateway.impl.agent.urlhandler.PrmURLConnection;
import com.zalnoren.mprm.net.message.Connection;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import org.osgi.service.url.AbstractURLStreamHandlerService;

/**
 * The implemntation of {@link AbstractURLStreamHandlerService} for OSGi R3 framework.
 */
public class PrmURLStreamHandler extends AbstractURLStreamHandlerService implements ConnectionSetter {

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
    // Each call replaces the connection for later openConnection calls; a PrmURLConnection already
    // returned keeps the one it was given.
    this.connection = connnection;
  }

  /** {@inheritDoc} */
  public void disconnect() {
    // Until connected() is called again, openConnection refuses new connections.
    this.connection = null;
  }

  /**
   * Returns <code>URLConnection</code> for the given url.
   * @param url - url
   * @return a url connection object for the given url
   */
  public URLConnection openConnection(URL url) throws IOException {
    // A null connection means none was set or disconnect() ran; a closed one is refused too, so no
    // PrmURLConnection is built on it.
    if (connection == null  || connection.isClosed()) {
      throw new IOException("Connection to mPRM is not active.");
    }
    return new PrmURLConnection(url, agent, connection);
  }
}
