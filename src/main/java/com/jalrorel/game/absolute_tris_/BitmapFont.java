/*
 * Draws text from bitmap glyph strips. load reads one strip image and one metrics file per set,
 * recording each glyph's width and its x offset within the strip. drawString clips to a window one
 * glyph wide and draws the whole strip shifted left by that offset. Text is upper-cased and each
 * character is looked up in the sets in order; a space advances by the width of glyph 0 of set 0.
 * stringWidth follows the same rules, so the centring in drawString matches what is drawn.
 */
package com.jalrorel.game.absolute_tris_;

import java.io.DataInputStream;

public final class BitmapFont {
    /**
     * When true, each glyph clip is intersected with the current clip; when false, the current
     * clip is replaced.
     */
    private static boolean normalOrientation = true;
    public int lineHeight;
    private int count = 0;
    private GameImage[] glyphImages;
    /**
     * Running sums of widths, one entry longer than the glyph count: widths 5, 7 and 6 give
     * offsets 0, 5, 12 and 18.
     */
    private int[][] glyphOffsets;
    private byte[][] glyphWidths;
    /**
     * All characters of each set joined together; a character's index in this string is used as
     * its glyph index.
     */
    private String[] glyphChars;
    /**
     * Extra pixels added after every glyph of the set.
     */
    private int[] spacing;

    /**
     * Height of set 0's strip, so load must have loaded that image first.
     */
    public final int getHeight() {
        return this.glyphImages[0].getHeight();
    }

    /**
     * centerX is the centre x, because half the string width is subtracted; y is the top edge.
     * Characters found in no set are skipped with no advance.
     */
    public final void drawString(AbstractGraphics gameGraphics, String text, int centerX, int y, int anchor) {
        if (text == null) {
            return;
        }
        if (this.glyphImages != null) {
            // The screen clip is saved so it can be restored after each glyph is drawn.
            int clipX = GameScreen.graphics.getClipX();
            int clipY = GameScreen.graphics.getClipY();
            int clipWidth = GameScreen.graphics.getClipWidth();
            int clipHeight = GameScreen.graphics.getClipHeight();
            // A 40 px wide string drawn at centerX=100 starts at x=80.
            int x = centerX - (this.stringWidth(text) >> 1);
            String upper = text.toUpperCase();
            int i = 0;
            while (i < upper.length()) {
                if (upper.charAt(i) == ' ') {
                    // A space draws nothing but advances by the width of glyph 0 of set 0 plus
                    // that set's spacing.
                    x += this.glyphWidths[0][0] + this.spacing[0];
                } else {
                    int set = 0;
                    while (set < this.count) {
                        int index = this.glyphChars[set].indexOf(upper.charAt(i));
                        if (index != -1) {
                            if (BitmapFont.normalOrientation) {
                                gameGraphics.clipRect(x, y, this.glyphWidths[set][index], this.glyphImages[set].getHeight());
                            } else {
                                gameGraphics.setClip(x, y, this.glyphWidths[set][index], this.glyphImages[set].getHeight());
                            }
                            // Drawing the strip at x minus the offset puts the glyph's column at
                            // x: with offset 12 and x = 80 the strip starts at 68, and the clip
                            // shows only 80 to 80 plus the glyph width.
                            gameGraphics.drawImage(this.glyphImages[set], x - this.glyphOffsets[set][index], y, 20);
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
     * It loads path+"0.png" and path+"0.dat". count rises only when the metrics parse, so a
     * failed set is never searched.
     */
    public final void load(String path) {
        // Every array has length 1, so only set 0 is read.
        this.count = 0;
        this.glyphChars = new String[1];
        this.glyphImages = new GameImage[1];
        this.glyphOffsets = new int[1][];
        this.glyphWidths = new byte[1][];
        this.spacing = new int[1];
        int set = 0;
        while (set < this.glyphImages.length) {
            try {
                this.glyphImages[set] = GameImage.load(path + set + ".png");
                StringBuffer stringBuffer = new StringBuffer();
                DataInputStream dataInputStream = new DataInputStream(new ResourceStream(path + set + ".dat"));
                try {
                    int glyphCount = dataInputStream.readByte();
                    this.spacing[set] = dataInputStream.readByte();
                    this.glyphOffsets[set] = new int[glyphCount + 1];
                    this.glyphWidths[set] = new byte[glyphCount + 1];
                    int glyph = 0;
                    while (glyph < glyphCount) {
                        stringBuffer.append(dataInputStream.readUTF());
                        this.glyphWidths[set][glyph] = dataInputStream.readByte();
                        int[] offsets = this.glyphOffsets[set];
                        int next = glyph + 1;
                        offsets[next] = offsets[glyph] + this.glyphWidths[set][glyph];
                        glyph = next;
                    }
                    dataInputStream.close();
                    ++this.count;
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                // The characters are kept even if parsing failed partway, but a set that count
                // does not include is never searched.
                this.glyphChars[set] = stringBuffer.toString();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            ++set;
        }
        this.lineHeight = this.getHeight();
    }

    /**
     * Each found glyph adds its spacing, including the last one: "AB" with widths 5 and 7 and
     * spacing 1 measures 14. Characters found in no set add nothing.
     */
    public final int stringWidth(String text) {
        String upper = text.toUpperCase();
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
