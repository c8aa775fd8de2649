package com.sollalor.androidapps.themes;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import courier.CourierServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

/**
 * Starts the courier server stand-in with its sample data and points the app at it, with the
 * permissions that Main asks for granted.
 */
public abstract class ServerTest {

    protected CourierServer server;
    protected Application app;
    protected AppSettings settings;

    @Before
    public void startServer() throws Exception {
        server = new CourierServer(0, Paths.get("stubs/server/courier-data.txt"));
        app = RuntimeEnvironment.getApplication();
        settings = new AppSettings(app);
        settings.putString("serverUrl", "http://127.0.0.1:" + server.port() + "/app/");
        ReflectionHelpers.setStaticField(VolleySingleton.class, "instance", null);
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS, Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The session that Main stores after a good login of driver 7. */
    protected void logIn() {
        settings.putBoolean("appActivated", true);
        settings.putString("driverUID", "7");
        settings.putString("driverUserName", "jane");
        settings.putString("driverName", "Jane Driver");
    }

    /** Runs the main looper, where Volley delivers the server's answers, until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }
}
