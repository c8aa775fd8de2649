/*
 * Robolectric tests that drive the courier app's order flow against the local server that
 * ServerTest starts. The flow covers FCM and GCM pushes, Home's order tabs, the details, delay and
 * delete dialogs, the pick-up and signing web pages, and row reordering. Each test seeds state
 * with logIn or storeOrder and then acts through views, dialog buttons or service intents. It then
 * calls waitFor, which idles the main looper until the server's reply shows up in the local
 * Database, the server's records, toasts or tab titles. Order ids 1042 and 1043 come from the
 * server's sample data, and driver 7 comes from logIn.
 */
package com.sollalor.androidapps.themes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gcm.GCMBaseIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OrdersTest extends ServerTest {

    /**
     * Builds a new Database over the test application on each call instead of holding one across a
     * test.
     */
    private Database db() {
        return new Database(app);
    }

    /**
     * Delivers a push the way the FCM service receives it. detailedMessage is built as "Order
     * <id>: <message>", for example "Order 1042: New order", which is the text the first test
     * expects back in the NotificationDialog.
     */
    private void push(String orderId, String updatedMessage) {
        Intent intent = new Intent(app, FCMIntentService.class)
                .putExtra("orderID", orderId).putExtra("updatedMessage", updatedMessage)
                .putExtra("detailedMessage", "Order " + orderId + ": " + updatedMessage);
        // startCommand runs the service's start handling at once with flags 0 and start id 1. Any
        // request it sends is answered later, which is why callers follow it with waitFor.
        Robolectric.buildService(FCMIntentService.class, intent).create().startCommand(0, 1);
    }

    /**
     * Removes and returns the next intent this activity started, so a second call gives the one
     * after it, or null.
     */
    private static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void pushedOrderIsDownloadedNotifiedAndCounted() throws Exception {
        logIn();
        push("1042", "New order");
        // The order arrives through a Volley request, so it only appears once waitFor has idled
        // the main looper enough times.
        waitFor(() -> db().getOrderByOrderId(1042) != null);
        assertEquals("Acme Books", db().getAllOrders(7, 0).get(0).getShipper_name());
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().size());
        // The dialog is started from the service's context, so it is read from the application's
        // shadow rather than from an activity's.
        Intent dialog = shadowOf(app).getNextStartedActivity();
        assertEquals(NotificationDialog.class.getName(), dialog.getComponent().getClassName());
        assertEquals("Order 1042: New order", dialog.getStringExtra("message"));
        // openHome builds a fresh Home, whose first tab title carries the count of new orders, one
        // here.
        assertEquals("New (1)", tabTitle(openHome(null), 0));

        // A second push for the same id with "Order revoked" takes the order out of the local
        // database within the push itself, so no waitFor precedes the check.
        push("1042", "Order revoked");
        assertNull(db().getOrderByOrderId(1042));
    }

    @Test
    public void gcmRegistersAndHandlesPushedOrders() throws Exception {
        // The GCM library's registration action delivers "gcm-42" to the service, which must end
        // up both in settings and in BaseActivity's static field.
        Intent registration = new Intent(GCMBaseIntentService.ACTION_REGISTRATION).putExtra("registration_id", "gcm-42");
        Robolectric.buildService(GCMIntentService.class, registration).create().startCommand(0, 1);
        assertEquals("gcm-42", settings.getString("gcmRegId"));
        assertEquals("gcm-42", BaseActivity.tmpRegId);

        logIn();
        // The GCM message carries the same extras as the FCM push plus isChatMessage set to no. It
        // must end in the same download and notification dialog.
        Intent message = new Intent(GCMBaseIntentService.ACTION_MESSAGE).putExtra("orderID", "1043")
                .putExtra("updatedMessage", "New order").putExtra("detailedMessage", "Order 1043").putExtra("isChatMessage", "no");
        Robolectric.buildService(GCMIntentService.class, message).create().startCommand(0, 1);
        waitFor(() -> db().getOrderByOrderId(1043) != null);
        assertEquals(NotificationDialog.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void locationPushSendsTheDriversPosition() throws Exception {
        logIn();
        // A push whose only extra is getLocation set to yes makes the FCM service start
        // TrackingService instead of handling an order.
        Robolectric.buildService(FCMIntentService.class, new Intent().putExtra("getLocation", "yes")).create().startCommand(0, 1);
        Intent tracking = shadowOf(app).getNextStartedService();
        assertEquals(TrackingService.class.getName(), tracking.getComponent().getClassName());
        // Robolectric only records started services, so the recorded intent is used to build and
        // start TrackingService by hand.
        Robolectric.buildService(TrackingService.class, tracking).create().startCommand(0, 1);
        waitFor(() -> !server.locations.isEmpty());
        // The server records "<driver> <lat>,<lng>": 7 is logIn's driver and the position sent
        // here is 0.0,0.0.
        assertEquals("7 0.0,0.0", server.locations.get(0));
    }

    @Test
    public void newOrderIsAcceptedFromItsDetails() throws Exception {
        // storeOrder gives 1042 status 0 on both the server and the local Database, so it is
        // listed in the "new" tab.
        storeOrder("1042", 0);
        Home home = openHome(null);
        // tab selects the tag first, which makes RealShadows start that tab's activity inside
        // Home, and only then fetches it.
        ListView list = tab(home, "new").findViewById(R.id.orders_list);
        clickRow(list, 0);
        // The details come from a server round trip, so the dialog is awaited until it holds the
        // details view.
        AlertDialog details = waitForDialog(R.id.tvOrderDetails);
        assertTrue(((TextView) details.findViewById(R.id.tvOrderDetails)).getText().toString().startsWith("Order# 1042\nShipper: Acme Books"));
        // The positive button on a new order accepts it. The status becomes 1 on both sides, the
        // row leaves the list, and the New and Accepted counts move by one.
        press(details, DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> list.getAdapter().getCount() == 0);
        assertEquals("1", server.orders.get("1042").get("status"));
        assertEquals(1, db().getOrderByOrderId(1042).getStatus());
        assertEquals("New (0)", tabTitle(home, 0));
        assertEquals("Accepted (1)", tabTitle(home, 1));
    }

    /**
     * Feeds the list's touch listener a down at (20,10) and a move to (260,12), a 240-pixel drag
     * across with a 2-pixel drift. It then clicks the row, so the click completes a swipe instead
     * of opening the details.
     */
    private static void swipe(ListView list, int position) {
        View.OnTouchListener detector = shadowOf(list).getOnTouchListener();
        long now = SystemClock.uptimeMillis();
        detector.onTouch(list, MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 10, 0));
        detector.onTouch(list, MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 260, 12, 0));
        clickRow(list, position);
    }

    @Test
    public void swipesAcceptNewOrdersAndPickAcceptedOnes() throws Exception {
        storeOrder("1042", 0);
        storeOrder("1043", 1);
        Home home = openHome(null);
        ListView newList = tab(home, "new").findViewById(R.id.orders_list);
        // A swipe on a new order accepts it directly, so unlike a tap no alert dialog is ever
        // shown.
        swipe(newList, 0);
        waitFor(() -> db().getOrderByOrderId(1042).getStatus() == 1);
        assertEquals("1", server.orders.get("1042").get("status"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The accepted list now holds 1043, stored as status 1, and 1042, just accepted. Swiping
        // the row at position 1 must move 1043 to status 3, which is counted under On Board.
        ListView acceptedList = tab(home, "accepted").findViewById(R.id.orders_list);
        assertEquals(2, acceptedList.getAdapter().getCount());
        swipe(acceptedList, 1);
        waitFor(() -> db().getOrderByOrderId(1043).getStatus() == 3);
        assertEquals("3", server.orders.get("1043").get("status"));
        assertEquals("On Board (1)", tabTitle(home, 2));
    }

    @Test
    public void failedDetailsCloseTheLoadingDialogAndSaySo() throws Exception {
        storeOrder("1042", 0);
        storeOrder("1043", 3);
        Home home = openHome(null);
        // Home has already loaded its lists, so stopping the server here makes only the detail
        // requests fail.
        server.stop();
        for (String tag : new String[] {"new", "onboard"}) {
            // Clears the recorded alert so the title check sees only the dialog raised in this
            // pass.
            ShadowAlertDialog.reset();
            clickRow(tab(home, tag).findViewById(R.id.orders_list), 0);
            // Right after the click, the newest dialog is the loading one. A failed request must
            // dismiss it and raise the "Connection Error!" alert, in both the new and the on-board
            // tabs.
            Dialog loading = ShadowDialog.getLatestDialog();
            waitFor(() -> !loading.isShowing());
            assertEquals("Connection Error!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        }
    }

    @Test
    public void longPressDeletesAnOrder() throws Exception {
        storeOrder("1042", 0);
        Home home = openHome(null);
        ListView list = tab(home, "new").findViewById(R.id.orders_list);
        // The long-click listener is called directly with a null row view. The delete confirmed
        // below takes effect within the button press, since no waitFor follows it.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, list.getAdapter().getItemId(0));
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertNull(db().getOrderByOrderId(1042));
        assertEquals(0, list.getAdapter().getCount());
        assertEquals("New (0)", tabTitle(home, 0));
    }

    @Test
    public void pickedUpOpensThePickUpPageWhoseResultReturnsThroughHome() throws Exception {
        storeOrder("1042", 1);
        Home home = openHome(null);
        Activity accepted = tab(home, "accepted");
        clickRow(accepted.findViewById(R.id.orders_list), 0);
        press(waitForDialog(R.id.tvOrderDetails), DialogInterface.BUTTON_POSITIVE);
        Intent pick = nextStarted(accepted);
        // The pick-up page gets the order id and driver id as its query string.
        assertEquals("oid=1042&did=7", pick.getStringExtra("queryString"));

        PickOrder page = Robolectric.buildActivity(PickOrder.class, pick).setup().get();
        WebView webView = page.findViewById(R.id.webView1);
        // ShadowWebView does not run the page, so the test calls the bridge registered as
        // "Android" directly, as the page's script would.
        assertEquals("https://dev.courier.example/app/pick_order.php?oid=1042&did=7", shadowOf(webView).getLastLoadedUrl());
        ((PickOrder.JavaScriptInterface) shadowOf(webView).getJavascriptInterface("Android")).updatePickedOrderStatus(1042, 7, "Order picked up", "picked");

        // The bridge's result comes back as an intent that starts Home. Building Home from it sets
        // status 3, shows the message as a toast and selects tab index 1.
        Home back = Robolectric.buildActivity(Home.class, nextStarted(page)).setup().get();
        assertEquals(3, db().getOrderByOrderId(1042).getStatus());
        assertEquals(1, back.getTabHost().getCurrentTab());
        assertEquals("Order picked up", ShadowToast.getTextOfLatestToast());
        assertEquals("On Board (1)", tabTitle(back, 2));
    }

    @Test
    public void pickUpPageClosedWhileLoadingLeavesNoDialog() {
        logIn();
        // Setup shows a loading dialog while the page loads; destroying the activity before the
        // load ends must dismiss it.
        ActivityController<PickOrder> page = Robolectric.buildActivity(PickOrder.class, new Intent().putExtra("queryString", "oid=1042&did=7")).setup();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        page.pause().stop().destroy();
        assertFalse(loading.isShowing());
    }

    @Test
    public void delayNeedsAReasonAndIsSent() throws Exception {
        storeOrder("1042", 1);
        Home home = openHome(null);
        clickRow(tab(home, "accepted").findViewById(R.id.orders_list), 0);
        // The neutral button of an accepted order's details opens the delay dialog, headed with
        // the order number.
        press(waitForDialog(R.id.tvOrderDetails), DialogInterface.BUTTON_NEUTRAL);
        AlertDialog delayed = waitForDialog(R.id.editReason);
        assertEquals("Order# 1042", ((TextView) delayed.findViewById(R.id.tvHeading)).getText().toString());
        Button send = delayed.findViewById(R.id.btnDelayed);
        ((EditText) delayed.findViewById(R.id.editReason)).setText("x");
        send.performClick();
        assertEquals("Please enter a reason", ShadowToast.getTextOfLatestToast());
        assertTrue(delayed.isShowing());

        ((EditText) delayed.findViewById(R.id.editReason)).setText("Traffic jam");
        send.performClick();
        waitFor(() -> !server.delays.isEmpty());
        // The server records "<order> <driver> <reason>", so this line carries order 1042, driver
        // 7 and the typed reason.
        assertEquals("1042 7 Traffic jam", server.delays.get(0));
        waitFor(() -> "Delay reported".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void deliveredOpensTheSigningPageWhoseResultReturnsThroughHome() throws Exception {
        storeOrder("1042", 3);
        Home home = openHome(null);
        Activity onBoard = tab(home, "onboard");
        ListView list = onBoard.findViewById(R.id.orders_list);
        View row = list.getAdapter().getView(0, null, list);
        // The row body shows the receiver's name and address joined by a comma.
        assertEquals("Bob Smith, 9 Elm Rd", ((TextView) row.findViewById(R.id.list_order_body)).getText().toString());
        clickRow(list, 0);
        press(waitForDialog(R.id.tvOrderDetails), DialogInterface.BUTTON_POSITIVE);
        Intent sign = nextStarted(onBoard);
        // The signing page also gets a position, 0.0 and 0.0 here, after the order and driver ids.
        assertEquals("oid=1042&did=7&lat=0.0&lng=0.0", sign.getStringExtra("queryString"));

        SignOrder page = Robolectric.buildActivity(SignOrder.class, sign).setup().get();
        WebView webView = page.findViewById(R.id.webView1);
        assertEquals("https://dev.delivery-service.example/app/deliver_order.php?oid=1042&did=7&lat=0.0&lng=0.0", shadowOf(webView).getLastLoadedUrl());
        SignOrder.JavaScriptInterface bridge = (SignOrder.JavaScriptInterface) shadowOf(webView).getJavascriptInterface("Android");

        // The one-argument bridge call reports a failure. Home opens on tab index 2, the On Board
        // tab, with the message as a toast.
        bridge.updateDeliveredOrderStatus("Signature missing");
        Home failed = Robolectric.buildActivity(Home.class, nextStarted(page)).setup().get();
        assertEquals("Signature missing", ShadowToast.getTextOfLatestToast());
        assertEquals(2, failed.getTabHost().getCurrentTab());

        // The four-argument call reports success. The Home it starts removes the order from the
        // local database, and this second start is the one that nextStarted returns now.
        bridge.updateDeliveredOrderStatus(1042, 7, "Order delivered", "delivered");
        Robolectric.buildActivity(Home.class, nextStarted(page)).setup();
        assertNull(db().getOrderByOrderId(1042));
        assertEquals("Order delivered", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void upAndDownButtonsReorderRows() throws Exception {
        storeOrder("1042", 0);
        storeOrder("1043", 0);
        Home home = openHome(null);
        ListView list = tab(home, "new").findViewById(R.id.orders_list);
        // Up on the first row and Down on the last row each only toast, leaving the order
        // unchanged.
        list.getAdapter().getView(0, null, list).findViewById(R.id.sort_up).performClick();
        assertEquals("Cannot move up, already at top position.", ShadowToast.getTextOfLatestToast());
        list.getAdapter().getView(1, null, list).findViewById(R.id.sort_down).performClick();
        assertEquals("Cannot move cown, already at bottom position.", ShadowToast.getTextOfLatestToast());

        // Down on the first row swaps 1042 and 1043. The new position is stored, so both the
        // database list and a freshly built Home show 1043 first.
        list.getAdapter().getView(0, null, list).findViewById(R.id.sort_down).performClick();
        assertEquals(1043, ((Order) list.getAdapter().getItem(0)).getOrder_id());
        assertEquals(1043, db().getAllOrders(7, 0).get(0).getOrder_id());
        ListView reloaded = tab(openHome(null), "new").findViewById(R.id.orders_list);
        assertEquals(1043, ((Order) reloaded.getAdapter().getItem(0)).getOrder_id());
    }
}
