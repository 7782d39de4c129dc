package com.bosch.phyd.sdk;

/**
 * Driving event types.
 */
public enum DrivingEventType {
	/**
	 * No driving event
	 */
	NONE(0),

	/**
	 * Detected braking event
	 */
	BRAKING(1),

	/**
	 * Detected acceleration event
	 */
	ACCELERATION(2),

	/**
	 * Detected lateral right event
	 */
	LATERAL_RIGHT(3),

	/**
	 * Detected lateral left event
	 */
	LATERAL_LEFT(4),

	/**
	 * Detected stop event
	 */
	STOP(5),

	/**
	 * Detected start event
	 */
	START(6);

	private int mValue;

	DrivingEventType(int type) {
		mValue = type;
	}

	/**
	 * Returns the driving event type for the given integer value.
	 *
	 * @return a driving event.
	 * @throws InvalidInputException if the event type doesn't exist.
	 */
	public static DrivingEventType getValueAsType(int value) {
		// Linear scan over the seven constants, matching the mapped value rather than the ordinal.
		for (DrivingEventType type : DrivingEventType.values()) {
			if (type.mValue == value) {
				return type;
			}
		}
		throw new InvalidInputException("Given event type doesn't exist. Event type: " + value);
	}

	/**
	 * Returns an integer which maps the specific driving event.
	 *
	 * @return int value which maps a driving event
	 */
	public int getValue() {
		return mValue;
	}
}
