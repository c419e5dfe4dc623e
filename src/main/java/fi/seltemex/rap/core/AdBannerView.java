/*
 * Hosts one ad banner inside a React Native view, loads it either alone or as one member of a
 * shared multi-ad request, and reports state, sizes, analytics and errors to JavaScript as view
 * events. The load commands defer to startBannerLoad, which sizes the video players from the
 * screen width in dp and then joins the shared request or calls loadAd directly. The banner
 * listener routes each loaded ad by format to sendLoadSuccess, sendNativeLoadSuccess or
 * sendVideoLoadSuccess, which work out the width and height to emit as onAdLoadSuccess. The shared
 * request, its id, the required view count, the flush flag and the analytics counters are static,
 * so every instance reads and changes the same values. For a view to join the shared request,
 * setRequiredAdCount and updateMultiAdRequest must have set up that state before its load starts.
 */
package fi.seltemex.rap.core;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import adsdk.AdFormat;
import adsdk.AdRequestError;
import adsdk.AdSdkSettings;
import adsdk.BannerAdListener;
import adsdk.ClickThroughAction;
import adsdk.DsaInfo;
import adsdk.DsaTransparency;
import adsdk.NativeAdResult;
import adsdk.PlayerSize;

import com.appnexus.opensdk.BannerAdView;
import com.appnexus.opensdk.MultiAdRequest;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.views.view.ReactViewGroup;
import com.google.android.gms.ads.admanager.AdManagerAdView;

import java.util.ArrayList;

import adtech.ErrorCode;
import adtech.ErrorLevel;
import adtech.ErrorScope;
import adtech.ReactBannerAdView;

import multiad.MultiAdRequestCallback;

class AdBannerView extends ReactViewGroup {

    /**
     * Returns the first child of the ad view only when it is an AdManagerAdView or a WebView, and
     * null otherwise. That includes an empty view, where getChildAt(0) yields null and both
     * instanceof checks fail. sendLoadSuccess stops without emitting when this returns null.
     */
    public View findAdView(BannerAdView ad) {
        View child = ad.getChildAt(0);

        if (child instanceof AdManagerAdView) {
            return child;
        } else if (child instanceof WebView) {
            return child;
        }
        return null;
    }

    /**
     * Upper bound in dp for the active area width used in every size calculation. For example, a
     * 1600 px wide screen at density 2 gives 800 dp, which is cut to 612.
     */
    public Integer maxWidth = 612;

    /**
     * When set, the load success payloads also carry a dsaData map built from the banner's DSA
     * info.
     */
    public boolean dsaEnabled = false;
    /**
     * Height reported for a native ad before its page has sent back its real size through
     * ResizeBridge.
     */
    public Integer defaultHeight = 0;

    /**
     * Stays null when the constructor returns early, so most methods check it first and stop or
     * report.
     */
    private ReactBannerAdView banner;
    /**
     * List of [width, height] pairs set from outside. findSizeArray searches it to decide whether
     * a loaded creative's reported size is replaced.
     */
    public ReadableArray sizes;
    /**
     * Every event goes out through this emitter. Methods that find it null return without
     * emitting.
     */
    private RCTEventEmitter eventEmitter;

    /**
     * adCount counts constructed views. initTime is fixed on the first construction and lasts as
     * long as the class does.
     */
    private static Integer adCount = 0; // Banner ad count for analytics
    private static Integer initTime; // Time of the first banner init, in seconds

    /**
     * These four fields are shared by all banner views. A view joins the shared request only while
     * requiredAdCount is above zero and marInstance exists and is not loading. onCompleted,
     * onFailed and setRequiredAdCount(0) clear the state.
     */
    private static boolean loadScheduled;
    private static MultiAdRequest marInstance;
    private static String multiAdRequestId;
    private static Integer requiredAdCount = 0;

    /**
     * Leaves banner and eventEmitter null when there is no context, no current activity or no
     * emitter. Those cases return before any ad view is made, so later calls fall into their
     * null-banner branches.
     */
    public AdBannerView(ThemedReactContext reactContext) {
        super(reactContext);

        if (reactContext == null || !reactContext.hasCurrentActivity()) {
            return;
        }

        if (!reactContext.hasCurrentActivity()) {
            reportError("Constructor called without react context initted", ErrorLevel.FATAL, ErrorCode.UNKNOWN, ErrorScope.AdtechStackCore, "");
            return;
        }

        // Renders the view through a hardware layer. Any child views are drawn into that layer.
        setLayerType(View.LAYER_TYPE_HARDWARE, null);

        eventEmitter = reactContext.getJSModule(RCTEventEmitter.class);

        if (eventEmitter == null) {
            return;
        }

        // The ad view is built on the current activity, not on the themed context, and is added as
        // the only child. onLayout sizes it to fill this view.
        this.banner = new ReactBannerAdView(reactContext.getCurrentActivity());
        this.addView(this.banner);

        // The SDK is initialized before the listener and the other banner options are set, and
        // before any load can start.
        AdSdkSettings.initialize(this.banner.getContext(), true);
        attachAdListener(this.banner);
        this.banner.setShouldServePSAs(false);
        this.banner.enableNativeRendering(true);
        this.banner.setClickThroughAction(ClickThroughAction.OPEN_DEVICE_BROWSER);

        // Forwards host pause, resume and destroy to the banner. The listener stays registered
        // until removeLifecycleListener is called.
        reactContext.addLifecycleEventListener(lifecycleListener);

        // Runs only after every guard has passed, so adCount counts only views that got a banner.
        startAdSession();
    }

