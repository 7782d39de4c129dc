package com.bosch.phyd.sdk;

/**
 * The first message sent after notifications are enabled: it carries the configuration's
 * license, which the device checks and answers with a ConnectionAcknowledgementMessage.
 *
 * <pre>
 * 0x10 MQTT Connect
 * 0x47 LEN
 * ConnectionMode value
 * Customer id (4 bytes, big-endian)
 * License type (0: permanent, 1: temporary)
 * Temporary license counter
 * License data (64 bytes)
 * </pre>
 */
class LicenseMessage implements BinaryMessage {
    private ConnectionConfiguration configuration;

    LicenseMessage(ConnectionConfiguration configuration) {
        this.configuration = configuration;
    }

    @Override
    public byte[] getData() {
        byte[] license = configuration.getLicenseData();
        int customerId = configuration.getCustomerId();
        // There are nine bytes before the license. With the 64-byte license the message is 73
        // bytes and LEN is 71 (0x47).
        byte[] data = new byte[9 + license.length];
        data[0] = 0x10;
        // LEN leaves out the type and length bytes themselves.
        data[1] = (byte) (data.length - 2);
        data[2] = (byte) configuration.getConnectionMode().getValue();
        // Big-endian: each byte cast keeps only the low eight bits of the shifted id.
        data[3] = (byte) (customerId >> 24);
        data[4] = (byte) (customerId >> 16);
        data[5] = (byte) (customerId >> 8);
        data[6] = (byte) customerId;
        data[7] = (byte) (configuration.getLicenseType() == LicenseType.LICENSE_TYPE_TEMPORARY ? 1 : 0);
        // Only the low byte of the counter is sent.
        data[8] = (byte) configuration.getTemporaryLicenseCounter();
        System.arraycopy(license, 0, data, 9, license.length);
        return data;
    }
}
