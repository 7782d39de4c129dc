package com.bosch.phyd.sdk;

/**
 * Connection return codes.
 * <p>
 * Please note the special value {@link #UNKNOWN}, which is used for values without a matching code.
 */
public enum ConnectionReturnCode {
	UNKNOWN(256),
	NORMAL(192),
	WRONG_MESSAGE_SIZE(193),
	LICENSE_KEY_EXPIRED(194),
	LICENSE_KEY_NOT_VALID(195),
	LICENSE_SWITCH_NOT_ALLOWED(196);

	private int mValue;

	ConnectionReturnCode(int value) {
		mValue = value;
	}

	static ConnectionReturnCode fromValue(int value) {
		for (ConnectionReturnCode code: ConnectionReturnCode.values()) {
			if (code.mValue == value) {
				return code;
			}
		}
		return ConnectionReturnCode.UNKNOWN;
	}

	/**
	 * @return true if this ConnectionReturnCode is {@link #NORMAL}, otherwise false.
	 */
	boolean isNormal() {
		return mValue == NORMAL.mValue;
	}

	/**
	 * Returns the integer value of this return code.
	 */
	public int getValue() {
		return mValue;
	}
}
