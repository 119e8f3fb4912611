package com.jalrorel.game.absolute_tris_;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

public final class GameController implements CommandListener {
    private static int headerHeight;
    private static int rowSpacing;
    private static int iconSize;
    private static int itemWidth;
    private static String[][][] menuTexts;
    private static int[] menuIcons;
    private static int menuItemCount;
    private static int menuTextWidth;
    private static int[][] savedStates;
    private static String[][][][] savedMenuTexts;
    private static int[][] savedMenuIcons;
    private static int[] savedMenuCounts;
    private static String[] savedLeftLabels;
    private static String[] savedRightLabels;
    private static boolean scoresLoaded;
    private static String leftSoftLabel;
    private static String rightSoftLabel;
    private static boolean smsSupported;
    private static int[] scoreResult;
    private static int[] itemOffsets;
    private static boolean logoShown;
    private static String friendAddress;
    private static LabeledField inputBox;
    private static int returnScreen;
    private static String langOverride;
    private static String langSaved;
    private static boolean langAuto;
    private static String playerName;
    private static int[] highScores;
    private static String[] highScoreNames;
    private static int insertIndex;
    private static int starMinX;
    private static int starMinY;
    private static int starRangeX;
    private static int starRangeY;
    private static long[] starTimes;
    private static int[] starStates;
    private static int[][] starPositions;
    private static boolean starsActive;
    private static int boardCols;
    private static int boardRows;
    private static int lastBoardRow;
    private static int boardX;
    private static int selectedCol;
    private static boolean ready;
    private static int selectedRow;
    private static int previewRow;
    private static int maxTextWidth;
    // [0] soft keys, [1] scroll bar track and thumb, [2] menu items or award cells
    private static int[][][][] hitRects;
    private static int pendingState;
    private static Hashtable properties;
    private static int listTop;
    private static int listBottom;
    private static int selectedItemY;
    private static int selectedItemHeight;
    private static int scrollMode;
    static GameImage[] images;
    private static int screenSizeClass;
    private static int normalImageSet;
    private static int smallImageSet;
    private static int maxColumns;
    private static int textX;
    private static int textY;
    private static int textWidth;
    private static int textHeight;
    private static int textFirstLine;
    private static int textVisibleLines;
    private static String[][] textLines;
    private static long lastTextScroll;
    private static StyledFont textFont;
    static boolean canContinue;
    public static int portId;
    public static int prodId;
    public static String appVersion;
    public static MusicManager soundPlayer;
    static boolean touchPending;
    static int screenSizeIndex;
    static int cellSize;
    private static GameController instance;
    private static int smsMode;
    private static GameImage logoImage;
    private static Random random;
    private static StyledFont menuFont;
    private static StyledFont selectedFont;
    private static StyledFont nameFont;
    private static StyledFont scoreFont;
    private static StyledFont awardFont;
    private static int bottomBarHeight;
    private static int layoutMode = 0;
    public static int screenId = -100;
    static int stackDepth = -1;
    private static int maxSlots = 10;
    private static String[] awardKeys = {"awards", "scores"};
    private static String[] friendKeys = {"bl_friend", "sms_friends"};
    private static String[] helpKeys = {"control", "about"};
    public static int gameId = 27;
    public static String language = "ru";
    private static String scoresUrl = "http://scores.example/get_scores";
    private static String scoresTable = "blocks";
    private static int scoreSlot = -1;
    private static boolean landscape = false;
    private static boolean wrongOrientation = false;
    private static boolean languageSelectable = false;
    public static boolean useHttpGet = false;
    public static boolean needsRepaint = true;
    private static int selectionOffset = 0;
    private static int contentHeight = 0;
    private static int smoothScroll = 0;
    private static boolean pointerHeld = false;
    private static boolean pendingRefresh = false;
    private static int scrollPixels = 0;
    private static int loadingTicks = 0;
    private static int actionType = 0;
    private static boolean keepScreen = false;
    private static boolean inputPending = false;
    private static boolean inputSubmitted = false;
    private static int starCount = 20;
    private static String[] fontSizeNames = {"small", "med", "big", "large"};
    private static char[] base64Chars = new char[64];
    private static char[] hexDigits;
    private static int lastScoreAction;
    private static int queuedAction;
    private static boolean scoreWaiting;
    private static GameImage overlayImage;

    static {
        int letter = 65;
        int index = 0;
        while (letter <= 90) {
            base64Chars[index] = (char) letter;
            letter++;
            index++;
        }
        int lower = 97;
        while (lower <= 122) {
            base64Chars[index] = (char) lower;
            lower++;
            index++;
        }
        int digit = 48;
        while (digit <= 57) {
            base64Chars[index] = (char) digit;
            digit++;
            index++;
        }
        base64Chars[index] = '+';
        base64Chars[index + 1] = '/';
        hexDigits = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
        lastScoreAction = 0;
        queuedAction = 0;
        scoreWaiting = false;
        overlayImage = null;
    }

    public GameController() {
        instance = this;
    }

    private static int clampScroll(int current, int itemY, int top, int height, int anchor) {
        int result;
        // When everything fits, the list never scrolls and the offset stays at 0.
        if (contentHeight <= height) {
            result = 0;
        } else {
            int row = selectedRow;
            int rowHeight = itemHeight(row);
            if (anchor == 2) {
                itemY -= rowHeight >> 1;
            } else if (anchor == 32) {
                itemY -= rowHeight;
            }
            // This walks upward from the selected row, subtracting row heights, until the running
            // Y reaches the top of the area or row 0 is passed. It finds the first row that starts
            // inside the viewport.
            for (; itemY > rowSpacing + top && row >= 0; row--, itemY -= itemHeight(row) + rowSpacing) {}
            int offset = 0;
            for (int i = 0; i < row; i++) {
                offset += itemHeight(i) + rowSpacing;
            }
            // shift is how far the content top lies above the viewport top. The result keeps the
            // scroll between -shift and the point where the content bottom meets the viewport
            // bottom.
            int shift = top - itemY + offset;
            // Example: contentHeight 300, height 100, shift 20. current 250 is clamped to 300-120
            // = 180, and current -50 is raised to -20.
            result = Math.min(Math.max(current, -shift), contentHeight - (shift + height));
        }
        return result;
    }

    private static int drawMenuItem(int index, int x, int y, StyledFont font, int anchor) {
        int itemY = y + scrollPixels;
        int highlighted = previewRow != -1 ? previewRow : selectedRow;
        int barWidth = GameScreen.width - 10;
        String[][] lines = menuTexts[index];
        int lineHeight = menuFont.lineHeight;
        int height = itemHeight(index);
        int rectWidth = barWidth + 5;
        if (anchor == 2) {
            itemY -= height >> 1;
        } else if (anchor == 32) {
            itemY -= height;
        }
        // Text is centred vertically in the row, with the total line height subtracted from the
        // row height.
        int lineY = (height - lines.length * font.lineHeight >> 1) + itemY;
        int iconX = (itemWidth >> 1) + 5;
        StyledFont itemFont;
        if (layoutMode == 0) {
            if (index == highlighted) {
                selectedItemY = itemY;
                int half = height >> 1;
                drawGradient(x, itemY, barWidth, half, 16749716, 15925765);
                drawGradient(x, itemY + half, barWidth, (half & 1) != 0 ? half + 1 : half, 15925765, 12586265);
                GameScreen.graphics.setColor(9241614);
                GameScreen.graphics.drawRect(x, itemY, barWidth - 1, height);
                drawIcon(iconX + x, (height >> 1) + itemY, menuIcons[index]);
            } else {
                drawGradient(x, itemY, barWidth, height, 10863615, 16579839);
                drawIcon(iconX + x, (height >> 1) + itemY, menuIcons[index]);
                GameScreen.graphics.setColor(6918622);
                GameScreen.graphics.drawRect(x, itemY, barWidth - 1, height);
            }
            GameScreen.graphics.setColor(16777215);
            GameScreen.graphics.drawRect(x + 1, itemY + 1, barWidth - 3, height - 2);
            int indent;
            if (screenId != 17 && screenId != 21) {
                indent = itemWidth;
            } else {
                indent = 0;
            }
            indent += 10;
            x += indent;
            itemFont = font;
        } else if (layoutMode == 2) {
            itemFont = selectedFont;
            GameScreen.graphics.setColor((index & 1) != 0 ? 3032181 : 4413577);
            GameScreen.graphics.fillRect(x, itemY, barWidth - 1, height);
            x += 5;
            itemFont.drawString(highScores[index] + "", GameScreen.width - x, lineY, 24);
        } else {
            itemFont = menuFont;
        }
        // The touch rectangle spans the icon column plus the bar width.
        setRect(2, index, x, itemY, itemWidth + rectWidth + 2, height);
        for (int i = 0; i < lines.length; i++) {
            itemFont.drawText(lines[i], x, lineY, 20);
            lineY += lineHeight;
        }
        return height;
    }

    private static int getInt(Hashtable table, String key, int defaultValue) {
        String value = (String) table.get(key);
        // A missing key gives the default, and a non-numeric value throws NumberFormatException.
        return value != null ? Integer.parseInt(value) : defaultValue;
    }

    private static int stepSelection(boolean down) {
        int row = selectedRow;
        int itemTop = selectedItemY + scrollPixels;
        if (down) {
            // Moving down first scrolls an over-tall selected row in 20-pixel steps, and changes
            // the row only once its bottom is visible.
            int overflow = itemTop + selectedItemHeight - listBottom;
            if (overflow > 0) {
                scrollPixels -= Math.min(20, overflow);
            } else {
                row++;
            }
        } else {
            int overflow = itemTop - listTop;
            // Moving up from row 0 while it is fully visible leaves the row unchanged, so the
            // caller's wrap to the last row does not fire.
            if (selectedRow != 0 || itemTop <= listTop) {
                if (overflow < 0) {
                    scrollPixels += Math.min(20, -overflow);
                } else {
                    row--;
                }
            }
        }
        return row;
    }

    static String localize(String key) {
        // The language suffix picks "key_code" entries. A missing entry returns the key itself, so
        // untranslated keys show as their names.
        String fullKey = langOverride != null ? key + "_" + langOverride : key;
        String value = (String) properties.get(fullKey);
        return value == null ? key : value;
    }

    static String replaceFirst(String text, String pattern, String replacement) {
        int indexOf = text.indexOf(pattern);
        // Only the first occurrence is replaced. A missing pattern returns the text unchanged.
        return indexOf != -1 ? text.substring(0, indexOf) + replacement + text.substring(indexOf + pattern.length()) : text;
    }

