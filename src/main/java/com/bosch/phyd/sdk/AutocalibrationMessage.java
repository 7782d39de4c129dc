/*
 * Wraps a received calibration-values packet, checks its header and length when it is built, and
 * renders it as an annotated hex dump. The static isValid is the gate the constructor uses, and
 * SecondAutocalibrationMessage also calls it so that the two classes take packets of different
 * lengths. The constructor caches the flag byte at offset 27, so isCalibrated needs no parsing.
 * describe walks the bytes in a fixed order: three header bytes, two 12-byte vectors, the flag, up
 * to two single bytes, then 12-byte buffered values and any leftover bytes.
 */
package com.bosch.phyd.sdk;

import java.util.Locale;

/**
 * Autocalibration messages have the following byte format.
 *
 * <pre>
 * MQTT Publish
 * LEN
 * 'V' Calibration <V>alues
 * Gravity Vector Value 0 IEEE 754
 * Gravity Vector Value 1 IEEE 754
 * Gravity Vector Value 2 IEEE 754
 * Longitudinal Vector Value 0 IEEE 754
 * Longitudinal Vector Value 1 IEEE 754
 * Longitudinal Vector Value 2 IEEE 754
 * Calibration flag -- num_V_in_buffer (number of valid vectors in the buffer). A calibration is completed if num_V_in_buffer>0
 * </pre>
 * <p>
 * using IEEE754 encoding for float values
 */
class AutocalibrationMessage implements ParsedMessage, BinaryMessage {
    /**
     * Holds the packet bytes exactly as passed in; the constructor stores the reference, and
     * getData returns that same array.
     */
    private byte[] data;
    /**
     * True when byte 27 is non-zero; the class format describes that byte as the count of valid
     * vectors in the buffer.
     */
    private boolean calibrationFlag;

    /**
     * Rejects null or failing input with InvalidInputException before any field is set, so every
     * instance holds at least 28 bytes beginning with the 48 and 86 header bytes.
     */
    protected AutocalibrationMessage(byte[] data) {
        if (data == null || !isValid(data)) {
            throw new InvalidInputException("AutocalibrationMessage cannot handle data.");
        }
        this.data = data;
        // Offset 27 follows the 3 header bytes and two 12-byte vectors (3 + 24 = 27); any non-zero
        // value sets the flag, including one that reads as negative.
        calibrationFlag = ByteUtils.readSignedByte(27, data) != 0x00;
    }

    /**
     * Checks whether input could be parsed by AutocalibrationMessage
     */
    static boolean isValid(byte[] data) {
        // 48: MQTT publish, 86: calibration values ('V')
        return !(data.length < 28) &&
                ByteUtils.readSignedByte(0, data) == 48 &&
                ByteUtils.readSignedByte(2, data) == 86;
    }

    /**
     * @return Whether calibration was successful or not
     */
    boolean isCalibrated() {
        return calibrationFlag;
    }

    @Override
    public byte[] getData() {
        return data;
    }

    @Override
    public String describe() {
        // The first and third lines print fixed text (hex 30 is 48, hex 56 is 86) instead of
        // reading bytes 0 and 2, because isValid already guarantees those values. Each value is
        // cast to byte before %02x so that a negative byte still prints as two hex digits.
        StringBuilder sb = new StringBuilder();
        sb.append("30\t\t\tMQTT Publish\n");
        sb.append(String.format("%02x\t\t\tLEN", (byte) ByteUtils.readSignedByte(1, data)));
        sb.append("\n");
        sb.append("56\t\t\t'V' Calibration <V>alues");
        sb.append("\n");
        // Bytes 3 to 14 are the gravity vector, shown as three 4-byte floats in raw hex without
        // decoding them.
        sb.append(String.format("%02x %02x %02x %02x %02x %02x %02x %02x %02x %02x %02x %02x\tGravity Vector IEEE754",
                                (byte) ByteUtils.readSignedByte(3, data),
                                (byte) ByteUtils.readSignedByte(4, data),
                                (byte) ByteUtils.readSignedByte(5, data),
                                (byte) ByteUtils.readSignedByte(6, data),
                                (byte) ByteUtils.readSignedByte(7, data),
                                (byte) ByteUtils.readSignedByte(8, data),
                                (byte) ByteUtils.readSignedByte(9, data),
                                (byte) ByteUtils.readSignedByte(10, data),
                                (byte) ByteUtils.readSignedByte(11, data),
                                (byte) ByteUtils.readSignedByte(12, data),
                                (byte) ByteUtils.readSignedByte(13, data),
                                (byte) ByteUtils.readSignedByte(14, data)));
        sb.append("\n");
        // Bytes 15 to 26 hold the longitudinal vector in the same three-float layout.
        sb.append(String.format("%02x %02x %02x %02x %02x %02x %02x %02x %02x %02x %02x %02x\tLongitudinal Vector IEEE754",
                                (byte) ByteUtils.readSignedByte(15, data),
                                (byte) ByteUtils.readSignedByte(16, data),
                                (byte) ByteUtils.readSignedByte(17, data),
                                (byte) ByteUtils.readSignedByte(18, data),
                                (byte) ByteUtils.readSignedByte(19, data),
                                (byte) ByteUtils.readSignedByte(20, data),
                                (byte) ByteUtils.readSignedByte(21, data),
                                (byte) ByteUtils.readSignedByte(22, data),
                                (byte) ByteUtils.readSignedByte(23, data),
                                (byte) ByteUtils.readSignedByte(24, data),
                                (byte) ByteUtils.readSignedByte(25, data),
                                (byte) ByteUtils.readSignedByte(26, data)));
        sb.append("\n");
        sb.append(String.format("%02x\t\t\tCalibration flag", (byte) ByteUtils.readSignedByte(27, data)));
        sb.append("\n");
        // Bytes 28 and 29 are printed as far as the message carries them.
        if (data.length > 28) {
            sb.append(String.format("%02x\t\t\tBuffer size", (byte) ByteUtils.readSignedByte(28, data)));
            sb.append("\n");
        }
        if (data.length > 29) {
            sb.append(String.format("%02x\t\t\tIndex of oldest Vector in buffer",
                                    (byte) ByteUtils.readSignedByte(29, data)));
            sb.append("\n");
        }
        // Buffered values start at offset 30 and are labelled from 1; i is the next unread offset
        // and j is the label.
        int i = 30;
        int j = 1;
        // A value is printed only when all 12 of its bytes exist. For example, a 50-byte packet
        // prints value 1 from bytes 30 to 41 and leaves bytes 42 to 49 for the remainder.
        while (i + 12 <= data.length) {
            sb.append(String.format(Locale.getDefault(),
                                    "%02x %02x %02x %02x %02x %02x %02x %02x %02x %02x %02x %02x\tBuffered Value %d IEEE754",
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
        // Uses < rather than != because i starts at 30, which is past the end of a 28- or 29-byte
        // packet; in that case nothing is left to print.
        if (i < data.length) {
            StringBuilder b = new StringBuilder();
            // Leftover bytes are joined with single spaces, with no space after the last one.
            for (; i < data.length; i++) {
                b.append(String.format("%02x", (byte) ByteUtils.readSignedByte(i, data)));
                b.append(i == data.length - 1 ? "" : " ");
            }
            // The remainder line gets no trailing newline, so it is always the last text in the
            // output.
            sb.append("\t\tRemainder of data: ");
            sb.append(b.toString());
        }
        return sb.toString();
    }
}
