/*
 * Level scene that loads its level model with a 50-degree camera and plays one animation stage per
 * paint before rendering the world.
 */
package unnamed;

import com.ixtatec.jewel.GameCanvas;
import com.ixtatec.jewel.GameScreen;
import com.ixtatec.jewel.LevelModelPaths;

import javax.microedition.lcdui.Graphics;

public final class LevelSceneC extends Scene {
    private static float scale = (float) GameCanvas.screenWidth / GameCanvas.screenHeight;

    public LevelSceneC() {
        this.durationTicks = 150;
        this.elapsedTicks = 0;
        this.finished = false;
    }

    public final void init() {
        modelPath = LevelModelPaths.modelPaths[0];
        // With alphaBlend off, loadModel skips its mesh loop, so mesh 14 keeps the appearance it
        // was loaded with.
        this.alphaBlend = false;
        meshIds = new int[1];
        meshIds[0] = 14;
        this.animStep = 10;
        this.fovY = 50.0F;
        this.aspectRatio = scale;
        this.nearClip = 1.0F;
        this.farClip = 1000.0F;
        // For level 0 the stage runs from 6500 toward 7600 in steps of 100, giving 11 animated
        // frames (6600 to 7600).
        this.setState(GameScreen.levelIndex);
        this.animPositions = new int[1];
        this.stageThresholds = new int[6];
        this.stageThresholds[0] = 6500;
        this.stageThresholds[1] = 7600;
        this.stageThresholds[2] = 8400;
        this.stageThresholds[3] = 10200;
        this.stageThresholds[4] = 12600;
        this.stageThresholds[5] = 15200;
        this.loadModel(true);
    }

    public final void paint(Graphics g) {
        this.advanceFrame();
        graphics3D.bindTarget(g);
        graphics3D.render(this.world);
        graphics3D.releaseTarget();
    }
}
