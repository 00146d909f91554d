/*
 * Keeps downloaded songs as file pairs in a "GH_DATA/" folder on a device file system root:
 * "<slot>.GHD" holds the chart bytes and "<slot>.GHA" holds the audio bytes. selectCacheRoot picks
 * or confirms the root in Options.cacheRoot, and reload scans the folder into cacheNames,
 * Options.slotIds and Options.slotCount while remembering the oldest pair. storeSong writes a pair
 * and then calls reload. loadSong reads a pair into GameEngine.chartData, and removeSong deletes
 * one. loadSong and removeSong find paths only through cacheNames, so they need a reload that has
 * already listed the slot.
 */
package game;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * The static Options fields used here (cacheRoot, slotIds, slotCount, freeSize, maxSlots,
 * statusText, cacheEnabled) are shared state that every method reads or writes.
 */
public final class FileCache extends Options
{
    /**
     * Holds the folder URL plus base name (no extension) of each complete pair. reload fills it in
     * the same order as Options.slotIds, so the index from Options.slotIndex selects the matching
     * path here.
     */
    private static String[] cacheNames = null;
    /**
     * Slot number of the pair with the smallest .GHA lastModified, or -1 when none is known;
     * reload resets it and scanDirectory sets it.
     */
    private static int oldestSlot = -1;
    /**
     * lastModified of oldestSlot's .GHA file, with -1 meaning nothing has been compared yet.
     */
    private static long oldestTime = -1L;

    /**
     * Checks every file system root, not only Options.cacheRoot, and deletes each entry in its
     * GH_DATA folder and then the folder itself. A failure on one entry is swallowed so the
     * remaining files and roots are still tried.
     */
    public final void clearCache()
    {
        Enumeration roots = FileSystemRegistry.listRoots();
        while (roots.hasMoreElements())
        {
            FileConnection fc = null;
            try
            {
                // Root names from FileSystemRegistry end in a slash, so the folder name is
                // appended directly.
                String root = "file:///" + roots.nextElement();
                fc = (FileConnection) Connector.open(root + "GH_DATA/", Connector.READ_WRITE);
                if (fc != null && fc.exists() && fc.canRead() && fc.canWrite())
                {
                    Enumeration files = fc.list();
                    while (files.hasMoreElements())
                    {
                        FileConnection file = null;
                        try
                        {
                            String name = (String) files.nextElement();
                            file = (FileConnection) Connector.open(root + "GH_DATA/" + name, Connector.READ_WRITE);
                            if (file.exists())
                                file.delete();
                        }
                        catch (Exception ex)
                        {
                        }
                        finally
                        {
                            if (file != null)
                            {
                                try
                                {
                                    file.close();
                                }
                                catch (IOException ex)
                                {
                                }
                            }
                        }
                    }
                    // The folder is deleted only after its contents, because FileConnection.delete
                    // fails on a non-empty directory.
                    if (fc.exists() && fc.isDirectory())
                        fc.delete();
                }
            }
            catch (Exception ex)
            {
            }
            finally
            {
                if (fc != null)
                {
                    try
                    {
                        fc.close();
                    }
                    catch (IOException ex)
                    {
                    }
                }
            }
        }
        // Only the count is cleared; cacheNames and Options.slotIds keep their old contents until
        // the next reload.
        Options.slotCount = 0;
    }

    public final void reload()
    {
        FileConnection fc = null;

        // The oldest pair is recomputed from scratch on each scan; if the folder is missing, both
        // stay -1 and storeSong evicts nothing.
        oldestSlot = -1;
        oldestTime = -1L;
        Vector names = new Vector();
        Vector ids = new Vector();

        try
        {
            fc = (FileConnection) Connector.open(Options.cacheRoot + "GH_DATA/", Connector.READ);
            // Free space is read before the existence check, so it is refreshed even when the
            // folder does not exist; storeSong compares song sizes against it.
            Options.freeSize = fc.availableSize();
            if (fc.exists() && fc.isDirectory())
            {
                fc.directorySize(false);
                scanDirectory(fc, names, ids);
            }
        }
        catch (Exception e)
        {
        }
        finally
        {
            if (fc != null)
            {
                try
                {
                    fc.close();
                }
                catch (IOException ex)
                {
                }
            }
        }

        // This also runs when the open or the scan threw: the arrays are rebuilt from whatever was
        // gathered, so a failed reload leaves empty or partial slot lists rather than the previous
        // ones.
        cacheNames = GameEngine.toStringArray(names);
        Options.slotIds = new int[ids.size()];
        for (int i = 0; i < Options.slotIds.length; i++)
            Options.slotIds[i] = Integer.parseInt((String) ids.elementAt(i));
        Options.slotCount = Options.slotIds.length;
    }

