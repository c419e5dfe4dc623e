// Stand-in for the ad SDK (an ad service is not rebuilt): a native ad that the SDK does not render.
package adsdk;

public class NativeAdResult {
}
