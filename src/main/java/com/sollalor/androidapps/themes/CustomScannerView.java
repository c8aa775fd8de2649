package com.sollalor.androidapps.themes;

import android.content.Context;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * The camera view that Scanner reads QR codes with.
 */
public class CustomScannerView extends ZXingScannerView {

    public CustomScannerView(Context context) {
        super(context);
    }
}
