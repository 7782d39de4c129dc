/*
 * Collects map points in order and derives the path length from them by summing the straight-line
 * gaps between consecutive points, reported in kilometres to one decimal place.
 */
package cn.melletor.guard.model.track;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class Track {

    private String duration;

    private float distance;

    private List<LatLng> points = new ArrayList<>();

    public List<LatLng> getPoints() {
        // Returns the live list, so points added through it also count in calculateDistance.
        return points;
    }

    public void addPoint(LatLng point) {
        points.add(point);
    }

    // 单位 km
    public float calculateDistance() {
        // Reset here because the loop adds onto the field, and repeated calls, including each
        // toString, would otherwise keep growing it. The sum is in metres from
        // calculateLineDistance over each neighbouring pair; fewer than two points leave it at 0.
        distance = 0;
        if (null != points && points.size() > 0) {
            for (int i = 0; i < points.size() - 1; i++) {
                double gap = AMapUtils.calculateLineDistance(points.get(i), points.get(i + 1));
                distance += gap;
            }
        }

        // Converts metres to kilometres, rounded half-down to one decimal. Gaps of 1234 and 567
        // give 1801 m, so 1.8; a total of exactly 1250 m gives 1.2 rather than 1.3.
        return new BigDecimal(distance)
                .divide(new BigDecimal(1000), 1, BigDecimal.ROUND_HALF_DOWN)
                .floatValue();
    }

    public String getDuration() {
        return duration;
    }


    @Override
    public String toString() {
        String detail = "";

        detail += "recordSize:" + getPoints().size() + ", ";
        detail += "distance:" + calculateDistance() + "m, ";
        detail += "duration:" + getDuration() + "s";

        return detail;
    }

}
