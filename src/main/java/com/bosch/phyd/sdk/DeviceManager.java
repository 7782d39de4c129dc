package com.bosch.phyd.sdk;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.os.Build;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

/**
 * Abstract class implementation of device manager component.
 *
 * DeviceManager handles sdk Scanner API, and notifies the app through
 * callbacks.
 */
public abstract class DeviceManager {
	public String knownDevicesUpdatedAction = "KnownDevicesHaveBeenUpdated";

	SdkContext sdkContext;
	Logger logger;
	DeviceConnection currentConnection;
	/**
	 * Devices that were found while scanning, keyed by address.
	 */
	private HashMap<String, BlePeripheral> discoveredDevices = new LinkedHashMap<>();
	private HashMap<String, KnownDevice> knownDevices = new LinkedHashMap<>();
	private ConnectionListener[] pendingConnectionListeners;
	private int retryCount = 0;
	private Scanner scanner;
	private boolean wasBluetoothEnabled;
	private Storage storage;
	private List<ResponseListener> listeners;
	private DeviceManagerListener listener;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

	/**
	 * Callback invoked by Scanner once a device that supports the main service has been found.
	 */
	private Scanner.ScanListener scanCallback = new Scanner.ScanListener() {

		@Override
		public void onDeviceFound(ConnectionFactory device) {
			// When the adapter is found disabled during a scan callback, the availability handler
			// runs instead, which stops scanning and removes discovered devices.
			if (!scanner.isEnabled()) {
				if(wasBluetoothEnabled) {
					logger.log("Found some peripheral, but adapter is disabled.");
				}
				onBluetoothAvailabilityChanged();
				return;
			}

			if (device == null) {
				logger.log("Found null peripheral.");
				return;
			}
			// Each address gets one BlePeripheral; later sightings within 2000 ms of the stored
			// timestamp are dropped, so neither the timestamp nor auto-connect is re-run for every
			// advertisement.
			if (!discoveredDevices.containsKey(device.getAddress())) {
				getOrCreateDevice(device);
				logger.log(Logger.timestamp() + " - Found a peripheral " + device.getName() + ": " + device.getAddress());
			}
			else {
				Date now = new Date();
				Date timeStamp = discoveredDevices.get(device.getAddress()).getTimestamp();

				if (now.getTime() - timeStamp.getTime() <= 2000) {
					return;
				}

				discoveredDevices.get(device.getAddress()).setTimestamp(now);
			}

			// Auto-connect is skipped while an attempt is pending or a connection is established,
			// so a found device never interrupts the current one.
			if(isConnecting() || getCurrentConnection() != null) {
				return; //either a connection is active, or the session is active and we don't want to disturb it.
			}

			// Only devices stored as known, meaning previously connected, are candidates for
			// auto-connect.
			if(!knownDevices.containsKey(device.getAddress())) {
				return;
			}

			ConnectionConfiguration lastConfiguration = getLastConfiguration();
			if(lastConfiguration == null) {
                logger.log("Though we should be connecting to " + device.getAddress() + ", we are not as we do nto have last configuration");
                return;
			}

			final BlePeripheral peripheral = getOrCreateDevice(device);
			boolean doConnect = false;
			// With no listener set, doConnect stays false and auto-connect never happens.
			if (listener != null) {
				doConnect = listener.shouldAutoConnect(peripheral);
			}
			if (doConnect) {
                logger.log("Will attempt automatic connection to " + device.getName());
			    try {
                    // The stored beacon values for this address are copied into the last
                    // configuration before connecting.
                    lastConfiguration.setBeaconValues(knownDevices.get(device.getAddress()).getBeaconValues());
                    connect(peripheral, lastConfiguration, createConnectionListener(peripheral));
                }
                catch (RuntimeException re) {
                    logger.log(re.getMessage());
			    }
			}
		}

	};

