/*
 * Hardware error codes: NONE is 0 and each error is a distinct power of two (1, 2, 4, 8), so each
 * occupies its own bit.
 */
package com.bosch.phyd.sdk;

import java.io.Serializable;

/**
 * Hardware errors of the PHYD device.
 */
public enum IndicatedHardwareError implements Serializable {
	NONE(0),

	ERROR_IN_BLUETOOTH(1),
	ERROR_IN_G_SENSOR(2),
	ERROR_IN_ACCELERATION_MODULE(4),
	ERROR_IN_EEPROM(8),

	;

	private int mValue;

	IndicatedHardwareError(int value)	{
		this.mValue = value;
	}

	int getValue() {
		return mValue;
	}
}
