/*
 * Abstracts one GATT characteristic: its UUID, the Android characteristic object, descriptor
 * lookup by UUID and setting its value.
 */
package com.bosch.phyd.sdk;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import java.util.UUID;

interface GattCharacteristicHandle {
    UUID getUuid();

    BluetoothGattCharacteristic getCharacteristic();

    BluetoothGattDescriptor getDescriptor(UUID uuid);

    void setValue(byte[] value);
}
