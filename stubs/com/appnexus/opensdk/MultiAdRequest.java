// Stand-in for the ad SDK's multi-ad request (an ad service is not rebuilt): one request for several
// ad views, each answered by AdServer with an answer of its own.
package com.appnexus.opensdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import adsdk.AdRequestError;

import multiad.MultiAdRequestCallback;

import java.util.ArrayList;

public class MultiAdRequest {
    private final ArrayList<BannerAdView> ads = new ArrayList<>();
    private final MultiAdRequestCallback callback;
    private boolean loading;

    /**
     * The context and memberId are ignored here, whereas the SDK sends the member ID with the
     * request.
     */
    public MultiAdRequest(Context context, int memberId, MultiAdRequestCallback callback) {
        this.callback = callback;
    }

    public void addAdView(BannerAdView ad) {
        ads.add(ad);
    }

    public ArrayList<BannerAdView> getAdViews() {
        return ads;
    }

    public boolean isLoading() {
        return loading;
    }

    /** Sends the request; completes when any view got an ad, else fails with the first error. */
    public void load() {
        loading = true;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!loading) {
                return;
            }
            boolean anyAd = false;
            AdRequestError firstError = null;
            for (BannerAdView ad : ads) {
                Object reply = AdServer.next();
                if (ad.answer(reply)) {
                    anyAd = true;
                } else if (firstError == null) {
                    firstError = (AdRequestError) reply;
                }
            }
            loading = false;
            if (anyAd) {
                callback.onCompleted();
            } else {
                callback.onFailed(firstError);
            }
        });
    }

    /** Stops the request: answers not yet delivered are dropped. */
    public void stop() {
        loading = false;
    }
}
