/*
 * Encodes the major and minor numbers of a BeaconValues into a 7-byte publish packet, building a
 * new array on each getData call.
 */
package com.bosch.phyd.sdk;

class BeaconMessage implements BinaryMessage {
    private BeaconValues beaconValues;

    BeaconMessage(BeaconValues beaconValues) {
        if (beaconValues == null) {
            throw new InvalidInputException("BeaconValues cannot be null");
        }
        this.beaconValues = beaconValues;
    }

    @Override
    public byte[] getData() {
        int major = beaconValues.getMajor();
        int minor = beaconValues.getMinor();
        // Each number is split big-endian into its low 16 bits; for example, major 258 (0x0102)
        // becomes 0x01, 0x02, and any higher bits are dropped.
        byte[] beaconMajor = new byte[]{(byte) ((major & 0xFF00) >> 8), (byte) (major & 0xFF)};
        byte[] beaconMinor = new byte[]{(byte) ((minor & 0xFF00) >> 8), (byte) (minor & 0xFF)};

        // The remaining length of 5 counts the identifier byte plus the four value bytes that
        // follow it.
        return new byte[]{
                48, // MQTT publish
                0x05, // remaining length
                66, // message identifier
                beaconMajor[0],
                beaconMajor[1],
                beaconMinor[0],
                beaconMinor[1]
        };
    }
}
