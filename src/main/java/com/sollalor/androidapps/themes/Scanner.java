/*
 * Shows a full-screen camera view that decodes only QR codes, keeps the latest fused location, and
 * turns each scanned order code into a pick or deliver request through methods the activity
 * inherits. Camera and both location permissions are asked for together. Only when all are granted
 * is the result handler attached and the camera started, in onRequestPermissionsResult or
 * onResume. onStart connects the location client, onConnected reads the last known position and
 * starts updates, and onPause and onStop undo them. A scan whose delivery reply is "complete"
 * opens SignOrder.
 */
package com.sollalor.androidapps.themes;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.util.Collections;
import java.util.List;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Scans QR codes for orders and sends pick or deliver requests based on the order's local status.
 * Server replies come back through pickOrderItem and deliverOrderItem, which read the fields of
 * the scan that sent the request.
 */
public class Scanner extends BaseActivity implements ZXingScannerView.ResultHandler,GoogleApiClient.ConnectionCallbacks,GoogleApiClient.OnConnectionFailedListener, LocationListener,ResponseListener{
    /**
     * Both flags are always set together by checkCameraPermission. They decide whether onResume
     * starts the camera, whether onPause removes updates and whether onConnected asks for
     * location.
     */
    private boolean isCameraPermissionGranted=false;
    private boolean isLocationPermissionGranted=false;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Latest position, null until onConnected or onLocationChanged supplies one; while null, scans
     * are sent with 0 and 0 as the position.
     */
    Location mLocation;
    Vibrator vibrator;
    /**
     * Replaced by a new object on each startLocationUpdates call, so it stays null until the first
     * connection.
     */
    private LocationRequest mLocationRequest;
   CustomScannerView mScanner;
    Database db;
    AppSettings appSettings;
    AlertDialog.Builder builder;
    AlertDialog alert;
    /**
     * Read from settings at each scan; when it equals "on", orders at status 3 or above get no
     * deliver request.
     */
    String switchValue;
    List<Order> orderLists;
    Order order;
    /**
     * Copied from mLocation at each scan and sent as strings with every request.
     */
    double latitude,longitude;
    /**
     * These fields are set by each scan, and set back to that scan's values before its reply is
     * handled (see replyForThisScan).
     */
    int order_id,tpc,pc,status;
    @Override
    protected void onCreate(Bundle state) {
        // The view is configured here, but the result handler and camera start wait until
        // permissions are known to be granted.
        super.onCreate(state);
        mScanner = new CustomScannerView(this);
        mScanner.setFormats(Collections.singletonList(BarcodeFormat.QR_CODE));
        mScanner.setSquareViewFinder(true);
        mScanner.setLaserEnabled(true);
        setContentView(mScanner);
        db=new Database(this);
        appSettings=new AppSettings(getApplicationContext());
        vibrator=(Vibrator) getSystemService(VIBRATOR_SERVICE);
        checkCameraPermission();
        mScanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap resumes a paused preview at once, without the one-second wait that
                // resumeScanner uses.
                mScanner.resumeCameraPreview(Scanner.this);
            }
        });
        // Built once here; onStart connects it and onStop disconnects it, so location work follows
        // the visible lifetime of the screen.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }
    /**
     * If any of the three permissions is missing, all three are asked for in one request with code
     * 100, which onRequestPermissionsResult matches. If all are held, both flags are set and
     * nothing is asked.
     */
    private void checkCameraPermission(){
        if(ActivityCompat.checkSelfPermission(Scanner.this,
                Manifest.permission.CAMERA)!= PackageManager.PERMISSION_GRANTED||
                ActivityCompat.checkSelfPermission(Scanner.this,
                        Manifest.permission.ACCESS_FINE_LOCATION)!= PackageManager.PERMISSION_GRANTED||
                ActivityCompat.checkSelfPermission(Scanner.this,
                        Manifest.permission.ACCESS_COARSE_LOCATION)!= PackageManager.PERMISSION_GRANTED
                ){
            isCameraPermissionGranted=false;
            isLocationPermissionGranted=false;
            ActivityCompat.requestPermissions(Scanner.this,
                    new String[]{Manifest.permission.CAMERA,
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION},100);
        }else {
            isCameraPermissionGranted=true;
            isLocationPermissionGranted=true;
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if(requestCode==100) {
            // With the first result (camera) granted, each permission is re-read from the system
            // instead of from grantResults; a refused camera closes the scanner.
            if (grantResults.length>0&&grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.checkSelfPermission(Scanner.this,
                        Manifest.permission.CAMERA)== PackageManager.PERMISSION_GRANTED) {
                    isCameraPermissionGranted=true;
                } else {
                    Toast.makeText(Scanner.this, "Camera Permission needed for using QR Code Scanner", Toast.LENGTH_SHORT).show();
                    // finish only queues the close, so the location check below still runs and can
                    // show a second toast.
                    finish();
                }
                if (ActivityCompat.checkSelfPermission(Scanner.this,
                        Manifest.permission.ACCESS_FINE_LOCATION)== PackageManager.PERMISSION_GRANTED&&
                        ActivityCompat.checkSelfPermission(Scanner.this,
                                Manifest.permission.ACCESS_COARSE_LOCATION)== PackageManager.PERMISSION_GRANTED
                        ) {
                    isLocationPermissionGranted=true;
                } else {
                    Toast.makeText(Scanner.this, "Allow the Permission to access your location.", Toast.LENGTH_SHORT).show();
                    finish();
                }
                // The handler has to be attached before startCamera, or decoded codes never reach
                // handleResult.
                if(isCameraPermissionGranted&&isLocationPermissionGranted) {
                    mScanner.setAutoFocus(true);
                    mScanner.setResultHandler(Scanner.this);
                    mScanner.startCamera();
                }else {
                    Log.d("TAG19", "Scanner.class");
                }

            } else {
                Toast.makeText(Scanner.this, "Camera Permission needed for using QR Code Scanner", Toast.LENGTH_SHORT).show();
                finish();
            }
        }

    }


    @Override
    public void handleResult(Result rawResult) {
        // The scanner view calls this once per decode and delivers nothing more until
        // resumeCameraPreview runs, either through resumeScanner after a second or at once on a
        // tap.
        switchValue= appSettings.getString("SWITCH");
        String contents = rawResult.getText();
        // With no fix yet, the scan is still handled, using 0,0 as its position.
        if(mLocation!=null) {
            latitude = mLocation.getLatitude();
            longitude = mLocation.getLongitude();
        }else {
            latitude = 0;
            longitude = 0;

        }

        Log.d("TAG19LAT", String.valueOf(latitude));
        Log.d("TAG19LNG", String.valueOf(longitude));
        // Vibrates for 1000 ms as feedback that a code was read.
        vibrator.vibrate(1000);
        try {
            // Text that does not begin with a brace or bracket is not parsed, and the scanner
            // resumes.
            if(contents.indexOf("{")==0||contents.indexOf("[")==0){
                JSONObject data=new JSONObject(contents);
                if(data.has("order_id")){
                    Log.d("TAG19DATA",data.toString());
                    // For {"order_id":12,"tpc":3,"pc":1} the fields become 12, 3 and 1. A missing
                    // tpc or pc makes getInt throw, and the scan ends in the catch block.
                    order_id = data.getInt("order_id");
                    tpc=data.getInt("tpc");
                    pc=data.getInt("pc");
                    order= db.getOrderByOrderId(order_id);
                    // A code for an order that is not in the local database sends no request.
                    if(order!=null){
                        status=order.getStatus();
                        // Status 0 sends an accept request and then a pick request; 1 and 2 send
                        // only the pick; 3 and above send a deliver request unless the switch is
                        // on; negative values only resume. For example, status 4 with the switch
                        // off sends a deliver request, and its "complete" reply opens SignOrder.
                        switch (status){
                            case 0:
                                // The accept call passes this activity as its listener, while the
                                // pick call gets a replyForThisScan wrapper that carries this
                                // scan's values.
                                updateAcceptedOrderStatusOnServerByScanner(Scanner.this,db,order_id,tpc,pc,Integer.parseInt(appSettings.getString("driverUID")), String.valueOf(latitude),String.valueOf(longitude));
                                pickOrderItem(replyForThisScan(),db,order_id,tpc,pc,Integer.parseInt(appSettings.getString("driverUID")), String.valueOf(latitude),String.valueOf(longitude));
                                resumeScanner();
                                break;
                            case 1:
                            case 2:
                                pickOrderItem(replyForThisScan(),db,order_id,tpc,pc,Integer.parseInt(appSettings.getString("driverUID")), String.valueOf(latitude),String.valueOf(longitude));
                                resumeScanner();
                                break;
                            default:
                                if(status>=3){
                                    if (!switchValue.equals("on")) {
                                        deliverOrderItem(replyForThisScan(),db,order_id,tpc,pc,Integer.parseInt(appSettings.getString("driverUID")), String.valueOf(latitude),String.valueOf(longitude));
                                    }
                                    resumeScanner();
                                }else {
                                    resumeScanner();
                                }
                                break;
                        }
                    }
                }else {
                    resumeScanner();
                }
            }else {
                resumeScanner();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Hands a server reply on to pickOrderItem or deliverOrderItem with the order, packages and
     * place of the scan that sent it, so a later scan does not change what the reply acts on.
     */
    private ResponseListener replyForThisScan() {
        // For example, scan A for order 12 is sent, then scan B sets order_id to 15. When A's
        // reply arrives, restoreScan writes 12 back before Scanner.pickOrderItem reads the field.
        final int scannedOrderId = order_id, scannedTpc = tpc, scannedPc = pc;
        final double scannedLatitude = latitude, scannedLongitude = longitude;
        return new ResponseListener() {
            private void restoreScan() {
                order_id = scannedOrderId;
                tpc = scannedTpc;
                pc = scannedPc;
                latitude = scannedLatitude;
                longitude = scannedLongitude;
            }

            @Override
            public void pickOrderItem(String status) {
                restoreScan();
                Scanner.this.pickOrderItem(status);
            }

            @Override
            public void deliverOrderItem(String status) {
                restoreScan();
                Scanner.this.deliverOrderItem(status);
            }
        };
    }

    private void resumeScanner(){
        // Each call posts its own one-second delay on the main thread before results flow again,
        // which keeps a code held in front of the lens from being decoded again at once.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mScanner.resumeCameraPreview(Scanner.this);
            }
        }, 1000);
    }


    /**
     * msg "null" reports an order not assigned to the driver, and "notaccepted" reports one not
     * yet accepted; both resume the preview only when Ok is pressed. Any other msg is parsed as an
     * integer and passed as the order id of a pick update, so a non-numeric msg throws
     * NumberFormatException.
     */
    private void showAlertDialog(String msg,int odId,int tpc,int pc){
        builder=new AlertDialog.Builder(Scanner.this);
        if(msg.equals("null")){
            builder.setTitle("Error!");
            builder.setMessage("This order id "+odId+" is not assigned to you.");
            builder.setCancelable(false);
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mScanner.resumeCameraPreview(Scanner.this);
                    dialog.dismiss();
                }
            });
            alert=builder.create();
            alert.show();
        }else if(msg.equals("notaccepted")){
            builder.setTitle("Error!");
            builder.setMessage("Either this order # "+odId+" doesn't belong to you or you have not accepted yet.");
            builder.setCancelable(false);
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mScanner.resumeCameraPreview(Scanner.this);
                    dialog.dismiss();
                }
            });
            alert=builder.create();
            alert.show();

        }else {
            updatePickedOrderStatusOnServerByScanner(Scanner.this,db,Integer.parseInt(msg),tpc,pc,odId, String.valueOf(latitude),String.valueOf(longitude));
            resumeScanner();
        }

    }

   @Override
    protected void onPause() {
        super.onPause();
        // Releasing the camera here lets onResume start it again.
        mScanner.stopCamera();
        // Updates are only removed while connected; onResume asks for them again.
        if (isLocationPermissionGranted&&mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);

        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without both permissions the request is made again. With them but checkGPSStatus false,
        // showGPSSettingsAlert runs and the camera is not started.
        if(isCameraPermissionGranted&&isLocationPermissionGranted) {
            if (checkGPSStatus()) {

                // Rebuilds and starts the view if it is missing, then asks for updates with the
                // current mLocationRequest, which is null if no connection has completed yet.
                if (mScanner == null) {
                    mScanner = new CustomScannerView(Scanner.this);
                    mScanner.setFormats(Collections.singletonList(BarcodeFormat.QR_CODE));
                    mScanner.setLaserEnabled(true);
                    setContentView(mScanner);
                    mScanner.setResultHandler(this);
                    mScanner.startCamera();
                    if (mGoogleApiClient.isConnected()) {
                        if (ActivityCompat.checkSelfPermission(Scanner.this,
                                Manifest.permission.ACCESS_FINE_LOCATION)!= PackageManager.PERMISSION_GRANTED&&
                                ActivityCompat.checkSelfPermission(Scanner.this,
                                        Manifest.permission.ACCESS_COARSE_LOCATION)!= PackageManager.PERMISSION_GRANTED
                                ) {
                            return;
                        }
                        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, Scanner.this);

                    }
                }
                else {
                    // The handler is attached again before startCamera so that decodes keep
                    // reaching handleResult.
                    mScanner.setResultHandler(this);
                    mScanner.startCamera();
                    // onPause removed the location updates; a pause without a stop keeps the
                    // connection, so they are asked for again here.
                    if (mGoogleApiClient.isConnected()) {
                        startLocationUpdates();
                    }
                }

            } else {
                showGPSSettingsAlert(Scanner.this);
            }
        }else {
            checkCameraPermission();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the camera again, in case the activity is destroyed without a matching onPause.
        mScanner.stopCamera();
    }
    @Override
    protected void onStop() {
        super.onStop();
        // onStart reconnects; onConnected then reads the last location and asks for updates again.
        mGoogleApiClient.disconnect();

    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // getLastLocation gives an immediate position, which can be null, before the first update
        // arrives.
        if (isLocationPermissionGranted) {
            if (ActivityCompat.checkSelfPermission(Scanner.this,
                    Manifest.permission.ACCESS_FINE_LOCATION)!= PackageManager.PERMISSION_GRANTED&&
                    ActivityCompat.checkSelfPermission(Scanner.this,
                            Manifest.permission.ACCESS_COARSE_LOCATION)!= PackageManager.PERMISSION_GRANTED
                    ) {
                return;
            }
            mLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            if (mLocation != null) {
                String strLocation = String.valueOf(mLocation.getLatitude()) + ":" + mLocation.getLongitude();
                Log.d("TAG19L", strLocation);
            }
            startLocationUpdates();
        }
    }
    private void startLocationUpdates(){
        // High accuracy, an update about every 2000 ms and never more often than every 1000 ms.
        // Every call builds a fresh request object.
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(2000);
        mLocationRequest.setFastestInterval(1000);
        // Holding either location permission is enough to go on; only when both are missing does
        // the method return without a request.
        if (ActivityCompat.checkSelfPermission(Scanner.this,
                Manifest.permission.ACCESS_FINE_LOCATION)!= PackageManager.PERMISSION_GRANTED&&
                ActivityCompat.checkSelfPermission(Scanner.this,
                        Manifest.permission.ACCESS_COARSE_LOCATION)!= PackageManager.PERMISSION_GRANTED
                ) {
            return;
        }
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, Scanner.this);

    }

    @Override
    public void onConnectionSuspended(int i) {
        // Reconnects at once; a successful reconnection runs onConnected, which restarts updates.
        mGoogleApiClient.connect();

    }

    /**
     * Failures are ignored, so mLocation keeps its last value or stays null, and scans fall back
     * to 0,0.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    @Override
    public void onLocationChanged(Location location) {
        Log.d("TAG19", "CHANGE");
        if (location != null) {
            String lat = String.valueOf(location.getLatitude()) + ":" + location.getLongitude();
            Log.d("TAG19L", lat);
            // Null locations are skipped, so the last good position is kept.
            mLocation=location;

        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Connects on each start; onConnected follows asynchronously once the connection is up.
        if (mGoogleApiClient != null )
            mGoogleApiClient.connect();

    }

    /**
     * Reply to a pick request. "complete" sends the picked-status update with the fields the
     * wrapper restored and leaves the preview paused; any other reply shows a toast and resumes.
     */
    @Override
    public void pickOrderItem(String response) {
        if (response.equals("complete")) {
            updatePickedOrderStatusOnServerByScanner(Scanner.this,db,order_id,tpc,pc,Integer.parseInt(appSettings.getString("driverUID")), String.valueOf(latitude),String.valueOf(longitude));
        }else {
            Toast.makeText(Scanner.this,"Scanned",Toast.LENGTH_SHORT).show();
            resumeScanner();
        }
    }

    /**
     * Reply to a deliver request. "complete" opens SignOrder with a query string such as
     * oid=12&did=7&lat=1.5&lng=2.5, built from the restored fields; any other reply shows a toast
     * and resumes.
     */
    @Override
    public void deliverOrderItem(String response) {
        if (response.equals("complete")) {
            Intent i = new Intent(this, SignOrder.class);
            i.putExtra("queryString", "oid=" + order_id + "&did=" + appSettings.getString("driverUID") + "&lat=" + String.valueOf(latitude) + "&lng=" + String.valueOf(longitude));
            startActivity(i);
        } else {
            Toast.makeText(Scanner.this, "Scanned", Toast.LENGTH_SHORT).show();
            resumeScanner();
        }

    }
    /**
     * Dispatches by status like handleResult, but on the fields the last scan left. With the
     * switch on, status 0 sends the pick update one second after the accept. With it off, status 1
     * or 2 goes through showAlertDialog, and unknown or negative statuses show error dialogs.
     */
    private void oldFunctionality(){
        order= db.getOrderByOrderId(order_id);
        if(order!=null){
            status=order.getStatus();
            if(switchValue.equals("on")){
                switch (status){
                    case 0:
                        updateAcceptedOrderStatusOnServerByScanner(Scanner.this,db,order_id,tpc,pc,Integer.parseInt(appSettings.getString("driverUID")), String.valueOf(latitude),String.valueOf(longitude));
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The runnable reads order_id, tpc, pc and the position when it
                                // runs, one second later, not when it is posted.
                                updatePickedOrderStatusOnServerByScanner(Scanner.this,db,order_id,tpc,pc,Integer.parseInt(appSettings.getString("driverUID")), String.valueOf(latitude),String.valueOf(longitude));
                            }
                        }, 1000);
                        resumeScanner();
                        break;
                    case 1:
                    case 2:
                        updatePickedOrderStatusOnServerByScanner(Scanner.this,db,order_id,tpc,pc,Integer.parseInt(appSettings.getString("driverUID")), String.valueOf(latitude),String.valueOf(longitude));
                        resumeScanner();
                        break;
                    default:
                        if(status>=3){
                            deliverOrderItem(replyForThisScan(),db,order_id,tpc,pc,Integer.parseInt(appSettings.getString("driverUID")), String.valueOf(latitude),String.valueOf(longitude));
                        }else {
                            resumeScanner();
                        }
                        break;
                }
            }else {
                switch (status){
                    case 0:
                        updateAcceptedOrderStatusOnServerByScanner(Scanner.this,db,order_id,tpc,pc,Integer.parseInt(appSettings.getString("driverUID")), String.valueOf(latitude),String.valueOf(longitude));
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                updatePickedOrderStatusOnServerByScanner(Scanner.this,db,order_id,tpc,pc,Integer.parseInt(appSettings.getString("driverUID")), String.valueOf(latitude),String.valueOf(longitude));
                            }
                        }, 1000);
                        resumeScanner();
                        break;
                    case 1:
                    case 2:
                        // The order id goes in as msg, so showAlertDialog takes its numeric
                        // branch.
                        showAlertDialog(String.valueOf(order_id),Integer.parseInt(appSettings.getString("driverUID")),tpc,pc);

                        break;
                    default:
                        if(status>=3){
                            deliverOrderItem(replyForThisScan(),db,order_id,tpc,pc,Integer.parseInt(appSettings.getString("driverUID")), String.valueOf(latitude),String.valueOf(longitude));
                        }else {
                            showAlertDialog("notaccepted",order_id,tpc,pc);
                        }
                        break;
                }
            }
        }else{
            showAlertDialog("null",order_id,tpc,pc);
        }
    }
}
