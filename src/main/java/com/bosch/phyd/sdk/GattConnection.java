package com.bosch.phyd.sdk;

import android.bluetooth.BluetoothGattDescriptor;

import java.util.UUID;

/**
 * Abstraction over a GATT client so DeviceManager can connect and close without using
 * BluetoothGatt directly.
 */
interface GattConnection {
    GattService getService(UUID uuid);

    interface GattCallback {
        void onServicesDiscovered(GattConnection service, int status);

        void onDescriptorWrite(GattConnection service, BluetoothGattDescriptor descriptor, int status);

        void onCharacteristicChanged(GattConnection service, byte[] value);

        void onCharacteristicWrite(GattConnection service, int status);
    }

    /**
     * Status and newState use the BluetoothGatt and BluetoothProfile constants; DeviceManager also
     * handles status 133.
     */
    interface ConnectionStateListener {
        void onConnectionStateChange(GattConnection service, int status, int newState);
    }

    GattCallback getCallback();

    void setCallback(GattCallback listener);

    void initConnection(DeviceConnection connection, BlePeripheral blePeripheral, GattCharacteristicHandle characteristic, ConnectionConfiguration configuration);

    void setNotification(GattCharacteristicHandle characteristic, boolean enable);

    void writeCharacteristic(GattCharacteristicHandle characteristic);

    boolean sendMessage(BinaryMessage message);

    void connect();

    void disconnect();

    void close();

    /**
     * Writes the next queued chunk of the message being sent, called when a write completes;
     * false when that write could not be started.
     */
    boolean isConnected();
}