	/**
	 * Callback to react to BT adapter leaving enabled state.
	 */
	private  Scanner.StateListener availabilityCallback = new Scanner.StateListener() {
		@Override
		public void onStateChanged() {
		    onBluetoothAvailabilityChanged();
		}
	};

    /**
     * Constructor available only within the SDK package.
     *
     * @param context Current SdkContext.
     */
	DeviceManager(SdkContext context) {
		sdkContext = context;
		scanner = context.getScanner();
		// The state listener is registered before wasBluetoothEnabled is read, so the first state
		// change compares against the adapter state at construction.
		scanner.setStateListener(availabilityCallback);
		storage = context.getStorage();
		logger = context.getLogger();
		wasBluetoothEnabled = scanner.isEnabled();


        // A failure to load known devices is logged and the manager starts with an empty known
        // list.
        try {
            for (KnownDevice device: storage.getKnownDevices()) {
                knownDevices.put(device.getMacAddress(), device);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            logger.log("Could not initialize KnownDevices due to: " + e.getMessage());
        }

		listeners = new ArrayList<>();
		logger.log(Logger.timestamp() + " Device Manager initialized");
	}

	/**
	 * Gets the last connection configuration.
	 *
	 * @return The last connection configuration made by this app, or null
	 * if none.
	 */
	private ConnectionConfiguration getLastConfiguration() {
		try {
			return storage.getConnectionConfiguration();
		}
		catch (Exception e) {
			e.printStackTrace();
			logger.log("Could not get last Configuration due to: " + e.getMessage());
		}
		return null;
	}

	/**
	 * Get a BlePeripheral for a given scanned device.
	 *
	 * Ensures that only one BlePeripheral instance exists for a given address.
	 *
	 * @param device The scanned device for which we want a
	 *               BlePeripheral instance.
	 *
	 * @return The requested BlePeripheral
	 */
	private BlePeripheral getOrCreateDevice(ConnectionFactory device) {
		if (discoveredDevices.get(device.getAddress()) != null) {
			return discoveredDevices.get(device.getAddress());
		}

		BlePeripheral blePeripheral = new BlePeripheral(sdkContext, device);
		discoveredDevices.put(device.getAddress(), blePeripheral);

		// onDeviceFound is only reported when no firmware update session is active.
		if (sdkContext.getSession() == null) {
			if (listener != null) {
				listener.onDeviceFound(blePeripheral);
			}
		}
		return blePeripheral;
	}

	/**
	 * Cleans up garbage after scanner's connection is terminated.
	 */
	private void cleanUpConnection(GattConnection gatt, BlePeripheral blePeripheral) {
		if (currentConnection != null) {
			currentConnection.tearDown();
			logger.log("Closing gatt on " + currentConnection.getPeripheral().getDeviceName());
		}
		gatt.close();

		// While an attempt is still pending, its listeners get a time-out error; otherwise the
		// message listeners of the established connection get onDisconnected.
		if(pendingConnectionListeners != null) {
			notifyDisconnected(new ConnectionError(ConnectionErrorType.TIME_OUT_ERROR));
		}
		else if(currentConnection!= null && currentConnection.getMessageListeners() != null) {
            for (MessageListener listener : currentConnection.getMessageListeners()) {
                listener.onDisconnected();
            }
		}

        currentConnection = null;
		pendingConnectionListeners = null;

		logger.log("Disconnected from device " + blePeripheral.getDeviceName());
		// Restarts scanning if the adapter is enabled, or removes devices if it is not.
		onBluetoothAvailabilityChanged();
	}

	/**
	 * Retries the current connection until respective retry {@param counter} is
	 * reached.
	 *
	 * @param counter Determines how many times we'll retry the connection.
	 * @param connectionListeners Listeners that will get called once the connection result is known.
	 *
	 * @return {@code true} if the connection should be retried, {@code false} if we've exceeded {@param counter}.
	 */
	private boolean retryConnection(BlePeripheral peripheral, ConnectionConfiguration configuration, int counter, ConnectionListener... connectionListeners) {
		logger.log("Retrying connection.");

		// retryCount counts attempts across calls; finalizeConnection, abortConnection,
		// disconnectGatt and a restart of scanning reset it to 0.
		if (retryCount >= counter) {
			logger.log("Already tried it " + counter +" times. Bailing out.");
			return false;
		}
		retryCount ++;
		// The pending listeners are kept so they can be restored if connect throws.
		ConnectionListener[] listeners = pendingConnectionListeners;
		pendingConnectionListeners = null; //must clear, otherwise connect() reports another active connection
		try {
            connect(peripheral, configuration, connectionListeners);
		}
		catch (RuntimeException re) {
            logger.log("Exception during reconnection:");
            logger.log("\t" + re.getMessage());
            pendingConnectionListeners = listeners; //restore in case of failure.

			return false;
		}
		return true;
	}

	/**
	 * Removes device from internal cache and invokes device removed listener.
	 *
	 * @param device Device to be removed.
	 */
	private void removeDevice(BlePeripheral device) {
		discoveredDevices.remove(device.getDeviceId());
		if (listener != null) {
			listener.onDeviceRemoved(device);
		}
	}

	/**
	 * @return Basic ConnectionCompletionListener used to check if auto-connection succeeded.
	 */
	private ConnectionListener createConnectionListener(final BlePeripheral peripheral) {
		return new ConnectionListener() {
			@Override
			public void onSuccess(DeviceConnection connection) {
				logger.log("Did automatically connect to " + connection.getPeripheral().getDeviceName());
				// currentConnection is reported here, not the connection argument.
				listener.onDeviceConnected(currentConnection);
			}

			@Override
			public void onConnectionFailed(ConnectionError err) {
				logger.log("Failed to automatically connect to " + peripheral.getDeviceName());
				logger.log("\tError Type: " + err.getErrorType());
				logger.log("\tError Code: " + err.getReturnCode());
                if (err.getErrorType() == ConnectionErrorType.BEACON_VALUES_ERROR) {
                    // The device is dropped from the known list so it is no longer an auto-connect
                    // candidate.
                    knownDevices.remove(peripheral.getDeviceId());
                    try {
                        saveKnownDevices();
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        logger.log("Could not save KnownDevices due to: " + e.getMessage());
                    }
                    onKnownDeviceAdded();
                }
				listener.onDeviceConnectionError(peripheral, err);
			}
		};
	}

	/**
	 * @param device BlePeripheral that is being checked against.
	 * @return {@code true} if the {@param device} is currently connected to as a part of an update session.
	 */
	private boolean isConnectedTo(BlePeripheral device) {
		FirmwareUpdateSession session = sdkContext.getSession();

		if (session == null) {
			return false;
		}

		DeviceConnection connection = session.getConnection();

		if (connection == null) {
			return false;
		}
		// Compares by identity, which relies on getOrCreateDevice keeping one instance per
		// address.
		return connection.getPeripheral() == device;
	}

	/**
	 * Gets the discovered device instance corresponding to the provided id.
	 *
	 * @param deviceId Device id for which the device is sought.
	 *
	 * @return Device instance corresponding to {@param deviceId} or null if none.
	 */
	public BlePeripheral getDevice(String deviceId) {
		return discoveredDevices.get(deviceId);
	}

	/**
	 * Dispatches the provided response to all of the devices message listeners.
	 *
	 * @param response The response that is being dispatched.
	 */
	public void dispatchEvent(SdkResponse response) {
		for (ResponseListener listener : listeners) {
			listener.onInconsistentState(response);
		}
	}

	/**
	 * Adds a listener to the list of responses listeners.
	 *
	 * @param listener Listener to be added.
	 */
	public void addListener(ResponseListener listener) {
		listeners.add(listener);
	}

	/**
	 * Updates the internal connection reference to the provided value and invokes
	 * appropriate callbacks.
	 *
	 * @param connection Connection that's being finalized.
	 */
	void finalizeConnection(DeviceConnection connection) {
		// A late finalization for a connection that has since been replaced or cleared is ignored.
		if (currentConnection != connection) {
			logger.log("Connection finalization to " + connection.getPeripheral().getDeviceName() + " failed as this is not the current connection.");
			return;
		}

		// A current connection with no pending listeners means finalization already ran or no
		// attempt was started.
		if (pendingConnectionListeners == null) {
			throw new RuntimeException("We've established connection and there is no ConnectionEstablishmentListener.");
		}

		retryCount = 0;

		if (!discoveredDevices.containsKey(connection.getPeripheral().getDeviceId())) {
			discoveredDevices.put(connection.getPeripheral().getDeviceId(), connection.getPeripheral());
		}

		// Pending listeners are cleared before onSuccess runs, so getCurrentConnection returns
		// this connection inside the callbacks.
		ConnectionListener[] listeners = pendingConnectionListeners;
		pendingConnectionListeners = null;

		for (ConnectionListener listener : listeners) {
			listener.onSuccess(connection);
		}

		// Failing to save the configuration is rethrown as unchecked, after the listeners have
		// already been told of success.
		try {
			storage.saveConnectionConfiguration(connection.getConfiguration());
		}
		catch (IOException e) {
			throw new RuntimeException(e.getMessage());
		}

		logger.log("Successfully connected to " + currentConnection.getPeripheral().getDeviceName());
        String deviceId = connection.getPeripheral().getDeviceId();
        KnownDevice knownDevice = knownDevices.get(deviceId);

        if (knownDevice == null) {
            knownDevice = new KnownDevice(deviceId,
                    connection.getBeaconValues(),
                    connection.getPeripheral().getConnectionFactory().getName(),
                    null);
            knownDevices.put(deviceId, knownDevice);
            onKnownDeviceAdded();
        }
        // Beacon values and the connection date are refreshed for both new and existing known
        // devices.
        knownDevice.setBeaconValues(connection.getBeaconValues());
        knownDevice.setLastConnectionDate(new Date());
        try {
            saveKnownDevices();
        }
        catch (IOException e) {
            e.printStackTrace();
            logger.log("Could not save KnownDevices due to: " + e.getMessage());
        }
	}

	/**
	 * Aborts an active connection, invoking appropriate callbacks.
	 *
	 * @param error The error type to be send through callback upon
	 *              aborting.
	 */
	protected void abortConnection(ConnectionError error) {
		logger.log("Aborting connection with connection error.");
		logger.log("\tError Type: " + error.getErrorType());
		logger.log("\tError Code: " + error.getReturnCode());

		if (pendingConnectionListeners == null) {
			throw new RuntimeException("We're aborting a mCurrentConnection that either wasn't initiated, or was already established.");
		}

		// When the peripheral has a GATT handle, it is disconnected and closed before
		// currentConnection is cleared.
		if (currentConnection.getPeripheral().getGattConnection() != null) {
			GattConnection bluetoothGatt = currentConnection.getPeripheral().getGattConnection();
            bluetoothGatt.disconnect();
			bluetoothGatt.close();
		}

        currentConnection = null;
        retryCount = 0;

		notifyDisconnected(error);

	}
	/**
	 * Action to do in concrete DeviceManager implementation once new device has been added.
	 */
	abstract void onDeviceAdded(BlePeripheral peripheral);

	/**
	 * Starts a new GATT connection to the provided peripheral.
	 *
	 * @param peripheral The peripheral to connect to.
	 * @param configuration The configuration used to connect.
	 * @param connectionListeners The listeners that will get called after the connection is
	 *                            established (successful or not).
	 */
	public void connect(final BlePeripheral peripheral, final ConnectionConfiguration configuration, final ConnectionListener... connectionListeners) {
		// Both checks report errors to the listeners and start no attempt.
		if (!discoveredDevices.containsKey(peripheral.getDeviceId())) {
			logger.log("Trying to connect to a device that has been removed due to inactivity.");
			for (ConnectionListener connectionListener : connectionListeners) {
				connectionListener.onConnectionFailed(new ConnectionError(ConnectionErrorType.COMMUNICATION_ERROR));
			}
			return;
		}

		if (this.isConnecting() || currentConnection != null) {
            logger.log("Trying to connect to a device while another connection attempt is being made or another Connection is active");
            for (ConnectionListener connectionListener : connectionListeners) {
                connectionListener.onConnectionFailed(new ConnectionError(ConnectionErrorType.ANOTHER_ACTIVE_CONNECTION));
            }
			return;
		}

		// Setting pending listeners marks the manager as connecting until finalize, abort or
		// notifyDisconnected clears them.
		pendingConnectionListeners = connectionListeners;
		GattConnection bluetoothGatt = peripheral.getConnectionFactory().connect(new GattConnection.ConnectionStateListener() {
            @Override
            public void onConnectionStateChange(GattConnection gatt, int status, int newState) {
                if ((status == BluetoothGatt.GATT_SUCCESS) && (newState == BluetoothProfile.STATE_CONNECTED)) {
                    // A connected event whose peripheral has no GATT handle is ignored and leaves
                    // the attempt pending.
                    if (peripheral.getGattConnection() == null) {
                        logger.log("onConnectionStateChange gatt is null");
                        return;
                    }

                    prepareConnection();

                    currentConnection = new DeviceConnection(sdkContext, peripheral, configuration);
                    currentConnection.discoverServices();
                }
                else if (status == 133) {
                    if (isConnecting()) {
                        logger.log("[133] Closing gatt on " + peripheral.getDeviceName());
                        closeGatt(gatt);
                        peripheral.setGattConnection(null);
                        logger.log("Got gatt status 133 - retrying to connect");
                        if (!retryConnection(peripheral, configuration, 5, connectionListeners)) {
                            notifyDisconnected(new ConnectionError(ConnectionErrorType.STATUS_133));
                        }
                    }
                }
                else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    cleanUpConnection(gatt, peripheral);
                }
                else {
                    logger.log("onConnectionStateChange Unhandled scenario newState " + newState + ", status: " + status);
                }
            }
        });
        peripheral.setGattConnection(bluetoothGatt);
        onDeviceAdded(peripheral);
        // A null handle from the connection factory fails the attempt at once through
        // notifyDisconnected.
        if (peripheral.getGattConnection() == null) {
            notifyDisconnected(new ConnectionError(ConnectionErrorType.BLUETOOTH_GATT_NULL));
        }
	}

