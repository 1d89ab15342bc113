/*
 * Builds a full-screen view that shows a notification ad inside the given activity. An ad web view
 * fills a frame layout and loads the ad, and a padded close image sits in the top end corner above
 * it. Tapping the close image, or any content load error, finishes the hosting activity. An
 * AdVisualizer built from the ad at construction receives the saved and restored instance state.
 * After destroy drops it, save and restore do nothing.
 */
package in.ubee.api.ads.notification;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import in.ubee.android.R;
import in.ubee.api.SdkConfig;
import in.ubee.api.ads.AdError;
import in.ubee.api.ads.interstitial.AdPresenter;
import in.ubee.api.models.NotificationAd;
import in.ubee.api.ui.views.AdWebView;
import in.ubee.private_.AdColors;
import in.ubee.private_.AdVisualizer;
import in.ubee.private_.ConsoleLogger;
import in.ubee.private_.LogTags;

public class NotificationAdInterstitial implements AdPresenter
{
	/**
	 * Used only for the extra error description, which is logged when SdkConfig.debugLogging is
	 * on.
	 */
	public static final String logTag = LogTags.forClass( NotificationAdInterstitial.class );

	private final Activity activity;

	private NotificationAd ad;

	private AdVisualizer adTracker;

	/**
	 * Construct a new presenter to display the Notification Ad content on the specified activity.
	 * @param activity Android Activity where to display this ad.
	 */
	public NotificationAdInterstitial( final Activity activity, final NotificationAd ad )
	{
		this.activity = activity;
		this.ad = ad;

		adTracker = new AdVisualizer( ad );
	}

	@Override
	@SuppressLint("InlinedApi")
	public ViewGroup createView()
	{
		// Converts 10 dp to pixels for the screen density and truncates to int. For example, a
		// density of 2.0 gives 20 px. The value pads every side of the close image, which enlarges
		// its touch area.
		final int margin = (int)TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 10.0F, activity.getResources().getDisplayMetrics() );

		final FrameLayout frameLayout = new FrameLayout( activity );
		frameLayout.setBackgroundColor( AdColors.getBackgroundColor( activity ) );

		final ImageView closeBtn = new ImageView( activity );
		closeBtn.setPadding( margin, margin, margin, margin );

		closeBtn.setImageResource( R.drawable.ub_interstitial_ad_close_button );
		closeBtn.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( final View view )
			{
				closeAd();
			}
		} );

		final AdWebView adWebView = new AdWebView( activity );
		adWebView.setVerticalScrollBarEnabled( true );
		adWebView.setHorizontalScrollBarEnabled( true );
		adWebView.setAdWebViewClient( new AdWebView.AdWebViewClient()
		{
			@Override
			public void onContentError( final AdWebView webView, final AdError error, final String description, final String failingUrl )
			{
				ConsoleLogger.warn( "Notification ad display content error: " + error );
				if ( SdkConfig.debugLogging )
				{
					Log.w( logTag, "Notification ad display content error description: " + description );
				}
				// A failed load closes the whole activity, so an ad that failed to load is never
				// left on screen.
				closeAd();
			}

			@Override
			public void onOpenUrl( final AdWebView webView, final String url )
			{

			}
		} );

		adWebView.loadAd( ad );

		// The order of these two addView calls matters. A FrameLayout draws later children on top,
		// so the close button must come after the full-size web view or it would be hidden under
		// it.
		frameLayout.addView( adWebView, new FrameLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER ) );
		frameLayout.addView( closeBtn, new FrameLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.TOP ) );

		return frameLayout;
	}

	@Override
	public void destroy()
	{
		// With the tracker null, the null checks below turn later save and restore calls into
		// no-ops.
		adTracker = null;
	}

	@Override
	public void saveInstanceState( final Bundle outState )
	{
		if ( adTracker != null )
		{
			adTracker.saveInstanceState( outState );
		}
	}

	@Override
	public void restoreInstanceState( final Bundle savedState )
	{
		if ( adTracker != null )
		{
			adTracker.restoreInstanceState( savedState );
		}
	}

	private void closeAd()
	{
		activity.finish();
	}
}
