/*
 * Runs the tile-matching board: update() advances a per-frame state machine kept in the static
 * field state, and render() paints what that state needs, using per-cell dirty flags so most
 * frames repaint only the columns that changed. A level is read from a resource into cellData
 * (tile bits) and cellFlags (board bits), filled with random tiles by fillBoard and checked for a
 * legal move by hasValidMove. Play cycles through swap animation, match resolution, clearing and
 * falling, with score, lives, bonuses, timer and particles held in shared static fields. Between
 * levels control passes to SceneManager scenes and to GameScene screens, and every state change
 * goes through setState, which runs that state's entry work.
 */
package com.ixtatec.jewel;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

import unnamed.SceneManager;

/**
 * Nearly all data is static, so one board exists at a time; render both reads and writes that
 * shared state (drawColumn and drawHintMarkers change dirtyCells, render decrements idleTimer), so
 * update and render depend on each other's side effects.
 */
public final class GameScreen implements Scene {

    /**
     * Set by drawBackground when the slide-in ends; while set, drawBoard steps and paints the
     * fader's back layer instead of tiles, and once the fader reports done it hands over to
     * bannerShown.
     */
    private static boolean fadingOut = false;
    /**
     * True from loadLevel until the slide-in reaches its final position; drawBoard and
     * drawProgressBar return at once while it is set, and drawBackground paints the moving board
     * instead.
     */
    private static boolean scrolling = false;
    /**
     * Set after the fade; drawBoard then steps and paints the fader's front cover each frame, and
     * when the cover is complete it clears this flag and sets bonusPending, which starts the level
     * timer.
     */
    private static boolean bannerShown = false;
    /**
     * Set on entering state -3 and cleared by loadLevel; while set, the -3 and -4 screens advance
     * and paint the fader cover instead of redrawing the board first.
     */
    private static boolean menuActive = false;
    /**
     * stage and lastStage are set by updateStageIndex (levelNumber / 5 and (levelNumber - 1) / 5,
     * or 5 and 4 after finalLevel) and pick scene numbers in setState and in state -1.
     */
    private static int stage = 0;
    private static int lastStage = 0;
    public static int levelIndex = 0;
    private static Fader fader;
    private static LoadingScreen overlay;
    public static SceneManager sceneManager;
    private int textY = 0;
    public static boolean finalLevel = false;
    private static boolean levelComplete = false;
    /**
     * Step of the scene sequence run in state -1: -11, then -10, then -12, and the value -13 set
     * after that ends the sequence; setState(-1) decides whether it starts at -11 or -10.
     */
    static int pendingAction = -10;
    private static StringBuffer multiplySign = new StringBuffer("x");
    private static int hudIconId = 0;
    /**
     * iconIds, thumbIds, barFrameIds and levelBackgroundIds are indexed in loadLevel by chapter *
     * 5 + levelNumber / 5, so each entry serves a block of five levels; the images of all other
     * entries are released when a level loads.
     */
    private static int[] iconIds = {
        64, 65, 66, 67, 68, 
        64, 65, 66, 67, 68, 
        68
    };
    private static int tileIconId = 0;
    private static int[] thumbIds = {
        11, 12, 13, 14, 15, 
        11, 12, 13, 14, 15, 
        15
    };
    private static int barIconId = 0;
    private static int[] barFrameIds = {
        0, 1, 2, 3, 4, 
        0, 1, 2, 3, 4, 
        4
    };
    private int animTick = 0;
    /**
     * Read by hasValidMove as eight records of ten bytes: the first two bytes are extents checked
     * against the board size, then four (x, y) offset pairs name four cells; the first two cells
     * must be movable and not both empty, and the tile in the first must equal those in the third
     * and fourth. Each record is also tried with x and y exchanged.
     */
    private static byte[] patternTable = {
        3, 0, 0, 0, 1, 0, 2, 0, 3, 0, 3, 0, 3, 0, 2, 0, 1, 0, 0, 0, 
        2, 1, 2, 1, 2, 0, 0, 0, 1, 0, 2, 1, 1, 1, 1, 0, 0, 0, 2, 0, 
        2, 1, 0, 1, 0, 0, 1, 0, 2, 0, 2, 1, 0, 0, 0, 1, 1, 1, 2, 1, 
        2, 1, 1, 0, 1, 1, 0, 1, 2, 1, 2, 1, 2, 0, 2, 1, 0, 1, 1, 1
    };
    /**
     * Number of ordinary tile types in the level, read from its record; randomTileId returns
     * values 1 to tileTypeCount for ordinary tiles.
     */
    private static int tileTypeCount;
    public static int tileSize;
    /**
     * Half of tileSize; the cursor image is drawn this far right and down from its cell, so it
     * overlaps the cells to its right and below, which is why render and drawSwapPreview deal with
     * a two-by-two block around the cursor.
     */
    private static int cursorOffset;
    /**
     * Frame of the cursor image, 18 pixels per frame; update advances any value other than 0 or 3
     * by one per frame, so once started it stops at 3, and handleInput only picks up a tile while
     * it is 0.
     */
    private static int fallPhase;
    private static int cursorCol;
    private static int cursorRow;
    private static int prevCol;
    private static int prevRow;
    /**
     * Asks render to erase the cursor's previous footprint through drawSwapPreview; selectCell
     * sets it and a full repaint sets it too.
     */
    private static boolean needsRedraw;
    private static int boardCols;
    private static int boardRows;
    /**
     * Screen y of the HUD image's top edge, set in loadLevel as screen height minus that image's
     * height; the gradient, the slide-in and the score placement are bounded by it.
     */
    private static int hudTop;
    public static boolean timedMode;
    public static boolean campaignMode = true;
    public static boolean retryPending = false;
    /**
     * Set by setState(2) and cleared when a fall pass settles; while set, the fall step in update
     * also runs in other non-negative states.
     */
    private static boolean matchPending = false;
    /**
     * True while the player holds a picked-up tile; direction keys then call trySwap instead of
     * moving the cursor, and a tile falling onto the cursor cell drops it.
     */
    private static boolean pieceSelected = false;
    /**
     * False from loadLevel until the fader's front cover completes in drawBoard; the level timer
     * counts down only while it is true.
     */
    private static boolean bonusPending = false;
    /**
     * True while a showUnlockBanner message is open; update then only pumps the text until
     * GameCanvas.pageState reaches 2, and board drawing, particles and the swap animation are
     * skipped.
     */
    private static boolean messageShown = false;
    /**
     * Read from the level record; only its low four bits are used, as the chance out of 128 that
     * randomTileId returns tile type 10, and only once more than 25 cells are filled. For example
     * a rate of 0x13 uses 3, a 3 in 128 chance.
     */
    private static int specialRate;
    private static int hintCol1;
    private static int hintRow1;
    private static int hintCol2;
    private static int hintRow2;
    /**
     * Set to 120 on entering states 0 and 2 and decremented once per render during play; at
     * exactly 0 in state 0 a sound plays, at 0 or below the hint markers appear, and
     * drawHintMarkers restarts it at 120 when it reaches -10.
     */
    private static int idleTimer;
    /**
     * Current machine state: negative values are screens around play (-1 scene sequence, -3 level
     * result, -4 life lost, -5 between levels, -8 score dialog, -9 a GameScene step, -69 return to
     * GameScene), non-negative values are play steps (0 idle, 2 falling, 3 resolving matches, 5
     * clearing, 6 to 8 swap animations).
     */
    public static int state;
    /**
     * State entered when the -8 screen is dismissed; callers set it just before setState(-8) or
     * setState(-9).
     */
    public static int nextState;
    /**
     * Left edge of the board in pixels, computed in loadLevel; every cell-to-pixel conversion uses
     * boardOffsetX + col * tileSize for x and row * tileSize for y, so rows start at the top of
     * the screen.
     */
    public static int boardOffsetX;
    public static int boardOffsetY;
    /**
     * Top-left cell of the pair in the current swap animation, the smaller column and row of the
     * two; swapHorizontal says whether the partner lies to its right or below it.
     */
    private static int swapCol = 0;
    private static int swapRow = 0;
    private static boolean swapHorizontal;
    /**
     * Tile values drawn sliding in states 6 to 8: pendingTileA starts in the top-left swap cell
     * and moves toward the partner, pendingTileB moves the other way; state 7 exchanges them so
     * state 8 plays the move back.
     */
    private static int pendingTileA;
    private static int pendingTileB;
    private static int animFrame;
    /**
     * Reset by setState(2) and after each fall pass; a pass runs when the increment reaches 1, so
     * tiles drop one row per update, and drawColumn multiplies it by tileSize for the vertical
     * offset of vanishing tiles.
     */
    private static int cascadeTimer;
    /**
     * Maps a tile type, the value cellData & 0x1f, to its sprite image id; render and drawColumn
     * index it with the masked value.
     */
    public static int[] tileSpriteIds = {
        0, 37, 38, 39, 40, 41, 0, 0, 0, 0, 
        35, 0, 36
    };
    /**
     * Image id and string id shown on the -4 screen; startRound sets them according to why the
     * life was lost.
     */
    private static int iconIndex;
    private static int iconFrame;
    /**
     * Tile per cell, indexed [col][row]: bits 0 to 4 are the tile type with 0 meaning empty, 0x20
     * marks a tile found in a match or still falling, and 0x40 and 0x80 are layers that a match
     * peels one at a time (0x80 becomes 0x40, 0x40 is removed); a tile with either layer can't be
     * picked up or swapped.
     */
    public static byte[][] cellData;
    /**
     * Second buffer for match resolution: state 3 writes the next board here and then swaps the
     * arrays, so afterwards this holds the board as it was before the clear, which drawColumn uses
     * to animate vanishing tiles in state 5.
     */
    private static byte[][] prevCellData;
    /**
     * Board layout per cell: 0 means no cell; bits 0 to 2 are a counter where 1 means the tile can
     * move and higher values drop by one per match; the 8 bit picks the overlay image; 0x10 and
     * 0x40 start clearing animations; 0x20 is set by a cell's first match from chapter 1 on and by
     * collectCell; 0x80 marks a collected cell.
     */
    static byte[][] cellFlags;
    /**
     * First and last rows with nonzero cellFlags in each column, or -1 when the column has none,
     * filled by computeColumnBounds; the fall step refills at the top row, and fillBoard and state
     * 3 treat the bottom row specially for tile types 10 and 12.
     */
    private static int[] topRowOfCol;
    private static int[] bottomRowOfCol;
    /**
     * Count of nonzero bytes among the level record's 64 cell bytes; randomTileId only produces
     * type 10 while this exceeds 25.
     */
    private static int filledCellCount;
    private static int comboCount;
    /**
     * Cells that drawBoard repaints on the next frame; drawColumn clears the flag for each row it
     * paints and sets it again for cells that are still animating.
     */
    private static boolean[][] dirtyCells;
    private static boolean cursorDirty;
    /**
     * Last score turned into scoreText, so the digits are rebuilt only on change; -1 forces a
     * rebuild, which render does on each full repaint.
     */
    private static int cachedScore = -1;
    private static int cachedScoreWidth = -1;
    /**
     * Chain bonus across consecutive match passes: each pass with matches adds matchCount minus 2,
     * capped at 10, and a pass with no matches resets it to 0.
     */
    private static int cascadeCombo = 0;
    /**
     * Time bonus shown on the result screen, 10000 * timeLeft / timeLimit; progressShown counts up
     * toward it in state -3.
     */
    private static int progressTarget = 0;
    private static int progressShown = 0;
    private StringBuffer scoreText = new StringBuffer();
    private StringBuffer resultText = new StringBuffer();
    /**
     * Floating score per cell, -1 meaning none; state 3 writes the points, and render draws them
     * while scoreFloatTime counts down from 5, resetting them to -1 when it reaches 0.
     */
    private static byte[][] cellScores;
    private static int scoreFloatTime;
    private StringBuffer floatText = new StringBuffer();
    private static int lastFloatValue = -1;
    private static int floatHalfWidth = -1;
    private StringBuffer levelLabel = new StringBuffer();
    private StringBuffer stageLabel = new StringBuffer();
    /**
     * Ticks left in the level, set to timeLimit on load and decremented once per update in play;
     * going below 0 costs a life, and the result screen drains it into the time bonus.
     */
    private static int timeLeft;
    /**
     * Level time in update ticks: the record's time byte times 720, plus 1440 from chapter 1 on;
     * for example a byte of 10 gives 7200, or 8640 in chapter 1.
     */
    private static int timeLimit;
    /**
     * Blocks further cursor steps for three updates while a direction is held; handleInput zeroes
     * it when no key is held, and the -3 and -4 screens accept a key only while it is 0.
     */
    private static int moveCooldown;
    /**
     * Score at which addScore grants the next life; it rises by 50000 each time one is granted.
     */
    public static int nextBonusScore = 0;
    private static boolean levelLoaded;
    private static boolean centeredText;
    /**
     * timerFrozen, skipNextCheck and forceNoMoves are driven by GameCanvas cheat flags in state 0:
     * the first stops the countdown, the second makes the next level-done check pass, the third
     * makes the next hasValidMove report no move.
     */
    private static boolean timerFrozen = false;
    private static boolean skipNextCheck = false;
    private static boolean forceNoMoves = false;
    /**
     * Frames left for the extra-life text; addScore sets 18 and drawBonusFlash counts it down,
     * raising the text by one pixel per frame.
     */
    private static int bonusFlashTimer = 0;
    /**
     * Story text and heading ids for showStageText; a heading of -1 shows only the text, and a
     * text of -1 makes state -5 load the next level without the story scene.
     */
    private static int titleTextId = 152;
    private static int subtitleTextId = 149;
    private static boolean initializing = true;
    private static boolean showingLoadError;
    private static boolean waitingForDialog = false;
    /**
     * Background tile image for the current block of five levels; -1 selects the colour gradient,
     * and ids of 91 or more make drawBackground fill black.
     */
    private static int bgSpriteId = 5;
    /**
     * Bonuses held, capped at 99; one is earned when a type 12 tile is matched, one is spent with
     * key mask 131072 to collect the cursor cell, and drawHintCount shows the count.
     */
    static int bonusCount;
    private StringBuffer hintText = new StringBuffer();
    /**
     * Set when a type 12 tile is matched; setState(2) turns it into one bonus once the clear has
     * finished.
     */
    private static boolean pendingMatchBonus = false;
    /**
     * Set by trySwap when the target is an empty board cell, so the move is kept without a match;
     * state 3 then goes to state 5 without the clear sound so the tile can fall, and the
     * empty-cell banner is held back.
     */
    private static boolean cellPlacedFlag = false;
    /**
     * Set by hasValidMove when no move exists but a bonus is held; the hint then marks the bonus
     * counter instead of two cells.
     */
    private static boolean showHint = false;
    public static int levelNumber = 0;
    /**
     * Set when chapter 0 ends, so that after the ending story state -1 runs again with the first
     * level's story.
     */
    private static boolean levelIntroPending = false;
    /**
     * Set when a later chapter ends; it hides the level label and makes loadLevel return to
     * GameScene instead of loading a level.
     */
    private static boolean hideLevelText = false;
    /**
     * Consumed by setState(5) to skip the clear sound once.
     */
    private static boolean skipClear = false;
    public static boolean levelStarted = false;
    public static int bestLevelNumber = 0;
    public static int chapter = 0;
    public static int bestChapter = 0;
    public static int lives = 3;
    public static int score = 0;
    /**
     * Gradient endpoints as red, green and blue; loadLevel splits each difference into 25 steps.
     */
    private static int[] colorStart = {
        0xb2, 0x00, 0x1d
    };
    private static int[] colorEnd = {
        0xfb, 0xb5, 0x07
    };
    /**
     * Per-band colour steps in 16.16 fixed point; for red, 0xfb - 0xb2 = 73 and 73 / 25 = 2.92,
     * stored as 191365.
     */
    private static int colorStepR;
    private static int colorStepG;
    private static int colorStepB;
    /**
     * Height of one gradient band in whole pixels, hudTop / 25 rounded down; for example hudTop
     * 250 gives bands of 10 pixels.
     */
    private static int colorStripHeight;
    /**
     * Slot into the per-language image arrays, set from GameCanvas.languageIndex during setup.
     */
    public static int pageIndex = 1;
    public static int menuSelection = 0;
    private int frameCount = 0;
    
    // Image ids, one per language
    private static int[] completeImageIds = { 16, 19, 20, 17, 18 };
    /**
     * Indexed by pageIndex; drawLevelInfo draws this image above the lives line.
     */
    public static final int[] pauseImageIds = { 69, 72, 73, 70, 71 };
    private static int[] noMovesImageIds = { 57, 60, 61, 58, 59 };
    private static int[] timesUpImageIds = { 83, 86, 87, 84, 85 };
    public static final int[] readyImageIds = { 74, 77, 78, 75, 76 };
    public static final int[] goImageIds = { 26, 29, 30, 27, 28 };
    public static final int[] levelImageIds = { 47, 50, 51, 48, 49 };
    
    /**
     * Background image per block of five levels, indexed by chapter * 5 + levelNumber / 5.
     */
    private static int [] levelBackgroundIds = { 5, 6, 7, 8, 9, 5, 6, 7, 8, 9, 9};
    
