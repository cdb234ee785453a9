/*
 * A lazily created singleton. On its first preload it records which GameCanvas.images indices from
 * 0 to 90 are loaded, and every preload passes its fixed id list to GameCanvas.unloadImages. That
 * list reads GameScreen.pageIndex only once, when the instance is built.
 */
package com.ixtatec.jewel;

import java.util.Vector;

public final class ImageCache {
    private static ImageCache instance;
    Vector loadedIndices;
    public boolean loaded = false;
    private short[] preloadIds = {44, 43, 45, 79, 53, (short) GameScreen.pauseImageIds[GameScreen.pageIndex], 55};

    private ImageCache() {
    }

    public static ImageCache getInstance() {
        if (instance == null) {
            instance = new ImageCache();
            return instance;
        }
        return instance;
    }

    public final void preload() {
        if (!this.loaded) {
            this.loadedIndices = new Vector();
            if (GameCanvas.images != null) {
                for (int i = 0; i < 91; i++) {
                    if (GameCanvas.images[i] != null) {
                        this.loadedIndices.addElement(new Integer(i));
                    }
                }
            }
            this.loaded = true;
        }
        GameCanvas.unloadImages(this.preloadIds);
    }
}
