/*
 * Describes one recorded trip: when it ran, how far it went, its bad and hit counts, start and end
 * addresses and coordinates, the device's broadcast code and MAC, and the list of DriveEvent
 * entries along the way. It is a pure data holder with no derived values. Nothing checks that
 * endTime follows startTime or that the counts match the list.
 */
package cn.melletor.guard.model.net;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class PathDetail implements Serializable {
    /**
     * Boxed counts, so a trip without them reads null rather than 0.
     */
    private Integer badCount;
    private Integer hitCount;

    /**
     * A Double with no unit stated here; Track.calculateDistance reports kilometres, but nothing
     * ties the two together.
     */
    private Double distance;

    /**
     * Three separate Date values; driveDate is not derived from startTime.
     */
    private Date driveDate;
    private Date endTime;
    private Date startTime;

    /**
     * The list is stored and returned as the same reference, so changes made through getDetail
     * show up in this object. Each DriveEvent built by its own constructor already carries the
     * session request id and the last known location.
     */
    private List<DriveEvent> detail;

    private String broadcast;
    private String id;
    private String mac;
    private String memberId;
    private String startAddress;
    /**
     * These coordinates are Strings, unlike the Double values in DriveEvent and LocationInfo, so
     * they need parsing before any arithmetic.
     */
    private String startLatitude;
    private String startLongitude;
    private String endAddress;
    private String endLatitude;
    private String endLongitude;

    public Integer getBadCount() {
        return badCount;
    }

    public String getBroadcast() {
        return broadcast;
    }

    public List<DriveEvent> getDetail() {
        return detail;
    }

    public Double getDistance() {
        return distance;
    }

    public Date getDriveDate() {
        return driveDate;
    }

    public String getEndAddress() {
        return endAddress;
    }

    public String getEndLatitude() {
        return endLatitude;
    }

    public String getEndLongitude() {
        return endLongitude;
    }

    public Date getEndTime() {
        return endTime;
    }

    public Integer getHitCount() {
        return hitCount;
    }

    public String getId() {
        return id;
    }

    public String getMac() {
        return mac;
    }

    public String getMemberId() {
        return memberId;
    }

    public String getStartAddress() {
        return startAddress;
    }

    public String getStartLatitude() {
        return startLatitude;
    }

    public String getStartLongitude() {
        return startLongitude;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setBadCount(Integer badCount) {
        this.badCount = badCount;
    }

    public void setBroadcast(String broadcast) {
        this.broadcast = broadcast;
    }

    public void setDetail(List<DriveEvent> detail) {
        this.detail = detail;
    }

    public void setDistance(Double distance) {
        this.distance = distance;
    }

    public void setDriveDate(Date driveDate) {
        this.driveDate = driveDate;
    }

    public void setEndAddress(String endAddress) {
        this.endAddress = endAddress;
    }

    public void setEndLatitude(String endLatitude) {
        this.endLatitude = endLatitude;
    }

    public void setEndLongitude(String endLongitude) {
        this.endLongitude = endLongitude;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public void setHitCount(Integer hitCount) {
        this.hitCount = hitCount;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public void setStartAddress(String startAddress) {
        this.startAddress = startAddress;
    }

    public void setStartLatitude(String startLatitude) {
        this.startLatitude = startLatitude;
    }

    public void setStartLongitude(String startLongitude) {
        this.startLongitude = startLongitude;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }
}
