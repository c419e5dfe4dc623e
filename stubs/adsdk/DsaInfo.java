// Stand-in for the ad SDK (an ad service is not rebuilt): an ad's DSA information, read from the
// answer's {"behalf", "paid", "transparencies"}; empty when the answer has none.
package adsdk;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

public class DsaInfo {
    private final String behalf;
    private final String paid;
    private final ArrayList<DsaTransparency> transparencies = new ArrayList<>();

    DsaInfo(JSONObject json) {
        behalf = json.optString("behalf", null);
        paid = json.optString("paid", null);
        JSONArray list = json.optJSONArray("transparencies");
        for (int i = 0; list != null && i < list.length(); i++) {
            transparencies.add(new DsaTransparency(list.optJSONObject(i)));
        }
    }

    public String getBehalf() {
        return behalf;
    }

    public String getPaid() {
        return paid;
    }

    public ArrayList<DsaTransparency> getTransparencies() {
        return transparencies;
    }
}