	/**
	 * Set the listener to be notified of device-related events.
	 *
	 * @param listener The listener to be notified upon device-related events.
	 */
	public void setListener(DeviceManagerListener listener) {
		this.listener = listener;
	}

	abstract void closeGatt(GattConnection gatt);

    public KnownDevice getKnownDevice(String id) {
        return knownDevices.get(id);
    }

    abstract void prepareConnection();

    /**
	 * Disconnects an active connection.
	 *
	 * @param connection Connection that's being disconnected.
	 */
	protected void disconnectGatt(DeviceConnection connection) {
		connection.getPeripheral().getGattConnection().disconnect();
		retryCount = 0;
	}

	/**
	 * Listeners get the error only if an attempt is pending; pending listeners are cleared in
	 * every case.
	 */
	public void notifyDisconnected(ConnectionError error) {
		logger.log("Disconnected from device with error: " + error.getReturnCode() + ", " + error.getErrorType());

		if (pendingConnectionListeners != null) {
			ConnectionListener[] listeners = pendingConnectionListeners;

			for (ConnectionListener listener: listeners) {
				listener.onConnectionFailed(error);
			}
		}
		pendingConnectionListeners = null;
		onBluetoothAvailabilityChanged();
	}

	abstract double getInactivityTimeout();

    abstract void onKnownDeviceAdded();

