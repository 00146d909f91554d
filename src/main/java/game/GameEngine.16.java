package game;

import java.util.Vector;
import javax.microedition.lcdui.Graphics;

public final class GameEngine {
    private int[] values;
    private int valueCount;

    public static final boolean[] flags = new boolean[3];
    public static boolean connected = false;

    public static boolean cheatsEnabled = false;

    private static int tickCount = 0;
    private static boolean suspended = false;
    private static boolean firstRun = true;

    public static int screenHeight;
    public static int screenWidth;

    private static int baseY3;
    private static int centerX4;

    private static Graphics bufferGraphics = null;
    private static int bufferMode = 0;
    private static int[] data;
    private static int stepIndex = 0;

    private static Thread loaderThread;

    private static String versionCode;
    private static String statusText;
    public static String levelName;

    private static boolean debugMode = false;
    public static boolean cheatsEnabled2;
    private static boolean secondToggleHidden = false;
    private static int selectedIndex;

    private static boolean firstFrame = true;

    private static boolean autoPlay3 = false;
    private static boolean prefetchMidi = false;
    private static boolean prefetchHq = false;
    private static boolean realizeMidi = false;
    private static boolean realizeHq = false;
    private static boolean cpetMidi = false;
    private static boolean cpetHq = false;

    private static String[] menuItems = null;

    private static String scoreText;
    private static String footerText3;
    private static String creditsText;
    private static String creditsText2;
    private static String legalText;

    private static boolean autoPlay;
    private static boolean modeTwoOn;
    private static byte modeByte;

    private static boolean hasBonus;
    private static boolean singleKeyPress;
    private static boolean allHidden;
    private static boolean editing;
    private static boolean aborted;
    private static boolean canUseBonus;
    private static boolean option2On;
    private static boolean option3On;
    private static boolean option4On;

    private static int linesLeft;
    private static int columnWidth;
    private static int gridRows;
    private static int gridColumns;
    private static int gridOffset;
    private static byte difficulty3;
    private static int[][] cellFlags;
    private static int[] frameIds;

    private static int midiOffset;
    private static int hqOffset;

    private static boolean ppmFlag;
    private static boolean pphFlag;
    private static boolean bpmRounding;
    private static boolean bpmRoundingHalf;
    private static int msqnError;

    private static Sprite2 bottomBar;
    private static Sprite2[] buttonSprites;
    private static int[] buttonX;

    private static boolean timeSync;
    private static boolean stateSync;

    private static int buttonY;

    private static Sprite2 backgroundSprite2;

    private static int messageOffset;

    private static String[] buttonLabels2;

    public static char[] leftLabelsAlt;
    public static char[] helpChars;
    public static char[] alternateLabels;

    private static String[] menuEntries;
    private static int menuEntryCount;

    private static String timerFormat;
    private static int timeLeft;

    private static Sprite2 dotSprite;
    private static Sprite2 buttonSprite2;
    private static int dotSpacing;
    private static int dotHeight;

    private static Font2 currentPanel;

    private static boolean cacheDisabled;

    private static int entryFlags;

    private static char[][] menuCharGroups;

    public static final String[] menuMessages;

    public static String[] menuMain;

    private static String[] helpTexts;
    private static String[] mainRows;

    public static String[] buttonLabels;

    private static String[] keyRows;
    private static String[] syncRows;

    private static int screenState;

    public static Font2 fontRenderer;
    public static Font2 labelFont;
    public static Font2 valueFont;

    private static int[] eventQueue;
    private static int eventCount;
    private static int anchorX;
    private static int anchorY;
    private static int barCount;
    private static int boardY;
    private static int boardMinX;

    public static GameEngine activeScreen;
    private static GameEngine activeVisualizer;
    private static GameEngine[] frames;
    private static GameEngine extraVisualizer;

    private static int loadedCount;
    private static int loadProgress;

    private static boolean hasLoadedMenu;
    private static boolean initialized;
    private static boolean dotsVisible;

    private static int dotPhase;
    private static int dotTimer;

    static void resetDotAnimation() {
        dotPhase = 0;
        dotTimer = 0;
        dotsVisible = true;
    }

    private static void hideDots() {
        dotsVisible = false;
    }

    // Advances the loading dots by one step every 200 ms, cycling through 0..3 dots.
    private static void updateDots(int elapsed) {
        // Any leftover time past 200 ms is discarded instead of carried over, so a long frame
        // advances at most one phase.
        if ((dotTimer += elapsed) >= 200) {
            dotTimer = 0;
            dotPhase = (dotPhase + 1) % 4;
        }
    }