    /**
     * Increments the shared adCount and records initTime in epoch seconds on the first call only.
     * Both values are added to each analytics event.
     */
    private void startAdSession() {
        adCount++;
        if (initTime == null) {
            initTime = (int) (System.currentTimeMillis() / 1000L);
        }
    }

    /**
     * Fails with an error report on a null context, a null banner or no current activity.
     * Otherwise it computes the active area width, sets the three video player sizes, and starts
     * either a shared-request load or a standalone load. In both cases it marks the banner as
     * loading.
     */
    private void startBannerLoad() {
        final Context context = this.getContext();

        if (context == null) {
            reportError("handleLoading called with null context", ErrorLevel.ERROR, ErrorCode.UNKNOWN, ErrorScope.AdtechStackCore, "");
            return;
        }

        if (this.banner == null) {
            reportError("handleLoading called with null banner", ErrorLevel.ERROR, ErrorCode.UNKNOWN, ErrorScope.AdtechStackCore, "");
            return;
        }

        // The resource metrics are then overwritten with the current activity's display metrics.
        // The width therefore follows the activity's window display.
        DisplayMetrics dm = this.getResources().getDisplayMetrics();

        ReactContext ctx = (ReactContext) context;

        if (ctx.getCurrentActivity() == null) {
            reportError("handleLoading called with null React context or current activity", ErrorLevel.ERROR, ErrorCode.UNKNOWN, ErrorScope.AdtechStackCore, "");
            return;
        }

        try {
            // A failure while reading the metrics stops the load after reporting, so no player
            // sizes are set and no request is made.
            ctx.getCurrentActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        } catch (Exception e) {
            reportError("Failed to get display metrics: " + e.getMessage(), ErrorLevel.ERROR, ErrorCode.UNKNOWN, ErrorScope.AdtechStackCore, e.getStackTrace()+"");
            return;
        }

        int widthPixels = dm.widthPixels;
        float density = dm.density;

        // Converts px to dp and caps the result at maxWidth. For example, 1080 px at density 2.625
        // gives round(411.43), which is 411 dp, below the 612 cap.
        int activeAreaWidth = Math.round(widthPixels / density);
        if (activeAreaWidth > this.maxWidth) {
            activeAreaWidth = this.maxWidth;
        }

        try {
            double PORTRAIT_VIDEO_ASPECT = 16d / 9d;

            // For a width of 411 the portrait player is 411 wide and floor(16/9 × 411) + 30, that
            // is 730 + 30 = 760, tall.
            this.banner.setPortraitBannerVideoPlayerSize(
                    new PlayerSize(
                            activeAreaWidth,
                            (int) Math.floor(PORTRAIT_VIDEO_ASPECT * activeAreaWidth) + 30
                    )
            );

            // For a width of 411 the landscape player is 441 wide and floor(0.5625 × 411) + 50,
            // that is 231 + 50 = 281, tall.
            this.banner.setLandscapeBannerVideoPlayerSize(
                    new PlayerSize(
                            activeAreaWidth + 30,
                            (int) Math.floor(0.5625 * activeAreaWidth) + 50
                    )
            );

            // For a width of 411 the square player is 401 wide and 411 + 20 = 431 tall.
            this.banner.setSquareBannerVideoPlayerSize(
                    new PlayerSize(activeAreaWidth - 10, (int) Math.floor(1d * activeAreaWidth) + 20)
            );

        } catch (Exception e) {
            reportError("Failed to set banner video player sizes: " + e.getMessage(), ErrorLevel.ERROR, ErrorCode.UNKNOWN, ErrorScope.AdtechStackCore, e.getStackTrace()+"");
            return;
        }

        // A ready shared request takes the banner through loadMarAd. Otherwise the banner sends
        // eventType 1, an adRequested analytics event, and loads alone.
        if(this.isMarReady()) {
            loadMarAd();
        } else {
            this.sendEventChange(this.banner.getId(), 1);

            this.sendAnalyticsEvent("adRequested", null);
            this.banner.loadAd();
        }

        // Both branches set the loading flag. loadBannerAd and lazyLoadBannerAd then ignore later
        // requests, and the lifecycle listener starts forwarding host events.
        this.banner.setIsLoading(true);
    }

    /**
     * Sets the shared flag before posting, so other views adding themselves to the shared request
     * within the next 2000 ms post no second flush.
     */
    private void scheduleMarCheck() {
        loadScheduled = true;

        // The no-argument Handler binds to the calling thread's Looper, so this must run on a
        // thread that has one.
        new Handler().postDelayed(this::flushMarRequest,2000L);
    }

