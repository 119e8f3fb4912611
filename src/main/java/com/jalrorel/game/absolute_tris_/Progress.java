/*
 * Runs a falling-block puzzle entirely in static state. start lays out the board and builds the
 * images, then update is called each tick and render each frame. Keys arrive through
 * GameScreen.commandId and touches through onPressed, onDragged and onReleased. The integer state
 * selects the phase (-1 stopped, 2 falling, 5 hard drop, 6 landing shake, 4 row-clear animation, 3
 * game over), and update, render and the input handlers all branch on it. The board is one bit
 * mask per row in rows plus a colour index per cell in cellColors, while the falling piece moves
 * in 16.16 fixed point until it locks. Scoring drives level-ups, music and three-tier awards,
 * whose queued message boxes pause play, and the running game is kept in a record store that start
 * can resume from.
 */
package com.jalrorel.game.absolute_tris_;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Stack;

public final class Progress {

    // 升级时背景滚动
    private static long scrollTime;
    /**
     * During a level-up scroll, update moves backgroundOffset by one gridSize every scrollInterval
     * ms. scrollOffset counts the pixels since the last background repaint, and scrollRemaining
     * counts the pixels left of the scrollTotal run.
     */
    private static boolean scrolling;
    private static int scrollOffset;
    private static int scrollInterval;

    // 提示框
    private static String[][] messageLines;
    /**
     * The box spans messageX to messageX + messageWidth and is centred vertically on messageY, so
     * its top is messageY - messageHeight / 2; onPressed tests a tap against the same rectangle.
     */
    private static int messageX;
    private static int messageY;
    private static int messageWidth;
    private static int messageHeight;
    /**
     * Each pending message is pushed as its wrapped lines and then an Integer icon, so it is
     * popped icon first. The structure is a stack, so the newest queued message is shown next.
     */
    private static Stack messageStack;

    // 移动键按着的时候,不断的左右
    private static long moveTime;
    /**
     * Auto-repeat for held left and right. moveTime is the earliest time of the next step (-1 when
     * not repeating), moveInterval is the delay before it, and moveCommand is the command being
     * repeated.
     */
    private static int moveInterval;
    private static int moveCommand;
    /**
     * A sideways move (0 left, 1 right) that was blocked while the piece straddled two rows;
     * update retries it when the piece reaches the next row boundary, and -1 means none.
     */
    private static int pendingMove;

    // 当前方块
    private static int[][] piece;
    /**
     * Pixel position of the top-left corner of the piece's shape matrix. pieceX stays on column
     * boundaries, while pieceY follows fallPosition smoothly.
     */
    private static int pieceX;
    private static int pieceY;

    // 实体块的大小
    private static int gridSize;
    /**
     * Deadline the animations count from: states 3 and 4 derive animFrame from it, and it is reset
     * on spawn, at game over and when a clear starts.
     */
    private static long stepTime;
    /**
     * Milliseconds for the piece to fall one cell; update sets it back to the level value
     * baseFallDelay after each falling tick.
     */
    private static long fallDelay;
    private static long baseFallDelay;
    /**
     * Pixels that movePiece(2) adds to pieceY. It is 0 during normal fall, so the call only checks
     * for landing, and gridSize during a hard drop.
     */
    private static int dropStep;
    /**
     * layoutBoard measures digits with this font, so it must be set before start runs.
     */
    static BitmapFont digitFont;
    private static int boardHeight;

    // 快速下落时画拖影
    private static boolean drawShadow;
    /**
     * Height in pixels of one background gradient band; layoutBoard sets it to the screen height.
     */
    private static int backgroundBand;
    /**
     * The background image is scrollStep pixels taller than the board, so it can be shifted up
     * that far before it is repainted; scrollTotal is the length of a whole level-up scroll.
     */
    private static int scrollStep;
    private static int scrollRemaining;
    private static int scrollTotal;
    /**
     * One trail image per colour index, drawn above the piece during a hard drop.
     */
    private static GameImage[] shadowImages;

    // 触动的位置
    private static int touchX;
    /**
     * touchX is where the last horizontal step happened, and touchY is where vertical speed is
     * measured from. touchLastY is the y of the last vertical step; touchStartTime and
     * touchMoveTime are the matching times.
     */
    private static int touchLastY;
    private static int touchY;
    /**
     * Horizontal drag distance in pixels for one column of movement.
     */
    private static int dragThreshold;
    private static long touchStartTime;
    private static long touchMoveTime;
    /**
     * A press in state 2 or 3 sets this. Landing, a swipe hard drop or a tap on the message box
     * clears it, and taps on the board are ignored without it.
     */
    private static boolean touching;

    // 触动的情况: -1 未动, 1 横向, 2 纵向
    private static int touchMode;

    // 斜向扫过的高光提示
    private static int hintPosition;
    /**
     * hintTime is when a hidden sweep reappears; hintPosition is the offset of the sweep line and
     * grows by hintSpeed each falling update.
     */
    private static long hintTime;
    /**
     * Vertical pixel offset added to the background and placed cells while the board shakes after
     * a hard drop; it is also reset to 0 when a level-up scroll ends.
     */
    private static int shakeOffset;
    /**
     * Index into pieceShapes of the falling piece, also used as the colour index its cells get in
     * cellColors.
     */
    private static int pieceType;

    // 即将出现的实体块(显示用)
    private static int nextPieceType;
    /**
     * Shape matrices with row 0 at the top; a cell value of 2 marks the cell that rotatePiece
     * keeps in place.
     */
    private static int[][][] pieceShapes;

    // 需要消除的行号和各行动画中块的大小
    private static int[] clearRows;
    /**
     * Current animated size per clearing row. Each starts at gridSize + 2 * clearGrow and loses
     * shrinkStep per tick; clearCount is the number of full rows found.
     */
    private static int[] clearSizes;
    private static int clearCount;
    /**
     * gridSize / 5: cells grow by this much before shrinking in the clear and game-over
     * animations.
     */
    private static int clearGrow;
    /**
     * Asks render to repaint the side panel (preview, level, score, lines, time) on the next frame
     * it draws the board.
     */
    private static boolean redrawPanel;
    /**
     * Score at which the next level starts; levelStep is the gap from that level to the one after.
     */
    private static int nextLevelScore;
    private static int levelStep;
    /**
     * In states 3 and 4 this is (stepTime - now) / 4, and redraw is set only when it changes, so
     * those animations repaint at most once per 4 ms.
     */
    private static int animFrame;
    /**
     * Pixels a clearing cell loses per tick: gridSize / 8, at least 1.
     */
    private static int shrinkStep;
    /**
     * Asks render in state 4 to paint the board with the locked piece once before the clear
     * frames.
     */
    private static boolean redrawBoard;

    // 暂停用的起始时间
    private static long pauseTime;
    /**
     * Wall-clock time of the last fall step. update measures real elapsed time from it, so it must
     * be reset after any stop or respawn.
     */
    private static long lastTick;

    // 小数点后16位
    private static int decimalBits = 16;
    /**
     * pieceY in 16.16 fixed point, so fall speeds below one pixel per tick still add up.
     */
    private static long fallPosition = 0L;
    /**
     * Number of one-cell steps a hard drop takes per update.
     */
    private static int dropSteps;

    // 每行的位掩码, 满行为 -1
    private static int[] rows;
    /**
     * cellColors[row - 1][column - 1] is the colour index of board cell (column, row), with row 1
     * at the bottom; the spawn rows above rowCount have no entries.
     */
    private static int[][] cellColors;
    /**
     * Board origin in pixels; row r of the board has its top at screenHeight - boardY - gridSize *
     * r.
     */
    private static int boardX;
    private static int boardY;
    private static int columns;
    private static int rowCount;
    private static int boardWidth;
    /**
     * Time when the next shake step of state 6 is due.
     */
    private static long shakeTime;
    /**
     * Game-over frames so far; each frame starts one more row from the top and one more column
     * shrinking in gameOverSizes.
     */
    private static int gameOverFrame;
    private static int[][] gameOverSizes;
    /**
     * Set at game over when GameController.findFreeSlot accepts the score. It blocks the restart
     * tap, and saveGame then opens the score menu.
     */
    private static boolean highScore;
    /**
     * Double-press state for the down key, maintained by update and spawnPiece: 1 not armed, 0 key
     * held over from the last piece, otherwise the end of the window.
     */
    private static long downPressTime;
    /**
     * One byte per award, 0 locked. Three consecutive entries are the bronze, silver and gold
     * tiers of one award, and entry 33 is set once entries 0 to 32 all are.
     */
    public static byte[] awards;
    /**
     * True while a message box is up; update, render and the touch handlers then deal only with
     * the box.
     */
    public static boolean messageShown;
    private static AbstractGraphics graphics;
    private static Random random;
    private static StyledFont whiteFont;
    /**
     * Entries 0 to 3 are the level, score, lines and time box icons; entry 4 is the pause button
     * drawn at the bottom right and hit-tested by onReleased.
     */
    private static GameImage[] icons;
    /**
     * Width of the side panel, fitting the time text or a box icon.
     */
    private static int panelWidth;
    /**
     * Shape column of the last collision found by findLandingRow; rotatePiece uses it to choose
     * the direction of its sideways shift.
     */
    private static int lastColumn;
    /**
     * Off-screen image of the gradient and grid, created by createFrameBuffer only when null;
     * update nulls it so a relayout rebuilds it.
     */
    private static GameImage background;
    /**
     * Pre-rendered full-size bevelled cell per colour index; drawCell blits these and paints other
     * sizes by hand.
     */
    private static GameImage[] tiles;
    /**
     * Starts at -100 until start runs, and start leaves it at 2.
     */
    private static int state = -100;
    private static boolean paused = false;
    private static StyledFont blackFont = null;
    /**
     * Points for clearing 1 to 4 rows at once, indexed by count - 1.
     */
    private static int[] lineScores = {100, 250, 450, 700};
    private static int level = 0;
    static int score = 0;
    private static int lines = 0;
    /**
     * Three limits per award group, at the same index as the group's first entry in awards. For
     * example, 0 to 2 are level times in seconds, 3 to 5 scores, 6 to 8 games played, 21 to 23
     * rotated pieces and 27 to 29 levels.
     */
    public static final int[] awardThresholds = {40, 30, 20, 5000, 15000, 25000, 2, 5, 10, 5, 7, 10, 2, 3, 4, 1, 2, 3,
            1, 2, 3, 3, 2, 1, 2, 3, 4, 3, 5, 10, 1, 3, 5};
    /**
     * Start times shifted forward by every pause and by the gap between saving and loading, so now
     * minus them counts only play.
     */
    private static long levelStartTime = -1L;
    private static long gameStartTime = -1L;
    /**
     * Persisted together with awards by save and load.
     */
    public static int submitCount = 0;
    /**
     * Incremented by each new game in start and compared with the games-played award limits.
     */
    private static long gamesPlayed = 0L;
    /**
     * Number of pieces other than type 0 that were rotated at least once during this level;
     * newPiece makes each piece count once.
     */
    private static int rotatedPieces = 0;
    private static boolean newPiece = false;
    /**
     * previousLines is the row count of the last clear, kept across pieces. streakLines is the
     * same count, but it is reset to 0 when a piece lands without clearing.
     */
    private static int previousLines = 0;
    private static int streakLines = 0;
    /**
     * Screen height the layout uses; setScreen can make it differ from GameScreen.height.
     */
    private static int screenHeight = 0;
    /**
     * Asks render to repaint the board, or the message box while one is up.
     */
    private static boolean redraw = true;
    private static int messageIcon = 0;
    /**
     * RGB value per colour index; cellColors and pieceType hold indices into it.
     */
    private static int[] colors = {16711680, 65280, 65535, 16776960, 16711935, 255, 16753920, 16777215};
    /**
     * Colours that the background gradient bands cycle through.
     */
    private static int[] backgroundColors = {15132308, 9884306, 11851222, 10000588, 14068690, 15178907};
    /**
     * Total pixels scrolled by level-ups; drawBackground picks its starting band and colour from
     * it.
     */
    private static int backgroundOffset = 0;

