package com.ixtatec.jewel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.net.ServerSocket;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpServer;

import unnamed.HighScoreClient;
import unnamed.RecordTable;

/**
 * Each online request, run through ServerWorker as the menus start it, against the stand-in game
 * server of stubs/ on this machine. The cases share one server and run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineTest {
    private static HttpServer http;
    private static int port;
    private static GameCanvas canvas;

    private static void startGame() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        port = socket.getLocalPort();
        socket.close();
        http = server.GameServer.start(port);
        File jad = File.createTempFile("online", ".jad");
        Writer out = new FileWriter(jad);
        out.write("MIDlet-1: JewelQ23D, /iplay.png, com.ixtatec.jewel.JewelQ23D\nMIDlet-Name: JewelQ23D\n"
                + "MIDlet-Version: 1.0.0\nMIDlet-Vendor: Ixtatec\nFORCESCREENWIDTH: 240\nFORCESCREENHEIGHT: 320\n"
                + "UNITYDEPLOYED: 1\nOPERATORCOMMUNITY: SPR\nUNITYENTRYPOINT: http://127.0.0.1:" + port + "/\n"
                + "UNITYUSERID: player1\nUNITYDEVICEID: 7\nUNITYGAMEID: 23\n");
        out.close();
        canvas = Emulator.start(jad.getPath());
        waitForSequence(3);
    }

    private static void waitForSequence(final int id) throws Exception {
        Emulator.waitFor("sequence " + id, new Emulator.Condition() {
            public boolean holds() {
                return GameScene.state == 4 && GameScene.script != null && GameScene.script[0] == id;
            }
        });
    }

    /**
     * Past the sound prompt the nickname is looked up (request 13): with none registered the game
     * offers to register one. A refused nickname returns to the form; a good one is stored, and
     * the next look-up greets the player on the signed-in menu.
     */
    @Test
    public void a_lookUpAndRegisterANickname() throws Exception {
        startGame();
        Emulator.press(canvas, Emulator.FIRE);
        waitForSequence(23);
        assertTrue(ServerWorker.needsLogin());

        new ServerWorker(14, "AB", "pw", 0).run();
        assertEquals(45, GameScene.state);
        assertEquals(GameCanvas.mainFont.getString(70), GameScene.messageBuffer.toString());
        Emulator.press(canvas, Emulator.LEFT_SOFT);
        Emulator.waitFor("the nickname form", new Emulator.Condition() {
            public boolean holds() {
                return GameScene.state == 31;
            }
        });

        GameScene.scratchBuffer.setLength(0);
        GameScene.scratchBuffer.append("ADA");
        new ServerWorker(14, "ADA", "pw", 0).run();
        assertEquals(GameCanvas.mainFont.getString(72), GameScene.messageBuffer.toString());
        assertEquals("ADA", GameCanvas.readPlayerName().toString());
        assertFalse(ServerWorker.isGuest);

        ServerWorker.userName = null;
        new ServerWorker(13, null, null, 0).run();
        assertEquals("ADA", ServerWorker.userName.toString());
        assertEquals(22, GameScene.script[0]);
    }

    @Test
    public void b_rateAndRecommend() {
        new ServerWorker(11, null, null, 4).run();
        assertEquals(28, GameScene.script[0]);

        GameScene.transitionEffect = 18;
        new ServerWorker(12, null, null, 0).run();
        assertEquals(GameCanvas.mainFont.getString(67), GameScene.messageBuffer.toString());
        MessageDialog.dismiss();
        assertEquals(18, GameScene.script[0]);
    }

    /**
     * A submitted score reaches the server's table, which the rankings (request 19) then show.
     */
    @Test
    public void c_submitAScoreAndShowTheRankings() {
        new ServerWorker(19, null, null, 0).run();
        assertFalse(ServerWorker.dataLoaded);

        new ServerWorker(18, null, null, 4200).run();
        assertTrue(ServerWorker.dataLoaded);
        assertTrue(GameScene.messageBuffer.toString().startsWith("Score 4200"));

        new ServerWorker(19, null, null, 0).run();
        assertEquals(46, GameScene.state);
        assertEquals(1, ServerWorker.scoreList.entryCount);
        assertEquals("ADA", ServerWorker.scoreList.names[0]);
        assertEquals(4200, ServerWorker.recommendList.scores[0]);

        // A score sent under a name goes into the table under it, and that name's place is found.
        assertEquals(1, HighScoreClient.submitScore(700, "ZED", "", new StringBuffer()));
        RecordTable place = new RecordTable();
        place.readFrom(HighScoreClient.fetchScore(-1, 1, "ZED"));
        assertEquals(1, place.entryCount);
        assertEquals("ZED", place.names[0]);
        assertEquals(700, place.scores[0]);
    }

    /**
     * With the server down a score is cached and the next submission sends it first; a look-up
     * continues as guest.
     */
    @Test
    public void d_serverDown() throws Exception {
        http.stop(0);
        new ServerWorker(18, null, null, 9000).run();
        assertFalse(ServerWorker.dataLoaded);
        assertEquals(GameCanvas.mainFont.getString(84), GameScene.messageBuffer.toString());

        ServerWorker.userName = null;
        new ServerWorker(13, null, null, 0).run();
        assertTrue(ServerWorker.isGuest);
        assertEquals(GameCanvas.mainFont.getString(65), GameScene.messageBuffer.toString());

        http = server.GameServer.start(port);
        ServerWorker.userName = new StringBuffer("ADA");
        ServerWorker.isGuest = false;
        new ServerWorker(18, null, null, 100).run();
        new ServerWorker(19, null, null, 0).run();
        assertEquals(9000, ServerWorker.scoreList.scores[0]);
    }

    private static void waitForState(final int state) throws Exception {
        Emulator.waitFor("menu state " + state, new Emulator.Condition() {
            public boolean holds() {
                return GameScene.state == state;
            }
        });
    }

    /**
     * OnlineMenu: the nickname form sends request 14 once the wait message has shown, and the
     * rankings return to the menu they were opened from.
     */
    @Test
    public void e_theFormAndTheRankingsScreen() throws Exception {
        GameScene.instance.handleKey(14, 0);
        waitForState(31);
        Emulator.type(canvas, "234");
        Emulator.press(canvas, Emulator.LEFT_SOFT);
        Emulator.type(canvas, "5");
        Emulator.press(canvas, Emulator.LEFT_SOFT);
        waitForState(45);
        Emulator.waitFor("the answer", new Emulator.Condition() {
            public boolean holds() {
                return !GameScene.inputLocked;
            }
        });
        assertEquals("ADG", ServerWorker.userName.toString());
        Emulator.press(canvas, Emulator.LEFT_SOFT);
        waitForState(1);

        GameScene.transitionEffect = 18;
        GameScene.instance.handleKey(19, 0);
        waitForState(46);
        Emulator.press(canvas, Emulator.LEFT_SOFT);
        waitForSequence(18);
    }
}
