/*
 * Reports ConfigurationAdmin changes and deletions for a management agent on top of the batching
 * inherited from StateChangeManager11. A pid-to-bundle-location map is rebuilt from every
 * registered ConfigurationAdmin on connect and whenever such a service registers or unregisters.
 * Delete events rely on that map, because a deleted configuration can no longer be queried for its
 * location. Updates go straight to configChanged, deletions are queued in deletedConfigs, and
 * flush appends one DELETE_CONFIG message per queued deletion after the superclass output.
 */
package com.zalnoren.mprm.gateway.impl.agent.r4;

import com.zalnoren.mprm.data.gwprot.PDU;
import com.zalnoren.mprm.data.gwprot.SyncRequestPDU;
import com.zalnoren.mprm.gateway.impl.agent.fw11.ManagementAgent11;
import com.zalnoren.mprm.gateway.impl.agent.fw11.StateChangeManager11;
import com.zalnoren.mprm.net.message.Connection;
import com.zalnoren.mprm.net.message.Message;
import com.zalnoren.mprm.net.message.Packet;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.cm.ConfigurationEvent;
import org.osgi.service.cm.ConfigurationListener;

public class StateChangeManagerR4 extends StateChangeManager11 implements ConfigurationListener {
  /**
   * Maps pid to location for deletions not yet flushed; it is cleared on connect and after each
   * flush, and an entry is dropped if the same pid is updated first.
   */
  private final Hashtable                deletedConfigs = new Hashtable<String, String>(4);
  /**
   * Rebuilds the pid map for every ConfigurationAdmin event except MODIFIED, i.e. on registration
   * and unregistration.
   */
  private final ServiceListener          cmListener;

  private Hashtable                      pidToLocation = new Hashtable();

  public StateChangeManagerR4(BundleContext bc, ManagementAgent11 agent) {
    super(bc, agent);
    this.cmListener = new ServiceListener() {
      public void serviceChanged(ServiceEvent event) {
        if (event.getType() != ServiceEvent.MODIFIED) {
          fillPidToLocation();
        }
      }
    };
  }

  public void connected(Connection connection, int syncOptions) {
    // Deletions queued in a previous session are discarded, so they are not resent.
    deletedConfigs.clear();

    try {
      // A failure to register the listener is only logged, which leaves the map rebuilt just this
      // once.
      bc.addServiceListener(cmListener, "(objectClass=" + ConfigurationAdmin.class.getName() + ')');
    } catch (Exception exc) {
      agent.debug("[GM.AGENT] ", exc);
    }
    // The map is built before the superclass connect runs, so it is ready for delete events.
    fillPidToLocation();
    super.connected(connection, syncOptions);
  }

  public void disconnected() {
    try {
      // An IllegalStateException here means the bundle context is no longer valid, so there is
      // nothing to remove.
      bc.removeServiceListener(cmListener);
    } catch (IllegalStateException ise) {
      // ignore
    }
    super.disconnected();
  }

