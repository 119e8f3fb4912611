/*
 * Callbacks for the application being resumed or paused.
 */
package com.jalrorel.game.absolute_tris_;

public interface StatusListener {
   void onResume();

   void onPause();
}
