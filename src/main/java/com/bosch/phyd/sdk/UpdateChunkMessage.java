package com.bosch.phyd.sdk;

import java.nio.ByteBuffer;

/**
 * This message carries a payload with a unit of firmware to be loaded into the e-bike component.
 *
 */
class UpdateChunkMessage implements BinaryMessage {
	private int index;
	private byte[] data;

	/**
	 * Create an update message instance.
	 *
	 * @param index Index of this chunk, sent as two big-endian bytes before the data.
	 *
	 * @throws InvalidInputException If the parameter is null or empty,
	 *                               or if it contains more than 128 bytes.
	 */
	UpdateChunkMessage(int index, byte[] data) {
		if (data == null || data.length == 0) {
			throw new InvalidInputException("Can't initialize update chunk message with null or empty data.");
		}
		if (data.length > 128) {
			throw new InvalidInputException("Can't initialize update chunk message with more than 128 bytes.");
		}
		this.data = data;
		this.index = index;
	}

	@Override
	public byte[] getData() {
		// Output is a 2-byte big-endian index followed by the data; index 300 becomes 0x01 0x2C.
		// Indices above 65535 lose their high bits.
		int len = data.length + 2;
		byte[] indexBytes = new byte[2];
		indexBytes[1] = (byte)(index & 0xFF);
		indexBytes[0] = (byte)((index >> 8) & 0xFF);
		ByteBuffer buffer = ByteBuffer.allocate(len);
		buffer.put(indexBytes);
		buffer.put(data);
		return buffer.array();
	}
}
