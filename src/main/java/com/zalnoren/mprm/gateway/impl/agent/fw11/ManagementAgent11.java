/*
 * Adapts the base management agent to OSGi 1.1 frameworks. start builds the configuration agent
 * and the state change manager through the two abstract factory methods, fetches PermissionAdmin
 * if the framework offers it, and only then runs the base start; stop runs the base stop before
 * closing the configuration agent. Configuration requests are forwarded to the CMAgent, and
 * start-level operations are answered with a 'not supported' error. Permission requests read,
 * merge and write PermissionAdmin entries and echo the stored result as PERMISSIONS_PDU messages.
 * refreshPackages blocks until the framework reports that the package refresh finished or a
 * timeout passes.
 */
package com.zalnoren.mprm.gateway.impl.agent.fw11;

import com.zalnoren.mprm.data.gwprot.CommandPDU;
import com.zalnoren.mprm.data.gwprot.ConfigSyncInfo;
import com.zalnoren.mprm.data.gwprot.FrameworkBundleInfo;
import com.zalnoren.mprm.data.gwprot.JobResponsePDU;
import com.zalnoren.mprm.data.gwprot.PDU;
import com.zalnoren.mprm.data.gwprot.PermissionsPDU;
import com.zalnoren.mprm.gateway.impl.agent.ManagementAgent;
import com.zalnoren.mprm.gateway.impl.agent.StateChangeManager;
import com.zalnoren.mprm.net.message.Message;
import com.zalnoren.mprm.net.message.Packet;
import com.zalnoren.mprm.util.externalizable.StringStreamer;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Dictionary;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.ServiceReference;
import org.osgi.service.packageadmin.PackageAdmin;
import org.osgi.service.permissionadmin.PermissionAdmin;
import org.osgi.service.permissionadmin.PermissionInfo;

/**
 * Module implementing the core logic for the 1.1 OSGi framework implementations.
 */
public abstract class ManagementAgent11 extends ManagementAgent {
    
    /**
     * Manager for configurations.
     */
    protected CMAgent cmAgent;

    /**
     * The permission admin 
     */
    protected PermissionAdmin permAdmin;

    /////////////////////////
    // Adapters' public API 
    /////////////////////////

    /**
     * Activate the management agent
     * 
     * @param bc the bundle context to use 
     */
    @Override
    public void start(BundleContext bc)
    {
        // cmAgent, permAdmin and stateManager are all assigned before super.start(bc) runs, so
        // they are already set for anything the base start triggers.
        cmAgent = createCMAgent(bc);
        
        // PermissionAdmin is looked up once here and not tracked afterwards; when it is absent
        // permAdmin stays null, and each permission method checks for that and skips
        // PermissionAdmin.
        ServiceReference ref = bc.getServiceReference(PermissionAdmin.class.getName());
        if (ref != null)
            permAdmin = (PermissionAdmin) bc.getService(ref);

	    // stateManager is inherited; getStateChangeManager casts it to StateChangeManager11, so
	    // createStateManager must return that type or the cast there throws ClassCastException.
	    stateManager = createStateManager(bc);
	    super.start(bc);
    }
    
    /**
     * Deactivate the management agent
     */
    @Override
    public void stop(BundleContext bc)
    {
        super.stop(bc);
        // Runs after super.stop(bc) returns, so cmAgent stays open for the whole base shutdown.
        cmAgent.close();
    }
    
    ////////////////////
    // Abstract methods 
    ////////////////////
    /**
     * Creates the internal configuration admin manager
     * 
     * @param bc the bundle context to use 
     */
    protected abstract CMAgent createCMAgent(BundleContext bc);

    /**
     * Creates the internal state change manager
     * 
     * @param bc the bundle context to use
     * @return the state change manager
     */
    protected abstract StateChangeManager createStateManager(BundleContext bc);

    /////////////////////////////////////
    // Management API implementation
    /////////////////////////////////////

    protected CMAgent getCMAgent(){
      return cmAgent;
    }

    @Override
    protected void setBundleStartLevel(Bundle bundle, int bundleStartLevel, 
                    Packet packet, JobResponsePDU jobResp) {
        // Only an error text is added to jobResp; nothing is written to the packet and the
        // bundle's start level is left unchanged.
        jobResp.addErrorMessage("Operation not supported on 1.1 OSGi frameworks."); //$NON-NLS-1$
    } 
    
    @Override
    protected void setFrameworkStartLevel(int level, Packet response, JobResponsePDU jobResp){
        jobResp.addErrorMessage("Operation not supported on 1.1 OSGi frameworks."); //$NON-NLS-1$
    }
    
