/*
 * Shows one ad inside an Android view and manages its load, display tracking and timed
 * auto-refresh. loadAd queues a job that checks mLoadState and prepares the view. The job then
 * either sends a request through InterstitialManager or, if the last request finished less than
 * the minimum interval ago, defers the load to AdRefresher. onAdReadyToBeShown marks the ad
 * LOADED, records a visualization and schedules the next refresh; a failed request also schedules
 * one. Window attach and detach, visibility changes, screen broadcasts and the host's
 * onResume/onPause pause and resume the refresher, which keeps the time left across pauses.
 * mLoadState is read by both the view and the refresher and gates loading as well as refreshing.
 */
package in.ubee.api.ads;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import in.ubee.android.R;
import in.ubee.api.SdkConfig;
import in.ubee.api.Ubee;
import in.ubee.api.UbeeOptions;
import in.ubee.api.ads.core.AdClickInfo;
import in.ubee.api.ads.core.AdContentView;
import in.ubee.api.ads.core.AdLoadRequest;
import in.ubee.api.ads.core.InterstitialManager;
import in.ubee.api.exception.AdvertisementRequestException;
import in.ubee.api.models.Ad;
import in.ubee.api.models.AdResponse;
import in.ubee.private_.AdCallback;
import in.ubee.private_.AdVisualizer;
import in.ubee.private_.AdViewPreparer;
import in.ubee.private_.ConsoleLogger;
import in.ubee.private_.LogTags;
import in.ubee.private_.ScheduledTask;
import in.ubee.private_.SdkHelper;
import in.ubee.private_.SdkException;
import in.ubee.private_.TaskScheduler;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/** The View class containing a single Ad. */
public class AdView extends AdContentView {
    public static final String TAG = LogTags.prefixed("AdView");

    public static final int AUTO_REFRESH_DISABLED = 0;
    /**
     * Minimum refresh interval in seconds: 30 in the production environment, 4 otherwise.
     * setAutoRefreshInterval raises smaller values to it, and its millisecond form throttles
     * loadAd.
     */
    public static final int AUTO_REFRESH_INTERVAL_MIN =
            (SdkConfig.environment == SdkConfig.Environment.PRODUCTION) ? 30 : 4;
    /**
     * Upper clamp in seconds, so 120.
     */
    public static final int AUTO_REFRESH_INTERVAL_MAX = 2 * 60;
    /**
     * Auto-refresh is on by default, at the shortest allowed interval.
     */
    public static final int AUTO_REFRESH_INTERVAL_DEFAULT = AUTO_REFRESH_INTERVAL_MIN;

    /**
     * Integer product, for example 30 * 1_000 = 30000 ms in production.
     */
    private static final long AUTO_REFRESH_INTERVAL_MIN_IN_MILLIS = AUTO_REFRESH_INTERVAL_MIN * 1_000;

    /**
     * setTimeout raises smaller values to this; the value is handed to AdLoadRequest.
     */
    public static final int TIMEOUT_MIN = 5;

    protected static final boolean LOAD_ON_ATTACH_DEFAULT_VALUE = false;

    /**
     * UNLOADED until the first load; LOADING while a request is outstanding; LOADED after
     * onAdReadyToBeShown; ON_AD_ERROR after a failure or when the ads module is inactive;
     * DESTROYED from onDestroy, after which queued loads are rejected.
     */
    private enum LoadState {
        UNLOADED, LOADING, LOADED, ON_AD_ERROR, DESTROYED
    }

    private LoadState mLoadState;
    private AdViewListener mAdViewListener;
    private boolean mLoadOnAttach;
    private boolean mVisible;
    private BroadcastReceiver mScreenStateReceiver;
    private OnClickListener mOnClickListener;
    private AdVisualizer mAdVisualizationManager;
    private AdRequest mAdRequest;
    private PowerManager mPowerManager;

    private int mTimeout;
    private int mAutoRefreshInterval;
    private long mRequestStartedTimestamp; // in millis
    /**
     * Starts at 0, so the first load's time difference is the full epoch time and always passes
     * the throttle in loadAd.
     */
    private long mRequestCompletedTimestamp; //in millis
    private AdRefresher mAdRefresher;

