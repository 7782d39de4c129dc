/*
 * Adapts a platform BluetoothGattService to GattService by wrapping each of its characteristics in
 * a GattCharacteristicWrapper.
 */
package com.bosch.phyd.sdk;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;
import java.util.List;

class GattServiceImpl implements GattService {
    private BluetoothGattService service;

    GattServiceImpl(BluetoothGattService service) {
        this.service = service;
    }
    @Override
    public List<GattCharacteristicHandle> getCharacteristics() {
        List<BluetoothGattCharacteristic> characteristics = this.service.getCharacteristics();
        // A new list is built on every call, so callers can change it without touching the
        // service.
        List<GattCharacteristicHandle> wrapped = new ArrayList<>();
        for (BluetoothGattCharacteristic characteristic : characteristics) {
            wrapped.add(new GattCharacteristicWrapper(characteristic));
        }
        return wrapped;
    }
}
