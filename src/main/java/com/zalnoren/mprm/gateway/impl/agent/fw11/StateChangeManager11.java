/*
 * Collects configuration changes made by bundles and forwards them to the management server while
 * a connection is up. When the connection opens, the class starts fresh tables, listens for bundle
 * events and registers itself once as a Configuration Admin plugin; closing the connection undoes
 * both. Each configuration update arrives through modifyConfiguration and is filtered in
 * configChanged before its pid is queued and schedule() is called. flush later turns every queued
 * pid into a config info message in the outgoing packet and empties the queue.
 */
package com.zalnoren.mprm.gateway.impl.agent.fw11;

import com.zalnoren.mprm.data.gwprot.SyncRequestPDU;
import com.zalnoren.mprm.gateway.impl.agent.StateChangeManager;
import com.zalnoren.mprm.net.message.Connection;
import com.zalnoren.mprm.net.message.Packet;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.SynchronousBundleListener;
import org.osgi.service.cm.ConfigurationPlugin;

public class StateChangeManager11 extends StateChangeManager implements SynchronousBundleListener, ConfigurationPlugin {

  /**
   * Null until the first connect registers the plugin, and reset to null on disconnect so the next
   * connect registers it again.
   */
  private ServiceRegistration configListenerRegistration;
  /**
   * Maps each pending pid to the location of the bundle that changed it; only the first location
   * is kept until flush empties the table.
   */
  protected Hashtable         changedConfigurations = new Hashtable(7);
  /**
   * Maps a pid to the time in milliseconds at which its next change should be ignored.
   */
  private Hashtable           skipConfigurationChanges    = new Hashtable(5);
  
  
  public StateChangeManager11(BundleContext bc, ManagementAgent11 agent) {
    super(bc, agent);
  }

  @Override
  public void connected(Connection connection, int syncOptions) {
    super.connected(connection, syncOptions);
    // New tables on every connect, so pids queued or marked for skipping in an earlier session are
    // never sent.
    changedConfigurations = new Hashtable(7);
    skipConfigurationChanges = new Hashtable(5);
    bc.addBundleListener(this);
    initCache();
    if (configListenerRegistration == null) {
      Hashtable props = new Hashtable();
      // A ranking above 1000, which the Configuration Admin specification reserves for plugins
      // that only watch the final properties and do not change them.
      props.put("service.cmRanking", new Integer(1001));
      configListenerRegistration = bc.registerService(getConfigListernerInterfaceName(), this, props);
    }
  }

  @Override
  public void disconnected() {
    try {
      // Both calls throw IllegalStateException if the context or the registration is no longer
      // valid; that is ignored so the state is still cleared below.
      bc.removeBundleListener(this);
      if (configListenerRegistration != null) configListenerRegistration.unregister();
    } catch (IllegalStateException ignore) {};
    configListenerRegistration = null;
    super.disconnected();
  }

  //ConfigurationPlugin interface

  public synchronized void  modifyConfiguration(ServiceReference ref, Dictionary properties) {
    Bundle bundle = ref.getBundle();
    // References whose bundle is gone give no location to report, so they are dropped.
    if (bundle == null) return;
    configChanged(bundle.getLocation(), properties);
  }
  
  public synchronized void skipConfigurationChange(String pid) {

    if (pid == null) return;
    // Each call overwrites any earlier mark for the same pid, so only the newest time counts.
    skipConfigurationChanges.put(pid, new Long(System.currentTimeMillis()));
  }

  public void flush(Packet packet) {
    super.flush(packet);
    // Locks the table so no pid can be added between writing the messages and clearing them.
    synchronized (changedConfigurations) {
      for (Enumeration en = changedConfigurations.keys(); en.hasMoreElements();) {
        String pid = (String) en.nextElement();
        ((ManagementAgent11)agent).getCMAgent().makeConfigInfoMessage((String)changedConfigurations.get(pid), pid, packet);
      }
      changedConfigurations.clear();
    }
  }  

  protected String getConfigListernerInterfaceName() {
    return ConfigurationPlugin.class.getName();
  }
  
  protected void configChanged(String bundleLocation, Dictionary properties) {
    
    if (agent.isFrameworkStopping()) return;
    agent.debug("[GM.AGENT] ", "Modified config.");
    if (conn == null || bundleLocation == null || properties == null) return;
    // Configurations of bundles listed in installed are not reported.
    if (installed.containsKey(bundleLocation)) return;

    String pid = (String) properties.get("service.pid");
    agent.debug("[GM.AGENT] ", "Modified config - pid: " + pid);
    
    if (pid == null) return;

    // The mark is removed whether or not it still applies, so it suppresses at most one change.
    // Example: marked at 1000 ms, a change at 3500 ms (2500 ms later) is ignored, while one at
    // 4500 ms (3500 ms later) is queued.
    Long skipChange  = (Long)skipConfigurationChanges.remove(pid);
    if (skipChange != null && (System.currentTimeMillis() - skipChange.longValue()) < 3000) return;

    // Changes are queued only while a job runs or the server asked to sync configurations.
    if (!runningJob && !agent.isSyncOn(SyncRequestPDU.CONFIGURATIONS_FLAG))
      return; //check if sync
    try {
      if (changedConfigurations.get(pid) == null) {
        changedConfigurations.put(pid, bundleLocation);
      }
    } catch (Exception e) {
      agent.debug("[GM.AGENT] ", e);
    }
    schedule();
  }


}
