/*
 * Represents a three-byte publish response that carries one return code. It is either parsed from
 * received bytes or built from a code, and it is serialized back with the same two-byte header.
 */
package com.bosch.phyd.sdk;

class PublishResponseMessage implements ParsedMessage, BinaryMessage {

    private PublishResponseReturnCode returnCode;

    PublishResponseMessage(PublishResponseReturnCode returnCode) {
        this.returnCode = returnCode;
    }

    PublishResponseMessage(byte[] data) {
        if (data == null || !isValid(data)) {
            throw new InvalidInputException("PublishResponseMessage cannot handle data.");
        }

        // The third byte is turned into a return code by PublishResponseReturnCode.getValue.
        this.returnCode = PublishResponseReturnCode.getValue(ByteUtils.readUnsignedByte(2, data));
    }

    static boolean isValid(byte[] data) {
        byte[] header = {(byte)0x40, (byte)0x01};
        return data.length == 3 && ByteUtils.startsWith(data, header);
    }

    PublishResponseReturnCode getReturnCode() {
        return this.returnCode;
    }

    @Override
    public String describe() {
        // No description is produced for this message; null is returned.
        return null;
    }

    @Override
    public byte[] getData() {
        // The header bytes here match the ones isValid checks, so the output parses back to the
        // same return code.
        return new byte[] {
                (byte)0x40,
                (byte)0x1,
                (byte)this.returnCode.getReturnCodeAsInt()
        };
    }
}
