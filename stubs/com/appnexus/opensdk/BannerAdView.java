// Stand-in for the ad SDK's banner ad view (an ad service is not rebuilt). A load asks AdServer for
// an answer, posted to the main thread as a network reply would be; an ad is rendered as this
// view's one child (a WebView, or an AdManagerAdView when mediated) and the listener is called as
// the SDK calls it.
package com.appnexus.opensdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;

import adsdk.AdFormat;
import adsdk.AdRequestError;
import adsdk.AdResponseInfo;
import adsdk.BannerAdListener;
import adsdk.ClickThroughAction;
import adsdk.NativeAdResult;
import adsdk.PlayerSize;

import com.google.android.gms.ads.admanager.AdManagerAdView;

import org.json.JSONObject;

public class BannerAdView extends FrameLayout {
    private final Handler main = new Handler(Looper.getMainLooper());
    private BannerAdListener listener;
    private boolean shouldServePSAs;
    private boolean nativeRendering;
    private boolean resizeAdToFitContainer;
    private ClickThroughAction clickThroughAction;
    private PlayerSize portraitPlayer;
    private PlayerSize landscapePlayer;
    private PlayerSize squarePlayer;
    private boolean lazy;
    private JSONObject answer;
    private JSONObject fetched;

    public BannerAdView(Context context) {
        super(context);
    }

    public void setAdListener(BannerAdListener listener) {
        this.listener = listener;
    }

    /**
     * The flag is stored but never read here, so a load never falls back to a public service ad,
     * whereas the SDK may serve one when this is true and no paid ad fills.
     */
    public void setShouldServePSAs(boolean shouldServePSAs) {
        this.shouldServePSAs = shouldServePSAs;
    }

    /** Whether native ads with content are rendered in a WebView. */
    public void enableNativeRendering(boolean nativeRendering) {
        this.nativeRendering = nativeRendering;
    }

    public void setClickThroughAction(ClickThroughAction clickThroughAction) {
        this.clickThroughAction = clickThroughAction;
    }

    public void setPortraitBannerVideoPlayerSize(PlayerSize size) {
        portraitPlayer = size;
    }

    public void setLandscapeBannerVideoPlayerSize(PlayerSize size) {
        landscapePlayer = size;
    }

    public void setSquareBannerVideoPlayerSize(PlayerSize size) {
        squarePlayer = size;
    }

    /**
     * Stored but never read here, so no creative is scaled, unlike the SDK, which resizes the
     * creative to fit its container when this is true.
     */
    public void setResizeAdToFitContainer(boolean resizeAdToFitContainer) {
        this.resizeAdToFitContainer = resizeAdToFitContainer;
    }

    public void loadAd() {
        main.post(() -> answer(AdServer.next()));
    }

    /** Makes the next load stop once the ad is fetched, until loadLazyAd(). */
    public void enableLazyLoad() {
        lazy = true;
    }

    /** Renders the lazily fetched ad. */
    public void loadLazyAd() {
        JSONObject ad = fetched;
        fetched = null;
        if (ad != null) {
            main.post(() -> render(ad));
        }
    }

    public void activityOnDestroy() {
        if (getChildAt(0) instanceof WebView) {
            ((WebView) getChildAt(0)).destroy();
        }
        removeAllViews();
    }

    public void activityOnPause() {
        if (getChildAt(0) instanceof WebView) {
            ((WebView) getChildAt(0)).onPause();
        }
    }

    public void activityOnResume() {
        if (getChildAt(0) instanceof WebView) {
            ((WebView) getChildAt(0)).onResume();
        }
    }

    public AdResponseInfo getAdResponseInfo() {
        return answer == null ? null : new AdResponseInfo(answer);
    }

    public int getAdWidth() {
        return answer == null ? 0 : answer.optInt("width");
    }

    public int getAdHeight() {
        return answer == null ? 0 : answer.optInt("height");
    }

    public int getCreativeWidth() {
        return getAdWidth();
    }

    public int getCreativeHeight() {
        return getAdHeight();
    }

    public int getBannerVideoCreativeWidth() {
        return isVideo() ? getAdWidth() : 0;
    }

    public int getBannerVideoCreativeHeight() {
        return isVideo() ? getAdHeight() : 0;
    }

    private boolean isVideo() {
        return answer != null && getAdResponseInfo().getAdFormat() == AdFormat.VIDEO;
    }

    /** Takes one answer of the server; true when it was an ad. */
    boolean answer(Object reply) {
        if (!(reply instanceof JSONObject)) {
            listener.onAdRequestFailed(this, (AdRequestError) reply);
            return false;
        }
        answer = (JSONObject) reply;
        if (lazy) {
            lazy = false;
            fetched = answer;
            listener.onLazyAdLoaded(this);
        } else {
            render(answer);
        }
        return true;
    }

    private void render(JSONObject ad) {
        String content = ad.optString("content");
        if (getAdResponseInfo().getAdFormat() == AdFormat.NATIVE && (content.isEmpty() || !nativeRendering)) {
            listener.onNativeAdLoaded(new NativeAdResult());
            return;
        }

        View creative;
        if (ad.optBoolean("mediated")) {
            creative = new AdManagerAdView(getContext());
        } else {
            WebView webView = new WebView(getContext());
            webView.getSettings().setJavaScriptEnabled(true);
            webView.addJavascriptInterface(new Mraid(), "mraid");
            webView.loadDataWithBaseURL(null, content, "text/html", "utf-8", null);
            creative = webView;
        }
        String clickUrl = ad.optString("clickUrl", null);
        creative.setOnClickListener(v -> click(clickUrl));

        if (isVideo()) {
            PlayerSize player = videoPlayer();
            creative.setMinimumWidth(player.width);
            creative.setMinimumHeight(player.height);
        }
        removeAllViews();
        addView(creative, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        listener.onAdLoaded(this);
        listener.onAdImpression(this);
    }

    /** The player size that fits the video creative's shape; the creative is at least that big. */
    private PlayerSize videoPlayer() {
        int width = getAdWidth();
        int height = getAdHeight();
        return width > height ? landscapePlayer : width < height ? portraitPlayer : squarePlayer;
    }

    private void click(String url) {
        listener.onAdClicked(this);
        if (clickThroughAction == ClickThroughAction.OPEN_DEVICE_BROWSER && url != null) {
            getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }

    /** What the creative's script calls to expand and close the ad. */
    private class Mraid {
        @JavascriptInterface
        public void expand() {
            listener.onAdExpanded(BannerAdView.this);
        }

        @JavascriptInterface
        public void close() {
            listener.onAdCollapsed(BannerAdView.this);
        }
    }
}
