/*
 * Connects the gateway protocol to the OSGi Configuration Admin and MetaType services: commands
 * are applied to configurations, and configuration and metadata replies are written into packets.
 * The constructor registers a listener and looks up both services. serviceChanged then keeps cm
 * and mtService current, and most public methods return early or report CONFIG_ADMIN_SERVICE_NA
 * when the service they need is null. A bundle's configurations are listed together with one
 * placeholder dictionary per factory pid. The placeholder's service.pid is FOO_CONFIG_PREFIX plus
 * the factory pid, and makeConfigInfoMessage rebuilds such pids locally instead of asking
 * Configuration Admin. Each outgoing dictionary is stamped with a version string hashed from the
 * metatype attribute definitions.
 */
package com.zalnoren.mprm.gateway.impl.agent.r4;

import com.zalnoren.mprm.data.gwprot.CommandPDU;
import com.zalnoren.mprm.data.gwprot.ConfigSyncInfo;
import com.zalnoren.mprm.data.gwprot.ExternalizableDictionaryStreamer;
import com.zalnoren.mprm.data.gwprot.JobResponsePDU;
import com.zalnoren.mprm.data.gwprot.PDU;
import com.zalnoren.mprm.gateway.impl.agent.fw11.CMAgent;
import com.zalnoren.mprm.gateway.impl.agent.fw11.ManagementAgent11;
import com.zalnoren.mprm.net.message.Message;
import com.zalnoren.mprm.net.message.Packet;
import com.zalnoren.mprm.util.checksum.DictionaryHash;
import com.zalnoren.mprm.util.externalizable.StringStreamer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.cm.ManagedServiceFactory;
import org.osgi.service.metatype.AttributeDefinition;
import org.osgi.service.metatype.MetaTypeInformation;
import org.osgi.service.metatype.MetaTypeService;
import org.osgi.service.metatype.ObjectClassDefinition;
import org.osgi.service.packageadmin.ExportedPackage;
import org.osgi.service.packageadmin.PackageAdmin;

public class CMAgentR4 implements CMAgent, ServiceListener {

  private static final String CONFIG_ADMIN_SERVICE_NA = "Configuration Admin service is not active.";
  
  /**
   * getFooConfig(pid, false) prepends this to a factory pid to form a placeholder pid, and
   * makeConfigInfoMessage turns any pid starting with it back into a placeholder dictionary with
   * getFooConfig(pid, true).
   */
  public static final String FOO_CONFIG_PREFIX = "!@#$%1234_";
  
  private final static String CM_CLASS = ConfigurationAdmin.class.getName();
  
  private final static String MT_SERVICE_CLASS = MetaTypeService.class.getName();
  
  /**
   * Key added to each outgoing configuration dictionary; its value is the decimal string returned
   * by calculateMetadataVersion.
   */
  private final static String METATYPE_VERSION = "properties.metatype.version";
  
  private final BundleContext bc;
  
  /**
   * Null while no Configuration Admin service is known; set in the constructor and replaced or
   * cleared by serviceChanged.
   */
  private ConfigurationAdmin cm;
  
  private MetaTypeService mtService;
   
  private final ManagementAgent11 agent;
  
  /**
   * Matches references whose objectClass names ManagedServiceFactory; it stays null if
   * createFilter throws, and getConfigFactories uses it.
   */
  private Filter managedServiceFactoryFilter;
  
  // -2 by default; -3 when org.welnetra.services.metatype is exported by com.zalnoren.mbs.osgi.api
  private int metatypeImplVersion = -2;
  
