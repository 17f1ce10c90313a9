/*
 * Adds start level support on top of the earlier agent, taking the StartLevel service from a
 * tracker that start opens before the parent starts and stop closes after the parent stops. Server
 * jobs can set a bundle's start level, the framework's level or the initial bundle level, and each
 * failure is written into the job response instead of being thrown. Bundle info, sync records and
 * state change messages get a bundle's start level and persistent start flag added when the
 * service is present. A framework start level change is pushed straight to the server, and a URL
 * stream handler for the mprm protocol can be registered and unregistered.
 */
package com.zalnoren.mprm.gateway.impl.agent.fw3;

import com.zalnoren.mprm.data.gwprot.BundleSyncInfo;
import com.zalnoren.mprm.data.gwprot.ChangeStatePDU;
import com.zalnoren.mprm.data.gwprot.FrameworkBundleInfo;
import com.zalnoren.mprm.data.gwprot.JobResponsePDU;
import com.zalnoren.mprm.data.gwprot.PDU;
import com.zalnoren.mprm.gateway.impl.agent.fw11.ManagementAgent11;
import com.zalnoren.mprm.gateway.impl.agent.urlhandler.r3.PrmURLStreamHandler;
import com.zalnoren.mprm.net.message.Message;
import com.zalnoren.mprm.net.message.Packet;

import java.util.Hashtable;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.startlevel.StartLevel;
import org.osgi.service.url.URLStreamHandlerService;
import org.osgi.util.tracker.ServiceTracker;

public abstract class ManagementAgent3 extends ManagementAgent11 {

  protected ServiceTracker          startLevelTracker;
  private   ServiceRegistration     mprmURLRegistration;

  public void start(BundleContext bc) {
    // Opened before super.start so the start level data is already there when the parent starts
    // sending bundle data.
    startLevelTracker = new ServiceTracker(bc, StartLevel.class.getName(), null);
    startLevelTracker.open();
    super.start(bc);
  }

  public void stop(BundleContext bc) {
    super.stop(bc);
    if(startLevelTracker != null) {
        startLevelTracker.close();
    }
  }

  protected void setBundleStartLevel(Bundle bundle, int level, Packet response, JobResponsePDU jobResponse) {
    // Every caller looks the service up again, because the tracker can lose it at any time.
    StartLevel startLevel = (StartLevel) startLevelTracker.getService();
    if (startLevel == null) {
      jobResponse.addErrorMessage("StartLevel service is not available.");
      return;
    }
    try {
      debug("[GM.AGENT] ", "Setting start level on bundle  " + bundle + " to " + level);
      startLevel.setBundleStartLevel(bundle, level);
      // A synthetic STARTED event makes the state manager report the bundle's new level to the
      // server.
      stateManager.bundleChanged(new BundleEvent(BundleEvent.STARTED, bundle));
    } catch (Exception e) {
      jobResponse.addErrorMessage("Error while setting bundle start level - " + e.toString());
    }
  }

  protected void setFrameworkStartLevel(int level, Packet response, JobResponsePDU jobResponse) {
    StartLevel startLevel = (StartLevel) startLevelTracker.getService();
    if (startLevel == null) {
      jobResponse.addErrorMessage("StartLevel service is not available.");
      return;
    }

    try {
      int myStartLevel = startLevel.getBundleStartLevel(bc.getBundle());
      // Lowering the framework below the agent's own level would stop the agent; for example, with
      // the agent at level 5 a request for 3 is refused while 5 or more is passed on.
      if (level < myStartLevel) {
        jobResponse.addErrorMessage("Framework start level cannot be set to a value lower than the level of the mPRM Management Agent: " + level);
        return;
      }

      startLevel.setStartLevel(level);
    } catch (Exception e) {
      jobResponse.addErrorMessage("Error while setting framrework start level - " + e.toString());
    }
    
  }
  


  protected void setInitialStartLevel(int level, Packet response, JobResponsePDU jobResponse) {
    StartLevel startLevel = (StartLevel) startLevelTracker.getService();
    if (startLevel == null) {
      jobResponse.addErrorMessage("StartLevel service is not available.");
      return;
    }
    try {
      startLevel.setInitialBundleStartLevel(level);
      // The accepted level is echoed to the server in the response packet.
      Message message = response.beginMessage(PDU.INITIAL_START_LEVEL);
      message.getOutput().writeInt(level);
    } catch (Exception e) {
      jobResponse.addErrorMessage("Error while setting bundle initial start level - " + e.toString());
    }
  }