    // Story text ids for each level, indexed by chapter * 25 + level
    private static int[] levelTextIds = {
        152, 153, 154, 155, 156, 157, 158, 159, 160, 161, 162, 163, 164, 165, 166, 167, 168, 169, 170,
        171, 172, 173, 174, 175, 176, 177, 178, 179, 180, 181, 182, 183, 184, 185, 186, 187, 188, 189, 190, 191,
        192, 193, 194, 195, 196, 197, 198, 199, 200, 201, 202, 203, 204, 205, 206
    };
    
    // Story heading ids for each level (-1 for none), indexed by chapter * 25 + level
    private static int[] levelThemeIds = {
        149, 149, 149, 149, 149, 149, 149, 149, 149, 149, 149, 149, 149, 149, 149, 149, 149, 149, 149,
        149, 149, 149, 149, 149, 149, -1, 150, 150, 150, 150, 150, 150, 150, 150, 150, 151, 151, 151, 151, 151,
        150, 150, 149, 149, 149, 151, 149, 149, 151, 149, -1, -1, -1, -1, -1
    };
    
    // Story text ids shown at the end of each chapter
    private static int[] bossTextIds = { 214, 216, -1 };
    
    /**
     * One bit per entry of unlockTextIds; showUnlockBanner shows each message once and clears its
     * bit, and 255 enables all eight.
     */
    public static int unlockMask = 255;
    private static int[] unlockTextIds = {
        207, 208, 209, 210, 211, 212, 213, 215
    };
 
 /**
  * One row of ARGB pixels for drawFadeStrip, built on first use at that call's width;
  * Integer.MIN_VALUE is 0x80000000, black at alpha 128, so each row darkens what lies beneath it.
  */
 private static int[] fadeRowPixels = null;
 /**
  * Offset of the slide-in: loadLevel starts fadeX at the screen width and fadeY at 50, and
  * drawBackground lowers them by 15 and 5 per frame down to 0.
  */
 private static int fadeX;
 private static int fadeY;
 /**
  * Y of the HUD during the slide-in, starting at the screen height and rising by 6 per frame until
  * it reaches hudTop; drawProgressBar draws the HUD image at this y.
  */
 private static int barY;
 
 // Enables the floating score numbers
 public static boolean animated = true;
 
 /**
  * Clip box and frame number of the low-time warning image drawn over the HUD; the frame is
  * selected by shifting the image left by arrowFrames * arrowW inside the clip.
  */
 private int arrowX = 76;
 private int arrowY = 16;
 private int arrowW = 30;
 private int arrowH = 30;
 private int arrowFrames = 4;
 
 
 /**
  * Half the board width in pixels, set by loadLevel; the -3 and -4 screens place their banner
  * image at boardHalfWidth >> 1.
  */
 private static int boardHalfWidth = 0;
 /**
  * Sixteen particle groups of 32 particles each; group g owns indices g * 32 to g * 32 + 31 of the
  * five arrays below and stays active while any of its particles has a life below 5.
  */
 private static boolean[] particleActive = new boolean[16];
 private static int[] particleX = new int[512];
 private static int[] particleY = new int[512];
 private static int[] particleVX = new int[512];
 private static int[] particleVY = new int[512];
 private static int[] particleLife = new int[512];
 /**
  * Cycles 0, 1, 2; particle life only advances when it is 0, so each particle ages once every
  * third update.
  */
 private static int particleTick = 0;
 
