/*
 * Stand-in for the Mobile 3D Graphics API (JSR 184), which no registry serves for Java SE: only
 * the members the game's scenes call, enough for them to run. It renders nothing.
 */
package javax.microedition.m3g;

public class Mesh extends Object3D {
    private final Appearance appearance = new Appearance();

    public Appearance getAppearance(int index) {
        return appearance;
    }
}