    public static final void initGame() {
        ready = false;
        // Screen -3 is the splash state that paint uses to measure the display. The size fields it
        // sets must exist before the image directories below are built.
        screenId = -3;
        screenSizeClass = -1;
        String[] splashes = {"/res/logo"};
        for (int i = 0; i < splashes.length; i++) {
            // Each splash is shown for 1.5 seconds and then released, so its memory is freed
            // before the bulk image loading starts.
            if ((logoImage = loadImage(splashes[i])) != null) {
                Main.display.refresh();
                Main.sleep(1500L);
                logoImage = null;
                System.gc();
            }
        }
        screenId = -2;
        needsRepaint = true;
        loadingTicks = 0;
        // Each advanceLoading call moves the loading bar one sixth of the way and forces a
        // repaint.
        advanceLoading();
        // One saved-state slot per stack level. pushScreen indexes these by stackDepth, so nesting
        // deeper than maxSlots screens would overrun them.
        savedStates = new int[maxSlots][5];
        savedMenuTexts = new String[maxSlots][][][];
        savedMenuIcons = new int[maxSlots][];
        savedMenuCounts = new int[maxSlots];
        savedLeftLabels = new String[maxSlots];
        savedRightLabels = new String[maxSlots];
        advanceLoading();
        smsSupported = false;
        random = new Random();
        String normalDir = "/res/" + fontSizeNames[normalImageSet] + "/";
        String pauseDir = "/res/" + fontSizeNames[smallImageSet] + "/";
        images = new GameImage[33];
        images[1] = loadImage("/res/beg");
        images[0] = loadImage("/res/cont");
        images[8] = loadImage("/res/exit");
        images[2] = loadImage("/res/friend");
        images[3] = loadImage("/res/wap");
        images[5] = loadImage("/res/options");
        images[6] = loadImage("/res/lng");
        images[11] = loadImage("/res/blth");
        images[12] = loadImage("/res/sms");
        images[13] = loadImage("/res/blthdevice");
        images[14] = loadImage("/res/refresh");
        images[4] = loadImage("/res/cup");
        images[10] = loadImage("/res/table");
        images[9] = loadImage("/res/awards");
        images[7] = loadImage("/res/help");
        images[31] = loadImage("/res/control");
        images[32] = loadImage("/res/about");
        images[18] = loadImage(normalDir + "level");
        images[19] = loadImage(normalDir + "score");
        images[20] = loadImage(normalDir + "lines");
        images[21] = loadImage(pauseDir + "pause");
        images[22] = loadImage(normalDir + "time");
        images[27] = loadImage(normalDir + "topLogoLeft");
        images[28] = loadImage(normalDir + "topLogoRight");
        images[17] = loadImage("/res/changename");
        images[15] = loadImage("/res/sendscores");
        images[16] = images[2];
        images[23] = loadImage("/res/star1");
        images[24] = loadImage("/res/star2");
        images[25] = loadImage("/res/star3");
        images[26] = loadImage("/res/star4");
        images[29] = loadImage("/res/" + fontSizeNames[screenSizeIndex] + "/awards");
        if (!landscape) {
            images[30] = loadImage("/res/" + fontSizeNames[screenSizeIndex] + "/splash");
        }
        pendingState = 0;
        itemOffsets = new int[5];
        advanceLoading();
        iconSize = 0;
        // Icons 0 to 17 must all load, because getWidth on a missing one would throw here.
        // iconSize becomes the largest side among them and sets the icon column width.
        for (int i = 0; i <= 17; i++) {
            GameImage icon = images[i];
            iconSize = Math.max(iconSize, Math.max(icon.getWidth(), icon.getHeight()));
        }
        selectedRow = 0;
        previewRow = -1;
        stackDepth = -1;
        hitRects = new int[3][][][];
        // The soft-key layer has two entries (left, right) and the scroll-bar layer two (track,
        // thumb). The item layer is sized per screen in pushScreen.
        hitRects[0] = new int[2][1][4];
        hitRects[1] = new int[2][1][4];
        menuFont = new StyledFont(2897799, 0);
        awardFont = new StyledFont(2897799, 8);
        selectedFont = new StyledFont(16777215, 0);
        nameFont = new StyledFont(15198183, 0);
        scoreFont = new StyledFont(16777215, 16);
        (Progress.digitFont = new BitmapFont()).load("/res/font/" + fontSizeNames[screenSizeClass] + "/font_");
        itemOffsets[2] = menuFont.lineHeight;
        Progress.awards = new byte[34];
        for (int i = 0; i < Progress.awards.length; i++) {
            Progress.awards[i] = 0;
        }
        bottomBarHeight = menuFont.lineHeight + 4;
        // Image 27 is needed from here on. Header height and updateHeaderHeight both read its
        // height without a null check.
        headerHeight = images[27].getHeight();
        rowSpacing = 5;
        advanceLoading();
        // Properties must load before any localize or getInt call, because both read the table
        // directly.
        loadProperties("/res/res.dat");
        gameId = getInt(properties, "game_id", 27);
        language = localize("lang");
        scoresUrl = localize("scores_get_url");
        scoresTable = localize("scores_tbl_name");
        useHttpGet = getInt(properties, "use_http_get", 0) == 1;
        portId = getInt(properties, "port_id", 0);
        prodId = getInt(properties, "prod_id", 0);
        if ((appVersion = Main.appProperty("MIDlet-Version")) == null) {
            appVersion = "1.0.0";
        }
        Validator.loadConfig();
        highScores = new int[10];
        highScoreNames = new String[10];
        if (!smsSupported) {
            getInt(properties, "smtype", 0);
        }
        soundPlayer = new MusicManager(new String[]{"/res/snd0", "/res/snd1", "/res/snd2", "/res/rotate", "/res/award",
                "/res/cut1line", "/res/cut2line", "/res/cut3line", "/res/drop", "/res/fall", "/res/main"});
        advanceLoading();
        // Saved scores load before language detection, because detectLanguage relies on langSaved
        // from storage.
        loadScores();
        if (getProperty("LANGUAGES") != null) {
            detectLanguage();
        }
        advanceLoading();
        canContinue = Progress.hasSavedGame();
        putAppProperty("fcatnum", "X-Midlet-Step", "1");
        putAppProperty("channel", "X-Midlet-Channel", "");
        advanceLoading();
        // With no saved choice and a LANGUAGES list that did not match the locale, the user is
        // sent to the language picker first.
        if (langAuto) {
            screenId = 17;
            pushScreen(0, true);
        } else {
            openMainMenu();
        }
        GameScreen.commandId = -1;
        needsRepaint = true;
        // The active language code is replaced by the chosen override after the menus are built.
        if (langOverride != null) {
            language = langOverride;
        }
    }

    static void openDialog(int type) {
        actionType = type;
        screenId = 1;
        pushScreen(0, true);
        selectedRow = 0;
    }

    static void setDisplayState(int width, int height) {
        if (screenId >= -2) {
            // A mismatch means the device orientation differs from the one captured at startup.
            // While it lasts, paint shows only the overlay and update pauses play.
            boolean mismatch = landscape != width > height;
            wrongOrientation = mismatch;
            if (!mismatch) {
                overlayImage = null;
            }
            // The repaint is delayed to the next update, which sleeps briefly first.
            pendingRefresh = true;
            Progress.setScreen(height);
        }
    }

    private static void drawAwardIcon(int icon, int x, int y) {
        GameScreen.graphics.drawRegion(images[29], Layout.iconCells[icon][1] * cellSize, Layout.iconCells[icon][0] * cellSize,
                cellSize, cellSize, 0, x, y, 20);
    }

    private static void spawnStars(int x, int y, int width, int height) {
        // One star for every 2048 square pixels of the box. A 200x80 box gives 16000>>11 = 7
        // stars.
        starCount = width * height >> 11;
        starsActive = true;
        starMinX = 5;
        starMinY = y;
        starRangeX = width - images[23].getWidth();
        starRangeY = height - images[23].getHeight();
        // The arrays are sized only on the first call, so later boxes reuse the first count even
        // if their area differs.
        if (starStates == null) {
            starStates = new int[starCount];
            starTimes = new long[starCount];
            starPositions = new int[starCount][2];
        }
        for (int i = 0; i < starStates.length; i++) {
            resetStar(i);
            // Random extra lifetimes of up to a second spread the stars so they do not all blink
            // in step.
            starTimes[i] += randomInRange(0, 1000);
        }
    }

    private static void drawGradient(int x, int y, int width, int height, int startColor, int endColor) {
        // The per-line step is a 16.16 fixed-point fraction of 1/height. For height 64 the step is
        // 1024, and a channel that rises by 64 gains 64*1024*i >> 16 = i per line.
        int step = 65536 / height;
        int startR = 0xff0000 & startColor;
        int startG = 0xff00 & startColor;
        int startB = startColor & 0xff;
        // Red is stored as its whole masked value, so its delta is shifted down to 0..255 before
        // scaling. Its product is then added to the unshifted startR, and the 0xff0000 mask keeps
        // only the red byte.
        int stepR = ((0xff0000 & endColor) - startR >> 16) * step;
        int stepG = ((0xff00 & endColor) - startG >> 8) * step;
        int stepB = ((endColor & 0xff) - startB) * step;
        int lineY = y;
        for (int i = 0; i < height; i++) {
            // Green and blue products carry 16 fractional bits. Green is shifted by 8 to land in
            // the 0xff00 field, and blue by 16.
            GameScreen.graphics.setColor(stepR * i + startR & 0xff0000 | (stepG * i >> 8) + startG & 0xff00 | (stepB * i >> 16) + startB & 0xff);
            GameScreen.graphics.fillRect(x, lineY, width, 1);
            lineY++;
        }
        // After the loop lineY equals y+height, so this fill has zero height.
        GameScreen.graphics.fillRect(x, lineY, width, y + height - lineY);
    }

    // always stores into the item layer, whatever group is passed
    private static void setItemRect(int group, int row, int col, int x, int y, int w, int h) {
        hitRects[2][row][col][0] = x;
        hitRects[2][row][col][1] = y;
        hitRects[2][row][col][2] = x + w;
        hitRects[2][row][col][3] = y + h;
    }

    public static void drawBoardCell(int top, int bottom, int index, int row, int col, int x, int y, int width, int height, boolean selected) {
        // Each award has three tiers. index%3 picks the frame image and index/3 picks the symbol,
        // so awards 6, 7 and 8 share symbol 2.
        int frame = index % 3;
        // Cells wholly above or below the visible area, and indexes past the award count, are
        // neither drawn nor made touchable.
        if (y <= bottom && y + height >= top && index < Progress.awards.length) {
            // Locked awards show a single placeholder icon with no tier frame.
            if (Progress.awards[index] == 0) {
                drawAwardIcon(12, x, y);
            } else {
                drawAwardIcon(frame + 13, x, y);
                drawAwardIcon(index / 3, x, y);
            }
            if (selected) {
                GameScreen.graphics.setColor(16711680);
                GameScreen.graphics.drawRect(x, y, width - 1, height - 1);
                GameScreen.graphics.drawRect(x + 1, y + 1, width - 3, height - 3);
                GameScreen.graphics.drawRect(x + 2, y + 2, width - 5, height - 5);
            }
            // The hit rectangle is recorded only for cells actually drawn. Paint clears all cells
            // to -1 first, so off-screen cells never take a touch.
            setItemRect(2, row, col, x, y, width, height);
        }
    }

    /**
     * returnTo -1 opens the box without pushing a screen and marks input as pending for a waiting
     * caller.
     */
    private void openTextScreen(int screen, int returnTo, String text, int constraints, int maxSize) {
        if (returnTo == -1) {
            keepScreen = true;
            inputPending = true;
            inputSubmitted = false;
        } else {
            keepScreen = false;
            screenId = screen;
            returnScreen = returnTo;
            pushScreen(0, true);
        }
        (inputBox = new LabeledField("", text, maxSize, constraints)).setListener(this);
        inputBox.addCommand(new Command(localize("cont"), 4, 2));
        inputBox.addCommand(new Command(localize("back"), 2, 3));
        GameScreen.pushScreen(inputBox);
    }

    private static void appendHexEscape(int b, StringBuffer out) {
        out.append('%');
        out.append(hexDigits[(b & 0xf0) >> 4]);
        out.append(hexDigits[b & 0xf]);
    }

