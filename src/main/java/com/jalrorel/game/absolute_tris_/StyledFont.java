/*
 * Pairs a TextFont with a color, a cached line height and a cached space width, and draws through
 * GameScreen.graphics after setting that color and font. drawText places words left to right, one
 * space width apart, and skips empty ones. It applies its own horizontal and vertical anchoring,
 * then draws each word with the fixed anchor value 20. A static helper opens an address and wraps
 * it as an HTTP or a plain connection.
 */
package com.jalrorel.game.absolute_tris_;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class StyledFont {
   private TextFont font;
   private int color;
   public int lineHeight;
   private int spaceWidth;

   /**
    * Leaves font unset, so measuring and drawing need one of the other constructors.
    */
   public StyledFont() {
   }

   public StyledFont(int color, int size) {
      // Style 1 is used when no style is given.
      this(color, 1, size);
   }

   public StyledFont(int color, int style, int size) {
      this.font = TextFont.getFont(0, style, size);
      this.color = color;
      this.lineHeight = this.font.getHeight();
      this.spaceWidth = this.charWidth(' ');
   }

   /**
    * Opens the address with caching off and both input and output enabled. A malformed address
    * becomes ConnectionNotFoundException.
    */
   public static Disposable openConnection(String address, int mode) throws IOException {
      if(address == null) {
         throw new IllegalArgumentException();
      } else {
         URL url;
         try {
            url = new URL(address);
         } catch (MalformedURLException e) {
            throw new ConnectionNotFoundException();
         }

         URLConnection connection = url.openConnection();
         connection.setUseCaches(false);
         connection.setDoInput(true);
         connection.setDoOutput(true);
         Disposable result = null;
         // HTTP addresses get an HttpConnectionImpl that callers can cast to HttpConnection, and
         // any other scheme gets a plain wrapper.
         if(connection instanceof HttpURLConnection) {
            result = new HttpConnectionImpl((HttpURLConnection)connection);
         } else if(connection instanceof URLConnection) {
            result = new UrlConnectionWrapper(connection);
         }

         return result;
      }
   }

   public final int getColor() {
      return this.color;
   }

   public final int charWidth(char ch) {
      return this.font.charWidth(ch);
   }

   public final int stringWidth(String text) {
      return this.font.stringWidth(text);
   }

   public final void drawString(String str, int x, int y, int anchor) {
      GameScreen.graphics.setColor(this.color);
      GameScreen.graphics.setFont(this.font);
      GameScreen.graphics.drawString(str, x, y, anchor);
   }

   // Lines are laid out on one row; anchor bits 1/8 shift horizontally, 2/32 vertically.
   public final void drawText(String[] lines, int x, int y, int anchor) {
      // Bits 1 and 8 measure the whole row: the words plus a space after each one except the last.
      // E.g. words 30 and 20 pixels wide with a space of 4 give a width of 54, so bit 1 moves x
      // left by 27 and bit 8 moves it left by 54.
      if((anchor & 9) != 0) {
         int last;
         int i = last = lines.length - 1;
         int total = 0;
         while(--i >= 0) {
            total += this.stringWidth(lines[i]) + this.spaceWidth;
         }

         int width = this.stringWidth(lines[last]) + total;
         x -= (anchor & 1) != 0?width >> 1:width;
      }

      // Bit 2 raises the top by half a line and bit 32 by a full line; otherwise y is the top.
      int top = (anchor & 34) != 0?y - ((anchor & 2) != 0?this.lineHeight >> 1:this.lineHeight):y;
      GameScreen.graphics.setColor(this.color);
      GameScreen.graphics.setFont(this.font);

      for(int index = 0; index < lines.length; ++index) {
         String out = lines[index];
         // Empty words are not drawn and do not advance x.
         if(!out.equals("")) {
            GameScreen.graphics.drawString(out, x, top, 20);
            x += this.stringWidth(out) + this.spaceWidth;
         }
      }

   }
}
