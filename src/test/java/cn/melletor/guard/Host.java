package cn.melletor.guard;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.melletor.guard.host.ApiServer;
import cn.melletor.guard.model.net.BindDevice;
import cn.melletor.guard.model.net.DriveEvent;
import cn.melletor.guard.model.net.LoginRequest;
import cn.melletor.guard.model.net.Member;
import cn.melletor.guard.model.net.Parameter;
import cn.melletor.guard.util.ApiConfig;
import cn.melletor.guard.util.Session;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the host's part for the start and the tests, under Robolectric: grants the permissions
 * that an activity asks for as a user would, turns the activity and service intents that the app
 * starts (Robolectric only records them) into running components, and runs the main looper with
 * the clock moving. Each run starts from fresh process statics and a fresh API stand-in.
 */
public class Host {

    public final ApiServer api;
    public final List<Activity> activities = new ArrayList<Activity>();
    private final Set<Object> answered = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
    private final Map<String, ServiceController<?>> services = new HashMap<String, ServiceController<?>>();
    private final Map<Activity, ActivityController<?>> controllers = new IdentityHashMap<Activity, ActivityController<?>>();

    /**
     * Clears the static field named instance of each listed class by reflection, so no singleton
     * carries over from an earlier run in the same JVM. Each class must declare that field, or
     * Class.forName or getDeclaredField throws and no Host is built.
     */
    public Host(ApiServer api) throws Exception {
        for (String name : new String[]{"cn.melletor.guard.util.Session", "cn.melletor.guard.location.LocationChangeManager",
                "cn.melletor.guard.service.ConnectionService", "com.bosch.phyd.sdk.SdkContext"}) {
            Field field = Class.forName(name).getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        // Runs after the reset, so Session builds a new instance on the application under test.
        Session.init(app());
        this.api = api;
        ApiConfig.baseUrl = api.start();
        // Bluetooth and the GPS provider start enabled, as on a device ready to scan and locate.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        LocationManager locationManager = (LocationManager) app().getSystemService(Application.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** A fresh API stand-in whose latest version is the app's own. */
    public Host() throws Exception {
        this(new ApiServer(1, "1.0", "http://127.0.0.1/guard.apk", false));
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Launches an activity as the launcher or another app would. */
    public <T extends Activity> T launch(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start, resume and visible before it is
        // recorded.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        activities.add(controller.get());
        controllers.put(controller.get(), controller);
        return controller.get();
    }

    /** The controller of a launched activity, to move it through its lifecycle as the system does. */
    public ActivityController<?> controller(Activity activity) {
        return controllers.get(activity);
    }

    /**
     * Runs the app for the given simulated time, in steps of 100 ms, each with a short real wait
     * so that HTTP replies reach the main looper.
     */
    public void run(long millis) throws InterruptedException {
        // Time advances in whole 100 ms steps, rounded up. Example: run(1000) gives ten steps plus
        // a final one, 1000 ms simulated and about 200 ms real. run(150) simulates 200 ms. run(0)
        // only steps once, with no time moving.
        for (long t = 0; t < millis; t += 100) {
            step();
            // The real sleep lets OkHttp's background threads deliver replies, which the next idle
            // runs on the main looper.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        step();
    }

    /**
     * Runs in 100 ms steps, at least one, until the condition holds (at most 10 real seconds), so
     * that a test waits for the HTTP replies however long the first ones take.
     */
    public void runUntil(Callable<Boolean> condition) throws Exception {
        // The 10 s limit is real time, not simulated. The loop runs at least once, and on time-out
        // it returns without failing, so the caller asserts.
        long end = System.currentTimeMillis() + 10000;
        do {
            run(100);
        } while (!condition.call() && System.currentTimeMillis() < end);
    }

    /** Runs until the top screen has stayed the same for 5 simulated seconds; returns it. */
    public Activity runUntilResting() throws InterruptedException {
        Activity top = null;
        // The quiet count restarts whenever the top activity changes. 50 quiet steps of 100 ms
        // make 5 simulated seconds. Returns null if no live activity ever shows.
        for (int quiet = 0; quiet < 50; quiet++) {
            run(100);
            if (top() != top) {
                top = top();
                quiet = 0;
            }
        }
        return top;
    }

    private void step() {
        // Idles first, so services and activities started by queued tasks are picked up in this
        // same step.
        shadowOf(Looper.getMainLooper()).idle();
        // A service that stopped itself is destroyed, as the system does.
        for (Iterator<ServiceController<?>> it = services.values().iterator(); it.hasNext(); ) {
            ServiceController<?> service = it.next();
            if (shadowOf(service.get()).isStoppedBySelf()) {
                it.remove();
                service.destroy();
            }
        }
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            // One controller per service class. A repeated start only delivers another
            // startCommand, as the system does.
            if (!services.containsKey(name)) {
                services.put(name, Robolectric.buildService(serviceClass(name), intent).create());
            }
            // Every start passes flags 0 and start id 1.
            services.get(name).startCommand(0, 1);
        }
        while ((intent = shadowOf(app()).getNextStoppedService()) != null) {
            // A stop for a service that is not running is ignored.
            ServiceController<?> stopped = services.remove(intent.getComponent().getClassName());
            if (stopped != null) {
                stopped.destroy();
            }
        }
        while ((intent = shadowOf(app()).getNextStartedActivity()) != null) {
            // Intents without an explicit component are dropped, since only a class name can be
            // built.
            if (intent.getComponent() != null) {
                launch(activityClass(intent.getComponent().getClassName()), intent);
            }
        }
        for (Activity activity : new ArrayList<Activity>(activities)) {
            grantAskedPermissions(activity);
        }
        // Idles again, so tasks posted by new components and permission answers run before the
        // clock moves.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Grants what the activity asked for and answers it, as the user tapping "allow" would: the
     * system's prompt pauses the activity, which gets the answer before it resumes.
     */
    private void grantAskedPermissions(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Each request is answered once. The set compares by identity, because the last request
        // stays the same object until a new one is made. Finishing activities get no answer.
        if (request == null || activity.isFinishing() || !answered.add(request)) {
            return;
        }
        shadowOf(app()).grantPermissions(request.requestedPermissions);
        // Every permission asked for is granted. These runs never see a denial.
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        ActivityController<?> controller = controllers.get(activity);
        if (controller != null) {
            controller.pause();
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        if (controller != null) {
            controller.resume();
        }
    }

    /** The latest started activity that is not finishing. */
    public Activity top() {
        // Searches from the newest, so the latest live activity wins. Returns null when none
        // started or all are finishing.
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (!activities.get(i).isFinishing()) {
                return activities.get(i);
            }
        }
        return null;
    }

    /** The texts that the screen shows: its views' texts, then those of a dialog over it. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<String>();
        collect(activity.getWindow().getDecorView(), texts);
        // Only the latest dialog is read, and only while it is showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            collect(dialog.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // Hidden views (INVISIBLE or GONE) are skipped together with their children. Texts come
        // depth-first, parent before children, and EditText contents are included.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Posts to the API stand-in what the app's calls post: the Parameter envelope of the session. */
    public JSONObject post(String path, Object bizContent) throws IOException {
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                JSON.toJSONString(new Parameter(bizContent)));
        Request request = new Request.Builder().url(ApiConfig.baseUrl + path).post(body).build();
        // Runs on the calling thread, not the main looper, and closes the response once the body
        // is read.
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return JSON.parseObject(response.body().string());
        }
    }

    /**
     * Signs in with the SMS code as the login screen does and stores the token in the session;
     * with a member, saves it as the car screen does and stores the reply in the session.
     */
    public Member signIn(String mobile, Member member) throws IOException {
        LoginRequest login = new LoginRequest();
        login.setMobile(mobile);
        post("v1/sms/send", login);
        login.setCheckCode(api.lastCode(mobile));
        // The token is stored before the save, so the save's session envelope carries it.
        Session.getInstance().setToken(post("v1/passport/member/login", login).getJSONObject("data").getString("token"));
        if (member == null) {
            return null;
        }
        // The session keeps the server's reply, which carries the id, not the member passed in.
        Member saved = post("v1/member/save", member).getJSONObject("data").toJavaObject(Member.class);
        Session.getInstance().setMemberId(saved.getId());
        Session.getInstance().setMember(saved);
        return saved;
    }

    /**
     * Records a trip as ConnectionService does, v1/itinerary/create for the bound device, then a
     * v1/driver/upload for each event given as type, latitude, longitude.
     */
    public void drive(Object... events) throws IOException {
        BindDevice device = new BindDevice();
        device.setBroadcast("TEP");
        device.setMac("C0:FF:EE:00:00:01");
        String requestId = post("v1/itinerary/create", device).getJSONObject("data").getString("requestId");
        // Events come in triples, e.g. "START", 30.0, 120.0. A count that is not a multiple of 3
        // throws ArrayIndexOutOfBoundsException. Coordinates must be Double values: an int literal
        // throws ClassCastException.
        for (int i = 0; i < events.length; i += 3) {
            DriveEvent event = new DriveEvent();
            event.setRequestId(requestId);
            event.setType((String) events[i]);
            event.setLatitude((Double) events[i + 1]);
            event.setLongitude((Double) events[i + 2]);
            post("v1/driver/upload", event);
        }
    }

    public static Member member(String name, int sex, String carNo, String carStyle) {
        Member member = new Member();
        member.setName(name);
        member.setSex(sex);
        member.setCarNo(carNo);
        member.setCarStyle(carStyle);
        return member;
    }

    public void stop() {
        api.stop();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(String name) {
        try {
            return (Class<? extends Activity>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends android.app.Service> serviceClass(String name) {
        try {
            return (Class<? extends android.app.Service>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
