package com.bosch.phyd.sdk;

/**
 * Receives the result of a connection attempt started with DeviceManager.connect.
 */
public interface ConnectionListener {

    /**
     * Invoked once the connection has been established.
     */
    void onSuccess(DeviceConnection connection);

    /**
     * Invoked when the connection attempt fails.
     */
    void onConnectionFailed(ConnectionError error);
}
