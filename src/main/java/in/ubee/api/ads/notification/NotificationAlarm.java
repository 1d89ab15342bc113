/*
 * Schedules, cancels and checks one wakeup alarm that broadcasts an ALARM_FIRED action to
 * AdReceiver. Every operation rebuilds the same PendingIntent with the same component, action and
 * request code 0, so the system treats them as one alarm. Scheduling replaces it, cancelling
 * removes it, and the check only looks it up. The alarm time and interval come from
 * NotificationPreferences.
 */
package in.ubee.api.ads.notification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import in.ubee.api.SdkConfig;
import in.ubee.api.ads.AdReceiver;
import in.ubee.private_.LogTags;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Class to deal with operations about the notification alarm.
 */
final class NotificationAlarm
{
	private static final String logTag = LogTags.forClass( NotificationAdManager.class );

	static void scheduleAlarm( final Context context )
	{
		long nextAlarmTime = NotificationPreferences.getNextAlarmTime( context );
		final long updateAlarmInterval = NotificationPreferences.getAlarmInterval( context );

		// make sure it won't be set on the past
		if ( System.currentTimeMillis() > nextAlarmTime )
		{
			// A stored time in the past, such as the 0 written by cancelAlarm, moves the alarm to
			// one interval from now.
			nextAlarmTime = System.currentTimeMillis() + updateAlarmInterval;
		}

		final AlarmManager alarmManager = (AlarmManager)context.getSystemService( Context.ALARM_SERVICE );
		// RTC_WAKEUP fires at wall-clock time even if the device is asleep. FLAG_CANCEL_CURRENT
		// replaces any earlier matching pending intent.
		alarmManager.set( AlarmManager.RTC_WAKEUP, nextAlarmTime, getAlarmIntent( context, PendingIntent.FLAG_CANCEL_CURRENT ) );

		// Log notification alarm
		if ( SdkConfig.debugLogging )
		{
			final long minutes = TimeUnit.MILLISECONDS.toMinutes( updateAlarmInterval );
			Log.i( logTag, "Notification alarm scheduled to " + new Date( nextAlarmTime ).toString() + " (in " + minutes + " minutes)" );
		}
	}

	static void cancelAlarm( final Context context )
	{
		final AlarmManager alarmManager = (AlarmManager)context.getSystemService( Context.ALARM_SERVICE );
		NotificationPreferences.setNextAlarmTime( context, 0L );

		final PendingIntent alarmIntent = getAlarmIntent( context, PendingIntent.FLAG_CANCEL_CURRENT );
		alarmManager.cancel( alarmIntent );
		// The pending intent itself is cancelled as well as the alarm. Without this, isAlarmSet
		// would still find it and return true.
		alarmIntent.cancel();

		// Log cancel notification alarm
		if ( SdkConfig.debugLogging )
		{
			Log.d( logTag, "Notification alarm cancelled" );
		}
	}

	private static PendingIntent getAlarmIntent( final Context context, final int flags )
	{
		final Intent intent = new Intent( context, AdReceiver.class );
		intent.setAction( "in.ubee.api.ALARM_FIRED" );
		return PendingIntent.getBroadcast( context, 0, intent, flags );
	}

	static boolean isAlarmSet( final Context context )
	{
		// FLAG_NO_CREATE makes getBroadcast return null when no matching pending intent exists, so
		// the check never creates one.
		return getAlarmIntent( context, PendingIntent.FLAG_NO_CREATE ) != null;
	}
}