  public CMAgentR4(ManagementAgent11 managementAgent, BundleContext bc) {
	this.agent = managementAgent;
    this.bc = bc;
    try {
      this.managedServiceFactoryFilter = bc.createFilter("(objectClass=" + ManagedServiceFactory.class.getName() + ')');
    } catch (InvalidSyntaxException e) {
      agent.debug("[GM.AGENT] ", e);
    }
    // The listener is added before the current services are looked up, so a service registered
    // after the lookup still reaches serviceChanged. No filter is given, so every service event
    // arrives and serviceChanged sorts them by objectClass.
    bc.addServiceListener(this);
    ServiceReference ref = bc.getServiceReference(CM_CLASS);
    if (ref != null) {
      cm = (ConfigurationAdmin) bc.getService(ref); 
    }
    ref = bc.getServiceReference(MT_SERVICE_CLASS);
    if (ref != null) {
      mtService = (MetaTypeService) bc.getService(ref); 
    }
    
    
    // determine which bundle exports the metatype implementation package
    ref = bc.getServiceReference(org.osgi.service.packageadmin.PackageAdmin.class.getName());
    if (ref == null) {
        agent.debug("[GM.AGENT] ", "PackageAdmin service is not available. Will use "+metatypeImplVersion+" as metatypeImplVersion");
    } else {
      org.osgi.service.packageadmin.PackageAdmin packageAdmin = (org.osgi.service.packageadmin.PackageAdmin) bc.getService(ref);
      if (packageAdmin == null) {
        agent.debug("[GM.AGENT] ", "PackageAdmin service is not available. Will use "+metatypeImplVersion+" as metatypeImplVersion");
      } else {
        org.osgi.service.packageadmin.ExportedPackage export = packageAdmin.getExportedPackage("org.welnetra.services.metatype");
        if (export == null) {
            agent.debug("[GM.AGENT] ", "org.welnetra.services.metatype is not exported. Will use "+metatypeImplVersion+" as metatypeImplVersion");
        } else {
           Bundle bundle = export.getExportingBundle();
           if (bundle == null) {
        	 agent.debug("[GM.AGENT] ", "Cannot find the budle exporting org.welnetra.services.metatype. Will use "+metatypeImplVersion+" as metatypeImplVersion");
           } else {
             // Only this exporting bundle switches the value to -3, and any other exporter keeps
             // -2; getMetaData passes the value to MetatypeSerializer.write.
             if ("com.zalnoren.mbs.osgi.api".equals(bundle.getSymbolicName())) {
               metatypeImplVersion = -3;
             }
           }
        }
      }
    }
  } 

  @Override
  public void close() {
    // Removes the listener added in the constructor, after which cm and mtService no longer follow
    // service changes.
    bc.removeServiceListener(this); 
  }

  public void serviceChanged(ServiceEvent event) {
    ServiceReference ref = event.getServiceReference();
    // A service may be registered under several interface names, so each name is checked in turn.
    String[] types = (String[]) (String[]) ref.getProperty(Constants.OBJECTCLASS);
    for(int i = 0; i < types.length; i++) {
      // Other event types such as MODIFIED are ignored; a newly registered service replaces any
      // reference already held.
      if (event.getType() == ServiceEvent.REGISTERED) {
        if (CM_CLASS.equals(types[i])) {
          cm = (ConfigurationAdmin)bc.getService(ref);
        } else if (MT_SERVICE_CLASS.equals(types[i])) {
          mtService = (MetaTypeService)bc.getService(ref);
        }
      } else if (event.getType() == ServiceEvent.UNREGISTERING) {
          if (CM_CLASS.equals(types[i])) {
            cm  = null;
            bc.ungetService(ref);
          } else if (MT_SERVICE_CLASS.equals(types[i])) {
            mtService = null;
            bc.ungetService(ref);
          }
      }
    }
  }

  // CMAgent
  @Override
  public ConfigSyncInfo[] getConfigurationSyncInfos(long bundleId) {
    // Returns null whenever getConfigurations does, otherwise one entry per dictionary in the same
    // order. For a placeholder of factory pid "f", pid is FOO_CONFIG_PREFIX + "f". The hash covers
    // the whole dictionary, including the METATYPE_VERSION entry added by getBundleConfigurations.
    Dictionary[] configs = getConfigurations(bundleId);
    if (configs == null) {
      return null;
    }
    ConfigSyncInfo[] result = new ConfigSyncInfo[configs.length];
    for (int i = 0; i < result.length; i++) {
      result[i] = new ConfigSyncInfo();
      result[i].pid = (String) configs[i].get(Constants.SERVICE_PID);
      result[i].hash = DictionaryHash.calculateHash(configs[i]);
    }
    return result;
  }
  
