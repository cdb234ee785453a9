/*
 * Stand-in for the Mobile 3D Graphics API (JSR 184), which no registry serves for Java SE: only
 * the members the game's scenes call, enough for them to run. It renders nothing.
 */
package javax.microedition.m3g;

public class CompositingMode extends Object3D {
    public static final int ALPHA = 64;

    public void setAlphaThreshold(float threshold) {
    }

    public void setBlending(int mode) {
    }
}
