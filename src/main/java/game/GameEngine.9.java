package game;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

public final class GameEngine {
    private Image[] images;
    private int[] pixelBuffer;
    private int height;
    public static final boolean[] flags = new boolean[3];
    public static byte difficulty = 0;
    public static boolean connected = false;
    public static boolean cheatsEnabled = false;
    private static int tickCount = 0;
    private static int frameCounter2 = 0;
    private static boolean paused = false;
    /** Background worker threads. */
    public static Thread[] threads = new Thread[13];
    private static boolean firstRun = true;
    /** Current screen height. */
    public static int screenHeight;
    /** Current screen width. */
    public static int screenWidth;
    private static int baseY3;
    private static int centerX4;
    private static int[] rgbBuffer;
    private static int[] data;
    private static long startTime;
    private static String statusText;
    private static boolean noVibrationFlag = false;
    private static String hostName;
    private static boolean autoPlay3 = false;
    private static boolean prefetchMidi = false;
    private static boolean cpetMidi = false;
    private static boolean cpetHq = false;
    private static boolean inTransition = false;
    private static String[] menuItems = null;
    private static String legalText;
    private static int demoTimeLimit;
    private static String targetScreen;
    private static int demoSongTimeLimit;
    private static int counter;
    private static boolean finished;
    private static boolean autoPlay;
    private static boolean modeTwoOn;
    private static byte pendingState;
    private static boolean holdActive;
    private static boolean option2On;
    private static boolean locked;
    private static boolean hasBonus;
    private static boolean aborted;
    private static int[] columnSpeeds;
    private static int score;
    private static int highScore;
    private static byte difficulty3;
    private static int[][] cellFlags;
    private static int baseX;
    private static int baseY;
    private static int[] channelPans;
    private static int offsetX;
    private static int offsetY;
    private static byte[] buffer;
    private static int restX;
    private static int iconY;
    private static Sprite2 backgroundSprite;
    private static Sprite2 progressSprite;
    private static Sprite2 cursorSprite2;
    private static Sprite2 buttonSprite;
    private static Sprite2 effectSprite;
    private static Sprite2 leftGaugeSprite;
    private static Sprite2 gameOverChannel;
    private static Sprite2 comboSprite;
    private static Sprite2 bottomSprite;
    private static Sprite2 backgroundSprite2;
    private static int gaugeWidthMax;
    private static int pendingCommand;
    private static int gaugeY;
    private static int barOffset;
    private static int statusX;
    private static int statusY;
    private static int barOriginX;
    private static int barOriginY;
    private static int barX2;
    private static int barY2;
    private static int barBottom;
    private static int progressX;
    private static int progressY;
    private static int progressScale;
    private static int progressScaleY;
    private static int percentPad;
    private static int gaugeX;
    private static int titleX;
    private static int bottomX;
    private static int startX;
    private static int barHeight;
    private static int barWidth;
    private static int barTop;
    private static int barCenterX;
    private static int alarmTimer;
    private static Font2 fontLarge;
    private static Font2 fontSmall;
    private static String[] buttonLabels2;
    private static String primaryMessage;
    private static String secondaryMessage;
    private static int messageTimer;
    private static int nokiaGOffset;
    public static int gameState;
    private static short cursorIndex;
    public static byte[][] chartData;
    private static int chunkIndex;
    private static HttpConnection connection;
    private static int comboTimer;
    private static Layout camera;
    private static int cursorStyle;
    private static int boxStackId;
    private static int layerStepY;
    private static int pressDuration;
    private static String[] menuEntries;
    private static int menuEntryCount;
    private static boolean resetRequested;
    private static int maxWait;
    private static String nameLine;
    private static String scoreLine;
    private static String labelLine;
    private static String timerFormat;
    private static int nextState;
    private static int remainingMillis;
    private static Sprite2 dotSprite;
    private static Sprite2 buttonSprite2;
    private static int dotWidth;
    private static int dotHeight;
    private static byte judgeResult;
    private static byte columnIndex;
    private static byte activeTrack;
    private static Song currentSong;
    private static int currentIndex;
    private static int currentIndex2;
    private static int lastTrackId;
    private static int resetCounterA;
    private static int resetCounterB;
    private static int resetCounterC;
    private static int resetCounterD;
    private static Font2 currentPanel;
    private static boolean canLoad;
    private static boolean hasHqTrack;
    private static final int[] keyCodes;
    private static int comboIndex;
    private static int[][] board;
    private static int coins;
    private static int shards;
    private static int flags2;
    private static int config;
    private static int animOffset2;
    private static String footer;
    private static int[] rowIcons;
    private static int[] rowSpecial;
    private static char[][] menuCharGroups;
    public static final String[] menuMessages;
    public static int mainTimer;
    public static boolean buttonEnabled;
    private static boolean keyEnabled;
    private static int screenState;
    private static int nextEvent;
    public static Font2 fontRenderer;
    private static int dialogNext;
    private static int altMenuState;

