package com.ixtatec.jewel;

import javax.microedition.lcdui.Graphics;

/**
 * The menus in operator mode: starts the online requests from the operator menus' entries, and
 * adds the nickname form, the request's answer and the rankings to GameScene's states.
 */
public final class OnlineMenu extends GameScene {
    private int pendingRequest = 0;
    private int pendingArg = 0;
    private int field = 0;
    private StringBuffer stars = new StringBuffer();

    /**
     * The wait message shows while the nickname is looked up.
     */
    public final void prepareLogin() {
        changeState(73);
    }

    /**
     * Actions 11 rate (argument the rating), 12 recommend and 19 rankings start their request once
     * the wait message of state 73 has painted (action 16); 13 plays as guest, 14 opens the
     * nickname form.
     */
    protected void handleKey(int action, int arg) {
        switch (action) {
        case 11:
        case 12:
        case 19:
            request(action, arg);
            break;
        case 13:
            ServerWorker.loginAsGuest();
            changeState(1);
            break;
        case 14:
            scratchBuffer.setLength(0);
            tempBuffer.setLength(0);
            showForm();
            break;
        case 16:
            if (pendingRequest != 0) {
                int request = pendingRequest;
                pendingRequest = 0;
                new ServerWorker(request, scratchBuffer.toString(), tempBuffer.toString(), pendingArg).start();
            }
            break;
        default:
            super.handleKey(action, arg);
        }
    }

    private void request(int action, int arg) {
        pendingRequest = action;
        pendingArg = arg;
        changeState(73);
    }

    final void showForm() {
        // State 31, the nickname form: seq.bin has no menu 31 (its entry 31 is the intro image
        // list).
        changeState(31);
        field = 0;
        maxNameLength = 10;
        inputMode = 2;
        InputCanvas.setSlotItem(3, 0);
        InputCanvas.setSlotItem(scratchBuffer.length() > 0 ? 219 : 0, 1);
    }

    public void update() {
        // 45 shows the request's answer, 46 the rankings, 31 the nickname form.
        if (state == 45) {
            if (InputCanvas.isPressed(131088) != 0 && !inputLocked) {
                MessageDialog.dismiss();
            }
        } else if (state == 46) {
            if (InputCanvas.isPressed(131088) != 0) {
                state = 4;
                loadSequence(MessageDialog.highScoreNames);
            }
        } else if (state == 31) {
            updateForm();
        } else {
            super.update();
        }
    }

    /**
     * Up and down move between the user and password fields (IPC has no password); the left soft
     * key or fire moves on from the user field and sends the form from the last one.
     */
    private void updateForm() {
        StringBuffer target = field == 0 ? scratchBuffer : tempBuffer;
        if (keyRepeatTimer >= 0 && --keyRepeatTimer < 0) {
            lastKey = -1;
        }
        if (InputCanvas.isPressed(262144) != 0 && target.length() == 0) {
            state = 4;
            loadSequence(23);
            return;
        }
        boolean hasPassword = ServerWorker.operatorType != 3;
        if (InputCanvas.isPressed(3145728) != 0 && hasPassword) {
            field = 1 - field;
            lastKey = -1;
            InputCanvas.setSlotItem((field == 0 ? scratchBuffer : tempBuffer).length() > 0 ? 219 : 0, 1);
        } else if (InputCanvas.isPressed(268566528) != 0 && scratchBuffer.length() > 0) {
            if (field == 0 && hasPassword) {
                field = 1;
                lastKey = -1;
                InputCanvas.setSlotItem(tempBuffer.length() > 0 ? 219 : 0, 1);
            } else {
                request(14, 0);
            }
        } else {
            handleNameInput(target);
        }
        GameCanvas.repaintNeeded = true;
    }

    public void render(Graphics g) {
        if (state != 45 && state != 46 && state != 31) {
            super.render(g);
            return;
        }
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        drawBackground(g);
        if (state == 45) {
            MessageDialog.paint(g);
        } else if (state == 46) {
            paintRankings(g);
        } else {
            paintField(g, 0, 77, scratchBuffer);
            if (ServerWorker.operatorType != 3) {
                stars.setLength(0);
                for (int i = 0; i < tempBuffer.length(); i++) {
                    stars.append('*');
                }
                paintField(g, 1, 78, stars);
            }
        }
        InputCanvas.paintSlots(g);
    }

    private void paintField(Graphics g, int index, int label, StringBuffer text) {
        WrappedFont font = GameCanvas.mainFont;
        int y = 80 + index * (font.lineHeight * 3);
        font.drawString(g, 8, y, label);
        y += font.lineHeight + 2;
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(0);
        g.fillRect(4, y, GameCanvas.screenWidth - 8, font.lineHeight);
        g.setColor(index == field ? 9043968 : 10066329);
        g.drawRect(4, y, GameCanvas.screenWidth - 8, font.lineHeight);
        font.drawText(g, 8, y, text);
    }

    /**
     * The top scores, then the player's own place; message 82 when the server has none.
     */
    private void paintRankings(Graphics g) {
        if (!ServerWorker.dataLoaded) {
            GameCanvas.paintText(g);
            return;
        }
        WrappedFont font = GameCanvas.mainFont;
        g.setColor(0);
        g.fillRect(10, 29, 220, 250);
        font.drawString(g, GameCanvas.screenWidth - font.measureString(80) >> 1, 33, 80);
        int y = 33 + (font.lineHeight << 1);
        y = paintTable(g, ServerWorker.scoreList, y);
        paintTable(g, ServerWorker.recommendList, y + font.lineHeight);
    }

    private int paintTable(Graphics g, unnamed.RecordTable table, int y) {
        WrappedFont font = GameCanvas.mainFont;
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < table.entryCount; i++) {
            text.setLength(0);
            text.append(table.scores[i]);
            int scoreX = 220 - font.measureWidth(text);
            font.drawText(g, scoreX, y, text);
            text.setLength(0);
            text.append(table.names[i]);
            font.drawText(g, 20, y, truncateText(text, scoreX - 24, "..."));
            y += font.lineHeight;
        }
        return y;
    }
}
