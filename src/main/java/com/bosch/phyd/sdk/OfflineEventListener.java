package com.bosch.phyd.sdk;

/**
 * Receives the raw bytes of offline events whose CRC is not valid.
 */
public interface OfflineEventListener {

    /**
     * Counterpart of MessageListener.onDataReceived, which gets the offline events with a valid
     * CRC.
     */
    void onData(byte[] data);
}