    abstract void onReset();

	/**
	 * Invoked by the {@link #availabilityCallback} once the bluetooth adapter's state changes.
	 */
	void onBluetoothAvailabilityChanged() {
		// Only the instance registered as the context handler reacts; other instances return.
		if (sdkContext.getHandler() != this) {
			logger.log("Called bluetoothAvailabilityChanged() on DeviceManager which is not tied to SdkContext");
			return; //ignore invocations on discarded instances
		}
		// Repeated disabled notifications are ignored once the disabled state has been handled.
		if (!scanner.isEnabled() && !wasBluetoothEnabled) {
			return;
		}

		wasBluetoothEnabled = scanner.isEnabled();
		if (scanner.isEnabled()) {
			scanner.startScan(scanCallback);
			retryCount = 0;
			logger.log(Logger.timestamp() + " - Started scanning for peripherals with service " + DeviceConnection.MAIN_SERVICE_UUID);		
		}
		else {
			logger.log(Logger.timestamp() + " - stopped scanning and removed devices");
			if (currentConnection != null) {
				if (currentConnection.getConnectionState() != ConnectionState.DISCONNECTED) {
					disconnectGatt(currentConnection);
					// From Android O on, the manager cleans up the connection itself after the
					// disconnect.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					    if (currentConnection != null) {
                            BlePeripheral peripheral = currentConnection.getPeripheral();
                            cleanUpConnection(peripheral.getGattConnection(), peripheral);
                        }
					}
				}
			}
			// Iterates over a copy, because removeDevice modifies discoveredDevices.
			for (BlePeripheral dev : getDevices()) {
				removeDevice(dev);
			}
		}
	}

	/**
	 * Saves known device list.
	 *
	 * @throws IOException
	 */
	void saveKnownDevices() throws IOException {
        storage.saveKnownDevices(new ArrayList<>(knownDevices.values()));
	}

	/**
	 * Gets a list of all discovered devices.
	 *
	 * @return A list of all discovered devices.
	 */
	public List<BlePeripheral> getDevices() {
		return new ArrayList<>(discoveredDevices.values());
	}

	/**
	 * An active connection will only be returned if connection listeners
	 * have been processed (result is known), and connection is not in
	 * pending state.
	 *
	 * @return The current connection to a device, or null if none.
	 */
	public DeviceConnection getCurrentConnection () {
		// A connection is only reported after its listeners have been handled.
		if (pendingConnectionListeners != null) {
			return null;
		}

		return currentConnection;
	}

	/**
	 * @return true if a connection attempt is being made or has been made and we haven't processed the listeners yet.
	 */
	public boolean isConnecting() {
		return pendingConnectionListeners != null;
	}

	/**
	 * Removes devices that have been inactive for longer than the inactivity timeout.
	 */
	protected void removeInactiveDevices() {
        double inactivityTimeout = getInactivityTimeout();
        // Walks backwards over a fresh copy each time, so removals do not shift the indices still
        // to be visited.
        for (int i = discoveredDevices.values().size() - 1; i >= 0; i --) {
			BlePeripheral device = getDevices().get(i);

			if (currentConnection != null && currentConnection.getPeripheral() == device) {
				continue; // Device is connected.
			}

			if (isConnectedTo(device)) {
				continue; // Device is a part of a session.
			}
            Date currentDate = new Date();
			// The timeout is compared in milliseconds; the log divides by 1000 to show seconds.
			if (currentDate.getTime() - device.getTimestamp().getTime() >= inactivityTimeout) {
                logger.log("Removing device " + device.getDeviceName() + " since it's been inactive for over " + inactivityTimeout/1000.0 + " seconds " +
                        "from " + dateFormat.format(device.getTimestamp()) + " to " + dateFormat.format(currentDate));
				removeDevice(device);
			}
		}
	}

    DateFormat getDateFormat() {
        return dateFormat;
    }
}
