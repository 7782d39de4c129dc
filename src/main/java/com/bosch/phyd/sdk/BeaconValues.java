package com.bosch.phyd.sdk;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Random;

/**
 * Equality and hashCode compare the major and minor values.
 */
public class BeaconValues implements Serializable {
	private int mMajor;
	private int mMinor;

	/**
	 * Constructs new {@link BeaconValues} object
	 * @param major number. Must be below 65536.
	 * @param minor number. Must be below 65536.
	 * @throws InvalidInputException if any of the input values are invalid.
	 */
	public BeaconValues(int major, int minor) {
		// Both values at 0xFFFF is the one combination refused on its own.
		if (major == 65535 && minor == 65535) {
			throw new InvalidInputException("Both Major and Minor values cannot be 0xFFFF.");
		}
		// Only the upper bound is checked, so negative values pass.
		if (major >= 65536 || minor >= 65536) {
			throw new InvalidInputException("Major or Minor must have 2 bytes.");
		}
		this.mMajor = major;
		this.mMinor = minor;
	}

	static BeaconValues deserialize(byte[] serializedBeaconValues) throws IOException, ClassNotFoundException {
		// Null or empty input gives null rather than an exception.
		if (serializedBeaconValues == null || serializedBeaconValues.length == 0) {
			return null;
		}
		ByteArrayInputStream in = new ByteArrayInputStream(serializedBeaconValues);
		ObjectInput objectInputStream = new ObjectInputStream(in);
		BeaconValues out = (BeaconValues) objectInputStream.readObject();
		objectInputStream.close();
		return out;
	}

	/**
	 * Will read beaconvalues from the storage. In case of those aren't available,
	 * the method will generate a random {@link BeaconValues} object and save it to the storage.
	 * @param storage to get or save the {@link BeaconValues} object
	 * @return beacon values
	 */
	public static BeaconValues getDefaultBeaconValues(Storage storage) throws IOException, ClassNotFoundException {
		BeaconValues defaultBeaconValues = storage.getBeaconValues();
		if (defaultBeaconValues != null) {
			return defaultBeaconValues;
		}
		// A generated value is saved, so later calls read the same one back from storage.
		defaultBeaconValues = getRandomValues();
		storage.saveBeaconValues(defaultBeaconValues);
		return defaultBeaconValues;
	}
	
	public static BeaconValues getRandomValues() {
		Random random = new Random();
		// Gives values from 1 to 65534, never 0 or 0xFFFF, so the constructor never throws here.
		int major = random.nextInt(65534) + 1;
		int minor = random.nextInt(65534) + 1;
		return new BeaconValues(major, minor);
	}

	boolean isZero() {
		// True only when both values are 0.
		return (mMajor | mMinor) == 0;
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
	public boolean equals(Object other) {
		if (!(other instanceof BeaconValues)) {
			return false;
		}
		BeaconValues beaconValues = (BeaconValues) other;
		return mMajor == beaconValues.getMajor() && mMinor == beaconValues.getMinor();
	}

	@Override
	public int hashCode() {
		return 31 * mMajor + mMinor;
	}

	public int getMajor() {
		return mMajor;
	}

	public int getMinor() {
		return mMinor;
	}

	@Override
	public String toString() {
		return "BeaconValues: [Major: " + mMajor + ", Minor: " + mMinor + "]";
	}
}
