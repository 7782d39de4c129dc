package cn.melletor.guard;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import cn.melletor.guard.location.LogManager;
import cn.melletor.guard.util.Session;

import com.app.logging.LogAdapter;
import com.app.logging.Logger;

/**
 * Application entry: keeps the trip log, tracks the current activity and whether any activity is
 * started, opens the session and plants the logger.
 */
public class App extends Application implements Application.ActivityLifecycleCallbacks {

    private static App instance;

    /**
     * Lives as long as the process, so log entries added from any screen survive screen changes.
     */
    private LogManager logManager = new LogManager();

    /**
     * Set on create and on resume; cleared only when that same activity is destroyed.
     */
    private Activity currentActivity;

    /**
     * Number of started activities; the app is active while it is above zero.
     */
    private int startedActivities = 0;

    /**
     * Null until onCreate() has run.
     */
    public static App getInstance() {
        return instance;
    }

    public LogManager getLogManager() {
        return logManager;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public boolean isAppActive() {
        return startedActivities > 0;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first: Session reads its token through ConnectionPreferences, which uses this instance.
        instance = this;
        // Registered before any activity starts, so the counter begins at zero and every start has
        // its matching stop.
        registerActivityLifecycleCallbacks(this);
        Logger.plant(new LogAdapter());
        Session.init(this);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        currentActivity = activity;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // When one screen replaces another, the new one starts before the old one stops, so the
        // count can briefly be 2.
        startedActivities++;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivities--;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Another activity may already be current, having resumed before this one was destroyed;
        // clear only when it still points here.
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }
}