    static void pushScreen(int mode, boolean refresh) {
        stackDepth++;
        // The current screen's selection, scroll, menu data and soft labels are saved before the
        // new screen replaces them. popScreen restores them in the same order.
        savedStates[stackDepth][0] = selectedRow;
        savedStates[stackDepth][1] = selectionOffset;
        savedStates[stackDepth][2] = contentHeight;
        savedStates[stackDepth][3] = menuTextWidth;
        savedStates[stackDepth][4] = screenId;
        updateHeaderHeight(screenId);
        savedMenuTexts[stackDepth] = menuTexts;
        savedMenuIcons[stackDepth] = menuIcons;
        savedMenuCounts[stackDepth] = menuItemCount;
        savedLeftLabels[stackDepth] = leftSoftLabel;
        savedRightLabels[stackDepth] = rightSoftLabel;
        // The award, dialog and score-table screens lay rows out with no gap. All other screens
        // use 5 pixels.
        rowSpacing = screenId != 19 && screenId != 1 && screenId != 9 ? 5 : 0;
        itemWidth = iconSize;
        selectedRow = 0;
        layoutMode = screenLayoutMode();
        rightSoftLabel = null;
        leftSoftLabel = null;
        int width = menuWidth();
        // A menu holds at most 32 rows. addMenuRow drops anything past that.
        menuTexts = new String[32][][];
        menuIcons = new int[32];
        menuItemCount = 0;
        switch (screenId) {
            case 0:
            case 7:
            case 16:
            case 18:
            case 20: {
                String[] keys;
                int[] ids;
                if (screenId == 0) {
                    // A null key hides that entry, while the ids array keeps each entry's fixed
                    // action number. The main menu dispatches on the id, not the row position.
                    keys = new String[]{canContinue ? "cont" : null, "start",
                            !smsSupported && getProperty("smsfriends") == null ? null : "friends", "more", "achievements",
                            MusicManager.enabled ? "sound_on" : "sound_off", languageSelectable ? "chlang" : null, "help",
                            "exit"};
                    ids = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8};
                } else if (screenId == 16) {
                    keys = friendKeys;
                    ids = new int[]{0, 1};
                } else if (screenId == 18) {
                    keys = awardKeys;
                    ids = new int[]{0, 1};
                } else if (screenId == 20) {
                    keys = helpKeys;
                    ids = new int[]{0, 1};
                } else if (screenId == 7) {
                    // A registered account name takes precedence over the local player name on the
                    // score screen.
                    playerName = Validator.isRegistered() ? Validator.login : playerName;
                    keys = new String[]{"sendscore", getProperty("smsfriendscore") != null ? "friendscore" : null,
                            Validator.isRegistered() ? null : "changename"};
                    ids = new int[]{0, 1, 2};
                    setTextBlock(playerName, 0, 0, width, nameFont.lineHeight, nameFont);
                } else {
                    ids = null;
                    keys = null;
                }
                menuTextWidth = 0;
                for (int i = 0; i < keys.length; i++) {
                    if (keys[i] != null) {
                        addMenuRow(wrapText(localize(keys[i]), menuFont, width), ids[i]);
                        // menuTextWidth tracks the widest wrapped line that wrapText reports.
                        menuTextWidth = Math.max(menuTextWidth, maxTextWidth);
                    }
                }
                leftSoftLabel = localize("select");
                if (screenId == 7 || screenId == 16 || screenId == 18 || screenId == 20) {
                    rightSoftLabel = localize("back");
                }
                break;
            }
            case 1: {
                String text;
                switch (actionType) {
                    case 0:
                        text = localize("share");
                        leftSoftLabel = localize("cont");
                        rightSoftLabel = localize("back");
                        break;
                    case 1:
                        text = localize("smserr");
                        rightSoftLabel = localize("back");
                        break;
                    case 2:
                        text = localize("visit");
                        leftSoftLabel = localize("go");
                        rightSoftLabel = localize("skip");
                        break;
                    case 3:
                        text = localize("visit");
                        leftSoftLabel = localize("go");
                        rightSoftLabel = localize("exit");
                        break;
                    case 4:
                        text = localize("bltootherr");
                        rightSoftLabel = localize("back");
                        break;
                    case 6:
                    case 7:
                    case 8:
                        text = localize("yourcraft_req");
                        leftSoftLabel = localize("cont");
                        rightSoftLabel = localize("back");
                        break;
                    case 9:
                        text = localize("yourcraft_err_" + Validator.lastStatus);
                        leftSoftLabel = localize("ok");
                        if (Validator.lastStatus == 17) {
                            leftSoftLabel = localize("cont");
                            rightSoftLabel = localize("back");
                        }
                        break;
                    case 10:
                        // A null result means the server gave no score data. An index of -1 in its
                        // first slot means the score was not placed.
                        if (scoreResult == null) {
                            text = localize("yourcraft_err_shs");
                        } else if (scoreResult[0] == -1) {
                            text = replaceFirst(localize("yourcraft_hso"), "%s0%", "" + scoreResult[1]);
                        } else {
                            // The placement is remembered so the online table can open at this
                            // score later.
                            scoreSlot = scoreResult[0];
                            String result = localize("yourcraft_hsr");
                            for (int i = 0; i < 3; i++) {
                                result = replaceFirst(result, "%s" + i + "%", "" + scoreResult[i + 1]);
                            }
                            // Each successful submission counts toward the submission awards 30,
                            // 31 and 32. The award unlocks only when the count equals a threshold
                            // exactly.
                            Progress.submitCount++;
                            String award = Progress.unlockAward(30, false, Progress.submitCount == Progress.awardThresholds[30],
                                    Progress.submitCount == Progress.awardThresholds[31],
                                    Progress.submitCount == Progress.awardThresholds[32]);
                            text = award != null ? result + "\n\n" + award : result;
                            saveScores();
                        }
                        leftSoftLabel = localize("ok");
                        break;
                    case 11:
                        text = localize("ghs_req");
                        leftSoftLabel = localize("cont");
                        rightSoftLabel = localize("back");
                        break;
                    case 12:
                        text = localize("control_text");
                        rightSoftLabel = localize("back");
                        break;
                    case 13:
                        text = localize("about_text");
                        rightSoftLabel = localize("back");
                        break;
                    default:
                        text = null;
                        break;
                }
                String[][] lines = wrapText(text, menuFont, width);
                // Each wrapped line becomes its own one-line row, so the dialog scrolls line by
                // line.
                String[][][] rows = new String[lines.length][1][1];
                for (int i = 0; i < lines.length; i++) {
                    rows[i][0][0] = lines[i][0];
                    addMenuRow(rows[i], i);
                }
                menuTextWidth = maxTextWidth;
                break;
            }
            case 4:
            case 8:
            case 10:
            case 11: {
                String[][] lines = wrapText(localize("wait"), menuFont, width);
                String[][][] rows = new String[lines.length][1][1];
                for (int i = 0; i < lines.length; i++) {
                    rows[i][0][0] = lines[i][0];
                    addMenuRow(rows[i], i);
                }
                menuTextWidth = maxTextWidth;
                break;
            }
            case 9:
                for (int i = 0; i < 10; i++) {
                    addMenuRow(wrapText(highScoreNames[i], menuFont, width), i);
                }
                menuTextWidth = maxTextWidth;
                leftSoftLabel = localize("online");
                rightSoftLabel = localize("back");
                break;
            case 12: {
                String[] entries = null;
                for (int i = 0; i < entries.length; i++) {
                    addMenuRow(wrapText(null, menuFont, width), i);
                }
                addMenuRow(wrapText(localize("update"), menuFont, width), entries.length);
                menuTextWidth = maxTextWidth;
                leftSoftLabel = localize("select");
                rightSoftLabel = localize("back");
                break;
            }
            case 17:
            case 21: {
                String[] names = availableLanguages();
                menuTextWidth = 0;
                for (int i = 0; i < names.length; i++) {
                    addMenuRow(wrapText(names[i], menuFont, width), i);
                    menuTextWidth = Math.max(menuTextWidth, maxTextWidth);
                }
                leftSoftLabel = localize("ok");
                if (screenId == 21) {
                    rightSoftLabel = localize("back");
                }
                break;
            }
            case 19: {
                int top = headerHeight;
                int areaHeight = GameScreen.height - bottomBarHeight - top;
                int cellWidth = cellSize;
                int cellHeight = cellSize;
                boardCols = Math.max(1, GameScreen.width / cellWidth);
                boardCols = Math.min(maxColumns, boardCols);
                boardRows = Math.max(1, areaHeight / cellHeight);
                // The grid is centred horizontally. maxColumns caps the count even on wide
                // screens.
                boardX = (GameScreen.width >> 1) - (cellWidth * boardCols >> 1);
                // The last row index is (awards-1)/cols. With 34 awards and 3 columns that is 11,
                // giving 12 rows.
                lastBoardRow = Math.min((Progress.awards.length - 1) / boardCols, Progress.awards.length - 1);
                selectedCol = 0;
                int descriptionHeight;
                if (screenSizeIndex != 0 && screenSizeIndex != 1 && !landscape) {
                    descriptionHeight = awardFont.lineHeight * 3;
                } else {
                    descriptionHeight = awardFont.lineHeight << 1;
                }
                // The description box sits at the bottom of the board area, three lines tall on
                // larger portrait screens and two lines otherwise.
                setTextBlock(awardDescription(0), GameScreen.width >> 1,
                        top + areaHeight - ((bottomBarHeight >> 1) + descriptionHeight),
                        GameScreen.width - GameScreen.width / 5, descriptionHeight, awardFont);
                leftSoftLabel = localize("synch");
                rightSoftLabel = localize("back");
                break;
            }
            default:
                break;
        }
        layoutMenu();
        if (screenId == 19) {
            // The award screen needs one hit rectangle per grid cell, while the other screens need
            // one per menu row.
            hitRects[2] = new int[lastBoardRow + 1][boardCols][4];
        } else {
            hitRects[2] = new int[menuItemCount][1][4];
        }
        // The thumb's x is marked -1, so drawScrollBar places it from the selection until a drag
        // moves it.
        setRect(1, 1, -1, -1, -1, -1);
        // Mode 4 makes the next paint align an over-tall selected row from its top, as a downward
        // step would.
        scrollMode = 4;
        needsRepaint = true;
        smoothScroll = 0;
    }

    private static void setTextBlock(String text, int x, int y, int width, int height, StyledFont font) {
        textX = x + 1;
        textY = y + 1;
        textWidth = width - 2;
        textHeight = height;
        textFont = font;
        setTextBody(text);
    }

    private static void drawTextBlock(boolean drawBox, int anchor) {
        int lineY = textY;
        if (drawBox) {
            int left = textX - (textWidth >> 1);
            GameScreen.graphics.setColor(11250346);
            GameScreen.graphics.drawRect(left - 3, textY - 3, textWidth + 6, textHeight + 6);
            GameScreen.graphics.setColor(12434877);
            GameScreen.graphics.drawRect(left - 2, textY - 2, textWidth + 4, textHeight + 4);
            GameScreen.graphics.setColor(13684944);
            GameScreen.graphics.drawRect(left - 1, textY - 1, textWidth + 2, textHeight + 2);
            GameScreen.graphics.setColor(16777215);
            GameScreen.graphics.fillRect(left, textY, textWidth + 1, textHeight + 1);
        }
        for (int line = textFirstLine; line < textFirstLine + textVisibleLines; line++) {
            textFont.drawText(textLines[line], textX, lineY, 17);
            lineY += textFont.lineHeight;
        }
    }

    private static void addMenuRow(String[][] text, int id) {
        if (menuItemCount < 32) {
            menuTexts[menuItemCount] = text;
            menuIcons[menuItemCount] = id;
            menuItemCount++;
        }
    }

    // stored links are hex text XOR-masked with 0xd3, prefixed with a two-byte length for readUTF
    private static byte[] hexToBytes(String hex, int key, boolean flag) {
        // Two hex digits make one byte. An odd-length string would read charAt past the end on its
        // last pair and throw; the caller's catch then turns that into a null link.
        int length = hex.length() >> 1;
        byte[] result = new byte[length + 2];
        // The first two bytes hold the decoded length in big-endian order, matching the length
        // prefix readUTF expects. This lets the decoded text be read back through a
        // DataInputStream.
        result[0] = (byte) (length >> 8 & 0xff);
        result[1] = (byte) length;
        int out = 2;
        int i = 0;
        while (i < hex.length()) {
            // The high nibble comes from the first digit and the low nibble from the second, and
            // the byte is then XORed with 0xd3. For the pair "D3" this gives 0xd3 ^ 0xd3 = 0. The
            // key and flag parameters are not used by this body.
            result[out] = (byte) ((hexDigitValue(hex.charAt(i)) << 4 & 0xf0 | hexDigitValue(hex.charAt(i + 1)) & 0xf) ^ 0xd3);
            i += 2;
            out++;
        }
        return result;
    }

    static char[] base64Encode(byte[] data, int length) {
        // This counts the characters that carry data, excluding padding. For length 4 it is
        // (16+2)/3 = 6, while the output array holds (4+2)/3*4 = 8 slots, so the last two become
        // '='.
        int dataChars = ((length << 2) + 2) / 3;
        // The output length rounds up to whole four-character groups. A length of 0 gives an empty
        // array.
        char[] result = new char[(length + 2) / 3 << 2];
        int out = 0;
        int in = 0;
        while (in < length) {
            int b0 = data[in++] & 0xff;
            // Missing trailing bytes read as zero, so a short last group still yields four index
            // values. Padding then overwrites the ones past dataChars.
            int b1 = in < length ? data[in++] & 0xff : 0;
            int b2 = in < length ? data[in++] & 0xff : 0;
            int c0 = b0 >>> 2;
            int c1 = (b0 & 3) << 4 | b1 >>> 4;
            int c2 = (b1 & 0xf) << 2 | b2 >>> 6;
            int c3 = b2 & 0x3f;
            result[out++] = base64Chars[c0];
            result[out++] = base64Chars[c1];
            // The index is tested before it advances, so the third and fourth characters of the
            // final group are '=' exactly when they lie past the data characters.
            result[out] = out < dataChars ? base64Chars[c2] : '=';
            out++;
            result[out] = out < dataChars ? base64Chars[c3] : '=';
            out++;
        }
        return result;
    }

    static String[] splitString(String input, char delimiter) {
        Vector parts = new Vector();
        int offset = 0;
        int index = 0;
        while (index >= 0) {
            // Every delimiter yields a piece, so "a,,b" gives three parts and a trailing comma
            // adds an empty last part.
            index = input.indexOf(delimiter, offset);
            parts.addElement(index >= 0 ? input.substring(offset, index) : input.substring(offset));
            offset = index + 1;
        }
        String[] result = new String[parts.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = (String) parts.elementAt(i);
        }
        return result;
    }

    static String[][] wrapText(String input, StyledFont font, int maxWidth) {
        // The text always ends in a newline, so the last line gets flushed by the same break rule
        // as the others. An empty input would make charAt(-1) throw.
        String text;
        if (input.charAt(input.length() - 1) == '\n') {
            text = input;
        } else {
            text = input + "\n";
        }
        int length = text.length();
        Vector lines = new Vector();
        maxTextWidth = 0;
        int start = 0;
        while (start < length) {
            int end = start + 1;
            int lineWidth = 0;
            int charWidth = 0;
            // This grows the line one character at a time until a newline or until the width is
            // exceeded. On overflow the last character is given back.
            for (; end <= length; end++) {
                charWidth = font.charWidth(text.charAt(end - 1));
                lineWidth += charWidth;
                if (text.charAt(end - 1) == '\n') {
                    break;
                }
                if (lineWidth > maxWidth) {
                    end--;
                    break;
                }
            }
            // The character that broke the line is excluded, so maxTextWidth is the widest fitted
            // span wrapText saw.
            maxTextWidth = Math.max(lineWidth - charWidth, maxTextWidth);
            int cut;
            for (cut = end; cut > start; cut--) {
                boolean found;
                // A space or newline ends a line and is dropped. Punctuation such as ',', '-' or
                // '?' ends a line but stays on it.
                switch (text.charAt(cut - 1)) {
                    case '\n':
                    case ' ':
                        lines.addElement(text.substring(start, cut - 1));
                        found = true;
                        break;
                    case '&':
                    case ',':
                    case '-':
                    case ':':
                    case ';':
                    case '?':
                    case '@':
                        lines.addElement(text.substring(start, cut));
                        found = true;
                        break;
                    default:
                        found = false;
                        break;
                }
                if (found) {
                    break;
                }
            }
            // With no break character in reach, the word is split before its last fitting
            // character and a hyphen is appended.
            if (cut == start && end > start) {
                int split = end - 1;
                lines.addElement(text.substring(start, split) + "-");
                start = split;
            } else {
                start = cut;
            }
            // Leading spaces are skipped so a wrapped line never starts with a blank.
            for (; start < text.length() && text.charAt(start) == ' '; start++) {}
        }
        int count = lines.size();
        String[][] result = new String[count][1];
        for (int i = 0; i < count; i++) {
            result[i][0] = (String) lines.elementAt(i);
        }
        System.gc();
        return result;
    }

    private static GameImage loadImage(String basePath) {
        GameImage loaded = null;
        try {
            loaded = GameImage.load(basePath + ".png");
        } catch (Exception e) {
            try {
                loaded = GameImage.load(basePath + ".jpg");
            } catch (Exception e2) {}
        }
        return loaded;
    }

    public static final void paint() {
        if (wrongOrientation) {
            AbstractGraphics surface = GameScreen.graphics;
            int displayW = Main.display.getWidth();
            int displayH = Main.display.getHeight();
            surface.setClip(0, 0, displayW, displayH);
            surface.setColor(0);
            surface.fillRect(0, 0, displayW, displayH);
            if (overlayImage == null) {
                try {
                    overlayImage = GameImage.load("/res/nor.png");
                } catch (Exception e) {}
            }
            if (overlayImage != null) {
                surface.drawImage(overlayImage, displayW >> 1, displayH >> 1, 3);
            }
        } else if (screenId == 2) {
            Progress.render(GameScreen.graphics);
        } else {
            screens: switch (screenId) {
                case -3:
                    GameScreen.graphics.setColor(16777215);
                    GameScreen.graphics.fillRect(0, 0, 1000, 1000);
                    GameScreen.width = Main.display.getWidth();
                    GameScreen.height = Main.display.getHeight();
                    landscape = GameScreen.width > GameScreen.height;
                    // Size classes are worked out once on the first splash paint, before initGame
                    // builds the resource paths that index fontSizeNames with them.
                    if (screenSizeClass == -1) {
                        screenSizeClass = 3;
                        if (GameScreen.height < 200) {
                            screenSizeClass = 0;
                        } else if (GameScreen.height < 300) {
                            screenSizeClass = 1;
                        } else if (GameScreen.height < 400) {
                            screenSizeClass = 2;
                        }
                        // Normal icons use set 0 only on the smallest height class and set 1
                        // otherwise. Pause icons use set 3 on the largest class and otherwise
                        // follow the normal set.
                        normalImageSet = screenSizeClass == 0 ? screenSizeClass : 1;
                        smallImageSet = screenSizeClass == 3 ? screenSizeClass : normalImageSet;
                        // Width bands choose the award cell size, which must match the cell grid
                        // in the award sheet image read by drawAwardIcon.
                        if (GameScreen.width <= 130) {
                            screenSizeIndex = 0;
                            cellSize = 32;
                            maxColumns = 3;
                        } else if (GameScreen.width <= 221) {
                            screenSizeIndex = 1;
                            cellSize = 56;
                            maxColumns = 3;
                        } else if (GameScreen.width <= 320) {
                            screenSizeIndex = 2;
                            cellSize = 78;
                            maxColumns = 3;
                        } else {
                            screenSizeIndex = 3;
                            cellSize = 115;
                            maxColumns = 3;
                        }
                    }
                    if (logoImage != null && screenSizeClass != 0) {
                        GameScreen.graphics.drawImage(logoImage, GameScreen.width >> 1, GameScreen.height >> 1, 3);
                    }
                    break;
                case -2: {
                    if (needsRepaint) {
                        needsRepaint = false;
                        GameScreen.graphics.setColor(16777215);
                        GameScreen.graphics.fillRect(0, 0, GameScreen.width, GameScreen.height);
                        boolean shown;
                        if ((logoImage = loadImage("/res/logo")) != null && screenSizeClass != 0) {
                            shown = true;
                        } else {
                            shown = false;
                        }
                        logoShown = shown;
                        if (shown) {
                            GameScreen.graphics.drawImage(logoImage, GameScreen.width >> 1, GameScreen.height >> 1, 3);
                            logoImage = null;
                            System.gc();
                        }
                    }
                    int barWidth = GameScreen.width - (logoShown ? 0 : GameScreen.width / 3);
                    int barX = GameScreen.width - barWidth >> 1;
                    int barY;
                    if (logoShown) {
                        barY = GameScreen.height - 3;
                    } else {
                        // The precedence is (height-3)>>1, which centres the 3-pixel bar
                        // vertically when no logo is shown.
                        barY = GameScreen.height - 3 >> 1;
                    }
                    GameScreen.graphics.fillRect(barX, barY, barWidth, 3);
                    GameScreen.graphics.setColor(16711680);
                    // Six advanceLoading calls fill the loading bar. At tick 3 on a 120-pixel bar,
                    // 3*120/6 = 60 pixels are red, and the min keeps any extra ticks from
                    // overdrawing.
                    int filled = Math.min(loadingTicks * barWidth / 6, barWidth);
                    GameScreen.graphics.fillRect(barX, barY, filled, 3);
                    break;
                }
                case 0:
                case 1:
                case 4:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                case 21:
                    if (needsRepaint) {
                        needsRepaint = false;
                        drawGradient(0, headerHeight, GameScreen.width, GameScreen.height - headerHeight - bottomBarHeight, 2782168, 11065855);
                        drawGradient(0, 0, GameScreen.width, headerHeight, 8177919, 3708635);
                        GameImage logoLeft = images[27];
                        GameImage logoRight = images[28];
                        if (logoRight != null) {
                            int leftWidth = logoLeft.getWidth();
                            int rightWidth = logoRight.getWidth();
                            // spare is the room left over for both logo halves. When it is
                            // negative but less than the left width, only the right half is drawn,
                            // shifted left.
                            int spare = GameScreen.width - (rightWidth + leftWidth);
                            if (spare >= 0) {
                                GameScreen.graphics.drawImage(logoLeft, spare >> 1, 0, 20);
                                GameScreen.graphics.drawImage(logoRight, leftWidth + (spare >> 1), 0, 20);
                            } else if (spare > -leftWidth) {
                                GameScreen.graphics.drawImage(logoRight, leftWidth + spare >> 1, 0, 20);
                            } else {
                                GameScreen.graphics.drawImage(logoLeft, 0, 0, 20);
                            }
                            if (showsSplash(screenId) && images[30] != null) {
                                GameScreen.graphics.drawImage(images[30], GameScreen.width >> 1, logoLeft.getHeight(), 17);
                            }
                        } else {
                            GameScreen.graphics.drawImage(logoLeft, 0, 0, 20);
                        }
                        StyledFont keyFont = selectedFont;
                        int leftLabelWidth = 0;
                        int[] styles = {0, 8};
                        int rightLabelWidth = 0;
                        // use the first font style whose labels fit side by side
                        for (int i = 0; i < styles.length; i++) {
                            keyFont = new StyledFont(selectedFont.getColor(), i == 0 ? 1 : 0, styles[i]);
                            if (leftSoftLabel != null) {
                                leftLabelWidth = keyFont.stringWidth(leftSoftLabel);
                            } else {
                                leftLabelWidth = 0;
                            }
                            if (rightSoftLabel != null) {
                                rightLabelWidth = keyFont.stringWidth(rightSoftLabel);
                            } else {
                                rightLabelWidth = 0;
                            }
                            if (leftLabelWidth + rightLabelWidth + 20 < GameScreen.width) {
                                break;
                            }
                        }
                        drawGradient(0, GameScreen.height - bottomBarHeight, GameScreen.width, bottomBarHeight >> 1, 16749716, 15925765);
                        drawGradient(0, GameScreen.height - (bottomBarHeight - (bottomBarHeight >> 1)), GameScreen.width,
                                bottomBarHeight - (bottomBarHeight >> 1), 15925765, 12586265);
                        GameScreen.graphics.setColor(9241614);
                        GameScreen.graphics.drawLine(0, GameScreen.height - bottomBarHeight, GameScreen.width, GameScreen.height - bottomBarHeight);
                        // When both labels are wider than half the screen together, each touch
                        // zone is cut to a quarter of the width.
                        if (leftSoftLabel != null && rightSoftLabel != null && (leftLabelWidth << 1) + (rightLabelWidth << 1) > GameScreen.width) {
                            leftLabelWidth = GameScreen.width >> 2;
                            rightLabelWidth = GameScreen.width >> 2;
                        }
                        if (leftSoftLabel != null) {
                            keyFont.drawString(leftSoftLabel, 5, GameScreen.height - bottomBarHeight + (bottomBarHeight - menuFont.lineHeight >> 1), 20);
                            // A touch zone is twice the label width, so short labels still make a
                            // usable target.
                            setRect(0, 0, 0, GameScreen.height - bottomBarHeight, leftLabelWidth << 1, bottomBarHeight);
                        }
                        if (rightSoftLabel != null) {
                            keyFont.drawString(rightSoftLabel, GameScreen.width - 5, GameScreen.height - bottomBarHeight + (bottomBarHeight - menuFont.lineHeight >> 1), 24);
                            setRect(0, 1, GameScreen.width - (rightLabelWidth << 1), GameScreen.height - bottomBarHeight, rightLabelWidth << 1, bottomBarHeight);
                        }
                        int top = headerHeight + 5;
                        int height = GameScreen.height - bottomBarHeight - top - 5;
                        int scoreAreaHeight = 0;
                        boolean showCups;
                        if (screenId == 7) {
                            int scoreLineHeight = nameFont.lineHeight + scoreFont.lineHeight >> 1;
                            scoreAreaHeight = scoreLineHeight + 10 + images[4].getHeight() + rowSpacing;
                            int tallest = 0;
                            for (int i = 0; i < menuItemCount; i++) {
                                tallest = Math.max(itemHeight(i), tallest);
                            }
                            // If the score box would push the tallest menu row off screen, the
                            // cups are dropped and the box shrinks by the cup height less one
                            // line.
                            if (scoreAreaHeight > GameScreen.height - top - bottomBarHeight - tallest - rowSpacing) {
                                scoreAreaHeight = scoreLineHeight - images[4].getHeight() + scoreAreaHeight;
                                showCups = false;
                            } else {
                                showCups = true;
                            }
                        } else {
                            showCups = true;
                        }
                        int freeSpace = height - scoreAreaHeight
                                - (screenId != 1 && screenId != 4 && screenId != 10 && screenId != 11 ? contentHeight : menuItemCount * menuFont.lineHeight);
                        if (freeSpace > 0) {
                            top += freeSpace >> 1;
                        }
                        switch (layoutMode) {
                            case 1:
                            case 2:
                                drawMenuList(5, top, height);
                                top -= 5;
                                height += 10;
                                break;
                            case 3: {
                                int left = boardX;
                                int areaTop = top - 5;
                                int cols = boardCols;
                                int areaHeight = height + 10;
                                int cellWidth = cellSize;
                                int cellHeight = cellSize;
                                int halfArea = areaHeight >> 1;
                                int lastRow = maxRowIndex();
                                int itemY = areaTop + halfArea + (areaHeight & 1);
                                int areaBottom = areaTop + areaHeight;
                                listTop = areaTop;
                                listBottom = areaBottom + 1;
                                int halfItem = itemHeight(selectedRow) >> 1;
                                int anchor;
                                // The selected row is kept at the viewport middle except near the
                                // ends of the list. There it is pinned to the top or to the
                                // bottom.
                                if (selectionOffset + halfItem >= halfArea && contentHeight > areaHeight) {
                                    if (halfArea + selectionOffset + halfItem >= contentHeight) {
                                        itemY = areaBottom - (contentHeight - selectionOffset);
                                        anchor = 16;
                                    } else {
                                        anchor = 2;
                                    }
                                } else {
                                    itemY = selectionOffset + areaTop;
                                    anchor = 16;
                                }
                                for (int row = 0; row <= lastBoardRow; row++) {
                                    for (int col = 0; col < cols; col++) {
                                        setItemRect(2, row, col, -1, -1, -1, -1);
                                    }
                                }
                                GameScreen.graphics.setClip(0, areaTop, GameScreen.width, areaHeight);
                                // centerY is the selected row's middle for any anchor. 16 means
                                // itemY is its top, 2 its centre, and 32 its bottom.
                                int centerY = anchor == 16 ? (cellHeight >> 1) + itemY : anchor == 2 ? itemY : itemY + cellHeight;
                                int gap = listTop - selectedItemY;
                                selectedItemHeight = cellHeight;
                                // scrollMode is consumed once per navigation step and set to -1
                                // afterwards.
                                if (scrollMode != -1) {
                                    // Only a row taller than the viewport scrolls internally. A
                                    // downward step shows its top first and an upward step its
                                    // bottom.
                                    if (cellHeight > listBottom - listTop) {
                                        scrollPixels = scrollMode != 4 ? -gap : gap;
                                    } else {
                                        scrollPixels = 0;
                                    }
                                    scrollMode = -1;
                                }
                                smoothScroll = clampScroll(smoothScroll, scrollPixels + itemY, areaTop, areaHeight, anchor);
                                int shiftedCenter = centerY - smoothScroll;
                                int shiftedY = itemY - smoothScroll;
                                int rowCenter = shiftedCenter + scrollPixels;
                                int row = selectedRow - 1;
                                // Rows above the selection are drawn bottom-up from the selected
                                // row's centre until they leave the top of the area.
                                for (int rowY = rowCenter - (cellHeight >> 1) - cellHeight; rowY + cellHeight + rowSpacing > areaTop && row >= 0; rowY -= rowSpacing + cellHeight, row--) {
                                    int col = 0;
                                    int cellX = left;
                                    int index = row * cols;
                                    while (col < cols) {
                                        drawBoardCell(areaTop, areaBottom, index, row, col, cellX, rowY, cellWidth, cellHeight, false);
                                        col++;
                                        cellX += cellWidth;
                                        index++;
                                    }
                                }
                                int selectedY = scrollPixels + shiftedY;
                                if (anchor == 2) {
                                    selectedY -= cellHeight >> 1;
                                } else if (anchor == 32) {
                                    selectedY -= cellHeight;
                                }
                                selectedItemY = selectedY;
                                int selIndex = selectedRow * cols;
                                int selCol = 0;
                                int selX = left;
                                while (selCol < cols) {
                                    drawBoardCell(areaTop, areaBottom, selIndex, selectedRow, selCol, selX, selectedY, cellWidth, cellHeight, selCol == selectedCol);
                                    selCol++;
                                    selX += cellWidth;
                                    selIndex++;
                                }
                                int nextY = (cellHeight >> 1) + rowCenter + (cellHeight & 1) + rowSpacing;
                                // Rows below the selection are drawn until they pass the area
                                // bottom or the last row.
                                for (int nextRow = selectedRow + 1; nextY < areaBottom && nextRow <= lastRow; nextY = rowSpacing + cellHeight + nextY, nextRow++) {
                                    int col = 0;
                                    int cellX = left;
                                    int index = nextRow * cols;
                                    while (col < cols) {
                                        drawBoardCell(areaTop, areaBottom, index, nextRow, col, cellX, nextY, cellWidth, cellHeight, false);
                                        col++;
                                        cellX += cellWidth;
                                        index++;
                                    }
                                }
                                GameScreen.graphics.setClip(0, 0, GameScreen.width, GameScreen.height);
                                drawTextBlock(true, 17);
                                // The track covers the board area widened by 5 pixels on each
                                // side.
                                drawScrollBar(top, top + height - 5, height + 10);
                                break screens;
                            }
                            default:
                                if (screenId == 7) {
                                    GameImage cup = images[4];
                                    int boxHeight = scoreAreaHeight - rowSpacing;
                                    int boxWidth = GameScreen.width - 10;
                                    String scoreText = "" + Progress.score;
                                    // cupInset places the two cups a quarter of the spare width in
                                    // from each side of the wider of the score and the name.
                                    // Math.abs keeps it positive when the text is wider than the
                                    // space.
                                    int cupInset = Math.abs(boxWidth - (cup.getWidth() << 1) - Math.max(scoreFont.stringWidth(scoreText), textWidth) >> 2) + 2;
                                    drawGradient(5, top, boxWidth, boxHeight, 16522782, 10356487);
                                    GameScreen.graphics.setColor(16777215);
                                    GameScreen.graphics.drawRoundRect(4, top - 1, boxWidth + 1, boxHeight + 1, 8, 8);
                                    GameScreen.graphics.setColor(993164);
                                    GameScreen.graphics.drawRoundRect(3, top - 2, boxWidth + 3, boxHeight + 3, 8, 8);
                                    if (!starsActive) {
                                        spawnStars(5, top, boxWidth, boxHeight);
                                    }
                                    drawStars();
                                    int lineY = top + 5;
                                    scoreFont.drawString(scoreText, GameScreen.width >> 1, lineY, 17);
                                    int cupY = lineY + (scoreFont.lineHeight >> 1);
                                    int nameY;
                                    if (showCups) {
                                        GameScreen.graphics.drawImage(cup, cupInset + 5, cupY, 20);
                                        GameScreen.graphics.drawImage(cup, GameScreen.width - 5 - cupInset, cupY, 24);
                                        nameY = cupY + (cup.getHeight() - (nameFont.lineHeight >> 1));
                                    } else {
                                        nameY = cupY + (scoreFont.lineHeight >> 1);
                                    }
                                    textX = GameScreen.width >> 1;
                                    textY = nameY;
                                    drawTextBlock(false, 17);
                                    // The menu starts below the name block, so the list height is
                                    // recomputed from the new top.
                                    top = nameY + (textHeight + 5) + rowSpacing;
                                    height = GameScreen.height - bottomBarHeight - top - 5;
                                }
                                drawMenuList(5, top, height);
                                if (screenId != 7) {
                                    top -= 5;
                                    height += 10;
                                    break;
                                }
                                height += 5;
                                break;
                        }
                        drawScrollBar(top, top + height, height);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public static void playSoundSafe(int soundId, int loops) {
        try {
            // Other sounds are stopped first, and this always plays once whatever loops is passed.
            soundPlayer.stopAll();
            soundPlayer.playSound(soundId, -1);
        } catch (Exception e) {}
    }

    private static void drawMenuList(int x, int top, int height) {
        int halfArea = height >> 1;
        int itemY = top + halfArea + (height & 1);
        int areaBottom = top + height;
        listTop = top;
        listBottom = areaBottom + 1;
        int halfItem = itemHeight(selectedRow) >> 1;
        int anchor;
        // This uses the same centring rule as the award grid: middle of the viewport, except
        // pinned at either end.
        if (selectionOffset + halfItem >= halfArea && contentHeight > height) {
            if (halfArea + selectionOffset + halfItem >= contentHeight) {
                itemY = areaBottom - (contentHeight - selectionOffset);
                anchor = 16;
            } else {
                anchor = 2;
            }
        } else {
            itemY = selectionOffset + top;
            anchor = 16;
        }
        for (int i = 0; i < menuItemCount; i++) {
            // The old row rectangles are reset so that rows scrolled out of view stop taking
            // touches.
            setRect(2, i, -1, -1, -1, -1);
        }
        GameScreen.graphics.setClip(0, top, GameScreen.width, GameScreen.height - bottomBarHeight - top - itemOffsets[1]);
        StyledFont highlighted = selectedFont;
        StyledFont normal = menuFont;
        int rowHeight = itemHeight(selectedRow);
        int centerY = anchor == 16 ? (rowHeight >> 1) + itemY : anchor == 2 ? itemY : itemY + rowHeight;
        int gap = listTop - selectedItemY;
        selectedItemHeight = rowHeight;
        if (scrollMode != -1) {
            if (rowHeight > listBottom - listTop) {
                scrollPixels = scrollMode != 4 ? -gap : gap;
            } else {
                scrollPixels = 0;
            }
            scrollMode = -1;
        }
        smoothScroll = clampScroll(smoothScroll, scrollPixels + itemY, top, height, anchor);
        int shiftedCenter = centerY - smoothScroll;
        int shiftedY = itemY - smoothScroll;
        // The preview row, when set, takes the highlight font instead of the selected row.
        drawMenuItem(selectedRow, 5, shiftedY, previewRow != -1 && previewRow != selectedRow ? normal : highlighted, anchor);
        int aboveY = shiftedCenter - (rowHeight >> 1) - rowSpacing;
        int row = selectedRow - 1;
        int aboveHeight = itemHeight(row) + rowSpacing;
        // Each drawMenuItem call returns its row height, which the loop uses to step to the next
        // row above.
        for (; aboveY + aboveHeight > top && row >= 0; aboveY -= drawMenuItem(row, 5, aboveY, previewRow == row ? highlighted : normal, 32) + rowSpacing, row--) {}
        // The odd pixel of an odd row height is added so the rows below do not overlap the
        // selected one.
        int belowY = (rowHeight >> 1) + shiftedCenter + (rowHeight & 1) + rowSpacing;
        int next = selectedRow + 1;
        for (; belowY < areaBottom && next < menuItemCount; belowY += drawMenuItem(next, 5, belowY, previewRow == next ? highlighted : normal, 16) + rowSpacing, next++) {}
        GameScreen.graphics.setClip(0, 0, GameScreen.width, GameScreen.height);
    }

    private static void setRect(int layer, int index, int x, int y, int w, int h) {
        hitRects[layer][index][0][0] = x;
        hitRects[layer][index][0][1] = y;
        hitRects[layer][index][0][2] = x + w;
        hitRects[layer][index][0][3] = y + h;
    }

    private static void putAppProperty(String key, String attribute, String defaultValue) {
        String value = Main.appProperty(attribute);
        properties.put(key, value == null ? defaultValue : value);
    }

    public static boolean findFreeSlot(int score) {
        // insertIndex is the first entry the score beats, or -1 when it beats none. Equal scores
        // do not qualify.
        insertIndex = -1;
        for (int i = 0; i < highScores.length; i++) {
            if (highScores[i] < score) {
                insertIndex = i;
                return true;
            }
        }
        return false;
    }

    private static int itemHeight(int index) {
        int height = 0;
        // Rows past the loaded menu, or a negative index, count only the layout padding.
        if (menuItemCount > 0 && index >= 0) {
            height = menuTexts[index].length * menuFont.lineHeight;
        }
        switch (layoutMode) {
            case 0:
                // In icon menus a row is at least as tall as the icon column and gets 10 pixels of
                // padding.
                height = Math.max(height + itemOffsets[2], itemWidth) + 10;
                break;
            case 2:
                height += 10;
                break;
            case 3:
                height = cellSize;
                break;
            default:
                break;
        }
        return height;
    }

    private static String getProperty(String key) {
        return (String) properties.get(key);
    }

    public static final void update() {
        if (wrongOrientation) {
            onPause();
        } else {
            if (pendingRefresh) {
                Main.sleep(30L);
                needsRepaint = true;
                pendingRefresh = false;
            }
            if (screenId == 2) {
                Progress.update();
            } else {
                TiltInput.update();
                if (TiltInput.hasMotion()) {
                    GameScreen.touchMode = 1;
                    touchPending = true;
                    pointerHeld = true;
                }
                if (pointerHeld && !TiltInput.hasMotion()) {
                    pointerHeld = false;
                    touchPending = false;
                    GameScreen.touchMode = -1;
                }
                if (GameScreen.touchMode != -1 && touchPending) {
                    touchPending = false;
                    if (GameScreen.touchMode == 1) {
                        if (previewRow == -1) {
                            previewRow = selectedRow;
                        }
                        // A drag scrolls the list directly by the pointer delta. clampScroll then
                        // keeps it in range on the next paint.
                        smoothScroll = TiltInput.prevPosY - TiltInput.posY + TiltInput.velocityY + smoothScroll;
                        int[] thumb = hitRects[1][1][0];
                        int thumbHeight = thumb[3] - thumb[1];
                        int thumbY = hitRects[1][0][0][1];
                        int trackBottom = hitRects[1][0][0][3];
                        int dragY = GameScreen.lastTouchY;
                        // The thumb follows the finger downward only, and is capped so its bottom
                        // stays on the track.
                        if (dragY >= thumbY) {
                            thumbY = dragY;
                        }
                        if (thumbY + thumbHeight > trackBottom) {
                            thumbY = trackBottom - thumbHeight;
                        }
                        thumb[1] = thumbY;
                        thumb[3] = thumbHeight + thumbY;
                        needsRepaint = true;
                    } else {
                        GameScreen.touchMode = -1;
                        GameScreen.commandId = -1;
                        // Soft-key touches take priority over list rows underneath them.
                        if (isSoftKeyHit(0, 0)) {
                            GameScreen.commandId = 10;
                        } else if (isSoftKeyHit(0, 1)) {
                            GameScreen.commandId = 11;
                        }
                        if (GameScreen.commandId == -1) {
                            int hitCol = -1;
                            int hitRow = -1;
                            for (int row = 0; row < hitRects[2].length; row++) {
                                for (int col = 0; col < hitRects[2][row].length; col++) {
                                    int[] rect = hitRects[2][row][col];
                                    if (GameScreen.touchDownX >= rect[0] && GameScreen.touchDownX <= rect[2] && GameScreen.touchDownY >= rect[1] && GameScreen.touchDownY <= rect[3]) {
                                        hitCol = col;
                                        hitRow = row;
                                        break;
                                    }
                                }
                                if (hitRow != -1) {
                                    break;
                                }
                            }
                            if (hitRow != -1) {
                                if (previewRow == -1) {
                                    previewRow = selectedRow;
                                }
                                // The first tap on a row only previews it. A second tap on the
                                // same row confirms it as command 9.
                                if (previewRow != hitRow) {
                                    previewRow = hitRow;
                                    selectedRow = hitRow;
                                    selectedCol = hitCol;
                                    recalcOffset();
                                    needsRepaint = true;
                                } else {
                                    selectedRow = previewRow;
                                    selectedCol = hitCol;
                                    previewRow = -1;
                                    recalcOffset();
                                    GameScreen.commandId = 9;
                                }
                                // On the award board a tap only selects a cell and shows its text,
                                // never triggering the action.
                                if (screenId == 19) {
                                    setTextBody(awardDescription(boardCols * selectedRow + selectedCol));
                                    needsRepaint = true;
                                    GameScreen.commandId = -1;
                                }
                                // The flag is set again so the next frame rechecks the touch.
                                touchPending = true;
                            }
                        } else {
                            previewRow = -1;
                        }
                    }
                }
                // Multi-line text on the award and score screens advances one line per second and
                // wraps back to the start after the last line.
                if ((screenId == 19 || screenId == 7) && Main.currentTime - lastTextScroll > 1000L) {
                    if (textFirstLine + textVisibleLines >= textLines.length) {
                        textFirstLine = 0;
                    } else {
                        textFirstLine++;
                    }
                    needsRepaint = true;
                    lastTextScroll = Main.currentTime;
                }
                boolean handled = true;
                switch (screenId) {
                    case 0:
                    case 1:
                    case 7:
                    case 9:
                    case 12:
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                    case 20:
                    case 21:
                        switch (GameScreen.commandId) {
                            case 1:
                                if (screenId == 19) {
                                    if (selectedCol == 0) {
                                        selectedCol = maxColumnIndex();
                                    } else {
                                        selectedCol--;
                                    }
                                    setTextBody(awardDescription(boardCols * selectedRow + selectedCol));
                                    needsRepaint = true;
                                }
                                break;
                            case 2:
                                if (screenId == 19) {
                                    if (selectedCol == maxColumnIndex()) {
                                        selectedCol = 0;
                                    } else {
                                        selectedCol++;
                                    }
                                    setTextBody(awardDescription(boardCols * selectedRow + selectedCol));
                                    needsRepaint = true;
                                }
                                break;
                            case 3: {
                                int target = stepSelection(false);
                                if (selectedRow != target) {
                                    // Stepping up past row 0 wraps to the last row and recomputes
                                    // the offset from scratch.
                                    if (--selectedRow < 0) {
                                        selectedRow = maxRowIndex();
                                        recalcOffset();
                                        scrollPixels = 0;
                                    } else {
                                        // Storing the command in scrollMode tells the next paint
                                        // which end of an over-tall row to show.
                                        scrollMode = GameScreen.commandId;
                                        selectionOffset -= itemHeight(selectedRow) + rowSpacing;
                                    }
                                    if (screenId == 19) {
                                        selectedCol = Math.min(selectedCol, maxColumnIndex());
                                        setTextBody(awardDescription(boardCols * selectedRow + selectedCol));
                                    }
                                }
                                needsRepaint = true;
                                break;
                            }
                            case 4: {
                                int target = stepSelection(true);
                                if (selectedRow != target) {
                                    // Stepping down past the last row wraps to row 0.
                                    if (++selectedRow > maxRowIndex()) {
                                        selectedRow = 0;
                                        selectionOffset = 0;
                                        scrollPixels = 0;
                                    } else {
                                        scrollMode = GameScreen.commandId;
                                        selectionOffset += itemHeight(selectedRow - 1) + rowSpacing;
                                    }
                                    if (screenId == 19) {
                                        selectedCol = Math.min(selectedCol, maxColumnIndex());
                                        setTextBody(awardDescription(boardCols * selectedRow + selectedCol));
                                    }
                                }
                                needsRepaint = true;
                                break;
                            }
                            case 9:
                            case 10:
                                if (screenId == 1) {
                                    if (actionType == 0) {
                                        smsMode = 0;
                                        instance.openTextScreen(3, 4, "", 3, 12);
                                    } else if (actionType == 3 || actionType == 2) {
                                        openWap();
                                    } else if (actionType == 6) {
                                        popScreen();
                                        openConfirm(2);
                                    } else if (actionType == 7) {
                                        popScreen();
                                        openConfirm(0);
                                    } else if (actionType == 8) {
                                        popScreen();
                                        openConfirm(4);
                                    } else if (actionType == 9) {
                                        boolean retry;
                                        if (Validator.lastStatus != 2 && Validator.lastStatus != 3 && Validator.lastStatus != 10) {
                                            if (Validator.lastStatus == 17) {
                                                Validator.logout();
                                                // When the URL opens, the application stop is
                                                // requested through Main.started instead of retrying
                                                // the login.
                                                if (GameScreen.openUrl(Validator.baseUrl)) {
                                                    Main.started = false;
                                                    break;
                                                }
                                                retry = Validator.login(false);
                                            } else if (Validator.lastStatus == 15) {
                                                retry = false;
                                                Validator.resetSession();
                                            } else {
                                                retry = false;
                                            }
                                        } else {
                                            Validator.logout();
                                            retry = Validator.login(false);
                                        }
                                        popScreen();
                                        if (retry) {
                                            openConfirm(lastScoreAction);
                                        }
                                    } else if (actionType == 10) {
                                        popScreen();
                                        openDialog(11);
                                    } else if (actionType == 11) {
                                        popScreen();
                                        performScoreAction(2);
                                    }
                                    break;
                                }
                                // Under pendingState the first confirm is left unhandled for
                                // another consumer, and the second one applies the preview.
                                if (pendingState == 1) {
                                    pendingState = 2;
                                    handled = false;
                                } else {
                                    if (pendingState == 2) {
                                        pendingState = 0;
                                        selectedRow = previewRow;
                                        recalcOffset();
                                        previewRow = -1;
                                        GameScreen.touchMode = -1;
                                        touchPending = false;
                                        Main.sleep(100L);
                                    }
                                    switch (screenId) {
                                        case 0: {
                                            int item = menuIcons[selectedRow];
                                            if (item == 3) {
                                                openWap();
                                            } else if (item == 1 || item == 0) {
                                                screenId = 2;
                                                // Continue resumes the running game only when one
                                                // exists. Otherwise a fresh or saved game starts
                                                // through Progress.start.
                                                if (Progress.hasGameInProgress() && item != 1 && canContinue) {
                                                    Progress.resume(true);
                                                } else {
                                                    canContinue = true;
                                                    boolean resumeSaved = item == 0;
                                                    try {
                                                        Progress.start(resumeSaved);
                                                    } catch (Exception e) {}
                                                }
                                            } else if (item == 2) {
                                                if (smsSupported) {
                                                    if (getProperty("smsfriends") != null) {
                                                        screenId = 16;
                                                        pushScreen(0, true);
                                                    }
                                                } else {
                                                    openDialog(0);
                                                }
                                            } else if (item == 4) {
                                                screenId = 18;
                                                pushScreen(0, true);
                                            } else if (item == 5) {
                                                MusicManager.enabled = !MusicManager.enabled;
                                                String label = MusicManager.enabled ? localize("sound_on") : localize("sound_off");
                                                int row = selectedRow;
                                                // The label is rewrapped in place, so toggling sound
                                                // does not rebuild the menu or move the selection.
                                                menuTexts[row] = wrapText(label, menuFont, menuWidth());
                                                playSoundSafe(10, -1);
                                            } else if (item == 6) {
                                                screenId = 21;
                                                pushScreen(0, true);
                                            } else if (item == 7) {
                                                screenId = 20;
                                                pushScreen(0, true);
                                            } else if (item == 8) {
                                                openDialog(3);
                                            }
                                            break;
                                        }
                                        case 7:
                                            switch (menuIcons[selectedRow]) {
                                                case 0:
                                                    openConfirm(0);
                                                    break;
                                                case 1:
                                                    smsMode = 1;
                                                    instance.openTextScreen(3, 4, "", 3, 12);
                                                    break;
                                                case 2:
                                                    instance.openTextScreen(5, screenId, playerName, 0, 25);
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        case 9:
                                            openConfirm(2);
                                            break;
                                        case 12:
                                            if (selectedRow == menuItemCount - 1) {
                                                popScreen();
                                            }
                                            break;
                                        case 16:
                                            if (menuIcons[selectedRow] == 1) {
                                                openDialog(0);
                                            }
                                            break;
                                        case 17:
                                        case 21: {
                                            int row = selectedRow;
                                            String[] codes = splitString(getProperty("LANGUAGES"), ',');
                                            // The picker leaves out the names that do not render
                                            // (availableLanguages), so each one left out up to the
                                            // row moves the row one code on.
                                            for (int i = 0; i <= row && i < codes.length; i++) {
                                                if (!hasLanguage(getProperty("langname_" + codes[i]))) {
                                                    row++;
                                                }
                                            }
                                            String code;
                                            // An out-of-range row falls back to the first listed
                                            // language code.
                                            if (row >= 0 && row < codes.length) {
                                                code = codes[row];
                                            } else {
                                                code = codes[0];
                                            }
                                            langOverride = code;
                                            langSaved = code;
                                            // The first-run picker is told apart before popping it.
                                            boolean firstRun = screenId == 17;
                                            popScreen();
                                            // The language choice is persisted straight away,
                                            // together with the scores.
                                            saveScores();
                                            if (firstRun) {
                                                openMainMenu();
                                            } else {
                                                pushScreen(0, true);
                                            }
                                            break;
                                        }
                                        case 18:
                                            switch (menuIcons[selectedRow]) {
                                                case 0:
                                                    screenId = 19;
                                                    pushScreen(0, true);
                                                    break;
                                                case 1:
                                                    screenId = 9;
                                                    pushScreen(0, true);
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        case 19:
                                            openConfirm(4);
                                            break;
                                        case 20:
                                            switch (menuIcons[selectedRow]) {
                                                case 0:
                                                    openDialog(12);
                                                    break;
                                                case 1:
                                                    openDialog(13);
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                needsRepaint = true;
                                break;
                            case 11:
                                if (screenId == 7) {
                                    // Backing out of the score screen still records the local high
                                    // score. It then pops both it and the screen below and
                                    // rebuilds the result menu.
                                    insertScore();
                                    popScreen();
                                    popScreen();
                                    pushScreen(0, true);
                                } else if (screenId != 12 && screenId != 16 && screenId != 18 && screenId != 9 && screenId != 19 && screenId != 20 && screenId != 21) {
                                    if (screenId == 1) {
                                        switch (actionType) {
                                            case 0:
                                            case 1:
                                            case 2:
                                            case 4:
                                            case 8:
                                            case 12:
                                            case 13:
                                                popScreen();
                                                scoreWaiting = false;
                                                break;
                                            case 3:
                                                Main.started = false;
                                                break;
                                            case 7:
                                                popScreen();
                                                openConfirm(1);
                                                break;
                                            case 9:
                                                if (Validator.lastStatus == 17) {
                                                    Validator.logout();
                                                    boolean retry = Validator.login(false);
                                                    popScreen();
                                                    if (retry) {
                                                        openConfirm(lastScoreAction);
                                                    }
                                                }
                                                break;
                                            case 11:
                                                popScreen();
                                                popScreen();
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                } else {
                                    popScreen();
                                }
                                needsRepaint = true;
                                break;
                            default:
                                break;
                        }
                        if (screenId == 7 && starsActive) {
                            for (int i = 0; i < starStates.length; i++) {
                                long time = starTimes[i];
                                if (time <= Main.currentTime) {
                                    resetStar(i);
                                } else {
                                    // Frames run down from about 4 to -3 at 200 ms each as the
                                    // star's deadline nears. drawStars shows frames whose absolute
                                    // value is at most 3.
                                    int frame = (int) ((time - Main.currentTime) / 200L) - 3;
                                    if (starStates[i] != frame) {
                                        starStates[i] = frame;
                                        needsRepaint = true;
                                    }
                                }
                            }
                        }
                        break;
                    case 4: {
                        boolean sent = false;
                        try {
                            String message;
                            if (smsMode == 0) {
                                String link = buildScoreUrl(getProperty("frlink"));
                                String fullLink = getInt(properties, "friend-notify", 0) == 1 && Validator.isRegistered() ? link + "?r=" + Validator.login : link;
                                message = replaceFirst(getProperty("smsfriend"), "%link%", fullLink);
                            } else {
                                message = replaceFirst(replaceFirst(getProperty("smsscorefriend"), "%friendlink%", buildScoreUrl(getProperty("friendscorelink"))),
                                        "%score%", "" + Progress.score);
                            }
                            sent = SmsSender.sendSms(friendAddress, message);
                        } catch (Exception e) {}
                        // The wait screen is popped, and for a friend invitation the address entry
                        // screen below it too.
                        popScreen();
                        if (smsMode == 0) {
                            popScreen();
                        }
                        // A failed or thrown send falls through to the SMS error dialog.
                        if (!sent) {
                            openDialog(1);
                        }
                        break;
                    }
                    case 8:
                        performScoreAction(queuedAction);
                        break;
                    case 13:
                        break;
                    case 14:
                        popScreen();
                        screenId = 12;
                        break;
                    case 15:
                        popScreen();
                        openDialog(4);
                        break;
                    default:
                        break;
                }
                // An unhandled command is kept for the next consumer. Everything else is cleared
                // so it fires only once.
                GameScreen.commandId = handled ? -1 : GameScreen.commandId;
            }
        }
    }

    public static void playSound(int soundId, int loops) {
        try {
            soundPlayer.playSound(soundId, loops);
        } catch (Exception e) {}
    }

    private static void drawScrollBar(int top, int bottom, int height) {
        // The scroll bar is hidden by moving its track off screen when the content fits.
        if (contentHeight <= height) {
            hitRects[1][0][0][0] = GameScreen.width << 1;
        } else {
            int margin = itemOffsets[1];
            int trackTop = top - margin;
            int trackBottom = bottom + margin;
            int barX = GameScreen.width - 3 + 1;
            int row = selectedRow;
            // The thumb position is proportional to the selection's offset. With margin 0, height
            // 100, offset 50 and scrollable range 200, thumbY = 80*50/200 = 20 below the track
            // top.
            int thumbY = ((margin << 1) + height - 20) * selectionOffset / (contentHeight - itemHeight(row)) + trackTop;
            if (thumbY + 20 > trackBottom) {
                thumbY = trackBottom - 20;
            }
            GameScreen.graphics.setColor(15925765);
            // While the user drags, the thumb rectangle set by the drag is kept instead of the
            // computed one.
            if (GameScreen.touchMode != 1) {
                setRect(1, 1, barX, thumbY, 3, 20);
            }
            setRect(1, 0, barX, trackTop, 3, trackBottom - trackTop);
            int[] thumb = hitRects[1][1][0];
            if (thumb[0] != -1) {
                GameScreen.graphics.fillRect(thumb[0], thumb[1], thumb[2] - thumb[0], thumb[3] - thumb[1]);
            } else {
                GameScreen.graphics.fillRect(barX, thumbY, 1, 20);
            }
        }
    }

    private static int randomInRange(int min, int max) {
        // The result lies between min and max inclusive. Math.abs of Integer.MIN_VALUE stays
        // negative, which would yield a value below min.
        return Math.abs(random.nextInt()) % (max - min + 1) + min;
    }

    private static String awardDescription(int award) {
        // The description key uses the first award of the tier group, so all three tiers share one
        // text. The award's own name fills %s0 and its threshold fills %s1.
        String text = replaceFirst(localize("award_desc_" + (award - award % 3)), "%s0", localize("award_" + award));
        try {
            text = replaceFirst(text, "%s1", "" + Progress.awardThresholds[award]);
        } catch (Exception e) {}
        return text;
    }

    public static final void onPause() {
        stopSound();
        if (screenId == 2) {
            Progress.pause(true);
        }
        needsRepaint = true;
    }

    private static void drawIcon(int x, int y, int icon) {
        switch (screenId) {
            case 0:
                break;
            case 12:
                // Update-list rows all use one icon except the last, which uses the refresh icon.
                icon = icon == menuItemCount - 1 ? 14 : 13;
                break;
            case 16:
                icon += 11;
                break;
            case 17:
            case 21:
                return;
            case 18:
                icon += 9;
                break;
            case 20:
                icon += 31;
                break;
            default:
                // Screens without their own icon set offset the id by 15 into the score-menu
                // icons.
                icon += 15;
                break;
        }
        GameScreen.graphics.drawImage(images[icon], x, y, 3);
    }

    private static void loadProperties(String path) {
        properties = new Hashtable();
        ResourceStream source = null;
        try {
            DataInputStream in = new DataInputStream(source = new ResourceStream(path));
            while (true) {
                String line = in.readUTF();
                // readUTF throws at end of stream rather than returning null, so the loop ends
                // through the catch below.
                if (line == null) {
                    break;
                }
                int colon = line.indexOf(":");
                // Lines need a key before the colon and a value after it. Both are trimmed.
                if (colon > 0 && colon < line.length() - 1) {
                    String key = line.substring(0, colon).trim();
                    colon++;
                    properties.put(key, line.substring(colon).trim());
                }
            }
            in.close();
        } catch (Exception e) {
        } finally {
            // The loop ends by an exception, which skips the close above.
            try {
                source.close();
            } catch (Exception e) {}
        }
        GameScreen.leftSoftKey = getInt(properties, "ls1", GameScreen.leftSoftKey);
        GameScreen.leftSoftKeyAlt = getInt(properties, "ls2", GameScreen.leftSoftKeyAlt);
        GameScreen.rightSoftKey = getInt(properties, "rs1", GameScreen.rightSoftKey);
        GameScreen.rightSoftKeyAlt = getInt(properties, "rs2", GameScreen.rightSoftKeyAlt);
        if (getInt(properties, "USE_CL", 0) == 1) {
            GameScreen.invertSoftKeys = getInt(properties, "SKI", 0) == 1;
            Main.display.initMenus();
        }
        String[] linkKeys = {"frlink", "friendscorelink", "waplink"};
        for (int i = 0; i < linkKeys.length; i++) {
            String key = linkKeys[i];
            String encoded = (String) properties.get(key);
            if (encoded != null) {
                DataInputStream in = null;
                ByteArrayInputStream bytes = null;
                String link;
                try {
                    // Link values are decoded in place. One that fails to decode is stored as
                    // null.
                    byte[] data = hexToBytes(encoded, 211, true);
                    if (data != null) {
                        bytes = new ByteArrayInputStream(data);
                        in = new DataInputStream(bytes);
                        link = in.readUTF();
                    } else {
                        link = null;
                    }
                } catch (Exception e) {
                    link = null;
                } finally {
                    try {
                        if (in != null) {
                            in.close();
                        }
                        if (bytes != null) {
                            bytes.close();
                        }
                    } catch (Exception e) {}
                }
                properties.put(key, link);
            }
        }
        DataInputStream signature = null;
        try {
            signature = new DataInputStream(new ResourceStream("/res/sign.dat"));
            signature.readByte();
            // Key codes are detected only when the signature resource exists and its first byte
            // can be read.
            checkDevice();
        } catch (Exception e) {
        } finally {
            if (signature != null) {
                try {
                    signature.close();
                } catch (Exception e) {}
            }
        }
    }

    private static String buildScoreUrl(String link) {
        return replaceFirst(replaceFirst(link, "%num%", getProperty("fcatnum")), "%channel%", getProperty("channel"));
    }

    static void popScreen() {
        selectedRow = savedStates[stackDepth][0];
        selectionOffset = savedStates[stackDepth][1];
        contentHeight = savedStates[stackDepth][2];
        menuTextWidth = savedStates[stackDepth][3];
        int previous;
        // The screen id stored one level down is the one being returned to. At depth 1 or below it
        // falls back to the main menu.
        if (stackDepth > 1) {
            previous = savedStates[stackDepth - 1][4];
        } else {
            previous = 0;
        }
        screenId = previous;
        updateHeaderHeight(previous);
        menuTexts = savedMenuTexts[stackDepth];
        menuIcons = savedMenuIcons[stackDepth];
        menuItemCount = savedMenuCounts[stackDepth];
        leftSoftLabel = savedLeftLabels[stackDepth];
        rightSoftLabel = savedRightLabels[stackDepth];
        // Layout is rebuilt only while a screen remains on the stack. The restored menu keeps its
        // saved contentHeight and selection.
        if (--stackDepth >= 0) {
            rowSpacing = screenId != 19 && screenId != 1 && screenId != 9 ? 5 : 0;
            itemWidth = iconSize;
            layoutMode = screenLayoutMode();
            if (screenId == 19) {
                hitRects[2] = new int[lastBoardRow + 1][boardCols][4];
            } else {
                hitRects[2] = new int[menuItemCount][1][4];
            }
            scrollMode = 4;
            needsRepaint = true;
            smoothScroll = 0;
        }
    }

    private static void updateHeaderHeight(int screen) {
        headerHeight = images[27].getHeight();
        // Menus that show the splash image get a taller header to make room for it.
        if (showsSplash(screen) && images[30] != null) {
            headerHeight += images[30].getHeight();
        }
    }

    // the group argument is ignored; soft key rectangles always live in layer 0
    private static boolean isSoftKeyHit(int group, int key) {
        int[] rect = hitRects[0][key][0];
        return GameScreen.touchDownX >= rect[0] && GameScreen.touchDownX <= rect[2] && GameScreen.touchDownY >= rect[1] && GameScreen.touchDownY <= rect[3];
    }

    static void saveScores() {
        try {
            RecordStore store = RecordStore.open("_score", true);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(playerName != null ? playerName : "");
            out.writeUTF(langSaved != null ? langSaved : "");
            int count = 0;
            // Only the leading non-zero scores are stored, so a zero score ends the table.
            while (count < highScores.length && highScores[count] != 0) {
                count++;
            }
            // The record layout is name, language, count, score/name pairs, sound flag, then
            // Validator and Progress data. loadScores reads the same order.
            out.writeByte(count);
            for (int i = 0; i < count; i++) {
                out.writeInt(highScores[i]);
                out.writeUTF(highScoreNames[i]);
            }
            out.writeBoolean(MusicManager.enabled);
            Validator.writeCredentials(out);
            Progress.save(out);
            byte[] data = bytes.toByteArray();
            // All state lives in record 1, which is overwritten once it exists.
            if (store.getRecordCount() != 0) {
                store.replaceFirstRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static boolean showsSplash(int screen) {
        return screen == 0 || screen == 16 || screen == 18 || screen == 20;
    }

    static byte[] utf8Bytes(String text) {
        int length = text.length();
        int size = 0;
        for (int i = 0; i < length; i++) {
            char ch = text.charAt(i);
            // The size pass has to classify characters exactly like the write pass below. A
            // mismatch would overrun or underfill the result array.
            if (ch > '\0' && ch <= '\u007f') {
                size++;
            } else if (ch > '\u07ff') {
                size += 3;
            } else {
                size += 2;
            }
        }
        byte[] result = new byte[size];
        int out = 0;
        for (int i = 0; i < length; i++) {
            char ch = text.charAt(i);
            if (ch > '\0' && ch <= '\u007f') {
                result[out++] = (byte) ch;
            } else if (ch != '\0' && (ch < '\u0080' || ch > '\u07ff')) {
                result[out++] = (byte) (ch >> 12 & 0xf | 0xe0);
                result[out++] = (byte) (ch >> 6 & 0x3f | 0x80);
                result[out++] = (byte) (ch & 0x3f | 0x80);
            } else {
                result[out++] = (byte) (ch >> 6 & 0x1f | 0xc0);
                result[out++] = (byte) (ch & 0x3f | 0x80);
            }
        }
        return result;
    }

    private static int hexDigitValue(int c) {
        // Letters map to 10 and up in both cases. Any other character, including 'G' through 'Z'
        // past the hex range, counts as the same value the arithmetic gives, and non-alphanumerics
        // count as 0.
        return c >= 48 && c <= 57 ? c - 48
                : c >= 65 && c <= 90 ? c - 65 + 10 : c >= 97 && c <= 122 ? c - 97 + 10 : 0;
    }

    static String urlEncode(String text) {
        StringBuffer result = new StringBuffer();
        byte[] bytes = utf8Bytes(text);
        int i = 0;
        while (i < bytes.length) {
            int next = i + 1;
            byte b = bytes[i];
            // Letters, digits and ". - * _" are copied through unchanged, and a space becomes '+',
            // as in form encoding.
            if (b >= 97 && b <= 122 || b >= 65 && b <= 90 || b >= 48 && b <= 57 || b == 46 || b == 45
                    || b == 42 || b == 95) {
                result.append((char) b);
                i = next;
                continue;
            }
            if (b == 32) {
                result.append('+');
                i = next;
                continue;
            }
            // Java bytes are signed, so every byte at or above 0x80 is negative and passes the b <
            // 128 test. The lead-byte tests below are therefore reached only by the compared
            // values as the code has them.
            if (b < 128) {
                appendHexEscape(b, result);
                i = next;
                continue;
            }
            if (b < 224) {
                appendHexEscape(b, result);
                i = next + 1;
                appendHexEscape(bytes[next], result);
                continue;
            }
            if (b < 240) {
                appendHexEscape(b, result);
                int last = next + 1;
                appendHexEscape(bytes[next], result);
                appendHexEscape(bytes[last], result);
                i = last + 1;
                continue;
            }
            // A byte not matched by any branch is skipped without output.
            i = next;
        }
        return result.toString();
    }

    static void openScoreMenu() {
        screenId = 7;
        pushScreen(0, true);
        starsActive = false;
    }

    public static String collectDeviceInfo() {
        String info = "";
        try {
            StringBuffer buffer = new StringBuffer();
            String[][] keys = {{"smsc", "wireless.messaging.sms.smsc"},
                    {"mcc", "com.sonyericsson.net.cmcc", "com.nokia.mid.countrycode"},
                    {"mnc", "com.sonyericsson.net.cmnc", "com.nokia.mid.networkid", "com.nokia.mid.mnc",
                    "com.nokia.mid.networkID"}, {"lac", "com.sonyericsson.net.lac", "com.nokia.mid.lac", "LocAreaCode"},
                    {"cell", "com.sonyericsson.net.cellid", "com.nokia.mid.cellid", "CellID"},
                    {"imsi", "IMSI", "com.nokia.mid.imsi"}, {"platform", "microedition.platform"},
                    {"btooth", "bluetooth.api.version"}, {"obex", "obex.api.version"}};
            for (int i = 0; i < keys.length; i++) {
                String[] keyInfo = keys[i];
                String key = keyInfo[0];
                for (int j = 1; j < keyInfo.length; j++) {
                    String property = System.getProperty(keyInfo[j]);
                    if (property != null) {
                        if (buffer.length() > 0) {
                            buffer.append('&');
                        }
                        buffer.append(key + "=" + urlEncode(property));
                    }
                }
            }
            byte[] src = utf8Bytes(buffer.append("&btclass=" + urlEncode(smsSupported ? "yes" : "no")).toString());
            byte[] encoded = new byte[src.length];
            // Each output byte is the running XOR of the mask and every source byte so far, so a
            // byte depends on all bytes before it. With source bytes 0x61, 0x62 the outputs are
            // 0x31^0x61 = 0x50, then 0x50^0x62 = 0x32.
            byte mask = 49;
            for (int i = 0; i < src.length; i++) {
                mask ^= src[i];
                encoded[i] = mask;
            }
            // The chained bytes are base64-encoded first and then URL-encoded, because '+', '/'
            // and '=' from the base64 alphabet would otherwise be misread in a query string.
            info = urlEncode(new String(base64Encode(encoded, encoded.length)));
        } catch (Exception e) {}
        return info;
    }

    private static void resetStar(int index) {
        starStates[index] = -3;
        // A new star lives 1400 ms, which gives seven 200 ms frames from 4 down to -3.
        starTimes[index] = Main.currentTime + 1400L;
        starPositions[index][0] = randomInRange(starMinX, starMinX + starRangeX);
        starPositions[index][1] = randomInRange(starMinY, starMinY + starRangeY);
    }

    private static boolean hasLanguage(String text) {
        boolean renderable = false;
        try {
            renderable = menuFont.stringWidth(text) > 0;
        } catch (Exception e) {}
        return renderable;
    }

    public static void stopSound() {
        try {
            soundPlayer.stopAll();
        } catch (Exception e) {}
    }

    private static void performScoreAction(int action) {
        int dialog;
        switch (action) {
            case 0:
                if (needsAccountPrompt()) {
                    dialog = 7;
                    scoreWaiting = true;
                    break;
                }
                scoreWaiting = false;
                if (Validator.login(false)) {
                    Progress.mergeAwards(Validator.registerAccount(Progress.awards));
                    insertScore();
                    if ((scoreResult = Validator.submitScores(null, Progress.score, gameId, scoresTable)) == null) {
                        dialog = 9;
                        break;
                    }
                    dialog = 10;
                    break;
                }
                dialog = -1;
                break;
            case 1:
                scoreWaiting = false;
                // Submitting under the default name first asks for a name, and this thread polls
                // until onCommand clears inputPending.
                if (playerName.equals(localize("defaultname"))) {
                    instance.openTextScreen(-1, -1, playerName, 0, 25);
                    // This loop blocks the calling thread every 40 ms until the text box returns.
                    while (inputPending) {
                        Main.sleep(40L);
                    }
                    if (!inputSubmitted) {
                        dialog = -1;
                        break;
                    }
                }
                insertScore();
                if ((scoreResult = Validator.submitScores(playerName, Progress.score, gameId, scoresTable)) == null) {
                    dialog = 9;
                    break;
                }
                dialog = 10;
                break;
            case 2:
                scoreWaiting = false;
                Main.started = !Validator.queryRecords(scoresUrl, gameId, scoresTable, scoreSlot);
                dialog = -1;
                break;
            case 4:
                if (needsAccountPrompt()) {
                    dialog = 8;
                    scoreWaiting = true;
                    break;
                }
                scoreWaiting = false;
                if (Validator.login(false)) {
                    byte[] synced = Validator.registerAccount(Progress.awards);
                    Progress.mergeAwards(synced);
                    // If syncing returns null, the awards are restored and the error dialog is
                    // shown.
                    if (synced == null) {
                        Progress.mergeAwards(Validator.submitAchievements(Progress.awards));
                        dialog = 9;
                        break;
                    }
                }
                dialog = -1;
                break;
            default:
                dialog = -1;
                break;
        }
        lastScoreAction = action;
        // The confirm screen is popped before any result dialog opens, so the dialog returns to
        // the screen under it.
        popScreen();
        if (dialog != -1) {
            openDialog(dialog);
        }
    }

    private static void setTextBody(String text) {
        String[][] lines = textLines = wrapText(text, textFont, textWidth);
        textFirstLine = 0;
        // Only as many lines as fit in the block height are shown at once. The rest scroll in via
        // update.
        textVisibleLines = Math.min(lines.length, textHeight / textFont.lineHeight);
        lastTextScroll = Main.currentTime;
    }

    private static void layoutMenu() {
        scrollMode = -1;
        // Starting at -rowSpacing drops the gap after the last row. Three 40-pixel rows with
        // 5-pixel gaps total 130.
        contentHeight = -rowSpacing;
        selectionOffset = 0;
        int rows = maxRowIndex() + 1;
        for (int i = 0; i < rows; i++) {
            contentHeight += itemHeight(i) + rowSpacing;
        }
        if (screenId == 19) {
            // The award board gets four extra text lines of height for the description box below
            // the grid.
            contentHeight += menuFont.lineHeight << 2;
        }
        playSound(10, -1);
    }

    private static void openConfirm(int action) {
        queuedAction = action;
        screenId = 8;
        pushScreen(0, true);
    }

    private static int menuWidth() {
        int width;
        switch (layoutMode) {
            case 0: {
                int iconArea = itemWidth + 5 + 10;
                width = GameScreen.width - 5 - 5 - iconArea;
                break;
            }
            case 2:
                // Score rows keep room for seven digit widths on the right for the score value.
                width = GameScreen.width - (selectedFont.stringWidth("9") * 7 + 5);
                break;
            default:
                width = GameScreen.width - 10;
                break;
        }
        return width;
    }

    private static int screenLayoutMode() {
        int mode;
        switch (screenId) {
            case 0:
            case 7:
            case 12:
            case 16:
            case 17:
            case 18:
            case 20:
            case 21:
                mode = 0;
                break;
            case 9:
                mode = 2;
                break;
            case 19:
                mode = 3;
                break;
            default:
                mode = 1;
                break;
        }
        return mode;
    }

    private static void recalcOffset() {
        smoothScroll = 0;
        selectionOffset = 0;
        for (int i = 0; i < selectedRow; i++) {
            selectionOffset += itemHeight(i) + rowSpacing;
        }
    }

    private static void advanceLoading() {
        loadingTicks++;
        Main.display.refresh();
    }

    private static void openWap() {
        String url = buildScoreUrl(getProperty("waplink"));
        try {
            Main.platformRequest(url);
            Main.started = true;
        } catch (Exception e) {}
        // The exit variant of the link dialog always stops the app after trying the link.
        if (actionType == 3) {
            Main.started = false;
        }
    }

    private static void detectLanguage() {
        boolean available = true;
        // A saved choice wins over the device locale and enables the language menu item.
        if (langSaved != null) {
            langOverride = langSaved;
            languageSelectable = true;
            langAuto = false;
        } else {
            String previous = langSaved;
            langOverride = null;
            langAuto = false;
            try {
                String locale = System.getProperty("microedition.locale");
                String codes = getProperty("LANGUAGES");
                if (codes == null) {
                    available = false;
                }
                langAuto = available;
                languageSelectable = available;
                if (locale != null && codes != null) {
                    // Only the first two letters of the locale are compared, so "en-US" matches
                    // "en".
                    if (locale.length() != 2) {
                        locale = locale.substring(0, 2);
                    }
                    String[] list = splitString(codes, ',');
                    for (int i = 0; i < list.length; i++) {
                        if (list[i].equals(locale)) {
                            langOverride = locale;
                            langSaved = null;
                            langAuto = false;
                            break;
                        }
                    }
                }
            } catch (Exception e) {}
            if (langAuto && langSaved != null) {
                langOverride = langSaved;
                langAuto = false;
            }
            // The result is saved when no language is stored or when it changed during detection.
            if (langSaved == null || !langSaved.equals(previous)) {
                saveScores();
            }
        }
    }

    private static void loadScores() {
        scoresLoaded = true;
        try {
            RecordStore store = RecordStore.open("_score", false);
            if (store.getRecordCount() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.readFirstRecord(1)));
                // An empty stored string means no value was set.
                playerName = (playerName = in.readUTF()).equals("") ? null : playerName;
                langSaved = (langSaved = in.readUTF()).equals("") ? null : langSaved;
                byte count = in.readByte();
                for (int i = 0; i < count; i++) {
                    highScores[i] = in.readInt();
                    highScoreNames[i] = in.readUTF();
                }
                MusicManager.enabled = in.readBoolean();
                Validator.readCredentials(in);
                Progress.load(in);
                // scoresLoaded stays true when there was no record or the read failed.
                // openMainMenu then saves fresh defaults instead of showing the first-run dialog.
                scoresLoaded = false;
                in.close();
                System.gc();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void drawStars() {
        for (int i = 0; i < starStates.length; i++) {
            int frame = Math.abs(starStates[i]);
            if (frame <= 3) {
                // Frame 0 maps to image 26 and frame 3 to image 23, so a star grows and then
                // shrinks back through the same four images.
                GameScreen.graphics.drawImage(images[26 - frame], starPositions[i][0], starPositions[i][1], 20);
            }
        }
    }

    private static void checkDevice() {
        String[] classes = {"com.siemens.mp.game.Light", "com.motorola.phonebook.PhoneBookRecord",
                "com.nokia.mid.ui.FullCanvas", "net.rim.device.api.system.Application", "com.mot.iden.util.Base64"};
        int[] leftKeys = {-1, -21, -6, 113, -20};
        int[] rightKeys = {4, -22, -7, 112, -21};
        int[] leftAltKeys = {0, 21, 0, 0, 0};
        int[] rightAltKeys = {0, 22, 0, 0, 0};
        for (int i = 0; i < classes.length; i++) {
            boolean found = false;
            try {
                // The first platform class found decides the soft-key codes, and the search stops
                // there.
                Class.forName(classes[i]);
                GameScreen.leftSoftKey = leftKeys[i];
                GameScreen.rightSoftKey = rightKeys[i];
                GameScreen.leftSoftKeyAlt = leftAltKeys[i];
                GameScreen.rightSoftKeyAlt = rightAltKeys[i];
                found = true;
            } catch (ClassNotFoundException e) {}
            if (found) {
                return;
            }
        }
        try {
            if ("".toUpperCase().indexOf("SOFT") >= 0) {
                GameScreen.leftSoftKey = -6;
                GameScreen.rightSoftKey = -7;
            }
            if ("".toUpperCase().indexOf("RIGHT") >= 0) {
                GameScreen.leftSoftKey = -7;
                GameScreen.rightSoftKey = -6;
                return;
            }
            if ("".toUpperCase().indexOf("SOFT") >= 0) {
                GameScreen.leftSoftKey = 6;
                GameScreen.rightSoftKey = 7;
                return;
            }
            if ("".toUpperCase().indexOf("SOFT") >= 0) {
                GameScreen.leftSoftKey = 21;
                GameScreen.rightSoftKey = 22;
                return;
            }
        } catch (Exception e) {}
        boolean rightFound = false;
        boolean leftFound = false;
        for (int code = -127; code < 127 && (!leftFound || !rightFound); code++) {
            try {
                if ("".toUpperCase().indexOf("SOFT") == -1) {
                    if ("".indexOf("1") >= 0) {
                        GameScreen.leftSoftKey = code;
                        leftFound = true;
                    }
                    if ("".indexOf("2") >= 0) {
                        GameScreen.rightSoftKey = code;
                        rightFound = true;
                    }
                }
            } catch (Exception e) {}
        }
    }

    private static void insertScore() {
        if (insertIndex >= 0) {
            // Entries from the slot down move one place, and the last entry falls off the end. The
            // last slot or an empty slot is written directly.
            if (insertIndex != 9 && highScores[insertIndex] != 0) {
                System.arraycopy(highScores, insertIndex, highScores, insertIndex + 1, 10 - insertIndex - 1);
                System.arraycopy(highScoreNames, insertIndex, highScoreNames, insertIndex + 1, 10 - insertIndex - 1);
            }
            highScores[insertIndex] = Progress.score;
            highScoreNames[insertIndex] = playerName;
            saveScores();
            // The index is cleared so the same score cannot be inserted twice.
            insertIndex = -1;
        }
    }

    private static void openMainMenu() {
        // A name loaded with the scores is kept.
        if (playerName == null) {
            playerName = localize("defaultname");
        }
        for (int i = 0; i < highScoreNames.length; i++) {
            if (highScores[i] == 0) {
                highScoreNames[i] = localize("empty");
            }
        }
        screenId = 0;
        pushScreen(0, true);
        if (!scoresLoaded) {
            openDialog(2);
        } else {
            saveScores();
        }
    }

    private static String[] availableLanguages() {
        String[] codes = splitString(getProperty("LANGUAGES"), ',');
        Vector names = new Vector();
        for (int i = 0; i < codes.length; i++) {
            String name = getProperty("langname_" + codes[i]);
            // Names that the menu font renders at zero width are left out of the picker.
            if (hasLanguage(name)) {
                names.addElement(name);
            }
        }
        String[] result = new String[names.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = (String) names.elementAt(i);
        }
        return result;
    }

    private static boolean needsAccountPrompt() {
        // An unregistered user is prompted once. scoreWaiting suppresses a second prompt on the
        // retry.
        return !Validator.isRegistered() && !scoreWaiting;
    }

    private static int maxRowIndex() {
        int last;
        switch (screenId) {
            case 19:
                last = lastBoardRow;
                break;
            default:
                last = menuItemCount - 1;
                break;
        }
        return last;
    }

    private static int maxColumnIndex() {
        int last = boardCols - 1;
        int index = selectedRow * boardCols + last;
        // On the last, partly filled board row the column limit shrinks to the last existing
        // award. With 34 awards and 3 columns, row 11 holds only index 33, so the limit is 0.
        return index > Progress.awards.length - 1 ? Math.max(0, last - (index - (Progress.awards.length - 1))) : last;
    }

    @Override
    public final void onCommand(Command command, Displayable screen) {
        // The game canvas is shown again before handling, so either command returns to it.
        GameScreen.pushScreen(Main.display);
        inputPending = false;
        if (command.getCommandType() == 4) {
            inputSubmitted = true;
            // On the address screen the text is the SMS recipient. Otherwise it is the player
            // name, and a blank entry keeps the old one.
            if (screenId == 3) {
                friendAddress = ((LabeledField) screen).getValue();
            } else {
                String name = ((LabeledField) screen).getValue().trim();
                if (name.equals("")) {
                    name = playerName;
                }
                playerName = name;
                setTextBody(name);
            }
            // A background name prompt (keepScreen) never touches the screen stack. Only the
            // blocked caller continues.
            if (!keepScreen) {
                popScreen();
                // When returning to the score screen, its existing menu is kept and only the
                // selection is reset.
                if ((screenId = returnScreen) != 7) {
                    pushScreen(0, true);
                } else {
                    selectedRow = 0;
                    recalcOffset();
                }
            }
        } else if (!keepScreen) {
            popScreen();
        }
    }
}