  // CMAgent
  @Override
  public void makeConfigInfoMessage(String location, String pid, Packet packet) {
    // With no Configuration Admin, or on any exception (which is only logged), nothing is written
    // into the packet.
    if (cm == null) {
      return;
    }
    try {
      Dictionary conf;
      // For pid FOO_CONFIG_PREFIX + "f", the result has factory pid "f" and the prefixed pid
      // unchanged as service.pid.
      if (pid.startsWith(FOO_CONFIG_PREFIX)) {
        conf = getFooConfig(pid, true);
      }
      else {
        // Under the Configuration Admin contract, getConfiguration creates a configuration when
        // none exists, and its properties are null until the first update; the overload below then
        // writes nothing.
        conf = cm.getConfiguration(pid, location).getProperties();
      }
      makeConfigInfoMessage(location, conf, packet);
    } catch (Exception e) {
      agent.debug("[GM.AGENT] ", e);
    }
  }

  // CMAgent
  @Override
  public void makeConfigInfoMessage(String location, Dictionary conf, Packet packet) {
    // conf is changed in place by adding METATYPE_VERSION before it is serialized. The version is
    // keyed by the factory pid when present, else by service.pid, and the bundle is found by
    // location. If no bundle is found, calculateMetadataVersion yields "0". The message holds the
    // location, written by StringStreamer, followed by the dictionary.
    try {
      if (conf != null) {
        String fpid = (String) conf.get(ConfigurationAdmin.SERVICE_FACTORYPID);
        conf.put(METATYPE_VERSION, calculateMetadataVersion(agent.getStateChangeManager().findByLocation(location),  fpid != null ? fpid : (String) conf.get(Constants.SERVICE_PID)));
        Message message = packet.beginMessage(PDU.CONFIG_INFO);
        DataOutputStream out = message.getOutput(); 
        StringStreamer.writeString(out, location);
        ExternalizableDictionaryStreamer.write(conf, out);
      }
    }
    catch (Exception e) {
      agent.debug("[GM.AGENT] ", e);
    }
  }

  // CMAgent
  @Override
  public Dictionary[] getConfigurations(long bundleId) {
    // A bundleId of -1 becomes a null bundle, which getBundleConfigurations answers with null;
    // getBundle also returns null for an unknown id.
    if (cm == null) {
      return null; 
    }
    try {
      return getBundleConfigurations(bundleId == -1 ? null : bc.getBundle(bundleId));
    } catch (Exception e) {
      agent.debug("[GM.AGENT] ", e);
      return null;
    }
  }
	
  // CMAgent
  @Override
  public void getMetaData(Message message, Packet packet) {
    // The request carries pid then location as UTF strings. The METADATA reply holds pid,
    // location, the factory flag, the serialized definition and the version string. A missing
    // service, an unknown bundle, no definition or any exception all leave the packet without a
    // reply.
    if (mtService == null) {
      return;  
    }
    try {
      DataInputStream in = message.getInput();
      String pid = in.readUTF();
      String location = in.readUTF();
      agent.debug("[GM.AGENT] ", "getMetadata:\n\tpid: "+pid+"\n\tmetatypeImplVersion: "+metatypeImplVersion+"\n\tlocation: "+location);
      Bundle bundle = agent.findByLocation(location);      
      if (bundle == null) {
        return; 
      }
      MetaTypeInformation mtInfo = mtService.getMetaTypeInformation(bundle);
      ObjectClassDefinition ocd = getOCD(mtInfo, pid);
      if (ocd == null) {
        return;  
      }
      boolean isFactory = false;
      String[] factoryPids = mtInfo == null ? null : mtInfo.getFactoryPids();
      if (factoryPids != null) {
        for (int i = 0; i < factoryPids.length; i++) {
          if (pid.equals(factoryPids[i])) {
            isFactory = true;
            break;
          }
        }
      }
      Message res = packet.beginMessage(PDU.METADATA);
      DataOutputStream out = res.getOutput();
      out.writeUTF(pid);
      out.writeUTF(location);
      out.writeBoolean(isFactory);
      MetatypeSerializer.write(bundle.getBundleId(), ocd, out, metatypeImplVersion);
      // The version is recomputed through getOCD(Bundle, String), which fetches the metatype
      // information again for the bundle.
      out.writeUTF(calculateMetadataVersion(bundle, pid));
    } catch (Exception e) {
      agent.debug("[GM.AGENT] ", e);
    }
  }

