/*
 * Supplies the latitude and longitude that the order and tracking calls send to the server. The
 * permission is checked once, in the constructor; without it, the LocationManager stays null and
 * every read returns 0. Each getter looks up the last known location again, trying GPS before the
 * network provider, so one latitude and longitude pair may come from two different fixes.
 */
package com.sollalor.androidapps.themes;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

/**
 * Reads the device's last known position, from GPS or else the network. Without a fix or without
 * the location permission both coordinates are 0.
 */
public class GPSTracker {

    private final LocationManager locationManager;

    public GPSTracker(Context context) {
        // This is the only permission check, so a permission granted later takes effect only for a
        // new GPSTracker.
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        } else {
            locationManager = null;
        }
    }

    private Location getLocation() {
        if (locationManager == null) {
            return null;
        }
        // Only the last known fix is read; no updates are requested, so the position can be old or
        // missing.
        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null) {
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        return location;
    }

    public double getLatitude() {
        Location location = getLocation();
        // 0 also stands for "no position", so callers that send it as text pass "0.0".
        return location == null ? 0 : location.getLatitude();
    }

    public double getLongitude() {
        Location location = getLocation();
        return location == null ? 0 : location.getLongitude();
    }
}
