/*
 * Keeps the notification-ad settings and schedule in one private SharedPreferences file, through
 * static accessors that each open the file with the caller's Context. Every setter builds a
 * one-key edit and hands it to Prefs.apply. Getters fall back to defaults when a key was never
 * written: disabled, no alarm planned, a 60-minute interval, the application icon, and no sound or
 * vibration. The last ad time has a setter but no reader here.
 */
package in.ubee.api.ads.notification;

import android.content.Context;
import android.content.SharedPreferences;

import in.ubee.private_.Prefs;

import java.util.concurrent.TimeUnit;

/**
 * Stored state and settings of the notification ads.
 */
final class NotificationPreferences
{
	/**
	 * Values are stored under this file name and these keys, so renaming any of them makes the
	 * getters fall back to their defaults for data already saved.
	 */
	private static final String PREFS_NAME = "in.ubee.api.notification_ad";

	private static final String KEY_ENABLED = "enabled";
	private static final String KEY_NEXT_ALARM_TIME = "next_alarm_time";
	private static final String KEY_ALARM_INTERVAL = "alarm_interval";
	private static final String KEY_ICON_RESOURCE_ID = "icon_resource_id";
	private static final String KEY_SOUND_ENABLED = "sound_enabled";
	private static final String KEY_VIBRATION_ENABLED = "vibration_enabled";
	private static final String KEY_LAST_AD_TIME = "last_ad_time";

	/** Used until the server sends a request interval */
	private static final long DEFAULT_ALARM_INTERVAL = TimeUnit.MINUTES.toMillis( 60 );

	private NotificationPreferences()
	{
	}

	static boolean isEnabled( final Context context )
	{
		return getPrefs( context ).getBoolean( KEY_ENABLED, false );
	}

	static void setEnabled( final Context context, final boolean enabled )
	{
		Prefs.apply( getPrefs( context ).edit().putBoolean( KEY_ENABLED, enabled ) );
	}

	/** @return the time (millis) the next alarm is due, or 0 when none is planned */
	static long getNextAlarmTime( final Context context )
	{
		return getPrefs( context ).getLong( KEY_NEXT_ALARM_TIME, 0L );
	}

	static void setNextAlarmTime( final Context context, final long time )
	{
		Prefs.apply( getPrefs( context ).edit().putLong( KEY_NEXT_ALARM_TIME, time ) );
	}

	static long getAlarmInterval( final Context context )
	{
		// Until setAlarmInterval stores a value this returns 3,600,000 ms, the 60 minutes of
		// DEFAULT_ALARM_INTERVAL.
		return getPrefs( context ).getLong( KEY_ALARM_INTERVAL, DEFAULT_ALARM_INTERVAL );
	}

	static void setAlarmInterval( final Context context, final long interval )
	{
		Prefs.apply( getPrefs( context ).edit().putLong( KEY_ALARM_INTERVAL, interval ) );
	}

	/** @return the small icon of the notification; the application icon when none was set */
	static int getIconResourceId( final Context context )
	{
		// Zero serves as the unset marker, so storing 0 through setIconResourceId brings back the
		// application icon.
		final int resId = getPrefs( context ).getInt( KEY_ICON_RESOURCE_ID, 0 );
		return resId != 0 ? resId : context.getApplicationInfo().icon;
	}

	static void setIconResourceId( final Context context, final int resId )
	{
		Prefs.apply( getPrefs( context ).edit().putInt( KEY_ICON_RESOURCE_ID, resId ) );
	}

	static boolean isSoundEnabled( final Context context )
	{
		return getPrefs( context ).getBoolean( KEY_SOUND_ENABLED, false );
	}

	static void setSoundEnabled( final Context context, final boolean enabled )
	{
		Prefs.apply( getPrefs( context ).edit().putBoolean( KEY_SOUND_ENABLED, enabled ) );
	}

	static boolean isVibrationEnabled( final Context context )
	{
		return getPrefs( context ).getBoolean( KEY_VIBRATION_ENABLED, false );
	}

	static void setVibrationEnabled( final Context context, final boolean enabled )
	{
		Prefs.apply( getPrefs( context ).edit().putBoolean( KEY_VIBRATION_ENABLED, enabled ) );
	}

	static void setLastAdTime( final Context context, final long time )
	{
		Prefs.apply( getPrefs( context ).edit().putLong( KEY_LAST_AD_TIME, time ) );
	}

	private static SharedPreferences getPrefs( final Context context )
	{
		// The file is looked up by name on each call rather than held in a field, so any Context
		// of the app reaches the same values.
		return context.getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );
	}
}
