package in.ubee.api.ads.notification;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import in.ubee.api.SdkConfig;
import in.ubee.api.ads.AdActivity;
import in.ubee.api.ads.AdError;
import in.ubee.api.ads.AdReceiver;
import in.ubee.api.ads.AdRequest;
import in.ubee.api.ads.AdType;
import in.ubee.api.ads.core.AdClickInfo;
import in.ubee.api.ads.core.AdConfig;
import in.ubee.api.ads.core.AdLoadRequest;
import in.ubee.api.ads.core.InterstitialManager;
import in.ubee.api.location.LocationResultListener;
import in.ubee.api.models.LocateStats;
import in.ubee.api.models.NotificationAd;
import in.ubee.api.models.TimingRecord;
import in.ubee.api.profile.DeviceProfile;
import in.ubee.api.ui.views.AdWebView;
import in.ubee.models.LocationResult;
import in.ubee.private_.AdVisualizer;
import in.ubee.private_.ConsoleLogger;
import in.ubee.private_.CriticalErrorManager;
import in.ubee.private_.LocationAccuracy;
import in.ubee.private_.LocationTracker;
import in.ubee.private_.LogTags;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Class to deal with Notification Ads.
 */
public final class NotificationAdManager implements LocationResultListener
{
	private static final String logTag = LogTags.forClass( NotificationAdManager.class );

	/** Wait until notification ad request is completed */
	private final AtomicBoolean requestPending = new AtomicBoolean( false );

	/** Application context */
	private final Context appContext;

	/** Singleton instance */
	private static NotificationAdManager instance;

	/**
	 * Returns the singleton instance of this class. Uses context.getApplicationContext() method
	 * to extract the application context.
	 * @param context a valid context.
	 * @return the singleton instance.
	 */
	public static synchronized NotificationAdManager getInstance( final Context context )
	{
		if ( instance == null )
		{
			instance = new NotificationAdManager( context );
		}

		return instance;
	}

	private NotificationAdManager( final Context context )
	{
		// initializes the instance fields
		appContext = context.getApplicationContext();
	}

	/**
	 * This has no effect if NotificationAdManager was not activated
	 * @param context Must be a valid context
	 */
	public void ensureAlarm( final Context context )
	{
		// Notification ads was activated but there is no alarm
		if ( NotificationPreferences.isEnabled( context ) && !NotificationAlarm.isAlarmSet( context ) )
		{
			if ( SdkConfig.debugLogging )
			{
				Log.i( logTag, "Notification is enabled but no alarm was found. New Alarm will be turned on" );
			}

			// Tracking, and therefore a request, starts only when the stored next time is due or
			// 0. Otherwise only the missing alarm is restored.
			if ( NotificationPreferences.getNextAlarmTime( context ) <= System.currentTimeMillis() )
			{
				startTracking();
			}

			NotificationAlarm.scheduleAlarm( context );
		}
		else if ( NotificationPreferences.isEnabled( context ) && NotificationAlarm.isAlarmSet( context ) )
		{
			if ( SdkConfig.debugLogging )
			{
				Log.i( logTag, "The notification alarm is on" );
			}
		}
	}

	public void onStart( final Context context )
	{
		ensureAlarm( context );
	}

	/**
	 * ReSchedule the alarm for notification Ads
	 * @param context Must be a valid context
	 */
	public void rescheduleAlarm( final Context context )
	{
		if ( NotificationPreferences.isEnabled( context ) )
		{
			startTracking();
			NotificationAlarm.scheduleAlarm( appContext );
		}
	}

	/**
	 * Enables or disables Notification Ads.
	 * @param context A non-null valid context.
	 * @param enabled Must be <code>false</code> or <code>true</code> to enable or disable
	 *            notification ads.
	 */
	public void setEnabled( final Context context, final boolean enabled )
	{
		// Turns on/off the advertising alarm
		final boolean enableChanged = NotificationPreferences.isEnabled( appContext ) != enabled;
		NotificationPreferences.setEnabled( appContext, enabled );

		if ( enableChanged )
		{
			if ( enabled )
			{
				if ( SdkConfig.debugLogging )
				{
					Log.i( logTag, "Notification Ads Enabled" );
				}

				startTracking();
				NotificationAlarm.scheduleAlarm( appContext );
			}
			else
			{
				if ( SdkConfig.debugLogging )
				{
					Log.i( logTag, "Notification Ads Disabled" );
				}

				stopTracking();
				NotificationAlarm.cancelAlarm( appContext );
			}
		}
	}

