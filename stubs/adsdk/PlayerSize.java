// Stand-in for the ad SDK (an ad service is not rebuilt): the size of a banner's video player.
package adsdk;

public class PlayerSize {
    public final int width;
    public final int height;

    public PlayerSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
