/*
 * Stand-in for the Mobile 3D Graphics API (JSR 184), which no registry serves for Java SE: only
 * the members the game's scenes call, enough for them to run. It renders nothing.
 */
package javax.microedition.m3g;

public class Appearance extends Object3D {
    public void setCompositingMode(CompositingMode compositingMode) {
    }
}