    private static void paintScreen(Graphics graphics) {
        // States of 100 and above are in-game screens that start from a black clear. Lower values
        // are loading and splash states, and each clears the screen its own way.
        if (screenState >= 100) {
            fillScreen(graphics, 0);
            switch (screenState) {
                case 101:
                    drawScene(graphics);
                    paintHud(graphics, true);
                    break;
                case 104: {
                    drawBackground(graphics);
                    drawOverlay(graphics);
                    drawCounters(graphics);
                    char[] glyphs = menuCharGroups[0];
                    char[] starts = menuCharGroups[1];
                    char[] lengths = menuCharGroups[2];
                    // Centres the block of lines vertically on baseY3. The char width serves as
                    // the line height, so n lines start n * width / 2 above the centre.
                    int y = baseY3 - currentPanel.getCharWidth() * starts.length / 2;
                    for (int line = 0; line < starts.length; line++) {
                        currentPanel.drawChar(graphics, glyphs, starts[line], lengths[line], centerX4, y,
                                0, 0, screenWidth, screenHeight, 0x11);
                        y += currentPanel.getCharWidth();
                    }
                    break;
                }
                case 105:
                    drawBackground(graphics);
                    backgroundSprite2.draw(graphics);
                    drawOverlay(graphics);
                    drawCounters(graphics);
                    paintHud(graphics, false);
                    buttonSprites[0].drawAt(graphics, buttonX[0], buttonY);
                    buttonSprites[1].drawAt(graphics, buttonX[1], buttonY);
                    buttonSprites[2].drawAt(graphics, buttonX[2], buttonY);
                    break;
                case 110:
                    drawBackground(graphics);
                    backgroundSprite2.draw(graphics);
                    drawOverlay(graphics);
                    drawCounters(graphics);
                    drawPanel(graphics);
                    paintHud(graphics, false);
                    buttonSprite2.draw(graphics);
                    labelFont.drawString(graphics, buttonLabels2[6], centerX4, baseY3 - labelFont.getCharWidth(), 0x11);
                    if (dotSprite != null) {
                        // Starts the first dot so the row of difficulty3 dots, dotSpacing apart,
                        // is centred on centerX4. For example, 3 dots at spacing 10 put the first
                        // at centerX4 - 15 + 5 = centerX4 - 10.
                        int x = centerX4 - (difficulty3 * dotSpacing >> 1) + (dotSpacing >> 1);
                        for (int dot = 0; dot < difficulty3; dot++) {
                            dotSprite.drawAt(graphics, x, baseY3 + (dotHeight >> 1) + 2);
                            x += dotSpacing;
                        }
                    }
                    break;
                case 111:
                    drawScene(graphics);
                    paintHud(graphics, false);
                    currentPanel.drawString(graphics, replaceAll(timerFormat,
                            "%0", new StringBuffer().append("").append(timeLeft / 1000 + 1).toString()), centerX4,
                            baseY3 - messageOffset, 3);
                    break;
                default:
                    break;
            }
        } else switch (screenState) {
            case 2:
            case 3:
            case 5:
                resetClip(graphics);
                fillScreen(graphics, 0);
                graphics.setColor(0xFFFFFF);
                if (dotsVisible) {
                    StringBuffer buffer = new StringBuffer();
                    // Only state 5 adds the text prefix. States 2 and 3 show the dots alone.
                    if (screenState >= 4) {
                        buffer.append(readString(570360190));
                    }
                    // Draws dotPhase dots, 0 to 3, as advanced by updateDots.
                    for (int dot = 0; dot < dotPhase; dot++) buffer.append('.');
                    graphics.drawString(buffer.toString(), centerX4, screenHeight / 2, 0x11);
                    if (cheatsEnabled2) {
                        graphics.drawString(Options.subtitle, centerX4, screenHeight / 2 + 15, 0x11);
                    }
                }
                break;
            case 9:
            case 10:
            case 11:
                // The loading and splash states set firstFrame on every paint, so the next
                // non-loading frame sees it as true.
                firstFrame = true;
                if (activeVisualizer != null) {
                    activeVisualizer.drawSprite(graphics, anchorX, anchorY);
                }
                break;
            case 12:
                firstFrame = true;
                activeScreen.drawSprite(graphics, boardY, boardMinX);
                break;
            case 13:
                firstFrame = true;
                graphics.setColor(0);
                activeScreen.drawSprite(graphics, boardY, boardMinX);
                // Stripe thickness in pixels: height * barCount * 4 / 30000, plus 1, so every
                // stripe is at least one line. For example, height 200 and barCount 500 give
                // 400000 / 30000 = 13, so 14 lines.
                int l = (activeScreen.getHeight2() * barCount << 2) / 1000 / 10 / 3 + 1;
                // Draws ten horizontal stripes evenly spaced down the visualizer, each l lines
                // thick, in the colour set just above.
                for (int i1 = 0; i1 < 10; i1++) {
                    int k = activeScreen.getWidth2();
                    int j = anchorY + activeScreen.getHeight2() * i1 / 10;
                    for (int i2 = 0; i2 < l; i2++) graphics.drawLine(anchorX, j + i2, anchorX + k, j + i2);

                }

                break;
            case 14:
            case 15:
                fillScreen(graphics, 0xFFFFFF);
                activeVisualizer.drawSpriteAligned(graphics, screenWidth >> 1, screenHeight >> 1, 3, 0);
                break;
            default:
                break;
        }
        // paint2 runs after every state, including unknown ones, so whatever it draws sits on top
        // of all screens.
        paint2(graphics);
    }

