// Stand-in for the ad SDK (an ad service is not rebuilt): the callbacks of a banner ad view.
package adsdk;

import com.appnexus.opensdk.BannerAdView;

public interface BannerAdListener {
    void onAdLoaded(BannerAdView ad);

    void onAdRequestFailed(BannerAdView ad, AdRequestError error);

    void onLazyAdLoaded(BannerAdView ad);

    void onNativeAdLoaded(NativeAdResult responseInfo);

    void onAdClicked(BannerAdView ad);

    void onAdClickedWithUrl(BannerAdView ad, String url);

    void onAdExpanded(BannerAdView ad);

    void onAdCollapsed(BannerAdView ad);

    void onAdImpression(BannerAdView ad);
}
