// Stand-in for the ad SDK (an ad service is not rebuilt): where a tap on an ad leads.
package adsdk;

public enum ClickThroughAction {
    OPEN_DEVICE_BROWSER
}
