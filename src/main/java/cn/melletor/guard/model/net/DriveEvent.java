package cn.melletor.guard.model.net;

import cn.melletor.guard.location.LocationChangeManager;
import cn.melletor.guard.util.Session;

import java.io.Serializable;

/**
 * A driving event sent to the server. It is tagged with the session's request id and the last
 * known location at construction.
 */
public class DriveEvent implements Serializable {
    private Double latitude;        // 行驶事件纬度

    private Double longitude;       // 行驶事件经度

    private String requestId;       // 请求ID

    private String type;            // 行驶事件类型

    public DriveEvent() {
        // The request ID is the session's, returned when the device was bound, not generated.
        this.requestId = Session.getInstance().getRequestId();

        // When no fix is available, latitude and longitude stay null.
        if (LocationChangeManager.getInstance().getLastLatLng() != null) {
            longitude = LocationChangeManager.getInstance().getLastLatLng().longitude;
            latitude = LocationChangeManager.getInstance().getLastLatLng().latitude;
        }
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getType() {
        return type;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public void setType(String type) {
        this.type = type;
    }
}
