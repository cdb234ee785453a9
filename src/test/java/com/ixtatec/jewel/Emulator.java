package com.ixtatec.jewel;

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
        Headless.main(new String[] {"--propertiesjad", jad, "--appclassloader", "system", "com.ixtatec.jewel.JewelQ23D"});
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

    interface Condition {
        boolean holds();
    }

    static void waitFor(String what, Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /**
     * Holds the key for two frames, long enough for the keys a frame reads as held.
     */
    static void press(GameCanvas canvas, int keyCode) throws InterruptedException {
        canvas.keyPressed(keyCode);
        Thread.sleep(200);
        canvas.keyReleased(keyCode);
        Thread.sleep(200);
    }

    static void type(GameCanvas canvas, String keys) throws InterruptedException {
        for (int i = 0; i < keys.length(); i++) {
            press(canvas, keys.charAt(i));
        }
    }

    private Emulator() {
    }
}
