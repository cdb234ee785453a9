/*
 * Stand-in for the Mobile 3D Graphics API (JSR 184), which no registry serves for Java SE: only
 * the members the game's scenes call, enough for them to run. It renders nothing.
 */
package javax.microedition.m3g;

import java.io.IOException;
import java.io.InputStream;

public class Loader {
    /** Opens the named resource as the real loader does; its content is not parsed. */
    public static Object3D[] load(String name) throws IOException {
        InputStream in = Loader.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException("no resource " + name);
        }
        in.close();
        return new Object3D[] { new World() };
    }
}
