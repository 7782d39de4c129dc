package com.bosch.phyd.sdk;

public interface ResponseListener {

	/**
	 * Receives each SdkResponse produced for a request.
	 */
	void onResponse3(SdkResponse response);
}
