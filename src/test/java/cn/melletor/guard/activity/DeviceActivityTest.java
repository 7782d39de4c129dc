/*
 * Checks the device screen's connect flow against a TepDevice. In each test the device advertises,
 * the test taps the first row of the list, and the outcome is checked with and without licence
 * settings in ConnectionPreferences. Done then either starts HomeActivity or only closes the
 * screen, depending on the isFromHome extra.
 */
package cn.melletor.guard.activity;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import cn.melletor.guard.Host;
import cn.melletor.guard.R;
import cn.melletor.guard.service.ConnectionService;
import cn.melletor.guard.util.ConnectionPreferences;

import com.bosch.phyd.sdk.TepDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceActivityTest {

    private Host host;
    private TepDevice device;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        ConnectionService.start(Host.app());
        // Host starts recorded services only inside its steps, so this step is what makes
        // ConnectionService actually run.
        host.run(100);
        device = new TepDevice("C0:FF:EE:00:00:01", "TEP");
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** Opens the screen, lets the device advertise and taps it in the list. */
    private DeviceActivity tapDiscoveredDevice(boolean fromHome) throws Exception {
        DeviceActivity screen = host.launch(DeviceActivity.class,
                new Intent(Host.app(), DeviceActivity.class).putExtra("isFromHome", fromHome));
        device.advertise();
        // One step gives the scan result time to reach the list.
        host.run(100);
        assertTrue(Host.texts(screen).containsAll(Arrays.asList("TEP", "未连接")));
        RecyclerView list = screen.findViewById(R.id.recycler);
        // The list must already be laid out; otherwise there is no view holder for position 0 to
        // tap.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        return screen;
    }

    @Test
    public void theDeviceRefusesTheLicenceAndDoneGoesHome() throws Exception {
        ConnectionPreferences.putString(Host.app(), "CustomerId", "7");
        // The key is "5a" repeated 64 times, which gives 128 characters.
        ConnectionPreferences.putString(Host.app(), "LicenseKey", new String(new char[64]).replace("\0", "5a"));
        DeviceActivity screen = tapDiscoveredDevice(false);
        // Runs only one queued main-looper task, so the connecting text is checked before the
        // connection goes any further.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertTrue(Host.texts(screen).contains(screen.getString(R.string.connecting)));

        host.run(500);
        // 0x10 is the first byte of LicenseMessage, so the licence was the first thing the device
        // received.
        assertEquals(0x10, device.getReceived().get(0)[0]);
        // The toast joins the connection_error text with the name of the return code from the
        // device's answer.
        assertEquals(screen.getString(R.string.connection_error) + " LICENSE_KEY_NOT_VALID", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        screen.findViewById(R.id.btn_done).performClick();
        assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void withoutLicenceSettingsTheSdkRefusesBeforeAnyTrafficAndDoneGoesBack() throws Exception {
        DeviceActivity screen = tapDiscoveredDevice(true);
        host.run(500);
        // The SDK's own message, shown before any link exists: there is no GATT connection and the
        // device received nothing.
        assertEquals("License key must not be null", ShadowToast.getTextOfLatestToast());
        assertNull(device.getGatt());
        assertTrue(device.getReceived().isEmpty());

        screen.findViewById(R.id.btn_done).performClick();
        assertTrue(screen.isFinishing());
        // Opened with isFromHome, Done only finishes the screen and starts no activity.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
