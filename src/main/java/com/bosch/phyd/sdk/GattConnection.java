/*
 * Abstracts a GATT client connection: service lookup, notification setup, chunked message writes,
 * discovery, disconnect and close, with GattCallback carrying GATT events and
 * ConnectionStateListener carrying connection state changes.
 */
package com.bosch.phyd.sdk;

import android.bluetooth.BluetoothGattDescriptor;

import java.util.UUID;

interface GattConnection {
    GattService getService(UUID uuid);

    interface GattCallback {
        void onServicesDiscovered(GattConnection gatt, int status);

        void onDescriptorWrite(GattConnection gatt, BluetoothGattDescriptor descriptor, int status);

        void onCharacteristicChanged(GattConnection gatt, byte[] value);

        void onCharacteristicWrite(GattConnection gatt, int status);
    }

    interface ConnectionStateListener {
        /**
         * DeviceManager checks status against GATT_SUCCESS and 133 and newState against the
         * BluetoothProfile connected and disconnected states to set up, retry or clean up a
         * connection.
         */
        void onConnectionStateChange(GattConnection gatt, int status, int newState);
    }

    GattCallback getCallback();

    void setCallback(GattCallback listener);

    void initConnection(DeviceConnection connection, BlePeripheral blePeripheral, GattCharacteristicHandle characteristic, ConnectionConfiguration configuration);

    void setNotification(GattCharacteristicHandle characteristic, boolean enable);

    void setWriteCharacteristic(GattCharacteristicHandle characteristic);

    boolean sendMessage(BinaryMessage message);

    void discoverServices();

    void disconnect();

    void close();

    /**
     * Writes the next queued chunk of the message being sent, called when a write completes;
     * false when that write could not be started.
     */
    boolean sendNextChunk();
}
