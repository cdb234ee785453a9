package com.ixtatec.jewel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The board's rules. The game is started and brought to a board, then its loop is stopped and
 * each test plays frames itself, as the loop does: keys, update, paint.
 */
public class RulesTest {
    private static GameCanvas canvas;
    private static GameScreen screen;
    private static Graphics graphics;
    private static byte[][] cells;

    @BeforeClass
    public static void toTheBoard() throws Exception {
        canvas = Emulator.toMainMenu();
        Emulator.newGame(canvas);
        Thread loop = (Thread) Emulator.get(GameCanvas.class, "gameThread");
        GameCanvas.stopThread();
        loop.join();
        screen = (GameScreen) GameCanvas.currentScreen;
        graphics = Image.createImage(240, 320).getGraphics();
    }

    /**
     * A board without a run anywhere: types 2, 3 and 4 in turn, shifted by two on each row; the
     * bottom row is left to each test.
     */
    @Before
    public void plainBoard() throws Exception {
        cells = (byte[][]) Emulator.get(GameScreen.class, "cellData");
        for (int col = 0; col < 8; col++) {
            for (int row = 0; row < 8; row++) {
                cells[col][row] = (byte) (2 + (col + 2 * row) % 3);
                GameScreen.cellFlags[col][row] = 1;
            }
        }
        GameScreen.score = 0;
        GameScreen.lives = 3;
        GameScreen.nextBonusScore = 50000;
        GameScreen.bonusCount = 1;
        // The new tile kinds' introductions count as seen: one that a random refill brings would
        // hold the board until it is closed.
        GameScreen.unlockMask = 0;
        Emulator.set(GameScreen.class, "cascadeCombo", Integer.valueOf(0));
        Emulator.call(GameScreen.class, "computeColumnBounds", new Class[0], new Object[0]);
        GameScreen.setState(0);
    }

    private static void frame() {
        InputCanvas.commitKeys();
        screen.update();
        canvas.paint(graphics);
    }

    private static void bottomRow(int first, int second, int third) {
        cells[0][7] = (byte) first;
        cells[1][7] = (byte) second;
        cells[2][7] = (byte) third;
    }

    /**
     * Three in a row score 50 each plus the combo, collect their cells, clear, fall and refill,
     * and the board waits for the next move.
     */
    @Test
    public void aMatchScoresCollectsAndRefills() throws Exception {
        bottomRow(1, 1, 1);
        GameScreen.setState(3);
        frame();
        assertEquals(3 * 50 + 3 * 1, GameScreen.score);
        assertEquals(5, GameScreen.state);
        for (int col = 0; col < 3; col++) {
            assertTrue((GameScreen.cellFlags[col][7] & 0x80) != 0);
        }
        for (int i = 0; i < 60 && GameScreen.state != 0; i++) {
            frame();
        }
        assertEquals(0, GameScreen.state);
        cells = (byte[][]) Emulator.get(GameScreen.class, "cellData");
        for (int col = 0; col < 3; col++) {
            assertTrue(cells[col][7] != 0);
        }
        assertEquals(0, ((Integer) Emulator.get(GameScreen.class, "cascadeCombo")).intValue());
    }

    /**
     * Every level file loads into a board that offers a move: 25 levels, then 5 timed ones.
     */
    @Test
    public void everyLevelLoads() throws Exception {
        for (int level = 0; level < 30; level++) {
            GameScreen.timedMode = level >= 25;
            Emulator.call(GameScreen.class, "loadLevel", new Class[] {Integer.TYPE}, new Object[] {Integer.valueOf(level % 25)});
            assertEquals(level % 25, GameScreen.levelNumber);
            assertTrue(((Integer) Emulator.get(GameScreen.class, "filledCellCount")).intValue() > 0);
        }
        GameScreen.timedMode = false;
    }

    /**
     * A board refilled for want of a move holds new tiles of the level's types (level 1: 1 to 4,
     * no special tiles), not the old tiles mixed with the new.
     */
    @Test
    public void aRefilledBoardHoldsOnlyTheLevelsTiles() throws Exception {
        GameScreen.chapter = 0;
        GameScreen.timedMode = false;
        Emulator.call(GameScreen.class, "loadLevel", new Class[] {Integer.TYPE}, new Object[] {Integer.valueOf(0)});
        Emulator.call(GameScreen.class, "fillBoard", new Class[0], new Object[0]);
        cells = (byte[][]) Emulator.get(GameScreen.class, "cellData");
        for (int col = 0; col < 8; col++) {
            for (int row = 0; row < 8; row++) {
                assertTrue(cells[col][row] >= 1 && cells[col][row] <= 4);
            }
        }
    }

    private void finishLevel(int level) throws Exception {
        plainBoard();
        GameScreen.levelNumber = level;
        Emulator.set(GameScreen.class, "skipNextCheck", Boolean.TRUE);
        GameScreen.setState(3);
        frame();
    }

