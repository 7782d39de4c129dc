/*
 * Logger that appends each line to the log file and mirrors it to logcat under the PHYDSDK tag.
 * The application's label supplies the name used for the log folder and file.
 */
package com.bosch.phyd.sdk;

import android.content.Context;
import android.util.Log;

import java.io.IOException;

public final class FileLogger extends Logger {

    public interface LogLineListener {
        void onLogLine(String line);
    }

    FileLogger(Context context, boolean debug) throws Exception {
        super(context, debug);
    }

    @Override
    String getAppName(Context context) {
        return context.getApplicationInfo()
                .loadLabel(context.getPackageManager())
                .toString();
    }

    @Override
    void writeLine(String text) {
        // writer stays null when the base constructor ran with logging disabled, so writes are
        // dropped quietly.
        if (writer == null) {
            return;
        }
        try {
            writer.append(text);
            writer.newLine();
            // Flushing after every line keeps the file current even if the process ends abruptly.
            writer.flush();
        } catch (IOException e) {
            logToConsole("Failed to write data to log - " + e.toString());
        }
    }

    @Override
    void logToConsole(String text) {
        Log.i("PHYDSDK", text);
    }

}