	/**
	 * Changes Notification preferences for futures Ads.
	 */
	public void applySettings( final NotificationAdRequest notificationAdRequest )
	{
		// These values are read back by showNotification at display time, so they apply to later
		// ads only.
		NotificationPreferences.setIconResourceId( appContext, notificationAdRequest.getNotificationIconResourceId() );
		NotificationPreferences.setSoundEnabled( appContext, notificationAdRequest.isSoundEnabled() );
		NotificationPreferences.setVibrationEnabled( appContext, notificationAdRequest.isVibrationEnabled() );
	}

	@Override
	public Bundle getExtras()
	{
		return null;
	}

	@Override
	public LocationAccuracy getAccuracy()
	{
		return LocationAccuracy.COARSE;
	}

	@Override
	public void onLocationReceived( final LocationResult locationResult, final LocateStats locateStats )
	{
		try
		{
			// Only a location stamped after startTracking triggers a request. Older cached results
			// are ignored and tracking continues.
			if ( !isLocationFresh( locateStats ) )
			{
				// the location was not acquired after the tracking started
				if ( SdkConfig.debugLogging )
				{
					Log.i( logTag, "Notification listener received an outdated LocationResult" );
				}

				return;
			}

			// already got here and process is triggered.
			stopTracking();

			// Only one ad request may be in flight. The flag is cleared on load, on error, or when
			// there is no location.
			if ( requestPending.compareAndSet( false, true ) )
			{
				if ( SdkConfig.debugLogging )
				{
					Log.i( logTag, "Notification locationResult received" );
				}

				// if location is available request the ad
				if ( locationResult.hasLocation() )
				{
					final AdLoadRequest request = new AdLoadRequest( AdType.NOTIFICATION, AdRequest.defaultRequest( appContext ), 10 );

					InterstitialManager.request( new NotificationAdLoader( appContext, request )
					{
						@Override
						public void onAdLoaded( final NotificationAd notificationAd, final Bitmap image, final AdWebView webView )
						{
							onAdReceived( notificationAd, image );
							requestPending.set( false );
						}

						@Override
						public void onAdError( final AdError error )
						{
							if ( SdkConfig.debugLogging )
							{
								Log.w( NotificationAdManager.logTag, "Notification Request error: " + error );
							}

							requestPending.set( false );
						}

						@Override
						public void onConfigLoaded( final AdConfig config )
						{
							// The server config sets the next due time to now + nextRequestDelay
							// and stores the interval. scheduleAlarm then uses this future time.
							// For example, a 30 minute delay puts the alarm at now + 30 min.
							NotificationPreferences.setNextAlarmTime( appContext, System.currentTimeMillis() + config.getNextRequestDelay() );
							NotificationPreferences.setAlarmInterval( appContext, config.getRequestInterval() );
							NotificationAlarm.scheduleAlarm( appContext );
						}
					} );
				}
				else
				{
					if ( SdkConfig.debugLogging )
					{
						Log.i( logTag, "Notification AdRequest failure: Location Unavailable" );
					}

					requestPending.set( false );
				}
			}
			else if ( SdkConfig.debugLogging )
			{
				Log.i( logTag, "Location received on NotificationManager but it's locked" );
			}

		}
		catch ( final Throwable ex )
		{
			CriticalErrorManager.notifyErrorWithFlag( logTag, ex, SdkConfig.Module.ADS, true );
		}
	}

