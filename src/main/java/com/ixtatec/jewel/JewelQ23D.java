/*
 * The MIDlet entry point. The constructor publishes the instance and hands it to ServerWorker.
 * Each startApp rereads UNITYDEMOMODE (only an exact "Y" enables it), creates and starts the
 * GameCanvas thread only on the first start, then makes the canvas current. pauseApp forwards
 * hideNotify, and destroyApp and shutdown stop the thread before notifying destruction.
 */
package com.ixtatec.jewel;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class JewelQ23D extends MIDlet {
    public static MIDlet instance;
    private static GameCanvas gameCanvas = null;
    public static boolean unityDemoMode = false;

    public JewelQ23D() {
        instance = this;
        ServerWorker.initFromAppProperties(this);
    }

    public void startApp() {
        unityDemoMode = false;
        String property = getAppProperty("UNITYDEMOMODE");
        if (property != null && property.equals("Y")) {
            unityDemoMode = true;
        }
        if (gameCanvas == null) {
            gameCanvas = new GameCanvas(this);
            gameCanvas.startThread();
            gameCanvas.showNotify();
        }
        Display.getDisplay(this).setCurrent(gameCanvas);
    }

    public void destroyApp(boolean unconditional) {
        shutdown();
    }

    public void pauseApp() {
        gameCanvas.hideNotify();
    }

    public final void shutdown() {
        if (gameCanvas != null) {
            GameCanvas.stopThread();
        }
        notifyDestroyed();
    }
}
