/*
 * Three autocalibration states: unknown, calibrating, and calibrated.
 */
package com.bosch.phyd.sdk;

public enum AutocalibrationStatus {
	UNKNOWN,
	CALIBRATING,
	CALIBRATED
}