    /**
     * Starts loading the image set listed in /seq.bin when it is not yet in memory and shows the
     * loading screen; the board arrays and the first level are set up later by update once loading
     * ends.
     */
    public GameScreen() {
        campaignMode = true;
        short[] sequence;
        if (!GameCanvas.imagesReady(sequence = GameCanvas.loadShortArray("/seq.bin", 33))) {
            GameCanvas.loadingScreen = true;
            GameCanvas.startImageLoad(sequence);
        }
        initializing = true;
    }

    
    // Main game loop: updates all game logic every frame
    public final void update() {
        frameCount++;
        // Initial resource loading
        if (initializing) {
            // Language indices 0 and 1 both map to slot 0 and higher indices shift down by one;
            // for example languageIndex 3 gives pageIndex 2.
            pageIndex = GameCanvas.languageIndex - (GameCanvas.languageIndex == 0 ? 0 : 1);
            // Only the current language's banner images stay in memory.
            for (int index = 0; index < completeImageIds.length; index++) {
                if (pageIndex != index) {
                    GameCanvas.images[completeImageIds[index]] = null;
                    GameCanvas.images[pauseImageIds[index]] = null;
                    GameCanvas.images[noMovesImageIds[index]] = null;
                    GameCanvas.images[timesUpImageIds[index]] = null;
                    GameCanvas.images[readyImageIds[index]] = null;
                    GameCanvas.images[goImageIds[index]] = null;
                    GameCanvas.images[levelImageIds[index]] = null;
                }
            }
            // Requests the current language's banners; loadNextImage advances the loader, and the
            // setup below waits for a frame in which GameCanvas.loading is false.
            GameCanvas.loadImage(completeImageIds[pageIndex]);
            GameCanvas.loadImage(pauseImageIds[pageIndex]);
            GameCanvas.loadImage(noMovesImageIds[pageIndex]);
            GameCanvas.loadImage(timesUpImageIds[pageIndex]);
            GameCanvas.loadImage(readyImageIds[pageIndex]);
            GameCanvas.loadImage(goImageIds[pageIndex]);
            GameCanvas.loadNextImage();
            if (!GameCanvas.loading) {
                // When loading has ended, loaded decides between setting up the board and quitting
                // the application.
                if (GameCanvas.loaded) {
                    GameCanvas.fullRepaint = true;
                    initializing = false;
                    updateStageIndex();
                    // tileSize is the height of the sprite for tile type 1 and cursorOffset is
                    // half of it; for example a 28-pixel sprite gives an offset of 14.
                    cursorOffset = (tileSize = GameCanvas.images[tileSpriteIds[1]].getHeight()) >> 1;
                    fallPhase = 0;
                    moveCooldown = 0;
                    // All per-cell arrays are 8 by 8 and indexed [col][row]; loadLevel sets
                    // boardCols and boardRows to 8 to match.
                    prevCellData = new byte [8][];
                    cellData = new byte[8][];
                    cellFlags = new byte[8][];
                    dirtyCells = new boolean[8][];
                    cellScores = new byte[8][];
                    topRowOfCol = new int[8];
                    bottomRowOfCol = new int[8];
                    for (int index = 0; index < 8; index++) {
                        prevCellData[index] = new byte[8];
                        cellData[index] = new byte[8];
                        cellFlags[index] = new byte[8];
                        dirtyCells[index] = new boolean[8];
                        cellScores[index] = new byte[8];
                    }
                    messageShown = false;
                    bonusPending = false;
                    levelIntroPending = false;
                    hideLevelText = false;
                    levelStarted = false;
                    centeredText = true;
                    // Picks the current level's story before entering state -1, which shows it
                    // through showStageText.
                    titleTextId = levelTextIds[chapter * 25 + levelNumber];
                    subtitleTextId = levelThemeIds[chapter * 25 + levelNumber];
                    if (levelNumber >= 1) {
                        try {
                            String appProperty;
                            // When the MIDlet property checked here equals Y, from level 1 on a
                            // fixed text replaces the story and no heading is shown.
                            if ((appProperty = GameCanvas.midlet.getAppProperty("UNITYDEMOMODE")) != null && appProperty.equals("Y")) {
                                titleTextId = 218;
                                subtitleTextId = -1;
                            }
                        } catch (NumberFormatException ex) {
                        }
                    }
                    // Outside campaign mode the level loads at once, with no story scene.
                    if (!campaignMode) {
                        levelLoaded = false;
                        loadLevel(levelNumber);
                        comboCount = 0;
                        return;
                    }
                    // Both branches enter state -1, so retryPending does not change the path taken
                    // here.
                    if (retryPending) {
                        setState(-1);

                    } else {
                        setState(-1);
                    }
                } else {
                    // A failed image load ends the application.
                    GameCanvas.quitApp();
                }
            }
            return;
        }
        
        // Game logic: handle input, animations, and state transitions
        if (messageShown) {
            GameCanvas.refreshText();
            if (GameCanvas.pageState == 2) {
                messageShown = false;
                GameCanvas.repaintNeeded = true;
                if (InputCanvas.getSlotItem(1) != 4) {
                    InputCanvas.setSlotItem(4, 1);
                    GameCanvas.repaintNeeded = true;
                }
                GameCanvas.hasSavedState = true;
            }
            return;
        }
        // With a saved state pending, only GameScene.tick runs and the board stays frozen.
        if (GameCanvas.stateSaved) {
            GameCanvas.repaintNeeded = true;
            GameScene.tick();
            return;
        }
        // Keeps item 4 in slot 1 in every state except -1, -8 and -9.
        if (state != -1 && !messageShown && state != -8 && state != -9 && InputCanvas.getSlotItem(1) != 4) {
            InputCanvas.setSlotItem(4, 1);
            GameCanvas.repaintNeeded = true;
        }
        // The -3, -4 and -5 screens show item 3 in slot 0.
        switch (state) {
            case -5:
            case -4:
            case -3:
                if (InputCanvas.getSlotItem(0) != 3) {
                    InputCanvas.setSlotItem(3, 0);
                }
        }
        // Key mask 262144 saves the game state and skips the rest of this update, except on the
        // scene and score screens.
        if (InputCanvas.isPressed(262144) != 0 && state != -1 && state != -8 && state != -9) {
            GameCanvas.saveState();
            return;
        }
        if (moveCooldown > 0) {
            moveCooldown--;
        }
        // The level timer only runs during play, after the intro cover has finished
        // (bonusPending), and while timerFrozen is off.
        if (state >= 0 && !timerFrozen && bonusPending) {
            timeLeft--;
        }
        // startRound(0) costs a life and switches to state -4, whose negative value stops this
        // check from firing again.
        if (state >= 0 && timeLeft < 0) {
            startRound(0);
        }
        if (++particleTick >= 3) {
            particleTick = 0;
        }
        // Moves every particle of each active group by its velocity and adds 1 to its vertical
        // velocity, a steady downward pull; the group is switched off once all 32 of its particles
        // have a life of 5 or more.
        for (int slot = 0; slot < 16; slot++) {
            if (particleActive[slot]) {
                int slotBase = slot << 5;
                particleActive[slot] = false;
                for (int offset = 0; offset < 32; offset++) {
                    int particleIndex = slotBase + offset;
                    particleX[particleIndex] += particleVX[particleIndex];
                    particleY[particleIndex] += particleVY[particleIndex];
                    particleVY[particleIndex]++;
                    if (particleTick == 0) {
                        particleLife[particleIndex]++;
                    }
                    if (particleLife[particleIndex] < 5) {
                        particleActive[slot] = true;
                        GameCanvas.repaintNeeded = true;
                    }
                }
            }
        }
        if (fallPhase != 0 && fallPhase != 3) {
            fallPhase++;
            needsRedraw = true;
            GameCanvas.repaintNeeded = true;
        }
        // Key mask 131072 in state 0 spends a bonus on the cursor cell when that cell is movable,
        // has no 0x40 or 0x80 layer and is not yet collected: the cell is collected and emptied,
        // and the clear runs through state 5.
        if (InputCanvas.isPressed(131072) != 0 && state == 0 && !pieceSelected && bonusCount > 0 && (cellFlags[cursorCol][cursorRow] & 7) == 1 && (cellData[cursorCol][cursorRow] & 0x40) == 0 && (cellData[cursorCol][cursorRow] & 0x80) == 0 && (cellFlags[cursorCol][cursorRow] & 0x80) == 0) {
            needsRedraw = true;
            spawnParticles(cursorCol * tileSize + boardOffsetX, cursorRow * tileSize, 32);
            collectCell(cursorCol, cursorRow);
            cellData[cursorCol][cursorRow] = 0;
            dirtyCells[cursorCol][cursorRow] = true;
            bonusCount--;
            GameCanvas.repaintNeeded = true;
            setState(5);
            return;
        }
        // The fall step runs in state 2, and in any non-negative state while matchPending is set;
        // cursor input keeps working during it unless a tile is picked up.
        if (state == 2 || state >= 0 && matchPending) {
            if (!pieceSelected) {
                handleInput();
            }
            if (++cascadeTimer >= 1) {
                int hasEmptyAbove = 0;
                int hasFilledAbove = 0;
                // Scans bottom-up so each tile moves at most one row per pass: an empty movable
                // cell takes the value of the movable cell above it, which is then emptied and
                // filled in turn as the scan moves up.
                for (int row = boardRows - 1; row >= 1; row--) {
                    for (int col = boardCols - 1; col >= 0; col--) {
                        if (cellData[col][row] == 0 && (cellFlags[col][row] & 7) == 1) {
                            if ((cellFlags[col][row - 1] & 7) == 1) {
                                byte value;
                                // Moving an empty value down is recorded in hasEmptyAbove and
                                // moving a tile in hasFilledAbove; these two decide when the fall
                                // ends.
                                if ((value = cellData[col][row - 1]) == 0) {
                                    hasEmptyAbove = 1;
                                } else {
                                    hasFilledAbove = 1;
                                    // The moved tile keeps bit 0x20 while the board cell below it
                                    // is empty or itself still marked, so it counts as still
                                    // falling; on the bottom row or above a settled tile the bit
                                    // is cleared.
                                    if (row != boardRows - 1 && cellFlags[col][row + 1] != 0 && (cellData[col][row + 1] == 0 || (cellData[col][row + 1] & 0x20) != 0)) {
                                        value = (byte) (value & ~0x20| 0x20);
                                    } else {
                                        value &= ~0x20;
                                    }
                                }
                                // A tile landing on the picked-up cursor cell drops the pick-up.
                                if (col == cursorCol && row == cursorRow && pieceSelected) {
                                    pieceSelected = false;
                                }
                                setCellData(col, row, value);
                                setCellData(col, row - 1, 0);
                            }
                        } else if ((cellFlags[col][row] & 7) != 0) {
                            // A cell that received nothing in this pass loses the falling mark.
                            cellData[col][row] &= ~0x20;
                        }
                    }
                }
                // Each column whose top board cell is empty gets a new random tile there;
                // randomTileId may open a banner as a side effect.
                for (int col = boardCols - 1; col >= 0; col--) {
                    if (topRowOfCol[col] != -1 && (cellFlags[col][topRowOfCol[col]] & 7) == 1 && cellData[col][topRowOfCol[col]] == 0) {
                        setCellData(col, topRowOfCol[col], randomTileId());
                        hasFilledAbove = 1;
                    }
                }
                // The fall ends on the first pass that did not move both an empty value and a
                // tile; state 3 then checks the new board for matches.
                if (!(hasEmptyAbove != 0 && hasFilledAbove != 0)) {
                    matchPending = false;
                    setState(3);
                }
                cascadeTimer = 0;
            }
        }
        // With a tile picked up, direction masks 1, 2, 4 and 8 try a swap with the cell above,
        // below, left or right, guarded by the board edges, and mask 16 puts the tile back.
        if (state >= 0 && pieceSelected) {
            if (InputCanvas.isPressed(1) != 0) {
                if (cursorRow > 0) {
                    trySwap(cursorCol, cursorRow, cursorCol, cursorRow - 1);
                }
            } else if (InputCanvas.isPressed(2) != 0) {
                if (cursorRow < boardRows - 1) {
                    trySwap(cursorCol, cursorRow, cursorCol, cursorRow + 1);
                }
            } else if (InputCanvas.isPressed(4) != 0) {
                if (cursorCol > 0) {
                    trySwap(cursorCol, cursorRow, cursorCol - 1, cursorRow);
                }
            } else if (InputCanvas.isPressed(8) != 0) {
                if (cursorCol < boardCols - 1) {
                    trySwap(cursorCol, cursorRow, cursorCol + 1, cursorRow);
                }
            } else if (InputCanvas.isPressed(16) != 0) {
                pieceSelected = false;
                setState(2);
                dirtyCells[cursorCol][cursorRow] = true;
            }
        }
        switch (state) {
            case -9:
                // State -9 runs one GameScene step per update.
                if (GameCanvas.hasSavedState) {
                    GameCanvas.hasSavedState = false;
                }
                GameScene.instance.tickStep();
                break;
            case -8:
                // In -8 the score list scrolls; once GameScene input is free and no dialog is up,
                // a pending load error or missing ServerWorker data is shown in the message box
                // first, then key mask 131088 goes on to nextState.
                GameScene.scrollScores();
                if (GameCanvas.hasSavedState) {
                    GameCanvas.hasSavedState = false;
                }
                if (!GameScene.inputLocked && !waitingForDialog) {
                    if (showingLoadError) {
                        showingLoadError = false;
                        GameCanvas.showText(10, 29, 220, 250, GameScene.messageBuffer, false, false, false);
                        waitingForDialog = true;
                        return;
                    }
                    if (!ServerWorker.dataLoaded) {
                        GameCanvas.showText(10, 29, 220, 250, GameScene.messageBuffer, false, false, false);
                        waitingForDialog = true;
                        return;
                    }
                    if (InputCanvas.getSlotItem(0) != 3) {
                        InputCanvas.setSlotItem(3, 0);
                        GameCanvas.repaintNeeded = true;
                    }
                    // 131088 is 131072 plus 16, so either of those keys continues.
                    if (InputCanvas.isPressed(131088) != 0) {
                        setState(nextState);
                    }
                    break;
                }
                // While GameScene holds input locked, slot 0 is cleared; otherwise text input is
                // handled and slot 0 shows item 3.
                if (!GameScene.inputLocked) {
                    GameCanvas.handleTextInput(false, false);
                    if (InputCanvas.getSlotItem(0) != 3) {
                        InputCanvas.setSlotItem(3, 0);
                        GameCanvas.repaintNeeded = true;
                    }
                } else if (InputCanvas.getSlotItem(0) >= 0) {
                    InputCanvas.setSlotItem(-1, 0);
                    GameCanvas.repaintNeeded = true;
                }
                // Dismissing the dialog after the data has loaded starts ServerWorker request 19
                // and shows string 75 again instead of leaving; without the data it goes on to
                // nextState.
                if (waitingForDialog && InputCanvas.isPressed(131088) != 0) {
                    if (ServerWorker.dataLoaded) {
                        new ServerWorker(19, null, null, 0).start();
                        GameScene.messageBuffer.setLength(0);
                        GameScene.messageBuffer.append(GameCanvas.mainFont.getString(75));
                        GameCanvas.showText(10, 29, 220, 250, GameScene.messageBuffer, false, false, false);
                        InputCanvas.setSlotItem(-1, 0);
                        waitingForDialog = false;
                        return;
                    }
                    setState(nextState);
                }
                return;
            case -5:
                // State -5: a key disposes the scene, then either shows the next story through
                // state -1 or, when titleTextId is -1, loads the next level directly.
                if (InputCanvas.isPressed(131088) != 0) {
                    sceneManager.disposeScene();
                    InputCanvas.commitKeys();
                    if (titleTextId != -1) {
                        setState(-1);
                        break;
                    }
                    loadLevel(levelNumber);
                }
                break;
            case -4:
                // State -4: key mask -1 has every bit set. With lives left the same level reloads;
                // with none, outside campaign the level menu opens, and in campaign a score
                // accepted by saveSlot goes through the -8 dialog before -69.
                if (InputCanvas.isPressed(-1) != 0 && moveCooldown == 0) {
                    if (lives <= 0) {
                        if (!campaignMode) {
                            if (!GameCanvas.imagesReady(GameScene.endScript)) {
                                GameCanvas.startImageLoad(GameScene.endScript);
                                GameCanvas.loadingScreen = true;
                                GameScene.loading = true;
                            }
                            openLevelMenu();
                            return;
                        }
                        titleTextId = 125;
                        subtitleTextId = -1;
                        if (saveSlot(score)) {
                            nextState = -69;
                            setState(-8);
                            return;
                        }
                        setState(-69);
                        return;
                    }
                    loadLevel(levelNumber);
                }
                break;
            case -3:
                // Count-up: each update raises the shown bonus by 4000000 / timeLimit and removes
                // 400 ticks while the gap exceeds 4500000 / timeLimit, then snaps; e.g. timeLimit
                // 7200 and timeLeft 3600 give target 5000, steps of 555 up to 4440, then 5000,
                // with 3200 ticks drained.
                if (progressShown + 4500000 / timeLimit < progressTarget) {
                    if (timeLeft - 400 > 0) {
                        timeLeft -= 400;
                    } else {
                    timeLeft = 0;
                    }
                    progressShown += 4000000 / timeLimit;
                } else {
                    progressShown = progressTarget;
                }
                // A key skips the count-up if it is still running; once it has finished, the key
                // moves on.
                if (InputCanvas.isPressed(-1) != 0 && moveCooldown == 0) {
                    if (!campaignMode) {
                        if (!GameCanvas.imagesReady(GameScene.endScript)) {
                            GameCanvas.startImageLoad(GameScene.endScript);
                            GameCanvas.loadingScreen = true;
                            GameScene.loading = true;
                        }
                        openLevelMenu();
                        return;
                    }
                    if (progressShown >= progressTarget) {
                        try {
                            String appProperty;
                            // When the MIDlet property equals Y, the run stops after level 1's
                            // result by re-entering state -1 with the fixed text.
                            if ((appProperty = GameCanvas.midlet.getAppProperty("UNITYDEMOMODE")) != null && appProperty.equals("Y") && levelNumber >= 1) {
                                titleTextId = 218;
                                subtitleTextId = -1;
                                InputCanvas.resetKeys();
                                setState(-1);
                                System.out.println("DEMOMODE DONE");
                                return;
                            }
                        } catch (NumberFormatException ex) {
                        }
                        // levelNumber has already been advanced or reset to 0, so this runs after
                        // every fifth level: online players with operator type 2 or 3 go to the
                        // GameScene step, others see the score dialog when saveSlot accepts the
                        // score, and all end in state -5.
                        if (levelNumber % 5 == 0) {
                            if (ServerWorker.operatorEnabled && !ServerWorker.isGuest && (ServerWorker.operatorType == 3 || ServerWorker.operatorType == 2)) {
                                nextState = -5;
                                setState(-9);
                                return;
                            } else if (saveSlot(score)) {
                                nextState = -5;
                                setState(-8);
                                return;
                            }
                        }
                        setState(-5);
                        break;
                    } else {
                        progressShown = progressTarget;
                    }
                }
                break;
            case -1:
                // On resume from a pause, the music is chosen from the type of scene now shown.
                if (GameCanvas.pauseRequested) {
                    if (sceneManager.isSceneOfType(2)) {
                        GameCanvas.soundPlayer.playMusic(1);
                    } else if (sceneManager.isSceneOfType(3)) {
                        GameCanvas.soundPlayer.playMusic(2);
                    } else if (sceneManager.isSceneOfType(5)) {
                        GameCanvas.soundPlayer.playMusic(3);
                    } else if (sceneManager.isSceneOfType(4) || sceneManager.isSceneOfType(6) || sceneManager.isSceneOfType(7)) {
                        GameCanvas.soundPlayer.playMusic(4);
                    }
                    GameCanvas.pauseRequested = false;
                }
                // The scene manager reports that the current scene finished; pendingAction then
                // picks the next step of the sequence.
                if (sceneManager.updateScene()) {
                    // Step -11 follows the extra scene played at a fifth-level boundary: switch to
                    // scene 0, show the story, and continue at -10.
                    if (pendingAction == -11) {
                        sceneManager.changeScene(0);
                        pendingAction = -10;
                        if (SceneManager.introEnabled) {
                            showStageText();
                        }
                        GameCanvas.soundPlayer.close();
                        break;
                    }
                    // Step -10 plays scene 13 + stage with the loading overlay prepared on top.
                    if (pendingAction == -10) {
                        sceneManager.changeScene(13 + stage);
                        overlay = LoadingScreen.getInstance();
                        overlay.prepare();
                        pendingAction = -12;
                        break;
                    }
                    // Step -12 drops the scene and releases the overlay; the next finished scene
                    // ends the sequence below.
                    if (pendingAction == -12) {
                        sceneManager.disposeScene();
                        overlay = LoadingScreen.getInstance();
                        overlay.release();
                        pendingAction = -13;
                        if (levelComplete) {
                            levelComplete = false;
                        }
                        break;
                    }
                    // End of the sequence: reload every image the ImageCache listed, then continue
                    // into game over, the follow-up story, or the level itself.
                    ImageCache cache = ImageCache.getInstance();
                    for (int index = 0; index < cache.loadedIndices.size(); index++) {
                        GameCanvas.loadImage((Integer) cache.loadedIndices.elementAt(index));
                    }
                    cache.loaded = false;
                    // With no lives, outside campaign control returns to GameScene; in campaign it
                    // goes to the online step, the score dialog or straight to GameScene, and the
                    // property check skips score saving.
                    if (lives <= 0) {
                        if (!campaignMode) {
                            if (!GameCanvas.imagesReady(GameScene.endScript)) {
                                GameCanvas.startImageLoad(GameScene.endScript);
                                GameCanvas.loadingScreen = true;
                                GameScene.loading = true;
                            }
                            GameCanvas.loadProgress();
                            GameCanvas.switchScreen(GameScene.instance, false);
                            GameScene.textShown = false;
                            return;
                        }
                        int demoMode = 0;
                        try {
                            String appProperty;
                            if ((appProperty = GameCanvas.midlet.getAppProperty("UNITYDEMOMODE")) != null && appProperty.equals("Y")) {
                                demoMode = 1;
                            }
                        } catch (NumberFormatException ex) {
                        }
                        if (demoMode == 0 && ServerWorker.operatorEnabled && !ServerWorker.isGuest && (ServerWorker.operatorType == 3 || ServerWorker.operatorType == 2)) {
                            nextState = -69;
                            setState(-9);
                            return;
                        }
                        if (demoMode == 0 && saveSlot(score)) {
                            nextState = -69;
                            setState(-8);
                            return;
                        }
                        GameScene.instance.finishStep();
                        GameCanvas.switchScreen(GameScene.instance, false);
                        return;
                    }
                    // After chapter 0's ending story, the first level's story still has to be
                    // shown, so state -1 restarts with its text.
                    if (levelIntroPending) {
                        levelIntroPending = false;
                        titleTextId = levelTextIds[chapter * 25 + levelNumber];
                        subtitleTextId = levelThemeIds[chapter * 25 + levelNumber];
                        setState(-1); 
                        return;
                    }
                    levelLoaded = false;
                    loadLevel(levelNumber);
                    comboCount = 0;
                }
                break;
            case 0:
                // State 0 puts item 133 in slot 0; drawHintCount only draws the bonus count while
                // that item is there.
                if (InputCanvas.getSlotItem(0) != 133) {
                    InputCanvas.setSlotItem(133, 0);
                    GameCanvas.repaintNeeded = true;
                }
                if (timeLeft < 0) {
                    startRound(0);
                }
                if (!pieceSelected) {
                    handleInput();
                }
                // Cheat flags from GameCanvas, each consumed once: win the level, toggle the
                // timer, force no moves, expire the timer, and add a bonus.
                if (GameCanvas.cheatWinLevel) {
                    GameCanvas.cheatWinLevel = false;
                    skipNextCheck = true;
                    setState(3);
                    return;
                }
                if (GameCanvas.cheatFreezeTimer) {
                    GameCanvas.cheatFreezeTimer = false;
                    timerFrozen = !timerFrozen;
                }
                if (GameCanvas.cheatNoMoves) {
                    GameCanvas.cheatNoMoves = false;
                    forceNoMoves = true;
                    setState(3);
                }
                if (GameCanvas.cheatTimeUp) {
                    GameCanvas.cheatTimeUp = false;
                    timeLeft = -1;
                }
                if (GameCanvas.cheatAddBonus) {
                    showUnlockBanner(0);
                    GameCanvas.cheatAddBonus = false;
                    if (++bonusCount > 99) {
                        bonusCount = 99;
                    }
                    GameCanvas.repaintNeeded = true;
                }
                break;
            case 3:
                if (!pieceSelected) {
                    handleInput();
                }
                // Resolves matches on the settled board. The scan reads cellData and writes the
                // next board into prevCellData, so clearing one cell can't hide a run from cells
                // checked later in the same pass.
                int matchCount = 0;
                int normalMatches = 0;
                int scoreDelta = 0;
                int hasLoose = 0;
                for (int row = 0; row < boardRows; row++) {
                    for (int col = 0; col < boardCols; col++) {
                        int special = 0;
                        int tileType = cellData[col][row] & 0x1f;
                        // Tile types 10 and 12 that reach a column's bottom board row are removed
                        // as a match but score nothing.
                        if (row == bottomRowOfCol[col] && (tileType == 10 || tileType == 12)) {
                            prevCellData[col][row] = 0;
                            dirtyCells[col][row] = true;
                            matchCount++;
                            continue;
                        }
                        if (tileType != 0 && isPartOfMatch(col, row)) {
                            // Movable cells (counter 1) are scored here; cells with a higher
                            // counter keep their tile and lose one count in the branch below.
                            if ((cellFlags[col][row] & 7) == 1) {
                                int bonusFlag = 0;
                                // A layered tile loses one layer and stays in place: 0x40 is
                                // stripped, 0x80 becomes 0x40.
                                if ((cellData[col][row] & 0x40) != 0) {
                                    prevCellData[col][row] = (byte) (cellData[col][row] & ~0x40);
                                    bonusFlag = 1;
                                } else if ((cellData[col][row] & 0x80) != 0) {
                                    prevCellData[col][row] = (byte) (cellData[col][row] & ~0x80);
                                    prevCellData[col][row] = (byte) (prevCellData[col][row] | 0x40);
                                    bonusFlag = 1;
                                } else {
                                    prevCellData[col][row] = 0;
                                }
                                cellScores[col][row] = 0;
                                if (bonusFlag != 0) {
                                    spawnParticles(col * tileSize + boardOffsetX, row * tileSize, 32);
                                    dirtyCells[col][row] = true;
                                    matchCount++;
                                } else if (tileType == 12) {
                                    pendingMatchBonus = true;
                                    collectCell(col, row);
                                } else if (tileType == 10 && cascadeCombo == 0) {
                                    cellScores[col][row] = -75;
                                    scoreDelta -= 75;
                                    special = 1;
                                    spawnParticles(col * tileSize + boardOffsetX, row * tileSize, 32);
                                    if ((cellFlags[col][row] & 0x80) != 0 && chapter >= 1) {
                                        comboCount--;
                                    } else {
                                        cellFlags[col][row] &= ~0x20;
                                    }
                                    cellFlags[col][row] &= ~0x80;
                                    cellFlags[col][row] |= 0x10;
                                } else if ((cellFlags[col][row] & 0x80) == 0) {
                                    if (chapter >= 1 && (cellFlags[col][row] & 0x20) == 0) {
                                        spawnParticles(col * tileSize + boardOffsetX, row * tileSize, 32);
                                        cellFlags[col][row] |= 0x20;
                                        scoreDelta += 25;
                                        cellScores[col][row] += 25;
                                    } else {
                                        collectCell(col, row);
                                        scoreDelta += 50;
                                        cellScores[col][row] += 50;
                                    }
                                } else {
                                    spawnParticles(col * tileSize + boardOffsetX, row * tileSize, 32);
                                }
                                matchCount++;
                                // Type 10 penalties are left out of normalMatches, so they earn no
                                // chain bonus.
                                if (special == 0) {
                                    normalMatches++;
                                }
                                dirtyCells[col][row] = true;
                            } else {
                                // Counter above 1: the tile stays, the count drops by one, 0x40
                                // starts the counter animation and the 8 bit is cleared; e.g. a
                                // count of 3 becomes 2.
                                prevCellData[col][row] = cellData[col][row];
                                cellFlags[col][row]--;
                                cellFlags[col][row] |= 0x40;
                                cellFlags[col][row] &= ~8;
                                dirtyCells[col][row] = true;
                                matchCount++;
                            }
                        } else {
                            prevCellData[col][row] = cellData[col][row];
                            // An empty board cell after a pass with no placed tile is remembered
                            // for the banner below.
                            if (tileType == 0 && cellFlags[col][row] != 0 && !cellPlacedFlag) {
                                hasLoose = 1;
                            }
                        }
                    }
                }
                // After the swap cellData holds the new board and prevCellData the old one.
                byte[][] swapped = prevCellData;
                prevCellData = cellData;
                cellData = swapped;
                int phase;
                if (matchCount == 0) {
                    cascadeCombo = 0;
                    if (hasLoose != 0) {
                        showUnlockBanner(2);
                    }
                    phase = 0;
                } else {
                    // For example a first pass clearing three chapter 0 cells scores 3 * 50,
                    // raises cascadeCombo to 1, floats 51 on each cell and adds 150 + 3 * 1 = 153;
                    // a following pass of four cells raises it to 3.
                    if ((cascadeCombo += matchCount - 3 + 1) > 10) {
                        cascadeCombo = 10;
                    }
                    scoreFloatTime = 5;
                    for (int col = 0; col < boardCols; col++) {
                        for (int row = 0; row < boardRows; row++) {
                            // Negative floats, the -75 penalty, don't get the chain bonus.
                            if (cellScores[col][row] >= 0) {
                                cellScores[col][row] += cascadeCombo;
                            }
                        }
                    }
                    addScore(scoreDelta + normalMatches * cascadeCombo);
                    phase = 1;
                }
                // Any match goes to state 5 to animate the clear.
                if (phase != 0) {
                    if (cellPlacedFlag) {
                        cellPlacedFlag = false;
                    }
                    setState(5);
                    break;
                }
                // A tile moved onto an empty cell with no match still passes through state 5 so
                // the fall step runs, without the clear sound.
                if (cellPlacedFlag) {
                    skipClear = true;
                    cellPlacedFlag = false;
                    setState(5);
                    break;
                }
                int levelDone;
                // The level is done when every cell with nonzero flags carries 0x80, or at once
                // when skipNextCheck is set.
                scan: {
                    if (!skipNextCheck) {
                        for (int row = 0; row < boardRows; row++) {
                            for (int col = 0; col < boardCols; col++) {
                                if ((cellFlags[col][row] & 0x80) == 0 && cellFlags[col][row] != 0) {
                                    levelDone = 0;
                                    break scan;
                                }
                            }
                        }
                    } else {
                        skipNextCheck = false;
                    }
                    levelDone = 1;
                }
                if (levelDone != 0) {
                    int chapterNow = chapter;
                    int levelNow = levelNumber;
                    // Best progress is tracked only for campaign chapters 0 and 1.
                    if (campaignMode && chapterNow < 2) {
                        if (chapterNow > bestChapter) {
                            bestChapter = chapterNow;
                            bestLevelNumber = levelNow;
                        } else if (chapterNow == bestChapter && levelNow > bestLevelNumber) {
                            bestLevelNumber = levelNow;
                        }
                    }
                    if (campaignMode) {
                        levelNumber++;
                    }
                    // Time bonus from the remaining fraction: e.g. timeLeft 3600 of 7200 gives
                    // 5000; it is added to the score now and counted up on screen in state -3.
                    if ((progressTarget = 10000 * timeLeft / timeLimit) < 0) {
                        progressTarget = 0;
                    }
                    progressShown = 0;
                    addScore(progressTarget);
                    // A chapter ends after 5 levels in timed mode or 25 otherwise: its ending text
                    // replaces the story and the level counter resets, and after chapter 1 play
                    // switches to timed mode with chapter 0.
                    if (timedMode && levelNumber >= 5 || !timedMode && levelNumber >= 25) {
                        titleTextId = bossTextIds[chapter];
                        subtitleTextId = -1;
                        if (chapter < 1) {
                            levelIntroPending = true;
                            hideLevelText = false;
                        } else {
                            hideLevelText = true;
                        }
                        finalLevel = true;
                        levelComplete = true;
                        levelNumber = 0;
                        if (++chapter >= 2) {
                            timedMode = chapter == 2;
                            chapter = 0;
                        }
                    } else {
                        titleTextId = levelTextIds[chapter * 25 + levelNumber];
                        subtitleTextId = levelThemeIds[chapter * 25 + levelNumber];
                    }
                    // Progress is saved before the result screen opens.
                    GameCanvas.saveProgress();
                    setState(-3);
                    break;
                }
                // No legal move and no bonus costs a life through startRound(1).
                if (!hasValidMove()) {
                    startRound(1);
                    break;
                }
                setState(0);
                break;
            case 5:
                if (!pieceSelected) {
                    handleInput();
                }
                // The clear animation lasts three frames; then flags 0x10 and 0x40 are cleared on
                // every cell and the fall starts.
                if (++animFrame >= 3) {
                    for (int row = 0; row < boardRows; row++) {
                        for (int col = 0; col < boardCols; col++) {
                            cellFlags[col][row] &= ~0x50;
                        }
                    }
                    setState(2);
                }
                break;
            case 6:
                // Kept swap: after three frames the cursor follows its tile and the board is
                // checked for matches.
                if (++animFrame >= 3) {
                    moveSelection();
                    setState(3);
                }
                break;
            case 7:
                // Rejected swap: the data was already swapped back, so the pending tiles are
                // exchanged and state 8 animates them returning.
                if (++animFrame >= 3) {
                    moveSelection();
                    int tmp = pendingTileA;
                    pendingTileA = pendingTileB;
                    pendingTileB = tmp;
                    setState(8);
                }
                break;
            case 8:
                if (++animFrame >= 3) {
                    moveSelection();
                    setState(2);
                }
                break;
        }
        if (GameCanvas.pauseRequested) {
            GameCanvas.pauseRequested = false;
        } 
    }

