/*
 * Builds the content view that AdActivity shows for an interstitial ad and connects it to
 * impression and click handling. createView stacks a full size AdWebView under a close button in a
 * FrameLayout. When the web content loads, the view is marked shown and AdVisualizer records the
 * impression; a content error closes the activity, and a link opens AdActivity's click handling.
 * AdVisualizer also saves and restores its state through this presenter's state calls.
 */
package in.ubee.api.ads.interstitial;

import android.app.Activity;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import in.ubee.android.R;
import in.ubee.api.ads.AdActivity;
import in.ubee.api.ads.AdError;
import in.ubee.api.ads.core.AdClickInfo;
import in.ubee.api.ui.views.AdWebView;
import in.ubee.private_.AdColors;
import in.ubee.private_.AdVisualizer;
import in.ubee.private_.ConsoleLogger;

/**
 * Shows an interstitial ad's html full screen with a close button. A link in the ad is handled
 * as an ad click; the impression is recorded when the content has loaded.
 */
public class InterstitialAdPresenter implements AdPresenter {

    private final Activity activity;
    private final InterstitialAd ad;
    private final AdVisualizer adTracker;

    public InterstitialAdPresenter(Activity activity, InterstitialAd interstitialAd) {
        this.activity = activity;
        this.ad = interstitialAd;
        // The tracker is built for this same ad, so the impression and the saved state belong to
        // it.
        adTracker = new AdVisualizer(interstitialAd);
    }

    @Override
    public ViewGroup createView() {
        // 10 dp becomes pixels at the screen density: at density 2.0 it is 20 px of padding on
        // each side of the close icon.
        final int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10.0F, activity.getResources().getDisplayMetrics());

        final FrameLayout frameLayout = new FrameLayout(activity);
        frameLayout.setBackgroundColor(AdColors.getBackgroundColor(activity));

        final ImageView closeBtn = new ImageView(activity);
        closeBtn.setPadding(margin, margin, margin, margin);
        closeBtn.setImageResource(R.drawable.ub_interstitial_ad_close_button);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing finishes the hosting activity, so destroy and the activity's teardown
                // follow.
                activity.finish();
            }
        });

        final AdWebView adWebView = new AdWebView(activity);
        adWebView.setAdWebViewClient(new AdWebView.AdWebViewClient() {
            @Override
            public void onContentLoaded(AdWebView webView) {
                // The impression is recorded only after the content has loaded, not when the view
                // is created.
                webView.markShown();
                adTracker.visualize(activity);
            }

            @Override
            public void onContentError(AdWebView webView, AdError error, String description, String failingUrl) {
                // The base handling runs first, then a warning is logged and the activity closes,
                // so a broken ad is not left on screen.
                super.onContentError(webView, error, description, failingUrl);
                ConsoleLogger.warn("Interstitial ad display content error: " + error);
                activity.finish();
            }

            @Override
            public void onOpenUrl(AdWebView webView, String url) {
                // The clicked URL is resolved against the ad, and the click is handed to a new
                // AdActivity.
                AdActivity.startActivityToManageAdClick(activity, ad, AdClickInfo.resolve(ad, url));
            }
        });
        adWebView.loadAd(ad);

        // The web view is added first and the close button second. A FrameLayout draws later
        // children on top, so the button stays visible over the ad at the top end.
        frameLayout.addView(adWebView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        frameLayout.addView(closeBtn, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.TOP));
        return frameLayout;
    }

    @Override
    public void destroy() {
        // Nothing to release: the web view goes away with the activity's views.
    }

    @Override
    public void saveInstanceState(Bundle outState) {
        // Only the tracker's state is saved, so after the activity is recreated the tracker takes
        // back its earlier state.
        adTracker.saveInstanceState(outState);
    }

    @Override
    public void restoreInstanceState(Bundle savedState) {
        // On a first start the state is null, and it is passed to the tracker as is.
        adTracker.restoreInstanceState(savedState);
    }
}
