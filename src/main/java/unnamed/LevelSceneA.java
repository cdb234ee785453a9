/*
 * Level scene that loads a level model and sets up a 50-degree perspective camera. On each paint
 * it advances one stage of its animation before rendering the world.
 */
package unnamed;

import com.ixtatec.jewel.GameCanvas;
import com.ixtatec.jewel.GameScreen;
import com.ixtatec.jewel.LevelModelPaths;

import javax.microedition.lcdui.Graphics;

public final class LevelSceneA extends Scene {
    /**
     * Width over height, computed once when the class loads, so the screen size must already be
     * set; 240 by 320 gives 0.75.
     */
    private static float scale = (float) GameCanvas.screenWidth / GameCanvas.screenHeight;

    public LevelSceneA() {
        this.durationTicks = 150;
        this.elapsedTicks = 0;
        this.finished = false;
    }

    public final void init() {
        modelPath = LevelModelPaths.modelPaths[3];
        this.alphaBlend = false;
        this.animStep = 10;
        this.fovY = 50.0F;
        this.aspectRatio = scale;
        this.nearClip = 1.0F;
        this.farClip = 1000.0F;
        // The level index picks which threshold advanceFrame moves and which one after it stops
        // the animation, so it must lie in 0..4. For level 0 the world animates at 1700, 1800 and
        // 1900, then stops.
        this.setState(GameScreen.levelIndex);
        this.animPositions = new int[1];
        this.stageThresholds = new int[6];
        this.stageThresholds[0] = 1600;
        this.stageThresholds[1] = 1900;
        this.stageThresholds[2] = 3100;
        this.stageThresholds[3] = 4100;
        this.stageThresholds[4] = 6800;
        this.stageThresholds[5] = 8200;
        // The camera fields must be set before this call, since loadModel(true) applies them to
        // the loaded camera.
        this.loadModel(true);
    }

    public final void paint(Graphics g) {
        this.advanceFrame();
        graphics3D.bindTarget(g);
        graphics3D.render(this.world);
        graphics3D.releaseTarget();
    }
}
