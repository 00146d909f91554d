package game;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameEngine
{
    private Image image;
    private Image[] images;
    private int[] pixelBuffer;
    // Width in bits 0-11, height in bits 12-23, flags from bit 24 up.
    private int flags3;
    /**
     * Field initializers written above the static block run first, in textual order, before the
     * block's assignments.
     */
    public static final boolean[] flags = new boolean[3];
    public static byte difficulty = 0;
    public static boolean connected = false;
    public static boolean cheatsEnabled = false;
    public static GameCanvas canvas;
    public static GameLoop input;
    private static int tickCount = 0;
    private static int frameCounter2 = 0;
    private static boolean paused = false;
    /**
     * There are 13 fixed slots. Any index used must stay within 0 to 12.
     */
    public static Thread[] threads = new Thread[13];
    public static int frameCount;
    private static boolean isFirstRun = true;
    private static boolean finished2 = true;
    private static boolean exitRequested = false;
    public static Display display;
    public static int screenHeight;
    public static int screenWidth;
    private static int baseY3;
    private static int centerX4;
    private static boolean buffered;
    private static Image bufferImage;
    private static Graphics bufferGraphics;
    private static int bufferMode;
    private static int[] rgbBuffer;
    private static int[] data;
    private static Image noteImage;
    private static Graphics canvas2;
    private static String orientation;
    private static int elapsedTicks;
    private static int savedWidth;
    /**
     * There are 11 fixed entries, and every one starts as null.
     */
    private static String[] controlTable = new String[11];
    private static String lastName;
    private static long startTime;
    private static long frameDelta;
    private static long lastTime;
    public static int difficulty2 = 0;
    public static Thread gameThread;
    private static Thread loaderThread;
    private static String languageCode;
    private static String statusText;
    public static String levelName;
    private static boolean debugMode;
    private static boolean noVibrationFlag;
    private static boolean forceReload;
    public static boolean cheatsEnabled2;
    private static boolean locked2;
    public static boolean ignoreNotify = true;
    private static int activeMode;
    private static String hostName;
    private static boolean firstFrame = true;
    private static String levelName2;
    private static boolean hasHeader;
    private static String bgAppsNotify;
    private static boolean autoPlay3;
    private static boolean prefetchMidi;
    private static boolean prefetchHq;
    private static boolean realizeMidi;
    private static boolean realizeHq;
    private static boolean cpetMidi;
    private static boolean cpetHq;
    private static boolean inTransition;
    private static boolean finishedFlag;
    private static int messageIndex = 0;
    private static String[] messageLines = null;
    private static String demoUrl;
    private static String scoreText;
    private static String footerText3;
    private static String creditsText;
    private static String creditsText2;
    private static String legalText;
    private static int demoPlayLimit;
    private static int collected;
    private static int demoTimeLimit;
    private static int elapsedTime;
    private static String targetScreen;
    private static int demoSongLimit;
    private static int demoSongTimeLimit;
    private static int counter;
    private static boolean dirty;
    private static boolean finished;
    private static boolean canvasReady;
    private static Player backgroundMusic;
    private static Hashtable players;
    private static boolean autoPlay;
    private static boolean modeTwoOn;
    private static int scoreBonus;
    private static int bpmValue;
    private static int adjustedBpm;
    private static byte pendingState;
    private static int hudWidth;
    private static int hudHeight;
    private static int lastTier;
    private static boolean holdActive;
    private static boolean option2On;
    private static boolean locked;
    private static boolean hasBonus;
    private static boolean aborted;
    private static boolean singleKeyPress;
    private static boolean allHidden;
    private static boolean editing;
    private static boolean canUseBonus;
    private static int rankThresholdOne;
    private static int rankThresholdTwo;
    private static int rankThresholdThree;
    private static int rankThresholdFour;
    private static byte displayMode;
    private static int lanePeriod;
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
    private static int rowStep;
    private static int columnWidth;
    private static int missedNotes;
    private static int cleanHits;
    private static int hitsMissed;
    private static int holdCount;
    private static int maxCount;
    private static int accuracyPercent;
    private static int baseScore;
    private static byte laneMode;
    private static Note[] notes;
    private static int comboStreak;
    private static int bestStreak;
    private static int energyPercent;
    private static boolean notesLoaded;
    private static int boostCount;
    private static int boostEnergy;
    private static int markerCount;
    private static Lane[] lanes;
    private static int consecutive;
    private static int[][] laneTable;
    private static int[] laneOrder;
    private static int sectionCount;
    private static int[] noteTimes;
    private static int[] noteKeys;
    private static int timeBase;
    private static int rowCount;
    private static int cellCount;
    private static int currentSpeed;
    private static int activeChannel;
    private static int displayStart;
    private static int lastScrollRow;
    private static int pauseTimer;
    private static int rowIndex;
    private static int midiOffset;
    private static int hqOffset;
    private static boolean ppmFlag;
    private static boolean pphFlag;
    private static boolean bpmRounding;
    private static boolean bpmRoundingHalf;
    private static int msqnError;
    private static boolean autoHold;
    private static int bonusTimer;
    private static int headerSkip;
    private static int dataSkip;
    private static boolean adjustTempo;
    private static Sprite2 noteSprite;
    private static Sprite2[] laneSprites;
    private static Sprite2[] hitSprites;
    private static Sprite2[] keySprites;
    private static Sprite2[][] noteFrames;
    private static Sprite2[][] effectFrames;
    private static Sprite2 frameSprite;
    private static Sprite2 headerSprite;
    private static Sprite2 footerSprite;
    private static Sprite2 scoreSprite;
    private static Sprite2 gaugeSprite;
    private static Sprite2 rankSprite;
    private static Sprite2 digitSprite;
    private static Sprite2 markerSprite;
    private static Sprite2 titleSprite;
    private static Animation[] animations;
    private static int[] laneX;
    private static int[] laneY;
    private static int[] laneWidth;
    private static int[] laneHeight;
    private static int[] laneColors;
    private static int centerX2;
    private static int centerY2;
    private static int halfWidth;
    private static int halfHeight;
    private static int trackWidth;
    private static int clipX;
    private static int clipY;
    private static int clip2X;
    private static int clip2Y;
    private static int baseX;
    private static int baseY;
    private static int[] markerX;
    private static int[] markerY;
    private static int extraX;
    private static int marginTop;
    private static int offsetX;
    private static int offsetY;
    private static int barX;
    private static int barY;
    private static int leftPad;
    private static int scrollY;
    private static int leftX;
    private static int leftEdge;
    private static int bottomEdge;
    private static int bottomX;
    private static int centerX;
    private static int centerY;
    private static int lane1X;
    private static int lane1Y;
    private static int boxX;
    private static int boxY;
    private static int spacing;
    private static int clockSlot;
    private static byte[] buffer;
    private static byte[] channelFlags;
    private static int fadeInTicks;
    private static int fadeOutTicks;
    private static int offsetBack;
    private static boolean hasFourLanes;
    private static byte pauseTimer2;
    private static int returnCode;
    private static int clockScale;
    private static int hitCount;
    private static int lastRow;
    private static int rowRemainder;
    private static int scrollX;
    private static int scrollY2;
    private static int scrollFine;
    private static int scrollScale;
    private static boolean timeSync;
    private static boolean stateSync;
    private static boolean leftPressed;
    private static boolean rightPressed;
    private static boolean downPressed;
    private static boolean rotatePressed;
    private static int noteDx;
    private static int noteDy;
    private static int noteRenderY;
    private static int noteRenderX;
    private static int cellFlags2;
    private static int halfHeight2;
    private static int laneIndex;
    private static int rowIndexDraw;
    private static int labelY;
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
    private static int lineStart;
    private static int pendingCommand;
    private static int baseY2;
    private static int barStart;
    private static int barLength;
    private static int barGap;
    private static int statusX;
    private static int statusY;
    private static int barOriginX;
    private static int barOriginY;
    private static int barX2;
    private static int barY2;
    private static int barScale;
    private static int barBottom;
    private static int progressX;
    private static int progressY;
    private static int progressScale;
    private static int progressScaleY;
    private static int percentPad;
    private static int messageOffset;
    private static int messageWidth;
    private static int messageHeight;
    private static int messageX;
    private static int messageY2;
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
    private static int messageStart;
    private static int lastComboValue;
    private static boolean showBackground;
    private static boolean showGauge;
    private static boolean showButtons;
    private static boolean showEffect;
    private static int nokiaGOffset;
    private static byte responseOkCode;
    private static byte clientLevel;
    private static byte clientType;
    private static byte clientVersion;
    public static int gameState;
    private static short cursorIndex;
    private static byte[] payload;
    private static byte[] packetHeader;
    private static byte packetFlags;
    public static byte[][] chartData;
    private static int[] chunkOffsets;
    private static int chunkIndex;
    private static HttpConnection connection;
    private static OutputStream outStream;
    private static DataInputStream inStream;
    private static byte[] responseBytes;
    private static Random random;
    private static boolean[] timerActive;
    private static int[] timerValues;
    private static int[] timerReset;
    private static int[] clipStack;
    private static int clipStackSize;
    private static int comboTimer;
    private static int cursor;
    private static int actionFlags;
    private static int leftKeyCode;
    private static int rightKeyCode;
    private static int backKeyCode;
    private static boolean flipped;
    private static Command leftCommand;
    private static Command rightCommand;
    private static char[] leftLabels;
    private static char[] rightLabels;
    private static int padding;
    public static char[] leftLabelsAlt;
    public static char[] helpChars;
    public static char[] alternateLabels;
    private static GameEngine instance;
    private static int leftIndex;
    private static int rightIndex;
    private static int leftKeyOffset;
    private static int rightKeyOffset;
    private static int leftCommandType;
    private static int rightCommandType;
    private static boolean hasKeyRemap;
    private static int[] keyRemap;
    private static final char[] emptyLabels;
    private static int labelWidth;
    private static int layerItemWidth;
    private static int bottomMargin;
    private static int animOffset;
    private static boolean isKeysCleared;
    private static int spriteIdA;
    private static int bodyRow;
    private static int spriteIdC;
    private static int currentFrameId;
    private static int areaTopIndex;
    private static int areaWidthIndex;
    private static int areaHeightIndex;
    private static int areaFieldCount;
    private static Hashtable layerCache;
    private static Camera camera;
    private static int cursorStyle;
    private static int boxStackId;
    private static int layerStepY;
    private static int pressDuration;
    private static boolean layerDirty;
    private static boolean layerVisible;
    private static int[] layerIds;
    private static String[] menuEntries;
    private static int menuEntryCount;
    private static boolean resetRequested;
    private static int maxWait;
    private static String titleText;
    private static String subtitleText;
    private static String footerLabel;
    private static String timerFormat;
    private static int nextState;
    private static int remainingMillis;
    private static Sprite2 dotSprite;
    private static Sprite2 buttonSprite2;
    private static int dotWidth;
    private static int dotHeight;
    private static byte difficulty5;
    private static byte columnIndex;
    private static byte activeTrack;
    private static int cursorA;
    private static int columnOffsetA;
    private static int columnOffsetB;
    private static int mode;
    private static Song currentSong;
    private static int currentIndex;
    private static int currentIndex2;
    private static int lastTrackId;
    private static int resetCounterA;
    private static int resetCounterB;
    private static int resetCounterC;
    private static int resetCounterD;
    private static int targetVolume;
    private static Font2 currentPanel;
    private static boolean canLoad;
    private static boolean hasHqTrack;
    private static final int[] comboSteps;
    private static int comboIndex;
    private static String playerName;
    private static int localPlayerId;
    private static int[][] board;
    private static int coins;
    private static int shards;
    private static int flags2;
    private static boolean coinsChanged;
    private static boolean shardsChanged;
    private static int config;
    private static int streamLength;
    private static boolean archiveOpen;
    private static boolean archiveLoaded;
    private static int loadIndex;
    private static boolean loadFailed;
    private static int currentArchive;
    private static int archivePos;
    private static int[] entryIds;
    private static int[] entryOffsets;
    private static DataInputStream archiveStream;
    private static byte[] lastBytes;
    private static byte[] copyBuffer;
    private static Hashtable cache;
    private static String[] indexNames;
    private static String[] helpLines;
    private static int[] indexFlags;
    private static int[] indexIds;
    private static int downloadState;
    private static short[] tableA;
    private static byte[][] textBlocks;
    private static short[] itemCodes;
    private static GameEngine[] subEngines;
    private static byte[] itemFlags;
    private static short[] itemIds;
    private static byte[] itemLayers;
    private static byte[] itemAttrs;
    static int[] sortOrder;
    private static short[] rowX;
    private static short[] rowY;
    private static byte[] rowFlags;
    private static short[] groupCounts;
    static short[][] groupTable;
    static short[][] groupLinks;
    static byte[][] groupKinds;
    static short[][] groupTargets;
    static short[][] groupWeights;
    private static boolean[] loadedMask;
    private static short[] sizeA;
    static byte[][] bindingKinds;
    static short[][][] blockTable;
    static int[][][] blockRows;
    private static short[] sizeB;
    static byte[][] bindingKindsB;
    static short[][][] bindingPairsB;
    static int[][][] bindingMasksB;
    private static short[] sizeC;
    private static short[][] groupCodes;
    static short[][][] cellTable;
    static int[][][] cellMasks;
    private static byte[] blockCounts;
    private static boolean[][] blockActive;
    private static byte[][][] blockData;
    static byte[][] blockFlags;
    private static int[][][] blockBindings;
    private static int cursorX2;
    private static Menu[] entries;
    private static boolean active;
    private static String pageTitle;
    private static String[] helpTexts;
    private static String labelX;
    private static Font2 textDrawer;
    private static int animOffset2;
    private static int lineY;
    private static int lineBlockHeight;
    private static int animFrame;
    private static int animTimer;
    private static Sprite2 barFront;
    private static Sprite2 barBack;
    private static int animElapsed;
    private static String footer;
    private static GameEngine leftSoftKey;
    private static GameEngine rightSoftKey;
    private static GameEngine helpIcon;
    private static GameEngine volumeIcon;
    private static Sprite2 upArrow;
    private static Sprite2 downArrow;
    private static Sprite2 cursorIcon;
    private static Sprite2 deleteIcon;
    private static boolean boxReady;
    private static boolean boxShown;
    private static boolean listReady;
    private static boolean listShown;
    private static Sprite2 scrollUpButton;
    private static Sprite2 bottomScrollSprite;
    private static boolean showScrollArrows;
    private static int textScrollState;
    private static long scrollStartTime;
    private static int textScrollX;
    private static int textScrollSpeed;
    private static boolean gridVisible;
    private static int itemX;
    private static int itemY;
    private static GameEngine[] items;
    private static String[] itemLabels;
    private static boolean[] itemEnabled;
    private static int currentItem;
    private static int dropdownCount;
    private static String listTitle;
    private static int dropdownState;
    private static int alignment;
    private static boolean detailsVisible;
    private static int cursorX;
    private static int cursorY;
    private static GameEngine[] cellEngines;
    private static boolean[] cellEnabled;
    private static GameEngine emptyCell;
    private static GameEngine selectedCell;
    private static String[] cellLabels;
    private static int cellIndex;
    private static int gridCount;
    private static String gridTitle;
    private static int gridMode;
    private static Sprite2 iconOff;
    private static Sprite2 iconOn;
    private static Sprite2 iconDimOff;
    private static Sprite2 iconDimOn;
    private static Sprite2 arrowLeft;
    private static Sprite2 arrowRight;
    private static boolean detailVisible;
    private static String detailTitle;
    private static Font2 detailFont;
    private static String hpLabel;
    private static String nameText;
    private static String levelText;
    private static String expLabel;
    private static String goldLabel;
    private static String keyLabel;
    private static String timeLabel;
    private static String statLabel;
    private static String statValue;
    private static boolean debugPrint;
    private static boolean isFocusChanged;
    private static String[] listEntries;
    private static String listHeader;
    private static String listFooter;
    private static int lastListIndex;
    private static Font2 smallFont;
    private static int listX;
    private static int listY;
    private static int listWidth;
    private static int listHeight;
    private static int visibleItemCount;
    private static int firstRow;
    private static int lastItemIndex;
    private static int entryFlags;
    private static int itemSpacing;
    private static Sprite2 scrollTrack;
    private static Sprite2 scrollEnd;
    private static Sprite2 scrollMid;
    private static Sprite2 cursorSprite;
    private static Sprite2 ruleStart;
    private static Sprite2 ruleMid;
    private static Sprite2 ruleEnd;
    private static int ruleStep;
    private static int dividerStep;
    private static char[][] listItems;
    private static int pulseFrame;
    private static String footerText;
    private static boolean hasTimer;
    private static String messageTitle;
    private static Font2 messageFont;
    private static int messageY;
    private static int animationFrame;
    private static int animationTimer;
    private static char[] messageLine;
    private static boolean hasTextInput;
    private static Font2 inputFont;
    private static char[] inputBuffer;
    private static int inputX;
    private static int inputCursor;
    private static int charWidth;
    private static int charGap;
    private static int cursorIndex2;
    private static boolean hasScrollList;
    private static String[] itemNames;
    private static String[] itemValues;
    private static int[] itemQuantities;
    private static Font2 mediumFont;
    private static String labelP;
    private static int columnX;
    private static int columnWidth2;
    private static int menuHeight;
    private static int visibleListCount;
    private static int listScrollIndex;
    private static int labelCount;
    private static int savedCursorY;
    private static int animCount;
    private static int cursorY2;
    private static String labelOne;
    private static String labelTwo;
    private static String nameText2;
    private static String hintText;
    private static String emptyText;
    private static GameEngine preview;
    private static Sprite2 lockIcon;
    private static Sprite2 boxIcon;
    private static Sprite2 checkIcon;
    private static Sprite2 arrowIcon;
    private static int arrowGap;
    private static Sprite2 firstButton;
    private static Sprite2 centerIconSprite;
    private static Sprite2 rightIconSprite;
    private static Sprite2 fourthButton;
    private static Sprite2 fifthButton;
    private static Sprite2 sixthButton;
    private static Sprite2 highlightIcon;
    private static int selectedColumn;
    private static int levelCount;
    private static int pulseTimer;
    private static int timerElapsed;
    private static int scrollMode;
    private static int iconHeight;
    private static int highlightHeight;
    private static int expandedRowHeight;
    private static boolean listActive;
    private static int[][] columnWidths;
    private static int[] rowState;
    private static int[] rowSpecial;
    private static int[] rowIcons;
    private static Font2 rowFont;
    private static String headerText;
    private static String footerText2;
    private static String[] columnLabels;
    private static int listX2;
    private static int listWidth2;
    private static int listHeight2;
    private static int sliderRange;
    private static int firstVisible;
    private static int sliderMax;
    private static int scrollStep;
    private static boolean boxActive;
    private static String boxTitle;
    private static String boxMessage;
    private static Font2 secondaryBox;
    private static int boxX2;
    private static int boxY2;
    private static int boxWidth;
    private static int boxHeight;
    private static int linesPerPage;
    private static int firstLine;
    private static int lineCount;
    private static char[][] textLines;
    private static int boxAnchor;
    public static Song[] entries2;
    private static boolean recordsDirty;
    private static boolean autoPlay2;
    private static String lastSelection;
    private static int frameCount2;
    private static int frameTimeSum;
    private static int fpsValue;
    private static int fpsWindow;
    public static final String[] menuMessages;
    public static String[] menuMain;
    private static String[] helpTexts2;
    private static String[] mainRows;
    public static String[] buttonLabels;
    private static String[] keyRows;
    private static String[] creditsItems;
    private static int keyOptionA;
    private static int bodyKey;
    private static int returnTarget;
    public static int mainTimer;
    public static boolean buttonEnabled;
    private static boolean keyEnabled;
    public static int subStep;
    private static int screenState;
    private static int pendingScreen;
    private static int nextEvent;
    public static Font2 fontRenderer;
    public static Font2 labelFont;
    public static Font2 valueFont;
    private static boolean startPressed;
    private static int dialogNext;
    private static int altMenuState;
    private static String pendingMenu;
    private static int[] eventQueue;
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
    private static GameEngine extraVisualizer;
    private static int loadedCount;
    private static int loadProgress;
    private static int subIndex;
    private static boolean hasLoadedMenu;
    private static boolean isAutoRepeat;
    private static boolean initialized;
    private static boolean blinkState;
    private static boolean toggleState;
    private static boolean animating;
    private static int dotPhase;
    private static int dotTick;
    
    static {
        Font.getFont(0, 0, 8);
        new StringBuffer();
        new Hashtable<>();
        System.currentTimeMillis();
        demoSongLimit = 0;
        demoSongTimeLimit = 0;
        counter = 0;
        dirty = false;
        finished = false;
        canvasReady = false;
        backgroundMusic = null;
        players = null;
        autoPlay = true;
        modeTwoOn = true;
        scoreBonus = 70;
        bpmValue = -1;
        adjustedBpm = -1;
        pendingState = 0;
        hudWidth = -1;
        hudHeight = -1;
        lastTier = -1;
        holdActive = false;
        option2On = false;
        locked = false;
        hasBonus = false;
        aborted = false;
        singleKeyPress = false;
        allHidden = false;
        editing = false;
        canUseBonus = false;
        // displayMode starts at -1, outside the zero-based range, until it is set.
        displayMode = -1;
        // 65536 is 1 << 16.
        lanePeriod = 65536;
        // flagBuffer and columnSpeeds each hold four entries, one per index 0 to 3. Both must keep
        // that length.
        flagBuffer = new int[]{ 2, 1, 0, 3 };
        columnSpeeds = new int[]{ 2, 1, 0, 2 };
        midiOffset = 0;
        hqOffset = 0;
        ppmFlag = false;
        pphFlag = false;
        bpmRounding = false;
        bpmRoundingHalf = false;
        msqnError = 0;
        autoHold = false;
        dataSkip = 0;
        adjustTempo = false;
        // buffer and channelFlags are both four bytes long and start zeroed.
        buffer = new byte[4];
        channelFlags = new byte[4];
        hasFourLanes = false;
        // pauseTimer2 is a byte. A value of -1 here differs from the default 0, so code that
        // checks for 0 will not see it as zero.
        pauseTimer2 = -1;
        // 1000 is the number of milliseconds in a second.
        clockScale = 1000;
        hitCount = 0;
        timeSync = false;
        stateSync = false;
        noteDx = 0;
        noteDy = 0;
        noteRenderY = 0;
        noteRenderX = 0;
        cellFlags2 = 0;
        halfHeight2 = 0;
        laneIndex = 0;
        rowIndexDraw = 0;
        final int[] seqA = { 0, 1, 2, 3, 4, 5 };
        final int[] seqB = { 6, 7, 8 };
        final int[] seqC = new int[] { 9 };
        pendingCommand = 0;
        barLength = 2;
        barGap = 4;
        progressScale = 2;
        progressScaleY = 2;
        percentPad = 2;
        messageOffset = 20;
        alarmTimer = 0;
        messageStart = 1500;
        lastComboValue = 0;
        showBackground = true;
        showGauge = true;
        showButtons = true;
        showEffect = true;
        nokiaGOffset = 0;
        // As a byte, -4 stays negative when compared with other int values.
        responseOkCode = -4;
        clientLevel = 2;
        clientType = 0;
        gameState = 1;
        cursorIndex = 7551;
        payload = null;
        // The header is fixed at 18 bytes and starts zeroed. Any packet written into it must fit
        // that size.
        packetHeader = new byte[18];
        packetFlags = 4;
        connection = null;
        outStream = null;
        inStream = null;
        responseBytes = null;
        // The sequence rises from 0 to 3, holds, then falls back to 0, so it reads the same in
        // both directions.
        final int[] seqD = { 0, 1, 2, 3, 3, 3, 2, 1, 0 };
        // Seeding from the clock gives a different sequence on each run, so random outcomes cannot
        // be reproduced between sessions.
        GameEngine.random = new Random(System.currentTimeMillis());
        // The three timer arrays are parallel and share the same index from 0 to 4. Keep their
        // lengths equal.
        GameEngine.timerActive = new boolean[5];
        GameEngine.timerValues = new int[5];
        GameEngine.timerReset = new int[5];
        // The clip stack holds 40 ints and starts empty, with clipStackSize at 0. Pushes beyond
        // its capacity would overrun the array.
        GameEngine.clipStack = new int[40];
        clipStackSize = 0;
        leftKeyOffset = 0;
        rightKeyOffset = 0;
        hasKeyRemap = true;
        keyRemap = null;
        // emptyLabels is final and is assigned only here. It holds a single space rather than an
        // empty array, so anything drawing it always gets one character.
        emptyLabels = new char[] { ' ' };
        labelWidth = 0;
        layerItemWidth = 0;
        bottomMargin = 0;
        animOffset = 0;
        isKeysCleared = false;
        // Entry i equals 1 << i for i from 0 to 31. The last entry is Integer.MIN_VALUE because 1
        // << 31 is the sign bit.
        final int[] bitMasks = { 1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768, 65536, 131072, 262144, 524288, 1048576, 2097152, 4194304, 8388608, 16777216, 33554432, 67108864, 134217728, 268435456, 536870912, 1073741824, Integer.MIN_VALUE };
        spriteIdA = 1;
        bodyRow = 0;
        spriteIdC = 2;
        currentFrameId = 0;
        areaTopIndex = 1;
        areaWidthIndex = 2;
        areaHeightIndex = 3;
        areaFieldCount = 4;
        layerCache = null;
        layerIds = new int[] { 50331912, 50331917, 50331915, 50331916, 50331918, 50331911, 50331919, 50331913 };
        // This is expressed in the same millisecond scale as clockScale below.
        maxWait = 3000;
        nextState = 0;
        remainingMillis = 0;
        // difficulty5, columnIndex and activeTrack are bytes set to -1, which keeps them apart
        // from any valid zero-based index.
        difficulty5 = -1;
        columnIndex = -1;
        activeTrack = -1;
        cursorA = 0;
        columnOffsetA = 0;
        columnOffsetB = 0;
        mode = 0;
        currentIndex = 0;
        // currentIndex2 starts at -1, while currentIndex starts at 0.
        currentIndex2 = -1;
        resetCounterA = 0;
        resetCounterC = 0;
        resetCounterD = 0;
        targetVolume = 60;
        canLoad = false;
        hasHqTrack = false;
        // comboSteps is final, so it must be assigned exactly once, here. Its contents can still
        // be changed in place.
        comboSteps = new int[] { 4096, 16384, 262144 };
        comboIndex = 0;
        localPlayerId = -1;
        shards = 0;
        copyBuffer = new byte[128];
        cache = new Hashtable<>();
        leftSoftKey = null;
        rightSoftKey = null;
        helpIcon = null;
        volumeIcon = null;
        boxReady = false;
        boxShown = false;
        listReady = false;
        listShown = false;
        showScrollArrows = false;
        currentItem = 0;
        dropdownCount = 0;
        // This runs during class initialization. Assigning screenHeight from another class would
        // first trigger this initialization, so at this point it is always 0 and itemSpacing
        // starts at 0. Recompute it once the screen size is known. With a height of 320 it gives
        // 4, and with 240 integer division gives 3.
        itemSpacing = 4 * GameEngine.screenHeight / 320;
        ruleStart = null;
        ruleMid = null;
        ruleEnd = null;
        ruleStep = 0;
        dividerStep = 0;
        pulseFrame = 0;
        // messageLine holds a single dot, so it is never empty.
        messageLine = new char[] { '.' };
        preview = null;
        arrowGap = 0;
        iconHeight = 0;
        highlightHeight = 0;
        expandedRowHeight = 50;
        scrollStep = 1;
        boxAnchor = -1;
        recordsDirty = false;
        autoPlay2 = false;
        // lastSelection starts as an empty string rather than null, so calls on it do not throw
        // before the first selection.
        lastSelection = "";
        frameCount2 = 0;
        frameTimeSum = 0;
        fpsValue = 0;
        // The frame-rate window starts at 6, with the frame count and time sum both at 0.
        fpsWindow = 6;
        // menuMessages is final with seven slots, all null until filled. Code that reads it must
        // allow for null entries.
        menuMessages = new String[7];
        keyOptionA = -1;
        bodyKey = -1;
        returnTarget = 0;
        // 255 is the largest value an unsigned byte can hold.
        GameEngine.mainTimer = 255;
        GameEngine.buttonEnabled = false;
        keyEnabled = false;
        GameEngine.subStep = 0;
        screenState = 2;
        pendingScreen = -1;
        nextEvent = -1;
        altMenuState = 1;
        // The queue holds at most ten events, and eventCount starts at 0.
        eventQueue = new int[10];
        eventCount = 0;
        hasLoadedMenu = true;
        initialized = false;
        blinkState = false;
        toggleState = false;
        animating = false;
        new Hashtable<>();
        new Vector<>(0, 1);
    }
    
    /**
     * Width sits in the low 12 bits, so it reads back as 0 to 4095. With setSize(240, 320) the
     * field is 1310960, and 1310960 & 0xFFF gives 240.
     */
    private int getWidth2() {
        // Returns the packed width.
        return this.flags3 & 0xFFF;
    }
    
    /**
     * The mask keeps bits 12 to 23 and drops the flag bits above them, so the shift returns only
     * the height. With the same 1310960, masking and shifting right by 12 gives 320. The mask
     * already clears bit 31, so >>> and >> give the same result here.
     */
    private int getHeight2() {
        return (this.flags3 & 0xFFF000) >>> 12;
    }
    
    /**
     * This replaces the whole packed field, so it clears every flag set earlier. Call it before
     * setFlag, never after. Neither value is masked, so both must stay within 0 to 4095. A width
     * of 4096 or more spills into the height bits. A height of 4096 or more spills into the flag
     * bits and makes hasFlags return true. For example, 240 | 320 << 12 is 240 + 1310720, which is
     * 1310960.
     */
    private void setSize(final int width, final int height) {
        this.flags3 = (width | height << 12);
    }
    
    // Flags are stored above the packed width and height.
    private void setFlag(final int flag) {
        // Shift binds looser than addition, so this is 1 << (flag + 24). Flags 0 to 7 map to bits
        // 24 to 31, and flag 7 sets the sign bit. Java takes int shift counts mod 32, so flag 8
        // would wrap to bit 0 and change the stored width.
        this.flags3 |= 1 << flag + 24;
    }
    
    /**
     * This tests whether any flag bit is set at all, not one particular flag. The literal
     * 0xFF000000 is a negative int, so a flag in bit 31 is still caught.
     */
    private boolean hasFlags() {
        if ((this.flags3 & 0xFF000000) != 0x0) {
            return true;
        }
        return false;
    }
    
    protected GameEngine() {}
    
    /**
     * Offset 0 means the data is read from the start of the array.
     */
    protected GameEngine(final byte[] src) {
        this.loadImage(src, 0);
    }
    
    /**
     * Builds a new image from the top-left w by h region of x's image. It copies pixels and does
     * not share the source Image. w and h must fit inside x's image, or getRGB throws.
     */
    private GameEngine(final GameEngine x, final int w, final int h) {
        // Size goes in first, because setSize overwrites the field and would erase a flag set
        // before it.
        this.setSize(w, h);
        // Flag 0 marks images built by this copying constructor, as opposed to the other
        // constructors.
        this.setFlag(0);
        // w * h ints hold one ARGB value per pixel. A 100 by 50 region needs 5000 entries.
        final int[] rgb = new int[w * h];
        // The scan length is read back from the packed field, so it equals w as long as w is at
        // most 4095. If the scan length and the array size disagree, getRGB throws.
        x.image.getRGB(rgb, 0, this.getWidth2(), 0, 0, w, h);
        // processAlpha is true, so transparent pixels in the source stay transparent in the copy.
        this.image = Image.createRGBImage(rgb, w, h, true);
    }
}
