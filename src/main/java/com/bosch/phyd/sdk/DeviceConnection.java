/*
 * Drives one BLE link to a device and ties the whole session together. It finds the main GATT
 * service, runs the connect handshake, cuts notification bytes into frames, and routes each parsed
 * message to listeners, the firmware update session or a pending action. The GATT callback fills
 * receiveBuffer, parseReceiveBuffer splits it into frames, and handleIncomingBytes dispatches each
 * frame by message type. The state starts as CONNECTING and becomes CONNECTED through
 * finishConnecting or a publish response. On the way, a connection acknowledgement checks the
 * firmware version and the beacon values and may push beacon values or stored autocalibration
 * messages. Only one action may be pending at a time; it is resolved by the next publish response,
 * by a watchdog-driven timeout of 5000 ms, or by tearDown.
 */
package com.bosch.phyd.sdk;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class DeviceConnection {

    /**
     * Beacon values last confirmed by the device: taken from the connection acknowledgement and
     * replaced by pendingBeaconValues once a beacon change is acknowledged.
     */
    private BeaconValues beaconValues;
    /**
     * Error set from the most recent watchdog message. It starts empty, so listeners are told only
     * when a watchdog first reports a non-empty set or when the set changes.
     */
    private EnumSet<IndicatedHardwareError> indicatedErrors;

    /**
     * The write characteristic is registered with the GattConnection to carry outgoing messages,
     * and the read characteristic gets notifications enabled. Both must be found inside the main
     * service, or the connection is aborted.
     */
    static final UUID WRITE_CHARACTERISTIC_UUID = UUID.fromString("6a6e79a0-bc2e-11e4-bad4-0002a5d5c51b");
    static final UUID READ_CHARACTERISTIC_UUID = UUID.fromString("645706e0-bc2e-11e4-97e7-0002a5d5c51b");
    static final UUID MAIN_SERVICE_UUID = UUID.fromString("58d79b40-bc2e-11e4-b205-0002a5d5c51b");
    /**
     * Standard Bluetooth Client Characteristic Configuration descriptor UUID.
     */
    static final UUID CLIENT_CONFIG_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private ConnectionConfiguration configuration;

    private BlePeripheral peripheral;

    private ExecutorService executor;
    private GattCharacteristicHandle writeCharacteristic;
    private GattCharacteristicHandle readCharacteristic;
    private WeakReference<SdkContext> contextRef;

    private ConnectionState connectionState;

    private VersionInfo firmwareVersion;

    /**
     * Single slot for the listener of the action in flight. validateAction refuses a new action
     * while it is set, and handlePublishResponse or tearDown empties it before reporting a result.
     */
    private ActionListener pendingListener;
    /**
     * Values sent in the last BeaconMessage. They become beaconValues only on a successful publish
     * response and are dropped on failure.
     */
    private BeaconValues pendingBeaconValues;
    /**
     * One-shot callback consumed by the next publish response (when no action listener is pending
     * and the state is not CONNECTING) or failed by tearDown.
     */
    private ResponseCallback pendingBlinkCallback;

    private HardwareErrorListener watchdogListener;

    /**
     * currentAction and actionStartTime are set together by startAction and cleared together. A
     * watchdog message arriving 5000 ms or more after the start times the action out.
     */
    private Action currentAction;
    private Long actionStartTime;
    private boolean offlineStorageEnabled;
    /**
     * MAC address from the connection acknowledgement, used to find the KnownDevice whose beacon
     * values are updated after a successful change.
     */
    private String deviceAddress;

    private ArrayList<OfflineEventListener> offlineListeners;
    private ArrayList<MessageListener> messageListeners;

    /**
     * Holds notification bytes that have not yet formed a complete frame. Several frames, or the
     * start of the next one, can sit here between notifications.
     */
    private ByteArrayOutputStream receiveBuffer;
    private MessageParser messageParser;

    /**
     * GATT events arrive here in this order: service discovery, a descriptor write that starts the
     * license handshake, then one notification per received value, plus one write completion per
     * sent chunk.
     */
    private GattConnection.GattCallback gattCallback = new GattConnection.GattCallback() {
        @Override
        public void onServicesDiscovered(final GattConnection gatt, int status) {
            // Only a failed discovery also disconnects and closes the GATT. The later failures
            // below only abort through the handler.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                contextRef.get().getLogger().log("An error occurred during onServicesDiscovered write. Gatt Status: " + status);
                contextRef.get().getHandler().abortConnection(new ConnectionError(ConnectionErrorType.INTERNAL_GATT_ERROR));
                contextRef.get().getLogger().log("Closing gatt.");
                gatt.disconnect();
                gatt.close();
                return;
            }
            GattService mainService = gatt.getService(MAIN_SERVICE_UUID);
            if (mainService == null) {
                contextRef.get().getLogger().log("Peripheral " + peripheral.getDeviceName() + "does not contain required service");
                contextRef.get().getHandler().abortConnection(new ConnectionError(ConnectionErrorType.CANNOT_FIND_MAIN_SERVICE));
                return;
            }
            List<GattCharacteristicHandle> characteristics = mainService.getCharacteristics();
            if (characteristics == null || characteristics.isEmpty()) {
                contextRef.get().getLogger().log("Service does not contain required characteristics");
                contextRef.get().getHandler().abortConnection(new ConnectionError(ConnectionErrorType.CANNOT_FIND_MAIN_SERVICE));
                return;
            }
            // Scans every characteristic rather than stopping early, so both handles can come from
            // one pass. The write handle is also passed to the GattConnection, which uses it for
            // all outgoing chunks.
            for (GattCharacteristicHandle characteristic : characteristics) {
                if (characteristic.getUuid().equals(READ_CHARACTERISTIC_UUID)) {
                    readCharacteristic = characteristic;
                }
                if (characteristic.getUuid().equals(WRITE_CHARACTERISTIC_UUID)) {
                    writeCharacteristic = characteristic;
                    peripheral.getGattConnection().setWriteCharacteristic(characteristic);
                }
            }
            if (readCharacteristic == null) {
                contextRef.get().getLogger().log("Service does not contain read characteristic");
                contextRef.get().getHandler().abortConnection(new ConnectionError(ConnectionErrorType.CANNOT_FIND_READ_CHARACTERISTIC));
                return;
            }
            if (writeCharacteristic == null) {
                contextRef.get().getLogger().log("Service does not contain write characteristic");
                contextRef.get().getHandler().abortConnection(new ConnectionError(ConnectionErrorType.CANNOT_FIND_WRITE_CHARACTERISTIC));
                return;
            }
            // Notifications are enabled on the read characteristic before initConnection hands
            // this connection, the peripheral and the configuration to the GattConnection.
            gatt.setNotification(readCharacteristic, true);
            gatt.initConnection(DeviceConnection.this, peripheral, readCharacteristic, configuration);
        }

        @Override
        public void onDescriptorWrite(GattConnection gatt, BluetoothGattDescriptor descriptor, int status) {
            // A successful descriptor write is the point where the license message built from the
            // configuration is sent. A failed one is only logged, and the state stays CONNECTING.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                sendMessage(new LicenseMessage(configuration));
            } else {
                contextRef.get().getLogger().log("An error occured during onDescriptorWrite. Gatt Status: " + status);
            }
        }

        @Override
        public void onCharacteristicChanged(GattConnection gatt, byte[] value) {
            contextRef.get().getLogger().log(Logger.timestamp()
                    + " - Peripheral " + peripheral.getDeviceName() + " did update characteristic");
            if (value == null) {
                contextRef.get().getLogger().log("\t\tNo Data");
                return;
            }
            // The peripheral timestamp is refreshed for every non-null notification, before any
            // parsing, so data that later fails to parse still counts as activity.
            peripheral.setTimestamp(new Date());
            contextRef.get().getLogger().log("\t\t" + ByteUtils.toHexString(value));
            // While a firmware update session exists, data goes through handleFirmwareData and no
            // watchdog ping is sent. Errors there are only printed.
            if (contextRef.get().getSession() != null) {
                try {
                    handleFirmwareData(value);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    receiveBuffer.write(value);
                    parseReceiveBuffer();
                } catch (Exception e) {
                    e.printStackTrace();
                    // A parse or I/O error aborts the attempt only while connecting. Once
                    // CONNECTED, the error is printed and handling goes on with whatever the
                    // buffer still holds.
                    if (connectionState == ConnectionState.CONNECTING) {
                        connectionState = ConnectionState.DISCONNECTED;
                        contextRef.get().getHandler().abortConnection(new ConnectionError(ConnectionErrorType.COMMUNICATION_ERROR));
                    }
                }
                // A ping is sent after every notification handled outside a firmware session.
                // sendWatchdogPing itself limits this to the CONNECTED state.
                sendWatchdogPing();
            }
        }

        @Override
        public void onCharacteristicWrite(GattConnection gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Each completed write sends the next queued chunk; when that write cannot be
                // started, the handler disconnects the link.
                if (!peripheral.getGattConnection().sendNextChunk()) {
                    contextRef.get().getHandler().disconnectGatt(DeviceConnection.this);
                }
            } else {
                // A failed write is only logged, and no further queued chunk is sent for it.
                contextRef.get().getLogger().log("An error occurred during onCharacteristic write. Gatt Status: " + status);
            }
        }
    };

    /**
     * Records the action and its start time in milliseconds for the watchdog timeout check in
     * handleIncomingBytes.
     */
    private void startAction(Action action) {
        currentAction = action;
        actionStartTime = System.currentTimeMillis();
    }

    /**
     * Precondition for every public action. The connection must not be DISCONNECTED (CONNECTING is
     * allowed, which applyBeaconValues relies on), a listener is required, and no other listener
     * may be pending. Violations throw a RuntimeException.
     */
    private void validateAction(ActionListener actionListener) {
        if (connectionState == ConnectionState.DISCONNECTED) {
            throw new RuntimeException("Performing an action on a connection that is not connected is not supported.");
        }
        if (actionListener == null) {
            throw new RuntimeException("Performing this action requires a listener.");
        }
        if (pendingListener != null) {
            throw new RuntimeException("Performing an action while another action has not finished is not supported.");
        }
    }

    /**
     * Resolves a publish response against, in order of priority: the pending action listener, the
     * connect handshake, the pending blink callback, and then the firmware update session. Only
     * the first branch that matches runs.
     */
    private void handlePublishResponse(PublishResponseMessage publishResponse) {
        if (pendingListener != null) {
            String loggerString = null;

            // The listener is taken out of the slot before it is called, so a listener can start a
            // new action from inside onActionResult without failing validateAction.
            ActionListener listener = pendingListener;
            pendingListener = null;

            if (currentAction == Action.BLINK_MODE_CHANGE) {
                ActionResult result;
                Action action = currentAction;

                if (publishResponse.getReturnCode() == PublishResponseReturnCode.NORMAL) {
                    result = ActionResult.SUCCESS;
                    loggerString = "Successfully changed Blink Mode";
                } else {
                    result = ActionResult.UNKNOWN_ERROR;
                    loggerString = "Blink mode change failed with result " + publishResponse.getReturnCode();
                }

                listener.onActionResult(action, result);
            } else if (currentAction == Action.OFFLINE_EVENT_STORAGE_CHANGE) {
                ActionResult result;
                Action action = currentAction;

                // Unlike the blink branch, which compares against NORMAL, these branches test the
                // integer return code for 0.
                if (publishResponse.getReturnCode().getReturnCodeAsInt() == 0) {
                    result = ActionResult.SUCCESS;
                    loggerString = "Successfully changed Offline event storage";
                    // The device answers only with success or failure, so success flips the
                    // locally kept flag rather than reading a new value.
                    offlineStorageEnabled = !offlineStorageEnabled;
                } else {
                    result = ActionResult.UNKNOWN_ERROR;
                    loggerString = "Offline event storage change failed with result " + publishResponse.getReturnCode();
                }

                listener.onActionResult(action, result);
            } else if (currentAction == Action.BEACON_VALUES_CHANGE) {
                ActionResult result;
                Action action = currentAction;

                if (publishResponse.getReturnCode().getReturnCodeAsInt() == 0) {
                    result = ActionResult.SUCCESS;
                    loggerString = "Successfully changed changed beacon values";
                    // The confirmed values are also copied into the KnownDevice registered under
                    // deviceAddress, when the handler knows such a device.
                    beaconValues = pendingBeaconValues;
                    pendingBeaconValues = null;
                    KnownDevice device = contextRef.get().getHandler().getKnownDevice(deviceAddress);
                    if (device != null) {
                        device.setBeaconValues(beaconValues);
                    }
                } else {
                    result = ActionResult.UNKNOWN_ERROR;
                    loggerString = "Beacon value change failed with result " + publishResponse.getReturnCode();
                    pendingBeaconValues = null;
                }

                listener.onActionResult(action, result);
            }
            // A listener that started the next action keeps that action current.
            if (pendingListener == null) {
                clearPendingAction();
            }

            if (loggerString != null) {
                contextRef.get().getLogger().log(loggerString);
            }
        } else if (connectionState == ConnectionState.CONNECTING) {
            // Reached for the acknowledgement of each stored autocalibration message sent by
            // finishConnecting. The first NORMAL response sets CONNECTED, so responses to further
            // stored messages no longer reach this branch.
            if (publishResponse.getReturnCode() != PublishResponseReturnCode.NORMAL) {
                // A non-NORMAL response dispatches an inconsistent-state event that carries the
                // parser data and the returned code, and then aborts the connection with a
                // communication error.
                SdkResponse response = createInconsistentStateResponse();

                HashMap<String, String> values = new HashMap<String, String>();
                values.put("Reason", "Invalid response to sending autocalibration data.");
                values.put("Details", "The device responded with an error - " + publishResponse.getReturnCode());
                response.setValues(values);
                contextRef.get().getHandler().dispatchEvent(response);
                contextRef.get().getLogger().log("Gotten into an inconsistent state - the response to autocalibration message is not ACK: " + response.getValues());
                connectionState = ConnectionState.DISCONNECTED;
                contextRef.get().getHandler().abortConnection(new ConnectionError(ConnectionErrorType.COMMUNICATION_ERROR));
            } else {
                connectionState = ConnectionState.CONNECTED;
                contextRef.get().getHandler().finalizeConnection(this);
            }
        } else if (pendingBlinkCallback != null) {
            ResponseCallback callback = pendingBlinkCallback;
            pendingBlinkCallback = null;

            if (publishResponse.getReturnCode() != PublishResponseReturnCode.NORMAL) {
                contextRef.get().getLogger().log("Blink mode change failed with result " + publishResponse.getReturnCode());
                callback.onFailure();
            } else {
                callback.onSuccess();
            }
        } else if (contextRef.get().getSession() != null) {
            // These three codes move the update forward. A partition code first tells the session
            // which partition it writes, then the next chunk is sent if any remain. Every other
            // code is handed to the session as the result.
            if (publishResponse.getReturnCode() == PublishResponseReturnCode.FIRMWARE_NO_ERROR
                    || publishResponse.getReturnCode() == PublishResponseReturnCode.UPDATE_ON_PARTITION_0
                    || publishResponse.getReturnCode() == PublishResponseReturnCode.UPDATE_ON_PARTITION_1) {
                FirmwareUpdateSession session = contextRef.get().getSession();
                if (publishResponse.getReturnCode() == PublishResponseReturnCode.UPDATE_ON_PARTITION_0) {
                    session.startUpdatingPartition(FirmwarePartition.PARTITION_0);
                } else if (publishResponse.getReturnCode() == PublishResponseReturnCode.UPDATE_ON_PARTITION_1) {
                    session.startUpdatingPartition(FirmwarePartition.PARTITION_1);
                }
                if (session.hasMoreChunks()) {
                    sendMessage(session.nextChunk());
                }
            } else {
                contextRef.get().getSession().notifyResponse(publishResponse.getReturnCode());
            }
        }
    }

    /**
     * Only valid while CONNECTING; otherwise it throws. The firmware version is stored before any
     * check, so getFirmwareVersion reports it even when the connection is then aborted.
     */
    private void handleConnectionAck(final ConnectionAcknowledgementMessage connAck) throws IOException, ClassNotFoundException {
        if (connectionState != ConnectionState.CONNECTING) {
            throw new RuntimeException("Received connection acknowledgement message while not connecting.");
        }

        firmwareVersion = connAck.getVersionInfo();

        // Ignore firmware before 10.4 if we are not connecting in device management mode
        if (firmwareVersion.getMajorVersion() < 10 || (firmwareVersion.getMajorVersion() == 10 && firmwareVersion.getMinorVersion() < 3)
                || (firmwareVersion.getMajorVersion() == 10 && firmwareVersion.getMinorVersion() == 3 && configuration.getConnectionMode() != ConnectionMode.DEVICE_MANAGEMENT)) {
            contextRef.get().getLogger().log("Aborting Connection. We're not connecting in Device Management mode, yet software version is below 10.4. FW: " + firmwareVersion.getMajorVersion() + "." + firmwareVersion.getMinorVersion());
            connectionState = ConnectionState.DISCONNECTED;
            contextRef.get().getHandler().abortConnection(new ConnectionError(ConnectionErrorType.UNSUPPORTED_FIRMWARE));
            return;
        }

        if (!connAck.getReturnCode().isNormal()) {
            contextRef.get().getLogger().log("Peripheral returned ACK with non-success return code: " + connAck.getReturnCode());
            connectionState = ConnectionState.DISCONNECTED;
            contextRef.get().getHandler().abortConnection(new ConnectionError(connAck.getReturnCode()));
        } else {
            // For 10.3 (which reaches here only in device management mode), finishConnecting runs
            // at once, and beacon values, the address and the offline flag are not read from the
            // acknowledgement.
            if (connAck.getVersionInfo().getMajorVersion() == 10 && connAck.getVersionInfo().getMinorVersion() == 3) {
                finishConnecting();
                return;
            }

            beaconValues = connAck.getBeaconValues();
            deviceAddress = connAck.getMacAddress();
            offlineStorageEnabled = connAck.getOfflineEventsEnabled();

            // Outside device management, beacon values decide the path. With no configured values,
            // non-zero device values are kept; if the device values are zero, the stored defaults
            // are written. With configured values, zero device values are overwritten, matching
            // values are kept, and different non-zero values abort with BEACON_VALUES_ERROR.
            if (configuration.getConnectionMode() == ConnectionMode.DEVICE_MANAGEMENT) {
                finishConnecting();
            } else {
                BeaconValues configurationBeaconValues = configuration.getBeaconValues();
                if (configurationBeaconValues == null) {
                    if (!beaconValues.isZero()) {
                        finishConnecting();
                    } else {
                        applyBeaconValues(BeaconValues.getDefaultBeaconValues(contextRef.get().getStorage()));
                    }
                } else {
                    if (beaconValues.isZero()) {
                        applyBeaconValues(configurationBeaconValues);
                    } else if (!configurationBeaconValues.equals(beaconValues)) {
                        contextRef.get().getLogger().log(String.format(
                                Locale.getDefault(), "Aborting connection as the configuration beacon values (0x%04x, 0x%04x) do not match the TEP's Beacon values (0x%04x) 0x%04x).",
                                configurationBeaconValues.getMajor(),
                                configurationBeaconValues.getMinor(),
                                beaconValues.getMajor(),
                                beaconValues.getMinor()));
                        connectionState = ConnectionState.DISCONNECTED;
                        contextRef.get().getHandler().abortConnection(new ConnectionError(ConnectionErrorType.BEACON_VALUES_ERROR));
                    } else {
                        finishConnecting();
                    }
                }
            }
        }
    }

    /**
     * Writes beacon values during the handshake through the normal action path. Success continues
     * with finishConnecting, and failure or timeout aborts the connection. Values equal to the
     * current ones report success at once, so finishConnecting then runs synchronously.
     */
    void applyBeaconValues(BeaconValues beaconValues) {
        changeBeaconValues(beaconValues, new ActionListener() {
            @Override
            public void onActionResult(Action action, ActionResult result) {
                if (action == Action.BEACON_VALUES_CHANGE) {
                    if (result == ActionResult.SUCCESS) {
                        finishConnecting();
                    } else {
                        contextRef.get().getLogger().log("Failed to change beacon values aborting connection");
                        connectionState = ConnectionState.DISCONNECTED;
                        contextRef.get().getHandler().abortConnection(new ConnectionError(ConnectionErrorType.BEACON_VALUES_ERROR));
                    }
                }
            }
        });
    }

    /**
     * Handles exactly one frame. Watchdog messages update the error state and drive action
     * timeouts; other messages are logged. A RawMessage during a firmware session ends the
     * connection, and every message type is then dispatched to its handler.
     */
    private void handleIncomingBytes(byte[] input) throws IOException, ClassNotFoundException {
        ParsedMessage message = messageParser.parse(input);

        if (WatchdogMessage.class.isInstance(message)) {
            WatchdogMessage watchdogMessage = (WatchdogMessage) message;
            if (!watchdogMessage.getErrors().equals(indicatedErrors)) {
                indicatedErrors = watchdogMessage.getErrors();
                contextRef.get().getLogger().log("Watchdog is indicating errors: " + indicatedErrors);
                if (watchdogListener != null) {
                    watchdogListener.onHardwareErrors(this, watchdogMessage.getErrors());
                }
            }
            // Timeouts are checked only when a watchdog message arrives, so an action stays
            // pending while no watchdog traffic comes in. For example, an action started at t and
            // a watchdog at t+5000 ms times it out.
            if (currentAction != null && actionStartTime != null) {
                if (System.currentTimeMillis() - actionStartTime >= 5000) {
                    String formatted = contextRef.get().getHandler().getDateFormat().format(actionStartTime);
                    contextRef.get().getLogger().log("Action: " + currentAction + " started at: " + formatted + " is taking too long -> timing it out");
                    // Cleared before the listener is called, so it may retry the action.
                    ActionListener listener = pendingListener;
                    Action action = currentAction;
                    pendingListener = null;
                    clearPendingAction();
                    if (listener != null) {
                        listener.onActionResult(action, ActionResult.TIMEOUT);
                    }
                }
            }
        } else {
            contextRef.get().getLogger().log(Logger.timestamp() + " - Processed message: " + message.getClass().getSimpleName() + " " + ByteUtils.toHexString(input));
            if (message.describe() != null) {
                contextRef.get().getLogger().log(message.describe());
            }
        }

        // An unrecognized frame during a firmware update fails the session with
        // FIRMWARE_OTHER_ERROR and disconnects, before the type dispatch below can handle it.
        if (contextRef.get().getSession() != null && RawMessage.class.isInstance(message)) {
            contextRef.get().getLogger().log("Unknown Firmware update response: " + ByteUtils.toHexString(input));
            contextRef.get().getSession().notifyResponse(PublishResponseReturnCode.FIRMWARE_OTHER_ERROR);
            disconnect();
            return;
        }

        if (ConnectionAcknowledgementMessage.class.isInstance(message)) {
            handleConnectionAck((ConnectionAcknowledgementMessage) message);
        } else if (PublishResponseMessage.class.isInstance(message)) {
            handlePublishResponse((PublishResponseMessage) message);
        } else if (CrashMessage.class.isInstance(message)) {
            // Crash messages go to listeners on the single-thread executor, so listener calls
            // happen off the callback thread in arrival order. Driving and offline events are
            // delivered synchronously instead.
            final ParsedMessage finalMessage = message;
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    for (MessageListener listener : messageListeners) {
                        listener.onCrashReceived((CrashMessage) finalMessage);
                    }
                }
            };
            executor.execute(r);
        } else if (DrivingEventMessage.class.isInstance(message)) {
            for (MessageListener listener : messageListeners) {
                listener.onEventReceived((DrivingEventMessage) message);
            }
        } else if (OfflineEventMessage.class.isInstance(message)) {
            OfflineEventMessage offlineMessage = (OfflineEventMessage) message;
            // The CRC result decides both the receivers and the reply. A valid message goes to
            // message listeners and is ACKed. An invalid one is handed as the raw frame to offline
            // listeners and is NACKed.
            if (offlineMessage.isCrcValid()) {
                for (MessageListener listener : messageListeners) {
                    listener.onDataReceived(offlineMessage);
                }
                PublishResponseMessage response = new PublishResponseMessage(PublishResponseReturnCode.OFFLINE_EVENT_ACK);
                sendMessage(response);
            } else {
                for (OfflineEventListener listener : offlineListeners) {
                    listener.onData(input);
                }
                PublishResponseMessage response = new PublishResponseMessage(PublishResponseReturnCode.OFFLINE_EVENT_NACK);
                sendMessage(response);
            }

        } else if (AutocalibrationMessage.class.isInstance(message)) {
            // Autocalibration messages are ignored until CONNECTED. Listeners hear the peripheral
            // status only when processFirstMessage returns true.
            if (connectionState != ConnectionState.CONNECTED) {
                return;
            }
            AutocalibrationMessage autocalMessage = (AutocalibrationMessage) message;
            if (peripheral.processFirstMessage(autocalMessage)) {
                for (final MessageListener listener : messageListeners) {
                    listener.onAutocalibrationStatus(peripheral.getStatus());
                }
            }
        } else if (SecondAutocalibrationMessage.class.isInstance(message)) {
            if (connectionState != ConnectionState.CONNECTED) {
                return;
            }
            SecondAutocalibrationMessage autocalMessage = (SecondAutocalibrationMessage) message;
            peripheral.storeSecondMessage(autocalMessage);
        } else if (FirmwareUpdatePublishMessage.class.isInstance(message)) {
            // The frame is wrapped again from the raw input to read its error code. A non-NO_ERROR
            // code is converted by its numeric value into a PublishResponseReturnCode for the
            // session; NO_ERROR starts the session.
            FirmwareUpdatePublishMessage firmwarePublish = new FirmwareUpdatePublishMessage(input);
            FirmwareUpdateSession session = contextRef.get().getSession();
            if (firmwarePublish.getErrorCode() != FirmwareUpdateErrorCode.NO_ERROR) {
                session.notifyResponse(PublishResponseReturnCode.getValue(firmwarePublish.getErrorCode().getValue()));
            } else {
                session.start();
            }
        } else if (RawMessage.class.isInstance(message)) {
            // An unknown frame before the handshake ends aborts with UNSUPPORTED_FIRMWARE. After
            // that, unknown frames outside a firmware session are dropped.
            if (connectionState == ConnectionState.CONNECTING) {
                contextRef.get().getLogger().log("Aborting connection. We've received an unknown message before receiving connection ACK. \n"
                        + "This may indicate the device is running newer or older firmware than this SDK supports."
                        + "Data: " + ByteUtils.toHexString(input));
                connectionState = ConnectionState.DISCONNECTED;
                contextRef.get().getHandler().abortConnection(new ConnectionError(ConnectionErrorType.UNSUPPORTED_FIRMWARE));
            }
        }
    }

    /**
     * During a firmware update, any two-byte notification is not parsed and only triggers sending
     * the next chunk, if one remains. Longer notifications go through the normal frame buffer.
     */
    private void handleFirmwareData(byte[] input) throws IOException, ClassNotFoundException {
        FirmwareUpdateSession session = contextRef.get().getSession();
        if (input.length == 2) {
            if (session.hasMoreChunks()) {
                sendMessage(session.nextChunk());
            }
        } else {
            receiveBuffer.write(input);
            parseReceiveBuffer();
        }
    }

    private void clearPendingAction() {
        currentAction = null;
        actionStartTime = null;
    }

    /**
     * The ping is sent only when CONNECTED with no firmware session. sendMessage skips logging
     * FixedBytesMessage, so these frequent pings do not fill the log.
     */
    private void sendWatchdogPing() {
        if (connectionState == ConnectionState.CONNECTED && contextRef.get().getSession() == null) {
            contextRef.get().getLogger().log("Watch dog!");
            sendMessage(new FixedBytesMessage());
        }
    }

    /**
     * Frames are length-prefixed: the byte at offset 1 is the payload length, and the frame length
     * adds 2 header bytes. For example, a buffer of 10 bytes whose length byte is 5 yields a
     * 7-byte frame, and the 3 bytes left wait for more data. The loop repeats while at least 2
     * bytes remain.
     */
    private void parseReceiveBuffer() throws IOException, ClassNotFoundException {
        while (receiveBuffer.size() >= 2) {
            int length = ByteUtils.readUnsignedByte(1, receiveBuffer.toByteArray()) + 2;
            // A length byte of 0 needs a third byte to check the type, so an exact 2-byte buffer
            // waits. A zero length with any other type is consumed as a 2-byte frame.
            if (length == 2) {
                if (receiveBuffer.size() == 2) {
                    return;
                }
                // An empty length field on message type 86 marks a fixed-size long message
                int type = ByteUtils.readSignedByte(2, receiveBuffer.toByteArray());
                if (type == 86) {
                    length = 0x102;
                }
            }
            if (receiveBuffer.size() < length) {
                contextRef.get().getLogger().log(String.format("Delaying message processing, currently have %d/%d bytes, waiting for remainder.",
                        receiveBuffer.size(), length));
                return;
            }
            // The frame is cut out, and any bytes after it are written back into the emptied
            // buffer before the frame is handled. Re-entrant sends during handling therefore see a
            // consistent buffer.
            byte[] frame = Arrays.copyOfRange(receiveBuffer.toByteArray(), 0, length);
            if (receiveBuffer.size() == length) {
                receiveBuffer.reset();
            } else {
                byte[] remainder = Arrays.copyOfRange(receiveBuffer.toByteArray(), length, receiveBuffer.size());
                receiveBuffer.reset();
                if (remainder.length > 0) {
                    receiveBuffer.write(remainder);
                }
            }
            handleIncomingBytes(frame);
        }
    }

    /**
     * DEVICE_MANAGEMENT and ECALL connect at once. Otherwise, a null stored-message list sets
     * status UNKNOWN and connects. Stored hex messages must parse as autocalibration messages and
     * are resent, and CONNECTED then waits for the publish response in handlePublishResponse. An
     * empty array sends nothing and leaves the state CONNECTING.
     */
    private void finishConnecting() {

        if (configuration.getConnectionMode() == ConnectionMode.DEVICE_MANAGEMENT
                || configuration.getConnectionMode() == ConnectionMode.ECALL) {
            connectionState = ConnectionState.CONNECTED;
            contextRef.get().getHandler().finalizeConnection(this);
        } else {
            String[] storedMessages = peripheral.loadStoredMessages();
            if (storedMessages == null) {
                peripheral.setStatus(AutocalibrationStatus.UNKNOWN);
                connectionState = ConnectionState.CONNECTED;
                contextRef.get().getHandler().finalizeConnection(this);
            } else {
                for (String encodedMessage : storedMessages) {
                    byte[] message = ByteUtils.fromHexString(encodedMessage);
                    ParsedMessage parsedMessage;
                    try {
                        parsedMessage = messageParser.parse(message);
                        if (!AutocalibrationMessage.class.isInstance(parsedMessage) && !SecondAutocalibrationMessage.class.isInstance(parsedMessage)) {
                            throw new InvalidInputException("Deserialized message from defaults is not an autocalibration message.");
                        }
                    } catch (InvalidInputException e) {
                        throw e;
                    }
                    sendMessage((BinaryMessage) parsedMessage);
                }
            }
        }

    }

    protected void discoverServices() {
        this.peripheral.getGattConnection().discoverServices();
    }

    /**
     * Values equal to the current ones succeed at once, without starting an action or sending
     * anything. Otherwise the action, its listener and the pending values are recorded before the
     * BeaconMessage is sent, so the response finds them.
     */
    public void changeBeaconValues(final BeaconValues beaconValues, final ActionListener actionListener) {
        validateAction(actionListener);
        if (beaconValues == null) {
            throw new RuntimeException("Setting beacon values to null is not supported");
        }
        // Majors below 10 were already rejected by handleConnectionAck.
        if (firmwareVersion.getMajorVersion() == 10 && firmwareVersion.getMinorVersion() < 4) {
            throw new RuntimeException("Performing this action on a device with firmware below 10.4 is not supported");
        }
        if (this.beaconValues.equals(beaconValues)) {
            actionListener.onActionResult(Action.BEACON_VALUES_CHANGE, ActionResult.SUCCESS);
        } else {
            startAction(Action.BEACON_VALUES_CHANGE);
            pendingListener = actionListener;
            pendingBeaconValues = beaconValues;
            sendMessage(new BeaconMessage(beaconValues));
        }
    }

    public void setWatchdogListener(HardwareErrorListener listener) {
        watchdogListener = listener;
    }

    /**
     * The state starts as CONNECTING, and the GATT callback is installed before any discovery. The
     * context is held weakly, and its logger is read once here for the parser.
     */
    protected DeviceConnection(SdkContext sdkContext, BlePeripheral peripheral, ConnectionConfiguration configuration) {
        this.offlineListeners = new ArrayList<OfflineEventListener>();
        this.messageListeners = new ArrayList<MessageListener>();
        this.receiveBuffer = new ByteArrayOutputStream();
        this.peripheral = peripheral;
        this.configuration = configuration;
        this.connectionState = ConnectionState.CONNECTING;
        this.peripheral.getGattConnection().setCallback(gattCallback);
        this.executor = Executors.newFixedThreadPool(1);
        this.contextRef = new WeakReference<SdkContext>(sdkContext);
        this.messageParser = new MessageParser(contextRef.get().getLogger());
        this.indicatedErrors = EnumSet.noneOf(IndicatedHardwareError.class);
    }

    public void addMessageListener(MessageListener listener) {
        messageListeners.add(listener);
    }

    public void addOfflineListener(OfflineEventListener listener) {
        offlineListeners.add(listener);
    }

    /**
     * Returns the GattConnection's result for sending the message. All outgoing messages pass
     * through here, including watchdog pings, which are the only ones not logged.
     */
    boolean sendMessage(BinaryMessage message) {
        if (!FixedBytesMessage.class.isInstance(message)) {
            contextRef.get().getLogger().log(Logger.timestamp() + " - Sending message " + message.getClass().getSimpleName() + " - " + ByteUtils.toHexString(message.getData()));
        }
        return peripheral.getGattConnection().sendMessage(message);
    }

    public BlePeripheral getPeripheral() {
        return this.peripheral;
    }

    public VersionInfo getFirmwareVersion() {
        return this.firmwareVersion;
    }

    public ConnectionState getConnectionState() {
        return connectionState;
    }

    public ConnectionConfiguration getConfiguration() {
        return configuration;
    }

    /**
     * The executor is shut down on every call, also after an aborted attempt; repeated calls after
     * disconnection return early, so the GATT is disconnected only once.
     */
    public void disconnect() {
        executor.shutdown();
        if (this.getConnectionState() == ConnectionState.DISCONNECTED) {
            return;
        }
        contextRef.get().getHandler().disconnectGatt(this);
        tearDown();
    }

    /**
     * The GATT is always asked to disconnect. Pending work is failed only on the first teardown:
     * an action listener gets UNKNOWN_ERROR with the current action, a blink callback fails, and a
     * session that is not updating gets FIRMWARE_OTHER_ERROR. The state is set to DISCONNECTED
     * last.
     */
    void tearDown() {
        if (peripheral.getGattConnection() != null) {
            this.peripheral.getGattConnection().disconnect();
        }
        if (connectionState == ConnectionState.DISCONNECTED) {
            return;
        }

        if (pendingListener != null) {
            pendingListener.onActionResult(currentAction, ActionResult.UNKNOWN_ERROR);
            pendingListener = null;
        }

        if (pendingBlinkCallback != null) {
            pendingBlinkCallback.onFailure();
            pendingBlinkCallback = null;
        }

        FirmwareUpdateSession session = contextRef.get().getSession();
        if (session != null && !session.isUpdating()) {
            session.notifyResponse(PublishResponseReturnCode.FIRMWARE_OTHER_ERROR);
        }

        connectionState = ConnectionState.DISCONNECTED;
    }

    /**
     * Bundles this connection with the data the parser holds, for events that report a protocol
     * inconsistency.
     */
    SdkResponse createInconsistentStateResponse() {
        SdkResponse response = new SdkResponse();
        response.setDevice(this);
        response.setData(messageParser.getData());
        return response;
    }

    /**
     * Returns the live list, so additions through it reach the message dispatch in
     * handleIncomingBytes.
     */
    ArrayList<MessageListener> getMessageListeners() {
        return messageListeners;
    }

    WeakReference<SdkContext> getContextRef() {
        return contextRef;
    }

    public BeaconValues getBeaconValues() {
        return beaconValues;
    }

    public boolean isOfflineStorageEnabled() {
        return offlineStorageEnabled;
    }

    /**
     * Returns the set stored from the latest changed watchdog message, not a copy.
     */
    public EnumSet<IndicatedHardwareError> getIndicatedErrors() {
        return indicatedErrors;
    }
}
