/*
 * Makes one location report each time the service is started. It reads the stored driver and the
 * GPSTracker position, posts them through BaseActivity.sendToServer, and stops itself when either
 * the reply or an error arrives.
 */
package com.sollalor.androidapps.themes;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

/**
 * Started by a "getLocation" push: sends the driver's current position to the server once, then
 * stops.
 */
public class TrackingService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        GPSTracker gpsTracker = new GPSTracker(this);
        Map<String, String> params = new HashMap<>();
        params.put("driver_id", new AppSettings(this).getString("driverUID"));
        params.put("latitude", String.valueOf(gpsTracker.getLatitude()));
        params.put("longitude", String.valueOf(gpsTracker.getLongitude()));
        // Both listeners call stopSelf, so the service ends whatever the outcome of the request.
        BaseActivity.sendToServer(this, "driver_location.php", params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                stopSelf();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                stopSelf();
            }
        });
        // With START_NOT_STICKY, the system does not restart the service if the process is killed
        // before the reply arrives.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only ever started.
        return null;
    }
}
