package com.amap.api.b;

import com.amap.api.maps.model.LatLng;
import com.amap.api.trace.TraceLocation;

import java.util.List;

/**
 * Delivers a result with locations, points and a message.
 */
public interface c {
    void a(List<TraceLocation> locations, List<LatLng> points, String message);
}
