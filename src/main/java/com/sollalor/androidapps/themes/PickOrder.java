/*
 * Shows the order-picking web page in a WebView and returns to Home when the page's script calls
 * back through a bridge object. A progress dialog opened in onCreate is dismissed when a page
 * finishes loading or the activity is destroyed. Links on the same https host stay in the WebView,
 * and other links go to another app. The back key steps through WebView history before leaving the
 * activity.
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
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class PickOrder extends BaseActivity {
    private static final String PICK_ORDER_URL = "https://dev.courier.example/app/pick_order.php";
    final Handler myHandler = new Handler();
    ProgressDialog pdlg;
    private WebView webView;
    private String queryString = "";

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pick_order);


        // The extra is appended unencoded after "?", so an extra "a=1" loads the page URL followed
        // by "?a=1". Without it the bare URL is loaded.
        if(getIntent().getStringExtra("queryString") != null){
            queryString = "?"+getIntent().getStringExtra("queryString");
        }

        final JavaScriptInterface jsi = new JavaScriptInterface(this);

        webView = findViewById(R.id.webView1);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setPluginState( WebSettings.PluginState.ON);

        pdlg = ProgressDialog.show(PickOrder.this, "", "Loading...");

        webView.setWebChromeClient(new WebChromeClient());

        // Page scripts see jsi as a global named Android and can call only its methods marked
        // @JavascriptInterface.
        webView.addJavascriptInterface(jsi, "Android");

        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        webView.setWebViewClient(new myWebClient());

        webView.loadUrl(PICK_ORDER_URL + queryString);

    }

    @Override
    protected void onDestroy() {
        // The page may still be loading; its dialog must not outlive the window.
        pdlg.dismiss();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public class myWebClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returns true on both paths, so the WebView never loads a link by default: app pages
            // are loaded explicitly, and anything else is offered to another app.
            if (isAppPage(url)) {
                view.loadUrl(url);
                return true;
            }
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException e) {
                // no application can open this link
            }
            return true;

        }

        /**
         * Requires the https scheme and a case-insensitive host match with PICK_ORDER_URL,
         * ignoring path and port. An http link to the same host fails the test and leaves the
         * WebView.
         */
        private boolean isAppPage(String url) {
            Uri uri = Uri.parse(url);
            String host = Uri.parse(PICK_ORDER_URL).getHost();
            return "https".equalsIgnoreCase(uri.getScheme())
                    && host != null && host.equalsIgnoreCase(uri.getHost());
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Runs after every page load, not just the first, since links within the app reload
            // the WebView.
            pdlg.dismiss();

        }

    }

    public class JavaScriptInterface {
        Context mContext;

        JavaScriptInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void updatePickedOrderStatus(String failureMessage) {
            Intent intent = new Intent(PickOrder.this, Home.class);
            intent.putExtra("failureMessage", failureMessage);
            startActivity(intent);
        }

        @JavascriptInterface
        public void updatePickedOrderStatus(int orderID, int driverID, String pickMessage, String status) {
            Intent intent = new Intent(PickOrder.this, Home.class);
            intent.putExtra("orderID", orderID);
            intent.putExtra("driverID", driverID);
            intent.putExtra("pickMessage", pickMessage);
            intent.putExtra("status", status);
            startActivity(intent);
        }

    }
}
