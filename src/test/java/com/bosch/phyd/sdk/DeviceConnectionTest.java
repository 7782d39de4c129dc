/*
 * Tests how the SDK's DeviceConnection turns device messages into log entries, uploads, replies
 * and errors. The messages cover driving events, split frames, crashes, offline events, hardware
 * errors, autocalibration, beacon value changes and the acknowledgement. Tep serves as both
 * connection factory and GATT link, recording every written message as hex in sent, while recorder
 * collects connection failures in errors. connecting must run before connected or notify, because
 * both use the conn field it sets. log() then reads the app's log manager to compare entry types
 * in order.
 */
package com.bosch.phyd.sdk;

import android.location.Location;
import android.location.LocationManager;

import cn.melletor.guard.App;
import cn.melletor.guard.Host;
import cn.melletor.guard.model.log.LogEntry;
import cn.melletor.guard.model.log.LogEntryType;
import cn.melletor.guard.service.ConnectionService;
import cn.melletor.guard.util.Session;

import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import static cn.melletor.guard.model.log.LogEntryType.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What lies behind the licence: the connection is built here as DeviceManager builds it when the
 * GATT link comes up, and its state past the licence check is set by the test (no licence is
 * sent); the device's bytes then go through the notification path.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceConnectionTest {
    /**
     * Its six bytes also close every acknowledgement that ack builds.
     */
    private static final String MAC = "00:11:22:AA:BB:CC";

    private Host host;
    private SdkContext sdk;
    private DeviceConnection conn;
    /**
     * Hex of each message the SDK writes, in write order. It is not cleared within a test, so
     * contains checks see every earlier write too.
     */
    private final List<String> sent = new ArrayList<>();
    /**
     * Failures reported to recorder, in arrival order; the acknowledgement test counts them.
     */
    private final List<ConnectionError> errors = new ArrayList<>();

    /** The device's side of the link: records what the SDK writes. */
    private class Tep implements ConnectionFactory, GattConnection {
        GattCallback callback;
        public GattConnection connect(ConnectionStateListener listener) { return this; }
        public String getAddress() { return MAC; }
        public String getName() { return "TEP"; }
        public GattService getService(UUID uuid) { return null; }
        public GattCallback getCallback() { return callback; }
        public void setCallback(GattCallback callback) { this.callback = callback; }
        public void initConnection(DeviceConnection c, BlePeripheral p, GattCharacteristicHandle h, ConnectionConfiguration cc) { }
        public void setNotification(GattCharacteristicHandle characteristic, boolean enable) { }
        public void setWriteCharacteristic(GattCharacteristicHandle characteristic) { }
        /**
         * ArrayList.add returns true, so every write reports success to the SDK.
         */
        public boolean sendMessage(BinaryMessage message) { return sent.add(ByteUtils.toHexString(message.getData())); }
        public void discoverServices() { }
        public void disconnect() { }
        public void close() { }
        public boolean sendNextChunk() { return true; }
    }

    /**
     * Listed as the second pending listener after the connection service, so acknowledgement
     * failures land in errors.
     */
    private final ConnectionListener recorder = new ConnectionListener() {
        public void onSuccess(DeviceConnection connection) { }
        public void onConnectionFailed(ConnectionError error) { errors.add(error); }
    };

    @Before
    public void setUp() throws Exception {
        host = new Host();
        ConnectionService.start(Host.app());
        host.run(100);
        sdk = SdkContext.getInstance();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private static ConnectionConfiguration config(BeaconValues beaconValues) {
        // Only the beacon values change between tests; mode and key are the same every time.
        ConnectionConfiguration configuration = new ConnectionConfiguration(ConnectionMode.COMBINED, 1, new byte[64]);
        configuration.setBeaconValues(beaconValues);
        return configuration;
    }

    /** A connection waiting for the acknowledgement, with the service's connect pending. */
    private void connecting(ConnectionConfiguration configuration) throws Exception {
        BlePeripheral peripheral = new BlePeripheral(sdk, new Tep());
        // Tep.connect returns Tep itself, so the peripheral's GATT link is this recorder, and the
        // callback the SDK sets on it is what notify calls.
        peripheral.setGattConnection(peripheral.getConnectionFactory().connect(null));
        conn = new DeviceConnection(sdk, peripheral, configuration);
        // The handler's current connection is set directly, and its private pending listeners are
        // set by reflection.
        sdk.getHandler().currentConnection = conn;
        set(sdk.getHandler(), DeviceManager.class, "pendingConnectionListeners",
                new ConnectionListener[]{ConnectionService.getInstance(), recorder});
    }

    /** Past the licence: firmware 10.4, beacon values 0/0, then the SDK's own finalisation. */
    private void connected() throws Exception {
        connecting(config(null));
        set(conn, DeviceConnection.class, "connectionState", ConnectionState.CONNECTED);
        set(conn, DeviceConnection.class, "firmwareVersion", new VersionInfo(10, 4, 1, 1));
        set(conn, DeviceConnection.class, "beaconValues", new BeaconValues(0, 0));
        set(conn, DeviceConnection.class, "deviceAddress", MAC);
        // The SDK's finalisation logs the CONNECTED entry that each test expects first. The 500 ms
        // run lets its posted work finish.
        sdk.getHandler().finalizeConnection(conn);
        host.run(500);
    }

    /**
     * Writes a declared field by reflection. type must be the class that declares the field, since
     * getDeclaredField does not look in superclasses.
     */
    private static void set(Object target, Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /** One notification from the device, as hex. */
    private void notify(String hex) throws Exception {
        GattConnection gatt = conn.getPeripheral().getGattConnection();
        // Goes through the callback that the SDK registered on the GATT link, then runs 300 ms so
        // handlers can react.
        gatt.getCallback().onCharacteristicChanged(gatt, ByteUtils.fromHexString(hex));
        host.run(300);
    }

    private static List<LogEntryType> log() {
        List<LogEntryType> types = new ArrayList<>();
        for (LogEntry entry : App.getInstance().getLogManager().getEntries()) {
            types.add(entry.getType());
        }
        return types;
    }

    /**
     * Builds an acknowledgement from a return code, a firmware field and a beacon field, set
     * between fixed bytes.
     */
    private static String ack(String code, String firmware, String beacon) {
        return "2010" + code + firmware + "0101" + beacon + "001122aabbcc00";
    }

    @Test
    public void drivingEventIsLoggedAndUploadedIntoTheTrip() throws Exception {
        // The sign-in provides the session token that the later detail post uses.
        host.signIn("13800000000", null);
        connected();
        String trip = Session.getInstance().getRequestId();
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(31.2);
        location.setLongitude(121.5);
        shadowOf((LocationManager) Host.app().getSystemService(App.LOCATION_SERVICE)).simulateLocation(location);

        notify("3003500120");
        // An extra second lets the upload reach the host before the trip detail is queried.
        host.run(1000);

        assertEquals(Arrays.asList(CONNECTED, DRIVING_EVENT), log());
        // The device is answered with the c000 write, and the server's trip detail lists the event
        // as BRAKING.
        assertTrue(sent.contains("c000"));
        JSONObject detail = host.post("v1/itinerary/detail", new JSONObject().fluentPut("id", trip)).getJSONObject("data");
        assertEquals("BRAKING", detail.getJSONArray("detail").getJSONObject(0).getString("type"));
    }

    @Test
    public void framesSplitOverNotificationsOrSharingOneAreEachHandled() throws Exception {
        connected();
        // A frame split across notifications is held until its rest arrives: nothing is logged
        // after the first half, and one event after the second. One notification holding two whole
        // frames adds two more events.
        notify("3003");
        assertEquals(Arrays.asList(CONNECTED), log());
        notify("500120");
        notify("3003500230" + "3003500340");
        assertEquals(Arrays.asList(CONNECTED, DRIVING_EVENT, DRIVING_EVENT, DRIVING_EVENT), log());
    }

    @Test
    public void crashIsLoggedAndASecondWithinTwoSecondsDropped() throws Exception {
        connected();
        // Uses real time: 2.1 s pass before the first crash, and the second follows at once, so
        // only one CRASH entry is expected.
        Thread.sleep(2100);
        notify("30054301010203");
        notify("30054301020303");
        host.run(500);
        assertEquals(Arrays.asList(CONNECTED, CRASH), log());
    }

    @Test
    public void offlineEventIsAcknowledgedAndACorruptedOneRefused() throws Exception {
        connected();
        // The two offline frames differ only in their last byte. The first is accepted with
        // 400100; the altered one is answered with 400101 and logged as corrupted.
        notify("300d4f" + "10000000" + "03000000" + "0120" + "18bc");
        assertTrue(sent.contains("400100"));
        notify("300d4f" + "10000000" + "03000000" + "0120" + "18bd");
        assertTrue(sent.contains("400101"));
        assertEquals(Arrays.asList(CONNECTED, OFFLINE_EVENT, OFFLINE_EVENT_CORRUPTED), log());
    }

    @Test
    public void hardwareErrorsAreLoggedOncePerChange() throws Exception {
        connected();
        // Repeating a hardware code adds no entry, and a new code adds one.
        notify("c00113");
        notify("c00113");
        notify("c00114");
        assertEquals(Arrays.asList(CONNECTED, HARDWARE_ERROR, HARDWARE_ERROR), log());
    }

    @Test
    public void autocalibrationChangeIsLoggedAndItsMessageStored() throws Exception {
        connected();
        // The message is padded with 48 hex zeros. Sent twice, it is logged once, sets CALIBRATED,
        // and is stored whole under autocalibrationMessage1 for the MAC.
        String message = "301a56" + new String(new char[48]).replace('\0', '0') + "01";
        notify(message);
        notify(message);
        assertEquals(Arrays.asList(CONNECTED, AUTO_CALIBRATION_STATUS_CHANGE), log());
        assertEquals(AutocalibrationStatus.CALIBRATED, conn.getPeripheral().getStatus());
        assertEquals(message, sdk.getStorage().getString(MAC, "autocalibrationMessage1"));

        // This other message, ending in a different status, moves the peripheral to CALIBRATING.
        notify("301b56" + new String(new char[48]).replace('\0', '0') + "00" + "05");
        assertEquals(AutocalibrationStatus.CALIBRATING, conn.getPeripheral().getStatus());
    }

    @Test
    public void beaconValuesChangeSucceedsOrTimesOutAtTheNextWatchdogAfterFiveSeconds() throws Exception {
        connected();
        // The device's 400100 reply applies the new values both to the connection and to the
        // handler's known-device record.
        conn.changeBeaconValues(new BeaconValues(1, 2), ConnectionService.getInstance());
        assertTrue(sent.contains("30054200010002"));
        notify("400100");
        assertEquals(new BeaconValues(1, 2), conn.getBeaconValues());
        assertEquals(new BeaconValues(1, 2), sdk.getHandler().getKnownDevice(MAC).getBeaconValues());

        conn.changeBeaconValues(new BeaconValues(3, 4), ConnectionService.getInstance());
        // Before five seconds a message raises no timeout toast. After a real 5 s sleep the next
        // message does, and the values stay at 1, 2.
        notify("c00100");
        String timeOut = "Changing Beacon values has taken too long. Canceling action.";
        assertFalse(ShadowToast.showedToast(timeOut));
        Thread.sleep(5000);
        notify("c00100");
        assertTrue(ShadowToast.showedToast(timeOut));
        assertEquals(new BeaconValues(1, 2), conn.getBeaconValues());
    }

    @Test
    public void anActionStartedOrRetriedFromTheResultOfAnotherGetsItsOwnResult() throws Exception {
        connected();
        final List<ActionResult> results = new ArrayList<>();
        ActionListener listener = new ActionListener() {
            public void onActionResult(Action action, ActionResult result) {
                results.add(result);
                // Each of the first two results starts a new change from inside the listener, so
                // the test shows that every result reaches its own action.
                if (results.size() < 3) {
                    conn.changeBeaconValues(new BeaconValues(3, 4), this);
                }
            }
        };
        conn.changeBeaconValues(new BeaconValues(1, 2), listener);
        notify("400100");
        set(conn, DeviceConnection.class, "actionStartTime", System.currentTimeMillis() - 5000);
        notify("c00100");
        notify("400100");
        assertEquals(Arrays.asList(ActionResult.SUCCESS, ActionResult.TIMEOUT, ActionResult.SUCCESS), results);
        assertEquals(2, Collections.frequency(sent, "30054200030004"));
        assertEquals(new BeaconValues(3, 4), conn.getBeaconValues());
    }

    @Test
    public void acknowledgementRefusesOldFirmwareDeviceErrorsAndOtherBeaconValuesAndWritesThemToAnUnsetDevice() throws Exception {
        // Three refusals, each on a fresh connection: the first has a firmware field rejected as
        // unsupported, the second a return code reported as a device error with an expired
        // licence, and the third a beacon field unlike the configured 1, 2.
        connecting(config(null));
        notify(ack("c3", "0a02", "00000000"));
        connecting(config(null));
        notify(ack("c2", "0a04", "00000000"));
        connecting(config(new BeaconValues(1, 2)));
        notify(ack("c0", "0a04", "00030004"));

        assertEquals(ConnectionErrorType.UNSUPPORTED_FIRMWARE, errors.get(0).getErrorType());
        assertEquals(ConnectionErrorType.TEP_ERROR, errors.get(1).getErrorType());
        assertEquals(ConnectionReturnCode.LICENSE_KEY_EXPIRED, errors.get(1).getReturnCode());
        assertEquals(ConnectionErrorType.BEACON_VALUES_ERROR, errors.get(2).getErrorType());
        assertEquals(3, errors.size());
        // The beacon values failure is also shown as a toast ending in the error type's name.
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("BEACON_VALUES_ERROR"));

        // When the reply's beacon field is all zero, the configured 1, 2 are written to the device
        // instead, and no error is added.
        connecting(config(new BeaconValues(1, 2)));
        notify(ack("c0", "0b02", "00000000"));
        assertTrue(sent.contains("30054200010002"));
        assertEquals(3, errors.size());
    }
}
