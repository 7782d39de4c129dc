/*
 * Firmware update error codes 240 to 244, plus OTHER_ERROR at 256. fromValue maps an integer to
 * its constant and falls back to OTHER_ERROR for anything unmatched, so 245 yields OTHER_ERROR and
 * the method never throws.
 */
package com.bosch.phyd.sdk;

public enum FirmwareUpdateErrorCode {
	NO_ERROR(240),
	INVALID_BINARY_CHECKSUM(241),
	OLD_SOFTWARE(242),
	VERIFICATION_FAILED(243),
	PACKET_DECRYPTION_FAILED(244),
	OTHER_ERROR(256);

	private int mValue;

	FirmwareUpdateErrorCode(int value) {
		mValue = value;
	}

	static FirmwareUpdateErrorCode fromValue(int value) {
		for (FirmwareUpdateErrorCode errorCode: FirmwareUpdateErrorCode.values()) {
			if (errorCode.getValue() == value) {
				return errorCode;
			}
		}
		return FirmwareUpdateErrorCode.OTHER_ERROR;
	}

	int getValue() {
		return mValue;
	}
}