    @Override
    protected void setInitialStartLevel(int bundleStartLevel, Packet response, JobResponsePDU jobResp){
        jobResp.addErrorMessage("Operation not supported on 1.1 OSGi frameworks."); //$NON-NLS-1$
    }
    
    @Override
    public int getStartLevel() {
        // Returns 0 without consulting the framework, the same value as getInitialStartLevel.
        return 0;
    }
    
    @Override
    public int getInitialStartLevel() {
        return 0;
    }

    @Override
    protected void processGetMetaData(Message req, Packet resp)
    {
    	// Metadata requests are answered entirely by cmAgent, which writes into resp.
    	cmAgent.getMetaData(req, resp);
    }
    
    @Override
    protected void processGetConfigInfo(Message req, Packet resp)
    {
        // The request carries the bundle location followed by the configuration PID, read in that
        // order; if reading fails the error is only logged and makeConfigInfoMessage is not
        // called.
        try {
            DataInputStream in = req.getInput();
            String location = StringStreamer.readString(in);
            String pid = StringStreamer.readString(in);
            cmAgent.makeConfigInfoMessage(location, pid, resp);
        } catch (IOException ex) {
            debug("[GM.AGENT] ", ex);
        }
    }
    
    /**
     * @see CMAgent#getConfigurations(long)
     */
    @Override
    protected void setConfigurations(long bundleId, FrameworkBundleInfo info) {
        // The configurations for bundleId are stored on the info object the caller passes in
        // rather than returned.
        info.setConfigs(cmAgent.getConfigurations(bundleId));
    }
    
    /**
   * @see CMAgent#setConfiguration(CommandPDU, Packet, JobResponsePDU)
     */
    @Override
    protected void setConfiguration(CommandPDU c, Packet response, JobResponsePDU r) {
        cmAgent.setConfiguration(c, response, r);
    }
    
    /**
     * @see CMAgent#setConfiguration(String, Dictionary, Packet, JobResponsePDU)
    */
    @Override
    protected void setConfiguration(String pid, Dictionary props, Packet response,
            JobResponsePDU r) {
        cmAgent.setConfiguration(pid, props, response, r);
    }
    
    /**
   * @see CMAgent#createConfiguration(CommandPDU, Packet, JobResponsePDU)
     */
    @Override
    protected void createConfiguration(CommandPDU c, Packet response, JobResponsePDU r) {
        cmAgent.createConfiguration(c, response, r);
    }
    
    /**
   * @see CMAgent#removeConfiguration(CommandPDU, Packet, JobResponsePDU)
     */
    @Override
    protected void removeConfiguration(CommandPDU p, Packet response, JobResponsePDU r) {
	cmAgent.removeConfiguration(p, response, r);
    }
    
   /**
    * @see CMAgent#getConfigurationSyncInfos(long)
    */
    @Override
    protected ConfigSyncInfo[] getConfigurationSyncInfos(long bundleId) { 
	return cmAgent.getConfigurationSyncInfos(bundleId);
     }              

    ///////////////////////////
    // Permissions Adapter
    ///////////////////////////

    /**
     * @return the assigned permissions for the given bundle location (the default
     * permissions if location is null) or null, if permission admin is not available
     */
    @Override
    protected String[] getPermissions(String location) {
        if (permAdmin == null)
        {
            return null;
        }
                
        // A null location selects the framework-wide default permissions; a location with no entry
        // of its own gives null from PermissionAdmin, which permissionsToStrings passes on as
        // null.
        PermissionInfo[] perms = location != null ?
            permAdmin.getPermissions(location) :
            permAdmin.getDefaultPermissions();

        return permissionsToStrings(perms);        
    }
    
