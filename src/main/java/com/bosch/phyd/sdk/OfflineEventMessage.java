/*
 * Decodes a 15-byte offline event packet: a three-byte header, a timestamp, a power-cycle count,
 * an event type byte, an event value byte and a two-byte CRC. Each four-byte field is
 * byte-reversed after it is read. The constructor rejects anything isValid refuses, decodes every
 * field, and records whether the CRC matches instead of throwing on a mismatch. describe renders a
 * byte-by-byte breakdown of the packet.
 */
package com.bosch.phyd.sdk;

import java.util.Locale;

@SuppressWarnings("unused")
public final class OfflineEventMessage implements ParsedMessage {

    private int timestamp;
    private int powerCycles;
    private DrivingEventType eventType;
    private int eventValue;
    private byte[] data;
    private boolean crcValid;

    OfflineEventMessage(byte[] data) {
        // The null test comes first because isValid reads data.length.
        if (data == null || !isValid(data)) {
            throw new InvalidInputException("OfflineEventMessage cannot handle data.");
        }

        this.data = data;
        // The timestamp is in bytes 3 to 6 and the power cycles in bytes 7 to 10.
        this.timestamp = Integer.reverseBytes(ByteUtils.readInt(3, data));
        this.powerCycles = Integer.reverseBytes(ByteUtils.readInt(7, data));
        this.eventType = DrivingEventType.getValueAsType(ByteUtils.readUnsignedByte(11, data));
        this.eventValue = ByteUtils.readUnsignedByte(12, data);
        this.crcValid = isCrcCorrect(data);
    }

    static boolean isValid(byte[] data) {
        byte[] offlineEventPublishHeader = {
                0x30,
                0x0d,
                0x4f
        };
        // Fifteen bytes are 3 of header, 4 of timestamp, 4 of power cycles, 1 of type, 1 of value
        // and 2 of CRC.
        return data.length == 15
                && ByteUtils.startsWith(data, offlineEventPublishHeader);
    }

    /**
     * The result compares the computed CRC with byte 13 as its low byte and byte 14 as its high
     * byte.
     */
    private boolean isCrcCorrect(byte[] data) {
        // The CRC covers ten reordered bytes: power cycles first, then the timestamp, then type
        // and value; the header is left out.
        byte[] crcPackage = new byte[10];
        System.arraycopy(data, 7, crcPackage, 0, 4); // bytes 7 to 10
        System.arraycopy(data, 3, crcPackage, 4, 4); // bytes 3 to 6

        // Reading the byte signed and casting it back to byte keeps the raw bit pattern unchanged.
        crcPackage[8] = (byte) ByteUtils.readSignedByte(11, data);
        crcPackage[9] = (byte) ByteUtils.readSignedByte(12, data);

        int crc = 0;
        // Every step masks to 16 bits, so crc stays within 0 to 0xFFFF; for example, from crc 0 an
        // input byte 0x01 gives 0x0001, then 0x0001, then 0x1001, then 0x1021.
        for (int i = 0; i < crcPackage.length; ++i) {
            // swap the two bytes of the 16 bit crc
            crc = ((crc << 8) & 0xFFFF) | (crc >> 8);
            // exclusive or of the 16 bit crc and the unsigned byte from data
            crc = crc ^ ByteUtils.readUnsignedByte(i, crcPackage);
            // lower 8 bit are taken, bit shift, via exclusive or, added to crc
            crc = crc ^ ((crc & 0xFF) >> 4);
            // 16 bit with exclusive or
            crc = (crc ^ ((crc << 12) & 0xFFFF)) & 0xFFFF;
            // lower 8 bit, via exclusive or, bit shift, added to crc
            crc = (crc ^ (((crc & 0xFF) << 5) & 0xFFFF)) & 0xFFFF;
        }

        // lower 8 bit of crc and higher 8 bit of crc
        return ByteUtils.readUnsignedByte(13, data) == (crc & 0xFF)  &&
               ByteUtils.readUnsignedByte(14, data) == ((crc >> 8) & 0xFF);
    }

    /**
     * A false result only means the checksum did not match; the other fields were still decoded.
     */
    public boolean isCrcValid() {
        return this.crcValid;
    }
    public int getEventValue() {
        return this.eventValue;
    }

    @Override
    public String describe() {
        // The event type and value are printed in hex, and the timestamp and power cycles in
        // decimal next to their raw bytes.
        return "30" + "\t\t\t" + "Publish" + "\n" +
                "0d" + "\t\t\t" + "LEN" + "\n" +
                "4f" + "\t\t\t" + "'O' offline event" + "\n" +
                String.format(
                    Locale.getDefault(),
                    "%02x %02x %02x %02x" + "\t" + "Timestamp -> %d",
                    ByteUtils.readUnsignedByte(3, data),
                    ByteUtils.readUnsignedByte(4, data),
                    ByteUtils.readUnsignedByte(5, data),
                    ByteUtils.readUnsignedByte(6, data),
                    timestamp
                ) + "\n" +
                String.format(
                    Locale.getDefault(),
                    "%02x %02x %02x %02x" + "\t" + "Power cycles -> %d",
                    ByteUtils.readUnsignedByte(7, data),
                    ByteUtils.readUnsignedByte(8, data),
                    ByteUtils.readUnsignedByte(9, data),
                    ByteUtils.readUnsignedByte(10, data),
                    powerCycles
                ) + "\n" +
                String.format(Locale.getDefault(), "%02x" + "\t\t\t" + "Event Type", ByteUtils.readUnsignedByte(11, data)) + "\n" +
                String.format(Locale.getDefault(), "%02x" + "\t\t\t" + "Event Value", eventValue) + "\n" +
                String.format(
                        Locale.getDefault(),
                        "%02x %02x" + "\t\t\t" + "CRC",
                        ByteUtils.readUnsignedByte(13, data),
                        ByteUtils.readUnsignedByte(14, data)
                );
    }


    public int getPowerCycles() {
        return powerCycles;
    }

    public int getTimestamp() {
        return timestamp;
    }

    public DrivingEventType getEventType() {
        return eventType;
    }

}
