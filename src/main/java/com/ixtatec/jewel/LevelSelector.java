/*
 * A scene for cycling through entries of a script table and running the chosen one. update moves
 * the selection with held keys under a cooldown and wraps at the entry count in
 * GameScene.script[5]. On select it passes the entry's two action values to
 * GameScene.instance.handleKey. render draws the optional title scene, the soft-key slots, the
 * centred entry label near the bottom, and two bobbing arrows beside it.
 */
package com.ixtatec.jewel;

import javax.microedition.lcdui.Graphics;

public final class LevelSelector implements Scene {
    private int selectedIndex = 0;
    private int arrowOffset = 0;
    private int animTick = 0;

    @Override // com.ixtatec.jewel.Scene
    public final void render(Graphics g) {
        if (unnamed.SceneManager.titleEnabled) {
            GameScreen.sceneManager.paint(g);
        }
        InputCanvas.paintSlots(g);
        // Entries are four shorts wide, starting at 7 plus scrollOffset: a label and then two
        // action values. Example: scrollOffset 0 and selectedIndex 2 give label 15 and actions 16
        // and 17.
        int msgIndex = 7 + (GameScene.scrollOffset + (this.selectedIndex << 2));
        int textWidth = GameCanvas.mainFont.measureString(GameScene.script[msgIndex]);
        int lineHeight = GameCanvas.mainFont.lineHeight;
        GameCanvas.mainFont.drawString(g, (GameCanvas.screenWidth - textWidth) / 2, GameCanvas.screenHeight - (lineHeight * 2), GameScene.script[msgIndex]);
        // Advanced inside render, so the speed follows the repaint rate: the offset stays 0 while
        // animTick runs from 0 to 5, then becomes 1, 2 and 3 on successive frames before
        // resetting.
        if (this.animTick > 5) {
            if (this.arrowOffset > 2) {
                this.arrowOffset = 0;
                this.animTick = 0;
            } else {
                this.arrowOffset++;
            }
        }
        this.animTick++;
        int arrowWidth = GameCanvas.images[53].getWidth();
        int arrowHeight = GameCanvas.images[53].getHeight();
        int yOffset = (GameCanvas.mainFont.lineHeight - (arrowHeight / 2)) / 2;
        // Left and right arrows share one sprite sheet; the clip picks each half.
        g.setClip(((GameCanvas.screenWidth - textWidth) / 2) - (arrowWidth * 2) + this.arrowOffset, (GameCanvas.screenHeight - (lineHeight * 2)) + yOffset, 5, 9);
        // Drawing the sheet 5 pixels left of its 5 by 9 clip shows the sheet's columns 5 to 9
        // here, while the right arrow shows columns 0 to 4; arrowOffset moves both arrows toward
        // the text.
        g.drawImage(GameCanvas.images[53], (((GameCanvas.screenWidth - textWidth) / 2) - (arrowWidth * 2)) - 5 + this.arrowOffset, (GameCanvas.screenHeight - (lineHeight * 2)) + yOffset, Graphics.LEFT | Graphics.TOP);
        g.setClip((GameCanvas.screenWidth - ((GameCanvas.screenWidth - textWidth) / 2)) + (arrowWidth * 2) - this.arrowOffset, (GameCanvas.screenHeight - (lineHeight * 2)) + yOffset, 5, 9);
        g.drawImage(GameCanvas.images[53], (GameCanvas.screenWidth - ((GameCanvas.screenWidth - textWidth) / 2)) + (arrowWidth * 2) - this.arrowOffset, (GameCanvas.screenHeight - (lineHeight * 2)) + yOffset, Graphics.LEFT | Graphics.TOP);
    }

    @Override // com.ixtatec.jewel.Scene
    public final void update() {
        GameCanvas.soundPlayer.resumeTune(0);
        if (GameScene.inputCooldown > 0) {
            GameScene.inputCooldown--;
        }
        short maxIndex = GameScene.script[5];
        // The cooldown of 3 is counted down at the top of each update, so a held key repeats every
        // third step, and commitKeys drops pending input.
        if (InputCanvas.isHeld(8) != 0 && !GameScene.inputLocked && GameScene.inputCooldown == 0) {
            this.selectedIndex++;
            GameCanvas.fullRepaint = true;
            GameScene.inputCooldown = 3;
            InputCanvas.commitKeys();
            if (this.selectedIndex >= maxIndex) {
                this.selectedIndex = 0;
            }
        }
        if (InputCanvas.isHeld(4) != 0 && !GameScene.inputLocked && GameScene.inputCooldown == 0) {
            this.selectedIndex--;
            GameCanvas.fullRepaint = true;
            GameScene.inputCooldown = 3;
            InputCanvas.commitKeys();
            if (this.selectedIndex < 0) {
                this.selectedIndex = maxIndex - 1;
            }
        }
        // Bit 131072 counts only while slot 0 holds item 3, so that soft key selects only when its
        // icon is shown.
        boolean selectPressed = InputCanvas.isPressed(16) != 0 && !GameScene.inputLocked;
        boolean canvasPressed = InputCanvas.isPressed(131072) != 0 && !GameScene.inputLocked && InputCanvas.getSlotItem(0) == 3;
        if (selectPressed || canvasPressed) {
            GameScene.showingMessage = false;
            // The entry render shows, so the action is the one its label names.
            int msgIndex = 7 + (GameScene.scrollOffset + (this.selectedIndex << 2));
            short action1 = GameScene.script[msgIndex + 1];
            short action2 = GameScene.script[msgIndex + 2];
            GameScene.instance.handleKey(action1, action2);
            GameCanvas.repaintNeeded = true;
            InputCanvas.commitKeys();
        }
    }
}
