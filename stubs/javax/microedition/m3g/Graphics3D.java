/*
 * Stand-in for the Mobile 3D Graphics API (JSR 184), which no registry serves for Java SE: only
 * the members the game's scenes call, enough for them to run. It renders nothing.
 */
package javax.microedition.m3g;

public class Graphics3D {
    private static Graphics3D instance;

    public static Graphics3D getInstance() {
        if (instance == null) {
            instance = new Graphics3D();
        }
        return instance;
    }

    /** The transform is a JSR 184 Transform; the scenes pass only null. */
    public void setCamera(Camera camera, Object transform) {
    }

    public void resetLights() {
    }

    public void bindTarget(Object target) {
    }

    public void render(World world) {
    }

    public void releaseTarget() {
    }
}
