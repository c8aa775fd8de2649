/*
 * Lists the driver's orders loaded from the local Database with second argument 0. A tap opens the
 * order's details, fetched from the server, with an Accept button. An LR swipe calls
 * updateAcceptedOrderStatusOnServerNonBlocking directly, and a long press deletes the order.
 * setUpOrders builds the list and adapter and wires the listeners; onCreate and onResume both call
 * it once a driverUID setting exists, and since onResume also runs after onCreate, a fresh start
 * builds the list twice. The listeners share the latitude, longitude and parentTabHost fields,
 * refreshed just before each update call.
 */
package com.sollalor.androidapps.themes;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NewOrders extends BaseActivity{

    /**
     * Bound to R.id.orders_list; onResume looks it up again before setUpOrders reuses it.
     */
    ListView ordersList;
    /**
     * The list handed to OrderAdapter in setUpOrders; the delete handler removes entries from it
     * by row position before notifying the adapter.
     */
    List <Order> orders;
    GPSTracker gpsTracker;
    /**
     * Last position read from gpsTracker, set just before each update call and 0 when gpsTracker
     * is null; passed on through String.valueOf, so 0 becomes "0.0".
     */
    double latitude, longitude;
    OrderAdapter adapter;
    /**
     * Tab host of the Home parent activity, fetched again on every item click and delete
     * confirmation so the update and counter calls get the current one.
     */
    TabHost parentTabHost;

    /**
     * Inflates the layout, finds the list and creates the GPSTracker before the driverUID check,
     * so these exist even when no driver is stored.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.neworders_layout);

        ordersList = (ListView) findViewById(R.id.orders_list);
        gpsTracker = new GPSTracker(getApplicationContext());

        AppSettings appSettings = new AppSettings(getApplicationContext());
        // The driver id is stored as a string setting and parsed to an int here; with none stored
        // the list is not set up, as in onResume.
        if(appSettings.getString("driverUID").isEmpty()) {
            return;
        }
        int driverUID = Integer.parseInt(appSettings.getString("driverUID"));
        Database myDb = new Database(this);

        setUpOrders(myDb, getApplicationContext(), driverUID);
    }

    /**
     * Looks up the order by its local key pickupId. When online, it POSTs the order's order_id and
     * shows the returned HTML in a dialog with Cancel and Accept; offline it only shows the
     * connection error. Accept passes the parentTabHost field, which the item click set just
     * before calling this.
     */
    private void showOrderDetails(final int pickupId, final int index, final Database myDb, final Context context, final int driverUID, final TabHost tabHost) {

        final Order order = myDb.getOrderById(pickupId);

        // The order's own number, distinct from pickupId; it labels the progress text (42 gives
        // "Loading order#42...") and is the only request parameter.
        final int orderID = order.getOrder_id();

        // Check to see if we have Internet access
        if (isOnline()) {
            // The progress dialog is dismissed in onResponse, before the details dialog is built,
            // and on an error.
            final ProgressDialog progressDialog = ProgressDialog.show(this, "", "Loading order#" + orderID + "...");

            // making fresh volley request for the order details
            StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://dev.example/app/order_details.php",
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(final String orderDetailsResponse) {

                            progressDialog.dismiss();

                            // Popup alert with order details
                            AlertDialog.Builder neworderDialogBuilder = new AlertDialog.Builder(NewOrders.this);
                            View neworderLayoutView = getLayoutInflater().inflate(R.layout.dlg_neworder, null);
                            TextView tvOrderDetails = (TextView) neworderLayoutView.findViewById(R.id.tvOrderDetails);
                            tvOrderDetails.setClickable(true);
                            // LinkMovementMethod makes links in the HTML text respond to taps;
                            // without it they render but do nothing.
                            tvOrderDetails.setMovementMethod(LinkMovementMethod.getInstance());
                            // The response body is parsed as HTML markup, so the server decides
                            // the formatting.
                            tvOrderDetails.setText(Html.fromHtml(orderDetailsResponse));

                            neworderDialogBuilder.setView(neworderLayoutView);

                            // Set up the buttons
                            neworderDialogBuilder.setNegativeButton("Cancel", null);

                            neworderDialogBuilder.setPositiveButton("Accept", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    //send order location to server
                                    Log.d("TAG19", "CLICK");
                                    // The position is read at the moment Accept is pressed, not
                                    // when the dialog opened.
                                    if(gpsTracker != null){
                                        latitude = gpsTracker.getLatitude();
                                        longitude = gpsTracker.getLongitude();
                                    } else {
                                        latitude = 0;
                                        longitude = 0;
                                    }

                                    // index is the tapped row, handed on with the adapter, orders
                                    // and ordersList.
                                    updateAcceptedOrderStatusOnServer(adapter, orders, ordersList, NewOrders.this, index, myDb, orderID, driverUID, String.valueOf(latitude), String.valueOf(longitude), parentTabHost);
                                }
                            });

                            AlertDialog neworderDialog = neworderDialogBuilder.create();
                            neworderDialog.show();
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    progressDialog.dismiss();
                    showConnectionError();
                }
            }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String,String>();
                    // Sent as a form field; orderID + "" turns 42 into "42".
                    params.put("order_id", orderID + "");
                    return params;
                }
            };

            // Adding request to volley request queue
            VolleySingleton.getInstance(context).addToRequestQueue(stringRequest);
        } else {
            showConnectionError();
        }
    }

    /**
     * Rebuilds the list from the database on every call, replacing orders and adapter and
     * registering the touch, click and long-click listeners on the same ListView again. The
     * listeners capture myDb, context and driverUID, so later actions use the values from the
     * latest call.
     */
    void setUpOrders(final Database myDb, final Context context, final int driverUID){

        orders = myDb.getAllOrders(driverUID, 0);
        adapter = new OrderAdapter(getApplicationContext(), orders);
        ordersList.setAdapter(adapter);

        // Registered as the touch listener so it records each gesture; onItemClick then asks it
        // whether that gesture was a swipe.
        final SwipeDetector swipeDetector = new SwipeDetector();

        ordersList.setOnTouchListener(swipeDetector);

        ordersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int index, final long id) {

                // Grab the current tabHost to update the tab counters
                Home parentActivity = (Home) getParent();
                // This activity must run under a Home parent, or the cast fails.
                parentTabHost = parentActivity.getTabHost();

                if(swipeDetector.swipeDetected()){

                    if(gpsTracker != null){
                        latitude = gpsTracker.getLatitude();
                        longitude = gpsTracker.getLongitude();
                    } else {
                        latitude = 0;
                        longitude = 0;
                    }

                    // Only an LR swipe acts: the row is faded and the update runs without the
                    // details dialog. RL and other actions change nothing.
                    if(swipeDetector.getAction() == SwipeDetector.Action.LR) {

                        // id is the adapter row id, used as the local key to find the order's
                        // server number.
                        int orderID = myDb.getOrderById((int) id).getOrder_id();
                        // Fade the selected item a bit to signify the update
                        view.setAlpha(0.6f);
                        updateAcceptedOrderStatusOnServerNonBlocking(adapter, orders, ordersList, NewOrders.this, index, myDb, orderID, driverUID, String.valueOf(latitude), String.valueOf(longitude), parentTabHost);
                    }
                    else if(swipeDetector.getAction() == SwipeDetector.Action.RL) {
                        // do nothing
                    }

                } else {
                    // A plain tap, with no swipe recorded, opens the details dialog for this row.
                    showOrderDetails((int) id, index, myDb, context, driverUID, parentTabHost);
                }
            }
        });


        // Asks for confirmation before deleting; returning true consumes the long press so no item
        // click follows it.
        ordersList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int index, final long id) {

                AlertDialog.Builder builder = new AlertDialog.Builder(NewOrders.this);

                builder.setTitle("Delete Order");
                builder.setMessage("Are you sure you want to delete the selected order?");
                builder.setIcon(android.R.drawable.ic_delete);

                builder.setCancelable(true);

                builder.setNegativeButton("No", null);

                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        // Grab the current tabHost to update the tab counters
                        Home parentActivity = (Home) getParent();
                        parentTabHost = parentActivity.getTabHost();

                        // Remove the order from the database
                        myDb.deleteOrderById((int) id);

                        // Remove the order from the array
                        orders.remove(index);

                        // Update all tab badge counters
                        updateTabCounters(driverUID, context, parentTabHost);

                        // Update the ListView
                        ordersList.invalidateViews();
                        // Runs after orders.remove so the adapter redraws from the shorter list.
                        adapter.notifyDataSetChanged();
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();

                return true;
            }
        });

    }

    /**
     * Finds the list again and rebuilds it from the database on each return. This is skipped while
     * no driverUID is stored.
     */
    @Override
    protected void onResume() {
        super.onResume();
        ordersList = (ListView) findViewById(R.id.orders_list);
        AppSettings appSettings = new AppSettings(getApplicationContext());
        if(!appSettings.getString("driverUID").isEmpty()) {
            int driverUID = Integer.parseInt(appSettings.getString("driverUID"));
            Database myDb = new Database(this);
            setUpOrders(myDb, getApplicationContext(), driverUID);
        }
    }
}//NewOrders
