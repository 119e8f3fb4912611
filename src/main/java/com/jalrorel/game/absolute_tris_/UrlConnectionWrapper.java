/*
 * Gives a URLConnection the DataResource shape: the data streams wrap the connection's own input
 * and output streams, and close is empty for subclasses to override.
 */
package com.jalrorel.game.absolute_tris_;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.URLConnection;

public class UrlConnectionWrapper implements DataResource {
   private URLConnection connection = null;

   /**
    * The no-argument form leaves the connection null, so the stream methods need the other
    * constructor.
    */
   public UrlConnectionWrapper() {
   }

   protected UrlConnectionWrapper(URLConnection connection) {
      this.connection = connection;
   }

   @Override
   public void close() {
   }

   @Override
   public final DataInputStream openDataInput() throws IOException {
      return new DataInputStream(this.connection.getInputStream());
   }

   @Override
   public final DataOutputStream openOutputStream() throws IOException {
      return new DataOutputStream(this.connection.getOutputStream());
   }
}
