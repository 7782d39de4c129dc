package com.bosch.phyd.sdk;

/**
 * Receives whether the device accepted a request.
 */
public interface ResponseCallback {

    void onSuccess();

    void onFailure();
}
