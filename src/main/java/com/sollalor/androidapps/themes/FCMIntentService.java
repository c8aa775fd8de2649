/*
 * Receives Firebase push messages and acts on them only while the "appActivated" setting is true.
 * A message with a getLocation key starts TrackingService. An order message whose text contains
 * "revoked" deletes that order from Database. Other messages go to BaseActivity for order or chat
 * data, then post a status-bar notification and open NotificationDialog. generateNotification
 * builds that notification and creates a channel first on Android 8.0 and later.
 */
package com.sollalor.androidapps.themes;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class FCMIntentService extends FirebaseMessagingService {
	
	/**
	 * This one id is passed to both NotificationChannel and Notification.Builder on API 26 and
	 * later; the two must match for the notification to post on that channel.
	 */
	public static final String NOTIFICATION_CHANNEL_ID = "10001";
	
	@Override
	public void onMessageReceived(RemoteMessage message) {
		super.onMessageReceived(message);

		AppSettings settings = new AppSettings(FCMIntentService.this);
		// Messages that arrive while this setting is false are dropped with no effect.
		if (settings.getBoolean("appActivated")) { 
			
			// A getLocation key, whatever its value, only starts the tracking service; no
			// notification or dialog follows.
			if(message.getData().get("getLocation")!=null){
				Intent intent = new Intent(this,TrackingService.class);
				startService(intent);
			}else{
			
				String updatedMessage = message.getData().get("updatedMessage");
				String detailedMessage = message.getData().get("detailedMessage");
				String orderId = message.getData().get("orderID");
			
				if(!orderId.equals("")){
					// A revoked order is removed locally and the method returns early, so no
					// notification or dialog is shown for it.
					if(updatedMessage.contains("revoked")){
						Database db = new Database(FCMIntentService.this);
						db.deleteOrder(Integer.parseInt(orderId));
						return;
					}else{
						// Any other order message passes its id to
						// BaseActivity.downloadSingleOrder before the notification is posted.
						BaseActivity.downloadSingleOrder(FCMIntentService.this,orderId);
					}
				}
		
		
				WakeLocker.acquire(this);
				generateNotification(this,updatedMessage);
				Intent intent = new Intent();
				intent.setClass(this, NotificationDialog.class);
				// Chat messages are handed to BaseActivity.addChatMessage and flagged with
				// isChatMessage=yes on the dialog intent.
				if(message.getData().get("isChatMessage")!=null && message.getData().get("isChatMessage").equals("yes")){		
					BaseActivity.addChatMessage(FCMIntentService.this,detailedMessage);
					intent.putExtra("isChatMessage", "yes");
				}
				intent.putExtra("message", detailedMessage);
				// NEW_TASK is needed because a service has no activity task to launch into;
				// MULTIPLE_TASK lets a new dialog task open even when one already exists.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				startActivity(intent);
				WakeLocker.release();
			}    
		}
	}
	
	/**
	 * Both branches open Home with notireferrer=Notification on tap and post under id 0, so each
	 * new notification replaces the previous one instead of stacking. Request code 0 with
	 * FLAG_ONE_SHOT lets the tap intent be sent only once.
	 */
	private void generateNotification(FCMIntentService fcmIntentService, String messageTxt) {
		
		String title = getString(R.string.app_name);
		
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O){
	    	Intent notificationIntent = new Intent(this, Home.class);
	        notificationIntent.putExtra("notireferrer", "Notification");
	        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
	                Intent.FLAG_ACTIVITY_SINGLE_TOP);
	        PendingIntent intent = PendingIntent.getActivity(this, 0,
	                notificationIntent, PendingIntent.FLAG_ONE_SHOT);
	        

	        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

	    	NotificationManager mNotificationManager =
	    	        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	    	int importance = NotificationManager.IMPORTANCE_DEFAULT;
	    	
	    	AudioAttributes audioAttributes = new AudioAttributes.Builder()
	    		    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
	    		    .build();
	    	
	    	NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, title, importance);
	    	notificationChannel.setDescription("");
	    	// The pattern alternates off and on times in milliseconds: wait 1s, vibrate 1s, wait
	    	// 1s, vibrate 1s, wait 1s.
	    	notificationChannel.setVibrationPattern(new long[]{1000,1000,1000,1000,1000});
	    	notificationChannel.setSound(notificationSound, audioAttributes);
	    	// Creating a channel whose id already exists adds no second channel, so this call can
	    	// run for every message.
	    	mNotificationManager.createNotificationChannel(notificationChannel);
	    	Notification.Builder notificationBuilder = new Notification.Builder(this,NOTIFICATION_CHANNEL_ID)
	    	        .setSmallIcon(R.drawable.ic_launcher)
	    	        .setContentTitle(title)
	    	        .setContentText(messageTxt)
	    	        .setContentIntent(intent);
	    	
	    	mNotificationManager.notify(0, notificationBuilder.build());
			
		}else{
		
			Intent notificationIntent = new Intent(this, Home.class);
			notificationIntent.putExtra("notireferrer", "Notification");
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
					Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent intent = PendingIntent.getActivity(this, 0,
					notificationIntent, PendingIntent.FLAG_ONE_SHOT);
			
			Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
					
					// Below API 26 the channel id given to the builder is ignored, so sound,
					// vibration and high priority are set on the notification itself.
					NotificationCompat.Builder notificationBuilder =
							new NotificationCompat.Builder(this, "channel_id")
									.setContentTitle(title)
									.setContentText(messageTxt)
									.setPriority(NotificationCompat.PRIORITY_HIGH)
									.setStyle(new NotificationCompat.BigTextStyle())
									.setSound(notificationSound)
									.setVibrate(new long[]{1000,1000,1000,1000,1000})
									.setSmallIcon(R.drawable.ic_launcher)
									.setAutoCancel(true)
									.setContentIntent(intent);
					
					NotificationManager notificationManager =
							(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					if (notificationManager != null) {
						notificationManager.notify(0, notificationBuilder.build());
					}
		}
		
	}

}
