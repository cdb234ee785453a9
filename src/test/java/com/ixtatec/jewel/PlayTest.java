package com.ixtatec.jewel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.DeviceFactory;

/**
 * The offline game's jobs, played with the emulator's keys in one run of the MIDlet, in name
 * order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    private static GameCanvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        canvas = Emulator.toMainMenu();
    }

    private static int cursor(String axis) throws Exception {
        return ((Integer) Emulator.get(GameScreen.class, "cursor" + axis)).intValue();
    }

    private static void moveCursorTo(int col, int row) throws Exception {
        for (int i = 0; i < 40 && (cursor("Col") != col || cursor("Row") != row); i++) {
            if (cursor("Col") < col) {
                Emulator.press(canvas, Emulator.RIGHT);
            } else if (cursor("Col") > col) {
                Emulator.press(canvas, Emulator.LEFT);
            } else if (cursor("Row") < row) {
                Emulator.press(canvas, Emulator.DOWN);
            } else {
                Emulator.press(canvas, Emulator.UP);
            }
        }
        assertEquals(col, cursor("Col"));
        assertEquals(row, cursor("Row"));
    }

    /**
     * Job 2: a new game through the name entry and the story page to the board; a swap that
     * matches scores; the level's end counts the bonus up and the next level follows.
     */
    @Test
    public void a_newGameAndALevelToItsEnd() throws Exception {
        Emulator.newGame(canvas);
        assertEquals("A", GameCanvas.playerName.toString());
        assertEquals(0, GameScreen.levelNumber);
        int col1 = ((Integer) Emulator.get(GameScreen.class, "hintCol1")).intValue();
        int row1 = ((Integer) Emulator.get(GameScreen.class, "hintRow1")).intValue();
        int col2 = ((Integer) Emulator.get(GameScreen.class, "hintCol2")).intValue();
        int row2 = ((Integer) Emulator.get(GameScreen.class, "hintRow2")).intValue();
        moveCursorTo(col1, row1);
        Emulator.press(canvas, Emulator.FIRE);
        Emulator.press(canvas, col2 > col1 ? Emulator.RIGHT : col2 < col1 ? Emulator.LEFT : row2 > row1 ? Emulator.DOWN : Emulator.UP);
        Emulator.waitFor("the match's points", new Emulator.Condition() {
            public boolean holds() {
                return GameScreen.score >= 150;
            }
        });

        Emulator.type(canvas, "#2008");
        Emulator.waitForBoardState(-3);
        assertEquals(1, GameScreen.levelNumber);
        Emulator.toNextBoard(canvas);
        assertEquals(1, GameScreen.levelNumber);
        assertEquals(1, savedLevel());
    }

    private static DataInputStream readSave() {
        return new DataInputStream(GameCanvas.readRecord("save.dat"));
    }

    private static int savedLevel() throws Exception {
        DataInputStream in = readSave();
        in.readInt();
        in.readInt();
        in.readInt();
        return in.readInt();
    }

    /**
     * Job 5: the right soft key pauses; the pause menu resumes, and quits to the main menu (its
     * sound rows run the options' code, which MenuTest covers).
     */
    @Test
    public void b_pauseMenu() throws Exception {
        Emulator.press(canvas, Emulator.RIGHT_SOFT);
        Emulator.waitForPause();
        Emulator.press(canvas, Emulator.FIRE);
        Emulator.waitFor("the game again", new Emulator.Condition() {
            public boolean holds() {
                return !GameCanvas.stateSaved;
            }
        });
        Emulator.quitToMenu(canvas);
    }

    /**
     * Job 6: a later start continues the saved game where it was left.
     */
    @Test
    public void c_continueTheSavedGame() throws Exception {
        GameScreen.levelNumber = 0;
        GameCanvas.playerName.setLength(0);
        Emulator.choose(canvas, 20);
        Emulator.toBoard(canvas);
        assertEquals(1, GameScreen.levelNumber);
        assertEquals("A", GameCanvas.playerName.toString());
    }

    /**
     * Job 3: a life lost by time and one by no move left; at game over the score enters the
     * high-score table and the game returns to the menu.
     */
    @Test
    public void d_livesLostAndGameOver() throws Exception {
        int lives = GameScreen.lives;
        Emulator.type(canvas, "#2013");
        Emulator.waitForBoardState(-4);
        assertEquals(lives - 1, GameScreen.lives);
        Emulator.toNextBoard(canvas);
        Emulator.type(canvas, "#2009");
        Emulator.waitForBoardState(-4);
        assertEquals(lives - 2, GameScreen.lives);
        Emulator.toNextBoard(canvas);
        GameScreen.lives = 1;
        Emulator.type(canvas, "#2012");
        final int score = GameScreen.score;
        Emulator.type(canvas, "#2013");
        Emulator.waitFor("the high-score table", new Emulator.Condition() {
            public boolean holds() throws Exception {
                if (GameScreen.state == -4) {
                    Emulator.press(canvas, Emulator.FIRE);
                }
                return GameScreen.state == -8;
            }
        });
        assertEquals(score, GameCanvas.highScores[0]);
        assertEquals("A", GameCanvas.highScoreNames[0].toString());
        Emulator.press(canvas, Emulator.FIRE);
        Emulator.waitForSequence(0);
    }

    /**
     * Job 4: the end of a chapter, and after the second the timed chapter from /L26.dat on.
     */
    @Test
    public void e_chapterEndsAndTimedChapters() throws Exception {
        Emulator.choose(canvas, 30);
        Emulator.waitForSequence(16);
        Emulator.type(canvas, "2");
        Emulator.press(canvas, Emulator.LEFT_SOFT);
        Emulator.toBoard(canvas);
        GameScreen.levelNumber = 24;
        Emulator.type(canvas, "#2008");
        Emulator.waitForBoardState(-3);
        assertEquals(1, GameScreen.chapter);
        assertEquals(0, GameScreen.levelNumber);
        Emulator.toNextBoard(canvas);
        GameScreen.levelNumber = 24;
        Emulator.type(canvas, "#2008");
        Emulator.waitForBoardState(-3);
        assertTrue(GameScreen.timedMode);
        assertEquals(0, GameScreen.chapter);
        Emulator.waitFor("the menu after the last chapter's story", new Emulator.Condition() {
            public boolean holds() throws Exception {
                if (GameCanvas.currentScreen == GameScene.instance) {
                    return true;
                }
                Emulator.pressBetweenLevels(canvas);
                return false;
            }
        });
        Emulator.waitForSequence(0);
        Emulator.choose(canvas, 49);
        Emulator.toBoard(canvas);
        assertTrue(GameScreen.timedMode);
        assertEquals(2 * 720, ((Integer) Emulator.get(GameScreen.class, "timeLimit")).intValue());
    }

    /**
     * Job 7: level select, once a chapter is beaten: practice from a chosen level, nothing saved.
     */
    @Test
    public void f_levelSelect() throws Exception {
        Emulator.quitToMenu(canvas);
        GameScreen.bestChapter = 0;
        Emulator.type(canvas, "#2014");
        Emulator.choose(canvas, 27);
        Emulator.waitForSequence(9);
        Emulator.press(canvas, Emulator.RIGHT);
        Emulator.press(canvas, Emulator.DOWN);
        Emulator.press(canvas, Emulator.RIGHT);
        Emulator.press(canvas, Emulator.RIGHT);
        Emulator.press(canvas, Emulator.DOWN);
        assertEquals(4, GameScene.currentStep);
        // With the start entry selected the chapter and level rows (from y 92, 18 px each) still
        // show their values.
        Emulator.waitFor("the chapter's and the level's value", new Emulator.Condition() {
            public boolean holds() {
                return drawn(119) && drawn(155);
            }
        });
        Emulator.press(canvas, Emulator.FIRE);
        Emulator.toBoard(canvas);
        assertEquals(1, GameScreen.chapter);
        assertEquals(2, GameScreen.levelNumber);
        assertFalse(GameScreen.campaignMode);
    }

    /**
     * Whether the screen shows something in the middle of the menu row at y, over the row's
     * background.
     */
    private static boolean drawn(int y) {
        Image screen = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        int[] pixels = new int[2];
        screen.getRGB(pixels, 0, 1, 60, y, 1, 1);
        screen.getRGB(pixels, 1, 1, 116, y, 1, 1);
        return pixels[0] != pixels[1];
    }

    /**
     * Job 12: a save that fails shows the save-error screen until the left soft key dismisses it.
     */
    @Test
    public void g_aSaveThatFails() throws Exception {
        RecordStore store = RecordStore.openRecordStore("save.dat", true);
        store.addRecord(new byte[1], 0, 1);
        store.deleteRecord(1);
        store.closeRecordStore();
        GameScreen.campaignMode = true;
        GameCanvas.saveEnabled = true;
        assertEquals(-1, GameCanvas.saveProgress());
        assertTrue(((Boolean) Emulator.get(GameCanvas.class, "saveFailed")).booleanValue());
        Emulator.press(canvas, Emulator.LEFT_SOFT);
        assertFalse(((Boolean) Emulator.get(GameCanvas.class, "saveFailed")).booleanValue());
    }
}
