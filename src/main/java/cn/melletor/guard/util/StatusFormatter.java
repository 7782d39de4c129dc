/*
 * Turns device SDK objects into readable text for the app's log and UI. describeConnection builds
 * a multi-line LogEntry for a connected device from its mode, beacon values, calibration status
 * and offline-event setting. The other methods format single event messages, mapping event types
 * to localized string resources and appending raw numeric values. Labels come partly from
 * resources and partly from fixed English text.
 */
package cn.melletor.guard.util;

import android.content.Context;

import cn.melletor.guard.R;
import cn.melletor.guard.model.log.LogEntry;
import cn.melletor.guard.model.log.LogEntryType;

import com.bosch.phyd.sdk.AutocalibrationStatus;
import com.bosch.phyd.sdk.BeaconValues;
import com.bosch.phyd.sdk.CrashMessage;
import com.bosch.phyd.sdk.DeviceConnection;
import com.bosch.phyd.sdk.DrivingEventMessage;
import com.bosch.phyd.sdk.OfflineEventMessage;

public class StatusFormatter {

  public static LogEntry describeConnection(Context context, DeviceConnection conn) {

    StringBuilder description = new StringBuilder();
    description.append("Mode: ")
        .append(conn.getConfiguration().getConnectionMode().getStringValue())
        .append("\n");

    // Beacon values are shown only for firmware major version 4 or higher with non-null beacon
    // data. Otherwise the unsupported text ends with its own newline, and the newline appended
    // after this block then leaves a blank line.
    if (conn.getFirmwareVersion().getMajorVersion() >= 4 
        && conn.getBeaconValues() != null) {
      final BeaconValues beacon = conn.getBeaconValues();
      description.append("Major: ").append(beacon.getMajor())
          .append(", Minor: ").append(beacon.getMinor());
    } else {
      description.append(context.getString(R.string.device_does_not_support_beacon) + "\n");
    }

    description.append("\n");

    // Calibration status is read from the peripheral, not from the connection's configuration.
    final String autoCalibrationString = getAutocalibrationText(context, conn
		.getPeripheral().getStatus());
    description.append(context.getString(R.string.autocalibration_status)
		+ " " + autoCalibrationString).append("\n");

    // "Disabled" appears only when offline storage is off and the firmware major version is at
    // least 4. Firmware 3 with storage off, for example, still prints "Enabled".
    description
        .append("Offline Events: ")
        .append((!conn.isOfflineStorageEnabled() 
            && conn.getFirmwareVersion().getMajorVersion() >= 4 ? "Disabled"
            : "Enabled"));
    // The entry is typed CONNECTED and tagged with the peripheral's device name as its source.
    return new LogEntry(LogEntryType.CONNECTED, description.toString(), conn.getPeripheral()
        .getDeviceName());
  }

  public static String getAutocalibrationText(Context context, AutocalibrationStatus status) {
    final int resource;
    // Any status other than CALIBRATING or CALIBRATED falls through to the unknown text.
    switch(status) {
      case CALIBRATING:
        resource = R.string.calibrating;
        break;
      case CALIBRATED:
        resource = R.string.calibrated;
        break;
      default:
        resource = R.string.unknown;
    }
    return context.getString(resource);
  }

  public static String describeRecord(Context context, OfflineEventMessage record) {
    // Starts empty so that event types without a case produce a blank label instead of null.
    String eventTypeStr="";
    switch (record.getEventType()) {
    case START:
      eventTypeStr = context.getResources().getString(R.string.start);
      break;
    case STOP:
      eventTypeStr = context.getResources().getString(R.string.stop);
      break;
    case NONE:
      eventTypeStr = context.getResources().getString(R.string.none);
      break;
    case ACCELERATION:
      eventTypeStr = context.getResources().getString(R.string.acceleration);
      break;
    case BRAKING:
      eventTypeStr = context.getResources().getString(R.string.braking);
      break;
    case LATERAL_LEFT:
      eventTypeStr = context.getResources().getString(R.string.left);
      break;
    case LATERAL_RIGHT:
      eventTypeStr = context.getResources().getString(R.string.right);
      break;
    default:
      break;
    }
    StringBuilder description = new StringBuilder();
    // The line reads "timestamp: label [value] - Power cycles n". For example, timestamp 1200,
    // braking, value 3 and 2 cycles give "1200: " plus the braking text, then " [3] - Power cycles
    // 2".
    description.append(record.getTimestamp())
    .append(": ")
    .append(eventTypeStr)
    .append(" [")
    .append(record.getEventValue())
    .append("] - Power cycles ")
    .append(record.getPowerCycles());
    return description.toString();
  }

  /**
   * The label mapping is the same as in describeRecord, but only the label and the heaviness are
   * used. The result ends in a trailing space, for example the label followed by " [2] ".
   */
  public static String describeType(Context context, DrivingEventMessage dataMessage) {
    String eventTypeStr="";
    switch (dataMessage.getEventType()) {
      case START:
        eventTypeStr = context.getResources().getString(R.string.start);
        break;
      case STOP:
        eventTypeStr = context.getResources().getString(R.string.stop);
        break;
      case NONE:
        eventTypeStr = context.getResources().getString(R.string.none);
        break;
      case ACCELERATION:
        eventTypeStr = context.getResources().getString(R.string.acceleration);
        break;
      case BRAKING:
        eventTypeStr = context.getResources().getString(R.string.braking);
        break;
      case LATERAL_LEFT:
        eventTypeStr = context.getResources().getString(R.string.left);
        break;
      case LATERAL_RIGHT:
        eventTypeStr = context.getResources().getString(R.string.right);
        break;
      default:
        break;
    }
    StringBuilder description = new StringBuilder();
    description.append(eventTypeStr)
      .append(" [")
      .append(dataMessage.getHeaviness())
      .append("] ");
    return description.toString();
  }

  /**
   * Identifies a crash message by its event id, its position within that event, and its crash
   * index. For example, ids 5, 2 and 7 produce "Event 5 - Message 2 - Index 7".
   */
  public static String describeEventMessage(CrashMessage crashMessage) {
    StringBuilder description = new StringBuilder();
    description.append("Event ")
        .append(crashMessage.getEventId())
        .append(" - Message ")
        .append(crashMessage.getNumberInCrashEvent())
        .append(" - Index ")
        .append(crashMessage.getCrashIndex());
    return description.toString();
  }
}
