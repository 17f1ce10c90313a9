/*
 * Extends ManagementAgent3 so that createCMAgent returns a CMAgentR4 and createStateManager
 * returns a StateChangeManagerR4, each built from the bundle context and this agent.
 */
package com.zalnoren.mprm.gateway.impl.agent.r4;

import com.zalnoren.mprm.gateway.impl.agent.StateChangeManager;
import com.zalnoren.mprm.gateway.impl.agent.fw11.CMAgent;
import com.zalnoren.mprm.gateway.impl.agent.fw3.ManagementAgent3;

import org.osgi.framework.BundleContext;

public class ManagementAgentR4 extends ManagementAgent3 {

  @Override
  public CMAgent createCMAgent(BundleContext bc) {
    return new CMAgentR4(this, bc); 
  }
  
  @Override
  protected StateChangeManager createStateManager(BundleContext bc) {
    return new StateChangeManagerR4(bc, this);
  }

}
