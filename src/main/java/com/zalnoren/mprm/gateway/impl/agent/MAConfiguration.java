/*
 * Keeps the management agent's view of the provisioning data. A service listener tracks the
 * ProvisioningService, and getters read gateway id, manager URL, ports and flags from its
 * information dictionary, using defaults when the service is missing. Writes go back through
 * addInformation, and each write's expected update count is recorded so that the MODIFIED event it
 * causes is skipped. Other modifications that change the gateway id or manager URL call
 * agent.reset(). start() begins tracking and close() ends it; registration notifies
 * agent.provisioningServiceRegistered and unregistration calls agent.disconnect.
 */
package com.zalnoren.mprm.gateway.impl.agent;

import com.zalnoren.mprm.gateway.config.PRMConfigConstants;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.service.provisioning.ProvisioningService;

public class MAConfiguration implements PRMConfigConstants, ServiceListener {

  private ManagementAgent agent;

  private BundleContext bc;

  /**
   * Tracked service, or null before registration, after unregistration and after close(). Readers
   * copy it into a local first, because listener callbacks can replace it at any time.
   */
  private ProvisioningService prvService;

  /**
   * Update counts expected from this class's own writes. Each count is removed when its MODIFIED
   * event arrives, so that event does not reset the agent.
   */
  private Vector ignoredUpdates = new Vector();

  /**
   * Cached provisioning.spid and prm.manager.url values, refreshed when the service is set or
   * modified and nulled on unregistration.
   */
  private String gatewayId, managerUrl;

  public MAConfiguration(ManagementAgent ma, BundleContext bc) {
	this.agent = ma;
	this.bc = bc;
  }

  public void start() {
    try {
      // The listener is added before the current reference is looked up, so a registration between
      // the two steps is not missed. If both paths see the same service, setProvisioningService
      // ignores the second call.
      bc.addServiceListener(this, "(objectClass="
              + ProvisioningService.class.getName() + ")");
    } catch (InvalidSyntaxException e) {
      agent.debug("[GM.AGENT] ", e);
    }

    final ServiceReference ref = bc.getServiceReference(
            ProvisioningService.class.getName());

    if (ref != null) {
      setProvisioningService(ref);
    }
  }

  public Dictionary getInfo() {
    final ProvisioningService ps = prvService;
    // Returns the service's dictionary itself, or null when no service is tracked.
    return ps == null ? null : ps.getInformation();
  }

  public String getGatewayId() {
    return gatewayId;
  }
  
  public String getParentName(){
	  return getProperty("prm.parent.path", null);
  }
  
  public void setGatewayId(String sGatewayId){
	  gatewayId=sGatewayId;
	  // setProperty skips the write when the stored value is already equal.
	  setProperty("provisioning.spid",sGatewayId);
  }

	public String getManagerUrl() {
	  // When no URL is cached it is built from transport, host and port and saved. For example,
	  // prm.transport "tcp", prm.secure "true", host "h" and port "5" give "secure.tcp:h:5". If
	  // there is no host, the cached value (null or empty) is returned unchanged.
	  if (managerUrl == null || managerUrl.length() == 0) {
		final String host = getManagerHostName();
		if (host == null || host.length() == 0) {
		  return managerUrl;
		}
		managerUrl = getTransport() + ':' + host + ':' + getManagerPort();
		setManagerUrl(managerUrl);
	  }
	  
	  // set by property prm.authenticate=true option for 
	  // server authentication for secure protocols only
	  if (getServerAuthentication() && managerUrl.startsWith("secure:")) {
		if (managerUrl.indexOf('?') == -1) {
		  return new StringBuilder().append(managerUrl).append('?').append(
			"prm.authenticate").append("=true").toString();
		} else if (managerUrl.indexOf("prm.authenticate") == -1) {
		  return new StringBuilder().append(managerUrl).append('&').append(
			"prm.authenticate").append("=true").toString();
		}
	  }
	  return managerUrl;
	}

  public void setManagerUrl(String sManagerUrl) {
    managerUrl = sManagerUrl;
    setProperty("prm.manager.url", sManagerUrl);
  }

  public int getLocalPort() {
    // Any transport containing "http", including "secure.http", returns 1 or 0 depending on
    // prm.secure. Other transports read prm.local.port, which defaults to 1502 and writes that
    // default back.
    if (getTransport().indexOf("http") != -1) {
      return getSecureConnect() ? 1 : 0;
    } else {
      return getIntProperty("prm.local.port", 1502);
    }
  }

  private boolean getSecureConnect() {
    final String sIsSecure = getProperty("prm.secure", "false");
    // The Boolean(String) constructor yields true only for "true" in any letter case; every other
    // value counts as false.
    return new Boolean(sIsSecure).booleanValue();
  }
  
  /**
   * @return if server has to authenticate Gateway
   */
  public boolean getServerAuthentication() {
    final String sIsSecure = getProperty("prm.authenticate", "false");
    return new Boolean(sIsSecure).booleanValue();
  }

