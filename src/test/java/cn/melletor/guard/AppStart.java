package cn.melletor.guard;

import android.app.Activity;
import android.content.Intent;

import cn.melletor.guard.activity.SplashActivity;

import com.bosch.phyd.sdk.TepDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (not a test: surefire's patterns skip it; run it with -Dtest=AppStart): launches the
 * app as its launcher would, with the API stand-in and the TEP device stand-in running, and prints
 * the texts of the screen that the app rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        TepDevice device = new TepDevice("C0:FF:EE:00:00:01", "TEP");
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        host.launch(SplashActivity.class, launcher);
        // One simulated second passes before the device advertises, so the app starts with no
        // device in range.
        host.run(1000);
        device.advertise();
        // Waits until the top screen holds for 5 simulated seconds, so the printed texts belong to
        // the screen the app stays on.
        Activity screen = host.runUntilResting();
        System.out.println("== " + screen.getClass().getSimpleName() + " ==");
        for (String text : Host.texts(screen)) {
            System.out.println(text);
        }
        host.stop();
    }
}
