/*
 * Receives the outcome of an Action as an ActionResult.
 */
package com.bosch.phyd.sdk;

public interface ActionListener {
	void onActionResult(Action action, ActionResult actionResult);
}