    private static void setDisplayGamePad(int style) {
        switch (style) {
            case 1:
                camera.show(boxStackId);
                break;
            case 2:
                camera.show(layerStepY);
                break;
            case 5:
                camera.show(pressDuration);
                break;
            default:
                break;
        }
        // Always recorded, even for styles that show nothing.
        cursorStyle = style;
    }

    private static void centerCamera() {
        // Shifting right by one halves the size: a width of 240 gives 120.
        camera.centerX = screenWidth >> 1;
        camera.centerY = screenHeight >> 1;
        camera.apply();
    }

    /**
     * Exchanges b2 with the slice of b1 starting at index 41, element by element. b1 must hold at
     * least 41 + b2.length bytes or the loop throws ArrayIndexOutOfBoundsException; an empty b2
     * changes nothing.
     */
    private static void swapBytes(byte[] b1, byte[] b2) {
        for (int i = 0; i < b2.length; i++) {
            // Save b1's byte before overwriting it so the swap keeps both values.
            byte b = b1[i + 41];
            b1[i + 41] = b2[i];
            b2[i] = b;
        }
    }

    public static void enterLevel() {
        nextState = 100;
        try {
            // Waits half a second before loading starts. Any interruption is ignored.
            Thread.sleep(500L);
        } catch (Exception e) {
        }
        if (connected) {
            currentIndex = -1;
            // Cached chart data only counts as valid for the track that was loaded last. Switching
            // tracks drops it.
            if (currentSong.id != lastTrackId) {
                chartData = null;
            }
            // Loading is skipped only when the same track is still cached and its second part is
            // present.
            if (!(currentSong.id == lastTrackId && chartData != null && chartData[1] != null)) {
                if (hasHqTrack) {
                    setPageText(readString(570360190), null, null);
                    // If loading from storage fails, the stored entry is removed so the next
                    // attempt does not read it again. lastTrackId is cleared so no cache check
                    // passes, and control goes to state 59. Setup then continues below.
                    if (!Options.load(currentSong.id)) {
                        Options.loadFailed = true;
                        chartData = null;
                        if (Options.enabled && hasHqTrack) {
                            Options.remove(currentSong.id);
                            Options.flush();
                        }
                        lastTrackId = -1;
                        processState(59);
                    }
                } else if (!canLoad || keyEnabled) {
                    String s;
                    if (keyEnabled) {
                        s = readString(570360207);
                    } else {
                        s = readString(570360293);
                    }
                    setPageText(readString(570360262), null, s);
                    initChunkBuffers();
                    boolean flag = false;
                    chunkIndex = 0;
                    mainTimer = 81;
                    // Keep polling until the data is complete; give up if the game state changes
                    while (!flag) {
                        flag = submitScore();
                        if (gameState != 4) {
                            chartData = null;
                            if (Options.enabled && hasHqTrack) {
                                Options.remove(currentSong.id);
                                Options.flush();
                            }
                            lastTrackId = -1;
                            processState(59);
                            return;
                        }
                    }
                    // Reached only after the loop finishes, so what gets stored is always a
                    // completed chart.
                    Options.store(currentSong.id, chartData[0], chartData[1]);
                } else {
                    setPageText(readString(570360190), null, null);
                    currentIndex = -1;
                    // Takes the last matching index; currentIndex stays -1 when the song id is not
                    // in songIds.
                    for (int k = 0; k < ColorPalette.songIds.length; k++) {
                        if (ColorPalette.songIds[k] == currentSong.id) {
                            currentIndex = k;
                        }
                    }
                }
            }
        } else {
            currentIndex = -1;
            for (int j = 0; j < ColorPalette.songIds.length; j++) {
                if (ColorPalette.songIds[j] == currentSong.id) {
                    currentIndex = j;
                }
            }
            initChunkBuffers();
        }
        initialize();
        loadTables();
        gaugeY = 50;
        alarmTimer = 0;
        messageTimer = 0;
        primaryMessage = null;
        secondaryMessage = null;
        pendingCommand = 0;

        ensureBlock(2, 0);
        ensureBlock(2, 4);
        ensureBlock(2, 6);
        ensureBlock(2, 7);
        ensureBlock(2, 5);
        ensureBlock(2, 8);
        ensureBlock(2, 9);
        ensureBlock(2, 10);

        buttonSprite = new Sprite2(2, 0);
        buttonSprite.setFrame(3);
        buttonSprite.setTransform(0);
        buttonSprite.reset();

        effectSprite = new Sprite2(2, 0);
        effectSprite.setAnimation(5, false);
        effectSprite.setTransform(0);
        effectSprite.startAnimation();
        effectSprite.reset();

        // progressScale and progressScaleY are percentages of the screen size. For example, a
        // width of 240 at scale 50 gives 120 plus nokiaGOffset.
        progressX = screenWidth * progressScale / 100 + nokiaGOffset;
        progressY = screenHeight * progressScaleY / 100;

        // Sprites start off screen: the button to the left at -55, the gauges at width + 55 and
        // the title at width + 26. State 105 slides them in.
        startX = -55;
        buttonSprite.setPosition(startX, progressY);
        if (effectSprite != null) {
            effectSprite.setPosition(startX, progressY);
        }

        backgroundSprite = new Sprite2(2, 0);
        backgroundSprite.setFrame(0);
        backgroundSprite.setTransform(1);
        cursorSprite2 = new Sprite2(2, 0);
        cursorSprite2.setFrame(1);
        progressSprite = new Sprite2(2, 0);
        progressSprite.setFrame(2);
        progressSprite.setTransform(0);

        backgroundSprite.computeBounds();
        // Read bounds right after computeBounds. Sprite2.bounds is shared and the next
        // computeBounds call overwrites it.
        gaugeWidthMax = Sprite2.bounds[4] - 1;

        cursorSprite2.computeBounds();
        int i = Sprite2.bounds[5];

        // Places the status column percentPad percent in from the right edge, then moves it left
        // by half the sprite width to center it there.
        statusX = screenWidth * (100 - percentPad) / 100 - (Sprite2.bounds[4] >> 1);
        statusY = progressY + (i >> 1);
        gaugeY = 50;
        // gaugeY is 50 here, so barOffset is 0. The value grows by gaugeWidthMax/100 for each
        // point gaugeY falls below 50.
        barOffset = (50 - gaugeY) * gaugeWidthMax / 100;
        gaugeX = screenWidth + 55;

        backgroundSprite.setPosition(gaugeX, statusY);
        cursorSprite2.setPosition(gaugeX, statusY);
        progressSprite.setPosition(gaugeX + barOffset, statusY);

        leftGaugeSprite = new Sprite2(2, 0);
        leftGaugeSprite.setFrame(6);
        gameOverChannel = new Sprite2(2, 0);
        gameOverChannel.setFrame(7);
        comboSprite = new Sprite2(2, 0);
        comboSprite.setAnimation(9, true);
        bottomSprite = new Sprite2(2, 0);
        bottomSprite.setFrame(10);
        gameOverChannel.computeBounds();

        barHeight = Sprite2.bounds[5];
        barWidth = Sprite2.bounds[4];
        barX2 = statusX;
        barY2 = statusY + (i >> 1) + 4 + (barHeight >> 1);
        barCenterX = barX2 + (barWidth >> 1);
        barTop = barY2 - (barHeight >> 1);
        // For an odd bar height, shift the top up by one so that the top plus the height still
        // reaches the center line after integer halving. A height of 7 gives a top of barY2 - 4.
        barTop -= barHeight % 2 == 0 ? 0 : 1;
        barBottom = barY2;

        bottomX = screenWidth + 55;

        leftGaugeSprite.setPosition(bottomX, barY2);
        gameOverChannel.setPosition(bottomX, barY2);
        bottomSprite.setPosition(bottomX, barY2);

        backgroundSprite2 = new Sprite2(2, 0);
        backgroundSprite2.setFrame(11);
        backgroundSprite2.setTransform(0);
        barOriginX = offsetX + baseX;
        barOriginY = offsetY + baseY;
        titleX = screenWidth + 26;
        backgroundSprite2.setPosition(titleX, barOriginY);

        if (hasBonus) {
            backgroundSprite2.setTransform(9);
            backgroundSprite2.setSequence(7);
        }

        fontLarge = new Font2(144117558948135430L);
        fontSmall = new Font2(144117563243102725L);
        buttonLabels2 = new String[]{
            readString(570360188),
            readString(570360323),
            readString(570360210),
            readString(570360234),
            readString(570360279),
            readString(570360196),
            readString(570360302),
            readString(570360256),
            readString(570360271)
        };

        nameLine = currentSong.titles[0];
        scoreLine = currentSong.titles[1];
        labelLine = readString(570360199);
        timerFormat = readString(570360202);

        // Recorded only at the end of a successful setup, so the cache check above matches only a
        // fully loaded track.
        lastTrackId = currentSong.id;

        dotSprite = new Sprite2(3, 0);
        dotSprite.setFrame(15);
        dotSprite.computeBounds();
        dotWidth = Sprite2.bounds[4];
        dotHeight = Sprite2.bounds[5];

        // The block is set up before the sprite that depends on it is created, like the block 2
        // calls above.
        ensureBlock(10, 0);
        buttonSprite2 = new Sprite2(10, 0);
        buttonSprite2.setAnimation(1, true);
        buttonSprite2.setPosition(centerX4, baseY3);
    }