    /**
     * Opens the campaign level selection menu screen.
     * Loads the scene and sets current level/chapter indicators before showing
     * it.
     */
    private static void openLevelMenu() {
        // Hands control to GameScene's level menu, seeded with the current position.
        GameCanvas.switchScreen(GameScene.instance, false);
        GameScene.instance.changeState(4);
        GameScene.instance.handleKey(0, 9);
        // Counter 0 holds the current level and 3 the chapter; counter 2 is the highest open
        // level: bestLevelNumber + 1 in the best chapter, 25 in an earlier one; e.g. chapter 0
        // with bestChapter 1 gives 25.
        GameScene.stepCounters[0] = levelNumber + 1;
        GameScene.stepCounters[3] = chapter + 1;
        if (GameScene.stepCounters[3] == bestChapter + 1) {
            GameScene.stepCounters[2] = bestLevelNumber + 1;
        } else {
            if (GameScene.stepCounters[3] < bestChapter + 1) {
                GameScene.stepCounters[2] = 25;
            } else {
                GameScene.stepCounters[2] = bestLevelNumber + 1;
            }
        }
        GameScene.currentStep = menuSelection;
        GameScene.textShown = false;
        if (SceneManager.titleEnabled) {
            sceneManager.changeScene(1);
        }
        GameCanvas.loadProgress();
    }

