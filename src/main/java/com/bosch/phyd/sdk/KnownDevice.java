package com.bosch.phyd.sdk;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;

/**
 * Represents a known PHYD means that connected before this device at least once.
 */
public class KnownDevice implements Serializable {

	/**
	 * Constructs an object to represent a PHYD that connected with this device at least once.
	 *
	 * @throws InvalidInputException if macAddress or name are null.
	 */
	public KnownDevice(String macAddress, BeaconValues beaconValues, String name, Date lastConnectionDate) {
		// The MAC address and name must not be null, while the beacon values and date may be.
		if (macAddress == null) {
			throw new InvalidInputException("KnownDevice MacAddress cannot be null");
		}
		if (name == null) {
			throw new InvalidInputException("KnownDevice Name cannot be null");
		}
		mMacAddress = macAddress;
		mBeaconValues = beaconValues;
		mDeviceName = name;
		mLastConnectionDate = lastConnectionDate;
	}

	static KnownDevice deserialize(byte[] serializedKnownDevice) throws IOException, ClassNotFoundException {
		// An empty array is not caught here and throws from the stream.
		if (serializedKnownDevice == null) {
			return null;
		}
		ByteArrayInputStream in = new ByteArrayInputStream(serializedKnownDevice);
		ObjectInput objectInputStream = new ObjectInputStream(in);
		KnownDevice out = (KnownDevice) objectInputStream.readObject();
		objectInputStream.close();
		return out;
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

	@Override
	public boolean equals(Object otherDevice) {
		if (!(otherDevice instanceof KnownDevice)) {
			return false;
		}
		KnownDevice deviceToCompare = (KnownDevice) otherDevice;
		// Beacon values are optional, so they may be null on either side
		BeaconValues otherBeaconValues = deviceToCompare.getBeaconValues();
		return (mBeaconValues == null ? otherBeaconValues == null : mBeaconValues.equals(otherBeaconValues))
			&& mMacAddress.equals(deviceToCompare.getMacAddress())
			&& mDeviceName.equals(deviceToCompare.getDeviceName());
	}

	@Override
	public int hashCode() {
		return mMacAddress.hashCode();
	}

	/**
	 * Returns the beacon values associated with this device.
	 *
	 * @return beacon values, may be null
	 */
	public BeaconValues getBeaconValues() {
		return mBeaconValues;
	}

	/**
	 * Returns the name associated with this device.
	 *
	 * @return device name.
	 */
	public String getDeviceName() {
		return mDeviceName;
	}

	/**
	 * Returns the date of the last connection to this device.
	 *
	 * @return date of last connection to this device, may be null
	 */
	public Date getLastConnectionDate() {
		return mLastConnectionDate;
	}

	/**
	 * Returns MAC address associated with this device.
	 *
	 * @return MAC Address associated with this device.
	 */
	public String getMacAddress() {
		return mMacAddress;
	}

	/**
	 * Sets new {@link BeaconValues} for this device.
	 *
	 * @param beaconValues new beaconValues for this device
	 */
	public void setBeaconValues(BeaconValues beaconValues) {
		this.mBeaconValues = beaconValues;
	}

	/**
	 * Updates the date of the last connection to this device.
	 */
	public void setLastConnectionDate(Date date) {
		this.mLastConnectionDate = date;
	}

	private BeaconValues mBeaconValues;
	private String mMacAddress;
	private String mDeviceName;
	private Date mLastConnectionDate;
}
