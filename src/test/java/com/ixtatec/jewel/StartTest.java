package com.ixtatec.jewel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    /**
     * Job 1: loading steps, splash, language choice on a first start, the sound prompt, the title,
     * and the main menu over the title scene.
     */
    @Test
    public void firstStartReachesTheMainMenu() throws Exception {
        final GameCanvas canvas = Emulator.start();
        Emulator.waitFor("the language list", new Emulator.Condition() {
            public boolean holds() {
                return GameScene.state == 4 && GameScene.script != null && GameScene.script[0] == 4;
            }
        });
        assertTrue(GameCanvas.mainFont.getString(113).length() > 0);
        Emulator.press(canvas, Emulator.DOWN);
        Emulator.press(canvas, Emulator.FIRE);
        Emulator.waitFor("the sound prompt", new Emulator.Condition() {
            public boolean holds() {
                return GameScene.script[0] == 3;
            }
        });
        assertEquals(2, GameCanvas.languageIndex);
        Emulator.press(canvas, Emulator.FIRE);
        Emulator.waitFor("the title", new Emulator.Condition() {
            public boolean holds() {
                return GameScene.state == 3;
            }
        });
        Emulator.press(canvas, Emulator.FIRE);
        Emulator.waitFor("the main menu", new Emulator.Condition() {
            public boolean holds() {
                return GameScene.state == 4 && GameScene.script[0] == 0 && !GameScene.loading;
            }
        });
        assertTrue(GameScreen.hud.isSceneOfType(1));
    }
}
