/*
 * Title scene that loops part of its model's animation behind an overlay. init loads the model
 * with alpha blending on mesh 22 and starts the overlay. Each paint then advances the animation
 * 100 units, renders the world, and updates and draws the overlay on top.
 */
package unnamed;

import com.ixtatec.jewel.GameCanvas;
import com.ixtatec.jewel.TitleOverlay;
import com.ixtatec.jewel.ModelPaths;

import javax.microedition.lcdui.Graphics;

public final class TitleScene extends Scene {
    private TitleOverlay overlay;
    private static float scale = (float) GameCanvas.screenWidth / GameCanvas.screenHeight;

    public TitleScene() {
        this.durationTicks = 50;
        this.elapsedTicks = 0;
        this.finished = false;
    }

    public final void init() {
        modelPath = ModelPaths.modelPaths[0];
        this.alphaBlend = true;
        meshIds = new int[1];
        meshIds[0] = 22;
        this.animEnd = 49900;
        this.fovY = 30.0F;
        this.aspectRatio = scale;
        this.nearClip = 1.0F;
        this.farClip = 300.0F;
        this.animStep = 100;
        loadModel(true);
        animPositions = new int[1];
        animPositions[0] = 24916;
        overlay = TitleOverlay.getInstance();
        overlay.start();
    }

    public final void paint(Graphics g) {
        // From 24916 the position reaches 49916 after 250 frames, is animated there once, then
        // wraps back. paint never polls keys, so nothing in this class sets finished.
        animPositions[0] += this.animStep;
        this.world.animate(this.animPositions[0]);
        if (this.animPositions[0] > this.animEnd) {
            this.animPositions[0] = 24916;
        }

        graphics3D.bindTarget(g);
        graphics3D.render(this.world);
        graphics3D.releaseTarget();
        this.overlay.update();
        this.overlay.render(g);
    }
}
