/*
 * Robolectric tests for the QR Scanner and for the GPS and online-switch checks around it. Scans
 * skip the camera: handleResult is fed QR results whose text is JSON with order_id, tpc and pc.
 * Tests then await the server's reply in the Database, the server's records or toasts. Where
 * nothing should happen, a sleep followed by one looper pass lets any late reply arrive before the
 * absence is asserted.
 */
package com.sollalor.androidapps.themes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.view.ViewGroup;
import android.widget.Switch;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScannerTest extends ServerTest {

    /**
     * Toggles Robolectric's GPS provider flag, which the GPS checks in Home and Scanner read.
     */
    private void gps(boolean on) {
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    /**
     * Logs in and turns GPS on before building Scanner, so a test starts past both checks.
     */
    private Scanner openScanner() {
        logIn();
        gps(true);
        return Robolectric.buildActivity(Scanner.class).setup().get();
    }

    private static void scan(Scanner scanner, String text) {
        // Only the text and format are set; the raw bytes and result points are null.
        scanner.handleResult(new Result(text, null, null, BarcodeFormat.QR_CODE));
    }

    /**
     * The server keeps each order's fields as strings, so statuses compare as "0", "1" and "3".
     */
    private String status(String orderId) {
        return server.orders.get(orderId).get("status");
    }

    @Test
    public void menuOpensTheScannerOnlyWithGpsOn() {
        // With GPS off, Home asks for GPS settings when it opens, and the scanner menu item does
        // the same instead of starting Scanner.
        gps(false);
        Home home = openHome(null);
        assertEquals("GPS Settings", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // Clears the first alert so the next check proves the menu item raised its own.
        ShadowAlertDialog.reset();
        shadowOf((Activity) home).clickMenuItem(R.id.qr_scanner);
        assertEquals("GPS Settings", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertNull(shadowOf((Activity) home).getNextStartedActivity());

        gps(true);
        shadowOf((Activity) home).clickMenuItem(R.id.qr_scanner);
        assertEquals(Scanner.class.getName(), shadowOf((Activity) home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void onlineSwitchIsKeptAcrossRestarts() {
        Home home = openHome(null);
        // The switch is looked up from the window's decor view, which covers views outside the
        // content area.
        Switch online = home.getWindow().getDecorView().findViewById(R.id.switcher);
        online.setChecked(true);
        // Checking the switch writes "on" under SWITCH, which a freshly built Home reads back.
        assertEquals("on", settings.getString("SWITCH"));
        Home again = Robolectric.buildActivity(Home.class).setup().get();
        Switch restored = again.getWindow().getDecorView().findViewById(R.id.switcher);
        assertTrue(restored.isChecked());
    }

    @Test
    public void scannerShowsTheCameraView() {
        Scanner scanner = openScanner();
        // The scanner view is the first child of the content frame.
        assertSame(scanner.mScanner, ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0));
    }

    @Test
    public void newOrderScansAcceptThenPickWhenEveryPackageIsScanned() throws Exception {
        storeOrder("1042", 0);
        Scanner scanner = openScanner();
        // A pc below tpc accepts the new order, giving status 1 and the "Scanned" toast. A later
        // scan with pc equal to tpc picks it up, giving status 3.
        scan(scanner, "{\"order_id\":1042,\"tpc\":2,\"pc\":1}");
        waitFor(() -> "Scanned".equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> new Database(app).getOrderByOrderId(1042).getStatus() == 1);
        assertEquals("1", status("1042"));

        scan(scanner, "{\"order_id\":1042,\"tpc\":2,\"pc\":2}");
        waitFor(() -> new Database(app).getOrderByOrderId(1042).getStatus() == 3);
        assertEquals("3", status("1042"));
        assertEquals("Order# 1042 picked up", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void onBoardOrderScanOpensTheSigningPageUnlessOnline() throws Exception {
        storeOrder("1042", 3);
        Scanner scanner = openScanner();
        // With SWITCH on, a scan of an on-board order sends nothing to the server.
        settings.putString("SWITCH", "on");
        scan(scanner, "{\"order_id\":1042,\"tpc\":1,\"pc\":1}");
        // The sleep lets any reply arrive, and waitFor(() -> true) then idles the looper once, so
        // the empty record proves nothing was sent.
        Thread.sleep(300);
        waitFor(() -> true);
        assertTrue(server.scans.isEmpty());

        // With SWITCH off, the same scan starts SignOrder with the query string the list's
        // delivered button also builds.
        settings.putString("SWITCH", "off");
        scan(scanner, "{\"order_id\":1042,\"tpc\":1,\"pc\":1}");
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent sign = shadowOf(app).getNextStartedActivity();
        assertEquals(SignOrder.class.getName(), sign.getComponent().getClassName());
        assertEquals("oid=1042&did=7&lat=0.0&lng=0.0", sign.getStringExtra("queryString"));
    }

    @Test
    public void textThatIsNotAnOrderOrAnUnknownOrderIsIgnored() throws Exception {
        Scanner scanner = openScanner();
        // Text that is not JSON, and an order that is not stored locally, both stop before any
        // request, so the server's 1043 keeps status "0".
        scan(scanner, "hello");
        scan(scanner, "{\"order_id\":1043,\"tpc\":1,\"pc\":1}");
        Thread.sleep(300);
        waitFor(() -> true);
        assertTrue(server.scans.isEmpty());
        assertEquals("0", status("1043"));
    }

    @Test
    public void deniedCameraClosesTheScanner() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        Scanner scanner = openScanner();
        ShadowActivity.PermissionsRequest request = shadowOf(scanner).getLastRequestedPermission();
        // The result denies the first permission, the camera, and grants the other two, which must
        // close Scanner with a toast.
        scanner.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(scanner.isFinishing());
        assertEquals("Camera Permission needed for using QR Code Scanner", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void eachReplyActsOnTheOrderItWasScannedFor() throws Exception {
        storeOrder("1042", 1);
        storeOrder("1043", 1);
        Scanner scanner = openScanner();
        // Both scans are sent before either reply arrives. 1042, scanned 1 of 1, must reach status
        // 3, while 1043, scanned 1 of 2, stays accepted, so each reply must update the order it
        // was sent for.
        scan(scanner, "{\"order_id\":1042,\"tpc\":1,\"pc\":1}");
        scan(scanner, "{\"order_id\":1043,\"tpc\":2,\"pc\":1}");
        waitFor(() -> new Database(app).getOrderByOrderId(1042).getStatus() == 3);
        assertEquals("3", status("1042"));
        assertEquals("1", status("1043"));
    }
}
