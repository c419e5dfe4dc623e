// Stand-in for the ad SDK's multi-ad request (an ad service is not rebuilt): one request for several
// ad views, each answered by AdServer with an answer of its own.
package com.appnexus.opensdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import adsdk.AdRequestError;

import multiad.MultiAdRequestCallback;

import java.util.ArrayList;

public class a_2 {
    private final ArrayList<c_2> ads = new ArrayList<>();
    private final MultiAdRequestCallback callback;
    private boolean loading;

    public a_2(Context context, int memberId, MultiAdRequestCallback callback) {
        this.callback = callback;
    }

    /** Adds an ad view. */
    public void a(c_2 ad) {
        ads.add(ad);
    }

    /** The ad views added. */
    public ArrayList<c_2> b() {
        return ads;
    }

    /** Whether the request is loading. */
    public boolean f() {
        return loading;
    }

    /** Sends the request; completes when any view got an ad, else fails with the first error. */
    public void g() {
        loading = true;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!loading) {
                return;
            }
            boolean anyAd = false;
            AdRequestError firstError = null;
            for (c_2 ad : ads) {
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
    public void l() {
        loading = false;
    }
}
