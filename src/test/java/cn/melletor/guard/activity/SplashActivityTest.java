/*
 * Covers the start screen's routing. It first requests permissions, then starts the connection
 * service and the SDK, then opens the guide, login or home depending on FirstStart and the stored
 * session. Tests of the version check build a Host whose ApiServer reports a newer version, and
 * they grant permissions up front. The screen's lifecycle is part of the contract: a stopped
 * screen must not route, coming back routes again, and a destroyed screen must never show the
 * update dialog.
 */
package cn.melletor.guard.activity;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import cn.melletor.guard.Host;
import cn.melletor.guard.R;
import cn.melletor.guard.host.ApiServer;
import cn.melletor.guard.service.ConnectionService;
import cn.melletor.guard.util.ConnectionPreferences;
import cn.melletor.guard.util.Navigator;
import cn.melletor.guard.util.Session;

import com.bosch.phyd.sdk.SdkContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void asksForPermissionsThenStartsTheServiceThatInitialisesTheSdk() throws Exception {
        // Built directly rather than launched, so the state right after the permission request can
        // be checked. The service is seen running only after the screen is added to
        // host.activities and time is run.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(Arrays.asList(Navigator.getPermissions()),
                Arrays.asList(shadowOf(splash).getLastRequestedPermission().requestedPermissions));
        assertFalse(ConnectionService.isRunning());

        host.activities.add(splash);
        host.run(100);

        assertTrue(ConnectionService.isRunning());
        assertTrue(SdkContext.isInitialized());
    }

    @Test
    public void firstStartOpensTheGuideWhoseStartEndsTheFirstStartAndOpensLogin() throws Exception {
        host.launch(SplashActivity.class, null);
        host.runUntil(() -> host.top() instanceof GuideActivity);
        assertTrue(host.top() instanceof GuideActivity);
        // Waiting another 2.5 s must not stack a second GuideActivity.
        host.run(2500);
        assertEquals(1, host.activities.stream().filter(a -> a instanceof GuideActivity).count());

        host.top().findViewById(R.id.btn_start).performClick();
        host.run(100);
        // FirstStart is read with default true, so false proves the start button wrote it.
        assertFalse(ConnectionPreferences.getBoolean(Host.app(), "FirstStart", true));
        assertTrue(host.top() instanceof LoginActivity);
    }

    @Test
    public void storedTokenAndMemberIdFetchTheMemberThenOpenHomeAndABadTokenOpensLogin() throws Exception {
        ConnectionPreferences.putBoolean(Host.app(), "FirstStart", false);
        host.signIn("13800000001", Host.member("Li Lei", 1, "A12345", "Sedan"));
        // Dropping the member leaves only the stored token and member id. Reaching HomeActivity
        // with car number A12345 therefore shows that the member was fetched again.
        Session.getInstance().setMember(null);
        host.launch(SplashActivity.class, null);
        host.runUntil(() -> host.top() instanceof HomeActivity);
        assertTrue(host.top() instanceof HomeActivity);
        assertEquals("A12345", Session.getInstance().getMember().getCarNo());

        // A token the server rejects sends the next launch to LoginActivity instead.
        Session.getInstance().setToken("bad");
        host.launch(SplashActivity.class, null);
        host.runUntil(() -> host.top() instanceof LoginActivity);
        assertTrue(host.top() instanceof LoginActivity);
    }

    @Test
    public void newerVersionShowsTheUpdateDialogWhoseCancelClosesTheAppWhenForced() throws Exception {
        // The default Host is replaced by one whose ApiServer offers version 2.0, with the flag
        // that makes cancel close the app.
        host.stop();
        host = new Host(new ApiServer(2, "2.0", "http://127.0.0.1/guard.apk", true));
        shadowOf(Host.app()).grantPermissions(Navigator.getPermissions());
        SplashActivity splash = host.launch(SplashActivity.class, null);
        host.runUntil(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(Host.texts(splash).contains("发现新的版本 2.0 ，是否更新？"));
        // Back leaves the dialog showing, so only its buttons dismiss it.
        ShadowDialog.getLatestDialog().onBackPressed();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // After cancel and 2.5 s, the screen is finishing and no activity is left on top.
        host.run(2500);
        assertTrue(splash.isFinishing());
        assertNull(host.top());
    }

    @Test
    public void leavingTheScreenStopsItsRoutingAndUpdateDialogAndComingBackRoutesAgain() throws Exception {
        ConnectionPreferences.putBoolean(Host.app(), "FirstStart", false);
        shadowOf(Host.app()).grantPermissions(Navigator.getPermissions());
        SplashActivity splash = host.launch(SplashActivity.class, null);
        // While stopped for 3 s the screen stays on top without routing. Once restarted and
        // resumed it routes to LoginActivity, because FirstStart is false and no session is
        // stored.
        host.controller(splash).pause().stop();
        host.run(3000);
        assertEquals(splash, host.top());

        host.controller(splash).restart().resume();
        host.runUntil(() -> host.top() instanceof LoginActivity);
        assertTrue(host.top() instanceof LoginActivity);

        host.stop();
        host = new Host(new ApiServer(2, "2.0", "http://127.0.0.1/guard.apk", true));
        synchronized (host.api) { // the version reply waits until the screen is gone
            splash = host.launch(SplashActivity.class, null);
            host.controller(splash).pause().stop().destroy();
        }
        // The version reply arrives only after destroy, so no dialog may ever have been shown.
        host.run(3000);
        assertNull(ShadowDialog.getLatestDialog());
    }
}
