package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import unnamed.Launcher;

public final class GameEngine {
    private int[] pixelBuffer;
    private int pixelCount;
    public static boolean isOnline = false;
    public static boolean isCheatAllowed = false;
    private static int welcomeShown = 0;
    private static boolean showWelcome = false;
    private static String currentTrackName;
    private static String mpStatus = null;
    private static long lastFrameTime;
    public static Thread gameThread;
    private static Thread loaderThread;
    private static boolean autoPlayEnabled = false;
    private static boolean useThreadedDraw = false;
    private static Hashtable shardMap;
    private static int missedNotes;
    private static int holdCount;
    private static int accuracyPercent;
    private static Game[] games;
    private static int boostCount;
    private static Placement[] placements;
    private static int[][] noteBuffers;
    private static Sprite2 cursorSprite;
    private static Sprite2[] menuItems;
    private static byte columnIndex;
    private static byte activeTrack;
    private static int cursorA;
    private static int columnOffsetA;
    private static int columnOffsetB;
    private static int level;
    private static Song currentSong;
    private static String playerName;
    private static int localPlayerId;
    private static int[][] scoreboard;
    private static int coins;
    private static int shards;
    private static int achievementFlags;
    private static boolean hasSeenA;
    private static boolean hasSeenB;
    private static int config;
    private static int resourceLength;
    private static boolean showResourceIds;
    private static int loadProgress;
    private static boolean loadingPaused;
    private static int currentPackId;
    private static int packOffset;
    private static int[] packEntryIds;
    private static int[] packEntryOffsets;
    private static DataInputStream packStream;
    private static byte[] lastResourceData;
    private static byte[] readBuffer;
    private static Hashtable resourceCache;
    private static String[] localeNames;
    private static String[] localeTitles;
    private static int[] localePackIds;
    private static int[] indexTable;
    private static int localeIndex;
    public static Song[] entries2;
    private static boolean autoPlay2;

