package com.amap.api.b;

import com.amap.api.maps.model.LatLng;

import java.util.List;

/**
 * Delivers a result with segments, points and a message.
 */
public interface c {
    void a(List<b> segments, List<LatLng> points, String message);
}
