/*
 * Loads a delivery-signing web page with the query string Scanner supplies, and lets that page
 * report its outcome through a JavaScript bridge named Android. Links to the same scheme, host and
 * port stay in the WebView; other links are handed to an external app. A progress dialog opened
 * before the load closes when a page finishes or the activity is destroyed. Either bridge method
 * opens Home with the result and finishes this screen.
 */
package com.sollalor.androidapps.themes;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class SignOrder extends BaseActivity {
    private static final String PAGE_URL = "https://dev.delivery-service.example/app/deliver_order.php";
    ProgressDialog pdlg;
    private WebView webView;
    final Handler myHandler = new Handler();
    private String queryString="";

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sign_order);
        if(getIntent().getStringExtra("queryString")!=null){
            // Adding the question mark here means PAGE_URL+queryString is just the bare page when
            // no extra was passed.
            queryString="?"+getIntent().getStringExtra("queryString");
            Log.d("TAG19SO",queryString);
        }
        JavaScriptInterface jsi = new JavaScriptInterface(this);
        webView = (WebView) findViewById(R.id.webView1);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        pdlg = ProgressDialog.show(SignOrder.this, "", "Loading...");
        webView.setWebChromeClient(new WebChromeClient());
        // Page scripts see window.Android, but only the methods marked @JavascriptInterface can be
        // called.
        webView.addJavascriptInterface(jsi, "Android");
        webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        webView.setWebViewClient(new myWebClient());
        Log.d("TAG19URL",PAGE_URL+queryString);
        webView.loadUrl(PAGE_URL+queryString);

    }

    /**
     * Only scheme, host and port are compared; path and query are ignored. A link to the same host
     * with an explicit :8443 has port 8443 against -1 for the page, so it opens externally.
     */
    private boolean isPageOrigin(String url) {
        Uri target = Uri.parse(url);
        Uri page = Uri.parse(PAGE_URL);
        return page.getScheme().equalsIgnoreCase(target.getScheme())
                && page.getHost().equalsIgnoreCase(target.getHost())
                && page.getPort() == target.getPort();
    }
    @Override
    protected void onDestroy() {
        // The page may still be loading; its dialog must not outlive the window.
        pdlg.dismiss();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        // If it wasn't the Back key or there's no web page history, bubble up to the default
        // system behavior (probably exit the activity)
        return super.onKeyDown(keyCode, event);
    }

    public class JavaScriptInterface {

        Context mContext;

        /** Instantiate the interface and set the context */
        JavaScriptInterface(Context c) {
            mContext = c;
        }
        @JavascriptInterface
        public void updateDeliveredOrderStatus(String message){
            // Failure path: Home receives only failureMessage.
            Intent home_activity = new Intent(SignOrder.this, Home.class);
            home_activity.putExtra("failureMessage", message);
            home_activity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(home_activity);
            finish();

        }
        @JavascriptInterface
        public void updateDeliveredOrderStatus(int orderID,int driverID,String message,String status){
            // Success path: Home receives orderID, driverID, successMessage and status.
            Intent home_activity = new Intent(SignOrder.this, Home.class);
            home_activity.putExtra("orderID", orderID);
            home_activity.putExtra("driverID", driverID);
            home_activity.putExtra("successMessage", message);
            home_activity.putExtra("status",status);
            home_activity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(home_activity);
            finish();
        }
    }
    public class myWebClient extends WebViewClient
    {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url != null && isPageOrigin(url)) {
                // Loading the URL here and returning true keeps same-origin links inside this
                // view.
                view.loadUrl(url);
            } else if (url != null) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    // A link that no installed app can handle is only logged.
                    Log.d("TAG19SO", url);
                }
            }
            return true;
        }

        @Override
        public void onPageFinished(WebView view,final String url){
            super.onPageFinished(view,url);
            // Runs for every page that finishes, including later navigations; dismissing a dialog
            // that is already closed has no effect.
            pdlg.dismiss();
        }
    }


}
