/*
 * Declares the operations a gateway agent offers on the OSGi configurations of installed bundles.
 * Callers can read a bundle's configurations and their sync infos, or create, set and remove
 * configurations. Most operations return nothing and write their results into a Packet that the
 * caller passes in.
 */
package com.zalnoren.mprm.gateway.impl.agent.fw11;

import com.zalnoren.mprm.data.gwprot.CommandPDU;
import com.zalnoren.mprm.data.gwprot.ConfigSyncInfo;
import com.zalnoren.mprm.data.gwprot.JobResponsePDU;
import com.zalnoren.mprm.net.message.Message;
import com.zalnoren.mprm.net.message.Packet;

import java.util.Dictionary;

public interface CMAgent
{
   /**
    * Returns the configuration synchronization infos of a bundle.
    */
   public ConfigSyncInfo[] getConfigurationSyncInfos(long bundleId);

   /**
    * Both overloads take a bundle location and fill the caller's response packet. One looks up the
    * configuration by its PID; the other is given the properties directly.
    */
   public void makeConfigInfoMessage(String location, String configurationPid,
         Packet response);

   public void makeConfigInfoMessage(String location, Dictionary properties,
         Packet response);

   /**
    * Gets the OSGi configurations of an installed bundle.
    * @param bundleId - the id of the installed bundle.
    */
   public Dictionary[] getConfigurations(long bundleId);

   /**
    * The request comes from an incoming Message, and the reply goes into the given packet.
    */
   public void getMetaData(Message message, Packet response);

   /**
    * Changing calls take both a response packet and a JobResponsePDU, so the caller must supply a
    * job log object as well.
    */
   public void setConfiguration(CommandPDU commandPDU, Packet response,
         JobResponsePDU jobLogPDU);

   /**
    * This overload takes the location and properties directly instead of reading them from a
    * CommandPDU.
    */
   public void setConfiguration(String location, Dictionary properties,
         Packet response, JobResponsePDU jobLogPDU);

   public void createConfiguration(CommandPDU commandPDU, Packet response,
         JobResponsePDU jobLogPDU);

   public void removeConfiguration(CommandPDU commandPDU, Packet response,
         JobResponsePDU jobLogPDU);

   public void close();
}
