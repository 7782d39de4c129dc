/*
 * Lists the kinds of log entry, from device connection changes through crash and driving events to
 * calibration, firmware, offline-event and hardware states.
 */
package cn.melletor.guard.model.log;

public enum LogEntryType {
    CONNECTED,                           // 连接上驾驶行为检测设备
    DISCONNECTED,                        // 断开的驾驶行为检测设备

    CRASH,                               // 驾驶行为检测设备监测到发生碰撞
    DRIVING_EVENT,                       // 驾驶行为检测设备监测到驾驶时发生事件

    OFFLINE_EVENT,
    AUTO_CALIBRATION_STATUS_CHANGE,      // 自动校正状态更改
    FIRMWARE_UPDATE,                     // 固件更新

    MAJOR_MINOR_VALUES_CHANGE,           // 主次值变化
    OFFLINE_EVENT_CHANGE,

    OFFLINE_EVENT_CORRUPTED,
    INCONSISTENT_STATE,

    HARDWARE_ERROR                       // 硬件发生故障
}
