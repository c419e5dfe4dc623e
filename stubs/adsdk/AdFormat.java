// Stand-in for the ad SDK (an ad service is not rebuilt): the kind of an ad answer.
package adsdk;

public enum AdFormat {
    BANNER, VIDEO, NATIVE
}