    private static void collectGarbage() {
        System.gc();
    }

    private static void handleState(int i) {
        String s;
        switch (nextState = i) {
            case 100:
                stopAll();
                setSoftKeys(0);
                currentPanel = fontRenderer;
                resetScreen();
                s = currentSong.titles[0];
                // The loading page only opens when there is at least one entry to show. Worker 5
                // is started either way.
                if (menuEntryCount > 0) {
                    s = new StringBuffer().append(s).append("\n\n").toString();
                    // Picks one of the menuEntries at random. The argument is menuEntryCount - 1;
                    // the guard above keeps it from going below zero.
                    s = new StringBuffer().append(s).append(menuEntries[randomInt(menuEntryCount - 1)]).toString();
                    openPage(readString(570360190), s);
                }
                startWorker(5);
                break;
            case 101:
                resetScreen();
                setSoftKeys(8);
                break;
            case 102:
                stopPlayback();
                setTitle(readString(570360389), fontRenderer);
                setSoftKeys(1);
                if (!inTransition) {
                    stopAll();
                    playSound(184549863);
                }
                break;
            case 103:
                setTitle(readString(570360272), fontRenderer);
                setSoftKeys(1);
                if (!inTransition) {
                    stopAll();
                    playSound(184549927);
                }
                break;
            case 104:
                // A resumed entry (resetRequested) keeps the remaining time from before; only a
                // fresh entry restarts the 2500 ms wait.
                if (!resetRequested) {
                    remainingMillis = 2500;
                }
                s = nameLine;
                s = new StringBuffer().append(s).append("\n").toString();
                s = new StringBuffer().append(s).append(labelLine).toString();
                s = new StringBuffer().append(s).append("\n").toString();
                s = new StringBuffer().append(s).append(scoreLine).toString();
                menuCharGroups = currentPanel.wrap(s, screenWidth);
                resetScreen();
                setSoftKeys(0);
                layout();
                break;
            case 105:
                setSoftKeys(0);
                if (!resetRequested) {
                    remainingMillis = 0;
                    iconY = restX;
                }
                resetScreen();
                if (!inTransition) {
                    stopAll();
                    playSound(184549920);
                }
                break;
            case 106:
                if (cheatsEnabled) {
                    byte b1;
                    // Finds the lowest set bit among bits 0..30 of resetCounterB. If none is set,
                    // b1 stops at 31 and bit 31 is the one cleared.
                    for (b1 = 0; b1 < 31 && (resetCounterB & 1 << b1) == 0; b1++) {
                    }
                    // Consumes that pending entry so the next pass through state 106 shows the
                    // next set bit. resetCounterA counts the bits still left.
                    resetCounterB &= ~(1 << b1);
                    resetCounterA--;
                    setupGrid(b1 + 570360081, b1 + 33554736, new boolean[]{true}, 1);
                    showTitle(readString(570360080));
                    setSoftKeys(1);
                }
                break;
            case 108:
                resetScreen();
                int[] ai = {33554790 + resetCounterC};
                int[] ai2 = {570360155 + resetCounterC};
                setupItems(readString(570360283), ai, ai2);
                setSoftKeys(1);
                break;
            case 109:
                resetScreen();
                int[] ai1 = {33554795 + resetCounterC};
                int[] ai3 = {570360161 + resetCounterC};
                setupItems(readString(570360276), ai1, ai3);
                setSoftKeys(1);
                break;
            case 110:
                stopPlayback();
                // Progress, records and unlocks are only applied and saved when judgeResult is 0.
                // Any other result still plays the closing sound and runs the timer.
                if (judgeResult == 0) {
                    coins++;
                    // Relies on columnIndex and activeTrack being valid indices into board.
                    board[columnIndex][activeTrack]++;
                    if (shards < highScore) {
                        shards = highScore;
                    }
                    currentSong.recordResult(columnIndex, activeTrack, score, difficulty3);
                    resetCounterA = 0;
                    if (cheatsEnabled) {
                        for (byte b2 = 0; b2 < 31; b2++) {
                            // Any achievement reached on this clear gets three marks: a pending
                            // bit in resetCounterB for state 106 to show, a count in
                            // resetCounterA, and a bit in flags2 that persists.
                            if (checkAchievement(b2)) {
                                resetCounterB |= 1 << b2;
                                resetCounterA++;
                                flags2 |= 1 << b2;
                            }
                        }
                    }
                    resetCounterD = resolveEntryId(currentSong.id);
                    if (resetCounterD > 0) {
                        findRecord(resetCounterD).unlocked = true;
                    }
                    if (currentSong.special) {
                        if (1 == currentSong.category) {
                            int l;
                            // Takes the first free slot among the low four bits of config. For
                            // example, config = 0b0011 gives l = 2. When all four are taken, l
                            // ends at 4 and nothing changes.
                            for (l = 0; l < 4 && (config & 1 << l) != 0; l++) {
                            }
                            if (l < 4) {
                                resetCounterC = l;
                                config = config | 1 << l;
                                // Sets the matching bit in the upper group too (bit l + 8), so bit
                                // 2 also sets bit 10. Both bits mark the same slot.
                                config = config | (1 << l + 8);
                            }
                        }
                    }
                    saveState();
                }
                if (!inTransition) {
                    stopAll();
                    playSound(184549774);
                }
                if (!resetRequested) {
                    remainingMillis = 4000;
                }
                break;
            case 111:
                // Starts the countdown one millisecond below maxWait.
                remainingMillis = maxWait - 1;
                resetScreen();
                setSoftKeys(8);
                break;
            default:
                break;
        }
        // Always cleared here, so a reset request only affects the state entered right after it
        // was raised.
        resetRequested = false;
    }

