package com.zalnoren.mprm.common;

/**
 * Provides an information about device.
 */
public interface DeviceInfo {
    /**
     * Returns the device type.
     *
     * @return the device type
     */
    String getDeviceType();

    /**
     * Returns the unique identifier for the device.
     *
     * @return the unique identifier for the device
     */
    String getDeviceId();
}
