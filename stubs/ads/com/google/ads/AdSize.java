// Stand-in for the ad SDK's banner sizes (no served package): a banner is 320 x 50 dp.
package com.google.ads;

public final class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);

    final int width;
    final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
