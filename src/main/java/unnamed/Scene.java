/*
 * Base for scenes that render an M3G world loaded from a file. A subclass sets the camera fields,
 * modelPath and optional meshIds in init, then calls loadModel, which applies them. paint then
 * animates and renders the world, while advanceFrame steps a staged animation and ends the scene
 * on a key press. modelPath is static, so the value from the latest init or paint is the one the
 * next load uses, for every scene.
 */
package unnamed;

import com.ixtatec.jewel.InputCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.World;

public abstract class Scene {
    protected World world;
    public Graphics3D graphics3D;
    private Camera camera;
    protected float fovY;
    protected float aspectRatio;
    protected float nearClip;
    protected float farClip;
    protected int animEnd = 0;
    protected int[] meshIds;
    protected int durationTicks;
    protected int elapsedTicks;
    private int state = 0;
    protected int animStep = 1;
    public boolean finished = false;
    public boolean alphaBlend = true;
    protected static String modelPath;
    protected int[] animPositions;
    protected int[] stageThresholds;

    public Scene() {
        this.graphics3D = Graphics3D.getInstance();
    }

    /**
     * Detaches the camera and lights from the shared Graphics3D and drops this scene's references,
     * then collects and pauses 100 ms. graphics3D is null afterwards, so the scene must not be
     * painted again.
     */
    public final void release() {
        this.graphics3D.setCamera(null, null);
        this.graphics3D.resetLights();
        this.camera = null;
        this.world = null;
        this.graphics3D = null;
        System.gc();

        try {
            Thread.sleep(100L);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }

    }

    public abstract void init();

    public abstract void paint(Graphics g);

    /**
     * Also latches finished once durationTicks is 0, so later calls agree.
     */
    public boolean isFinished() {
        boolean done = false;
        if (this.durationTicks == 0 || this.finished) {
            done = true;
            this.finished = true;
        }

        return done;
    }

    public final void setState(int newState) {
        this.state = newState;
    }

    /**
     * Either of the two key states tested ends the scene; commitKeys runs on every call, whether
     * or not a key is pressed.
     */
    public final void pollKeys() {
        if (InputCanvas.isPressed(131072) != 0 || InputCanvas.isPressed(16) != 0) {
            this.finished = true;
        }

        InputCanvas.commitKeys();
    }

    public static void clearKeys() {
        InputCanvas.setSlotItem(-1, 1);
        InputCanvas.setSlotItem(3, 0);
    }

    /**
     * The file's first root object must be a World. Its active camera gets the fields' perspective
     * only when setActive is true. If loading throws IOException, world and camera keep their
     * earlier values.
     */
    public final void loadModel(boolean setActive) {
        try {
            this.world = (World) Loader.load(modelPath)[0];
            this.camera = this.world.getActiveCamera();
            if (setActive) {
                this.camera.setPerspective(this.fovY, this.aspectRatio,
                        this.nearClip, this.farClip);
            }

            this.world.setActiveCamera(this.camera);
            if (this.alphaBlend && this.meshIds != null) {
                for (int i = 0; i < this.meshIds.length; ++i) {
                    Mesh mesh = (Mesh) this.world.find(this.meshIds[i]);
                    Appearance appearance = mesh.getAppearance(0);
                    CompositingMode cm = new CompositingMode();
                    // Pixels with alpha below 0.5 are dropped and the rest are blended by alpha; a
                    // mesh whose first appearance is null is left as it is.
                    cm.setAlphaThreshold(0.5F);
                    cm.setBlending(CompositingMode.ALPHA);
                    if (appearance != null) {
                        appearance.setCompositingMode(cm);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * state must be at most the second-to-last threshold index, since the next threshold is read
     * too. The stage entry itself is advanced, so past the next threshold it keeps growing while
     * the world is no longer animated.
     */
    public final void advanceFrame() {
        this.pollKeys();
        // advance the current stage's position and play it until the next stage begins
        this.stageThresholds[this.state] += this.animStep * 10;
        this.animPositions[0] = this.stageThresholds[this.state];
        if (this.animPositions[0] <= this.stageThresholds[this.state + 1]) {
            this.world.animate(this.animPositions[0]);
        }

    }
}
