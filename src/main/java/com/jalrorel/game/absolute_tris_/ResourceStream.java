/*
 * Buffered input stream over a named resource from Main.getResource, which reads the source in
 * 1024-byte chunks. Single-byte reads refill the buffer once it is drained. Bulk reads copy
 * whatever is buffered, then read the rest directly from the source.
 */
package com.jalrorel.game.absolute_tris_;

import java.io.IOException;
import java.io.InputStream;

public final class ResourceStream extends InputStream {
   private byte[] buffer;
   private int bufferPos;
   private int bufferLimit;
   private InputStream source;

   private ResourceStream(InputStream input) {
      if(buffer == null) {
         buffer = new byte[1024];
      }

      source = input;
      bufferPos = 0;
      bufferLimit = 0;
   }

   public ResourceStream(String name) {
      this(Main.getResource(name));
   }

   @Override
   public final void close() throws IOException {
      source.close();
   }

   @Override
   public final int read() throws IOException {
      if(bufferPos == bufferLimit) {
         bufferPos = 0;
         bufferLimit = source.read(buffer);
      }

      // A bufferLimit of -1 marks the end of the source, and masking with 255 turns the signed
      // byte into the 0..255 range that InputStream requires.
      return bufferLimit != -1?buffer[bufferPos++] & 255:-1;
   }

   @Override
   public final int read(byte[] data) throws IOException {
      return this.read(data, 0, data.length);
   }

   @Override
   public final int read(byte[] data, int offset, int length) throws IOException {
      // After the end of the source bufferLimit is -1, and nothing is buffered.
      int available = Math.max(bufferLimit - bufferPos, 0);
      if(length > available) {
         System.arraycopy(buffer, bufferPos, data, offset, available);
         bufferPos = 0;
         bufferLimit = 0;
         // E.g. with 10 bytes buffered and a request for 50, 10 bytes are copied and up to 40 more
         // are read directly; if the source is already at its end, 10 is returned.
         int count = source.read(data, offset + available, length - available);
         // With nothing buffered, the end of the source yields 0 + -1 = -1.
         length = count == -1 && available > 0?available:available + count;
      } else {
         System.arraycopy(buffer, bufferPos, data, offset, length);
         bufferPos += length;
      }

      return length;
   }
}
