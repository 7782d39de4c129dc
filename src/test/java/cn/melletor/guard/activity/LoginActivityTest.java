/*
 * Drives the login screen end to end under Robolectric against the in-process Host, whose api
 * keeps the SMS codes it hands out. Each step types into a field and clicks through tap, then
 * waits for a toast or a screen change with host.runUntil. The test checks four things: the phone
 * number is validated, the verify button counts down, a wrong code is refused, and whether the
 * signed-in phone has a member decides if login lands on the car screen or the device screen.
 */
package cn.melletor.guard.activity;

import android.widget.Button;
import android.widget.EditText;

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
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private Host host;
    private LoginActivity login;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        ConnectionService.start(Host.app());
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * The button decides the field: the login button fills the code field and any other button
     * fills the phone field. Resetting ShadowToast before the click means awaitToast can only
     * match toasts raised by this tap.
     */
    private void tap(int button, String text) {
        ((EditText) login.findViewById(button == R.id.btn_login ? R.id.edt_verify : R.id.edt_phone)).setText(text);
        ShadowToast.reset();
        login.findViewById(button).performClick();
    }

    /**
     * The assert after runUntil makes a text mismatch fail the test, whatever way the wait itself
     * ends.
     */
    private void awaitToast(String text) throws Exception {
        host.runUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void smsCodeLogsInToTheCarScreenWithoutAMemberAndToTheDeviceScreenWithOne() throws Exception {
        login = host.launch(LoginActivity.class, null);
        // A seven-digit number is refused before anything is sent, so the api holds no code for
        // it.
        tap(R.id.btn_verify, "1380000");
        awaitToast("请填写正确手机号");
        assertNull(host.api.lastCode("1380000"));

        tap(R.id.btn_verify, "13800000001");
        awaitToast("发送成功");
        Button verify = login.findViewById(R.id.btn_verify);
        // The verify button becomes a disabled countdown: 60s at first, 59s after one simulated
        // second.
        assertEquals("60s", verify.getText().toString());
        assertFalse(verify.isEnabled());
        host.run(1000);
        assertEquals("59s", verify.getText().toString());

        String code = host.api.lastCode("13800000001");
        // An extra digit makes the code wrong, and no token may reach the Session.
        tap(R.id.btn_login, code + "0");
        awaitToast("wrong verification code");
        assertNull(Session.getInstance().getToken());

        tap(R.id.btn_login, code);
        host.runUntil(() -> host.top() instanceof CarAddActivity);
        assertTrue(host.top() instanceof CarAddActivity);
        // The token is also persisted under Token in preferences, equal to the session's.
        assertEquals(Session.getInstance().getToken(), ConnectionPreferences.getString2(login, "Token", null));

        // This phone has a member, so its login lands on DeviceActivity with that member's id in
        // the Session.
        String memberId = host.signIn("13800000002", Host.member("Li Lei", 1, "A12345", "Sedan")).getId();
        login = host.launch(LoginActivity.class, null);
        tap(R.id.btn_verify, "13800000002");
        awaitToast("发送成功");
        tap(R.id.btn_login, host.api.lastCode("13800000002"));
        host.runUntil(() -> host.top() instanceof DeviceActivity);
        assertTrue(host.top() instanceof DeviceActivity);
        assertEquals(memberId, Session.getInstance().getMemberId());
    }
}
