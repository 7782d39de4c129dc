/*
 * Base logger that, when enabled, opens one log file in append mode on external storage. Each
 * logged line goes to the subclass's file writer, to its console output and to an optional line
 * listener. The subclass supplies the app name, which names both the folder and the file.
 */
package com.bosch.phyd.sdk;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public abstract class Logger {

    private File logFile;
    private String appName;
    BufferedWriter writer;
    private FileLogger.LogLineListener listener;
    private boolean enabled;
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    Logger(Context context, boolean enabled) throws Exception {
        // The subclass override runs from this constructor, before the subclass's own fields are
        // set, so it may rely only on its argument.
        appName = getAppName(context);
        this.enabled = enabled;
        // When disabled, no file is created and writer stays null, so log() returns early.
        if (!this.enabled) {
            return;
        }
        logFile = createLogFile();
        // The true argument opens the file in append mode, so lines from earlier runs are kept.
        writer = new BufferedWriter(new FileWriter(logFile, true));
    }

    static String timestamp() {
        return dateFormat.format(new Date());
    }

    private File createLogFile() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), appName + "Data");

        if (!dir.exists()) {
            // mkdirs also creates missing parent folders; a failure throws and aborts construction
            // of the logger.
            if(!dir.mkdirs()) {
                throw(new Exception("Folder with Log file does not exist and cannot be created."));
            }
        }

        File file = new File(dir, appName + ".log");

        if (!file.exists()) {
            if(!file.createNewFile()) {
                throw(new Exception("Log file does not exist and cannot be created."));
            }
        }

        return file;
    }

    abstract String getAppName(Context context);

    abstract void writeLine(String text);

    abstract void logToConsole(String text);

    void log(String text) {
        if (!enabled) {
            return;
        }
        writeLine(text);
        logToConsole(text);
        if (listener != null) {
            // The listener gets the line with a trailing newline, while the file and the console
            // get it without one.
            listener.onLogLine(text + "\n");
        }
    }
}
