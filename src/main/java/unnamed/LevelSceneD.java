/*
 * Level scene that loads its level model with a 50-degree camera and plays one animation stage per
 * paint before rendering the world.
 */
package unnamed;

import com.ixtatec.jewel.GameCanvas;
import com.ixtatec.jewel.GameScreen;
import com.ixtatec.jewel.LevelModelPaths;

import javax.microedition.lcdui.Graphics;

public final class LevelSceneD extends Scene {
    private static float scale = (float) GameCanvas.screenWidth / GameCanvas.screenHeight;

    public LevelSceneD() {
        this.durationTicks = 150;
        this.elapsedTicks = 0;
        this.finished = false;
    }

    public final void init() {
        modelPath = LevelModelPaths.modelPaths[1];
        // loadModel only applies compositing when alphaBlend is true, so the mesh 14 entry below
        // changes nothing here.
        this.alphaBlend = false;
        meshIds = new int[1];
        meshIds[0] = 14;
        this.animStep = 10;
        this.fovY = 50.0F;
        this.aspectRatio = scale;
        this.nearClip = 1.0F;
        this.farClip = 1000.0F;
        // For level 2 the stage runs from 5000 toward 6800 in steps of 100, giving 18 animated
        // frames (5100 to 6800).
        this.setState(GameScreen.levelIndex);
        this.animPositions = new int[1];
        this.stageThresholds = new int[6];
        this.stageThresholds[0] = 3300;
        this.stageThresholds[1] = 4100;
        this.stageThresholds[2] = 5000;
        this.stageThresholds[3] = 6800;
        this.stageThresholds[4] = 8500;
        this.stageThresholds[5] = 11000;
        this.loadModel(true);
    }

    public final void paint(Graphics g) {
        this.advanceFrame();
        graphics3D.bindTarget(g);
        graphics3D.render(this.world);
        graphics3D.releaseTarget();
    }
}
