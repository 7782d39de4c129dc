/*
 * Defines the SDK's persistence: per-device strings and autocalibration messages keyed by MAC
 * address, plus shared beacon values, the last connection configuration and the known devices.
 * Getters that deserialize objects may throw IOException or ClassNotFoundException.
 */
package com.bosch.phyd.sdk;

import java.io.IOException;
import java.util.List;

interface Storage {
    AutocalibrationStatus getAutocalibrationStatus(String mac);

    BeaconValues getBeaconValues() throws IOException, ClassNotFoundException;

    String getString(String mac, String key);

    void saveBeaconValues(BeaconValues beaconValues) throws IOException;

    void saveConnectionConfiguration(ConnectionConfiguration connectionConfiguration) throws IOException;

    void putString(String mac, String key, String value);

    void saveKnownDevices(List<KnownDevice> knownDevices) throws IOException;

    List<KnownDevice> getKnownDevices() throws IOException, ClassNotFoundException;

    String[] getAutocalibrationMessages(String mac);

    ConnectionConfiguration getConnectionConfiguration() throws IOException, ClassNotFoundException;
}
