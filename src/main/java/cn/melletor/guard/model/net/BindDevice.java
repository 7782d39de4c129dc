/*
 * Carries the data for binding a device: its broadcast code, MAC address, request id and start
 * time, plus the coordinates where the binding took place. Member keeps one of these as its car.
 */
package cn.melletor.guard.model.net;

import cn.melletor.guard.location.LocationChangeManager;

import java.io.Serializable;

public class BindDevice implements Serializable {
    private String broadcast;       // 绑定设备广播码

    private String mac;             // 绑定设备mac地址

    private String requestId;       // 请求ID

    /**
     * Kept as a String; the class does not parse it or check its format.
     */
    private String startTime;       // 绑定设备时间

    /**
     * Boxed Double, so a missing location stays null instead of 0.0.
     */
    private Double longitude;       // 经度

    private Double latitude;        // 纬度

    /**
     * Prefills the coordinates from LocationChangeManager's last known position. When there is
     * none, both stay null, and setLatitude and setLongitude can fill them later.
     */
    public BindDevice() {
        if (LocationChangeManager.getInstance().getLastLatLng() != null) {
            longitude = LocationChangeManager.getInstance().getLastLatLng().longitude;
            latitude = LocationChangeManager.getInstance().getLastLatLng().latitude;
        }
    }

    public String getBroadcast() {
        return broadcast;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public String getMac() {
        return mac;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setBroadcast(String broadcast) {
        this.broadcast = broadcast;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }
}
