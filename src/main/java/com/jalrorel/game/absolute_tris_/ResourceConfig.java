/*
 * Static configuration: the three per-screen arrays are empty, so AppCtrl.onCreate skips
 * screen-size setup, and pixelFormat names RGB_565.
 */
package com.jalrorel.game.absolute_tris_;

import android.graphics.Bitmap;

public final class ResourceConfig {
    public static final String[] screenSuffixes = new String[0];
    public static final String[] screenFolders = new String[0];
    public static final int[] screenOrientations = new int[0];
    public static final String[] defaultBackgrounds = new String[]{"/bg.png"};
    public static final String[] emptyList = new String[0];
    public static final Bitmap.Config pixelFormat = Bitmap.Config.RGB_565;
}
