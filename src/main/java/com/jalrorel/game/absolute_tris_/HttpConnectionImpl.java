/*
 * Adapts an HttpURLConnection to the game's HttpConnection interface. Stream access comes from the
 * inherited wrapper, while the request method, headers and response code go straight to the
 * platform connection.
 */
package com.jalrorel.game.absolute_tris_;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;

final class HttpConnectionImpl extends PlainConnection implements HttpConnection {
   private HttpURLConnection connection = null;

   protected HttpConnectionImpl(HttpURLConnection connection) {
      super(connection);
      this.connection = connection;
   }

   @Override
   public final void close() {
      // Closing disconnects the underlying HTTP connection, whereas the base wrapper's close does
      // nothing.
      this.connection.disconnect();
   }

   @Override
   public final void setRequestMethod(String method) throws ProtocolException {
      this.connection.setRequestMethod(method);
   }

   @Override
   public final void setRequestProperty(String key, String value) {
      this.connection.setRequestProperty(key, value);
   }

   @Override
   public final int getResponseCode() throws IOException {
      return this.connection.getResponseCode();
   }
}