    @Override
    protected void setPermissions(CommandPDU pdu, Packet response, JobResponsePDU jobResp)
    {
        String[] permissions = pdu.getPermissions();
        String[] locations = pdu.getLocations();
    
        if (permAdmin != null)
        {
            if (locations != null)
            {
                // A single entry equal to ("<<default>>") asks to drop the location's own
                // permissions: setting null makes PermissionAdmin fall back to the default
                // permissions for it. Any other list is merged into what the location already has.
                boolean defPerms = (permissions != null && permissions.length == 1 
                        && ("(\"<<default>>\")").equals(permissions[0]));
                
                try
                {
                    // Locations are handled one by one; if one throws, the catch below ends the
                    // loop, so earlier locations stay changed with their PDUs written while later
                    // ones are skipped. When locations is null nothing is changed and no error is
                    // added.
                    for (int i=0; i<locations.length; i++)
                    {
                        if (defPerms)
                            permAdmin.setPermissions(locations[i], null);
                        else 
                        {
                            PermissionInfo[] current = permAdmin.getPermissions(locations[i]);
                            // A null permissions array makes unionPermissions throw
                            // NullPointerException, which the outer catch turns into an error
                            // message.
                            PermissionInfo[] newPermissions = unionPermissions(current, permissions);                        
                            permAdmin.setPermissions(locations[i], newPermissions);
                        }
                            
                        // Reads the entry back after writing, so the PDU reports what
                        // PermissionAdmin actually stored for this location rather than the
                        // requested list.
                        PermissionInfo[] newPermissions = permAdmin.getPermissions(locations[i]);
                        PermissionsPDU permPDU = new PermissionsPDU();
                        permPDU.setBundleLocation(locations[i]);
                        permPDU.setPermissions(permissionsToStrings(newPermissions));
                                
                        try
                        {
                            // One PERMISSIONS_PDU message per location; a write failure is only
                            // logged and the loop carries on with the next location.
                            Message m = response.beginMessage(PDU.PERMISSIONS_PDU);
                            permPDU.write(m.getOutput());
                        } catch (IOException e)
                        {
                            debug("[GM.AGENT] ", e);
                        }    
                    }
                } catch (Exception e)
                {
                    jobResp.addErrorMessage(e.toString());
                }
            }
        } else {
            jobResp.addErrorMessage("Permissions checking is not enabled on target framework."); //$NON-NLS-1$
        }        
    }
    
    @Override
    protected void replacePermissions(CommandPDU pdu, Packet response, JobResponsePDU jobResp)
    {
        String[] permissions = pdu.getPermissions();
        String[] locations = pdu.getLocations();
    
        if (permAdmin != null)
        {        
            // Conversion runs before the try, so a string that PermissionInfo cannot parse throws
            // out of this method instead of becoming an error message. A null permissions array
            // converts to null.
            PermissionInfo[] newPermissions = toPermissionInfos(permissions);
            
            try
            {
                // No locations means the default permissions are replaced; the echoed PDU then has
                // no bundle location and carries the requested list, not a read-back.
                if (locations == null || locations.length == 0)
                {   // set default
                    permAdmin.setDefaultPermissions(newPermissions);                                                        
                    PermissionsPDU permPDU = new PermissionsPDU();
                    permPDU.setPermissions(permissionsToStrings(newPermissions));
                            
                    try
                    {
                        Message m = response.beginMessage(PDU.PERMISSIONS_PDU);
                        permPDU.write(m.getOutput());
                    } catch (IOException e)
                    {
                        debug("[GM.AGENT] ", e);
                    }
                }
                else { // set permissions based on locations
                    for (int i=0; i<locations.length; i++)
                    {
                        // Replaces the location's permissions instead of merging into them.
                        permAdmin.setPermissions(locations[i], newPermissions);
                        // newPermissions now holds this location's read-back value, and that value
                        // is what the next location is set to: for locations A and B, B receives
                        // what PermissionAdmin returned for A.
                        newPermissions = permAdmin.getPermissions(locations[i]);
                        
                        PermissionsPDU permPDU = new PermissionsPDU();
                        permPDU.setBundleLocation(locations[i]);
                        permPDU.setPermissions(permissionsToStrings(newPermissions));
                                
                        try
                        {
                            Message m = response.beginMessage(PDU.PERMISSIONS_PDU);
                            permPDU.write(m.getOutput());
                        } catch (IOException e)
                        {
                            debug("[GM.AGENT] ", e);
                        }    
                    }
                }                       
            } catch (Exception e)
            {
            	// Any failure is both logged and reported; locations processed before it keep
            	// their new permissions.
            	debug("[GM.AGENT] ", e);
                jobResp.addErrorMessage(e.toString());
            }            
        } else {
            jobResp.addErrorMessage("Permissions checking is not enabled on target framework."); //$NON-NLS-1$
        }    
    }
    
    @Override
    protected void setPermissions(String location, String[] permissions, Packet response, JobResponsePDU jobResp)
    {
        // Without PermissionAdmin this returns silently, while the CommandPDU variants add an
        // error message.
        if (permAdmin == null)
            return;

        try {            
            // Merging into an empty array only removes duplicates, so the location's permissions
            // are replaced by the given list, e.g. ["P","P","Q"] is stored as [P, Q].
            PermissionInfo[] newPermissions = unionPermissions(new PermissionInfo[0], permissions);
            permAdmin.setPermissions(location, newPermissions);
        } catch (Exception e)
        {
            // Errors go to jobResp when there is one; otherwise they are sent back as an
            // ERROR_MESSAGE message in the response packet.
            if (jobResp != null)
            { 
                jobResp.addErrorMessage(e.toString());   
            } else {
                try {
                    response.beginMessage(PDU.ERROR_MESSAGE).setData(e.toString()); 
                } catch (IOException e1) {
                    debug("[GM.AGENT] ", e);
                }
            }
        }
    }    
    
