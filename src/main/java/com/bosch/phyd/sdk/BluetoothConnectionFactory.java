/*
 * Opens a GATT connection to one Bluetooth device and relays the platform's Bluetooth callbacks
 * onto the main thread. connect creates the relay callback first and hands it to connectGatt. It
 * then wraps the returned BluetoothGatt in a GattImpl and stores that wrapper in the callback, so
 * every relayed event names the wrapper rather than the raw BluetoothGatt. Connection state
 * changes go to the listener passed to connect. Write, notification, descriptor and discovery
 * events go to whatever GattCallback the connection returns at the moment each posted runnable
 * runs.
 */
package com.bosch.phyd.sdk;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

class BluetoothConnectionFactory implements ConnectionFactory {

    private BluetoothDevice device;
    private Context context;
    private Logger logger;

    BluetoothConnectionFactory(Context context, BluetoothDevice device, Logger logger) {
        this.context = context;
        this.device = device;
        this.logger = logger;
    }

    @Override
    public GattConnection connect(GattConnection.ConnectionStateListener listener) {
        MainThreadGattCallback callback = new MainThreadGattCallback(listener);
        // autoConnect is false, so this is a direct connection attempt rather than a background
        // wait for the device to appear.
        BluetoothGatt gatt = this.device.connectGatt(this.context, false, callback);
        GattConnection connection = new GattImpl(gatt, callback, logger);
        // The posted runnables read this field when they run, not when they are posted, so events
        // delivered through the handler see the wrapper stored here.
        callback.connection = connection;
        return connection;
    }

    @Override
    public String getAddress() {
        return device.getAddress();
    }

    @Override
    public String getName() {
        // An unnamed device is shown by its address, so callers always get a displayable label.
        if (device.getName() == null) {
            return device.getAddress();
        }

        return device.getName();
    }

    // Forwards the Bluetooth callbacks to the connection's callback on the main thread
    private class MainThreadGattCallback extends BluetoothGattCallback {

        /**
         * This is set by connect after construction and passed as the first argument of every
         * relayed event.
         */
        GattConnection connection;
        Handler handler;
        GattConnection.ConnectionStateListener listener;

        MainThreadGattCallback(GattConnection.ConnectionStateListener listener) {
            this.listener = listener;
            // The handler is bound to the main looper, so every relayed event runs on the main
            // thread in the order it was posted.
            this.handler = new Handler(Looper.getMainLooper());
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {

            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onConnectionStateChange(connection, status, newState);
                }
            });
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {

            this.handler.post(new Runnable() {
                @Override
                public void run() {

                    // Only the status is passed on; the characteristic itself is dropped.
                    connection.getCallback().onCharacteristicWrite(connection, status);
                }
            });
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {

            // The value is read here, before posting, so the relayed event carries this
            // notification's bytes even if the characteristic changes before the runnable runs.
            final byte[] value = characteristic.getValue();
            this.handler.post(new Runnable() {
                @Override
                public void run() {

                    connection.getCallback().onCharacteristicChanged(connection, value);
                }
            });
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {

            this.handler.post(new Runnable() {
                @Override
                public void run() {

                    connection.getCallback().onDescriptorWrite(connection, descriptor, status);
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {

            this.handler.post(new Runnable() {
                @Override
                public void run() {

                    connection.getCallback().onServicesDiscovered(connection, status);
                }
            });
        }
    }
}
