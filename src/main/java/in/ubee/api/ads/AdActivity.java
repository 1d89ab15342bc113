/*
 * One activity handles four ad tasks, chosen by an ExecutionMode that the static startActivityTo
 * helpers put in the intent and that onSaveInstanceState stores again for recreation. onCreate
 * initializes the SDK and stops if the ADS module is inactive. It then hands off to a click
 * manager, a JavaScript-enabled WebView, or an AdPresenter for interstitial or notification ads.
 * Resume, back, save and destroy dispatch on the stored mode to the same helper objects, and each
 * of them catches any Throwable and routes it to onError, which reports it and finishes the
 * activity.
 */
package in.ubee.api.ads;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import in.ubee.android.R;
import in.ubee.api.SdkConfig;
import in.ubee.api.Ubee;
import in.ubee.api.UbeeOptions;
import in.ubee.api.ads.core.AdClickInfo;
import in.ubee.api.ads.core.InterstitialManager;
import in.ubee.api.ads.interstitial.AdPresenter;
import in.ubee.api.ads.interstitial.InterstitialAd;
import in.ubee.api.ads.interstitial.InterstitialAdPresenter;
import in.ubee.api.ads.notification.NotificationAdInterstitial;
import in.ubee.api.models.AdResponse;
import in.ubee.api.models.NotificationAd;
import in.ubee.private_.AdClickManager;
import in.ubee.private_.CriticalErrorManager;
import in.ubee.private_.LogTags;

/**
 * Only the lint check for manifest registration is suppressed; startActivity can resolve this
 * class only if the host app's manifest declares it.
 */
@SuppressLint("Registered")
public class AdActivity extends Activity {

	/*
	 * What the activity was started for
	 */
	private static enum ExecutionMode {
		/**
		 * Enum constants are Serializable, which is how the mode travels through intent extras and
		 * the saved-instance Bundle.
		 */
		MANAGE_AD_CLICK,
		SHOW_AD_CONTENT_IN_WEBVIEW,
		SHOW_INTERSTITIAL_AD_BANNER,
		SHOW_NOTIFICATION_AD_BANNER,
	}
	
	/*
	 * Logging
	 */
	private static final String TAG = LogTags.forClass(AdActivity.class);
	
	/*
	 * Constants
	 */
	private static final String EXTRA_PARAM_EXECUTION_MODE = "ExecutionMode";
	/**
	 * Holds an AdResponse in click-management and notification modes; the other helpers leave it
	 * out, so it reads back as null.
	 */
	private static final String EXTRA_PARAM_ADVERTISEMENT = "advertisement";
	/**
	 * Holds the AdClickInfo used by the click manager and, in WebView mode, as the source of the
	 * URL to load.
	 */
	private static final String EXTRA_PARAM_AD_CLICK_URLS = "ad_click_url";
	
	/*
	 * Member attributes
	 */
	private ExecutionMode mMode;
	
	/*
	 * Back button helpers
	 */
	private WebView mWebView;
	
	/*
	 * Interstitial Ad
	 */
	private AdPresenter mAdPresenter;
	