  private ObjectClassDefinition getOCD(Bundle bundle, String pid) {
    if (bundle == null) {
      return null;
    }
    return getOCD(mtService.getMetaTypeInformation(bundle), pid);
  }    

  /**
   * Plain pids are searched before factory pids, and the definition is asked for with a null
   * locale. The result is null when mtInfo is null, when the pid is in neither list, or when an
   * exception occurs.
   */
  private ObjectClassDefinition getOCD(MetaTypeInformation mtInfo, String pid) {
    try {
      if (mtInfo == null) {
    	agent.debug("[GM.AGENT] ", "No MTP for "+pid);
    	return null;
      }
      String[] pids = mtInfo.getPids();
      if (pids != null) {
        for (int i = 0; i < pids.length; i++) {
          if (pids[i].equals(pid)) {
            return mtInfo.getObjectClassDefinition(pid, null);
          }
        }
      }
      String[] factoryPids = mtInfo.getFactoryPids();
      if (factoryPids != null) {
        for (int i = 0; i < factoryPids.length; i++) {
          if (pid.equals(factoryPids[i])) {
            return mtInfo.getObjectClassDefinition(pid, null);
          }
        }
      } else {
        return null;  
      }
    } catch (Exception e) {
      agent.debug("[GM.AGENT] ", e);
    }
    return null;
  }
  
  /**
   * Adds, for each attribute, the hash of its id, its cardinality, its type, the hash of its name
   * and the hash of its description (0 when null); int overflow wraps. Example: id hash 10,
   * cardinality 0, type 1, name hash 20 and no description give "31". Since the sum ignores order,
   * reordering attributes keeps the value. A null bundle or no definition yields "0", and an
   * exception returns the partial sum.
   */
  private String calculateMetadataVersion(Bundle bundle, String pid) {
    int hash = 0;
    try {
      if (bundle == null) {
        return "0";  
      }
      ObjectClassDefinition ocd = getOCD(bundle, pid);
      if (ocd != null) {
        AttributeDefinition[] defs = ocd.getAttributeDefinitions(ObjectClassDefinition.ALL);
        if (defs != null) {
          for (int i = 0; i < defs.length;  i++) {
            hash += defs[i].getID().hashCode();
            hash += defs[i].getCardinality();
            hash += defs[i].getType();
            hash += defs[i].getName().hashCode();
            hash += (defs[i].getDescription() == null ? 0 : defs[i].getDescription().hashCode());
          }
        }
      }
    } catch (Exception e) {
      agent.debug("[GM.AGENT] ", e);
    }
    return String.valueOf(hash);
  }

  
  // CMAgent
  @Override
  public void setConfiguration(CommandPDU pdu, Packet response,
		                JobResponsePDU		jobResponse) {
  	// Only the first location is used. New keys are merged into the existing properties, and a
  	// String value is converted to the type of the existing non-String value under the same key.
  	// With old Integer 5 and new "7", the stored value is new Integer("7"), while "abc" adds an
  	// error.
  	String   pid = pdu.getPid();
  	String[] locations = pdu.getLocations();
  	String   location = (locations != null && locations.length > 0) ? locations[0] : null;
  	// Copied into a local variable so that serviceChanged clearing the field cannot affect the
  	// rest of this method.
  	ConfigurationAdmin cm = this.cm;

    if (cm == null) {
      jobResponse.addErrorMessage(CONFIG_ADMIN_SERVICE_NA);
      return;
    }
    try {
      Configuration config = cm.getConfiguration(pid, location);

      Dictionary oldProps = config.getProperties();
      Dictionary newProps = pdu.getProperties();

      if (oldProps == null) {
      	// With no stored properties, the incoming dictionary is stored as is, with no type
      	// conversion.
      	oldProps = newProps;
      } else {
        Enumeration keys = newProps.keys();

        while (keys.hasMoreElements()) {
          String key = (String) keys.nextElement();
      	  Object newValue = newProps.get(key);

      	  if (newValue instanceof String) {
      	  	Object oldValue = oldProps.get(key);

      	  	if (oldValue != null && !(oldValue instanceof String)) {

      	  		if (oldValue instanceof Character) { 
      	  			// A Character property accepts only one-character strings; "x" becomes 'x' and
      	  			// "xy" is rejected.
      	  			if (((String) newValue).length() != 1) {
      	  				jobResponse.addErrorMessage("Cannot assign multi-character string to a Char property!");
      	  			  return;
      	  			}
      	  			newValue = new Character(((String) newValue).charAt(0));
      	  		} else {
      	  			Class valueType = oldValue.getClass();

      	  			try {
                  // Any other existing type needs a public constructor taking a String; a missing
                  // constructor or a throwing one both end in the same error.
                  Constructor stringConstuctor = valueType.getConstructor(new Class[] { String.class });
      	  				newValue = stringConstuctor.newInstance(new Object[] { newValue });
      	  			} catch (Throwable e) { 
      	  				jobResponse.addErrorMessage("Value does not match the type of the property!");
                  return;
      	  			}
      	  		}
      	  	}
      	  }

      	  oldProps.put(key, newValue);
        }
      }
      // Reached only when every key converted, so a rejected value returns before update and
      // leaves the stored configuration as it was.
      config.update(oldProps);
      
      String fpid = config.getFactoryPid();
      // For a factory configuration the factory pid is tested, so config info is sent only when no
      // service is registered under that pid.
      if (!isServiceRegistered(fpid != null ? fpid : pid))  {
        // no service with this pid is registered, so send config_info
        makeConfigInfoMessage(location, pid, response);
      }
    } catch (IOException e) {
      jobResponse.addErrorMessage(e.toString());
      agent.debug("[GM.AGENT] ", e);
    }
  } 


