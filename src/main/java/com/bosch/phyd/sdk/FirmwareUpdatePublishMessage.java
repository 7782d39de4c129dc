/*
 * Wraps a four-byte message that must start with a fixed three-byte header, keeping its last byte
 * as a firmware update error code.
 */
package com.bosch.phyd.sdk;

class FirmwareUpdatePublishMessage implements ParsedMessage {
    private FirmwareUpdateErrorCode errorCode;

    FirmwareUpdatePublishMessage(byte[] data) {
        if (data == null || !FirmwareUpdatePublishMessage.isValidMessage(data)) {
            throw new InvalidInputException("FirmwareUpdatePublishMessage cannot handle data.");
        }

        // Reads the one byte after the header unsigned, giving the code lookup 0 to 255.
        errorCode = FirmwareUpdateErrorCode.fromValue(ByteUtils.readUnsignedByte(3, data));
    }

    @Override
    public String describe() {
        return null;
    }

    static boolean isValidMessage(byte[] data) {
        byte[] header = {0x30, 0x02, 0x46};
        return data.length == 4 && ByteUtils.startsWith(data, header);
    }

    FirmwareUpdateErrorCode getErrorCode() {
        return errorCode;
    }
}
