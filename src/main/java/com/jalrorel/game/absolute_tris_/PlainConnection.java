/*
 * Wraps a URLConnection as a Connection and inherits its stream access from UrlConnectionWrapper.
 */
package com.jalrorel.game.absolute_tris_;

import java.net.URLConnection;

class PlainConnection extends UrlConnectionWrapper implements Connection {
   protected PlainConnection(URLConnection connection) {
      super(connection);
   }
}
