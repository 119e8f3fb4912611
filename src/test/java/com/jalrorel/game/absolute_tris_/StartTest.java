package com.jalrorel.game.absolute_tris_;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
  @Test
  public void firstRunPicksLanguageThenShowsMainMenu() throws Throwable {
    if (Host.enter(this)) {
      return;
    }
    Host host = Host.launch();
    // A first run opens on the language menu.
    assertEquals(17, GameController.screenId);
    assertEquals(Arrays.asList("English", "Русский"), Host.menu());
    host.choose("English");
    host.waitFor("the main menu", () -> GameController.screenId == 0);
    assertEquals(Arrays.asList("New game", "Tell a friend", "More games", "Achievements", "Sound: off",
        "Language", "Help", "Exit"), Host.menu());
    // The player name before the player enters one.
    assertEquals("Player", ReflectionHelpers.getStaticField(GameController.class, "playerName"));
  }
}
