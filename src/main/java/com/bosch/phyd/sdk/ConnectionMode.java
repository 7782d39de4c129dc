package com.bosch.phyd.sdk;

import java.io.Serializable;

/**
 * Connection modes that are available to configure a PHYD connection.
 */
public enum ConnectionMode implements Serializable {
	ECALL(1),
	PHYD(3),
	COMBINED(4),
	DEVICE_MANAGEMENT(9);

	int mValue;

	ConnectionMode(int value)	{
		this.mValue = value;
	}

	/**
	 * Get string representation of this ConnectionMode.
	 *
	 * @return string representation of this ConnectionMode
	 */
	public String getStringValue() {
		// Every constant has its own case; the default also yields "Combined".
		String message = "";
		switch (this) {
			case ECALL:
				message = "eCall";
				break;
			case DEVICE_MANAGEMENT:
				message = "Device Management";
				break;
			case PHYD:
				message = "PHYD";
				break;
			case COMBINED:
				message = "Combined";
				break;
			default:
				message = "Combined";
				break;
		}
		return message;
	}

	/**
	 * Get integer value of this ConnectionMode.
	 *
	 * @return value of this ConnectionMode as int.
	 */
	public int getValue() {
		return mValue;
	}
}
