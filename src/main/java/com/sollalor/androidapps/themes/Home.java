/*
 * Runs the driver's main screen, but only once a login has been saved; otherwise it hands control
 * back to Main. It shows the driver's name and a logout button that posts driverUID to the server
 * with Volley, then clears settings when the reply is "success". A TabHost holds one activity per
 * order state. Extras sent by other screens can show a message, update or remove an order in the
 * local Database, and pick the opening tab. Tab counters are refreshed on start and on every tab
 * switch. The options menu mirrors the stored "SWITCH" value, and GPS is checked on each resume
 * and before the scanner opens.
 */
package com.sollalor.androidapps.themes;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

public class Home extends TabActivity {

    /**
     * Fetched again on every checkGPSStatus call, so it always holds the latest service lookup.
     */
    LocationManager lm;
    private PendingIntent pendingIntent;

    public static boolean isLocationPermissionGranted = false;

    /**
     * Set early in onCreate, before the activation check, so the menu, resume and tab listeners
     * can read it even on the early-exit path.
     */
    AppSettings appSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);

        appSettings = new AppSettings(Home.this);

        // Check for if user is no longer logged in, redirect to Main activity
        if (!appSettings.getBoolean("appActivated")) {
            startActivity(new Intent(Home.this, Main.class));
            finish();
            return;
        }

        TextView tvUserInfo = (TextView) findViewById(R.id.tvUserInfo);
        tvUserInfo.setText("Logged in as: " + appSettings.getString("driverName"));

        View btnLogout = findViewById(R.id.btnLogout);
        // When there is no active connected network, the click does nothing and shows no message.
        btnLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

                if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
                    // The UID is read into a final local so the anonymous request's getParams can
                    // use it when Volley builds the body.
                    final AppSettings appSettings = new AppSettings(getApplicationContext());
                    final String did = appSettings.getString("driverUID");

                    // The dialog is dismissed in both the success and the error listener, so it
                    // never stays on screen after the request ends.
                    final ProgressDialog pdlg = ProgressDialog.show(Home.this, "", "Please wait while logging out...");

                    StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://dev.courier-app.example/app/logout.php", new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            pdlg.dismiss();

                            // Only a body equal to "success", ignoring case, logs out; any other
                            // body keeps all settings and the driver stays on this screen.
                            if (response.equalsIgnoreCase("success")) {
                                BaseActivity.clearSettings(appSettings);

                                Intent intent = new Intent(getApplicationContext(), Main.class);
                                // NEW_TASK is needed because the start comes from the application
                                // context, and CLEAR_TOP removes activities above an existing
                                // Main.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                                finish();
                            } else {
                                Toast.makeText(getApplicationContext(), "Unable to logout\nPlease make sure internet is available on your device.", Toast.LENGTH_LONG).show();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // On a network or HTTP error only the dialog closes, so the driver
                            // stays logged in and sees no message.
                            pdlg.dismiss();
                        }
                    }) {
                        @Override
                        protected Map<String, String> getParams() throws AuthFailureError {
                            Map<String, String> params = new HashMap<>();

                            params.put("driverUID", did);
                            return params;
                        }
                    };

                    VolleySingleton.getInstance(Home.this).addToRequestQueue(stringRequest);
                }
            }
        });

        // Each TabSpec below hosts a separate activity through its intent rather than a view.
        TabHost tabHost = getTabHost();

        // Tab for New Orders
        TabHost.TabSpec newOrdersspec = tabHost.newTabSpec("new");
        newOrdersspec.setIndicator("New", getResources().getDrawable(R.drawable.ic_new));
        Intent newOrdersIntent = new Intent(this, NewOrders.class);
        newOrdersspec.setContent(newOrdersIntent);

        // Tab for Accepted Orders
        TabHost.TabSpec acceptedordersspec = tabHost.newTabSpec("accepted");
        acceptedordersspec.setIndicator("Accepted", getResources().getDrawable(R.drawable.ic_accepted));
        Intent acceptedOrdersIntent = new Intent(this, AcceptedOrders.class);
        acceptedordersspec.setContent(acceptedOrdersIntent);

        // Tab for OnBoard Orders
        TabHost.TabSpec onBoardOrdersSpec = tabHost.newTabSpec("onboard");
        onBoardOrdersSpec.setIndicator("On Board", getResources().getDrawable(R.drawable.ic_picked));
        Intent onBoardOrdersIntent = new Intent(this, OnBoardOrders.class);
        onBoardOrdersSpec.setContent(onBoardOrdersIntent);

        // Tab for Delivered Orders
        TabHost.TabSpec completedOrdersspec = tabHost.newTabSpec("completed");
        completedOrdersspec.setIndicator("Delivered", getResources().getDrawable(R.drawable.ic_completed));
        Intent completedOrdersIntent = new Intent(this, CompletedOrders.class);
        completedOrdersspec.setContent(completedOrdersIntent);

        // Adding tabs
        tabHost.addTab(newOrdersspec);
        tabHost.addTab(acceptedordersspec);
        tabHost.addTab(onBoardOrdersSpec);

        TabWidget tw = tabHost.getTabWidget();
        // Indicator views exist only after addTab, so the backgrounds must be set after the tabs
        // are added.
        for (int i = 0; i < tw.getChildCount(); i++) {
            View v = tw.getChildAt(i);
            v.setBackgroundResource(R.drawable.tab_background);
        }

        // Handles a failure message passed in the intent
        if (getIntent().getStringExtra("failureMessage") != null) {
            String msg = getIntent().getStringExtra("failureMessage");

            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();

            // Index 2 is the "On Board" tab, which is the third added above.
            tabHost.setCurrentTab(2);
        }

        // Handles a delivered order passed in the intent
        if (getIntent().getStringExtra("successMessage") != null) {
            // A sender of successMessage must also put a "status" extra, because it is compared
            // without a null check.
            if (getIntent().getStringExtra("status").equalsIgnoreCase("delivered")) {
                String msg = getIntent().getStringExtra("successMessage");
                // Bundle.getInt returns 0 when "orderID" is absent, so that id would be used
                // instead.
                int order_id = getIntent().getExtras().getInt("orderID");

                Database db = new Database(this);
                // Removing the delivered order from the local Database keeps it out of the counts
                // that updateTabCounters shows below.
                db.deleteOrder(order_id);

                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();

                tabHost.setCurrentTab(2);
            }
        }

        // Handles a picked up order passed in the intent
        if (getIntent().getStringExtra("pickMessage") != null) {
            if (getIntent().getStringExtra("status").equalsIgnoreCase("picked")) {
                String msg = getIntent().getStringExtra("pickMessage");
                int order_id = getIntent().getExtras().getInt("orderID");

                Database db = new Database(this);
                // The order's local status is set to 3, then the view switches to index 1, the
                // Accepted tab.
                db.updateOrderStatus(order_id, 3);

                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();

                tabHost.setCurrentTab(1);
            }
        }

        // Updating order counters when home screen is loaded
        int driverUId = Integer.parseInt(appSettings.getString("driverUID"));
        BaseActivity.updateTabCounters(driverUId, getApplicationContext(), tabHost);

        // On tab switch -- update order counters
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                int driverUId = Integer.parseInt(appSettings.getString("driverUID"));
                BaseActivity.updateTabCounters(driverUId, getApplicationContext(), tabHost);
            }
        });
    }

    /**
     * Stays null until the options menu is created; onResume checks for that.
     */
    private Switch mSwitch;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.action_bar, menu);

        MenuItem toggleservice = menu.findItem(R.id.myswitch);

        mSwitch = (Switch) toggleservice.getActionView().findViewById(R.id.switcher);

        String switchState = appSettings.getString("SWITCH");

        // Only "on" and "off" change the switch; any other stored value leaves its default state.
        switch (switchState) {
            case "on":
                mSwitch.setChecked(true);
                break;
            case "off":
                mSwitch.setChecked(false);
                break;
        }

        // The listener is attached after the stored state is restored, so that restore does not
        // write the same value back.
        mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    appSettings.putString("SWITCH", "on");
                } else {
                    appSettings.putString("SWITCH", "off");
                }
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item, handled or not, returns true and is treated as consumed.
        switch (item.getItemId()) {
            case R.id.chatBubble:
                Intent iChat = new Intent(Home.this, Chat.class);
                startActivity(iChat);
                break;
            case R.id.qr_scanner:
                // The scanner opens only when the GPS provider is enabled; otherwise the driver
                // gets the settings prompt.
                if (checkGPSStatus())
                    startActivity(new Intent(this, Scanner.class));
                else
                    showGPSSettingsAlert(this);
                break;
        }

        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // On the first resume the menu may not exist yet; later resumes re-sync the switch with a
        // "SWITCH" value that may have changed while the screen was hidden.
        if (mSwitch != null) {
            String switchState = appSettings.getString("SWITCH");

            switch (switchState) {
                case "on":
                    mSwitch.setChecked(true);
                    break;
                case "off":
                    mSwitch.setChecked(false);
                    break;
            }
        }

        // Runs on every resume, so coming back from settings with GPS still off shows the prompt
        // again.
        if (!checkGPSStatus()) {
            showGPSSettingsAlert(this);
        }
    }

    /**
     * Returns false when no location service is available, which callers treat the same as GPS
     * switched off.
     */
    public boolean checkGPSStatus() {
        lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean gpsStatus = false;

        if (lm != null) {
            gpsStatus = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }

        return gpsStatus;
    }

    public void showGPSSettingsAlert(Context context) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

        alertDialog.setTitle("GPS Settings");
        alertDialog.setMessage("GPS is not enabled. Do you want to go to settings menu?");

        alertDialog.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Opens the system location settings; when the driver returns, onResume checks GPS
                // again.
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
            }
        });

        alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Cancel closes this activity, so the screen cannot stay open while GPS is off.
                finish();
                dialog.cancel();
            }
        });

        alertDialog.show();
    }
}
