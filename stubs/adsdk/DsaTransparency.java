// Stand-in for the ad SDK (an ad service is not rebuilt): one DSA transparency entry of an ad,
// read from the answer's {"domain", "purposes": [numbers]}.
package adsdk;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

public class DsaTransparency {
    private final String domain;
    private final ArrayList<Integer> purposes = new ArrayList<>();

    DsaTransparency(JSONObject json) {
        domain = json.optString("domain");
        JSONArray list = json.optJSONArray("purposes");
        for (int i = 0; list != null && i < list.length(); i++) {
            purposes.add(list.optInt(i));
        }
    }

    public String getDomain() {
        return domain;
    }

    public ArrayList<Integer> getPurposes() {
        return purposes;
    }
}
