/*
 * Holds a place as plain properties with paired getters and setters and no logic. Every field is a
 * String or a boxed Double, so anything never set reads as null. Unlike the other net models, it
 * is not Serializable.
 */
package cn.melletor.guard.model.net;

/**
 * A place with an address, coordinates, a label and a code.
 */
public class LocationInfo {
    private String address;

    /**
     * Stored as a Double, while PathDetail keeps its coordinates as Strings.
     */
    private Double latitude;

    private Double longitude;

    private String label;

    private String code;

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getAddress() {
        return address;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public String getLabel() {
        return label;
    }

    public String getCode() {
        return code;
    }
}