    /**
     * A finished level raises the best level of its own chapter only: a lower one, as after a new
     * campaign, keeps it, and so does one of an earlier chapter.
     */
    @Test
    public void theBestLevelOnlyRises() throws Exception {
        GameScreen.campaignMode = true;
        GameScreen.timedMode = false;
        GameScreen.chapter = 0;
        GameScreen.bestChapter = 0;
        GameScreen.bestLevelNumber = 10;
        finishLevel(3);
        assertEquals(4, GameScreen.levelNumber);
        assertEquals(10, GameScreen.bestLevelNumber);
        finishLevel(12);
        assertEquals(12, GameScreen.bestLevelNumber);
        GameScreen.bestChapter = 1;
        GameScreen.bestLevelNumber = 2;
        finishLevel(5);
        assertEquals(1, GameScreen.bestChapter);
        assertEquals(2, GameScreen.bestLevelNumber);
    }

    /**
     * The card shown while a stage's scene loads: the level image and the level's number.
     */
    @Test
    public void theLevelCard() {
        LoadingScreen card = LoadingScreen.getInstance();
        card.prepare();
        Image screen = Image.createImage(240, 320);
        card.paint(screen.getGraphics());
        card.release();
        int[] pixel = new int[1];
        screen.getRGB(pixel, 0, 1, 75, 75, 1, 1);
        // The level image's colour, 100 60 160, less what the host's colour depth drops.
        assertEquals(100, pixel[0] >> 16 & 0xff, 8);
        assertEquals(160, pixel[0] & 0xff, 8);
    }

    @Test
    public void anExtraLifeEvery50000() {
        GameScreen.score = 49990;
        GameScreen.addScore(20);
        assertEquals(4, GameScreen.lives);
        assertEquals(100000, GameScreen.nextBonusScore);
        GameScreen.addScore(120000);
        assertEquals(5, GameScreen.lives);
        GameScreen.addScore(-1000000);
        assertEquals(0, GameScreen.score);
    }

    /**
     * A match strips one lock layer and keeps the gem; a covered gem loses one cover per match.
     */
    @Test
    public void locksAndCoversTakeMoreMatches() throws Exception {
        bottomRow(1, 1 | 0x80, 1 | 0x40);
        GameScreen.cellFlags[0][7] = 3;
        GameScreen.setState(3);
        frame();
        cells = (byte[][]) Emulator.get(GameScreen.class, "cellData");
        assertEquals(1, cells[0][7] & 0x1f);
        assertEquals(2, GameScreen.cellFlags[0][7] & 7);
        assertEquals(1 | 0x40, cells[1][7] & 0xff & ~0x20);
        assertEquals(1, cells[2][7] & 0xff & ~0x20);
        // No base points: the two covered gems earn only the combo, which their covers raise to 3.
        assertEquals(2 * 3, GameScreen.score);
    }

    @Test
    public void specialTilesLeaveAtTheBottomWithoutPoints() throws Exception {
        cells[3][7] = 10;
        cells[4][7] = 12;
        GameScreen.setState(3);
        frame();
        cells = (byte[][]) Emulator.get(GameScreen.class, "cellData");
        assertEquals(0, cells[3][7]);
        assertEquals(0, cells[4][7]);
        assertEquals(0, GameScreen.score);
    }

    @Test
    public void theBonusCollectsTheCellUnderTheCursor() throws Exception {
        int col = ((Integer) Emulator.get(GameScreen.class, "cursorCol")).intValue();
        int row = ((Integer) Emulator.get(GameScreen.class, "cursorRow")).intValue();
        canvas.keyPressed(Emulator.LEFT_SOFT);
        canvas.keyReleased(Emulator.LEFT_SOFT);
        frame();
        assertEquals(0, GameScreen.bonusCount);
        assertEquals(0, ((byte[][]) Emulator.get(GameScreen.class, "cellData"))[col][row]);
        assertTrue((GameScreen.cellFlags[col][row] & 0x80) != 0);
        assertEquals(5, GameScreen.state);
    }

    /**
     * With no move and no bonus left a life is lost; so it is when the time runs out.
     */
    @Test
    public void noMoveLeftAndTimeOutCostALife() throws Exception {
        for (int col = 0; col < 8; col++) {
            for (int row = 0; row < 7; row++) {
                GameScreen.cellFlags[col][row] = 0;
                cells[col][row] = 0;
            }
            cells[col][7] = (byte) (1 + col % 2);
        }
        GameScreen.bonusCount = 0;
        Emulator.call(GameScreen.class, "computeColumnBounds", new Class[0], new Object[0]);
        // The cursor stays on a cell: the board has only its bottom row.
        Emulator.call(GameScreen.class, "selectCell", new Class[] {Integer.TYPE, Integer.TYPE}, new Object[] {Integer.valueOf(0), Integer.valueOf(7)});
        GameScreen.setState(3);
        frame();
        assertEquals(2, GameScreen.lives);
        assertEquals(-4, GameScreen.state);
        assertEquals(128, ((Integer) Emulator.get(GameScreen.class, "iconFrame")).intValue());

        plainBoard();
        Emulator.set(GameScreen.class, "bonusPending", Boolean.TRUE);
        Emulator.set(GameScreen.class, "timeLeft", Integer.valueOf(0));
        frame();
        assertEquals(2, GameScreen.lives);
        assertEquals(-4, GameScreen.state);
        assertEquals(127, ((Integer) Emulator.get(GameScreen.class, "iconFrame")).intValue());
    }

