package cn.melletor.guard.activity;

import cn.melletor.guard.Host;
import cn.melletor.guard.service.ConnectionService;
import cn.melletor.guard.util.Navigator;

import com.bosch.phyd.sdk.SdkContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(Arrays.asList(Navigator.getPermissions()),
                Arrays.asList(shadowOf(splash).getLastRequestedPermission().requestedPermissions));
        assertFalse(ConnectionService.isRunning());

        host.activities.add(splash);
        host.run(100);

        assertTrue(ConnectionService.isRunning());
        assertTrue(SdkContext.isInitialized());
    }
}
