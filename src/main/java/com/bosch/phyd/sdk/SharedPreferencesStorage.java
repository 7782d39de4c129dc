/*
 * Persists SDK data in Android SharedPreferences. Per-device values go in a preferences file named
 * by the device's MAC address, while beacon values, the last connection configuration and the
 * known devices share one common file. Objects are serialized to bytes and stored as hex strings,
 * and they are read back by reversing both steps. When nothing has been stored, reads return null,
 * UNKNOWN, or an empty list for known devices.
 */
package com.bosch.phyd.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class SharedPreferencesStorage implements Storage {

    private Context context;

    SharedPreferencesStorage(Context context) {
        this.context = context;
    }

    @Override
    public AutocalibrationStatus getAutocalibrationStatus(String mac) {
        // MODE_PRIVATE keeps the per-device file readable only by this app.
        SharedPreferences preferences = context.getSharedPreferences(mac, Context.MODE_PRIVATE);

        String hex = preferences.getString("autocalibrationMessage1", null);
        AutocalibrationStatus status;

        // With no stored first message the status is UNKNOWN; otherwise it depends only on the
        // first message, never the second.
        if(hex == null) {
            status = AutocalibrationStatus.UNKNOWN;
        } else {
            byte[] rawMessage = ByteUtils.fromHexString(hex);
            AutocalibrationMessage message = new AutocalibrationMessage(rawMessage);
            status = message.isCalibrated() ? AutocalibrationStatus.CALIBRATED : AutocalibrationStatus.CALIBRATING;
        }

        return status;
    }

    @Override
    public BeaconValues getBeaconValues() throws IOException, ClassNotFoundException {
        SharedPreferences pref = context.getSharedPreferences("TEP_SDK_PREFERENCES", Context.MODE_PRIVATE);
        String values = pref.getString("DefaultBeaconValues", null);
        // When no beacon values have been saved this returns null rather than throwing.
        if (values == null) {
            return null;
        } else {
            byte[] serializedBeaconValues = ByteUtils.fromHexString(values);
            return BeaconValues.deserialize(serializedBeaconValues);
        }
    }

    @Override
    public String getString(String mac, String key) {
        SharedPreferences preferences = context.getSharedPreferences(mac, Context.MODE_PRIVATE);
        // Returns null when the key has never been stored for this device.
        return preferences.getString(key, null);
    }

    @Override
    public void saveBeaconValues(BeaconValues beaconValues) throws IOException {
        byte[] serializedBeaconValues = beaconValues.serialize();
        String values = ByteUtils.toHexString(serializedBeaconValues);

        SharedPreferences pref = context.getSharedPreferences("TEP_SDK_PREFERENCES", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("DefaultBeaconValues", values);
        // apply updates the in-memory preferences at once and writes to disk in the background,
        // reporting no failure.
        editor.apply();
    }

    @Override
    public void saveConnectionConfiguration(ConnectionConfiguration connectionConfiguration) throws IOException {
        byte[] serializedConnectionConfiguration = connectionConfiguration.serialize();
        String serializedString = ByteUtils.toHexString(serializedConnectionConfiguration);

        SharedPreferences pref = context.getSharedPreferences("TEP_SDK_PREFERENCES", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("LastConnectionConfiguration", serializedString);
        editor.apply();
    }

    @Override
    public void putString(String mac, String key, String value) {
        SharedPreferences preferences = context.getSharedPreferences(mac, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        // Saving a new first message removes the stored second one in the same edit, so a new
        // first message is never paired with an old second.
        if(key.equals("autocalibrationMessage1")) {
            editor.remove("autocalibrationMessage2");
        }

        editor.putString(key, value);
        editor.apply();
    }

    @Override
    public void saveKnownDevices(List<KnownDevice> knownDevices) throws IOException {
        // A set is used, so entries with identical serialized bytes collapse into one and the list
        // order is not kept.
        Set<String> set = new HashSet<>();
        for(KnownDevice knownDevice : knownDevices) {
            byte[] serializedKnownDevice = knownDevice.serialize();
            String serialized = ByteUtils.toHexString(serializedKnownDevice);
            set.add(serialized);
        }
        SharedPreferences pref = context.getSharedPreferences("TEP_SDK_PREFERENCES", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // putStringSet replaces the whole stored set, so the list given here becomes the complete
        // saved list.
        editor.putStringSet("LastKnownDevices", set);
        editor.apply();
    }

    @Override
    public List<KnownDevice> getKnownDevices() throws IOException, ClassNotFoundException {
        SharedPreferences pref = context.getSharedPreferences("TEP_SDK_PREFERENCES", Context.MODE_PRIVATE);
        Set<String> set = pref.getStringSet("LastKnownDevices", null);
        List<KnownDevice> devices = new ArrayList<>();

        // With nothing saved the result is an empty list, not null.
        if(set == null) {
            return devices;
        }
        for(String current : set) {
            byte[] serialized = ByteUtils.fromHexString(current);
            // An exception from deserializing any single entry aborts the whole read.
            devices.add(KnownDevice.deserialize(serialized));
        }
        return devices;
	}

    @Override
    public String[] getAutocalibrationMessages(String mac) {
        SharedPreferences preferences = context.getSharedPreferences(mac, Context.MODE_PRIVATE);
        String msg1 = preferences.getString("autocalibrationMessage1", null);
        String msg2 = preferences.getString("autocalibrationMessage2", null);
        // A second message stored on its own is ignored; the result is null, or holds one or two
        // messages.
        if(msg1 == null) {
            return null;
        }

        return msg2 != null
                ? new String[] {msg1, msg2}
                : new String[] {msg1};
    }

    @Override
    public ConnectionConfiguration getConnectionConfiguration() throws IOException, ClassNotFoundException {
        SharedPreferences pref = context.getSharedPreferences("TEP_SDK_PREFERENCES", Context.MODE_PRIVATE);
        String configuration = pref.getString("LastConnectionConfiguration", null);
        if (configuration == null) {
            return null;
        } else {
            byte[] serializedConnectionConfiguration = ByteUtils.fromHexString(configuration);
            return ConnectionConfiguration.deserialize(serializedConnectionConfiguration);
        }
    }
}
