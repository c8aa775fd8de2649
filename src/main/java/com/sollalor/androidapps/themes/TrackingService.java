package com.sollalor.androidapps.themes;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * Started by a "getLocation" push: sends the driver's current position to the server once, then
 * stops.
 */
public class TrackingService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String driverUID = new AppSettings(this).getString("driverUID");
        GPSTracker gpsTracker = new GPSTracker(this);
        final String latitude = String.valueOf(gpsTracker.getLatitude());
        final String longitude = String.valueOf(gpsTracker.getLongitude());

        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://dev.courier-app.example/app/driver_location.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                stopSelf();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                stopSelf();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("driver_id", driverUID);
                params.put("latitude", latitude);
                params.put("longitude", longitude);
                return params;
            }
        };
        VolleySingleton.getInstance(this).addToRequestQueue(stringRequest);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
