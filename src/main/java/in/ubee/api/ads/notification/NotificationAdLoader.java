package in.ubee.api.ads.notification;

import android.content.Context;
import android.graphics.Bitmap;

import in.ubee.api.SdkConfig;
import in.ubee.api.UbeeSdk;
import in.ubee.api.ads.AdError;
import in.ubee.api.ads.core.AdLoadRequest;
import in.ubee.api.ads.core.AdLoader;
import in.ubee.api.models.NotificationAd;
import in.ubee.api.profile.DeviceProfile;
import in.ubee.api.ui.views.AdWebView;
import in.ubee.private_.ConsoleLogger;
import in.ubee.private_.CountDownTask;
import in.ubee.private_.CriticalErrorManager;
import in.ubee.private_.LogTags;
import in.ubee.private_.ModelParser;
import in.ubee.private_.SdkHelper;
import in.ubee.private_.ResultCallback;
import in.ubee.private_.SdkException;

import org.json.JSONObject;

/**
 * NotificationAdLoader requests and loads Notification Ads. The ad is reported as loaded only
 * after its image and, when needed, its html content were loaded.
 */
public abstract class NotificationAdLoader extends AdLoader
{
	/** Android logging tag */
	private static final String logTag = LogTags.forClass( NotificationAdLoader.class );

	/** Notification Ad received from server */
	private NotificationAd ad;

	/** Image Bitmap to be displayed */
	private Bitmap image;

	/** Rich Media to be displayed* */
	private AdWebView webView;

	/** Task to notify when all media was loaded (Html and Image) and it's ready for display */
	private CountDownTask displayTask = new CountDownTask()
	{
		@Override
		protected void onComplete()
		{
			// onComplete can run on whichever thread made the last countDown (the image callback
			// or the WebView client), so onAdLoaded is always posted to the main thread.
			post( new Runnable()
			{
				@Override
				public void run()
				{
					// display content was loaded but let's double check if no error occurred
					if ( !hasFailed() )
					{
						onAdLoaded( ad, image, webView );
					}
				}
			} );
		}
	};

	/**
	 * Initializes a new AdLoader to load notification ad
	 * @param request details of the request for this AdLoader.
	 */
	public NotificationAdLoader( final Context context, final AdLoadRequest request )
	{
		super( context, request );
	}

	/**
	 * Callback called when the AdLoader has its Ad object set.
	 * @param ad Ad Object must be in instance requested in the constructor.
	 * @param image the loaded image
	 * @param webView the loaded html content, or null when the content is not shown in a WebView
	 */
	public abstract void onAdLoaded( NotificationAd ad, Bitmap image, AdWebView webView );

	@Override
	protected void handleResponse( final JSONObject body, final long requestId ) throws Throwable
	{
		ad = (NotificationAd)ModelParser.parse( body, getAdRequest().getAdType() );
		ad.setRequestTime( requestId );

		loadConfig( body );

		final String urlString = ad.getUrl();
		final String htmlString = ad.getHtml();

		// checks if there is a displayable content
		final boolean hasListener = DeviceProfile.hasUrlListener( getContext(), urlString );
		final boolean hasContent = !SdkHelper.isEmpty( htmlString );

		if ( !hasListener && !hasContent )
		{
			// The warning depends on whether the ad has a URL with no handler or has neither URL
			// nor html.
			if ( ad.getUrl() != null )
			{
				ConsoleLogger.warn( "No listener for the url " + ad.getUrl() );
			}
			else
			{
				ConsoleLogger.warn( "The notification does not have any displayable content" );
			}

			notifyError( AdError.REQUEST_INVALID );
			return;
		}

		// A URL listener takes precedence over html. When the URL can be handled, no WebView is
		// created and onAdLoaded receives a null webView.
		final boolean showContentInWebView = !hasListener && !SdkHelper.isEmpty( htmlString );

		// The count must be set before either load starts, so that no countDown can reach zero
		// early. It is 2 when waiting for the WebView and the image, and 1 for the image only.
		displayTask.setCount( showContentInWebView ? 2 : 1 );

		if ( showContentInWebView )
		{
			// request content in WebView
			post( new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						AdWebView contentWebView = new AdWebView( getContext() );
						contentWebView.setAdWebViewClient( new AdWebView.AdWebViewClient()
						{
							@Override
							public void onContentLoaded( AdWebView webView )
							{
								NotificationAdLoader.this.webView = webView;
								displayTask.countDown();
							}

							@Override
							public void onContentError( AdWebView webView, AdError error, String description, String failingUrl )
							{
								super.onContentError( webView, error, description, failingUrl );
								// After an error the count never reaches zero, and hasFailed
								// blocks onAdLoaded even if the image arrives.
								notifyError( error );
							}
						} );

						contentWebView.loadAd( ad );
					}
					catch ( final Throwable ex )
					{
						CriticalErrorManager.notifyErrorWithFlag( logTag, ex, SdkConfig.Module.ADS, true );
						notifyError( AdError.INTERNAL_ERROR );
					}
				}
			} );
		}

		// The image is always loaded, whichever way the content is shown.
		UbeeSdk.getInstance( getContext() ).loadImage( ad.getImageUrl(), new ResultCallback<Bitmap>()
		{
			@Override
			public void onSuccess( final Bitmap imageBitmap )
			{
				image = imageBitmap;
				displayTask.countDown();
			}

			@Override
			public void onFailure( final SdkException error )
			{
				onError( error );
			}
		} );
	}
}