  // CMAgent
  @Override
  public void setConfiguration(String location, Dictionary config, 
                               Packet response, JobResponsePDU jobResponse) {
	if (cm == null) {
      return;
	}
    // A factory pid in the dictionary makes a new factory instance on every call; otherwise the
    // configuration named by service.pid is fetched or created.
    String fpid = (String) config.get(ConfigurationAdmin.SERVICE_FACTORYPID);
    try {
      Configuration configuration = fpid == null ? cm.getConfiguration((String) config.get(Constants.SERVICE_PID), location) 
                                                 : cm.createFactoryConfiguration(fpid, location); 
      configuration.update(config);
    } catch (IOException e) {
      // Errors go into the job response when there is one, otherwise into an ERROR_MESSAGE in the
      // response packet.
      if (jobResponse != null) {
        jobResponse.addErrorMessage(e.toString());  
      } else {
        try {
          response.beginMessage(PDU.ERROR_MESSAGE).setData(e.toString());
        } catch (IOException ioe) {
          agent.debug("[GM.AGENT] ", ioe);
        }
      }
      agent.debug("[GM.AGENT] ", e);
    }
  }

  // CMAgent
  @Override
  public void createConfiguration(CommandPDU pdu, Packet response,
		                          JobResponsePDU jobResponse) {    
  	// The pid from the command is used as a factory pid, and Configuration Admin generates the new
  	// configuration's own pid. Creation is refused when a configuration whose service.pid equals
  	// this pid already exists.
  	String   pid = pdu.getPid();
  	String[] locations = pdu.getLocations();
  	String   location = (locations != null && locations.length > 0) ? locations[0] : null;

  	if (cm == null) {
      jobResponse.addErrorMessage(CONFIG_ADMIN_SERVICE_NA);
      return;
    }

    if (configExists(pid)) {
      jobResponse.addErrorMessage("Configuration with pid '" + pid + "' allready exists!");
      return;
    }
    
    try {
      Configuration config = cm.createFactoryConfiguration(pid, location);
      if (isServiceRegistered(pid)) {
        agent.getStateChangeManager().skipConfigurationChange(config.getPid());
      }
      Dictionary props = pdu.getProperties();
      config.update(props);
      // The reply is built from the properties as stored after update, not from the command's
      // dictionary.
      makeConfigInfoMessage(location, config.getProperties(), response);
    } catch (Exception e) {
      jobResponse.addErrorMessage(e.toString());
      agent.debug("[GM.AGENT] ", e);
    }
  }



