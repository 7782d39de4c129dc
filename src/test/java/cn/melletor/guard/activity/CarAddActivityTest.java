/*
 * Drives CarAddActivity through Host. The user signs in without a member, fills in and saves the
 * form, and the test checks which screen follows and what Session and ConnectionPreferences hold.
 * A first save, started from login, must open DeviceActivity. A second save with isFromPerson set
 * must finish the screen and update that same member.
 */
package cn.melletor.guard.activity;

import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioButton;

import cn.melletor.guard.Host;
import cn.melletor.guard.R;
import cn.melletor.guard.model.net.Member;
import cn.melletor.guard.service.ConnectionService;
import cn.melletor.guard.util.ConnectionPreferences;
import cn.melletor.guard.util.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CarAddActivityTest {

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

    /**
     * Picks the male button for sex 1 and the female button for any other value. It taps save
     * without running the looper, so each caller waits for the HTTP reply itself.
     */
    private CarAddActivity save(boolean fromPerson, String name, int sex, String carNo) {
        CarAddActivity car = host.launch(CarAddActivity.class, new Intent().putExtra("isFromPerson", fromPerson));
        ((EditText) car.findViewById(R.id.edt_name)).setText(name);
        ((RadioButton) car.findViewById(sex == 1 ? R.id.rb_male : R.id.rb_female)).setChecked(true);
        ((EditText) car.findViewById(R.id.edt_car_num)).setText(carNo);
        car.findViewById(R.id.btn_save).performClick();
        return car;
    }

    /**
     * The order is mobile, name, sex, car number, car style, so the values can be compared as a
     * list.
     */
    private static Object[] fields(Member member) {
        return new Object[] {member.getMobile(), member.getName(), member.getSex(), member.getCarNo(), member.getCarStyle()};
    }

    @Test
    public void savesTheMemberThenOpensTheDeviceScreenFromLoginAndGoesBackFromPerson() throws Exception {
        host.signIn("13800000001", null);
        save(false, "Han Meimei", 2, "A12345");
        // runUntil keeps stepping for up to 10 real seconds, until the save reply has opened the
        // next screen.
        host.runUntil(() -> host.top() instanceof DeviceActivity);
        assertTrue(host.top() instanceof DeviceActivity);
        String id = Session.getInstance().getMemberId();
        assertEquals(id, ConnectionPreferences.getString2(Host.app(), "MemberId", null));
        // The form sets no car style, so the saved member's style is the empty string.
        assertEquals(Arrays.asList("13800000001", "Han Meimei", 2, "A12345", ""), Arrays.asList(fields(Session.getInstance().getMember())));

        // Set on the session's member before the second save, so the last assertion shows that the
        // save keeps a field the form does not show.
        Session.getInstance().getMember().setCarStyle("Sedan");
        CarAddActivity car = save(true, "Li Lei", 1, "B67890");
        host.runUntil(car::isFinishing);
        assertTrue(car.isFinishing());
        // The id is unchanged, so the second save updated the existing member instead of creating
        // a new one.
        assertEquals(id, Session.getInstance().getMemberId());
        assertEquals(Arrays.asList("13800000001", "Li Lei", 1, "B67890", "Sedan"), Arrays.asList(fields(Session.getInstance().getMember())));
    }
}
