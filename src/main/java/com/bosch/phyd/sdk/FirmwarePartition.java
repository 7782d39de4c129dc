package com.bosch.phyd.sdk;

/**
 * Firmware partitions of the PHYD device.
 */
public enum FirmwarePartition {
	PARTITION_0(0),
	PARTITION_1(1);

	private int mValue;

	FirmwarePartition(int value) {
		this.mValue = value;
	}

	/**
	 * Returns the integer for the specific partition.
	 *
	 * @return the value of the partition as an integer.
	 */
	public int getValue() {
		return mValue;
	}
}