  public void configurationEvent(ConfigurationEvent event) {
    // Events are ignored unless a job is running or configuration sync is enabled.
    if (!runningJob && !agent.isSyncOn(SyncRequestPDU.CONFIGURATIONS_FLAG)) {
      return;
    }
    // The service is taken from the event's own reference and is released in the finally block
    // below.
    ConfigurationAdmin cm = (ConfigurationAdmin) bc.getService(event.getReference());
    if (cm == null) {
      return;
    }

    String pid;
    try {
      pid = event.getPid();

      Configuration config;
      switch (event.getType()) {
      case ConfigurationEvent.CM_DELETED:
        try {
          // The location has to come from the map, because the configuration is gone; an unbound
          // or unknown pid queues nothing but still schedules.
          String location = (String)pidToLocation.get(event.getPid());
          if (location != null) {
            // Any pending change for the pid is dropped, so a stale update is not sent alongside
            // the deletion.
            changedConfigurations.remove(pid);
            deletedConfigs.put(pid, location);
            pidToLocation.remove(pid);
          }
          schedule();
        } catch (Exception exc) {
          agent.debug("[GM.AGENT] ", exc);
        }
        return;

      case ConfigurationEvent.CM_UPDATED:
        config = cm.getConfiguration(pid, null);
        String location = config.getBundleLocation();
        if (location == null) {
          // only configurations bound to a bundle are reported
          return;
        }
        configChanged(location, config.getProperties());
        // An update cancels a pending deletion of the same pid, e.g. when a configuration is
        // deleted and recreated before the next flush.
        deletedConfigs.remove(pid);
        pidToLocation.put(pid, location);
        // check for config addition to MSF
        try {
          // For a factory configuration, this looks for another pid of the same factory bound to
          // the same location; if the listing holds only this pid, it counts as the first.
          String factoryPid = event.getFactoryPid();
          if (factoryPid != null) {
            Configuration[] configs = cm.listConfigurations(null);
            boolean firstConfig = true;
            if (configs != null) {
              for (int i = 0; i < configs.length; i++) {
                if (factoryPid.equals(configs[i].getFactoryPid()) &&
                    !pid.equals(configs[i].getPid()) &&
                    location.equals(configs[i].getBundleLocation())) {
                  firstConfig = false;
                  break;
                }
              }
            }
            if (firstConfig) {
              // first config added to MSF - send foo config
              configChanged(location, CMAgentR4.getFooConfig(factoryPid, false));
            }
          }
        } catch (Exception exc) {
          agent.debug("[GM.AGENT] ", exc);
        }
        return;

      default: return;
      }
    } catch (IOException exc) {
      agent.debug("[GM.AGENT] ", exc);
    } finally {
      bc.ungetService(event.getReference());
    }
  }

  /**
   * Superclass output goes first; holding the Hashtable's own lock keeps concurrent put and remove
   * calls from changing the set between enumeration and clear.
   */
  public void flush(Packet packet) {
    super.flush(packet);
    synchronized (deletedConfigs) {
      for (Enumeration keys = deletedConfigs.keys(); keys.hasMoreElements();) {
        final String key = (String) keys.nextElement();
        try {
          Message message = packet.beginMessage(PDU.DELETE_CONFIG);
          DataOutputStream out = message.getOutput();
          // The payload is the location followed by the pid.
          out.writeUTF((String) deletedConfigs.get(key));
          out.writeUTF(key);
        } catch (Exception exc) {
          agent.debug("[GM.AGENT] ", exc);
        }
      }
      // Entries whose message failed are cleared too, so they are not retried.
      deletedConfigs.clear();
    }
  }

  protected String getConfigListernerInterfaceName() {
    return ConfigurationListener.class.getName();
  }

  /**
   * The new map is built separately and assigned at the end, so lookups keep using the old map
   * until the rebuild finishes; an exception assigns whatever was collected so far.
   */
  private void fillPidToLocation() {
    Hashtable pidToLocation = new Hashtable();
    try {
      ServiceReference[] sRefs = bc.getServiceReferences(ConfigurationAdmin.class.getName(), null);
      if (sRefs != null) {
        for (int i = 0; i < sRefs.length; i++) {
          cmOn((ConfigurationAdmin) bc.getService(sRefs[i]), pidToLocation);
          bc.ungetService(sRefs[i]);
        }
      }
    } catch (Exception exc) {
      agent.debug("[GM.AGENT] ", exc);
    }
    this.pidToLocation = pidToLocation;
  }

  /**
   * Only configurations bound to a location are recorded; a null listing adds nothing.
   */
  private void cmOn(ConfigurationAdmin cm, Hashtable pidToLocation) throws IOException, InvalidSyntaxException {
    Configuration[] configs = cm.listConfigurations(null);
    if (configs != null) {
      for (int i = 0; i < configs.length; i++) {
        String location = configs[i].getBundleLocation();
        if (location != null) {
          pidToLocation.put(configs[i].getPid(), location);
        }
      }
    }
  }
}
