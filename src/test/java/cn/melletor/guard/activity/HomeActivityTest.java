/*
 * Exercises HomeActivity after a signed-in member has recorded one trip on the API server. The
 * first test reads the statistics fields once the replies arrive. It then checks that a reply
 * arriving after the screen is destroyed is absorbed, and that a failed request shows the offline
 * network text. The second test covers the SOS long press: it uploads the simulated GPS fix and
 * opens HelpActivity, a stopped server yields the failure toast, and back asks for confirmation
 * before the screen finishes.
 */
package cn.melletor.guard.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import cn.melletor.guard.Host;
import cn.melletor.guard.R;
import cn.melletor.guard.location.LocationChangeManager;
import cn.melletor.guard.service.ConnectionService;

import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    private Host host;
    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        ConnectionService.start(Host.app());
        host.run(100);
        host.signIn("13800000001", Host.member("Li Lei", 1, "A12345", "Sedan"));
        // The arguments are triples of type, latitude and longitude; the single ACCELERATION and
        // single CRASH events account for the two "1" values expected below.
        host.drive("START", 30.0, 120.0, "ACCELERATION", 30.05, 120.0, "CRASH", 30.1021, 120.0);
        // A null intent is accepted here; the screen loads its data from the server in steps run
        // later.
        home = host.launch(HomeActivity.class, null);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private String text(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheStatisticsAsFormattedAndTheNetworkOfflineWhenARequestFails() throws Exception {
        // The crash count changes last among the replies awaited here, so once it shows 1 the
        // statistics have been loaded.
        host.runUntil(() -> text(R.id.tv_crash).equals("1"));
        List<Integer> ids = Arrays.asList(R.id.tv_car_num, R.id.tv_distance, R.id.tv_time, R.id.tv_time2,
                R.id.tv_acceleration, R.id.tv_crash, R.id.tv_net_status);
        String[] shown = new String[ids.size()];
        for (int i = 0; i < shown.length; i++) {
            shown[i] = text(ids.get(i));
        }
        // The expected values follow the order of the ids list: car number, distance, two time
        // fields, accelerations, crashes, network status.
        assertEquals(Arrays.asList("A12345", "11.4", "0", "h0m", "1", "1", "已连接"), Arrays.asList(shown));

        synchronized (host.api) { // the reply to the tick's request comes after the screen is gone
            Host.app().sendBroadcast(new Intent("IntentFilterForConnectionTime"));
            host.run(100);
            host.controller(home).pause().stop().destroy();
        }
        // Once the lock is released, the held reply reaches the app while no home screen exists.
        host.run(500);
        home = host.launch(HomeActivity.class, null);
        // With the server stopped, the next tick's request fails; runUntil waits for the status
        // field to show the offline text.
        host.api.stop();
        Host.app().sendBroadcast(new Intent("IntentFilterForConnectionTime"));
        host.runUntil(() -> text(R.id.tv_net_status).equals("未连接"));
        assertEquals("未连接", text(R.id.tv_net_status));
    }

    @Test
    public void sosLongPressIsRecordedAndOpensTheHelpScreenAndBackAsksBeforeExit() throws Exception {
        LocationChangeManager.getInstance().startLocating();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(30.1);
        fix.setLongitude(120.2);
        shadowOf((LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // One step lets the simulated fix reach the app before the SOS reads the location.
        host.run(100);
        home.findViewById(R.id.btn_help).performLongClick();
        host.runUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("SOS已上报，请耐心等待", ShadowToast.getTextOfLatestToast());
        // Exactly one SOS call was recorded, carrying the member's mobile number, the code HELP
        // and the simulated fix.
        assertEquals(1, host.api.sosCalls().size());
        JSONObject sos = host.api.sosCalls().get(0);
        assertEquals(Arrays.asList("13800000001", "HELP", 30.1, 120.2),
                Arrays.asList(sos.getString("mobile"), sos.getString("code"), sos.getDouble("latitude"), sos.getDouble("longitude")));
        HelpActivity help = (HelpActivity) host.top();
        assertTrue(Host.texts(help).contains("SOS已发送，请耐心等待救援"));
        help.findViewById(R.id.btn_close).performClick();
        host.run(100);
        // Closing the help screen leaves home on top again.
        assertEquals(home, host.top());

        host.api.stop();
        // The second long press happens with the server down, so this time the failure toast is
        // expected.
        home.findViewById(R.id.btn_help).performLongClick();
        host.runUntil(() -> "SOS上报失败".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("SOS上报失败", ShadowToast.getTextOfLatestToast());

        home.onBackPressed();
        // Back does not finish the screen directly; it opens a confirmation dialog, and the
        // positive button then finishes home.
        assertTrue(Host.texts(home).contains("退出后无法接收驾驶数据，是否确认退出?"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(100);
        assertTrue(home.isFinishing());
    }
}
