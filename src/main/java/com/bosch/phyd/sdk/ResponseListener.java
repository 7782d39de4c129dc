package com.bosch.phyd.sdk;

public interface ResponseListener {

	/**
	 * Receives the SdkResponse produced when the connection reaches an inconsistent state.
	 */
	void onInconsistentState(SdkResponse response);
}
