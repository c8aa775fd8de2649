package com.sollalor.androidapps.themes;

/**
 * Constants shared by GCM registration and message handling. The class holds only static fields.
 */
public final class GCMCommonUtilities {

	/**
	 * Google API project id registered to use GCM.
	 */
    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID"; 

	/**
	 * Tag used on log messages.
	 */
	static final String TAG = "GCM";

	/**
	 * Intent used to display a message in the screen.
	 */
	static final String DISPLAY_MESSAGE_ACTION = "com.sollalor.androidapps.themess.DISPLAY_MESSAGE";

	/**
	 * Intent's extra that contains the message to be displayed.
	 */
	static final String EXTRA_MESSAGE = "message";
}