    // Packs the current entry flags into the upper 16 bits.
    private static void addEntry(int i) {
        // Packs entryFlags into the upper 16 bits and the entry value into the lower 16 by OR.
        // Values outside 0..65535, or negative, spill into the flag half. There is no bounds
        // check, so callers must keep eventCount below eventQueue.length.
        eventQueue[eventCount++] = (entryFlags << 16) | i;
    }

    private static void setToggleState(boolean flag) {
        boolean autoPlayBuf = autoPlay;
        boolean modeTwoBuf = modeTwoOn;
        // Because of "false &", the second term is always false, so this is just !flag &&
        // !autoPlayBuf. With flag false the autoPlay setting flips, and with flag true it is
        // cleared.
        autoPlay = !flag && !autoPlayBuf || false & flag & autoPlayBuf;
        // This reduces to flag && !modeTwoBuf. With flag true the mode-two setting flips from its
        // saved value, and with flag false it is cleared.
        modeTwoOn = flag && !modeTwoBuf || false & modeTwoBuf;
        // The branches below test the saved values, not the fields just written, so they see the
        // state from before this call.
        if (flag && !modeTwoBuf) {
            vibrate();
            return;
        }
        if (!flag) {
            if (autoPlayBuf) {
                stopAll();
                return;
            }
            playSound(184549856);
        }
    }

    /**
     * Runs one step of staged loading. It returns true only for the final stage, 10, so the caller
     * knows loading has finished. Unknown stages do nothing and return false.
     */
    private static boolean loadStage(int stage) {
        boolean render = false;
        switch (stage) {
            case 0:
                loadResources(readIntArray(622330227));
                break;
            case 1:
                activeScreen = new GameEngine(loadData(33554904));
                // The source data is dropped from the cache once the screen object is built from
                // it.
                removeCached(33554904);
                break;
            case 2:
                loadPlayer(184549941, null, 0);
                loadPlayer(184549927, null, 0);
                loadPlayer(184549856, null, 0);
                break;
            case 3:
                loadPlayer(0, null, 0);
                loadPlayer(0, null, 0);
                loadPlayer(0, null, 0);
                break;
            case 4:
                alternateLabels = readString(570360250).toCharArray();
                helpChars = readString(570360407).toCharArray();
                leftLabelsAlt = readString(570360265).toCharArray();
                break;
            case 5:
                Vector v = new Vector(20);

                // The order of rows here fixes the menu index of each entry. Conditional rows
                // shift every later index, so selection handling must use the same conditions.
                if (flags[2]) {
                    v.addElement(readString(570360400));
                    v.addElement(readString(570360322));
                } else {
                    v.addElement(readString(570360386));
                    v.addElement(readString(570360402));
                }
                if (flags[0]) {
                    // Falls back to the stored default name when levelName is unset.
                    v.addElement(levelName == null ? readString(570360307) : levelName);
                }

                v.addElement(readString(570360309));

                if (cheatsEnabled) {
                    v.addElement(readString(570360269));
                }

                if (connected) {
                    v.addElement(readString(570360203));
                }

                v.addElement(readString(570360363));
                v.addElement(readString(570360351));
                if (cheatsEnabled2) {
                    v.addElement(readString(570360285));
                    v.addElement(readString(570360308));
                }
                v.addElement(readString(570360379));
                menuMain = toStringArray(v);
                break;
            case 6:
                buildMainMenu();
                break;
            case 7:
                buttonLabels = new String[]{readString(570360370), readString(570360383)};
                break;
            case 8:
                // Stages 8 to 10 skip work after the first full load, but stage 10 still reports
                // completion.
                if (!initialized) {

                    fontRenderer = new Font2(144117077911798351L);
                    labelFont = new Font2(144117589012906519L);
                    valueFont = new Font2(144117550358200867L);
                }
                break;
            case 9:
                if (!initialized) {
                    loadTables();
                    ensureBlock(3, 0);
                    ensureBlock(5, 0);
                }
                break;
            case 10:
                if (!initialized) {
                    initOptions();
                }
                render = true;
                break;
            default:
                break;
        }
        return render;
    }

