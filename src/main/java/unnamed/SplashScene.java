/*
 * Opening scene that plays an intro animation once, then drives page-turn animations on a second
 * model, painting text over the 3D view. Three slots in animPositions track the intro, a forward
 * turn and a backward turn. paint advances one of them per frame according to GameCanvas flags,
 * and ends the scene when GameCanvas.pageState is 2. waiting and rotating mark a transition in
 * progress, during which the text is drawn but not refreshed.
 */
package unnamed;

import com.ixtatec.jewel.GameCanvas;
import com.ixtatec.jewel.GameScreen;
import com.ixtatec.jewel.ModelPaths;

import javax.microedition.lcdui.Graphics;

public final class SplashScene extends Scene {
    private boolean introDone = false;
    private boolean rotating = false;
    private boolean waiting = false;
    private boolean showHud = false;
    private static float scale = (float) GameCanvas.screenWidth / GameCanvas.screenHeight;

    public SplashScene() {
        this.durationTicks = 30;
        this.elapsedTicks = 0;
        this.finished = false;
    }

    public final void init() {
        this.fovY = 38.0F;
        this.nearClip = 1.0F;
        this.farClip = 3000.0F;
        this.aspectRatio = scale;
        // A nonzero level number or chapter skips the intro and loads the second model directly.
        if (GameScreen.levelNumber != 0 || GameScreen.chapter != 0) {
            this.introDone = true;
        }

        if (!this.introDone) {
            modelPath = ModelPaths.modelPaths[6];
        } else {
            modelPath = ModelPaths.modelPaths[7];
        }

        // Each step is animEnd / 30 = 77, so the intro reaches 2333 on its 31st frame: 30 animated
        // frames, then the model swap.
        this.animEnd = 2333;
        this.alphaBlend = false;
        // Slot 0 drives the intro, slot 1 the GameCanvas.pageTurnedForward loop and slot 2 the
        // GameCanvas.pageTurnedBack loop, which counts down from animEnd.
        this.animPositions = new int[3];
        this.animPositions[0] = 0;
        this.animPositions[1] = 0;
        this.animPositions[2] = this.animEnd;
        this.loadModel(true);
    }

    public final void paint(Graphics g) {
        if (GameCanvas.pageState == 2) {
            this.finished = true;
        }

        // 2 * (2333 / 3) = 1554, so the text appears once the intro has taken 21 steps (1617).
        if (this.animPositions[0] > 2 * (this.animEnd / 3)) {
            this.showHud = true;
        }

        if (!this.introDone) {
            this.animPositions[0] += this.animEnd / 30;
            if (this.animPositions[0] >= this.animEnd) {
                this.introDone = true;
                this.waiting = false;
                // Swaps in the second model on the frame that passes animEnd.
                modelPath = ModelPaths.modelPaths[7];
                this.loadModel(true);
            } else {
                this.waiting = true;
                this.world.animate(this.animPositions[0]);
            }
        } else if (GameCanvas.pageTurnedForward) {
            this.rotating = true;
            if (this.animPositions[1] > 2 * (this.animEnd / 3)) {
                this.showHud = true;
            } else {
                this.showHud = false;
            }

            this.animPositions[1] += this.animEnd / 30;
            if (this.animPositions[1] >= this.animEnd) {
                this.animPositions[1] = 0;
                this.rotating = false;
            } else {
                this.world.animate(this.animPositions[1]);
            }
        } else if (GameCanvas.pageTurnedBack) {
            this.waiting = true;
            this.animPositions[2] -= this.animEnd / 30;
            // animEnd / 6 = 388, so text shows only for the last steps of the backward turn,
            // before the slot wraps back to animEnd.
            if (this.animPositions[2] < this.animEnd / 6) {
                this.showHud = true;
            } else {
                this.showHud = false;
            }

            if (this.animPositions[2] <= 0) {
                this.animPositions[2] = this.animEnd;
                this.waiting = false;
            } else {
                this.world.animate(this.animPositions[2]);
            }
        } else {
            // With no turn in progress, the world is animated at slot 0, which stays where the
            // intro stopped (0 if it was skipped).
            this.showHud = true;
            this.world.animate(this.animPositions[0]);
        }

        // Clears the whole screen with the graphics object's current colour before the 3D pass.
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics3D.bindTarget(g);
        graphics3D.render(this.world);
        graphics3D.releaseTarget();
        if (this.showHud) {
            GameCanvas.paintText(g);
            // Text is refreshed only when no transition is running.
            if (!this.waiting && !this.rotating) {
                GameCanvas.refreshText();
            }
        }

    }
}
