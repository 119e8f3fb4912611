package com.jalrorel.game.absolute_tris_;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.ReflectionHelpers.callStaticMethod;
import static org.robolectric.util.ReflectionHelpers.getField;
import static org.robolectric.util.ReflectionHelpers.getStaticField;
import static org.robolectric.util.ReflectionHelpers.setStaticField;

import android.content.Intent;
import android.graphics.Bitmap;
import com.jalrorel.game.absolute_tris_.host.Sound;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuTest {
  private Host host;

  /**
   * The type comes from the caller. A field of another type fails with a ClassCastException where
   * the value is used.
   */
  private static <T> T gc(String field) {
    return getStaticField(GameController.class, field);
  }

  /** The lines of the text block (award description, player name), joined by spaces. */
  private static String text() {
    StringBuilder text = new StringBuilder();
    for (String[] line : MenuTest.<String[][]>gc("textLines")) {
      text.append(text.length() == 0 ? "" : " ").append(line[0]);
    }
    return text.toString();
  }

  /** The centre of menu row i, where a touch hits it. */
  private static int[] rowCentre(int row) {
    // The rectangle is taken as two corners. E.g. {10,100,310,140} gives (160,120).
    int[] rect = MenuTest.<int[][][][]>gc("hitRects")[2][row][0];
    return new int[] {(rect[0] + rect[2]) / 2, (rect[1] + rect[3]) / 2};
  }

  @Test
  public void mainMenuByKeysTouchesAndSoftKeys() throws Throwable {
    // Outside, the test runs this method in a new process and returns; the body below runs only
    // there.
    if (Host.enter(this)) {
      return;
    }
    host = Host.launchToMenu();
    assertEquals("Select", gc("leftSoftLabel"));
    assertNull(gc("rightSoftLabel"));
    host.key("DPAD_DOWN");
    assertEquals(1, Host.selectedRow());
    host.key("DPAD_UP");
    host.key("DPAD_UP");
    // From row 0, a further DPAD_UP wraps to the last row.
    assertEquals("wraps to the last row", Host.menu().size() - 1, Host.selectedRow());
    int scroll = gc("smoothScroll");
    // Drags down from y=150 to y=330 in three 60-pixel moves.
    host.drag(160, 150, 160, 210, 160, 270, 160, 330);
    // The list may keep moving after the lift, so the scroll is compared only once it has stopped.
    host.waitFor("the list to stop", () -> !TiltInput.hasMotion());
    host.frames(3);
    assertNotEquals("a drag scrolls the list", scroll, (int) gc("smoothScroll"));
    int help = Host.menu().indexOf("Help");
    int[] at = rowCentre(help);
    host.tap(at[0], at[1]);
    assertEquals("a first tap previews", help, (int) gc("previewRow"));
    assertEquals(0, GameController.screenId);
    // The centre is read again, as the first tap may have moved the rows.
    at = rowCentre(help);
    host.tap(at[0], at[1]);
    host.screen(20);
    assertEquals("Back", gc("rightSoftLabel"));
    host.key("BACK");
    host.screen(0);
    // BACK on the main menu opens the exit prompt (screen 1) with Go and Exit.
    host.key("BACK");
    host.screen(1);
    assertEquals(Arrays.asList("Go", "Exit"), Arrays.asList(gc("leftSoftLabel"), gc("rightSoftLabel")));
  }

  @Test
  public void highScoreIsStoredUnderTheNameInOrder() throws Throwable {
    if (Host.enter(this)) {
      return;
    }
    host = Host.launchToMenu();
    Board.playToResult(host, 300);
    assertEquals("Player", text());
    host.choose("Change name");
    // A name of spaces only is refused, while " Ann " below is kept trimmed, as "Ann".
    host.type(0, "   ");
    host.click("Continue");
    host.screen(7);
    assertEquals("a blank name keeps the old one", "Player", gc("playerName"));
    host.choose("Change name");
    host.type(0, " Ann ");
    // Back leaves the name as it was, even with a new one typed.
    host.click("Back");
    host.screen(7);
    assertEquals("Player", gc("playerName"));
    host.choose("Change name");
    host.type(0, " Ann ");
    host.click("Continue");
    host.screen(7);
    assertEquals("Ann", text());
    host.key("B");
    host.screen(0);
    Board.playToResult(host, 500);
    host.key("B");
    host.screen(0);
    // The scores must outlive the process, so the check runs in a new one.
    host.restart(this, "scoresAfterRestart");
  }

  public void scoresAfterRestart() {
    host = Host.launchToMenu();
    host.choose("Achievements");
    host.choose("Scores");
    host.screen(9);
    assertEquals("Ann", gc("playerName"));
    // Both results are under "Ann", since the name was changed before the second game; unused
    // slots show "---" with 0.
    assertEquals(Arrays.asList("Ann", "Ann", "---"), Host.menu().subList(0, 3));
    assertEquals(10, Host.menu().size());
    assertArrayEquals(new int[] {500, 300, 0, 0, 0, 0, 0, 0, 0, 0}, gc("highScores"));
  }

  @Test
  public void awardEarnedInPlayIsShownListedAndKept() throws Throwable {
    if (Host.enter(this)) {
      return;
    }
    host = Host.launchToMenu();
    host.choose("New game");
    host.screen(2);
    // Leaving and starting again makes two games started, the count that earns award 6, "Regular
    // I".
    host.key("B");
    host.choose("New game");
    host.waitFor("the award message", () -> Progress.messageShown);
    host.frames(3);
    // 0xcd7f32 is the tier colour the icon is searched for.
    assertTrue("the bronze tier icon", shows(host.frame(), 0xcd7f32));
    assertEquals(1, Progress.awards[6]);
    host.key("DPAD_CENTER");
    host.waitFor("play again", () -> !Progress.messageShown && Board.get("state") == 2);
    host.key("B");
    host.choose("Achievements");
    host.choose("Awards");
    host.screen(19);
    assertEquals("Quick Level I: finish a level within 40 seconds.", text());
    // Two rows down from the first award is the one whose text is "Regular I".
    host.key("DPAD_DOWN");
    host.key("DPAD_DOWN");
    assertEquals("Regular I: start 2 games.", text());
    host.frames(3);
    Bitmap frame = host.frame();
    assertTrue(shows(frame, 0xcd7f32));
    assertTrue("locked awards", shows(frame, 0x616161));
    host.restart(this, "awardAfterRestart");
  }

  public void awardAfterRestart() {
    host = Host.launchToMenu();
    assertEquals(1, Progress.awards[6]);
    assertEquals(0, Progress.awards[7]);
  }

  private static boolean shows(Bitmap frame, int rgb) {
    return Host.shows(frame, 0, 0, frame.getWidth(), frame.getHeight(), rgb);
  }

  @Test
  public void languageFromTheMenuIsUsedAndKept() throws Throwable {
    if (Host.enter(this)) {
      return;
    }
    host = Host.launchToMenu();
    // a listed language without a name to show is left out of the picker
    host.between(() -> MenuTest.<Hashtable<String, String>>gc("properties").put("LANGUAGES", "xx,en,ru"));
    host.choose("Language");
    host.screen(21);
    assertEquals(Arrays.asList("English", "Русский"), Host.menu());
    assertEquals("Back", gc("rightSoftLabel"));
    host.choose("Русский");
    host.screen(0);
    assertEquals("Новая игра", Host.menu().get(0));
    assertEquals("Выбор", gc("leftSoftLabel"));
    host.restart(this, "languageAfterRestart");
  }

  public void languageAfterRestart() {
    host = Host.launchToMenu();
    assertEquals("Новая игра", Host.menu().get(0));
    assertEquals("ru", GameController.language);
  }

  @Test
  public void soundTogglesPlaysThroughSoundPoolAndIsKept() throws Throwable {
    if (Host.enter(this)) {
      return;
    }
    host = Host.launchToMenu();
    assertFalse(MusicManager.enabled);
    // Sound is off on a first run, as the assertion above shows.
    host.choose("Sound: off");
    host.waitFor("the label", () -> Host.menu().contains("Sound: on"));
    assertTrue(MusicManager.enabled);
    host.waitFor("the menu music", () -> Sound.played.contains(soundId(10)));
    host.choose("New game");
    host.waitFor("the game", () -> GameController.screenId == 2 && Board.get("state") == 2);
    host.waitFor("the game music", () -> Sound.played.contains(soundId(0)));
    host.key("DPAD_UP");
    host.waitFor("the rotate sound", () -> Sound.played.contains(soundId(3)));
    host.key("B");
    host.restart(this, "soundAfterRestart");
  }

  /** The SoundPool id of MusicManager's sound. */
  private static int soundId(int sound) {
    SoundClip[] clips = getField(GameController.soundPlayer, "players");
    return clips[sound].soundId;
  }

  public void soundAfterRestart() {
    host = Host.launchToMenu();
    assertTrue(Host.menu().contains("Sound: on"));
  }

  @Test
  public void helpTextsOpenAndScroll() throws Throwable {
    if (Host.enter(this)) {
      return;
    }
    host = Host.launchToMenu();
    host.choose("Help");
    host.choose("Controls");
    host.screen(1);
    List<String> lines = Host.menu();
    assertTrue(lines.get(0), lines.get(0).startsWith("Left and right"));
    Bitmap top = host.frame();
    for (int i = 0; i < 8; i++) {
      host.key("DPAD_DOWN");
    }
    assertTrue((int) gc("selectionOffset") > 0);
    assertFalse("the text scrolled", top.sameAs(host.frame()));
    host.key("B");
    host.screen(20);
    host.choose("About");
    host.screen(1);
    assertEquals("Absolute Tris", Host.menu().get(0));
  }

  @Test
  public void moreGamesAndTheVisitDialogOpenTheSite() throws Throwable {
    if (Host.enter(this)) {
      return;
    }
    host = Host.launchToMenu();
    host.choose("More games");
    Intent intent = host.browsed();
    assertEquals(Intent.ACTION_VIEW, intent.getAction());
    assertEquals("http://127.0.0.1:18427/more?step=1&channel=", intent.getDataString());
    host.restart(this, "visitDialogAfterRestart");
  }

  public void visitDialogAfterRestart() {
    host = Host.launch();
    // launch, not launchToMenu, which would press Skip on this dialog.
    assertEquals("the visit dialog", 1, GameController.screenId);
    host.key("MENU");
    assertEquals("http://127.0.0.1:18427/more?step=1&channel=", host.browsed().getDataString());
    host.key("B");
    host.screen(0);
  }

  @Test
  public void exitEndsTheAppAndSaves() throws Throwable {
    if (Host.enter(this)) {
      return;
    }
    host = Host.launchToMenu();
    host.choose("Sound: off");
    host.choose("Exit");
    host.screen(1);
    // B on the exit prompt ends the app; the sound turned on before it must survive the restart.
    host.key("B");
    host.waitFor("the activity to finish", () -> host.activity.get().isFinishing());
    host.restart(this, "soundAfterRestart");
  }

  @Test
  public void scoreTableKeepsTenInOrder() throws Throwable {
    if (Host.enter(this)) {
      return;
    }
    host = Host.launchToMenu();
    host.between(() -> {
      int[] scores = gc("highScores");
      String[] names = gc("highScoreNames");
      for (int i = 0; i < 10; i++) {
        // The table becomes 1000, 900, … 100, full and descending.
        scores[i] = 1000 - 100 * i;
        names[i] = "p" + i;
      }
      // A score equal to the lowest is not enough; 450 enters between 500 and 400, and 100 drops
      // out.
      assertFalse("an equal score does not enter", GameController.findFreeSlot(100));
      assertTrue(GameController.findFreeSlot(450));
      Progress.score = 450;
      setStaticField(GameController.class, "playerName", "new");
      callStaticMethod(GameController.class, "insertScore");
      assertArrayEquals(new int[] {1000, 900, 800, 700, 600, 500, 450, 400, 300, 200}, scores);
      assertEquals(Arrays.asList("p0", "p1", "p2", "p3", "p4", "p5", "new", "p6", "p7", "p8"), Arrays.asList(names));
      // After the insert 200 is the lowest, so an equal 200 is refused.
      assertFalse(GameController.findFreeSlot(200));
    });
  }

  @Test
  public void awardTiersUnlockOneAtATime() throws Throwable {
    if (Host.enter(this)) {
      return;
    }
    host = Host.launchToMenu();
    host.between(() -> {
      Arrays.fill(Progress.awards, (byte) 0);
      // One call unlocks at most one tier: a gold result on a fresh award gives only tier I.
      assertEquals("New award: Scorer I!", Progress.unlockAward(3, false, false, false, true));
      assertNull("silver needs a silver or gold result", Progress.unlockAward(3, false, true, false, false));
      assertEquals("New award: Scorer II!", Progress.unlockAward(3, false, false, true, false));
      assertNull("gold needs a gold result", Progress.unlockAward(3, false, false, true, false));
      assertEquals("New award: Scorer III!", Progress.unlockAward(3, false, false, false, true));
      assertNull(Progress.unlockAward(3, false, false, false, true));
      // Every award but index 32 is held, so this call gives Online III and then Champion, at
      // index 33.
      Arrays.fill(Progress.awards, 0, 33, (byte) 1);
      Progress.awards[32] = 0;
      assertEquals("New award: Online III!\nNew award: Champion!", Progress.unlockAward(30, false, false, false, true));
      assertEquals(1, Progress.awards[33]);
    });
  }

  @Test
  public void missingTextShowsItsKey() throws Throwable {
    if (Host.enter(this)) {
      return;
    }
    host = Host.launchToMenu();
    // A key with no text is returned as it is, and so is one with no version in the current
    // language.
    assertEquals("no_such_text", GameController.localize("no_such_text"));
    assertEquals("a text without this language's version", "lang", GameController.localize("lang"));
    assertEquals("en", GameController.language);
  }
}
