/*
 * Holds the MIDlet and language that every server call needs and builds each HTTP exchange in
 * steps. openConnection opens the URL named by an application property. openRequest sets the POST
 * headers and writes a fixed preamble identifying user, device, game and language. openResponse
 * checks for status 200 and skips the reply's header, and closeAll ends the exchange. initFromApp
 * or init must run first, since every step reads the stored MIDlet.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.midlet.MIDlet;

public class NetworkHelper {
    private static MIDlet midlet;
    private static String language = "";

    public static void initFromApp(MIDlet app) {
        midlet = app;
        language = app.getAppProperty("UNITYLANGUAGE");
        if (language != null) {
            language = language.trim();
        } else {
            language = "";
        }

    }

    public static void init(MIDlet app, String langCode) {
        midlet = app;
        language = langCode;
    }

    public static HttpConnection openConnection() throws IOException {
        // A missing UNITYENTRYPOINT property makes trim throw NullPointerException rather than
        // IOException.
        String url = midlet.getAppProperty("UNITYENTRYPOINT").trim();
        HttpConnection conn = (HttpConnection) Connector.open(url);
        return conn;
    }

    public static DataOutputStream openRequest(HttpConnection conn, int action) throws IOException {
        conn.setRequestMethod("POST");
        String contentType = midlet.getAppProperty("UNITYCONTENTTYPE");
        if (contentType == null) {
            contentType = "*/*";
        } else {
            contentType = contentType.trim();
            if ("NONE".equals(contentType)) {
                contentType = null;
            }
        }

        if (contentType != null) {
            conn.setRequestProperty("content-type", contentType);
        }

        conn.setRequestProperty("accept", "*/*");
        DataOutputStream dout = new DataOutputStream(
                ((OutputConnection) conn).openOutputStream());
        // UNITYUSERTAG names which property holds the user id; without it the UNITYUSERID property
        // is read.
        String tag = midlet.getAppProperty("UNITYUSERTAG");
        if (tag != null) {
            tag = tag.trim();
        } else {
            tag = "UNITYUSERID";
        }

        // Each request starts with this preamble, in this order: a constant int, the user id
        // string, the device id, the game id, the language and an int 1. The command and its
        // arguments follow it.
        dout.writeInt(70001);
        dout.writeUTF(midlet.getAppProperty(tag).trim());
        dout.writeInt(Integer.parseInt(midlet
                .getAppProperty("UNITYDEVICEID").trim()));
        dout.writeInt(getGameId());
        dout.writeUTF(language);
        dout.writeInt(1);
        return dout;
    }

    public static DataInputStream openResponse(HttpConnection conn) throws IOException {
        DataInputStream din = null;

        int response;
        try {
            // A failed status read counts as status 0, so it takes the same path as any non-200
            // reply.
            response = conn.getResponseCode();
        } catch (IOException rc) {
            response = 0;
        }

        if (response == 200) {
            din = ((InputConnection) conn).openDataInputStream();
            // skip the response header
            din.readLong();
            din.readInt();
            din.readUTF();
            din.readInt();
        }

        // Null means no usable reply; a caller that reads from it without a check gets a
        // NullPointerException.
        return din;
    }

    /**
     * Returns -1 when UNITYGAMEID is missing or is not a number.
     */
    private static int getGameId() {
        try {
            String id = midlet.getAppProperty("UNITYGAMEID");
            return id != null ? Integer.parseInt(id.trim()) : -1;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Any argument may be null. The output is closed before the input, and the connection last.
     * Close failures are ignored, so the later resources are still closed.
     */
    public static void closeAll(DataInputStream in, DataOutputStream out,
                                HttpConnection conn) {
        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
            }
        }

        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
            }
        }

        if (conn != null) {
            try {
                ((Connection) conn).close();
            } catch (IOException e) {
            }
        }

    }
}
