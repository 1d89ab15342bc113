package in.ubee.api.ads.notification;

/**
 * How notification ads are presented: the small icon, and whether they sound and vibrate.
 * Apply it with Ubee.setNotificationAdRequest; it is used for the ads shown after that.
 */
public class NotificationAdRequest
{
	private int notificationIconResourceId;

	private boolean soundEnabled;

	private boolean vibrationEnabled;

	public int getNotificationIconResourceId()
	{
		return notificationIconResourceId;
	}

	/**
	 * @param resId drawable resource of the notification's small icon; 0 uses the application icon
	 */
	public NotificationAdRequest setNotificationIconResourceId( final int resId )
	{
		notificationIconResourceId = resId;
		return this;
	}

	public boolean isSoundEnabled()
	{
		return soundEnabled;
	}

	public NotificationAdRequest setSoundEnabled( final boolean enabled )
	{
		soundEnabled = enabled;
		return this;
	}

	public boolean isVibrationEnabled()
	{
		return vibrationEnabled;
	}

	public NotificationAdRequest setVibrationEnabled( final boolean enabled )
	{
		vibrationEnabled = enabled;
		return this;
	}
}
