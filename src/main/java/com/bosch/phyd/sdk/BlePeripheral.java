package com.bosch.phyd.sdk;

import java.util.Date;

/**
 * A device found by the scanner: its address and name, when it was last seen, its GATT handle
 * while connecting or connected, and its autocalibration state, which is kept in Storage per
 * address.
 */
public class BlePeripheral {
    private ConnectionFactory connectionFactory;
    private Storage storage;
    private Date timestamp;
    private GattConnection gattConnection;
    private AutocalibrationStatus status;

    /**
     * connectionFactory and storage are set before the status is read, because getDeviceId() goes
     * through connectionFactory.
     */
    BlePeripheral(SdkContext context, ConnectionFactory connectionFactory) {
        this.connectionFactory = connectionFactory;
        this.storage = context.getStorage();
        // A new peripheral counts as just seen.
        this.timestamp = new Date();
        this.status = storage.getAutocalibrationStatus(getDeviceId());
    }

    /**
     * @return the device's address.
     */
    public String getDeviceId() {
        return connectionFactory.getAddress();
    }

    public String getDeviceName() {
        return connectionFactory.getName();
    }

    ConnectionFactory getConnectionFactory() {
        return connectionFactory;
    }

    /**
     * @return when the device was last seen by the scanner or last sent data.
     */
    public Date getTimestamp() {
        return timestamp;
    }

    void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    GattConnection getGattConnection() {
        return gattConnection;
    }

    void setGattConnection(GattConnection gattConnection) {
        this.gattConnection = gattConnection;
    }

    /**
     * Loaded from storage at construction, then changed by processFirstMessage() or setStatus().
     */
    public AutocalibrationStatus getStatus() {
        return status;
    }

    void setStatus(AutocalibrationStatus status) {
        this.status = status;
    }

    /**
     * Stores the message for replay on the next connection and takes its calibration flag as the
     * status.
     *
     * @return true if the status has changed.
     */
    boolean processFirstMessage(AutocalibrationMessage message) {
        // Stored per device address before the status changes.
        storage.putString(getDeviceId(), "autocalibrationMessage1", ByteUtils.toHexString(message.getData()));
        AutocalibrationStatus newStatus = message.isCalibrated() ? AutocalibrationStatus.CALIBRATED : AutocalibrationStatus.CALIBRATING;
        // True whenever the new status differs from the current one, including a status loaded
        // from storage.
        boolean changed = newStatus != status;
        status = newStatus;
        return changed;
    }

    /**
     * Leaves the status unchanged; only the first message sets it.
     */
    void storeSecondMessage(SecondAutocalibrationMessage message) {
        storage.putString(getDeviceId(), "autocalibrationMessage2", ByteUtils.toHexString(message.getData()));
    }

    /**
     * @return the stored messages as hex strings, or null if none is stored.
     */
    String[] loadStoredMessages() {
        return storage.getAutocalibrationMessages(getDeviceId());
    }
}
