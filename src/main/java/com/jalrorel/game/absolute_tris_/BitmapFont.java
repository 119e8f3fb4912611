package com.jalrorel.game.absolute_tris_;

import java.io.DataInputStream;

/**
 * Draws uppercase text from glyph-strip images, with one image and one metrics file per glyph set.
 */
public final class BitmapFont {
    private static boolean normalOrientation = true;
    public int lineHeight;
    private int count = 0;
    private GameImage[] glyphImages;
    private int[][] glyphOffsets;
    private byte[][] glyphWidths;
    private String[] glyphChars;
    private int[] spacing;

    public final int getHeight() {
        return this.glyphImages[0].getHeight();
    }

    /**
     * n is the centre x, because half the string width is subtracted; n2 is the top edge.
     * Characters found in no set are skipped with no advance.
     */
    public final void drawString(AbstractGraphics gameGraphics, String string, int n, int n2, int n3) {
        if (string == null) {
            return;
        }
        if (this.glyphImages != null) {
            int clipX = GameScreen.graphics.getClipX();
            int clipY = GameScreen.graphics.getClipY();
            int clipWidth = GameScreen.graphics.getClipWidth();
            int clipHeight = GameScreen.graphics.getClipHeight();
            // A 40 px wide string drawn at n=100 starts at x=80.
            int x = n - (this.stringWidth(string) >> 1);
            String upper = string.toUpperCase();
            int i = 0;
            while (i < upper.length()) {
                if (upper.charAt(i) == ' ') {
                    // A space advances by the width of glyph 0 in set 0 plus that set's spacing.
                    x += this.glyphWidths[0][0] + this.spacing[0];
                } else {
                    int set = 0;
                    while (set < this.count) {
                        int index = this.glyphChars[set].indexOf(upper.charAt(i));
                        if (index != -1) {
                            if (BitmapFont.normalOrientation) {
                                gameGraphics.clipRect(x, n2, this.glyphWidths[set][index], this.glyphImages[set].getHeight());
                            } else {
                                gameGraphics.setClip(x, n2, this.glyphWidths[set][index], this.glyphImages[set].getHeight());
                            }
                            // The strip is shifted left by the glyph's offset so that only that
                            // glyph lands inside the clip.
                            gameGraphics.drawImage(this.glyphImages[set], x - this.glyphOffsets[set][index], n2, 20);
                            // The saved clip is restored after each glyph.
                            gameGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
                            x += this.glyphWidths[set][index] + this.spacing[set];
                            break;
                        }
                        ++set;
                    }
                }
                ++i;
            }
        }
    }

    /**
     * It loads string+"0.png" and string+"0.dat". count rises only when the metrics parse, so a
     * failed set is never searched.
     */
    public final void load(String string) {
        this.count = 0;
        this.glyphChars = new String[1];
        this.glyphImages = new GameImage[1];
        this.glyphOffsets = new int[1][];
        this.glyphWidths = new byte[1][];
        this.spacing = new int[1];
        int n = 0;
        while (n < this.glyphImages.length) {
            try {
                this.glyphImages[n] = GameImage.load(string + n + ".png");
                StringBuffer stringBuffer = new StringBuffer();
                DataInputStream dataInputStream = new DataInputStream(new ResourceStream(string + n + ".dat"));
                try {
                    int glyphCount = dataInputStream.readByte();
                    this.spacing[n] = dataInputStream.readByte();
                    // Offsets are prefix sums of the widths. Widths 5,7 give offsets 0,5,12, which
                    // is why the array has glyphCount+1 entries.
                    this.glyphOffsets[n] = new int[glyphCount + 1];
                    this.glyphWidths[n] = new byte[glyphCount + 1];
                    int glyph = 0;
                    while (glyph < glyphCount) {
                        stringBuffer.append(dataInputStream.readUTF());
                        this.glyphWidths[n][glyph] = dataInputStream.readByte();
                        int[] offsets = this.glyphOffsets[n];
                        int next = glyph + 1;
                        offsets[next] = offsets[glyph] + this.glyphWidths[n][glyph];
                        glyph = next;
                    }
                    dataInputStream.close();
                    ++this.count;
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                this.glyphChars[n] = stringBuffer.toString();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            ++n;
        }
        this.lineHeight = this.getHeight();
    }

    /**
     * It must use the same advance rules as drawString, or centring drifts.
     */
    public final int stringWidth(String string) {
        String upper = string.toUpperCase();
        int width = 0;
        int i = 0;
        while (i < upper.length()) {
            if (upper.charAt(i) == ' ') {
                width += this.glyphWidths[0][0] + this.spacing[0];
            } else {
                int set = 0;
                while (set < this.count) {
                    int index = this.glyphChars[set].indexOf(upper.charAt(i));
                    if (index != -1) {
                        width += this.glyphWidths[set][index] + this.spacing[set];
                        break;
                    }
                    ++set;
                }
            }
            ++i;
        }
        return width;
    }
}
