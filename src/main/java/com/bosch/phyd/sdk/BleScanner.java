/*
 * Finds nearby BLE devices through the platform Bluetooth adapter and hands each one to a
 * ScanListener as a new BluetoothConnectionFactory. Construction gets the adapter and registers a
 * receiver for adapter on/off broadcasts, and that receiver forwards those changes to the
 * StateListener set through setStateListener. Scan results and state changes are both posted to
 * the main looper, so listeners run there. The receiver calls the listener without a null check,
 * so setStateListener has to be called before the adapter changes state.
 */
package com.bosch.phyd.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

class BleScanner implements Scanner {
    /**
     * May be null on a device without Bluetooth; isEnabled and startScan both check for that.
     */
    private BluetoothAdapter adapter;
    /**
     * Replaced by each startScan call.
     */
    private BluetoothAdapter.LeScanCallback scanCallback;
    private Logger logger;
    private Context context;
    private StateListener stateListener;

    /**
     * The receiver is registered here, so state broadcasts can arrive as soon as the object
     * exists.
     */
    BleScanner(Context context, Logger logger) {
        BluetoothManager bleManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        this.context = context;
        adapter = bleManager.getAdapter();
        this.logger = logger;
        registerStateReceiver(context);
    }

    /**
     * Registers a receiver for Bluetooth adapter state changes.
     */
    private void registerStateReceiver(Context context) {
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Registers on the application context, so the registration is not tied to the lifetime of
        // the context that was passed in.
        context.getApplicationContext().registerReceiver(stateReceiver, filter);
    }

    /**
     * Built as a field initializer, so it already exists when the constructor body calls
     * registerStateReceiver.
     */
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Bluetooth adapter state
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // Falls back to ERROR if the broadcast has no state extra; that value takes the
                // default branch.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                                                     BluetoothAdapter.ERROR);
                // The listener call is posted to the main looper, so it does not run inside
                // onReceive itself.
                Handler handler = new Handler(Looper.getMainLooper());
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        logger.log("Bluetooth state change off");
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                stateListener.onStateChanged();
                            }
                        });
                        break;
                    case BluetoothAdapter.STATE_ON:
                        logger.log("Bluetooth state change on");
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                stateListener.onStateChanged();
                            }
                        });
                        break;
                    default:
                        // don't bother for other states
                }
            }
        }
    };

    @Override
    public boolean isEnabled() {
        return adapter != null && adapter.isEnabled();
    }

    @Override
    public void setStateListener(StateListener stateListener) {
        this.stateListener = stateListener;
    }

    @Override
    public void startScan(final ScanListener listener) {
        // Without an adapter the call does nothing, and the listener never hears of any device.
        if (adapter != null) {
            scanCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice foundDevice, int rssi,
                                     byte[] scanRecord) {
                    // Drops devices with a signal weaker than -80 dBm; for example, an rssi of -85
                    // is ignored and -80 passes.
                    if (foundDevice != null && rssi >= -80) {
                        // On lower API levels, the service UUID is not used. Instead,
                        // manually filter found devices to match the service UUID.
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                            if (!matchesServiceUuid(scanRecord)) {
                                return;
                            }
                        }

                        // Nothing here filters repeats, so each callback for the same device posts
                        // another new factory.
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onDeviceFound(
                                        new BluetoothConnectionFactory(context, foundDevice, logger));
                            }
                        });
                    }
                }
            };

            // On API 23 and up the adapter filters by MAIN_SERVICE_UUID. On API 22 and below the
            // scan is unfiltered, and matchesServiceUuid in the callback does the filtering
            // instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                adapter.startLeScan(new UUID[]{DeviceConnection.MAIN_SERVICE_UUID}, scanCallback);
            } else {
                //noinspection deprecation
                adapter.startLeScan(scanCallback);
            }
        }
    }

    /**
     * Searches the scan record's hex string for the two constants joined into one run, so both
     * parts must appear next to each other in the record.
     */
    private boolean matchesServiceUuid(byte[] scanRecord) {
        String UUID_58_D7_9B = "58d79b40bc2e11e4b20500";
        String UUID_02_A5_D5 = "02a5d5c51b";
        return ByteUtils.toHexString(scanRecord).contains(UUID_58_D7_9B + UUID_02_A5_D5);
    }
}
