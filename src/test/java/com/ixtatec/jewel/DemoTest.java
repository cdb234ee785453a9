/*
 * Runs the game with a demo-mode JAD through the opening menus and title onto the first board,
 * then waits, pressing through the screens between levels, for the demo's notice and the return to
 * the menu, and checks that nothing was saved. Each press waits for the screen before it, so the
 * steps must keep this order.
 */
package com.ixtatec.jewel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class DemoTest {
    /**
     * Job 11: in demo mode the game starts from the title without the name entry, saves nothing,
     * and ends after the first level with the demo's notice, back at the menu.
     */
    @Test
    public void theDemoEndsAfterTheFirstLevel() throws Exception {
        // Emulator.jad writes the offline JAD plus this property to a temporary file.
        final GameCanvas canvas = Emulator.start(Emulator.jad("UNITYDEMOMODE: Y\n"));
        // The same presses as Emulator.toMainMenu, except that the title leads straight to the
        // board.
        Emulator.waitForSequence(4);
        Emulator.press(canvas, Emulator.FIRE);
        Emulator.waitForSequence(3);
        Emulator.press(canvas, Emulator.FIRE);
        Emulator.waitFor("the title", new Emulator.Condition() {
            public boolean holds() {
                return GameScene.state == 3;
            }
        });
        Emulator.press(canvas, Emulator.FIRE);
        Emulator.toBoard(canvas);
        Emulator.type(canvas, "#2008");
        // pressBetweenLevels runs inside the condition so each poll also moves past any screen
        // between levels.
        Emulator.waitFor("the demo's end", new Emulator.Condition() {
            public boolean holds() throws Exception {
                Emulator.pressBetweenLevels(canvas);
                return GameScreen.state == -1 && GameScene.messageBuffer.toString().equals(GameCanvas.mainFont.getString(218));
            }
        });
        Emulator.waitFor("the menu", new Emulator.Condition() {
            public boolean holds() throws Exception {
                Emulator.pressBetweenLevels(canvas);
                return GameCanvas.currentScreen == GameScene.instance;
            }
        });
        assertNull(GameCanvas.readRecord("save.dat"));
        assertEquals(0, GameScreen.levelNumber);
    }
}
