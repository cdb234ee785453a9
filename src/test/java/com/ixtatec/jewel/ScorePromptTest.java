/*
 * Plays the game in the emulator against a local game server to check the score prompt that a
 * signed-in CNG player gets between levels. The game is launched with a descriptor that points it
 * at the server started on a free port. The test walks through start-up, runs a ServerWorker with
 * the name ADA, and reaches the board. It then jumps the level number and presses through the
 * level ends until the prompt shows. After answering yes, it reads the server's top scores and
 * expects ADA with the score that was on screen.
 */
package com.ixtatec.jewel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import org.junit.Test;

import unnamed.HighScoreClient;
import unnamed.RecordTable;

public class ScorePromptTest {
    /**
     * A signed-in CNG player is asked at every fifth level whether to send the score: the prompt
     * is drawn over the board across the whole screen, and yes sends the score to the server.
     */
    @Test
    public void theOperatorScorePrompt() throws Exception {
        // Binding port 0 makes the system pick a free port; closing the socket frees it so the
        // game server can bind it.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        server.GameServer.start(port);
        final GameCanvas canvas = Emulator.start(Emulator.jad("UNITYDEPLOYED: 1\nOPERATORCOMMUNITY: CNG\nUNITYENTRYPOINT: http://127.0.0.1:"
                + port + "/\nUNITYUSERID: player2\nUNITYDEVICEID: 7\nUNITYGAMEID: 23\n"));
        Emulator.waitForSequence(3);
        Emulator.press(canvas, Emulator.FIRE);
        Emulator.waitForSequence(23);
        // Calling run() directly finishes the worker's work on this thread before any key is
        // pressed.
        new ServerWorker(14, "ADA", "pw", 0).run();
        Emulator.press(canvas, Emulator.LEFT_SOFT);
        Emulator.waitFor("the title", new Emulator.Condition() {
            public boolean holds() {
                return GameScene.state == 3;
            }
        });
        Emulator.press(canvas, Emulator.FIRE);
        Emulator.waitForSequence(0);
        Emulator.choose(canvas, 30);
        Emulator.toBoard(canvas);

        // Setting the level number directly avoids playing through earlier levels to reach one
        // where the prompt is due.
        GameScreen.levelNumber = 4;
        Emulator.type(canvas, "#2008");
        Emulator.waitFor("the score prompt", new Emulator.Condition() {
            public boolean holds() throws Exception {
                // Each poll also presses through the between-level screens, so waiting itself
                // moves the game on to the prompt.
                Emulator.pressBetweenLevels(canvas);
                return GameScreen.state == -9 && GameScene.script[0] == 29 && GameScene.textShown;
            }
        });
        assertEquals(29, GameScene.script[0]);
        assertEquals(101, GameScene.script[2]);
        // A box at x 0 and 240 wide spans the full 240-pixel screen.
        assertEquals(0, GameCanvas.boxX);
        assertEquals(240, GameCanvas.boxWidth);
        // Kept before answering, so that what the server stores can be compared with the score the
        // player was asked about.
        final int score = GameScreen.score;
        Emulator.press(canvas, Emulator.LEFT_SOFT);
        Emulator.waitFor("the score's request", new Emulator.Condition() {
            public boolean holds() {
                return GameScreen.state == -8 && !GameScene.inputLocked;
            }
        });
        assertTrue(ServerWorker.dataLoaded);
        RecordTable table = new RecordTable();
        table.readFrom(HighScoreClient.fetchScore(0, 5, null));
        assertEquals("ADA", table.names[0]);
        assertEquals(score, table.scores[0]);
    }
}