    /**
     * Runs on the view that scheduled it. It loads the shared request even if fewer views than
     * requiredAdCount have joined, as long as the count is above zero and the request exists and
     * is not loading. It always clears the flag, so a later loadMarAd can schedule again.
     */
    private void flushMarRequest() {
       if (banner == null) {
           loadScheduled = false;
           return;
       }

       // Same test as isMarReady. A request already started by the view that filled the count is
       // not loaded a second time.
       if (requiredAdCount > 0 && marInstance != null && !marInstance.isLoading()) {
           this.sendEventChange(this.banner.getId(), 3);
           marInstance.load();
       }

       loadScheduled = false;
    }

    private void reloadBanner() {
        startBannerLoad();
    }

    /**
     * Asks the banner for its lazy ad and records an adLoadLazyAd analytics event.
     */
    private void loadLazyAd() {
        this.banner.loadLazyAd();


        sendAnalyticsEvent("adLoadLazyAd", null);
    }

    /**
     * Turns on lazy loading before the normal load path, so the request made in startBannerLoad is
     * a lazy one.
     */
    private void reloadLazyBanner() {
        this.banner.enableLazyLoad();
        startBannerLoad();
    }

    /**
     * True only when a required count has been set and a shared request exists and is not loading.
     * startBannerLoad uses this to choose the shared path.
     */
    private boolean isMarReady() {
        return requiredAdCount > 0 && marInstance != null && !marInstance.isLoading();
    }

    /**
     * Adds this banner to the shared request and sends eventType 2. It then loads at once or
     * leaves the load to a delayed flush. With requiredAdCount 3, the first view schedules a
     * flush, the second finds the flag set, and the third reaches 3 and loads. If the third never
     * arrives, the flush loads the two after 2000 ms.
     */
    void loadMarAd() {
        if (this.banner == null) {
            reportError("marLoad called with null banner", ErrorLevel.ERROR, ErrorCode.UNKNOWN, ErrorScope.AdtechStackCore, "");
            return;
        }

        if (marInstance == null) {
            reportError("marLoad called with null mar", ErrorLevel.ERROR, ErrorCode.UNKNOWN, ErrorScope.AdtechStackCore, "");
            return;
        }

        this.sendEventChange(this.banner.getId(), 2);
        marInstance.addAdView(this.banner);
        this.banner.setIsLoading(true);

        // load() runs as soon as getAdViews() holds requiredAdCount entries. Otherwise a single
        // delayed flush is scheduled for all views, guarded by the static loadScheduled flag.
        if (marInstance.getAdViews().size() >= requiredAdCount) {
            this.sendEventChange(this.banner.getId(), 3);
            marInstance.load();
        } else {
            if (!loadScheduled) {
                this.scheduleMarCheck();
            }
        }
    }

    /**
     * Starts a lazy load only when the banner's loading flag is clear. A banner that is already
     * loading is left as it is.
     */
    void lazyLoadBannerAd(AdBannerView view, ReadableArray sizes) {

        if (this.banner == null) {
            reportError("lazyLoadBannerAd called before banner initialized", ErrorLevel.ERROR, ErrorCode.UNKNOWN, ErrorScope.AdtechStackCore, "");
            return;
        }

        if (this.banner.getIsLoading()) {

        } else {
            // A zero delay still posts the reload to the message queue, so it runs after the
            // current call returns rather than inside it.
            new Handler().postDelayed(this::reloadLazyBanner,0L);
        }
    }

    /**
     * Reads the banner's ad data JSON, shows it in a long toast, and puts it on the system
     * clipboard as plain text labelled "ad data". It returns quietly when there is no banner or no
     * context.
     */
    void copyAdData(AdBannerView view, ReadableArray sizes) {
        if (this.banner == null) {
            return;
        }

        Context context = getContext();

        if (context == null) {
            return;
        }

        String data = this.banner.getAdDataJsonString();

        Toast.makeText(context, "Kopioitu: " + data,Toast.LENGTH_LONG).show();

        ClipData clip = ClipData.newPlainText("ad data", data);
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(clip);
    }

    /**
     * Triggers the lazy ad fetch only for a banner that has started loading and has not yet been
     * marked loaded by onAdLoaded. This keeps a second visibility call from fetching again.
     */
    void visibleLazyBannerAd(AdBannerView view, ReadableArray sizes) {
        if (this.banner == null) {
            reportError("visibleLazyBannerAd called before banner initialized", ErrorLevel.ERROR, ErrorCode.UNKNOWN, ErrorScope.AdtechStackCore, "");
            return;
        }

        if (this.banner.getIsLoading() && !this.banner.getIsLoaded()) {
            new Handler().postDelayed(this::loadLazyAd,0L);
        }
    }