    public static void loadStrings() {
        try {
            // A short pause before heavy loading, likely to let other threads run. Interruption is
            // ignored.
            Thread.sleep(20);
        } catch (Exception e) {
        }
        int[] resourceIds = readIntArray(622330228);
        int[] frameRes = readIntArray(622330224);
        int[] extraRes = readIntArray(622330225);
        // loadProgress is set to absolute values at these checkpoints, 55 then 77 then 78, rather
        // than accumulating from earlier stages.
        loadProgress = 55;
        if (flags[2]) {
            menuMessages[3] = readString(570360400);
            creditsText = readString(570360353);
            creditsText2 = readString(570360197);
            legalText = readString(570360362);
            if (scoreText == null) {
                scoreText = "2".equals(versionCode) ? readString(570360369) : readString(0);
            }
            footerText3 = readString(570360291);
        }
        loadProgress += 22;
        levelName = readString(570360307);
        loadProgress++;
        loadedCount = 0;
        loadResources(resourceIds);
        // Caching is turned off while the frame and extra visualizers load and back on afterwards,
        // so those loads skip the cache. If a load throws, the flag stays set.
        cacheDisabled = true;
        int i;
        frames = new GameEngine[frameRes.length];
        for (i = 0; i < frameRes.length; i++) {
            frames[i] = new GameEngine(loadData(frameRes[i]));
            loadedCount++;
        }
        // Only the first extra resource is used. An empty array throws here.
        extraVisualizer = new GameEngine(loadData(extraRes[0]));
        cacheDisabled = false;
        readString(570360337);
        Vector vector = new Vector();
        for (i = 0; i < ColorPalette.textIds.length; i++) {
            // Zero ids are skipped. Entries past index 16 are included only when connected.
            if (ColorPalette.textIds[i] != 0 && (i <= 16 || connected)) {
                String s = readString(ColorPalette.textIds[i]);
                if (570360237 == ColorPalette.textIds[i]) {
                    s = formatString(s, new String[]{readString(570360380),
                            readString(570360327), readString(570360390)});
                } else if (570360236 == ColorPalette.textIds[i]) {
                    s = formatString(s, new String[]{readString(570360380),
                            readString(570360327), readString(570360390)});
                } else if (570360242 == ColorPalette.textIds[i]) {
                    s = formatString(s, new String[]{readString(570360333),
                            readString(570360332), readString(570360330)});
                }
                vector.addElement(s);
                // The first six entries appear three times each, so menuEntries indices run ahead
                // of textIds indices by two for each earlier entry below 6.
                if (i < 6) {
                    vector.addElement(s);
                    vector.addElement(s);
                }
            }
        }
        // menuEntryCount always equals menuEntries.length after this.
        menuEntries = new String[menuEntryCount = vector.size()];
        for (i = 0; i < menuEntries.length; i++) {
            menuEntries[i] = vector.elementAt(i).toString();
        }
    }

    private static void buildStatusMenu() {
        Vector vector = new Vector(4);
        // Each hidden toggle removes its row, so row positions depend on debugMode,
        // secondToggleHidden and hasLoadedMenu.
        if (!debugMode) {
            vector.addElement(new StringBuffer().append(readString(570360313)).append(" ")
                    .append(autoPlay ? readString(570360368) : readString(570360186)).toString());
        }
        if (!secondToggleHidden) {
            vector.addElement(new StringBuffer().append(readString(570360221)).append(" ")
                    .append(modeTwoOn ? readString(570360368) : readString(570360186)).toString());
        }
        if (hasLoadedMenu) {
            vector.addElement(readString(570360297));
            if (Options.extraEnabled && connected) {
                vector.addElement(readString(570360304));
            }
        }
        mainRows = toStringArray(vector);
    }

