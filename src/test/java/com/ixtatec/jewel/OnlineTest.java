package com.ixtatec.jewel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.net.ServerSocket;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Each online request, run through ServerWorker as the menus start it, against the stand-in game
 * server of stubs/ on this machine.
 */
public class OnlineTest {
    private static HttpServer http;
    private static int port;

    @BeforeClass
    public static void startGame() throws Exception {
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
        Emulator.start(jad.getPath());
        Emulator.waitFor("the sound prompt", new Emulator.Condition() {
            public boolean holds() {
                return GameScene.state == 4 && GameScene.script != null && GameScene.script[0] == 3;
            }
        });
    }

    @Test
    public void rateGame() {
        new ServerWorker(11, null, null, 4).run();
        assertEquals(28, GameScene.script[0]);
    }
}
