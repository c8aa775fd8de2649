/*
 * Shows the completed-orders layout as a screen with no behavior of its own.
 */
package com.sollalor.androidapps.themes;

import android.app.Activity;
import android.os.Bundle;

public class CompletedOrders extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.completedorders_layout);
	}
}
