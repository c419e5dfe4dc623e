// Stand-in for the ad SDK's server (an ad service is not rebuilt). Each request, from any ad view,
// takes the next entry of the JSON array in the file that the system property adsdk.responses
// names (by default stubs/ad-responses.json); the file is read again when the property names
// another one.
package com.appnexus.opensdk;

import adsdk.AdRequestError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

final class AdServer {
    private static String path;
    private static JSONArray answers;
    private static int next;

    /** The next answer: an ad (its JSONObject), an AdRequestError, or null when the file can't be read. */
    static synchronized Object next() {
        String file = System.getProperty("adsdk.responses", "stubs/ad-responses.json");
        if (!file.equals(path)) {
            path = file;
            next = 0;
            try {
                answers = new JSONArray(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
            } catch (IOException | JSONException e) {
                answers = null;
            }
        }
        if (answers == null) {
            return null;
        }

        JSONObject answer = answers.optJSONObject(next++);
        if (answer == null) {
            return new AdRequestError("No ad", 0);
        }
        if (answer.has("error")) {
            return new AdRequestError(answer.optString("error"), answer.optInt("code"));
        }
        return answer;
    }
}
