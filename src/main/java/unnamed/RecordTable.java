/*
 * Parses a high-score reply into parallel arrays holding the rank, name, score and detail of each
 * entry. readFrom reads a header and then the entries, growing the arrays through growTo as
 * needed. The arrays are kept between calls, and entryCount marks how many slots hold the latest
 * read's data.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class RecordTable {
    public int gameId;
    public int maxScore;
    public int entryCount;
    public String[] names;
    public int[] scores;
    private int[] ranks;
    private String[] details;

    /**
     * Returns the entry count that the header announced, or -1 when a read fails; the stream is
     * closed in every case.
     */
    public final int readFrom(DataInputStream source) {
        int count;
        int read = 0;

        try {
            // A leading string and int come before the game id and are skipped.
            source.readUTF();
            source.readInt();
            this.gameId = source.readInt();
            this.maxScore = source.readInt();
            count = source.readInt();
            this.entryCount = count;

            for (int i = 0; i < this.entryCount; ++i) {
                if (this.ranks == null || i >= this.ranks.length) {
                    this.growTo(i, count);
                }
                this.ranks[i] = source.readInt();
                this.names[i] = source.readUTF();
                this.scores[i] = source.readInt();
                // Cleared first, so a failed detail read leaves null rather than a detail from an
                // earlier call.
                this.details[i] = null;
                this.details[i] = source.readUTF();
                read++;
            }
        } catch (IOException e) {
            count = -1;
            // Only the entries read in full count, so no unread or stale slot shows.
            this.entryCount = read;
        } finally {
            try {
                source.close();
            } catch (IOException e) {
            }

        }

        return count;
    }

    private void growTo(int used, int needed) {
        // The new length always exceeds used and never exceeds needed. For 40 entries the arrays
        // grow to 16, then 32, then 40; for 5 entries they go straight to 5.
        int length = Math.min(needed, Math.max(used * 2, 16));
        int[] newRanks = new int[length];
        String[] newNames = new String[length];
        int[] newScores = new int[length];
        String[] newDetails = new String[length];
        if (used > 0) {
            System.arraycopy(this.ranks, 0, newRanks, 0, used);
            System.arraycopy(this.names, 0, newNames, 0, used);
            System.arraycopy(this.scores, 0, newScores, 0, used);
            System.arraycopy(this.details, 0, newDetails, 0, used);
        }
        this.ranks = newRanks;
        this.names = newNames;
        this.scores = newScores;
        this.details = newDetails;
    }
}
