/*
 * Lists the driver's orders loaded with second argument 3. A tap fetches the order's details from
 * the server and shows them in a dialog: Delivered starts SignOrder, and Delayed asks for a typed
 * reason. A long press deletes the order after confirmation. setUpOrders builds the list, adapter
 * and listeners. onCreate calls it, and onResume, which also runs after onCreate, calls it again,
 * so every return reloads from the database. There is no swipe handling, so every tap opens the
 * details dialog.
 */
package com.sollalor.androidapps.themes;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OnBoardOrders extends BaseActivity {

    ListView ordersList;
    List<Order> orders;
    OrderAdapter adapter;
    GPSTracker gpsTracker;
    /**
     * Position read when Delivered is pressed; 0 if gpsTracker is null.
     */
    double latitude, longitude;
    /**
     * Set only in the delete confirmation, from the Home parent activity.
     */
    TabHost parentTabHost;

    /**
     * Requires a stored driverUID setting that Integer.parseInt accepts, such as "7".
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.onboardorders_layout);
        ordersList = (ListView) findViewById(R.id.orders_list);
        gpsTracker = new GPSTracker(getApplicationContext());

        AppSettings appSettings = new AppSettings(getApplicationContext());
        int driverUID = Integer.parseInt(appSettings.getString("driverUID"));
        Database myDb = new Database(this);

        setUpOrders(myDb, getApplicationContext(), driverUID);

    }

    /**
     * Fetches the order by its local key. When online, it POSTs the order's order_id for the
     * details HTML, which the dialog shows with Cancel, Delivered and Delayed. Offline, only the
     * connection error is shown.
     */
    private void showOrderDetails(final int pickupId, final int index, final Database myDb, final Context context, final int driverUID) {

        final Order order = myDb.getOrderById(pickupId);

        final int orderID = order.getOrder_id();

        // Check to see if we have Internet access
        if (isOnline()) {
            // Dismissed first in both the response and the error listener, so it does not stay
            // over the next dialog or the error.
            final ProgressDialog progressDialog = ProgressDialog.show(this, "", "Loading order#" + orderID + "...");

            // making fresh volley request for the order details
            StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://dev.example/app/order_details.php",
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(final String orderDetailsResponse) {

                            progressDialog.dismiss();

                            // Popup alert with order details
                            AlertDialog.Builder onBoardOrderDialogBuilder = new AlertDialog.Builder(OnBoardOrders.this);
                            View onBoardOrderLayoutView = getLayoutInflater().inflate(R.layout.dlg_onboardorder, null);
                            TextView tvOrderDetails = (TextView) onBoardOrderLayoutView.findViewById(R.id.tvOrderDetails);
                            tvOrderDetails.setClickable(true);
                            tvOrderDetails.setMovementMethod(LinkMovementMethod.getInstance());
                            // Renders the response as HTML with tappable links.
                            tvOrderDetails.setText(Html.fromHtml(orderDetailsResponse));

                            onBoardOrderDialogBuilder.setView(onBoardOrderLayoutView);

                            // Set up the buttons
                            onBoardOrderDialogBuilder.setNegativeButton("Cancel", null);

                            onBoardOrderDialogBuilder.setPositiveButton("Delivered", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    //Show Sign screen
                                    if(gpsTracker != null){
                                        // The position is taken when Delivered is pressed.
                                        latitude = gpsTracker.getLatitude();
                                        longitude = gpsTracker.getLongitude();
                                    } else {
                                        latitude = 0;
                                        longitude = 0;
                                    }
                                    Intent i = new Intent(context, SignOrder.class);
                                    // Builds the only data SignOrder gets. Order 42, driver 7, lat
                                    // 1.5 and lng 2.5 give "oid=42&did=7&lat=1.5&lng=2.5", and
                                    // with no tracker the string ends in lat=0.0&lng=0.0.
                                    i.putExtra("queryString", "oid=" + orderID + "&did=" + driverUID + "&lat=" + latitude + "&lng=" + longitude);
                                    // Nothing here changes the list or the database.
                                    startActivity(i);
                                }
                            });

                            // Opens a second dialog from dlg_delayed. Its own button submits, not
                            // a builder button, so the dialog stays open until the reason passes
                            // the length check.
                            onBoardOrderDialogBuilder.setNeutralButton("Delayed", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    LayoutInflater inflater = LayoutInflater.from(OnBoardOrders.this);
                                    View dialogView = inflater.inflate(R.layout.dlg_delayed, null);
                                    AlertDialog.Builder delayedDialogBuilder = new AlertDialog.Builder(OnBoardOrders.this);
                                    delayedDialogBuilder.setView(dialogView);

                                    TextView tvHeading = (TextView) dialogView.findViewById(R.id.tvHeading);
                                    tvHeading.setText("Order# " + orderID);

                                    final EditText reason = (EditText) dialogView.findViewById(R.id.editReason);
                                    Button btnDelayed = (Button) dialogView.findViewById(R.id.btnDelayed);

                                    // Created before the button listener so that listener can
                                    // dismiss it.
                                    final AlertDialog alertDialog = delayedDialogBuilder.create();

                                    btnDelayed.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {

                                            String delayedReason = reason.getText().toString();
                                            // Reasons shorter than two characters, empty included,
                                            // are rejected: "a" shows the red toast and keeps the
                                            // dialog open, while "ok" is sent.
                                            if (delayedReason.length() < 2) {
                                                Toast toastEmpty = Toast.makeText(getApplicationContext(),"Please enter a reason", Toast.LENGTH_SHORT);
                                                toastEmpty.getView().setBackgroundColor(Color.RED);
                                                toastEmpty.show();
                                            } else {
                                                // Update Server
                                                updateDelayedStatusToServer(OnBoardOrders.this, driverUID, orderID, delayedReason);
                                                // Dismissed once updateDelayedStatusToServer
                                                // returns.
                                                alertDialog.dismiss();
                                            }

                                        }
                                    });

                                    alertDialog.show();
                                }
                            });

                            AlertDialog onBoardOrderDialog = onBoardOrderDialogBuilder.create();
                            onBoardOrderDialog.show();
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
                    // The order number, as a decimal string, is the request's only form field.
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
     * Loads orders with second argument 3 and gives OrderAdapter the same 3. Each call replaces
     * orders and adapter and registers the click and long-click listeners again; these capture
     * myDb, context and driverUID.
     */
    void setUpOrders(final Database myDb, final Context context, final int driverUID) {

        orders = myDb.getAllOrders(driverUID, 3);
        adapter = new OrderAdapter(getApplicationContext(), orders, 3);
        ordersList.setAdapter(adapter);

        ordersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int index, final long id) {

                // The adapter row id serves as the local database key for the details lookup.
                showOrderDetails((int) id, index, myDb, context, driverUID);
            }
        });

        // Confirms before deleting; returning true consumes the long press so no tap follows it.
        ordersList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int index, final long id) {

                AlertDialog.Builder builder = new AlertDialog.Builder(OnBoardOrders.this);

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
                        // getParent() must be a Home for the cast to succeed.
                        parentTabHost = parentActivity.getTabHost();

                        // Remove the order from the database
                        myDb.deleteOrderById((int) id);

                        // Remove the order from the array
                        orders.remove(index);

                        // Update all tab badge counters
                        updateTabCounters(driverUID, context, parentTabHost);

                        // Update the ListView
                        ordersList.invalidateViews();
                        // The order was deleted from the database by id and from orders by index,
                        // so both must point to the same row; the adapter then redraws from the
                        // shorter list.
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
     * Rebuilds the list each time the activity returns to the front, such as after SignOrder, so
     * it matches the database.
     */
    @Override
    protected void onResume() {
        super.onResume();
        ordersList = (ListView) findViewById(R.id.orders_list);
        AppSettings appSettings = new AppSettings(getApplicationContext());
        int driverUID = Integer.parseInt(appSettings.getString("driverUID"));
        Database myDb = new Database(this);
        setUpOrders(myDb, getApplicationContext(), driverUID);
    }
}//OnBoardOrders