    /**
     * A new score goes below an equal one, the last drops off, and one too low is refused.
     */
    @Test
    public void theHighScoreInsert() {
        int[] scores = {10000, 8000, 5000, 2000, 1000};
        System.arraycopy(scores, 0, GameCanvas.highScores, 0, 5);
        GameCanvas.highScoreNames[1].setLength(0);
        GameCanvas.highScoreNames[1].append("JADE");
        assertEquals(2, GameScene.insertScore(8000));
        assertEquals("JADE", GameCanvas.highScoreNames[1].toString());
        assertEquals(8000, GameCanvas.highScores[2]);
        assertEquals(5000, GameCanvas.highScores[3]);
        assertEquals(2000, GameCanvas.highScores[4]);
        assertEquals(-1, GameScene.insertScore(2000));
    }

    @Test
    public void theSaveRecordsFieldOrder() throws Exception {
        GameScreen.campaignMode = true;
        GameCanvas.saveEnabled = true;
        GameCanvas.soundOn = true;
        GameCanvas.languageIndex = 3;
        GameCanvas.difficulty = 2;
        GameScreen.levelNumber = 7;
        GameScreen.chapter = 1;
        GameScreen.timedMode = false;
        GameScreen.bestLevelNumber = 9;
        GameScreen.bestChapter = 1;
        GameScreen.score = 123456;
        GameScreen.lives = 4;
        GameScreen.unlockMask = 5;
        GameScreen.bonusCount = 6;
        assertEquals(0, GameCanvas.saveProgress());
        DataInputStream in = new DataInputStream(GameCanvas.readRecord("save.dat"));
        assertEquals(1, in.readInt());
        assertEquals(3, in.readInt());
        assertEquals(2, in.readInt());
        assertEquals(7, in.readInt());
        assertEquals(1, in.readInt());
        assertFalse(in.readBoolean());
        assertEquals(9, in.readInt());
        assertEquals(1, in.readInt());
        assertEquals(123456, in.readInt());
        assertEquals(4, in.readInt());
        assertEquals(5, in.readInt());
        assertEquals(0, in.readInt());
        assertEquals(6, in.readInt());
        for (int i = 0; i < 5; i++) {
            assertEquals(GameCanvas.highScores[i], in.readInt());
        }
        for (int i = 0; i < 5; i++) {
            assertEquals(GameCanvas.highScoreNames[i].toString(), in.readUTF());
        }
        assertEquals(GameCanvas.playerName.toString(), in.readUTF());

        GameScreen.score = 0;
        GameScreen.levelNumber = 0;
        GameCanvas.loadProgress();
        assertEquals(123456, GameScreen.score);
        assertEquals(7, GameScreen.levelNumber);
        assertEquals(150000, GameScreen.nextBonusScore);
    }

    /**
     * Fader: the gems fall in and the ready and go banners show before the cursor moves or the
     * timer runs; at the level's end the cells vanish in sparks.
     */
    @Test
    public void theBoardsIntroGatesPlayAndItsOutroVanishes() throws Exception {
        Emulator.call(GameScreen.class, "loadLevel", new Class[] {Integer.TYPE}, new Object[] {Integer.valueOf(0)});
        int time = ((Integer) Emulator.get(GameScreen.class, "timeLeft")).intValue();
        int col = ((Integer) Emulator.get(GameScreen.class, "cursorCol")).intValue();
        canvas.keyPressed(Emulator.RIGHT);
        for (int i = 0; i < 10; i++) {
            frame();
        }
        canvas.keyReleased(Emulator.RIGHT);
        assertFalse(Fader.getInstance().isComplete());
        assertEquals(col, ((Integer) Emulator.get(GameScreen.class, "cursorCol")).intValue());
        for (int i = 0; i < 100 && !Fader.getInstance().isComplete(); i++) {
            assertEquals(time, ((Integer) Emulator.get(GameScreen.class, "timeLeft")).intValue());
            frame();
        }
        assertTrue(Fader.getInstance().isComplete());
        frame();
        frame();
        assertTrue(((Integer) Emulator.get(GameScreen.class, "timeLeft")).intValue() < time);

        GameScreen.setState(-3);
        frame();
        frame();
        boolean[] sparks = (boolean[]) Emulator.get(GameScreen.class, "particleActive");
        boolean any = false;
        for (int i = 0; i < sparks.length; i++) {
            any |= sparks[i];
        }
        assertTrue(any);
    }
}
