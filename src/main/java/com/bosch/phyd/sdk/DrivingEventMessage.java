package com.bosch.phyd.sdk;

/**
 * This message carries event information about the driving style of the
 * rider of a complying bicycle.
 *
 */
public final class DrivingEventMessage implements ParsedMessage {
	private DrivingEventType eventType;
	private int heaviness;

	DrivingEventMessage(byte[] data) {
		if (data == null || !DrivingEventMessage.isValidMessage(data)) {
			throw new InvalidInputException("DrivingEventMessage cannot handle data.");
		}

		// The type is read signed, but the heaviness unsigned, giving 0-255.
		eventType = DrivingEventType.getValueAsType(ByteUtils.readSignedByte(3, data));
		heaviness = ByteUtils.readUnsignedByte(4, data);
	}

	/**
	 * The message must be exactly 5 bytes: a 3-byte header, the type at index 3 and the heaviness
	 * at index 4.
	 */
	static boolean isValidMessage(byte[] data) {
		byte[] header = {0x30, 0x03, 0x50};
		return data.length == 5 && ByteUtils.startsWith(data, header);
	}

	/**
	 * Gets the heaviness of the event.
	 *
	 * @return The heaviness value of the event. Range 0x00-0xFF.
	 */
	public int getHeaviness() {
		return heaviness;
	}

	/**
	 * Gets the driving event type that this message represents.
	 *
	 * @return The driving event type that this message represents.
	 */
	public DrivingEventType getEventType() {
		return eventType;
	}

	@Override
	public String describe() {
		StringBuilder output = new StringBuilder();
		output.append("30\t\t\tPublish");
		output.append("\n");
		output.append("03\t\t\tLEN");
		output.append("\n");
		output.append("50\t\t\t'P' PHYD Event");
		output.append("\n");
		output.append(String.format("%02x\t\t\tType -> ", eventType.getValue()));
		output.append(getTypeName());
		output.append("\n");
		output.append(String.format("%02x\t\t\tHeaviness", heaviness));
		return output.toString();
	}

	public String getTypeName() {
		switch (eventType) {
			case STOP:
				return "Stop";
			case START:
				return "Start";
			case BRAKING:
				return "Breaking";
			case ACCELERATION:
				return "Acceleration";
			case LATERAL_LEFT:
				return "Left";
			case LATERAL_RIGHT:
				return "Right";
			default:
				return "None";
		}
	}
}
