package com.sollalor.androidapps.themes;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import android.app.Activity;
import android.compat.Compatibility;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import courier.CourierServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Paths;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Starts the courier server stand-in with its sample data and points the app at it, with the
 * permissions that Main asks for granted.
 */
public abstract class ServerTest {

    private static final long TEXT_TOASTS_IN_THE_SYSTEM = 147798919L;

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
        // Robolectric enables every platform change; the app targets SDK 28, where text toasts
        // still have a view (the delay dialog colours it).
        Compatibility.setBehaviorChangeDelegate(new Compatibility.BehaviorChangeDelegate() {
            @Override
            public boolean isChangeEnabled(long changeId) {
                return changeId != TEXT_TOASTS_IN_THE_SYSTEM;
            }
        });
    }

    @After
    public void stopServer() {
        server.stop();
        Compatibility.clearBehaviorChangeDelegate();
    }

    /** The session that Main stores after a good login of driver 7. */
    protected void logIn() {
        settings.putBoolean("appActivated", true);
        settings.putString("driverUID", "7");
        settings.putString("driverUserName", "jane");
        settings.putString("driverName", "Jane Driver");
    }

    /** Stores the server's order locally for driver 7 with the given status, on both sides. */
    protected void storeOrder(String orderId, int status) {
        Map<String, String> o = server.orders.get(orderId);
        o.put("status", status + "");
        new Database(app).addOrder(new Order(Integer.parseInt(orderId), o.get("shipper_name"), o.get("shipper_address"),
                o.get("receiver_name"), o.get("receiver_address"), o.get("pickup_date"), o.get("pickup_time"),
                o.get("service"), o.get("date_time"), 0, status, 0, 7, 0));
    }

    protected Home openHome(Intent intent) {
        logIn();
        return Robolectric.buildActivity(Home.class, intent).setup().get();
    }

    /** Selects a tab of Home and returns its activity. */
    protected static Activity tab(Home home, String tag) {
        home.getTabHost().setCurrentTabByTag(tag);
        return home.getLocalActivityManager().getActivity(tag);
    }

    protected static String tabTitle(Home home, int index) {
        View tab = home.getTabHost().getTabWidget().getChildTabViewAt(index);
        return ((TextView) tab.findViewById(android.R.id.title)).getText().toString();
    }

    protected static void clickRow(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
    }

    /** Presses a dialog's button; the dialog hands the press on through the main looper. */
    protected static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the latest dialog that holds the given view. */
    protected static AlertDialog waitForDialog(int viewId) throws InterruptedException {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(viewId) != null);
        return ShadowAlertDialog.getLatestAlertDialog();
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
