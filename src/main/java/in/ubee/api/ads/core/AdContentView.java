/*
 * Hosts ad content inside a FrameLayout. Display ads are rendered in an AdWebView created on first
 * use, while native ads are bound into child views the app supplies under fixed ub_* ids. Layout
 * attributes read at construction set the ad type, per-field text appearances and a button
 * background, and for native types these are applied to each child as it is added. Content arrives
 * through loadFrom, and the abstract callbacks report readiness, errors and clicks to the
 * subclass. mAd holds the current AdResponse and is what click resolution reads, so a click can
 * only be resolved once it has been set.
 */
package in.ubee.api.ads.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import in.ubee.android.R;
import in.ubee.api.SdkConfig;
import in.ubee.api.ads.AdError;
import in.ubee.api.ads.AdType;
import in.ubee.api.models.Ad;
import in.ubee.api.models.AdResponse;
import in.ubee.api.models.DisplayAd;
import in.ubee.api.models.NativeAd;
import in.ubee.api.ui.views.AdWebView;
import in.ubee.private_.CriticalErrorManager;
import in.ubee.private_.ConsoleLogger;
import in.ubee.private_.LogTags;
import in.ubee.private_.ImageLoader;
import in.ubee.private_.ScreenInfo;
import in.ubee.private_.SdkHelper;

/**
 * Base class that can be used to create a custom Android View that supports the
 * integration in any View type with ad content.
 */
public abstract class AdContentView extends FrameLayout {

    private static final String TAG = LogTags.forClass(AdContentView.class);

    /**
     * Raw ubAdType attribute value, -1 when the attribute is absent or no attrs were given;
     * isNative reads this and not mAdType, so setType never changes native handling.
     */
    private int mTypeAttr = -1;
    /**
     * Text appearance resource ids from the layout; -1 is the unset sentinel, and loadStyles skips
     * any style still at -1, here and in the style fields below.
     */
    private int mTitleTextStyle = -1;
    private int mDescriptionTextStyle = -1;
    private int mHighlightTextStyle = -1;
    private int mButtonTextStyle = -1;
    private int mOfferTextStyle = -1;
    private int mExpirationTextStyle = -1;
    /**
     * Drawable applied as the background of ub_button; null leaves the button's own background in
     * place.
     */
    private Drawable mBackgroundButton = null;

    /**
     * Mirrors window attachment through onAttachedToWindow and onDetachedFromWindow; read by
     * isAttachedToTheWindow.
     */
    private boolean mAttached;
    private AdType mAdType;
    /**
     * Created on the first display load and reused after that, so later display ads load into the
     * same web view with the layout size it was given then.
     */
    private AdWebView mAdWebView;
    /**
     * Current ad, null until a load sets it; click handling passes it to AdClickInfo, which
     * dereferences it.
     */
    private AdResponse mAd;
    /**
     * Decides whether clickable native child views get mOnClickListener; it is checked only when a
     * native ad is bound.
     */
    private boolean mChildClickEnabled;
    private OnClickListener mOnClickListener;

