package game;

import javax.microedition.lcdui.Displayable;

/**
 * Central per-frame state machine for the menus, loading sequence and intro screens. All state is
 * static, and screenState selects which branch of updateState runs on each tick.
 */
public final class GameEngine {
    private int flags3;
    public static final boolean[] flags = new boolean[3];
    public static byte difficulty = 0;
    public static boolean connected = false;
    public static boolean cheatsEnabled = false;
    public static GameCanvas canvas;
    private static int tickCount = 0;
    private static boolean paused = false;
    public static Thread[] threads = new Thread[13];
    private static boolean firstRun = true;
    private static boolean isFirstRun = true;
    public static int screenWidth;
    private static int bufferMode = 0;
    private static int[] data;
    private static String[] controlTable = new String[11];
    private static String lastName = null;
    public static int difficulty2 = 0;
    private static String languageCode;
    private static String statusText;
    public static String levelName;
    private static boolean debugMode = false;
    private static boolean noVibrationFlag = false;
    public static boolean cheatsEnabled2;
    private static int activeMode;
    private static boolean hasHeader = false;
    private static String bgAppsNotify = null;
    private static boolean autoPlay3 = false;
    private static boolean prefetchMidi = false;
    private static boolean prefetchHq = false;
    private static boolean realizeMidi = false;
    private static boolean realizeHq = false;
    private static boolean cpetMidi = false;
    private static boolean cpetHq = false;
    private static boolean inTransition = false;
    private static boolean finishedFlag = false;
    private static String[] menuItems = null;
    private static int demoSongLimit;
    private static boolean finished;
    private static boolean canvasReady;
    private static boolean autoPlay;
    private static boolean modeTwoOn;
    private static int scoreBonus;
    private static boolean holdActive;
    private static boolean option2On;
    private static boolean locked;
    private static boolean hasBonus;
    private static boolean aborted;
    private static boolean singleKeyPress;
    private static boolean allHidden;
    private static boolean editing;
    private static boolean canUseBonus;
    private static byte displayMode;
    private static int[] columnSpeeds;
    private static int linesLeft;
    private static int comboCount;
    private static int rowCount;
    private static int columnWidth;
    private static Element[] holdSpans;
    private static int[][] cellFlags;
    private static int[] frameIds;
    private static int midiOffset;
    private static int hqOffset;
    private static boolean ppmFlag;
    private static boolean pphFlag;
    private static boolean bpmRounding;
    private static boolean bpmRoundingHalf;
    private static int msqnError;
    private static Sprite2[][] gridChannelsB;
    private static int clockSlot;
    private static boolean timeSync;
    private static boolean stateSync;
    public static int gameState;
    public static byte[][] chartData;
    private static int leftIndex;
    private static int rightIndex;
    private static int labelWidth;
    private static int animOffset;
    private static int cursorStyle;
    private static boolean savedAction;
    private static boolean savedAlt;
    private static int nextState;
    private static byte difficulty5;
    private static byte columnIndex;
    private static byte activeTrack;
    private static int cursorA;
    private static int columnOffsetA;
    private static int columnOffsetB;
    private static Song currentSong;
    private static int currentIndex;
    private static int lastTrackId;
    private static int targetVolume;
    private static boolean canLoad;
    private static boolean hasHqTrack;
    private static String playerName;
    private static int localPlayerId;
    private static int config;
    private static String[] indexNames;
    private static int downloadState;
    private static MenuItem[] entries;
    private static int animOffset2;
    private static boolean[] itemEnabled;
    private static int currentItem;
    private static String[] listEntries;
    private static int entryFlags;
    private static int selectedColumn;
    private static int levelCount;
    private static int[] rowIcons;
    private static int[] rowSpecial;
    public static Song[] entries2;
    private static boolean recordsDirty;
    private static boolean autoPlay2;
    private static String lastSelection;
    public static final String[] menuMessages;
    private static String[] mainRows;
    private static String[] keyRows;
    private static String[] creditsItems;
    private static int keyOptionA;
    private static int bodyKey;
    private static int returnTarget;
    public static boolean buttonEnabled;
    private static boolean keyEnabled;
    public static int subStep;
    private static int screenState;
    private static int pendingScreen;
    private static int nextEvent;
    public static Font2 fontRenderer;
    private static boolean startPressed;
    private static int dialogNext;
    private static int altMenuState;
    private static String pendingMenu;
    private static int eventCount;
    private static int repeatTicks;
    private static int anchorX;
    private static int anchorY;
    private static int centerX3;
    private static int boardX;
    private static int barCount;
    private static int boardY;
    private static int boardMinX;
    public static GameEngine activeScreen;
    private static GameEngine activeVisualizer;
    private static GameEngine[] frames;
    private static boolean hasLoadedMenu;
    private static boolean isAutoRepeat;
    private static boolean blinkState;
    private static boolean toggleState;
    private static boolean animating;

