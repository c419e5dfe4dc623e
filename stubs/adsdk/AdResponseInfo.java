// Stand-in for the ad SDK (an ad service is not rebuilt): what an ad answer says of itself.
package adsdk;

import org.json.JSONObject;

public class AdResponseInfo {
    private final JSONObject answer;

    public AdResponseInfo(JSONObject answer) {
        this.answer = answer;
    }

    /** The ad's format. */
    public AdFormat a() {
        return AdFormat.valueOf(answer.optString("format", "BANNER"));
    }

    /** The auction id. */
    public String b() {
        return answer.optString("auctionId", null);
    }

    /** The creative id. */
    public String g() {
        return answer.optString("creativeId", null);
    }

    /** The DSA information, never null. */
    public DsaInfo h() {
        JSONObject dsa = answer.optJSONObject("dsa");
        return new DsaInfo(dsa == null ? new JSONObject() : dsa);
    }
}
