package game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A song of the list and its saved progress. The server sends the list in the same record format
 * the record store keeps. Progress is kept per difficulty and part, three of each.
 */
public final class Song
{
    /**
     * Every field below is read and written in declaration order; a change to one side must be
     * made to the other.
     */
    int id;
    int order;
    int trackId;
    byte category;
    boolean special;
    /** The first song of a group; texts[3] is the group's name. */
    boolean startsGroup;
    boolean available;
    boolean unlocked;
    boolean looped;
    /** Title, artist, a spare line and the group name. */
    String[] texts;
    int[][] goals = new int[3][3];
    int[][] scores = new int[3][3];
    /** The best star rating, 0 to 5. */
    int[][] stars = new int[3][3];
    /** How often each was cleared. */
    int[][] counts = new int[3][3];

    /**
     * Reads one record. Returns false when the stream ends or fails part way.
     */
    public final boolean read(DataInputStream in)
    {
        try {
            this.id = in.readInt();
            this.order = in.readInt();
            this.trackId = in.readInt();
            this.category = in.readByte();
            this.special = in.readBoolean();
            this.startsGroup = in.readBoolean();
            this.available = in.readBoolean();
            this.unlocked = in.readBoolean();
            this.looped = in.readBoolean();
            // The text count is one signed byte, and write stores it with writeByte, so read and
            // write agree only up to 127 texts.
            this.texts = new String[in.readByte()];
            for(int i = 0; i < this.texts.length; ++i)
            {
                this.texts[i] = in.readUTF();
            }
            // Nine entries, difficulty first and part second. Each is 13 bytes: goal int, score
            // int, one star byte and count int. write keeps the same order.
            for(int i = 0; i < 3; ++i)
            {
                for(int j = 0; j < 3; ++j)
                {
                    this.goals[i][j] = in.readInt();
                    this.scores[i][j] = in.readInt();
                    this.stars[i][j] = in.readByte();
                    this.counts[i][j] = in.readInt();
                }
            }
            // A failure part way leaves the fields read so far with their new values.
            return true;
        } catch(IOException e) {
            return false;
        }
    }

    /**
     * Writes the record read reads. A text that was dropped is written empty.
     */
    public final void write(DataOutputStream out) throws IOException
    {
        out.writeInt(this.id);
        out.writeInt(this.order);
        out.writeInt(this.trackId);
        out.writeByte(this.category);
        out.writeBoolean(this.special);
        out.writeBoolean(this.startsGroup);
        out.writeBoolean(this.available);
        out.writeBoolean(this.unlocked);
        out.writeBoolean(this.looped);
        out.writeByte(this.texts.length);
        for(int i = 0; i < this.texts.length; ++i)
        {
            // writeUTF rejects null, so a dropped text is written empty and reads back as an empty
            // string, not null.
            out.writeUTF(this.texts[i] == null ? "" : this.texts[i]);
        }
        for(int i = 0; i < 3; ++i)
        {
            for(int j = 0; j < 3; ++j)
            {
                out.writeInt(this.goals[i][j]);
                out.writeInt(this.scores[i][j]);
                out.writeByte(this.stars[i][j]);
                out.writeInt(this.counts[i][j]);
            }
        }
    }

    /**
     * A song unlocked by an earlier clear becomes playable once the list is read again.
     */
    public final void prepare()
    {
        // This only ever turns availability on; a song already available stays so.
        this.available |= this.unlocked;
    }

    /**
     * Clears of the song over all difficulties and parts.
     */
    public final int getTotal()
    {
        int total = 0;
        for(int i = 0; i < 3; ++i)
        {
            for(int j = 0; j < 3; ++j)
            {
                total += this.counts[i][j];
            }
        }
        return total;
    }

    /**
     * The best scores over all difficulties and parts, as sent with the score upload.
     */
    public final int getPoints()
    {
        int points = 0;
        for(int i = 0; i < 3; ++i)
        {
            for(int j = 0; j < 3; ++j)
            {
                points += this.scores[i][j];
            }
        }
        return points;
    }

    /**
     * Counts a clear of the given difficulty and part and keeps the best score and stars.
     */
    public final void recordResult(byte difficulty, byte part, int score, byte stars)
    {
        // difficulty and part must be 0 to 2. The clear counts even when neither the score nor the
        // stars improve.
        ++this.counts[difficulty][part];
        // Only a strictly higher score or star count replaces the kept one.
        if(score > this.scores[difficulty][part])
        {
            this.scores[difficulty][part] = score;
        }
        if(stars > this.stars[difficulty][part])
        {
            this.stars[difficulty][part] = stars;
        }
    }
}
