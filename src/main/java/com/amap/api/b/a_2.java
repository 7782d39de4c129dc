/*
 * Callbacks keyed by an id: processing progress with points, completion with points and two
 * integers, or a failure message.
 */
package com.amap.api.b;

import com.amap.api.maps.model.LatLng;

import java.util.List;

public interface a_2 {
    void onFinished(int id, List<LatLng> points, int first, int second);

    void onRequestFailed(int id, String message);

    void onTraceProcessing(int id, int value, List<LatLng> points);
}
