package com.jalrorel.game.absolute_tris_;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.View;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameplayTest {
  private Host host;

  /** Starts a game from the main menu and waits until its board fits the view. */
  private void newGame() {
    host = Host.launchToMenu();
    host.choose(Host.menu().get(0).equals("Continue") ? "Continue" : "New game");
    // Waiting for screenHeight to match the view makes boardX, boardY and gridSize final before
    // any test reads them.
    host.waitFor("the game", () -> GameController.screenId == 2 && Board.get("state") == 2
        && Board.get("screenHeight") == AppCtrl.midletview.getHeight());
    host.frames(3);
  }

  @Test
  public void newGameShowsBoardPieceAndPanel() throws Throwable {
    if (Host.enter(this)) {
      return;
    }
    newGame();
    // Board rows 1-18 and the rows 19-22 a piece may start in above the board.
    assertEquals(18 + 1 + 4, Board.<int[]>value("rows").length);
    host.between(() -> Board.place(0, 4, 10));
    host.frames(2);
    Bitmap frame = host.frame();
    int grid = Board.get("gridSize");
    // The first pixel right of column 9, where the panel starts.
    int panel = Board.get("boardX") + 10 * grid;
    // the level, score, lines and time icons beside the board, and the piece on it
    for (int icon : new int[] {0x4caf50, 0xffc107, 0x03a9f4, 0xe91e63}) {
      assertTrue(Integer.toHexString(icon), Host.shows(frame, panel, 0, frame.getWidth(), frame.getHeight(), icon));
    }
    // the face of a red cell: red blended 80% with white
    int pieceTop = Board.get("pieceY");
    int pieceLeft = Board.get("pieceX");
    assertTrue(Host.shows(frame, pieceLeft, pieceTop, pieceLeft + grid, pieceTop + grid, 0xff3333));
  }

  @Test
  public void keysMoveRotateAndDrop() throws Throwable {
    if (Host.enter(this)) {
      return;
    }
    newGame();
    host.between(() -> Board.piece(3, 4));
    host.key("DPAD_LEFT");
    assertEquals(3, Board.column());
    host.key("6");
    assertEquals(4, Board.column());
    int[][] before = Board.value("piece");
    host.key("DPAD_UP");
    assertNotSame(before, Board.value("piece"));
    int y = Board.get("pieceY");
    host.key("8");
    // One press of 8 only nudges the piece; the tests below press it twice to land it.
    assertTrue("a single press drops a little", Board.get("pieceY") > y);
    assertEquals(0, Progress.score);
    host.key("DPAD_DOWN");
    // Each landed piece scores 10; the extra frames show that a second piece was not dropped as
    // well.
    host.waitFor("the piece to land at once", () -> Progress.score == 10);
    host.frames(10);
    assertEquals("one piece dropped", 10, Progress.score);
  }

  @Test
  public void touchMovesRotatesDropsAndPauses() throws Throwable {
    if (Host.enter(this)) {
      return;
    }
    newGame();
    host.between(() -> Board.place(3, 4, 14));
    int boardX = Board.get("boardX");
    int boardY = Board.get("boardY");
    // A 40-pixel drag right moves the piece one column.
    host.drag(boardX + 100, boardY + 200, boardX + 140, boardY + 200);
    assertEquals(5, Board.column());
    int[][] before = Board.value("piece");
    host.tap(boardX + 100, boardY + 200);
    assertNotSame(before, Board.value("piece"));
    host.drag(boardX + 100, boardY + 100, boardX + 100, boardY + 130, boardX + 100, boardY + 170, boardX + 100, boardY + 210);
    host.waitFor("the swipe to drop the piece", () -> Progress.score == 10 && Board.get("state") == 2);
    // A tap near the bottom-right corner pauses to the menu, which then offers Continue.
    host.tap(GameScreen.width - boardX - 3, Board.get("screenHeight") - 7);
    host.screen(0);
    assertEquals("Continue", Host.menu().get(0));
  }

  @Test
  public void fullRowClearsWithAnimationAndScores() throws Throwable {
    if (Host.enter(this)) {
      return;
    }
    newGame();
    host.between(() -> {
      Board.fill(1, 1, 2);
      Board.fill(2, 1, 2, 3);
      // The square fills both gaps of row 1 and columns 1-2 of row 2, leaving row 2 open at bit 3.
      Board.piece(0, 0);
    });
    host.key("8");
    host.key("8");
    host.waitFor("the clear animation", () -> Board.get("state") == 4);
    host.waitFor("the row to clear", () -> Board.get("lines") == 1);
    // 100 for one line plus 10 for the piece.
    assertEquals(100 + 10, Progress.score);
    // row 2 moved down, with the top half of the square on it
    assertEquals(~(1 << 3), Board.row(1));
  }

  @Test
  public void levelRisesByItsRuleAndSpeedsUp() throws Throwable {
    if (Host.enter(this)) {
      return;
    }
    newGame();
    // fallDelay is a long, so it is read with value, not get.
    assertEquals(500L, (long) Board.value("fallDelay"));
    host.between(() -> {
      Progress.score = 690;
      Board.fill(1, 1, 2);
      Board.piece(0, 0);
    });
    host.key("8");
    host.key("8");
    host.waitFor("the row to clear", () -> Board.get("lines") == 1);
    assertEquals(800, Progress.score);
    assertEquals(2, Board.get("level"));
    // 800 + (120000 >> 7) = 800 + 937 = 1737; the shift binds after the product.
    assertEquals(800 + (800 * 150 >> 7), Board.get("nextLevelScore"));
    // 57500 >> 7 = 449, about nine tenths of 500.
    assertEquals(500L * 115 >> 7, (long) Board.value("fallDelay"));
  }

  @Test
  public void gameOverWithTopTenScoreOpensResultThenSavedGameIsGone() throws Throwable {
    if (Host.enter(this)) {
      return;
    }
    newGame();
    host.key("B");
    host.choose("Continue");
    // Continue in the menu confirms that pausing saved the game.
    assertTrue(Progress.hasSavedGame());
    host.between(() -> {
      // 50 is enough to reach the result screen (7) after state 3.
      Progress.score = 50;
      Board.fillToTop();
    });
    host.waitFor("the game over animation", () -> Board.get("state") == 3);
    host.screen(7);
    assertFalse(Progress.hasSavedGame());
    host.key("B");
    host.screen(0);
    assertFalse(Host.menu().contains("Continue"));
  }

  @Test
  public void gameOverWithoutScoreReturnsToMenuAndTapRestarts() throws Throwable {
    if (Host.enter(this)) {
      return;
    }
    newGame();
    host.between(Board::fillToTop);
    host.waitFor("the game over animation", () -> Board.get("state") == 3);
    host.tap(Board.get("boardX") + 20, Board.get("boardY") + 20);
    host.waitFor("a new game", () -> Board.get("state") == 2);
    // An empty row: only bits 1-10 cleared, the bits outside them set.
    assertEquals(-1 & ~(((1 << 10) - 1) << 1), Board.row(1));
    host.between(Board::fillToTop);
    // With score 0 the second game over goes back to the menu, not to the result screen.
    host.screen(0);
    assertEquals(0, Progress.score);
  }

  @Test
  public void hardDropThatLandsAboveTheBoardEndsTheGame() throws Throwable {
    if (Host.enter(this)) {
      return;
    }
    newGame();
    host.between(() -> {
      for (int row = 1; row <= 17; row++) {
        Board.fill(row, 10);
      }
      // A huge fall delay keeps gravity from moving the piece, so only the drop moves it.
      ReflectionHelpers.setStaticField(Progress.class, "baseFallDelay", 1000000L);
      // With rows 1-17 full but for column 10, the square lands on row 18 and its top row stays
      // above the board.
      Board.place(0, 0, 21);
    });
    host.key("8");
    host.key("8");
    // States 5 and 6 pass on the way, so only a state other than these is final.
    host.waitFor("the drop to land", () -> Progress.score == 10 && Board.get("state") != 5 && Board.get("state") != 6);
    assertEquals("game over", 3, Board.get("state"));
  }

  @Test
  public void aNewScreenHeightKeepsThePieceInItsCell() throws Throwable {
    if (Host.enter(this)) {
      return;
    }
    newGame();
    host.between(() -> {
      ReflectionHelpers.setStaticField(Progress.class, "baseFallDelay", 1000000L);
      Board.place(0, 4, 3);
    });
    int grid = Board.get("gridSize");
    // the window is made lower, as in split screen
    RuntimeEnvironment.setQualifiers("+h420dp");
    host.activity.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
    host.waitFor("the board at the new height", () -> Board.get("gridSize") != grid);
    host.frames(2);
    assertEquals(4, Board.column());
    // (pieceY - boardY) / gridSize is 18 - top, here 15, whatever the grid size.
    assertEquals("row 3", 18 - 3, (Board.get("pieceY") - Board.get("boardY")) / Board.get("gridSize"));
  }

  @Test
  public void pauseSavesAndContinueResumesTheSameGame() throws Throwable {
    if (Host.enter(this)) {
      return;
    }
    newGame();
    host.between(() -> {
      Progress.score = 40000;
      Board.fill(1, 4, 5);
      Board.piece(6, 3);
    });
    host.key("BACK");
    host.screen(0);
    assertTrue(Progress.hasSavedGame());
    host.choose("Continue");
    host.waitFor("the game", () -> GameController.screenId == 2 && Board.get("state") == 2);
    assertEquals(40000, Progress.score);
    assertEquals(6, Board.get("pieceType"));
    assertEquals(-1 & ~(1 << 4) & ~(1 << 5), Board.row(1));
    host.key("B");
    host.screen(0);
    // savedGameSurvivesRestart has no @Test; it runs only through this call, by name.
    host.restart(this, "savedGameSurvivesRestart");
  }

  public void savedGameSurvivesRestart() {
    newGame();
    assertEquals(40000, Progress.score);
    assertEquals(6, Board.get("pieceType"));
    assertEquals(3, Board.column());
    assertEquals(-1 & ~(1 << 4) & ~(1 << 5), Board.row(1));
  }

  @Test
  public void adBannerShowsInPlayOnly() throws Throwable {
    if (Host.enter(this)) {
      return;
    }
    host = Host.launchToMenu();
    host.frames(3);
    assertEquals(View.GONE, AppCtrl.adView.getVisibility());
    host.choose("New game");
    host.waitFor("the banner", () -> AppCtrl.adView.getVisibility() == View.VISIBLE);
    assertEquals("[Studio, Game, Free Game]", AppCtrl.adView.getContentDescription());
    host.key("BACK");
    host.waitFor("the banner to hide", () -> AppCtrl.adView.getVisibility() == View.GONE);
  }

  @Test
  public void activityPauseAndTurnHoldPlay() throws Throwable {
    if (Host.enter(this)) {
      return;
    }
    newGame();
    host.between(() -> host.activity.pause());
    assertEquals(0, GameController.screenId);
    assertTrue(Progress.hasSavedGame());
    assertTrue(MusicManager.appInBackground);
    host.idle(100);
    int frames = host.surface.frames();
    host.idle(300);
    assertEquals("nothing drawn while paused", frames, host.surface.frames());
    host.activity.resume();
    host.frames(3);
    assertFalse(MusicManager.appInBackground);
    host.choose("Continue");
    host.screen(2);
    host.turn(true);
    host.screen(0);
    host.frames(3);
    Bitmap frame = host.frame();
    // Turning the device shows an orange overlay on the menu.
    assertTrue("the turn-back overlay", Host.shows(frame, 0, 0, 320, 320, 0xff8c00));
    host.turn(false);
    host.frames(3);
    assertFalse(Host.shows(host.frame(), 0, 0, 320, 480, 0xff8c00));
    assertEquals(Arrays.asList("Continue", "New game"), Host.menu().subList(0, 2));
  }

  @Test
  public void wallsFloorAndPlacedCellsStopThePiece() throws Throwable {
    if (Host.enter(this)) {
      return;
    }
    newGame();
    host.between(() -> Board.place(0, 1, 10));
    host.key("4");
    host.key("4");
    assertEquals("left wall", 0, Board.column());
    for (int i = 0; i < 9; i++) {
      host.key("6");
    }
    // The square is two columns wide, so column 8 is as far right as it goes.
    assertEquals("right wall", 8, Board.column());
    host.key("8");
    host.key("8");
    host.waitFor("the floor", () -> Board.row(1) != (-1 & ~(((1 << 10) - 1) << 1)));
    // The square at column 8 fills bits 9 and 10 of the floor row.
    assertEquals(3 << 9, Board.row(1) & (((1 << 10) - 1) << 1));
    // a vertical bar in a one-column well cannot turn
    host.between(() -> {
      for (int row = 1; row <= 18; row++) {
        Board.fill(row, 2);
      }
      // Every row is open only at bit 2, so the bar has no room to turn or move.
      Board.place(6, 0, 12);
    });
    int[][] bar = Board.value("piece");
    host.key("DPAD_UP");
    assertSame(bar, Board.value("piece"));
    assertEquals(0, Board.column());
    host.key("6");
    assertEquals("a placed cell blocks the move", 0, Board.column());
  }

  @Test
  public void fourRowsClearAtOnce() throws Throwable {
    if (Host.enter(this)) {
      return;
    }
    newGame();
    host.between(() -> {
      for (int row = 1; row <= 4; row++) {
        Board.fill(row, 2);
      }
      Board.fill(5, 1, 2, 3);
      Board.piece(6, 0);
    });
    host.key("8");
    host.key("8");
    host.waitFor("the rows to clear", () -> Board.get("lines") == 4);
    // Four lines score 700, against 100 for one, plus 10 for the piece.
    assertEquals(700 + 10, Progress.score);
    // Row 5 drops to row 1 unchanged, open at bits 1-3.
    assertEquals(-1 & ~(1 << 1) & ~(1 << 2) & ~(1 << 3), Board.row(1));
  }
}
