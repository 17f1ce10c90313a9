/*
 * Declares callbacks for receiving a download agent, learning of an established connection, and
 * disconnecting.
 */
package com.zalnoren.mprm.gateway.impl.agent.urlhandler;

import com.zalnoren.mprm.gateway.download.mPRMDownloadAgent;
import com.zalnoren.mprm.net.message.Connection;

public interface ConnectionSetter
{
  void setDownloadAgent( mPRMDownloadAgent mdAgent );
  void connected( Connection connection );
  void disconnect();
}
