package com.bosch.phyd.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the TEP device, run under Robolectric's Bluetooth shadows. It advertises the main
 * service to the LE scans that the SDK has started, accepts the GATT connection, offers the main
 * service (read characteristic with its client-config descriptor, write characteristic), collects
 * the frames that the SDK writes, and indicates bytes back on the read characteristic.
 * It ALWAYS refuses the licence: every licence message (type 0x10) is answered with a connection
 * acknowledgement (type 0x20) carrying LICENSE_KEY_NOT_VALID. It holds no key and accepts none.
 */
public class TepDevice {
    static final int LICENSE_MESSAGE_TYPE = 0x10;
    static final int CONNECTION_ACK_TYPE = 0x20;
    static final int FIRMWARE_MAJOR = 10;
    static final int FIRMWARE_MINOR = 4;
    static final int HARDWARE = 1;
    static final int PROTOCOL_VERSION = 1;
    /** A nearby device: the SDK ignores signals weaker than -80 dBm. */
    static final int RSSI = -60;

    private final String mac;
    private final BluetoothDevice device;
    private final BluetoothGattService mainService;
    private final BluetoothGattCharacteristic readCharacteristic;
    private final BluetoothGattCharacteristic writeCharacteristic;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ByteArrayOutputStream writeBuffer = new ByteArrayOutputStream();
    private final List<byte[]> received = new ArrayList<>();
    private BluetoothGatt gatt;
    private BluetoothGattCallback sdkCallback;

    public TepDevice(String mac, String name) {
        this.mac = mac;
        Context context = RuntimeEnvironment.getApplication();
        device = adapter(context).getRemoteDevice(mac);
        ShadowBluetoothDevice shadowDevice = shadowOf(device);
        shadowDevice.setName(name);
        shadowDevice.setType(BluetoothDevice.DEVICE_TYPE_LE);

        mainService = new BluetoothGattService(DeviceConnection.MAIN_SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        readCharacteristic = new BluetoothGattCharacteristic(DeviceConnection.READ_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY
                        | BluetoothGattCharacteristic.PROPERTY_INDICATE,
                BluetoothGattCharacteristic.PERMISSION_READ);
        readCharacteristic.addDescriptor(new BluetoothGattDescriptor(DeviceConnection.CLIENT_CONFIG_DESCRIPTOR_UUID,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        writeCharacteristic = new BluetoothGattCharacteristic(DeviceConnection.WRITE_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        mainService.addCharacteristic(readCharacteristic);
        mainService.addCharacteristic(writeCharacteristic);

        // Each connectGatt on this device hands its new BluetoothGatt here.
        shadowDevice.setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(BluetoothGatt newGatt) {
                accept(newGatt);
            }
        });
    }

    private static BluetoothAdapter adapter(Context context) {
        return ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /**
     * Sends one advertisement to every LE scan that is running; returns how many scans saw it.
     */
    public int advertise() {
        int scans = 0;
        for (BluetoothAdapter.LeScanCallback scan
                : new ArrayList<>(shadowOf(adapter(RuntimeEnvironment.getApplication())).getLeScanCallbacks())) {
            scan.onLeScan(device, RSSI, scanRecord());
            scans++;
        }
        return scans;
    }

    /** Flags, then the complete list of 128-bit service UUIDs (the main service, little-endian). */
    private static byte[] scanRecord() {
        byte[] record = new byte[3 + 2 + 16];
        record[0] = 2;
        record[1] = 0x01;
        record[2] = 0x06;
        record[3] = 17;
        record[4] = 0x07;
        long msb = DeviceConnection.MAIN_SERVICE_UUID.getMostSignificantBits();
        long lsb = DeviceConnection.MAIN_SERVICE_UUID.getLeastSignificantBits();
        for (int i = 0; i < 8; i++) {
            record[5 + i] = (byte) (lsb >>> (8 * i));
            record[13 + i] = (byte) (msb >>> (8 * i));
        }
        return record;
    }

    /** Takes the SDK's connection: offers the service, watches its writes, reports connected. */
    private void accept(final BluetoothGatt newGatt) {
        final ShadowBluetoothGatt shadowGatt = shadowOf(newGatt);
        gatt = newGatt;
        sdkCallback = shadowGatt.getGattCallback();
        writeBuffer.reset();
        shadowGatt.addDiscoverableService(mainService);
        shadowGatt.allowCharacteristicNotification(readCharacteristic);
        shadowGatt.setGattCallback(new DeviceSide(sdkCallback));
        // The link comes up a moment later, as a real connection does.
        handler.post(new Runnable() {
            @Override
            public void run() {
                shadowGatt.notifyConnection(mac);
            }
        });
    }

    /** Sits between the shadow GATT and the SDK's callback to see what the SDK writes. */
    private class DeviceSide extends BluetoothGattCallback {
        private final BluetoothGattCallback sdk;

        DeviceSide(BluetoothGattCallback sdk) {
            this.sdk = sdk;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            sdk.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            sdk.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            sdk.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            if (characteristic.getUuid().equals(DeviceConnection.WRITE_CHARACTERISTIC_UUID)) {
                onWritten(characteristic.getValue());
            }
            sdk.onCharacteristicWrite(g, characteristic, status);
        }
    }

    /** Collects written chunks into frames (byte 1 = length of the rest) and answers them. */
    private void onWritten(byte[] chunk) {
        writeBuffer.write(chunk, 0, chunk.length);
        byte[] buffer = writeBuffer.toByteArray();
        while (buffer.length >= 2 && buffer.length >= (buffer[1] & 0xFF) + 2) {
            int length = (buffer[1] & 0xFF) + 2;
            byte[] frame = Arrays.copyOfRange(buffer, 0, length);
            buffer = Arrays.copyOfRange(buffer, length, buffer.length);
            received.add(frame);
            if ((frame[0] & 0xFF) == LICENSE_MESSAGE_TYPE) {
                // The licence is refused whatever it holds.
                final byte[] ack = refusal();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        indicate(ack);
                    }
                });
            }
        }
        writeBuffer.reset();
        writeBuffer.write(buffer, 0, buffer.length);
    }

