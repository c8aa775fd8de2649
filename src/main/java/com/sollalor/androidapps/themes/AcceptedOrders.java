/*
 * Shows the current driver's orders with status 1 from the local database and lets the driver act
 * on each one. A tap posts the order id to the server and shows the returned HTML in a dialog with
 * Picked Up and Delayed actions. A swipe marks the order picked up straight away, and a long press
 * deletes it after confirmation. The fields orders, adapter and ordersList are shared by every
 * handler, so removing an item updates the list and the adapter together. setUpOrders rebuilds the
 * list and all its listeners whenever it is called.
 */
package com.sollalor.androidapps.themes;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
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

public class AcceptedOrders extends BaseActivity {
	
	/**
	 * Backing list handed to the adapter; handlers remove from it by row position, so it must stay
	 * in the same order as the displayed rows.
	 */
	List<Order> orders;
	ListView ordersList;
	OrderAdapter adapter;
	GPSTracker gpsTracker;
	/**
	 * Written just before each picked-up update; both are 0 when there is no tracker.
	 */
	double latitude, longitude;
	/**
	 * Reassigned from the parent Home activity on each click, before any dialog that reads it
	 * opens.
	 */
	TabHost parentTabHost;
	AppSettings appSettings;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.acceptedorders_layout);
	    ordersList = (ListView) findViewById(R.id.orders_list);
	    gpsTracker = new GPSTracker(getApplicationContext());
	    appSettings = new AppSettings(getApplicationContext());
		
		// parseInt throws NumberFormatException if the stored value is not a decimal integer,
		// which ends onCreate before the list is built.
		int driverUID = Integer.parseInt(appSettings.getString("driverUID"));
		
		Database db = new Database(this);
		Context context = this.getApplicationContext();
	    setUpOrders(db, context, driverUID);
	}
	
	// show the order-details
	
	private void showOrderDetails(int pickupId, final int position, final Database db, final Context context, final int driverUID, final TabHost parentTabHost) {
		
		// get the order-id of the clicked index
		
		final int orderID = db.getOrderById(pickupId).getOrder_id();
		
		// When offline, no request is queued and only the connection error is shown.
		if(isOnline()) {	// check internet availability
			
			// show progress dialog
			
			final ProgressDialog pDialog = ProgressDialog.show(this, "", "Loading order#"+orderID+"...");
			
			String urlPost = "https://courier-dev.example/app/order_details.php";
			// Volley delivers these callbacks on the main thread, so the dialogs can be built
			// directly inside them.
			StringRequest strRequest = new StringRequest(Request.Method.POST, urlPost, new Response.Listener<String>() {

				@Override
				public void onResponse(String response) {
					pDialog.dismiss();
					AlertDialog.Builder builder = new AlertDialog.Builder(AcceptedOrders.this);
					LayoutInflater inflater = getLayoutInflater();
					View v = inflater.inflate(R.layout.dlg_acceptedorder, null);
					TextView textDetails = (TextView) v.findViewById(R.id.tvOrderDetails);
					textDetails.setClickable(true);
					// Without the link movement method, links in the server's HTML would show but
					// could not be tapped.
					textDetails.setMovementMethod(LinkMovementMethod.getInstance());
					textDetails.setText(Html.fromHtml(response));
					builder.setView(v);
					
					// cancel just dismisses the dialog
					
					builder.setNegativeButton("Cancel", null);
					
					// mark order as picked up

					builder.setPositiveButton("Picked Up", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							
							if(gpsTracker!= null)
						    {
						        latitude  = gpsTracker.getLatitude();
						        longitude = gpsTracker.getLongitude();
						    }
						    else
						    {
						        latitude  = 0;
						        longitude = 0;
						    }
							
							// Passes the parentTabHost field rather than this method's parameter;
							// the item click handler sets that field before calling
							// showOrderDetails.
							updatePickedOrderStatusOnServer(adapter, orders, ordersList, AcceptedOrders.this, position, db, orderID, driverUID, AcceptedOrders.this.parentTabHost);			
						}
					});

					// mark order as delayed
					
					builder.setNeutralButton("Delayed", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							LayoutInflater inflater = LayoutInflater.from(AcceptedOrders.this);
							View delayedView = inflater.inflate(R.layout.dlg_delayed, null);
							AlertDialog.Builder delayedBuilder = new AlertDialog.Builder(AcceptedOrders.this);
							delayedBuilder.setView(delayedView);
							final AlertDialog alertDialog;
							TextView tvHeading = (TextView) delayedView.findViewById(R.id.tvHeading);
							tvHeading.setText("Order# " + orderID);
							final EditText reason = (EditText) delayedView.findViewById(R.id.editReason);
							Button btnDelayed = (Button) delayedView.findViewById(R.id.btnDelayed);
							// The dialog is created before the button listener is attached so the
							// listener can dismiss it; the layout's own button replaces builder
							// buttons.
							alertDialog = delayedBuilder.create();

							btnDelayed.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									// At least two characters are required: "x" shows a red toast
									// and keeps the dialog open, while "ok" is sent and closes it.
									String reasonDelay = reason.getText().toString();

									// reason is a mandatory field

									if (reasonDelay.length() < 2) {
										Toast toast = Toast.makeText(getApplicationContext(), "Please enter a reason", Toast.LENGTH_SHORT);
										toast.getView().setBackgroundColor(Color.RED);
										toast.show();
									} else {
										updateDelayedStatusToServer(AcceptedOrders.this, driverUID, orderID, reasonDelay);
										alertDialog.dismiss();
									}
								}
							});
							alertDialog.show();
						}
						
					});
					final AlertDialog orderDetailsDialog = builder.create();
					orderDetailsDialog.show();
				}
				
			}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					// On failure the progress dialog closes and no details dialog opens.
					pDialog.dismiss();
					showConnectionError();
				}
			}){
				@Override
				protected Map<String, String> getParams() throws AuthFailureError {
					// Sent as a form field: order 42 is posted as order_id=42.
					Map<String, String> map = new HashMap<String ,String>();
					map.put("order_id", orderID + "");
					return map;
				}	
			};
			// Queuing returns at once; the details dialog appears only when the response arrives.
			VolleySingleton.getInstance(context).addToRequestQueue(strRequest);		
		} else
			showConnectionError();
	}
	
	/**
	 * Each call reloads orders with status 1 and replaces the adapter and all three list
	 * listeners.
	 */
	void setUpOrders(final Database db, final Context context, final int driverUID) {
		
		// get the orders with status 1 from the database
		
		orders = db.getAllOrders(driverUID, 1);
	    adapter = new OrderAdapter(getApplicationContext(), orders);
	    ordersList.setAdapter(adapter);
	    
	    // touch-listener to detect 'swipe' gesture
	    
	    final SwipeDetector swipeDetector = new SwipeDetector();
	    // The detector sees the touch events, and the click handler asks it whether the gesture
	    // was a swipe or a tap.
	    ordersList.setOnTouchListener(swipeDetector);
	    
	    ordersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				// The cast needs this activity to be hosted inside Home; any other parent throws
				// ClassCastException.
				TabActivity tabActivity = (Home) getParent();
				parentTabHost = tabActivity.getTabHost();
				
				// check for swipe
				
				if(swipeDetector.swipeDetected()) {
					
					// mark the order as picked up
					
					if(gpsTracker!= null)
				    {
				        latitude  = gpsTracker.getLatitude();
				        longitude = gpsTracker.getLongitude();
				    }
				    else
				    {
				        latitude  = 0;
				        longitude = 0;
				    }
					
					// The row id is used as the database key to look up the server order id.
					final int orderId = db.getOrderById((int)id).getOrder_id();
					
					// Dims the swiped row to 60% opacity so the driver can see which order was
					// acted on.
					view.setAlpha(0.6f);
					// Coordinates go as strings: with no tracker, both are sent as "0.0".
					updatePickedOrderStatusOnServerNonBlocking(adapter, orders, ordersList, AcceptedOrders.this, position, db, orderId, driverUID,
							String.valueOf(latitude), String.valueOf(longitude), parentTabHost);
				} else {
					
					// show order-details
					
					showOrderDetails((int) id, position, db, context, driverUID, parentTabHost);
				}
			}
	    });
	    
	    ordersList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			/*
			 * On long click, show a delete confirmation dialog,
			 * and delete the item on confirmation
			 */

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, final long id) {

				AlertDialog.Builder builder = new AlertDialog.Builder(AcceptedOrders.this);
				builder.setTitle("Delete Order");
				builder.setMessage("Are you sure you want to delete the selected order?");
				builder.setIcon(android.R.drawable.ic_delete);
				builder.setCancelable(true);
				builder.setNegativeButton("No", null);
				builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						// get the tabhost to update the counter
						
						TabActivity tabActivity = (Home) getParent();
						// Fetched again here because the dialog can be confirmed after the earlier
						// reference was set.
						parentTabHost = tabActivity.getTabHost();
						
						// delete the order
						
						db.deleteOrderById((int) id);
						// Removing by position mirrors the database delete, so the on-screen list
						// stays aligned without a reload.
						orders.remove(position);
						updateTabCounters(driverUID, context, parentTabHost);
						// The views are invalidated and the adapter notified so that the removed
						// row disappears at once.
						ordersList.invalidateViews();
						adapter.notifyDataSetChanged();
					}
				});
				AlertDialog alertDialog = builder.create();
				alertDialog.show();
				// Returning true consumes the long press, so no item click fires after it.
				return true;
			}
	    });
	}
	
	/**
	 * Reload the order list whenever the activity resumes.
	 */

	@Override
	protected void onResume() {
		super.onResume();
		// Android also calls onResume right after onCreate, so the list is rebuilt from the
		// database every time the activity returns to the foreground.
		ordersList = (ListView) findViewById(R.id.orders_list);
		appSettings = new AppSettings(getApplicationContext());

		int driverUID = Integer.parseInt(appSettings.getString("driverUID"));

		Database db = new Database(this);
		Context context = this.getApplicationContext();
		setUpOrders(db, context, driverUID);
	}
}
