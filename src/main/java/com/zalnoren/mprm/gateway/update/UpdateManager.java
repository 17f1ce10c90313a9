package com.zalnoren.mprm.gateway.update;

public interface UpdateManager
{
    String PENDING_UPDATE_TOPIC = "com/zalnoren/mprm/gateway/update/PENDING_UPDATE";

    String PENDING_UPDATE = "pending.update";

    /**
     * Returns array of pending updates
     */
    String[] getPendingUpdates() throws Exception;

    /**
     * Returns information about the pending update
     *
     * @param updateId
     */
    Update getUpdate( String updateId ) throws Exception;

    /**
     * Confirm pending update
     *
     * @param updateId
     * @throws Exception
     */
    void confirmUpdate( String updateId ) throws Exception;

    /**
     * Cancel pending update
     *
     * @param updateId
     * @throws Exception
     */
    void cancelUpdate( String updateId ) throws Exception;

    /**
     * Restores an update
     *
     * @param restoreCode
     * @throws Exception
     */
    void restoreUpdate( byte[] restoreCode ) throws Exception;
}
