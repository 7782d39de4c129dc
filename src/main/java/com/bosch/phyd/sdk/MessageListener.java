package com.bosch.phyd.sdk;

/**
 * Receives the messages of an established DeviceConnection and its end.
 */
public interface MessageListener {

    /**
     * Invoked on the connection's worker thread for each crash message.
     */
    void onCrashReceived(CrashMessage message);

    void onEventReceived(DrivingEventMessage message);

    /**
     * Invoked for each offline event whose CRC is valid.
     */
    void onDataReceived(OfflineEventMessage message);

    /**
     * Invoked when a calibration message changes the peripheral's autocalibration status.
     */
    void onAutocalibrationStatus(AutocalibrationStatus status);

    void onDisconnected();
}
