/*
 * Keeps two timers on the main looper: a per-device connection time-out and a repeating sweep for
 * inactive devices. onDeviceAdded arms the time-out for the peripheral just added, and
 * prepareConnection cancels it. If it fires while a connection is still in progress, it tears down
 * that peripheral's GATT link and reports TIME_OUT_ERROR. onReset (re)starts the sweep, which then
 * reposts itself at each configured interval.
 */
package com.bosch.phyd.sdk;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

/**
 * The DeviceManager that SdkContext creates. Timers run on the main looper: the sweep that
 * removes inactive devices, and the connection time-out that runs from connect until the GATT
 * link is up.
 */
class SharedConnection extends DeviceManager {
    /**
     * Every timer is posted here, so the time-out and the sweep run on the main thread, one at a
     * time.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private Runnable connectionTimeout;

    /**
     * Reposts itself after each run, so a single post from onReset keeps the sweep going until it
     * is removed.
     */
    private Runnable inactivitySweep = new Runnable() {
        @Override
        public void run() {
            removeInactiveDevices();
            // The interval is read again on each run, so a changed configuration applies from the
            // next cycle; the cast drops any fraction of a millisecond.
            handler.postDelayed(this, (long) sdkContext.getConfiguration().getInactivitySweepIntervalMs());
        }
    };

    SharedConnection(SdkContext context) {
        super(context);
    }

    @Override
    void onDeviceAdded(final BlePeripheral peripheral) {
        // Only the latest device's time-out stays pending; the new runnable captures this
        // peripheral.
        handler.removeCallbacks(connectionTimeout);
        connectionTimeout = new Runnable() {
            @Override
            public void run() {
                // Does nothing once the connection is no longer in progress or the peripheral's
                // GATT link has already been cleared.
                if (!isConnecting() || peripheral.getGattConnection() == null) {
                    return;
                }
                logger.log("Connection to " + peripheral.getDeviceName() + " has timed out.");
                peripheral.getGattConnection().disconnect();
                closeGatt(peripheral.getGattConnection());
                // Cleared before notifying, so any code run by the listener already sees no
                // connection.
                peripheral.setGattConnection(null);
                notifyDisconnected(new ConnectionError(ConnectionErrorType.TIME_OUT_ERROR));
            }
        };
        handler.postDelayed(connectionTimeout, (long) sdkContext.getConfiguration().getConnectionTimeoutMs());
    }

    @Override
    void prepareConnection() {
        // Cancels the pending time-out so it can no longer fire after this step.
        handler.removeCallbacks(connectionTimeout);
    }

    @Override
    void closeGatt(GattConnection gatt) {
        gatt.close();
    }

    @Override
    double getInactivityTimeout() {
        return sdkContext.getConfiguration().getInactivityTimeoutMs();
    }

    @Override
    void onKnownDeviceAdded() {
        sdkContext.getContext().sendBroadcast(new Intent(knownDevicesUpdatedAction));
    }

    @Override
    void onReset() {
        // Removing before posting keeps a single sweep chain; otherwise each reset would start
        // another chain running in parallel.
        handler.removeCallbacks(inactivitySweep);
        handler.postDelayed(inactivitySweep, (long) sdkContext.getConfiguration().getInactivitySweepIntervalMs());
    }
}
