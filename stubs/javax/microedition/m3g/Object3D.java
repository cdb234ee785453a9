/*
 * Stand-in for the Mobile 3D Graphics API (JSR 184), which no registry serves for Java SE: only
 * the members the game's scenes call, enough for them to run. It renders nothing.
 */
package javax.microedition.m3g;

public abstract class Object3D {
    public Object3D find(int userID) {
        return null;
    }

    public int animate(int time) {
        return 0;
    }
}