  public String getDisplayName() {
    return getProperty("prm.name", null);
  }

  public boolean getLocked() {
    final String sIsLocked = getProperty("prm.locked", "false");
    return new Boolean(sIsLocked).booleanValue();
  }

  public String getOwner() {
    return getProperty("prm.owner", null);
  }

  public String getPlatformProfile() {
    return getProperty("prm.platform.profile", null);
  }
  
  public String getRedundantList(){
	  return getProperty("prm.redundant.list", null);
  }
  
  public void setRedundantList(String redundantList){
	  setProperty("prm.redundant.list",redundantList);
  }

  public void clearConfigurationData() {
    agent.debug("[GM.AGENT] ", "Clear configuration data.");
    final ProvisioningService ps = prvService;
    if (ps == null) {
      return;
    }

    final Dictionary clearedData = new Hashtable();
    final Dictionary provisioningData = ps.getInformation();
    final Enumeration en;
    // copy the provisioning data while holding its lock
    synchronized(provisioningData) {
      final Object keys[] = new Object[provisioningData.size()];
      en = provisioningData.keys();
      for (int index = 0; en.hasMoreElements();) {
        keys[index++] = en.nextElement();
      }

      for (int i = 0; i < keys.length; i++) {
        clearedData.put(keys[i], provisioningData.get(keys[i]));
      }
    }

    // Only the manager connection keys and provisioning.reference are dropped. managerUrl is
    // cleared as well, so the next getManagerUrl rebuilds it from whatever host data remains.
    clearedData.remove("prm.manager.url");
    clearedData.remove("prm.gm.host");
    clearedData.remove("prm.gm.host.ip");
    clearedData.remove("prm.gm.port");
    clearedData.remove("prm.boot.url");
    clearedData.remove("provisioning.reference");

    managerUrl = null;
    ps.setInformation(clearedData);
  }

  public void reProvision() {
    agent.debug("[GM.AGENT] ", "Reprovisioning........");
    final ProvisioningService ps = prvService;
    if (ps == null) {
      return;
    }

    // The existing provisioning.reference is re-added unchanged through addInformation. Without a
    // service nothing happens, and without the key the method only logs.
    final String provisionigUrl = (String) ps.getInformation().get(
            "provisioning.reference");

    if (provisionigUrl != null) {
      final Dictionary data = new Hashtable();
      data.put("provisioning.reference", provisionigUrl);
      ps.addInformation(data);
    } else {
      agent.debug("[GM.AGENT] ", "Provisioning URL is not found in the " +
              "provisioning dictionary.");
    }
  }

  private String getProperty(String key, String defValue) {
    // return the default value if ProvisioningService is not registered yet 
    final ProvisioningService ps = prvService;
    return ps != null ? getProperty(ps.getInformation(), key, defValue)
            : defValue;
  }

  /**
   * Get the value of a certain property from specified provisioning
   * <code>dict</code>.
   *
   * @param dict
   *            provisioning data.
   * @param key
   *            key of the property.
   * @param defValue
   *            default value for the property if <code>dict</code> doesn't
   *            contain such property or it's value is <code>null</code>.
   * @return the value of the property from specified <code>dict</code>.
   */
  private String getProperty(Dictionary dict, String key, String defValue) {
    final Object result = dict.get(key);
    // Absent, non-String and empty values all give the default, and prm.gm.host "no" counts as
    // absent. With that host value getManagerHostName returns null, so getManagerUrl does not
    // build a URL.
    return result == null || !(result instanceof String)
        || ((String) result).length() == 0
        || ("prm.gm.host".equals(key) && "no".equals(result))
        ? defValue : (String) result;
  }

  private int getIntProperty(String key, int defValue) {
    final ProvisioningService ps = prvService;
    return ps != null ? getIntProperty(ps.getInformation(), key, defValue)
            : defValue;
  }

  /**
   * Get the int value of a certain property from specified provisioning
   * <code>dict</code>.
   *
   * @param dict
   *            provisioning data.
   * @param key
   *            key of the property.
   * @param defValue
   *            default value for the property if <code>dict</code> doesn't
   *            contain such property or it's value is <code>null</code>.
   * @return the value of the property from specified <code>dict</code>.
   */
  private int getIntProperty(Dictionary dict, String key, int defValue) {
    final String val = getProperty(dict, key, null);
    // A missing value is written back as the default. A non-numeric value makes Integer.parseInt
    // throw NumberFormatException.
    if (val == null || val.length() == 0) {
      setProperty(key, String.valueOf(defValue));
      return defValue;
    }
    return Integer.parseInt(val);
  }

