// Stand-in for the ad SDK (an ad service is not rebuilt): the SDK's start-up.
package adsdk;

import android.content.Context;

public class AdSdkSettings {
    private static Context context;

    public static void initialize(Context context, boolean enabled) {
        AdSdkSettings.context = context;
    }
}
