package in.ubee.api.ui.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import in.ubee.api.ads.AdError;
import in.ubee.api.models.AdResponse;
import in.ubee.private_.AnalyticsTracker;

/**
 * WebView that shows an ad's html. It stays invisible until {@link #markShown()}; once the
 * content has loaded, every link the page opens goes to {@link AdWebViewClient#onOpenUrl}
 * instead of loading here.
 */
@SuppressLint("ViewConstructor")
public class AdWebView extends WebView {

    /**
     * Receives the content events of an AdWebView. Each method has a default, so a client
     * overrides only what it needs.
     */
    public static class AdWebViewClient {

        /** The ad's html has finished loading (once per {@link AdWebView#loadAd}). */
        public void onContentLoaded(AdWebView webView) {
            webView.markShown();
        }

        /** The content could not be loaded; the default records it in the ad's analytics. */
        public void onContentError(AdWebView webView, AdError error, String description, String failingUrl) {
            webView.reportError(error, description);
        }

        /** The loaded content opened a link, e.g. the user tapped it. */
        public void onOpenUrl(AdWebView webView, String url) {
        }
    }

    private AdWebViewClient client = new AdWebViewClient();
    private AdResponse ad;
    private long loadStartTime;
    private boolean contentLoaded;
    private boolean failed;

    @SuppressLint("SetJavaScriptEnabled")
    public AdWebView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        setVisibility(INVISIBLE);
        setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                if (!contentLoaded && !failed) {
                    contentLoaded = true;
                    tracker().trackWebViewEvent(ad.getRequestTime(), System.currentTimeMillis() - loadStartTime);
                    client.onContentLoaded(AdWebView.this);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if (!contentLoaded) {
                    failed = true;
                    client.onContentError(AdWebView.this, AdError.INTERNAL_ERROR, description, failingUrl);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!contentLoaded) {
                    return false;
                }
                client.onOpenUrl(AdWebView.this, url);
                return true;
            }
        });
    }

    public void setAdWebViewClient(AdWebViewClient client) {
        this.client = client;
    }

    /** Loads the ad's html; the client hears how it went. */
    public void loadAd(AdResponse ad) {
        this.ad = ad;
        contentLoaded = false;
        failed = false;
        loadStartTime = System.currentTimeMillis();
        loadDataWithBaseURL(null, ad.getHtml(), "text/html", "UTF-8", null);
    }

    /** @return the ad last passed to {@link #loadAd} */
    public AdResponse getAd() {
        return ad;
    }

    /** Makes the view visible once its content is ready to be seen. */
    public void markShown() {
        setVisibility(VISIBLE);
    }

    /** Records a content error in the analytics of the current ad. */
    public void reportError(AdError error, String message) {
        tracker().trackWebViewError(ad.getRequestTime(), error, message, System.currentTimeMillis() - loadStartTime);
    }

    private AnalyticsTracker tracker() {
        return AnalyticsTracker.getInstance(getContext());
    }
}