    @Override
    protected void removePermissions(CommandPDU pdu, Packet response, JobResponsePDU jobResp)
    {
        String[] permissions = pdu.getPermissions();
        String[] locations = pdu.getLocations();
    
        if (permAdmin != null)
        {        
            // Null locations changes nothing and reports nothing. Exceptions from PermissionAdmin
            // or from parsing a permission string are not caught here; they leave the method and
            // skip the remaining locations.
            if (locations != null) // subtract from existing permissions, based on locations
            {
                for (int i=0; i<locations.length; i++)
                {
                    PermissionInfo[] current = permAdmin.getPermissions(locations[i]);
                    PermissionInfo[] newPermissions = subPermissions(current, permissions);                               
                    permAdmin.setPermissions(locations[i], newPermissions);
                        
                    newPermissions = permAdmin.getPermissions(locations[i]);                        
                    PermissionsPDU permPDU = new PermissionsPDU();
                    permPDU.setBundleLocation(locations[i]);
                    permPDU.setPermissions(permissionsToStrings(newPermissions));
                                
                    try
                    {
                        Message m = response.beginMessage(PDU.PERMISSIONS_PDU);
                        permPDU.write(m.getOutput());
                    } catch (IOException e)
                    {
                        debug("[GM.AGENT] ", e);
                    }    
                }
            }
        } else {
            jobResp.addErrorMessage("Permission Admin Service is not available!"); //$NON-NLS-1$
        }        
    }
    
    /**
     * Keeps the current permissions in order and appends each added one that no entry equals yet:
     * current [P1, P2] with added ["P2", "P3"] gives [P1, P2, P3]. An entry repeated inside added
     * is appended once, and a null current counts as empty.
     */
    private PermissionInfo[] unionPermissions(PermissionInfo[] current, String[] added)
    {
        Vector result = new Vector();
        // add existing permissions
        if (current != null)
        {
            for (int i=0; i<current.length; i++)
            {
                result.addElement(current[i]);
            }
        }
        // add new permissions
        for (int i=0; i<added.length; i++)
        {                    
            PermissionInfo permInfo = new PermissionInfo(added[i]);
            if (!result.contains(permInfo)) // if not already there ...
            {                               // add it to the new permissions list
                result.addElement(permInfo);
            }
        }
        
        debug("[GM.AGENT] ", "Setting Permissions: "+result);
        PermissionInfo[] union = new PermissionInfo[result.size()];
        result.copyInto(union);
        return union;   
    }
    
    /**
     * Removes the first entry equal to each given permission: [P1, P2, P3] minus ["P2", "P4"]
     * gives [P1, P3], and P4, not present, is ignored. If current held P2 twice, one copy would
     * remain. The parameter named added holds the permissions to remove.
     */
    private PermissionInfo[] subPermissions(PermissionInfo[] current, String[] added)
    {
        Vector result = new Vector();
        // add existing permissions
        if (current != null)
        {
            for (int i=0; i<current.length; i++)
            {
                result.addElement(current[i]);
            }
        }
        // remove the given permissions
        for (int i=0; i<added.length; i++)
        {                    
            PermissionInfo permInfo = new PermissionInfo(added[i]);
            if (result.contains(permInfo))  // if there ...
            {                               // subtract it from the new permissions list
                result.removeElement(permInfo);
            }
        }
        
        debug("[GM.AGENT] ", "Setting Permissions: "+result);
        PermissionInfo[] sub = new PermissionInfo[result.size()];
        result.copyInto(sub);
        return sub;   
    }
    
    private String[] permissionsToStrings(PermissionInfo[] permissions)
    {
        // Null stays null and an empty array gives an empty array; otherwise each PermissionInfo
        // becomes its string form in the same order.
        if (permissions == null) return null;
        
        String[] result = new String[permissions.length];
        for (int i=0; i<permissions.length; i++)
            result[i] = permissions[i].toString();
        
        return result;
    }
    
    private PermissionInfo[] toPermissionInfos(String[] permissions)
    {
        if (permissions == null) return null;
        
        PermissionInfo[] result = new PermissionInfo[permissions.length];
        for (int i=0; i<permissions.length; i++)
            result[i] = new PermissionInfo(permissions[i]);
        
        return result;
    }

