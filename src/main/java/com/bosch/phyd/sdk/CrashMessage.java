package com.bosch.phyd.sdk;

/**
 * This message reports one part of a crash event detected by the device.
 *
 * <pre>
 * 0x30 MQTT Publish
 * 0x05 LEN
 * 'C'  Crash
 * Event id
 * Number of this message in the crash event
 * Crash index
 * Crash severity
 * </pre>
 */
public final class CrashMessage implements ParsedMessage {
    private int eventId;
    private int numberInCrashEvent;
    private int crashIndex;
    private CrashSeverity severity;

    /**
     * Throws InvalidInputException for null data or any shape isValid rejects. The four fields
     * after the three-byte header are read unsigned, 0 to 255.
     */
    CrashMessage(byte[] data) {
        if (data == null || !isValid(data)) {
            throw new InvalidInputException("CrashMessage cannot handle data.");
        }
        eventId = ByteUtils.readUnsignedByte(3, data);
        numberInCrashEvent = ByteUtils.readUnsignedByte(4, data);
        crashIndex = ByteUtils.readUnsignedByte(5, data);
        severity = CrashSeverity.getValue(ByteUtils.readUnsignedByte(6, data));
    }

    /**
     * The message must be exactly 7 bytes: the header plus four payload bytes. LEN 0x05 counts the
     * bytes after itself ('C' plus four). Data must not be null.
     */
    static boolean isValid(byte[] data) {
        byte[] header = {0x30, 0x05, 0x43};
        return data.length == 7 && ByteUtils.startsWith(data, header);
    }

    public int getEventId() {
        return eventId;
    }

    public int getNumberInCrashEvent() {
        return numberInCrashEvent;
    }

    public int getCrashIndex() {
        return crashIndex;
    }

    public CrashSeverity getSeverity() {
        return severity;
    }

    @Override
    public String describe() {
        // The header bytes are printed as constants because the constructor accepts no other
        // header.
        return "30\t\t\tPublish\n"
                + "05\t\t\tLEN\n"
                + "43\t\t\t'C' Crash\n"
                + String.format("%02x\t\t\tEvent id\n", eventId)
                + String.format("%02x\t\t\tNumber in crash event\n", numberInCrashEvent)
                + String.format("%02x\t\t\tCrash index\n", crashIndex)
                + String.format("%02x\t\t\tSeverity -> ", severity.getValue()) + severity;
    }
}
