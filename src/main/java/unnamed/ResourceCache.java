/*
 * Loads resource bytes by integer id from three sources: a Hashtable cache, entries packed inside
 * bank resources, and standalone classpath resources named by the id's low 15 bits in hex.
 * loadIndex must run first, because type 6 ids are translated through indexTable and packed ids
 * with bank 255 use the ids entry chosen by selectByName. openStream sets streamLength and
 * lastBytes as side results, and loadBytes reads them right after its call. The open bank stream,
 * its position and its entry table persist across calls, so reads that move forward through one
 * bank only skip ahead. getString and getIntArray build on these, and loadAll loads a list while
 * publishing loadProgress.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import game2.Timeline;

public final class ResourceCache {

    /**
     * Index of the next item loadAll will load; StateController polls it to compute a loading
     * percentage.
     */
    public static int loadProgress;
    /**
     * While true, loadAll waits in 100 ms sleeps before each item.
     */
    public static boolean paused;
    public static boolean debugMode = false;
    /**
     * When true, entries are dropped from the cache after each read instead of being kept.
     */
    public static boolean discardAfterRead = false;
    public static String[] names;
    public static String[] values;
    public static int[] ids;
    public static int[] indexTable;
    /**
     * Length of the data behind the last stream openStream returned, or -1 when it is unknown (a
     * classpath resource).
     */
    private static int streamLength;
    private static int currentIndex;
    private static int currentBank;
    /**
     * Byte offset already consumed in bankStream, counted from the start of the bank.
     */
    private static int bankPos;
    private static int[] entryIds;
    private static int[] entryOffsets;
    private static DataInputStream bankStream;
    /**
     * Bytes of the last packed entry openStream read, or null; loadBytes reuses them instead of
     * copying the stream.
     */
    private static byte[] lastBytes;
    private static byte[] copyBuffer = new byte[128];
    private static Hashtable cache = new Hashtable();

    /**
     * Reads the index resource: an int count and that many ints into indexTable, then an
     * unsigned-byte count of (UTF, UTF, int) triples into names, values and ids. An IOException
     * partway leaves the arrays partly filled.
     */
    public static void loadIndex() {
        try {
            DataInputStream stream = openStream(537592092);
            indexTable = new int[stream.readInt()];
            for (int i = 0; i < indexTable.length; i++)
                indexTable[i] = stream.readInt();
            int count = stream.readUnsignedByte();
            names = new String[count];
            values = new String[count];
            ids = new int[count];
            for (int i = 0; i < count; i++) {
                names[i] = stream.readUTF();
                values[i] = stream.readUTF();
                ids[i] = stream.readInt();
            }
            stream.close();
        } catch (IOException e) {
        }
    }

    /**
     * "multi" selects -1, and an unknown name leaves index 0. The cache is cleared because cached
     * bank-255 ids were resolved through the previous selection.
     */
    public static void selectByName(String name) {
        currentIndex = 0;
        if (!"multi".equals(name)) {
            for (int i = 0; i < names.length; i++) {
                if (names[i].equals(name)) {
                    currentIndex = i;
                    break;
                }
            }
        } else {
            currentIndex = -1;
        }
        cache.clear();
    }

    public static byte[] loadBytes(int id) {
        // Type 6 ids are aliases whose low 15 bits index indexTable; for example, 0x06000003
        // becomes indexTable[3].
        if ((id & 0x1f000000) == 100663296)
            id = indexTable[id & 0x7fff];
        byte[] result = null;
        Integer key = new Integer(id);
        Object cached = cache.get(key);
        if (cached instanceof byte[])
            result = (byte[]) cached;
        if (result == null) {
            DataInputStream stream = openStream(id);
            if (stream != null) {
                try {
                    // This must directly follow openStream, which has just set lastBytes or
                    // streamLength. Packed entries reuse lastBytes, cache hits of known length are
                    // read exactly, and classpath streams are copied 128 bytes at a time until the
                    // end.
                    if (lastBytes != null) {
                        result = lastBytes;
                        stream.close();
                    } else if (streamLength >= 0) {
                        result = Timeline.readBytes(stream, streamLength);
                    } else {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        int len;
                        while ((len = stream.read(copyBuffer)) != -1)
                            baos.write(copyBuffer, 0, len);
                        result = baos.toByteArray();
                        baos.close();
                        stream.close();
                    }
                    if (result != null)
                        cache.put(key, result);
                } catch (IOException e) {
                }
            }
        }
        // With discardAfterRead set, even the bytes just loaded are not kept.
        if (discardAfterRead)
            cache.remove(key);
        return result;
    }

    public static DataInputStream openStream(int id) {
        if ((id & 0x1f000000) == 100663296)
            id = indexTable[id & 0x7fff];
        // Reset before any path, so loadBytes never sees a packed result or a length left over
        // from an earlier call.
        streamLength = -1;
        lastBytes = null;
        try {
            byte[] data = null;
            Integer key = new Integer(id);
            // Type 1 ids never read from the cache, nor do ids that getString cached as a String.
            if ((id & 0x1f000000) != 16777216 && cache.get(key) instanceof byte[]) {
                data = (byte[]) cache.get(key);
            }
            if (discardAfterRead)
                cache.remove(key);
            if (data != null) {
                streamLength = data.length;
                return new DataInputStream(new ByteArrayInputStream(data));
            }
            if ((id & 0x20000000) != 0) {
                // packed resource: bits 16-23 select the bank, low 15 bits the entry
                int bank = id >>> 16 & 0xff;
                int entry = id & 0x7fff;
                // Bank 255 means the bank of the selected index entry; for example,
                // ids[currentIndex] = 0x0007 uses bank 7.
                if (bank == 255)
                    bank = ids[currentIndex] & 0x7fff;
                // seekBank's own openStream call resets lastBytes, which is why lastBytes is
                // assigned only after seeking.
                if (bank != currentBank)
                    seekBank(bank);
                int i;
                for (i = 0; i < entryIds.length; i++) {
                    if ((entryIds[i] & 0x7fff) == entry)
                        break;
                }
                // Offsets are absolute within the bank, and entryOffsets ends with a trailing end
                // offset, so the length is the gap to the next offset.
                int pos = entryOffsets[i];
                int len = entryOffsets[i + 1] - pos;
                // The stream only moves forward, so an entry behind the current position forces
                // the bank to be reopened.
                if (pos < bankPos)
                    seekBank(bank);
                int skip = pos - bankPos;
                if (skip > 0)
                    bankStream.skip(skip);
                lastBytes = Timeline.readBytes(bankStream, len);
                DataInputStream stream =
                        new DataInputStream(new ByteArrayInputStream
                                (lastBytes));
                // Keeps bankPos equal to the bytes consumed, which the next skip calculation
                // relies on.
                bankPos += skip + len;
                return stream;
            }
            // Non-packed ids map to a classpath resource; for example, id 0x1A0 opens "/1a0".
            String resPath = "/" + Integer.toHexString(id & 0x7fff);
            InputStream resStream =
                    resPath.getClass().getResourceAsStream(resPath);
            if (resStream == null)
                return null;
            return new DataInputStream(resStream);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The bank header is an unsigned-short flags word (0x8000 for sequential ids, 0x4000 for int
     * offsets), an unsigned-short count, an optional first id, then for each entry an id (unless
     * sequential) and an offset, and finally an int end offset. bankPos starts as the header size:
     * for 3 entries with short offsets and stored ids, 4 + 6 + 4 + 6 = 20.
     */
    private static void seekBank(int bankId) {
        try {
            if (bankStream != null)
                bankStream.close();
            bankStream = openStream(currentBank = bankId & 0x7fff);
            int flags = bankStream.readUnsignedShort();
            boolean sequential = (flags & 0x8000) != 0;
            boolean large = (flags & 0x4000) != 0;
            int count = bankStream.readUnsignedShort();
            entryIds = new int[count];
            entryOffsets = new int[count + 1];
            bankPos = 4 + (count << 1) + 4;
            if (large)
                bankPos += count << 1;
            int firstId = 0;
            if (sequential) {
                firstId = bankStream.readUnsignedShort();
                bankPos += 2;
            }
            for (int i = 0; i < count; i++) {
                if (sequential)
                    entryIds[i] = firstId + i;
                else {
                    entryIds[i] = bankStream.readUnsignedShort();
                    bankPos += 2;
                }
                // Adding the bank and the packed flag makes each entry id equal the full id
                // callers pass, so getIntArray can return entryIds as loadable ids.
                entryIds[i] |= currentBank << 16 | 0x20000000;
                entryOffsets[i] =
                        large ? bankStream.readInt()
                                : bankStream.readUnsignedShort();
            }
            entryOffsets[count] = bankStream.readInt();
        } catch (IOException e) {
        }
    }

    /**
     * Returns null for ids 0 and 32767 and for any load or decode failure, including missing
     * bytes. The decoded String replaces the cached bytes under the same key, which is why
     * openStream ignores keys whose cached value is not a byte array.
     */
    public static String getString(int id) {
        // In debugMode, packed ids in bank 255 return their number as text instead of their
        // content.
        if (debugMode && (id & 0x20000000) != 0
                && (id >> 16 & 0xff) == 255)
            return String.valueOf(id);
        if (id == 0 || id == 32767)
            return null;
        try {
            Integer key = new Integer(id);
            Object cached = cache.get(key);
            if (cached instanceof String)
                return (String) cached;
            byte[] bytes = (byte[]) cached;
            if (bytes == null)
                bytes = loadBytes(id);
            String s = new String(bytes, "UTF-8");
            if (discardAfterRead)
                cache.remove(key);
            else
                cache.put(key, s);
            return s;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Type 5 ids hold an unsigned-short count followed by that many ints. Type 8 ids read a bank
     * header and return its entry ids. Any other id, or a type 5 read error, yields a one-element
     * array holding the id itself, so the result can go straight to loadAll.
     */
    public static int[] getIntArray(int id) {
        if ((id & 0x1f000000) == 83886080) {
            try {
                DataInputStream stream = openStream(id);
                int[] result = new int[stream.readUnsignedShort()];
                for (int i = 0; i < result.length; i++)
                    result[i] = stream.readInt();
                stream.close();
                return result;
            } catch (IOException e) {
            }
        }
        if ((id & 0x1f000000) == 134217728) {
            seekBank(id);
            return entryIds;
        }
        return new int[]{id};
    }

    /**
     * Result slots follow the input order, and a slot is null where loadBytes failed.
     */
    public static byte[][] loadAll(int[] ids) {
        byte[][] result = new byte[ids.length][];
        loadProgress = 0;
        while (loadProgress < ids.length) {
            while (paused)
                Utils.sleep(100L);
            result[loadProgress] = loadBytes(ids[loadProgress]);
            // Yields on every fifth item (indices 0, 5, 10 and so on) so other threads can run
            // during a long load.
            if ((loadProgress % 5) == 0)
                Thread.yield();
            loadProgress++;
        }
        return result;
    }
}
