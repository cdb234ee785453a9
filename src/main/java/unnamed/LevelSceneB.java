/*
 * Level scene with a 60-degree camera that loads its level model with alpha blending on one mesh
 * and plays one animation stage per paint before rendering.
 */
package unnamed;

import com.ixtatec.jewel.GameCanvas;
import com.ixtatec.jewel.GameScreen;
import com.ixtatec.jewel.LevelModelPaths;

import javax.microedition.lcdui.Graphics;

public final class LevelSceneB extends Scene {
    private static float scale = (float) GameCanvas.screenWidth / GameCanvas.screenHeight;

    public LevelSceneB() {
        this.durationTicks = 150;
        this.elapsedTicks = 0;
        this.finished = false;
    }

    public final void init() {
        modelPath = LevelModelPaths.modelPaths[4];
        // Because alphaBlend is on, loadModel gives the first appearance of mesh 18 alpha blending
        // with a 0.5 alpha threshold.
        this.alphaBlend = true;
        meshIds = new int[1];
        meshIds[0] = 18;
        this.animStep = 10;
        this.fovY = 60.0F;
        this.aspectRatio = scale;
        this.nearClip = 1.0F;
        this.farClip = 1000.0F;
        // For level 1 the position rises by 100 per frame from 2100 and animates at 2200 through
        // 5100, 30 frames, before it passes the next threshold.
        this.setState(GameScreen.levelIndex);
        this.animPositions = new int[1];
        this.stageThresholds = new int[6];
        this.stageThresholds[0] = 1500;
        this.stageThresholds[1] = 2100;
        this.stageThresholds[2] = 5100;
        this.stageThresholds[3] = 7000;
        this.stageThresholds[4] = 8600;
        this.stageThresholds[5] = 11200;
        this.loadModel(true);
    }

    public final void paint(Graphics g) {
        this.advanceFrame();
        graphics3D.bindTarget(g);
        graphics3D.render(this.world);
        graphics3D.releaseTarget();
    }
}
