/*
 * Adapts an Android BluetoothGattCharacteristic to GattCharacteristicHandle by delegating each
 * call to the wrapped instance, which getCharacteristic also returns directly.
 */
package com.bosch.phyd.sdk;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import java.util.UUID;

class GattCharacteristicWrapper implements GattCharacteristicHandle {

	/**
	 * Must be non-null, because the constructor does not check it and each delegating method would
	 * throw NullPointerException.
	 */
	private BluetoothGattCharacteristic characteristic;

	GattCharacteristicWrapper(BluetoothGattCharacteristic characteristic) {
		this.characteristic = characteristic;
	}

	@Override
	public BluetoothGattDescriptor getDescriptor(UUID uuid) {
		return characteristic.getDescriptor(uuid);
	}

	@Override
	public UUID getUuid() {
		return characteristic.getUuid();
	}

	@Override
	public void setValue(byte[] value) {
		characteristic.setValue(value);
	}

	@Override
	public BluetoothGattCharacteristic getCharacteristic() {
		return characteristic;
	}

}
