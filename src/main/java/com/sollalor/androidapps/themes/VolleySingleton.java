package com.sollalor.androidapps.themes;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

/**
 * One request queue for the whole app. When the serverUrl setting is stored (for example
 * "http://127.0.0.1:8080/app/"), every request to ".../app/<page>" goes to that address instead;
 * unset, the URLs stand as written.
 */
public class VolleySingleton {

    private static VolleySingleton instance;
    private final RequestQueue requestQueue;

    private VolleySingleton(final Context context) {
        requestQueue = Volley.newRequestQueue(context, new HurlStack(new HurlStack.UrlRewriter() {
            @Override
            public String rewriteUrl(String originalUrl) {
                String serverUrl = new AppSettings(context).getString("serverUrl");
                int page = originalUrl.indexOf("/app/");
                if (serverUrl.equals("") || page < 0) {
                    return originalUrl;
                }
                return serverUrl + originalUrl.substring(page + "/app/".length());
            }
        }));
    }

    public static synchronized VolleySingleton getInstance(Context context) {
        if (instance == null) {
            instance = new VolleySingleton(context.getApplicationContext());
        }
        return instance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        requestQueue.add(request);
    }
}
