/*
 * Wraps calibration-values packets that are too short for AutocalibrationMessage and dumps them as
 * header lines followed by 12-byte buffered values. isValid accepts the same 48 and 'V' header,
 * but only when AutocalibrationMessage.isValid rejects the data. So for a valid header the two
 * classes split the input by length: 3 to 27 bytes here, 28 or more there. describe uses the same
 * buffered-value loop as the other class but starts at offset 3 instead of 30.
 */
package com.bosch.phyd.sdk;

import java.util.Locale;

/**
 * Wrapper class that parses Autocalibration messages with more than one
 * AutoCalibration value.
 * <p>
 * The byte format of Bulk Autocalibration value messages is, using IEEE 754 encoding
 * throughout
 *
 * <pre>
 * MQTT Publish
 * LEN
 * 'V' Calibration <V>alues
 * Buffered Value[0] IEEE 754
 * Buffered Value[1] IEEE 754
 * ...
 * Buffered Value[n] IEEE 754
 * </pre>
 */
class SecondAutocalibrationMessage implements ParsedMessage, BinaryMessage {
    /**
     * Kept as given; getData returns this same array.
     */
    private byte[] data;

    /**
     * Throws InvalidInputException for null or any input isValid rejects, so every instance holds
     * 3 to 27 bytes.
     */
    SecondAutocalibrationMessage(byte[] data) {
        if (data == null || !isValid(data)) {
            throw new InvalidInputException(
                    "SecondAutocalibrationMessage cannot handle data.");
        }
        this.data = data;
    }

    /**
     * Checks whether input could be parsed by SecondAutocalibrationMessage
     */
    static boolean isValid(byte[] data) {
        // 48: MQTT publish, 86: calibration values ('V')
        return !(data.length < 3) && !AutocalibrationMessage.isValid(data) &&
                ByteUtils.readSignedByte(0, data) == 48 &&
                ByteUtils.readSignedByte(2, data) == 86;
    }

    @Override
    public byte[] getData() {
        return data;
    }

    @Override
    public String describe() {
        StringBuilder sb = new StringBuilder();
        sb.append("30\t\t\tMQTT Publish\n");
        sb.append(String.format("%02x\t\t\tLEN", (byte) ByteUtils.readSignedByte(1, data)));
        sb.append("\n");
        sb.append("56\t\t\t'V' Calibration <V>alues");
        sb.append("\n");

        // Values start right after the three header bytes; for example, 27 bytes give two values
        // (bytes 3 to 14 and 15 to 26) and no remainder.
        int i = 3;
        int j = 1;
        while (i + 12 <= data.length) {
            sb.append(String.format(Locale.getDefault(),
                                    "%02x %02x %02x %02x %02x %02x %02x %02x %02x %02x %02x %02x\ttBuffered Value %d IEEE754",
                                    (byte) ByteUtils.readSignedByte(i, data),
                                    (byte) ByteUtils.readSignedByte(i + 1, data),
                                    (byte) ByteUtils.readSignedByte(i + 2, data),
                                    (byte) ByteUtils.readSignedByte(i + 3, data),
                                    (byte) ByteUtils.readSignedByte(i + 4, data),
                                    (byte) ByteUtils.readSignedByte(i + 5, data),
                                    (byte) ByteUtils.readSignedByte(i + 6, data),
                                    (byte) ByteUtils.readSignedByte(i + 7, data),
                                    (byte) ByteUtils.readSignedByte(i + 8, data),
                                    (byte) ByteUtils.readSignedByte(i + 9, data),
                                    (byte) ByteUtils.readSignedByte(i + 10, data),
                                    (byte) ByteUtils.readSignedByte(i + 11, data),
                                    j));
            sb.append("\n");
            j++;
            i = i + 12;
        }
        // i starts at 3, which never passes the end of a valid packet, so != works like < here.
        // For example, 10 bytes print no value and a remainder of bytes 3 to 9.
        if (i != data.length) {
            StringBuilder b = new StringBuilder();
            // Leftover bytes are joined with single spaces, with no space after the last one and
            // no newline after the line.
            for (; i < data.length; i++) {
                b.append(String.format("%02x", (byte) ByteUtils.readSignedByte(i, data)));
                b.append(i == data.length - 1 ? "" : " ");
            }
            sb.append("\t\tRemainder of data: ");
            sb.append(b.toString());
        }
        return sb.toString();
    }
}