  // CMAgent
  @Override
  public void removeConfiguration(CommandPDU pdu, Packet response, JobResponsePDU jobResponse) {
  	// Without property names the whole configuration is deleted; with names, only those keys are
  	// removed, and config info follows when no service is registered under the pid.
  	String   pid = pdu.getPid();
    String[] locations = pdu.getLocations();
    String[] properties = pdu.getPropertyNames();
    String   location = (locations != null && locations.length > 0) ? 
                         locations[0] : null;    

    if (cm == null) {
      jobResponse.addErrorMessage(CONFIG_ADMIN_SERVICE_NA);
      return;
    }

    try {
      if (!configExists(pid)) {
        jobResponse.addErrorMessage("There is no configuration with pid: " + pid);
        return;
      } 
      Configuration config =  cm.getConfiguration(pid, location);
      if (properties == null || properties.length == 0) {
        // remove config
        Message message = response.beginMessage(PDU.DELETE_CONFIG);
        DataOutputStream out = message.getOutput(); 
        // Bundle location and pid are written before delete, because a deleted Configuration can
        // no longer be queried under the Configuration Admin contract.
        out.writeUTF(config.getBundleLocation()); 
        out.writeUTF(config.getPid());
        config.delete();
      } else {
        // remove properties
        Dictionary props = config.getProperties();
        // update runs after each single removal, so n names cause n updates; a name that is absent
        // removes nothing.
        for (int i = 0; i < properties.length; i++) {
          props.remove(properties[i]);
          config.update(props);
        }
        
        if (!isServiceRegistered(pid))  {
          // no service with this pid is registered, so send config_info
          makeConfigInfoMessage(location, pid, response);
        }
      }
    } catch (IOException e) {
      jobResponse.addErrorMessage(e.toString());
      agent.debug("[GM.AGENT] ", e);
    }
  }


  private boolean configExists(String pid) {
    try {
      // The pid is escaped first, so pid "a(b" gives the filter "(service.pid=a\(b)". Any
      // exception yields false.
      String filter = '(' + Constants.SERVICE_PID + '=' + escapeFilterValue(pid) + ')';
      Configuration[] res = cm.listConfigurations(filter);
      return (res != null && res.length > 0);
    } catch (Exception e) {
      agent.debug("[GM.AGENT] ", e);
    }
    return false;
  }

  private boolean isServiceRegistered(String pid) {
    try {
      // A null class name matches services of every type; the framework returns null when nothing
      // matches, so non-null means at least one service.
      ServiceReference refs[] = bc.getServiceReferences((String) null, '(' + Constants.SERVICE_PID + '=' + escapeFilterValue(pid) + ')');
      return (refs != null);
      
    } catch (InvalidSyntaxException e) {
       agent.debug("[GM.AGENT] ", e);
    }
    return false;
  }