    // 认为是快速滑动的临界值
    private static int swipeThreshold = 15;
    /**
     * layoutBoard recomputes hintWidth, hintSpeed and swipeThreshold from gridSize; hintColor and
     * hintInterval stay fixed.
     */
    private static int hintWidth = 10;
    private static int hintColor = 0xffffff;
    private static int hintSpeed = 20;
    private static long hintInterval = 10000L;
    private static boolean hintVisible = false;
    /**
     * Set by setScreen; update then re-lays out the board while keeping the piece's cell position.
     */
    private static boolean relayout = false;

    /**
     * Mixes two RGB colours channel by channel as percent of color1 plus the rest of color2,
     * clamped to 0 to 255. A percent above 100 pushes the result away from color2. Example:
     * channels 200 and 100 at 70 give (200 * 70 + 100 * 30) / 100 = 170.
     */
    private static int blend(int color1, int color2, int percent) {
        int result = 0;
        for (int shift = 0; shift < 24; shift += 8) {
            int channel = ((color1 >> shift & 0xff) * percent + (color2 >> shift & 0xff) * (100 - percent)) / 100;
            if (channel > 255) {
                channel = 255;
            }
            if (channel < 0) {
                channel = 0;
            }
            result |= channel << shift;
        }
        return result;
    }

    /**
     * Unlocks at most one tier per call: the lowest locked tier, provided that tier's flag or a
     * higher one is true. Example: on a fresh group with only gold true, bronze is unlocked now
     * and silver on the next qualifying call. Returns the localized message, with the all-awards
     * message appended if this completed the set, or null when nothing was unlocked.
     */
    public static String unlockAward(int index, boolean notify, boolean bronze, boolean silver, boolean gold) {
        String text = null;
        int tier;
        boolean unlocked;
        if (awards[index] == 0
                && (bronze || silver || gold)) {
            awards[index] = 1;
            tier = 0;
            unlocked = true;
        } else if (awards[index + 1] == 0
                && (silver || gold)) {
            awards[index + 1] = 1;
            tier = 1;
            unlocked = true;
        } else if (awards[index + 2] == 0
                && gold) {
            awards[index + 2] = 1;
            tier = 2;
            unlocked = true;
        } else {
            tier = 0;
            unlocked = false;
        }

        if (unlocked) {
            text = GameController.replaceFirst(GameController.localize("award_got"), "%s0",
                    GameController.localize("award_" + (index + tier)));
            // Notification pauses play first; dismissing the box then resumes it through update.
            if (notify) {
                pause(false);
                showMessage(text, tier + index);
            }
            String allText = checkAwards(notify);
            if (allText != null) {
                text = text + "\n" + allText;
            }
        }
        return text;
    }

    /**
     * Advances one tick. While a message is shown, only dismissal is handled. Otherwise it applies
     * any pending relayout, runs the current state's logic, and then clears GameScreen.commandId
     * or keeps it so that held left, right and down keep acting.
     */
    public static final void update() {

        if (messageShown) {

            // Commands 9 and 10 close the box; showMessage(null, 0) then shows the next queued
            // message, and play resumes only when none is left.
            boolean closing = GameScreen.commandId == 9
                    || GameScreen.commandId == 10;

            boolean stillShown;

            if (!messageShown) {

                stillShown = false;

            } else {

                if (!closing) {
                    messageShown = true;
                } else {
                    messageShown = false;
                }
                if (!messageShown) {

                    showMessage(null, 0);
                }

                stillShown = messageShown;
            }
            if (!stillShown) {

                resume(false);

            }
            // Every command is consumed while a message is up, so it does not reach the game after
            // the box closes.
            GameScreen.commandId = -1;

        } else {

            // After a screen size change the board is laid out again. The piece keeps its column
            // index and its height in rows (16.16), not its pixel position, because gridSize,
            // boardX and boardY may all change.
            if (relayout && state != -1) {

                background = null;
                int column = (pieceX - boardX) / gridSize;
                // Example: pieceY - boardY = 50 with gridSize 20 gives row 2.5 in 16.16; after a
                // relayout to gridSize 30 the piece lands 75 px below the new boardY.
                int row = ((pieceY - boardY) << decimalBits) / gridSize;

                layoutBoard();

                pieceX = column * gridSize + boardX;
                pieceY = boardY + (row * gridSize >> decimalBits);
                fallPosition = (long) pieceY << decimalBits;
                relayout = false;
                redraw = true;
                redrawPanel = true;
                redrawBoard = true;

            }
            switch (state) {
                case 2: {
                    updateHint();
                    switch (GameScreen.commandId) {

                        case 1:
                        case 2:

                            // moveCommand records the held key so the check after this switch can
                            // see when it changes and stop the repeat.
                            moveCommand = GameScreen.commandId;

                            // Steps only after moveTime has passed. The first press (moveTime -1)
                            // waits 300 ms, then each delay is 100/256 of the previous one: 300,
                            // 117, 45, 17 ms.
                            if (moveTime >= Main.currentTime && moveTime != -1L) {

                                break;
                            }
                            moveInterval = moveTime == -1L ? 300 : moveInterval * 100 >> 8;
                            moveTime = Main.currentTime + moveInterval;
                            movePiece(GameScreen.commandId == 2 ? 1 : 0);

                            break;

                        case 3:
                        case 9:

                            rotatePiece();

                            break;

                        case 4:
                            // 按一次方向下

                            nudgeDown();
                            // A press inside the 300 ms window that the last release of the key
                            // opened drops the piece to the bottom.
                            if (downPressTime > Main.currentTime) {

                                state = 5;

                            }

                            break;

                        case 11:
                            pause(true);
                            return;

                        default:

                            break;
                    }

                    // Level-up scroll: every scrollInterval ms the background moves one cell, and
                    // after each scrollStep pixels the image is repainted at the new
                    // backgroundOffset. With gridSize 20 that is 20 px steps, a repaint every 40
                    // px, and eight repaints until scrollTotal (320 px) is used up.
                    if (scrolling) {

                        int step = gridSize;
                        if (Main.currentTime > scrollTime) {

                            scrollTime = Main.currentTime + scrollInterval;
                            backgroundOffset += step;

                            if ((scrollOffset += step) >= scrollStep) {

                                scrollRemaining -= scrollStep;
                                scrollOffset = 0;
                                drawBackground();
                            }
                            if (scrollRemaining <= 0) {

                                scrolling = false;
                                shakeOffset = 0;
                            }

                            redraw = true;

                        }
                    }

                    // A change of command ends the repeat, so the next left or right press waits
                    // the full first delay again.
                    if (GameScreen.commandId != moveCommand) {

                        moveCommand = -1;
                        moveTime = -1L;
                    }
                    long now = System.currentTimeMillis();
                    boolean moved;
                    // A gap of two seconds or more since the last tick is treated as an
                    // interruption: the game pauses and saves instead of letting the piece jump.
                    if (now - lastTick >= 2000L) {

                        pause(true);
                        moved = false;
                    } else {

                        int oldY = pieceY;

                        // Falls one cell per fallDelay ms. With gridSize 20, fallDelay 500 and 50
                        // ms elapsed, 50 * 20 * 65536 / 500 adds exactly 2 px.
                        fallPosition += ((now - lastTick) * gridSize << decimalBits)
                                / fallDelay;

                        lastTick = now;

                        pieceY = (int) (fallPosition >> decimalBits);

                        // rowY is pieceY snapped up to the top of the cell row it is in.
                        int rowY = pieceY - (pieceY - boardY) % gridSize;

                        // When the piece crosses into a new row, a blocked sideways move is
                        // retried at the exact row boundary. If it is still blocked, pieceY
                        // returns to the fallen position; otherwise the piece stays on the
                        // boundary for this tick.
                        if (pendingMove != -1 && pieceY >= rowY && oldY < rowY) {

                            int newY = pieceY;

                            pieceY = rowY;
                            if (movePiece(pendingMove) != -1) {
                                pieceY = newY;
                            }
                            pendingMove = -1;

                        }

                        moved = oldY != pieceY;
                    }

                    if (moved) {
                        // Any downward pixel change runs a collision check through
                        // movePiece(2). dropStep is 0 during normal fall, so this only tests
                        // for landing.
                        stepTime = Main.currentTime + fallDelay;
                        movePiece(2);
                    }
                    // Each falling tick ends with the level's speed in fallDelay.
                    fallDelay = baseFallDelay;
                    break;
                }

                // Game-over animation: each tick includes one more row from the top (rowCount -
                // row <= gameOverFrame) and one more column, and lowers every included cell's size
                // by one. drawGameOver renders these sizes.
                case 3: {
                    int oldFrame = animFrame;

                    animFrame = (int) ((stepTime - Main.currentTime) / 4L);

                    redraw = oldFrame != animFrame;

                    // It finishes only after the first frame, once no included cell still has a
                    // positive size; saving with paused false then deletes the record and leaves
                    // the screen.
                    boolean finished = gameOverFrame > 0;

                    for (int row = 1; row < gameOverSizes.length; row++) {

                        if (rowCount - row <= gameOverFrame) {

                            int count = Math.min(gameOverFrame, columns);

                            for (int column = 0; column < count; column++) {

                                gameOverSizes[row][column]--;

                                if (gameOverSizes[row][column] > 0) {

                                    finished = false;
                                }
                            }

                        }
                    }

                    gameOverFrame++;
                    if (finished) {
                        paused = false;
                        saveGame();
                    }
                    // Command 9 restarts unless the score earned a high-score slot; command 11
                    // leaves through saveGame.
                    if (GameScreen.commandId == 9 && !highScore) {
                        resetGame(true);
                        break;
                    }
                    if (GameScreen.commandId == 11) {

                        paused = false;
                        saveGame();

                    }
                    break;
                }

                case 4: {

                    // Once the last clearing row's size drops below 5, the rows are actually
                    // removed.
                    if (clearSizes[clearSizes.length - 1] < 5) {

                        clearFullRows();
                        break;
                    }

                    int oldFrame = animFrame;

                    animFrame = (int) ((stepTime - Main.currentTime) / 4L);

                    redraw = oldFrame != animFrame;

                    int last = clearSizes.length - 1;
                    int fullSize = gridSize + (clearGrow << 1);

                    // Cascade: every row already shrinking loses shrinkStep, and the first row
                    // whose successor is still full size starts that successor once it drops below
                    // gridSize. Example with gridSize 20, clearGrow 4 and shrinkStep 2: the first
                    // row goes 28, 26, 24, 22, 20, 18, and on that fifth tick the second row drops
                    // to 26.
                    for (int index = 0; index < clearSizes.length; index++) {

                        clearSizes[index] -= shrinkStep;

                        if (index >= last || clearSizes[index + 1] != fullSize) {
                            continue;
                        }

                        if (clearSizes[index] < gridSize) {

                            clearSizes[index + 1] -= shrinkStep;
                        }
                        break;
                    }
                    break;
                }

                // Hard drop: up to dropSteps whole-cell steps per tick with the trail shown,
                // stopping as soon as movePiece(2) reports a landing.
                case 5: {
                    updateHint();
                    int startRow = rowCount - pieceY / gridSize;

                    dropStep = gridSize;
                    int steps = dropSteps;
                    int landedRow;
                    for (landedRow = -1; --steps >= 0 && landedRow == -1; landedRow = movePiece(2)) {
                        drawShadow = true;
                    }

                    // A landing from a hard drop scores 10 through addScore kind 1, then starts
                    // the shake.
                    if (landedRow != -1) {

                        dropStep = 0;
                        addScore(1, startRow - landedRow);
                        shakeTime = Main.currentTime;
                        shakeOffset = 0;
                        // Landing shake: the board is drawn 2 px low, then 1 px high after
                        // shakeTime, and is then set back. A landing that ended the game (state
                        // 3) is not shaken.
                        if (state != 3) {
                            state = 6;
                            shakeOffset = 2;
                        }
                        GameController.playSound(9, 1);
                    }
                    break;
                }

                // Shake sequence: the first due tick sets the offset to -1 and waits 40 ms; the
                // next sets it to 0 and ends the shake.
                case 6:
                    if (Main.currentTime - shakeTime > 0L) {

                        redraw = true;
                        if (shakeOffset == -1) {
                            shakeOffset = 0;
                            // With no full rows the next piece just starts to fall; otherwise the
                            // clear animation runs now, because movePiece skips it during a
                            // hard drop.
                            if (clearCount == 0) {
                                state = 2;
                                resetTimer();
                                streakLines = 0;
                                break;
                            }
                            startClearAnimation();
                            break;
                        }
                        shakeTime = Main.currentTime + 40L;

                        shakeOffset = -1;
                    }
                    break;

                default:
                    break;
            }
            // Down, left and right stay in commandId while state is 2, so holding them keeps
            // acting every tick; any other command, or any other state, is consumed here.
            if ((GameScreen.commandId != 4
                    && GameScreen.commandId != 1 && GameScreen.commandId != 2) || state != 2) {

                moveTime = -1L;
                GameScreen.commandId = -1;
            }

            // Only down, left and right are handled when keyHandled is set; for left and right it
            // just clears the held command.
            if (GameScreen.keyHandled) {

                GameScreen.keyHandled = false;
                if (GameScreen.commandId == 4) {

                    // 连按两次向下则直接落底: a release opens the window for the second press.
                    // The value 1 means not armed; 0 (the key held from the last piece) and an
                    // open window only disarm.
                    downPressTime = downPressTime != 0L && downPressTime <= Main.currentTime
                            ? Main.currentTime + 300L : 1L;
                } else if (GameScreen.commandId != 1
                        && GameScreen.commandId != 2) {

                    return;
                }
                GameScreen.commandId = -1;
            }
        }
    }

