/*
 * Runs the login screen, which opens Home directly when a login is already saved. On start it
 * initializes Firebase, asks for camera, location and accounts permissions, and gets an FCM token
 * unless one is stored. The token goes into settings and into BaseActivity.tmpRegId, which login
 * reads. processLogin checks, in order, that the device is online, that a token exists, that both
 * fields are filled and that permissions are granted. Only then does it post the credentials. A
 * JSON reply with valid "yes" saves the driver's details and opens Home. permissionsGranted is set
 * by checkRunTimePermissions or by the permission result callback.
 */
package com.sollalor.androidapps.themes;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Main extends BaseActivity {

    /**
     * Filled only inside the asynchronous Firebase callback, so it stays null until the token task
     * succeeds.
     */
    String fcmToken;
    /**
     * processLogin blocks login until this is true; it is set only when all three permissions are
     * granted.
     */
    private boolean permissionsGranted = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // Firebase must be initialized before FirebaseInstanceId is used below.
        FirebaseApp.initializeApp(this);
        final AppSettings appSettings = new AppSettings(getApplicationContext());

        final EditText password = (EditText) findViewById(R.id.txtPassword);
        Button btnSubmit = (Button) findViewById(R.id.btnLogin);

        checkRunTimePermissions();

        // finish() does not end onCreate, so the token fetch and listeners below are still set up
        // before this activity closes.
        if(appSettings.getBoolean("appActivated"))
        {
            Intent intent = new Intent(this, Home.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
        // The token is requested only when none is stored, so a stored token is reused on later
        // launches.
        if(appSettings.getString("gcmRegId").equals("")) {
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                        @Override
                        public void onComplete(@NonNull Task<InstanceIdResult> task) {
                            // When the task fails nothing is stored, and login keeps showing the
                            // registration wait message while tmpRegId is empty.
                            if (!task.isSuccessful()) {
                                return;
                            }

                            // Get new Instance ID token
                            fcmToken = task.getResult().getToken();
                            appSettings.putString("gcmRegId", fcmToken);
                            // The token is written both to settings, to survive restarts, and to
                            // the static tmpRegId that processLogin checks.
                            BaseActivity.tmpRegId = fcmToken;
                        }
                    });
        }else {
            tmpRegId = appSettings.getString("gcmRegId");
        }

        // The activity is captured as a final local so the anonymous click listener can pass it
        // on.
        final Context context = this;
        // Handle login button click
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(context, password);

                // Call the process login function
                processLogin(context);
            }
        });

        TextView tvFooter = (TextView) findViewById(R.id.tvFooter);
        // LinkMovementMethod makes the anchor in the HTML footer clickable; setClickable alone
        // would not open links.
        tvFooter.setClickable(true);
        tvFooter.setMovementMethod(LinkMovementMethod.getInstance());
        String text = "&copy; 2018 - Example Courier<br />Powered by: <a href=\"http://www.vendor.example\">Example Vendor Inc.</a>";
        tvFooter.setText(Html.fromHtml(text));
    }

    private void checkRunTimePermissions() {
        // The request order here is the order of grantResults in onRequestPermissionsResult.
        String[] PERMISSIONS = {android.Manifest.permission.GET_ACCOUNTS, android.Manifest.permission.CAMERA, android.Manifest.permission.ACCESS_FINE_LOCATION};

        if (ActivityCompat.checkSelfPermission(Main.this, android.Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(Main.this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(Main.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Even when a rationale is reported here, permissionsGranted is still set to true
            // below, because all three checks above passed.
            if(ActivityCompat.shouldShowRequestPermissionRationale(Main.this, android.Manifest.permission.GET_ACCOUNTS) ||
                    ActivityCompat.shouldShowRequestPermissionRationale(Main.this, android.Manifest.permission.CAMERA) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(Main.this, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                // Show the alert to take permission to move the settings page
                showPermissionDenyAlert();
            }

            this.permissionsGranted = true;
        } else {
            // Not all permissions are granted yet,
            // show the startup dialog to get required permissions
            ActivityCompat.requestPermissions(Main.this, PERMISSIONS, 100);
        }
    }

    /**
     * Every check that fails shows its own message and sends no request; for example, offline with
     * filled fields gives only the connection error.
     */
    protected void processLogin(Context context) {
        if(isOnline()) {
            if(tmpRegId.equals("")) {
                Toast.makeText(context, "Please wait while the application is being registered...", Toast.LENGTH_SHORT).show();
            } else {
                final EditText editTextUsername = (EditText) findViewById(R.id.txtUserName);
                final EditText editTextPassword = (EditText) findViewById(R.id.txtPassword);

                final String driver_username = editTextUsername.getText().toString();
                final String driver_password = editTextPassword.getText().toString();

                // Only fully empty fields are rejected; a field holding spaces passes and is sent
                // as typed.
                if (driver_username.equals("") || driver_password.equals("")) {
                    showMessage("Error!", "Please enter valid username & password", "OK", true);
                } else if(!this.permissionsGranted) {
                    showPermissionDenyAlert();
                } else {
                    final Button b = (Button) findViewById(R.id.btnLogin);
                    // The button is disabled while a request is in flight to block duplicate
                    // submissions. It is re-enabled on a rejected login, a reply that is not the
                    // expected JSON, or a network error.
                    b.setEnabled(false);
                    b.setText("Processing...");

                    StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://dev.courier-app.example/app/login.php", new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                // The reply must be a JSON object; a missing "valid", "uid",
                                // "username" or "fullname" key makes getString throw, which leads
                                // to the error branch.
                                JSONObject jsonObject = new JSONObject(response);
                                if (jsonObject.getString("valid").equalsIgnoreCase("yes")) {
                                    // On success the button is not re-enabled, because
                                    // saveValidSettings finishes this activity.
                                    saveValidSettings(jsonObject.getString("uid"), jsonObject.getString("username"), jsonObject.getString("fullname"));
                                } else {
                                    showMessage("Verification Error!", "Invalid username or password.\nYou may try again. ", "OK", true);
                                    b.setText("Login");
                                    b.setEnabled(true);
                                }
                            } catch (JSONException e) {
                                showMessage("Error!", "Unexpected reply from the server.\nYou may try again.", "OK", true);
                                b.setText("Login");
                                b.setEnabled(true);
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            b.setText("Login");
                            b.setEnabled(true);
                        }
                    }) {
                        @Override
                        protected Map<String, String> getParams() throws AuthFailureError {
                            Map<String, String> params = new HashMap<>();

                            params.put("driver_username", driver_username);
                            params.put("driver_password", driver_password);
                            // tmpRegId is read when Volley calls getParams, not when the button
                            // was clicked.
                            params.put("driver_gcm_id", BaseActivity.tmpRegId);
                            params.put("msg_api", "fcm");

                            return params;
                        }
                    };

                    VolleySingleton.getInstance(context).addToRequestQueue(stringRequest);
                }
            }
        } else {
            showConnectionError();
        }
    }

    /**
     * Writes the four keys that Home reads: appActivated gates entry, driverUID is parsed as an
     * int, and driverName is shown as the logged-in user.
     */
    protected void saveValidSettings(String driverUId, String driverUserName, String driverName) {
        AppSettings appSettings = new AppSettings(getApplicationContext());

        appSettings.putBoolean("appActivated", true);
        appSettings.putString("driverUID", driverUId);
        appSettings.putString("driverUserName", driverUserName);
        appSettings.putString("driverName", driverName);

        Intent intent = new Intent(getApplicationContext(), Home.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Like Home, every resume re-checks GPS and prompts again while it stays off.
        if(!checkGPSStatus()) {
            showGPSSettingsAlert(this);
        }
    }

    private void showPermissionDenyAlert() {
        AlertDialog.Builder permissionDenyAlert = new AlertDialog.Builder(this);
        permissionDenyAlert.setTitle("Permissions Alert!");
        permissionDenyAlert.setMessage("Please enable all the permissions before login!");
        // Exit closes the login screen; Allow dismisses the dialog and opens this app's system
        // settings page to grant permissions there.
        permissionDenyAlert.setNegativeButton("Exit", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        permissionDenyAlert.setPositiveButton("Allow", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                movePermissionsPage();
            }
        });

        permissionDenyAlert.create().show();
    }

    private void movePermissionsPage() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The "package" scheme URI tells the settings screen which app's details page to open.
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if(requestCode == 100) {
            // Login is allowed only when every requested permission is granted.
            boolean allGranted = grantResults.length > 0;
            for (int grantResult : grantResults) {
                allGranted &= grantResult == PackageManager.PERMISSION_GRANTED;
            }
            if(allGranted) {
                this.permissionsGranted = true;
            } else
                showPermissionDenyAlert();
        }
    }
}