    /**
     * Each file is created, or truncated to zero length if it exists, so an older and longer song
     * leaves no trailing bytes. Errors are printed and not rethrown. If the .GHD is written but
     * the .GHA write fails, the next scanDirectory deletes the lone .GHD.
     */
    public final void storeSong(int slot, byte[] chart, byte[] audio)
    {
        OutputStream os = null;
        FileConnection fc = null;

        // At most one file pair is evicted per call even if both conditions hold; when oldestSlot
        // is -1 (empty cache or no scan yet) nothing is evicted and the write is still attempted.
        if (Options.slotCount >= Options.maxSlots && oldestSlot != -1)
            removeSong(oldestSlot);
        if (audio.length + chart.length >= Options.freeSize && oldestSlot != -1)
            removeSong(oldestSlot);

        try
        {
            // Writes go under Options.cacheRoot, while loadSong and removeSong use the scanned
            // paths in cacheNames.
            fc = (FileConnection) Connector.open(Options.cacheRoot + "GH_DATA/" + slot + ".GHD", Connector.READ_WRITE);
            if (!fc.exists())
                fc.create();
            else
                fc.truncate(0L);
            os = fc.openOutputStream();
            os.write(chart);
            os.close();
            os = null;
            fc.close();
            fc = null;
            fc = (FileConnection) Connector.open(Options.cacheRoot + "GH_DATA/" + slot + ".GHA", Connector.READ_WRITE);
            if (!fc.exists())
                fc.create();
            else
                fc.truncate(0L);
            os = fc.openOutputStream();
            // the .GHA bytes are stored negated; the caller's buffer is restored afterwards
            for (int i = audio.length - 1; i >= 0; i--)
                audio[i] = (byte)(-audio[i]);
            os.write(audio);
            // Negating again restores each byte: 5 becomes -5 and then 5, and -128 maps to itself,
            // so the caller's array ends as it started.
            for (int i = audio.length - 1; i >= 0; i--)
                audio[i] = (byte)(-audio[i]);
            os.close();
            os = null;
            fc.close();
            fc = null;
            // The scan runs after both files are closed, so it sees the complete pair and its
            // final modification time.
            reload();
        }
        catch (Exception ex)
        {
            System.out.println("Exception thrown");
            ex.printStackTrace();
            System.out.println(ex.toString());
        }
        finally
        {
            if (os != null)
            {
                try
                {
                    os.close();
                }
                catch (IOException ex1)
                {
                }
            }
            if (fc != null)
            {
                try
                {
                    fc.close();
                }
                catch (IOException ex1)
                {
                }
            }
        }
    }

    /**
     * Returns true only when both files were read in full into GameEngine.chartData[0] and [1]. An
     * unknown slot returns false before any file is opened, and every later failure calls
     * GameEngine.initChunkBuffers before returning false.
     */
    public final boolean loadSong(int slot)
    {
        int index = Options.slotIndex(slot);
        if (index == -1)
            return false;

        FileConnection fGHD = null;
        FileConnection fGHA = null;
        boolean result = false;
        InputStream fis = null;

        GameEngine.initChunkBuffers();

        try
        {
            // The path depends on cacheNames, which only reload fills.
            fGHD = (FileConnection) Connector.open(cacheNames[index] + ".GHD", Connector.READ);
            if (!fGHD.exists())
            {
                // The finally block below still closes fGHD on this early return.
                GameEngine.initChunkBuffers();
                return false;
            }
            GameEngine.chartData[0] = new byte[(int) fGHD.fileSize()];
            fis = fGHD.openInputStream();
            // readFully() reads on until the buffer sized from fileSize() is full, and throws if the
            // file ends first.
            new DataInputStream(fis).readFully(GameEngine.chartData[0]);
            fis.close();
            fis = null;
            fGHD.close();
            fGHD = null;

            fGHA = (FileConnection) Connector.open(cacheNames[index] + ".GHA", Connector.READ);
            if (!fGHA.exists())
            {
                // chartData[0] has already been filled at this point, and initChunkBuffers is
                // called again before returning false.
                GameEngine.initChunkBuffers();
                return false;
            }
            GameEngine.chartData[1] = new byte[(int) fGHA.fileSize()];
            fis = fGHA.openInputStream();
            new DataInputStream(fis).readFully(GameEngine.chartData[1]);
            // undo the negation applied when the .GHA file was written
            for (int i = GameEngine.chartData[1].length - 1; i >= 0; i--)
                GameEngine.chartData[1][i] = (byte)(-GameEngine.chartData[1][i]);
            fis.close();
            fis = null;
            fGHA.close();
            fGHA = null;
            result = true;
        }
        catch (Exception ex)
        {
            System.out.println("Exception thrown");
            GameEngine.initChunkBuffers();
            ex.printStackTrace();
            System.out.println(ex.toString());
            result = false;
        }
        finally
        {
            if (fis != null)
            {
                try
                {
                    fis.close();
                }
                catch (IOException ex)
                {
                }
            }
            if (fGHD != null)
            {
                try
                {
                    fGHD.close();
                }
                catch (IOException ex)
                {
                }
            }
            if (fGHA != null)
            {
                try
                {
                    fGHA.close();
                }
                catch (IOException ex)
                {
                }
            }
        }
        return result;
    }

