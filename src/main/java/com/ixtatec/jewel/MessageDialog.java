package com.ixtatec.jewel;

import javax.microedition.lcdui.Graphics;

/**
 * Shows GameScene.messageBuffer, the answer to a server request, until it is dismissed; then goes
 * where show was told.
 */
public final class MessageDialog {
    /**
     * The menu the rankings (state 46) return to.
     */
    public static int highScoreNames;
    private static int nextState;
    private static int nextSequence;
    private static int nextEntry;

    /**
     * After dismissal: enter state (-1 stays in the menus with their history), then show menu
     * sequence with its entry selected; sequence -1 shows none, and 31 returns to the nickname
     * form.
     */
    public static void show(int state, int sequence, int entry) {
        nextState = state;
        nextSequence = sequence;
        nextEntry = entry;
        // State 45: OnlineMenu shows the dialog.
        GameScene.instance.changeState(45);
        InputCanvas.setSlotItem(3, 0);
        GameCanvas.repaintNeeded = true;
    }

    static void dismiss() {
        if (nextSequence == 31) {
            ((OnlineMenu) GameScene.instance).showForm();
            return;
        }
        if (nextState >= 0) {
            GameScene.instance.changeState(nextState);
        } else {
            GameScene.state = 4;
        }
        if (nextSequence >= 0) {
            GameScene.loadSequence(nextSequence);
            GameScene.currentStep = nextEntry;
        }
    }

    public static void paint(Graphics g) {
        WrappedFont font = GameCanvas.mainFont;
        int width = font.width;
        int lines = font.maxLines;
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(0);
        g.fillRect(10, 29, 220, 250);
        g.setColor(10066329);
        g.drawRect(10, 29, 219, 249);
        font.width = 225;
        font.maxLines = 250 / font.lineHeight - 1;
        font.drawText(g, 15, 35, GameScene.messageBuffer);
        font.width = width;
        font.maxLines = lines;
    }
}
