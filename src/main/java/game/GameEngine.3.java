package game;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import unnamed.Launcher;

// Screen painting, trial state handling and the media player cache of the game engine.
public final class GameEngine
{
    private int[] values;
    private int valueCount;
    public static boolean connected = false;
    public static GameCanvas canvas;
    public static AppHost input;
    private static int frameCounter2 = 0;
    private static boolean statusFlag = false;
    public static Thread[] threads = new Thread[13];
    public static int frameCount;
    private static boolean firstRun = true;
    private static boolean isFirstRun = true;
    private static boolean interrupted = false;
    public static Display display;
    public static int screenHeight;
    public static int screenWidth;
    private static int baseY3;
    private static int centerX4;
    private static boolean buffered;
    private static Image noteImage = null;
    private static Graphics canvas2 = null;
    private static int bufferMode = 0;
    private static int[] sourcePixels;
    private static int[] scaledPixels;
    private static Image bufferImage = null;
    private static Graphics bufferGraphics = null;
    private static String orientation;
    private static String[] stringTable = new String[11];
    private static long startTime;
    private static long frameDelta;
    public static int level = 0;
    public static Thread gameThread;
    private static Thread loaderThread;
    private static String languageCode;
    private static String statusText;
    private static boolean debugMode = false;
    private static boolean forceReload = false;
    private static boolean locked2 = false;
    private static boolean firstFrame = true;
    private static String pendingText;
    private static boolean extraFlag = false;
    private static boolean prefetchMidi = false;
    private static boolean prefetchHq = false;
    private static boolean realizeMidi = false;
    private static boolean realizeHq = false;
    private static boolean cpetMidi = false;
    private static boolean cpetHq = false;
    private static int GAME_COUNT = 0;
    private static String[] menuItems = null;
    private static String menuText;
    private static String menuSuffix;
    private static String infoMessage;
    private static String trialStatusFormat;
    private static String playLimitMessage;
    private static String timeLimitMessage;
    private static int playLimit;
    private static int playCount;
    private static int timeLimit;
    private static int elapsedTime;
    private static String expiryMessage;
    private static int trialTicks;
    private static boolean playCounted;
    private static boolean continueAllowed;
    private static boolean trialShown;
    private static Player backgroundMusic;
    private static Hashtable players;
    private static boolean soundEnabled;
    private static boolean modeTwoOn;
    private static int[] flagTable;
    private static Element[] elements;
    private static int[][] grid;
    private static boolean flipped;
    private static GameEngine instance;
    private static int leftIndex;
    private static int rightIndex;
    private static int leftMargin;
    private static int rightMargin;
    private static int iconHeight;
    private static int leftInset;
    private static int rightInset;
    private static int bottomMargin;
    private static boolean needsRefresh;
    private static boolean paused;
    public static final String[] menuMessages;
    private static int screenState;
    public static Frame fontRenderer;
    private static int pendingState;
    private static int returnState;
    private static String pendingMenu;
    private static int stateStep;
    private static boolean isAutoRepeat;

