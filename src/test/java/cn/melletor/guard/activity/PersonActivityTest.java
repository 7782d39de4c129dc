/*
 * Walks the profile screen of a signed-in member. It checks the shown phone, name and car, the
 * clicks that open the car screen and the about screen, and logout through a confirmation dialog.
 * After logout the app must be back on LoginActivity, with the token and member cleared both from
 * Session and from stored preferences.
 */
package cn.melletor.guard.activity;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import cn.melletor.guard.Host;
import cn.melletor.guard.R;
import cn.melletor.guard.service.ConnectionService;
import cn.melletor.guard.util.ConnectionPreferences;
import cn.melletor.guard.util.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PersonActivityTest {

    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        ConnectionService.start(Host.app());
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void showsTheMemberOpensTheCarAndAboutScreensAndLogsOut() throws Exception {
        host.signIn("13800000001", Host.member("Han Meimei", 2, "A12345", "Sedan"));
        PersonActivity person = host.launch(PersonActivity.class, null);
        assertTrue(Host.texts(person).containsAll(Arrays.asList("13800000001", "Han Meimei 女士", "A12345 Sedan")));

        person.findViewById(R.id.btn_modify).performClick();
        host.run(100);
        // The car screen opened from here carries isFromPerson true. It is finished so the next
        // click starts again from the profile screen.
        assertTrue(host.top().getIntent().getBooleanExtra("isFromPerson", false) && host.top() instanceof CarAddActivity);
        host.top().finish();

        person.findViewById(R.id.rl_about).performClick();
        host.run(100);
        assertTrue(Host.texts(host.top()).containsAll(Arrays.asList("驾驶卫士", "版本 1.0")));
        host.top().finish();

        person.findViewById(R.id.btn_exit).performClick();
        host.run(100);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.runUntil(() -> host.top() instanceof LoginActivity);
        assertTrue(host.top() instanceof LoginActivity);
        assertNull(Session.getInstance().getToken());
        assertNull(Session.getInstance().getMember());
        // Both stored keys, Token and MemberId, must be gone as well as the in-memory session.
        assertNull(ConnectionPreferences.getString2(Host.app(), "Token", null));
        assertNull(ConnectionPreferences.getString2(Host.app(), "MemberId", null));
    }
}
