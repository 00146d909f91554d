package game;

/**
 * The base of FileCache, the song cache on the phone's file system. It holds the cache's state,
 * and its static methods reach the one FileCache that init creates, or do nothing without it.
 */
public abstract class Options
{
    private static FileCache cache;
    /** The file system root the cache folder is on; kept with the progress record. */
    static String cacheRoot = "";
    static long freeSize;
    static int[] slotIds;
    static int slotCount;
    static int maxSlots = 10;
    static String statusText = "";
    static boolean cacheEnabled;
    /** The cache may be used: false without network or when the cache is turned off. */
    static boolean enabled = true;
    static boolean extraEnabled;
    static boolean loadFailed;
    /** Set once the cache folder has been scanned. */
    static boolean ready;

    /**
     * Creates the cache and picks its root, unless the descriptor turns it off with
     * Glu-Disable-Cache.
     */
    static void init()
    {
        if(enabled && !GameEngine.parseBoolean(GameEngine.getProperty("Glu-Disable-Cache", null)))
        {
            cacheEnabled = true;
            cache = new FileCache();
            cache.selectCacheRoot();
        }
        // From here on enabled is true only when a cache was created.
        enabled = cacheEnabled;
    }

    /**
     * Scans the cache folder once the saved state is loaded.
     */
    static void finish()
    {
        // finish must follow init: enabled starts true while cache is still null.
        if(enabled)
        {
            cache.reload();
        }
        // ready and extraEnabled follow enabled, so both stay false without a cache.
        ready = enabled;
        extraEnabled = enabled;
    }

    /**
     * Empties the cache folders (the options' cache item, state 24) and sets the folder up again
     * for the next download.
     */
    static void clear()
    {
        if(cache != null)
        {
            // Emptied first, so the new root and the scan start from an empty cache.
            cache.clearCache();
            cache.selectCacheRoot();
            cache.reload();
        }
    }

    static void flush()
    {
        if(cache != null)
        {
            cache.reload();
        }
    }

    static boolean load(int song)
    {
        // Without a cache every load fails.
        return cache != null && cache.loadSong(song);
    }

    static void store(int song, byte[] chart, byte[] audio)
    {
        if(cache != null)
        {
            cache.storeSong(song, chart, audio);
        }
    }

    static void remove(int song)
    {
        if(cache != null)
        {
            cache.removeSong(song);
        }
    }

    /**
     * The position of a song in the last scan, or -1 when it is not cached.
     */
    static int slotIndex(int song)
    {
        // With no scan yet, slotIds is null and every song gives -1.
        for(int i = 0; slotIds != null && i < slotIds.length; ++i)
        {
            if(slotIds[i] == song)
            {
                return i;
            }
        }
        return -1;
    }
}
