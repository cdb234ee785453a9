/*
 * Animates one gem cell in four stages, as a fall or a swap. configure sets the grid cell, source
 * and destination pixels and a frame delay. stepFall or stepSwap is then called once per frame: it
 * burns the delay and moves stage from -1 up to 3. paintFalling or paintCell redraws the cell's
 * tile plus the gem or particles for the current stage, and isFinished reports stage 3.
 */
package com.ixtatec.jewel;

import javax.microedition.lcdui.Graphics;

public final class FallingGem {
    private int fromX;
    private int fromY;
    private int toX;
    private int toY;
    private int stepX;
    private int stepY;
    private byte stage;
    private byte gridCol;
    private byte gridRow;
    private boolean moving = false;
    private byte delay = 0;

    FallingGem() {
    }

    public final void configure(int col, int row, int destX, int destY, int srcX, int srcY, byte delay) {
        this.gridCol = (byte) col;
        this.gridRow = (byte) row;
        this.toX = destX;
        this.toY = destY;
        this.fromX = srcX;
        this.fromY = srcY;
        this.delay = delay;
        this.moving = false;
        // Starting at -1 means the first step after the delay reaches stage 0, where stepFall
        // moves nothing and stepSwap spawns particles.
        this.stage = -1;
        // A quarter of the distance, and the arithmetic shift rounds toward negative infinity: 100
        // to 20 gives 20, while 20 to 100 gives -20.
        this.stepX = (this.fromX - this.toX) >> 2;
        this.stepY = (this.fromY - this.toY) >> 2;
    }

    public final void stepFall() {
        if (this.stage < 3) {
            if (this.delay > 0) {
                this.delay--;
                return;
            }
            this.moving = true;
            this.stage++;
            // The offset grows with stage, so source y 100 and step 20 give 100, 80, 40 for stages
            // 0 to 2; at stage 3 painting switches to the destination.
            this.fromX -= this.stage * this.stepX;
            this.fromY -= this.stage * this.stepY;
        }
    }

    public final boolean isFinished() {
        return this.stage == 3;
    }

    public final void paintFalling(Graphics g) {
        GameScreen.drawTileAt(g, this.gridCol, this.gridRow);
        // The low 5 bits of the cell value pick one of 32 tileSpriteIds entries.
        int gemIndex = GameScreen.cellData[this.gridCol][this.gridRow] & 31;
        if (this.moving) {
            if (this.stage < 3) {
                g.drawImage(GameCanvas.images[GameScreen.tileSpriteIds[gemIndex]], this.fromX - (this.stage * GameScreen.tileSize), this.fromY, Graphics.LEFT | Graphics.TOP);
            } else {
                g.drawImage(GameCanvas.images[GameScreen.tileSpriteIds[gemIndex]], this.toX, this.toY, Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    public final void stepSwap() {
        if (this.stage < 3) {
            if (this.delay > 0) {
                this.delay--;
                return;
            }
            this.moving = true;
            this.stage++;
            if (this.stage == 0) {
                GameScreen.spawnParticles(this.gridCol * GameScreen.tileSize, this.gridRow * GameScreen.tileSize, 32);
            }
        }
    }

    public final void paintCell(Graphics g) {
        GameScreen.drawTileAt(g, this.gridCol, this.gridRow);
        if (this.delay > 0) {
            int gemIndex = GameScreen.cellData[this.gridCol][this.gridRow] & 31;
            g.drawImage(GameCanvas.images[GameScreen.tileSpriteIds[gemIndex]], this.toX, this.toY, Graphics.LEFT | Graphics.TOP);
        } else if (this.stage < 3) {
            GameScreen.drawParticles(g);
        }
    }
}
