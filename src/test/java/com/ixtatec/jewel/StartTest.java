package com.ixtatec.jewel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest {
    /**
     * Job 1: loading steps, splash, language choice on a first start, the sound prompt counting
     * down to its timeout, the title, and the main menu over the title scene with its 2D layer.
     */
    @Test
    public void firstStartReachesTheMainMenu() throws Exception {
        final GameCanvas canvas = Emulator.start();
        Emulator.waitForSequence(4);
        assertTrue(GameCanvas.imagesReady(GameScene.endScript));
        Emulator.press(canvas, Emulator.DOWN);
        Emulator.press(canvas, Emulator.FIRE);
        Emulator.waitForSequence(3);
        assertEquals(2, GameCanvas.languageIndex);
        final String countdown = GameScene.messageBuffer.toString();
        Emulator.waitFor("the countdown", new Emulator.Condition() {
            public boolean holds() {
                return !countdown.equals(GameScene.messageBuffer.toString());
            }
        });
        Emulator.waitFor("the prompt's timeout", new Emulator.Condition() {
            public boolean holds() {
                return GameScene.state == 1;
            }
        });
        Emulator.waitFor("the title", new Emulator.Condition() {
            public boolean holds() {
                return GameScene.state == 3;
            }
        });
        Emulator.press(canvas, Emulator.FIRE);
        Emulator.waitForSequence(0);
        assertTrue(GameScreen.sceneManager.isSceneOfType(1));

        Image screen = Image.createImage(240, 320);
        Graphics g = screen.getGraphics();
        GameScreen.sceneManager.paint(g);
        int[] pixel = new int[1];
        screen.getRGB(pixel, 0, 1, 10, 10, 1, 1);
        // The overlay's colour, 70 40 110, less what the host's colour depth drops.
        assertEquals(70, pixel[0] >> 16 & 0xff, 8);
        assertEquals(110, pixel[0] & 0xff, 8);
    }
}
