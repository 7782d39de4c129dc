package com.bosch.phyd.sdk;

/**
 * Listener interface for classes that wish to be notified of device related events.
 */
public interface DeviceManagerListener {
    /**
     * Invoked once a new device has been found.
     *
     * @param device The device that was found.
     */
    void onDeviceFound(BlePeripheral device);
    /**
     * Invoked after an automatic connection attempt fails.
     *
     * @param device The device that failed to connect.
     */
    void onDeviceConnectionError(BlePeripheral device, ConnectionError error);
    /**
     * Invoked once {@link DeviceConnection} has successfully been established.
     *
     * @param connection The connection that's been established.
     */
    void onDeviceConnected(DeviceConnection connection);
    /**
     * Invoked once a device has been removed from the discovered devices.
     *
     * @param device The device that was removed.
     */
    void onDeviceRemoved(BlePeripheral device);

    /**
     * Auto-connect handler allows SDK implementations to react to {@code peripheral}.
     *
     * @param peripheral BlePeripheral that can be a candidate for auto-connect.
     *
     * @return {@code true} if the {@code peripheral} should be connected to.
     *         {@code false} otherwise.
     */
    boolean shouldAutoConnect(BlePeripheral peripheral);
}
