package com.ixtatec.jewel;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The board's intro and outro: one FallingGem per existing cell. After the scroll-in the gems fall
 * into their cells, then the ready and go banners show; at level end the cells vanish.
 */
public final class Fader {
    private static Fader instance;
    private FallingGem[] gems = new FallingGem[64];
    private int gemCount;
    private boolean done;
    private boolean complete;
    private int coverFrame;

    private Fader() {
        for (int i = 0; i < gems.length; i++) {
            gems[i] = new FallingGem();
        }
    }

    public static Fader getInstance() {
        if (instance == null) {
            instance = new Fader();
        }
        return instance;
    }

    /**
     * Lines a gem up above each existing cell, the cells further right and down starting later.
     */
    public final void reset() {
        start();
        configureCells(GameScreen.tileSize);
    }

    private void configureCells(int rise) {
        gemCount = 0;
        if (GameScreen.cellFlags == null) {
            return;
        }
        for (int col = 0; col < 8; col++) {
            for (int row = 0; row < 8; row++) {
                if (GameScreen.cellFlags[col][row] != 0) {
                    int x = GameScreen.boardOffsetX + col * GameScreen.tileSize;
                    int y = row * GameScreen.tileSize;
                    gems[gemCount++].configure(col, row, x, y, x, y - rise, (byte) (col + row));
                }
            }
        }
    }

    public final void start() {
        done = false;
        complete = false;
        coverFrame = 0;
    }

    public final void stepFade() {
        done = true;
        for (int i = 0; i < gemCount; i++) {
            gems[i].stepFall();
            if (!gems[i].isFinished()) {
                done = false;
            }
        }
    }

    public final void paintBack(Graphics g) {
        for (int i = 0; i < gemCount; i++) {
            gems[i].paintFalling(g);
        }
    }

    public final boolean isDone() {
        return done;
    }

    /**
     * The ready banner, then the go banner; the board is redrawn under each.
     */
    public final void stepCover() {
        coverFrame++;
        // Each banner stays up 12 frames.
        if (coverFrame == 12 || coverFrame == 24) {
            GameCanvas.repaintNeeded = true;
        }
        if (coverFrame > 24) {
            complete = true;
        }
    }

    public final void paintFront(Graphics g) {
        if (complete) {
            return;
        }
        int[] banner = coverFrame < 12 ? GameScreen.readyImageIds : GameScreen.goImageIds;
        Image image = GameCanvas.images[banner[GameScreen.pageIndex]];
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.drawImage(image, GameCanvas.screenWidth - image.getWidth() >> 1, (8 * GameScreen.tileSize - image.getHeight()) >> 1, Graphics.LEFT | Graphics.TOP);
    }

    public final boolean isComplete() {
        return complete;
    }

    /**
     * Starts the cells vanishing at level end.
     */
    public final void finish() {
        configureCells(0);
    }

    public final void advance() {
        for (int i = 0; i < gemCount; i++) {
            gems[i].stepSwap();
        }
    }

    public final void paintCover(Graphics g) {
        for (int i = 0; i < gemCount; i++) {
            gems[i].paintCell(g);
        }
    }
}
