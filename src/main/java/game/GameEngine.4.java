package game;

import java.util.Hashtable;
import javax.microedition.media.Controllable;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * GameEngine — the core gameplay state: setup of a song and its per-frame update.
 */
public final class GameEngine {

    private int[] workBuffer;

    public static byte difficulty = 0;

    public static boolean connected = false;

    public static boolean cheatsEnabled = false;

    private static int tickCount      = 0;
    private static int frameCounter2  = 0;

    private static boolean paused     = false;
    private static boolean isFirstRun = true;
    private static boolean finished2  = false;

    public static int   screenHeight;
    private static int  layoutOffset;
    private static int  centerX4;

    private static boolean buffered;
    private static int      baseY3 = 0;
    private static int[]    rowData;
    private static int      stepCount = 0;

    private static String statusText;
    public static boolean cheatsEnabled2;
    private static int    activeMode;
    private static String levelName2;

    private static boolean autoPlay3     = false;

    private static boolean prefetchMidi  = false;
    private static boolean prefetchHq    = false;
    private static boolean cpetMidi      = false;

    private static boolean inTransition  = false;
    private static boolean finishedFlag  = false;

    private static Hashtable players;
    private static boolean autoPlay;
    private static byte pendingState;
    private static int hudWidth;
    private static int hudHeight;
    private static int lastTier;
    private static boolean holdActive;
    private static boolean locked;
    private static boolean hasBonus;
    private static boolean aborted;
    private static boolean canUseBonus;
    private static int rankThresholdOne;
    private static int rankThresholdTwo;
    private static int rankThresholdThree;
    private static int rankThresholdFour;
    private static byte displayMode;
    private static int totalTicks;
    private static int[] flagBuffer;
    private static int[] columnSpeeds;
    private static int score;
    private static int bonusPoints;
    private static int multiplier;
    private static int frameCounter;
    private static int clearedRows;
    private static int linesLeft;
    private static int comboCount;
    private static int peakCombo;
    private static int columnWidth;
    private static int missedNotes;
    private static int cleanHits;
    private static int hitsMissed;
    private static int holdCount;
    private static int accuracyPercent;
    private static int baseScore;
    private static byte difficulty3;
    private static Element[] holdSpans;
    private static int comboStreak;
    private static int bestStreak;
    private static int energyPercent;
    private static boolean compactMode;
    private static int boostCount;
    private static int boostEnergy;
    private static int consecutive;
    private static int[][] cellFlags;
    private static int rowCount;
    private static int activeChannel;
    private static int displayStart;
    private static int lastScrollRow;
    private static int pauseTimer;
    private static int rowIndex;
    private static int midiOffset;
    private static int hqOffset;
    private static boolean ppmFlag;
    private static boolean pphFlag;
    private static int bonusTimer;
    private static boolean adjustTempo;
    private static Sprite2 bottomBar;
    private static Sprite2[] heroes;
    private static Sprite2[] hitLayers;
    private static Sprite2[] dropChannels;
    private static Sprite2[][] gridChannelsA;
    private static Sprite2[][] gridChannelsB;
    private static Sprite2 backgroundImage;
    private static Sprite2 comboDisplay;
    private static Sprite2 bassChannel;
    private static Sprite2 drumChannel;
    private static Sprite2 cursor2;
    private static Sprite2 accentChannel;
    private static Sprite2 overlayTop;
    private static Sprite2 overlayBottom;
    private static Sprite2 alarmChannel;
    private static Effect[] effects;
    private static int[] laneX;
    private static int[] curveX;
    private static int baseX;
    private static int baseY;
    private static int[] channelVolumes;
    private static int[] channelPans;
    private static int clockSlot;
    private static byte[] buffer;
    private static byte[] channelFlags;
    private static int fadeInTicks;
    private static int fadeOutTicks;
    private static boolean hasFourLanes;
    private static byte pauseTimer2;
    private static int counter;
    private static int hitCount;
    private static boolean stateSync;
    private static boolean leftPressed;
    private static boolean rightPressed;
    private static boolean downPressed;
    private static boolean rotatePressed;
    private static Sprite2 gameOverChannel;
    private static int pendingCommand;
    private static int alarmTimer;
    private static short pageCode;
    public static byte[][] chartData;
    private static byte activeTrack;
    private static int cursorA;
    private static int columnOffsetA;
    private static int columnOffsetB;
    private static int animMode;
    private static Song currentSong;
    private static int currentIndex;
    private static int resetCounterA;
    private static int resetCounterB;
    private static int resetCounterC;
    private static int resetCounterD;
    private static int targetVolume;
    private static boolean canLoad;