  // escapes the characters that have a special meaning in an LDAP filter value
  private static String escapeFilterValue(String value) {
    // Null passes through unchanged; "x*y" becomes "x\*y".
    if (value == null) {
      return null;
    }
    StringBuffer sb = new StringBuffer(value.length());
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      if (c == '\\' || c == '(' || c == ')' || c == '*') {
        sb.append('\\');
      }
      sb.append(c);
    }
    return sb.toString();
  }

  /**
   * Keeps every configuration bound to this bundle's location, then adds one placeholder per
   * distinct factory pid. Factory pids come from registered ManagedServiceFactory services,
   * metatype factory pids and factory configurations found in the loop. Example: one factory
   * configuration of "f" plus a factory service with pid "f" gives two dictionaries, the
   * configuration and a single placeholder. Null is returned only when both sources are null, so
   * an empty array is possible.
   */
  private Dictionary[] getBundleConfigurations(Bundle bundle) throws IOException, InvalidSyntaxException {
    if (cm == null || bundle == null) {
      return null; 
    }
    Configuration[] configurations = cm.listConfigurations(null);
    Vector managedServiceFactories = getConfigFactories(bundle);
    if (configurations == null && managedServiceFactories == null) {
      return null; 
    }
    Vector v = new Vector();
    if (configurations != null) {
      String bundleLocation = bundle.getLocation();
      for (int i = 0; i < configurations.length; i++) {
        if (bundleLocation.equals(configurations[i].getBundleLocation())) {
          Dictionary conf = configurations[i].getProperties();
          conf.put(METATYPE_VERSION, calculateMetadataVersion(bundle, 
                                                  configurations[i].getFactoryPid() != null ? configurations[i].getFactoryPid() : configurations[i].getPid()));
          v.addElement(conf);
          if (configurations[i].getFactoryPid() != null) {
            managedServiceFactories = addSpecial(managedServiceFactories, configurations[i].getFactoryPid());
          }
        }
      }
    }
    if (managedServiceFactories != null) {
      for (int i = 0; i < managedServiceFactories.size(); i++) {
        String factoryPid = (String) managedServiceFactories.elementAt(i);
        Dictionary conf = getFooConfig(factoryPid, false);
        conf.put(METATYPE_VERSION, calculateMetadataVersion(bundle, factoryPid));
        v.addElement(conf);
      }
    }
    Dictionary[] result = new Dictionary[v.size()];
    v.copyInto(result);
    return result;
  }

  private Vector getConfigFactories(Bundle bundle) {
    Vector configFactories = null;
    if (bundle != null) {
      // Collects the service.pid of each service registered by the bundle that matches the factory
      // filter, then the bundle's metatype factory pids. The result is null when nothing is found,
      // and an exception for one reference is logged without stopping the loop.
      ServiceReference[] sRefs = bundle.getRegisteredServices();
      if (sRefs != null && sRefs.length != 0) {
        for (int i = 0; i < sRefs.length; i++) {
          try {
            if (managedServiceFactoryFilter.match(sRefs[i])) {
              configFactories = addSpecial(configFactories, sRefs[i].getProperty(Constants.SERVICE_PID));
            }
          } catch (Exception e) {
            agent.debug("[GM.AGENT] ", e);
          }
        }
      }
         
      if (mtService != null) {
          MetaTypeInformation mtInfo = mtService.getMetaTypeInformation(bundle);
          if (mtInfo != null) {
            String[] factoryPids = mtInfo.getFactoryPids();
            if (factoryPids != null && factoryPids.length != 0) {
              for (int i = 0; i < factoryPids.length; i++) {
                configFactories = addSpecial(configFactories, factoryPids[i]);
              }
            }
          }
        } 
    }
    return configFactories;
  }

  /**
   * Builds a two-entry dictionary in both modes: getFooConfig(FOO_CONFIG_PREFIX + "f", true) and
   * getFooConfig("f", false) both give factory pid "f" and service.pid FOO_CONFIG_PREFIX + "f".
   */
  static Dictionary getFooConfig(String pid, boolean withPrefix) {
    Dictionary conf = new Hashtable(1,1.0f);
    if (withPrefix) {
      conf.put(ConfigurationAdmin.SERVICE_FACTORYPID, pid.substring(FOO_CONFIG_PREFIX.length()));
      conf.put(Constants.SERVICE_PID, pid);
    } else {
      conf.put(ConfigurationAdmin.SERVICE_FACTORYPID, pid);
      conf.put(Constants.SERVICE_PID, FOO_CONFIG_PREFIX + pid);
    }
    return conf;
  }

  /**
   * Creates the vector on first use and appends only values not already present, by equals,
   * keeping first-seen order. Callers must assign the result back, because a null input returns a
   * new vector.
   */
  private static Vector addSpecial(Vector v, Object obj) {
    if (v == null) {
      v = new Vector(2);
    }
    if (!v.contains(obj)) {
      v.addElement(obj);
    }
    return v;
  }

}
