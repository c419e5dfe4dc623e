/*
 * Extends the SDK banner view with two load flags that callers set freely. It reports these flags
 * and the current ad response either as a React Native map or as JSON text.
 */
package adtech;

import android.content.Context;

import com.appnexus.opensdk.BannerAdView;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

import org.json.JSONObject;

/**
 * The SDK's banner ad view with the state that AdBannerView keeps on it: whether a load has started
 * and whether an ad has come, and the current ad's data for analytics and copying.
 */
public class ReactBannerAdView extends BannerAdView {

    /**
     * Both flags start false and change only through the setters, and nothing here keeps the two
     * consistent with each other.
     */
    private boolean isLoading = false;
    private boolean isLoaded = false;

    public ReactBannerAdView(Context context) {
        super(context);
    }

    public boolean getIsLoading() {
        return isLoading;
    }

    public void setIsLoading(boolean isLoading) {
        this.isLoading = isLoading;
    }

    public boolean getIsLoaded() {
        return isLoaded;
    }

    public void setIsLoaded(boolean isLoaded) {
        this.isLoaded = isLoaded;
    }

    /** The current ad's data. Fields of a response that has not come are left out. */
    public WritableMap getAdAnalyticsData() {
        WritableMap data = Arguments.createMap();

        data.putBoolean("isLoading", isLoading);
        data.putBoolean("isLoaded", isLoaded);

        // Before a response exists, the map holds only the two flags. After one exists, format is
        // the enum constant's name (for example BANNER), and width and height come from the
        // creative.
        if (getAdResponseInfo() != null) {
            data.putString("format", getAdResponseInfo().getAdFormat().name());
            data.putString("creativeId", getAdResponseInfo().getCreativeId());
            data.putString("auctionId", getAdResponseInfo().getAuctionId());
            data.putInt("width", getCreativeWidth());
            data.putInt("height", getCreativeHeight());
        }

        return data;
    }

    /** The same data as getAdAnalyticsData(), as JSON text. */
    public String getAdDataJsonString() {
        // toHashMap turns the map into plain Java values that JSONObject can read.
        return new JSONObject(getAdAnalyticsData().toHashMap()).toString();
    }
}
