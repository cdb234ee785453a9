package com.ixtatec.jewel;

import javax.microedition.lcdui.Graphics;

/**
 * The 2D layer over the title's 3D world: the overlay image, drifting slowly across the screen.
 */
public final class TitleOverlay implements Scene {
    private static TitleOverlay instance;
    private int offsetX;

    private TitleOverlay() {
    }

    public static TitleOverlay getInstance() {
        if (instance == null) {
            instance = new TitleOverlay();
        }
        return instance;
    }

    public final void start() {
        GameCanvas.loadImage(63);
        offsetX = 0;
    }

    public final void update() {
        offsetX = (offsetX + 1) % GameCanvas.images[63].getWidth();
    }

    /**
     * Drawn twice side by side so the drift wraps without a gap.
     */
    public final void render(Graphics g) {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.drawImage(GameCanvas.images[63], -offsetX, 0, Graphics.LEFT | Graphics.TOP);
        g.drawImage(GameCanvas.images[63], GameCanvas.images[63].getWidth() - offsetX, 0, Graphics.LEFT | Graphics.TOP);
    }
}
