// Stand-in for the ad SDK (an ad service is not rebuilt): what an ad answer says of itself.
package adsdk;

import org.json.JSONObject;

public class AdResponseInfo {
    private final JSONObject answer;

    public AdResponseInfo(JSONObject answer) {
        this.answer = answer;
    }

    public AdFormat getAdFormat() {
        return AdFormat.valueOf(answer.optString("format", "BANNER"));
    }

    public String getAuctionId() {
        return answer.optString("auctionId", null);
    }

    public String getCreativeId() {
        return answer.optString("creativeId", null);
    }

    /** The DSA information, never null. */
    public DsaInfo getDsaInfo() {
        JSONObject dsa = answer.optJSONObject("dsa");
        return new DsaInfo(dsa == null ? new JSONObject() : dsa);
    }
}
