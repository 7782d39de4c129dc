package com.bosch.phyd.sdk;

/**
 * Why a connection attempt failed: an error type and, for errors reported by the device, its
 * return code.
 */
public class ConnectionError {
    private ConnectionErrorType errorType;
    private ConnectionReturnCode returnCode;

    /**
     * Errors raised locally carry no device return code, so the code is UNKNOWN rather than null.
     */
    public ConnectionError(ConnectionErrorType errorType) {
        this.errorType = errorType;
        this.returnCode = ConnectionReturnCode.UNKNOWN;
    }

    /**
     * An error returned by the device in its connection acknowledgement.
     */
    public ConnectionError(ConnectionReturnCode returnCode) {
        // Every device-reported code is typed TEP_ERROR, so callers check the type before reading
        // the code.
        this.errorType = ConnectionErrorType.TEP_ERROR;
        this.returnCode = returnCode;
    }

    public ConnectionErrorType getErrorType() {
        return errorType;
    }

    public ConnectionReturnCode getReturnCode() {
        return returnCode;
    }
}