    // =========================================================================
    // Init — called on game start
    // =========================================================================

    /**
     * Initialize the engine for a new game load.
     * Allocates note buffers, loads sounds and blocks, creates sprites and parses the chart.
     */
    private static void initialize() {
        channelVolumes = new int[4];
        channelPans    = new int[4];

        laneX = new int[160];
        curveX = new int[160];

        holdSpans = new Element[4];
        for (int i = 0; i < 4; i++) {
            if (holdSpans[i] == null) holdSpans[i] = new Element();
            holdSpans[i].start = -1;
        }

        for (int i = 0; i < 4; i++) {
            // buffer and channelFlags are not allocated here and must already hold at least 4
            // entries.
            buffer[i]      = 0;
            channelFlags[i] = 0;
        }

        // Score accumulators.
        score      = 0;
        baseScore  = 0;
        bonusPoints = 0;
        // With the bonus active the run starts at a multiplier of 4 instead of 1, matching the
        // cheat toggle in update.
        multiplier = hasBonus ? 4 : 1;
        frameCounter = 0;
        pauseTimer  = 0;
        // Starts high so the first scroll check sees a row far past the chart start.
        rowIndex   = 500;
        displayStart  = 0;
        bonusTimer = 0;
        lastScrollRow = displayStart;

        // Track type 0x0B000000 selects the MIDI offset, anything else the HQ offset.
        boolean useHqOffset;
        if (connected) {
            if (canLoad && currentIndex >= 0) {
                // Only the top bits of the color entry (mask 0x1f000000) pick the track type;
                // 184549376 is 0x0B000000. Assigning clockSlot here is temporary, because it is
                // reset to 0 further down before the sound is loaded.
                useHqOffset = ((clockSlot = ColorPalette.colors[currentIndex]) & 0x1f000000) != 184549376;
            } else {
                // Without a loadable index, difficulties 4 and 6 choose the MIDI offset and every
                // other difficulty the HQ offset.
                useHqOffset = difficulty != 4 && difficulty != 6;
            }
        } else {
            useHqOffset = ((clockSlot = ColorPalette.colors[currentIndex]) & 0x1f000000) != 184549376;
        }
        activeChannel = useHqOffset ? hqOffset : midiOffset;

        // Reset all counters.
        columnWidth  = 0;
        missedNotes    = 0;
        holdCount     = 0;
        cleanHits   = 0;
        hitsMissed = 0; accuracyPercent = 0;
        difficulty3 = 0;
        comboCount = 0;
        peakCombo = 0; consecutive = 0;
        comboStreak = 0;
        bestStreak = 0;
        compactMode = false;
        boostCount = 0; energyPercent = 0; linesLeft = 0;
        clearedRows = 0;

        fadeInTicks  = 20;
        fadeOutTicks  = 30;
        // Track types 1 and 2 use a fourth lane, which changes how input flags map to lanes in
        // update.
        hasFourLanes = (2 == activeTrack || 1 == activeTrack);
        // A negative value means the music has not been started yet; update starts it on the first
        // frame and moves through 0 (waiting) to 1 (running).
        pauseTimer2  = -1;
        // Cleared so the closePlayer call below acts on slot 0 and not on the value from the
        // offset selection above.
        clockSlot         = 0;
        totalTicks       = 0;
        hitCount   = 0;
        displayMode      = 0;

        // Load sound.
        if (connected) {
            closePlayer(clockSlot);
            if (canLoad && currentIndex >= 0) {
                loadPlayer(clockSlot = ColorPalette.colors[currentIndex], null, 0);
                // adjustTempo holds whenever the loaded track carries the 0x0B000000 type bits,
                // which is the same test as the offset choice above.
                adjustTempo = (clockSlot & 0x1f000000) == 184549376;
                // A short play-and-stop is done only when the prefetch flag matching the track
                // type (ppmFlag for adjusted tempo, pphFlag otherwise) is set.
                if (ppmFlag && adjustTempo || pphFlag && !adjustTempo) {
                    playSound(clockSlot);
                    stopPlayer(clockSlot);
                }
            } else {
                int cacheMode;
                if (difficulty == 0) {
                    cacheMode = 167772160;
                    adjustTempo = false;
                } else if (difficulty == 2) {
                    cacheMode = 234881024;
                    adjustTempo = false;
                } else {
                    cacheMode = 184549376;
                    adjustTempo = true;
                }
                // Chart-supplied audio is registered under the negated track id, so it does not
                // collide with the palette-based slots.
                loadPlayer(clockSlot = -currentSong.trackId, chartData[1], cacheMode);
                if (ppmFlag && adjustTempo || pphFlag && !adjustTempo) {
                    playSound(clockSlot);
                    stopPlayer(clockSlot);
                }
            }
            // chartData[1] is released only after loadPlayer has received it; loading again later
            // needs the chart data reloaded.
            if (Settings.freeChartAfterLoad && chartData != null) {
                chartData[1] = null;
            }
        } else {
            loadPlayer(clockSlot = ColorPalette.colors[currentIndex], null, 0);
            adjustTempo = (clockSlot & 0x1f000000) == 184549376;
        }
        // These shared sounds are loaded only outside a transition, which avoids reloading them
        // between songs.
        if (!inTransition) {
            loadPlayer(0, null, 0);
            loadPlayer(184549920, null, 0);
            loadPlayer(184549774, null, 0);
            loadPlayer(184549863, null, 0);
            loadPlayer(184549927, null, 0);
        }

        setPageText(readString(570360190), null, null);

        int faceId;
        int frameIdx;
        if (activeTrack == 2) {
            if (cursorA == 0) {
                faceId = 14;
                frameIdx = columnOffsetA;
            } else {
                faceId = 12;
                frameIdx = columnOffsetA;
            }
        } else if (cursorA == 0) {
            faceId = 13;
            frameIdx = columnOffsetB;
        } else {
            faceId = 11;
            frameIdx = columnOffsetB;
        }

        // The previous HUD block is unloaded only when the face or frame has changed; a negative
        // hudWidth means no block was loaded yet.
        if (hudWidth >= 0 && (faceId != hudWidth || frameIdx != hudHeight)) {
            unloadBlock(hudWidth, hudHeight);
        }
        ensureBlock(faceId, frameIdx);
        hudWidth  = faceId;
        hudHeight   = frameIdx;

        // The last decimal digit of the track id picks the animation tier; any digit other than 2
        // or 3 is normalized to tier 1 below.
        animMode = currentSong.trackId % 10;
        // The old tier's block must be freed before the new one is ensured; this compares against
        // the tier stored at the end of the previous initialize.
        if (lastTier != animMode) {
            if      (lastTier == 2) unloadBlock(15, 0);
            else if (lastTier == 3) unloadBlock(16, 0);
            else                    unloadBlock(17, 0);
        }
        if (animMode == 2) {
            ensureBlock(15, 0);
            animMode = 2;
        } else if (animMode == 3) {
            ensureBlock(16, 0);
            animMode = 3;
        } else {
            ensureBlock(17, 0);
            animMode = 1;
        }

        if (cursorA == 0) {
            ensureBlock(9, 0);
        } else {
            ensureBlock(8, 0);
        }
        // Block 7's sub-frame depends on the tier, so it is reloaded only when the tier changed.
        if (lastTier != animMode) {
            unloadBlock(7, 0);
        }
        int subSel;
        if      (animMode == 2) subSel = 0;
        else if (animMode == 3) subSel = 1;
        else                    subSel = 2;
        ensureBlock(7, subSel);
        ensureBlock(10, 0);
        ensureBlock(4, 0);
        ensureBlock(0, 0);
        ensureBlock(0, 1);
        ensureBlock(0, 2);
        ensureBlock(0, 3);
        ensureBlock(1, 0);
        ensureBlock(1, 1);
        ensureBlock(1, 2);
        ensureBlock(6, 0);
        ensureBlock(2, 0);
        baseX = centerX4;
        baseY = screenHeight;

        // ── Initialize sprites ───────────────────────────────────────────
        bottomBar = new Sprite2(faceId, frameIdx);
        bottomBar.setState(0, true);

        backgroundImage = new Sprite2(4, 0);
        backgroundImage.activate();
        backgroundImage.setValue(0);

        comboDisplay = new Sprite2(4, 0);
        comboDisplay.setValue(1);
        comboDisplay.activate();
        comboDisplay.refresh();

        bassChannel = new Sprite2(4, 0);
        bassChannel.setValue(2);
        bassChannel.activate();
        bassChannel.refresh();

        drumChannel = new Sprite2(4, 0);
        drumChannel.setValue(3);
        drumChannel.activate();
        drumChannel.refresh();

        cursor2 = new Sprite2(4, 0);
        cursor2.setValue(4);
        cursor2.activate();
        cursor2.refresh();

        if (animMode == 2) {
            accentChannel = new Sprite2(15, 0);
            accentChannel.setState(0, true);
        } else if (animMode == 3) {
            accentChannel = new Sprite2(16, 0);
            accentChannel.setState(0, true);
        } else {
            accentChannel = new Sprite2(17, 0);
            accentChannel.setState(0, true);
        }
        accentChannel.activate();
        accentChannel.refresh();

        if (cursorA == 0) {
            overlayTop = new Sprite2(9, 0);
            overlayTop.setValue(0);
        } else {
            overlayTop = new Sprite2(8, 0);
            overlayTop.setValue(0);
        }

        overlayBottom = new Sprite2(7, subSel);
        overlayBottom.setState(1, true);

        alarmChannel = new Sprite2(10, 0);
        alarmChannel.setState(0, true);

        gridChannelsA = new Sprite2[4][];
        for (int c = 0; c < 4; c++) {
            gridChannelsA[c] = new Sprite2[4];
            for (int s = 0; s < 4; s++) {
                // flagBuffer and columnSpeeds must hold at least 4 entries before initialize runs,
                // because every lane indexes them.
                gridChannelsA[c][s] = new Sprite2(0, flagBuffer[c]);
                gridChannelsA[c][s].setValue(0);
                gridChannelsA[c][s].setOffset(s);
            }
        }
        gridChannelsB = new Sprite2[4][];
        for (int c = 0; c < 4; c++) {
            gridChannelsB[c] = new Sprite2[4];
            for (int s = 0; s < 4; s++) {
                gridChannelsB[c][s] = new Sprite2(0, flagBuffer[c]);
                gridChannelsB[c][s].setValue(s + 1);
                gridChannelsB[c][s].setOffset(0);
                gridChannelsB[c][s].prepare();
            }
        }

        heroes   = new Sprite2[4];
        hitLayers = new Sprite2[4];
        dropChannels = new Sprite2[4];
        for (int c = 0; c < 4; c++) {
            heroes[c]    = new Sprite2(1, columnSpeeds[c]);
            // This placeholder is replaced on the next lines in both branches.
            hitLayers[c]  = new Sprite2();
            if (3 == c) {
                // Lane 3 uses hit value 8 where the other lanes use 2.
                hitLayers[c] = new Sprite2(1, columnSpeeds[c]);
                hitLayers[c].setValue(8);
            } else {
                hitLayers[c] = new Sprite2(1, columnSpeeds[c]);
                hitLayers[c].setValue(2);
            }
            dropChannels[c] = new Sprite2(6, 0);
            dropChannels[c].setValue(0);
        }
        heroes[0].setValue(0);
        heroes[1].setValue(0);
        heroes[2].setValue(0);
        Effect.reset();
        effects = new Effect[40];
        for (int i = 0; i < 40; i++) effects[i] = new Effect();

        // Recorded only after all blocks are loaded, so the next initialize can tell whether the
        // tier changed.
        lastTier = animMode;

        // ── Parse chart data ─────────────────────────────────────────────
        loadChart();
        // Rank thresholds scale from baseScore, which loadChart fills in. For example, baseScore
        // 1000 gives 2800, 2000, 1000 and 750.
        rankThresholdFour = baseScore * 280 / 100;
        rankThresholdThree = baseScore << 1;
        rankThresholdTwo = baseScore;
        rankThresholdOne = baseScore * 75 / 100;
        // Each chart row spans 40 cells per lane, so cellFlags[c] needs at least rowCount*40
        // entries.
        int totalElements = rowCount * 40;
        for (int c = 0; c < 4; c++) {
            for (int n = 0; n < totalElements; n++) {
                // Clears bit 0x80 left over from an earlier play, marks cells with bit 4 with bit
                // 8, and marks any cell with bits 0x30 with bit 0x40.
                cellFlags[c][n] &= ~0x80;
                if (4 == (cellFlags[c][n] & 4)) {
                    cellFlags[c][n] |= 8;
                }
                if (0 != (cellFlags[c][n] & 0x30)) {
                    cellFlags[c][n] |= 0x40;
                }
            }
        }
        resetCounterA = 0;
        resetCounterB = 0;
        resetCounterC = 0;
        resetCounterD = 0;
    }

