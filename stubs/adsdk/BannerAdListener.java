// Stand-in for the ad SDK (an ad service is not rebuilt): the callbacks of a banner ad view.
package adsdk;

import com.appnexus.opensdk.c_2;

public interface BannerAdListener {
    void onAdLoaded(c_2 ad);

    void onAdRequestFailed(c_2 ad, AdRequestError error);

    void onLazyAdLoaded(c_2 ad);

    void onNativeAdLoaded(NativeAdResult responseInfo);

    void onAdClicked(c_2 ad);

    void onAdClickedWithUrl(c_2 ad, String url);

    void onAdExpanded(c_2 ad);

    void onAdCollapsed(c_2 ad);

    void onAdImpression(c_2 ad);
}
