/*
 * Describes a command: a required short label, a type from 1 to 8 and a priority. The constructor
 * always leaves the long label null.
 */
package com.jalrorel.game.absolute_tris_;

public final class Command {
   protected String shortLabel = null;
   protected String longLabel = null;
   private int commandType = 0;
   protected int priority = 0;

   public Command(String label, int type, int priority) {
      this(label, null, type, priority);
   }

   private Command(String shortLabel, String longLabel, int commandType, int priority) {
      if(shortLabel == null) {
         throw new NullPointerException("shortLabel == null");
      } else if(commandType <= 0 || commandType > 8) {
         throw new IllegalArgumentException("Illegal commandType");
      } else {
         this.shortLabel = shortLabel;
         this.longLabel = null;
         this.commandType = commandType;
         this.priority = priority;
      }
   }

   public final int getCommandType() {
      return this.commandType;
   }
}
