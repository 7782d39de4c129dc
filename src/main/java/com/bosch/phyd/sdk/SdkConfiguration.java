package com.bosch.phyd.sdk;

import android.content.Context;
import android.util.Log;

/**
 * This class is part of the SDK.
 * It holds the configuration from which the SdkContext is initialized.
 */

public class SdkConfiguration {
    private Context appContext;
    private boolean debug;
    private Logger logger;
    private Storage storage;
    private Scanner scanner;
    private double inactivityTimeoutMs;
    private double inactivitySweepIntervalMs;
    private double connectionTimeoutMs;

    /**
     * @param context The <CODE>Context</CODE> object from the client
     * @param debug <CODE>boolean</CODE>. If this is set to false, then nothing is written into the log
     * and the SDK is not going to output any additional msgs.
     */
    @SuppressWarnings("unused")
    public SdkConfiguration(Context context, boolean debug) {
        // Default timeouts in seconds: 20, 2 and 12.
        this(context, debug, 20, 2, 12);
    }

    @SuppressWarnings("SameParameterValue")
    SdkConfiguration(Context context, boolean debug, double inactivityTimeoutSeconds, double inactivitySweepIntervalSeconds, double connectionTimeoutSeconds) {
        // Keeps the application context so an Activity passed in is not held.
        this.appContext = context.getApplicationContext();
        this.debug = debug;
        try {
            this.logger = new FileLogger(context, debug);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("SdkConfiguration", "**** ERROR - cannot initialize a log: " + e.toString());
            // Without a log file the SDK runs with logging off rather than without a logger.
            try {
                this.logger = new FileLogger(context, false);
            } catch (Exception disabled) {
                // a disabled logger opens no file
            }
        }

        this.scanner = new BleScanner(this.appContext, this.logger);
        this.storage = new SharedPreferencesStorage(this.appContext);
        // Seconds are converted to milliseconds: 2 seconds becomes 2000.0.
        this.inactivityTimeoutMs = inactivityTimeoutSeconds * 1000.0;
        this.inactivitySweepIntervalMs = inactivitySweepIntervalSeconds * 1000.0;
        this.connectionTimeoutMs = connectionTimeoutSeconds * 1000.0;
    }

    Context getContext() {
        return this.appContext;
    }

    Scanner getScanner() {
        return scanner;
    }

    Logger getLogger() {
        return logger;
    }

    Storage getStorage() {
        return storage;
    }

    double getInactivityTimeoutMs() {
        return inactivityTimeoutMs;
    }

    double getInactivitySweepIntervalMs() {
        return inactivitySweepIntervalMs;
    }

    double getConnectionTimeoutMs() {
        return connectionTimeoutMs;
    }

}
