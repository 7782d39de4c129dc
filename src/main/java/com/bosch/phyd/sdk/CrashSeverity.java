/*
 * Crash severities with integer codes 0 to 4. getValue(int) maps a code back to its constant and
 * throws InvalidInputException for any code without a match.
 */
package com.bosch.phyd.sdk;

public enum CrashSeverity {
	NONE(0),
	SMALL(1),
	START(2),
	MEDIUM(3),
	MASSIVE(4);

	private int value;

	CrashSeverity(int type) {
		if (type <= 4) {
			value = type;
		}
	}

	public static CrashSeverity getValue(int value) {
		for (CrashSeverity type : CrashSeverity.values()) {
			if (type.value == value) {
				return type;
			}
		}
		throw new InvalidInputException("Given Crash status doesn't exist. Crash status: " + value);
	}

	public int getValue() {
		return value;
	}
}
