/*
 * Gives the app's screens and services their shared helpers: network and GPS checks, alert
 * dialogs, ending the session, tab counters, formatting Unix-second time stamps, and the calls
 * that report order changes to the server. Each server request goes through sendToServer, which
 * posts form fields on the app-wide Volley queue, so replies reach their listeners on the main
 * thread. The order-status calls first check the connection and build their fields with
 * orderParams. On a "success" reply they update the local Database, remove the row from the list
 * on screen and recount the tabs. The scanner calls change only the Database and report to the
 * Scanner or to a ResponseListener.
 */
package com.sollalor.androidapps.themes;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What the app's screens and push services share: connection and GPS checks, dialogs, the
 * session, tab counters, time stamps (Unix seconds as text) and the order calls to the server.
 */
public class BaseActivity extends Activity {

    /**
     * The base address; each page name is appended to it. VolleySingleton may replace everything
     * up to and including "/app/" with the stored serverUrl setting.
     */
    private static final String SERVER_URL = "https://dev.courier-app.example/app/";

    /**
     * The messaging token of this device; login is refused while it is empty.
     */
    public static String tmpRegId = "";

    /**
     * Returns true only when an active network exists and reports that it is connected. When there
     * is no network at all, the network info is null, and this returns false instead of throwing.
     */
    public boolean isOnline() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * The view only supplies the window token, which decides which window's keyboard is hidden.
     */
    public void hideKeyboard(Context context, View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * An alert with a single button. The button has no listener, so pressing it just closes the
     * dialog, and cancelable decides whether Back or a touch outside the dialog also closes it.
     */
    public void showMessage(String title, String message, String buttonText, boolean cancelable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(cancelable);
        builder.setPositiveButton(buttonText, null);
        builder.create().show();
    }

    /**
     * The order-status calls show this when they are offline, and every listener built by
     * connectionErrorListener shows it on a network error.
     */
    public void showConnectionError() {
        showMessage("Connection Error!", "Please make sure internet is available on your device.", "OK", true);
    }

    /**
     * Returns false when there is no location service, as well as when the GPS provider is
     * disabled.
     */
    public boolean checkGPSStatus() {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        return lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * The context is used only to build the dialog. Settings opens the system location settings
     * and leaves this screen open. Cancel finishes this activity, not the context passed in, and
     * then closes the dialog.
     */
    public void showGPSSettingsAlert(Context context) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setTitle("GPS Settings");
        alertDialog.setMessage("GPS is not enabled. Do you want to go to settings menu?");
        alertDialog.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });
        alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
                dialog.cancel();
            }
        });
        alertDialog.show();
    }

    /**
     * Ends the session; the messaging token and the online switch stay.
     */
    public static void clearSettings(AppSettings appSettings) {
        appSettings.putBoolean("appActivated", false);
        appSettings.putString("driverUID", "");
        appSettings.putString("driverUserName", "");
        appSettings.putString("driverName", "");
    }

    /**
     * Writes the local order counts of the New (status 0), Accepted (1) and On Board (3) tabs
     * into their titles, e.g. "New (2)".
     */
    public static void updateTabCounters(int driverUID, Context context, TabHost tabHost) {
        // Titles and statuses are parallel arrays, so tab i shows the number of orders with
        // statuses[i]; status 2 has no tab.
        String[] titles = {"New", "Accepted", "On Board"};
        int[] statuses = {0, 1, 3};
        Database db = new Database(context);
        // The loop stops at whichever is smaller, three or the widget's tab count, so a host with
        // fewer tabs is never indexed past its end.
        for (int i = 0; i < titles.length && i < tabHost.getTabWidget().getTabCount(); i++) {
            TextView title = (TextView) tabHost.getTabWidget().getChildTabViewAt(i).findViewById(android.R.id.title);
            // The counts come only from the local database, so a title changes only after a local
            // status update such as the one in updateOrderStatusOnServer.
            title.setText(titles[i] + " (" + db.getAllOrders(driverUID, statuses[i]).size() + ")");
        }
    }

    public static String timeStampToDate(String timeStamp) {
        return formatTimeStamp(timeStamp, "dd/MM/yyyy");
    }

    /**
     * Builds the pattern from the flags. With all three true it is "h:mm:ss a", so "100000000"
     * gives "9:46:40 AM" in UTC. With all three false it is "HH:mm".
     */
    public static String timeStampToTime(String timeStamp, boolean twelveHour, boolean withSeconds, boolean withAmPm) {
        return formatTimeStamp(timeStamp, (twelveHour ? "h:mm" : "HH:mm") + (withSeconds ? ":ss" : "") + (withAmPm ? " a" : ""));
    }

    /**
     * For example, "100000000" gives "Saturday, 3 March 1973" in UTC with an English locale.
     */
    public static String timeStampToDateDescriptive(String timeStamp) {
        return formatTimeStamp(timeStamp, "EEEE, d MMMM yyyy");
    }

    /**
     * The text is parsed as Unix seconds and multiplied by 1000 to get Date's milliseconds; text
     * that is not a number throws NumberFormatException. For example, "100000000" with
     * "dd/MM/yyyy" gives 03/03/1973 in UTC. The default time zone and locale apply, and each call
     * builds its own formatter.
     */
    private static String formatTimeStamp(String timeStamp, String pattern) {
        return new SimpleDateFormat(pattern).format(new Date(Long.parseLong(timeStamp) * 1000));
    }

    /**
     * Posts the form fields to a page of the server; the answer goes to onResponse on the main
     * thread.
     */
    static void sendToServer(Context context, String page, final Map<String, String> params, Response.Listener<String> onResponse, Response.ErrorListener onError) {
        // StringRequest sends what getParams returns as the form body of the POST. The caller's
        // map is returned as it is, so later changes to it before sending also reach the server.
        StringRequest request = new StringRequest(Request.Method.POST, SERVER_URL + page, onResponse, onError) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        };
        VolleySingleton.getInstance(context).addToRequestQueue(request);
    }

    /**
     * The form fields shared by the accept, pick and item-scan calls. The ids become decimal text,
     * and the coordinates are passed on as given.
     */
    private static Map<String, String> orderParams(int orderID, int driverUID, String latitude, String longitude) {
        Map<String, String> params = new HashMap<>();
        params.put("order_id", orderID + "");
        params.put("driver_id", driverUID + "");
        params.put("latitude", latitude);
        params.put("longitude", longitude);
        return params;
    }

    /**
     * Fetches one order from the server and stores it for the logged-in driver, replacing a local
     * copy of the same order.
     */
    public static void downloadSingleOrder(Context context, final String orderId) {
        // The listener runs after this method has returned, so it captures the application context
        // rather than the caller's.
        final Context appContext = context.getApplicationContext();
        // The stored driver is sent with the request and later also becomes the owner of the
        // stored Order, instead of a value taken from the reply.
        final String driverUID = new AppSettings(appContext).getString("driverUID");
        Map<String, String> params = new HashMap<>();
        params.put("order_id", orderId);
        params.put("driver_id", driverUID);
        sendToServer(appContext, "get_order.php", params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject o = new JSONObject(response);
                    // Builds the Order from the reply's fields in constructor order. A missing or
                    // mistyped field throws JSONException, which is caught, so nothing is stored.
                    Order order = new Order(o.getInt("order_id"), o.getString("shipper_name"), o.getString("shipper_address"),
                            o.getString("receiver_name"), o.getString("receiver_address"), o.getString("pickup_date"),
                            o.getString("pickup_time"), o.getString("service"), o.getString("date_time"), o.getInt("foreign_id"),
                            o.getInt("status"), o.getInt("foreign_status"), Integer.parseInt(driverUID), 0);
                    Database db = new Database(appContext);
                    // Deleting first means the add leaves a single row for this order_id, whether
                    // or not a local copy existed.
                    db.deleteOrder(order.getOrder_id());
                    db.addOrder(order);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, null);
    }

    /**
     * Stores a message from the office ("in") for the logged-in driver.
     */
    public static void addChatMessage(Context context, String message) {
        int driverUID = Integer.parseInt(new AppSettings(context).getString("driverUID"));
        // The time stamp is the current Unix time in seconds as text, the form the time-stamp
        // formatters parse.
        new Database(context).addChatMessage(new ChatMessage(driverUID, "in", message, (System.currentTimeMillis() / 1000) + ""));
    }

    public void updateAcceptedOrderStatusOnServer(OrderAdapter adapter, List<Order> orders, ListView ordersList, Activity activity, int index, Database db, int orderID, int driverUID, String latitude, String longitude, TabHost tabHost) {
        // Accepting means status 1, with a progress dialog that blocks the screen until the reply
        // arrives.
        updateOrderStatusOnServer("accept_order.php", 1, true, adapter, orders, ordersList, activity, index, db, orderID, driverUID, latitude, longitude, tabHost);
    }

    public void updateAcceptedOrderStatusOnServerNonBlocking(OrderAdapter adapter, List<Order> orders, ListView ordersList, Activity activity, int index, Database db, int orderID, int driverUID, String latitude, String longitude, TabHost tabHost) {
        // Sends the same accept request, but without the progress dialog.
        updateOrderStatusOnServer("accept_order.php", 1, false, adapter, orders, ordersList, activity, index, db, orderID, driverUID, latitude, longitude, tabHost);
    }

    public void updatePickedOrderStatusOnServerNonBlocking(OrderAdapter adapter, List<Order> orders, ListView ordersList, Activity activity, int index, Database db, int orderID, int driverUID, String latitude, String longitude, TabHost tabHost) {
        // Marks the order picked (status 3) with no dialog. Unlike
        // updatePickedOrderStatusOnServer, this posts to the server directly.
        updateOrderStatusOnServer("picked_order.php", 3, false, adapter, orders, ordersList, activity, index, db, orderID, driverUID, latitude, longitude, tabHost);
    }

    /**
     * Opens the pick-up page for the order; the page reports back to Home.
     */
    public void updatePickedOrderStatusOnServer(OrderAdapter adapter, List<Order> orders, ListView ordersList, Activity activity, int index, Database db, int orderID, int driverUID, TabHost tabHost) {
        Intent intent = new Intent(activity, PickOrder.class);
        // Only the order and the driver are passed, as a query string. No location is sent, and
        // nothing here changes the list or the database.
        intent.putExtra("queryString", "oid=" + orderID + "&did=" + driverUID);
        activity.startActivity(intent);
    }

    /**
     * On the server's "success" the order takes its new status locally and leaves the list, and
     * the tab counters are updated; any other answer is shown.
     */
    private void updateOrderStatusOnServer(String page, final int newStatus, boolean blocking, final OrderAdapter adapter, final List<Order> orders, final ListView ordersList, final Activity activity, final int index, final Database db, final int orderID, final int driverUID, String latitude, String longitude, final TabHost tabHost) {
        // When offline, nothing is sent and no progress dialog appears.
        if (!isOnline()) {
            showConnectionError();
            return;
        }
        // ProgressDialog.show both builds and shows the dialog. In the non-blocking case the
        // dialog is null, which both listeners check before dismissing it.
        final ProgressDialog progressDialog = blocking ? ProgressDialog.show(activity, "", "Updating order#" + orderID + "...") : null;
        sendToServer(activity, page, orderParams(orderID, driverUID, latitude, longitude), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (progressDialog != null) progressDialog.dismiss();
                // Only a body equal to "success", ignoring case, changes local state. For example,
                // "SUCCESS" counts, but "success\n" does not.
                if (response.equalsIgnoreCase("success")) {
                    // The database is updated before the tab counters, because updateTabCounters
                    // counts from the database and would otherwise miss this change.
                    db.updateOrderStatus(orderID, newStatus);
                    // index is the row's position in the list at the time the request was sent.
                    orders.remove(index);
                    ordersList.invalidateViews();
                    adapter.notifyDataSetChanged();
                    updateTabCounters(driverUID, activity, tabHost);
                } else {
                    // Any other body, such as an error text from the server, is shown as it is in
                    // a long toast.
                    Toast.makeText(activity, response, Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (progressDialog != null) progressDialog.dismiss();
                // A network or HTTP error leaves the order, the list and the counters unchanged.
                showConnectionError();
            }
        });
    }

    /**
     * Reports a delay and its reason. No local state changes; the only outcome is a toast, either
     * "Delay reported" or the server's own text.
     */
    public void updateDelayedStatusToServer(final Activity activity, int driverUID, int orderID, String reason) {
        Map<String, String> params = new HashMap<>();
        params.put("order_id", orderID + "");
        params.put("driver_id", driverUID + "");
        params.put("reason", reason);
        sendToServer(activity, "delayed_order.php", params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Toast.makeText(activity, response.equalsIgnoreCase("success") ? "Delay reported" : response, Toast.LENGTH_LONG).show();
            }
        }, connectionErrorListener());
    }

    /**
     * Builds a new listener for each call. On any network error it shows the connection-error
     * dialog on this activity.
     */
    private Response.ErrorListener connectionErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showConnectionError();
            }
        };
    }

    /**
     * The scanner's accept has no online check and no dialog. On "success" only the local status
     * changes, to 1, and any other reply is ignored; tpc and pc are not sent.
     */
    public void updateAcceptedOrderStatusOnServerByScanner(Scanner scanner, final Database db, final int orderID, int tpc, int pc, int driverUID, String latitude, String longitude) {
        sendToServer(scanner, "accept_order.php", orderParams(orderID, driverUID, latitude, longitude), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (response.equalsIgnoreCase("success")) {
                    db.updateOrderStatus(orderID, 1);
                }
            }
        }, connectionErrorListener());
    }

    /**
     * Marks the order picked (status 3) on the server and locally, then resumes the scanner.
     */
    public void updatePickedOrderStatusOnServerByScanner(final Scanner scanner, final Database db, final int orderID, int tpc, int pc, int driverUID, String latitude, String longitude) {
        sendToServer(scanner, "picked_order.php", orderParams(orderID, driverUID, latitude, longitude), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (response.equalsIgnoreCase("success")) {
                    db.updateOrderStatus(orderID, 3);
                    // For example, order 1042 produces the toast "Order# 1042 picked up"; a reply
                    // other than "success" is shown as it is.
                    response = "Order# " + orderID + " picked up";
                }
                Toast.makeText(scanner, response, Toast.LENGTH_LONG).show();
                // After each reply the camera preview resumes, so the scanner can read the next
                // code.
                scanner.mScanner.resumeCameraPreview(scanner);
            }
        }, connectionErrorListener());
    }

    /**
     * Reports package pc of tpc as scanned at pick-up; the server's answer ("complete" once every
     * package is scanned) goes to the listener.
     */
    public void pickOrderItem(ResponseListener listener, Database db, int orderID, int tpc, int pc, int driverUID, String latitude, String longitude) {
        scanOrderItem(true, listener, orderID, tpc, pc, driverUID, latitude, longitude);
    }

    /**
     * The delivery counterpart of pickOrderItem; the server's reply goes to
     * listener.deliverOrderItem.
     */
    public void deliverOrderItem(ResponseListener listener, Database db, int orderID, int tpc, int pc, int driverUID, String latitude, String longitude) {
        scanOrderItem(false, listener, orderID, tpc, pc, driverUID, latitude, longitude);
    }

    /**
     * Adds tpc and pc to the order fields. The pick flag chooses both the server page and the
     * listener method that receives the raw reply. This activity serves as the request's context.
     */
    private void scanOrderItem(final boolean pick, final ResponseListener listener, int orderID, int tpc, int pc, int driverUID, String latitude, String longitude) {
        Map<String, String> params = orderParams(orderID, driverUID, latitude, longitude);
        params.put("tpc", tpc + "");
        params.put("pc", pc + "");
        sendToServer(this, pick ? "pick_order_item.php" : "deliver_order_item.php", params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (pick) {
                    listener.pickOrderItem(response);
                } else {
                    listener.deliverOrderItem(response);
                }
            }
        }, connectionErrorListener());
    }
}
