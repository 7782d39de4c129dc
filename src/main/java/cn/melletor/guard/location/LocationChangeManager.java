/*
 * create builds the single instance, and getInstance reaches it. startLocating and stopLocating
 * add and remove it as a GPS listener, and each fix replaces the stored position.
 */
package cn.melletor.guard.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.amap.api.maps.model.LatLng;

/**
 * Follows the GPS position while a device is connected and keeps the last fix.
 */
public class LocationChangeManager implements LocationListener {

    private static LocationChangeManager instance;

    private LocationManager locationManager;

    private LatLng lastLatLng;

    private LocationChangeManager(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Each call builds a new instance; until the first call, getInstance returns null and
     * isCreated returns false.
     */
    public static void create(Context context) {
        instance = new LocationChangeManager(context);
    }

    public static boolean isCreated() {
        return instance != null;
    }

    public static LocationChangeManager getInstance() {
        return instance;
    }

    /**
     * Lint is silenced, so the caller must already hold location permission, or the request throws
     * SecurityException. Fixes are asked for about every 1000 ms with no minimum distance and
     * arrive on the main thread.
     */
    @SuppressLint("MissingPermission")
    public void startLocating() {
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this, Looper.getMainLooper());
    }

    public void stopLocating() {
        locationManager.removeUpdates(this);
    }

    /**
     * Null until the first fix arrives after startLocating.
     */
    public LatLng getLastLatLng() {
        return lastLatLng;
    }

    @Override
    public void onLocationChanged(Location location) {
        lastLatLng = new LatLng(location.getLatitude(), location.getLongitude());
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
