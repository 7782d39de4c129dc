package com.bosch.phyd.sdk;

interface Scanner {

    /**
     * Set a state listener, to receive events about scanner state changes.
     */
    void setStateListener(StateListener stateListener);

    /**
     * Start scanning for devices.
     */
    void startScan(ScanListener devicesListener);

    /**
     * Checks whether the scanner is enabled. Typically, this means Bluetooth is active.
     */
    boolean isEnabled();

    /**
     * Receives events about state changes of the scanner (eg; Bluetooth access changed).
     */
    interface StateListener {
        /**
         * Called when the scanner's availability changes. The caller can then check isEnabled
         * again.
         */
        void onStateChanged();
    }

    /**
     * Receives events about scan updates.
     */
    interface ScanListener {
        /**
         * Called once for each advertisement that passes the scanner's filtering, so the same
         * device can be reported more than once.
         */
        void onDeviceFound(ConnectionFactory newDevice);
    }
}
