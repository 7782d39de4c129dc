/*
 * Blink modes, each carrying an integer code from 0 for NONE to 2 for SHORT.
 */
package com.bosch.phyd.sdk;

/**
 * Blink mode
 */
public enum BlinkMode {
	NONE(0),
	LONG(1),
	SHORT(2);

	private int mValue;

	BlinkMode(int value) {
		this.mValue = value;
	}

	public int getValue() {
		return mValue;
	}
}
