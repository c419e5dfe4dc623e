// Stand-in for the ad SDK (an ad service is not rebuilt): why an ad request failed.
package adsdk;

public class AdRequestError {
    private final String message;
    private final int code;

    public AdRequestError(String message, int code) {
        this.message = message;
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public int getCode() {
        return code;
    }
}