    private static void stopPlayback() {
        stopAll();
    }

    private static int updateState2(int elapsed) {
        int result = 0;
        int state = screenState;
        boolean suspended = isHeldFlag(2097152);
        switch (state) {
            case 100:
                if (animOffset2 >= 100) {
                    // Waits until background worker 5 has finished, shown by its slot going back
                    // to null, before offering to continue.
                    if (null == threads[5]) {
                        footer = readString(570360314);
                        animOffset2 = 100;
                        setSoftKeys(1);
                        if (isHeldFlag(16) || isHeldFlag(4194304)) {
                            remainingMillis = 2500;
                            result = 104;
                        }
                    } else {
                        resetScroll();
                    }
                }
                // If gameState drops to 0 while loading, the partial chart is dropped and so is
                // its stored copy. lastTrackId is reset so the next entry loads again.
                if (gameState == 0) {
                    chartData = null;
                    if (Options.enabled && hasHqTrack) {
                        Options.remove(currentSong.id);
                        Options.flush();
                    }
                    lastTrackId = -1;
                    processState(59);
                    nextEvent = 47;
                }
                break;
            case 101:
                // When the game is suspended or a reset is pending, gameplay does not advance and
                // control goes to state 29 after sound stops.
                if ((!suspended) && (!resetRequested)) {
                    int delta = elapsed;
                    result = (update(delta));
                    if (effectSprite != null) {
                        effectSprite.tick(delta);
                    }
                    if (gameOverChannel != null) {
                        gameOverChannel.tick(delta);
                    }
                    if (comboSprite != null) {
                        comboSprite.tick(delta);
                    }
                    if (messageTimer > 0) {
                        messageTimer -= delta;
                    }
                    // With flags[2] set, the play time adds up in counter. Once demoSongTimeLimit
                    // is reached, play ends and control goes to state 33 with targetScreen set to
                    // legalText. The counter is zeroed when play starts after the intro slide.
                    if (flags[2] && (counter += delta) >= demoSongTimeLimit) {
                        result = 33;
                        targetScreen = legalText;
                    }
                    break;
                }
                stopAll();
                result = 29;
                break;
            case 102:
                if (isHeldFlag(16) || isHeldFlag(4194304)) {
                    result = 47;
                    if (!inTransition) {
                        stopAll();
                    }
                }
                break;
            case 103:
                if (!inTransition) {
                    stopAll();
                }
                if (isHeldFlag(16) || isHeldFlag(4194304)) {
                    if (resetCounterC > 0) {
                        result = 108;
                    } else if (resetCounterD > 0) {
                        if (connected) {
                            currentSong = findRecord(resetCounterD);
                            keyEnabled = false;
                            buttonEnabled = false;
                            canLoad = false;
                            hasHqTrack = false;
                            currentIndex = -1;
                            // Relies on currentIndex2 being a valid row in both rowSpecial and
                            // rowIcons.
                            if (rowSpecial[currentIndex2] > 0) {
                                canLoad = true;
                            } else {
                                canLoad = false;
                            }
                            if (Options.enabled) {
                                if (rowIcons[currentIndex2] > 0) {
                                    hasHqTrack = true;
                                } else {
                                    hasHqTrack = false;
                                }
                            }
                            // The first branch queues entry 47 and returns state 63. The branches
                            // after it return state 30.
                            if ((difficulty == 0 || difficulty == 2) && canLoad && !hasHqTrack && 1 == rowSpecial[currentIndex2]) {
                                StringBuffer stringbuffer = new StringBuffer();
                                stringbuffer.append(currentSong.titles[0]);
                                stringbuffer.append("\n");
                                stringbuffer.append(currentSong.titles[1]);
                                stringbuffer.append("\n");
                                stringbuffer.append(readString(570360201));
                                menuMessages[0] = new StringBuffer().append(readString(570360303)).append("|").append(stringbuffer).toString();
                                dialogNext = 100;
                                altMenuState = 47;
                                result = 63;
                                addEntry(47);
                            } else if ((canLoad || hasHqTrack)) {
                                StringBuffer stringbuffer = new StringBuffer();
                                stringbuffer.append(readString(570360397));
                                stringbuffer.append("\n");
                                stringbuffer.append(currentSong.titles[0]);
                                stringbuffer.append("\n");
                                stringbuffer.append(currentSong.titles[1]);
                                menuMessages[0] = new StringBuffer().append(readString(570360303)).append("|").append(stringbuffer.toString()).toString();
                                dialogNext = 100;
                                altMenuState = 47;
                                result = 30;
                            } else {
                                StringBuffer stringbuffer = new StringBuffer();
                                stringbuffer.append(currentSong.titles[0]);
                                stringbuffer.append("\n");
                                stringbuffer.append(currentSong.titles[1]);
                                stringbuffer.append("\n");
                                stringbuffer.append(readString(570360247));
                                menuMessages[0] = new StringBuffer().append(readString(570360303)).append("|").append(stringbuffer).toString();
                                dialogNext = 100;
                                altMenuState = 47;
                                result = 30;
                                addEntry(47);
                            }
                        } else {
                            currentSong = findRecord(resetCounterD);
                            StringBuffer stringbuffer = new StringBuffer();
                            stringbuffer.append(readString(570360397));
                            stringbuffer.append("\n");
                            stringbuffer.append(currentSong.titles[0]);
                            stringbuffer.append("\n");
                            stringbuffer.append(currentSong.titles[1]);
                            menuMessages[0] = new StringBuffer().append(readString(570360303)).append("|").append(stringbuffer.toString()).toString();
                            dialogNext = 100;
                            altMenuState = 47;
                            result = 30;
                        }
                    } else {
                        result = 47;
                    }
                }
                break;
            case 104:
            case 110:
                if ((!suspended) && (!resetRequested)) {
                    // The deadline passes only once the countdown goes below zero. A countdown
                    // that lands exactly on 0 waits one more tick.
                    if ((remainingMillis -= elapsed) < 0) {
                        if (state == 104) {
                            result = 105;
                            break;
                        }
                        if (state == 110) {
                            if (resetCounterA > 0) {
                                result = 106;
                            } else {
                                result = 103;
                            }
                            if (!inTransition) {
                                stopAll();
                            }
                        }
                        break;
                    }
                    if (state == 110) {
                        buttonSprite2.tick(elapsed);
                    }
                    break;
                }
                result = 29;
                if (!inTransition) {
                    stopAll();
                }
                break;
            case 105:
                if ((!suspended) && (!resetRequested)) {
                    // In state 105, remainingMillis counts up as elapsed time; in 104, 110 and 111
                    // it counts down. State 105's handler sets it to 0 on entry unless a reset was
                    // requested.
                    int total = remainingMillis += elapsed;
                    boolean done;
                    // Past 750 ms, snap everything to its final layout. Otherwise the last frame
                    // could stop short because of rounding.
                    if (total > 750) {
                        layoutSprites();
                        done = true;
                    } else {
                        // Slide the sprites from their start to their rest positions
                        int percent = total * 100 / 750;
                        int gaugePos = gaugeX + (statusX - gaugeX) * percent / 100;
                        backgroundSprite.setPosition(gaugePos, statusY);
                        progressSprite.setPosition(gaugePos + barOffset, statusY);
                        cursorSprite2.setPosition(gaugePos, statusY);
                        leftGaugeSprite.setPosition(gaugePos, barY2);
                        gameOverChannel.setPosition(gaugePos, barY2);
                        bottomSprite.setPosition(gaugePos, barY2);
                        int buttonPos = startX + (progressX - startX) * percent / 100;
                        buttonSprite.setPosition(buttonPos, progressY);
                        if (effectSprite != null) {
                            effectSprite.setPosition(buttonPos, progressY);
                        }
                        int titlePos = titleX + (barOriginX - titleX) * percent / 100;
                        backgroundSprite2.setPosition(titlePos, barOriginY);
                        iconY = restX + (channelPans[0] - restX) * percent / 100;
                        done = false;
                    }
                    if (done) {
                        result = 101;
                        if (!inTransition) {
                            stopAll();
                        }
                        if (flags[2]) {
                            counter = 0;
                        }
                    }
                    break;
                }
                result = 29;
                break;
            case 106:
                if (isHeldFlag(16) || isHeldFlag(4194304)) {
                    if (resetCounterA > 0) {
                        result = 106;
                    } else {
                        result = 103;
                    }
                }
                break;
            case 108:
                if (isHeldFlag(16) || isHeldFlag(4194304)) {
                    result = 109;
                }
                break;
            case 109:
                if (isHeldFlag(16) || isHeldFlag(4194304)) {
                    result = 47;
                }
                break;
            case 111:
                if ((!suspended) && (!resetRequested)) {
                    if ((remainingMillis -= elapsed) < 0) {
                        // Setting resetRequested makes the next handleState keep the current
                        // timers and positions instead of reinitialising them. handleState clears
                        // the flag again at its end.
                        resetRequested = true;
                        result = 101;
                    }
                    break;
                }
                result = 29;
                break;
            default:
                break;
        }
        return result;
    }

    // Advances through the key sequence; a complete match plays a sound and starts over
    private static void updateComboKey() {
        // While comboTimer is 0 the sequence does not move forward, but its position is kept.
        if (0 == comboTimer) {
            return;
        }
        if (isHeldFlag(keyCodes[comboIndex])) {
            comboIndex++;
            // Wraps around after the whole sequence matches, so the sequence can be entered again.
            if (comboIndex >= keyCodes.length) {
                comboIndex = 0;
                playSound(184549941);
            }
        } else {
            // A miss starts over. If the miss is the first key of the sequence, it counts as step
            // one, so repeated taps still begin a new attempt.
            comboIndex = isHeldFlag(keyCodes[0]) ? 1 : 0;
        }
    }
}
