package com.bosch.phyd.sdk;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.LinkedList;
import java.util.UUID;

/**
 * Communication layer over Bluetooth
 */
class GattImpl implements GattConnection {

    private Logger logger;
    GattConnection.GattCallback listener;
    private BluetoothGatt gatt;
    private BluetoothGattCallback callback;
    private LinkedList<byte[]> pendingChunks;
    private boolean writing;
    private GattCharacteristicHandle writeCharacteristic;

    /**
     * The queue starts empty and not writing, so the first sendMessage writes its first chunk at
     * once.
     */
    GattImpl(BluetoothGatt gatt, BluetoothGattCallback callback, Logger logger) {
        this.gatt = gatt;
        this.callback = callback;
        pendingChunks = new LinkedList<>();
        writing = false;
        this.logger = logger;
    }

    @Override
    public GattService getService(UUID uuid) {
        BluetoothGattService service = gatt.getService(uuid);
        if (service != null) {
            return new GattServiceImpl(service);
        }
        return null;
    }

    @Override
    public GattCallback getCallback() {
        return listener;
    }

    @Override
    public void initConnection(DeviceConnection deviceConnection, BlePeripheral device, GattCharacteristicHandle characteristic, ConnectionConfiguration configuration) {

        // Assumes the characteristic has the client configuration descriptor; a missing one makes
        // the next line fail.
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(DeviceConnection.CLIENT_CONFIG_DESCRIPTOR_UUID);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);

        SdkContext ctx = deviceConnection.getContextRef().get();
        ctx.getLogger().log("Peripheral " + device.getDeviceName() + " found main service");
        // Only the descriptor is written here; indications take effect once the peripheral
        // acknowledges it through onDescriptorWrite.
        gatt.writeDescriptor(descriptor);
    }

    @Override
    public void setCallback(GattCallback listener) {
        this.listener = listener;
    }

    @Override
    public void setWriteCharacteristic(GattCharacteristicHandle characteristic) {
        // Only stores the characteristic; the chunks are written in sendMessage and sendNextChunk.
        writeCharacteristic = characteristic;
    }

    @Override
    public void setNotification(GattCharacteristicHandle characteristic, boolean enable) {
        gatt.setCharacteristicNotification(characteristic.getCharacteristic(), enable);
    }

    /**
     * Splits a message into 20 byte chunks, queues them and sends the first one if nothing is being written.
     * @param msg The {@link BinaryMessage} instance which is to be sent.
     */
    @Override
    public boolean sendMessage(BinaryMessage msg) {
        if (writeCharacteristic == null) {
            throw new RuntimeException("Write characteristic must be set prior to sending a message.");
        }

        // 20 bytes per write; a 45 byte message becomes chunks of 20, 20 and 5, queued in order.
        byte[][] data = ByteUtils.chunk(msg.getData(), 20);
        // Taken before adding the new chunks, so it tells whether earlier chunks were still
        // waiting.
        boolean isEmpty = this.pendingChunks.isEmpty();
        for (int i = 0; i < data.length; ++i) {
            this.pendingChunks.add(data[i]);
        }

        // If the queue was not empty, the queued chunks are sent later by sendNextChunk.
        // If the queue was empty, the first chunk is written right away.
        if (isEmpty && !this.writing) {
            // pop takes the head, so chunks leave in the order they were queued.
            byte[] chunk = this.pendingChunks.pop();
            writeCharacteristic.setValue(chunk);
            if (gatt.writeCharacteristic(writeCharacteristic.getCharacteristic())) {
                return true;
            }

            // If the write did not start, put the chunk back at the head of the queue
            this.pendingChunks.add(0, chunk);
            return false;
        }

        return true;
    }

    /**
     * Initializes services discovery
     */
    @Override
    public void discoverServices() {
        gatt.discoverServices();
    }

    /**
     * Disconnects from the remote device
     */
    @Override
    public void disconnect() {
        if (this.gatt != null) {
            // Only disconnects; close must still be called to release the BluetoothGatt.
            this.gatt.disconnect();
        }
    }

    /**
     * Closes GATT connection
     */
    @Override
    public void close() {
        if (this.gatt != null) {
            this.gatt.close();
        }
    }

    /**
     * Sends the next queued chunk, retrying up to five times.
     * Returns true if the queue is empty or the write was started.
     */
    @Override
    public boolean sendNextChunk() {
        // An empty queue clears the writing flag, so the next sendMessage writes straight away.
        if (this.pendingChunks.isEmpty()) {
            this.writing = false;
            return true;
        }
        byte[] chunk = this.pendingChunks.pop();
        writeCharacteristic.setValue(chunk);
        // Set before the attempts, so it stays true even if all five fail.
        this.writing = true;
        // Up to five attempts 200 ms apart, about one second of blocking on the calling thread.
        for(int i = 0; i < 5; ++i) {
            if (this.gatt.writeCharacteristic(writeCharacteristic.getCharacteristic())) {
                return true;
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            logger.log("GattImpl - Retrying chunk:" + (i+1));
        }

        // After five failures the chunk goes back to the head of the queue and nothing is in flight.
        this.pendingChunks.add(0, chunk);
        this.writing = false;
        return false;
    }
}
