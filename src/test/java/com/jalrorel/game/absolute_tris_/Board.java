package com.jalrorel.game.absolute_tris_;

import static org.robolectric.util.ReflectionHelpers.getStaticField;
import static org.robolectric.util.ReflectionHelpers.setStaticField;

import java.util.Arrays;

/** Reads and sets the game's board; setters run between frames (Host.between). */
final class Board {
  /**
   * Only for int fields; a long field such as fallDelay must be read through value, as the Integer
   * cast would fail.
   */
  static int get(String field) {
    return Board.<Integer>value(field);
  }

  /** The row mask of board row 1..18, counted from the bottom. */
  static int row(int row) {
    return Board.<int[]>value("rows")[row];
  }

  static <T> T value(String field) {
    return getStaticField(Progress.class, field);
  }

  /** Makes the falling piece one of this type, above the board, its left edge at column 0-9. */
  static void piece(int type, int column) {
    int[][] piece = Board.<int[][][]>value("pieceShapes")[type];
    // A top of 18 + shape height puts the shape's lowest row just above row 18: a two-row shape
    // gets top 20.
    place(type, column, 18 + piece.length);
  }

  /** Makes the falling piece one of this type, its top row at board row 1-22, its left at 0-9. */
  static void place(int type, int column, int top) {
    int[][] piece = Board.<int[][][]>value("pieceShapes")[type];
    int grid = get("gridSize");
    // Row 18 lies at boardY and each row higher is one grid less: top 21 gives boardY - 3 * grid.
    int y = get("boardY") + grid * (18 - top);
    setStaticField(Progress.class, "pieceType", type);
    setStaticField(Progress.class, "piece", piece);
    setStaticField(Progress.class, "pieceX", get("boardX") + column * grid);
    setStaticField(Progress.class, "pieceY", y);
    // Kept equal to pieceY << 16, so the fixed-point position and the drawn one agree.
    setStaticField(Progress.class, "fallPosition", (long) y << 16);
    // The next fall step then counts from now, not from the game's last tick.
    setStaticField(Progress.class, "lastTick", System.currentTimeMillis());
    setStaticField(Progress.class, "redraw", true);
  }

  /** Fills board row 1..18 except the given columns (1-10). */
  static void fill(int row, int... gaps) {
    // Bits outside 1-10 stay set, as in the game's own empty rows; a piece's column c is bit c +
    // 1.
    int mask = -1;
    for (int gap : gaps) {
      mask &= ~(1 << gap);
    }
    Board.<int[]>value("rows")[row] = mask;
    // cellColors counts from 0, so board row r is entry r - 1.
    Arrays.fill(Board.<int[][]>value("cellColors")[row - 1], 5);
    setStaticField(Progress.class, "redraw", true);
  }

  /** Fills the board to the top, but for column 10, and puts a square above: it cannot enter. */
  static void fillToTop() {
    for (int row = 1; row <= 18; row++) {
      fill(row, 10);
    }
    piece(0, 0);
  }

  /** Starts a game from the main menu and ends it with this score, on its result screen. */
  static void playToResult(Host host, int score) {
    host.choose("New game");
    host.waitFor("the game", () -> GameController.screenId == 2 && get("state") == 2);
    if (Progress.messageShown) {
      host.key("DPAD_CENTER"); // the award for a second game
    }
    host.between(() -> {
      Progress.score = score;
      fillToTop();
    });
    host.screen(7);
  }

  /** The column (0-9) of the falling piece's left edge. */
  static int column() {
    return (get("pieceX") - get("boardX")) / get("gridSize");
  }
}