    /**
     * Starts a normal load on the next message loop turn, unless the banner's loading flag is
     * already set. In that case the call does nothing.
     */
    void loadBannerAd(AdBannerView view, ReadableArray sizes) {
        if (this.banner == null) {
            reportError("loadBannerAd called before banner initialized", ErrorLevel.ERROR, ErrorCode.UNKNOWN, ErrorScope.AdtechStackCore, "");
            return;
        }

        if (this.banner.getIsLoading()) {

        } else {
            new Handler().postDelayed(this::reloadBanner,0L);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    /**
     * Once this view's layout changes, the banner is measured and placed to fill exactly the
     * measured box, starting at the top left corner.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if (this.banner == null) {
            reportError("onLayout called before banner initialized", ErrorLevel.WARNING, ErrorCode.UNKNOWN, ErrorScope.AdtechStackCore, "");
            return;
        }

        // An unchanged layout keeps the banner where the last pass put it.
        if (!changed) {
            return;
        }

        try {
            this.banner.measure(
                    MeasureSpec.makeMeasureSpec(this.getMeasuredWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(this.getMeasuredHeight(), MeasureSpec.EXACTLY)
            );

            this.banner.layout(0, 0, this.getMeasuredWidth(), this.getMeasuredHeight());
        } catch (Exception e) {
            reportError("Failed to layout banner: " + e.getMessage(), ErrorLevel.ERROR, ErrorCode.UNKNOWN, ErrorScope.AdtechStackCore, e.getStackTrace()+"");
        }

    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
    }

    /**
     * Each host event is passed to the banner only while its loading flag is set. A banner that
     * never started loading receives none of them.
     */
    private final LifecycleEventListener lifecycleListener = new LifecycleEventListener() {
        @Override
        public void onHostDestroy() {
            if (banner != null && banner.getIsLoading()) {
                banner.activityOnDestroy();
            }
        }

        @Override
        public void onHostPause() {
            if (banner != null && banner.getIsLoading()) {
                banner.activityOnPause();
            }
        }

        @Override
        public void onHostResume() {
            if (banner != null && banner.getIsLoading()) {
                banner.activityOnResume();
            }
        }
    };

    /**
     * Builds a new shared request only for a non-null id that differs from the stored one,
     * stopping any request still loading first. The callback of the new request belongs to this
     * view, so completion and failure events go out with this view's id.
     */
    public void updateMultiAdRequest(String id) {

        if (id != null && !id.equals(multiAdRequestId)) {
            if (marInstance != null && marInstance.isLoading()) {
                marInstance.stop();
            }

            Context context = getContext();

            // Returning here leaves the stored id unchanged, so the same id is tried again on the
            // next call.
            if (context == null) {
                return;
            }

            marInstance = new MultiAdRequest(context,6931, this.adListener);

            Log.d("ARBannerView", "Init MAR setMultiAdRequestID: " + multiAdRequestId + " -> " + id);
        }
        // Runs for every call, so a null id clears the stored id while any existing request is
        // kept.
        multiAdRequestId = id;
    }

    /**
     * A count of 0 also drops the shared request and its id, so startBannerLoad falls back to
     * standalone loads. The Integer is unboxed for the comparison with 0.
     */
    public void setRequiredAdCount(Integer count) {
        if (count == 0) {
            marInstance = null;
            multiAdRequestId = null;
        }

        requiredAdCount = count;
    }

    public void removeLifecycleListener() {
        ThemedReactContext ctx = (ThemedReactContext) this.getContext();

        if (ctx != null) {
            ctx.removeLifecycleEventListener(lifecycleListener);
        }
    }

    /**
     * Both outcomes send an eventType (4 on completion, 5 on failure) and reset all shared request
     * state. The next load of any view then goes standalone until a new count and id are set. When
     * this view's banner is null, the state is left as it is.
     */
    private final MultiAdRequestCallback adListener = new MultiAdRequestCallback() {
        @Override
        public void onCompleted() {
            if (banner == null) {
                return;
            }

            sendEventChange(banner.getId(), 4);
            marInstance = null;
            requiredAdCount = 0;
            multiAdRequestId = null;
        }

        @Override
        public void onFailed(AdRequestError error) {
            if (banner == null) {
                return;
            }

            sendEventChange(banner.getId(), 5);
            marInstance = null;
            requiredAdCount = 0;
            multiAdRequestId = null;
            reportError("MultiadRequest failed", ErrorLevel.ERROR, ErrorCode.API_ERROR, ErrorScope.XandrAdService, "");
        }
    };

    /**
     * The listener holds on to the given view for size queries and the loaded flag. Callbacks send
     * event changes and analytics under this view's id.
     */
    protected void attachAdListener(ReactBannerAdView view) {
        if (view == null) {
            return;
        }

        view.setAdListener(new BannerAdListener() {
            @Override
            public void onNativeAdLoaded(NativeAdResult responseInfo) {
                // Native results delivered here are not shown. All children, the banner included,
                // are removed and a load failure is sent.
                removeAllViews();
                sendLoadFail(getId(), "Not supported native ad response");
            }

            @Override
            public void onAdClicked(BannerAdView ad) {
                sendEventChange(ad.getId(), -1);
                sendAnalyticsEvent("adClicked", ad);
            }

            @Override
            public void onAdCollapsed(BannerAdView ad) {
                sendEventChange(ad.getId(), 0);
                sendAnalyticsEvent("adCollapse", ad);
            }

            @Override
            public void onLazyAdLoaded(BannerAdView ad) {
                // Lazy success reports the banner's ad size, not the creative size used in
                // onAdLoaded.
                sendLazyLoadSuccess(ad.getId(), view.getAdWidth(), view.getAdHeight(), ad.getAdResponseInfo().getCreativeId());
                sendAnalyticsEvent("adLazyLoaded", ad);
            }

            @Override
            public void onAdRequestFailed(BannerAdView ad, AdRequestError error) {
                if (error == null) {
                    sendLoadFail(ad.getId(), "Call to loadAd failed");
                } else {
                    sendLoadFail(ad.getId(), "Ad request failed: " + error.getMessage() + ", code: " + error.getCode());
                }

                sendAnalyticsEvent("adRequestFailure", ad);
            }

            @Override
            public void onAdImpression(BannerAdView ad) {
                sendEventChange(ad.getId(), 101);
                sendAnalyticsEvent("adImpression", ad);
            }

            @Override
            public void onAdLoaded(BannerAdView ad) {
                if (view == null) {
                    return;
                }

                // The banner is marked loaded before the success event, so visibleLazyBannerAd
                // stops fetching. Native ads go to sendNativeLoadSuccess with 0 × 0, which starts
                // the WebView resize handshake. Video ads use their own sizing. Any other format
                // reports the creative size through sendLoadSuccess.
                boolean isNative = ad.getAdResponseInfo().getAdFormat() == AdFormat.NATIVE;
                boolean isVideo = ad.getAdResponseInfo().getAdFormat() == AdFormat.VIDEO;

                /* The banner is available (ad content has been received), if banner exists, then an ad is loaded.  */
                view.setIsLoaded(true);

                if (isNative) {
                    sendNativeLoadSuccess(ad, 0, 0);
                } else if (isVideo) {
                    sendVideoLoadSuccess(ad);
                } else {
                    sendLoadSuccess(ad.getId(), view.getCreativeWidth(), view.getCreativeHeight(), ad.getAdResponseInfo().getCreativeId(), ad);
                }

                sendAnalyticsEvent("adLoaded", ad);
            }

            @Override
            public void onAdClickedWithUrl(BannerAdView ad, String scheme) {
                sendEventChange(ad.getId(), -1);
                sendAnalyticsEvent("adClicked", ad);
            }

            @Override
            public void onAdExpanded(BannerAdView ad) {
                sendEventChange(ad.getId(), 1);
                sendAnalyticsEvent("adExpanded", ad);
            }
        });
    }

    /**
     * Exposed to the ad page as AndroidGetHeightFunction. The page passes height first, then
     * width, and the values go to sendNativeLoadSuccess in width, height order. A report of 0 by 0
     * takes the setup branch there again.
     */
    private class ResizeBridge {
        @JavascriptInterface
        public void resize(int height, int width){
                sendNativeLoadSuccess(banner, width, height);
        }
    }

    /**
     * Matches entries against the creative size, with entry index 0 as width and index 1 as
     * height. Note the argument order is height, then width. It returns the first match, and null
     * when the list is missing, empty or has no match.
     */
    public ReadableArray findSizeArray(int height, int width) {
        if (this.sizes == null || this.sizes.size() == 0) {
            return null;
        }

        for (int i = 0; i < this.sizes.size(); i++) {
            ReadableArray size = this.sizes.getArray(i);
            if (size.getInt(0) == width && size.getInt(1) == height) {
                return size;
            }
        }

       return null;
    }

    /**
     * The emitted width is always the active area width, whatever width was passed in. With 0 × 0
     * the first child WebView is set to fill its parent, given a resize bridge and reloaded, and
     * defaultHeight is reported. Any other pair reports the given height. A later event with the
     * page's height follows once it calls resize.
     */
    public void sendNativeLoadSuccess(BannerAdView ad, Integer width, Integer height) {
        Context context = this.getContext();

        if (context == null || this.banner == null) {
            reportError("onNativeAdLoadSuccess called with null context or banner", ErrorLevel.ERROR, ErrorCode.UNKNOWN, ErrorScope.AdtechStackCore, "");
            return;
        }

        DisplayMetrics dm = this.getResources().getDisplayMetrics();

        ReactContext ctx = (ReactContext) context;

        if (ctx.getCurrentActivity() == null) {
            reportError("onNativeAdLoadSuccess called with null React context or current activity", ErrorLevel.ERROR, ErrorCode.UNKNOWN, ErrorScope.AdtechStackCore, "");
            return;
        }

        try {
            ctx.getCurrentActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        } catch (Exception e) {
            reportError("Failed to get display metrics in onNativeAdLoadSuccess: " + e.getMessage(), ErrorLevel.ERROR, ErrorCode.UNKNOWN, ErrorScope.AdtechStackCore, e.getStackTrace()+"");
            return;
        }

        float density = dm.density;

        int activeAreaWidth = Math.round(dm.widthPixels / density);
        if (activeAreaWidth > this.maxWidth) {
            activeAreaWidth = this.maxWidth;
        }

        WritableMap data = Arguments.createMap();

        if (width == 0 && height == 0) {
            if (ad == null || ad.getChildCount() == 0) {
                reportError("onNativeAdLoadSuccess called with null ad view or no children", ErrorLevel.ERROR, ErrorCode.UNKNOWN, ErrorScope.AdtechStackCore, "");
                return;
            }

            // The first child is cast to WebView without a type check.
            WebView webView = (WebView) ad.getChildAt(0);

            if (webView == null) {
                reportError("onNativeAdLoadSuccess called with null WebView child", ErrorLevel.ERROR, ErrorCode.UNKNOWN, ErrorScope.AdtechStackCore, "");
                return;
            }

            // Filling the parent and using a wide overview viewport makes the page lay out at the
            // container width. The reload then lets the page pick up the newly added bridge.
            webView.getLayoutParams().width =  ViewGroup.LayoutParams.MATCH_PARENT;
            webView.getLayoutParams().height =  ViewGroup.LayoutParams.MATCH_PARENT;
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setUseWideViewPort(true);
            // The page reports its real size back through resize()
            webView.addJavascriptInterface(new ResizeBridge(), "AndroidGetHeightFunction");
            webView.reload();

            data.putInt("width", activeAreaWidth);
            data.putInt("height", this.defaultHeight);

        } else {
            data.putInt("width", activeAreaWidth);
            data.putInt("height", height);
        }

        // In this payload each purpose list goes under "consents", while sendLoadSuccess uses
        // "purposes" for the same data.
        if (dsaEnabled) {
            DsaInfo dsaInfo = this.banner.getAdResponseInfo().getDsaInfo();
            String behalf = dsaInfo.getBehalf();
            String paid = dsaInfo.getPaid();

            WritableMap dsaData = Arguments.createMap();

            ArrayList<DsaTransparency> adTransparencies = dsaInfo.getTransparencies();
            WritableArray transparenciesData = Arguments.createArray();

            for (int i = 0; i < adTransparencies.size(); i++) {
                DsaTransparency transparency = adTransparencies.get(i);
                dsaData.putString("domain", transparency.getDomain());
                dsaData.putArray("consents", Arguments.fromList(transparency.getPurposes()));
                // Every entry is also kept in "transparencies"; the keys above hold the last one.
                WritableMap transparencyData = Arguments.createMap();
                transparencyData.putString("domain", transparency.getDomain());
                transparencyData.putArray("consents", Arguments.fromList(transparency.getPurposes()));
                transparenciesData.pushMap(transparencyData);
            }
            dsaData.putArray("transparencies", transparenciesData);

            dsaData.putString("behalf", behalf);
            dsaData.putString("paid", paid);
            dsaData.putString("auctionId", this.banner.getAdResponseInfo().getAuctionId());

            data.putMap("dsaData", dsaData);
        }

        // Reads the creative id from the ad view passed in, while the DSA fields come from this
        // view's own banner.
        data.putString("creativeId", ad.getAdResponseInfo().getCreativeId());

        eventEmitter.receiveEvent(getId(), "onAdLoadSuccess", data);
    }

    /**
     * Scales the video creative to the active area width and emits the scaled height. The WebView
     * is set to wrap its content, and the banner is told to resize its ad to fit the container.
     */
    public void sendVideoLoadSuccess(BannerAdView ad) {
        Context context = this.getContext();
        if (context == null || this.banner == null) {
            reportError("onAdLoadSuccessVideo called with null context or banner", ErrorLevel.ERROR, ErrorCode.UNKNOWN, ErrorScope.AdtechStackCore, "");
            return;
        }

        DisplayMetrics dm = this.getResources().getDisplayMetrics();
        float density = dm.density;

        // This width comes from the resource metrics before the activity metrics are read, and is
        // capped at maxWidth further down.
        int activeAreaWidth = Math.round(dm.widthPixels / density);

        int bannerHeight = this.banner.getBannerVideoCreativeHeight();
        int bannerWidth = this.banner.getBannerVideoCreativeWidth();

        if (ad == null || ad.getChildCount() == 0) {
            reportError("onAdLoadSuccessVideo called with null ad view or no children", ErrorLevel.ERROR, ErrorCode.UNKNOWN, ErrorScope.AdtechStackCore, "");
            return;
        }

        WebView webView = (WebView) ad.getChildAt(0);

        if (webView == null) {
            reportError("onAdLoadSuccessVideo called with null WebView child", ErrorLevel.ERROR, ErrorCode.UNKNOWN, ErrorScope.AdtechStackCore, "");
            return;
        }

        webView.getLayoutParams().width =  ViewGroup.LayoutParams.WRAP_CONTENT;
        webView.getLayoutParams().height =  ViewGroup.LayoutParams.WRAP_CONTENT;
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);

        webView.requestLayout();

        ReactContext ctx = (ReactContext) context;

        if (ctx.getCurrentActivity() == null) {
            reportError("onAdLoadSuccessVideo called with null React context or current activity", ErrorLevel.ERROR, ErrorCode.UNKNOWN, ErrorScope.AdtechStackCore, "");
            return;
        }

        this.banner.setResizeAdToFitContainer(true);

        try {
            ctx.getCurrentActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

        } catch (Exception e) {
            reportError("Failed to get display metrics in onAdLoadSuccessVideo: " + e.getMessage(), ErrorLevel.ERROR, ErrorCode.UNKNOWN, ErrorScope.AdtechStackCore, e.getStackTrace()+"");
            return;
        }

        if (activeAreaWidth > this.maxWidth) {
            activeAreaWidth = this.maxWidth;
        }

        // The height grows in proportion to the added width. For a 320 × 180 creative and a width
        // of 411, ceil(91 × 0.5625) = ceil(51.19) = 52, so 232 is reported.
        int extraHeight = (int) Math.ceil( (activeAreaWidth - bannerWidth) * ((double) bannerHeight / bannerWidth));

        bannerHeight = bannerHeight + extraHeight;

        WritableMap data = Arguments.createMap();

        data.putInt("width", activeAreaWidth);
        data.putInt("height", bannerHeight);
        data.putString("creativeId", ad.getAdResponseInfo().getCreativeId());

        eventEmitter.receiveEvent(getId(), "onAdLoadSuccess", data);
    }

    /**
     * Each analytics event carries the shared first-init time and ad count, the current epoch
     * seconds, and the banner's ad data JSON. It is dropped when there is no emitter or no banner.
     */
    public void sendAnalyticsEvent(String event, BannerAdView ad) {
        if (eventEmitter == null) {
            return;
        }

        if(this.banner == null) {
            return;
        }

        WritableMap data = Arguments.createMap();

        data.putString("analyticsEvent", event);
        data.putInt("init_time", initTime);
        data.putInt("ad_count", adCount);
        data.putInt("timestamp", (int) (System.currentTimeMillis() / 1000L));
        data.putString("data", this.banner.getAdDataJsonString());

        eventEmitter.receiveEvent(getId(), "onAdAnalytics", data);
    }

    /**
     * Emits onAdAnalyticsError with enum names, the message, the stack text and the banner's
     * analytics data. Any exception while building or sending it is caught, so reporting never
     * throws into the caller.
     */
    public void reportError(String message, ErrorLevel level, ErrorCode code, ErrorScope scope, String stack) {
        try {
            if (eventEmitter == null) {
                // Nothing to report through without an event emitter
                return;
            }

            if (this.banner == null) {
                // Nothing to report without a banner
                return;
            }

            WritableMap data = Arguments.createMap();
            WritableMap details = this.banner.getAdAnalyticsData();

            data.putString("stack", stack);
            data.putString("scope", scope.name());
            data.putString("level", level.name());
            data.putMap("detailsObject", details);
            data.putString("message", message);
            data.putString("code", code.name());

            eventEmitter.receiveEvent(getId(), "onAdAnalyticsError", data);
        } catch (Exception e) {

        }

    } 

    /**
     * The event always goes out under this view's React id, and the payload holds only eventType.
     */
    public void sendEventChange(int id, int eventType) {
        if (eventEmitter == null) {
            return;
        }

        WritableMap data = Arguments.createMap();

        data.putInt("eventType", eventType);

        eventEmitter.receiveEvent(this.getId(), "onEventChange", data);
    }

    /**
     * Emits the creative size for a normal banner, or a size replaced through findSizeArray. It
     * first adds a touch listener that keeps horizontal swipes inside the ad. Any exception in the
     * whole sequence is caught and sent as an error report instead of a success event.
     */
    public void sendLoadSuccess(int id, int width, int height, String creativeId, BannerAdView ad) {
        try{
            Context context = this.getContext();

            if (context == null || this.banner == null) {
                reportError("onAdLoadSuccess called with null context or banner", ErrorLevel.ERROR, ErrorCode.UNKNOWN, ErrorScope.AdtechStackCore, "");
                return;
            }

            DisplayMetrics dm = this.getResources().getDisplayMetrics();

            ReactContext ctx = (ReactContext) context;

            if (ctx.getCurrentActivity() == null) {
                reportError("onAdLoadSuccess called with null React context or current activity", ErrorLevel.ERROR, ErrorCode.UNKNOWN, ErrorScope.AdtechStackCore, "");
                return;
            }

            try {
                ctx.getCurrentActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

            } catch (Exception e) {
                reportError("Failed to get display metrics in onAdLoadSuccess: " + e.getMessage(), ErrorLevel.ERROR, ErrorCode.UNKNOWN, ErrorScope.AdtechStackCore, e.getStackTrace()+"");
                return;
            }

            float density = dm.density;

            // Horizontal movement in px from the down point at which the ad takes over the
            // gesture.
            final float slop = 5f;

            // Without an AdManagerAdView or WebView child no touch listener is added and no
            // success event is sent.
            View view = findAdView(ad);

            if (view == null) {
                return;
            }

            // Each time the ad gets a touch sequence, the down point resets and the horizontal
            // distance is measured from there.
            view.setOnTouchListener(new View.OnTouchListener() {
                private float downX = 0f;

                private float distanceX = 0f;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_MOVE:
                            float moveX = event.getX();
                            distanceX = Math.abs(moveX - downX);
                            // With a down point at x = 100, a move to 103 (3 px) still lets the
                            // parent take the gesture, while a move to 106 (6 px) blocks the
                            // parent from intercepting. Up and cancel lift the block.
                            if (distanceX >= slop) {
                                v.getParent().requestDisallowInterceptTouchEvent(true);
                            } else {
                                v.getParent().requestDisallowInterceptTouchEvent(false);
                            }
                            break;
                        case MotionEvent.ACTION_DOWN:
                            downX = event.getX();
                            distanceX = 0;
                            break;
                        case MotionEvent.ACTION_CANCEL:
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                            break;
                        case MotionEvent.ACTION_UP:
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                            break;
                    }
                    // The event is still handed to the view's own touch handling, so taps and
                    // scrolls inside the ad keep working.
                    return v.onTouchEvent(event);
                }
            });

            // Called with height first, matching the parameter order of findSizeArray.
            ReadableArray sizeForce = findSizeArray(height, width);

            if (sizeForce != null) {
                this.banner.setResizeAdToFitContainer(true);
                int forcedWidth;
                int forcedHeight;
                // A matching entry with a nonzero first value makes the ad span the active area
                // width, with its height scaled in proportion. Otherwise the entry's own two
                // values become the reported size.
                if (sizeForce.getInt(0) != 0) {
                    int activeAreaWidth = Math.round(dm.widthPixels / density);
                    if (activeAreaWidth > this.maxWidth) {
                        activeAreaWidth = this.maxWidth;
                    }
                    // For a 320 × 50 creative and an active width of 411, ceil(91 × 0.15625) =
                    // ceil(14.22) = 15, so 411 × 65 is reported.
                    int extraHeight = (int) Math.ceil( (activeAreaWidth - width) * ((double) height / width));
                    forcedWidth = activeAreaWidth;
                    forcedHeight = height + extraHeight;
                } else {
                    forcedWidth = sizeForce.getInt(0);
                    forcedHeight = sizeForce.getInt(1);
                }
                try {
                    // If changing the layout params throws, the reported size stays the creative
                    // size.
                    view.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    view.requestLayout();
                    width = forcedWidth;
                    height = forcedHeight;
                } catch (Exception err) {

                }
            }

            WritableMap data = Arguments.createMap();

            data.putString("creativeId", creativeId);
            data.putInt("width", width);
            data.putInt("height", height);

            // Process transparency info
            if (this.dsaEnabled) {
                DsaInfo dsaInfo = this.banner.getAdResponseInfo().getDsaInfo();
                String behalf = dsaInfo.getBehalf();
                String paid = dsaInfo.getPaid();

                WritableMap dsaData = Arguments.createMap();

                ArrayList<DsaTransparency> adTransparencies = dsaInfo.getTransparencies();
                WritableArray transparenciesData = Arguments.createArray();

                for (int i = 0; i < adTransparencies.size(); i++) {
                    DsaTransparency transparency = adTransparencies.get(i);
                    dsaData.putString("domain", transparency.getDomain());
                    dsaData.putArray("purposes", Arguments.fromList(transparency.getPurposes()));
                    // Every entry is also kept in "transparencies"; the keys above hold the last one.
                    WritableMap transparencyData = Arguments.createMap();
                    transparencyData.putString("domain", transparency.getDomain());
                    transparencyData.putArray("purposes", Arguments.fromList(transparency.getPurposes()));
                    transparenciesData.pushMap(transparencyData);
                }
                dsaData.putArray("transparencies", transparenciesData);

                dsaData.putString("behalf", behalf);
                dsaData.putString("paid", paid);
                dsaData.putString("auctionId", this.banner.getAdResponseInfo().getAuctionId());

                data.putMap("dsaData", dsaData);
            }

           // Reaching this line requires a non-null emitter, because the null check lies only in
           // the error path. A null emitter here throws and is caught below.
           eventEmitter.receiveEvent(getId(), "onAdLoadSuccess", data);
        } catch (Exception e) {
            reportError(e.getMessage(), ErrorLevel.ERROR, ErrorCode.UNKNOWN, ErrorScope.AdtechStackCore, e.getStackTrace()+"");
        }
    }

    /**
     * Emits the lazy-load size and creative id under this view's id, and does nothing when there
     * is no emitter.
     */
    public void sendLazyLoadSuccess(int id, int width, int height, String creativeId) {
        if (eventEmitter == null) {
            return;
        }

        WritableMap data = Arguments.createMap();

        data.putString("creativeId", creativeId);
        data.putInt("width", width);
        data.putInt("height", height);

        eventEmitter.receiveEvent(this.getId(), "onAdLazyLoadSuccess", data);
    }

    /**
     * Each failure is both reported as an API error through reportError and emitted as
     * onAdLoadFail carrying the same message.
     */
    public void sendLoadFail(int handle, String errorMessage) {
        if (eventEmitter == null) {
            return;
        }

        WritableMap data = Arguments.createMap();

        data.putString("error", errorMessage);

        reportError(errorMessage, ErrorLevel.ERROR, ErrorCode.API_ERROR, ErrorScope.XandrAdService, "");

        eventEmitter.receiveEvent(this.getId(), "onAdLoadFail", data);
    }
}
