package com.zalnoren.mprm.gateway.impl.agent.urlhandler;

import com.zalnoren.mprm.gateway.download.mPRMDownloadAgent;
import com.zalnoren.mprm.net.message.Connection;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * The implementation of the URLConnection.
 */
public class PrmURLConnection extends URLConnection {
  // the stream to download.
  private InputStream stream;
  // the connection to mPRM.
  private final Connection connection;
  // the downloadAgent.
  private final mPRMDownloadAgent agent;

  /**
   * Constructor.
   * @param url - the url to download from.
   * @param agent - the downloadAgent.
   * @param connection - connection to mPRM.
   */
  public PrmURLConnection(URL url, mPRMDownloadAgent agent, Connection connection) {
    // The URL is also stored by the superclass; the download uses url.toExternalForm() in
    // connect().
    super(url);
    this.connection = connection;
    this.url = url;
    this.agent = agent;
    this.connected = false;
  }

  /** {@inheritDoc} */
  public synchronized void connect() throws IOException {
    // A held stream, not the connected flag, marks the connection as made; if downloadBundle
    // returned null, the next call downloads again.
    if (stream != null) {
      // already connected.
      return;
    }
    stream = agent.downloadBundle(connection, url.toExternalForm());
  }

  /** {@inheritDoc} */
  public synchronized InputStream getInputStream() throws IOException {
    // connect() returns early once a stream is held, so repeated calls here download only once.
    if (!connected)  {
      connect();
    }
    return stream;
  }
}