	/*
	 * Manage ad clicks
	 */
	private AdClickManager mAdClickManager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try {
			// The SDK is set up with this context's options before the ADS-module check below
			// reads SdkConfig.
			Ubee.init(this, UbeeOptions.getInstance(this));
			
			if (!SdkConfig.Module.ADS.isActive()) {
				// Finishing here leaves mMode null, which is why onDestroy checks it before
				// switching.
				finish();
				return;
			}
			
			/*
			 * Get execution mode
			 */
			mMode = getExecutionMode(savedInstanceState);
			
			/*
			 * Get extras
			 */
			AdResponse advertisement = (AdResponse) getIntent().getSerializableExtra(EXTRA_PARAM_ADVERTISEMENT);
			// A missing extra reads back as null; each branch below uses only the extras its mode
			// is started with.
			AdClickInfo adClickInfo = (AdClickInfo) getIntent().getSerializableExtra(EXTRA_PARAM_AD_CLICK_URLS);
			
			// If no mode was supplied, mMode is null and switching on it throws; the outer catch
			// then reports the error and finishes.
			switch (mMode) {
				
				case MANAGE_AD_CLICK:
					if (SdkConfig.debugLogging) {
						Log.i(TAG, "Creating AdActivity for managing ad click");
					}
					loadAdClickManager(advertisement, adClickInfo, savedInstanceState);
					break;
					
				case SHOW_AD_CONTENT_IN_WEBVIEW:
					if (SdkConfig.debugLogging) {
						Log.i(TAG, "Creating AdActivity to show content using webview");
					}
					// Without click info this call throws, and the catch below closes the activity
					// instead of showing an empty page.
					loadAdContentInWebView(adClickInfo.getUrl());
					break;
					
				case SHOW_INTERSTITIAL_AD_BANNER:
					if (SdkConfig.debugLogging) {
						Log.i(TAG, "Creating AdActivity to show interstitial ad");
					}
					loadInterstitialAd(savedInstanceState);
					break;
					
				case SHOW_NOTIFICATION_AD_BANNER:
					if (SdkConfig.debugLogging) {
						Log.i(TAG, "Creating AdActivity to show notification ad");
					}
					loadNotificationAd(advertisement, savedInstanceState);
					break;
			}
			
		} catch (Throwable e) {
			onError(e);
		}
	}

	private ExecutionMode getExecutionMode(Bundle savedInstanceState) {
		// On first creation the mode comes from the intent extras; after recreation it comes from
		// the bundle written in onSaveInstanceState. If the intent carries no extras at all,
		// getExtras() is null and this line throws.
		return (ExecutionMode) (savedInstanceState == null ? getIntent().getExtras() : savedInstanceState).getSerializable(EXTRA_PARAM_EXECUTION_MODE);
	}
	
	private void loadAdClickManager(AdResponse ad, AdClickInfo adClick, Bundle savedInstanceState) {
		mAdClickManager = new AdClickManager(ad, adClick);
		// Passing the saved bundle lets the manager restore what it wrote in onSaveInstanceState;
		// it is null on first creation.
		mAdClickManager.onCreate(savedInstanceState);
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void loadAdContentInWebView(String url) {
		// The theme is set before any view is built or attached, so the web page shows under an
		// action bar whose title onReceivedTitle updates.
		setTheme(R.style.Theme_UBAdActivity_ActionBar);
		
		final SwipeRefreshLayout swipeLayout = new SwipeRefreshLayout(this);
		// The pull gesture is disabled; the layout serves only as a loading indicator, driven by
		// setRefreshing in the page callbacks below.
		swipeLayout.setEnabled(false);
		
		swipeLayout.setColorSchemeResources(android.R.color.background_dark);
		
		mWebView = new WebView(this);
		mWebView.getSettings().setJavaScriptEnabled(true);
		
		mWebView.setWebViewClient(new WebViewClient(){
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// The spinner shows from page start until onPageFinished clears it, including for
				// pages reached through links.
				swipeLayout.setRefreshing(true);
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				swipeLayout.setRefreshing(false);
			}
		});
		
		mWebView.setWebChromeClient(new WebChromeClient() {
		       public void onReceivedTitle(WebView view, String title) {
		    	   // The page's title becomes the activity title shown in the action bar.
		    	   setTitle(title);
		       }
	    });
		
		swipeLayout.addView(mWebView);
		mWebView.loadUrl(url);
		
		setContentView(swipeLayout);
	}
	
	private void loadInterstitialAd(Bundle savedInstanceState) {
		// The ad comes from the shared InterstitialManager, not from the intent, which is why
		// startActivityToShowInterstitialAd passes no advertisement.
		InterstitialAd interstitialAd = InterstitialManager.getInstance(this).getInterstitialAd();
		
		if (interstitialAd == null) {
			finish();
			return;
		}
		
		mAdPresenter = new InterstitialAdPresenter(this, interstitialAd);
		// On first creation savedInstanceState is null; the presenter receives it either way.
		mAdPresenter.restoreInstanceState(savedInstanceState);
		
		// The ad's orientation is compared with Configuration constants; landscape locks to sensor
		// landscape, and anything else goes to the portrait branch.
		if (interstitialAd.getScreenOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}else{
			// Any other orientation falls back to portrait.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}
		
		setContentView(mAdPresenter.createView());
	}
	
	private void loadNotificationAd(AdResponse notificationAd, Bundle savedInstanceState) {
		if (notificationAd == null) {
			finish();
			return;
		}
		
		// The cast relies on the advertisement extra being a NotificationAd, which
		// startActivityToShowNotificationAd guarantees by its parameter type.
		mAdPresenter = new NotificationAdInterstitial(this, (NotificationAd) notificationAd);
		mAdPresenter.restoreInstanceState(savedInstanceState);
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		
		setContentView(mAdPresenter.createView());
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		try {
			// The module is checked again on every resume, so an activity returned to after the
			// ADS module was deactivated closes itself.
			if (!SdkConfig.Module.ADS.isActive()) {
				finish();
				return;
			}
			
			if (mMode == ExecutionMode.MANAGE_AD_CLICK && mAdClickManager != null) {
				
				// The click manager is asked on each resume whether its work is still valid; if
				// not, the activity closes rather than staying open with nothing to do.
				if (mAdClickManager.isValid()) {
					mAdClickManager.onResume(this);
				}else{
					finish();
				}
			}
			
		} catch (Throwable e) {
			onError(e);
		}
	}
	
	@Override
	public void onBackPressed() {
		try {
			// In WebView mode, back first walks the page history; only on the first page does it
			// close the activity.
			if (mMode == ExecutionMode.SHOW_AD_CONTENT_IN_WEBVIEW) {
				//Go back in webview history or close activity
				if (mWebView != null && mWebView.canGoBack()) {
					mWebView.goBack();
					
				}else{
					super.onBackPressed();
				}
			}else{
				super.onBackPressed();
			}
			
		} catch (Throwable e) {
			onError(e);
		}
	}
	
	@Override
	protected void onDestroy() {
		// super.onDestroy stays outside the try so it always runs, even if a manager throws.
		try {
			
			//Managers can perform a last transaction; mMode is null after an early finish
			if (mMode != null) switch (mMode) {
			
				// WebView mode needs no cleanup in this switch, so only the click manager and the
				// two presenter modes are handled.
				case MANAGE_AD_CLICK:
					if (mAdClickManager != null) {
						mAdClickManager.onDestroy(this);
					}
					break;
					
				case SHOW_INTERSTITIAL_AD_BANNER:
				case SHOW_NOTIFICATION_AD_BANNER:
					if (mAdPresenter != null) {
						mAdPresenter.destroy();
					}
					break;
			}
			
		} catch (Throwable e) {
			onError(e);
		}
		
		super.onDestroy();
	}
	
	
	@Override
	protected void onSaveInstanceState(@NonNull Bundle outState) {
		try {
			super.onSaveInstanceState(outState);
			// The mode is written under the same key the intent used, so getExecutionMode can read
			// either source the same way; the helpers write into this bundle too and need keys
			// that differ from it.
			outState.putSerializable(EXTRA_PARAM_EXECUTION_MODE, mMode);
			
			if (mAdClickManager != null) {
				mAdClickManager.onSaveInstanceState(outState);
			}
			
			if (mAdPresenter != null) {
				mAdPresenter.saveInstanceState(outState);
			}
			
		} catch (Throwable e) {
			onError(e);
		}
	}
	
	/**
	 * Also reached from onDestroy, where finish() is called on an activity that is already
	 * finishing.
	 */
	private void onError(Throwable e) {
		CriticalErrorManager.notifyErrorDefault(TAG, e);
		finish();
	}
	
	public static void startActivityToManageAdClick(Context context, AdResponse advertisement, AdClickInfo adClickUrls) {
		startActivity(context, ExecutionMode.MANAGE_AD_CLICK, advertisement, adClickUrls);
	}
	
	/**
	 * No advertisement is passed; only the click info, whose URL the WebView loads.
	 */
	public static void startActivityToShowAdContentInWebView(Context context, AdClickInfo adClickUrls) {
		startActivity(context, ExecutionMode.SHOW_AD_CONTENT_IN_WEBVIEW, null, adClickUrls);
	}
	
	public static void startActivityToShowInterstitialAd(Context context) {
		startActivity(context, ExecutionMode.SHOW_INTERSTITIAL_AD_BANNER, null, null);
	}
	
	public static void startActivityToShowNotificationAd(Context context, NotificationAd notificationAd) {
		startActivity(context, ExecutionMode.SHOW_NOTIFICATION_AD_BANNER, notificationAd, null);
	}
	
	private static void startActivity(Context context, ExecutionMode executionMode, AdResponse advertisement, AdClickInfo adClickUrls) {
		Intent intent = new Intent(context, AdActivity.class);
		
		if (executionMode != null) {
			intent.putExtra(EXTRA_PARAM_EXECUTION_MODE, executionMode);
		}
		
		if (advertisement != null) {
			intent.putExtra(EXTRA_PARAM_ADVERTISEMENT, advertisement);
		}
		
		if (adClickUrls != null) {
			intent.putExtra(EXTRA_PARAM_AD_CLICK_URLS, adClickUrls);
		}
		
		// Starting an activity from a non-Activity context such as the application or a receiver
		// requires FLAG_ACTIVITY_NEW_TASK.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		
		context.startActivity(intent);
	}
}