    /** Connection acknowledgement with LICENSE_KEY_NOT_VALID, beacon values 0/0, no offline events. */
    private byte[] refusal() {
        byte[] ack = new byte[18];
        ack[0] = (byte) CONNECTION_ACK_TYPE;
        ack[1] = (byte) (ack.length - 2);
        ack[2] = (byte) ConnectionReturnCode.LICENSE_KEY_NOT_VALID.getValue();
        ack[3] = FIRMWARE_MAJOR;
        ack[4] = FIRMWARE_MINOR;
        ack[5] = HARDWARE;
        ack[6] = PROTOCOL_VERSION;
        // ack[7..10]: beacon major and minor, two bytes each, left at 0
        String[] macBytes = mac.split(":");
        for (int i = 0; i < 6; i++) {
            ack[11 + i] = (byte) Integer.parseInt(macBytes[i], 16);
        }
        ack[17] = 0;
        return ack;
    }

    /**
     * Indicates the given bytes to the SDK on the read characteristic, 20 bytes at a time, as the
     * device's own messages.
     */
    public void indicate(byte[] data) {
        if (gatt == null || !shadowOf(gatt).isConnected()) {
            throw new IllegalStateException("TEP device is not connected");
        }
        for (int i = 0; i < data.length; i += 20) {
            byte[] chunk = Arrays.copyOfRange(data, i, Math.min(data.length, i + 20));
            readCharacteristic.setValue(chunk);
            sdkCallback.onCharacteristicChanged(gatt, readCharacteristic, chunk);
        }
    }

    /** The device leaves: the link drops as when it goes out of range. */
    public void dropConnection() {
        if (gatt != null) {
            shadowOf(gatt).notifyDisconnection(mac);
        }
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /** The SDK's GATT client of the latest connection, or null before any. */
    public BluetoothGatt getGatt() {
        return gatt;
    }

    /** The complete frames that the SDK wrote to the device, oldest first. */
    public List<byte[]> getReceived() {
        return new ArrayList<>(received);
    }
}