    /**
     * Main paint method: draws all game graphics.
     * Handles rendering for loading screen, game board, HUD, and all visual
     * effects.
     */
    public final void render(Graphics graphics) {
        // During setup only the loading screen is drawn.
        if (initializing) {
            GameCanvas.soundPlayer.close();
            GameCanvas.paintLoading(graphics);
            return;
        }
        // Full-screen states -1, -5, -8 and -9 take over unless a saved state or banner is
        // showing.
        if (!GameCanvas.stateSaved && !messageShown) {
            if (state == -1) {
                sceneManager.paint(graphics);
                // The loading overlay covers the scene unless levelComplete is set, and is left
                // off at level 1 when JewelQ23D.unityDemoMode is set.
                if (LoadingScreen.ready && !levelComplete && (!JewelQ23D.unityDemoMode || levelNumber != 1)) {
                    overlay.paint(graphics);
                }
                return;
            }
            if (state == -5) {
                sceneManager.paint(graphics);
                if (!SceneManager.levelsEnabled) {
                    graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                }
                int lineY = 2 * GameCanvas.mainFont.lineHeight;
                stageLabel.setLength(0);
                stageLabel.append(GameCanvas.mainFont.getString(123));
                stageLabel.append('\u00a0');
                stageLabel.append(lives);
                int stageX = (GameCanvas.screenWidth >> 1) - (GameCanvas.mainFont.measureText(stageLabel.toString()) >> 1);
                GameCanvas.mainFont.drawText(graphics, stageX, lineY, stageLabel);
                // chapterEnd is set once levelNumber reaches the chapter's level count (5 timed,
                // 25 otherwise); in chapter 0 the label then shows the next chapter's first level.
                int chapterEnd = !timedMode && levelNumber >= 25 || timedMode && levelNumber >= 5 ? 1 : 0;
                int levelY = lineY + GameCanvas.mainFont.lineHeight;
                levelLabel.setLength(0);
                levelLabel.append(GameCanvas.mainFont.getString(124));
                levelLabel.append('\u00a0');
                if (chapterEnd != 0 && chapter < 1) {
                    levelLabel.append(chapter + 2);
                } else {
                    levelLabel.append(chapter + 1);
                }
                levelLabel.append("-");
                if (chapterEnd != 0 && chapter < 1) {
                    levelLabel.append(1);
                } else {
                    levelLabel.append(levelNumber + 1);
                }
                int levelX = (GameCanvas.screenWidth >> 1) - (GameCanvas.mainFont.measureText(levelLabel.toString()) >> 1);
                if ((chapterEnd == 0 || chapter < 1) && !hideLevelText) {
                    GameCanvas.mainFont.drawText(graphics, levelX, levelY, levelLabel);
                }
                return;
            }
            // State -8 repaints board and HUD on a full repaint, then a black dialog box at (10,
            // 29) sized 220 by 250 with a grey 0x999999 border holding pending text, an online
            // message or the high score list.
            if (state == -8) {
                if (GameCanvas.repaintNeeded) {
                    drawBackground(graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    drawBoard(graphics);
                    drawProgressBar(graphics);
                    drawScore(graphics);
                }
                graphics.setClip(10, 29, 220, 250);
                graphics.setColor(0);
                graphics.fillRect(10, 29, 220, 250);
                graphics.setColor(10066329);
                graphics.drawRect(10, 29, 219, 249);
                if (!GameScene.inputLocked && !waitingForDialog) {
                    if (showingLoadError) {
                        GameCanvas.repaintNeeded = true;
                        GameCanvas.paintText(graphics);
                        return;
                    }
                    if (ServerWorker.operatorEnabled && !ServerWorker.isGuest) {
                        if (ServerWorker.dataLoaded) {
                            MessageDialog.paint(graphics);
                            return;
                        }
                        if (!waitingForDialog) {
                            waitingForDialog = true;
                            GameCanvas.showText(10, 29, 220, 250, GameScene.messageBuffer, false, false, false);
                        }
                        GameCanvas.paintText(graphics);
                        return;
                    }
                    GameScene.drawHighScores(graphics);
                    return;
                }
                GameCanvas.paintText(graphics);
                return;
            }
            // State -9 darkens the board and HUD with drawFadeStrip and draws GameScene's step
            // over them.
            if (state == -9) {
                if (GameCanvas.repaintNeeded) {
                    drawBackground(graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    drawProgressBar(graphics);
                    drawScore(graphics);
                    drawFadeStrip(graphics, 0, 0, GameCanvas.screenWidth, hudTop);
                }
                GameScene.instance.drawStep(graphics);
                return;
            }
        } else if (state == -1 || state == -5) {
            if (GameCanvas.repaintNeeded) {
                graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                GameScene.hintsEnabled = false;
                GameScene.paintGame(graphics);
                GameScene.hintsEnabled = true;
                drawLevelInfo(graphics);
            }
            return;
        }
        // The idle countdown runs here in render rather than in update, and only during play with
        // no banner.
        if (state >= 0 && !messageShown && --idleTimer == 0 && state == 0 && !GameCanvas.stateSaved) {
            GameCanvas.soundPlayer.playEffect(6);
        }
        // The cursor image spans its cell and the right, lower and diagonal neighbours, so a dirty
        // cell among those four means the cursor must be redrawn after the board.
        int dirtyNeighbor = 0;
        if ((dirtyCells[cursorCol][cursorRow] ? 1 : cursorCol < boardCols - 1 && dirtyCells[cursorCol + 1][cursorRow] ? 1 : cursorRow < boardRows - 1 && dirtyCells[cursorCol][cursorRow + 1] ? 1 : cursorCol < boardCols - 1 && cursorRow < boardRows - 1 && dirtyCells[cursorCol + 1][cursorRow + 1] ? 1 : 0) != 0) {
            dirtyNeighbor = 1;
        }
        // Full repaint: backdrop, a cursor erase, a fresh score text and the slot icons.
        if (GameCanvas.repaintNeeded) {
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            drawBackground(graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            needsRedraw = true;
            cachedScore = -1;
            if (state >= 0 && pieceSelected) {
                cursorDirty = true;
            }
            InputCanvas.paintSlots(graphics);
        }
        // Swap animation: both cells get their board background and overlays back, then the two
        // tiles slide toward each other over them.
        if (!GameCanvas.stateSaved && !messageShown && (state == 6 || state == 7 || state == 8)) {
            if (GameCanvas.repaintNeeded) {
                drawBoard(graphics);
                GameCanvas.repaintNeeded = false;
            }
            drawParticles(graphics);
            drawSwapPreview(graphics);
            prevCol = cursorCol;
            prevRow = cursorRow;
            int swapX = swapCol * tileSize + boardOffsetX;
            int swapY = swapRow * tileSize;
            drawTileAt(graphics, swapCol, swapRow);
            if ((cellFlags[swapCol][swapRow] & 0x80) != 0) {
                graphics.drawImage(GameCanvas.images[31], swapX, swapY, Graphics.LEFT | Graphics.TOP);
            } else if ((cellFlags[swapCol][swapRow] & 0x20) != 0) {
                graphics.drawImage(GameCanvas.images[80], swapX, swapY, Graphics.LEFT | Graphics.TOP);
            }
            if (swapHorizontal) {
                drawTileAt(graphics, swapCol + 1, swapRow);
                if ((cellFlags[swapCol + 1][swapRow] & 0x80) != 0) {
                    graphics.drawImage(GameCanvas.images[31], swapX + tileSize, swapY, Graphics.LEFT | Graphics.TOP);
                } else if ((cellFlags[swapCol + 1][swapRow] & 0x20) != 0) {
                    graphics.drawImage(GameCanvas.images[80], swapX + tileSize, swapY, Graphics.LEFT | Graphics.TOP);
                }
            } else {
                drawTileAt(graphics, swapCol, swapRow + 1);
                if ((cellFlags[swapCol][swapRow + 1] & 0x80) != 0) {
                    graphics.drawImage(GameCanvas.images[31], swapX, swapY + tileSize, Graphics.LEFT | Graphics.TOP);
                } else if ((cellFlags[swapCol][swapRow + 1] & 0x20) != 0) {
                    graphics.drawImage(GameCanvas.images[80], swapX, swapY + tileSize, Graphics.LEFT | Graphics.TOP);
                }
            }
            // Each frame moves a third of a tile; e.g. tileSize 30 gives 0, 10 and 20 pixels for
            // animFrame 0 to 2.
            int offset = tileSize * animFrame / 3;
            int tileAX;
            int tileAY;
            int tileBX;
            int tileBY;
            if (swapHorizontal) {
                tileAX = swapX + offset;
                tileBX = swapX + tileSize - offset;
                tileBY = swapY;
                tileAY = swapY;
                // The swap cells stay dirty so they are repainted cleanly once the animation ends.
                dirtyCells[swapCol + 1][swapRow] = true;
            } else {
                tileBX = swapX;
                tileAX = swapX;
                tileAY = swapY + offset;
                tileBY = swapY + tileSize - offset;
                dirtyCells[swapCol][swapRow + 1] = true;
            }
            dirtyCells[swapCol][swapRow] = true;
            // A zero pending tile is an empty cell and is not drawn.
            if (pendingTileB != 0) {
                graphics.setClip(tileBX, tileBY, tileSize, tileSize);
                graphics.drawImage(GameCanvas.images[tileSpriteIds[pendingTileB & 0x1f]], tileBX, tileBY, Graphics.LEFT | Graphics.TOP);
                if ((pendingTileB & 0x40) != 0) {
                    graphics.drawImage(GameCanvas.images[24], tileBX, tileBY, Graphics.LEFT | Graphics.TOP);
                } else if ((pendingTileB & 0x80) != 0) {
                    graphics.drawImage(GameCanvas.images[32], tileBX, tileBY, Graphics.LEFT | Graphics.TOP);
                }
            }
            if (pendingTileA != 0) {
                graphics.setClip(tileAX, tileAY, tileSize, tileSize);
                graphics.drawImage(GameCanvas.images[tileSpriteIds[pendingTileA & 0x1f]], tileAX, tileAY, Graphics.LEFT | Graphics.TOP);
                if ((pendingTileA & 0x40) != 0) {
                    graphics.drawImage(GameCanvas.images[24], tileAX, tileAY, Graphics.LEFT | Graphics.TOP);
                } else if ((pendingTileA & 0x80) != 0) {
                    graphics.drawImage(GameCanvas.images[32], tileAX, tileAY, Graphics.LEFT | Graphics.TOP);
                }
            }
            int unusedA = 0;
            int unusedB = 0;
            int cursorX;
            int cursorY;
            // The cursor rides on the tile that started under it: tile A starts in the top-left
            // swap cell, tile B in its partner.
            if (cursorCol == swapCol && cursorRow == swapRow) {
                cursorX = tileAX + cursorOffset;
                cursorY = tileAY + cursorOffset;
            } else {
                cursorX = tileBX + cursorOffset;
                cursorY = tileBY + cursorOffset;
            }
            graphics.setClip(cursorX, cursorY, 18, GameCanvas.images[22].getHeight());
            graphics.drawImage(GameCanvas.images[22], cursorX - fallPhase * 18, cursorY, Graphics.LEFT | Graphics.TOP);
            drawScore(graphics);
            drawHintCount(graphics);
            drawProgressBar(graphics);
            return;
        }
        drawBoard(graphics);
        if (!GameCanvas.stateSaved && !messageShown) {
            // State -3: the board, then the language's result banner with the bonus count, and a
            // prompt that shows on frames 11 to 19 of a 20-frame cycle once moveCooldown is 0.
            if (state == -3) {
                GameCanvas.repaintNeeded = true;
                int unusedA = 0;
                int unusedB = 0;
                if (!menuActive) {
                    drawBoard(graphics);
                }
                graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                textY = hudTop - (GameCanvas.mainFont.lineHeight << 1);
                int contentY;
                // Banner ids below 91 draw the image; otherwise string 129 is centred in its
                // place.
                if (completeImageIds[pageIndex] < 91) {
                    if (menuActive) {
                        fader.advance();
                        fader.paintCover(graphics);
                    }
                    int imageX = GameCanvas.screenWidth - GameCanvas.images[completeImageIds[pageIndex]].getWidth() >> 1;
                    int imageY = GameCanvas.screenHeight - GameCanvas.images[completeImageIds[pageIndex]].getHeight() >> 1;
                    graphics.setClip(imageX, imageY - 12, GameCanvas.images[completeImageIds[pageIndex]].getWidth(), GameCanvas.images[completeImageIds[pageIndex]].getHeight() + (GameCanvas.mainFont.lineHeight << 2));
                    graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    // The shift binds after the subtraction, so the banner's y is boardHalfWidth
                    // >> 1; e.g. a 224-pixel board puts it at y 56.
                    graphics.drawImage(GameCanvas.images[completeImageIds[pageIndex]], imageX, GameCanvas.screenHeight - (GameCanvas.screenHeight - boardHalfWidth) >> 1, Graphics.LEFT | Graphics.TOP);
                    contentY = imageY + ((GameCanvas.images[completeImageIds[pageIndex]].getHeight() >> 2) * 3 + 6);
                    drawFrame(graphics, 0, contentY, GameCanvas.screenWidth, (GameCanvas.mainFont.lineHeight << 1) + 3);
                } else {
                    int centerX = GameCanvas.screenWidth >> 1;
                    int centerY = GameCanvas.screenHeight - GameCanvas.mainFont.lineHeight >> 1;
                    int textWidth = GameCanvas.mainFont.measureString(129);
                    GameCanvas.mainFont.drawString(graphics, centerX - (textWidth >> 1), centerY, 129);
                    contentY = centerY + GameCanvas.mainFont.lineHeight;
                }
                GameCanvas.mainFont.measureString(121);
                int unusedD = 0;
                resultText.setLength(0);
                resultText.append(GameCanvas.mainFont.getString(121));
                resultText.append('\u00a0');
                resultText.append(progressShown);
                int textX = GameCanvas.screenWidth - GameCanvas.mainFont.measureText(resultText.toString()) >> 1;
                GameCanvas.mainFont.drawText(graphics, textX, contentY, resultText);
                if (animTick > 10 && moveCooldown <= 0) {
                    GameCanvas.mainFont.drawString(graphics, GameCanvas.screenWidth - GameCanvas.mainFont.measureString(28) >> 1, contentY + GameCanvas.mainFont.lineHeight, 28);
                }
                animTick++;
                animTick %= 20;
                drawProgressBar(graphics);
                drawBonusFlash(graphics);
            }
            // State -4 uses the same layout with the cause image and string set by startRound,
            // plus string 122 as the heading.
            if (state == -4) {
                GameCanvas.repaintNeeded = true;
                int unusedA = 0;
                int unusedB = 0;
                if (!menuActive) {
                    drawBoard(graphics);
                }
                graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                textY = hudTop - (GameCanvas.mainFont.lineHeight << 1);
                // Cause image ids below 91 draw the image and a frame band; otherwise the cause
                // string is drawn instead.
                if (iconIndex < 91) {
                    if (menuActive) {
                        fader.advance();
                        fader.paintCover(graphics);
                    }
                    int imageX = GameCanvas.screenWidth - GameCanvas.images[iconIndex].getWidth() >> 1;
                    GameCanvas.images[iconIndex].getHeight();
                    graphics.drawImage(GameCanvas.images[iconIndex], imageX, GameCanvas.screenHeight - (GameCanvas.screenHeight - boardHalfWidth) >> 1, Graphics.LEFT | Graphics.TOP);
                    GameCanvas.images[iconIndex].getHeight();
                    drawFrame(graphics, 0, textY, GameCanvas.screenWidth, GameCanvas.mainFont.lineHeight << 1);
                } else {
                    GameCanvas.mainFont.drawString(graphics, GameCanvas.screenWidth - GameCanvas.mainFont.measureString(iconFrame) >> 1, textY + GameCanvas.mainFont.lineHeight, iconFrame);
                }
                int textWidth = GameCanvas.mainFont.measureString(122);
                GameCanvas.mainFont.drawString(graphics, (GameCanvas.screenWidth >> 1) - (textWidth >> 1), textY + (GameCanvas.mainFont.lineHeight >> 2), 122);
                if (animTick > 10 && moveCooldown <= 0) {
                    GameCanvas.mainFont.drawString(graphics, GameCanvas.screenWidth - GameCanvas.mainFont.measureString(28) >> 1, textY + GameCanvas.mainFont.lineHeight, 28);
                }
                animTick++;
                animTick %= 20;
                drawScore(graphics);
                drawHintCount(graphics);
            }
            // Hints on two cells are drawn before the cursor and HUD; the bonus-counter hint is
            // drawn after the HUD below, so it is not painted over.
            if (!showHint && state == 0 && idleTimer <= 0) {
                drawHintMarkers(graphics);
            }
            // Erases the previous cursor footprint when the cursor moved or a cell under it
            // changed.
            if (state >= 0 && (needsRedraw || dirtyNeighbor != 0)) {
                if (needsRedraw) {
                    needsRedraw = false;
                    drawSwapPreview(graphics);
                }
                if (pieceSelected) {
                    cursorDirty = true;
                }
            }
            // The picked-up tile gets a two-pixel green 0x00FF00 frame.
            if (cursorDirty) {
                cursorDirty = false;
                graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                graphics.setColor(65280);
                graphics.drawRect(cursorCol * tileSize + boardOffsetX, cursorRow * tileSize, tileSize - 1, tileSize - 1);
                graphics.drawRect(cursorCol * tileSize + 1 + boardOffsetX, cursorRow * tileSize + 1, tileSize - 3, tileSize - 3);
            }
            drawParticles(graphics);
            // Floating scores rise: scoreFloatTime is decremented first, so over five frames each
            // number is drawn 4, 3, 2, 1 and 0 pixels below its cell's top, then cleared;
            // lastFloatValue caches the text and width of the last number built.
            if (animated && scoreFloatTime > 0) {
                scoreFloatTime--;
                graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                for (int col = 0; col < boardCols; col++) {
                    int centerX = boardOffsetX + col * tileSize + (tileSize >> 1);
                    int rowY = 0;
                    for (int row = 0; row < boardRows; row++) {
                        byte value;
                        if ((value = cellScores[col][row]) != -1) {
                            if (value != lastFloatValue) {
                                lastFloatValue = value;
                                floatText.setLength(0);
                                floatText.append(value);
                                floatHalfWidth = GameCanvas.mainFont.measureWidth(floatText) >> 1;
                            }
                            GameCanvas.mainFont.drawText(graphics, centerX - floatHalfWidth, rowY + scoreFloatTime, floatText);
                            dirtyCells[col][row] = true;
                        }
                        rowY += tileSize;
                        if (scoreFloatTime == 0) {
                            cellScores[col][row] = -1;
                        }
                    }
                }
            }
            drawProgressBar(graphics);
            drawScore(graphics);
            drawHintCount(graphics);
            if (showHint && state == 0 && idleTimer <= 0) {
                drawHintMarkers(graphics);
            }
            // The cursor is drawn last, once the fader cover is complete, using frame fallPhase of
            // image 22.
            if (state >= 0 && fader.isComplete()) {
                int cursorX = cursorCol * tileSize + boardOffsetX + cursorOffset;
                int cursorY = cursorRow * tileSize + cursorOffset;
                graphics.setClip(cursorX, cursorY, 18, GameCanvas.images[22].getHeight());
                graphics.drawImage(GameCanvas.images[22], cursorX - fallPhase * 18, cursorY, Graphics.LEFT | Graphics.TOP);
            }
            drawBonusFlash(graphics);
            return;
        }
        // Banner or saved state: the top area is darkened and the text or GameScene paint is drawn
        // over it.
        if (GameCanvas.repaintNeeded) {
            drawFadeStrip(graphics, 0, 0, GameCanvas.screenWidth, hudTop + 11);
            drawProgressBar(graphics);
            drawScore(graphics);
            if (messageShown) {
                GameCanvas.paintText(graphics);
                return;
            }
            if (GameCanvas.stateSaved) {
                drawLevelInfo(graphics);
                GameScene.hintsEnabled = false;
                GameScene.paintGame(graphics);
                GameScene.hintsEnabled = true;
            }
        }
    }

    /**
     * Draws the language's image near the top, then the lives line and the chapter-level line
     * centred below it, unless GameScene is fully redrawing or showing a message.
     */
    private void drawLevelInfo(Graphics graphics) {
        if (GameScene.fullRedraw || GameScene.showingMessage) {
            return;
        }
        int unusedA = 0;
        int unusedB = 0;
        int livesX;
        int livesY;
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        livesX = GameCanvas.screenWidth - GameCanvas.images[pauseImageIds[pageIndex]].getWidth() >> 1;
        graphics.drawImage(GameCanvas.images[pauseImageIds[pageIndex]], livesX, 10, Graphics.LEFT | Graphics.TOP);
        livesY = 10 + GameCanvas.images[pauseImageIds[pageIndex]].getHeight();
        levelLabel.setLength(0);
        levelLabel.append(GameCanvas.mainFont.getString(123));
        levelLabel.append('\u00a0');
        levelLabel.append(lives);
        livesX = GameCanvas.screenWidth - GameCanvas.mainFont.measureWidth(levelLabel) >> 1;
        GameCanvas.mainFont.drawText(graphics, livesX, livesY, levelLabel);
        // livesX is reused as the y of the level line and levelShown below as its x.
        livesX = livesY + GameCanvas.mainFont.lineHeight;
        int chapterEnd = !timedMode && levelNumber >= 25 || timedMode && levelNumber >= 5 ? 1 : 0;
        levelLabel.setLength(0);
        levelLabel.append(GameCanvas.mainFont.getString(124));
        levelLabel.append('\u00a0');
        if (chapterEnd != 0 && chapter < 1) {
            levelLabel.append(chapter + 2);
        } else {
            levelLabel.append(chapter + 1);
        }
        levelLabel.append('-');
        // In state -3 levelNumber has already been advanced, so it is shown as is; otherwise the
        // 0-based level is shown plus one.
        int levelShown = state == -3 ? levelNumber : levelNumber + 1;
        if (chapterEnd != 0 && chapter < 1) {
            levelShown = 1;
        }
        levelLabel.append(levelShown);
        levelShown = GameCanvas.screenWidth - GameCanvas.mainFont.measureWidth(levelLabel) >> 1;
        if ((chapterEnd == 0 || chapter < 1) && !hideLevelText) {
            GameCanvas.mainFont.drawText(graphics, levelShown, livesX, levelLabel);
        }
    }

    /**
     * Darkens a band from the top-left corner of the given width and height by blending one
     * half-transparent black row per pixel line with drawRGB.
     */
    private static void drawFadeStrip(Graphics graphics, int x, int y, int width, int height) {
        if (fadeRowPixels == null) {
            fadeRowPixels = new int[width];
            for (int index = 0; index < width; index++) {
                fadeRowPixels[index] = Integer.MIN_VALUE;
            }
        }
        graphics.setClip(0, 0, width, height);
        for (int row = 0; row < height + 0; row++) {
            graphics.drawRGB(fadeRowPixels, 0, width, 0, row, width, 1, true);
        }
    }

    /**
     * Black band across the given width with orange outer lines and light yellow inner lines along
     * its top and bottom edges.
     */
    private static void drawFrame(Graphics graphics, int x, int y, int width, int height) {
        graphics.setColor(0);
        graphics.fillRect(0, y, width, height);
        graphics.setColor(245, 90, 0);
        graphics.drawLine(0, y, width, y);
        graphics.drawLine(0, y + height, width, y + height);
        graphics.setColor(250, 220, 120);
        graphics.drawLine(0, y + 1, width, y + 1);
        graphics.drawLine(0, y + height - 1, width, y + height - 1);
    }

    /**
     * Paints the backdrop for a rectangle; during the slide-in it instead draws the whole moving
     * scene: background tiles, board cells and HUD, shifted by fadeX, fadeY and barY.
     */
    private static void drawBackground(Graphics graphics, int x, int y, int width, int height) {
        if (scrolling && !GameCanvas.stateSaved && !messageShown) {
            fadeX -= 15;
            fadeY -= 5;
            barY -= 6;
            if (fadeX <= 0) {
                fadeX = 0;
            }
            if (fadeY <= 0) {
                fadeY = 0;
            }
            if (barY <= hudTop) {
                barY = hudTop;
            }
            // Both offsets at 0 end the slide, and fadingOut starts the fader in drawBoard; e.g. a
            // 240-pixel screen takes 16 frames for fadeX and 10 for fadeY.
            if (fadeX == 0 && fadeY == 0) {
            	scrolling = false;
            	fadingOut = true;
            }
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            for (int tileX = fadeX; tileX < fadeX + GameCanvas.screenWidth; tileX += 64) {
                for (int tileY = fadeY; tileY < fadeY + GameCanvas.screenHeight; tileY += 64) {
                    if (bgSpriteId >= 0) {
                        graphics.drawImage(GameCanvas.images[bgSpriteId], tileX, tileY, Graphics.LEFT | Graphics.TOP);
                    }
                }
            }
            for (int col = 0; col < 8; col++) {
                for (int row = 0; row < 8; row++) {
                    if (cellData[col][row] != 0) {
                        graphics.setClip(fadeX + boardOffsetX + col * tileSize, fadeY + row * tileSize, tileSize, tileSize);
                        // The board image covers two by two cells; clipping to one cell and
                        // drawing at the even-aligned corner shows the matching quarter, e.g. col
                        // 3 row 5 draws the image at col 2, row 4.
                        int drawX = fadeX + boardOffsetX + (col & ~1) * tileSize;
                        int drawY = fadeY + (row & ~1) * tileSize;
                        graphics.drawImage(GameCanvas.images[tileIconId], drawX, drawY, Graphics.LEFT | Graphics.TOP);
                    }
                }
            }
            graphics.setClip(0, barY, GameCanvas.screenWidth, GameCanvas.images[hudIconId].getHeight());
            graphics.drawImage(GameCanvas.images[hudIconId], 0, barY, Graphics.LEFT | Graphics.TOP);
            graphics.drawImage(GameCanvas.images[barIconId], 97, barY + 33, Graphics.LEFT | Graphics.TOP);
        } else {
            if (bgSpriteId < 91) {
                if (bgSpriteId == -1) {
                    // Gradient: the height is cut at hudTop, painting starts at band y /
                    // colorStripHeight, and its colour is start plus step times band in 16.16;
                    // e.g. y 35 with 10-pixel bands starts at band 3 with red 178 + 3 * 2.92,
                    // shown as 186.
                    int bandHeight = height;
                    if (y < hudTop) {
                        if (y + height >= hudTop) {
                            bandHeight = hudTop - y;
                        }
                        int cr = colorStart[0] << 16;
                        int cg = colorStart[1] << 16;
                        int cb = colorStart[2] << 16;
                        int bandIndex = y / colorStripHeight;
                        int fixR = cr + fixedMul(colorStepR, bandIndex << 16);
                        int fixG = cg + fixedMul(colorStepG, bandIndex << 16);
                        int fixB = cb + fixedMul(colorStepB, bandIndex << 16);
                        for (int stripY = bandIndex * colorStripHeight; stripY <= y + bandHeight; stripY += colorStripHeight) {
                            graphics.setColor(fixR >> 16, fixG >> 16, fixB >> 16);
                            fixR += colorStepR;
                            fixG += colorStepG;
                            fixB += colorStepB;
                            graphics.fillRect(x, stripY, x + width, colorStripHeight);
                        }
                    }
                }
                int right = x + width;
                int bottom = y + height;
                // Background tiles are 64 pixels and aligned to multiples of 64: the start rounds
                // down and the end rounds up; e.g. x 70 width 30 paints only the tile at 64, since
                // the end 100 rounds up to 128.
                int startTileX = x & ~0x3f;
                int startTileY = y & ~0x3f;
                int endTileX = right + 64 - 1 & ~0x3f;
                int endTileY = bottom + 64 - 1 & ~0x3f;
                for (int tx = startTileX; tx < endTileX; tx += 64) {
                    for (int ty = startTileY; ty < endTileY; ty += 64) {
                        if (bgSpriteId >= 0) {
                            graphics.drawImage(GameCanvas.images[bgSpriteId], tx, ty, Graphics.LEFT | Graphics.TOP);
                        }
                    }
                }
                // The HUD image is redrawn at hudTop after every backdrop paint, since the tiles
                // above may overlap it.
                graphics.drawImage(GameCanvas.images[hudIconId], 0, hudTop, Graphics.LEFT | Graphics.TOP);
                return;
            }
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }
    }

    /**
     * Draws a multiply sign and bonusCount beside slot 0 only while slot 0 holds item 133,
     * starting one fourteenth of image 36's width right of the slot and centred vertically on that
     * image's height.
     */
    private void drawHintCount(Graphics graphics) {
        if (InputCanvas.getSlotItem(0) == 133) {
            int digitW = GameCanvas.images[36].getWidth() / 14;
            int height = GameCanvas.images[36].getHeight();
            hintText.setLength(0);
            hintText.append(bonusCount);
            int countWidth = GameCanvas.mainFont.measureWidth(hintText);
            int multWidth = GameCanvas.mainFont.measureWidth(multiplySign);
            int textOffsetY = height - GameCanvas.mainFont.lineHeight >> 1;
            int numOffsetY = height - GameCanvas.numbersFont.lineHeight >> 1;
            graphics.setClip(InputCanvas.primaryClipX + digitW, InputCanvas.primaryClipY, countWidth + multWidth * 2, height);
            GameCanvas.mainFont.drawText(graphics, InputCanvas.primaryX + digitW, InputCanvas.primaryY + textOffsetY, multiplySign);
            GameCanvas.numbersFont.drawText(graphics, InputCanvas.primaryX + digitW + multWidth * 2, InputCanvas.primaryY + numOffsetY, hintText);
        }
    }

    /**
     * Draws the score right-aligned 4 pixels from the edge at screen height minus 30 (never above
     * hudTop + 2) when centeredText is set, otherwise centred at the bottom; the cleared box uses
     * the wider of this and the last width, so a shorter number, e.g. 9935 after 10010, leaves no
     * stale digits.
     */
    private void drawScore(Graphics graphics) {
        StringBuffer sb;
        if (cachedScore != score) {
            cachedScore = score;
            scoreText.setLength(0);
            scoreText.append(score);
        }
        sb = scoreText;
        int unusedA = 0;
        int textWidth;
        int boxWidth = (textWidth = GameCanvas.mainFont.measureWidth(sb)) > cachedScoreWidth ? textWidth : cachedScoreWidth;
        int scoreX = GameCanvas.screenWidth - 4 - boxWidth;
        int scoreY = GameCanvas.screenHeight - GameCanvas.numbersFont.lineHeight - 1;
        if (!centeredText) {
            scoreX = GameCanvas.screenWidth - textWidth >> 1;
        } else if ((scoreY = GameCanvas.screenHeight - 30) < hudTop + 2) {
            scoreY = hudTop + 2;
        }
        int boxHeight = GameCanvas.mainFont.lineHeight;
        graphics.setClip(scoreX, scoreY, boxWidth, boxHeight);
        drawBackground(graphics, scoreX, scoreY, boxWidth, boxHeight);
        cachedScoreWidth = textWidth;
        GameCanvas.numbersFont.drawText(graphics, scoreX, scoreY, scoreText);
    }

    /**
     * Shows the extra-life message while its timer runs.
     */
    private static void drawBonusFlash(Graphics graphics) {
        // The extra-life text starts below the screen centre by the timer value and rises one
        // pixel per frame; the cell rows at its top and just below it are marked dirty so the
        // board repaints over the old text.
        if (bonusFlashTimer > 0) {
            bonusFlashTimer--;
            int flashX = GameCanvas.screenWidth - GameCanvas.mainFont.measureString(126) >> 1;
            int flashY = (GameCanvas.screenHeight - GameCanvas.mainFont.lineHeight >> 1) + bonusFlashTimer;
            int lineH = GameCanvas.mainFont.lineHeight;
            int flashW = GameCanvas.mainFont.measureString(126);
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            GameCanvas.mainFont.drawString(graphics, flashX, flashY, 126);
            int colStart = (flashX - boardOffsetX) / tileSize;
            int rowStart = flashY / tileSize;
            int colEnd = colStart + flashW / tileSize + 1;
            int rowEnd = rowStart + lineH / tileSize + 1;
            for (int col = colStart; col <= colEnd; col++) {
                dirtyCells[col][rowStart] = true;
                dirtyCells[col][rowEnd] = true;
            }
        }
    }

    /**
     * Repaints the board background of one cell with the two-by-two image trick; render uses it
     * under the swapping tiles.
     */
    public static void drawTileAt(Graphics graphics, int col, int row) {
        graphics.setClip(boardOffsetX + col * tileSize, row * tileSize, tileSize, tileSize);
        int drawX = boardOffsetX + (col & ~1) * tileSize;
        int drawY = (row & ~1) * tileSize;
        graphics.drawImage(GameCanvas.images[tileIconId], drawX, drawY, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Draws the HUD at barY and the time bar clipped to timeLeft / timeLimit of its width, e.g. a
     * 100-pixel bar at half time shows 50 pixels; low time blinks the warning image every 2 ticks
     * below 120 in play, or every 8 ticks below 360.
     */
    private void drawProgressBar(Graphics graphics) {
        if (scrolling) {
            return;
        }
        int blink = 0;
        if (timeLeft < 120 && state >= 0) {
            if ((timeLeft >> 1 & 1) != 0) {
                blink = 1;
            }
        } else if (timeLeft < 360 && (timeLeft >> 3 & 1) != 0) {
            blink = 1;
        }
        int barW = GameCanvas.images[barIconId].getWidth() * timeLeft / timeLimit;
        graphics.setClip(0, barY, GameCanvas.screenWidth, GameCanvas.images[hudIconId].getHeight());
        graphics.drawImage(GameCanvas.images[hudIconId], 0, barY, Graphics.LEFT | Graphics.TOP);
        graphics.setClip(97, hudTop + 33, barW, hudTop + 33 + GameCanvas.images[barIconId].getHeight());
        graphics.drawImage(GameCanvas.images[barIconId], 97, hudTop + 33, Graphics.LEFT | Graphics.TOP);
        // Particles are repainted because the HUD image may have covered them.
        drawParticles(graphics);
        if (blink != 0 && state != -3 && state != -4) {
            graphics.setClip(arrowX, barY + arrowY, arrowW, arrowH);
            graphics.drawImage(GameCanvas.images[52], arrowX - arrowFrames * arrowW, barY + arrowY, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Animates the hint after idling: for idleTimer 0 to -9 the marker frame is -idleTimer, and
     * the second marker runs three frames behind, so it is clipped away for the first three; at
     * -10 the timer restarts at 120 with a full repaint. E.g. idleTimer -4 shows frames 4 and 1.
     */
    private void drawHintMarkers(Graphics graphics) {
        if (idleTimer <= -10) {
            idleTimer = 120;
            GameCanvas.repaintNeeded = true;
            return;
        }
        int shiftA = -idleTimer * tileSize;
        int shiftB = (-idleTimer - 3) * tileSize;
        // Only a bonus can help: mark the bonus counter instead of two cells
        if (showHint) {
            GameCanvas.mainFont.measureWidth(hintText);
        	int unusedX = 0;
        	int hintY;
            // The bonus-counter hint sits at the score row's height at x 4, with the counter
            // repainted beneath it.
            if ((hintY = GameCanvas.screenHeight - 30) < hudTop + 2) {
                hintY = hudTop + 2;
            }
            graphics.setClip(4, hintY, tileSize, tileSize);
            if (!scrolling) {
            	drawBackground(graphics, 4, hintY, tileSize, tileSize);
            	drawHintCount(graphics);
            }
            graphics.drawImage(GameCanvas.images[33], 4 - shiftA, hintY, Graphics.LEFT | Graphics.TOP);
            return;
        }
        int hintX1 = boardOffsetX + hintCol1 * tileSize;
        int hintY1 = hintRow1 * tileSize;
        graphics.setClip(hintX1, hintY1, tileSize, tileSize);
        graphics.drawImage(GameCanvas.images[33], hintX1 - shiftA, hintY1, Graphics.LEFT | Graphics.TOP);
        // Marker cells stay dirty so the markers are erased once the hint stops.
        dirtyCells[hintCol1][hintRow1] = true;
        int hintX2 = boardOffsetX + hintCol2 * tileSize;
        int hintY2 = hintRow2 * tileSize;
        graphics.setClip(hintX2, hintY2, tileSize, tileSize);
        graphics.drawImage(GameCanvas.images[33], hintX2 - shiftB, hintY2, Graphics.LEFT | Graphics.TOP);
        dirtyCells[hintCol2][hintRow2] = true;
    }

    /**
     * Erases the cursor's previous footprint at prevCol, prevRow by repainting columns prevCol and
     * prevCol + 1 from prevRow through the next row; at the last row or column it paints backdrop
     * where the cursor hung past the board edge. E.g. col 7 row 3 repaints col 7 rows 3 to 4 and
     * the backdrop to the right.
     */
    private void drawSwapPreview(Graphics graphics) {
        if (scrolling || fadingOut || bannerShown) {
            return;
        }
        if (prevRow == boardRows - 1) {
            int x = boardOffsetX + prevCol * tileSize;
            int y = (prevRow + 1) * tileSize;
            graphics.setClip(x, y, tileSize << 1, cursorOffset);
            drawBackground(graphics, x, y, tileSize << 1, cursorOffset);
        }
        if (prevCol == boardCols - 1) {
            int x = boardOffsetX + (prevCol + 1) * tileSize;
            int y = prevRow * tileSize;
            graphics.setClip(x, y, tileSize, tileSize << 1);
            drawBackground(graphics, x, y, tileSize, tileSize << 1);
        } else {
            drawColumn(graphics, prevCol + 1, prevRow, clampRow(prevRow, boardRows));
        }
        drawColumn(graphics, prevCol, prevRow, clampRow(prevRow, boardRows));
    }

    /**
     * Steps the fade until it is done; otherwise repaints every column on a full repaint or, per
     * column, the span from the first to the last dirty row, then steps the front cover after the
     * fade. E.g. dirty rows 2 and 5 repaint rows 2 to 5.
     */
    private void drawBoard(Graphics graphics) {
        if (scrolling) {
            return;
        }
        if (fadingOut && !GameCanvas.stateSaved) {
            fader.stepFade();
            fader.paintBack(graphics);
            if (fader.isDone()) {
                fadingOut = false;
                bannerShown = true;
                return;
            }
        } else {
            if (GameCanvas.repaintNeeded) {
                for (int col = 0; col < boardCols; col++) {
                    drawColumn(graphics, col, 0, boardRows - 1);
                }
            }
            int col;
            for (col = 0; col < boardCols; col++) {
                int found = 0;
                int topRow = 0;
                for (int row = 0; row < boardRows; row++) {
                    if (dirtyCells[col][row]) {
                        found = 1;
                        topRow = row;
                        break;
                    }
                }
                if (found != 0) {
                    int bottomRow = topRow;
                    for (int row = topRow + 1; row < boardRows; row++) {
                        if (dirtyCells[col][row]) {
                            bottomRow = row;
                        }
                    }
                    drawColumn(graphics, col, topRow, bottomRow);
                }
            }
            if (bannerShown && !GameCanvas.stateSaved) {
                fader.stepCover();
                fader.paintFront(graphics);
                if (!fader.isComplete()) {
                    return;
                }
                bannerShown = false;
                bonusPending = true;
            }
            GameCanvas.clearPending = true;
        }
    }

    /**
     * Paints rows row to bottomRow of one column inside a clip of that span: board background in
     * two-row steps, collection overlays, then the tile or, during clearing, its vanishing frame;
     * cells still animating are left dirty for the next frame.
     */
    private void drawColumn(Graphics graphics, int col, int row, int bottomRow) {
        int x = boardOffsetX + col * tileSize;
        int y = row * tileSize;
        int offsetY = tileSize * cascadeTimer;
        int clipY = y;
        int clipH = (bottomRow - row + 1) * tileSize;
        graphics.setClip(x, clipY, tileSize, clipH);
        int drawX = x;
        if ((col & 1) != 0) {
            drawX -= tileSize;
        }
        int evenRow = row & ~1;
        int bgY = evenRow * tileSize;
        for (int r = evenRow; r <= bottomRow; r += 2) {
            graphics.drawImage(GameCanvas.images[tileIconId], drawX, bgY, Graphics.LEFT | Graphics.TOP);
            bgY += tileSize << 1;
        }
        // The vanishing frames lie to the right in the tile's image, so drawing at x - (animFrame
        // + 1) * tileSize inside the cell clip shows the part animFrame + 1 tiles in; e.g.
        // animFrame 1 shows the third tile-wide section.
        int slideX = x - (animFrame + 1) * tileSize;
        for (int cellRow = row; cellRow <= bottomRow; cellRow++) {
            dirtyCells[col][cellRow] = false;
            if ((cellFlags[col][cellRow] & 0x80) != 0) {
                graphics.drawImage(GameCanvas.images[31], x, y, Graphics.LEFT | Graphics.TOP);
            } else if ((cellFlags[col][cellRow] & 0x20) != 0) {
                graphics.drawImage(GameCanvas.images[80], x, y, Graphics.LEFT | Graphics.TOP);
            }
            // Cells outside the board get the backdrop instead of a tile.
            if (cellFlags[col][cellRow] == 0) {
                graphics.setClip(x, y, tileSize, tileSize);
                drawBackground(graphics, x, y, tileSize, tileSize);
                graphics.setClip(x, clipY, tileSize, clipH);
            } else if (cellData[col][cellRow] == 0 && !GameCanvas.stateSaved && !messageShown) {
                // Only in state 5, an emptied cell shows the tile it held before the clear, taken
                // from prevCellData; type 10 cells flagged 0x10 show image 21 instead.
                if (state == 5 && prevCellData[col][cellRow] != 0) {
                    if ((cellFlags[col][cellRow] & 0x10) != 0) {
                        graphics.drawImage(GameCanvas.images[21], slideX + tileSize, y, Graphics.LEFT | Graphics.TOP);
                        dirtyCells[col][cellRow] = true;
                    } else {
                        graphics.drawImage(GameCanvas.images[tileSpriteIds[prevCellData[col][cellRow] & 0x1f]], slideX, y + offsetY, Graphics.LEFT | Graphics.TOP);
                        dirtyCells[col][cellRow] = true;
                        if ((prevCellData[col][cellRow] & 0x40) != 0) {
                            graphics.drawImage(GameCanvas.images[24], slideX, y + offsetY, Graphics.LEFT | Graphics.TOP);
                        } else if ((prevCellData[col][cellRow] & 0x80) != 0) {
                            graphics.drawImage(GameCanvas.images[32], slideX, y + offsetY, Graphics.LEFT | Graphics.TOP);
                        }
                    }
                }
            } else if (!GameCanvas.stateSaved && !messageShown) {
                graphics.setClip(x, clipY, tileSize, clipH);
                graphics.drawImage(GameCanvas.images[tileSpriteIds[cellData[col][cellRow] & 0x1f]], x, y, Graphics.LEFT | Graphics.TOP);
                if ((cellData[col][cellRow] & 0x40) != 0) {
                    graphics.drawImage(GameCanvas.images[24], x, y, Graphics.LEFT | Graphics.TOP);
                } else if ((cellData[col][cellRow] & 0x80) != 0) {
                    graphics.drawImage(GameCanvas.images[32], x, y, Graphics.LEFT | Graphics.TOP);
                }
                graphics.setClip(x, clipY, tileSize, clipH);
            }
            // Counter overlays: a cell whose count just dropped (0x40) shows an animated frame, a
            // count above 1 otherwise shows the static overlay, and the 8 bit picks between the
            // two overlay images.
            if ((cellFlags[col][cellRow] & 0x40) != 0 && (cellFlags[col][cellRow] & 7) > 1) {
                int tileX;
                if (animFrame == 2) {
                    tileX = x - tileSize;
                } else if (animFrame == 3) {
                    tileX = x;
                } else {
                    tileX = slideX;
                }
                graphics.drawImage(GameCanvas.images[(cellFlags[col][cellRow] & 8) != 0 ? 10 : 23], tileX, y, Graphics.LEFT | Graphics.TOP);
                dirtyCells[col][cellRow] = true;
            } else if ((cellFlags[col][cellRow] & 0x40) != 0) {
                graphics.drawImage(GameCanvas.images[(cellFlags[col][cellRow] & 8) != 0 ? 10 : 23], slideX, y, Graphics.LEFT | Graphics.TOP);
                dirtyCells[col][cellRow] = true;
            } else if ((cellFlags[col][cellRow] & 7) > 1) {
                graphics.drawImage(GameCanvas.images[(cellFlags[col][cellRow] & 8) != 0 ? 10 : 23], x, y, Graphics.LEFT | Graphics.TOP);
            }
            y += tileSize;
        }
    }

    /**
     * Loads a campaign level by reading level data from the level file.
     * Parses cell data, sets up the board, and initializes level state.
     */
    private static void loadLevel(int level) {
        // Every load restarts the slide-in and the fader, so the timer stays off until the cover
        // completes.
        if (SceneManager.titleEnabled) {
            sceneManager.disposeScene();
        }
        
        GameCanvas.loadImage(74);
        GameCanvas.loadImage(26);
        (fader = Fader.getInstance()).reset();
        
        scrolling = true;
        fadeX = GameCanvas.screenWidth;
        fadeY = 50;
        barY = GameCanvas.screenHeight;
        fadingOut = false;
        fader.start();
        bannerShown = false;
         
        fallPhase = 0;
        // When the MIDlet property equals Y, from level 1 on control returns to GameScene instead
        // of loading.
        if (level >= 1) {
            try {
                String appProperty;
                if ((appProperty = GameCanvas.midlet.getAppProperty("UNITYDEMOMODE")) != null && appProperty.equals("Y")) {
                    GameCanvas.loadProgress();
                    GameScene.instance.finishStep();
                    GameCanvas.switchScreen(GameScene.instance, false);
                    return;
                }
            } catch (NumberFormatException ex) {
            }
        }
        // After a later chapter's ending no level loads; control goes back to GameScene.
        if (hideLevelText) {
            GameScene.instance.finishStep();
            GameCanvas.switchScreen(GameScene.instance, false);
            return;
        }
        GameCanvas.repaintNeeded = true;
        // Level art per block of five levels: e.g. chapter 1 level 7 uses entry 1 * 5 + 1 = 6;
        // every other art image is released before the chosen one loads.
        bgSpriteId = levelBackgroundIds[chapter * 5 + levelNumber / 5];
        for (int index = 0; index < levelBackgroundIds.length; index++) {
            if (levelBackgroundIds[index] != bgSpriteId && levelBackgroundIds[index] >= 0) {
                GameCanvas.images[levelBackgroundIds[index]] = null;
            }
        }
        if (bgSpriteId >= 0) {
            GameCanvas.loadImage(bgSpriteId);
        }
        hudIconId = iconIds[chapter * 5 + levelNumber / 5];
        for (int index = 0; index < iconIds.length; index++) {
            if (iconIds[index] != hudIconId && iconIds[index] >= 0) {
                GameCanvas.images[iconIds[index]] = null;
            }
        }
        if (hudIconId >= 0) {
            GameCanvas.loadImage(hudIconId);
        }
        tileIconId = thumbIds[chapter * 5 + levelNumber / 5];
        for (int index = 0; index < thumbIds.length; index++) {
            if (thumbIds[index] != tileIconId && thumbIds[index] >= 0) {
                GameCanvas.images[thumbIds[index]] = null;
            }
        }
        if (tileIconId >= 0) {
            GameCanvas.loadImage(tileIconId);
        }
        barIconId = barFrameIds[chapter * 5 + levelNumber / 5];
        for (int index = 0; index < barFrameIds.length; index++) {
            if (barFrameIds[index] != barIconId && barFrameIds[index] >= 0) {
                GameCanvas.images[barFrameIds[index]] = null;
            }
        }
        if (barIconId >= 0) {
            GameCanvas.loadImage(barIconId);
        }
        filledCellCount = 0;
        // Timed levels follow the 25 untimed ones in the file numbering; e.g. timed level 2 reads
        // /L28.dat.
        int levelIndexInFile = level + (timedMode ? 25 : 0);
        String resourcePath = new StringBuffer().append("/L").append(levelIndexInFile + 1).append(".dat").toString();
        InputStream stream;
        // Without a per-level file the record is found in /levels.bin: skip 4 + 4 * index bytes,
        // read the big-endian int there, skip that many bytes and four more; e.g. index 3 reads
        // the int at offset 16.
        if ((stream = GameCanvas.midlet.getClass().getResourceAsStream(resourcePath)) == null) {
            try {
                byte[] buffer = new byte[1024];
                stream = GameCanvas.midlet.getClass().getResourceAsStream("/levels.bin");
                for (int remaining = 4 + (levelIndexInFile << 2); remaining > 0; remaining -= stream.read(buffer, 0, remaining < buffer.length ? remaining : buffer.length)) {
                }
                int remainingBytes = (stream.read() & 0xFF) << 24 | (stream.read() & 0xFF) << 16 | (stream.read() & 0xFF) << 8 | stream.read() & 0xFF;
                while (remainingBytes > 0) {
                    remainingBytes -= stream.read(buffer, 0, remainingBytes < buffer.length ? remainingBytes : buffer.length);
                }
                stream.read();
                stream.read();
                stream.read();
                stream.read();
            } catch (IOException ex) {
            }
        }
        try {
        	int halfW;
            boardCols = 8;
            boardRows = 8;
            int hudY = hudTop = GameCanvas.screenHeight - GameCanvas.images[hudIconId].getHeight();
            int unusedE = 0;
            // Gradient steps are the colour difference divided by 25 in 16.16, since 1638400 is 25
            // << 16.
            colorStepR = fixedDiv(colorEnd[0] - colorStart[0] << 16, 1638400);
            colorStepG = fixedDiv(colorEnd[1] - colorStart[1] << 16, 1638400);
            colorStepB = fixedDiv(colorEnd[2] - colorStart[2] << 16, 1638400);
            colorStripHeight = (colorStripHeight = fixedDiv(hudY << 16, 1638400)) >> 16;
            // Record layout after the header: tile type count, time units, special rate, then 64
            // cell bytes row by row.
            tileTypeCount = stream.read();
            timeLimit = stream.read() * 720;
            if (chapter > 0) {
                timeLimit += 1440;
            }
            specialRate = stream.read();
            // Board centring: e.g. a 240-pixel screen and tileSize 28 give halfW 112 and
            // boardOffsetX 8; a board wider than the screen is pinned at 0.
            boardHalfWidth = halfW = boardCols * tileSize >> 1;
            if (centeredText) {
                boardOffsetX = (GameCanvas.screenWidth >> 1) - halfW;
                boardOffsetY = 0;
                if (boardOffsetX < 0) {
                    boardOffsetX = 0;
                }
            } else {
                if ((boardOffsetX = (GameCanvas.screenWidth - 8 >> 1) - halfW) < 0) {
                    boardOffsetX = 0;
                }
                boardOffsetY = 0;
            }
            fader.reset();
            for (int row = 0; row < boardRows; row++) {
                for (int col = 0; col < boardCols; col++) {
                    byte cell;
                    // Each special cell kind in the layout opens its banner the first time it
                    // appears.
                    if (((cell = (byte) stream.read()) & 7) > 1) {
                        if ((cell & 8) != 0) {
                            showUnlockBanner(5);
                        } else {
                            showUnlockBanner(3);
                        }
                    }
                    if ((cell & 0xF0) > 0) {
                        if ((cell & 0x80) != 0) {
                            showUnlockBanner(5);
                        } else {
                            showUnlockBanner(4);
                        }
                    }
                    // The high nibble goes to cellData as layers and preset bits, the low nibble
                    // to cellFlags as counter and 8 bit.
                    cellData[col][row] = (byte) (cell & 0xF0);
                    cellFlags[col][row] = (byte) (cell & ~0xF0);
                    if (cell != 0) {
                        filledCellCount++;
                    }
                }
            }
            // levelNumber is updated only after the whole record has been read.
            levelNumber = level;
        } catch (IOException ex) {
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (Exception ex) {
            }
        }
        // The cursor starts at the board centre, moved right past cells with no board; calling
        // selectCell twice makes prevCol and prevRow equal the cursor, so no stale footprint is
        // erased.
        int midCol = boardCols / 2;
        int midRow = boardRows / 2;
        for (; cellFlags[midCol][midRow] == 0; midCol++) {
        }
        selectCell(midCol, midRow);
        selectCell(midCol, midRow);
        int retries = 0;
        comboCount = 0;
        // Column bounds must be known before fillBoard, which avoids types 10 and 12 on each
        // column's bottom row.
        computeColumnBounds();
        fillBoard();
        boolean valid;
        // Refills up to three more times; a board that still has no move throws.
        for (valid = hasValidMove(); !valid && retries < 3; valid = hasValidMove()) {
            retries++;
            fillBoard();
        }
        if (!valid) {
            throw new RuntimeException("Couldn't generate a non-losing level.");
        }
        // From chapter 1 on, the first level opens banner 7 once.
        if (levelNumber == 0 && chapter >= 1) {
            showUnlockBanner(7);
        }
        setState(0);
        clearCellScores();
        scoreFloatTime = 0;
        bonusFlashTimer = 0;
        bonusPending = false;
        GameCanvas.repaintNeeded = true;
        // The timer starts full but stays still until the cover completes, since bonusPending was
        // just cleared.
        timeLeft = timeLimit;
        GameCanvas.saveProgress();
        menuActive = false;
    }

    /**
     * For each column, finds the first and last rows with nonzero flags, leaving -1 in both when
     * the column has none.
     */
    private static void computeColumnBounds() {
        for (int col = 0; col < boardCols; col++) {
            topRowOfCol[col] = -1;
            bottomRowOfCol[col] = -1;
            for (int row = 0; row < boardRows; row++) {
                if (cellFlags[col][row] != 0) {
                    topRowOfCol[col] = row;
                    break;
                }
            }
            for (int row = boardRows - 1; row >= 0; row--) {
                if (cellFlags[col][row] != 0) {
                    bottomRowOfCol[col] = row;
                    break;
                }
            }
        }
    }

    /**
     * Moves the cursor, keeping the old cell in prevCol and prevRow for drawSwapPreview to erase.
     */
    private static void selectCell(int col, int row) {
        needsRedraw = true;
        prevRow = cursorRow;
        prevCol = cursorCol;
        cursorRow = row;
        cursorCol = col;
    }

    /**
     * Every board write through here marks the cell dirty so it repaints.
     */
    private static void setCellData(int col, int row, int value) {
        dirtyCells[col][row] = true;
        cellData[col][row] = (byte) value;
    }

    /**
     * Draws a tile: nextInt() >>> 25 gives 0 to 127, so type 10 has a (specialRate & 15) in 128
     * chance past 25 filled cells and type 12 a 6 in 128 chance from level 1 or chapter 1;
     * otherwise (nextInt >>> 16) % tileTypeCount + 1, e.g. 1 to 5 for five types.
     */
    private static byte randomTileId() {
        if ((specialRate & 15) != 0 && filledCellCount > 25 && GameCanvas.random.nextInt() >>> 25 < (specialRate & 15)) {
            showUnlockBanner(6);
            return 10;
        }
        int nextInt;
        if ((nextInt = GameCanvas.random.nextInt()) >>> 25 < 6 && (levelNumber >= 1 || chapter > 0)) {
            showUnlockBanner(1);
            return 12;
        }
        int value;
        return (byte) (value = (nextInt >>> 16) % tileTypeCount + 1);
    }

    /**
     * Swaps two movable, unlayered cells in cellData and records the pair for the animation; the
     * swap stays when either cell then lies in a match or the target was an empty board cell
     * (state 6), otherwise the data is swapped back and states 7 and 8 animate there and back.
     */
    private void trySwap(int col1, int row1, int col2, int row2) {
        int secondEmpty = 0;
        if (cellData[col2][row2] == 0 && cellFlags[col2][row2] != 0) {
            secondEmpty = 1;
            cellPlacedFlag = true;
        }
        if ((cellFlags[col1][row1] & 7) == 1 && (cellData[col1][row1] & 0x40) == 0 && (cellData[col1][row1] & 0x80) == 0 && (cellFlags[col2][row2] & 7) == 1 && (cellData[col2][row2] & 0x40) == 0 && (cellData[col2][row2] & 0x80) == 0) {
            byte temp = cellData[col1][row1];
            setCellData(col1, row1, cellData[col2][row2]);
            setCellData(col2, row2, temp);
            // swapCol and swapRow take the smaller coordinates, so the partner is always to the
            // right or below.
            swapCol = col1 < col2 ? col1 : col2;
            swapRow = row1 < row2 ? row1 : row2;
            pendingTileB = cellData[swapCol][swapRow];
            if (row1 == row2) {
                pendingTileA = cellData[swapCol + 1][swapRow];
                swapHorizontal = true;
            } else {
                pendingTileA = cellData[swapCol][swapRow + 1];
                swapHorizontal = false;
            }
            pieceSelected = false;
            if (isPartOfMatch(col1, row1) || isPartOfMatch(col2, row2) || secondEmpty != 0) {
                setState(6);
                return;
            }
            byte temp1 = cellData[col1][row1];
            setCellData(col1, row1, cellData[col2][row2]);
            setCellData(col2, row2, temp1);
            setState(7);
        } else {
            // An illegal swap only drops the pick-up and resumes falling through state 2.
            dirtyCells[col1][row1] = true;
            setState(2);
        }
    }

    /**
     * Moves the cursor with its tile after a swap: from the top-left cell to the partner, or back
     * the other way.
     */
    private static void moveSelection() {
        if (swapHorizontal) {
            if (cursorCol == swapCol) {
                selectCell(cursorCol + 1, cursorRow);
            } else {
                selectCell(cursorCol - 1, cursorRow);
            }
        } else if (cursorRow == swapRow) {
            selectCell(cursorCol, cursorRow + 1);
        } else {
            selectCell(cursorCol, cursorRow - 1);
        }
    }

    /**
     * Marks a cell collected with 0x80 and 0x20 and counts it in comboCount once, however often it
     * is hit; particles spawn every time.
     */
    private static void collectCell(int col, int row) {
        if ((cellFlags[col][row] & 0x80) == 0) {
            comboCount++;
            cellFlags[col][row] |= 0xA0;
        }
        spawnParticles(col * tileSize + boardOffsetX, row * tileSize, 32);
    }

    /**
     * Adds points and grants at most one life per call when the total reaches nextBonusScore, e.g.
     * 49990 + 50 with a threshold of 50000 gives a life and a next threshold of 100000; a negative
     * total is clamped to 0 afterwards.
     */
    public static void addScore(int delta) {
        if ((score += delta) >= nextBonusScore) {
            lives++;
            bonusFlashTimer = 18;
            GameCanvas.repaintNeeded = true;
            nextBonusScore += 50000;
        }
        if (score < 0) {
            score = 0;
        }
    }

    /**
     * Sets every floating score to -1, meaning none.
     */
    private static void clearCellScores() {
        for (int row = 0; row < boardRows; row++) {
            for (int col = 0; col < boardCols; col++) {
                cellScores[col][row] = -1;
            }
        }
    }

    /**
     * Counts the run of equal tile types through the cell, first across then down, comparing only
     * bits 0 to 4; a run of 3 or more sets 0x20 on the cell and returns true. E.g. equal types at
     * cols 2 to 4, checked at col 3, count 2 leftward including itself and 1 rightward.
     */
    private static boolean isPartOfMatch(int col, int row) {
        int tile;
        if ((tile = cellData[col][row] & 0x1f) == 0) {
            return false;
        }
        int horizontal = 0;
        for (int x = col; x >= 0 && (cellData[x][row] & 0x1f) == tile; x--) {
            horizontal++;
        }
        for (int x = col + 1; x < boardCols && (cellData[x][row] & 0x1f) == tile; x++) {
            horizontal++;
        }
        if (horizontal >= 3) {
            cellData[col][row] |= 0x20;
            return true;
        }
        int vertical = 0;
        for (int y = row; y >= 0 && (cellData[col][y] & 0x1f) == tile; y--) {
            vertical++;
        }
        for (int y = row + 1; y < boardRows && (cellData[col][y] & 0x1f) == tile; y++) {
            vertical++;
        }
        if (vertical >= 3) {
            cellData[col][row] |= 0x20;
            return true;
        }
        return false;
    }

    /**
     * Returns the row below, capped at the last row; e.g. with 8 rows, 3 gives 4 and 7 gives 7.
     */
    private static final int clampRow(int row, int max) {
        return row >= max - 1 ? max - 1 : row + 1;
    }

    /**
     * Shows message index once per run of unlockMask: clears its bit, fills the message box sized
     * to the board within the screen, and sets messageShown, which stops update until the player
     * closes it.
     */
    private static void showUnlockBanner(int index) {
        int bit = 1 << index;
        if ((unlockMask & bit) == 0) {
            return;
        }
        unlockMask &= ~bit;
        GameScene.messageBuffer.setLength(0);
        GameScene.messageBuffer.append(GameCanvas.mainFont.getString(unlockTextIds[index]));
        int boardPxW = boardCols * tileSize;
        int boardPxH = boardRows * tileSize;
        int w = boardPxW > GameCanvas.screenWidth ? GameCanvas.screenWidth : boardPxW;
        int h = boardPxH > GameCanvas.screenHeight ? GameCanvas.screenHeight : boardPxH;
        GameCanvas.showText(GameCanvas.screenWidth - w >> 1, 0, w, h, GameScene.messageBuffer, false, false, true);
        messageShown = true;
        GameCanvas.repaintNeeded = true;
        GameCanvas.hasSavedState = false;
    }

    /**
     * Fills every board cell with a random tile, scanning rows top to bottom and cells left to
     * right; a candidate is redrawn when it would make three in a row with the two cells already
     * filled to its left or above, or when it is type 10 or 12 on a column's bottom row. Cells
     * with no board become 0.
     */
    private static void fillBoard() {
        for (int row = 0; row < boardRows; row++) {
            for (int col = 0; col < boardCols; col++) {
                dirtyCells[col][row] = true;
                if (cellFlags[col][row] != 0) {
                    while (true) {
                        byte candidate;
                        byte tileType;
                        for (tileType = (byte) ((candidate = randomTileId()) & 0x1F); row == bottomRowOfCol[col] && (tileType == 12 || tileType == 10); tileType = (byte) ((candidate = randomTileId()) & 0x1F)) {
                        }
                        if (col >= 2) {
                            int runLength = 0;
                            for (int k = col - 1; k >= 0 && (cellData[k][row] & 0x1F) == tileType; k--) {
                                runLength++;
                            }
                            if (runLength == 2) {
                                continue;
                            }
                        }
                        if (row >= 2) {
                            int runLength = 0;
                            for (int k = row - 1; k >= 0 && (cellData[col][k] & 0x1F) == tileType; k--) {
                                runLength++;
                            }
                            if (runLength == 2) {
                                continue;
                            }
                        }
                        // The preset high-nibble bits read from the level file stay; a tile from
                        // an earlier fill does not.
                        cellData[col][row] = (byte) (cellData[col][row] & 0xF0 | candidate);
                        break;
                    }
                } else {
                    cellData[col][row] = 0;
                }
            }
        }
    }

    /**
     * Scans from the bottom row up for the first pattern that yields a match and stores its two
     * cells as the hint; a pair with exactly one empty cell on the same row also counts as a move
     * but the scan goes on. With nothing found, a held bonus still counts, setting showHint.
     */
    private static boolean hasValidMove() {
        int hintFound = 0;
        showHint = false;
        // forceNoMoves makes exactly one call report no move, which costs a life.
        if (forceNoMoves) {
            forceNoMoves = false;
            return false;
        }
        for (int row = boardRows - 1; row >= 0; row--) {
            for (int col = 0; col < boardCols; col++) {
                for (int k = 0; k < 8; k++) {
                    int base = k * 10;
                    // The first two record bytes bound the pattern's extent, so its four cells are
                    // looked up only when that extent fits within the board from this cell.
                    if (col + patternTable[base] < boardCols && row + patternTable[base + 1] < boardRows) {
                        int x1 = col + patternTable[base + 2];
                        int y1 = row + patternTable[base + 3];
                        int x2 = col + patternTable[base + 4];
                        int y2 = row + patternTable[base + 5];
                        int x3 = col + patternTable[base + 6];
                        int y3 = row + patternTable[base + 7];
                        int x4 = col + patternTable[base + 8];
                        int y4 = row + patternTable[base + 9];
                        int tile = cellData[x1][y1] & 0x1f;
                        if (((cellFlags[x1][y1] & 7) == 1) && ((cellData[x1][y1] != 0) || (cellData[x2][y2] != 0)) && ((cellFlags[x2][y2] & 7) == 1) && ((cellData[x1][y1] & 0x40) == 0) && ((cellData[x1][y1] & 0x80) == 0) && ((cellData[x2][y2] & 0x40) == 0) && ((cellData[x2][y2] & 0x80) == 0) && (tile == (cellData[x3][y3] & 0x1F)) && (tile == (cellData[x4][y4] & 0x1F)) && (tile != 0)) {
                            hintCol1 = x1;
                            hintRow1 = y1;
                            hintCol2 = x2;
                            hintRow2 = y2;
                            return true;
                        }
                        if ((((cellData[x1][y1] != 0) ? 1 : 0) ^ ((cellData[x2][y2] != 0) ? 1 : 0)) != 0 && ((cellFlags[x1][y1] & 7) == 1) && ((cellData[x1][y1] & 0x40) == 0) && ((cellData[x1][y1] & 0x80) == 0) && ((cellFlags[x2][y2] & 7) == 1) && ((cellData[x2][y2] & 0x40) == 0) && ((cellData[x2][y2] & 0x80) == 0) && (y1 == y2)) {
                            hintFound = 1;
                            hintCol1 = x1;
                            hintRow1 = y1;
                            hintCol2 = x2;
                            hintRow2 = y2;
                        }
                    }
                    // Same record with x and y exchanged, covering the other orientation.
                    if (col + patternTable[base + 1] < boardCols && row + patternTable[base] < boardRows) {
                        int x1 = col + patternTable[base + 3];
                        int y1 = row + patternTable[base + 2];
                        int x2 = col + patternTable[base + 5];
                        int y2 = row + patternTable[base + 4];
                        int x3 = col + patternTable[base + 7];
                        int y3 = row + patternTable[base + 6];
                        int x4 = col + patternTable[base + 9];
                        int y4 = row + patternTable[base + 8];
                        int tile = cellData[x1][y1] & 0x1f;
                        if (((cellFlags[x1][y1] & 7) == 1) && ((cellFlags[x2][y2] & 7) == 1) && ((cellData[x1][y1] & 0x40) == 0) && ((cellData[x1][y1] & 0x80) == 0) && ((cellData[x2][y2] & 0x40) == 0) && ((cellData[x2][y2] & 0x80) == 0) && ((cellData[x1][y1] != 0) || (cellData[x2][y2] != 0)) && (tile == (cellData[x3][y3] & 0x1F)) && (tile == (cellData[x4][y4] & 0x1F)) && (tile != 0)) {
                            hintCol1 = x1;
                            hintRow1 = y1;
                            hintCol2 = x2;
                            hintRow2 = y2;
                            return true;
                        }
                        if ((((cellData[x1][y1] != 0) ? 1 : 0) ^ ((cellData[x2][y2] != 0) ? 1 : 0)) != 0 && ((cellFlags[x1][y1] & 7) == 1) && ((cellData[x1][y1] & 0x40) == 0) && ((cellData[x1][y1] & 0x80) == 0) && ((cellFlags[x2][y2] & 7) == 1) && ((cellData[x2][y2] & 0x40) == 0) && ((cellData[x2][y2] & 0x80) == 0) && (y1 == y2)) {
                            hintFound = 1;
                            hintCol1 = x1;
                            hintRow1 = y1;
                            hintCol2 = x2;
                            hintRow2 = y2;
                        }
                    }
                }
            }
        }
        if (hintFound != 0) {
            return true;
        }
        if (bonusCount > 0) {
            showHint = true;
            return true;
        }
        return false;
    }

    /**
     * Costs a life, saves progress and opens the -4 screen with the cause: 0 when the timer ran
     * out, 1 when no move was left.
     */
    private static void startRound(int index) {
        lives--;
        GameCanvas.saveProgress();
        switch (index) {
            case 0:
                iconIndex = timesUpImageIds[pageIndex];
                iconFrame = 127;
                break;
            case 1:
                iconIndex = noMovesImageIds[pageIndex];
                iconFrame = 128;
                break;
        }
        setState(-4);
    }

    /**
     * Starts 32 particles in the highest free group, in an 8 by 4 grid at the given point, with
     * velocities from -4 to 4 (Java's remainder keeps the sign) and starting lives 0 to 4; with
     * all 16 groups busy nothing happens.
     */
    public static void spawnParticles(int px, int py, int size) {
        int freeSlot = -1;
        for (int slot = 0; slot < 16; slot++) {
            if (!particleActive[slot]) {
                freeSlot = slot;
            }
        }
        if (freeSlot < 0) {
            return;
        }
        particleActive[freeSlot] = true;
        int slotBase = freeSlot << 5;
        for (int p = 0; p < 32; p++) {
            int index = slotBase + p;
            particleX[index] = px + (p & 7);
            particleY[index] = py + (p >> 3);
            particleVX[index] = GameCanvas.random.nextInt() % 5;
            particleVY[index] = GameCanvas.random.nextInt() % 5;
            particleLife[index] = Math.abs(GameCanvas.random.nextInt() % 5);
        }
    }

    /**
     * Draws each living particle that is on screen, choosing the frame of image 81 by its life,
     * one image width per frame downward.
     */
    public static void drawParticles(Graphics graphics) {
        if (GameCanvas.stateSaved || messageShown) {
            return;
        }
        int size = GameCanvas.images[81].getWidth();
        for (int slot = 0; slot < 16; slot++) {
            if (particleActive[slot]) {
                int slotBase = slot << 5;
                for (int p = 0; p < 32; p++) {
                    int index = slotBase + p;
                    int px = particleX[index];
                    int py = particleY[index];
                    int life;
                    if ((life = particleLife[index]) < 5 && particleX[index] + size > 0 && particleX[index] < GameCanvas.screenWidth && particleY[index] + size > 0 && particleY[index] < GameCanvas.screenHeight) {
                        graphics.setClip(px, py, size, size);
                        graphics.drawImage(GameCanvas.images[81], px, py - life * size, Graphics.LEFT | Graphics.TOP);
                    }
                }
            }
        }
    }

    /**
     * Records a score: online players also send it with ServerWorker request 18; the name is the
     * online name, the player's name, or string 144. Returns true when the table took the score,
     * or when it was sent online, so callers show the score dialog; the MIDlet property equal to Y
     * makes it return false.
     */
    public static boolean saveSlot(int scoreValue) {
        try {
            String appProperty;
            if ((appProperty = GameCanvas.midlet.getAppProperty("UNITYDEMOMODE")) != null && appProperty.equals("Y")) {
                return false;
            }
        } catch (NumberFormatException ex) {
        }
        boolean online = false;
        String name;
        if (ServerWorker.operatorEnabled && !ServerWorker.isGuest) {
            name = ServerWorker.userName.toString().trim();
            new ServerWorker(18, null, null, scoreValue).start();
            online = true;
        } else if (GameCanvas.playerName.length() > 0) {
            name = GameCanvas.playerName.toString();
        } else {
            name = GameCanvas.mainFont.getString(144);
        }
        if ((GameScene.newScoreSlot = GameScene.insertScore(scoreValue)) != -1) {
            GameCanvas.highScoreNames[GameScene.newScoreSlot].setLength(0);
            GameCanvas.highScoreNames[GameScene.newScoreSlot].append(name);
            GameCanvas.saveProgress();
            return true;
        }
        return online;
    }

    /**
     * Multiplies two 16.16 values through a long; e.g. 2.5 (163840) times 2.0 (131072) gives
     * 327680, which is 5.0.
     */
    private static int fixedMul(int left, int right) {
        long product = (long) left * right;
        return (int) (product >> 16);
    }

    /**
     * Divides two 16.16 values, widening the numerator to keep precision; e.g. 73 << 16 over 25 <<
     * 16 gives 191365, about 2.92.
     */
    private static int fixedDiv(int num, int den) {
        long shifted = (long) num << 32;
        return (int) (shifted / den >> 16);
    }
    
     /**
      * E.g. levelNumber 7 gives stage 1, lastStage 1 and levelIndex 1; levelNumber 0 gives
      * levelIndex -1 and lastStage 0, because Java division and remainder truncate toward zero.
      */
     private static void updateStageIndex() {
        int index = (levelNumber - 1) % 5;
        if (!finalLevel) {
            stage = levelNumber / 5;
            lastStage = (levelNumber - 1) / 5;
            levelIndex = index;
        } else {
            stage = 5;
            lastStage = 4;
            levelIndex = 4;
            levelComplete = true;
        }
    }
    
    /**
     * The only place state changes: stores it, forces a repaint for screens, and runs the entry
     * work of the new state.
     */
    static void setState(int newState) {
        GameCanvas.hasSavedState = true;
        state = newState;
        if (newState < 0) {
            GameCanvas.repaintNeeded = true;
        }
        switch (state) {
            // -69 ends the game screen and returns to GameScene.
            case -69:
                GameScene.instance.finishStep();
                GameCanvas.switchScreen(GameScene.instance, false);
                return;
            // -9 hands the screen to GameScene's step mode with sequence 29.
            case -9:
                InputCanvas.setSlotItem(-1, 1);
                GameCanvas.hasSavedState = false;
                GameCanvas.repaintNeeded = true;
                GameScene.instance.changeState(4);
                GameScene.loadSequence(29);
                return;
            case -8:
                InputCanvas.setSlotItem(-1, 1);
                GameCanvas.hasSavedState = false;
                GameCanvas.repaintNeeded = true;
                // For online players -8 first shows string 75 in the dialog box and flags
                // showingLoadError, which update turns into the message wait.
                if (ServerWorker.operatorEnabled && !ServerWorker.isGuest) {
                    showingLoadError = true;
                    waitingForDialog = false;
                    GameScene.messageBuffer.setLength(0);
                    GameScene.messageBuffer.append(GameCanvas.mainFont.getString(75));
                    GameCanvas.showText(10, 29, 220, 250, GameScene.messageBuffer, false, false, false);
                    if (GameScene.inputLocked) {
                        InputCanvas.setSlotItem(-1, 0);
                    }
                    break;
                }
                showingLoadError = false;
                waitingForDialog = false;
                break;
            // -5 preloads cached images and plays the scene for the finished block, 8 + lastStage;
            // from chapter 1 it also clears SceneManager.levelsEnabled unless finalLevel is set.
            case -5:
                ImageCache.getInstance().preload();
                GameCanvas.soundPlayer.close();
                InputCanvas.setSlotItem(3, 0);
                updateStageIndex();
                if (chapter > 0 && !finalLevel) {
                    SceneManager.levelsEnabled = false;
                }
                sceneManager.changeScene(8 + lastStage);
                break;
            case -4:
                moveCooldown = 0;
                retryPending = false;
                InputCanvas.setSlotItem(3, 0);
                break;
            // -3 makes the fader cover finish, which the result screen paints through menuActive.
            case -3:
                moveCooldown = 0;
                retryPending = false;
                menuActive = true;
                fader.finish();
                InputCanvas.setSlotItem(3, 0);
                break;
            case -1: {
                ImageCache.getInstance().preload();
                updateStageIndex();
                pendingAction = -10;
                int remainder;
                // Off a fifth-level boundary the sequence starts at -10 with scene 0 and the
                // story; on one, scene 2 + stage plays first with music by stage, and the sequence
                // resumes at -11.
                if ((remainder = levelNumber % 5) != 0) {
                    pendingAction = -10;
                    sceneManager.changeScene(0);
                    if (SceneManager.introEnabled) {
                        showStageText();
                    }
                    GameCanvas.soundPlayer.close();
                    break;
                }
                pendingAction = -11;
                if (chapter > 0 && !finalLevel) {
                    SceneManager.helpEnabled = false;
                }
                sceneManager.changeScene(2 + stage);
                GameCanvas.repaintNeeded = true;
                switch (stage) {
                    case 0:
                        GameCanvas.soundPlayer.playMusic(1);
                        break;
                    case 1:
                        GameCanvas.soundPlayer.playMusic(2);
                        break;
                    case 3:
                        GameCanvas.soundPlayer.playMusic(3);
                        break;
                    case 5:
                        GameCanvas.soundPlayer.playMusic(4);
                        break;
                    case 6:
                        GameCanvas.soundPlayer.playMusic(4);
                        break;
                    default:
                        GameCanvas.soundPlayer.playMusic(4);
                        break;
                }
                break;
            }
            case 0:
                idleTimer = 120;
                break;
            case 1:
                GameCanvas.soundPlayer.playEffect(5);
                cursorDirty = true;
                break;
            case 2:
                // Entering the fall turns a pending type 12 match into one bonus, capped at 99,
                // and restarts the idle countdown.
                if (pendingMatchBonus) {
                    showUnlockBanner(0);
                    if (++bonusCount > 99) {
                        bonusCount = 99;
                    }
                    pendingMatchBonus = false;
                }
                cascadeTimer = 0;
                matchPending = true;
                idleTimer = 120;
                GameCanvas.repaintNeeded = true;
                break;
            // State 5 falls through to reset animFrame, playing the clear sound unless skipClear
            // was set.
            case 5:
                if (!skipClear) {
                    GameCanvas.soundPlayer.playEffect(7);
                }
                skipClear = false;
            case 6:
            case 7:
                animFrame = 0;
                break;
            case 8:
                GameCanvas.soundPlayer.playEffect(8);
                animFrame = 0;
                break;
        }
        // Restores item 4 in slot 1 after every change except into -1 and -8 or while a banner is
        // open.
        if (state != -1 && !messageShown && state != -8 && InputCanvas.getSlotItem(1) != 4) {
            InputCanvas.setSlotItem(4, 1);
            GameCanvas.repaintNeeded = true;
        }
    }

    /**
     * Moves the cursor with held direction keys, wrapping at board edges, and picks up the cursor
     * tile on key 16 when it is movable, unlayered, not falling and play is idle.
     */
    private static void handleInput() {
        int col = cursorCol;
        int row = cursorRow;
        // With no key held the cooldown is zeroed, so the next press moves at once.
        if (InputCanvas.isHeld(65535) == 0) {
            moveCooldown = 0;
        }
        do {
            if (InputCanvas.isHeld(1) != 0 && moveCooldown == 0 && fader.isComplete()) {
                if (--row < 0) {
                    row = boardRows - 1;
                }
                // Landing on a cell with no board leaves the cooldown at 0, so the loop steps
                // again in the same direction until it reaches a board cell; e.g. a hole at col 4
                // takes the cursor from col 3 to col 5.
                moveCooldown = cellFlags[col][row] == 0 ? 0 : 3;
            } else if (InputCanvas.isHeld(2) != 0 && moveCooldown == 0 && fader.isComplete()) {
                row++;
                if (row >= boardRows) {
                    row = 0;
                }
                moveCooldown = cellFlags[col][row] == 0 ? 0 : 3;
            } else if (InputCanvas.isHeld(4) != 0 && moveCooldown == 0 && fader.isComplete()) {
                if (--col < 0) {
                    col = boardCols - 1;
                }
                moveCooldown = cellFlags[col][row] == 0 ? 0 : 3;
            } else if (InputCanvas.isHeld(8) != 0 && moveCooldown == 0 && fader.isComplete()) {
                col++;
                if (col >= boardCols) {
                    col = 0;
                }
                moveCooldown = cellFlags[col][row] == 0 ? 0 : 3;
            }
        } while (cellFlags[col][row] == 0);
        if (col != cursorCol || row != cursorRow) {
            selectCell(col, row);
        }
        // The select key always clears pending keys, even when the cell can't be picked up.
        if (InputCanvas.isPressed(16) != 0 && fader.isComplete() && (cellFlags[cursorCol][cursorRow] & 7) == 1 && (cellData[cursorCol][cursorRow] & 0x40) == 0 && (cellData[cursorCol][cursorRow] & 0x80) == 0 && (cellData[cursorCol][cursorRow] & 0x20) == 0) {
            if (fallPhase == 0 && cellData[cursorCol][cursorRow] != 0 && state != 5) {
                pieceSelected = true;
            }
            GameCanvas.repaintNeeded = true;
            InputCanvas.resetKeys();
        }
    }
    
    /**
     * Builds the story from the heading (when one is set) and the text, and shows it with the
     * story font in a box inset 30 pixels from the top and left.
     */
    private static void showStageText() {
        GameCanvas.hasSavedState = false;
        GameScene.messageBuffer.setLength(0);
        if (subtitleTextId >= 0) {
            GameScene.messageBuffer.append(GameCanvas.storyFont.getString(subtitleTextId));
            GameScene.messageBuffer.append(":\n");
        }
        GameScene.messageBuffer.append(GameCanvas.storyFont.getString(titleTextId));
        GameCanvas.showTextWithFont(GameCanvas.storyFont, 30, 30, GameCanvas.screenWidth - 50, GameCanvas.screenHeight - 30 - 25, GameScene.messageBuffer, false, false, true);
    }
}