    /**
     * Deletes the .GHD and then the .GHA of a listed slot, and an unlisted slot does nothing.
     * Options.slotCount is decremented even if a delete failed, while cacheNames and
     * Options.slotIds stay unchanged until the next reload.
     */
    public final void removeSong(int slot)
    {
        int index = Options.slotIndex(slot);
        if (index == -1)
            return;

        FileConnection fc = null;
        try
        {
            fc = (FileConnection) Connector.open(cacheNames[index] + ".GHD", Connector.READ_WRITE);
            if (fc.exists())
                fc.delete();
            // The first connection is closed before the variable is reused; if opening the .GHA
            // throws, fc still refers to this closed connection and the finally block closes it
            // again.
            fc.close();

            fc = (FileConnection) Connector.open(cacheNames[index] + ".GHA", Connector.READ_WRITE);
            if (fc.exists())
                fc.delete();
        }
        catch (Exception ex)
        {
            System.out.println("Exception thrown");
            ex.printStackTrace();
            System.out.println(ex.toString());
        }
        finally
        {
            if (fc != null)
            {
                try
                {
                    fc.close();
                }
                catch (IOException ex1)
                {
                }
            }
        }
        Options.slotCount--;
    }

    /**
     * For each "<base>.GHD" with a matching "<base>.GHA", adds the folder URL plus base to names
     * and base to ids. For example, "12.GHD" and "12.GHA" add URL+"12" and "12". A .GHA without a
     * .GHD is skipped and never deleted.
     */
    private static void scanDirectory(FileConnection dir, Vector names, Vector ids)
    {
        FileConnection fc = null;
        try
        {
            Enumeration entries = dir.list();
            while (entries.hasMoreElements())
            {
                String name = (String) entries.nextElement();
                // Entries with a path separator, such as subdirectories listed with a trailing
                // slash, are not slot files.
                if (name.indexOf('/') != -1 || name.indexOf('\\') != -1) continue;
                int endIndex = name.indexOf(".GHD");
                if (endIndex == -1) continue;

                String slot = name.substring(0, endIndex);
                try
                {
                    // The folder was opened with a trailing slash, so getURL() ends in one and the
                    // file name is appended directly.
                    fc = (FileConnection) Connector.open(dir.getURL() + slot + ".GHA", Connector.READ_WRITE);
                    if (fc != null && fc.exists())
                    {
                        // oldestTime keeps the smallest lastModified seen, so oldestSlot ends up
                        // as the oldest .GHA pair, the one store() evicts first.
                        if (oldestTime == -1L || oldestTime > fc.lastModified())
                        {
                            oldestTime = fc.lastModified();
                            // File names must be plain integers; a non-numeric base name throws
                            // here and that entry is skipped, though oldestTime may already have
                            // been updated.
                            oldestSlot = Integer.parseInt(slot);
                        }
                        names.addElement(dir.getURL() + slot);
                        ids.addElement(slot);
                    }
                    else
                    {
                        // a .GHD without its .GHA is incomplete
                        fc.close();
                        // The .GHD is reopened read-write to delete it; a failure is printed and
                        // the scan moves on to the next entry.
                        fc = (FileConnection) Connector.open(dir.getURL() + slot + ".GHD", Connector.READ_WRITE);
                        fc.delete();
                    }
                    fc.close();
                    fc = null;
                }
                catch (Exception ex)
                {
                    System.out.println("Exception thrown");
                    ex.printStackTrace();
                    System.out.println(ex.toString());
                }
                finally
                {
                    if (fc != null)
                    {
                        try
                        {
                            fc.close();
                        }
                        catch (IOException ex1)
                        {
                        }
                        // Cleared so the outer finally does not close the same connection a second
                        // time.
                        fc = null;
                    }
                }
            }
        }
        catch (Exception ex)
        {
            System.out.println("Exception thrown");
            ex.printStackTrace();
            System.out.println(ex.toString());
        }
        finally
        {
            if (fc != null)
            {
                try
                {
                    fc.close();
                }
                catch (IOException ex1)
                {
                }
            }
        }
    }

