/*
 * Adds closing, marking an update processed by its id, and saving a pending management job (which
 * may throw any exception) to the update manager contract.
 */
package com.zalnoren.mprm.gateway.impl.agent;

import com.zalnoren.mprm.data.gwprot.MgmtJobPDU;
import com.zalnoren.mprm.gateway.update.UpdateManager;

public interface UpdateManagerExt extends UpdateManager {

  void close();

  void updateProcessed(String id);

  void savePendingUpdate(MgmtJobPDU job) throws Exception;
}
