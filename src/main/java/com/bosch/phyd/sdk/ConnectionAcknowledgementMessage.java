package com.bosch.phyd.sdk;

import java.util.Locale;

/**
 * The device's answer to the license message.
 *
 * <pre>
 * 0x20 MQTT Connection acknowledgement
 * 0x10 LEN
 * ConnectionReturnCode value
 * Firmware major version
 * Firmware minor version
 * Hardware version
 * Protocol version
 * Beacon major (2 bytes, big-endian)
 * Beacon minor (2 bytes, big-endian)
 * MAC address (6 bytes)
 * Offline events flag (non-zero: enabled)
 * </pre>
 */
final class ConnectionAcknowledgementMessage implements ParsedMessage {
    private byte[] data;
    private ConnectionReturnCode returnCode;
    private VersionInfo versionInfo;

    /**
     * Only reached through parse(), so data is already known to be 18 bytes with the right header.
     */
    private ConnectionAcknowledgementMessage(byte[] data) {
        this.data = data;
        this.returnCode = ConnectionReturnCode.fromValue(ByteUtils.readUnsignedByte(2, data));
        this.versionInfo = new VersionInfo(ByteUtils.readUnsignedByte(3, data),
                ByteUtils.readUnsignedByte(4, data),
                ByteUtils.readUnsignedByte(5, data),
                ByteUtils.readUnsignedByte(6, data));
    }

    static boolean isValid(byte[] data) {
        byte[] header = {0x20, 0x10};
        // 18 bytes: the two header bytes plus the 16 that the LEN byte 0x10 announces.
        return data.length == 18 && ByteUtils.startsWith(data, header);
    }

    static ConnectionAcknowledgementMessage parse(byte[] data) {
        if (data == null || !isValid(data)) {
            throw new InvalidInputException("ConnectionAcknowledgementMessage cannot handle data.");
        }
        return new ConnectionAcknowledgementMessage(data);
    }

    ConnectionReturnCode getReturnCode() {
        return returnCode;
    }

    VersionInfo getVersionInfo() {
        return versionInfo;
    }

    /**
     * Bytes 7-8 and 9-10, each big-endian: 01 02 gives 258.
     */
    BeaconValues getBeaconValues() {
        return new BeaconValues((ByteUtils.readUnsignedByte(7, data) << 8) | ByteUtils.readUnsignedByte(8, data),
                (ByteUtils.readUnsignedByte(9, data) << 8) | ByteUtils.readUnsignedByte(10, data));
    }

    /**
     * @return the address in the form that Android gives device addresses, e.g. "00:11:22:AA:BB:CC".
     */
    String getMacAddress() {
        // Negative bytes print as their unsigned two digits, so 0xAB prints "AB", not a
        // sign-extended value.
        return String.format(Locale.US, "%02X:%02X:%02X:%02X:%02X:%02X",
                data[11], data[12], data[13], data[14], data[15], data[16]);
    }

    boolean getOfflineEventsEnabled() {
        // Any non-zero value counts as enabled.
        return ByteUtils.readUnsignedByte(17, data) != 0;
    }

    @Override
    public String describe() {
        return "20\t\t\tConnection acknowledgement\n"
                + "10\t\t\tLEN\n"
                + String.format("%02x\t\t\tReturn code -> ", ByteUtils.readUnsignedByte(2, data)) + returnCode + "\n"
                + versionInfo + "\n"
                + String.format("%02x %02x %02x %02x\tBeacon major, minor\n", data[7], data[8], data[9], data[10])
                + "MAC " + getMacAddress() + "\n"
                + "Offline events " + (getOfflineEventsEnabled() ? "enabled" : "disabled");
    }
}
