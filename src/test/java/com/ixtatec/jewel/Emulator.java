package com.ixtatec.jewel;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless host, as the README's start does in a window, and
 * presses its keys. Each test class runs in a JVM of its own (see the pom), so the game's statics
 * start fresh.
 */
final class Emulator {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static GameCanvas start(String jad) throws Exception {
        Headless.main(new String[] {"--resizableDevice", "240", "320", "--propertiesjad", jad, "--appclassloader", "system", "com.ixtatec.jewel.JewelQ23D"});
        waitFor("the MIDlet's canvas", new Condition() {
            public boolean holds() {
                return JewelQ23D.instance != null && Display.getDisplay(JewelQ23D.instance).getCurrent() instanceof GameCanvas;
            }
        });
        return (GameCanvas) Display.getDisplay(JewelQ23D.instance).getCurrent();
    }

    static GameCanvas start() throws Exception {
        return start("src/main/jad/JewelQ23D.jad");
    }

    /**
     * The offline JAD with more properties.
     */
    static String jad(String properties) throws Exception {
        java.io.File jad = java.io.File.createTempFile("game", ".jad");
        java.io.Writer out = new java.io.FileWriter(jad);
        out.write("MIDlet-1: JewelQ23D, /iplay.png, com.ixtatec.jewel.JewelQ23D\nMIDlet-Name: JewelQ23D\nMIDlet-Version: 1.0.0\n"
                + "MIDlet-Vendor: Ixtatec\nFORCESCREENWIDTH: 240\nFORCESCREENHEIGHT: 320\n" + properties);
        out.close();
        return jad.getPath();
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (screen " + GameCanvas.currentScreen + ", menu state " + GameScene.state
                        + ", sequence " + (GameScene.script == null ? -1 : GameScene.script[0]) + ", loading " + GameScene.loading + ", board state " + GameScreen.state + ")" + debug());
            }
            Thread.sleep(20);
        }
    }

    /**
     * Holds the key until a frame has taken it, then releases it and waits until the next frame
     * has taken the release: the frame between read the key as pressed and held. The key repeat
     * of a menu, or of the pause menu over the board, runs out first, as a held key moves a menu
     * only then.
     */
    static void press(GameCanvas canvas, int keyCode) throws Exception {
        waitFor("the menu's key repeat", new Condition() {
            public boolean holds() {
                return GameScene.inputCooldown == 0 || !(GameCanvas.currentScreen instanceof GameScene || GameCanvas.stateSaved);
            }
        });
        canvas.keyPressed(keyCode);
        waitFor("the frame to take the key", taken("pendingPressed"));
        canvas.keyReleased(keyCode);
        waitFor("the frame to take the release", taken("pendingReleased"));
    }

    /**
     * The loop has taken the keys pending under this name, or has ended.
     */
    private static Condition taken(final String pending) {
        return new Condition() {
            public boolean holds() throws Exception {
                return ((Integer) get(InputCanvas.class, pending)).intValue() == 0 || get(GameCanvas.class, "gameThread") == null;
            }
        };
    }

    static void type(GameCanvas canvas, String keys) throws Exception {
        for (int i = 0; i < keys.length(); i++) {
            press(canvas, keys.charAt(i));
        }
    }

    static String debug() {
        try {
            return " scrolling " + get(GameScreen.class, "scrolling") + " fading " + get(GameScreen.class, "fadingOut") + " banner " + get(GameScreen.class, "bannerShown")
                    + " messageShown " + get(GameScreen.class, "messageShown") + " saved " + GameCanvas.stateSaved + " fader " + get(Fader.class, "done", Fader.getInstance()) + get(Fader.class, "coverFrame", Fader.getInstance())
                    + " repaint " + GameCanvas.repaintNeeded + " pageState " + GameCanvas.pageState;
        } catch (Exception e) {
            return e.toString();
        }
    }

    static void waitForSequence(final int id) throws Exception {
        waitFor("menu sequence " + id, new Condition() {
            public boolean holds() {
                return GameCanvas.currentScreen == GameScene.instance && GameScene.state == 4 && !GameScene.loading && !SplashScreen.running
                        && GameScene.script != null && GameScene.script[0] == id;
            }
        });
    }

    static void waitForBoardState(final int state) throws Exception {
        waitFor("board state " + state, new Condition() {
            public boolean holds() {
                return GameScreen.state == state;
            }
        });
    }

    /**
     * Pauses the board and quits to the main menu, the pause menu's last entry.
     */
    static void quitToMenu(GameCanvas canvas) throws Exception {
        press(canvas, RIGHT_SOFT);
        waitForPause();
        for (int i = 0; i < 3; i++) {
            press(canvas, DOWN);
        }
        press(canvas, FIRE);
        waitForSequence(0);
    }

    static void waitForPause() throws Exception {
        waitFor("the pause menu", new Condition() {
            public boolean holds() {
                return GameCanvas.stateSaved && GameScene.script[0] == 7;
            }
        });
    }

    /**
     * English, no sound, past the title: the main menu.
     */
    static GameCanvas toMainMenu() throws Exception {
        return toMainMenu("src/main/jad/JewelQ23D.jad");
    }

    static GameCanvas toMainMenu(String jad) throws Exception {
        GameCanvas canvas = start(jad);
        waitForSequence(4);
        press(canvas, FIRE);
        waitForSequence(3);
        press(canvas, FIRE);
        waitFor("the title", new Condition() {
            public boolean holds() {
                return GameScene.state == 3;
            }
        });
        press(canvas, FIRE);
        waitForSequence(0);
        return canvas;
    }

    /**
     * From the main menu: a new game for a player named A, up to the board's first move.
     */
    static void newGame(GameCanvas canvas) throws Exception {
        press(canvas, FIRE);
        waitForSequence(16);
        type(canvas, "2");
        press(canvas, LEFT_SOFT);
        toBoard(canvas);
    }

    /**
     * Closes the story page and waits until the new board's intro has begun and ended, when the
     * board takes moves.
     */
    static void toBoard(final GameCanvas canvas) throws Exception {
        waitFor("the board's intro", new Condition() {
            public boolean holds() throws Exception {
                pressBetweenLevels(canvas);
                return !Fader.getInstance().isComplete();
            }
        });
        toNextBoard(canvas);
    }

    /**
     * Presses fire until the next board takes moves: through the level's end, the stage summary,
     * the score table and the story pages.
     */
    static void toNextBoard(final GameCanvas canvas) throws Exception {
        waitFor("the next board", new Condition() {
            public boolean holds() throws Exception {
                if (GameCanvas.currentScreen instanceof GameScreen && GameScreen.state == 0 && Fader.getInstance().isComplete()) {
                    return true;
                }
                pressBetweenLevels(canvas);
                return false;
            }
        });
    }

    /**
     * Moves on from the screens between levels, and from a story page's last page.
     */
    static void pressBetweenLevels(GameCanvas canvas) throws Exception {
        int state = GameScreen.state;
        boolean message = ((Boolean) get(GameScreen.class, "messageShown")).booleanValue();
        if (GameCanvas.currentScreen instanceof GameScreen && (state == -3 || state == -4 || state == -5 || state == -8 || (state == -1 || message) && GameCanvas.pageState == 1)) {
            press(canvas, FIRE);
        }
    }

    /**
     * Turns the main menu's carousel to the entry with this label and chooses it.
     */
    static void choose(GameCanvas canvas, int label) throws Exception {
        waitForSequence(0);
        Object selector = get(GameScene.class, "selector", GameScene.instance);
        for (int i = 0; i < GameScene.script[5]; i++) {
            int selected = ((Integer) get(LevelSelector.class, "selectedIndex", selector)).intValue();
            if (GameScene.script[7 + (selected << 2)] == label) {
                press(canvas, FIRE);
                return;
            }
            press(canvas, RIGHT);
        }
        throw new AssertionError("no entry " + label + " in the main menu");
    }

    static Object get(Class type, String name, Object owner) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    static Object get(Class type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    static void set(Class type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    static Object call(Class type, String name, Class[] parameters, Object[] arguments) throws Exception {
        Method method = type.getDeclaredMethod(name, parameters);
        method.setAccessible(true);
        return method.invoke(null, arguments);
    }

    private Emulator() {
    }
}
