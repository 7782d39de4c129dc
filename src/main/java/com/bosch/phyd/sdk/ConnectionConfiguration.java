package com.bosch.phyd.sdk;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Used for all necessary information for a connection to an individual PHYD device.
 */
public final class ConnectionConfiguration implements Serializable {
	/**
	 * A public constant that is not used in this class.
	 */
	public static final int TEMPORARY_LICENSE_COUNTER_FIRST = 20;

	/**
	 * Changing this id makes previously serialized configurations fail to deserialize.
	 */
	static final long serialVersionUID = 42L;

	private BeaconValues mBeaconValues;
	private ConnectionMode mConnectionMode;
	private Integer mCustomerId;
	private byte[] mLicenseData;
	private LicenseType mLicenseType;
	private int mTemporaryLicenseCounter;

	/**
	 * Constructs a ConnectionConfiguration for a permanent license
	 *
	 * @param connectionMode connection mode for this connection
	 * @param customerId     number for this device
	 * @param licenseData    permanent license for this connection (has to be exactly 64 bytes)
	 * @throws InvalidInputException if connectionMode or licenseData is null or licenseData isn't valid
	 */
	public ConnectionConfiguration(ConnectionMode connectionMode, int customerId, byte[] licenseData) {
		// Validation runs before any field is set, so an invalid input leaves no partial object.
		if (connectionMode == null || licenseData == null) {
			throw new InvalidInputException("Some of the ConnectionConfiguration parameters are empty.");
		}

		validateLicenseData(licenseData);

		this.mCustomerId = customerId;

		this.mLicenseData = licenseData;
		this.mConnectionMode = connectionMode;

		this.mLicenseType = LicenseType.LICENSE_TYPE_PERMANENT;
		this.mTemporaryLicenseCounter = 0;
	}

	/**
	 * Constructs a ConnectionConfiguration for a permanent license
	 *
	 * @param connectionMode connection mode for this connection
	 * @param customerId     number for this device
	 * @param hexLicenseKey  permanent license for this connection (has to be exactly 64 bytes) in hex representation (hex string)
	 * @throws InvalidInputException if connectionMode is null or this hexLicenseKey isn't valid
	 */
	public ConnectionConfiguration(ConnectionMode connectionMode, Integer customerId, String hexLicenseKey) {
		// A null customerId throws NullPointerException here, before the key is checked.
		this(connectionMode, customerId.intValue(), hexToBytes(hexLicenseKey));
	}

	/**
	 * Constructs a ConnectionConfiguration for a temporary license
	 * <br>Internally, the PHYD SDK will use the combined connection mode.
	 *
	 * @param hexLicenseKey  license for this connection (has to contain exactly 64 bytes) in hex representation (hex string)
	 * @param counter valid counter which was provided for this hexLicenseKey
	 * @throws InvalidInputException if hexLicenseKey isn't valid
	 */
	public ConnectionConfiguration(String hexLicenseKey, int counter) {
		this(hexToBytes(hexLicenseKey), counter);
	}

	/**
	 * Constructs a ConnectionConfiguration for a temporary license
	 * <br>Internally, the PHYD SDK will use the combined connection mode
	 *
	 * @param licenseData license for this connection (has to be exactly 64 bytes)
	 * @param counter     valid counter which was provided for this licenseData
	 * @throws InvalidInputException if this licenseData isn't valid
	 */
	public ConnectionConfiguration(byte[] licenseData, int counter) {
		// A null licenseData throws NullPointerException in validateLicenseData instead of
		// InvalidInputException.
		validateLicenseData(licenseData);

		this.mConnectionMode = ConnectionMode.COMBINED;
		// Temporary licenses always use COMBINED mode with customer id 0.
		this.mCustomerId = 0;
		this.mLicenseData = licenseData;

		this.mLicenseType = LicenseType.LICENSE_TYPE_TEMPORARY;
		this.mTemporaryLicenseCounter = counter;
	}

	/**
	 * Deserializes a given byte array to a ConnectionConfiguration object
	 *
	 * @param serializedConfiguration array of bytes to deserialize
	 * @return ConnectionConfiguration object instance
	 * @throws IOException            if a serialization error occurs
	 * @throws ClassNotFoundException if the bytes do not contain a serialized ConnectionConfiguration object
	 */
	static ConnectionConfiguration deserialize(byte[] serializedConfiguration) throws IOException, ClassNotFoundException {
		// Unlike BeaconValues, an empty array here reaches the stream and throws.
		if (serializedConfiguration == null) {
			return null;
		}
		ByteArrayInputStream in = new ByteArrayInputStream(serializedConfiguration);
		ObjectInput objectInputStream = new ObjectInputStream(in);
		ConnectionConfiguration out = (ConnectionConfiguration) objectInputStream.readObject();
		objectInputStream.close();
		return out;
	}

	static byte[] hexToBytes(String hexLicenseKey) {
		if ( hexLicenseKey == null ) {
			throw new InvalidInputException("License key must not be null");
		}
		byte[] licenseBytes = ByteUtils.fromHexString(hexLicenseKey);
		// Only null and empty results are rejected here; the 64-byte length check happens later.
		if ( licenseBytes == null || licenseBytes.length == 0 ) {
			throw new InvalidInputException("License key contains invalid hex string");
		}
		return licenseBytes;
	}

	private void validateLicenseData(byte[] licenseData) {
		// Licenses must be exactly 64 bytes, so a valid hex key has 128 hex digits.
		if (licenseData.length != mLicenseDataSize) {
			throw new InvalidInputException("LicenseData is not exactly " + mLicenseDataSize + " bytes.");
		}
	}

	byte[] serialize() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		ObjectOutput objectOutputStream = new ObjectOutputStream(out);
		objectOutputStream.writeObject(this);
		objectOutputStream.flush();
		byte[] serialized = out.toByteArray();
		out.close();
		return serialized;
	}

	// Getters

	/**
	 * Returns BeaconValues which was used for this connection
	 *
	 * @return used BeaconValues
	 */
	public BeaconValues getBeaconValues() {
		// Null until setBeaconValues is called; no constructor sets it.
		return mBeaconValues;
	}

	/**
	 * Returns the ConnectionMode which is used for this connection
	 *
	 * @return used ConnectionMode
	 */
	public ConnectionMode getConnectionMode() {
		return mConnectionMode;
	}

	/**
	 * Returns the customer ID used in this configuration
	 *
	 * @return the customer ID
	 */
	public int getCustomerId() {
		// Unboxes the Integer field.
		return mCustomerId;
	}

	/**
	 * Returns the license key used for this connection
	 *
	 * @return the used license key
	 */
	public byte[] getLicenseData() {
		// Returns the stored array itself, so the caller can change the license bytes.
		return mLicenseData;
	}

	/**
	 * Returns the LicenseType which is used for this connection
	 *
	 * @return used LicenseType
	 */
	public LicenseType getLicenseType() {
		return mLicenseType;
	}

	/**
	 * Returns the temporary license counter
	 *
	 * @return temporary license counter or 0 if the license is permanent
	 */
	public int getTemporaryLicenseCounter() {
		return mTemporaryLicenseCounter;
	}

	/**
	 * Sets new {@link BeaconValues} for this configuration.
	 *
	 * @param beaconValues new beaconValues for this device
	 */
	public void setBeaconValues(BeaconValues beaconValues) {
		this.mBeaconValues = beaconValues;
	}

	/**
	 * Size of the license data in bytes.
	 */
	private static final int mLicenseDataSize = 64;
}
