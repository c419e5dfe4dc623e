// Stand-in for the ad SDK's mediated ad view (an ad service is not rebuilt): an empty view that
// an ad view holds as its creative when the answer is "mediated".
package com.google.android.gms.ads.admanager;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Shows nothing and loads no ad.
 */
public class AdManagerAdView extends FrameLayout {
    public AdManagerAdView(Context context) {
        super(context);
    }
}
