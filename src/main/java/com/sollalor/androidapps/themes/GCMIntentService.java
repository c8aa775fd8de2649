/*
 * Handles the older GCM push path: it registers with the sender id from GCMCommonUtilities,
 * records the registration id, and processes incoming messages much like the Firebase service, but
 * without location requests. For an activated app, a message that names an order either deletes
 * that order, when its text contains "revoked", or passes it to BaseActivity.downloadSingleOrder.
 * The service then posts a notification and opens NotificationDialog.
 */
package com.sollalor.androidapps.themes;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;

import com.google.android.gcm.GCMBaseIntentService;

public class GCMIntentService extends GCMBaseIntentService {

    public GCMIntentService() {
        super(GCMCommonUtilities.SENDER_ID);
    }
 
    @Override
    protected void onRegistered(Context context, String tmpRegId) {
    	AppSettings settings = new AppSettings(context);
    	settings.putString("gcmRegId", tmpRegId);
    	BaseActivity.tmpRegId = tmpRegId;
        
    }
 
    @Override
    protected void onUnregistered(Context context, String registrationId) {
    }
 
    @Override
    protected void onMessage(Context context, Intent intent) {
    	
    	AppSettings settings = new AppSettings(context);
		// Messages that arrive while the app is not activated are ignored entirely.
		if (settings.getBoolean("appActivated")) {
    		String updatedMessage = intent.getExtras().getString("updatedMessage");
    		String detailedMessage = intent.getExtras().getString("detailedMessage");
    		String orderId = intent.getExtras().getString("orderID");
    	
    		if(!orderId.equals("")){
    			// A revoked order is deleted from Database and the method returns early, with no
    			// notification or dialog.
    			if(updatedMessage.contains("revoked")){
					Database db = new Database(context);
					db.deleteOrder(Integer.parseInt(orderId));
					return;
    			}else{
    				BaseActivity.downloadSingleOrder(context,orderId);
    			}
    		}
    		
    		
			WakeLocker.acquire(context);
			generateNotification(context,updatedMessage);
			Intent notificationIntent = new Intent();
			notificationIntent.setClass(this, NotificationDialog.class);
			// A "yes" value stores the chat text through BaseActivity.addChatMessage and marks the
			// dialog intent so the dialog receives the same flag.
			if(intent.getExtras().getString("isChatMessage").equals("yes")){		
				BaseActivity.addChatMessage(context,detailedMessage);
				notificationIntent.putExtra("isChatMessage", "yes");
			}
			notificationIntent.putExtra("message", detailedMessage);
			// NEW_TASK is required to start an activity from a service context; MULTIPLE_TASK
			// allows a further dialog task alongside an existing one.
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			startActivity(notificationIntent);
		    WakeLocker.release();
    	}
    }
    
    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        return super.onRecoverableError(context, errorId);
    }
 
    @Override
    protected void onDeletedMessages(Context context, int total) {
    }
 
    @Override
    public void onError(Context context, String errorId) {
    }
    
    /**
     * Posts under id 0, so each message replaces the previous notification. Tapping opens Home
     * with notireferrer=Notification, and FLAG_ONE_SHOT lets that intent fire once. The vibration
     * pattern alternates 1s waits with 1s vibrations, starting with a wait.
     */
    private static void generateNotification(Context context, String message) {
        int icon = R.drawable.ic_launcher;
        long when = System.currentTimeMillis();
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
    
        String title = context.getString(R.string.app_name);
        
        NotificationCompat.Builder notiBuilder =  new NotificationCompat.Builder(context);
        Intent notificationIntent = new Intent(context, Home.class);
        notificationIntent.putExtra("notireferrer", "Notification");
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent intent = PendingIntent.getActivity(context, 0,
                notificationIntent, PendingIntent.FLAG_ONE_SHOT);
        
        notiBuilder.setSmallIcon(icon);
        notiBuilder.setContentTitle(title);
        notiBuilder.setContentText(message);
        notiBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        notiBuilder.setVibrate(new long[]{1000,1000,1000,1000,1000});
        notiBuilder.setContentIntent(intent);   
        if(notificationManager != null)
        	notificationManager.notify(0, notiBuilder.build());
    }
}
