/*
 * Holds the four version numbers reported by the device as plain ints. The package-private
 * constructor sets them once, and they are read-only from then on.
 */
package com.bosch.phyd.sdk;

/**
 * Firmware, hardware and protocol versions that the device reports in its connection
 * acknowledgement.
 */
public class VersionInfo {
    private int majorVersion;
    private int minorVersion;
    private int hardware;
    private int protocolVersion;

    VersionInfo(int majorVersion, int minorVersion, int hardware, int protocolVersion) {
        this.majorVersion = majorVersion;
        this.minorVersion = minorVersion;
        this.hardware = hardware;
        this.protocolVersion = protocolVersion;
    }

    public int getMajorVersion() {
        return majorVersion;
    }

    public int getMinorVersion() {
        return minorVersion;
    }

    public int getHardware() {
        return hardware;
    }

    public int getProtocolVersion() {
        return protocolVersion;
    }

    @Override
    public String toString() {
        // For example, major 2, minor 5, hardware 3 and protocol 1 give "Firmware 2.5, Hardware 3,
        // Protocol 1"; the minor number is printed without padding.
        return "Firmware " + majorVersion + "." + minorVersion + ", Hardware " + hardware + ", Protocol " + protocolVersion;
    }
}