    /**
     * Advances one frame by delta milliseconds. A nonzero nextScreenState at the end is handed to
     * processState, so zero always means "stay on this screen".
     */
    private static void updateState(int delta) {
        if (animating) {
            advanceDotAnimation(delta);
        }
        if (isHeldFlag(1048576)) {
            toggleState = !toggleState;
        }
        updateInput(delta);
        // action takes key flag 16 alone, while select also accepts 4194304 and back accepts
        // either 8388608 or 2097152. Code that checks action therefore ignores the second select
        // key.
        boolean action = isHeldFlag(16);
        boolean back = isHeldFlag(8388608) || isHeldFlag(2097152);
        boolean select = isHeldFlag(16) || isHeldFlag(4194304);
        // When timer 2 expires, sounds stop and isAutoRepeat is set. From then on, key presses can
        // trigger the click sound played further down.
        if (isActive(2) && updateTimer(2, delta)) {
            stopAll();
            isAutoRepeat = true;
        }
        if (!inTransition && isAutoRepeat && back && rightIndex != -1) {
            stopAll();
            playSound(0);
        }
        // While the cursor is in style 0 or 1 and a usable key is pressed, the keys are stored and
        // cleared for this frame. They are replayed once cursorStyle reaches 4, so menu actions
        // apply only after the cursor animation ends.
        if ((cursorStyle == 1 || cursorStyle == 0)
                && (leftIndex != -1 && select
                || rightIndex != -1 && back)) {
            // Keep the keys until the cursor has finished moving
            savedAction = select;
            savedAlt = back;
            action = false;
            back = false;
            select = false;
            advanceState();
        } else if (cursorStyle == 4) {
            action = false;
            select = savedAction;
            back = savedAlt;
            savedAction = false;
            savedAlt = false;
            cursorStyle = -1;
            resetCursor();
            animOffset = -1000;
        }
        if (screenState == 29 && cheatsEnabled2) {
            handleCheatKeys();
        }
        // anchorX and anchorY are reset from the board values on every frame. The intro state 9
        // below overrides them only while it is active.
        anchorX = boardY;
        anchorY = boardMinX;
        int nextScreenState = 0;
        // A state override from checkStateOverride takes priority, and all other input handling is
        // skipped for that frame.
        if (flags[2]) {
            nextScreenState = checkStateOverride(delta);
        }
        if (nextScreenState != 0) {
        } else if (screenState >= 100) {
            if (labelWidth > 0 && nextState == 101) {
                if ((repeatTicks += delta) > 500) {
                    repeatTicks = repeatTicks - 500;
                    labelWidth--;
                }
            }
            nextScreenState = updateState2(delta);
        } else {
            // Back from 46 clears eventCount and returns to 18. With events pending, back goes to
            // screen 1. On 18 itself, back opens the exit dialog (state 30).
            if (back) {
                if (screenState == 46) {
                    eventCount = 0;
                    nextScreenState = 18;
                } else if (eventCount > 0) {
                    nextScreenState = 1;
                } else if (screenState == 18) {
                    menuMessages[0] = readString(570360371);
                    if (flags[2]) {
                        finished = true;
                        dialogNext = 32;
                        nextScreenState = 30;
                        addEntry(screenState);
                    } else {
                        dialogNext = 39;
                        nextScreenState = 30;
                        addEntry(screenState);
                    }
                } else if (flags[2] && back && (screenState == 32 || screenState == 33)) {
                    nextScreenState = 18;
                }
            }
            // Select is ignored when back is held in the same frame.
            if (select && !back) {
                int index = getSelectedIndex();
                String item = getCurrentItem();
                switch (screenState) {
                    case 18:
                        // Menu items are matched by localized text from readString, so each
                        // comparison below depends on the string table giving distinct entries.
                        returnTarget = entryFlags;
                        if (item.equals(readString(570360386))) {
                            difficulty5 = (byte) 0;
                            // When connected with no local player id yet, the flow goes to name
                            // entry (48) first and records 46 as the screen to return to.
                            if ((connected) && localPlayerId == -1) {
                                nextScreenState = 48;
                                pendingScreen = 46;
                            } else {
                                nextScreenState = 46;
                            }
                        } else if (item.equals(readString(570360402))) {
                            difficulty5 = (byte) 1;
                            if ((connected) && localPlayerId == -1) {
                                nextScreenState = 48;
                                pendingScreen = 46;
                            } else {
                                nextScreenState = 46;
                            }
                        } else if (item.equals(readString(570360322))) {
                            difficulty5 = (byte) 0;
                            nextScreenState = 55;
                        } else if (item.equals(readString(570360309))) {
                            nextScreenState = 51;
                        } else if (item.equals(readString(570360269))) {
                            nextScreenState = 50;
                        } else if (item.equals(readString(570360203))) {
                            if (flags[2]) {
                                nextScreenState = 34;
                            } else {
                                if (connected) {
                                    if (localPlayerId == -1) {
                                        nextScreenState = 48;
                                        pendingScreen = 19;
                                    } else {
                                        buttonEnabled = false;
                                        menuMessages[0] = new StringBuffer().append(readString(570360334)).append("|").append(readString(570360270)).toString();
                                        dialogNext = 19;
                                        altMenuState = 18;
                                        nextScreenState = 30;
                                    }
                                }
                            }
                        } else if (item.equals(readString(570360363))) {
                            nextScreenState = 22;
                            hasLoadedMenu = true;
                        } else if (item.equals(levelName == null ? readString(570360307) : levelName)) {
                            nextScreenState = 35;
                        } else if (flags[2] && item.equals(menuMessages[3])) {
                            nextScreenState = 32;
                        } else if (item.equals(readString(570360351))) {
                            nextScreenState = 61;
                        } else if (item.equals(readString(570360285))) {
                            nextScreenState = 56;
                        } else if (item.equals(readString(570360308))) {
                            nextScreenState = 57;
                        } else if (item.equals("Test")) {
                            nextScreenState = 58;
                        } else {
                            menuMessages[0] = readString(570360371);
                            if (flags[2]) {
                                finished = true;
                                dialogNext = 32;
                                nextScreenState = 30;
                            } else {
                                dialogNext = 39;
                                nextScreenState = 30;
                            }
                        }
                        break;
                    // Options screen. Toggle entries rebuild the status menu in place and keep the
                    // cursor on the same index, so the screen does not change.
                    case 22:
                        if (item.equals(readString(570360304))) {
                            menuMessages[0] = readString(570360356);
                            dialogNext = 62;
                            nextScreenState = 30;
                        }
                        if (item.equals(readString(570360297))) {
                            menuMessages[0] = Options.hqSupported ? readString(570360324) : readString(570360218);
                            dialogNext = 24;
                            nextScreenState = 30;
                            break;
                        }
                        if (!debugMode) {
                            if (item.startsWith(readString(570360189))) {
                                nextScreenState = 54;
                            } else if (item.startsWith(readString(570360313))) {
                                setToggleState(false);
                            }
                        }
                        if (!noVibrationFlag && item.startsWith(readString(570360221))) {
                            setToggleState(true);
                        }
                        buildStatusMenu();
                        listEntries = mainRows;
                        showList(mainRows, readString(570360363));
                        setCursor(index);
                        break;
                    case 25:
                        // The result of this first property lookup is discarded.
                        getProperty("Glu-Key-Trans", (String) null);
                        String keyTable;
                        // A "Glu-Control-Table" property holds the control labels separated by '~'
                        // (126). Any failure while copying them is ignored, so controlTable can
                        // end up only partly filled.
                        if ((keyTable = getProperty("Glu-Control-Table", (String) null)) != null && !keyTable.equals("")) {
                            try {
                                String[] parts = split(keyTable, 126);
                                for (int i = 0; i < parts.length || i < controlTable.length; i++) {
                                    controlTable[i] = parts[i];
                                }
                            } catch (Exception ignored) {
                            }
                        } else {
                            controlTable[0] = readString(570360380);
                            controlTable[1] = readString(570360327);
                            controlTable[2] = readString(570360390);
                            controlTable[3] = readString(570360380);
                            controlTable[4] = readString(570360327);
                            controlTable[5] = readString(570360390);
                            controlTable[6] = readString(570360333);
                            controlTable[7] = readString(570360332);
                            controlTable[8] = readString(570360330);
                            controlTable[9] = readString(570360225);
                            controlTable[10] = readString(570360296);
                        }
                        // Remember the string ids of the chosen entry and its description
                        if (item.equals(readString(570360273))) {
                            bodyKey = 570360273;
                            keyOptionA = 570360205;
                        } else if (item.equals(readString(570360145))) {
                            bodyKey = 570360145;
                            keyOptionA = 570360146;
                        } else if (item.equals(readString(570360152))) {
                            bodyKey = 570360152;
                            keyOptionA = 570360153;
                        } else if (item.equals(readString(570360214))) {
                            bodyKey = 570360214;
                            keyOptionA = 570360266;
                        } else if (item.equals(readString(570360338))) {
                            bodyKey = 570360338;
                            keyOptionA = 570360357;
                        } else if (item.equals(readString(570360245))) {
                            bodyKey = 570360245;
                            keyOptionA = 570360274;
                        }
                        nextScreenState = 26;
                        break;
                    case 29:
                        // Starting a song closes the player in clockSlot. When connected, it also
                        // decides whether the song can be loaded (nonzero count in ColorPalette)
                        // and whether an HQ track exists.
                        if (item.equals(readString(570360200))) {
                            closePlayer(clockSlot);
                            if (connected) {
                                keyEnabled = false;
                                canLoad = false;
                                hasHqTrack = false;
                                currentIndex = -1;
                                int songSlot = -1;
                                for (int i = 0; i < ColorPalette.songIds.length; ++i) {
                                    // This is a linear search with no early exit, so the last
                                    // matching slot wins.
                                    if (ColorPalette.songIds[i] == currentSong.id) {
                                        songSlot = i;
                                    }
                                }
                                if (songSlot >= 0) {
                                    if (ColorPalette.counts[songSlot] != 0) {
                                        canLoad = true;
                                    }
                                }
                                if (Options.hqSupported) {
                                    int hqIndex = Options.indexOf(currentSong.id);
                                    if (hqIndex >= 0) {
                                        hasHqTrack = true;
                                    }
                                }
                            }
                            nextScreenState = 100;
                        } else if (item.equals(readString(570360211))) {
                            menuMessages[0] = readString(570360371);
                            dialogNext = 47;
                            nextScreenState = 30;
                        } else if (item.equals(readString(570360189))) {
                            nextScreenState = 54;
                        } else if (item.startsWith(readString(570360363))) {
                            nextScreenState = 22;
                            hasLoadedMenu = false;
                        } else if (item.startsWith(readString(570360313))) {
                            setToggleState(false);
                            buildMainMenu();
                            nextScreenState = 29;
                        } else if (item.equals(readString(570360187))) {
                            menuMessages[0] = readString(570360372);
                            prepareMainMenu();
                            dialogNext = 18;
                            nextScreenState = 30;
                        } else if (item.equals(readString(570360223))) {
                            nextScreenState = 25;
                        } else if (item.equals(readString(570360285))) {
                            nextScreenState = 56;
                        }
                        // Pressed flags are cleared after every pause-menu action, so one press
                        // cannot trigger a second item on the next frame.
                        clearPressedFlags(-1);
                        break;
                    case 46:
                        if (item.equals(readString(570360065))) {
                            columnIndex = (byte) 0;
                        } else if (item.equals(readString(570360066))) {
                            columnIndex = (byte) 1;
                        } else if (item.equals(readString(570360067))) {
                            columnIndex = (byte) 2;
                        }
                        // The online dialog is shown only once per session, because autoPlay2 is
                        // set after the song list loads.
                        if (connected && !autoPlay2) {
                            buttonEnabled = false;
                            menuMessages[0] = new StringBuffer().append(readString(570360334)).append("|").append(readString(570360270)).toString();
                            dialogNext = 55;
                            altMenuState = 55;
                            nextScreenState = 30;
                            break;
                        }
                        buttonEnabled = true;
                        nextScreenState = 55;
                        break;
                    case 47:
                        if (flags[2] && levelCount >= demoSongLimit) {
                            nextScreenState = 34;
                        }
                        break;
                    case 51:
                        clearItems();
                        cursorA = currentItem;
                        nextScreenState = 52;
                        break;
                    case 52:
                        if (itemEnabled[currentItem]) {
                            clearItems();
                            columnOffsetB = currentItem;
                            nextScreenState = 53;
                        }
                        break;
                    case 56:
                        boolean toggled = false;
                        if (item.startsWith(readString(570360387))) {
                            toggled = true;
                            holdActive = !holdActive;
                        } else if (item.startsWith(readString(570360347))) {
                            toggled = true;
                            option2On = !option2On;
                        } else if (item.startsWith(readString(570360381))) {
                            toggled = true;
                            locked = !locked;
                        } else if (item.startsWith(readString(570360300))) {
                            toggled = true;
                            aborted = !aborted;
                        } else if (item.startsWith(readString(570360406))) {
                            toggled = true;
                            hasBonus = !hasBonus;
                        } else if (item.startsWith("Single key press: ")) {
                            toggled = true;
                            singleKeyPress = !singleKeyPress;
                        } else if (item.startsWith(readString(570360254))) {
                            toggled = true;
                            allHidden = !allHidden;
                        } else if (item.startsWith(readString(570360259))) {
                            toggled = true;
                            // Turning editing on sets bits 0–3 and 8–11 of config, for example
                            // 0x0F0F. Turning it off leaves config unchanged.
                            if (editing = !editing) {
                                for (int i = 0; i < 4; i += 1) {
                                    config |= 1 << i;
                                }
                                for (int i = 0; i < 4; i += 1) {
                                    config |= 1 << i + 8;
                                }
                            }
                        } else if (item.startsWith(readString(570360365))) {
                            toggled = true;
                            canUseBonus = !canUseBonus;
                        }
                        if (toggled) {
                            buildKeyRows();
                            showList(keyRows, readString(570360285));
                            setCursor(index);
                        }
                        break;
                    case 57:
                        boolean changed = false;
                        if (item.startsWith("State Sync")) {
                            changed = true;
                            stateSync = !stateSync;
                        } else if (item.startsWith("Time Sync")) {
                            changed = true;
                            timeSync = !timeSync;
                        } else if (item.startsWith("Realize MIDI")) {
                            changed = true;
                            realizeMidi = !realizeMidi;
                        } else if (item.startsWith("Realize HQ")) {
                            changed = true;
                            realizeHq = !realizeHq;
                        } else if (item.startsWith("Prefetch MIDI")) {
                            changed = true;
                            prefetchMidi = !prefetchMidi;
                        } else if (item.startsWith("Prefetch HQ")) {
                            changed = true;
                            prefetchHq = !prefetchHq;
                        } else if (item.startsWith("CPET MIDI")) {
                            changed = true;
                            cpetMidi = !cpetMidi;
                        } else if (item.startsWith("CPET HQ")) {
                            changed = true;
                            cpetHq = !cpetHq;
                        } else if (item.startsWith("Prepare MIDI")) {
                            changed = true;
                            ppmFlag = !ppmFlag;
                        } else if (item.startsWith("Prepare HQ")) {
                            changed = true;
                            pphFlag = !pphFlag;
                        } else if (item.startsWith("BPM Rounding:")) {
                            changed = true;
                            bpmRounding = !bpmRounding;
                        } else if (item.startsWith("BPM Rounding (half):")) {
                            changed = true;
                            bpmRoundingHalf = !bpmRoundingHalf;
                        } else if (item.startsWith("MIDI Offset")) {
                            changed = true;
                            if ((midiOffset += 100) > 1000) {
                                midiOffset = -1000;
                            }
                        } else if (item.startsWith("HQ Offset:")) {
                            changed = true;
                            if ((hqOffset += 100) > 1000) {
                                hqOffset = -1000;
                            }
                        } else if (item.startsWith("MSQN Error:")) {
                            changed = true;
                            // The MSQN error steps by 1000 up to 10000, then returns to 0.
                            if ((msqnError += 1000) > 10000) {
                                msqnError = 0;
                            }
                        }
                        if (changed) {
                            buildCreditsItems();
                            showList(creditsItems, readString(570360308));
                            setCursor(index);
                        }
                        break;
                    case 61:
                        if (item.equals(readString(570360223))) {
                            nextScreenState = 25;
                        } else if (item.equals(readString(570360183))) {
                            nextScreenState = 27;
                        }
                        break;
                }
                // Every screen except the pause menu (29) is pushed onto the back history before
                // leaving.
                if (nextScreenState != 0) {
                    if (nextScreenState != 29) {
                        addEntry(screenState);
                    }
                }
                // The second switch also handles screens that have no entry in the first switch.
                // Cases that appear in both, such as 47, run twice in the same frame.
                switch (screenState) {
                    case 4:
                        setResourceGroup(indexNames[index]);
                        lastSelection = indexNames[index];
                        nextScreenState = 5;
                        break;
                    case 30:
                        // "Yes" in a confirm dialog goes to dialogNext; any other item goes to
                        // altMenuState. For the online prompts (55, 19), buttonEnabled records
                        // whether the player confirmed.
                        nextScreenState = item.equals(readString(570360383)) ? dialogNext : altMenuState;
                        if ((startPressed = item.equals(readString(570360383))) && dialogNext == 18) {
                        } else if (dialogNext == 55 || dialogNext == 19) {
                            buttonEnabled = startPressed;
                        }
                        break;
                    case 35:
                        if ("2".equals(languageCode)) {
                            nextScreenState = 37;
                        }
                        break;
                    case 47:
                        // In the limited mode (flags[2]), a selection at or past demoSongLimit is
                        // handled by the first switch, which moves it to 34, and is not played
                        // here.
                        if (!(flags[2] && levelCount >= demoSongLimit)) {
                            if (entries2[levelCount].available) {
                                int songIndex = levelCount;
                                activeTrack = (byte) selectedColumn;
                                currentSong = entries2[songIndex];
                                if (connected) {
                                    keyEnabled = false;
                                    buttonEnabled = false;
                                    gameState = 2;
                                    canLoad = false;
                                    hasHqTrack = false;
                                    currentIndex = -1;
                                    if (rowSpecial[songIndex] > 0) {
                                        canLoad = true;
                                    } else {
                                        canLoad = false;
                                    }
                                    if (Options.hqSupported) {
                                        if (rowIcons[songIndex] > 0) {
                                            hasHqTrack = true;
                                        } else {
                                            hasHqTrack = false;
                                        }
                                    }
                                    // Chart data already loaded for this song id skips the
                                    // download prompt.
                                    boolean sameTrackLoaded = currentSong.id == lastTrackId && chartData != null && chartData[1] != null;
                                    // A download confirmation (63) is requested only at difficulty
                                    // 0 or 2, when only the standard track is available and its
                                    // row flag is exactly 1.
                                    if ((difficulty == 0 || difficulty == 2) && canLoad && !hasHqTrack && rowSpecial[songIndex] == 1 && !sameTrackLoaded) {
                                        menuMessages[0] = new StringBuffer().append(readString(570360334)).append("|").append(readString(570360258)).toString();
                                        dialogNext = 100;
                                        altMenuState = 100;
                                        nextScreenState = 63;
                                        addEntry(screenState);
                                    } else if (canLoad || hasHqTrack) {
                                        nextScreenState = 100;
                                    } else {
                                        menuMessages[0] = new StringBuffer().append(readString(570360334)).append("|").append(readString(570360270)).toString();
                                        dialogNext = 100;
                                        altMenuState = 47;
                                        nextScreenState = 30;
                                        addEntry(screenState);
                                    }
                                } else {
                                    canLoad = true;
                                    hasHqTrack = false;
                                    nextScreenState = 100;
                                }
                            }
                        }
                        break;
                    case 48:
                        playerName = getNameString();
                        if (connected) {
                            dialogNext = 60;
                            if (pendingScreen == 46) {
                                altMenuState = 46;
                            } else {
                                altMenuState = 18;
                            }
                            menuMessages[0] = new StringBuffer().append(readString(570360334)).append("|").append(readString(570360270)).toString();
                            nextScreenState = 30;
                        } else {
                            nextScreenState = 46;
                        }
                        break;
                    case 53:
                        if (itemEnabled[currentItem]) {
                            clearItems();
                            saveState();
                            columnOffsetA = currentItem;
                            nextScreenState = 18;
                            // Leaving this screen drops three entries from the back history,
                            // matching the three screens 51, 52 and 53 pushed on the way in.
                            eventCount -= 3;
                        }
                        break;
                    // Volume levels go from 100 down to 20 in steps of 20. The mute item stops all
                    // sound and turns autoPlay off; the other items apply the volume and replay
                    // the preview when autoPlay is on.
                    case 54:
                        if (item.equals(readString(570360354))) {
                            scoreBonus = 100;
                            targetVolume = 100;
                        } else if (item.equals(readString(570360320))) {
                            scoreBonus = 80;
                            targetVolume = 80;
                        } else if (item.equals(readString(570360066))) {
                            scoreBonus = 60;
                            targetVolume = 60;
                        } else if (item.equals(readString(570360213))) {
                            scoreBonus = 40;
                            targetVolume = 40;
                        } else if (item.equals(readString(570360396))) {
                            scoreBonus = 20;
                            targetVolume = 20;
                        } else {
                            item.equals(readString(570360186));
                        }
                        if (item.equals(readString(570360186))) {
                            stopAll();
                            autoPlay = false;
                        } else {
                            setVolume(targetVolume);
                            if (autoPlay) {
                                stopAll();
                                playSound(184549856);
                            } else {
                                setToggleState(false);
                            }
                        }
                        nextScreenState = 1;
                        break;
                    case 59:
                        if (nextEvent == -1) {
                            nextScreenState = 18;
                        } else {
                            nextScreenState = nextEvent;
                        }
                        break;
                    case 63:
                        keyEnabled = item.equals(readString(570360383));
                        nextScreenState = item.equals(readString(570360383)) ? dialogNext : altMenuState;
                        break;
                }
            }
            // The select click is suppressed during intro and loading screens (9–14), on audio and
            // network screens, and on the options toggle that changes sound.
            if (!inTransition && isAutoRepeat && (select || action) && leftIndex != -1 && screenState != 101 && screenState != 54 && screenState != 55 && screenState != 60 && screenState != 14 && screenState != 9 && screenState != 10 && screenState != 11 && screenState != 12 && screenState != 13 && (screenState != 22 || !getCurrentItem().startsWith(readString(570360313)))) {
                stopAll();
                playSound(0);
            }
            switch (screenState) {
                case 2:
                    screenState = 3;
                    subStep = 0;
                    break;
                // subStep 0–7 spreads the startup work across frames so that each update stays
                // short. Step 7 resets subStep to 0, and it is then incremented to 1 straight
                // away.
                case 3:
                    // Loading runs one step per update
                    switch (subStep) {
                        case 0:
                            loadIndex();
                            readString(570360190).toString();
                            resetDotAnimation();
                            break;
                        case 1:
                            fontRenderer = new Font2(-65536L);
                            break;
                        case 2:
                            loadSettings(false);
                            break;
                        case 3:
                            layoutScreen(((Displayable) canvas).getWidth(), ((Displayable) canvas).getHeight());
                            break;
                        case 4:
                            loadProgress();
                            break;
                        case 5:
                            Options.init();
                            break;
                        case 6:
                            loadState(true);
                            break;
                        case 7:
                            Options.finish();
                            subStep = 0;
                            if (downloadState == -1) {
                                nextScreenState = 4;
                            } else {
                                nextScreenState = 5;
                            }
                            break;
                    }
                    subStep++;
                    break;
                case 5:
                    // loadStage returns true when the last stage is done. subStep advances on
                    // every call until then.
                    if (loadStage(subStep++)) {
                        subStep = 0;
                        stopDotAnimation();
                        nextScreenState = 6;
                    }
                    break;
                case 7:
                case 8:
                    autoPlay = startPressed;
                    if (autoPlay) {
                        modeTwoOn = false;
                    }
                    if (connected && hasHeader) {
                        nextScreenState = 64;
                    } else if (bgAppsNotify != null) {
                        nextScreenState = 65;
                    } else {
                        nextScreenState = 9;
                    }
                    break;
                // Delta is capped at 200 ms so that a long frame cannot skip the slide-in
                // animation.
                case 9:
                    barCount += Math.min(delta, 200);
                    if (action) {
                        nextScreenState = 12;
                    } else if (barCount > 1500) {
                        nextScreenState = 10;
                    } else {
                        // Bounce every 500 ms while sliding in over 1500 ms
                        int phase = barCount % 500 - 250;
                        anchorY = boardX * phase * phase / 62500;
                        anchorX = screenWidth - centerX3 + centerX3 * (1500 - barCount) / 1500;
                        activeVisualizer = frames[0];
                    }
                    break;
                case 10:
                    if (action) {
                        nextScreenState = 12;
                    } else {
                        if (updateTimer(1, delta)) {
                            ++barCount;
                        }
                        // barCount was left above 1500 by state 9, so this indexes frames only if
                        // frames is that long. Otherwise the screen moves straight on to 11.
                        if (barCount < frames.length) {
                            activeVisualizer = frames[barCount];
                        } else {
                            nextScreenState = 11;
                        }
                    }
                    break;
                case 11:
                    if (action || updateTimer(1, delta)) {
                        nextScreenState = 12;
                    }
                    break;
                case 12:
                    // The screen waits until worker thread 0 has cleared its slot.
                    if (threads[0] == null) {
                        nextScreenState = 13;
                    }
                    break;
                case 13:
                    if (action || updateTimer(1, delta)) {
                        activeScreen = null;
                        nextScreenState = 14;
                    } else {
                        barCount += delta;
                    }
                    break;
                case 14:
                case 15:
                    // The first frame arms a 3 s timer. After that, a key press or timeout sets
                    // nextScreenState to the current state, which asks processState to move on.
                    if (!isActive(0)) {
                        setTimer(0, 3000);
                    } else if (action || updateTimer(0, delta)) {
                        nextScreenState = screenState;
                    }
                    break;
                case 17:
                    nextScreenState = 18;
                    break;
                case 19:
                    // Network screens wait until animOffset2 reaches 100 and the matching worker
                    // thread slot is null. While the thread is still running, the scroll is reset
                    // each frame.
                    if (connected && animOffset2 >= 100) {
                        if (null == threads[8]) {
                            if (gameState == 4 && entries != null && entries.length > 0) {
                                nextScreenState = 20;
                            } else {
                                nextScreenState = 59;
                                nextEvent = 18;
                            }
                        } else {
                            resetScroll();
                        }

                    }
                    break;
                case 24:
                    if (animOffset2 >= 100) {
                        if (null == threads[10]) {
                            nextScreenState = 1;
                        } else {
                            resetScroll();
                        }
                    }
                    break;
                case 27:
                    if (isHeldFlag(512) && cheatsEnabled2) {
                        blinkState = !blinkState;
                        nextScreenState = 27;
                    }
                    break;
                case 28:
                    stopAll();
                    nextScreenState = 100;
                    break;
                case 37:
                    lastName = pendingMenu;
                    nextScreenState = 39;
                    break;
                case 50:
                    if (animOffset2 >= 100) {
                        if (null == threads[9]) {
                            nextScreenState = 49;
                        } else {
                            resetScroll();
                        }
                    }
                    break;
                case 55:
                    if (animOffset2 >= 100) {
                        if (null == threads[6]) {
                            // A null song list means loading failed. Offline, that leaves the
                            // screen on 55; online, it goes to 59.
                            if (entries2 != null) {
                                nextScreenState = 47;
                                if (connected) {
                                    if (recordsDirty) {
                                        autoPlay2 = true;
                                    }
                                } else {
                                    autoPlay2 = true;
                                }
                            } else if (connected) {
                                nextScreenState = 59;
                            }
                        } else {
                            resetScroll();
                        }
                    }
                    break;
                case 58:
                    if (null == threads[6]) {
                        nextScreenState = 18;
                    }
                    break;
                case 60:
                    if (connected) {
                        if (animOffset2 >= 100) {
                            if (null == threads[7]) {
                                if (gameState == 4) {
                                    nextScreenState = pendingScreen;
                                    pendingScreen = -1;
                                } else {
                                    nextScreenState = 59;
                                    if (pendingScreen == 46) {
                                        nextEvent = pendingScreen;
                                    } else {
                                        nextEvent = 18;
                                    }
                                    pendingScreen = -1;
                                }
                            } else {
                                resetScroll();
                            }
                        } else if (gameState == 0) {
                            nextScreenState = 59;
                            if (pendingScreen == 46) {
                                nextEvent = pendingScreen;
                            } else {
                                nextEvent = 18;
                            }
                            pendingScreen = -1;
                        }
                    }
                    break;
            }
        }
        if (nextScreenState != 0) {
            processState(nextScreenState);
        }
    }
}
