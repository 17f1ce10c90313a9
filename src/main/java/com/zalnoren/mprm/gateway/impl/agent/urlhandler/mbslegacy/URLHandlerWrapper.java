package com.zalnoren.mprm.gateway.impl.agent.urlhandler.mbslegacy;

import com.zalnoren.mprm.debug.Log;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * <code>URLStreamHandler</code> wrapper that delegates to another URL handler.
 * This class should be registered as URL handler in <code>java.net.URL</code>
 * while the implementation of the target mapped URL handler should be placed
 * as system property under key <code>"mprm.urlhandler"</code>.
 * For example the implementation of <code>PrmUrlStreamHandler</code> for
 * communication with mPRM should be placed as in the following line
 * <code>System.getProperties().put("mprm.urlhandler", prmUrlHandler);</code>.
 * Each mapped <code>URLStreamHandler</code> should have a method with signature:
 * <code>public URLConnection openConnection(URL url)</code>
 */
public class URLHandlerWrapper extends URLStreamHandler {

  /**
   * The log category of the URL handler.
   */
  public static final String URL_HANDLER_CATEGORY = "gm.urlhandler";

  /** {@inheritDoc} */
  public URLConnection openConnection(URL url) throws IOException {
    // Looked up on every call, so the mapped handler can be set or removed at runtime. A value of
    // another type fails this cast outside the try below.
    URLStreamHandler theHandler = (URLStreamHandler) System.getProperties()
        .get("mprm.urlhandler");
    if (theHandler == null) {
      throw new IOException("Connection to mPRM is not active.");
    } else {
      // invoke the mapped handler's openConnection method using reflection
      try {
        // getMethod finds public methods only, so the mapped handler must declare openConnection
        // public; URLStreamHandler's own is protected.
        return (URLConnection) theHandler.getClass().getMethod(
            "openConnection", new Class[] { URL.class }).invoke(theHandler,
            new Object[] { url });
      } catch (InvocationTargetException te) {
        // Unwraps so the handler's own IOException, such as an inactive connection, reaches the
        // caller unchanged.
        if (te.getTargetException() instanceof IOException) {
          throw (IOException) te.getTargetException();
        } else {
          throw new IOException(te.getTargetException().getMessage());
        }
      } catch (Exception e) {
        // Reached for reflection failures such as a missing public method; only the message is
        // kept in the rethrown IOException.
        Log.error(URL_HANDLER_CATEGORY, e);
        throw new IOException(e.getMessage());
      }
    }
  }

}