    /**
     * Keeps the current root if its cache folder is still readable and writable; otherwise picks
     * the writable root with the most free space that meets the download format's minimum and creates
     * the folder there.
     */
    public final void selectCacheRoot()
    {
        try
        {
            // An empty root means none has been chosen yet; a stored root is tested first so a
            // working choice is kept.
            if (!Options.cacheRoot.equals(""))
            {
                FileConnection fc = null;
                try
                {
                    fc = (FileConnection) Connector.open(Options.cacheRoot + "GH_DATA/", Connector.READ_WRITE);
                    if (fc != null && fc.exists() && fc.canRead() && fc.canWrite())
                    {
                        Options.statusText = "Cache: " + Options.cacheRoot;
                        // The finally block below still closes fc on this return.
                        return;
                    }
                }
                catch (Exception e)
                {
                }
                finally
                {
                    if (fc != null)
                    {
                        try
                        {
                            fc.close();
                        }
                        catch (IOException ex2)
                        {
                        }
                    }
                }
            }

            Vector paths = new Vector();
            Vector freeSpaces = new Vector();

            Enumeration roots = FileSystemRegistry.listRoots();
            while (roots.hasMoreElements())
            {
                FileConnection fc = null;
                try
                {
                    String root = "file:///" + roots.nextElement();
                    // The root itself is opened, not GH_DATA, because the folder may not exist yet
                    // on that root.
                    fc = (FileConnection) Connector.open(root, Connector.READ_WRITE);
                    if (fc != null && fc.canRead() && fc.canWrite())
                    {
                        long free = fc.availableSize();
                        // Required free bytes depend on the download format: 266240 for 0, 235520 for 2,
                        // 76800 for 4 and 6; any other format qualifies no root.
                        if ((GameEngine.downloadFormat == 0 && free >= 266240L) ||
                            (GameEngine.downloadFormat == 2 && free >= 235520L) ||
                            (GameEngine.downloadFormat == 4 && free >= 76800L) ||
                            (GameEngine.downloadFormat == 6 && free >= 76800L))
                        {
                            paths.addElement(root);
                            freeSpaces.addElement(new Long(free));
                        }
                    }
                }
                catch (Exception ex1)
                {
                }
                finally
                {
                    if (fc != null)
                    {
                        try
                        {
                            fc.close();
                        }
                        catch (IOException ex2)
                        {
                        }
                    }
                }
            }

            if (paths.size() == 0)
            {
                Options.statusText = "No filesystem";
                Options.cacheEnabled = false;
                return;
            }

            // The strict > keeps the earlier root on ties: with free sizes 300000, 500000 and
            // 500000, best ends as index 1.
            int best = 0;
            for (int i = 0; i < paths.size(); i++)
            {
                if (((Long) freeSpaces.elementAt(i)).longValue() > ((Long) freeSpaces.elementAt(best)).longValue())
                    best = i;
            }

            Options.cacheRoot = (String) paths.elementAt(best);
            Options.statusText = "Cache: " + Options.cacheRoot;

            FileConnection fc = null;
            try
            {
                fc = (FileConnection) Connector.open(Options.cacheRoot + "GH_DATA/", Connector.READ_WRITE);
                if (fc != null)
                {
                    // The second check catches a mkdir that did not leave a readable and writable
                    // folder.
                    if (!fc.exists())
                        fc.mkdir();
                    if (!fc.exists() || !fc.canRead() || !fc.canWrite())
                    {
                        Options.statusText = "Cache disabled via dir fail";
                        Options.cacheEnabled = false;
                        Options.cacheRoot = "";
                        return;
                    }
                }
            }
            catch (Exception e2)
            {
                Options.statusText = "Cache disabled via dir fail";
                Options.cacheEnabled = false;
                Options.cacheRoot = "";
                return;
            }
            finally
            {
                if (fc != null)
                {
                    try
                    {
                        fc.close();
                    }
                    catch (IOException ex3)
                    {
                    }
                }
            }
            // Only the path that chose a new root and confirmed its folder reaches this call;
            // every failure returns before it.
            GameEngine.saveOptions();
        }
        catch (Exception ex)
        {
            // Any exception that escapes the inner handlers, for example from
            // FileSystemRegistry.listRoots, disables the cache and clears the root.
            Options.statusText = "Cache disabled: sign build";
            Options.cacheEnabled = false;
            Options.cacheRoot = "";
        }
    }
}