    /**
     * Evaluates the condition of an achievement that has not been granted yet
     */
    private static boolean checkAchievement(byte achievement) {
        // Runs only while isCheatAllowed is set and the achievement's bit is still clear, so an
        // achievement already granted always returns false and its condition is never
        // re-evaluated.
        if (isCheatAllowed && (achievementFlags & 1 << achievement) == 0) {
            boolean achieved = false;

            switch (achievement) {
                case 0:
                    achieved = activeTrack == 0;
                    break;

                case 1:
                    achieved = activeTrack == 1;
                    break;

                case 2:
                    achieved = activeTrack == 2;
                    break;

                case 3:
                    // hasSeenA and hasSeenB stay set across calls and are saved, so the two cursor
                    // positions can be reached in separate sessions.
                    if (cursorA == 0) hasSeenA = true;
                    if (cursorA == 1) hasSeenB = true;
                    if (hasSeenA && hasSeenB) achieved = true;
                    break;

                case 4: {
                    int i = 0;
                    // Achieved as soon as one song has a positive count in all three columns, even
                    // if they come from different rows of counts.
                    while (i < entries2.length) {
                        Song song = entries2[i];
                        boolean hasA = false;
                        boolean hasB = false;
                        boolean hasC = false;
                        int j = 0;
                        while (j < song.counts.length) {
                            if (song.counts[j][0] > 0) hasA = true;
                            if (song.counts[j][1] > 0) hasB = true;
                            if (song.counts[j][2] > 0) hasC = true;
                            j++;
                        }
                        if (hasA && hasB && hasC) {
                            achieved = true;
                            break;
                        }
                        i++;
                    }
                    break;
                }

                case 5:
                    if (level == 1 && currentSong.score <= 9999) {
                        int count = 0;
                        // Guards against a list shorter than five songs; cases 6, 7, 16 and 17
                        // index up to 14 without such a guard, so they need at least 15 entries.
                        int max = entries2.length < 5 ? entries2.length : 5;
                        int k = 0;
                        while (k < max) {
                            Song song = entries2[k];
                            boolean hasPlays = false;
                            int l = 0;
                            while (l < song.counts.length) {
                                if (song.counts[l][0] > 0 || song.counts[l][1] > 0 || song.counts[l][2] > 0) {
                                    hasPlays = true;
                                    break;
                                }
                                l++;
                            }
                            if (hasPlays) count++;
                            k++;
                        }
                        // Requires exactly two played songs in the group, so three or more played
                        // does not satisfy this case.
                        if (count == 2) achieved = true;
                    }
                    break;

                case 6:
                    if (level == 2 && currentSong.score <= 9999) {
                        int count = 0;
                        int k = 5;
                        while (k < 10) {
                            Song song = entries2[k];
                            boolean hasPlays = false;
                            int l = 0;
                            while (l < song.counts.length) {
                                if (song.counts[l][0] > 0 || song.counts[l][1] > 0 || song.counts[l][2] > 0) {
                                    hasPlays = true;
                                    break;
                                }
                                l++;
                            }
                            if (hasPlays) count++;
                            k++;
                        }
                        if (count == 2) achieved = true;
                    }
                    break;

                case 7:
                    if (level == 3 && currentSong.score <= 9999) {
                        int count = 0;
                        int k = 10;
                        while (k < 15) {
                            Song song = entries2[k];
                            boolean hasPlays = false;
                            int l = 0;
                            while (l < song.counts.length) {
                                if (song.counts[l][0] > 0 || song.counts[l][1] > 0 || song.counts[l][2] > 0) {
                                    hasPlays = true;
                                    break;
                                }
                                l++;
                            }
                            if (hasPlays) count++;
                            k++;
                        }
                        if (count == 2) achieved = true;
                    }
                    break;

                case 8:
                    // Thresholds 50, 100 and 200 are checked independently; a single call with 200
                    // misses can satisfy all three cases.
                    if (missedNotes >= 50) achieved = true;
                    break;

                case 9:
                    if (missedNotes >= 100) achieved = true;
                    break;

                case 10:
                    if (missedNotes >= 200) achieved = true;
                    break;

                case 11:
                    if (boostCount >= 3) achieved = true;
                    break;

                case 12: {
                    int k = 0;
                    while (k < entries2.length) {
                        Song song = entries2[k];
                        // A cell value of 5 is the value these cases test for; cases 12 to 14 look
                        // at rows 0 to 2 of one column each.
                        if (song.cells[0][0] == 5 || song.cells[1][0] == 5 || song.cells[2][0] == 5) {
                            achieved = true;
                            break;
                        }
                        k++;
                    }
                    break;
                }

                case 13: {
                    int k = 0;
                    while (k < entries2.length) {
                        Song song = entries2[k];
                        if (song.cells[0][1] == 5 || song.cells[1][1] == 5 || song.cells[2][1] == 5) {
                            achieved = true;
                            break;
                        }
                        k++;
                    }
                    break;
                }

                case 14: {
                    int k = 0;
                    while (k < entries2.length) {
                        Song song = entries2[k];
                        if (song.cells[0][2] == 5 || song.cells[1][2] == 5 || song.cells[2][2] == 5) {
                            achieved = true;
                            break;
                        }
                        k++;
                    }
                    break;
                }

                case 15:
                    if (level == 1 && currentSong.score <= 9999) {
                        int count = 0;
                        int k = 0;
                        while (k < 5) {
                            if (entries2[k].getTotal() > 0) count++;
                            k++;
                        }
                        if (count == 5) achieved = true;
                    }
                    break;

                case 16:
                    if (level == 2 && currentSong.score <= 9999) {
                        int count = 0;
                        int k = 5;
                        while (k < 10) {
                            if (entries2[k].getTotal() > 0) count++;
                            k++;
                        }
                        if (count == 5) achieved = true;
                    }
                    break;

                case 17:
                    if (level == 3 && currentSong.score <= 9999) {
                        int count = 0;
                        int k = 10;
                        while (k < 15) {
                            if (entries2[k].getTotal() > 0) count++;
                            k++;
                        }
                        if (count == 5) achieved = true;
                    }
                    break;

                case 18: {
                    int k = 0;
                    while (k < entries2.length) {
                        Song song = entries2[k];
                        boolean hasG = false;
                        boolean hasE = false;
                        boolean hasB = false;
                        int l = 0;
                        // Unlike case 4, every row of cells is scanned here, so the song needs a 5
                        // in each of the three columns somewhere.
                        while (l < song.cells.length) {
                            if (song.cells[l][0] == 5) hasG = true;
                            if (song.cells[l][1] == 5) hasE = true;
                            if (song.cells[l][2] == 5) hasB = true;
                            l++;
                        }
                        if (hasG && hasE && hasB) {
                            achieved = true;
                            break;
                        }
                        k++;
                    }
                    break;
                }

                case 19: {
                    int count = 0;
                    int k = 0;
                    while (k < entries2.length) {
                        Song song = entries2[k];
                        boolean hasG = false;
                        boolean hasE = false;
                        boolean hasB = false;
                        int l = 0;
                        while (l < song.cells.length) {
                            if (song.cells[l][0] == 5) hasG = true;
                            if (song.cells[l][1] == 5) hasE = true;
                            if (song.cells[l][2] == 5) hasB = true;
                            l++;
                        }
                        if (hasG && hasE && hasB) count++;
                        k++;
                    }
                    // Exactly four qualifying songs are needed, so a fifth one makes this case
                    // fail.
                    if (count == 4) achieved = true;
                    break;
                }

                case 20: {
                    int k = 0;
                    while (k < entries2.length) {
                        if (entries2[k].cells[2][0] == 5) {
                            achieved = true;
                            break;
                        }
                        k++;
                    }
                    break;
                }

                case 21: {
                    int count = 0;
                    int k = 0;
                    while (k < entries2.length) {
                        if (entries2[k].cells[2][0] == 5) count++;
                        k++;
                    }
                    if (count == 4) achieved = true;
                    break;
                }

                case 22: {
                    int k = 0;
                    while (k < entries2.length) {
                        if (entries2[k].cells[2][1] == 5) {
                            achieved = true;
                            break;
                        }
                        k++;
                    }
                    break;
                }

                case 23: {
                    int count = 0;
                    int k = 0;
                    while (k < entries2.length) {
                        if (entries2[k].cells[2][1] == 5) count++;
                        k++;
                    }
                    if (count == 4) achieved = true;
                    break;
                }

                case 24: {
                    int k = 0;
                    while (k < entries2.length) {
                        if (entries2[k].cells[2][2] == 5) {
                            achieved = true;
                            break;
                        }
                        k++;
                    }
                    break;
                }

                case 25: {
                    int count = 0;
                    int k = 0;
                    while (k < entries2.length) {
                        if (entries2[k].cells[2][2] == 5) count++;
                        k++;
                    }
                    if (count == 4) achieved = true;
                    break;
                }

                case 26:
                    // Needs full accuracy and a zero holdCount on the given track; all three
                    // values must be current when this is called.
                    if (activeTrack == 0 && accuracyPercent == 100 && holdCount == 0) achieved = true;
                    break;

                case 27:
                    if (activeTrack == 1 && accuracyPercent == 100 && holdCount == 0) achieved = true;
                    break;

                case 28:
                    if (activeTrack == 2 && accuracyPercent == 100 && holdCount == 0) achieved = true;
                    break;

                case 29:
                    if (columnIndex == 2 && accuracyPercent == 100 && holdCount == 0) achieved = true;
                    break;

                case 30: {
                    int cnt = 0;
                    int i = 0;
                    // Counts only bits 0 to 29, so achievement 30 itself and any higher bits do
                    // not affect the total.
                    while (i < 30) {
                        int bit = (1 << i);
                        if ((achievementFlags & bit) != 0) { cnt++; }
                        i++;
                    }
                    if (cnt == 30) achieved = true;
                    break;
                }

                default:
                    break;
            }
            return achieved;
        }
        return false;
    }