    // =========================================================================
    // Update — called every frame
    // =========================================================================

    /**
     * Advance the game by one frame.
     *
     * @param delta Elapsed ticks since last call.
     * @return Command code (0 = continue, 110 = results, 102 = other end state).
     */
    private static int update(int delta) {
        // The return code is reset on every frame, so it stays 0 unless an end state is reached
        // below.
        counter = 0;
        totalTicks += delta;

        if (displayMode == 0) {
            if (isHeldFlag(512) && !compactMode) {
                // Activating a boost needs at least half the energy gauge. The stored energy is
                // scaled to 1280, so 50% gives 640.
                if (energyPercent >= 50) {
                    compactMode   = true;
                    ++boostCount;
                    alarmChannel.clear();
                    boostEnergy    = energyPercent * 1280 / 100;
                    spawnParticles(0);
                    spawnParticles(1);
                    spawnParticles(2);
                    updateRankSprite();
                    setMessage(5, -1);
                    // State 4 makes the bottom bar switch to its boost animation later in this
                    // same frame.
                    pendingState = 4;
                    vibrate();
                } else {
                    setMessage(4, -1);
                }
            }

            // Debug controls (only in cheat mode).
            if (cheatsEnabled2) {
                if (isHeldFlag(134217728))       holdActive = !holdActive;
                if (isHeldFlag(268435456))
                    displayMode = 1;
                if (isHeldFlag(33554432))    locked      = !locked;
                if (isHeldFlag(536870912)  && energyPercent < 100) {
                    energyPercent = 100;
                    setMessage(3, -1);
                    setGaugeLevel(energyPercent);
                }
                if (isHeldFlag(67108864)) {
                    hasBonus = !hasBonus;
                    if (hasBonus) { multiplier = 4; frameCounter = 0; updateCounter(true); }
                }
                if (isHeldFlag(1024))  aborted     = !aborted;
                if (canUseBonus && isHeldFlag(1048576))
                    displayMode = 1;
            }

            // ── Music start ───────────────────────────────────────────────
            if (pauseTimer2 < 0) {
                // When autoPlay is false the music wait is skipped and the state goes straight to
                // running.
                if (autoPlay) {
                    playSound(clockSlot);
                    try {
                        Controllable controllable;
                        VolumeControl control;
                        if ((controllable = (Player) players.get(new Integer(clockSlot))) != null
                                && (control = (VolumeControl) controllable.getControl("VolumeControl")) != null) {
                            control.setLevel(targetVolume);
                        }
                    } catch (Exception ignored) {}
                    pauseTimer2 = 0;
                } else {
                    pauseTimer2 = 1;
                }
            }

            // Once the player has reached the started state (400), leave the waiting state.
            if (pauseTimer2 == 0) {
                if (stateSync) {
                    final Player p = (Player) players.get(new Integer(clockSlot));
                    // Player state 400 is STARTED in the MIDP media API. While stateSync is set,
                    // scrolling runs while the player is still starting.
                    if (p != null && p.getState() == 400) {
                        pauseTimer2 = 1;
                    }
                } else {
                    pauseTimer2 = 1;
                }
            }

            // ── Advance note scrolling ────────────────────────────────────
            int scrollDelta = advance(delta);

            checkMisses();

            // ── Compact mode drain ────────────────────────────────────────
            if (compactMode) {
                // The boost drains by the rows scrolled this frame. energyPercent is then derived
                // again, so 640 remaining shows 50.
                boostEnergy -= scrollDelta;
                energyPercent   = boostEnergy * 100 / 1280;
                // When the boost runs out the bar returns to its idle state through pendingState
                // 1.
                if (boostEnergy <= 0) {
                    compactMode = false;
                    energyPercent = 0;
                    boostEnergy    = 0;
                    updateRankSprite();
                    alarmTimer  = 0;
                    pendingState     = 1;
                    gameOverChannel.setState(7, false);
                }
                setGaugeLevel(energyPercent);
            }

            // ── Input → hero sprites ──────────────────────────────────────
            leftPressed  = isPendingFlag(65536)
                        || isPendingFlag(524288)
                        || (!hasFourLanes && isPendingFlag(8192))
                        || isPendingFlag(64);
            rightPressed = isPendingFlag(32768)
                        || isPendingFlag(262144)
                        || (!hasFourLanes && isPendingFlag(4096))
                        || isPendingFlag(256)
                        || isPendingFlag(16)
                        || (!hasFourLanes && isPendingFlag(128));
            downPressed  = isPendingFlag(16384)
                        || isPendingFlag(131072)
                        || (!hasFourLanes && isPendingFlag(2048))
                        || isPendingFlag(32);
            rotatePressed  = false;

            // While either of the low two bits of lane 3's flags is set, all three hero sprites
            // show their pressed frame.
            int heroState = (0 != (channelFlags[3] & 3)) ? 1 : 0;
            heroes[0].setValue(!leftPressed  && heroState == 0 ? 0 : 1);
            heroes[1].setValue(!rightPressed && heroState == 0 ? 0 : 1);
            heroes[2].setValue(!downPressed  && heroState == 0 ? 0 : 1);

            checkHits((byte) 0, leftPressed);
            checkHits((byte) 1, rightPressed);
            checkHits((byte) 2, downPressed);

            // In four-lane mode the keys that would otherwise double for lanes 0 to 2 drive lane 3
            // instead.
            if (hasFourLanes) {
                boolean b3Pressed = isPendingFlag(8192)
                                 || isPendingFlag(4096)
                                 || isPendingFlag(2048)
                                 || isPendingFlag(1048576)
                                 || rotatePressed
                                 || isPendingFlag(128);
                // rotatePressed always reads false at this point, because it was cleared above.
                rotatePressed = !b3Pressed && (1 == (channelFlags[3] & 1));
                if (1 == buffer[3]) heroes[3].setValue(7);
                heroes[3].tick(delta);
                checkHits((byte) 3, b3Pressed);
            }

            tickAllHoldSprites(delta);

            tickLanes(delta);
            accentChannel.tick(delta);

            // Each requested bar state is applied once and then moved on to its follow-up state,
            // so setState is not repeated on every frame.
            if (pendingState == 2) {
                bottomBar.setState(1, false);  pendingState = 3;
            } else if (pendingState == 4) {
                bottomBar.setState(2, true);   pendingState = 5;
            } else if (pendingState == 1) {
                bottomBar.setState(0, true);   pendingState = 0;
            }
            // When the bar's animation finishes in state 3 it returns to the boost or idle state,
            // depending on compactMode.
            if (bottomBar.tick(delta)) {
                if (pendingState == 3) {
                    if (compactMode) {
                        pendingState = 4;
                    } else {
                        pendingState = 1;
                    }
                }
            }

            Thread.yield();
            backgroundImage.tick(delta);
            comboDisplay.tick(delta);
            if (pendingCommand == 1) {
                backgroundImage.setState(5, true);
                comboDisplay.setState(6, true);
                pendingCommand = 0;
            } else if (pendingCommand == 2) {
                backgroundImage.setState(0, false);
                comboDisplay.setState(1, false);
                pendingCommand = 0;
            }
            overlayBottom.tick(delta);
            alarmChannel.tick(delta);

            tickEffects(delta);

            Thread.yield();
        }

        if (displayMode == 1) {
            // A run with no judged notes gives 0% accuracy instead of dividing by zero.
            accuracyPercent = 0 == cleanHits + hitsMissed ? 0
                    : cleanHits * 100 / (cleanHits + hitsMissed);
            // These tiers use the same cutoffs as the rankThreshold fields set in initialize,
            // tested as strictly greater than.
            if      (score > baseScore * 280 / 100) difficulty3 = 5;
            else if (score > baseScore << 1)     difficulty3 = 4;
            else if (score > baseScore)        difficulty3 = 3;
            else if (score > baseScore * 75 / 100) difficulty3 = 2;
            else                                     difficulty3 = 1;
            // 110 reports that results should be shown, and 102 reports the other end state.
            counter = 110;
        } else if (displayMode == 2) {
            counter = 102;
        }
        return counter;
    }
}
