/*
 * Plays one sound resource at a time through the MIDP media API. The active Player is held in
 * currentPlayer so that play, stop and adjustVolume act on it. Volume is kept within 0–100 and is
 * applied both to new players and to the current one. Media exceptions are caught and ignored.
 */
package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {
    public static boolean enabled = false;
    private static int volume = 50;
    private static Player currentPlayer = null;

    /**
     * The resource id's bits under 0x1F000000 pick the MIME type, with WAV as the fallback. If
     * Manager.createPlayer throws, player stays null and null is returned.
     */
    private static Player createPlayer(int resourceId) {
        String mimeType;
        int type = resourceId & 0x1F000000;
        if (type == 184549376) {
            mimeType = "audio/midi";
        } else if (type == 167772160) {
            mimeType = "audio/mpeg";
        } else {
            mimeType = "audio/x-wav";
        }
        Player player = null;
        try {
            player = Manager.createPlayer(ResourceCache.openStream(resourceId), mimeType);
            player.realize();
            VolumeControl volumeControl = (VolumeControl)player.getControl("VolumeControl");
            if (volumeControl != null) {
                volumeControl.setLevel(volume);
            }
        } catch (Exception e) {
        }
        return player;
    }

    /**
     * The old player is stopped first so only one is held. A loop count of -1 repeats until
     * stopped.
     */
    public static void play(int resourceId, boolean loop) {
        if (!enabled || resourceId == 0) {
            return;
        }
        stop();
        Player player = createPlayer(resourceId);
        currentPlayer = player;
        try {
            if (loop) {
                player.setLoopCount(-1);
            }
            player.start();
        } catch (Exception e) {
        }
    }

    public static void adjustVolume(boolean increase) {
        // Moves in steps of 10 clamped to 0..100, so 95 raised gives 100. The level is kept even
        // with no player, so the next player created uses it.
        volume = increase ? (volume + 10 > 100 ? 100 : volume + 10) : (volume - 10 < 0 ? 0 : volume - 10);
        try {
            Player player = currentPlayer;
            if (player == null) return;
            VolumeControl volumeControl = (VolumeControl)player.getControl("VolumeControl");
            if (volumeControl != null) {
                volumeControl.setLevel(volume);
            }
        } catch (Exception e) {
        }
    }

    public static void stop() {
        Player player = currentPlayer;
        if (player == null) {
            return;
        }
        try {
            player.stop();
            player.deallocate();
        } catch (Exception e) {
        }
        player.close();
        currentPlayer = null;
    }
}
