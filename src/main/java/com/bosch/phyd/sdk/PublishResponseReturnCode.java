package com.bosch.phyd.sdk;

/**
 * Response status codes that can be send to PHYD within a publish response event.
 */
public enum PublishResponseReturnCode {
	/**
	 * A value can map to more than one list entry; lookup returns the first match in declaration
	 * order.
	 */
	NORMAL(160),
	ACTION_NOT_ALLOWED(161),
	SETUP_ACTION_IN_NORMAL_MODE(162),
	ACTION_IN_E_CALL_MODE(163),
	COMMAND_NOT_ALLOWED(164),

	// Firmware partitions
	UPDATE_ON_PARTITION_0(96),
	UPDATE_ON_PARTITION_1(97),

	// Firmware error codes
	FIRMWARE_NO_ERROR(240),
	FIRMWARE_INVALID_BINARY_CHECKSUM(241),
	FIRMWARE_OLD_SOFTWARE(242),
	FIRMWARE_VERIFICATION_FAILED(243),
	FIRMWARE_PACKET_DECRYPTION_FAILED(244),
	FIRMWARE_OTHER_ERROR(256),

	// Offline events
	OFFLINE_EVENT_ACK(0),
	OFFLINE_EVENT_NACK(1);

	private int mReturnCode;

	PublishResponseReturnCode(int returnCode) {
		mReturnCode = returnCode;
	}

	/**
	 * An unknown code throws InvalidInputException.
	 */
	public static PublishResponseReturnCode getValue(int returnCode) {
		for (PublishResponseReturnCode type : PublishResponseReturnCode.values()) {
			if (type.mReturnCode == returnCode) {
				return type;
			}
		}
		throw new InvalidInputException("Return Code doesn't exist. Return code: " + returnCode);
	}

	public int getReturnCodeAsInt() {
		return mReturnCode;
	}
}
