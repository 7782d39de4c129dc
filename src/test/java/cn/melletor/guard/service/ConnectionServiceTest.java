/*
 * Tests the connection service's decision to auto-connect to a discovered peripheral, and its
 * reaction to Bluetooth going off. setUp starts the service, makes one device with the MAC
 * constant advertise, and keeps the peripheral the SDK's handler created for it. The backoff test
 * reads the private lastConnectTimes map by reflection and back-dates attempts instead of waiting.
 */
package cn.melletor.guard.service;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import cn.melletor.guard.Host;
import cn.melletor.guard.activity.DeviceActivity;
import cn.melletor.guard.model.net.BindDevice;
import cn.melletor.guard.model.net.Member;
import cn.melletor.guard.util.ConnectionPreferences;
import cn.melletor.guard.util.Session;

import com.bosch.phyd.sdk.BlePeripheral;
import com.bosch.phyd.sdk.ConnectionError;
import com.bosch.phyd.sdk.ConnectionErrorType;
import com.bosch.phyd.sdk.SdkContext;
import com.bosch.phyd.sdk.TepDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Date;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConnectionServiceTest {
    private static final String MAC = "C0:FF:EE:00:00:01";

    private Host host;
    private BlePeripheral peripheral;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        ConnectionService.start(Host.app());
        host.run(100);
        new TepDevice(MAC, "TEP").advertise();
        host.run(100);
        peripheral = SdkContext.getInstance().getHandler().getDevice(MAC);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void autoConnectNeedsTheMembersCarAndBacksOffAfterFailures() throws Exception {
        ConnectionService service = ConnectionService.getInstance();
        // With no member there is no car to match. A car with another MAC is refused as well.
        assertFalse(service.shouldAutoConnect(peripheral));
        Member member = new Member();
        member.setCar(new BindDevice());
        member.getCar().setMac("C0:FF:EE:00:00:02");
        Session.getInstance().setMember(member);
        assertFalse(service.shouldAutoConnect(peripheral));
        member.getCar().setMac(MAC);
        assertTrue(service.shouldAutoConnect(peripheral));

        Field field = ConnectionService.class.getDeclaredField("lastConnectTimes");
        field.setAccessible(true);
        Map<String, Date> lastAttempt = (Map<String, Date>) field.get(service);
        // Creates the map entry for the MAC that the loop then back-dates.
        service.recordConnectTime(MAC);
        // The first pass has no failures and needs 1 s. Then one failure needs 3 s, two need 7 s,
        // three need 11 s, and from four on the wait stays at 17 s. Each pass first sets the
        // attempt half a second short of the delay and expects a refusal, then sets it exactly the
        // delay ago and expects consent. For example, at 7 s, 6.5 s ago is refused and 7 s ago is
        // allowed.
        for (int delay : new int[]{1, 3, 7, 11, 17, 17}) {
            if (delay > 1) {
                service.onDeviceConnectionError(peripheral, new ConnectionError(ConnectionErrorType.TIME_OUT_ERROR));
            }
            lastAttempt.get(MAC).setTime(System.currentTimeMillis() - delay * 1000 + 500);
            assertFalse("within " + delay + " s", service.shouldAutoConnect(peripheral));
            lastAttempt.get(MAC).setTime(System.currentTimeMillis() - delay * 1000);
            assertTrue("after " + delay + " s", service.shouldAutoConnect(peripheral));
        }
        service.onDeviceConnectionError(peripheral, new ConnectionError(ConnectionErrorType.TIME_OUT_ERROR));
        // After clearDeviceState the device may be connected again at once, despite the failure
        // just recorded.
        service.clearDeviceState(MAC);
        assertTrue(service.shouldAutoConnect(peripheral));

        // The per-device preference, ShouldAutomaticallyConnectToDevice_ plus the MAC, turns
        // auto-connect off even for the member's own car.
        ConnectionPreferences.putBoolean(Host.app(), "ShouldAutomaticallyConnectToDevice_" + MAC, false);
        assertFalse(service.shouldAutoConnect(peripheral));
    }

    @Test
    public void bluetoothOffStopsTheServiceAndEmptiesTheDeviceList() throws Exception {
        // Opened with isFromHome and expected to list the advertised TEP device before Bluetooth
        // goes off.
        DeviceActivity screen = host.launch(DeviceActivity.class,
                new Intent(Host.app(), DeviceActivity.class).putExtra("isFromHome", true));
        assertTrue(Host.texts(screen).contains("TEP"));

        // The shadow adapter and the broadcast both report the off state.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        Host.app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        host.run(100);

        assertFalse(ConnectionService.isRunning());
        assertEquals(0, SdkContext.getInstance().getHandler().getDevices().size());
        assertFalse(Host.texts(screen).contains("TEP"));

        // Recorded broadcasts are cleared, then 31 s of main-looper time must pass with no new
        // broadcast once the service has stopped.
        shadowOf(Host.app()).clearBroadcastIntents();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(shadowOf(Host.app()).getBroadcastIntents().isEmpty());
    }
}
