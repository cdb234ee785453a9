package com.ixtatec.jewel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The main menu's jobs, in one run of the MIDlet with a game catalog set, in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    private static GameCanvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        canvas = Emulator.toMainMenu(Emulator.jad("UNITYGAMECATALOGURL: http://127.0.0.1:9/catalog\n"));
    }

    private static int saved(int field) throws Exception {
        DataInputStream in = new DataInputStream(GameCanvas.readRecord("save.dat"));
        for (int i = 0; i < field; i++) {
            in.readInt();
        }
        return in.readInt();
    }

    /**
     * Job 8: sound on shows the volume it plays at and off shows 0; the volume counter, which at 0
     * switches sound off; and a language change that reloads the tables and is saved.
     */
    @Test
    public void a_options() throws Exception {
        Emulator.choose(canvas, 21);
        Emulator.waitForSequence(2);
        Emulator.press(canvas, Emulator.FIRE);
        assertTrue(GameCanvas.soundPlayer.enabled);
        assertEquals(1, saved(0));
        assertEquals(2, GameScene.script[7]);
        assertEquals(4, GameScene.stepCounters[6]);
        Emulator.press(canvas, Emulator.DOWN);
        Emulator.press(canvas, Emulator.LEFT);
        assertEquals(3, GameCanvas.difficulty);
        assertEquals(3, saved(2));
        for (int i = 0; i < 3; i++) {
            Emulator.press(canvas, Emulator.LEFT);
        }
        assertFalse(GameCanvas.soundPlayer.enabled);
        assertEquals(1, GameScene.script[7]);
        Emulator.press(canvas, Emulator.UP);
        Emulator.press(canvas, Emulator.FIRE);
        assertEquals(1, GameScene.stepCounters[6]);
        Emulator.press(canvas, Emulator.FIRE);
        assertEquals(0, GameScene.stepCounters[6]);
        assertEquals(0, saved(0));
        Emulator.press(canvas, Emulator.DOWN);
        Emulator.press(canvas, Emulator.DOWN);
        Emulator.press(canvas, Emulator.FIRE);
        Emulator.waitForSequence(4);
        Emulator.press(canvas, Emulator.DOWN);
        Emulator.press(canvas, Emulator.FIRE);
        Emulator.waitForSequence(2);
        assertEquals(2, GameCanvas.languageIndex);
        assertEquals(2, saved(1));
        Emulator.press(canvas, Emulator.RIGHT_SOFT);
        Emulator.waitForSequence(0);
    }

    private static void closePage() throws Exception {
        Emulator.waitFor("the page", new Emulator.Condition() {
            public boolean holds() {
                return GameScene.fullRedraw && GameCanvas.pageState != 2;
            }
        });
        for (int i = 0; i < 10 && GameScene.fullRedraw; i++) {
            Emulator.press(canvas, GameCanvas.pageState == 0 ? Emulator.DOWN : Emulator.RIGHT_SOFT);
        }
        assertFalse(GameScene.fullRedraw);
    }

    /**
     * Job 9: the help and about pages (the version shown), the high-score table, more games.
     */
    @Test
    public void b_pagesScoresAndMoreGames() throws Exception {
        Emulator.choose(canvas, 23);
        closePage();
        Emulator.choose(canvas, 24);
        Emulator.waitFor("the about page", new Emulator.Condition() {
            public boolean holds() {
                return GameScene.fullRedraw;
            }
        });
        assertTrue(GameCanvas.menuText.toString().indexOf("\u0001\u0004") >= 0);
        StringBuffer[] variables = (StringBuffer[]) Emulator.get(WrappedFont.class, "variables", GameCanvas.mainFont);
        assertEquals("1.0.0", variables[4].toString());
        closePage();
        Emulator.choose(canvas, 22);
        Emulator.waitForSequence(10);
        Emulator.press(canvas, Emulator.FIRE);
        Emulator.waitForSequence(0);
        Emulator.choose(canvas, 25);
        assertEquals(20, GameScene.eventCode);
        Emulator.waitForSequence(0);
    }

    /**
     * Job 10: debug codes, and the secret name of sequence 14, which a wrong name only warns
     * about.
     */
    @Test
    public void c_debugCodesAndTheSecretName() throws Exception {
        Emulator.type(canvas, "#2005");
        assertTrue(((Boolean) Emulator.get(GameCanvas.class, "showFps")).booleanValue());
        Emulator.type(canvas, "#2006");
        assertTrue(((Boolean) Emulator.get(GameCanvas.class, "showMemory")).booleanValue());
        GameCanvas.savePlayerName(new StringBuffer("ADA"));
        Emulator.type(canvas, "#3000");
        assertEquals("", GameCanvas.readPlayerName().toString());
        int score = GameScreen.score;
        Emulator.type(canvas, "#2012");
        assertEquals(score + 10000, GameScreen.score);

        Emulator.choose(canvas, 21);
        Emulator.waitForSequence(2);
        for (int i = 0; i < 3; i++) {
            Emulator.press(canvas, Emulator.DOWN);
        }
        Emulator.press(canvas, Emulator.FIRE);
        Emulator.waitForSequence(14);
        Emulator.type(canvas, "2");
        Emulator.press(canvas, Emulator.LEFT_SOFT);
        assertTrue(((Boolean) Emulator.get(GameScene.class, "showWarning")).booleanValue());
        Emulator.waitFor("the warning's end", new Emulator.Condition() {
            public boolean holds() throws Exception {
                return !((Boolean) Emulator.get(GameScene.class, "showWarning")).booleanValue();
            }
        });
        Emulator.type(canvas, "554447772");
        Emulator.press(canvas, Emulator.LEFT_SOFT);
        Emulator.toBoard(canvas);
        assertTrue(GameScreen.timedMode);
        assertEquals(2, GameScreen.chapter);
    }

    /**
     * Job 9: quit ends the MIDlet's loop.
     */
    @Test
    public void d_quit() throws Exception {
        Emulator.quitToMenu(canvas);
        Emulator.choose(canvas, 26);
        Emulator.waitFor("the end of the loop", new Emulator.Condition() {
            public boolean holds() {
                try {
                    return Emulator.get(GameCanvas.class, "gameThread") == null;
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        });
    }
}