    public static void buildMainMenu() {
        Vector vector;
        (vector = new Vector(8)).addElement(readString(570360200));
        if (cheatsEnabled2) {
            vector.addElement(readString(570360285));
        }

        if (!flags[2]) {
            vector.addElement(readString(570360211));
        }
        vector.addElement(readString(570360363));
        vector.addElement(readString(570360223));
        vector.addElement(readString(570360187));
        helpTexts = toStringArray(vector);
    }

    private static void buildOptionsMenu() {
        Vector vector;
        (vector = new Vector(10))
                .addElement(new StringBuffer().append(readString(570360387)).append(hasBonus ? "On" : "Off").toString());
        vector.addElement(new StringBuffer().append(readString(570360300)).append(aborted ? "On" : "Off").toString());
        vector.addElement(
                new StringBuffer().append(readString(570360347)).append(singleKeyPress ? "On" : "Off").toString());
        vector.addElement(
                new StringBuffer().append(readString(570360381)).append(allHidden ? "On" : "Off").toString());
        vector.addElement(new StringBuffer().append(readString(570360406)).append(editing ? "On" : "Off").toString());
        vector.addElement(new StringBuffer().append("Single key press: ").append(canUseBonus ? "On" : "Off").toString());
        vector.addElement(
                new StringBuffer().append(readString(570360254)).append(option2On ? "On" : "Off").toString());
        vector.addElement(new StringBuffer().append(readString(570360259)).append(option3On ? "On" : "Off").toString());
        vector.addElement(
                new StringBuffer().append(readString(570360365)).append(option4On ? "On" : "Off").toString());
        keyRows = toStringArray(vector);
    }

    private static void buildSyncMenu() {
        Vector vector = new Vector(15);
        // This comparison is always true, so the six sync rows are always present.
        if ("midp20".equals("midp20")) {
            vector.addElement(
                    new StringBuffer().append("State Sync: ").append(stateSync ? "On" : "Off").toString());
            vector.addElement(new StringBuffer().append("Time Sync: ").append(timeSync ? "On" : "Off").toString());
            vector.addElement(new StringBuffer().append("Realize MIDI: ").append(realizeMidi ? "On" : "Off").toString());
            vector.addElement(new StringBuffer().append("Realize HQ: ").append(realizeHq ? "On" : "Off").toString());
            vector.addElement(
                    new StringBuffer().append("Prefetch MIDI: ").append(prefetchMidi ? "On" : "Off").toString());
            vector.addElement(new StringBuffer().append("Prefetch HQ: ").append(prefetchHq ? "On" : "Off").toString());
        }
        vector.addElement(new StringBuffer().append("MIDI Offset: ").append(midiOffset).toString());
        // The HQ rows exist only when connected, which shifts the index of every later row.
        if (connected) {
            vector.addElement(new StringBuffer().append("HQ Offset: ").append(hqOffset).toString());
        }
        vector.addElement(new StringBuffer().append("CPET MIDI: ").append(cpetMidi ? "On" : "Off").toString());
        if (connected) {
            vector.addElement(new StringBuffer().append("CPET HQ: ").append(cpetHq ? "On" : "Off").toString());
        }
        vector.addElement(new StringBuffer().append("Prepare MIDI: ").append(ppmFlag ? "On" : "Off").toString());
        if (connected) {
            vector.addElement(new StringBuffer().append("Prepare HQ: ").append(pphFlag ? "On" : "Off").toString());
        }
        vector.addElement(
                new StringBuffer().append("BPM Rounding: ").append(bpmRounding ? "On" : "Off").toString());
        vector.addElement(new StringBuffer().append("BPM Rounding (half): ").append(bpmRoundingHalf ? "On" : "Off")
                .toString());
        vector.addElement(new StringBuffer().append("MSQN Error: ").append(msqnError).toString());

        syncRows = toStringArray(vector);
    }

    public static void resetSettings() {

        // Deletes both stores before resetting and saving, so saveState writes fresh data rather
        // than merging with old records.
        deleteRecordStore(1);
        deleteRecordStore(0);
        resetState(true);
        saveState();

        // When connected, remote records are also reset by saving null.
        if (connected) saveRecords((Record[]) null);
    }
}