    /**
     * Check if flag is set
     */
    public static final boolean hasFlag(int flag) {
        // Java masks the shift to the low five bits, so flag 32 tests the same bit as flag 0.
        int bit = (1 << flag);
        if ((achievementFlags & bit) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Reset state
     */
    private static void resetState(boolean clearEntries) {
        playerName = "PLAYER";
        localPlayerId = -1;

        // Reset scoreboard
        scoreboard = new int[3][3];
        int i = 0;
        while (i < 3) {
            int j = 0;
            while (j < 3) {
                scoreboard[i][j] = 0;
                j++;
            }
            i++;
        }

        coins = 0;
        shards = 0;
        achievementFlags = 0;
        hasSeenA = false;
        hasSeenB = false;

        // The second assignment overrides the first, leaving config at 257 (256 + 1).
        config = 1;
        config = 256 + 1;

        // Entries are kept unless the caller asks to clear them, so a reset can preserve loaded
        // songs.
        if (clearEntries) {
            entries2 = null;
            autoPlay2 = false;
        }

        cursorA = 0;
        columnOffsetB = 0;
        columnOffsetA = 0;
    }

    /**
     * Save game state to record store
     */
    public static void saveState() {
        ByteArrayOutputStream baos = null;
        DataOutputStream out = null;

        try {
            // The initial capacity matches the fixed 1024-byte record size written below.
            baos = new ByteArrayOutputStream(1024);
            out = new DataOutputStream(baos);

            // Field order here is the record format; loadState reads the same fields in the same
            // order, so both must change together.
            out.writeUTF(playerName);
            out.writeInt(localPlayerId);

            if (scoreboard == null) {
                scoreboard = new int[3][3];
            }
            int x = 0;
            while (x < 3) {
                int y = 0;
                while (y < 3) {
                    out.writeInt(scoreboard[x][y]);
                    y++;
                }
                x++;
            }

            out.writeInt(coins);
            out.writeInt(shards);
            out.writeInt(achievementFlags);
            out.writeBoolean(hasSeenA);
            out.writeBoolean(hasSeenB);
            // writeByte keeps only the low 8 bits, and loadState reads them back sign-extended, so
            // values stay in -128..127 to survive a round trip.
            out.writeByte(cursorA);
            out.writeByte(columnOffsetB);
            out.writeByte(columnOffsetA);
            out.writeInt(config);

            saveEntries(out);

            // Pad the record to a fixed size of 1024 bytes
            int padding = 1024 - baos.size();
            while (padding > 0) {
                baos.write(0);
                padding--;
            }

            baos.close();
            // Record 1 of store 1 is the one loadState reads back.
            writeRecord(1, 1, baos.toByteArray());

        } catch (IOException e) {
            System.out.println("K2");
        } finally {
            try {
                if (baos != null) {
                    baos.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                System.out.println("K1");
            }
        }
    }

    /**
     * Load game state from record store
     */
    public static void loadState(boolean clearEntries) {
        boolean loaded = false;

        if (hasRecordStore(1)) {
            ByteArrayInputStream bais = null;
            DataInputStream dis = null;

            try {
                byte[] data = readRecord(1, 1);
                bais = new ByteArrayInputStream(data);
                dis = new DataInputStream(bais);

                playerName = dis.readUTF();
                localPlayerId = dis.readInt();

                scoreboard = new int[3][3];
                int x = 0;
                while (x < 3) {
                    int y = 0;
                    while (y < 3) {
                        scoreboard[x][y] = dis.readInt();
                        y++;
                    }
                    x++;
                }

                coins = dis.readInt();
                shards = dis.readInt();
                achievementFlags = dis.readInt();
                hasSeenA = dis.readBoolean();
                hasSeenB = dis.readBoolean();
                cursorA = dis.readByte();
                columnOffsetB = dis.readByte();
                columnOffsetA = dis.readByte();
                config = dis.readInt();

                // Only a successful loadEntries marks the state as loaded; an exception part way
                // leaves the fields already read in place before the reset below.
                loaded = loadEntries(dis);

            } catch (IOException e) {
                // Use defaults
            } finally {
                try {
                    if (bais != null) {
                        bais.close();
                    }
                    if (dis != null) {
                        dis.close();
                    }
                } catch (IOException e) {
                }
            }
        }

        // A missing or unreadable record is replaced by defaults and immediately saved, so the
        // next start finds a valid record.
        if (!loaded) {
            resetState(clearEntries);
            saveState();
            if (isOnline) {
                saveRecords((Song[]) null);
            }
        }
    }

    /**
     * Load resource index and locale table
     */
    public static void loadIndex() {
        try {
            // The index stream holds an int count, that many ints, an unsigned byte locale count,
            // then name, title and pack id for each locale.
            DataInputStream str = openStream(538444150);
            indexTable = new int[str.readInt()];
            for (int i = 0; i < indexTable.length; i++) {
                indexTable[i] = str.readInt();
            }
            int localeCount = str.readUnsignedByte();
            localeNames = new String[localeCount];
            localeTitles = new String[localeCount];
            localePackIds = new int[localeCount];
            for (int i = 0; i < localeCount; i++) {
                localeNames[i] = str.readUTF();
                localeTitles[i] = str.readUTF();
                localePackIds[i] = str.readInt();
            }
            str.close();
        } catch (IOException e) {
        }
    }

    /**
     * Select the locale by name; unknown names fall back to the first entry
     */
    private static void selectLocale(String name) {
        // "multi" selects no locale, leaving index -1, which openStream would use for pack 255
        // lookups.
        if ("multi".equals(name)) {
            localeIndex = -1;
        } else {
            localeIndex = localeNames.length;
            // The loop stops at index 0 without comparing it, so an unknown name ends at the first
            // entry.
            while (--localeIndex > 0 && !localeNames[localeIndex].equals(name)) {}
        }
        // The cache is cleared because cached strings belong to the previously selected locale.
        resourceCache.clear();
    }

    private static byte[] loadResourceBytes(int id) {
        // Indirect ids point into the index table
        if ((id & 0x1f000000) == 100663296) {
            id = indexTable[id & 0x7fff];
        }
        Object cached;
        if ((cached = getCached(id)) instanceof byte[]) {
            return (byte[]) cached;
        }
        byte[] data = null;
        DataInputStream in;
        if ((in = openStream(id)) != null) {
            try {
                // openStream already read packed entries into lastResourceData, so that array is
                // reused instead of reading the stream again.
                if (lastResourceData != null) {
                    data = lastResourceData;
                    in.close();
                } else if (resourceLength >= 0) {
                    data = readFully(in, resourceLength);
                } else {
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    int read;
                    while ((read = in.read(readBuffer)) != -1) {
                        buffer.write(readBuffer, 0, read);
                    }
                    data = buffer.toByteArray();
                    buffer.close();
                    in.close();
                }
                // The result is cached under the resolved id, not the indirect one passed in.
                cacheResource(id, data);
            } catch (IOException e) {}
        }
        return data;
    }

    public static DataInputStream openResource(int id) {
        if ((id & 0x1f000000) == 100663296) {
            id = indexTable[id & 0x7fff];
        }
        Object cached;
        if ((cached = getCached(id)) instanceof byte[]) {
            // Sets resourceLength and lastResourceData the same way openStream does for packs, so
            // later readers see a consistent state.
            resourceLength = (lastResourceData = (byte[]) cached).length;
            return new DataInputStream(new ByteArrayInputStream(lastResourceData));
        }
        return openStream(id);
    }

    private static DataInputStream openStream(int id) {
        try {
            // Cleared first so a plain file resource is read with unknown length and no leftover
            // data from a previous call.
            resourceLength = -1;
            lastResourceData = null;
            // Packed resource: pack id in bits 16-23, entry id in the low 15 bits
            if ((id & 0x20000000) != 0) {
                int packId = id >>> 16 & 0xff;
                int entryId = id & 0x7fff;
                if (packId == 255) {
                    // Pack 255 means the pack of the current locale, taken from the locale table.
                    packId = localePackIds[localeIndex] & 0x7fff;
                }
                if (packId != currentPackId) {
                    openPack(packId);
                }
                int entry = packEntryIds.length;
                // Entry ids carry the pack tag in their high bits, so only the low 15 bits are
                // compared.
                while (--entry >= 0 && (packEntryIds[entry] & 0x7fff) != entryId) {}
                int start = packEntryOffsets[entry];
                // Offsets has one extra slot, so entry + 1 gives the end of the entry even for the
                // last one.
                int length = packEntryOffsets[entry + 1] - start;
                // The pack stream only moves forward, so reopen it to go back
                if (start < packOffset) {
                    openPack(packId);
                }
                // skip may move fewer bytes than asked, so it is repeated until the whole distance
                // is covered.
                for (int skip = start - packOffset; skip > 0; skip -= (int) packStream.skip(skip)) {}
                if (length == 0) {
                    // An empty entry becomes a single zero byte, which getString reads as the
                    // empty string.
                    lastResourceData = new byte[1];
                } else {
                    lastResourceData = readFully(packStream, length);
                }
                DataInputStream stream = new DataInputStream(new ByteArrayInputStream(lastResourceData));
                // After reading, the stream sits at the end of this entry, so later entries in the
                // same pack can be reached by skipping forward.
                packOffset = packEntryOffsets[entry + 1];
                return stream;
            }
            // Plain resources are files named by the low 15 bits of the id in hex, for example id
            // 0x1a gives "/1a".
            String path = new StringBuffer().append("/").append(Integer.toHexString(id & 0x7fff)).toString();
            InputStream stream;
            if ((stream = Launcher.getResourceAsStream(path)) != null) {
                return new DataInputStream(stream);
            }
            return null;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Open a resource pack and read its entry table
     */
    private static void openPack(int packId) {
        try {
            if (packStream != null) {
                packStream.close();
            }
            // Pack ids are kept to 15 bits so they match currentPackId comparisons in openStream.
            int header = (packStream = openResource(currentPackId = packId & 0x7fff)).readUnsignedShort();
            boolean sequentialIds = (header & 0x8000) != 0;
            boolean wideOffsets = (header & 0x4000) != 0;
            int entryCount;
            packEntryIds = new int[entryCount = packStream.readUnsignedShort()];
            packEntryOffsets = new int[entryCount + 1];
            // Computes the data start: 2-byte header, 2-byte count, 2 bytes per offset and a
            // 4-byte end offset; 3 narrow entries with their own ids give 4 + 6 + 4 + 6 = 20.
            packOffset = 4 + (entryCount << 1) + 4;
            if (wideOffsets) {
                // Wide offsets are 4 bytes each, adding 2 more bytes per entry.
                packOffset += entryCount << 1;
            }
            int firstId = 0;
            if (sequentialIds) {
                firstId = packStream.readUnsignedShort();
                packOffset += 2;
            }
            for (int i = 0; i < entryCount; i++) {
                if (sequentialIds) {
                    packEntryIds[i] = firstId + i;
                } else {
                    packEntryIds[i] = packStream.readUnsignedShort();
                    packOffset += 2;
                }
                // Tags each id with its pack and the packed flag so it matches the full id form
                // used by callers.
                packEntryIds[i] |= currentPackId << 16 | 0x20000000;
                packEntryOffsets[i] = wideOffsets ? packStream.readInt() : packStream.readUnsignedShort();
            }
            // The final offset is always a 4-byte int, marking the end of the last entry.
            packEntryOffsets[entryCount] = packStream.readInt();
        } catch (IOException e) {
        }
    }

    public static String getString(int id) {
        // With showResourceIds set, locale strings return their numeric id instead of text.
        if (showResourceIds && (id & 0x20000000) != 0 && (id >>> 16 & 0xff) == 255) {
            return String.valueOf(id);
        }
        // Ids 0 and 32767 are treated as no string and return null.
        if (id != 0 && id != 32767) {
            try {
                Object cached;
                if ((cached = getCached(id)) instanceof String) {
                    return (String) cached;
                }
                byte[] data;
                if (cached instanceof byte[]) {
                    data = (byte[]) cached;
                } else {
                    data = loadResourceBytes(id);
                }
                String text;
                // A single zero byte is the marker for an empty string.
                if (data.length == 1 && data[0] == 0) {
                    text = "";
                } else {
                    // Prefix the length so the bytes can be read as modified UTF-8
                    short length;
                    byte[] utf;
                    // readUTF expects a 2-byte length before the modified UTF-8 bytes, so one is
                    // added in front of the raw data.
                    putShort(utf = new byte[(length = (short) data.length) + 2], 0, length);
                    System.arraycopy(data, 0, utf, 2, length);
                    DataInputStream in;
                    text = (in = new DataInputStream(new ByteArrayInputStream(utf))).readUTF();
                    in.close();
                }
                cacheResource(id, text);
                return text;
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    public static int[] getResourceIds(int id) {
        // This id kind names a list resource: a short count followed by that many int ids.
        if ((id & 0x1f000000) == 83886080) {
            try {
                DataInputStream in = openResource(id);
                short count;
                int[] ids = new int[count = in.readShort()];
                for (int i = 0; i < count; i++) {
                    ids[i] = in.readInt();
                }
                in.close();
                return ids;
            } catch (Exception e) {}
        }
        if ((id & 0x1f000000) == 134217728) {
            // This id kind names a whole pack; its entry ids are copied so callers cannot change
            // the table.
            openPack(id);
            int[] ids = new int[packEntryIds.length];
            System.arraycopy(packEntryIds, 0, ids, 0, packEntryIds.length);
            return ids;
        }
        // Any other id is returned as a one-element list of itself.
        return new int[]{id};
    }

    public static byte[][] loadResources(int[] ids) {
        byte[][] data = new byte[ids.length][];
        // loadProgress is a static field so other threads can read progress while loading runs.
        loadProgress = 0;
        while (loadProgress < ids.length) {
            // Pausing polls every 100 ms until loadingPaused is cleared; the current entry is not
            // loaded until then.
            while (loadingPaused) {
                try {
                    Thread.sleep(100L);
                } catch (Exception e) {}
            }
            data[loadProgress] = loadResourceBytes(ids[loadProgress]);
            // Yields every fifth entry to let other threads run during long loads.
            if (loadProgress % 5 == 0) {
                Thread.yield();
            }
            loadProgress++;
        }
        return data;
    }

    public static void uncacheResource(int id) {
        // The cache key uses only the low 15 bits of the id.
        resourceCache.remove(new Integer(id & 0x7fff));
    }
}