  public int getStartLevel() {
    StartLevel startLevel = (StartLevel) startLevelTracker.getService();
    if (startLevel == null) {
      error("[GM.AGENT] ", "StartLevel service is not available.");
      // 0 signals that no level is known.
      return 0;
    }
    return startLevel.getStartLevel();
  }

  public int getInitialStartLevel() {
    StartLevel startLevel = (StartLevel) startLevelTracker.getService();
    if (startLevel == null) {
      error("[GM.AGENT] ", "StartLevel service is not available.");
      return 0;
    }
    return startLevel.getInitialBundleStartLevel();
  }

  protected FrameworkBundleInfo makeFrameworkBundleInfo(Bundle bundle) {
    FrameworkBundleInfo result = super.makeFrameworkBundleInfo(bundle);
    // Start level data is asked for only for bundles that are not uninstalled.
    if (bundle.getState() != Bundle.UNINSTALLED) {
      StartLevel startLevel = (StartLevel) startLevelTracker.getService();
      if (startLevel == null) {
        error("[GM.AGENT] ", "StartLevel service is not available.");
        return result;
      }
      try {
        result.setStartLevel(startLevel.getBundleStartLevel(bundle));
        result.setPersistentlyStarted(startLevel.isBundlePersistentlyStarted(bundle));
      } catch (IllegalStateException e) {
        error("[GM.AGENT] ", e);
      }
    }
    return result;
  }
  
  protected void fillBundleSyncInfo(Bundle bundle, BundleSyncInfo rec) {
    super.fillBundleSyncInfo(bundle, rec);
    StartLevel startLevel = (StartLevel) startLevelTracker.getService();
    if (startLevel == null) {
      error("[GM.AGENT] ", "StartLevel service is not available");
      return;
    }
    try {
      rec.startLevel = startLevel.getBundleStartLevel(bundle);
      rec.persistentlyStarted = startLevel.isBundlePersistentlyStarted(bundle);
    } catch (Exception e) {
      error("[GM.AGENT] ", e);
    }
  }

  protected ChangeStatePDU makeChangeStatePDU(Bundle bundle) {
    if (bundle.getState() != Bundle.UNINSTALLED) {
      StartLevel startLevel = (StartLevel) startLevelTracker.getService();
      if (startLevel == null) {
        error("[GM.AGENT] ", "StartLevel service is not available");
        // Without the service, the parent's message is sent without start level data.
        return super.makeChangeStatePDU(bundle);
      }
      try {
        int state = bundle.getState();
        int level = startLevel.getBundleStartLevel(bundle);
        boolean persistentlyStarted = startLevel.isBundlePersistentlyStarted(bundle);
        return new ChangeStatePDU(state, level, persistentlyStarted, bundle.getLocation());
      } catch (IllegalStateException e) {
        error("[GM.AGENT] ", e);
      }
    }
    // Uninstalled bundles, and bundles whose lookup threw, also get the parent's message.
    return super.makeChangeStatePDU(bundle);
  }

  public void frameworkEvent(FrameworkEvent event) {

    if (event.getType() == FrameworkEvent.STARTLEVEL_CHANGED) {
      debug("[GM.AGENT] ", "Start Level Changed");
      // The change is sent only after the framework has started and while a connection exists;
      // otherwise it is dropped and not passed to the parent.
      if (isFrameworkStarted() && connection != null) {
        try {
          Packet packet = connection.createPacket();
          Message message = packet.beginMessage(PDU.START_LEVEL);
          message.getOutput().writeInt(getStartLevel());
          connection.send(packet);
        } catch (Exception e) {
          debug("[GM.AGENT] ", e);
        }
        // Returns at once so a start level event never reaches the parent handler.
        return;
      }
    } else {
      super.frameworkEvent(event);
    }
  }  

  protected void registerPrmURLHandler() {
    if (mprmURLRegistration == null) {
      urlHandlerSetter = new PrmURLStreamHandler();
      // The table is sized for its one entry.
      Hashtable props = new Hashtable(2,1.0f);
      // The standard url.handler.protocol property names every scheme the handler serves, here
      // both spellings of the same name.
      props.put("url.handler.protocol", new String[]{"mprm", "MPRM"});
      mprmURLRegistration = bc.registerService(URLStreamHandlerService.class.getName(), urlHandlerSetter ,props);
    }
  }

   protected void unregisterPrmURLHandler() {
    if (mprmURLRegistration != null) {
      try {
        // Exceptions, such as one from an already unregistered service, are ignored so the field
        // is still cleared and a later register call can work again.
        mprmURLRegistration.unregister();
      } catch (Exception e) {
      }
      mprmURLRegistration = null;
    }
  }

}
