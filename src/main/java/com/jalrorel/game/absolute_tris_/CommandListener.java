/*
 * Callback that receives a triggered command together with the displayable it came from.
 */
package com.jalrorel.game.absolute_tris_;

public interface CommandListener {
   void onCommand(Command command, Displayable displayable);
}
