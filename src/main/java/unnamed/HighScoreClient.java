/*
 * Sends high-score requests over HTTP POST and reads each reply's result code. Each call opens its
 * own connection, writes the shared NetworkHelper preamble, then a command string and its
 * arguments, and reads the reply through openResponse. submitScore and lookupUserProp close
 * everything before returning. fetchScore instead hands back the reply stream, still open and
 * positioned after its code.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.HttpConnection;

public final class HighScoreClient extends NetworkHelper {
    /**
     * Returns the server's code, or -1 on any failure. A non-200 reply makes openResponse return
     * null, so the readInt throws and lands in the catch. The server's message is appended only
     * when msg is non-null.
     */
    public static int submitScore(int cardType, String playerName,
                                  String info, StringBuffer msg) {
        HttpConnection conn = null;
        DataInputStream in = null;
        DataOutputStream req = null;
        int returnCode = -1;

        try {
            conn = openConnection();
            req = openRequest(conn, 1);
            req.writeUTF("addHighScore");
            req.writeInt(cardType);
            // The callers pass null for no name and no info.
            req.writeUTF(playerName == null ? "" : playerName);
            req.writeUTF(info == null ? "" : info);
            in = openResponse(conn);
            returnCode = in.readInt();
            if (msg != null) {
                msg.append(in.readUTF());
            }
        } catch (Exception e) {
            returnCode = -1;
        } finally {
            closeAll(in, req, conn);
        }

        return returnCode;
    }

    /**
     * Returns a stream positioned just after a non-negative reply code, or null when the code is
     * negative or any step fails; the caller must read and close it.
     */
    public static DataInputStream fetchScore(int recordType, int maxRecords,
                                             String targetName) {
        HttpConnection conn = null;
        DataInputStream in = null;
        DataOutputStream req = null;
        try {
            conn = openConnection();
            req = openRequest(conn, 1);
            req.writeUTF("getHighScore");
            req.writeInt(recordType);
            req.writeInt(maxRecords);
            req.writeUTF(targetName == null ? "" : targetName);
            in = openResponse(conn);
            if (in.readInt() < 0) {
                in.close();
                in = null;
            }
            return in;
        } catch (Exception ex) {
            closeAll(in, req, conn);
            in = null;
            req = null;
            conn = null;
        } finally {
            // the returned stream stays open for the caller, and so does its connection: closing
            // the connection ends its stream on the host
            closeAll((DataInputStream) null, req, in == null ? conn : null);
        }


        return in;
    }

    /**
     * Returns 0 when any step fails before the code is read. If the code is read but the string
     * read or append then fails, that code is still returned.
     */
    public static int lookupUserProp(String key, StringBuffer out) {
        HttpConnection conn = null;
        DataInputStream in = null;
        DataOutputStream req = null;
        int retCode = 0;

        try {
            conn = openConnection();
            req = openRequest(conn, 1);
            req.writeUTF("LookupUserProp");
            req.writeUTF(key);
            in = openResponse(conn);
            retCode = in.readInt();
            out.append(in.readUTF());
        } catch (Exception e) {
        } finally {
            closeAll(in, req, conn);
        }

        return retCode;
    }
}