    @Override
    public boolean isFrameworkStarted()
    {
        // Bundle 0 is the OSGi system bundle, whose state reflects the framework; only ACTIVE
        // counts as started, so a framework still STARTING gives false.
        Bundle sysBundle = bc.getBundle(0);
        return (sysBundle.getState() == Bundle.ACTIVE);
    }
    
    @Override
    public boolean isFrameworkStopping()
    {
        // Only STOPPING counts; a framework that has already stopped gives false here.
        Bundle sysBundle = bc.getBundle(0);
        return (sysBundle.getState() == Bundle.STOPPING);
    }

    public StateChangeManager11 getStateChangeManager(){
  	  return (StateChangeManager11) stateManager;
    }

    ///////////////////////////
    // Package Admin Adapter //
    ///////////////////////////
    
    @Override
    protected void refreshPackages()
    {
        // get PackageAdmin Service
        ServiceReference ref = bc.getServiceReference(PackageAdmin.class.getName());
        // This failure is raised before any service is obtained or listener registered, so nothing
        // needs undoing on this path.
        if( ref == null )
        {
            throw new RuntimeException("PackageAdmin service is not available!"); //$NON-NLS-1$
        }       
        PackageAdmin packageAdmin = (PackageAdmin) bc.getService(ref);
        
        if( packageAdmin == null )
        {
            throw new RuntimeException("PackageAdmin service is not available(2)!"); //$NON-NLS-1$
        }

        // A one-element array serves both as a flag the listener can set from inside the anonymous
        // class and as the monitor both threads synchronize on.
        final boolean[] finished = new boolean[]{false};
        
        FrameworkListener fwListener = new FrameworkListener()
        {
            public void frameworkEvent(FrameworkEvent event)
            {
                // Other framework events are ignored. The notify happens under the lock, which the
                // waiting thread releases only once inside wait, so a completion arriving between
                // the waiter's check and its wait is still delivered.
                if (event.getType() == FrameworkEvent.PACKAGES_REFRESHED)
                {
                    finished[0] = true;
                    debug("[GM.AGENT] ", "  Packages Refreshed.");  //$NON-NLS-1$
                    synchronized (finished) 
                    {
                        debug("[GM.AGENT] ", "  Notify."); //$NON-NLS-1$
                        finished.notify();    
                    }
                }
            }
        };
            
        // Registered before refreshPackages is called so the completion event cannot fire before
        // anyone listens.
        bc.addFrameworkListener(fwListener);
        
        try
        {
            debug("[GM.AGENT] ", "Packages Refresh starting ..."); //$NON-NLS-1$
            // PackageAdmin refreshes asynchronously and signals completion with a
            // PACKAGES_REFRESHED framework event; null asks it to refresh every bundle updated or
            // uninstalled since the last refresh.
            packageAdmin.refreshPackages(null);
        
            // The flag is checked once without the lock as a shortcut and again under the lock,
            // because the event may arrive between the two checks.
            if (!finished[0])
                synchronized (finished)
                {
                    if (!finished[0])
                    {
                        try
                        {
                            // Waits at most REFRESH_TIMEOUT milliseconds; waking without the flag
                            // set, whether by timeout or a spurious wakeup, is treated as a
                            // timeout.
                            finished.wait(REFRESH_TIMEOUT);
                            debug("[GM.AGENT] ", "  Waiting stopped."); //$NON-NLS-1$
                            if (!finished[0])
                            {
                                error("[GM.AGENT] ", "  Timeout."); //$NON-NLS-1$
                                throw new RuntimeException("Refresh packages timeout (timeout = "+REFRESH_TIMEOUT+"ms)!"); //$NON-NLS-1$ //$NON-NLS-2$
                            } else 
                                debug("[GM.AGENT] ", "Packages Refresh success."); //$NON-NLS-1$
                        } catch (InterruptedException ie)
                        {
                            // An interrupt is an error only if the refresh has not finished; if
                            // the flag is already set the method returns normally.
                            error("[GM.AGENT] ", ie);
                            if (!finished[0])
                                throw new RuntimeException("Waiting for refereshPackages is interrupted!"); //$NON-NLS-1$                            
                        }
                    }
                }                
        } finally 
        {
            // The listener is always removed and the service released, whether the refresh
            // succeeds, times out or throws.
            bc.removeFrameworkListener(fwListener);
            bc.ungetService(ref);
        }
    }
		  /**
		   * Read from the refreshPackagesTimeout property with 300000 ms (five minutes) as
		   * default; a non-numeric value makes Long.parseLong throw while the class is being
		   * initialized.
		   */
		  private static final long REFRESH_TIMEOUT = Long.parseLong(getProperty("refreshPackagesTimeout", "300000")); //$NON-NLS-1$ //$NON-NLS-2$
}
