/*
 * Forwards three broadcasts (boot completed, an ads alarm and a notification-ad click) to the
 * NotificationAdManager singleton. Each broadcast first initializes the SDK and is ignored when
 * the ADS module is inactive. Unknown or null actions are dropped, and any Throwable is reported
 * through CriticalErrorManager instead of escaping onReceive.
 */
package in.ubee.api.ads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import in.ubee.api.SdkConfig;
import in.ubee.api.Ubee;
import in.ubee.api.UbeeOptions;
import in.ubee.api.ads.notification.NotificationAdManager;
import in.ubee.private_.CriticalErrorManager;
import in.ubee.private_.LogTags;

/**
 * Receives the Broadcast events for triggering the notification ads events
 */
public class AdReceiver extends BroadcastReceiver {
	
	/*
	 * Logging
	 */
	private static final String TAG = LogTags.forClass(AdReceiver.class);
	
	@Override
	public final void onReceive(Context context, Intent intent) {
		try {
			Ubee.init(context, UbeeOptions.getInstance(context));
			
			if (!SdkConfig.Module.ADS.isActive()) {
				return;
			}
			
			String action = intent.getAction();
			if (action == null) {
				return;
			}
			
			switch (action) {
				
				case Intent.ACTION_BOOT_COMPLETED: {
					onBootCompleted(context);
					break;
				}
				
				// The action string is matched exactly, so it must equal the action of whatever
				// intent the alarm is scheduled with.
				case "in.ubee.api.ALARM_FIRED": {
					onAlarmFired(context);
					break;
				}
				
				case "in.ubee.api.NOTIFICATION_CLICKED": {
					onNotificationClicked(context, intent);
					break;
				}
			}
			
		} catch (Throwable t) {
			CriticalErrorManager.notifyErrorDefault(TAG, t);
		}
	}
	
	private void onBootCompleted(Context context) {
		if (SdkConfig.debugLogging) {
			Log.d(TAG, "Boot was completed");
		}
		
		// After a reboot the manager's onStart is called, giving it the chance to set its
		// scheduling up again.
		NotificationAdManager.getInstance(context).onStart(context);
	}

	private void onAlarmFired(Context context) {
		if (SdkConfig.debugLogging) {
			Log.d(TAG, "Notification alarm was fired");
		}
		
		NotificationAdManager.getInstance(context).rescheduleAlarm(context);
	}

	/**
	 * The whole intent is passed on, so the manager can read whatever the click intent carries.
	 */
	private void onNotificationClicked(Context context, Intent intent) {
		if (SdkConfig.debugLogging) {
			Log.d(TAG, "Notification ad was clicked");
		}
		
		//Manage notification click
		NotificationAdManager.getInstance(context).handleClick(context, intent);
	}
}
