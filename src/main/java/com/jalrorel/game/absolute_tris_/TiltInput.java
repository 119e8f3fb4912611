/*
 * Turns raw touch events into a drag state and a coasting velocity with friction. setInput records
 * the latest coordinates and merges the new event with one still pending. update, called
 * repeatedly, moves the position forward, consumes the pending event into state 0, 1 or 2, builds
 * momentum while in state 2 and turns it into velocity when state returns to 0. All fields are
 * static, so there is one shared input state.
 */
package com.jalrorel.game.absolute_tris_;

public final class TiltInput
{
  private static boolean enabled = true;
  private static boolean paused = false;
  private static boolean locked = false;
  private static int dragLimit = 10;
  private static int inputX = 0;
  private static int inputY = 0;

  private static int prevState;
  private static int state = -1;

  private static int prevPosX;
  private static int posX;
  private static int deltaX = 0, deltaY = 0;
  private static int momentumX = 0, momentumY = 0;

  private static long touchStart;
  private static long lastTouch = 0L;
  private static long now;

  /**
   * Pending event: -1 means none, -2 means a 1 was consumed. A 2 is not cleared, so it is applied
   * again on every update until replaced.
   */
  private static int inputEvent = -1;
  private static int lastEvent = -1;

  private static boolean wasDragging = false;


  public static final void update()
  {
    now = System.currentTimeMillis();

    // track movement since the last update unless in state 0
    if (state != 0)
    {
      prevPosX = posX;
      prevPosY = posY;
      // Previous minus new, so a move from x 100 to 105 gives deltaX -5.
      deltaX = prevPosX - inputX;
      deltaY = prevPosY - inputY;
      posX = inputX;
      posY = inputY;
    }
    else
    {
      prevPosX = posX = inputX;
      prevPosY = posY = inputY;
    }

    // consume the pending input event
    if (inputEvent != -1 && inputEvent != -2)
    {
      prevState = state;

      switch (inputEvent)
      {
        case 0:
          state = 0;
          break;
        case 1:
          // start a new gesture
          momentumX = 0;
          momentumY = 0;
          state = 1;
          break;
        case 2:
          // accumulate movement, damped by a third each update
          state = 2;
          momentumX += deltaX;
          momentumY += deltaY;
          // Keeps two thirds of the sum: momentum 30 plus delta 0 becomes 30 - 10 = 20.
          momentumX -= momentumX / 3;
          momentumY -= momentumY / 3;
          break;
      }

      if (inputEvent == 0)
      {
        inputEvent = -1;
      }
      if (inputEvent == 1)
      {
        inputEvent = -2;
      }
    }
    else
    {
      if (state == 0)
        prevState = state;
    }

    if (enabled)
    {
      if (velocityX != 0)
      {
        // Integer friction: 100 becomes 87, then 76, and reaches 0 after enough updates.
        velocityX = (velocityX * 7) / 8; // friction
      }
      if (velocityY != 0)
      {
        velocityY = (velocityY * 7) / 8; // friction
      }

      if (state == 1)
      {
        wasDragging = false;
        if (touchStart == -1L)
          touchStart = now;
        // A touch held for more than 70 ms stops coasting.
        if (hasMotion() && now - touchStart > 70L)
        {
          velocityX = 0;
          velocityY = 0;
        }
      }
      else
      {
        if (state == 2)
        {
          wasDragging = true;
          velocityX = 0;
          velocityY = 0;
        }
        else if (state == 0 && prevState != 0)
        {
          // hand the accumulated drag momentum over to the velocity
          if (wasDragging)
          {
            velocityX += momentumX;
            velocityY += momentumY;
            // Releases slower than 15 on both axes do not coast.
            if (Math.abs(velocityX) < 15 && Math.abs(velocityY) < 15)
              velocityX = velocityY = 0;
          }
          else
            velocityX = velocityY = 0;
          // Reset so the next state 1 records a fresh start time.
          touchStart = -1L;
        }
      }
    }
  }


  public static final void setInput(final int x, final int y, final int event)
  {
    switch (inputEvent)
    {
      // With nothing pending, the new event and coordinates are taken as given.
      case -2:
      {
        inputX = x;
        inputY = y;
        inputEvent = event;
        break;
      }
      case -1:
      {
        inputX = x;
        inputY = y;
        inputEvent = event;
        break;
      }
      case 0:
      case 1:
      {
        inputX = x;
        inputY = y;
        inputEvent = event;
        if (inputEvent == 2)
          inputEvent = 1; // a pending 0 or 1 is not replaced by event 2

        break;
      }
      case 2:
        inputX = x;
        inputY = y;
        if (event == 1) // a pending 2 is kept when event 1 arrives
          inputEvent = 2;
        else
          inputEvent = event;
        break;
    }
  }

  public static final boolean hasMotion()
  {
    return velocityX != 0 || velocityY != 0;
  }

  private static int velocityX;

  public static int posY;
  public static int prevPosY;
  public static int velocityY;
}
