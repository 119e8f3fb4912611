// Stand-in for the ad SDK's banner sizes (no served package).
package com.google.ads;

public final class AdSize {
    public static final AdSize BANNER = new AdSize();
}
