/*
 * Stand-in for the Mobile 3D Graphics API (JSR 184), which no registry serves for Java SE: only
 * the members the game's scenes call, enough for them to run. It renders nothing.
 */
package javax.microedition.m3g;

public class World extends Object3D {
    private Camera activeCamera = new Camera();
    private final Mesh mesh = new Mesh();

    public Camera getActiveCamera() {
        return activeCamera;
    }

    public void setActiveCamera(Camera camera) {
        activeCamera = camera;
    }

    /** Every id names the world's one mesh. */
    public Object3D find(int userID) {
        return mesh;
    }
}