    public static void paint(Graphics g) {
        try {
            synchronized (input) {
                if (GameEngine.buffered && g != GameEngine.canvas2) {
                    if (GameEngine.noteImage != null) {
                        if (GameEngine.bufferMode == 1) {
                            // Doubles each pixel into a 2x2 block.
                            GameEngine.noteImage.getRGB(GameEngine.sourcePixels, 0, GameEngine.screenWidth, 0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
                            int i = 0;
                            int j = 0;
                            int k = 2 * GameEngine.screenWidth;
                            for (int i2 = 0; i2 < GameEngine.screenHeight; ++i2) {
                                // The inner loop is unrolled four pixels at a time, so only
                                // screenWidth / 4 groups are copied; a width not divisible by 4
                                // leaves the last one to three source pixels of each row unread
                                // and their output columns unwritten.
                                for (int j2 = 0; j2 < GameEngine.screenWidth / 4; ++j2) {
                                    int k2 = GameEngine.sourcePixels[i++];
                                    GameEngine.scaledPixels[j++] = k2;
                                    GameEngine.scaledPixels[j++] = k2;
                                    GameEngine.scaledPixels[k++] = k2;
                                    GameEngine.scaledPixels[k++] = k2;
                                    k2 = GameEngine.sourcePixels[i++];
                                    GameEngine.scaledPixels[j++] = k2;
                                    GameEngine.scaledPixels[j++] = k2;
                                    GameEngine.scaledPixels[k++] = k2;
                                    GameEngine.scaledPixels[k++] = k2;
                                    k2 = GameEngine.sourcePixels[i++];
                                    GameEngine.scaledPixels[j++] = k2;
                                    GameEngine.scaledPixels[j++] = k2;
                                    GameEngine.scaledPixels[k++] = k2;
                                    GameEngine.scaledPixels[k++] = k2;
                                    k2 = GameEngine.sourcePixels[i++];
                                    GameEngine.scaledPixels[j++] = k2;
                                    GameEngine.scaledPixels[j++] = k2;
                                    GameEngine.scaledPixels[k++] = k2;
                                    GameEngine.scaledPixels[k++] = k2;
                                }
                                // After a row, j has reached the start of the odd row and k the
                                // start of the next even row; adding one scaled row to each skips
                                // the row the other index already filled. For a width of 120, each
                                // index advances 240 per row and then 240 more.
                                j += 2 * GameEngine.screenWidth;
                                k += 2 * GameEngine.screenWidth;
                            }
                            // The scan length 2*screenWidth must match the stride used to fill
                            // scaledPixels, which therefore needs at least
                            // 4*screenWidth*screenHeight entries.
                            g.drawRGB(GameEngine.scaledPixels, 0, 2 * GameEngine.screenWidth, 0, 0, 2 * GameEngine.screenWidth, 2 * GameEngine.screenHeight, false);
                        }
                        else if (GameEngine.bufferMode == 2) {
                            // Stretches columns into the buffer image, then rows onto the screen.
                            GameEngine.bufferGraphics.setClip(0, 0, 1, GameEngine.screenHeight);
                            GameEngine.bufferGraphics.drawImage(GameEngine.noteImage, 0, 0, 20);
                            int l = 0;
                            int i3 = 1;
                            // Source column l is drawn at x = l so that its pixels land in the
                            // two-pixel clip at x = 2l+1; for l = 3 the clip covers x = 7 and 8.
                            while (l < GameEngine.screenWidth) {
                                GameEngine.bufferGraphics.setClip(i3, 0, 2, GameEngine.screenHeight);
                                GameEngine.bufferGraphics.drawImage(GameEngine.noteImage, l, 0, 20);
                                ++l;
                                i3 += 2;
                            }
                            // The clip starts at (screenWidth - 1) * 2, since shift binds looser
                            // than subtraction; the last two buffer columns are painted again from
                            // the last source column.
                            GameEngine.bufferGraphics.setClip(GameEngine.screenWidth - 1 << 1, 0, 2, GameEngine.screenHeight);
                            GameEngine.bufferGraphics.drawImage(GameEngine.noteImage, GameEngine.screenWidth, 0, 20);
                            GameEngine.bufferGraphics.drawImage(GameEngine.noteImage, GameEngine.screenWidth - 1, 0, 20);
                            // Rows are stretched the same way as columns: row 0 alone, then row l
                            // into the two-pixel clip at y = 2l+1.
                            g.setClip(0, 0, GameEngine.screenWidth << 1, 1);
                            g.drawImage(GameEngine.bufferImage, 0, 0, 20);
                            int l2 = 0;
                            int i4 = 1;
                            while (l2 < GameEngine.screenHeight) {
                                g.setClip(0, i4, GameEngine.screenWidth << 1, 2);
                                g.drawImage(GameEngine.bufferImage, 0, l2, 20);
                                ++l2;
                                i4 += 2;
                            }
                            // The clip starts at (screenHeight - 1) * 2, so the bottom two output
                            // rows are painted again.
                            g.setClip(0, GameEngine.screenHeight - 1 << 1, GameEngine.screenWidth << 1, 2);
                            g.drawImage(GameEngine.bufferImage, 0, GameEngine.screenHeight, 20);
                            g.drawImage(GameEngine.bufferImage, 0, GameEngine.screenHeight - 1, 20);
                        }
                        else {
                            // With bufferMode other than 1 or 2, the note image is drawn unscaled
                            // at the origin.
                            g.drawImage(GameEngine.noteImage, 0, 0, 0);
                        }
                    }
                }
                else {
                    // Outside the buffered path, painting goes on only while firstRun is set;
                    // firstRun is cleared after every paint, so this path draws at most once until
                    // something sets it again.
                    if (!GameEngine.firstRun) {
                        return;
                    }
                    if (needsOrientationSwitch()) {
                        final Graphics g2 = g;
                        if (GameEngine.menuItems == null) {
                            final String[] strArr = split(readString(570360227), 32);
                            int word = 0;
                            int lineWidth = 0;
                            final StringBuffer line = new StringBuffer();
                            final Vector v = new Vector();
                            while (word < strArr.length) {
                                // Words are added until the running width reaches three quarters
                                // of the screen, so a line can run past that limit by its last
                                // word; a single word wider than the limit still gets a line of
                                // its own.
                                while (lineWidth < GameEngine.screenWidth * 3 / 4 && word < strArr.length) {
                                    lineWidth += GameEngine.fontRenderer.stringWidth(strArr[word]);
                                    lineWidth += GameEngine.fontRenderer.charWidth(' ');
                                    line.append(strArr[word]);
                                    line.append(' ');
                                    ++word;
                                }
                                v.addElement(line.toString());
                                lineWidth = 0;
                                line.delete(0, line.length());
                            }
                            GameEngine.menuItems = toStringArray(v);
                        }
                        resetClip(g2);
                        fillScreen(g2, 1516846);
                        final int n = GameEngine.menuItems.length;
                        int i4 = 0;
                        // j4 starts at half the line count and falls by one per line, so the block
                        // of lines is centred vertically on baseY3.
                        int j4 = n / 2;
                        while (i4 < n) {
                            GameEngine.fontRenderer.drawString(g2, GameEngine.menuItems[i4], GameEngine.centerX4, GameEngine.baseY3 - GameEngine.fontRenderer.getHeight() * j4, 3);
                            ++i4;
                            --j4;
                        }
                        return;
                    }
                    // A declared orientation that the canvas does not match blocks the game screen
                    // with a prompt; a square canvas counts as wrong for both orientations.
                    if (GameEngine.orientation != null && ((GameEngine.orientation.equals("landscape") && GameEngine.canvas.getHeight() >= GameEngine.canvas.getWidth()) || (GameEngine.orientation.equals("portrait") && GameEngine.canvas.getHeight() <= GameEngine.canvas.getWidth()))) {
                        g.setClip(0, 0, GameEngine.canvas.getWidth(), GameEngine.canvas.getHeight());
                        g.setColor(0);
                        g.fillRect(0, 0, GameEngine.canvas.getWidth(), GameEngine.canvas.getHeight());
                        g.setColor(16777215);
                        g.drawString("Please switch your", GameEngine.canvas.getWidth() / 2, GameEngine.canvas.getHeight() / 2 - 2, 33);
                        g.drawString("screen to continue.", GameEngine.canvas.getWidth() / 2, GameEngine.canvas.getHeight() / 2 + 2, 17);
                        return;
                    }
                    if (GameEngine.firstFrame) {
                        resetClip(g);
                        fillScreen(g, 0);
                        GameEngine.firstFrame = false;
                    }
                    paintScreen(g);
                    final Graphics g3 = g;
                    // The soft-key icons are cut from one strip split into three equal cells, and
                    // an index of -1 hides that side; flipped swaps which index is drawn on the
                    // left and which on the right.
                    if (GameEngine.iconHeight > 0) {
                        resetClip(g3);
                        final GameEngine instance = GameEngine.instance;
                        final int n2 = instance.getWidth2() / 3;
                        int n3;
                        if ((n3 = (GameEngine.flipped ? GameEngine.rightIndex : GameEngine.leftIndex)) != -1) {
                            instance.drawSpriteClip(g3, n2 * n3, n2, GameEngine.iconHeight, GameEngine.leftMargin + GameEngine.leftInset, GameEngine.screenHeight - GameEngine.iconHeight - GameEngine.bottomMargin);
                        }
                        int n4;
                        if ((n4 = (GameEngine.flipped ? GameEngine.leftIndex : GameEngine.rightIndex)) != -1) {
                            instance.drawSpriteClip(g3, n2 * n4, n2, GameEngine.iconHeight, GameEngine.screenWidth - n2 - GameEngine.rightMargin - GameEngine.rightInset, GameEngine.screenHeight - GameEngine.iconHeight - GameEngine.bottomMargin);
                        }
                    }
                    if (GameEngine.interrupted) {
                        resetClip(g);
                        fillScreen(g, 0);
                    }
                }
                GameEngine.firstRun = false;
            }
        }
        catch (Exception ex) {}
    }

    protected static void suspend(final boolean b) {
        // Before the first start2 only interrupted is set; the thread, sound and key state are
        // touched only once the game has started.
        if (!GameEngine.isFirstRun) {
            if (b) {
                // Dropping the reference and setting isFirstRun lets the next start2 create a new
                // game thread.
                GameEngine.gameThread = null;
                GameEngine.isFirstRun = true;
                GameEngine.paused = true;
                stopAll();
                GameEngine.isAutoRepeat = true;
            }
            GameEngine.needsRefresh = true;
            clearPressedFlags(-1);
            GameEngine.firstFrame = true;
        }
        GameEngine.interrupted = true;
    }

    protected static void start2() {
        // Only the first call after construction or a suspend(true) starts a thread, so repeated
        // calls never start a second game thread.
        if (GameEngine.isFirstRun) {
            GameEngine.isFirstRun = false;
            GameEngine.paused = false;

            GameEngine.startTime = System.currentTimeMillis();
            GameEngine.frameDelta = 1000L;
            (GameEngine.gameThread = new Thread(GameEngine.canvas)).start();
            // The priority is set after start, so the thread may briefly run at its inherited
            // priority.
            GameEngine.gameThread.setPriority(1);
        }
    }

    public static String getProperty(final String str, final String str2) {
        final String appProperty;
        // A missing property yields the default as given; a present one is returned with
        // surrounding whitespace removed.
        if ((appProperty = Launcher.getAppProperty(str)) == null) {
            return str2;
        }
        return appProperty.trim();
    }

    private static void startWorker(final int frameCount) {
        GameEngine.frameCount = frameCount;
        (GameEngine.threads[frameCount] = new Thread(GameEngine.input)).start();
    }

    private static boolean isPortrait() {
        if (GameEngine.canvas != null) {
            if (GameEngine.canvas.getWidth() < GameEngine.canvas.getHeight()) {
                return true;
            }
            return false;
        }
        // With no canvas yet, the screen is treated as portrait.
        return true;
    }

    private static boolean needsOrientationSwitch() {
        // GAME_COUNT 1 asks for landscape and any other non-zero value for portrait; the notice is
        // shown when the current shape differs. A square screen counts as portrait.
        return (GameEngine.screenState > 4 && GameEngine.GAME_COUNT != 0) && (1 == GameEngine.GAME_COUNT ^ GameEngine.screenWidth <= GameEngine.screenHeight);
    }

    // Sets up the given trial state and returns the state to switch to, or 0.
    private static int handleState(final int state) {
        int next = 0;
        switch (state) {
            case 31: {
                GameEngine.trialShown = true;
                GameEngine.elapsedTime = 0;
                GameEngine.trialTicks = 0;
                showMessage(format(replace(GameEngine.trialStatusFormat, "|", "\n"), new String[] {
                        new StringBuffer().append(GameEngine.playCount).append("/").append(GameEngine.playLimit).toString(),
                        String.valueOf(GameEngine.timeLimit / 1000) }), null, GameEngine.fontRenderer, 17);
                setSoftKeys(3);
                // Returning the state number itself makes the caller switch to the screen just set
                // up.
                next = 31;
                break;
            }
            case 32: {
                if ("2".equals(GameEngine.languageCode)) {
                    GameEngine.pendingState = 37;
                    GameEngine.menuMessages[0] = new StringBuffer().append(readString(570360267)).append("|").append(GameEngine.menuSuffix).toString();
                    if (!GameEngine.continueAllowed) {
                        GameEngine.returnState = 18;
                        GameEngine.pendingMenu = GameEngine.menuText;
                        // With continuation refused, the menu text is queued and the game goes to
                        // state 30 with 18 as the state to return to.
                        next = 30;
                        break;
                    }
                    GameEngine.returnState = 39;
                    GameEngine.stateStep = 0;
                    next = 39;
                }
                break;
            }
            case 33: {
                stopAll();
                showMessage(GameEngine.expiryMessage, readString(570360350), GameEngine.fontRenderer, 17);
                setSoftKeys(1);
                next = 33;
                break;
            }
            case 34: {
                showMessage(GameEngine.infoMessage, null, GameEngine.fontRenderer, 17);
                break;
            }
            case 55: {
                // A play is counted at most once per trial screen, and only while plays remain.
                if (GameEngine.trialShown && !GameEngine.playCounted && GameEngine.playCount > 0) {
                    GameEngine.playCounted = true;
                }
                if (GameEngine.screenState == 18) {
                    boolean expired;
                    // Plays run out only with a positive limit, no remaining plays and no play
                    // already counted for this screen; a limit of 0 means unlimited plays.
                    if (GameEngine.playLimit > 0 && GameEngine.playCount <= 0 && !GameEngine.playCounted) {
                        GameEngine.expiryMessage = GameEngine.playLimitMessage;
                        expired = true;
                    }
                    else {
                        expired = false;
                    }
                    if (expired) {
                        GameEngine.expiryMessage = GameEngine.playLimitMessage;
                        next = handleState(33);
                        break;
                    }
                    next = handleState(31);
                }
                break;
            }
            default: {
                break;
            }
        }
        return next;
    }

    // Advances the trial timer by n and returns the state to switch to, or 0.
    private static int nextState(final int n) {
        int next = 0;
        final boolean pressed = isHeldFlag(16) || isHeldFlag(4194304);
        // Above state 100 with a positive limit the timer runs and key presses are ignored here; a
        // limit of 0 turns the time check off.
        if (GameEngine.screenState > 100 && GameEngine.timeLimit > 0) {
            GameEngine.elapsedTime += n;
            boolean expired;
            // Time expiry applies only at level 0.
            if (GameEngine.level == 0 && GameEngine.elapsedTime > GameEngine.timeLimit) {
                GameEngine.expiryMessage = GameEngine.timeLimitMessage;
                expired = true;
            }
            else {
                expired = false;
            }
            if (expired) {
                GameEngine.expiryMessage = GameEngine.timeLimitMessage;
                GameEngine.continueAllowed = false;
                next = 33;
            }
        }
        else {
            switch (GameEngine.screenState) {
                case 31: {
                    if (pressed) {
                        next = 55;
                    }
                    break;
                }
                case 33: {
                    if (pressed) {
                        next = 32;
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }
        return next;
    }

    public static void loadSound(final int n) {
        loadPlayer(n, null, 0);
    }

    private static void loadPlayer(final int n, final byte[] array, final int n2) {
        if (n == 0) {
            return;
        }
        if (GameEngine.players == null) {
            GameEngine.players = new Hashtable();
        }
        boolean b = false;
        boolean b2 = false;
        boolean b3 = false;
        int n3 = n2;
        if (array == null) {
            // Without a byte array, the media type comes from bits 24 to 28 of the id; with one,
            // n2 supplies it.
            n3 = n & 0x1F000000;
        }
        if (n3 == 184549376) {
            if (GameEngine.prefetchMidi) {
                b = true;
            }
            if (GameEngine.realizeMidi) {
                b2 = true;
            }
            if (GameEngine.cpetMidi) {
                b3 = true;
            }
        }
        else if (n3 == 167772160) {
            if (GameEngine.prefetchHq) {
                b = true;
            }
            if (GameEngine.realizeHq) {
                b2 = true;
            }
            if (GameEngine.cpetHq) {
                b3 = true;
            }
        }
        final Integer key = new Integer(n);
        // A cached player is reused unless the per-type setting forces a fresh one for each load.
        if (GameEngine.players.get(key) == null || b3) {
            if (b3 || GameEngine.forceReload) {
                closePlayer(n);
            }
            Player player = createPlayer(n, array, n2);
            try {
                if (b2) {
                    // Realize takes priority over prefetch when both are set for the type.
                    player.realize();
                }
                else if (b) {
                    player.prefetch();
                }
            }
            catch (Exception ex) {}
            // A player that failed to be created is not cached, but the id is still registered.
            if (player != null) {
                GameEngine.players.put(key, player);
            }
            registerSound(n);
        }
    }

    private static Player createPlayer(final int n, final byte[] buf, final int n2) {
        Player player = null;
        int n3 = n2;
        if (buf == null) {
            n3 = n & 0x1F000000;
        }
        String contentType;
        if (n3 == 184549376) {
            contentType = "audio/midi";
        }
        else if (n3 == 167772160) {
            contentType = "audio/mpeg";
        }
        else if (n3 == 301989888) {
            contentType = "audio/amr";
        }
        else if (n3 == 268435456) {
            contentType = "audio/adpcm";
        }
        else {
            contentType = "audio/x-wav";
        }
        try {
            InputStream in;
            if (buf == null) {
                in = openResourceStream(n);
            }
            else {
                in = new ByteArrayInputStream(buf);
            }
            player = Manager.createPlayer(in, contentType);
        }
        catch (Exception ex) {}
        return player;
    }

    private static void playSound(final int n) {
        if (!GameEngine.soundEnabled || n == 0 || GameEngine.debugMode) {
            return;
        }
        if (!GameEngine.soundEnabled || n == 0 || GameEngine.debugMode) {
            return;
        }
        boolean b = false;
        boolean b2 = false;
        Player backgroundMusic = null;
        final int n2 = n & 0x1F000000;
        if (n2 == 184549376) {
            if (GameEngine.prefetchMidi) {
                b = true;
            }
            if (GameEngine.cpetMidi) {
                b2 = true;
            }
        }
        else if (n2 == 167772160) {
            if (GameEngine.prefetchHq) {
                b = true;
            }
            if (GameEngine.cpetHq) {
                b2 = true;
            }
        }
        stopPlayer(n);
        // Forced reload, a missing cache or the per-type fresh-player setting reload through
        // loadPlayer; if the cache still has no player, one is built uncached below.
        if (GameEngine.forceReload || GameEngine.players == null || b2 || GameEngine.players == null) {
            loadPlayer(n, null, 0);
            final Integer key = new Integer(n);
            backgroundMusic = (Player)GameEngine.players.get(key);
        }
        else {
            final Integer key2 = new Integer(n);
            backgroundMusic = (Player)GameEngine.players.get(key2);
        }
        if (backgroundMusic == null) {
            backgroundMusic = createPlayer(n, null, 0);
        }
        GameEngine.backgroundMusic = backgroundMusic;
        try {
            // Each sound plays once; a failure while starting is ignored.
            backgroundMusic.setLoopCount(1);
            if (b) {
                backgroundMusic.prefetch();
            }
            backgroundMusic.start();
        }
        catch (Exception ex) {}
    }

    private static void setVolume(final int level) {
        try {
            // The cache must exist before this is called; a null table ends in the ignored
            // exception, and every cached player gets the same level.
            final Enumeration keys = GameEngine.players.keys();
            while (keys.hasMoreElements()) {
                final Player player;
                if ((player = (Player)GameEngine.players.get((Integer)keys.nextElement())) != null) {
                    final VolumeControl volumeControl;
                    if ((volumeControl = (VolumeControl)player.getControl("VolumeControl")) != null) {
                        volumeControl.setLevel(level);
                    }
                }
            }
        }
        catch (Exception ex) {}
    }

    private static long getMediaTime(final int n) {
        final Integer key = new Integer(n);
        final Player player;
        if ((player = (Player)GameEngine.players.get(key)) != null) {
            try {
                return player.getMediaTime();
            }
            catch (Exception ex) {
                return 0L;
            }
        }
        return 0L;
    }

    public static void stopAll() {
        if (GameEngine.players == null) {
            return;
        }
        final Enumeration keys = GameEngine.players.keys();
        while (keys.hasMoreElements()) {
            stopPlayer((Integer)keys.nextElement());
        }
    }

    private static void stopPlayer(final int n) {
        final Integer key = new Integer(n);
        final Player player = (Player)GameEngine.players.get(key);
        boolean b2 = false;
        final int n2 = n & 0x1F000000;
        if (n2 == 184549376) {
            if (GameEngine.cpetMidi) {
                b2 = true;
            }
        }
        else if (n2 == 167772160 && GameEngine.cpetHq) {
            b2 = true;
        }
        // Only started (400) or prefetched (300) players are stopped; they are prefetched again
        // right away so the next start is quick.
        if (player != null && (player.getState() == 400 || player.getState() == 300)) {
            try {
                player.stop();
                player.deallocate();
                player.prefetch();
            }
            catch (Exception ex) {}
            if (GameEngine.backgroundMusic == player) {
                GameEngine.backgroundMusic = null;
            }
            // With forced reload or the per-type fresh setting, the player is closed and dropped
            // from the cache after stopping.
            if (b2 || GameEngine.forceReload) {
                closePlayer(n);
            }
        }
    }

    private static synchronized void vibrate() {
        // Vibration needs locked2 clear and modeTwoOn set; it then lasts 800 milliseconds.
        if (GameEngine.locked2) {
            return;
        }
        if (!GameEngine.modeTwoOn) {
            return;
        }
        GameEngine.display.vibrate(800);
    }

    private static void closePlayer(final int n) {
        if (n == 0 || GameEngine.players == null) {
            return;
        }
        Player player = null;
        final Integer key = new Integer(n);
        // Removing before closing keeps the cache from holding a closed player.
        if ((player = (Player)GameEngine.players.remove(key)) != null) {
            player.close();
        }
    }
}
