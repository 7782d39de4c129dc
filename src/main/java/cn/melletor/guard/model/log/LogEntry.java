/*
 * Records one event from a driving-behaviour device as a log entry: a kind from LogEntryType, a
 * message and an optional detail, stamped with the time the entry was built. Location and the SDK
 * crash severity or driving event type are attached afterwards through setters.
 */
package cn.melletor.guard.model.log;

import com.bosch.phyd.sdk.CrashSeverity;
import com.bosch.phyd.sdk.DrivingEventType;

import java.util.Date;

public class LogEntry {
    private LogEntryType type;
    private String message;
    private String detail;
    private Date timestamp;
    /**
     * Primitive, so an entry whose setter is never called reports 0.0 rather than null.
     */
    private double latitude;
    private double longitude;
    private CrashSeverity crashSeverity;
    private DrivingEventType drivingEventType;

    public LogEntry(LogEntryType type, String message) {
        this.type = type;
        // Taken at construction, not when the event happened on the device.
        this.timestamp = new Date();

        if (message != null) {
            this.message = message;
        }
    }

    public LogEntry(LogEntryType type, String message, String detail) {
        this(type, message);
        this.detail = detail;
    }

    public Date getTimestamp() {
        return this.timestamp;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setCrashSeverity(CrashSeverity crashSeverity) {
        this.crashSeverity = crashSeverity;
    }

    public void setDrivingEventType(DrivingEventType drivingEventType) {
        this.drivingEventType = drivingEventType;
    }

    public LogEntryType getType() {
        return this.type;
    }
}
