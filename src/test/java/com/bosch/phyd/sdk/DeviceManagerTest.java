/*
 * Robolectric tests of the SDK's DeviceManager working with the app's ConnectionService, with a
 * Host harness for the app, its server and its run loop, and simulated TepDevice peripherals that
 * advertise. Each test gets a fresh Host in setUp, and tearDown stops it. Tests call start()
 * before touching the manager, then move time on with host.run, host.runUntil or main-looper
 * idling. Outcomes are read from the newest log entry, the Session request id, the uploads the
 * server stored for a trip and, through reflection, private fields.
 */
package com.bosch.phyd.sdk;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;

import cn.melletor.guard.App;
import cn.melletor.guard.Host;
import cn.melletor.guard.activity.DeviceActivity;
import cn.melletor.guard.model.log.LogEntry;
import cn.melletor.guard.model.log.LogEntryType;
import cn.melletor.guard.model.net.BindDevice;
import cn.melletor.guard.model.net.Member;
import cn.melletor.guard.service.ConnectionService;
import cn.melletor.guard.util.Session;

import com.alibaba.fastjson.JSONArray;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The service's rules on the SDK's device manager. The state past the licence is built here (no
 * licence passes): the connection's firmware version is set by the test before the manager
 * finalises it.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceManagerTest {
    private static final String MAC = "C0:FF:EE:00:00:01";

    private Host host;
    /**
     * JUnit builds a new test instance per method, so the list starts empty in each test and
     * errors.get(0) is that test's first failure.
     */
    private final List<ConnectionError> errors = new ArrayList<>();
    private final ConnectionListener recorder = new ConnectionListener() {
        public void onSuccess(DeviceConnection connection) { }
        public void onConnectionFailed(ConnectionError error) { errors.add(error); }
    };

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * The host runs once after the service starts and before the handler is read from SdkContext,
     * so callers get the manager the service set up.
     */
    private DeviceManager start() throws Exception {
        ConnectionService.start(Host.app());
        host.run(100);
        return SdkContext.getInstance().getHandler();
    }

    /**
     * getDeclaredField looks only at target's own class, not its superclasses. A null value means
     * read only, so this helper can never set a field to null. It returns the value after any
     * write.
     */
    private static Object field(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        if (value != null) {
            field.set(target, value);
        }
        return field.get(target);
    }

    /**
     * Reuses the session member when there is one, so the name and car data from signIn are kept,
     * and only replaces its car with one bound to MAC.
     */
    private static void memberWithCar() {
        Member member = Session.getInstance().getMember() != null ? Session.getInstance().getMember() : new Member();
        member.setCar(new BindDevice());
        member.getCar().setMac(MAC);
        Session.getInstance().setMember(member);
    }

    /**
     * Type of the newest log entry; an empty log makes get(-1) fail instead of returning null.
     */
    private static LogEntryType lastLog() {
        List<LogEntry> entries = App.getInstance().getLogManager().getEntries();
        return entries.get(entries.size() - 1).getType();
    }

    /**
     * The events the server holds for trip, read from data.detail of the itinerary detail reply.
     */
    private JSONArray uploads(String trip) throws Exception {
        return host.post("v1/itinerary/detail", Collections.singletonMap("id", trip)).getJSONObject("data").getJSONArray("detail");
    }

    @Test
    public void connectionBindsATripThatGetsUploadsUntilTheLinkDrops() throws Exception {
        host.signIn("13800000001", Host.member("Li", 1, "A12345", "Sedan"));
        DeviceManager manager = start();
        memberWithCar();
        TepDevice tep = new TepDevice(MAC, "TEP");
        // The link is kept but not answered, so no licence goes to the device.
        final BluetoothGatt[] link = new BluetoothGatt[1];
        shadowOf(tep.getDevice()).setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(BluetoothGatt gatt) {
                link[0] = gatt;
            }
        });
        tep.advertise();
        host.run(100);
        BlePeripheral peripheral = manager.getDevice(MAC);
        ConnectionService service = ConnectionService.getInstance();
        // A timeout reported through the service must stop auto connection to this peripheral;
        // after the link drops further down, the test expects it to be allowed again.
        service.onDeviceConnectionError(peripheral, new ConnectionError(ConnectionErrorType.TIME_OUT_ERROR));
        assertFalse(service.shouldAutoConnect(peripheral));

        ConnectionConfiguration configuration = new ConnectionConfiguration(ConnectionMode.COMBINED, 7, new byte[64]);
        manager.connect(peripheral, configuration, service);
        // The service's attempt is still open, so a second connect is refused and the recorder
        // gets ANOTHER_ACTIVE_CONNECTION.
        manager.connect(peripheral, configuration, recorder);
        assertEquals(ConnectionErrorType.ANOTHER_ACTIVE_CONNECTION, errors.get(0).getErrorType());
        DeviceConnection connection = new DeviceConnection(SdkContext.getInstance(), peripheral, configuration);
        field(connection, "firmwareVersion", new VersionInfo(10, 4, 1, 1));
        // The hand-built connection is made current before finalizeConnection, in place of the one
        // whose licence step never ends.
        manager.currentConnection = connection;
        manager.finalizeConnection(connection);
        // Finalising leads to a trip whose id shows up as the session request id; the test waits
        // for it, then checks the CONNECTED log entry.
        host.runUntil(() -> Session.getInstance().getRequestId() != null);
        assertEquals(LogEntryType.CONNECTED, lastLog());
        final String trip = Session.getInstance().getRequestId();
        assertNotNull(trip);

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.2304);
        fix.setLongitude(121.4737);
        shadowOf((LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // One GPS fix plus 30 simulated seconds on the main looper is expected to give at least
        // one upload, the first typed NORMAL.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        host.runUntil(() -> uploads(trip).size() > 0);
        assertEquals("NORMAL", uploads(trip).getJSONObject(0).getString("type"));

        // link[0] is set only because the interceptor caught the GATT. Calling its callback with
        // STATE_DISCONNECTED acts as the device dropping the link.
        shadowOf(link[0]).getGattCallback().onConnectionStateChange(link[0], BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        host.run(100);
        assertEquals(LogEntryType.DISCONNECTED, lastLog());
        assertNull(Session.getInstance().getRequestId());
        assertTrue(service.shouldAutoConnect(peripheral));
        // A further 30 seconds after the drop must add nothing, so the trip keeps exactly one
        // upload.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        host.run(500);
        assertEquals(1, uploads(trip).size());

        // The customer id 7 given to connect is read back through a fresh storage object, and MAC
        // is stored as a known device.
        assertEquals(7, new SharedPreferencesStorage(Host.app()).getConnectionConfiguration().getCustomerId());
        assertNotNull(new SharedConnection(SdkContext.getInstance()).getKnownDevice(MAC));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aKnownDeviceIsAutoConnectedWithTheStoredConfigurationAndBacksOffWhenRefused() throws Exception {
        SharedPreferencesStorage storage = new SharedPreferencesStorage(Host.app());
        storage.saveKnownDevices(Collections.singletonList(new KnownDevice(MAC, null, "TEP", null)));
        storage.saveConnectionConfiguration(new ConnectionConfiguration(ConnectionMode.COMBINED, 7, new byte[64]));
        DeviceManager manager = start();
        memberWithCar();
        TepDevice tep = new TepDevice(MAC, "TEP");
        tep.advertise();
        host.run(500);
        // Auto connection uses the stored configuration: one write reaches the device, its first
        // byte 0x10 and byte 6 equal to the stored customer id 7, and no connection is current
        // afterwards.
        assertEquals(1, tep.getReceived().size());
        assertEquals(0x10, tep.getReceived().get(0)[0]);
        assertEquals(7, tep.getReceived().get(0)[6]);
        assertNull(manager.getCurrentConnection());

        BlePeripheral peripheral = manager.getDevice(MAC);
        // A second sighting soon after the first attempt must not write again, so the count stays
        // at 1.
        peripheral.setTimestamp(new Date(System.currentTimeMillis() - 2500));
        tep.advertise();
        host.run(500);
        assertEquals(1, tep.getReceived().size());

        // field returns the live map, so setTime on its Date moves the recorded last attempt 3000
        // ms into the past in place. With the peripheral timestamp reset as before, only this time
        // differs, and a second write is now expected.
        Map<String, Date> lastAttempt = (Map<String, Date>) field(ConnectionService.getInstance(), "lastConnectTimes", null);
        lastAttempt.get(MAC).setTime(System.currentTimeMillis() - 3000);
        peripheral.setTimestamp(new Date(System.currentTimeMillis() - 2500));
        tep.advertise();
        host.run(500);
        assertEquals(2, tep.getReceived().size());
    }

    @Test
    public void anAttemptWhoseLinkFailsBeforeItIsUpClosesTheLinkAndTellsTheListener() throws Exception {
        DeviceManager manager = start();
        TepDevice tep = new TepDevice(MAC, "TEP");
        final List<BluetoothGatt> links = new ArrayList<>();
        // Every GATT opened for the device is collected, so links.size() counts the link attempts.
        shadowOf(tep.getDevice()).setGattConnectionInterceptor(links::add);
        tep.advertise();
        host.run(100);
        BlePeripheral peripheral = manager.getDevice(MAC);
        ConnectionConfiguration configuration = new ConnectionConfiguration(ConnectionMode.COMBINED, 7, new byte[64]);

        manager.connect(peripheral, configuration, recorder);
        BluetoothGatt link = links.get(0);
        // A link that reports disconnected before it is up must be closed, and the listener is
        // told TIME_OUT_ERROR.
        shadowOf(link).getGattCallback().onConnectionStateChange(link, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        host.run(100);
        assertTrue(shadowOf(link).isClosed());
        assertEquals(ConnectionErrorType.TIME_OUT_ERROR, errors.get(0).getErrorType());

        manager.connect(peripheral, configuration, recorder);
        // Each pass fails the newest link with status 133. The first connect gave 1 link and this
        // one opens link 2; retries after the first five failures add links 3 to 7, and the sixth
        // failure ends the attempt, so 7 links, STATUS_133 and no connecting state.
        for (int attempt = 0; attempt < 6; attempt++) {
            link = links.get(links.size() - 1);
            shadowOf(link).getGattCallback().onConnectionStateChange(link, 133, BluetoothProfile.STATE_DISCONNECTED);
            host.run(100);
        }
        assertEquals(7, links.size());
        assertEquals(ConnectionErrorType.STATUS_133, errors.get(1).getErrorType());
        assertFalse(manager.isConnecting());
    }

    @Test
    public void withoutALogFileTheSdkStillStartsAndFindsDevices() throws Exception {
        String appName = Host.app().getApplicationInfo().loadLabel(Host.app().getPackageManager()).toString();
        // createNewFile returns true only if nothing existed at that path, so a plain file now
        // takes the name appName + "Data" in external storage before the SDK starts.
        assertTrue(new File(Environment.getExternalStorageDirectory(), appName + "Data").createNewFile());
        DeviceManager manager = start();
        new TepDevice(MAC, "TEP").advertise();
        host.run(100);
        assertNotNull(manager.getDevice(MAC));
    }

    @Test
    public void devicesInactiveForTheTimeOutLeaveTheDeviceList() throws Exception {
        DeviceManager manager = start();
        DeviceActivity screen = host.launch(DeviceActivity.class,
                new Intent(Host.app(), DeviceActivity.class).putExtra("isFromHome", true));
        new TepDevice(MAC, "TEP").advertise();
        new TepDevice("C0:FF:EE:00:00:02", "TEP2").advertise();
        host.run(100);
        // The device last seen 20000 ms ago must leave the list while the one seen 18000 ms ago
        // stays, so the cut-off lies between those ages, plus what host.run adds.
        manager.getDevice(MAC).setTimestamp(new Date(System.currentTimeMillis() - 20000));
        manager.getDevice("C0:FF:EE:00:00:02").setTimestamp(new Date(System.currentTimeMillis() - 18000));
        host.run(2000);
        assertFalse(Host.texts(screen).contains("TEP"));
        assertTrue(Host.texts(screen).contains("TEP2"));
    }
}