	private void onAdReceived( final NotificationAd notificationAd, final Bitmap bitmap )
	{
		try
		{
			ConsoleLogger.info( "NotificationAd Received" );
			NotificationPreferences.setLastAdTime( appContext, System.currentTimeMillis() );
			showNotification( notificationAd, bitmap );
		}
		catch ( final Throwable ex )
		{
			CriticalErrorManager.notifyErrorWithFlag( logTag, ex, SdkConfig.Module.ADS, true );
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void showNotification( final NotificationAd notificationAd, final Bitmap bitmap )
	{
		// Enabled is checked again because it may have been switched off while the ad loaded.
		// Below Honeycomb nothing is shown, though the last ad time was already stored.
		if ( NotificationPreferences.isEnabled( appContext ) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
		{
			// Create a new notificationIntent with the response stored in it.
			Intent notificationIntent = new Intent( appContext, AdReceiver.class );
			notificationIntent.setAction( "in.ubee.api.NOTIFICATION_CLICKED" );
			notificationIntent.putExtra( "NOTIFICATION_EXTRA_NOTIFICATION_AD", notificationAd );
			notificationIntent.getSerializableExtra( "NOTIFICATION_EXTRA_NOTIFICATION_AD" );
			// Request code 1 keeps this separate from the alarm intent (code 0).
			// FLAG_CANCEL_CURRENT makes the extra hold the latest ad.
			final PendingIntent pendingNotificationIntent = PendingIntent.getBroadcast( appContext, 1, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT );

			final NotificationCompat.Builder nb = new NotificationCompat.Builder( appContext );
			nb.setAutoCancel( true );
			nb.setContentIntent( pendingNotificationIntent );

			nb.setContentTitle( notificationAd.getTitle() );
			nb.setSmallIcon( NotificationPreferences.getIconResourceId( appContext ) );
			nb.setContentText( notificationAd.getMessage() );
			if ( bitmap != null )
			{
				nb.setLargeIcon( bitmap );
			}

			new NotificationCompat.BigTextStyle( nb ).bigText( notificationAd.getMessage() );

			final Notification n = nb.build();

			// verify the current notification preferences
			if ( NotificationPreferences.isSoundEnabled( appContext ) )
			{
				// Defaults are OR-ed into the built notification according to the stored
				// preferences.
				n.defaults |= Notification.DEFAULT_SOUND;
			}

			if ( NotificationPreferences.isVibrationEnabled( appContext ) )
			{
				n.defaults |= Notification.DEFAULT_VIBRATE;
			}

			final NotificationManager nm = (NotificationManager)appContext.getSystemService( Context.NOTIFICATION_SERVICE );
			// A fixed id means a new ad replaces the previous notification instead of stacking.
			nm.notify( 8233, n );

			new AdVisualizer( notificationAd ).visualize( appContext );

			if ( SdkConfig.debugLogging )
			{
				Log.i( logTag, "Notification ad showed." );
			}
		}
	}

	/**
	 * Return if Notification Ads Enabled
	 * @return TRUE if Notification Ads Enabled
	 */
	public boolean isEnabled()
	{
		return NotificationPreferences.isEnabled( appContext );
	}

	public void handleClick( final Context context, final Intent intent )
	{
		try
		{
			// get the Notification Ad data from the intent
			final NotificationAd notificationAd = (NotificationAd)intent.getSerializableExtra( "NOTIFICATION_EXTRA_NOTIFICATION_AD" );

			// now present the Notification
			// we should either handle the url associated with the Notification
			// if there is a listener registered in the SDK. Otherwise it must display
			// the Notification content using AdActivity.

			final boolean hasListener = DeviceProfile.hasUrlListener( context, notificationAd.getUrl() );
			// This is the same URL-listener test used when loading the ad. When the URL has no
			// handler, the html content is shown instead.
			if ( hasListener )
			{
				AdActivity.startActivityToManageAdClick( context, notificationAd, AdClickInfo.createFromAd( notificationAd, notificationAd.getClickUrl() ) );
			}
			else
			{
				// A new intent for the activity that will display the notification
				AdActivity.startActivityToShowNotificationAd( context, notificationAd );
			}
		}
		catch ( final Throwable ex )
		{
			CriticalErrorManager.notifyErrorWithFlag( logTag, ex, SdkConfig.Module.ADS, true );
		}
	}

	/**
	 * This holds the time tracking started, or 0 while stopped. isLocationFresh compares location
	 * timestamps against it.
	 */
	private long trackingStartedAt;

	private void startTracking()
	{
		LocationTracker.getInstance( appContext ).addListener( this, LocationTracker.Mode.ACTIVE, true );
		trackingStartedAt = System.currentTimeMillis();
	}

	private void stopTracking()
	{
		LocationTracker.getInstance( appContext ).removeListener( this );
		trackingStartedAt = 0L;
	}

	private boolean isLocationFresh( final LocateStats newStats )
	{
		final TimingRecord ubeePositionRecord = newStats.getRecord( TimingRecord.Type.UBEE_LOCATION );

		// A missing location record never counts as fresh.
		return (ubeePositionRecord != null && ubeePositionRecord.getTimestamp() > trackingStartedAt);
	}
}