    /**
     * The four-argument FrameLayout constructor exists from API 21, hence the lint suppression;
     * every constructor runs the same initialization.
     */
    @SuppressLint("NewApi")
    public AdContentView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        initialization(context, attrs);
    }

    public AdContentView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialization(context, attrs);
    }

    public AdContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialization(context, attrs);
    }

    public AdContentView(Context context) {
        super(context);
        initialization(context, null);
    }

    private void initialization(Context context, AttributeSet attrs) {

        // Without attrs (a view created in code) every style stays -1, mTypeAttr stays -1 so the
        // view is not native, and setType is not called, so mAdType stays null until code sets it.
        if(attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ubAdContentView);
            mTypeAttr = typedArray.getInt(R.styleable.ubAdContentView_ubAdType, -1);
            mTitleTextStyle = typedArray.getResourceId(R.styleable.ubAdContentView_ubTitleTextStyle, -1);
            mDescriptionTextStyle = typedArray.getResourceId(R.styleable.ubAdContentView_ubDescriptionTextStyle, -1);
            mHighlightTextStyle = typedArray.getResourceId(R.styleable.ubAdContentView_ubHighlightTextStyle, -1);
            mButtonTextStyle = typedArray.getResourceId(R.styleable.ubAdContentView_ubButtonTextStyle, -1);
            mBackgroundButton = typedArray.getDrawable(R.styleable.ubAdContentView_ubBackgroundButton);
            mOfferTextStyle = typedArray.getResourceId(R.styleable.ubAdContentView_ubOfferTextStyle, -1);
            mExpirationTextStyle = typedArray.getResourceId(R.styleable.ubAdContentView_ubExpirationTextStyle, -1);
            // In the layout editor preview mAdType is left unset; the raw attribute values are
            // still recorded.
            if (!isInEditMode()) {
                setType(AdType.getByAttr(mTypeAttr));
            }
            typedArray.recycle();
        }

        // Styles are applied per child when it is added, so only children added after this
        // listener is installed get them; the listener is installed only for native types.
        if (isNative()) {
            setOnHierarchyChangeListener(new OnHierarchyChangeListener() {

                @Override
                public void onChildViewAdded(View parent, View child) {
                    // loadStyles searches the added child's whole subtree, so ub_* views nested
                    // inside a wrapper layout are styled too.
                    loadStyles(child);
                }

                @Override
                public void onChildViewRemoved(View parent, View child) {
                }

            });
        }

        // One listener shared by all native child views: the clicked view's id selects the ad
        // field key, for example a click on ub_description resolves key ad_text. Ids not listed
        // produce no click.
        mOnClickListener = new OnClickListener() {

            @Override
            public void onClick(View v) {
            	
                if (v.getId() == R.id.ub_title) {
                    performClick("title");
                } else if (v.getId() == R.id.ub_description) {
                    performClick("ad_text");
                } else if (v.getId() == R.id.ub_highlight) {
                    performClick("highlight_text");
                } else if (v.getId() == R.id.ub_button) {
                    performClick("button_text");
                } else if (v.getId() == R.id.ub_offer) {
                    performClick("offer_text");
                } else if (v.getId() == R.id.ub_expiration) {
                    performClick("exp");
                } else if (v.getId() == R.id.ub_image) {
                    performClick("iurl");
                } else if (v.getId() == R.id.ub_icon) {
                	performClick("icon_url");
                }
            }
            
            // createFromAd falls back to the ad's default URL and key when the ad has no URL for
            // this field key. mAd must be non-null here; the listener is attached only in
            // loadNativeView, which runs just before loadFrom stores mAd.
            void performClick(final String key) {
                onAdClick(mAd, AdClickInfo.createFromAd(mAd, key));
            }
            
        };

        // Child clicks are on by default; a subclass can turn them off before a native ad is
        // bound.
        setChildClickEnabled(true);
    }

    /**
     * Invoked when the ad has been loaded and can be shown.
     *
     * @param ad The fetched Ad
     */
    protected abstract void onAdReadyToBeShown(AdResponse ad);

    /**
     * Invoked if any error occurred while loading the Ad.
     *
     * @param error The type of the error
     */
    protected abstract void onAdErrorReceived(AdError error);

    /**
     * Invoked when the ad was clicked or pressed by the user.
     *
     * @param ad The AdResponse object
     * @param adClickInfo URL and key information
     */
    protected abstract void onAdClick(AdResponse ad, AdClickInfo adClickInfo);

    /**
     * Loads an AdResponse into the view.
     *
     * @param ad          The AdResponse which will be loaded
     */
    protected void loadFrom(AdResponse ad) {

        try {

            // Display ads become ready asynchronously through the web view client's onContentLoaded.
            // Native ads are bound synchronously, and mAd is set before onAdReadyToBeShown so
            // clicks raised from that callback can resolve.
            if (ad instanceof DisplayAd) {
                loadDisplayAd((DisplayAd) ad);
            }
            if (ad instanceof NativeAd) {
                loadNativeView((NativeAd) ad);
                mAd = ad;
                onAdReadyToBeShown(ad);
            }

        } catch (Throwable error) {
            // Any throwable from binding, including one thrown by the subclass's
            // onAdReadyToBeShown, ends up here and becomes INTERNAL_ERROR.
            CriticalErrorManager.notifyErrorWithFlag(TAG, error, SdkConfig.Module.ADS, true);
            onAdErrorReceived(AdError.INTERNAL_ERROR);
        }

    }

    /**
     * Loads an Ad into the view.
     *
     * @param ad          The Ad which will be loaded
     */
    protected void loadFrom(Ad ad) {
        try {
            // mAd is set before delegating, so for a display ad it already holds the data while
            // the web view loads; onContentLoaded later replaces it with the web view's ad.
            mAd = ad.getData();
            loadFrom(mAd);
        } catch (Throwable e) {
            ConsoleLogger.error("AdView unsupported content received at loadFrom method", e);
            onAdErrorReceived(AdError.REQUEST_INVALID);
        }
    }

    private void loadDisplayAd(final DisplayAd displayAd) {

        // The web view, its client and its layout params are set up only once; later calls only
        // load new content.
        if (mAdWebView == null) {
            mAdWebView = new AdWebView(getContext());
            mAdWebView.setAdWebViewClient(new AdWebView.AdWebViewClient() {

                // Kept per client, and so per web view, so the smart banner texture is set at most
                // once however many ads load.
                private boolean textureApplied;

                @Override
                public void onContentLoaded(final AdWebView view) {
                    // A display ad becomes ready here, after the web view has rendered it, and mAd
                    // takes the web view's ad before the subclass is told.
                    mAd = view.getAd();
                    view.markShown();
                    onAdReadyToBeShown(mAd);

                    if (mAdType == AdType.SMART_BANNER && !textureApplied) {
                        setBackgroundResource(R.drawable.ub_smart_banner_texture);
                        textureApplied = true;
                    }

                    // The redraw request is skipped while the view is detached.
                    if (isAttachedToTheWindow()) {
                        invalidate();
                    }
                }

                @Override
                public void onContentError(final AdWebView view, final AdError error, final String description, final String failingUrl) {
                    // The error is reported through the web view first, then handed to the
                    // subclass unchanged.
                    view.reportError(error, description);
                    onAdErrorReceived(error);
                }

                @Override
                public void onOpenUrl(final AdWebView view, final String url) {
                    try {
                        // The URL is resolved against mAd: a click URL carrying a key parameter
                        // maps to the ad's URL for that key, and any other URL is used as given.
                        // Throwables are reported and not rethrown, so a failure before onAdClick
                        // means no click callback.
                        SdkHelper.checkNotNull(view.getAd(), "AdView ad");
                        onAdClick(view.getAd(), AdClickInfo.resolve(mAd, url));
                    } catch (Throwable th) {
                        CriticalErrorManager.notifyErrorWithFlag(TAG, th, SdkConfig.Module.ADS, true);
                    }
                }

            });

            LayoutParams params;

            // A null mAdType throws in the else branch and loadFrom turns that into
            // INTERNAL_ERROR, so setType must run before the first display ad.
            if (mAdType == AdType.SMART_BANNER) {

                // Smart banners size the web view by the functional ad type for this context and
                // centre it with equal side margins.
                AdType functionalAdType = mAdType.getFunctionalAdType(getContext());
                params = new LayoutParams(functionalAdType.getWidthPx(getContext()),
                        functionalAdType.getHeightPx(getContext()), Gravity.CENTER);

                // Example: a screen width of 1080 px and an ad width of 960 px give (1080 - 960) /
                // 2 = 60 px on each side; when the ad is as wide as or wider than the screen, no
                // margin is set.
                int sideMargin = ((int) ScreenInfo.get(getContext()).getWidth() - functionalAdType.getWidthPx(getContext())) / 2;
                if (sideMargin > 0) {
                    params.setMargins(sideMargin, 0, sideMargin, 0);
                }

            } else {
                params = new LayoutParams(mAdType.getWidthPx(getContext()), mAdType.getHeightPx(getContext()), Gravity.CENTER);
            }

            // Added after any children already present, so it draws above them in this
            // FrameLayout.
            addView(mAdWebView, params);
        }

        mAdWebView.loadAd(displayAd);

    }

    /**
     * Each ub_* view is optional: findViewById searches this view's subtree and returns null for a
     * view the layout lacks, and that field is then skipped.
     */
    private void loadNativeView(NativeAd nativeAd) {

        TextView title = (TextView) findViewById(R.id.ub_title);
        TextView description = (TextView) findViewById(R.id.ub_description);
        TextView highlight = (TextView) findViewById(R.id.ub_highlight);
        TextView button = (TextView) findViewById(R.id.ub_button);
        TextView offer = (TextView) findViewById(R.id.ub_offer);
        TextView expiration = (TextView) findViewById(R.id.ub_expiration);
        ImageView image = (ImageView) findViewById(R.id.ub_image);
        ImageView icon = (ImageView) findViewById(R.id.ub_icon);

        setTextInTextView(title, nativeAd.getTitle());
        setTextInTextView(description, nativeAd.getDescription());
        setTextInTextView(highlight, nativeAd.getHighlight());
        setTextInTextView(expiration, nativeAd.getExpiration());
        setTextInTextView(offer, nativeAd.getOffer());

        // Unlike the other text fields, the button text is set raw rather than parsed as HTML, and
        // it is set even when empty; the button is hidden when SdkHelper.isEmpty reports the text
        // empty.
        if (button != null) {

            String buttonText = nativeAd.getButtonText();
            button.setText(buttonText);
            button.setVisibility(SdkHelper.isEmpty(buttonText) ? GONE : VISIBLE);

            // A listener is attached only to a view that is already clickable, for example through
            // android:clickable in the layout, and only while child clicks are enabled.
            if (button.isClickable() && mChildClickEnabled) {
                button.setOnClickListener(mOnClickListener);
            }

        }

        if (image != null) {

            // An empty image URL hides the view and logs a warning instead of failing the load;
            // otherwise ImageLoader fetches the image and the view is shown.
            if (TextUtils.isEmpty(nativeAd.getImageUrl())) {
                image.setVisibility(GONE);
                ConsoleLogger.warn("Missing advertisement content for ad with id ub_image");
            } else {

                ImageLoader.loadImage(image, nativeAd.getImageUrl());

                if(image.isClickable() && mChildClickEnabled) {
                    image.setOnClickListener(mOnClickListener);
                }
                image.setVisibility(VISIBLE);
            }

        }

        // Same rules as the main image, applied to the icon URL.
        if (icon != null){

            if (TextUtils.isEmpty(nativeAd.getIconUrl())) {
                icon.setVisibility(GONE);
                ConsoleLogger.warn("Missing advertisement content for ad with id ub_icon");
            } else {

                ImageLoader.loadImage(icon, nativeAd.getIconUrl());

                if (icon.isClickable() && mChildClickEnabled) {
                    icon.setOnClickListener(mOnClickListener);
                }
                icon.setVisibility(VISIBLE);

            }
        }

    }

    /**
     * Null views are ignored. Empty text hides the view; other text is parsed as HTML, so markup
     * such as bold tags renders as styling, and the view is made visible.
     */
    private void setTextInTextView(TextView textView, String text) {

        if (textView != null) {
            if (TextUtils.isEmpty(text)) {
                textView.setVisibility(GONE);
            } else {
                textView.setText(Html.fromHtml(text));
                textView.setVisibility(VISIBLE);
                if (textView.isClickable() && mChildClickEnabled) {
                    textView.setOnClickListener(mOnClickListener);
                }
            }
        }

    }

    /**
     * setBackground needs API 16, so older releases take setBackgroundDrawable; the lint
     * suppression covers that split.
     */
    @SuppressLint("NewApi")
    private void loadStyles(View child) {

        // Lookups start at the added child and include it, so the child itself can be a ub_* view;
        // a style still at -1 leaves that view's appearance alone.
        TextView titleTv = (TextView) child.findViewById(R.id.ub_title);
        if (mTitleTextStyle != -1 && titleTv != null) {
            titleTv.setTextAppearance(getContext(), mTitleTextStyle);
        }

        TextView descriptionTv = (TextView) child.findViewById(R.id.ub_description);
        if (mDescriptionTextStyle != -1 && descriptionTv != null) {
            descriptionTv.setTextAppearance(getContext(), mDescriptionTextStyle);
        }

        TextView highlightTv = (TextView) child.findViewById(R.id.ub_highlight);
        if (mHighlightTextStyle != -1 && highlightTv != null) {
            highlightTv.setTextAppearance(getContext(), mHighlightTextStyle);
        }

        TextView expirationTv = (TextView) child.findViewById(R.id.ub_expiration);
        if (mExpirationTextStyle != -1 && expirationTv != null) {
            expirationTv.setTextAppearance(getContext(), mExpirationTextStyle);
        }

        TextView offerTv = (TextView) child.findViewById(R.id.ub_offer);
        if (mOfferTextStyle != -1 && offerTv != null) {
            offerTv.setTextAppearance(getContext(), mOfferTextStyle);
        }

        TextView offerHighlightTv = (TextView) child.findViewById(R.id.ub_offer);
        if (mOfferTextStyle != -1 && offerHighlightTv != null) {
            offerHighlightTv.setTextAppearance(getContext(), mOfferTextStyle);
        }
        
        TextView buttonTv = (TextView) child.findViewById(R.id.ub_button);
        // The background is set whenever a drawable was given, whether or not a button text style
        // was.
        if (buttonTv != null) {
            if (mButtonTextStyle != -1) {
                buttonTv.setTextAppearance(getContext(), mButtonTextStyle);
            }
            
            if (mBackgroundButton != null) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    buttonTv.setBackgroundDrawable(mBackgroundButton);
                } else {
                    buttonTv.setBackground(mBackgroundButton);
                }
            }
        }
        
    }

    /**
     * Lets a subclass report a click on the whole ad. The ad's click URL value is used as the
     * field key, and createFromAd falls back to the default URL and key when the ad has no entry
     * for it. Nothing happens before an ad is loaded.
     */
    protected void performAdClick() {
        if(mAd != null) {
            onAdClick(mAd, AdClickInfo.createFromAd(mAd, mAd.getClickUrl()));
        }
    }
    
    /**
     * @return The current loaded AdResponse
     */
    protected AdResponse getAd() {
        // Null until loadFrom, or a display ad's onContentLoaded, has set it.
        return mAd;
    }

    /**
     * Defines the type of the ad that will be displayed by this view.
     * An instance of {@link AdType} needs to be passed.
     *
     * @param adType The requested ad type
     */
    public final void setType(AdType adType) {
        // Read when the web view is first created and when display content loads, so changing it
        // after the first display load does not resize the existing web view.
        mAdType = adType;
    }

    /**
     * Returns the ad type that is currently set.
     *
     * @return The current ad type set.
     * @see #setType
     */
    public final AdType getType() {
        return mAdType;
    }

    /**
     * @return true if this view is attached to a window; false otherwise
     */
    protected boolean isAttachedToTheWindow() {
        return mAttached;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mAttached = true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mAttached = false;
    }

    private boolean isNative() {
        // Only the raw attribute values 100, 101 and 102 count as native; any other value,
        // including the unset -1, does not.
        switch (mTypeAttr) {
            case 100:
            case 101:
            case 102:
                return true;
            default:
                return false;
        }
    }

    /**
     * When set to true, clickable child views of a native ad report
     * their clicks as ad clicks.
     *
     * @param childClickEnabled true or false
     */
    protected void setChildClickEnabled(boolean childClickEnabled) {
        // Read only when a native ad is bound, so it affects ads bound after the change; listeners
        // already attached stay in place.
        mChildClickEnabled = childClickEnabled;
    }

}
