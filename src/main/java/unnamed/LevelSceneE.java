/*
 * Level scene that loads its level model with a 50-degree camera and plays one animation stage per
 * paint before rendering the world.
 */
package unnamed;

import com.ixtatec.jewel.GameCanvas;
import com.ixtatec.jewel.GameScreen;
import com.ixtatec.jewel.LevelModelPaths;

import javax.microedition.lcdui.Graphics;

public final class LevelSceneE extends Scene {
    private static float scale = (float) GameCanvas.screenWidth / GameCanvas.screenHeight;

    public LevelSceneE() {
        this.durationTicks = 150;
        this.elapsedTicks = 0;
        this.finished = false;
    }

    public final void init() {
        modelPath = LevelModelPaths.modelPaths[2];
        this.alphaBlend = false;
        this.animStep = 10;
        this.fovY = 50.0F;
        this.aspectRatio = scale;
        this.nearClip = 1.0F;
        this.farClip = 1000.0F;
        // For level 3 the stage runs from 10100 toward 12800 in steps of 100, giving 27 animated
        // frames (10200 to 12800).
        this.setState(GameScreen.levelIndex);
        this.animPositions = new int[1];
        this.stageThresholds = new int[6];
        this.stageThresholds[0] = 4500;
        this.stageThresholds[1] = 5100;
        this.stageThresholds[2] = 7700;
        this.stageThresholds[3] = 10100;
        this.stageThresholds[4] = 12800;
        this.stageThresholds[5] = 15100;
        // Called last, because it reads the camera fields set above.
        this.loadModel(true);
    }

    public final void paint(Graphics g) {
        this.advanceFrame();
        graphics3D.bindTarget(g);
        graphics3D.render(this.world);
        graphics3D.releaseTarget();
    }
}
