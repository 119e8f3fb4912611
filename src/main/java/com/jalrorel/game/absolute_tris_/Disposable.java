/*
 * Anything holding a resource that is released by calling close.
 */
package com.jalrorel.game.absolute_tris_;

public interface Disposable {
   void close();
}
