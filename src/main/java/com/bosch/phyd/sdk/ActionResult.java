/*
 * Outcomes of an Action: success, an unknown error, an invalid mode, or a timeout.
 */
package com.bosch.phyd.sdk;

public enum ActionResult {
	SUCCESS,

	UNKNOWN_ERROR,

	INVALID_MODE,

	TIMEOUT
}