  private void setProperty(String propName, String propValue) {
	agent.debug("[GM.AGENT] ", "Set Provisioning Property: " + propName + ":" + propValue);
    final ProvisioningService ps = prvService;
    if (ps == null) {
      return;
    }

    final Dictionary info = ps.getInformation();
    // propertiesEquals treats null and "" as equal, so storing either over the other is skipped.
    // Otherwise null is stored as "".
    if (propertiesEquals(propValue, (String) info.get(propName))) {
      return;
    }

    if (propValue == null) {
      propValue = "";
    }

    final Dictionary toAdd = new Hashtable(1, 1.0f);
    toAdd.put(propName, propValue);

    // Records the current update count plus one before addInformation, so
    // provisioningServiceModified can recognize and skip the event this write causes. The lock is
    // the same one the listener handlers use.
    synchronized (this) {
      final Integer key = (Integer) info.get(
              ProvisioningService.PROVISIONING_UPDATE_COUNT);
      ignoredUpdates.addElement(new Integer(key.intValue() + 1));
    }
    ps.addInformation(toAdd);
  }

  public void serviceChanged(ServiceEvent event) {
    final int eventType = event.getType();
    final ServiceReference ref = event.getServiceReference();
    // Event types other than these three are ignored.
    switch (eventType) {
      case ServiceEvent.REGISTERED:
        setProvisioningService(ref);
        break;
      case ServiceEvent.MODIFIED:
        provisioningServiceModified(ref);
        break;
      case ServiceEvent.UNREGISTERING:
        unsetProvisioningService(ref);
        break;
    }
  }

  private void setProvisioningService(ServiceReference ref) {
    // Only a non-null service that differs from the tracked one is adopted. The cached id and URL
    // are read raw from its dictionary, and the agent is notified outside the lock.
    final ProvisioningService ps = (ProvisioningService) bc.getService(ref);
    synchronized (this) {
      if (ps == null || ps == prvService) {
        return;
      }

      prvService = ps;
      agent.debug("[GM.AGENT] ", "ProvisioningService registered.");
      final Dictionary info = ps.getInformation();
      gatewayId = getGatewayId(info);
      managerUrl = getManagerUrl(info);
    }
    agent.provisioningServiceRegistered();
  }

  private void unsetProvisioningService(ServiceReference ref) {
    // The reference is released first, and state is cleared only if it belonged to the tracked
    // service; agent.disconnect runs while the lock is held.
    final ProvisioningService ps = (ProvisioningService) bc.getService(ref);
    bc.ungetService(ref);
    synchronized (this) {
      if (ps != prvService) {
        return;
      }

      prvService = null;
      agent.debug("[GM.AGENT] ", "ProvisioningService unregistered.");
      agent.disconnect();
      gatewayId = managerUrl = null;
    }
  }

  private void provisioningServiceModified(ServiceReference ref) {
    final ProvisioningService ps = (ProvisioningService) bc.getService(ref);
    bc.ungetService(ref);
    synchronized (this) {
      if (ps != prvService) {
        return;
      }

      // An update count found in ignoredUpdates came from this class's own setProperty, so it is
      // removed and the event is dropped.
      final Integer updateCount = (Integer) ref.getProperty(
          ProvisioningService.PROVISIONING_UPDATE_COUNT);
      if (ignoredUpdates.removeElement(updateCount)) {
        return;
      }

      final Dictionary info = ps.getInformation();
      final String oldGatewayID = gatewayId;
      final String oldMPRMUrl = managerUrl;

      gatewayId = getGatewayId(info);
      managerUrl = getManagerUrl(info);
      // Both comparisons use propertiesEquals, so a change between null and "" is not a change. If
      // neither value changed the agent is left alone; otherwise reset runs outside the lock.
      if (propertiesEquals(oldGatewayID, gatewayId)
          && propertiesEquals(getManagerUrl(), oldMPRMUrl)) {
        // property modified but not relevant to Management Agent
        agent.debug("[GM.AGENT] ", "ProvisioningData has changed, but agent will not recconnect.");
        return;
      }
    }

    agent.debug("[GM.AGENT] ", "ProvisioningData has changed. Reseting Management Agent.");
    agent.reset();
  }

  private boolean propertiesEquals(String property1, String property2) {
    // For example, (null, "") and ("", null) are equal, while ("a", null) is not.
    if (property1 == null || property1.length() == 0) {
      return property2 == null || property2.length() == 0;
    } else {
      return property1.equals(property2);
    }
  }

  private String getGatewayId(Dictionary dict) {
    return getProperty(dict, "provisioning.spid", null);
  }

  private String getManagerUrl(Dictionary dict) {
    return getProperty(dict, "prm.manager.url", null);
  }

  private String getManagerHostName() {
    return getProperty("prm.gm.host", null);
  }

  private String getManagerPort() {
    return getProperty("prm.gm.port", "0");
  }

  private String getTransport() {
    // The default transport is "udp". With prm.secure set, "tcp" becomes "secure.tcp", while a
    // value already starting with "secure" is kept.
    String result = getProperty("prm.transport", "udp");
    if (getSecureConnect()) {
      if (!result.startsWith("secure")) {
        result = "secure." + result;
      }
    }
    return result;
  }

  public void close() {
    bc.removeServiceListener(this);
    // After this call every getter returns its default and setProperty does nothing until start()
    // runs again.
    prvService = null;
  }
}