    /**
     * Only a height different from GameScreen.height triggers a new layout, and that happens on
     * the next update.
     */
    public static void setScreen(int height) {

        if (height != GameScreen.height) {

            screenHeight = height;
            relayout = true;
        }
    }

    /**
     * A press inside the message box acts as command 9 and drops the touch. In play or at game
     * over, it starts tracking a new touch with no direction yet.
     */
    public static void onPressed(int x, int y) {

        if (messageShown) {

            if (x >= messageX && x <= messageX + messageWidth && y >= messageY - (messageHeight >> 1)
                    && y <= messageY + (messageHeight >> 1)) {

                GameScreen.commandId = 9;
                touching = false;
                touchMode = -1;
            }
        } else if (state == 2 || state == 3) {

            touchX = x;
            touchY = y;
            touchLastY = y;
            touchMoveTime = touchStartTime = Main.currentTime;
            touchMode = -1;
            touching = true;
        }
    }

    /**
     * Full-size cells blit the cached tile; other sizes, such as the preview, are painted by
     * drawBevelCell.
     */
    private static void drawCell(int x, int y, int size, int color) {

        if (size == gridSize) {
            graphics.drawImage(tiles[color], x, y, 20);
        } else {
            drawBevelCell(graphics, x, y, size, color);
        }
    }