    public AdView(Context context) {
        super(context);
        init(context, null);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public AdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    @SuppressLint("NewApi")
    public AdView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    /**
     * In the layout editor this returns at once and leaves every field unset. mAutoRefreshInterval
     * must be assigned before AdRefresher is built, because its constructor seeds its remaining
     * time from the interval (30 s gives 30000 ms). The refresher must also exist before the
     * attribute setters run, since disabling refresh calls pauseRefresh.
     */
    private void init(Context context, AttributeSet attrs) {
        if (isInEditMode()) { return; }

        mTimeout = 7;
        mLoadOnAttach = LOAD_ON_ATTACH_DEFAULT_VALUE;
        mAutoRefreshInterval = AUTO_REFRESH_INTERVAL_DEFAULT;
        mAdRefresher = new AdRefresher(this);

        Ubee.init(context, UbeeOptions.getInstance(context));
        // With the ads module inactive the view starts in ON_AD_ERROR, so loadAd reports
        // INTERNAL_ERROR.
        mLoadState = SdkConfig.Module.ADS.isActive() ? LoadState.UNLOADED : LoadState.ON_AD_ERROR;

        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ubAdView);

            // XML values go through the setters, so clamping applies: ubTimeout=2 becomes 5 and
            // ubAutoRefreshInterval=500 becomes 120.
            setLoadOnAttach(ta.getBoolean(R.styleable.ubAdView_ubLoadOnAttach, LOAD_ON_ATTACH_DEFAULT_VALUE));
            setTimeout(ta.getInteger(R.styleable.ubAdView_ubTimeout, 7));
            setAutoRefreshInterval(
                    ta.getInteger(R.styleable.ubAdView_ubAutoRefreshInterval, AUTO_REFRESH_INTERVAL_DEFAULT));

            ta.recycle();
        }
        // Seeded from the current visibility so that onVisibilityChanged reacts only to real
        // transitions.
        mVisible = (getVisibility() == VISIBLE);
        mPowerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    }

    /**
     * Registers at most one receiver, and only while auto-refresh is enabled and the view is
     * attached. It is called from attach and from setAutoRefreshInterval, so enabling refresh on
     * an attached view registers it then.
     */
    private void registerScreenStateBroadcastReceiver() {
        if (!SdkHelper.isValid()) { return; }

        if (mScreenStateReceiver == null && isAutoRefreshEnabled() && isAttachedToTheWindow()) {
            if (SdkConfig.debugLogging) {
                android.util.Log.i(TAG, "AdView screen state receiver is now registered");
            }
            mScreenStateReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Broadcasts are ignored while the view is not shown; in that case the
                    // visibility callbacks drive pause and resume.
                    if (!isShown() || intent == null) return;
                    String action = intent.getAction();
                    // Refresh resumes on ACTION_USER_PRESENT (the device is unlocked), not on
                    // screen-on. SCREEN_OFF pauses it, and pauseRefresh keeps the remaining time.
                    if (Intent.ACTION_USER_PRESENT.equals(action)) {
                        if (SdkConfig.debugLogging) {
                            android.util.Log.i(TAG, "AdView screen state is now on");
                        }
                        mAdRefresher.resumeRefresh();
                    } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                        if (SdkConfig.debugLogging) {
                            android.util.Log.i(TAG, "AdView screen state is now off");
                        }
                        mAdRefresher.pauseRefresh();
                    }
                }
            };
            // register intents
            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
            intentFilter.addAction(Intent.ACTION_USER_PRESENT);
            getContext().registerReceiver(mScreenStateReceiver, intentFilter);
        }
    }

    private void unregisterScreenStateBroadcastReceiver() {
        if (mScreenStateReceiver != null) {
            if (SdkConfig.debugLogging) {
                android.util.Log.i(TAG, "AdView screen state receiver is now unregistered");
            }
            // The field is cleared only when unregistering succeeds. If the call throws, the field
            // stays set and registerScreenStateBroadcastReceiver will not register a new receiver.
            try {
                getContext().unregisterReceiver(mScreenStateReceiver);
                mScreenStateReceiver = null;
            } catch (Exception e) {
                if (SdkConfig.debugLogging) {
                    android.util.Log.w(TAG, "Failed to unregister screen state broadcast receiver (never registered).");
                }
            }
        }
    }

    @Override
    protected final void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        if (isInEditMode()) { return; }
        if (!SdkHelper.isValid()) { return; }

        // mVisible keeps repeated callbacks with the same visibility from pausing or resuming
        // twice.
        if (!mVisible && visibility == VISIBLE) {
            if (SdkConfig.debugLogging) {
                android.util.Log.i(TAG, "AdView is now visible");
            }
            mVisible = true;
            registerVisualization();
            mAdRefresher.resumeRefresh();

        } else if (mVisible && visibility != VISIBLE) {
            if (SdkConfig.debugLogging) {
                android.util.Log.i(TAG, "AdView is now hidden");
            }
            mVisible = false;
            mAdRefresher.pauseRefresh();
        }
    }

    @Override
    protected final void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (isInEditMode()) { return; }
        if (!SdkHelper.isValid()) { return; }

        if (SdkConfig.debugLogging) {
            android.util.Log.i(TAG, "AdView was attached to the window");
        }

        registerVisualization();
        registerScreenStateBroadcastReceiver();
        // Resumes the refresh that detaching paused.
        mAdRefresher.resumeRefresh();

        // Only the first attach of an unloaded view triggers a load, so reattaching a loaded view
        // does not fetch again.
        if (mLoadState == LoadState.UNLOADED && mLoadOnAttach) {
            loadAd(AdRequest.defaultRequest(getContext()));
        }
    }

    @Override
    protected final void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (!SdkHelper.isValid()) { return; }

        if (SdkConfig.debugLogging) {
            android.util.Log.i(TAG, "AdView was detached from the window");
        }

        // Pausing stores the remaining delay, which onAttachedToWindow resumes from.
        unregisterScreenStateBroadcastReceiver();
        mAdRefresher.pauseRefresh();
    }

    /**
     * With the ads module inactive a null request is passed. The queued job then reports
     * INTERNAL_ERROR before the request is used, unless a load is already in progress.
     */
    public final void loadAd() {
        AdRequest adRequest = null;
        if (SdkConfig.Module.ADS.isActive()) {
            adRequest = AdRequest.defaultRequest(getContext());
        }
        loadAd(adRequest);
    }

    public final void loadAd(final AdRequest adRequest) {
        mRequestStartedTimestamp = System.currentTimeMillis();

        // Every check runs inside the scheduled job, so the state is read when the job runs, not
        // when loadAd is called.
        TaskScheduler.schedule(new Runnable() {
            @Override
            public void run() {
                if (mLoadState == LoadState.DESTROYED) {
                    ConsoleLogger.error("AdView.loadAd() failed. AdView already destroyed");
                    onAdErrorReceived(AdError.REQUEST_INVALID);
                    return;
                }
                if (!SdkHelper.isValid()) {
                    ConsoleLogger.error("AdView.loadAd() failed. Invalid SDK Version");
                    mLoadState = LoadState.ON_AD_ERROR;
                    onAdErrorReceived(AdError.INVALID_SDK_VERSION);
                    return;
                }
                // A call made while LOADING is dropped silently: no request is sent and no error
                // is reported.
                if (mLoadState != LoadState.LOADING) {
                    if (!SdkConfig.Module.ADS.isActive()) {
                        mLoadState = LoadState.ON_AD_ERROR;
                        onAdErrorReceived(AdError.INTERNAL_ERROR);
                        return;
                    }
                    try {
                        AdViewPreparer.prepare(AdView.this);
                    } catch (AdvertisementRequestException e) {
                        ConsoleLogger.error(SdkException.getFormattedMessage(e));
                        mLoadState = LoadState.ON_AD_ERROR;
                        onAdErrorReceived(AdError.REQUEST_INVALID);
                        return;
                    }

                    // Any pending refresh is cancelled so it cannot start a second load. The
                    // request is stored so that later refreshes reuse it.
                    mAdRefresher.pauseRefresh();
                    mAdRequest = adRequest;

                    final long now = System.currentTimeMillis();
                    long timeSinceLastRequest = now - mRequestCompletedTimestamp;

                    // Throttle example: minimum 30000 ms, last completion 12000 ms ago, so an
                    // 18000 ms deferred refresh replaces the request. That deferral still goes
                    // through canRefresh, so an UNLOADED or hidden view schedules nothing.
                    if (timeSinceLastRequest >= AUTO_REFRESH_INTERVAL_MIN_IN_MILLIS) {
                        ConsoleLogger.info("AdView is loading. " + mAdRequest);
                        mLoadState = LoadState.LOADING;
                        AdLoadRequest loadRequest = new AdLoadRequest(getType(), mAdRequest, mTimeout);
                        requestAd(loadRequest);
                    } else {
                        long delay = AUTO_REFRESH_INTERVAL_MIN_IN_MILLIS - timeSinceLastRequest;
                        mAdRefresher.startRefresh(delay);
                    }
                }
            }
        });
    }

    /**
     * On error, the completion time feeds the throttle. onAdErrorReceived runs while the state is
     * still LOADING. The state must be ON_AD_ERROR before refresh(), because canRefresh accepts
     * only LOADED or ON_AD_ERROR.
     */
    private void requestAd(AdLoadRequest target) {
        InterstitialManager.request(new AdCallback(getContext(), target) {
            @Override
            public void onAdLoaded(AdResponse response) {
                if (SdkConfig.debugLogging) { android.util.Log.i(TAG, "Ad request has finished"); }
                loadFrom(response);
            }

            @Override
            public void onAdError(AdError error) {
                mRequestCompletedTimestamp = System.currentTimeMillis();
                onAdErrorReceived(error);
                mLoadState = LoadState.ON_AD_ERROR;
                mAdRefresher.refresh();
            }
        });
    }

    @Override
    protected final void onAdReadyToBeShown(AdResponse ad) {
        mRequestCompletedTimestamp = System.currentTimeMillis();
        mAdVisualizationManager = new AdVisualizer(ad);
        mLoadState = LoadState.LOADED;

        if (mAdViewListener != null) {
            mAdViewListener.onAdViewReady(this);
        }

        registerVisualization();
        mAdRefresher.refresh();
    }

    @Override
    protected void onAdClick(final AdResponse ad, final AdClickInfo adClick) {
        // Clicks are ignored until an ad has become ready. Otherwise the custom listener runs
        // first, then the click activity starts, then the listener is told the app is being left.
        if (mAdVisualizationManager == null) { return; }

        if (mOnClickListener != null) {
            mOnClickListener.onClick(this);
        }

        AdActivity.startActivityToManageAdClick(getContext(), ad, adClick);

        if (mAdViewListener != null) {
            mAdViewListener.onAdLeftApplication(this);
        }
    }

    /**
     * Counts a visualization only for a loaded ad on an attached, shown view with the screen on.
     * It is retried from every point where one of these may have become true.
     */
    private void registerVisualization() {
        if (mLoadState == LoadState.LOADED &&
                mAdVisualizationManager != null &&
                isAttachedToTheWindow() && this.isShown() && isScreenOn()
                ) {
            mAdVisualizationManager.visualize(getContext());
        }
    }

    /**
     * For the host to forward its own lifecycle; it resumes the refresher from the stored
     * remaining time.
     */
    public void onResume() {
        if (!SdkHelper.isValid()) {return;}
        SdkHelper.logDebug("AdView onResume method");

        registerVisualization();
        mAdRefresher.resumeRefresh();
    }

    public void onPause() {
        if (!SdkHelper.isValid()) {return;}
        SdkHelper.logDebug("AdView onPause method");

        mAdRefresher.pauseRefresh();
    }

    public void onDestroy() {
        if (!SdkHelper.isValid()) {return;}
        SdkHelper.logDebug("AdView onDestroy method");

        if (SdkConfig.debugLogging) {
            android.util.Log.i(TAG, "AdView onDestroy called");
        }

        // The state is set first so that already-queued loads report REQUEST_INVALID. Disabling
        // auto-refresh then makes canRefresh false, so later resume calls schedule nothing.
        mLoadState = LoadState.DESTROYED;

        mAdRefresher.pauseRefresh();
        setAutoRefreshDisabled();
        unregisterScreenStateBroadcastReceiver();
        setVisibility(GONE);
    }

    @Override
    protected final void onAdErrorReceived(AdError adError) {
        // A display ad's content error arrives while LOADING; left so, every later load is dropped.
        if (mLoadState == LoadState.LOADING) { mLoadState = LoadState.ON_AD_ERROR; }
        ConsoleLogger.error("AdView error: (" + adError + ")");
        if (mAdViewListener != null) {
            mAdViewListener.onAdError(this, adError);
        }
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        mOnClickListener = l;
    }

    public final void setAdListener(AdViewListener listener) {
        mAdViewListener = listener;
    }

    public final boolean isLoaded() {
        return mLoadState == LoadState.LOADED;
    }

    public final boolean isLoading() {
        return mLoadState == LoadState.LOADING;
    }

    public void setLoadOnAttach(boolean loadOnAttach) {
        mLoadOnAttach = loadOnAttach;
    }

    public int getAutoRefreshInterval() {
        return mAutoRefreshInterval;
    }

    public boolean isAutoRefreshEnabled() {
        return mAutoRefreshInterval != AUTO_REFRESH_DISABLED;
    }

    public void setAutoRefreshDisabled() { setAutoRefreshInterval(AUTO_REFRESH_DISABLED); }

    /**
     * Zero or negative disables refresh and pauses it. Other values are clamped: in production 10
     * becomes 30 and 300 becomes 120. A refresh that is already scheduled keeps its delay; the new
     * interval applies from the next refresh() call.
     */
    public void setAutoRefreshInterval(int interval) {
        if (interval <= AUTO_REFRESH_DISABLED) {
            mAutoRefreshInterval = AUTO_REFRESH_DISABLED;
            mAdRefresher.pauseRefresh();
        } else {
            if (interval < AUTO_REFRESH_INTERVAL_MIN) {
                interval = AUTO_REFRESH_INTERVAL_MIN;
            } else if (interval > AUTO_REFRESH_INTERVAL_MAX){
                interval = AUTO_REFRESH_INTERVAL_MAX;
            }
            mAutoRefreshInterval = interval;
        }
        registerScreenStateBroadcastReceiver();
    }

    public int getTimeout() {
        return mTimeout;
    }

    /**
     * Only a lower bound applies, so 3 becomes 5 and large values are kept.
     */
    public void setTimeout(int timeout) {
        if (timeout < TIMEOUT_MIN) { timeout = TIMEOUT_MIN; }
        mTimeout = timeout;
    }

    /**
     * Seconds to milliseconds, so 45 gives 45000.
     */
    public long getAutoRefreshIntervalInMillis() {
        return TimeUnit.SECONDS.toMillis(getAutoRefreshInterval());
    }

    @SuppressLint("NewApi")
    private boolean isScreenOn() {
        if ( mPowerManager == null ) {
            return true;
        } else if (Build.VERSION_CODES.KITKAT_WATCH <= Build.VERSION.SDK_INT) {
            return mPowerManager.isInteractive();
        } else {
            return mPowerManager.isScreenOn();
        }
    }

    @Override
    public void loadFrom(Ad ad) {
        super.loadFrom(ad);
    }

    /** Refresh scheduler */
    static class AdRefresher {
        /**
         * Set by compareAndSet before the task is created, so two callers cannot both schedule.
         */
        private AtomicBoolean refreshScheduled = new AtomicBoolean(false);

        private ScheduledTask refreshTask;
        private WeakReference<AdView> viewRef;

        private long lastScheduledAt; // timestamp in millis
        private long remainingRefreshTime; // time in millis

        public AdRefresher(AdView view) {
            remainingRefreshTime = view.getAutoRefreshIntervalInMillis();
            viewRef = new WeakReference<>(view);
        }

        /**
         * Schedules next refresh with default interval
         *
         * @return true if refresh has been scheduled otherwise false
         */
        public boolean refresh() {
            AdView view = viewRef.get();
            if (view == null) {return false;}
            return startRefresh(view.getAutoRefreshIntervalInMillis());
        }

        /**
         * Schedules next refresh with given scheduleFor argument
         *
         * @param scheduleFor after how many millis seconds refresh should be done
         *
         * @return true if refresh has been scheduled otherwise false
         */
        public boolean startRefresh(long scheduleFor) {
            // The remaining time is stored only when scheduling succeeds, so a later resume starts
            // from this delay less any paused time.
            boolean refreshScheduled = scheduleRefresh(scheduleFor);
            if (refreshScheduled) {
                remainingRefreshTime = scheduleFor;
                ConsoleLogger.info("AdView refresh was started. Will refresh in " + scheduleFor + "ms.");
            }
            return refreshScheduled;
        }

        /**
         * Resumes refresh from where was last paused.
         * This call has no meaning when refresh hasn't not been paused before.
         *
         * @return true if refresh has been resumed otherwise false
         */
        public boolean resumeRefresh() {
            // Firing does not reset remainingRefreshTime, so resuming after a refresh has run
            // schedules the last stored delay again.
            boolean refreshScheduled = scheduleRefresh(remainingRefreshTime);
            if (refreshScheduled) {
                ConsoleLogger.info("AdView refresh was resumed. Will refresh in "
                        + remainingRefreshTime + "ms.");
            }
            return refreshScheduled;
        }

        /**
         * Cancels next refresh.
         *
         * @return true if refresh has been paused otherwise false
         */
        public boolean pauseRefresh() {
            // Example: scheduled for 30000 ms and paused 12000 ms later leaves 18000 ms. Overdue
            // values are clamped to 0.
            boolean canceled = cancelScheduledRefresh();
            if (canceled) {
                long elapsed = System.currentTimeMillis() - lastScheduledAt;
                long remaining = remainingRefreshTime - elapsed;
                remainingRefreshTime = Math.max(0, remaining);
                ConsoleLogger.info("AdView refresh was paused "
                        + remainingRefreshTime + "ms before refreshing.");
            }
            return canceled;
        }

        private boolean scheduleRefresh(long scheduleFor) {
            // Fails when refresh is not allowed or a task is already pending.
            boolean alreadyScheduled = !canRefresh(viewRef.get()) ||
                    !refreshScheduled.compareAndSet(false, true);
            if (alreadyScheduled) {return false;}

            refreshTask = new ScheduledTask() {
                @Override
                public void run() {
                    // The flag is cleared first so the load it triggers can schedule the next
                    // refresh.
                    refreshScheduled.set(false);

                    AdView view = viewRef.get();
                    if (canResumeRefresh(view)) {
                        view.loadAd(view.mAdRequest);
                    } else {
                        ConsoleLogger.info("AdView refresh was canceled. AdView is not visible.");
                    }

                    refreshTask = null;
                }
            };

            TaskScheduler.schedule(refreshTask, scheduleFor, TimeUnit.MILLISECONDS);
            // pauseRefresh measures elapsed time from this moment.
            lastScheduledAt = System.currentTimeMillis();
            return true;
        }

        private boolean cancelScheduledRefresh() {
            // Returns false when nothing was pending, so pauseRefresh leaves the remaining time
            // untouched.
            boolean wasScheduled = refreshScheduled.compareAndSet(true, false);
            if (wasScheduled) {
                if (refreshTask != null) {
                    refreshTask.cancel();
                    refreshTask = null;
                }
                return true;
            }
            return false;
        }

        /**
         * UNLOADED, LOADING and DESTROYED views never get a refresh scheduled.
         */
        private static boolean canRefresh(@Nullable AdView view) {
            return view != null &&
                    (view.mLoadState == LoadState.LOADED ||
                            view.mLoadState == LoadState.ON_AD_ERROR) &&
                    view.isAttachedToTheWindow() &&
                    view.isAutoRefreshEnabled() &&
                    view.isScreenOn() &&
                    view.isShown();
        }

        /**
         * && binds tighter than ||, so this reads (shown and attached) or ON_AD_ERROR, and the
         * screen must be on in both cases. After an error the retry runs even while the view is
         * hidden.
         */
        private static boolean canResumeRefresh(@Nullable AdView view) {
            return view != null &&
                    (view.isShown() && view.isAttachedToTheWindow() ||
                            view.mLoadState == LoadState.ON_AD_ERROR) &&
                    view.isScreenOn();
        }
    }
}
