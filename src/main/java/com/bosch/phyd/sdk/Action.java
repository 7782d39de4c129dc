/*
 * Action kinds reported together with an ActionResult to an ActionListener.
 */
package com.bosch.phyd.sdk;

public enum Action {
	BLINK_MODE_CHANGE,
	OFFLINE_EVENT_STORAGE_CHANGE,
	BEACON_VALUES_CHANGE,
}