    /**
     * Draws only what the flags request: with a message up, just the box when redraw is set;
     * otherwise per state. The side panel is repainted only on redrawPanel and the board on
     * redraw, while the hint sweep is drawn over placed cells on every frame it is visible.
     */
    public static void render(AbstractGraphics gameGraphics) {
        graphics = gameGraphics;
        MessageBridge.activate();
        if (messageShown) {

            if (redraw) {

                redraw = false;
                if (messageShown) {

                    // The frame is three nested rectangles around a gradient body, the same border
                    // drawn around the board.
                    int top = messageY - (messageHeight >> 1);
                    int frameX = messageX - 2;
                    int frameY = top - 2;
                    int frameWidth = messageWidth + 2;
                    int frameHeight = messageHeight + 2;
                    graphics.setColor(0xfeffff);
                    graphics.drawRect(frameX - 4, frameY - 4, frameWidth + 8, frameHeight + 8);
                    graphics.setColor(0x95a3cb);
                    graphics.fillRect(frameX - 3, frameY - 3, frameWidth + 6 + 1, frameHeight + 6 + 1);
                    graphics.setColor(0x425795);
                    graphics.drawRect(frameX - 1, frameY - 1, frameWidth + 2, frameHeight + 2);
                    drawGradient(GameScreen.graphics, messageX, top, messageWidth, messageHeight, 0x102148,
                            0x223869);
                    String okText = GameController.localize("ok");
                    int buttonWidth = whiteFont.stringWidth(okText) + 8;
                    int buttonHeight = whiteFont.lineHeight;
                    // The OK button is centred horizontally just above the bottom edge; the text
                    // lines are centred vertically on messageY, and the award icon sits inside the
                    // right margin.
                    int buttonX = messageX + (messageWidth >> 1) - (buttonWidth >> 1);
                    int buttonY = (messageHeight + top) - 2 - buttonHeight;
                    graphics.setColor(0x425795);
                    graphics.fillRect(buttonX - 1, buttonY - 1, buttonWidth + 2, buttonHeight + 2);
                    drawGradient(GameScreen.graphics, buttonX, buttonY, buttonWidth, buttonHeight, 0x102148,
                            0x223869);
                    whiteFont.drawString(okText, buttonX + (buttonWidth >> 1), buttonY + buttonHeight, 33);
                    int textY = messageY - ((whiteFont.lineHeight * messageLines.length) >> 1);
                    int margin = whiteFont.stringWidth("W") >> 1;
                    // With screenSizeIndex 0 the margin is a quarter of the usual half of a "W" width.
                    if (GameController.screenSizeIndex == 0) {

                        margin >>= 2;
                    }

                    for (int line = 0; line < messageLines.length; line++) {
                        whiteFont.drawString(messageLines[line][0], messageX + margin, whiteFont.lineHeight * line + textY, 20);
                    }

                    int iconWidth = GameController.cellSize;
                    int iconHeight = GameController.cellSize;
                    GameController.drawBoardCell(0, screenHeight, messageIcon, 0, 0,

                            messageX + messageWidth - iconWidth - margin,
                            messageY - (iconHeight >> 1), iconWidth, iconHeight, false);
                }
            }
        } else {
            switch (state) {
                case 2:
                case 5:
                    if (redraw) {

                        if (redrawPanel) {

                            redrawPanel = false;
                            graphics.setColor(0x243b6c);
                            graphics.fillRect(0, 0, GameScreen.width, screenHeight);
                            int x = boardX;
                            int y = boardY;
                            int width = boardWidth;
                            int height = boardHeight;
                            graphics.setColor(0xfeffff);
                            graphics.drawRect(x - 4, y - 4, width + 8, height + 8);
                            graphics.setColor(0x95a3cb);
                            graphics.fillRect(x - 3, y - 3, width + 6 + 1, height + 6 + 1);
                            graphics.setColor(0x425795);
                            graphics.drawRect(x - 1, y - 1, width + 2, height + 2);
                            if (state != 1) {
                                graphics.drawImage(icons[4], GameScreen.width - boardX, screenHeight - 4, 40);
                            }

                            // Each box fits the digits plus its icon, which overlaps the box top
                            // by 5 px. previewHeight is what remains after the pause icon and four
                            // boxes with 10 px gaps. If that is negative, the preview gets 20 px,
                            // the lines box is dropped and boxes shrink to digit height.
                            int boxHeight = digitFont.getHeight() + icons[0].getHeight() - 5 + 4;
                            int previewHeight = screenHeight - icons[4].getHeight() - 8 - boardY - (boxHeight + 10) * 4;
                            boolean showLines;
                            if (previewHeight < 0) {
                                previewHeight = 20;
                                showLines = false;
                            } else {
                                showLines = true;
                            }
                            // The panel is centred in the space to the right of the board.
                            int panelX = boardX + boardWidth + 4
                                    + (GameScreen.width - boardX - boardWidth - 4 - panelWidth >> 1);
                            int[][] nextPiece = pieceShapes[nextPieceType];
                            // Preview cells fit four rows into previewHeight and four columns into
                            // the panel, and are never larger than board cells.
                            int cell = Math.min(previewHeight >> 2, Math.min(panelWidth >> 2, gridSize));
                            int previewX = (panelWidth - nextPiece[0].length * cell >> 1) + panelX;
                            drawShape(nextPiece, nextPieceType, previewX, boardY, cell);
                            // Boxes start below the preview area, with the preview's unused height
                            // split above and below it.
                            int boxY = boardY + (cell << 2) + 10 + (previewHeight - (cell << 2) >> 1);
                            if (!showLines) {
                                boxHeight = digitFont.getHeight() + 4;
                            }
                            drawTextBox(icons[0], "" + level, panelX, boxY, panelWidth, boxHeight);
                            boxY += boxHeight + 10;
                            drawTextBox(icons[1], "" + score, panelX, boxY, panelWidth, boxHeight);
                            boxY += boxHeight + 10;
                            if (showLines) {
                                drawTextBox(icons[2], "" + lines, panelX, boxY, panelWidth, boxHeight);
                                boxY += boxHeight + 10;
                            }
                            // Play time as hh:mm; gameStartTime is shifted by pauses and saves, so
                            // stopped time is not counted.
                            int totalMinutes = (int) ((Main.currentTime - gameStartTime) / 1000L / 60L);
                            int hours = totalMinutes / 60;
                            int minutes = totalMinutes % 60;
                            String timeText = (hours < 10 ? "0" : "") + hours + ":" + (minutes < 10 ? "0" : "") + minutes;
                            drawTextBox(icons[3], timeText, panelX, boxY, panelWidth, boxHeight);
                        }

                        redraw = false;
                        // Board order: background, then placed cells, then the falling piece on
                        // top.
                        drawBoardBackground();
                        drawPlacedBoard();
                        drawShape(piece, pieceType, pieceX, pieceY, gridSize);
                    }

                    if (hintVisible) {

                        int columnEnd = columns + 1;

                        // Each placed cell is repainted first, which erases the previous frame's
                        // highlight.
                        for (int row = 1; row < rows.length; row++) {

                            int bits = rows[row];

                            for (int column = 1; column < columnEnd; column++) {
                                if (((bits >> column) & 1) != 1) {
                                    continue;
                                }
                                drawPlacedCell(column, row);

                                int cellX = boardX + (column - 1) * gridSize;
                                int cellY = screenHeight - boardY - gridSize * row;
                                int distance = hintDistance(cellX, cellY);

                                // Inside the band, progress scales distance to 0 to hintWidth + 2
                                // * inner. A vertical strip on the cell's left inner edge covers
                                // progress - hintWidth to progress, clipped to the cell. Once
                                // progress passes inner, a horizontal strip near the bottom runs
                                // right from the same excess.
                                if (distance > 0 && distance < gridSize + hintWidth) {

                                    int thickness = Math.max(gridSize >> 3, 1);
                                    int inner = gridSize - thickness;
                                    int progress = (distance * (hintWidth + (inner << 1))) /
                                            (gridSize + hintWidth);
                                    graphics.setColor(hintColor);
                                    int lineX = cellX + thickness;
                                    int top = Math.max(0, progress - hintWidth) +
                                            cellY;
                                    int bottom = Math.min(cellY +
                                            inner, cellY + progress);
                                    if (progress <= hintWidth + inner) {
                                        graphics.fillRect(lineX, top, thickness, bottom - top);
                                    }
                                    int left = Math.max(progress - inner -
                                            hintWidth, 0) + lineX;
                                    int right = Math.min(cellX
                                            + gridSize, lineX + progress - inner);
                                    int lineY = cellY + gridSize - (thickness << 1);
                                    if (progress > inner) {
                                        graphics.fillRect(left, lineY, right - left, thickness);
                                    }
                                }
                            }
                        }

                    }

                    break;

                case 3:
                    drawBoardBackground();
                    drawGameOver();
                    break;

                // redrawBoard paints the board with the locked piece once. Each later redraw
                // repaints the board, where the clearing rows hold the marker 1 and show no cells,
                // with the shrinking rows on top.
                case 4:
                    if (redrawBoard) {

                        redrawBoard = false;
                        drawBoardBackground();
                        drawPlacedBoard();
                        drawShape(piece, pieceType, pieceX, pieceY, gridSize);
                    }

                    if (redraw) {

                        redraw = false;
                        drawBoardBackground();
                        drawPlacedBoard();
                        drawClearAnimation();
                    }
                    break;

                // During the shake the board is drawn without the piece, moved by shakeOffset.
                case 6:
                    if (redraw) {
                        redraw = false;
                        drawBoardBackground();
                        drawPlacedBoard();
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Paints a bevelled square from one colour: a dark base, a lighter face, small highlight steps
     * at the lower left, a gradient body and an outline. Outside states 3 and 4, color is an index
     * into colors; in those states callers pass an RGB value already blended. If the lookup
     * throws, color is used as given, and the outline is skipped for small cells in the
     * animations.
     */
    private static void drawBevelCell(AbstractGraphics gameGraphics, int x, int y, int size, int color) {
        boolean indexed =
                (state == 4 || state == 3) ? false
                        : true;
        try {
            color = indexed ? colors[color]
                    : color;
        } catch (Exception exception) {
        }
        gameGraphics.setColor(blend(color, 0, 70));
        gameGraphics.fillRect(x, y, size, size);
        int edge = Math.max(size >> 3, 1);
        gameGraphics.setColor(blend(color, 0xffffff, 80));
        gameGraphics.fillRect(x + edge, y, size - edge, size - edge);
        gameGraphics.setColor(blend(color, 0xffffff, 60));
        gameGraphics.fillRect(x + edge, (y + size) - edge * 3, edge, edge << 1);
        gameGraphics.fillRect(x + (edge << 1), (y + size) - (edge << 1), edge, edge);
        drawGradient(gameGraphics, x + (edge << 1), y, size - (edge << 1), size - (edge << 1),
                blend(color, 0xffffff, 40), blend(color, 0, 70));
        if (indexed || size > 10) {

            gameGraphics.setColor(blend(color, 0, 40));
            gameGraphics.drawRect(x, y, size, size);
        }
    }

    /**
     * Fills height one-pixel rows from fromColor to toColor. Each channel difference is scaled by
     * 65536 / height, so step * line is the change in 16.16 units: already at the red byte's
     * position for red, and shifted down 8 and 16 bits for green and blue. Example: height 4 gives
     * scale 16384, so a red difference of 40 adds 10 per row.
     */
    private static void drawGradient(AbstractGraphics gameGraphics, int x, int y, int width, int height, int fromColor, int toColor) {

        if (height == 0) {

            return;
        }

        int scale = 65536 / height;
        int red = 0xff0000 & fromColor;
        int green = 0xff00 & fromColor;
        int blue = 0xff & fromColor;
        int redStep = (0xff0000 & toColor) - red >> 16;
        int greenStep = (0xff00 & toColor) - green >> 8;
        int blueStep = (0xff & toColor) - blue;
        redStep *= scale;
        greenStep *= scale;
        blueStep *= scale;
        int lineY = y;
        for (int line = 0; line < height; line++) {
            gameGraphics.setColor(red + redStep * line & 0xff0000 | green + (greenStep * line >> 8) & 0xff00 | blue + (blueStep * line >> 16) & 0xff);
            gameGraphics.fillRect(x, lineY, width, 1);
            lineY++;
        }

        int rest = (y + height) - lineY;
        if (rest > 0) {
            gameGraphics.fillRect(x, lineY, width, rest);
        }
    }

    /**
     * Draws a panel box with its icon centred on the top edge, overlapping by 5 px. The text is
     * centred in the space below the icon, or in the whole box when there is no icon.
     */
    private static void drawTextBox(GameImage icon, String text, int x, int y, int width, int height) {
        drawGradient(graphics, x, y, width, height, 0x102148,
                0x223869);
        graphics.setColor(0x61739c);
        graphics.drawRect(x, y, width, height);
        int textY;
        if (icon != null) {
            int iconY = y - 5;
            graphics.drawImage(icon, x + (width >> 1), iconY, 17);
            int iconBottom = iconY + icon.getHeight();
            textY = ((y + height) - iconBottom - digitFont.lineHeight >> 1) + iconBottom;
        } else {
            textY = ((height - digitFont.lineHeight) >> 1) + y;
        }
        digitFont.drawString(graphics, text, x + (width >> 1), textY, 17);
    }

    /**
     * Reads the fields in the same order save writes them: awards, submitCount, gamesPlayed.
     * awards must already be at its full length.
     */
    public static void load(DataInputStream input) throws IOException {
        ByteUtil.readBytes(input, awards, awards.length);
        submitCount = input.readInt();
        gamesPlayed = input.readLong();
    }

    /**
     * Writes awards, submitCount and gamesPlayed in the order load reads them.
     */
    public static void save(DataOutputStream output) throws IOException {
        output.write(awards);
        output.writeInt(submitCount);
        output.writeLong(gamesPlayed);
    }

    /**
     * Queues text, when given, as lines wrapped to leave room for the margins and the icon cell,
     * then shows the newest queued message if no box is up. Passing null only re-shows from the
     * queue, which update does after a dismissal. The height covers the lines plus four more, and
     * is at least the icon plus three lines.
     */
    private static void showMessage(String text, int icon) {
        int margin = whiteFont.stringWidth("W") >> 1;
        if (GameController.screenSizeIndex == 0) {
            margin >>= 2;
        }
        messageX = margin;
        messageY = screenHeight >> 1;
        messageWidth = GameScreen.width - (margin << 1);
        if (text != null) {
            messageStack.push(GameController.wrapText(text, whiteFont, messageWidth - (margin << 1) - GameController.cellSize));
            messageStack.push(new Integer(icon));
        }
        if (messageStack.size() != 0) {

            if (!messageShown) {
                messageIcon = ((Integer) messageStack.pop()).intValue();
                messageLines = (String[][]) messageStack.pop();
            }
            messageHeight = Math.max(whiteFont.lineHeight * (messageLines.length + 4), GameController.cellSize + whiteFont.lineHeight * 3);
            messageShown = true;
            redraw = true;
            GameController.playSound(4, 1);
        }
    }

    /**
     * Must run before update or render. It builds fonts, icons and shapes, lays out the board and
     * resets the game, then either restores the saved game or counts a new one toward the
     * games-played awards. state is -1 during setup, which makes createTiles' drawBevelCell calls
     * treat colours as indices, and 2 at the end.
     */
    public static final void start(boolean resumeSaved) {

        state = -1;
        screenHeight = GameScreen.height;
        random = new Random(System.currentTimeMillis());
        blackFont = new StyledFont(0, 8);
        whiteFont = new StyledFont(0xffffff, 8);

        icons = new GameImage[5];

        icons[0] = GameController.images[18];
        icons[1] = GameController.images[19];
        icons[3] = GameController.images[22];
        icons[4] = GameController.images[21];
        icons[2] = GameController.images[20];

        messageStack = new Stack<>();

        columns = 10;
        rowCount = 18;
        // layoutBoard runs before rows and cellColors exist; it needs only columns, rowCount,
        // icons and the fonts.
        layoutBoard();

        // Four extra rows above rowCount give pieces room above the visible board; rows[0] is the
        // floor.
        rows = new int[rowCount + 1 + 4];
        cellColors = new int[rowCount][columns];
        clearRows = new int[rowCount + 1];
        // Types 1 and 2 have two orientations, so rotatePiece toggles them back to these matrices
        // instead of turning further.
        pieceShapes = new int[7][][];
        pieceShapes[0] = new int[][]{{1, 1}, {1, 1}};
        pieceShapes[1] = new int[][]{{0, 1, 0, 0}, {0, 1, 1, 0}, {0, 0, 1, 0}};
        pieceShapes[2] = new int[][]{{0, 0, 1}, {0, 1, 1}, {0, 1, 0}, {0, 0, 0}};
        pieceShapes[3] = new int[][]{{0, 1, 0}, {1, 2, 1}};
        pieceShapes[4] = new int[][]{{1, 1}, {2, 0}, {1, 0}};
        pieceShapes[5] = new int[][]{{1, 1}, {0, 2}, {0, 1}};
        pieceShapes[6] = new int[][]{{0, 1, 0}, {0, 1, 0}, {0, 1, 0}, {0, 1, 0}};
        levelStep = 800;

        resetGame(false);

        if (resumeSaved) {

            loadGame();
            // loadGame restores pieceType and position but not the orientation, so the stored
            // shape is used.
            piece = pieceShapes[pieceType];
        } else {

            gamesPlayed++;
            // The games-played limits are compared with ==, so only exactly the 2nd, 5th or 10th
            // game unlocks a tier.
            unlockAward(6, true, gamesPlayed == awardThresholds[6], gamesPlayed == awardThresholds[7],
                    gamesPlayed == awardThresholds[8]);
        }

        resetHint();

        GameController.playSoundSafe(pickMusicTrack(), -1);
        state = 2;

    }

    /**
     * ORs data into awards byte by byte, so an award unlocked on either side stays unlocked; data
     * needs at least awards.length bytes.
     */
    public static void mergeAwards(byte[] data) {
        if (data != null && !ByteUtil.areEqual(awards, data)) {
            for (int i = 0; i < awards.length; i++) {
                awards[i] |= data[i];
            }

        }
    }

    /**
     * Draws each non-zero cell with the shape's top-left at (x, y). During a hard drop at board
     * size, it also draws one trail image per column, placed with anchor 36 against the top of
     * that column's highest filled cell.
     */
    private static void drawShape(int[][] shape, int color, int x, int y, int size) {
        for (int row = 0; row < shape.length; row++) {
            for (int column = 0; column < shape[row].length; column++) {
                if (shape[row][column] != 0) {
                    drawCell(column * size + x, row * size + y, size, color);
                }
            }
        }

        if (!drawShadow || size != gridSize || shadowImages[0] == null) {
            return;
        }
        GameImage shadow = shadowImages[color];
        int width = shape[0].length;
        for (int column = 0; column < width; column++) {
            for (int row = 0; row < shape.length; row++) {
                if (shape[row][column] != 0) {
                    graphics.drawImage(shadow, column * size + x, row * size + y, 36);
                    break;
                }
            }

        }

    }

    // 2 为下落一步, 0/1 为左右移动
    private static int movePiece(int direction) {
        int landedRow;

        // Returns findLandingRow's result for the tried position, which is -1 when free. A blocked
        // step down locks the piece: it is placed one row above the collision, its cells are ORed
        // into rows and coloured, and then the game ends, a clear starts or the next piece spawns.
        // A blocked sideways step is undone and kept as pendingMove.
        if (direction == 2) {

            pieceY += dropStep;
            landedRow = findLandingRow();
            if (landedRow != -1) {

                boolean dropping = false;
                if (state == 5) {

                    dropping = true;
                }

                state = 2;
                // landedRow is the piece's top row at the blocked position, so this is the top of
                // the row above it. Example: with screenHeight - boardY = 313 and gridSize 20,
                // landedRow 5 gives 313 - 120 = 193.
                pieceY = screenHeight - boardY - (landedRow + 1) * gridSize;
                drawShadow = false;

                int rowY = pieceY - (pieceY - boardY) % gridSize;
                int column = (pieceX - boardX) / gridSize + 1;
                int row = Math.max((screenHeight - boardY - rowY) / gridSize, 1);
                // A piece locked with its top row above rowCount ends the game; its cells above
                // the board are not stored.
                boolean gameOver = row > rowCount;
                for (int shapeRow = 0; shapeRow < piece.length; shapeRow++) {
                    int bit = column;
                    for (int shapeColumn = 0; shapeColumn < piece[shapeRow].length; shapeColumn++) {

                        if (piece[shapeRow][shapeColumn] != 0 && row <= rowCount) {

                            rows[row] |= 1 << bit;
                            try {
                                cellColors[row - 1][bit - 1] = pieceType;
                            } catch (Exception _ex) {
                            }
                        }
                        bit++;
                    }
                    row--;
                }

                if (!gameOver) {

                    clearCount = 0;
                    // Here clearCount only flags that some row is full; startClearAnimation counts
                    // the rows.
                    for (int index = 1; index < rows.length; index++) {

                        if (rows[index] == -1) {

                            clearCount = 1;
                            break;
                        }

                    }

                } else {
                    state = 3;
                    highScore = GameController.findFreeSlot(score);
                    gameOverFrame = 0;
                    redraw = true;
                    animFrame = 1;

                    stepTime = Main.currentTime + 4L;
                    clearGrow = gridSize / 5;
                    gameOverSizes = new int[rows.length][columns];

                    for (int i = 0; i < gameOverSizes.length; i++) {
                        for (int j = 0; j < columns; j++) {

                            gameOverSizes[i][j] = gridSize + (clearGrow << 1);
                        }
                    }

                }
                touching = false;

                // After a hard drop the clear waits for the landing shake; update's state 6 starts
                // it.
                if (clearCount != 0) {

                    if (!dropping) {
                        startClearAnimation();
                    }
                } else {

                    GameController.playSound(8, 1);
                    streakLines = 0;
                    spawnPiece();
                }

            }
            redraw = true;
        } else {
            // Moves one column; a collision undoes the move and records the direction, so update
            // can retry at the next row boundary.
            int offset = (direction == 0 ? -1 : 1) * gridSize;
            pieceX += offset;
            landedRow = findLandingRow();

            if (landedRow != -1) {

                pieceX -= offset;
                pendingMove = direction;
            } else {

                redraw = true;
                pendingMove = -1;
            }
        }

        return landedRow;
    }

    /**
     * A horizontal drag past dragThreshold moves one column and locks the touch to horizontal. A
     * downward drag of more than swipeThreshold, at most once per 100 ms, hard-drops or nudges
     * depending on speed in ms per pixel since touchStartTime. Example: 40 px in 150 ms gives 3,
     * below 5, so the piece drops. A zero pixel difference is caught and leaves 0, which also
     * drops.
     */
    public static void onDragged(int x, int y) {

        if (messageShown) {

            return;

        }

        if (!touching) {

            return;

        }

        if (touchMode != 2 && Math.abs(x - touchX) > dragThreshold) {

            if (x > touchX) {

                movePiece(1);
            } else {

                movePiece(0);
            }
            touchX = x;
            touchMode = 1;
            touchStartTime = touchMoveTime = Main.currentTime;
            touchY = y;
        }
        if (touchMode != 1 && Main.currentTime - touchMoveTime > 100L && y - touchLastY > swipeThreshold) {
            long speed = 0L;
            try {
                speed = (Main.currentTime - touchStartTime) / (y - touchY);
            } catch (Exception _ex) {
            }
            if (speed < 5L) {

                state = 5;
                touching = false;

            } else {

                nudgeDown();
            }

            touchLastY = y;

            touchMoveTime = Main.currentTime;
            touchMode = 2;

        }
    }

    /**
     * Stops play by setting state -1 and recording pauseTime, which resume uses to shift the
     * timers. A finished game is only marked not paused, so saving deletes its record. A running
     * clear animation is completed first, so rows holding the clear marker are not saved.
     */
    public static final void pause(boolean save) {
        if (state == 3) {
            paused = false;

        } else {
            if (state == 4) {
                clearFullRows();
            }

            pauseTime = System.currentTimeMillis();

            paused = true;

            state = -1;

        }
        if (save) {
            saveGame();
        }
    }

    /**
     * Reports whether the save store exists and holds a record; a failure to open counts as no
     * save.
     */
    public static final boolean hasSavedGame() {
        boolean found = false;
        try {
            RecordStore store = RecordStore.open("_cat", false);
            if (store != null && store.getRecordCount() > 0) {

                return true;
            }
            found = false;
        } catch (Exception _ex) {
        }
        return found;
    }

    /**
     * Only a touch that never became a drag counts as a tap. Right of the board, a tap in the
     * icon-sized area up and left of the pause icon's corner sends command 11. On the board, a tap
     * rotates, or at game over sends command 9.
     */
    public static void onReleased(int x, int y) {
        if (messageShown) {
            return;
        }
        if (touchMode != -1) {
            return;
        }
        if (x > boardX + boardWidth) {
            int width = icons[4].getWidth();
            int height = icons[4].getHeight();
            if (x >= (GameScreen.width - boardX) - width &&
                    y >= (screenHeight - 4) - height) {
                GameScreen.commandId = 11;
            }
        } else if (touching) {
            if (state == 3) {
                GameScreen.commandId = 9;
            } else {
                rotatePiece();
            }
        }
    }

    /**
     * Restarts falling, forces a full repaint, and shifts both start times by the paused span so
     * level and play time exclude it. resetTimer keeps update from treating the pause as a
     * two-second gap.
     */
    public static void resume(boolean playMusic) {

        state = 2;

        if (playMusic) {
            GameController.playSoundSafe(pickMusicTrack(), -1);
        }
        redrawPanel = true;
        redraw = true;
        levelStartTime += Main.currentTime - pauseTime;
        gameStartTime += Main.currentTime - pauseTime;
        resetTimer();
    }

    public static boolean hasGameInProgress() {
        return blackFont != null;
    }

    /**
     * Leaves the game. The record store entry is kept only while paused and deleted otherwise;
     * GameController learns whether continuing is possible, screen 0 is shown, and after a high
     * score the score menu opens.
     */
    private static void saveGame() {
        GameController.stopSound();
        writeGame();
        System.gc();
        boolean wasPaused = paused;
        if (paused) {
            writeGame();
        } else {
            try {
                RecordStore.delete("_cat");
            } catch (Exception _ex) {
            }
        }

        GameController.canContinue = wasPaused;

        GameController.popScreen();
        GameController.touchPending = false;
        GameController.pushScreen(0, true);
        if (highScore) {
            GameController.openScoreMenu();
            highScore = false;
        }

        MessageBridge.deactivate();
    }

    /**
     * shakeOffset moves placed cells together with the background.
     */
    private static void drawPlacedCell(int column, int row) {
        drawCell(boardX + (column - 1) * gridSize, shakeOffset + (screenHeight - boardY) - gridSize * row, gridSize,
                cellColors[row - 1][column - 1]);
    }

    /**
     * Starts a fresh game on the existing arrays: walls and floor in rows, speed, level, score and
     * timers are reset and a piece spawns. cellColors is left as is, since only cells whose bit is
     * set are drawn.
     */
    private static void resetGame(boolean setState) {
        if (setState) {
            state = 2;
        }

        pieceType = randomInt(0, pieceShapes.length - 1);
        rows[0] = -1;
        for (int i = 1; i < rows.length; i++) {
            // Example with 10 columns: bits 1 to 10 are the playfield, so an empty row is ~0x7FE,
            // with bit 0 and bits 11 and up set as walls. A row becomes -1 exactly when all ten
            // playfield bits are set, and rows[0] = -1 is the floor.
            rows[i] = ~(((1 << columns) - 1) << 1);
        }

        fallDelay = 500L;
        baseFallDelay = 500L;
        spawnPiece();
        levelStep = 800;
        nextLevelScore = 800;
        scrolling = false;
        resetHint();
        redraw = true;
        redrawPanel = true;
        lines = 0;
        score = 0;
        level = 1;
        highScore = false;
        paused = false;
        backgroundOffset = 0;
        downPressTime = 1L;
        levelStartTime = Main.currentTime;
        gameStartTime = Main.currentTime;
        rotatedPieces = 0;
    }

    /**
     * Sets the final award, entry 33, the first time entries 0 to 32 are all unlocked, and returns
     * its message, or null otherwise.
     */
    private static String checkAwards(boolean notify) {
        String text = null;
        int i = 0;
        boolean allUnlocked;
        for (allUnlocked = true; i < 33; i++) {
            if (awards[i] == 0) {

                allUnlocked = false;
                break;
            }
        }

        if (awards[33] == 0 && allUnlocked) {

            awards[33] = 1;
            text = GameController.replaceFirst(GameController.localize("award_got"), "%s0",
                    GameController.localize("award_33"));
            if (notify) {
                showMessage(text, 33);
            }
        }
        return text;
    }

    /**
     * Makes nextPieceType current, draws a new next type, centres the piece on whole columns and
     * places it just above the board. Example: width 3 in 10 columns starts (10 - 3) / 2 = 3 cells
     * from boardX.
     */
    private static void spawnPiece() {

        stepTime = Main.currentTime + fallDelay;
        moveTime = -1L;
        moveCommand = -1;
        moveInterval = 117;
        pieceType = nextPieceType;
        nextPieceType = randomInt(0, pieceShapes.length - 1);
        piece = pieceShapes[pieceType];
        pieceX = boardX + (((columns - piece[0].length) >> 1) * gridSize);
        pieceY = boardY - (piece.length * gridSize);
        resetTimer();
        drawShadow = false;
        pendingMove = -1;

        // When the down key is still held from the last piece, 0 keeps its release from arming the
        // double press.
        if (GameScreen.commandId == 4) {

            downPressTime = 0L;
        } else {

            downPressTime = 1L;
            GameScreen.commandId = -1;
        }
        redrawPanel = true;
        newPiece = true;
    }

    // 0 为消行得分, 1 为落底得分
    private static void addScore(int kind, int amount) {
        // Kind 0 adds lineScores for amount rows; kind 1 adds 10 whatever amount is.
        switch (kind) {
            case 0:

                score += lineScores[amount - 1];
                break;

            case 1:

                score += 10;

                break;

            default:
                break;
        }

        // Each level passed multiplies levelStep by 150/128 and the fall delay by 115/128, starts
        // the background scroll, and checks the level, time, rotation and height awards. Example:
        // at 800 points level 2 begins, 800 * 150 >> 7 = 937 puts the next level at 1737, and 500
        // ms becomes 449.
        while (score >= nextLevelScore) {
            long seconds = (Main.currentTime - levelStartTime) / 1000L;
            levelStartTime = Main.currentTime;

            level++;
            levelStep = (levelStep * 150) >> 7;
            nextLevelScore += levelStep;
            baseFallDelay = fallDelay = (baseFallDelay * 115L) >> 7;
            scrollTime = Main.currentTime + scrollInterval;
            scrolling = true;
            scrollOffset = 0;
            scrollRemaining = scrollTotal;
            unlockAward(27, true, level == awardThresholds[27],
                    level == awardThresholds[28], level == awardThresholds[29]);

            unlockAward(0, true, seconds <= awardThresholds[0], seconds <= awardThresholds[1],
                    seconds <= awardThresholds[2]);

            unlockAward(21, true, rotatedPieces <= awardThresholds[21], rotatedPieces <= awardThresholds[22],
                    rotatedPieces <= awardThresholds[23]);

            rotatedPieces = 0;

            // height is the falling piece's top row number at the level-up, counted from the
            // bottom.
            int rowY = pieceY - ((pieceY - boardY) % gridSize);

            int height = Math.max((screenHeight - boardY - rowY) / gridSize, 1);

            unlockAward(9, true, height >= awardThresholds[9],
                    height >= awardThresholds[10], height >= awardThresholds[11]);

            // Levels 4 and 7 are where pickMusicTrack switches track.
            if (level == 4 || level == 7) {
                Main.sleep(30L);
                GameController.playSoundSafe(pickMusicTrack(), -1);
            }
        }

        // Score awards are checked after every score change, not only at level-ups.
        unlockAward(3, true, score >= awardThresholds[3],
                score >= awardThresholds[4], score >= awardThresholds[5]);

    }

    /**
     * Returns a value in min to max inclusive from the generator that start seeds.
     */
    private static int randomInt(int min, int max) {
        return (Math.abs(random.nextInt()) % (max - min + 1)) + min;
    }

    /**
     * Clips to the board and draws the background shifted up by the scroll progress and down by
     * shakeOffset.
     */
    private static void drawBoardBackground() {

        graphics.setClip(boardX, boardY, boardWidth + 1, boardHeight);
        int top = boardY - (scrolling ? scrollOffset : 0);
        graphics.drawImage(background,

                boardX, top + shakeOffset,
                20);
    }

    /**
     * Vertical distance of a point from the sweep line y = hintPosition - x * 92681 / 2^17, a
     * slope of about 0.71; it is positive while the point is above the line.
     */
    private static int hintDistance(int x, int y) {
        return -((92681 * x) >> 17) + hintPosition - y;
    }

    /**
     * Draws each set playfield bit, bits 1 to columns of rows 1 upward; wall bits and the floor
     * row are skipped.
     */
    private static void drawPlacedBoard() {

        int columnEnd = columns + 1;
        for (int row = 1; row < rows.length; row++) {
            int bits = rows[row];

            for (int column = 1; column < columnEnd; column++) {

                if (((bits >> column) & 1) == 1) {
                    drawPlacedCell(column, row);
                }
            }
        }
    }

    /**
     * Replaces each full row with the marker 1, which has no playfield bits, records its number in
     * clearRows, and sets each size to gridSize + 2 * clearGrow. clearFullRows later removes the
     * rows marked 1.
     */
    private static void startClearAnimation() {
        redrawBoard = true;
        state = 4;
        redraw = true;
        stepTime = Main.currentTime + 4L;
        animFrame = 1;
        clearGrow = gridSize / 5;
        clearCount = 0;

        for (int i = 1; i < rows.length; i++) {

            if (rows[i] == -1) {
                clearRows[clearCount++] = i;
                rows[i] = 1;
            }
        }

        clearSizes = new int[clearCount];

        for (int j = 0; j < clearSizes.length; j++) {
            clearSizes[j] = gridSize + (clearGrow << 1);
        }

    }

    /**
     * Cells are centred by the inset (gridSize - size) / 2, which is negative while a cell is
     * larger than gridSize. Their colour is blended with white at size * 100 / gridSize percent:
     * below 100 the cell fades toward white, and above 100 the blend overshoots and is clamped.
     */
    private static void drawClearAnimation() {

        for (int i = 0; i < clearCount; i++) {

            int row = clearRows[i];
            int size = clearSizes[i];

            // Stored sizes above gridSize + clearGrow are mirrored, so a cell first grows and then
            // shrinks. Example with gridSize 20 and clearGrow 4: 28 shows 20, 24 shows 24, and 20
            // shows 20.
            if (size >= gridSize + clearGrow) {

                size = (gridSize + clearGrow << 1) - size;
            }
            int inset = (gridSize - size) >> 1;
            int rowY = screenHeight - boardY - gridSize * row;
            int column = columns;

            while (--column >= 0) {

                int color = colors[cellColors[row - 1][column]];

                drawBevelCell(graphics, (boardX + gridSize * column) + inset, rowY + inset, size,

                        blend(color, 0xffffff, (size * 100) / gridSize));
            }
        }

    }

    /**
     * Removes each row marked 1, moving every row above it down one in rows and cellColors and
     * adding an empty row on top; row is decremented to re-check the row moved into this index. It
     * then scores the clear, checks the clear awards, plays a sound by row count and spawns the
     * next piece.
     */
    private static void clearFullRows() {
        state = 2;
        int emptyRow = ~(((1 << columns) - 1) << 1);
        int sameColorRows = 0;

        int cleared = 0;

        for (int row = 1; row < rows.length; row++) {

            if (rows[row] == 1) {

                boolean sameColor = true;

                for (int column = 1; column < cellColors[row - 1].length; column++) {
                    if (cellColors[row - 1][column] != cellColors[row - 1][column - 1]) {

                        sameColor = false;
                        break;
                    }
                }

                // 把上面的所有行往下移
                for (int above = row - 1; above < cellColors.length - 1; above++) {
                    // Colour rows are copied down only where the source row has placed cells; the
                    // others keep old colours, which are not drawn because their bits end up
                    // clear.
                    if (rows[above + 1] != emptyRow) {
                        System.arraycopy(cellColors[above + 1], 0, cellColors[above], 0, cellColors[above].length);
                    }
                }

                System.arraycopy(rows, row + 1, rows, row, rows.length - row - 1);

                rows[rows.length - 1] = emptyRow;

                row--;

                lines++;
                cleared++;
                if (sameColor) {
                    sameColorRows++;
                }
            }
        }

        // previousLines still holds the last clear's count here, so this group needs two clears in
        // a row of at least the limit each, even with pieces between them.
        unlockAward(12, true, (cleared >= awardThresholds[12] && previousLines
                >= awardThresholds[12]),
                (cleared >= awardThresholds[13] && previousLines
                        >= awardThresholds[13]),
                (cleared >= awardThresholds[14] && previousLines
                        >= awardThresholds[14]));

        previousLines = cleared;

        // streakLines is 0 unless the piece landed just before also cleared rows, so this group
        // needs clears from consecutive pieces.
        unlockAward(15, true, (cleared >= awardThresholds[15] && streakLines
                >= awardThresholds[15]),
                (cleared >= awardThresholds[16] && streakLines
                        >= awardThresholds[16]),
                (cleared >= awardThresholds[17] && streakLines
                        >= awardThresholds[17]));

        streakLines = cleared;

        // clearCount still equals the number of rows startClearAnimation marked, and selects the
        // lineScores entry.
        addScore(0, clearCount);
        clearCount = 0;

        unlockAward(18, true, sameColorRows >= awardThresholds[18],
                sameColorRows >= awardThresholds[19], sameColorRows >= awardThresholds[20]);

        unlockAward(24, true, cleared >= awardThresholds[24],
                cleared >= awardThresholds[25], cleared >= awardThresholds[26]);

        // 消除时的声音
        switch (cleared) {
            case 1:
                GameController.playSound(5, 1);
                break;

            case 2:
                GameController.playSound(6, 1);
                break;

            default:
                GameController.playSound(7, 1);
                break;
        }

        spawnPiece();
        redraw = true;

    }

    // 与已落下的块相撞时返回所在行, 否则返回 -1
    private static int findLandingRow() {
        // Tests the piece's cells against rows at the row that pieceY snaps to. When pieceY lies
        // between rows, it also tests one row lower, since the piece then overlaps both. The
        // result is the piece's top row number at the colliding position, and lastColumn records
        // the shape column hit; an exception while indexing also returns -1.
        try {
            int rowY = pieceY - (pieceY - boardY) % gridSize;
            int column = (pieceX - boardX) / gridSize + 1;
            int row = (screenHeight - boardY - rowY) / gridSize;
            for (int shapeRow = 0; shapeRow < piece.length; shapeRow++) {
                int bit = column;
                for (int shapeColumn = 0; shapeColumn < piece[shapeRow].length; shapeColumn++) {

                    if (piece[shapeRow][shapeColumn] != 0 && ((rows[row] >> bit) & 1) == 1) {

                        lastColumn = shapeColumn;
                        return row + shapeRow;
                    }
                    bit++;
                }

                row--;
            }

            if (rowY != pieceY) {

                int nextY = rowY + gridSize;
                int nextColumn = (pieceX - boardX) / gridSize + 1;
                int nextRow = (screenHeight - boardY - nextY) / gridSize;

                for (int shapeRow = 0; shapeRow < piece.length; shapeRow++) {

                    int bit = nextColumn;
                    for (int shapeColumn = 0; shapeColumn < piece[shapeRow].length; shapeColumn++) {
                        if (piece[shapeRow][shapeColumn] != 0 && ((rows[nextRow] >> bit) & 1) == 1) {

                            lastColumn = shapeColumn;
                            return shapeRow + nextRow;
                        }
                        bit++;
                    }

                    nextRow--;
                }

            }

        } catch (Exception ex) {
        }
        return -1;
    }

    /**
     * Restarts fall timing from the current pieceY, so time before this call does not move the
     * piece.
     */
    private static void resetTimer() {
        lastTick = System.currentTimeMillis();

        fallPosition = pieceY << decimalBits;
    }

    /**
     * Turns the piece a quarter turn clockwise (new[c][r] = old[height - 1 - r][c]) and shifts it
     * so the cell marked 2 keeps its place; types 1 and 2 toggle back to their stored matrix
     * instead. If the result collides, it is pushed one column at a time, up to its width, right
     * when the hit was in shape column 0 and left otherwise, and everything is restored if that
     * fails.
     */
    private static void rotatePiece() {
        GameController.playSound(3, 1);
        int[][] oldPiece = piece;
        int width = piece[0].length;
        int height = piece.length;
        int oldX = pieceX;
        int oldY = pieceY;

        if ((pieceType == 1 || pieceType == 2)
                && piece.length != pieceShapes[pieceType].length) {

            piece = pieceShapes[pieceType];
        } else {

            // A piece counts toward rotatedPieces on its first rotation only; type 0 never counts.
            if (newPiece && pieceType != 0) {

                rotatedPieces++;
                newPiece = false;
            }
            piece = new int[width][height];
            int pivotColumn = -1;
            int pivotRow = -1;
            for (int column = 0; column < width; column++) {
                for (int row = 0; row < height; row++) {
                    int cell = oldPiece[(height - row) - 1][column];

                    // 2 标记旋转中心
                    if (cell == 2) {
                        pivotColumn = column;
                        pivotRow = row;
                    }

                    piece[column][row] = cell;
                }

            }

            // Example for type 3 ({0,1,0},{1,2,1}): the 2 moves from row 1, column 1 to row 1,
            // column 0 (pivotColumn 1, pivotRow 0). pieceX therefore moves one cell right, and
            // pieceY by (2 - 0 - 1) - 1 = 0.
            if (pivotRow != -1) {

                pieceX += (pivotColumn - pivotRow) * gridSize;
                pieceY += (((height - pivotRow) - 1) - pivotColumn) * gridSize;
            }
        }

        int landedRow = findLandingRow();

        if (landedRow != -1) {

            // Shifts right when the collision was in shape column 0, otherwise left.
            int direction = (1 - lastColumn > 0) ? 1 : -1;
            int tries = piece[0].length;

            while (landedRow != -1 && tries != 0) {

                pieceX += gridSize * direction;
                landedRow = findLandingRow();
                tries--;
            }

            if (landedRow != -1) {

                piece = oldPiece;
                pieceX = oldX;
                pieceY = oldY;
            }

        }

        redraw = true;
    }

    /**
     * Moves the piece a quarter cell down (gridSize << 14 in 16.16) through fallPosition, so
     * update's fall code applies it and checks landing; a pending sideways retry is dropped.
     */
    private static void nudgeDown() {

        fallPosition += gridSize << 14;
        pendingMove = -1;
    }

    /**
     * Reads the record in the order writeGame writes it. The piece position is restored in whole
     * cells, and both start times move forward by the time between saving and now, so time away is
     * not counted.
     */
    private static void loadGame() {
        try {
            RecordStore store = RecordStore.open("_cat", false);
            if (store.getRecordCount() > 0) {
                DataInputStream input = new DataInputStream(
                        new ByteArrayInputStream(store.readFirstRecord(1)));

                pieceX = boardX + input.readShort() * gridSize;
                fallPosition = (pieceY = boardY + input.readShort() * gridSize) << decimalBits;
                level = input.readShort();
                score = input.readInt();
                lines = input.readShort();
                levelStep = input.readInt();
                nextLevelScore = input.readInt();
                baseFallDelay = input.readLong();
                pieceType = input.readByte();
                nextPieceType = input.readByte();
                for (int i = 0; i < rows.length; i++) {
                    rows[i] = input.readInt();
                }

                for (int row = 0; row < rowCount; row++) {
                    for (int column = 0; column < columns; column++) {
                        cellColors[row][column] = input.readByte();
                    }
                }

                levelStartTime = input.readLong();
                gameStartTime = input.readLong();
                long savedAt = input.readLong();
                levelStartTime += Main.currentTime - savedAt;
                gameStartTime = (Main.currentTime - savedAt) +
                        gameStartTime;
                rotatedPieces = input.readInt();
                newPiece = input.readBoolean();
                previousLines = input.readInt();
                streakLines = input.readInt();
                input.close();
                System.gc();
            }
        } catch (Exception exception) {
        }
    }

    // 保存当前游戏信息
    private static void writeGame() {
        // Stores the piece position as whole cells, the score and speed values, both piece types,
        // every rows mask including the floor and spawn rows, the colour grid and the timestamps.
        // It replaces the first record when one exists. The saved time is pauseTime when paused,
        // so loadGame's shift also covers the time between pausing and saving.
        try {
            RecordStore store = RecordStore.open("_cat", true);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(buffer);

            output.writeShort((pieceX - boardX) / gridSize);
            output.writeShort((pieceY - boardY) / gridSize);
            output.writeShort(level);
            output.writeInt(score);
            output.writeShort(lines);
            output.writeInt(levelStep);
            output.writeInt(nextLevelScore);
            output.writeLong(baseFallDelay);
            output.writeByte(pieceType);
            output.writeByte(nextPieceType);
            for (int i = 0; i < rows.length; i++) {
                output.writeInt(rows[i]);
            }

            for (int row = 0; row < rowCount; row++) {
                for (int column = 0; column < columns; column++) {
                    output.writeByte(cellColors[row][column]);
                }
            }

            output.writeLong(levelStartTime);
            output.writeLong(gameStartTime);
            output.writeLong(paused ? pauseTime : Main.currentTime);
            output.writeInt(rotatedPieces);
            output.writeBoolean(newPiece);
            output.writeInt(previousLines);
            output.writeInt(streakLines);
            byte[] data = buffer.toByteArray();
            if (store.getRecordCount() != 0) {
                store.replaceFirstRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            output.close();
        } catch (Exception exception) {
        }
    }

    /**
     * For each colour, builds a gridSize + 1 square tile and a trail image of the same width and
     * twice the height, whose alpha rises row by row as 128 - (width - k) * 128 / width. Example
     * with width 21: row 0 has alpha 0, row 21 has 128 and the last row has 249.
     */
    private static void createTiles() {
        tiles = new GameImage[colors.length];
        shadowImages = new GameImage[colors.length];
        for (int i = 0; i < colors.length; i++) {
            tiles[i] = GameImage.create(gridSize + 1, gridSize + 1);
            drawBevelCell(tiles[i].getGraphics(), 0, 0, gridSize, i);

            int width = gridSize + 1;
            int color = colors[i];
            int height = width << 1;
            int[] pixel = new int[width * height];
            for (int k = 0; k < height; k++) {
                int shade = 128 - (((width - k) << 7) / width);
                int argb = (shade << 24) | color;
                for (int j = 0; j < width; j++) {
                    pixel[width * k + j] = argb;
                }

            }

            shadowImages[i] = GameScreen.createFromPixels(pixel, width, height);
        }

    }

    /**
     * Creates the background image only when none exists, sized to the board plus scrollStep for
     * scrolling, and paints it.
     */
    private static void createFrameBuffer() {
        System.gc();
        if (background == null) {
            background = GameImage.create(
                    boardWidth + 1, boardHeight + scrollStep);

            drawBackground();
        }

        System.gc();
    }

    /**
     * Derives every size from the screen. The panel fits the widest digit as dd:dd or the icon,
     * and gridSize is the largest cell that fits the grid after 4 px margins. Example: width 240,
     * height 320 and panel 40 give 187 and 312 available, so gridSize is min(18, 17) = 17,
     * boardWidth 170, boardX 8 and boardY 7.
     */
    private static void layoutBoard() {
        String widest = null;
        int maxWidth = 0;
        for (int i = 0; i < 10; i++) {
            String digit = "" + i;
            int width = digitFont.stringWidth(digit);
            if (maxWidth < width) {
                widest = digit;
                maxWidth = width;
            }
        }

        panelWidth = Math.max(digitFont.stringWidth(widest + widest + ":" + widest + widest),
                icons[0].getWidth()) +
                4;

        int availableWidth = GameScreen.width - 8 - panelWidth - 5;
        int availableHeight = screenHeight - 8;

        gridSize = Math.min(availableWidth / columns, availableHeight / rowCount);

        boardWidth = columns * gridSize;
        boardY = (availableHeight - rowCount * gridSize >> 1) + 4;
        boardX = Math.max(availableWidth - boardWidth >> 1, 4);
        boardHeight = screenHeight - (boardY << 1);

        backgroundBand = screenHeight;
        createTiles();
        dropStep = 0;
        scrollStep = gridSize << 1;
        scrollTotal = scrollStep << 3;
        scrollInterval = 5;
        createFrameBuffer();
        // screenSizeIndex 3 uses half a cell as the drag step; the swipe threshold matches it.
        dragThreshold = GameController.screenSizeIndex == 3 ? (gridSize >> 1) : gridSize;
        hintWidth = gridSize << 1;
        hintSpeed = gridSize;
        dropSteps = 2;
        swipeThreshold = dragThreshold;
        shrinkStep = Math.max(1, gridSize >> 3);
        shakeOffset = 0;
        scrollOffset = 0;
    }

    // 渐变背景加网格线
    private static void drawBackground() {
        // Paints stacked backgroundBand-high gradients through backgroundColors, with the starting
        // band and colour chosen from backgroundOffset; y is first moved above the image top, and
        // bands ending above it are skipped. Grid lines follow every gridSize pixels: columns - 1
        // vertical lines and one horizontal line per whole cell of height, in the mixed first and
        // last colours at 80 percent brightness.
        int band = backgroundOffset / backgroundBand;
        int y = backgroundOffset - backgroundBand * band;
        int colorIndex = band % backgroundColors.length;
        colorIndex = backgroundColors.length - 1 - colorIndex;
        AbstractGraphics g = background.getGraphics();
        int width = background.getWidth();
        int height = background.getHeight();
        g.setClip(0, 0, width, height);
        int firstColor = backgroundColors[colorIndex];
        while (backgroundBand + y > 0) {
            y -= backgroundBand;
            if (--colorIndex < 0) {
                colorIndex = backgroundColors.length - 1;
            }
        }

        int nextIndex = 0;
        while (y < height) {
            nextIndex = (colorIndex + 1) % backgroundColors.length;
            if (backgroundBand + y > 0) {
                drawGradient(g,
                        0, y, width, backgroundBand, backgroundColors[colorIndex],
                        backgroundColors[nextIndex]);
            }
            y += backgroundBand;
            colorIndex = nextIndex;
        }

        g.setColor(blend(blend(firstColor,
                backgroundColors[nextIndex], 50), 0, 80));
        int lineX = gridSize;
        for (int i = columns - 1; --i >= 0; ) {
            g.drawLine(lineX, 0, lineX, height);
            lineX += gridSize;
        }

        int lineY = gridSize;
        for (int i = height / gridSize; --i >= 0; ) {
            g.drawLine(0, lineY, width, lineY);
            lineY += gridSize;
        }

    }

    /**
     * Moves the sweep by hintSpeed per call while visible. Once the line has passed the board's
     * far corner plus hintWidth, it hides and waits hintInterval ms before starting again from 0.
     */
    private static void updateHint() {
        if (hintVisible) {
            hintPosition += hintSpeed;

            if (hintDistance(boardWidth + hintWidth,
                    boardHeight + hintWidth) > 0) {
                hintTime = Main.currentTime +

                        hintInterval;

                hintVisible = false;
                hintPosition = 0;
            }
        } else if (Main.currentTime > hintTime) {
            hintVisible = true;
        }
    }

    /**
     * Makes the sweep start at once from position 0.
     */
    private static void resetHint() {
        hintPosition = 0;
        hintTime = Main.currentTime - 1L;
        hintVisible = true;
    }

    /**
     * Draws each placed cell at its gameOverSizes value, with the same grow-then-shrink mirror and
     * white blend as drawClearAnimation; cells of size 2 or less are no longer drawn.
     */
    private static void drawGameOver() {
        int count = Math.min(gameOverSizes.length, rowCount + 1);
        for (int row = 1; row < count; row++) {
            int rowY = screenHeight - boardY - gridSize * row;
            int bits = rows[row];
            int column = columns + 1;
            while (--column > 0) {
                int size = gameOverSizes[row][column - 1];
                if (size > 2 && ((bits >> column) & 1) == 1) {

                    if (size >= gridSize + clearGrow) {
                        size = (gridSize + clearGrow << 1) - size;
                    }
                    int inset = (gridSize - size) >> 1;
                    int color = colors[cellColors[row - 1][column - 1]];

                    drawBevelCell(graphics,
                            (boardX + (column - 1) * gridSize + inset), inset + rowY, size,

                            blend(color, 0xffffff, (size * 100) / gridSize));
                }
            }
        }

    }

    /**
     * Track 0 below level 4, 1 for levels 4 to 6 and 2 from level 7, falling back to 0 when the
     * chosen track is not loaded.
     */
    private static int pickMusicTrack() {
        int track = level >= 4 ? level < 7 ? 1 : 2 : 0;
        return !GameController.soundPlayer.isLoaded(track) ? 0 : track;
    }
}
