package com.zalnoren.mprm.common;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * Represents an exception thrown during the communication with a device.
 * <p/>
 * Provides an information about the device the exception is thrown.
 */
public class DeviceManagementException extends ManagementException implements DeviceInfo {
    /** Holds the type of the device the exception is thrown. */
    private final String deviceType;
    /**
     * Holds the identifier of the device the exception is thrown.
     */
    private final String deviceId;
    /** This exception may wrap another exception. If not null - the underlying
     * other exception. */
    private Throwable originalException;

    /**
     * Creates exception with given device information.
     *
     * @param deviceType the device type
     * @param deviceId   the device id
     */
    public DeviceManagementException(String deviceType, String deviceId) {
        // No cause is stored here, so getMessage and both printStackTrace methods fall back to the
        // superclass behavior.
        this.deviceType = deviceType;
        this.deviceId = deviceId;
    }

    /**
     * Creates exception with given device information and description.
     *
     * @param deviceType the device type
     * @param deviceId   the device id
     * @param message    the exception description
     */
    public DeviceManagementException(String deviceType, String deviceId, String message) {
        super(message);
        this.deviceType = deviceType;
        this.deviceId = deviceId;
    }

    /**
     * Creates exception with given device information and cause.
     *
     * @param deviceType the device type
     * @param deviceId   the device id
     * @param exception  the exception cause
     */
    public DeviceManagementException(String deviceType, String deviceId, Throwable exception) {
        // The message is read from the cause first, so a null cause throws NullPointerException
        // before any field is set.
        super(exception.getMessage());
        this.deviceType = deviceType;
        this.deviceId = deviceId;
        // A ManagementException cause is replaced by whatever its getOriginal returns. Wrapping a
        // wrapper therefore keeps the innermost cause instead of nesting another layer.
        if (exception instanceof ManagementException) {
            this.originalException = ((ManagementException) exception).getOriginal();
        } else {
            this.originalException = exception;
        }
    }

    public String getDeviceType() {
        return deviceType;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public Throwable getOriginal() {
        return originalException;
    }

    public String getMessage() {
        if (originalException != null) {
            // Falls back to toString when the original has no message, so this returns non-null
            // whenever an original is held.
            return originalException.getMessage() != null ? originalException.getMessage() : originalException.toString();
        } else {
            return super.getMessage();
        }
    }

    public void printStackTrace(PrintStream stream) {
        // Only the original's trace is printed; this exception's own frames and device information
        // do not appear.
        if (originalException != null) {
            originalException.printStackTrace(stream);
        } else {
            super.printStackTrace(stream);
        }
    }

    public void printStackTrace(PrintWriter stream) {
        if (originalException != null) {
            originalException.printStackTrace(stream);
        } else {
            super.printStackTrace(stream);
        }
    }
}
