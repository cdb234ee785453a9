/*
 * Stand-in for the game's online server, which cannot be had: a plain HTTP server on 127.0.0.1
 * that speaks the protocol the game's NetworkHelper and its callers write and read, and keeps what
 * it is told in memory until it stops. Start it with: java -cp target/classes server.GameServer [port]
 */
package server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class GameServer implements HttpHandler {
    private final Map<String, String> nicknames = new HashMap<String, String>();
    private final Map<String, String> owners = new HashMap<String, String>();
    private final Map<String, String> passwords = new HashMap<String, String>();
    private final Map<String, Integer> bestScores = new HashMap<String, Integer>();
    private final Map<String, List<String>> recommended = new HashMap<String, List<String>>();
    private int ratingCount;

    public static HttpServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", new GameServer());
        http.start();
        return http;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8077;
        start(port);
        System.out.println("game server stand-in on http://127.0.0.1:" + port + "/");
    }

    public void handle(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(body);
        int status = 200;
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(readAll(exchange.getRequestBody())));
            if (in.readInt() != 70001) {
                throw new IOException("not a game request");
            }
            String user = in.readUTF();
            in.readInt();
            int game = in.readInt();
            in.readUTF();
            in.readInt();
            // The response header the game skips: time, protocol, server name, reserved.
            out.writeLong(System.currentTimeMillis());
            out.writeInt(70001);
            out.writeUTF("stand-in");
            out.writeInt(0);
            answer(in.readUTF(), user, game, in, out);
        } catch (IOException e) {
            status = 400;
            body.reset();
        }
        exchange.sendResponseHeaders(status, body.size() == 0 ? -1 : body.size());
        OutputStream response = exchange.getResponseBody();
        body.writeTo(response);
        response.close();
    }

    private synchronized void answer(String command, String user, int game, DataInputStream in, DataOutputStream out) throws IOException {
        if (command.equals("LookupUserProp")) {
            in.readUTF();
            String nickname = nicknames.get(user);
            out.writeInt(nickname != null ? 1 : -40);
            out.writeUTF(nickname != null ? nickname : "");
        } else if (command.equals("M7Register")) {
            String nickname = in.readUTF();
            String password = in.available() > 0 ? in.readUTF() : "";
            out.writeInt(register(user, nickname, password));
        } else if (command.equals("M7RateGame")) {
            int rating = in.readInt();
            if (rating < 1 || rating > 5) {
                out.writeInt(-1);
            } else {
                ratingCount++;
                out.writeInt(ratingCount);
            }
        } else if (command.equals("M7RecommendGame")) {
            List<String> titles = recommended.get(user);
            if (titles == null) {
                titles = new ArrayList<String>();
                recommended.put(user, titles);
            }
            titles.add("game " + game);
            out.writeInt(1);
            out.writeInt(titles.size());
            for (String title : titles) {
                out.writeUTF(title);
            }
        } else if (command.equals("addHighScore")) {
            int score = in.readInt();
            String name = in.readUTF();
            in.readUTF();
            if (name.length() == 0) {
                name = nameOf(user);
            }
            Integer best = bestScores.get(name);
            if (best == null || score > best.intValue()) {
                bestScores.put(name, Integer.valueOf(score));
            }
            out.writeInt(1);
            out.writeUTF("Score " + score + " received: rank " + rankOf(name) + " of " + bestScores.size() + ".");
        } else if (command.equals("getHighScore")) {
            int type = in.readInt();
            int max = in.readInt();
            String target = in.readUTF();
            writeTable(type, max, target.length() > 0 ? target : nameOf(user), game, out);
        } else {
            throw new IOException("unknown command " + command);
        }
    }

    /**
     * 0 registered; -1000 taken by another user, -1001 not letters and digits, -1002 shorter than 3,
     * -1003 the wrong password for this user's nickname.
     */
    private int register(String user, String nickname, String password) {
        if (nickname.length() < 3) {
            return -1002;
        }
        for (int i = 0; i < nickname.length(); i++) {
            if (!Character.isLetterOrDigit(nickname.charAt(i))) {
                return -1001;
            }
        }
        String owner = owners.get(nickname);
        if (owner != null && !owner.equals(user)) {
            return -1000;
        }
        if (owner != null && !passwords.get(nickname).equals(password)) {
            return -1003;
        }
        nicknames.put(user, nickname);
        owners.put(nickname, user);
        passwords.put(nickname, password);
        return 0;
    }

    private String nameOf(String user) {
        String nickname = nicknames.get(user);
        return nickname != null ? nickname : user;
    }

    private List<String> ranking() {
        List<String> names = new ArrayList<String>(bestScores.keySet());
        java.util.Collections.sort(names, new java.util.Comparator<String>() {
            public int compare(String a, String b) {
                return bestScores.get(b).compareTo(bestScores.get(a));
            }
        });
        return names;
    }

    private int rankOf(String name) {
        return ranking().indexOf(name) + 1;
    }

    /**
     * Type 0: the top max scores; type -1: the place of the name asked for, or the player's own.
     * The layout is the one the game's RecordTable reads.
     */
    private void writeTable(int type, int max, String name, int game, DataOutputStream out) throws IOException {
        List<String> names = ranking();
        List<String> rows = new ArrayList<String>();
        for (String row : names) {
            if (type == -1 ? row.equals(name) : rows.size() < max) {
                rows.add(row);
            }
        }
        out.writeInt(1);
        out.writeUTF("scores");
        out.writeInt(type);
        out.writeInt(game);
        out.writeInt(names.isEmpty() ? 0 : bestScores.get(names.get(0)).intValue());
        out.writeInt(rows.size());
        for (String row : rows) {
            out.writeInt(names.indexOf(row) + 1);
            out.writeUTF(row);
            out.writeInt(bestScores.get(row).intValue());
            out.writeUTF("");
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n; (n = in.read(buffer)) > 0;) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }
}
