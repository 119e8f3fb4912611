package com.jalrorel.game.absolute_tris_;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * An image over an Android bitmap, loaded from the assets or made blank to be drawn into.
 */
public final class GameImage {
    public final Bitmap bitmap;

    private GameImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * Throws when the asset is missing or does not decode, so a caller can try another format.
     */
    public static GameImage load(String path) throws IOException {
        // A null stream means the asset is missing, and it is reported as an IOException like a
        // decode failure.
        InputStream in = Main.getResource(path);
        if (in == null) {
            throw new IOException("missing " + path);
        }
        try {
            // decodeStream returns null instead of throwing when it cannot decode the data.
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) {
                throw new IOException("undecodable " + path);
            }
            return new GameImage(bitmap);
        } finally {
            // The stream is closed on both the success path and the failure path.
            in.close();
        }
    }

    /**
     * A mutable image, transparent until drawn into.
     */
    public static GameImage create(int width, int height) {
        return new GameImage(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
    }

    public static GameImage createRGBImage(int[] argb, int width, int height, boolean processAlpha) {
        Bitmap bitmap = Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
        // With processAlpha false, the alpha bytes in argb are ignored and every pixel is treated
        // as opaque.
        bitmap.setHasAlpha(processAlpha);
        return new GameImage(bitmap);
    }

    public int getWidth() {
        return bitmap.getWidth();
    }

    public int getHeight() {
        return bitmap.getHeight();
    }

    public AbstractGraphics getGraphics() {
        // Each call returns a new graphics object over the same bitmap.
        return new CanvasGraphics(this);
    }
}
