package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import unnamed.Launcher;

public final class GameEngine
{
    private Image image;
    private Image[] images;
    private int[] imageIds;
    // Width in bits 0-11, height in bits 12-23, flags from bit 24 up.
    private int sizeAndFlags;
    /**
     * Field initializers written above the static block run first, in textual order, before the
     * block's assignments.
     */
    public static final boolean[] flags = new boolean[3];
    public static byte downloadFormat = 0;
    public static boolean connected = false;
    public static boolean onlineFeatures = false;
    public static GameCanvas canvas;
    public static GameLoop input;
    private static int idleThreshold = 0;
    private static int minimumDelay = 0;
    private static boolean toggleFullscreen = false;
    /**
     * There are 13 fixed slots. Any index used must stay within 0 to 12.
     */
    public static Thread[] threads = new Thread[13];
    public static int workerJob;
    private static boolean isFirstRun = true;
    private static boolean stopped = true;
    private static boolean exitRequested = false;
    public static Display display;
    public static int screenHeight;
    public static int screenWidth;
    private static int screenCenterY;
    private static int screenCenterX;
    private static boolean buffered;
    private static Image bufferImage;
    private static Graphics bufferGraphics;
    private static int bufferMode;
    private static int[] rgbBuffer;
    private static int[] scaledPixels;
    private static Image stretchedImage;
    private static Graphics stretchedGraphics;
    private static String orientation;
    private static int savedHeight;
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
    private static boolean noSound;
    private static boolean noVibrationFlag;
    private static boolean cpetSound;
    public static boolean cheatsEnabled;
    private static boolean noVibration;
    public static boolean ignoreNotify = true;
    private static int canvasVariance;
    private static String midletVersion;
    private static boolean firstFrame = true;
    private static String downloadUrl;
    private static boolean networkNotification;
    private static String bgAppsNotify;
    private static boolean onlyTwoDifficulties;
    private static boolean prefetchMidi;
    private static boolean prefetchHq;
    private static boolean realizeMidi;
    private static boolean realizeHq;
    private static boolean cpetMidi;
    private static boolean cpetHq;
    private static boolean noSfx;
    private static boolean optionsLoaded;
    private static int screenMode = 0;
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
    private static boolean soundOn;
    private static boolean vibrationOn;
    private static int volumeSetting;
    private static int bpmValue;
    private static int adjustedBpm;
    private static byte pendingState;
    private static int hudBlock;
    private static int hudGroup;
    private static int lastTier;
    private static boolean showDebugInfo;
    private static boolean option2On;
    private static boolean autoPlay;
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
    private static byte endState;
    private static int lanePeriod;
    private static int totalTicks;
    private static int[] noteSpriteGroups;
    private static int[] laneSpriteGroups;
    private static int score;
    private static int bonusPoints;
    private static int multiplier;
    private static int multiplierProgress;
    private static int multiplierTotal;
    private static int rowsPassed;
    private static int comboCount;
    private static int longestCombo;
    private static int notesHit;
    private static int missedNotes;
    private static int cleanHits;
    private static int hitsMissed;
    private static int badPresses;
    private static int maxCount;
    private static int accuracyPercent;
    private static int baseScore;
    private static byte stars;
    private static Note[] notes;
    private static int phrasesCompleted;
    private static int phrasesEnded;
    private static int energyPercent;
    private static boolean starPowerActive;
    private static int boostCount;
    private static int boostEnergy;
    private static int phraseCount;
    private static Placement[] phrases;
    private static int phraseNotesHit;
    private static int[][] laneTable;
    private static int[] tempoTable;
    private static int tempoCount;
    private static int[] barTempoIndex;
    private static int[] barStartTimes;
    private static int timeBase;
    private static int barCount;
    private static int cellCount;
    private static int currentSpeed;
    private static int songTime;
    private static int displayStart;
    private static int lastScrollRow;
    private static int scrollFraction;
    private static int barIndex;
    private static int midiOffset;
    private static int hqOffset;
    private static boolean prepareMidi;
    private static boolean prepareHq;
    private static boolean bpmRounding;
    private static boolean bpmRoundingHalf;
    private static int msqnError;
    private static boolean disableMultiKey;
    private static int bonusTimer;
    private static int headerSkip;
    private static int dataSkip;
    private static boolean adjustTempo;
    private static AnimatedSprite noteSprite;
    private static AnimatedSprite[] laneSprites;
    private static AnimatedSprite[] hitSprites;
    private static AnimatedSprite[] keySprites;
    private static AnimatedSprite[][] noteFrames;
    private static AnimatedSprite[][] effectFrames;
    private static AnimatedSprite frameSprite;
    private static AnimatedSprite headerSprite;
    private static AnimatedSprite footerSprite;
    private static AnimatedSprite scoreSprite;
    private static AnimatedSprite gaugeSprite;
    private static AnimatedSprite rankSprite;
    private static AnimatedSprite digitSprite;
    private static AnimatedSprite markerSprite;
    private static AnimatedSprite titleSprite;
    private static Animation[] animations;
    private static int[] laneX;
    private static int[] laneY;
    private static int[] laneWidth;
    private static int[] laneHeight;
    private static int[] rowWidths;
    private static int trackCenterX;
    private static int horizonY;
    private static int halfWidth;
    private static int halfHeight;
    private static int trackHeight;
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
    private static int musicId;
    private static byte[] laneKeys;
    private static byte[] channelFlags;
    private static int fadeInTicks;
    private static int fadeOutTicks;
    private static int offsetBack;
    private static boolean hasFourLanes;
    private static byte musicState;
    private static int returnCode;
    private static int clockScale;
    private static int stallTime;
    private static int lastRow;
    private static int rowRemainder;
    private static int scrollX;
    private static int scaledTempo;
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
    private static int drawnCell;
    private static int barHalfThickness;
    private static int laneIndex;
    private static int rowIndexDraw;
    private static int labelY;
    private static int iconY;
    private static AnimatedSprite backgroundSprite;
    private static AnimatedSprite progressSprite;
    private static AnimatedSprite overlaySprite;
    private static AnimatedSprite buttonSprite;
    private static AnimatedSprite effectSprite;
    private static AnimatedSprite leftGaugeSprite;
    private static AnimatedSprite starPowerFill;
    private static AnimatedSprite comboSprite;
    private static AnimatedSprite bottomSprite;
    private static AnimatedSprite multiplierSprite;
    private static int lineStart;
    private static int pendingCommand;
    private static int meter;
    private static int barStart;
    private static int barLength;
    private static int barGap;
    private static int statusX;
    private static int statusY;
    private static int barOriginX;
    private static int barOriginY;
    private static int gaugeX;
    private static int gaugeY;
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
    private static int buttonStartX;
    private static int barHeight;
    private static int barWidth;
    private static int barTop;
    private static int barCenterX;
    private static int starPowerWidth;
    private static FontRenderer fontLarge;
    private static FontRenderer fontSmall;
    private static String[] hudMessages;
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
    private static byte songListId;
    private static byte leaderboardCarrier;
    private static byte clientVersion;
    public static int gameState;
    private static short serverGameId;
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
    private static int triggeredKeys;
    private static int heldKeys;
    private static int pendingKeys;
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
    private static GameEngine softKeyIcons;
    private static int leftIndex;
    private static int rightIndex;
    private static int leftKeyOffset;
    private static int rightKeyOffset;
    private static int leftCommandType;
    private static int rightCommandType;
    private static boolean hasKeyRemap;
    private static int[] keyRemap;
    private static final char[] emptyLabels;
    private static int softKeyHeight;
    private static int layerItemWidth;
    private static int bottomMargin;
    private static int animOffset;
    private static boolean releaseAllKeys;
    private static int titleLayer;
    private static int bodyLayer;
    private static int scrollBarLayer;
    private static int softKeyLayer;
    private static int areaTopIndex;
    private static int areaWidthIndex;
    private static int areaHeightIndex;
    private static int areaFieldCount;
    private static Hashtable layerCache;
    private static Layout camera;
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
    private static int gameScreen;
    private static int remainingMillis;
    private static AnimatedSprite dotSprite;
    private static AnimatedSprite resultSprite;
    private static int dotWidth;
    private static int dotHeight;
    private static byte gameMode;
    private static byte difficulty;
    private static byte songPart;
    private static int styleIndex;
    private static int columnOffsetA;
    private static int columnOffsetB;
    private static int tier;
    private static Song currentSong;
    private static int currentIndex;
    private static int unlockedSongRow;
    private static int lastTrackId;
    private static int newAchievementCount;
    private static int pendingAchievements;
    private static int unlockedSlot;
    private static int unlockedSongId;
    private static int targetVolume;
    private static FontRenderer currentPanel;
    private static boolean canLoad;
    private static boolean hasHqTrack;
    private static final int[] comboSteps;
    private static int comboIndex;
    private static String playerName;
    private static int localPlayerId;
    private static int[][] board;
    private static int coins;
    private static int shards;
    private static int earnedAchievements;
    private static boolean style0Used;
    private static boolean style1Used;
    private static int config;
    private static int streamLength;
    private static boolean testLocalisation;
    private static boolean archiveLoaded;
    private static int loadPosition;
    private static boolean loadingPaused;
    private static int currentArchive;
    private static int archivePos;
    private static int[] entryIds;
    private static int[] entryOffsets;
    private static DataInputStream archiveStream;
    private static byte[] lastBytes;
    private static byte[] copyBuffer;
    private static Hashtable cache;
    private static String[] localeNames;
    private static String[] localeTitles;
    private static int[] localePacks;
    private static int[] indexIds;
    private static int localeIndex;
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
    private static int tableCount;
    private static MenuItem[] rankings;
    private static boolean active;
    private static String pageTitle;
    private static String[] helpTexts;
    private static String labelX;
    private static FontRenderer textDrawer;
    private static int loadingPercent;
    private static int lineY;
    private static int lineBlockHeight;
    private static int animFrame;
    private static int animTimer;
    private static AnimatedSprite barFront;
    private static AnimatedSprite barBack;
    private static int loadingTime;
    private static String footer;
    private static GameEngine leftSoftKey;
    private static GameEngine rightSoftKey;
    private static GameEngine helpIcon;
    private static GameEngine volumeIcon;
    private static AnimatedSprite upArrow;
    private static AnimatedSprite downArrow;
    private static AnimatedSprite cursorIcon;
    private static AnimatedSprite deleteIcon;
    private static boolean boxReady;
    private static boolean boxShown;
    private static boolean listReady;
    private static boolean listShown;
    private static AnimatedSprite scrollUpButton;
    private static AnimatedSprite bottomScrollSprite;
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
    private static AnimatedSprite iconOff;
    private static AnimatedSprite iconOn;
    private static AnimatedSprite iconDimOff;
    private static AnimatedSprite iconDimOn;
    private static AnimatedSprite arrowLeft;
    private static AnimatedSprite arrowRight;
    private static boolean detailVisible;
    private static String detailTitle;
    private static FontRenderer detailFont;
    private static String hpLabel;
    private static String nameText;
    private static String levelText;
    private static String expLabel;
    private static String goldLabel;
    private static String keyLabel;
    private static String timeLabel;
    private static String statLabel;
    private static String statValue;
    private static boolean listOpen;
    private static boolean skipListRefresh;
    private static String[] listEntries;
    private static String listHeader;
    private static String listFooter;
    private static int lastListIndex;
    private static FontRenderer smallFont;
    private static int listX;
    private static int listY;
    private static int listWidth;
    private static int listHeight;
    private static int visibleItemCount;
    private static int firstRow;
    private static int lastItemIndex;
    private static int listCursor;
    private static int itemSpacing;
    private static AnimatedSprite scrollTrack;
    private static AnimatedSprite scrollEnd;
    private static AnimatedSprite scrollMid;
    private static AnimatedSprite cursorSprite;
    private static AnimatedSprite ruleStart;
    private static AnimatedSprite ruleMid;
    private static AnimatedSprite ruleEnd;
    private static int ruleStep;
    private static int dividerStep;
    private static char[][] listItems;
    private static int pulseFrame;
    private static String footerText;
    private static boolean hasTimer;
    private static String messageTitle;
    private static FontRenderer messageFont;
    private static int messageY;
    private static int animationFrame;
    private static int animationTimer;
    private static char[] messageLine;
    private static boolean hasTextInput;
    private static FontRenderer inputFont;
    private static char[] inputBuffer;
    private static int inputX;
    private static int inputCursor;
    private static int charWidth;
    private static int charGap;
    private static int inputCharIndex;
    private static boolean hasScrollList;
    private static String[] itemNames;
    private static String[] itemValues;
    private static int[] itemQuantities;
    private static FontRenderer mediumFont;
    private static String labelP;
    private static int columnX;
    private static int rankingWidth;
    private static int menuHeight;
    private static int visibleListCount;
    private static int listScrollIndex;
    private static int labelCount;
    private static int tableIndex;
    private static int openTableCount;
    private static int ownTableIndex;
    private static String labelOne;
    private static String labelTwo;
    private static String rankText;
    private static String hintText;
    private static String emptyText;
    private static GameEngine preview;
    private static AnimatedSprite lockIcon;
    private static AnimatedSprite boxIcon;
    private static AnimatedSprite checkIcon;
    private static AnimatedSprite arrowIcon;
    private static int arrowGap;
    private static AnimatedSprite firstButton;
    private static AnimatedSprite centerIconSprite;
    private static AnimatedSprite rightIconSprite;
    private static AnimatedSprite fourthButton;
    private static AnimatedSprite fifthButton;
    private static AnimatedSprite sixthButton;
    private static AnimatedSprite highlightIcon;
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
    private static FontRenderer rowFont;
    private static String headerText;
    private static String unavailableSongText;
    private static String[] columnLabels;
    private static int songListX;
    private static int songListWidth;
    private static int songListHeight;
    private static int sliderRange;
    private static int firstVisible;
    private static int sliderMax;
    private static int scrollStep;
    private static boolean boxActive;
    private static String boxTitle;
    private static String boxMessage;
    private static FontRenderer secondaryBox;
    private static int boxLeft;
    private static int boxTop;
    private static int boxWidth;
    private static int boxHeight;
    private static int linesPerPage;
    private static int firstLine;
    private static int lineCount;
    private static char[][] textLines;
    private static int boxAnchor;
    public static Song[] songs;
    private static boolean recordsDirty;
    private static boolean songListLoaded;
    private static String lastSelection;
    private static int fpsFrameCount;
    private static int frameTimeSum;
    private static int fpsValue;
    private static int fpsWindow;
    public static final String[] menuMessages;
    public static String[] menuMain;
    private static String[] pauseMenuRows;
    private static String[] optionRows;
    public static String[] buttonLabels;
    private static String[] cheatRows;
    private static String[] syncRows;
    private static int helpTextId;
    private static int helpTitleId;
    private static int returnTarget;
    public static int mainTimer;
    public static boolean buttonEnabled;
    private static boolean keyEnabled;
    public static int subStep;
    private static int screenState;
    private static int pendingScreen;
    private static int nextEvent;
    public static FontRenderer fontRenderer;
    public static FontRenderer labelFont;
    public static FontRenderer valueFont;
    private static boolean startPressed;
    private static int dialogNext;
    private static int altMenuState;
    private static String pendingMenu;
    private static int[] history;
    private static int historySize;
    private static int repeatTicks;
    private static int anchorX;
    private static int anchorY;
    private static int slideDistance;
    private static int titleY;
    private static int introTimer;
    private static int titleX;
    private static int titleTop;
    public static GameEngine titleImage;
    private static GameEngine activeVisualizer;
    private static GameEngine[] frames;
    private static GameEngine extraVisualizer;
    private static int loadedCount;
    private static int loadProgress;
    private static int subIndex;
    private static boolean hasLoadedMenu;
    private static boolean keySoundsOn;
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
        soundOn = true;
        vibrationOn = true;
        volumeSetting = 70;
        bpmValue = -1;
        adjustedBpm = -1;
        pendingState = 0;
        hudBlock = -1;
        hudGroup = -1;
        lastTier = -1;
        showDebugInfo = false;
        option2On = false;
        autoPlay = false;
        hasBonus = false;
        aborted = false;
        singleKeyPress = false;
        allHidden = false;
        editing = false;
        canUseBonus = false;
        // endState starts at -1, outside the zero-based range, until it is set.
        endState = -1;
        // 65536 is 1 << 16.
        lanePeriod = 65536;
        // noteSpriteGroups and laneSpriteGroups each hold four entries, one per index 0 to 3. Both must keep
        // that length.
        noteSpriteGroups = new int[]{ 2, 1, 0, 3 };
        laneSpriteGroups = new int[]{ 2, 1, 0, 2 };
        midiOffset = 0;
        hqOffset = 0;
        prepareMidi = false;
        prepareHq = false;
        bpmRounding = false;
        bpmRoundingHalf = false;
        msqnError = 0;
        disableMultiKey = false;
        dataSkip = 0;
        adjustTempo = false;
        // laneKeys and channelFlags are both four bytes long and start zeroed.
        laneKeys = new byte[4];
        channelFlags = new byte[4];
        hasFourLanes = false;
        // musicState is a byte. A value of -1 here differs from the default 0, so code that
        // checks for 0 will not see it as zero.
        musicState = -1;
        // 1000 is the number of milliseconds in a second.
        clockScale = 1000;
        stallTime = 0;
        timeSync = false;
        stateSync = false;
        noteDx = 0;
        noteDy = 0;
        noteRenderY = 0;
        noteRenderX = 0;
        drawnCell = 0;
        barHalfThickness = 0;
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
        starPowerWidth = 0;
        messageStart = 1500;
        lastComboValue = 0;
        showBackground = true;
        showGauge = true;
        showButtons = true;
        showEffect = true;
        nokiaGOffset = 0;
        // As a byte, -4 stays negative when compared with other int values.
        responseOkCode = -4;
        songListId = 2;
        leaderboardCarrier = 0;
        gameState = 1;
        serverGameId = 7551;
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
        softKeyHeight = 0;
        layerItemWidth = 0;
        bottomMargin = 0;
        animOffset = 0;
        releaseAllKeys = false;
        // Entry i equals 1 << i for i from 0 to 31. The last entry is Integer.MIN_VALUE because 1
        // << 31 is the sign bit.
        final int[] bitMasks = { 1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768, 65536, 131072, 262144, 524288, 1048576, 2097152, 4194304, 8388608, 16777216, 33554432, 67108864, 134217728, 268435456, 536870912, 1073741824, Integer.MIN_VALUE };
        titleLayer = 1;
        bodyLayer = 0;
        scrollBarLayer = 2;
        softKeyLayer = 0;
        areaTopIndex = 1;
        areaWidthIndex = 2;
        areaHeightIndex = 3;
        areaFieldCount = 4;
        layerCache = null;
        layerIds = new int[] { 50331912, 50331917, 50331915, 50331916, 50331918, 50331911, 50331919, 50331913 };
        // This is expressed in the same millisecond scale as clockScale below.
        maxWait = 3000;
        gameScreen = 0;
        remainingMillis = 0;
        // gameMode, difficulty and songPart are bytes set to -1, which keeps them apart
        // from any valid zero-based index.
        gameMode = -1;
        difficulty = -1;
        songPart = -1;
        styleIndex = 0;
        columnOffsetA = 0;
        columnOffsetB = 0;
        tier = 0;
        currentIndex = 0;
        // unlockedSongRow starts at -1, while currentIndex starts at 0.
        unlockedSongRow = -1;
        newAchievementCount = 0;
        unlockedSlot = 0;
        unlockedSongId = 0;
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
        songListLoaded = false;
        // lastSelection starts as an empty string rather than null, so calls on it do not throw
        // before the first selection.
        lastSelection = "";
        fpsFrameCount = 0;
        frameTimeSum = 0;
        fpsValue = 0;
        // The frame-rate window starts at 6, with the frame count and time sum both at 0.
        fpsWindow = 6;
        // menuMessages is final with seven slots, all null until filled. Code that reads it must
        // allow for null entries.
        menuMessages = new String[7];
        helpTextId = -1;
        helpTitleId = -1;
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
        // The history holds at most ten screens, and historySize starts at 0.
        history = new int[10];
        historySize = 0;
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
    private int getWidth() {
        // Returns the packed width.
        return this.sizeAndFlags & 0xFFF;
    }
    
    /**
     * The mask keeps bits 12 to 23 and drops the flag bits above them, so the shift returns only
     * the height. With the same 1310960, masking and shifting right by 12 gives 320. The mask
     * already clears bit 31, so >>> and >> give the same result here.
     */
    private int getHeight() {
        return (this.sizeAndFlags & 0xFFF000) >>> 12;
    }
    
    /**
     * This replaces the whole packed field, so it clears every flag set earlier. Call it before
     * setFlag, never after. Neither value is masked, so both must stay within 0 to 4095. A width
     * of 4096 or more spills into the height bits. A height of 4096 or more spills into the flag
     * bits and makes hasFlags return true. For example, 240 | 320 << 12 is 240 + 1310720, which is
     * 1310960.
     */
    private void setSize(final int width, final int height) {
        this.sizeAndFlags = (width | height << 12);
    }
    
    // Flags are stored above the packed width and height.
    private void setFlag(final int flag) {
        // Shift binds looser than addition, so this is 1 << (flag + 24). Flags 0 to 7 map to bits
        // 24 to 31, and flag 7 sets the sign bit. Java takes int shift counts mod 32, so flag 8
        // would wrap to bit 0 and change the stored width.
        this.sizeAndFlags |= 1 << flag + 24;
    }
    
    /**
     * This tests whether any flag bit is set at all, not one particular flag. The literal
     * 0xFF000000 is a negative int, so a flag in bit 31 is still caught.
     */
    private boolean hasFlags() {
        if ((this.sizeAndFlags & 0xFF000000) != 0x0) {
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
        x.image.getRGB(rgb, 0, this.getWidth(), 0, 0, w, h);
        // processAlpha is true, so transparent pixels in the source stay transparent in the copy.
        this.image = Image.createRGBImage(rgb, w, h, true);
    }



	private void loadImage(final byte[] data, final int flag) {
		// The image is decoded only once; later calls keep the first image and only update the
		// flag.
		if (this.image == null) {
			this.image = Image.createImage(data, 0, data.length);
			this.setSize(this.image.getWidth(), this.image.getHeight());
		}
		this.setFlag(flag);
	}

	public final void drawSprite(final Graphics graphics, final int x, final int y) {
		this.drawSpriteAligned(graphics, x, y, 0x14, 0);
	}

	public final void drawSpriteAnchored(final Graphics graphics, final int x, final int y, final int anchor) {
		this.drawSpriteAligned(graphics, x, y, 0x14, anchor);
	}

	private void drawSpriteCentered(final Graphics graphics, final int x, final int y) {
		this.drawSpriteAligned(graphics, x, y, 0x11, 0);
	}

	private void drawSpriteAligned(final Graphics graphics, int x, int y, final int anchor, final int transform) {
		// Anchor bits follow the Graphics constants: 0x20 bottom, 0x2 vertical centre, 0x8 right,
		// 0x1 horizontal centre. The position is moved to the top-left corner before drawing, so
		// the final draw always uses 0x14 (top-left).
		if ((anchor & 0x20) != 0x0) {
			y -= this.getHeight();
		} else if ((anchor & 0x2) != 0x0) {
			y -= this.getHeight() >> 1;
		}
		if ((anchor & 0x8) != 0x0) {
			x -= this.getWidth();
		} else if ((anchor & 0x1) != 0x0) {
			x -= this.getWidth() >> 1;
		}
		// A non-zero transform draws the whole image through drawRegion. The offsets above use the
		// untransformed width and height, so a 90 degree rotation of a non-square image is placed
		// by the wrong size.
		if (transform != 0) {
			graphics.drawRegion(this.image, 0, 0, this.getWidth(), this.getHeight(), transform, x, y, 0x14);
			return;
		}
		graphics.drawImage(this.image, x, y, 0x14);
	}

	private void drawSpriteClip(final Graphics graphics, final int srcX, final int width, final int height, final int x, final int y) {
		graphics.drawRegion(this.image, srcX, 0, width, height, 0, x, y, 20);
	}

	private static boolean isBitSet(final byte[] array, final int bit) {
		// Bit 0 of the set is the lowest bit of array[4]; bits 8 to 15 fall in array[5]. Bits
		// beyond the array length throw ArrayIndexOutOfBoundsException.
		return (array[4 + bit / 8] & 1 << bit % 8) != 0;
	}

	private static int readSetBitCount(final byte[] array) {
		// Reads bytes 2 and 3 as a big-endian unsigned value: bytes 0x01, 0xF4 give 500. The outer
		// mask undoes the sign extension of the short cast.
		return (65535 & (short) ((array[2] << 8 & 65280) | (array[3] & 255)));
	}

	public static GameCanvas initCanvas() {
		canvas = new GameCanvas();
		display = Launcher.getDisplay();
		canvasVariance = Integer.parseInt(getProperty("Glu-Canvas-Variance", "0"));
		orientation = getProperty("Glu-Force-Orientation", null);
		layoutScreen(canvas.getWidth(), canvas.getHeight());
		soundOn = false;
		return canvas;
	}

	// Metrics that follow the screen size; layoutScreen calls this whenever the size changes.
	private static void checkScreenMode() {
		itemSpacing = 4 * GameEngine.screenHeight / 320;
	}

	public static void loadSettings(final boolean preload) {
		if (preload) {
			flags[2] = parseBoolean(getProperty("Glu-Demo-Enabled", null));
			GameEngine.networkNotification = parseBoolean(getProperty("Glu-Network-Notification", "false"));
		} else {
			midletVersion = getProperty("MIDlet-Version", "1.0.0");
			selectLocale(getProperty("Glu-Locale", null));
			leftKeyCode = Integer.parseInt(getProperty("Glu-Left-Key-Code", String.valueOf(-6)));
			rightKeyCode = Integer.parseInt(getProperty("Glu-Right-Key-Code", String.valueOf(-7)));
			backKeyCode = Integer.parseInt(getProperty("Glu-Back-Key-Code", String.valueOf(-11)));
			leftKeyOffset = Integer.parseInt(getProperty("Glu-Left-Key-Offset", "0"));
			rightKeyOffset = Integer.parseInt(getProperty("Glu-Right-Key-Offset", "0"));
			GameEngine.releaseAllKeys = parseBoolean(getProperty("Glu-Release-All-Keys", null));
			// Setting this property swaps the two command type values, which moves the softkey
			// commands to the other sides.
			if (flipped = parseBoolean(getProperty("Glu-Softkey-Reverse", null))) {
				leftCommandType = 2;
				rightCommandType = 1;
			} else {
				leftCommandType = 1;
				rightCommandType = 2;
			}
			// The height of the image loaded here becomes the padding that is later taken off the
			// list area height.
			padding = (softKeyIcons = new GameEngine(loadResourceBytes(33554815))).getHeight();
			alternateLabels = "OK".toCharArray();
			leftCommand = new Command("+", Command.SCREEN, leftCommandType);
			rightCommand = new Command("-", Command.SCREEN, rightCommandType);
			final String property;
			if ((property = getProperty("Glu-Key-Trans", null)) != null && !property.equals("")) {
				try {
					final String[] split;
					// key translations come in pairs
					if (((split = split(property, 32)).length & 0x1) == 0x0) {
						final int[] keyRemap = new int[split.length];
						for (int i = 0; i < keyRemap.length; ++i) {
							keyRemap[i] = Integer.parseInt(split[i]);
						}
						GameEngine.keyRemap = keyRemap;
					}
				} catch (Exception ex) {
				}
			}
			String controlSpec;
			if ((controlSpec = getProperty("Glu-Control-Table", null)) != null && !controlSpec.equals("")) {
				try {
					final String[] split2 = split(controlSpec, 126);
					// The loop runs until both the split and the table are exhausted. If their
					// lengths differ, the shorter one throws, the exception is swallowed, and the
					// entries filled before that stay in place.
					for (int i = 0; i < split2.length || i < GameEngine.controlTable.length; ++i) {
						GameEngine.controlTable[i] = split2[i];
					}
				} catch (Exception ex) {
				}
			} else {
				// Slots 0 to 2 and 3 to 5 get the same three texts.
				GameEngine.controlTable[0] = getString(570360380);
				GameEngine.controlTable[1] = getString(570360327);
				GameEngine.controlTable[2] = getString(570360390);
				GameEngine.controlTable[3] = getString(570360380);
				GameEngine.controlTable[4] = getString(570360327);
				GameEngine.controlTable[5] = getString(570360390);
				GameEngine.controlTable[6] = getString(570360333);
				GameEngine.controlTable[7] = getString(570360332);
				GameEngine.controlTable[8] = getString(570360330);
				GameEngine.controlTable[9] = getString(570360225);
				GameEngine.controlTable[10] = getString(570360296);
			}
			languageCode = getProperty("Glu-Wap-Type", "0");
			if (flags[2]) {
				demoUrl = getProperty("Glu-Demo-URL", null);
				demoPlayLimit = Integer.parseInt(getProperty("Glu-Demo-Play-Limit", "0"));
				// The time limit is given in seconds and kept in milliseconds; "30" becomes 30000.
				// The song time limit below is given in minutes: "2" becomes 120000.
				demoTimeLimit = Integer.parseInt(getProperty("Glu-Demo-Time-Limit", "0")) * 1000;
				// This value is parsed but not kept, so a value that is not a number still throws
				// here.
				Integer.parseInt(getProperty("Glu-Demo-Game-Limit", "3"));
				demoSongLimit = Integer.parseInt(getProperty("Glu-Demo-Song-Limit", "3"));
				demoSongTimeLimit = Integer.parseInt(getProperty("Glu-Demo-Songtime-Limit", "2")) * 60000;
			}
			ignoreNotify = parseBoolean(getProperty("Glu-Ignore-Notify", null));
			flags[0] = parseBoolean(getProperty("Glu-Upsell-Enabled", null));
			if (flags[0]) {
				statusText = getProperty("Glu-Upsell-URL", null);
			}
			if (buffered = parseBoolean(getProperty("Glu-Use-Double-Buffer", null))) {
				bufferMode = Integer.parseInt(getProperty("Glu-Double-Pixel-Mode", "0"));
			}
			screenMode = Integer.parseInt(getProperty("Glu-Screen-Mode", "0"));
			cheatsEnabled = parseBoolean(getProperty("Glu-Cheats-Enable", null));
			testLocalisation = parseBoolean(getProperty("Glu-Test-Localisation", null));
			idleThreshold = Integer.parseInt(getProperty("Glu-Idle-Threshold", "0"));
			minimumDelay = Integer.parseInt(getProperty("Glu-Minimum-Delay", "60"));
			toggleFullscreen = parseBoolean(getProperty("Glu-Toggle-Fullscreen", "false"));
			nokiaGOffset = Integer.parseInt(getProperty("Glu-Nokia-G-Offset", "0"));
			GameEngine.bgAppsNotify = getProperty("Glu-BG-Apps-Notify", null);
			GameEngine.noSfx = parseBoolean(getProperty("Glu-No-SFX", "false"));
			connected = !parseBoolean(getProperty("Glu-No-Network", "false"));
			// onlineFeatures always follows connected after settings are loaded.
			onlineFeatures = connected;
			if (connected) {
				if ((downloadUrl = getProperty("Glu-NetworkDownload-URL", null)) == null) {
					downloadUrl = "http://content.example/app/fe";
				}
				try {
					downloadFormat = Byte.parseByte(getProperty("Glu-NetworkDownload-Format", "0"));
				} catch (Exception ex) {
					downloadFormat = 0;
				}
				try {
					GameEngine.songListId = Byte.parseByte(getProperty("Glu-SongList-ID", "2"));
				} catch (Exception ex) {
					GameEngine.songListId = 2;
				}
				// A song list ID of 0 is treated the same as a missing one.
				if (GameEngine.songListId == 0) {
					GameEngine.songListId = 2;
				}
				try {
					GameEngine.leaderboardCarrier = Byte.parseByte(getProperty("Glu-Leaderboard-Carrier", "0"));
				} catch (Exception ex) {
					GameEngine.leaderboardCarrier = 0;
				}
			} else {
				Options.enabled = false;
			}
			String audioControl;
			if ((audioControl = getProperty("Glu-Audio-Control", null)) != null && !audioControl.equals("")) {
				try {
					// Tokens are compared after lowercasing. Exact matches are tested before the
					// prefixes, so "ppm" never reaches the "om" or "oh" prefix tests. A bad number
					// after om, oh or mq stops the parse, and later tokens are ignored.
					final String[] split3 = split(audioControl.toLowerCase(), 32);
					for (int i = 0; i < split3.length; ++i) {
						if (split3[i].equals("pm")) {
							GameEngine.prefetchMidi = true;
						} else if (split3[i].equals("ph")) {
							GameEngine.prefetchHq = true;
						} else if (split3[i].equals("rm")) {
							GameEngine.realizeMidi = true;
						} else if (split3[i].equals("rh")) {
							GameEngine.realizeHq = true;
						} else if (split3[i].equals("cm")) {
							GameEngine.cpetMidi = true;
						} else if (split3[i].equals("ch")) {
							GameEngine.cpetHq = true;
						} else if (split3[i].equals("ss")) {
							GameEngine.stateSync = true;
						} else if (split3[i].equals("ts")) {
							GameEngine.timeSync = true;
						} else if (split3[i].equals("ppm")) {
							GameEngine.prepareMidi = true;
						} else if (split3[i].equals("pph")) {
							GameEngine.prepareHq = true;
						} else if (split3[i].equals("br")) {
							GameEngine.bpmRounding = true;
						} else if (split3[i].equals("bh")) {
							GameEngine.bpmRoundingHalf = true;
						} else if (split3[i].startsWith("om")) {
							GameEngine.midiOffset = Integer.parseInt(split3[i].substring(2));
						} else if (split3[i].startsWith("oh")) {
							GameEngine.hqOffset = Integer.parseInt(split3[i].substring(2));
						} else if (split3[i].startsWith("mq")) {
							GameEngine.msqnError = Integer.parseInt(split3[i].substring(2));
						}
					}
				} catch (Exception ex) {
				}
			}
			disableMultiKey = parseBoolean(getProperty("Glu-Disable-Multi-Key", "false"));
			GameEngine.noSound = parseBoolean(getProperty("Glu-no-sound", null));
			// Both fields get the same parsed value.
			GameEngine.noVibrationFlag = GameEngine.noVibration = parseBoolean(getProperty("Glu-no-Vibration", null));
			GameEngine.cpetSound = parseBoolean(getProperty("Glu-Sound-CPET", null));
			Integer.parseInt(getProperty("Glu-Sound-Volume-Initial", "0"));
		}
		// This runs on both the preload pass and the full pass.
		GameEngine.onlyTwoDifficulties = parseBoolean(getProperty("Glu-Only-Two-Difficulties", null));
	}

	public static void loadOptions() {
		optionsLoaded = false;
		// Record layout: a boolean, then a UTF string. A record that cannot be read is deleted, so
		// the next start begins with defaults.
		if (hasRecordStore(0)) {
			ByteArrayInputStream byteArrayInputStream = null;
			DataInputStream dataInputStream = null;
			try {
				byteArrayInputStream = new ByteArrayInputStream(readRecord(0, 1));
				dataInputStream = new DataInputStream(byteArrayInputStream);
				GameEngine.vibrationOn = dataInputStream.readBoolean();
				Options.cacheRoot = dataInputStream.readUTF();
				GameEngine.optionsLoaded = true;
			} catch (IOException ex) {
				deleteRecordStore(0);
			} finally {
				try {
					if (byteArrayInputStream != null) {
						byteArrayInputStream.close();
					}
					if (dataInputStream != null) {
						dataInputStream.close();
					}
				} catch (IOException ex) {
				}
			}
		}
		if (!optionsLoaded) {
			vibrationOn = false;
		}
		if (flags[2]) {
			if (hasRecordStore(4)) {
				// The remaining demo play count is stored as one signed byte. It is decremented
				// each time progress is loaded, so the counter drops once per launch. With a limit
				// of 3 the stored values are 2, 1, 0, -1 on successive launches.
				collected = readRecord(4, 1)[0];
			} else {
				collected = demoPlayLimit;
			}
			writeRecord(4, 1, new byte[]{(byte)(collected - 1)});
		}
	}

	public static void saveOptions() {
		ByteArrayOutputStream byteArrayOutputStream = null;
		DataOutputStream dataOutputStream = null;
		try {
			byteArrayOutputStream = new ByteArrayOutputStream(512);
			(dataOutputStream = new DataOutputStream(byteArrayOutputStream)).writeBoolean(GameEngine.vibrationOn);
			dataOutputStream.writeUTF(Options.cacheRoot);
			// pad the record to a fixed 512 bytes
			for (int i = 512 - byteArrayOutputStream.size(); i > 0; --i) {
				byteArrayOutputStream.write(0);
			}
			byteArrayOutputStream.close();
			writeRecord(0, 1, byteArrayOutputStream.toByteArray());
		} catch (IOException ex) {
		} finally {
			try {
				if (byteArrayOutputStream != null) {
					byteArrayOutputStream.close();
				}
				if (dataOutputStream != null) {
					dataOutputStream.close();
				}
			} catch (IOException ex) {
			}
		}
	}

	public static void layoutScreen(int width, int height) {
		height += GameEngine.canvasVariance;
		// In double-pixel mode the logical screen is half the device size in each axis; 240x320
		// becomes 120x160. Mode 1 keeps a source array and an array four times its size. Mode 2
		// keeps an image twice as wide.
		if (GameEngine.bufferMode != 0) {
			width /= 2;
			height /= 2;
			if (GameEngine.bufferImage == null || height != GameEngine.screenHeight || width != GameEngine.screenWidth) {
				if (1 == GameEngine.bufferMode) {
					GameEngine.rgbBuffer = null;
					GameEngine.scaledPixels = null;
					GameEngine.rgbBuffer = new int[width * height];
					GameEngine.scaledPixels = new int[(width << 1) * (height << 1)];
				} else if (2 == GameEngine.bufferMode) {
					GameEngine.stretchedImage = null;
					GameEngine.stretchedGraphics = (GameEngine.stretchedImage = Image.createImage(width << 1, height)).getGraphics();
				}
			}
		}
		// This must be taken before screenWidth and screenHeight are overwritten below.
		boolean resized = width != GameEngine.screenWidth || height != GameEngine.screenHeight;
		if (GameEngine.orientation != null) {
			if (!((GameEngine.orientation.equals("landscape") && height < width) || (GameEngine.orientation.equals("portrait") && height > width))) {
				// the device reports the other orientation: use the saved size, or swap the axes
				if (GameEngine.savedHeight == 0) {
					final int swap = height;
					height = width;
					width = swap;
				} else {
					height = GameEngine.savedHeight;
					width = GameEngine.savedWidth;
				}
			} else {
				GameEngine.savedHeight = height;
				GameEngine.savedWidth = width;
				resized = true;
			}
			if (GameEngine.buffered) {
				GameEngine.bufferImage = null;
				// With a forced orientation the back buffer is rebuilt on every call, using the
				// raw canvas size rather than the adjusted one.
				GameEngine.bufferGraphics = (GameEngine.bufferImage = Image.createImage(canvas.getWidth(), canvas.getHeight())).getGraphics();
			}
		} else if (GameEngine.buffered && (GameEngine.bufferImage == null || height > GameEngine.screenHeight || width > GameEngine.screenWidth)) {
			GameEngine.bufferImage = null;
			GameEngine.bufferGraphics = (GameEngine.bufferImage = Image.createImage(width, height)).getGraphics();
		}
		GameEngine.screenCenterX = (GameEngine.screenWidth = width) >>> 1;
		GameEngine.screenCenterY = (GameEngine.screenHeight = height) >>> 1;
		if (resized) {
			checkScreenMode();
			centerCamera();
			if (GameEngine.hasTextInput) {
				resetAll();
				// closeDialogs may clear the input, so the typed text is saved first and put back
				// after the box is reopened.
				final char[] savedInput = GameEngine.inputBuffer;
				setupInput(GameEngine.boxTitle, GameEngine.boxMessage, GameEngine.boxLeft, GameEngine.boxTop, GameEngine.boxWidth, GameEngine.boxHeight, GameEngine.inputCursor, GameEngine.secondaryBox);
				GameEngine.inputBuffer = savedInput;
			}
			if (!GameEngine.hasTextInput && GameEngine.boxActive) {
				final int[] area;
				(area = new int[GameEngine.areaFieldCount])[0] = GameEngine.screenWidth / 8;
				area[GameEngine.areaTopIndex] = GameEngine.screenCenterY >> 1;
				area[GameEngine.areaWidthIndex] = (GameEngine.screenWidth << 2) / 5;
				area[GameEngine.areaHeightIndex] = GameEngine.screenHeight * 5 / 8;
				resetAll();
				// The area above is exactly 4/5 of the width and 5/8 of the height, so these
				// clamps cannot trigger for the values set here.
				if (area[GameEngine.areaWidthIndex] > (GameEngine.screenWidth << 2) / 5) {
					area[0] += area[GameEngine.areaWidthIndex] - (GameEngine.screenWidth << 2) / 5 >> 1;
					area[GameEngine.areaWidthIndex] = (GameEngine.screenWidth << 2) / 5;
				}
				if (area[GameEngine.areaHeightIndex] > GameEngine.screenHeight * 3 / 4) {
					area[GameEngine.areaTopIndex] += area[GameEngine.areaHeightIndex] - GameEngine.screenHeight * 3 / 4 >> 1;
					area[GameEngine.areaHeightIndex] = GameEngine.screenHeight * 3 / 4;
				}
				initBox(GameEngine.boxTitle, GameEngine.boxMessage, GameEngine.secondaryBox, area[0], area[GameEngine.areaTopIndex], area[GameEngine.areaWidthIndex], area[GameEngine.areaHeightIndex]);
			}
			if (GameEngine.hasScrollList) {
				resetAll();
				GameEngine.camera.seekSequence(GameEngine.boxStackId);
				final Bounds bounds = GameEngine.camera.getPlacedLayer(10);
				showMenu(GameEngine.labelP, GameEngine.mediumFont, bounds.getX() - 10, bounds.getWidth() + 20, bounds.getHeight());
			}
			if (GameEngine.active) {
				resetAll();
				setPageText(null, GameEngine.labelX, null);
			}
			if (GameEngine.detailsVisible) {
				resetAll();
				GameEngine.listItems = GameEngine.fontRenderer.wrap(GameEngine.cellLabels[GameEngine.cellIndex], GameEngine.screenWidth);
			}
			if (GameEngine.gridVisible) {
				resetAll();
			}
			if (GameEngine.detailVisible) {
				resetAll();
			}
			if (GameEngine.listActive) {
				final int[] area;
				(area = new int[GameEngine.areaFieldCount])[0] = 0;
				area[GameEngine.areaTopIndex] = GameEngine.screenHeight / 5;
				area[GameEngine.areaWidthIndex] = GameEngine.screenWidth - 10;
				// The values assigned here are overwritten from the layout bounds below.
				area[GameEngine.areaHeightIndex] = (GameEngine.screenHeight << 2) / 5 - GameEngine.padding;
				resetAll();
				GameEngine.camera.seekSequence(GameEngine.boxStackId);
				final Bounds bounds2 = GameEngine.camera.getPlacedLayer(GameEngine.bodyLayer);
				area[0] = bounds2.getX();
				area[GameEngine.areaTopIndex] = bounds2.getY();
				area[GameEngine.areaWidthIndex] = bounds2.getWidth();
				area[GameEngine.areaHeightIndex] = bounds2.getHeight();
				showList(GameEngine.columnWidths, GameEngine.headerText, GameEngine.rowFont, area[0], area[GameEngine.areaWidthIndex], area[GameEngine.areaHeightIndex]);
			}
			if (GameEngine.screenState > 100) {
				layout();
			}
			// States 9 to 13 centre the title on the new screen. State 9 recomputes the moving
			// anchor from introTimer. phase runs from -250 to 249, so phase squared divided by 62500
			// scales titleY by 0 to 1, following a parabola.
			if (GameEngine.screenState <= 13 && GameEngine.screenState >= 9) {
				GameEngine.slideDistance = GameEngine.screenWidth + GameEngine.titleImage.getWidth() >> 1;
				GameEngine.titleY = (GameEngine.screenHeight - GameEngine.titleImage.getHeight()) / 2;
				GameEngine.titleX = (GameEngine.screenWidth - GameEngine.titleImage.getWidth()) / 2;
				GameEngine.titleTop = GameEngine.titleY;
				if (GameEngine.screenState == 9) {
					final int phase = GameEngine.introTimer % 500 - 250;
					GameEngine.anchorY = GameEngine.titleY * (phase * phase) / 62500;
					// The anchor slides from screenWidth at introTimer 0 to screenWidth - slideDistance
					// at introTimer 1500.
					GameEngine.anchorX = GameEngine.screenWidth - GameEngine.slideDistance + GameEngine.slideDistance * (1500 - GameEngine.introTimer) / 1500;
				} else {
					GameEngine.anchorX = GameEngine.titleX;
					GameEngine.anchorY = GameEngine.titleTop;
				}
			}
		}
	}

	public static void runLoop() {
		final Thread currentThread = Thread.currentThread();
		// Only one thread runs the loop. A newer thread waits while the old one exits. A caller
		// that is no longer gameThread returns without running.
		synchronized (GameEngine.canvas) {
			while (GameEngine.loaderThread != null) {
				if (GameEngine.gameThread != currentThread) {
					return;
				}
				try {
					Thread.sleep(50L);
				} catch (Exception ex) {}
			}
			GameEngine.loaderThread = currentThread;
		}
		while (true) {
			GameEngine.exitRequested = false;
			long now;
			long frameDelta;
			// wait until at least 10 ms have passed since the previous frame
			while ((frameDelta = (now = System.currentTimeMillis()) - GameEngine.startTime) < 10L) {}
			GameEngine.startTime = now;
			// A gap longer than the idle threshold, for example after the device was suspended,
			// triggers suspend. A threshold of 0 disables this check.
			if (GameEngine.idleThreshold > 0 && frameDelta > GameEngine.idleThreshold) {
				suspend(false);
			}
			// A gap over one second is replaced with the previous frame's delta, so game logic
			// never jumps by a long stall.
			if (frameDelta > 1000L) {
				frameDelta = GameEngine.frameDelta;
			}
			GameEngine.frameDelta = frameDelta;
			if (GameEngine.orientation != null && (
					(GameEngine.orientation.equals("landscape") && canvas.getHeight() >= canvas.getWidth())
							|| (GameEngine.orientation.equals("portrait") && canvas.getHeight() <= canvas.getWidth()))) {
				suspend(false);
			}
			if (GameEngine.aborted) {
				++GameEngine.fpsFrameCount;
				GameEngine.frameTimeSum += frameDelta;
				if (GameEngine.fpsFrameCount > GameEngine.fpsWindow) {
					// The frame rate is scaled by 10000, so 20 frames in 1000 ms gives 199. The +1
					// avoids division by zero.
					GameEngine.fpsValue = GameEngine.fpsFrameCount * 10000 / (GameEngine.frameTimeSum + 1);
					GameEngine.frameTimeSum = 0;
					GameEngine.fpsFrameCount = 0;
				}
			}
			if (GameEngine.stopped) {
				try {
					Thread.sleep(50L);
				} catch (Exception ex) {}
			} else if (needsOrientationSwitch()) {
				suspend(true);
				startLoop();
				GameEngine.pendingKeys = 0;
			} else {
				// Input flags are taken and cleared under the input lock, so key events that
				// arrive during the update go into the next frame.
				synchronized (GameEngine.input) {
					GameEngine.triggeredKeys = GameEngine.pendingKeys;
					GameEngine.pendingKeys = 0;
					updateState((int)frameDelta);
				}
				// State 39 ends the program. Any pending platform request is issued before the
				// MIDlet is destroyed, and a failure in that request does not prevent the destroy
				// call.
				if (GameEngine.screenState == 39) {
					GameEngine.gameThread = null;
					if (GameEngine.lastName != null) {
						final String s = GameEngine.lastName;
						try {
							try {
								Launcher.doPlatformRequest(s);
							} catch (Exception ex) {}
							Launcher.doNotifyDestroyed();
						} catch (Exception ex) {}
						GameEngine.lastName = null;
					} else {
						Launcher.doNotifyDestroyed();
					}
				}
			}
			if (!GameEngine.stopped) {
				GameEngine.isFirstRun = true;
				// The back buffer is painted before repaint is requested, so paint can copy a
				// finished frame.
				if (GameEngine.buffered && GameEngine.bufferGraphics != null) {
					paint(GameEngine.bufferGraphics);
				}
				GameEngine.canvas.repaint();
				GameEngine.canvas.serviceRepaints();
			}
			long max = 100L;
			if (GameEngine.difficulty2 == 0) {
				// 0 - frameDelta is never positive, so the sleep is always the configured minimum
				// delay. The default is 60 ms. When difficulty2 is not 0, the sleep is a fixed 100
				// ms.
				max = Math.max(0L - frameDelta, GameEngine.minimumDelay);
			}
			GameEngine.lastTime += frameDelta;
			if (max > 0L) {
				try {
					Thread.sleep(max);
				} catch (Exception ex) {}
			}
			// The loop keeps running only while this thread is still the current gameThread.
			// Clearing or replacing gameThread ends the loop and releases the slot.
			if (GameEngine.gameThread == GameEngine.loaderThread) {
				continue;
			}
			break;
		}
		GameEngine.loaderThread = null;
	}


    public static void paint(Graphics g) {
        try {
            synchronized (input) {
                if (GameEngine.buffered && g != GameEngine.bufferGraphics) {
                    if (GameEngine.bufferImage != null) {
                        if (GameEngine.bufferMode == 1) {
                            // Doubles each pixel into a 2x2 block.
                            GameEngine.bufferImage.getRGB(GameEngine.rgbBuffer, 0, GameEngine.screenWidth, 0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
                            int i = 0;
                            int j = 0;
                            int k = 2 * GameEngine.screenWidth;
                            for (int row = 0; row < GameEngine.screenHeight; ++row) {
                                // The inner loop is unrolled four pixels at a time; the loop
                                // after it copies the last one to three pixels of a width not
                                // divisible by 4.
                                for (int column = 0; column < GameEngine.screenWidth / 4; ++column) {
                                    int pixel = GameEngine.rgbBuffer[i++];
                                    GameEngine.scaledPixels[j++] = pixel;
                                    GameEngine.scaledPixels[j++] = pixel;
                                    GameEngine.scaledPixels[k++] = pixel;
                                    GameEngine.scaledPixels[k++] = pixel;
                                    pixel = GameEngine.rgbBuffer[i++];
                                    GameEngine.scaledPixels[j++] = pixel;
                                    GameEngine.scaledPixels[j++] = pixel;
                                    GameEngine.scaledPixels[k++] = pixel;
                                    GameEngine.scaledPixels[k++] = pixel;
                                    pixel = GameEngine.rgbBuffer[i++];
                                    GameEngine.scaledPixels[j++] = pixel;
                                    GameEngine.scaledPixels[j++] = pixel;
                                    GameEngine.scaledPixels[k++] = pixel;
                                    GameEngine.scaledPixels[k++] = pixel;
                                    pixel = GameEngine.rgbBuffer[i++];
                                    GameEngine.scaledPixels[j++] = pixel;
                                    GameEngine.scaledPixels[j++] = pixel;
                                    GameEngine.scaledPixels[k++] = pixel;
                                    GameEngine.scaledPixels[k++] = pixel;
                                }
                                for (int column = GameEngine.screenWidth & ~3; column < GameEngine.screenWidth; ++column) {
                                    final int pixel = GameEngine.rgbBuffer[i++];
                                    GameEngine.scaledPixels[j++] = pixel;
                                    GameEngine.scaledPixels[j++] = pixel;
                                    GameEngine.scaledPixels[k++] = pixel;
                                    GameEngine.scaledPixels[k++] = pixel;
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
                            GameEngine.stretchedGraphics.setClip(0, 0, 1, GameEngine.screenHeight);
                            GameEngine.stretchedGraphics.drawImage(GameEngine.bufferImage, 0, 0, 20);
                            int l = 0;
                            int i3 = 1;
                            // Source column l is drawn at x = l so that its pixels land in the
                            // two-pixel clip at x = 2l+1; for l = 3 the clip covers x = 7 and 8.
                            while (l < GameEngine.screenWidth) {
                                GameEngine.stretchedGraphics.setClip(i3, 0, 2, GameEngine.screenHeight);
                                GameEngine.stretchedGraphics.drawImage(GameEngine.bufferImage, l, 0, 20);
                                ++l;
                                i3 += 2;
                            }
                            // The clip starts at (screenWidth - 1) * 2, since shift binds looser
                            // than subtraction; the last two buffer columns are painted again from
                            // the last source column.
                            GameEngine.stretchedGraphics.setClip(GameEngine.screenWidth - 1 << 1, 0, 2, GameEngine.screenHeight);
                            GameEngine.stretchedGraphics.drawImage(GameEngine.bufferImage, GameEngine.screenWidth, 0, 20);
                            GameEngine.stretchedGraphics.drawImage(GameEngine.bufferImage, GameEngine.screenWidth - 1, 0, 20);
                            // Rows are stretched the same way as columns: row 0 alone, then row l
                            // into the two-pixel clip at y = 2l+1.
                            g.setClip(0, 0, GameEngine.screenWidth << 1, 1);
                            g.drawImage(GameEngine.stretchedImage, 0, 0, 20);
                            int l2 = 0;
                            int i4 = 1;
                            while (l2 < GameEngine.screenHeight) {
                                g.setClip(0, i4, GameEngine.screenWidth << 1, 2);
                                g.drawImage(GameEngine.stretchedImage, 0, l2, 20);
                                ++l2;
                                i4 += 2;
                            }
                            // The clip starts at (screenHeight - 1) * 2, so the bottom two output
                            // rows are painted again.
                            g.setClip(0, GameEngine.screenHeight - 1 << 1, GameEngine.screenWidth << 1, 2);
                            g.drawImage(GameEngine.stretchedImage, 0, GameEngine.screenHeight, 20);
                            g.drawImage(GameEngine.stretchedImage, 0, GameEngine.screenHeight - 1, 20);
                        }
                        else {
                            // With bufferMode other than 1 or 2, the back buffer is drawn unscaled
                            // at the origin.
                            g.drawImage(GameEngine.bufferImage, 0, 0, 0);
                        }
                    }
                }
                else {
                    // Outside the buffered path, painting goes on only while firstRun is set;
                    // firstRun is cleared after every paint, so this path draws at most once until
                    // something sets it again.
                    if (!GameEngine.isFirstRun) {
                        return;
                    }
                    if (needsOrientationSwitch()) {
                        if (GameEngine.messageLines == null) {
                            final String[] strArr = split(getString(570360227), 32);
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
                            GameEngine.messageLines = toStringArray(v);
                        }
                        resetClip(g);
                        fillScreen(g, 1516846);
                        final int n = GameEngine.messageLines.length;
                        int i4 = 0;
                        // j4 starts at half the line count and falls by one per line, so the block
                        // of lines is centred vertically on screenCenterY.
                        int j4 = n / 2;
                        while (i4 < n) {
                            GameEngine.fontRenderer.drawString(g, GameEngine.messageLines[i4], GameEngine.screenCenterX, GameEngine.screenCenterY - GameEngine.fontRenderer.getHeight() * j4, 3);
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
                    // The soft-key icons are cut from one strip split into three equal cells, and
                    // an index of -1 hides that side; flipped swaps which index is drawn on the
                    // left and which on the right.
                    if (GameEngine.softKeyHeight > 0) {
                        resetClip(g);
                        final int iconWidth = GameEngine.softKeyIcons.getWidth() / 3;
                        int leftIcon;
                        if ((leftIcon = (GameEngine.flipped ? GameEngine.rightIndex : GameEngine.leftIndex)) != -1) {
                            GameEngine.softKeyIcons.drawSpriteClip(g, iconWidth * leftIcon, iconWidth, GameEngine.softKeyHeight, GameEngine.leftKeyOffset + GameEngine.layerItemWidth, GameEngine.screenHeight - GameEngine.softKeyHeight - GameEngine.animOffset);
                        }
                        int rightIcon;
                        if ((rightIcon = (GameEngine.flipped ? GameEngine.leftIndex : GameEngine.rightIndex)) != -1) {
                            GameEngine.softKeyIcons.drawSpriteClip(g, iconWidth * rightIcon, iconWidth, GameEngine.softKeyHeight, GameEngine.screenWidth - iconWidth - GameEngine.rightKeyOffset - GameEngine.bottomMargin, GameEngine.screenHeight - GameEngine.softKeyHeight - GameEngine.animOffset);
                        }
                    }
                    if (GameEngine.exitRequested) {
                        resetClip(g);
                        fillScreen(g, 0);
                    }
                }
                GameEngine.isFirstRun = false;
            }
        }
        catch (Exception ex) {}
    }

    protected static void suspend(final boolean stopThread) {
        // Before the first startLoop only exitRequested is set; the thread, sound and key state are
        // touched only once the game has started.
        if (!GameEngine.stopped) {
            if (stopThread) {
                // Dropping the reference and setting isFirstRun lets the next startLoop create a new
                // game thread.
                GameEngine.gameThread = null;
                GameEngine.stopped = true;
                GameEngine.loadingPaused = true;
                stopAll();
                GameEngine.keySoundsOn = true;
            }
            GameEngine.resetRequested = true;
            releaseKey(-1);
            GameEngine.firstFrame = true;
        }
        GameEngine.exitRequested = true;
    }

    protected static void startLoop() {
        // Only the first call after construction or a suspend(true) starts a thread, so repeated
        // calls never start a second game thread.
        if (GameEngine.stopped) {
            GameEngine.stopped = false;
            GameEngine.loadingPaused = false;

            GameEngine.startTime = System.currentTimeMillis();
            GameEngine.frameDelta = 1000L;
            (GameEngine.gameThread = new Thread(GameEngine.canvas)).start();
            // The priority is set after start, so the thread may briefly run at its inherited
            // priority.
            GameEngine.gameThread.setPriority(Thread.MIN_PRIORITY);
        }
    }

    public static String getProperty(final String key, final String defaultValue) {
        final String appProperty;
        // A missing property yields the default as given; a present one is returned with
        // surrounding whitespace removed.
        if ((appProperty = Launcher.getAppProperty(key)) == null) {
            return defaultValue;
        }
        return appProperty.trim();
    }

    private static void startWorker(final int job) {
        GameEngine.workerJob = job;
        (GameEngine.threads[job] = new Thread(GameEngine.input)).start();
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
        // Glu-Screen-Mode 1 asks for landscape and any other non-zero value for portrait; the
        // notice is shown when the current shape differs. A square screen counts as portrait.
        return (GameEngine.screenState > 4 && GameEngine.screenMode != 0) && (1 == GameEngine.screenMode ^ GameEngine.screenWidth > GameEngine.screenHeight);
    }

    // Sets up the given trial state and returns the state to switch to, or 0.
    private static int handleState(final int state) {
        int next = 0;
        switch (state) {
            case 31: {
                GameEngine.canvasReady = true;
                GameEngine.elapsedTime = 0;
                GameEngine.counter = 0;
                showBox(formatString(replaceAll(GameEngine.creditsText, "|", "\n"), new String[] {
                        new StringBuffer().append(GameEngine.collected).append("/").append(GameEngine.demoPlayLimit).toString(),
                        String.valueOf(GameEngine.demoTimeLimit / 1000) }), null, GameEngine.fontRenderer, 17);
                setSoftKeys(3);
                // Returning the state number itself makes the caller switch to the screen just set
                // up.
                next = 31;
                break;
            }
            case 32: {
                if ("2".equals(GameEngine.languageCode)) {
                    GameEngine.dialogNext = 37;
                    GameEngine.menuMessages[0] = new StringBuffer().append(getString(570360267)).append("|").append(GameEngine.scoreText).toString();
                    if (!GameEngine.finished) {
                        GameEngine.altMenuState = 18;
                        GameEngine.pendingMenu = GameEngine.demoUrl;
                        // With continuation refused, the menu text is queued and the game goes to
                        // state 30 with 18 as the state to return to.
                        next = 30;
                        break;
                    }
                    GameEngine.altMenuState = 39;
                    GameEngine.repeatTicks = 0;
                    next = 39;
                }
                break;
            }
            case 33: {
                stopAll();
                showBox(GameEngine.targetScreen, getString(570360350), GameEngine.fontRenderer, 17);
                setSoftKeys(1);
                next = 33;
                break;
            }
            case 34: {
                showBox(GameEngine.footerText3, null, GameEngine.fontRenderer, 17);
                break;
            }
            case 55: {
                // A play is counted at most once per trial screen, and only while plays remain.
                if (GameEngine.canvasReady && !GameEngine.dirty && GameEngine.collected > 0) {
                    GameEngine.dirty = true;
                }
                if (GameEngine.screenState == 18) {
                    boolean expired;
                    // Plays run out only with a positive limit, no remaining plays and no play
                    // already counted for this screen; a limit of 0 means unlimited plays.
                    if (GameEngine.demoPlayLimit > 0 && GameEngine.collected <= 0 && !GameEngine.dirty) {
                        GameEngine.targetScreen = GameEngine.creditsText2;
                        expired = true;
                    }
                    else {
                        expired = false;
                    }
                    if (expired) {
                        GameEngine.targetScreen = GameEngine.creditsText2;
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
        final boolean pressed = isKeyTriggered(16) || isKeyTriggered(4194304);
        // Above state 100 with a positive limit the timer runs and key presses are ignored here; a
        // limit of 0 turns the time check off.
        if (GameEngine.screenState > 100 && GameEngine.demoTimeLimit > 0) {
            GameEngine.elapsedTime += n;
            boolean expired;
            // Time expiry applies only at level 0.
            if (GameEngine.difficulty2 == 0 && GameEngine.elapsedTime > GameEngine.demoTimeLimit) {
                GameEngine.targetScreen = GameEngine.legalText;
                expired = true;
            }
            else {
                expired = false;
            }
            if (expired) {
                GameEngine.targetScreen = GameEngine.legalText;
                GameEngine.finished = false;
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

    public static void loadSound(final int id) {
        loadPlayer(id, null, 0);
    }

    private static void loadPlayer(final int id, final byte[] data, final int type) {
        if (id == 0) {
            return;
        }
        if (GameEngine.players == null) {
            GameEngine.players = new Hashtable();
        }
        boolean prefetch = false;
        boolean realize = false;
        boolean freshPlayer = false;
        int mediaType = type;
        if (data == null) {
            // Without a byte array, the media type comes from bits 24 to 28 of the id; with one,
            // type supplies it.
            mediaType = id & 0x1F000000;
        }
        if (mediaType == 184549376) {
            if (GameEngine.prefetchMidi) {
                prefetch = true;
            }
            if (GameEngine.realizeMidi) {
                realize = true;
            }
            if (GameEngine.cpetMidi) {
                freshPlayer = true;
            }
        }
        else if (mediaType == 167772160) {
            if (GameEngine.prefetchHq) {
                prefetch = true;
            }
            if (GameEngine.realizeHq) {
                realize = true;
            }
            if (GameEngine.cpetHq) {
                freshPlayer = true;
            }
        }
        final Integer key = new Integer(id);
        // A cached player is reused unless the per-type setting forces a fresh one for each load.
        if (GameEngine.players.get(key) == null || freshPlayer) {
            if (freshPlayer || GameEngine.cpetSound) {
                closePlayer(id);
            }
            Player player = createPlayer(id, data, type);
            try {
                if (realize) {
                    // Realize takes priority over prefetch when both are set for the type.
                    player.realize();
                }
                else if (prefetch) {
                    player.prefetch();
                }
            }
            catch (Exception ex) {}
            // A player that failed to be created is not cached, but the id is still registered.
            if (player != null) {
                GameEngine.players.put(key, player);
            }
            registerSound(id);
        }
    }

    // A newly cached player gets the volume chosen in the sound menu, like the cached ones.
    private static void registerSound(final int id) {
        setVolume(GameEngine.targetVolume);
    }

    private static Player createPlayer(final int id, final byte[] buf, final int type) {
        Player player = null;
        int mediaType = type;
        if (buf == null) {
            mediaType = id & 0x1F000000;
        }
        String contentType;
        if (mediaType == 184549376) {
            contentType = "audio/midi";
        }
        else if (mediaType == 167772160) {
            contentType = "audio/mpeg";
        }
        else if (mediaType == 301989888) {
            contentType = "audio/amr";
        }
        else if (mediaType == 268435456) {
            contentType = "audio/adpcm";
        }
        else {
            contentType = "audio/x-wav";
        }
        try {
            InputStream in;
            if (buf == null) {
                in = openResource(id);
            }
            else {
                in = new ByteArrayInputStream(buf);
            }
            player = Manager.createPlayer(in, contentType);
        }
        catch (Exception ex) {}
        return player;
    }

    private static void playSound(final int id) {
        if (!GameEngine.soundOn || id == 0 || GameEngine.noSound) {
            return;
        }
        if (!GameEngine.soundOn || id == 0 || GameEngine.noSound) {
            return;
        }
        boolean prefetch = false;
        boolean freshPlayer = false;
        Player backgroundMusic = null;
        final int mediaType = id & 0x1F000000;
        if (mediaType == 184549376) {
            if (GameEngine.prefetchMidi) {
                prefetch = true;
            }
            if (GameEngine.cpetMidi) {
                freshPlayer = true;
            }
        }
        else if (mediaType == 167772160) {
            if (GameEngine.prefetchHq) {
                prefetch = true;
            }
            if (GameEngine.cpetHq) {
                freshPlayer = true;
            }
        }
        stopPlayer(id);
        // Forced reload, a missing cache or the per-type fresh-player setting reload through
        // loadPlayer; if the cache still has no player, one is built uncached below.
        if (GameEngine.cpetSound || GameEngine.players == null || freshPlayer || GameEngine.players == null) {
            loadPlayer(id, null, 0);
            final Integer key = new Integer(id);
            backgroundMusic = (Player)GameEngine.players.get(key);
        }
        else {
            final Integer key2 = new Integer(id);
            backgroundMusic = (Player)GameEngine.players.get(key2);
        }
        if (backgroundMusic == null) {
            backgroundMusic = createPlayer(id, null, 0);
        }
        GameEngine.backgroundMusic = backgroundMusic;
        try {
            // Each sound plays once; a failure while starting is ignored.
            backgroundMusic.setLoopCount(1);
            if (prefetch) {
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
                if ((player = (Player)GameEngine.players.get(keys.nextElement())) != null) {
                    final VolumeControl volumeControl;
                    if ((volumeControl = (VolumeControl)player.getControl("VolumeControl")) != null) {
                        volumeControl.setLevel(level);
                    }
                }
            }
        }
        catch (Exception ex) {}
    }

    private static long getMediaTime(final int id) {
        final Integer key = new Integer(id);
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

    private static void stopPlayer(final int id) {
        // Before the first load there is no cache and so nothing to stop.
        if (GameEngine.players == null) {
            return;
        }
        final Integer key = new Integer(id);
        final Player player = (Player)GameEngine.players.get(key);
        boolean freshPlayer = false;
        final int mediaType = id & 0x1F000000;
        if (mediaType == 184549376) {
            if (GameEngine.cpetMidi) {
                freshPlayer = true;
            }
        }
        else if (mediaType == 167772160 && GameEngine.cpetHq) {
            freshPlayer = true;
        }
        // Only started (400) or prefetched (300) players are stopped; they are prefetched again
        // right away so the next start is quick.
        if (player != null && (player.getState() == Player.STARTED || player.getState() == Player.PREFETCHED)) {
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
            if (freshPlayer || GameEngine.cpetSound) {
                closePlayer(id);
            }
        }
    }

    private static synchronized void vibrate() {
        // Vibration needs noVibration clear and vibrationOn set; it then lasts 800 milliseconds.
        if (GameEngine.noVibration) {
            return;
        }
        if (!GameEngine.vibrationOn) {
            return;
        }
        GameEngine.display.vibrate(800);
    }

    private static void closePlayer(final int id) {
        if (id == 0 || GameEngine.players == null) {
            return;
        }
        Player player = null;
        final Integer key = new Integer(id);
        // Removing before closing keeps the cache from holding a closed player.
        if ((player = (Player)GameEngine.players.remove(key)) != null) {
            player.close();
        }
    }


    // =========================================================================
    // Init — called on game start
    // =========================================================================

    /**
     * Initialize the engine for a new game load.
     * Allocates note buffers, loads sounds and blocks, creates sprites and parses the chart.
     */
    private static void initialize() {
        markerX = new int[4];
        markerY    = new int[4];

        laneX = new int[160];
        laneY = new int[160];

        notes = new Note[4];
        for (int i = 0; i < 4; i++) {
            if (notes[i] == null) notes[i] = new Note();
            notes[i].start = -1;
        }

        for (int i = 0; i < 4; i++) {
            // laneKeys and channelFlags are not allocated here and must already hold at least 4
            // entries.
            laneKeys[i]      = 0;
            channelFlags[i] = 0;
        }

        // Score accumulators.
        score      = 0;
        baseScore  = 0;
        bonusPoints = 0;
        // With the bonus active the run starts at a multiplier of 4 instead of 1, matching the
        // cheat toggle in update.
        multiplier = hasBonus ? 4 : 1;
        multiplierProgress = 0;
        scrollFraction  = 0;
        // Starts high so the first scroll check sees a row far past the chart start.
        barIndex   = 500;
        displayStart  = 0;
        bonusTimer = 0;
        lastScrollRow = displayStart;

        // Track type 0x0B000000 selects the MIDI offset, anything else the HQ offset.
        boolean useHqOffset;
        if (connected) {
            if (canLoad && currentIndex >= 0) {
                // Only the top bits of the color entry (mask 0x1f000000) pick the track type;
                // 184549376 is 0x0B000000. Assigning musicId here is temporary, because it is
                // reset to 0 further down before the sound is loaded.
                useHqOffset = ((musicId = ColorPalette.audioIds[currentIndex]) & 0x1f000000) != 184549376;
            } else {
                // Without a loadable index, download formats 4 and 6 choose the MIDI offset and every
                // other format the HQ offset.
                useHqOffset = downloadFormat != 4 && downloadFormat != 6;
            }
        } else {
            useHqOffset = ((musicId = ColorPalette.audioIds[currentIndex]) & 0x1f000000) != 184549376;
        }
        songTime = useHqOffset ? hqOffset : midiOffset;

        // Reset all counters.
        notesHit  = 0;
        missedNotes    = 0;
        badPresses     = 0;
        cleanHits   = 0;
        hitsMissed = 0; accuracyPercent = 0;
        stars = 0;
        comboCount = 0;
        longestCombo = 0; phraseNotesHit = 0;
        phrasesCompleted = 0;
        phrasesEnded = 0;
        starPowerActive = false;
        boostCount = 0; energyPercent = 0; rowsPassed = 0;
        multiplierTotal = 0;

        fadeInTicks  = 20;
        fadeOutTicks  = 30;
        // Track types 1 and 2 use a fourth lane, which changes how input flags map to lanes in
        // update.
        hasFourLanes = (2 == songPart || 1 == songPart);
        // A negative value means the music has not been started yet; update starts it on the first
        // frame and moves through 0 (waiting) to 1 (running).
        musicState  = -1;
        // Cleared so the closePlayer call below acts on slot 0 and not on the value from the
        // offset selection above.
        musicId         = 0;
        totalTicks       = 0;
        stallTime   = 0;
        endState      = 0;

        // Load sound.
        if (connected) {
            closePlayer(musicId);
            if (canLoad && currentIndex >= 0) {
                loadPlayer(musicId = ColorPalette.audioIds[currentIndex], null, 0);
                // adjustTempo holds whenever the loaded track carries the 0x0B000000 type bits,
                // which is the same test as the offset choice above.
                adjustTempo = (musicId & 0x1f000000) == 184549376;
                // A short play-and-stop is done only when the prefetch flag matching the track
                // type (prepareMidi for adjusted tempo, prepareHq otherwise) is set.
                if (prepareMidi && adjustTempo || prepareHq && !adjustTempo) {
                    playSound(musicId);
                    stopPlayer(musicId);
                }
            } else {
                int cacheMode;
                if (downloadFormat == 0) {
                    cacheMode = 167772160;
                    adjustTempo = false;
                } else if (downloadFormat == 2) {
                    cacheMode = 234881024;
                    adjustTempo = false;
                } else {
                    cacheMode = 184549376;
                    adjustTempo = true;
                }
                // Chart-supplied audio is registered under the negated track id, so it does not
                // collide with the palette-based slots.
                loadPlayer(musicId = -currentSong.trackId, chartData[1], cacheMode);
                if (prepareMidi && adjustTempo || prepareHq && !adjustTempo) {
                    playSound(musicId);
                    stopPlayer(musicId);
                }
            }
            // chartData[1] is released only after loadPlayer has received it; loading again later
            // needs the chart data reloaded.
            if (Options.enabled && chartData != null) {
                chartData[1] = null;
            }
        } else {
            loadPlayer(musicId = ColorPalette.audioIds[currentIndex], null, 0);
            adjustTempo = (musicId & 0x1f000000) == 184549376;
        }
        // These shared sounds are loaded only outside a transition, which avoids reloading them
        // between songs.
        if (!noSfx) {
            loadPlayer(0, null, 0);
            loadPlayer(184549920, null, 0);
            loadPlayer(184549774, null, 0);
            loadPlayer(184549863, null, 0);
            loadPlayer(184549927, null, 0);
        }

        setPageText(getString(570360190), null, null);

        int faceId;
        int frameIdx;
        if (songPart == 2) {
            if (styleIndex == 0) {
                faceId = 14;
                frameIdx = columnOffsetA;
            } else {
                faceId = 12;
                frameIdx = columnOffsetA;
            }
        } else if (styleIndex == 0) {
            faceId = 13;
            frameIdx = columnOffsetB;
        } else {
            faceId = 11;
            frameIdx = columnOffsetB;
        }

        // The previous HUD block is unloaded only when the face or frame has changed; a negative
        // hudBlock means no block was loaded yet.
        if (hudBlock >= 0 && (faceId != hudBlock || frameIdx != hudGroup)) {
            unloadBlock(hudBlock, hudGroup);
        }
        ensureBlock(faceId, frameIdx);
        hudBlock  = faceId;
        hudGroup   = frameIdx;

        // The last decimal digit of the track id picks the animation tier; any digit other than 2
        // or 3 is normalized to tier 1 below.
        tier = currentSong.trackId % 10;
        // The old tier's block must be freed before the new one is ensured; this compares against
        // the tier stored at the end of the previous initialize.
        if (lastTier != tier) {
            if      (lastTier == 2) unloadBlock(15, 0);
            else if (lastTier == 3) unloadBlock(16, 0);
            else                    unloadBlock(17, 0);
        }
        if (tier == 2) {
            ensureBlock(15, 0);
            tier = 2;
        } else if (tier == 3) {
            ensureBlock(16, 0);
            tier = 3;
        } else {
            ensureBlock(17, 0);
            tier = 1;
        }

        if (styleIndex == 0) {
            ensureBlock(9, 0);
        } else {
            ensureBlock(8, 0);
        }
        // Block 7's sub-frame depends on the tier, so it is reloaded only when the tier changed.
        if (lastTier != tier) {
            unloadBlock(7, 0);
        }
        int subSel;
        if      (tier == 2) subSel = 0;
        else if (tier == 3) subSel = 1;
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
        baseX = screenCenterX;
        baseY = screenHeight;

        // ── Initialize sprites ───────────────────────────────────────────
        noteSprite = new AnimatedSprite(faceId, frameIdx);
        noteSprite.setAnimation(0, true);

        frameSprite = new AnimatedSprite(4, 0);
        frameSprite.rewind();
        frameSprite.setAnimation(0);

        headerSprite = new AnimatedSprite(4, 0);
        headerSprite.setAnimation(1);
        headerSprite.rewind();
        headerSprite.rewind();

        footerSprite = new AnimatedSprite(4, 0);
        footerSprite.setAnimation(2);
        footerSprite.rewind();
        footerSprite.rewind();

        scoreSprite = new AnimatedSprite(4, 0);
        scoreSprite.setAnimation(3);
        scoreSprite.rewind();
        scoreSprite.rewind();

        gaugeSprite = new AnimatedSprite(4, 0);
        gaugeSprite.setAnimation(4);
        gaugeSprite.rewind();
        gaugeSprite.rewind();

        if (tier == 2) {
            rankSprite = new AnimatedSprite(15, 0);
            rankSprite.setAnimation(0, true);
        } else if (tier == 3) {
            rankSprite = new AnimatedSprite(16, 0);
            rankSprite.setAnimation(0, true);
        } else {
            rankSprite = new AnimatedSprite(17, 0);
            rankSprite.setAnimation(0, true);
        }
        rankSprite.rewind();
        rankSprite.rewind();

        if (styleIndex == 0) {
            digitSprite = new AnimatedSprite(9, 0);
            digitSprite.setAnimation(0);
        } else {
            digitSprite = new AnimatedSprite(8, 0);
            digitSprite.setAnimation(0);
        }

        markerSprite = new AnimatedSprite(7, subSel);
        markerSprite.setAnimation(1, true);

        titleSprite = new AnimatedSprite(10, 0);
        titleSprite.setAnimation(0, true);

        noteFrames = new AnimatedSprite[4][];
        for (int c = 0; c < 4; c++) {
            noteFrames[c] = new AnimatedSprite[4];
            for (int s = 0; s < 4; s++) {
                // noteSpriteGroups and laneSpriteGroups must hold at least 4 entries before initialize runs,
                // because every lane indexes them.
                noteFrames[c][s] = new AnimatedSprite(0, noteSpriteGroups[c]);
                noteFrames[c][s].setAnimation(0);
                noteFrames[c][s].selectFrame(s);
            }
        }
        effectFrames = new AnimatedSprite[4][];
        for (int c = 0; c < 4; c++) {
            effectFrames[c] = new AnimatedSprite[4];
            for (int s = 0; s < 4; s++) {
                effectFrames[c][s] = new AnimatedSprite(0, noteSpriteGroups[c]);
                effectFrames[c][s].setAnimation(s + 1);
                effectFrames[c][s].selectFrame(0);
                effectFrames[c][s].computeBounds();
            }
        }

        laneSprites   = new AnimatedSprite[4];
        hitSprites = new AnimatedSprite[4];
        keySprites = new AnimatedSprite[4];
        for (int c = 0; c < 4; c++) {
            laneSprites[c]    = new AnimatedSprite(1, laneSpriteGroups[c]);
            // This placeholder is replaced on the next lines in both branches.
            hitSprites[c]  = new AnimatedSprite();
            if (3 == c) {
                // Lane 3 uses hit value 8 where the other lanes use 2.
                hitSprites[c] = new AnimatedSprite(1, laneSpriteGroups[c]);
                hitSprites[c].setAnimation(8);
            } else {
                hitSprites[c] = new AnimatedSprite(1, laneSpriteGroups[c]);
                hitSprites[c].setAnimation(2);
            }
            keySprites[c] = new AnimatedSprite(6, 0);
            keySprites[c].setAnimation(0);
        }
        laneSprites[0].setAnimation(0);
        laneSprites[1].setAnimation(0);
        laneSprites[2].setAnimation(0);
        Animation.reset();
        animations = new Animation[40];
        for (int i = 0; i < 40; i++) animations[i] = new Animation();

        // Recorded only after all blocks are loaded, so the next initialize can tell whether the
        // tier changed.
        lastTier = tier;

        // ── Parse chart data ─────────────────────────────────────────────
        loadChart();
        // Rank thresholds scale from baseScore, which loadChart fills in. For example, baseScore
        // 1000 gives 2800, 2000, 1000 and 750.
        rankThresholdFour = baseScore * 280 / 100;
        rankThresholdThree = baseScore << 1;
        rankThresholdTwo = baseScore;
        rankThresholdOne = baseScore * 75 / 100;
        // Each chart bar spans 40 cells per lane, so laneTable[c] needs at least barCount*40
        // entries.
        int totalElements = barCount * 40;
        for (int c = 0; c < 4; c++) {
            for (int n = 0; n < totalElements; n++) {
                // Clears bit 0x80 left over from an earlier play, marks cells with bit 4 with bit
                // 8, and marks any cell with bits 0x30 with bit 0x40.
                laneTable[c][n] &= ~0x80;
                if (4 == (laneTable[c][n] & 4)) {
                    laneTable[c][n] |= 8;
                }
                if (0 != (laneTable[c][n] & 0x30)) {
                    laneTable[c][n] |= 0x40;
                }
            }
        }
        newAchievementCount = 0;
        pendingAchievements = 0;
        unlockedSlot = 0;
        unlockedSongId = 0;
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
        returnCode = 0;
        totalTicks += delta;

        if (endState == 0) {
            if (isKeyTriggered(512) && !starPowerActive) {
                // Activating a boost needs at least half the energy gauge. The stored energy is
                // scaled to 1280, so 50% gives 640.
                if (energyPercent >= 50) {
                    starPowerActive   = true;
                    ++boostCount;
                    titleSprite.rewind();
                    boostEnergy    = energyPercent * 1280 / 100;
                    spawnParticles(0);
                    spawnParticles(1);
                    spawnParticles(2);
                    updateMultiplierAnimation();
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
            if (cheatsEnabled) {
                if (isKeyTriggered(134217728))       showDebugInfo = !showDebugInfo;
                if (isKeyTriggered(268435456))
                    endState = 1;
                if (isKeyTriggered(33554432))    autoPlay      = !autoPlay;
                if (isKeyTriggered(536870912)  && energyPercent < 100) {
                    energyPercent = 100;
                    setMessage(3, -1);
                    setStarPower(energyPercent);
                }
                if (isKeyTriggered(67108864)) {
                    hasBonus = !hasBonus;
                    if (hasBonus) { multiplier = 4; multiplierProgress = 0; updateMultiplier(true); }
                }
                if (isKeyTriggered(1024))  aborted     = !aborted;
                if (canUseBonus && isKeyTriggered(1048576))
                    endState = 1;
            }

            // ── Music start ───────────────────────────────────────────────
            if (musicState < 0) {
                // When soundOn is false the music wait is skipped and the state goes straight to
                // running.
                if (soundOn) {
                    playSound(musicId);
                    try {
                        Controllable controllable;
                        VolumeControl control;
                        if ((controllable = (Player) players.get(new Integer(musicId))) != null
                                && (control = (VolumeControl) controllable.getControl("VolumeControl")) != null) {
                            control.setLevel(targetVolume);
                        }
                    } catch (Exception ignored) {}
                    musicState = 0;
                } else {
                    musicState = 1;
                }
            }

            // Once the player has reached the started state (400), leave the waiting state.
            if (musicState == 0) {
                if (stateSync) {
                    final Player p = (Player) players.get(new Integer(musicId));
                    // Player state 400 is STARTED in the MIDP media API. While stateSync is set,
                    // scrolling runs while the player is still starting.
                    if (p != null && p.getState() == Player.STARTED) {
                        musicState = 1;
                    }
                } else {
                    musicState = 1;
                }
            }

            // ── Advance note scrolling ────────────────────────────────────
            int scrollDelta = advance(delta);

            checkMisses();

            // ── Compact mode drain ────────────────────────────────────────
            if (starPowerActive) {
                // The boost drains by the rows scrolled this frame. energyPercent is then derived
                // again, so 640 remaining shows 50.
                boostEnergy -= scrollDelta;
                energyPercent   = boostEnergy * 100 / 1280;
                // When the boost runs out the bar returns to its idle state through pendingState
                // 1.
                if (boostEnergy <= 0) {
                    starPowerActive = false;
                    energyPercent = 0;
                    boostEnergy    = 0;
                    updateMultiplierAnimation();
                    starPowerWidth  = 0;
                    pendingState     = 1;
                    starPowerFill.setAnimation(7, false);
                }
                setStarPower(energyPercent);
            }

            // ── Input → hero sprites ──────────────────────────────────────
            leftPressed  = isKeyHeld(65536)
                        || isKeyHeld(524288)
                        || (!hasFourLanes && isKeyHeld(8192))
                        || isKeyHeld(64);
            rightPressed = isKeyHeld(32768)
                        || isKeyHeld(262144)
                        || (!hasFourLanes && isKeyHeld(4096))
                        || isKeyHeld(256)
                        || isKeyHeld(16)
                        || (!hasFourLanes && isKeyHeld(128));
            downPressed  = isKeyHeld(16384)
                        || isKeyHeld(131072)
                        || (!hasFourLanes && isKeyHeld(2048))
                        || isKeyHeld(32);
            rotatePressed  = false;

            // While either of the low two bits of lane 3's flags is set, all three hero sprites
            // show their pressed frame.
            int heroState = (0 != (channelFlags[3] & 3)) ? 1 : 0;
            laneSprites[0].setAnimation(!leftPressed  && heroState == 0 ? 0 : 1);
            laneSprites[1].setAnimation(!rightPressed && heroState == 0 ? 0 : 1);
            laneSprites[2].setAnimation(!downPressed  && heroState == 0 ? 0 : 1);

            updateLaneState((byte) 0, leftPressed);
            updateLaneState((byte) 1, rightPressed);
            updateLaneState((byte) 2, downPressed);

            // In four-lane mode the keys that would otherwise double for lanes 0 to 2 drive lane 3
            // instead.
            if (hasFourLanes) {
                boolean b3Pressed = isKeyHeld(8192)
                                 || isKeyHeld(4096)
                                 || isKeyHeld(2048)
                                 || isKeyHeld(1048576)
                                 || rotatePressed
                                 || isKeyHeld(128);
                // rotatePressed always reads false at this point, because it was cleared above.
                rotatePressed = !b3Pressed && (1 == (channelFlags[3] & 1));
                if (1 == laneKeys[3]) laneSprites[3].setAnimation(7);
                laneSprites[3].update(delta);
                updateLaneState((byte) 3, b3Pressed);
            }

            tickAllHoldSprites(delta);

            tickLanes(delta);
            rankSprite.update(delta);

            // Each requested bar state is applied once and then moved on to its follow-up state,
            // so setState is not repeated on every frame.
            if (pendingState == 2) {
                noteSprite.setAnimation(1, false);  pendingState = 3;
            } else if (pendingState == 4) {
                noteSprite.setAnimation(2, true);   pendingState = 5;
            } else if (pendingState == 1) {
                noteSprite.setAnimation(0, true);   pendingState = 0;
            }
            // When the bar's animation finishes in state 3 it returns to the boost or idle state,
            // depending on compactMode.
            if (noteSprite.update(delta)) {
                if (pendingState == 3) {
                    if (starPowerActive) {
                        pendingState = 4;
                    } else {
                        pendingState = 1;
                    }
                }
            }

            Thread.yield();
            frameSprite.update(delta);
            headerSprite.update(delta);
            if (pendingCommand == 1) {
                frameSprite.setAnimation(5, true);
                headerSprite.setAnimation(6, true);
                pendingCommand = 0;
            } else if (pendingCommand == 2) {
                frameSprite.setAnimation(0, false);
                headerSprite.setAnimation(1, false);
                pendingCommand = 0;
            }
            markerSprite.update(delta);
            titleSprite.update(delta);

            tickEffects(delta);

            Thread.yield();
        }

        if (endState == 1) {
            // A run with no judged notes gives 0% accuracy instead of dividing by zero.
            accuracyPercent = 0 == cleanHits + hitsMissed ? 0
                    : cleanHits * 100 / (cleanHits + hitsMissed);
            // These tiers use the same cutoffs as the rankThreshold fields set in initialize,
            // tested as strictly greater than.
            if      (score > baseScore * 280 / 100) stars = 5;
            else if (score > baseScore << 1)     stars = 4;
            else if (score > baseScore)        stars = 3;
            else if (score > baseScore * 75 / 100) stars = 2;
            else                                     stars = 1;
            // 110 reports that results should be shown, and 102 reports the other end state.
            returnCode = 110;
        } else if (endState == 2) {
            returnCode = 102;
        }
        return returnCode;
    }

    
    private static void drawScene(final Graphics graphics) {
        drawBackground(graphics);
        GameEngine.multiplierSprite.draw(graphics);
        int i;
        // Walks the starting row back up by whole beats until it is non-negative, so the beat
        // lines stay in step with the scroll when displayStart is smaller than offsetBack.
        for (i = (GameEngine.displayStart - GameEngine.offsetBack) % 40; i < 0; i += 40) {}
        // beat lines, one every 40 rows
        for (; i < 160; i += 40) {
            final int value = fixedMultiply(GameEngine.scrollFraction, GameEngine.laneX[i]);
            // Depth bucket from 3 at row 0 down to 0 near row 159, e.g. row 80 gives 3 - 320/160 =
            // 1; nearer rows get thicker lines.
            final int n = 3 - (i << 2) / 160;
            final int lineWidth = GameEngine.rowWidths[i] >> 16;
            final int lineOffset = GameEngine.laneY[i] + value >> 16;
            final int x1 = GameEngine.trackCenterX - (lineWidth >> 1);
            final int x2 = GameEngine.trackCenterX + (lineWidth >> 1);
            final int y = GameEngine.horizonY + lineOffset;
            int n2 = n + 1;
            // Track 2 shifts every row two buckets toward the thin end, so most of its lines fall
            // to the default one-pixel case.
            if (2 == GameEngine.songPart) {
                n2 += 2;
            }
            int[] colors;
            int lineCount;
            switch (n2) {
                case 0: {
                    colors = ColorPalette.beatLineColors0;
                    lineCount = 4;
                    break;
                }
                case 1: {
                    colors = ColorPalette.beatLineColors1;
                    lineCount = 3;
                    break;
                }
                case 2: {
                    colors = ColorPalette.beatLineColors2;
                    lineCount = 2;
                    break;
                }
                case 3: {
                    colors = ColorPalette.beatLineColors3;
                    lineCount = 1;
                    break;
                }
                default: {
                    colors = ColorPalette.beatLineColors3;
                    lineCount = 1;
                    break;
                }
            }
            // Centres the band of lines on y, e.g. four lines at y=100 cover rows 98 to 101.
            final int halfLines = lineCount >> 1;
            for (int j = 0; j < lineCount; ++j) {
                graphics.setColor(colors[j]);
                graphics.drawLine(x1, y - halfLines + j, x2, y - halfLines + j);
            }
        }
        drawOverlay(graphics);
        int n5 = 0;
        int n6 = 0;
        int n7 = 0;
        int n8 = 0;
        int n9 = 0;
        // hold tails of the first three lanes
        for (int displayRow = 0; displayRow < 160; ++displayRow) {
            int n10 = 0;
            final int row;
            // Display row i maps to song row displayStart - offsetBack + 159 - i, so i=159 is the
            // earliest row; rows outside the song are skipped.
            if ((row = GameEngine.displayStart - GameEngine.offsetBack + (159 - displayRow)) >= 0 && row < GameEngine.cellCount) {
                final int n11 = GameEngine.laneTable[0][row];
                // Bit 0x4 marks a cell inside a hold and 0x100 blocks drawing; a glow is drawn
                // only at the first row of each run, and n5 then stays set until a cell with bit
                // 0x1 ends it.
                if (4 == (n11 & 0x4) && 256 != (n11 & 0x100)) {
                    if (n5 == 0) {
                        final int value2 = fixedMultiply(GameEngine.scrollFraction, GameEngine.laneX[displayRow]), value3 = fixedMultiply(GameEngine.scrollFraction, GameEngine.laneWidth[displayRow]);
                        n8 = GameEngine.laneY[displayRow] + value2 >> 16;
                        n9 = (GameEngine.laneHeight[displayRow] + value3 >> 16) + (GameEngine.halfWidth >> 1);
                        n10 = 1;
                        // Placement positions are worked out once per display row in n8/n9 and shared
                        // by the later lanes through n10.
                        drawBeatGlow(graphics, (byte)0, displayRow, n9, n8, isInSpan(0, row), 12 != (n11 & 0xC));
                        n5 = 1;
                    }
                    n5 = ((0x1 == (n11 & 0x1)) ? 0 : 1);
                }
                else {
                    n5 = 0;
                }
                final int n12 = GameEngine.laneTable[1][row];
                if (4 == (n12 & 0x4) && 256 != (n12 & 0x100)) {
                    if (n6 == 0) {
                        if (n10 == 0) {
                            final int value4 = fixedMultiply(GameEngine.scrollFraction, GameEngine.laneX[displayRow]), value5 = fixedMultiply(GameEngine.scrollFraction, GameEngine.laneWidth[displayRow]);
                            n8 = GameEngine.laneY[displayRow] + value4 >> 16;
                            n9 = (GameEngine.laneHeight[displayRow] + value5 >> 16) + (GameEngine.halfWidth >> 1);
                            n10 = 1;
                        }
                        drawBeatGlow(graphics, (byte)1, displayRow, n9, n8, isInSpan(1, row), 12 != (n12 & 0xC));
                        n6 = 1;
                    }
                    n6 = ((0x1 == (n12 & 0x1)) ? 0 : 1);
                }
                else {
                    n6 = 0;
                }
                final int n13 = GameEngine.laneTable[2][row];
                if (4 == (n13 & 0x4) && 256 != (n13 & 0x100)) {
                    if (n7 == 0) {
                        if (n10 == 0) {
                            final int value6 = fixedMultiply(GameEngine.scrollFraction, GameEngine.laneX[displayRow]), value7 = fixedMultiply(GameEngine.scrollFraction, GameEngine.laneWidth[displayRow]);
                            n8 = GameEngine.laneY[displayRow] + value6 >> 16;
                            n9 = (GameEngine.laneHeight[displayRow] + value7 >> 16) + (GameEngine.halfWidth >> 1);
                        }
                        // Lane 2 tests bit 0x8 alone where lanes 0 and 1 test 0xC, so its last
                        // glow argument can differ from theirs for the same cell.
                        drawBeatGlow(graphics, (byte)2, displayRow, n9, n8, isInSpan(2, row), 8 != (n13 & 0x8));
                        n7 = 1;
                    }
                    // When the cell has no 0x1 bit the run goes on, so continue skips the reset of
                    // n7 below.
                    if (0x1 != (n13 & 0x1)) {
                        continue;
                    }
                }
                n7 = 0;
            }
        }
        drawButtons(graphics);
        drawCounters(graphics);
        GameEngine.noteDx = 0;
        GameEngine.noteDy = 0;
        GameEngine.noteRenderY = 0;
        GameEngine.noteRenderX = 0;
        // note heads, the fourth lane drawn as a bar across the track
        for (int i2 = 0; i2 < 160; ++i2) {
            int n14 = 0;
            GameEngine.laneIndex = 3 - (i2 << 2) / 160;
            if ((GameEngine.rowIndexDraw = GameEngine.displayStart - GameEngine.offsetBack + (159 - i2)) >= 0 && GameEngine.rowIndexDraw < GameEngine.cellCount) {
                // Rows beyond displayStart + offsetBack still show notes marked 0x80, while rows
                // at or before it hide them.
                final int n15 = (GameEngine.rowIndexDraw > GameEngine.displayStart + GameEngine.offsetBack) ? 1 : 0;
                if (GameEngine.hasFourLanes) {
                    GameEngine.drawnCell = GameEngine.laneTable[3][GameEngine.rowIndexDraw];
                    // A cell with low bits equal to 1 is a note head; 0x100 hides it, and 0x80
                    // hides it only on rows at or before displayStart + offsetBack.
                    if (1 == (GameEngine.drawnCell & 0x3) && 256 != (GameEngine.drawnCell & 0x100) && (128 != (GameEngine.drawnCell & 0x80) || n15 != 0)) {
                        GameEngine.noteDx = fixedMultiply(GameEngine.scrollFraction, GameEngine.laneX[i2]);
                        GameEngine.noteDy = fixedMultiply(GameEngine.scrollFraction, GameEngine.laneWidth[i2]);
                        GameEngine.noteRenderY = GameEngine.laneY[i2] + GameEngine.noteDx >> 16;
                        GameEngine.noteRenderX = (GameEngine.laneHeight[i2] + GameEngine.noteDy >> 16) + (GameEngine.halfWidth >> 1);
                        n14 = 1;
                        final int noteBarWidth = GameEngine.rowWidths[i2] >> 16;
                        final int x3 = GameEngine.trackCenterX - (noteBarWidth >> 1);
                        final int x4 = GameEngine.trackCenterX + (noteBarWidth >> 1);
                        final int y2 = GameEngine.horizonY + GameEngine.noteRenderY;
                        int[] barColors;
                        int barLines;
                        // Depth 3 (nearest) gives the thinnest bar (4 lines) and depth -1 the
                        // thickest (8), the reverse of the beat line widths.
                        switch (GameEngine.laneIndex + 1) {
                            case 0: {
                                barColors = (GameEngine.starPowerActive ? ColorPalette.starBarColors0 : ColorPalette.barColors0);
                                barLines = 8;
                                break;
                            }
                            case 1: {
                                barColors = (GameEngine.starPowerActive ? ColorPalette.starBarColors1 : ColorPalette.barColors1);
                                barLines = 7;
                                break;
                            }
                            case 2: {
                                barColors = (GameEngine.starPowerActive ? ColorPalette.starBarColors2 : ColorPalette.barColors2);
                                barLines = 6;
                                break;
                            }
                            case 3: {
                                barColors = (GameEngine.starPowerActive ? ColorPalette.starBarColors3 : ColorPalette.barColors3);
                                barLines = 5;
                                break;
                            }
                            default: {
                                barColors = (GameEngine.starPowerActive ? ColorPalette.starBarColors4 : ColorPalette.barColors4);
                                barLines = 4;
                                break;
                            }
                        }
                        GameEngine.barHalfThickness = barLines >> 1;
                        for (int k = 0; k < barLines; ++k) {
                            graphics.setColor(barColors[k]);
                            graphics.drawLine(x3, y2 - GameEngine.barHalfThickness + k, x4, y2 - GameEngine.barHalfThickness + k);
                        }
                    }
                }
                GameEngine.drawnCell = GameEngine.laneTable[0][GameEngine.rowIndexDraw];
                if (1 == (GameEngine.drawnCell & 0x3) && 256 != (GameEngine.drawnCell & 0x100) && (128 != (GameEngine.drawnCell & 0x80) || n15 != 0)) {
                    // n14 keeps one display row from computing the shared note position more than
                    // once across lanes.
                    if (n14 == 0) {
                        GameEngine.noteDx = fixedMultiply(GameEngine.scrollFraction, GameEngine.laneX[i2]);
                        GameEngine.noteDy = fixedMultiply(GameEngine.scrollFraction, GameEngine.laneWidth[i2]);
                        GameEngine.noteRenderY = GameEngine.laneY[i2] + GameEngine.noteDx >> 16;
                        GameEngine.noteRenderX = (GameEngine.laneHeight[i2] + GameEngine.noteDy >> 16) + (GameEngine.halfWidth >> 1);
                        n14 = 1;
                    }
                    if (64 == (GameEngine.drawnCell & 0x40)) {
                        // Lane 0 is drawn left of centre at trackCenterX - noteRenderX, lane 1 at centre and
                        // lane 2 to the right; set 3 replaces the lane's own sprite set during
                        // star power.
                        GameEngine.effectFrames[GameEngine.starPowerActive ? 3 : 0][GameEngine.laneIndex].draw(graphics, GameEngine.trackCenterX - GameEngine.noteRenderX, GameEngine.horizonY + GameEngine.noteRenderY);
                    }
                    else {
                        GameEngine.noteFrames[GameEngine.starPowerActive ? 3 : 0][GameEngine.laneIndex].draw(graphics, GameEngine.trackCenterX - GameEngine.noteRenderX, GameEngine.horizonY + GameEngine.noteRenderY);
                    }
                }
                GameEngine.drawnCell = GameEngine.laneTable[1][GameEngine.rowIndexDraw];
                if (1 == (GameEngine.drawnCell & 0x3) && 256 != (GameEngine.drawnCell & 0x100) && (128 != (GameEngine.drawnCell & 0x80) || n15 != 0)) {
                    if (n14 == 0) {
                        GameEngine.noteDx = fixedMultiply(GameEngine.scrollFraction, GameEngine.laneX[i2]);
                        GameEngine.noteDy = fixedMultiply(GameEngine.scrollFraction, GameEngine.laneWidth[i2]);
                        GameEngine.noteRenderY = GameEngine.laneY[i2] + GameEngine.noteDx >> 16;
                        GameEngine.noteRenderX = (GameEngine.laneHeight[i2] + GameEngine.noteDy >> 16) + (GameEngine.halfWidth >> 1);
                        n14 = 1;
                    }
                    if (64 == (GameEngine.drawnCell & 0x40)) {
                        GameEngine.effectFrames[GameEngine.starPowerActive ? 3 : 1][GameEngine.laneIndex].draw(graphics, GameEngine.trackCenterX, GameEngine.horizonY + GameEngine.noteRenderY);
                    }
                    else {
                        GameEngine.noteFrames[GameEngine.starPowerActive ? 3 : 1][GameEngine.laneIndex].draw(graphics, GameEngine.trackCenterX, GameEngine.horizonY + GameEngine.noteRenderY);
                    }
                }
                GameEngine.drawnCell = GameEngine.laneTable[2][GameEngine.rowIndexDraw];
                if (1 == (GameEngine.drawnCell & 0x3) && 256 != (GameEngine.drawnCell & 0x100) && (128 != (GameEngine.drawnCell & 0x80) || n15 != 0)) {
                    if (n14 == 0) {
                        GameEngine.noteDx = fixedMultiply(GameEngine.scrollFraction, GameEngine.laneX[i2]);
                        GameEngine.noteDy = fixedMultiply(GameEngine.scrollFraction, GameEngine.laneWidth[i2]);
                        GameEngine.noteRenderY = GameEngine.laneY[i2] + GameEngine.noteDx >> 16;
                        GameEngine.noteRenderX = (GameEngine.laneHeight[i2] + GameEngine.noteDy >> 16) + (GameEngine.halfWidth >> 1);
                    }
                    if (64 == (GameEngine.drawnCell & 0x40)) {
                        GameEngine.effectFrames[GameEngine.starPowerActive ? 3 : 2][GameEngine.laneIndex].draw(graphics, GameEngine.trackCenterX + GameEngine.noteRenderX, GameEngine.horizonY + GameEngine.noteRenderY);
                    }
                    else {
                        GameEngine.noteFrames[GameEngine.starPowerActive ? 3 : 2][GameEngine.laneIndex].draw(graphics, GameEngine.trackCenterX + GameEngine.noteRenderX, GameEngine.horizonY + GameEngine.noteRenderY);
                    }
                }
            }
        }
        drawButtonStates(graphics);
        // Effects are a fixed pool of 40 slots and only visible ones are drawn.
        for (int l = 0; l < 40; ++l) {
            if (GameEngine.animations[l].visible) {
                GameEngine.animations[l].draw(graphics);
            }
        }
    }
    
    // Advances the song position by the elapsed time and returns how many rows were scrolled.
    private static int advance(final int delta) {
        // While stateSync is on and musicState has not gone positive, the song does not move.
        if (GameEngine.stateSync && GameEngine.musicState <= 0) {
            return 0;
        }
        GameEngine.lastRow = GameEngine.displayStart;
        if (GameEngine.timeSync && GameEngine.canvasReady) {
            // Media time divided by clockScale is the song clock when synced to playing music;
            // otherwise songTime simply adds the frame delta.
            final int mediaTime = (int)getMediaTime(GameEngine.musicId) / GameEngine.clockScale;
            // Once the song has started, an unchanged or zero media clock counts as a stall, and
            // more than 500 in total switches endState to 1.
            if (GameEngine.lastRow > 0 && (GameEngine.songTime == mediaTime || mediaTime == 0)) {
                if ((GameEngine.stallTime += delta) > 500) {
                    GameEngine.endState = 1;
                }
            }
            else {
                GameEngine.songTime = mediaTime;
                GameEngine.stallTime = 0;
            }
        }
        else {
            GameEngine.songTime += delta;
        }
        // A song time of zero or less leaves everything as it is and reports no scroll.
        if (GameEngine.songTime <= 0) {
            return 0;
        }
        GameEngine.barIndex = 0;
        // Finds the first bar whose start time is not below the clock, then steps back one to the
        // bar that holds it. barStartTimes[0] must be below any positive clock, or the index
        // becomes -1.
        while (GameEngine.songTime > GameEngine.barStartTimes[GameEngine.barIndex] && GameEngine.barIndex < GameEngine.barCount) {
            ++GameEngine.barIndex;
        }
        --GameEngine.barIndex;
        GameEngine.rowRemainder = GameEngine.songTime - GameEngine.barStartTimes[GameEngine.barIndex];
        final int tempoIndex = GameEngine.barTempoIndex[GameEngine.barIndex];
        GameEngine.currentSpeed = GameEngine.tempoTable[tempoIndex];
        // Forty rows per bar, so the bar's elapsed time times 40 gives the fractional row position
        // once divided by the tempo.
        GameEngine.scrollFine = GameEngine.rowRemainder * 40;
        GameEngine.scrollScale = 1;
        // keep the value small enough for 16.16 fixed point
        while (GameEngine.scrollFine >= 32768) {
            GameEngine.scrollScale <<= 1;
            GameEngine.scrollFine >>= 1;
        }
        GameEngine.scrollX = GameEngine.scrollFine << 16;
        // Integer division first, so a tempo under 1000 * scrollScale gives zero here.
        GameEngine.scaledTempo = GameEngine.currentSpeed / (1000 * GameEngine.scrollScale) << 16;
        GameEngine.scrollFraction = fixedDivide(GameEngine.scrollX, GameEngine.scaledTempo);
        GameEngine.displayStart = GameEngine.barIndex * 40;
        // Turns the leftover fraction into whole rows, one per lanePeriod; each row adds to
        // rowsPassed and adds the multiplier once to multiplierTotal.
        while (GameEngine.scrollFraction >= GameEngine.lanePeriod) {
            GameEngine.scrollFraction -= GameEngine.lanePeriod;
            // The view stops four bars before the end; reaching it fixes displayStart there and
            // sets endState to 1.
            if (GameEngine.displayStart < (GameEngine.barCount - 4) * 40) {
                ++GameEngine.displayStart;
                ++GameEngine.rowsPassed;
                GameEngine.multiplierTotal += GameEngine.multiplier;
            }
            else {
                GameEngine.displayStart = (GameEngine.barCount - 4) * 40;
                GameEngine.endState = 1;
            }
        }
        // Returns rows moved this call, which is zero or more while the clock only moves forward.
        return GameEngine.displayStart - GameEngine.lastRow;
    }
    
    /**
     * Walks back to the note head of the run holding the given row, stopping at row 0, and reports its
     * 0x100 block bit.
     */
    private static boolean isBlockedAt(final int lane, int row) {
        while ((0x1 != (GameEngine.laneTable[lane][row] & 0x3)) && row > 0) {
            --row;
        }
        return 256 == (GameEngine.laneTable[lane][row] & 0x100);
    }
    
    /**
     * A cell counts as a tail when its head is a hold (0x4) without the 0x8 bit, or when the head
     * is already marked hit (0x80).
     */
    private static boolean isTailAt(final int lane, int row) {
        while ((0x1 != (GameEngine.laneTable[lane][row] & 0x3)) && row > 0) {
            --row;
        }
        if (4 == (GameEngine.laneTable[lane][row] & 0x4) && 8 != (GameEngine.laneTable[lane][row] & 0x8)) {
            return true;
        }
        if (128 == (GameEngine.laneTable[lane][row] & 0x80)) {
            return true;
        }
        return false;
    }
    
    // Looks for a playable note near the row within the hit window and scores it.
    private static boolean judgeNote(final int lane, final int row, final boolean chord) {
        boolean scored = false;
        boolean chordPending = false;
        boolean found = false;
        boolean hold = false;
        int head = 0;
        // Searches from fadeOutTicks rows back toward the current row, nearest-late last, then up
        // to fadeInTicks rows ahead for a live press; the first match wins.
        int behind = GameEngine.fadeOutTicks;
        if (chord) {
            behind = 0;
        }
        while (!found && behind >= 0) {
            if (row - behind >= 0 && 0 != GameEngine.laneTable[lane][row - behind] && (!GameEngine.disableMultiKey || chord || !isBlockedAt(lane, row - behind)) && !isTailAt(lane, row - behind)) {
                found = true;
                head = row - behind;
                if (!chord) {
                    GameEngine.bonusTimer = head;
                }
            }
            --behind;
        }
        if (!chord && !GameEngine.autoPlay) {
            int ahead = 1;
            while (!found && ahead <= GameEngine.fadeInTicks) {
                // There is no upper bound check on row + ahead, so the grid must reach fadeInTicks
                // rows past the last row pressed.
                if (0 != GameEngine.laneTable[lane][row + ahead] && (!GameEngine.disableMultiKey || chord || !isBlockedAt(lane, row + ahead)) && !isTailAt(lane, row + ahead)) {
                    found = true;
                    head = row + ahead;
                    if (!chord) {
                        GameEngine.bonusTimer = head;
                    }
                }
                ++ahead;
            }
        }
        if (found) {
            // Scoring always works on the note head, found by walking back to the cell with low
            // bits 1.
            while (0x1 != (GameEngine.laneTable[lane][head] & 0x3) && head > 0) {
                --head;
            }
            // Bit 0x80 marks the head as hit, so a second press on the same note does not score
            // again.
            if (128 != (GameEngine.laneTable[lane][head] & 0x80)) {
                GameEngine.laneTable[lane][head] |= 0x80;
                if (8 == (GameEngine.laneTable[lane][head] & 0x8)) {
                    hold = true;
                    int holdLength = 0;
                    int cell = head;
                    // Hold length counts cells that carry 0x4 until one with 0x1 closes the run,
                    // e.g. head at 100 and close at 104 gives holdLength = 4.
                    while (0 != (GameEngine.laneTable[lane][cell] & 0x4)) {
                        ++cell;
                        ++holdLength;
                        if (0x1 == (GameEngine.laneTable[lane][cell] & 0x1)) {
                            break;
                        }
                    }
                    setSpan(lane, head, holdLength);
                    if (GameEngine.disableMultiKey || GameEngine.allHidden) {
                        for (int i = 0; i <= (GameEngine.hasFourLanes ? 3 : 2); ++i) {
                            if (lane != i) {
                                setSpan(i, head, holdLength);
                            }
                        }
                    }
                }
                if (64 == (GameEngine.laneTable[lane][head] & 0x40)) {
                    ++GameEngine.phraseNotesHit;
                    // Bits 0x30 equal to 16 mark the last note of a star phrase; each one adds 50
                    // percent energy, capped at 100.
                    if (16 == (GameEngine.laneTable[lane][head] & 0x30)) {
                        int sparkLane = lane;
                        if ((GameEngine.disableMultiKey || GameEngine.allHidden) && 256 == (GameEngine.laneTable[lane][head] & 0x100)) {
                            sparkLane = 2;
                        }
                        ++GameEngine.phrasesCompleted;
                        ++GameEngine.phrasesEnded;
                        GameEngine.phraseNotesHit = 0;
                        if (GameEngine.energyPercent < 100) {
                            // The extra term is always true once energyPercent < 50 holds; the
                            // message fires when a phrase lifts energy from below 50.
                            if (!GameEngine.starPowerActive && GameEngine.energyPercent < 50 && GameEngine.energyPercent + 50 >= 50) {
                                setMessage(1, 2);
                                GameEngine.starPowerFill.setAnimation(8, true);
                            }
                            if ((GameEngine.energyPercent += 50) >= 100) {
                                GameEngine.energyPercent = 100;
                                setMessage(3, -1);
                            }
                            // Energy is kept on a 0..1280 scale, e.g. 50 percent gives 640.
                            GameEngine.boostEnergy = GameEngine.energyPercent * 1280 / 100;
                            setStarPower(GameEngine.energyPercent);
                        }
                        spawnParticles(sparkLane);
                    }
                }
                // A plain note or the head of a hold scores on press; a note counts as a clean hit
                // only when no other lane in the row still holds an unplayed head.
                if (4 != (GameEngine.laneTable[lane][head] & 0x4) || 8 == (GameEngine.laneTable[lane][head] & 0x8)) {
                    scored = true;
                    if (!GameEngine.disableMultiKey && !GameEngine.allHidden) {
                        for (int j = 0; j < 4; ++j) {
                            if (lane != j && 0x1 == (GameEngine.laneTable[j][head] & 0x3) && 128 != (GameEngine.laneTable[j][head] & 0x80)) {
                                chordPending = true;
                            }
                        }
                    }
                }
            }
        }
        else if (!GameEngine.singleKeyPress && !GameEngine.autoPlay && !chord) {
            ++GameEngine.badPresses;
            breakPhrase(row);
            breakCombo();
            updateMeter(false);
        }
        if (scored) {
            ++GameEngine.notesHit;
            if (!chordPending && !chord) {
                ++GameEngine.cleanHits;
                if (++GameEngine.comboCount > GameEngine.longestCombo) {
                    GameEngine.longestCombo = GameEngine.comboCount;
                }
                if (GameEngine.multiplier < 4) {
                    // Multiplier is 1 + streak/10 capped at 4, e.g. streak 23 gives 3 with
                    // progress 3; once it reaches 4 it is not worked out again.
                    GameEngine.multiplierProgress = GameEngine.comboCount % 10;
                    if ((GameEngine.multiplier = GameEngine.comboCount / 10 + 1) > 4) {
                        GameEngine.multiplier = 4;
                    }
                    updateMultiplier(true);
                }
            }
            // 50 points times the multiplier, doubled in star power, e.g. 50 * 4 * 2 = 400.
            GameEngine.score += (50 * GameEngine.multiplier) * (GameEngine.starPowerActive ? 2 : 1);
            updateMeter(true);
        }
        final int hitKind = (scored ? (hold ? 2 : 1) : 0);
        if (0 != hitKind) {
            if (!GameEngine.disableMultiKey || !chord) {
                if (3 == lane) {
                    GameEngine.hitSprites[lane].setAnimation(8);
                }
                else if (hitKind == 2) {
                    GameEngine.hitSprites[lane].setAnimation(9, true);
                }
                else {
                    GameEngine.hitSprites[lane].setAnimation(2, false);
                }
                // Clears the two low state bits before setting 1 for a tap or 2 for a hold, so
                // tickLanes sees one state only.
                GameEngine.channelFlags[lane] &= (byte)-4;
                if (!chord) {
                    if (hitKind == 2) {
                        GameEngine.channelFlags[lane] |= 2;
                    }
                    else {
                        GameEngine.channelFlags[lane] |= 0x1;
                    }
                }
            }
            return true;
        }
        return false;
    }
    
    // Counts notes that scrolled past the hit window without being played.
    private static void checkMisses() {
        if (GameEngine.showDebugInfo) {
            return;
        }
        // Rows up to fadeOutTicks + 1 behind the current row can no longer be hit; each call
        // checks rows between the last checked row (less the window) and that line.
        final int limit = GameEngine.displayStart - (GameEngine.fadeOutTicks + 1);
        int first = GameEngine.lastScrollRow - GameEngine.fadeOutTicks;
        if (first < 0) {
            first = 0;
        }
        int holdCells = 0;
        for (int row = first; row <= limit; ++row) {
            boolean missed = false;
            for (int lane = 0; lane < (GameEngine.hasFourLanes ? 4 : 3); ++lane) {
                final int cell = GameEngine.laneTable[lane][row];
                // An unplayed, unblocked head that left the window counts as a miss, resets the
                // streak and lowers the gauge.
                if (1 == (cell & 0x3) && 256 != (GameEngine.laneTable[lane][row] & 0x100) && 128 != (cell & 0x80)) {
                    ++GameEngine.missedNotes;
                    missed = true;
                    breakCombo();
                    if (64 == (cell & 0x40)) {
                        breakPhrase(row);
                    }
                    if (8 == (cell & 0x8)) {
                        clearSpan((byte)lane, row, false);
                    }
                    updateMeter(false);
                }
                final int cellNow = GameEngine.laneTable[lane][row];
                // Each hold cell that scrolls past with 0x8 still set pays once, and clearing 0x8
                // stops it paying again.
                if (0 != (cellNow & 0x3) && 8 == (cellNow & 0x8) && 256 != (GameEngine.laneTable[lane][row] & 0x100)) {
                    GameEngine.laneTable[lane][row] &= -9;
                    ++holdCells;
                }
            }
            if (missed) {
                ++GameEngine.hitsMissed;
            }
        }
        if (holdCells == 0) {
            GameEngine.bonusPoints = 0;
        }
        else {
            // Hold points are paid at 1/80 of a note's value per cell, the rest kept for the next
            // call, e.g. 3 cells at multiplier 2 give 300: score +3, remainder 60.
            final int remainder = GameEngine.bonusPoints + holdCells * 50 * GameEngine.multiplier * (GameEngine.starPowerActive ? 2 : 1);
            GameEngine.score += remainder / 80;
            GameEngine.bonusPoints = remainder % 80;
        }
        GameEngine.lastScrollRow = GameEngine.displayStart;
    }
    
    private static void updateLaneState(final byte lane, final boolean down) {
        // Placement input goes 0 (up), 1 (just pressed), 2 (held); a release from 1 or 2 goes back to 0
        // and ends any hold on that lane.
        switch (GameEngine.laneKeys[lane]) {
            case 0: {
                if (down) {
                    GameEngine.laneKeys[lane] = 1;
                    break;
                }
                break;
            }
            case 1: {
                if (down) {
                    GameEngine.laneKeys[lane] = 2;
                    break;
                }
                GameEngine.laneKeys[lane] = 0;
                clearSpan(lane, GameEngine.displayStart, true);
                break;
            }
            case 2: {
                if (!down) {
                    GameEngine.laneKeys[lane] = 0;
                    clearSpan(lane, GameEngine.displayStart, true);
                    break;
                }
                break;
            }
            default: {
                break;
            }
        }
        // Notes are judged only on the frame of the press (state 1) unless the autoPlay
        // cheat is on; in chord or disableMultiKey mode, a hit also plays the
        // other lanes at the same hitRow.
        if ((1 == GameEngine.laneKeys[lane] || GameEngine.autoPlay) && judgeNote(lane, GameEngine.displayStart, false) && (GameEngine.disableMultiKey || GameEngine.allHidden)) {
            for (int i = 0; i <= (GameEngine.hasFourLanes ? 3 : 2); ++i) {
                if (lane != i) {
                    judgeNote(i, GameEngine.bonusTimer, true);
                }
            }
        }
    }
    
    private static void tickAllHoldSprites(final int delta) {
        for (int i = 0; i < 4; ++i) {
            for (int j = 0; j < 4; ++j) {
                GameEngine.effectFrames[i][j].update(delta);
            }
        }
    }
    
    private static void tickLanes(final int delta) {
        for (int i = 0; i <= (GameEngine.hasFourLanes ? 3 : 2); ++i) {
            if (0 != (GameEngine.channelFlags[i] & 0x3)) {
                boolean done = GameEngine.hitSprites[i].update(delta);
                boolean restart = false;
                // For a hold, a finished animation restarts while the key is down; it stops once
                // the key is up or the hold span has fully passed displayStart.
                if (2 == (GameEngine.channelFlags[i] & 0x3)) {
                    if (0 != GameEngine.laneKeys[i]) {
                        if (done) {
                            restart = true;
                            done = false;
                        }
                        if (GameEngine.notes[i].start <= GameEngine.displayStart && GameEngine.notes[i].start + GameEngine.notes[i].length - 1 <= GameEngine.displayStart) {
                            done = true;
                        }
                    }
                    else {
                        done = true;
                    }
                }
                if (done) {
                    GameEngine.channelFlags[i] &= (byte)-4;
                }
                else if (restart) {
                    GameEngine.hitSprites[i].rewind();
                }
            }
            // Bit 0x4 keeps the drop animation running until its tick reports done.
            if (0 != (GameEngine.channelFlags[i] & 0x4) && GameEngine.keySprites[i].update(delta)) {
                GameEngine.channelFlags[i] &= (byte)-5;
            }
        }
    }
    
    private static void tickEffects(final int delta) {
        for (int i = 0; i < 40; ++i) {
            if (GameEngine.animations[i].visible) {
                GameEngine.animations[i].update(delta);
            }
        }
    }
    
    private static void drawBackground(final Graphics graphics) {
        GameEngine.rankSprite.draw(graphics, GameEngine.baseX, GameEngine.baseY + GameEngine.spacing);
        if (GameEngine.starPowerActive) {
            GameEngine.titleSprite.draw(graphics, GameEngine.extraX + GameEngine.baseX, GameEngine.marginTop + GameEngine.baseY + GameEngine.spacing);
        }
        GameEngine.noteSprite.draw(graphics, GameEngine.extraX + GameEngine.baseX, GameEngine.marginTop + GameEngine.baseY + GameEngine.spacing);
        GameEngine.markerSprite.draw(graphics, GameEngine.baseX, GameEngine.baseY + GameEngine.spacing);
        GameEngine.digitSprite.draw(graphics, GameEngine.baseX, GameEngine.baseY);
    }
    
    private static void drawOverlay(final Graphics graphics) {
        if (GameEngine.songPart != 2) {
            GameEngine.footerSprite.draw(graphics, GameEngine.baseX, GameEngine.baseY);
            GameEngine.scoreSprite.draw(graphics, GameEngine.baseX, GameEngine.baseY);
            GameEngine.gaugeSprite.draw(graphics, GameEngine.baseX, GameEngine.baseY);
        }
    }
    
    private static void drawCounters(final Graphics graphics) {
        GameEngine.frameSprite.draw(graphics, GameEngine.clipX, GameEngine.clipY);
        GameEngine.headerSprite.draw(graphics, GameEngine.clip2X, GameEngine.clip2Y);
    }
    
    static {
        GameEngine.bufferMode = 0;
        GameEngine.stretchedImage = null;
        GameEngine.stretchedGraphics = null;
        GameEngine.savedHeight = 0;
    }

	private static final int NOTE0_R = 0x01C701;
	private static final int NOTE1_R = 0xF00605;
	private static final int NOTE2_R = 0xF2D307;

	private static final int NOTE0_G = 0x00FF00;
	private static final int NOTE1_G = 0xFF0000;
	private static final int NOTE2_G = 0xFFFF00;

	private static final int NOTE0F_R = 0x006300;
	private static final int NOTE1F_R = 0x840202;
	private static final int NOTE2F_R = 0x837101;

	private static final int NOTE0F_G = 0x00FF00;
	private static final int NOTE1F_G = 0xFF0000;
	private static final int NOTE2F_G = 0xFFFF00;

	private static final int NOTEB_R = 0x444444;
	private static final int NOTEBF_R = 0x999999;

	private static final int NOTES_R = 0x0C85FF;
	private static final int NOTES_G = 0x00FFFF;

	private static final int NOTESF_R = 0x08377D;
	private static final int NOTESF_G = 0x00FFFF;

	private static void drawBeatGlow(Graphics g, byte channel, int limY, int proportionalY, int expY, boolean highlighted, boolean enabled) {
		int fillColor1 = 0;
		int fillColor2 = 0;
		// Converts the screen row to a cell index in the chart, counting from the scroll position;
		// the loop below walks it back toward the scroll origin.
		int limY1 = currentSpeed - lastRow + (159 - limY);

		if (GameEngine.starPowerActive) {
			if (highlighted) {
				fillColor1 = GameEngine.NOTESF_G;
				fillColor2 = GameEngine.NOTES_G;
			} else {
				fillColor1 = GameEngine.NOTESF_R;
				fillColor2 = GameEngine.NOTES_R;
			}
		} else if (enabled) {
			fillColor1 = GameEngine.NOTEBF_R;
			fillColor2 = GameEngine.NOTEB_R;
		} else {
			switch (channel) {
				case 0 :
					if (highlighted) {
						fillColor1 = GameEngine.NOTE0F_G;
						fillColor2 = GameEngine.NOTE0_G;
					} else {
						fillColor1 = GameEngine.NOTE0F_R;
						fillColor2 = GameEngine.NOTE0_R;
					}
					break;
				case 1 :
					if (highlighted) {
						fillColor1 = GameEngine.NOTE1F_G;
						fillColor2 = GameEngine.NOTE1_G;
					} else {
						fillColor1 = GameEngine.NOTE1F_R;
						fillColor2 = GameEngine.NOTE1_R;
					}
					break;

				default :
					if (highlighted) {
						fillColor1 = GameEngine.NOTE2F_G;
						fillColor2 = GameEngine.NOTE2_G;
					} else {
						fillColor1 = GameEngine.NOTE2F_R;
						fillColor2 = GameEngine.NOTE2_R;
					}
					break;
			}
		}

		// count the sustain cells that follow the note towards the horizon
		int y1 = 0;
		// Stops at the next note head (bit 1) or at the first cell without the sustain bit 4, so
		// the tail covers only this note.
		while ((limY1 > currentSpeed) && (4 == (laneTable[channel][limY1] & 4)) && (1 != (laneTable[channel][limY1] & 1))) {
			y1++;
			limY1--;
		}
		if (y1 > 0) {
			// Rows are interpolated by scrollFraction in 16.16 fixed point between the precomputed
			// perspective steps; the result is shifted back to pixels.
			int x1 = laneX[limY + y1];
			x1 = fixedMultiply(lastScrollRow, x1) + laneY[limY + y1];
			x1 >>= 16;
			int z1 = laneWidth[limY + y1];
			z1 = fixedMultiply(lastScrollRow, z1) + laneHeight[limY + y1];
			z1 = (z1 >> 16) + (GameEngine.halfWidth >> 1);

			int startX;
			int endX;
			switch (channel) {
				case 0 :
					startX = GameEngine.trackCenterX - proportionalY;
					endX = GameEngine.trackCenterX - z1;
					break;
				case 2 :
					startX = GameEngine.trackCenterX + proportionalY;
					endX = GameEngine.trackCenterX + z1;
					break;
				default :
					startX = GameEngine.trackCenterX;
					endX = GameEngine.trackCenterX;
					break;
			}
			int y2 = GameEngine.horizonY + expY;
			int endY = GameEngine.horizonY + x1;
			int xNote = laneWidth[limY];
			xNote = fixedMultiply(lastScrollRow, xNote);
			// Maps the depth to a width scale from 0.25 to 1.0: 0x4000 is 0.25 and 0xc000 adds up
			// to 0.75 in 16.16 fixed point.
			xNote = fixedMultiply(fixedDivide(laneHeight[limY] + xNote, (GameEngine.halfHeight - GameEngine.halfWidth >> 1) << 16), 0xc000) + 0x4000;

			int xNote2 = laneWidth[limY + y1];
			xNote2 = fixedMultiply(lastScrollRow, xNote2);
			xNote2 = fixedMultiply(fixedDivide(laneHeight[limY + y1] + xNote2, (GameEngine.halfHeight - GameEngine.halfWidth >> 1) << 16), 0xc000) + 0x4000;

			if (highlighted) {
				g.setColor(fillColor1);
				// Only a highlighted tail gets the outer band at offsets 11..14; the middle band
				// uses the dark color and the core uses the bright one.
				for (int i = 11; i < 15; i++) {
					int x_offset = fixedMultiply(i << 16, xNote) >> 16;
					int x_offset2 = fixedMultiply(i << 16, xNote2) >> 16;

					g.drawLine(startX + x_offset, y2, endX + x_offset2, endY);
					g.drawLine(startX - x_offset, y2, endX - x_offset2, endY);
				}
			}

			for (int i = 10; i > 4; i--) {
				g.setColor(fillColor1);
				int x_offset = fixedMultiply(i << 16, xNote) >> 16;
				int x_offset2 = fixedMultiply(i << 16, xNote2) >> 16;

				g.drawLine(startX + x_offset, y2, endX + x_offset2, endY);
				g.drawLine(startX - x_offset, y2, endX - x_offset2, endY);
			}

			for (int i = 4; i >= 0; i--) {
				g.setColor(fillColor2);
				int x_offset = fixedMultiply(i << 16, xNote) >> 16;
				int x_offset2 = fixedMultiply(i << 16, xNote2) >> 16;

				g.drawLine(startX + x_offset, y2, endX + x_offset2, endY);
				g.drawLine(startX - x_offset, y2, endX - x_offset2, endY);
			}
		}
	}

	private static void drawButtons(Graphics g) {
		// Slot 3 reuses the middle button position; it is drawn first when present so that buttons
		// 0..2 paint over it.
		for (int i = GameEngine.leftPressed ? 3 : 2; i >= 0; i--) {
			if (3 == i) {
				GameEngine.laneSprites[3].draw(g, GameEngine.markerX[1], GameEngine.markerY[1]);
			} else {
				GameEngine.laneSprites[i].draw(g, GameEngine.markerX[i], GameEngine.markerY[i]);
			}
		}
	}

	private static void drawButtonStates(Graphics g) {
		for (int i = GameEngine.leftPressed ? 3 : 2; i >= 0; i--) {
			if (3 == i) {
				// Any press bit (1 or 2) on the fourth button lights all three lane positions.
				if (0 != (GameEngine.channelFlags[i] & 3)) {
					GameEngine.hitSprites[i].draw(g, GameEngine.markerX[0], GameEngine.markerY[0]);
					GameEngine.hitSprites[i].draw(g, GameEngine.markerX[1], GameEngine.markerY[1]);
					GameEngine.hitSprites[i].draw(g, GameEngine.markerX[2], GameEngine.markerY[2]);
				}
				if (0 != (GameEngine.channelFlags[i] & 4)) {
					GameEngine.keySprites[i].draw(g, GameEngine.markerX[i], GameEngine.markerY[i]);
				}
			} else {
				if (0 != (GameEngine.channelFlags[i] & 3)) {
					GameEngine.hitSprites[i].draw(g, GameEngine.markerX[i], GameEngine.markerY[i]);
				}
				if (0 != (GameEngine.channelFlags[i] & 4)) {
					GameEngine.keySprites[i].draw(g, GameEngine.markerX[i], GameEngine.markerY[i]);
				}
			}
		}
	}

	private static void setSpan(int i, int start, int length) {
		notes[i].length = length;
		notes[i].start = start;
	}

	private static boolean isInSpan(int i, int row) {
		boolean inSpan = false;
		if ((GameEngine.notes[i].start != -1) && (GameEngine.notes[i].start <= row) && (row < GameEngine.notes[i].start + GameEngine.notes[i].length)) {
			inSpan = true;
		}
		return inSpan;
	}

	private static void clearSpan(byte lane, int row, boolean checkBonus) {
		// A hit before the span's start is treated as at its start, so the bonus math never sees a
		// negative offset.
		if ((GameEngine.notes[lane].start != -1) && (GameEngine.notes[lane].start > row)) {
			row = GameEngine.notes[lane].start;
		}

		// Forward scanning is bounded to the stored measures, leaving out the five padding
		// measures.
		int limit = (GameEngine.barCount - 5) * 40;

		int span;
		boolean keepSpan = false;
		int n1 = 0;
		int n2 = row;
		if (checkBonus) {
			if ((GameEngine.notes[lane].start != -1) && (8 == (GameEngine.laneTable[lane][row] & 8))) {
				int length = GameEngine.notes[lane].length;
				// Cells remaining after this row; the span is kept when no more than half its
				// length, capped at 20, remains. For a length of 30 hit at offset 18, 11 remain
				// and the span is kept.
				span = length - ((row - GameEngine.notes[lane].start) + 1);

				if (span <= Math.min(length >> 1, 20)) {
					keepSpan = true;
				}
			}
		}
		if (!keepSpan && (8 == (GameEngine.laneTable[lane][row] & 8))) {
			setMessage(7, -1);
		}
		row++;
		while ((row <= limit) && (4 == (GameEngine.laneTable[lane][row] & 4)) && (1 != (GameEngine.laneTable[lane][row] & 1))) {
			if (keepSpan && (8 == (GameEngine.laneTable[lane][row] & 8))) {
				n1++;
			}
			GameEngine.laneTable[lane][row] &= ~8;
			row++;
		}

		// Walks backward over this sustain's cells, clearing the bonus bit 8 and counting it when
		// the span is kept.
		while ((n2 >= 0) && (4 == (GameEngine.laneTable[lane][n2] & 4))) {
			if (keepSpan && (8 == (GameEngine.laneTable[lane][n2] & 8))) {
				n1++;
			}
			GameEngine.laneTable[lane][n2] &= ~8;
			n2--;
		}

		if (0 != n1) {
			// Each bonus cell adds 50 times the multiplier, doubled in star power, and the total
			// is divided by 80; 8 cells at x2 give 10.
			span = ((GameEngine.bonusPoints + n1 * 50 * GameEngine.multiplier * (GameEngine.starPowerActive ? 2 : 1)) / 80);
			GameEngine.bonusPoints = 0;
			GameEngine.score += span;
		}

		if (!keepSpan) {
			GameEngine.notes[lane].length = 0;
			GameEngine.notes[lane].start = -1;
		}
	}

	private static void breakPhrase(int row) {
		int limit = (GameEngine.barCount - 5) * 40;

		// Converts the cell row back to ticks to compare against phrase ranges, which are stored
		// in ticks.
		int cur_div = (row * GameEngine.timeBase / 40);
		boolean inPhrase = false;
		for (int i = 0; (!inPhrase) && (i < GameEngine.phraseCount); i++) {
			if ((GameEngine.phrases[i].active) && (GameEngine.phrases[i].start <= cur_div) && (cur_div < GameEngine.phrases[i].start + GameEngine.phrases[i].length)) {
				inPhrase = true;
			}
		}
		if (inPhrase) {
			boolean done = false;
			boolean found = false;
			// Clears the phrase bit 0x40 forward until one row past the end marker, continuing
			// while the next row still carries phrase note bits.
			for (int a3 = row; (a3 < limit) && (!done); a3++) {
				if (found) {
					done = true;
				}
				for (int i = 0; i < 4; i++) {
					if (16 == (GameEngine.laneTable[i][a3] & 0x30)) {
						found = true;
					}

					if ((a3 + 1 < limit) && found && (32 == (GameEngine.laneTable[i][a3 + 1] & 0x20))) {
						done = false;
					}

					GameEngine.laneTable[i][a3] &= ~0x40;
				}
			}

			boolean reachedStart = false;
			// Clears backward until the row holding the start marker 0x30 is reached.
			for (int a3 = row; (a3 >= 0) && (!reachedStart); a3--) {
				for (int i = 0; i < 4; i++) {
					if (48 == (GameEngine.laneTable[i][a3] & 0x30)) {
						reachedStart = true;
					}
					GameEngine.laneTable[i][a3] &= ~0x40;
				}
			}

			GameEngine.phrasesEnded++;
			GameEngine.phraseNotesHit = 0;

		}
	}

	private static void spawnParticles(int lane) {
		GameEngine.keySprites[lane].selectFrame(0);
		GameEngine.channelFlags[lane] |= 4;
		// The *100/100 leaves the speed unchanged but would cut off overflow for very large
		// values.
		int speed = GameEngine.energyPercent * 100 / 100;
		for (int burst = 0; burst < 10; burst++) {
			int px = GameEngine.markerX[lane];
			int py = GameEngine.markerY[lane];
			int spawnX = px;

			// Each burst takes the first free slot among the 40 particles; when all are busy the
			// burst is dropped.
			for (int n = 0; n < 40; n++) {
				if (!GameEngine.animations[n].active) {
					GameEngine.animations[n].spawn(spawnX, py, speed);
					break;
				}
			}
		}
	}

	private static void breakCombo() {
		GameEngine.comboCount = 0;
		// Breaking the combo resets the multiplier only while no bonus is active.
		if (!GameEngine.hasBonus) {
			GameEngine.multiplierProgress = 0;
			GameEngine.multiplier = 1;
			updateMultiplier(false);
		}
	}

	private static void computeTimes() {
		int barStart = 0;

		int tempoSum = 0;
		GameEngine.barStartTimes = new int[GameEngine.barCount];
		for (int i = 0; i < GameEngine.barCount; i++) {
			// Each measure's start time in ms is the running sum of tempo entries divided by 1000.
			// It is recomputed from the full sum, so rounding error does not pile up.
			GameEngine.barStartTimes[i] = barStart;
			int tempo = barTempoIndex[i];
			tempoSum += GameEngine.tempoTable[tempo];
			barStart = tempoSum / 1000;
		}
	}

	private static void loadChart() {
		DataInputStream tempoIn = null;
		ByteArrayInputStream chartBytes = null;
		DataInputStream headerIn = null;
		DataInputStream notesIn = null;

		try {
			if (GameEngine.connected) {
				if (GameEngine.canLoad && (GameEngine.currentIndex >= 0)) {

					int resID = ColorPalette.chartIds[GameEngine.currentIndex];

					readHeader(GameEngine.gameMode, GameEngine.onlyTwoDifficulties && (GameEngine.difficulty == 2) ? (byte) 1 : GameEngine.difficulty, openResource(resID));
					tempoIn = openResource(resID);
					tempoIn.skipBytes(GameEngine.bonusTimer);
				} else {
					chartBytes = new ByteArrayInputStream(GameEngine.chartData[0]);
					headerIn = new DataInputStream(chartBytes);
					readHeader(GameEngine.gameMode, GameEngine.onlyTwoDifficulties && (GameEngine.difficulty == 2) ? (byte) 1 : GameEngine.difficulty, headerIn);

					chartBytes = new ByteArrayInputStream(GameEngine.chartData[0]);
					tempoIn = new DataInputStream(chartBytes);
					tempoIn.skipBytes(GameEngine.bonusTimer);
				}
			} else {
				int resID = ColorPalette.chartIds[GameEngine.currentIndex];

				readHeader(GameEngine.gameMode, GameEngine.onlyTwoDifficulties && (GameEngine.difficulty == 2) ? (byte) 1 : GameEngine.difficulty, openResource(resID));

				tempoIn = openResource(resID);
				tempoIn.skipBytes(GameEngine.bonusTimer);
			}

			// Chart fields are 16-bit little-endian; the low byte is masked to 0..255 and the high
			// byte shifted into bits 8..15, so a stored pair 0x34,0x12 gives 0x1234.
			GameEngine.timeBase = (tempoIn.readByte() & 0xff) | ((tempoIn.readByte() << 8) & 0xffff);
			// Five extra measures are appended past the stored count so the scrolling view and the
			// look-ahead loops can read beyond the last real measure without leaving the arrays.
			GameEngine.barCount = ((tempoIn.readByte() & 0xff) | ((tempoIn.readByte() << 8) & 0xffff)) + 5;
			// Each measure is split into 40 cells per lane; a chart of 10 stored measures becomes
			// 15 measures and 600 cells.
			GameEngine.cellCount = GameEngine.barCount * 40;
			GameEngine.tempoCount = (tempoIn.readByte() & 0xff) | ((tempoIn.readByte() << 8) & 0xffff);
			GameEngine.tempoTable = new int[GameEngine.tempoCount + 1];
			int t_s = 0;

			// Tempo entries are 24-bit little-endian values; they are summed per measure and
			// divided by 1000 to give event times.
			for (int i = 0; i < GameEngine.tempoCount; i++) {
				t_s = tempoIn.readByte() & 0xff;
				t_s |= (tempoIn.readByte() << 8) & 0xffff;
				t_s |= (tempoIn.readByte() << 16) & 0xffffff;

				GameEngine.tempoTable[i] = t_s;

				if (GameEngine.bpmRounding && GameEngine.adjustTempo) {
					GameEngine.bpmValue = GameEngine.tempoTable[i];

					// The stored value is treated as microseconds per beat: 500000 gives 120 BPM.
					// It is scaled by 1000 so rounding can work at thousandths of a BPM, and a
					// stored value of zero would throw here.
					GameEngine.adjustedBpm = 60000000 / GameEngine.bpmValue;
					GameEngine.adjustedBpm *= 1000;
					GameEngine.adjustedBpm /= 60;
					GameEngine.adjustedBpm *= 60;

					// On this setting the scaled tempo is rounded down to a multiple of 500, i.e.
					// half a BPM; 120400 becomes 120000.
					if (GameEngine.bpmRoundingHalf) GameEngine.adjustedBpm -= GameEngine.adjustedBpm % 500;

					// Converts the quantized tempo back to microseconds per beat, kept times 1000
					// to match the scaling above; a long is needed because 60000000000 does not
					// fit in an int.
					long bpm_l = 60000000000L / GameEngine.adjustedBpm;
					GameEngine.tempoTable[i] = (int) bpm_l;
				}

				if (GameEngine.msqnError > 0) {
					// Rounds each tempo entry down to a multiple of the flush step so that the
					// sums made in computeTimes land on that step.
					GameEngine.tempoTable[i] -= GameEngine.tempoTable[i] % GameEngine.msqnError;
				}
			}

			GameEngine.barTempoIndex = new int[GameEngine.barCount];
			for (int i = 0; i < GameEngine.barCount; i++) {
				// Only the stored measures are read; the five appended measures keep tempo index
				// 0.
				if (i < GameEngine.barCount - 5) {
					GameEngine.barTempoIndex[i] |= tempoIn.readByte() & 0xff;
					GameEngine.barTempoIndex[i] |= (tempoIn.readByte() << 8) & 0xffff;
				} else {
					GameEngine.barTempoIndex[i] = 0;
				}
			}

			if (tempoIn != null) {
				try {
					tempoIn.close();
				} catch (IOException ex) {
				}
				tempoIn = null;
			}
			if (chartBytes != null) {
				try {
					chartBytes.close();
				} catch (IOException ex) {
				}
				chartBytes = null;
			}

			if (headerIn != null) {
				try {
					headerIn.close();
				} catch (IOException ex) {
				}
				headerIn = null;
			}

			if ((GameEngine.connected) && (GameEngine.canLoad) && (GameEngine.currentIndex >= 0)) {
				int resID = ColorPalette.chartIds[GameEngine.currentIndex];

				notesIn = openResource(resID);
				notesIn.skipBytes(GameEngine.bonusTimer + GameEngine.headerSkip);
			} else if (GameEngine.connected) {
				chartBytes = new ByteArrayInputStream(GameEngine.chartData[0]);
				notesIn = new DataInputStream(chartBytes);
				notesIn.skipBytes(GameEngine.bonusTimer + GameEngine.headerSkip);
			} else {
				int resID = ColorPalette.chartIds[GameEngine.currentIndex];

				notesIn = openResource(resID);
				notesIn.skipBytes(GameEngine.bonusTimer + GameEngine.headerSkip);
			}

			GameEngine.laneTable = new int[4][];
			for (int col = 0; col < 4; col++) {
				GameEngine.laneTable[col] = new int[GameEngine.cellCount];
				for (int row = 0; row < GameEngine.cellCount; row++) {
					GameEngine.laneTable[col][row] = 0;
				}
			}

			GameEngine.phrases = new Placement[16];
			GameEngine.phraseCount = 0;

			boolean finished = false;
			while (!finished) {
				int tick = 0;
				// Each note record holds a 24-bit tick, a signed lane byte, then a 16-bit length
				// in ticks.
				tick = notesIn.readByte() & 0xff;
				tick |= (notesIn.readByte() << 8) & 0xffff;
				tick |= (notesIn.readByte() << 16) & 0xffffff;

				// 0xffffff terminates the note list
				if (0xffffff == tick) {
					finished = true;
					continue;
				}

				int noteLane = notesIn.readByte();
				// Lanes above 3 are folded into lane 3, except 7, which marks a phrase. A negative
				// byte is kept and would index outside rows, and the outer catch then ends loading
				// early.
				if (noteLane >= 4 && noteLane != 7) {
					noteLane = 3;
				}

				int blockLength = 0;
				blockLength = notesIn.readByte() & 0xff;
				blockLength |= (notesIn.readByte() << 8) & 0xffff;

				// column 7 marks a phrase instead of a note
				if (noteLane == 7) {
					// At most 16 phrases fit; a 17th overflows the array, and the exception stops
					// the rest of the note list from being read.
					if (GameEngine.phrases[GameEngine.phraseCount] == null) {
						GameEngine.phrases[GameEngine.phraseCount] = new Placement();
					}
					GameEngine.phrases[GameEngine.phraseCount].start = tick;
					GameEngine.phrases[GameEngine.phraseCount].length = blockLength;
					GameEngine.phrases[GameEngine.phraseCount].active = true;
					GameEngine.phraseCount++;
				} else {
					// Converts ticks to cells: with a timeBase of 480, tick 960 lands on cell 80,
					// which is measure 2.
					int start = (tick * 40 / GameEngine.timeBase);

					int longFlag = 0;
					// Notes of at least 240 ticks are sustains. They earn extra points of 50 per
					// two timeBase ticks of length; with a timeBase of 480, a 960-tick note adds
					// 50.
					if (blockLength >= 240) {
						longFlag = 4;
						GameEngine.baseScore += (blockLength * 50 / (2 * GameEngine.timeBase));
					}
					// Bit 1 marks a note head and bit 2 its tail cells; bit 4 is added to every
					// cell of a sustain.
					GameEngine.laneTable[noteLane][start] = 1 | longFlag;
					GameEngine.baseScore += 50;
					int length = (blockLength * 40 / GameEngine.timeBase);
					for (int n = 1; n < length; n++) {
						GameEngine.laneTable[noteLane][start + n] = 2 | longFlag;
					}
				}
			}

			// For each phrase, 0x20 tags every note cell in its range. The first head also gets
			// 0x30 as the start marker, and the last head is changed to 0x10 as the end marker.
			for (int n = 0; n < GameEngine.phraseCount; n++) {
				int start = GameEngine.phrases[n].start * 40 / GameEngine.timeBase;
				int length = GameEngine.phrases[n].length * 40 / GameEngine.timeBase;

				int lastStart = -1;
				int lastLane = 0;
				boolean marked = false;
				for (int i = 0; i < length; i++) {
					for (int lane = 0; lane < 4; lane++) {
						int cell = GameEngine.laneTable[lane][start + i];
						if (0 != (cell & 3)) {
							// Tracks the latest head row so the end marker lands on the last note
							// of the phrase.
							if ((1 == (cell & 3)) && (lastStart < start + i)) {
								lastStart = start + i;
								lastLane = lane;
								if (!marked) {
									GameEngine.laneTable[lane][start + i] |= 0x30;
									marked = true;
								}

							}
							GameEngine.laneTable[lane][start + i] |= 0x20;
						}
					}
				}
				if (lastStart >= 0) {
					GameEngine.laneTable[lastLane][lastStart] &= ~0x20;
					GameEngine.laneTable[lastLane][lastStart] |= 0x10;
				}
			}

			GameEngine.maxCount = 0;
			for (int row = 0; row < GameEngine.cellCount; row++) {
				// divCount counts rows that hold at least one note head in any lane, so chords
				// count once.
				if ((1 == (GameEngine.laneTable[0][row] & 1)) || (1 == (GameEngine.laneTable[1][row] & 1)) || (1 == (GameEngine.laneTable[2][row] & 1)) || (1 == (GameEngine.laneTable[3][row] & 1))) {
					GameEngine.maxCount++;
				}
				// Bit 0x100 marks cells that auto play should handle when lanes coincide. Each
				// rule below tests only the current row.
				if (GameEngine.disableMultiKey || GameEngine.aborted) {
					if (1 == (GameEngine.laneTable[3][row] & 1)) {
						if (1 == (GameEngine.laneTable[0][row] & 1)) {
							GameEngine.laneTable[0][row] |= 0x100;
						} else if (1 == (GameEngine.laneTable[0][row] & 1)) {
							GameEngine.laneTable[1][row] |= 0x100;
						} else if (1 == (GameEngine.laneTable[0][row] & 1)) {
							GameEngine.laneTable[2][row] |= 0x100;
						}

					}

					if ((4 == (GameEngine.laneTable[0][row] & 4)) && (4 == (GameEngine.laneTable[1][row] & 4))) {
						GameEngine.laneTable[1][row] |= 0x100;
					}
					if ((4 == (GameEngine.laneTable[0][row] & 4)) && (4 == (GameEngine.laneTable[2][row] & 4))) {
						GameEngine.laneTable[0][row] |= 0x100;
					}

					if ((4 == (GameEngine.laneTable[1][row] & 4)) && (4 == (GameEngine.laneTable[2][row] & 4))) {
						GameEngine.laneTable[2][row] |= 0x100;
					}

					if ((1 == (GameEngine.laneTable[0][row] & 1)) && (1 == (GameEngine.laneTable[1][row] & 1))) {
						GameEngine.laneTable[1][row] |= 0x100;
					}

					if ((1 == (GameEngine.laneTable[0][row] & 1)) && (1 == (GameEngine.laneTable[2][row] & 1))) {
						GameEngine.laneTable[0][row] |= 0x100;
					}

					if ((1 == (GameEngine.laneTable[1][row] & 1)) && (1 == (GameEngine.laneTable[2][row] & 1))) {
						GameEngine.laneTable[2][row] |= 0x100;
					}
				}
			}
		} catch (Exception e) {
		} finally {
			if (tempoIn != null) {
				try {
					tempoIn.close();
				} catch (IOException ex) {
				}
			}
			if (chartBytes != null) {
				try {
					chartBytes.close();
				} catch (IOException ex) {
				}
			}

			if (notesIn != null) {
				try {
					notesIn.close();
				} catch (IOException ex) {
				}
			}
			if (headerIn != null) {
				try {
					headerIn.close();
				} catch (IOException ex) {
				}
			}
		}
		GameEngine.computeTimes();
	}

	private static boolean readHeader(byte gameId, byte level, DataInputStream is) {
		try {
			byte tableWidth = is.readByte();
			// The header holds a width byte and a row-count byte, then width*rows+1 four-byte
			// sizes; with 3 and 2 that is 7 entries and a header size of 30 bytes.
			int count = (is.readByte() * tableWidth) + 1;

			GameEngine.bonusTimer = 2 + (4 * count);
			GameEngine.headerSkip = 0;
			// Entry 0 is skipped, and each game has three difficulty entries: game 1, level 2
			// selects entry 6.
			int needed = 1 + (gameId * 3 + level);
			boolean found = false;

			int record;
			for (int n = 0; !found && n < count; n++) {
				record = is.readInt();
				if (n == needed) {
					found = true;
				} else {
					// The sizes of all entries before the selected one are summed to give the
					// offset of its note list after the header.
					GameEngine.headerSkip += record;
				}
			}
			// true is returned both on success and on a read error. A failed header leaves
			// headerSize and chartOffset partly set.
			return true;
		} catch (Exception e) {
		}
		return true;
	}

	private static void layout() {
		int width = GameEngine.screenWidth;
		int height = GameEngine.screenHeight;
		int midX;

		GameEngine.baseX = midX = width >> 1;
		GameEngine.baseY = height;
		GameEngine.frameSprite.computeBounds();
		GameEngine.clipX = midX;
		GameEngine.clipY = height;
		GameEngine.frameSprite.computeBounds();
		GameEngine.clip2X = midX;
		GameEngine.clip2Y = height;

		GameEngine.trackHeight = GameEngine.bottomEdge - GameEngine.scrollY;
		int horizon = GameEngine.baseY - (GameEngine.bottomEdge - GameEngine.scrollY);
		GameEngine.halfWidth = GameEngine.leftX - GameEngine.leftPad;
		GameEngine.halfHeight = GameEngine.bottomX - GameEngine.leftEdge;
		GameEngine.trackCenterX = midX;
		GameEngine.horizonY = horizon;

		AnimatedSprite s = new AnimatedSprite(GameEngine.hudBlock, GameEngine.hudGroup);
		s.setAnimation(0, true);
		s.computeBounds();

		GameEngine.spacing = Math.max(0, AnimatedSprite.bounds[5] - (GameEngine.extraX + GameEngine.baseY));

		// fixed-point perspective curve for the 160 visible track rows
		int[] depth = new int[160];
		// Perspective table in 16.16 fixed point: row i is scaled by 200/(359-i), so rows near 159
		// grow most, and the result is normalized by the track height.
		int factor = fixedDivide(GameEngine.trackHeight << 16, 159 << 16);
		for (int i = 0; i < 160; i++) {
			depth[i] = fixedDivide(fixedMultiply(fixedMultiply(factor, i << 16), fixedDivide(200 << 16, 359 - i << 16)), GameEngine.trackHeight << 16);
		}

		GameEngine.laneWidth = new int[160];
		GameEngine.laneHeight = new int[160];
		GameEngine.rowWidths = new int[160];

		int trackHeightFP = GameEngine.trackHeight << 16;
		int halfSpread = GameEngine.halfHeight - GameEngine.halfWidth >> 1 << 16;
		int sizeRange = 2 * (GameEngine.barX - GameEngine.offsetY + 1) << 16;
		int minSize = GameEngine.offsetY << 1;
		for (int n = 0; n < 160; n++) {
			GameEngine.laneY[n] = fixedMultiply(trackHeightFP, depth[n]);
			// laneX and laneWidth store per-row differences, used with scrollFraction to interpolate
			// between rows.
			GameEngine.laneX[n] = (n == 0) ? 0 : GameEngine.laneY[n] - GameEngine.laneY[n - 1];

			GameEngine.laneHeight[n] = fixedMultiply(halfSpread, depth[n]);
			GameEngine.laneWidth[n] = (n == 0) ? 0 : GameEngine.laneHeight[n] - GameEngine.laneHeight[n - 1];

			GameEngine.rowWidths[n] = fixedMultiply(sizeRange, depth[n]);
			GameEngine.rowWidths[n] += minSize << 16;
		}

		GameEngine.markerX[0] = GameEngine.centerX + GameEngine.baseX;
		GameEngine.markerY[0] = GameEngine.centerY + GameEngine.baseY;
		GameEngine.markerX[1] = GameEngine.lane1X + GameEngine.baseX;
		GameEngine.markerY[1] = GameEngine.lane1Y + GameEngine.baseY;
		GameEngine.markerX[2] = GameEngine.boxX + GameEngine.baseX;
		GameEngine.markerY[2] = GameEngine.boxY + GameEngine.baseY;
		GameEngine.markerX[3] = GameEngine.markerX[1];
		GameEngine.markerY[3] = GameEngine.markerY[1];
		int buttonLine = GameEngine.markerY[1];
		int row;
		// Finds the last row whose on-screen y lies above the button line; lastRow counts the
		// rows from there to the far end.
		for (row = 159; ((GameEngine.laneY[row] >> 16) + horizon >= buttonLine) && row > 0; row--) {
		}

		GameEngine.lastRow = 160 - row;

		GameEngine.labelY = GameEngine.screenHeight + 5;

		GameEngine.backgroundSprite.computeBounds();

		int buttonHeight = AnimatedSprite.bounds[5];

		GameEngine.statusX = GameEngine.screenWidth * (100 - GameEngine.messageX) / 100 - (AnimatedSprite.bounds[4] >> 1);
		// progressY is read here before it is assigned two lines below, so statusY uses the value
		// left from the previous layout or 0.
		GameEngine.statusY = GameEngine.progressY + (buttonHeight >> 1);
		GameEngine.progressX = GameEngine.screenWidth * GameEngine.messageWidth / 100 + GameEngine.messageTimer;
		GameEngine.progressY = GameEngine.screenHeight * GameEngine.messageHeight / 100;
		GameEngine.gaugeX = GameEngine.statusX;
		GameEngine.gaugeY = GameEngine.statusY + (buttonHeight >> 1) + 4 + (GameEngine.barHeight >> 1);
		GameEngine.barCenterX = GameEngine.gaugeX + (GameEngine.barWidth >> 1);
		GameEngine.barTop = GameEngine.gaugeY - (GameEngine.barHeight >> 1) - (GameEngine.barHeight % 2 == 0 ? 0 : 1);
		GameEngine.barScale = GameEngine.gaugeY;
		GameEngine.barOriginX = GameEngine.marginTop + GameEngine.baseX;
		GameEngine.barOriginY = GameEngine.offsetX + GameEngine.baseY;

		layoutSprites();

		if (GameEngine.dotSprite != null) {
			GameEngine.dotSprite.setPosition(GameEngine.screenCenterX, GameEngine.screenCenterY);
		}
	}


    private static void updateMeter(boolean hit) {
        if (hit) {
            if (meter < 100) {
                if (meter < 33 && meter + barLength >= 33) {
                    backgroundSprite.selectFrame(1);
                    pendingCommand = 2;
                } else if (meter < 66 && meter + barLength >= 66) {
                    backgroundSprite.selectFrame(2);
                }

                meter += barLength;

                if (meter >= 100) {
                    meter = 100;
                }

                barStart = (50 - meter) * lineStart / 100;
                progressSprite.x = statusX + 1 + barStart;
            }
            if (effectSprite != null && comboCount == 25 && !(effectSprite.isForward())) {
                effectSprite.reverse();
            }
            if (comboCount != 0 && comboCount % 50 == 0 ) {
                lastComboValue = comboCount;
                setMessage(0, -1);
                pendingState = (byte)2;
                return;
            }
        } else {
            setMessage(8, -1);
            if (meter > 0) {
                if (meter >= 33 && meter - barGap < 33) {
                    backgroundSprite.selectFrame(0);
                    pendingCommand = 1;
                }
                if (meter >= 66 && meter - barGap < 66) {
                    backgroundSprite.selectFrame(1);
                }
                meter -= barGap;
                if (meter < 0) {
                    meter = 0;
                }
                barStart = (50 - meter) * lineStart / 100;
                progressSprite.x = statusX + barStart;
            } else if (meter == 0 && gameMode == 0) {
                endState = (byte)2;
            }
            if (effectSprite != null && effectSprite.isForward()) {
                effectSprite.reverse();
            }
        }
    }

    private static void updateMultiplier(boolean hit) {
        if (hit) {
            int value = multiplierProgress == 0 ? multiplierSprite.frameCount() : multiplierProgress * (multiplierSprite.frameCount() / 10);
            multiplierSprite.selectFrame(value);
            if (multiplierProgress == 0) {
                updateMultiplierAnimation();
            }
        } else {
            multiplierSprite.selectFrame(0);
            updateMultiplierAnimation();
        }
    }

    private static void setStarPower(int level) {
        starPowerWidth = level * barWidth / 100;

        if (level >= 50 || starPowerActive) {
            comboSprite.setPosition(barCenterX - starPowerWidth, barScale);
        }
    }

    private static void setMessage(int message, int secondLine) {
        if (message == 0) {
            primaryMessage = replaceAll(hudMessages[message], "%0", "" + lastComboValue);
        } else {
            primaryMessage = hudMessages[message];
        }
        if (secondLine != -1) {
            secondaryMessage = hudMessages[secondLine];
        } else {
            secondaryMessage = null;
        }
        messageTimer = messageStart;
    }

    private static void paintHud(Graphics g, boolean showMessage) {
        if (showBackground) {
            backgroundSprite.draw(g);
            progressSprite.draw(g);
            overlaySprite.setPosition(backgroundSprite.x, backgroundSprite.y);
            overlaySprite.draw(g);
        }
        if (showEffect) {
            effectSprite.draw(g);
        }
        if (showButtons) {
            buttonSprite.draw(g);
        }
        if (showGauge) {
            leftGaugeSprite.draw(g);
            g.setClip(barCenterX - starPowerWidth, barTop, starPowerWidth, barHeight);
            starPowerFill.draw(g);
            g.setClip(0, 0, screenWidth, screenHeight);
            bottomSprite.draw(g);
            overlaySprite.setPosition(leftGaugeSprite.x, leftGaugeSprite.y);
            overlaySprite.draw(g);
            if (energyPercent >= 50 || starPowerActive) {
                comboSprite.draw(g);
            }
        }
        if (messageTimer > 0 && showMessage) {
            currentPanel.drawString(g, primaryMessage, screenCenterX, screenCenterY - messageOffset, 3);
            if (secondaryMessage != null) {
                currentPanel.drawString(g, secondaryMessage, screenCenterX, screenCenterY - messageOffset + currentPanel.getHeight(), 3);
            }
        }


        //show debug info
        if (showDebugInfo) {	    
	    	g.setColor(0xFF00);
	    	g.drawString("BaseScore: " + baseScore, 10, 60, 0);
	    	g.drawString("Hit notes: " + rowsPassed, 10, 75, 0);
	    	g.drawString("Missed notes: " + missedNotes, 10, 90, 0);

	    	if (score > rankThresholdFour)
	    	    stars = 5;
	    	else if (score > rankThresholdThree)
	    	    stars = 4;
	    	else if (score > rankThresholdTwo)
	    	    stars = 3;
	    	else if (score > rankThresholdOne)
	    	    stars = 2;
	    	else
	    	    stars = 1;

	    	g.drawString("Current Star rating: " + stars, 10, 105, 0);

	    	g.drawString("FPS: " + fpsValue / 10 + "." + fpsValue % 10, 10, screenHeight - 20, 0);
		}
            }

    private static void layoutSprites() {
        backgroundSprite.setPosition(statusX, statusY);
        progressSprite.setPosition(statusX + barStart, statusY);
        overlaySprite.setPosition(statusX, statusY);
        buttonSprite.setPosition(progressX, progressY);
        if (effectSprite != null) {
            effectSprite.setPosition(progressX, progressY);
        }
        starPowerFill.setPosition(gaugeX, gaugeY);
        leftGaugeSprite.setPosition(gaugeX, gaugeY);
        comboSprite.setPosition(barCenterX - starPowerWidth, barScale);
        bottomSprite.setPosition(gaugeX, gaugeY);
        multiplierSprite.setPosition(barOriginX, barOriginY);
    }

    private static void updateMultiplierAnimation() {
        if (starPowerActive) {
            if (multiplier == 1) multiplierSprite.setAnimation(5);
            else if (multiplier == 2) multiplierSprite.setAnimation(8);
            else if (multiplier == 3) multiplierSprite.setAnimation(9);
            else if (multiplier == 4) multiplierSprite.setAnimation(10);
        } else {
            if (multiplier == 1) multiplierSprite.setAnimation(0);
            else if (multiplier == 2) multiplierSprite.setAnimation(4);
            else if (multiplier == 3) multiplierSprite.setAnimation(6);
            else if (multiplier == 4) multiplierSprite.setAnimation(7);
        }
    }

    private static byte[] buildPacket(byte[] body) {
        GameEngine.payload = body;
        int bodyLength = body.length;
        packetHeader[0] = 1;
        packetHeader[1] = 9;
        packetHeader[2] = ((byte) (bodyLength >> 8));
        packetHeader[3] = ((byte) bodyLength);
        packetHeader[4] = 0;
        packetHeader[5] = 0;
        packetHeader[6] = 0;
        packetHeader[7] = 0;
        packetHeader[8] = ((byte) (serverGameId >> 8));
        packetHeader[9] = ((byte) serverGameId);
        packetHeader[10] = 0;
        packetHeader[11] = 0;
        packetHeader[12] = 0;
        packetHeader[13] = 0;
        packetHeader[14] = 0;
        packetHeader[15] = 0;
        packetHeader[16] = clientVersion;
        packetHeader[17] = ((byte) (packetFlags | 0x20));

        // The checksum key is derived from a salt and the packet version
        String salt = "YOUR_SALT_HERE";
        String seed = serverGameId + "_" + 0 + "_" + 0 + "_" + 0 + "_" + 0 + "_" + 0;
        int keyHash = hashChecksum(hashChecksum(0, null, salt.getBytes(), 4), null, seed.getBytes(), 4);

        byte[] key = new byte[8];
        writeLong(keyHash, 4, key, 0);
        writeLong(keyHash, 4, key, 4);

        byte[] header = packetHeader;
        byte[] payload = GameEngine.payload;
        int checksum = 0;

        if (header != null) {
            checksum = hashChecksum(0, key, header, 2);
        }
        if (payload != null) {
            checksum = hashChecksum(checksum, key, payload, 2);
        }

        writeLong(checksum, 2, packetHeader, 14);

        int headerLength = packetHeader.length;
        int dataLength = GameEngine.payload.length;
        byte[] result = new byte[headerLength + dataLength];
        System.arraycopy(packetHeader, 0, result, 0, headerLength);
        System.arraycopy(GameEngine.payload, 0, result, headerLength, dataLength);

        return result;
    }

    private static byte[] postRequest(byte[] data) {
        connection = null;
        outStream = null;
        inStream = null;
        responseBytes = null;

        try {
            connection = (HttpConnection) Connector.open(downloadUrl, Connector.READ_WRITE, true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            connection.setRequestProperty("Content-Length", String.valueOf(data.length));
            connection.setRequestProperty("Connection", "close");
            outStream = connection.openOutputStream();
            outStream.write(data);
            outStream.flush();

            closeOutputStream(outStream);

            connection.getResponseCode();

            inStream = connection.openDataInputStream();

            int length = (int) connection.getLength();

            if (length > 0) {
                int read = 0;
                int offset = 0;
                responseBytes = new byte[length];

                // Read until the whole body is in or the stream ends
                while (offset != length && read != -1) {
                    read = inStream.read(responseBytes, offset, length - offset);
                    offset += read;
                }
            }
        } catch (Exception e) {
            gameState = 0;
        } finally {
            closeConnection();
            if (toggleFullscreen) {
                canvas.setFullScreenMode(false);
                canvas.setFullScreenMode(true);
            }
        }

        return responseBytes;
    }

    private static void closeConnection() {
        closeOutputStream(outStream);
        if (connection != null) {
            try {
                connection.close();
            } catch (IOException e) {
            }
        }
        closeInputStream(inStream);
        outStream = null;
        connection = null;
        inStream = null;
    }

    static Song[] requestRanking() {
        gameState = 2;
        clientVersion = 82;
        ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(bytesOut);
        ByteArrayInputStream bytesIn = null;
        DataInputStream dataIn = null;
        try {
            dataOut.writeInt(localPlayerId);
            dataOut.writeByte(0);
            dataOut.writeByte(leaderboardCarrier);
            dataOut.writeByte(downloadFormat);
            dataOut.writeByte(songListId);
            byte[] packet = buildPacket(bytesOut.toByteArray());
            closeOutputStream(dataOut);
            closeOutputStream(bytesOut);
            byte[] response = postRequest(packet);
            responseBytes = null;

            if (response == null) {
                gameState = 0;
                return null;
            }
            bytesIn = new ByteArrayInputStream(response);
            dataIn = new DataInputStream(bytesIn);
            byte header[] = new byte[6];
            try {
                dataIn.readFully(header);
                // Skip the rest of the response header
                int headerLength = (header[1] & 0xff) << 1;
                if (headerLength > 6) {
                    dataIn.readFully(new byte[headerLength - 6]);
                }
            } catch (Exception e) {
                gameState = 0;
                return null;
            }

            if (header[4] != 82) {
                System.out.println("Unexpected response!");
                gameState = 0;
                return null;
            }

            Song[] entries = readSongs(dataIn, true);
            if (entries == null) {
                return null;
            }

            gameState = 4;
            return entries;
        } catch (Exception e) {
            gameState = 0;
            return null;
        } finally {
            closeOutputStream(dataOut);
            closeOutputStream(bytesOut);
            closeInputStream(dataIn);
            closeInputStream(bytesIn);
        }
    }

    private static boolean downloadChunk() {
        gameState = 2;
        clientVersion = 81;
        ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(bytesOut);
        ByteArrayInputStream bytesIn = null;
        DataInputStream dataIn = null;
        boolean result;
        try {
            dataOut.writeInt(localPlayerId);
            dataOut.writeByte(0);
            dataOut.writeByte(leaderboardCarrier);
            dataOut.writeInt(currentSong.id);
            dataOut.writeShort(16);
            dataOut.writeByte(downloadFormat);
            dataOut.writeByte(chunkIndex);
            dataOut.writeInt(chunkOffsets[chunkIndex]);
            dataOut.writeByte(songListId);
            dataOut.writeByte(0);
            byte[] packet = buildPacket(bytesOut.toByteArray());
            closeOutputStream(dataOut);
            closeOutputStream(bytesOut);
            byte[] response = postRequest(packet);
            responseBytes = null;

            if (response == null) {
                gameState = 0;
                return false;
            }
            bytesIn = new ByteArrayInputStream(response);
            dataIn = new DataInputStream(bytesIn);
            byte header[] = new byte[6];
            try {
                dataIn.readFully(header);
                // Skip the rest of the response header
                int headerLength = (header[1] & 0xff) << 1;

                if (headerLength > 6) {
                    dataIn.readFully(new byte[headerLength - 6]);
                }
            } catch (Exception e) {
                gameState = 0;
                return false;
            }

            if (header[4] != 81) {
                System.out.println("Unexpected response!");
                gameState = 0;
                return false;
            }

            dataIn.readInt();
            dataIn.readShort();
            dataIn.readByte();
            dataIn.readByte();
            int totalSize = dataIn.readInt();
            int chunkSize = dataIn.readInt();
            int chunkOffset = chunkOffsets[chunkIndex];

            if (totalSize < 0 || chunkSize < 0 || chunkSize > dataIn.available()
                    || chunkOffset < 0 || chunkOffset > totalSize || chunkSize > totalSize - chunkOffset
                    || (chunkOffset != 0 && chartData[chunkIndex] != null
                        && chartData[chunkIndex].length != totalSize)) {
                gameState = 0;
                return false;
            }

            if (chunkOffsets[chunkIndex] == 0 || chartData[chunkIndex] == null)
                chartData[chunkIndex] = new byte[totalSize];

            byte[] chunk = new byte[chunkSize];
            dataIn.readFully(chunk);
            System.arraycopy(chunk, 0, chartData[chunkIndex], chunkOffsets[chunkIndex], chunkSize);
            chunkOffsets[chunkIndex] += chunkSize;

            // True only once the last buffer is complete
            if (chunkOffsets[chunkIndex] != totalSize) {
                result = false;
            } else if (chunkIndex == 0 ) {
                chunkIndex = 1;
                result = false;
            } else if (chunkIndex == 1 ) {
                result = true;
            } else {
                result = false;
            }

            gameState = 4;
            return result;
        } catch (Exception e) {
            gameState = 0;
            return false;
        } finally {
            closeOutputStream(dataOut);
            closeOutputStream(bytesOut);
            closeInputStream(dataIn);
            closeInputStream(bytesIn);
        }
    }

    public static void initChunkBuffers() {
        chartData = new byte[2][];
        chunkOffsets = new int[2];
        for (int i = 0; i < chunkOffsets.length; i++)
            chunkOffsets[i] = 0;
    }

    public static boolean handshake() {
        gameState = 2;
        clientVersion = 84;
        ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(bytesOut);
        ByteArrayInputStream bytesIn = null;
        DataInputStream dataIn = null;
        try {
            int size = (playerName == null ? 0 : playerName.length() + 2) + 2;
            dataOut.writeShort(size);
            dataOut.writeByte(size);
            dataOut.writeByte(1);
            dataOut.writeUTF(playerName);
            byte[] packet = buildPacket(bytesOut.toByteArray());
            closeOutputStream(dataOut);
            closeOutputStream(bytesOut);
            byte[] response = postRequest(packet);
            responseBytes = null;

            if (response == null) {
                gameState = 0;
                return false;
            }

            bytesIn = new ByteArrayInputStream(response);
            dataIn = new DataInputStream(bytesIn);
            byte header[] = new byte[6];
            try {
                dataIn.readFully(header);
                // Skip the rest of the response header
                int headerLength = (header[1] & 0xff) << 1;
                if (headerLength > 6) {
                    dataIn.readFully(new byte[headerLength - 6]);
                }
            } catch (Exception e) {
                gameState = 0;
                return false;
            }

            if (header[4] == responseOkCode ) {
				gameState = responseOkCode;
                return false;

            } else if (header[4] != 84) {
				System.out.println("Unexpected response!");
                gameState = 0;
                return false;
            }

            localPlayerId = dataIn.readInt();
        } catch (Exception e) {
            gameState = 0;
            return false;
        } finally {
            closeOutputStream(dataOut);
            closeOutputStream(bytesOut);
            closeInputStream(dataIn);
            closeInputStream(bytesIn);
        }

        gameState = 4;
        return true;
    }


    public static boolean uploadScores() {
        gameState = 2;
        clientVersion = 'S';

        int i;
        
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(byteOut);
        ByteArrayInputStream byteIn = null;
        DataInputStream in = null;

        try {
            out.writeInt(localPlayerId);
            out.writeByte((byte)0);
            out.writeByte(leaderboardCarrier);
            out.writeUTF(playerName);
            // The count is one more than the stat entries because the map entry written after the
            // loop is sent as an extra id/points pair.
            out.writeByte((byte)(songs.length + 1));
            out.writeByte(downloadFormat);

            int totalPoints = 0;

            for(i = 0; i < songs.length; ++i) {
                // In midRing mode every stat id is offset by 20000 so the receiver can tell the
                // two modes apart; id 7 is sent as 20007.
                out.writeInt(onlyTwoDifficulties ? songs[i].id + 20000 : songs[i].id);
                int points = songs[i].getPoints();
                out.writeInt(points);
                totalPoints += points;
            }

            // The map entry is encoded as 10000 plus the map index, plus 20000 in midRing mode;
            // map 3 in midRing is sent as 30003.
            out.writeInt(10000 + songListId + (onlyTwoDifficulties ? 20000 : 0));
            out.writeInt(totalPoints);
            // The payload is wrapped only after every field is written, since the packet is built
            // from a snapshot of the byte buffer at this point.
            byte[] packet = buildPacket(byteOut.toByteArray());
            
            closeOutputStream(out);
            closeOutputStream(byteOut);
            byte[] response = postRequest(packet);
            responseBytes = null;
            
            if(response == null) {
            	gameState = 0;
                return false;
            }
            
            byteIn = new ByteArrayInputStream(response);
            in = new DataInputStream(byteIn);
            
            byte[] header = new byte[6];

            try {
                var5ReadHeader: {
                    in.readFully(header);
                    // header[1] holds the header length in 16-bit words
                    int size = (header[1] & 0xff) << 1;
                    if (size > 6) {
                        in.readFully(new byte[size - 6]);
                    }
                }
                
                // The fifth header byte echoes the request type; any reply other than 'S' counts
                // as a failed save and leaves gameState at 0.
                if(header[4] != 'S') {
                	System.out.println("Unexpected response: " + header[4]);
                    gameState = 0;
                    return false;
                }
                // The reply goes on with the ranking of the ids sent.
                readRankings(in);
                
            } catch (Exception ex) {
                gameState = 0;
                return false;
            }
            closeInputStream(in);

        } catch (Exception ex) {
            gameState = 0;
            return false;
        } finally {
            closeOutputStream(out);
            closeOutputStream(byteOut);
            closeInputStream(in);
            closeInputStream(byteIn);
        }
        
        gameState = 4;
        
        return true;
    }
    
    private static byte[] readBytes(DataInputStream in, int length) throws IOException {
        byte[] data = new byte[length];
        in.readFully(data);
        return data;
    }

    private static short writeShort(byte[] buffer, int offset, short value) {
        buffer[offset] = (byte) (value >> 8);
        buffer[offset + 1] = (byte) value;
        return value;
    }
    
    public static byte[] loadData(int id) {
        byte[] data;
        
        // Only ids whose bits 24..28 equal 6 are candidates for patching; the low 15 bits index
        // resourceLinks.
        if((id & 520093696) == 100663296) {
            int index = id & 32767;

            // Patching applies only when bits 16..23 are zero; other ids in this range load
            // directly.
            if((id & 16711680) == 0) {
                int baseId = indexIds[index];
                // The patch id sits two slots after the base id in resourceLinks, so the table
                // must hold at least index + 3 entries.
                int patchId = indexIds[index + 2];

                // The base id is resolved through loadData, so a base that is itself a linked id
                // is patched first.
                data = loadData(baseId);
                byte[] patch = loadResourceBytes(patchId);

                if(patch == null) {
                    // With no patch the base data is returned as is, without a copy.
                    return data;
                }

                byte[] merged = new byte[data.length];

                System.arraycopy(data, 0, merged, 0, data.length);
                // The patch overwrites the base data starting at byte 41 and the merged array
                // keeps the base length, so a patch longer than data.length - 41 throws.
                System.arraycopy(patch, 0, merged, 41, patch.length);

                return merged;
            }
        }

        data = loadResourceBytes(id);
        return data;
    }
    
    // One-at-a-time hash over both arrays, folded to 16 bits (mode 2) or 8 bits (mode 8)
    private static int hashChecksum(int hash, byte[] first, byte[] second, int mode) {
        int type = mode;

        if(type == 2 || type == 4 || type == 8) {

            if (first != null) {
                for (int i = 0; i < first.length; i++) {
                    // Bytes are added as signed values, so 0xFF adds -1; a hash built with
                    // unsigned bytes would differ.
                    hash += first[i];
                    hash += (hash << 10);
                    hash ^= (hash >> 6);
                }
            }

            if (second != null) {
                for (int i = 0; i < second.length; i++) {
                    hash += second[i];
                    hash += (hash << 10);
                    hash ^= (hash >> 6);
                }
            }

            hash += (hash << 3);
            hash ^= (hash >> 11);
            hash += (hash << 15);
            // Mode 4 keeps the full 32-bit hash; mode 2 XORs the high and low halves into 16 bits,
            // and mode 8 folds that again into 8 bits. Any other mode returns the seed unchanged.
            if (type != 4) {
                hash = hash >> 16 & 0xffff ^ hash & 0xffff;
                if (type != 2) {
                    hash = hash >> 8 & 255 ^ hash & 255;
                }
            }
        }
        return hash;
    }

    public static int randomInt(int bound) {
        // The result is in 0..bound-1 by dividing the non-negative random value into bound buckets.
        // Math.abs(Integer.MIN_VALUE) stays negative, so on that draw the result is negative.
        return (bound == 0) ? 0 : (Math.abs(random.nextInt()) / ((Integer.MAX_VALUE / bound) + 1));
    }
    
    public static int binarySearch(int[] values, int key, int high) {
        // A negative high means search the whole array; otherwise only indexes 0..high are
        // searched. The values must be sorted ascending.
        if(high < 0) {
            high = values.length - 1;
        }

        int low = 0;

        while(low <= high) {
            int mid = (low + high) >> 1;
            int value = values[mid];

            if(key < value) {
                high = mid - 1;
            } else if(key <= value) {
                return mid;
            } else {
                low = mid + 1;
            }
        }

        return -1;
    }
    
    public static void pause() {
        try {
            Thread.sleep(100L);
        } catch (Exception ex) {
        }
    }
    
    private static String recordStoreName(int store) {
        return (new StringBuffer("ghero5")).append("_").append(String.valueOf(store)).toString();
    }

    private static void deleteRecordStore(int store) {
        try {
            Launcher.deleteRecordStore(recordStoreName(store));
        } catch (Exception ex) {
        }
    }

    private static boolean hasRecordStore(int store) {
        RecordStore recordstore = null;
        int recordCount = 0;
        try {
            recordstore = Launcher.openRecordStore(recordStoreName(store), false);
            recordCount = recordstore.getNumRecords();
        } catch (Exception ex) {
        }
        closeStore(recordstore);
        return recordCount != 0;
    }

    private static byte[] readRecord(int store, int recordId) {
        RecordStore recordstore = null;
        byte[] data = null;
        try {
            recordstore = Launcher.openRecordStore(recordStoreName(store), false);
            data = recordstore.getRecord(recordId);
        } catch (Exception ex) {
        }
        closeStore(recordstore);
        return data;
    }

    private static boolean writeRecord(int store, int recordId, byte[] data) {
        RecordStore recordstore = null;
        boolean written = false;
        String name = recordStoreName(store);
        try {
            try {
                try {
                    recordstore = Launcher.openRecordStore(name, false);
                } catch (Exception ex) {
                    closeStore(null);
                    recordstore = Launcher.openRecordStore(name, true);
                }
                recordstore.setRecord(recordId, data, 0, data.length);
                written = true;
            } catch (InvalidRecordIDException ex) {
                recordstore.addRecord(data, 0, data.length);
                written = true;
            }
        } catch (Exception ex) {
        }
        closeStore(recordstore);
        return written;
    }

    private static void closeStore(RecordStore recordstore) {
        if (recordstore != null) {
            try {
                recordstore.closeRecordStore();
            } catch (Exception ex) {
            }
        }
    }

    private static String formatString(String mask, String[] repaces) {
        for (int i = 0; i < repaces.length; i++) {
            mask = replaceAll(mask, "%" + i + "s", repaces[i]);
        }
        // Runs after the numbered placeholders, so any remaining "%s" becomes a literal "s"; "%0s
        // items" with "3" gives "3 items".
        return replaceAll(mask, "%s", "s");
    }
    
    private static String replaceAll(String mask, String target, String repace) {
        // A null replacement removes the target instead of inserting "null".
        if (repace == null) {
            repace = "";
        }
        int i;
        // Rescans from the start after each replacement, so a replacement containing the target
        // loops forever.
        while ((i = mask.indexOf(target)) != -1) {
            mask = mask.substring(0, i) + repace + mask.substring(i + target.length());
        }
        return mask;
    }

    public static String[] toStringArray(Vector v) {
        String[] s = new String[v.size()];
        v.copyInto(s);
        return s;
    }

    public static boolean parseBoolean(String str) {
        return (str != null) && ("true".equals(str.toLowerCase()) || "1".equals(str));
    }
    
    private static String[] split(String str, int division) {
        Vector v = new Vector();
        int index1 = 0;
        int index2;
        // Empty fields are kept: "a,,b" split on ',' gives three strings, and an empty input gives
        // one empty string.
        for (; (index2 = str.indexOf(division, index1)) != -1; index1 = index2 + 1) {
            v.addElement(str.substring(index1, index2));
        }
        v.addElement(str.substring(index1));
        return toStringArray(v);
    }

    private static boolean isActive(int id) {
        return timerActive[id];
    }

    private static void setTimer(int id, int time) {
        timerReset[id] = 0;
        timerValues[id] = time;
        timerActive[id] = true;
    }

    private static void startDefaultTimer() {
        setTimer(1, 250);
        // Setting the reset after setTimer makes timer 1 repeat every 250 units instead of firing
        // once.
        timerReset[1] = 250;
    }

    private static boolean updateTimer(int id, int ex) {
        boolean flag = false;
        if (timerActive[id]) {
            timerValues[id] -= ex;
            // An overshoot carries into the next period: 250 units with 40 left and a step of 60
            // leaves 230. A timer with no reset deactivates after firing once.
            if (timerValues[id] <= 0) {
                if (timerReset[id] > 0) {
                    timerValues[id] += timerReset[id];
                } else {
                    timerActive[id] = false;
                }
                flag = true;
            }
        }
        return flag;
    }

    private static void fillScreen(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    public static void pushClip(Graphics g) {
        // Each push takes four slots, so clipsp must hold four ints per nesting level, and every
        // push needs a matching popClip.
        clipStack[clipStackSize] = g.getClipX();
        clipStack[clipStackSize + 1] = g.getClipY();
        clipStack[clipStackSize + 2] = g.getClipWidth();
        clipStack[clipStackSize + 3] = g.getClipHeight();
        clipStackSize += 4;
    }

    public static void popClip(Graphics g) {
        clipStackSize -= 4;
        int clipX = clipStack[clipStackSize];
        int clipY = clipStack[clipStackSize + 1];
        int clipW = clipStack[clipStackSize + 2];
        int clipH = clipStack[clipStackSize + 3];
        g.setClip(clipX, clipY, clipW, clipH);
    }

    private static void resetClip(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    private static void writeLong(long value, int length, byte[] buffer, int offset) {
        long remaining = value;

        for(int i = 0; i < length; ++i) {
            // Writes big-endian into exactly length bytes, dropping higher bits; 0x1234 with
            // length 1 stores only 0x34.
            buffer[offset + length - i - 1] = (byte)((int)(remaining & 255L));
            remaining >>= 8;
        }

    }

    private static void closeInputStream(InputStream inputstream) {
        try {
            if (inputstream != null) {
                inputstream.close();
            }
        } catch (IOException ex) {
        }
    }

    private static void closeOutputStream(OutputStream outputstream) {
        try {
            if (outputstream != null) {
                outputstream.close();
            }
        } catch (IOException ex) {
        }
    }
    
    public static void sendKey(int keyCode, boolean pressed) {
        // Key input is ignored while the screen orientation does not match the one named by
        // DATA_KEY.
        if ((orientation != null) && ((orientation.equals("landscape")) && (canvas.getHeight() >= canvas.getWidth()) || (orientation.equals("portrait")) && (canvas.getHeight() <= canvas.getWidth()))) {
            return;
        }
        if ((hasKeyRemap) && (keyRemap != null)) {
            // All pairs are scanned without breaking, so a later pair can remap a key produced by
            // an earlier one.
            for (int i = 0; i < keyRemap.length; i += 2) {
                if (keyRemap[i] == keyCode) {
                    keyCode = keyRemap[i + 1];
                }
            }
        }
        int code = keyToCode(keyCode);
        if (pressed) {
            int leftDirection = 1;
            int rightDirection = -1;
            if (flipped) {
                leftDirection = -1;
                rightDirection = 1;
            }
            boolean onOption = false;
            int direction = 0;
            // Soft keys are matched by either sign because devices report them as positive or
            // negative codes.
            if ((keyCode == leftKeyCode) || (keyCode == -leftKeyCode)) {
                direction = leftDirection;
                onOption = true;
            } else if ((keyCode == rightKeyCode) || (keyCode == -rightKeyCode)) {
                direction = rightDirection;
                onOption = true;
            }
            if (onOption) {
                Command command = leftCommand;
                char[] label = leftLabels;
                if (direction == -1) {
                    command = rightCommand;
                    label = rightLabels;
                }
                // A soft key with no label is swallowed rather than passed on as a game key.
                if (label != emptyLabels) {
                    handleCommand(command);
                }
                return;
            }
            if (keyCode == backKeyCode) {
                pressKey(10485760);
                return;
            }
            // These two codes are sent as presses only and are never recorded as held.
            if (code != 4194304 && code != 2097152) {
                heldKeys |= code;
            }
            pressKey(code);
        } else {
            releaseKey(code);
        }
    }
    
    private static int keyToCode(int keyCode) {
        if (Canvas.KEY_NUM0 == keyCode) {
            return 1048576;
        }
        if (Canvas.KEY_NUM1 == keyCode) {
            return 524288;
        }
        if (Canvas.KEY_NUM2 == keyCode) {
            return 262400;
        }
        if (Canvas.KEY_NUM3 == keyCode) {
            return 131072;
        }
        if (Canvas.KEY_NUM4 == keyCode) {
            return 65600;
        }
        // Some codes set two bits, so one key acts as both a digit and a direction or fire action;
        // 5 sets 16777216 and 16.
        if (Canvas.KEY_NUM5 == keyCode) {
            return 16810000;
        }
        if (Canvas.KEY_NUM6 == keyCode) {
            return 16416;
        }
        if (Canvas.KEY_NUM7 == keyCode) {
            return 8192;
        }
        if (Canvas.KEY_NUM8 == keyCode) {
            return 4224;
        }
        if (Canvas.KEY_NUM9 == keyCode) {
            return 2048;
        }
        if (Canvas.KEY_POUND == keyCode) {
            return 1024;
        }
        if (Canvas.KEY_STAR == keyCode) {
            return 512;
        }
        int gameAction = 0;
        try {
            gameAction = canvas.getGameAction(keyCode);
        } catch (Exception ex) {
        }
        switch (gameAction) {
            case Canvas.UP:
                // After 100 ticks on screen 101 with cheats enabled, directions and fire map to
                // separate high bits instead of their normal codes.
                if ((gameScreen == 101) && (repeatTicks >= 100) && (cheatsEnabled)) {
                    return 536870912;
                }
                return 256;
            case Canvas.LEFT:
                if ((gameScreen == 101) && (repeatTicks >= 100) && (cheatsEnabled)) {
                    return 268435456;
                }
                return 64;
            case Canvas.RIGHT:
                if ((gameScreen == 101) && (repeatTicks >= 100) && (cheatsEnabled)) {
                    return 33554432;
                }
                return 32;
            case Canvas.DOWN:
                if ((gameScreen == 101) && (repeatTicks >= 100) && (cheatsEnabled)) {
                    return 67108864;
                }
                return 128;
            case Canvas.FIRE:
                if ((gameScreen == 101) && (repeatTicks >= 100) && (cheatsEnabled)) {
                    return 134217728;
                }
                return 16777232;
            case Canvas.GAME_A:
                return 8;
            case Canvas.GAME_B:
                return 4;
            case Canvas.GAME_C:
                return 2;
            case Canvas.GAME_D:
                return 1;
            // Any unmapped key yields bit 30, so it never matches the digit or direction masks.
            default:
                return 1073741824;
        }
    }

    private static boolean isKeyHeld(int mask) {
        return (heldKeys & mask) != 0;
    }

    private static boolean isKeyTriggered(int mask) {
        return (triggeredKeys & mask) != 0;
    }
    
    private static void pressKey(int keys) {
        pendingKeys |= keys;
    }

    private static void releaseKey(int keys) {
        // When releaseAllKeys is set, releasing any key clears every held key.
        if (!releaseAllKeys) {
            heldKeys &= ~keys;
        } else {
            heldKeys = 0;
        }
    }

    public static void handleCommand(Command command) {
        if (command != null) {
            int priority;
            // Commands are told apart only by priority; one whose priority matches neither value
            // is ignored.
            if ((priority = command.getPriority()) == leftCommandType) {
                pressKey(20971520);
                return;
            }
            if (priority == rightCommandType) {
                pressKey(10485760);
            }
        }
    }
    
    private static void setSoftKeys(int mode) {
        // Bits 0 and 2 choose the left label; setting both leaves it empty. Bits 1 and 3 choose
        // the right one the same way.
        if ((mode & 0x5) == 0x1) {
            leftLabels = alternateLabels;
            leftIndex = 0;
        } else if ((mode & 0x5) == 0x4) {
            leftLabels = leftLabelsAlt;
            leftIndex = 0;
        } else {
            leftLabels = emptyLabels;
            leftIndex = -1;
        }
        if ((mode & 0xA) == 0x2) {
            rightLabels = helpChars;
            rightIndex = 1;
        } else if ((mode & 0xA) == 0x8) {
            rightLabels = helpChars;
            rightIndex = 2;
            animOffset = 0;
            bottomMargin = 0;
        } else {
            rightLabels = emptyLabels;
            rightIndex = -1;
        }
        softKeyHeight = softKeyIcons.getHeight();
    }
    
    public static int fixedToInt(int i) {
        return i >> 16;
    }

    public static int intToFixed(int i) {
        return i << 16;
    }

    public static int fixedMultiply(int a, int b) {
        // Both values are 16.16 fixed point; the product is widened to long before the shift so it
        // cannot overflow. 0x18000 times 0x20000 gives 0x30000 (1.5 * 2 = 3).
        return (int) ((long) a * (long) b >> 16);
    }

    public static final int fixedDivide(int a, int b) {
        // Throws ArithmeticException when b is 0.
        return (int) (((long) a << 16) / b);
    }

    public static final int msToFixed(int ms) {
        // Converts milliseconds to 1/1024 units, so 1000 ms becomes 1024.
        return (int) ((long) ms * 1024L / 1000L);
    }

    public static final int lerpInt(int start, int end, int t1) {
        // t1 is a 10-bit fraction where 1024 means the end; start 0, end 100 and t1 512 give 50.
        return start + (int) ((long) (end - start) * (long) t1 >> 10);
    }

    public static final int fixed10ToInt(int scaled) {
        return scaled >> 10;
    }

    public static final int divideFixed10(int num, int den) {
        return (int) (((long) num << 10) / den);
    }
    
    public static void fillGradientRect(Graphics g, int x, int y, int w, int h, int color1, int color2, int color3, int color4, int color5, int color6) {
        int i = color4 - color1;
        int j = color5 - color2;
        int k = color6 - color3;
        // One row or equal colors need no gradient, which also avoids dividing by zero when last
        // is 0.
        if ((h <= 1) || ((i == 0) && (j == 0) && (k == 0))) {
            g.setColor(color1 << 16 | color2 << 8 | color3);
            g.fillRect(x, y, w, h);
            return;
        }
        int last = h - 1;
        for (int l = 0; l < h; l++) {
            // Channels are interpolated row by row so the first row has colors 1..3 and the last
            // has 4..6; the channels must already be 0..255.
            int k2 = (color1 + i * l / last) << 16 | (color2 + j * l / last) << 8 | (color3 + k * l / last);
            g.setColor(k2);
            g.fillRect(x, y + l, w, 1);
        }
    }
    
    private static void selectLayer(int id) {
        if (layerCache == null) {
            layerCache = new Hashtable();
            // The preload layouts are built once, centred on the canvas; one that fails to build
            // is skipped.
            for (int i = 0; i < layerIds.length; i++) {
                try {
                    Layout layout;
                    (layout = new Layout(layerIds[i])).originX = screenWidth >> 1;
                    layout.originY = screenHeight >> 1;
                    layerCache.put(new Integer(layerIds[i]), layout);
                } catch (Exception ex) {
                }
            }
        }

        if ((camera = (Layout) layerCache.get(new Integer(id))) == null) {
            try {
                (camera = new Layout(id)).originX = screenCenterX;
                camera.originY = screenCenterY;
                layerCache.put(new Integer(id), camera);
            } catch (Exception ex) {
            }
        } else if (camera.originX != screenCenterX || camera.originY != screenCenterY) {
            centerCamera();
        }

        layerStepY = 1;
        pressDuration = 2;
        cursorStyle = 0;
        camera.seekSequence(0);
        // Each known layout id picks which frames act as anchors; ids not listed keep the frames
        // set before.
        if(id == 50331912) {
            bodyLayer = 5;
            titleLayer = 6;
            softKeyLayer = 7;
        } else if(id == 50331913) {
            titleLayer = 8;
            bodyLayer = 9;
            scrollBarLayer = 10;
            softKeyLayer = 11;
        } else if(id == 50331916) {
            titleLayer = 3;
            bodyLayer = 8;
            softKeyLayer = 15;
        } else if(id == 50331911) {
            bodyLayer = 11;
            softKeyLayer = 12;
            pressDuration = 5;
        } else if(id == 50331917) {
            titleLayer = 5;
            softKeyLayer = 20;
            pressDuration = 6;
        } else if(id == 50331918) {
            titleLayer = 8;
            scrollBarLayer = 11;
            softKeyLayer = 19;
        } else if(id == 50331915) {
            titleLayer = 6;
            bodyLayer = 9;
            softKeyLayer = 10;
        } else if(id == 50331919) {
            titleLayer = 6;
            softKeyLayer = 7;
            pressDuration = 6;
        }

    }
    
    private static void updateLayer(int delta) {
        if(camera != null) {
            Bounds bounds;
            if((bounds = camera.getPlacedLayer(softKeyLayer)).valid) {
                layerItemWidth = bounds.getX();
            } else {
                // 1000 places the soft keys off screen when the anchor frame is hidden.
                layerItemWidth = 1000;
            }

            bottomMargin = layerItemWidth;
            animOffset = screenHeight - (bounds.getY() + bounds.getHeight());
            if(!bounds.valid) {
                animOffset = 1000;
            }

            if(cursorStyle == 0) {
                // State 0 moves to 1 once the intro animation ends; state 2 moves to 4 once the
                // outro ends.
                if(camera.advance(delta)) {
                    setDisplayGamePad(1);
                }
            } else if(cursorStyle == 1) {
                camera.advance(delta);
            } else if(cursorStyle == 2) {
                if(camera.advance(delta)) {
                    cursorStyle = 4;
                }
            }

        }
    }
    
    private static void paintLayer(Graphics g) {
        if(camera != null) {
            if(cursorStyle != -1) {
                camera.draw(g);
            }

        }
    }
    
    private static void advanceState() {
        // Only a layout resting in state 1 can begin its exit.
        if(cursorStyle == 1) {
            setDisplayGamePad(2);
        }
    }
    
    private static boolean readFrameBounds(int frame, int[] values) {
        // The array must hold at least boundsLength entries; x always goes to slot 0 and the other
        // slots come from the index fields.
        if(values != null && values.length >= areaFieldCount) {
            Bounds bounds;
            if((bounds = camera.getPlacedLayer(frame)) != null && bounds.valid) {
                values[0] = bounds.getX();
                values[areaTopIndex] = bounds.getY();
                values[areaWidthIndex] = bounds.getWidth();
                values[areaHeightIndex] = bounds.getHeight();
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }


    private static void setDisplayGamePad(int style) {
        switch (style) {
            case 1:
                camera.seekSequence(boxStackId);
                break;
            case 2:
                camera.seekSequence(layerStepY);
                break;
            case 5:
                camera.seekSequence(pressDuration);
                break;
            default:
                break;
        }
        // Always recorded, even for styles that show nothing.
        cursorStyle = style;
    }

    private static void centerCamera() {
        // layoutScreen calls this before any layout is selected.
        if (camera == null) {
            return;
        }
        // Shifting right by one halves the size: a width of 240 gives 120.
        camera.originX = screenWidth >> 1;
        camera.originY = screenHeight >> 1;
        camera.updateLayers();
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
        gameScreen = 100;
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
                    setPageText(getString(570360190), null, null);
                    // If loading from storage fails, the stored entry is removed so the next
                    // attempt does not read it again. lastTrackId is cleared so no cache check
                    // passes, and control goes to state 59, as when a download fails.
                    if (!Options.load(currentSong.id)) {
                        Options.loadFailed = true;
                        chartData = null;
                        if (Options.enabled && hasHqTrack) {
                            Options.remove(currentSong.id);
                            Options.flush();
                        }
                        lastTrackId = -1;
                        processState(59);
                        return;
                    }
                } else if (!canLoad || keyEnabled) {
                    String s;
                    if (keyEnabled) {
                        s = getString(570360207);
                    } else {
                        s = getString(570360293);
                    }
                    setPageText(getString(570360262), null, s);
                    initChunkBuffers();
                    boolean flag = false;
                    chunkIndex = 0;
                    mainTimer = 81;
                    // Keep polling until the data is complete; give up if the game state changes
                    while (!flag) {
                        flag = downloadChunk();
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
                    setPageText(getString(570360190), null, null);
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
        meter = 50;
        starPowerWidth = 0;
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

        buttonSprite = new AnimatedSprite(2, 0);
        buttonSprite.setAnimation(3);
        buttonSprite.setVariant(0);
        buttonSprite.rewind();

        effectSprite = new AnimatedSprite(2, 0);
        effectSprite.setAnimation(5, false);
        effectSprite.setVariant(0);
        effectSprite.rewind();
        effectSprite.rewind();

        // progressScale and progressScaleY are percentages of the screen size. For example, a
        // width of 240 at scale 50 gives 120 plus nokiaGOffset.
        progressX = screenWidth * progressScale / 100 + nokiaGOffset;
        progressY = screenHeight * progressScaleY / 100;

        // Sprites start off screen: the button to the left at -55, the gauges at width + 55 and
        // the title at width + 26. State 105 slides them in.
        buttonStartX = -55;
        buttonSprite.setPosition(buttonStartX, progressY);
        if (effectSprite != null) {
            effectSprite.setPosition(buttonStartX, progressY);
        }

        backgroundSprite = new AnimatedSprite(2, 0);
        backgroundSprite.setAnimation(0);
        backgroundSprite.setVariant(1);
        overlaySprite = new AnimatedSprite(2, 0);
        overlaySprite.setAnimation(1);
        progressSprite = new AnimatedSprite(2, 0);
        progressSprite.setAnimation(2);
        progressSprite.setVariant(0);

        backgroundSprite.computeBounds();
        // Read bounds right after computeBounds. AnimatedSprite.bounds is shared and the next
        // computeBounds call overwrites it.
        lineStart = AnimatedSprite.bounds[4] - 1;

        overlaySprite.computeBounds();
        int i = AnimatedSprite.bounds[5];

        // Places the status column percentPad percent in from the right edge, then moves it left
        // by half the sprite width to center it there.
        statusX = screenWidth * (100 - percentPad) / 100 - (AnimatedSprite.bounds[4] >> 1);
        statusY = progressY + (i >> 1);
        meter = 50;
        // meter is 50 here, so barStart is 0. The value grows by lineStart/100 for each
        // point meter falls below 50.
        barStart = (50 - meter) * lineStart / 100;
        messageWidth = screenWidth + 55;

        backgroundSprite.setPosition(messageWidth, statusY);
        overlaySprite.setPosition(messageWidth, statusY);
        progressSprite.setPosition(messageWidth + barStart, statusY);

        leftGaugeSprite = new AnimatedSprite(2, 0);
        leftGaugeSprite.setAnimation(6);
        starPowerFill = new AnimatedSprite(2, 0);
        starPowerFill.setAnimation(7);
        comboSprite = new AnimatedSprite(2, 0);
        comboSprite.setAnimation(9, true);
        bottomSprite = new AnimatedSprite(2, 0);
        bottomSprite.setAnimation(10);
        starPowerFill.computeBounds();

        barHeight = AnimatedSprite.bounds[5];
        barWidth = AnimatedSprite.bounds[4];
        gaugeX = statusX;
        gaugeY = statusY + (i >> 1) + 4 + (barHeight >> 1);
        barCenterX = gaugeX + (barWidth >> 1);
        barTop = gaugeY - (barHeight >> 1);
        // For an odd bar height, shift the top up by one so that the top plus the height still
        // reaches the center line after integer halving. A height of 7 gives a top of gaugeY - 4.
        barTop -= barHeight % 2 == 0 ? 0 : 1;
        barBottom = gaugeY;

        messageX = screenWidth + 55;

        leftGaugeSprite.setPosition(messageX, gaugeY);
        starPowerFill.setPosition(messageX, gaugeY);
        bottomSprite.setPosition(messageX, gaugeY);

        multiplierSprite = new AnimatedSprite(2, 0);
        multiplierSprite.setAnimation(11);
        multiplierSprite.setVariant(0);
        barOriginX = offsetX + baseX;
        barOriginY = offsetY + baseY;
        messageHeight = screenWidth + 26;
        multiplierSprite.setPosition(messageHeight, barOriginY);

        if (hasBonus) {
            multiplierSprite.setVariant(9);
            multiplierSprite.setAnimation(7);
        }

        fontLarge = new FontRenderer(144117558948135430L);
        fontSmall = new FontRenderer(144117563243102725L);
        hudMessages = new String[]{
            getString(570360188),
            getString(570360323),
            getString(570360210),
            getString(570360234),
            getString(570360279),
            getString(570360196),
            getString(570360302),
            getString(570360256),
            getString(570360271)
        };

        titleText = currentSong.texts[0];
        subtitleText = currentSong.texts[1];
        footerLabel = getString(570360199);
        timerFormat = getString(570360202);

        // Recorded only at the end of a successful setup, so the cache check above matches only a
        // fully loaded track.
        lastTrackId = currentSong.id;

        dotSprite = new AnimatedSprite(3, 0);
        dotSprite.setAnimation(15);
        dotSprite.computeBounds();
        dotWidth = AnimatedSprite.bounds[4];
        dotHeight = AnimatedSprite.bounds[5];

        // The block is set up before the sprite that depends on it is created, like the block 2
        // calls above.
        ensureBlock(10, 0);
        resultSprite = new AnimatedSprite(10, 0);
        resultSprite.setAnimation(1, true);
        resultSprite.setPosition(screenCenterX, screenCenterY);
    }

    private static void collectGarbage() {
        System.gc();
    }

    private static void enterGameState(int screen) {
        String s;
        switch (gameScreen = screen) {
            case 100:
                stopAll();
                setSoftKeys(0);
                currentPanel = fontRenderer;
                resetAll();
                s = currentSong.texts[0];
                // The loading page only opens when there is at least one entry to show. Worker 5
                // is started either way.
                if (menuEntryCount > 0) {
                    s = new StringBuffer().append(s).append("\n\n").toString();
                    // Picks one of the menuEntries at random. The argument is menuEntryCount - 1;
                    // the guard above keeps it from going below zero.
                    s = new StringBuffer().append(s).append(menuEntries[randomInt(menuEntryCount - 1)]).toString();
                    openPage(getString(570360190), s);
                }
                startWorker(5);
                break;
            case 101:
                resetAll();
                setSoftKeys(8);
                break;
            case 102:
                stopPlayback();
                setTitle(getString(570360389), fontRenderer);
                setSoftKeys(1);
                if (!noSfx) {
                    stopAll();
                    playSound(184549863);
                }
                break;
            case 103:
                setTitle(getString(570360272), fontRenderer);
                setSoftKeys(1);
                if (!noSfx) {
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
                s = titleText;
                s = new StringBuffer().append(s).append("\n").toString();
                s = new StringBuffer().append(s).append(footerLabel).toString();
                s = new StringBuffer().append(s).append("\n").toString();
                s = new StringBuffer().append(s).append(subtitleText).toString();
                textLines = currentPanel.wrap(s, screenWidth);
                resetAll();
                setSoftKeys(0);
                layout();
                break;
            case 105:
                setSoftKeys(0);
                if (!resetRequested) {
                    remainingMillis = 0;
                    iconY = labelY;
                }
                resetAll();
                if (!noSfx) {
                    stopAll();
                    playSound(184549920);
                }
                break;
            case 106:
                if (onlineFeatures) {
                    byte b1;
                    // Finds the lowest set bit among bits 0..30 of pendingAchievements. If none is set,
                    // b1 stops at 31 and bit 31 is the one cleared.
                    for (b1 = 0; b1 < 31 && (pendingAchievements & 1 << b1) == 0; b1++) {
                    }
                    // Consumes that pending entry so the next pass through state 106 shows the
                    // next set bit. newAchievementCount counts the bits still left.
                    pendingAchievements &= ~(1 << b1);
                    newAchievementCount--;
                    setupGrid(b1 + 570360081, b1 + 33554736, new boolean[]{true}, 1);
                    showTitle(getString(570360080));
                    setSoftKeys(1);
                }
                break;
            case 108:
                resetAll();
                int[] ai = {33554790 + unlockedSlot};
                int[] ai2 = {570360155 + unlockedSlot};
                setupItems(getString(570360283), ai, ai2);
                setSoftKeys(1);
                break;
            case 109:
                resetAll();
                int[] ai1 = {33554795 + unlockedSlot};
                int[] ai3 = {570360161 + unlockedSlot};
                setupItems(getString(570360276), ai1, ai3);
                setSoftKeys(1);
                break;
            case 110:
                stopPlayback();
                // Progress, records and unlocks are only applied and saved when gameMode is 0.
                // Any other result still plays the closing sound and runs the timer.
                if (gameMode == 0) {
                    coins++;
                    // Relies on difficulty and songPart being valid indices into board.
                    board[difficulty][songPart]++;
                    if (shards < baseScore) {
                        shards = baseScore;
                    }
                    currentSong.recordResult(difficulty, songPart, score, stars);
                    newAchievementCount = 0;
                    if (onlineFeatures) {
                        for (byte b2 = 0; b2 < 31; b2++) {
                            // Any achievement reached on this clear gets three marks: a pending
                            // bit in pendingAchievements for state 106 to show, a count in
                            // newAchievementCount, and a bit in earnedAchievements that persists.
                            if (checkAchievement(b2)) {
                                pendingAchievements |= 1 << b2;
                                newAchievementCount++;
                                earnedAchievements |= 1 << b2;
                            }
                        }
                    }
                    unlockedSongId = nextLockedSongId(currentSong.id);
                    if (unlockedSongId > 0) {
                        findSong(unlockedSongId).unlocked = true;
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
                                unlockedSlot = l;
                                config = config | 1 << l;
                                // Sets the matching bit in the upper group too (bit l + 8), so bit
                                // 2 also sets bit 10. Both bits mark the same slot.
                                config = config | (1 << l + 8);
                            }
                        }
                    }
                    saveState();
                }
                if (!noSfx) {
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
                resetAll();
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

    private static int updatePlayScreens(int elapsed) {
        int result = 0;
        int state = screenState;
        boolean suspended = isKeyTriggered(2097152);
        switch (state) {
            case 100:
                if (loadingPercent >= 100) {
                    // Waits until background worker 5 has finished, shown by its slot going back
                    // to null, before offering to continue.
                    if (null == threads[5]) {
                        footer = getString(570360314);
                        loadingPercent = 100;
                        setSoftKeys(1);
                        if (isKeyTriggered(16) || isKeyTriggered(4194304)) {
                            remainingMillis = 2500;
                            result = 104;
                        }
                    } else {
                        resetLoadingBar();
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
                        effectSprite.update(delta);
                    }
                    if (starPowerFill != null) {
                        starPowerFill.update(delta);
                    }
                    if (comboSprite != null) {
                        comboSprite.update(delta);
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
                if (isKeyTriggered(16) || isKeyTriggered(4194304)) {
                    result = 47;
                    if (!noSfx) {
                        stopAll();
                    }
                }
                break;
            case 103:
                if (!noSfx) {
                    stopAll();
                }
                if (isKeyTriggered(16) || isKeyTriggered(4194304)) {
                    if (unlockedSlot > 0) {
                        result = 108;
                    } else if (unlockedSongId > 0) {
                        if (connected) {
                            currentSong = findSong(unlockedSongId);
                            keyEnabled = false;
                            buttonEnabled = false;
                            canLoad = false;
                            hasHqTrack = false;
                            currentIndex = -1;
                            // Relies on unlockedSongRow being a valid row in both rowSpecial and
                            // rowIcons.
                            if (rowIcons[unlockedSongRow] > 0) {
                                canLoad = true;
                            } else {
                                canLoad = false;
                            }
                            if (Options.enabled) {
                                if (rowSpecial[unlockedSongRow] > 0) {
                                    hasHqTrack = true;
                                } else {
                                    hasHqTrack = false;
                                }
                            }
                            // The first branch queues entry 47 and returns state 63. The branches
                            // after it return state 30.
                            if ((downloadFormat == 0 || downloadFormat == 2) && canLoad && !hasHqTrack && 1 == rowIcons[unlockedSongRow]) {
                                StringBuffer stringbuffer = new StringBuffer();
                                stringbuffer.append(currentSong.texts[0]);
                                stringbuffer.append("\n");
                                stringbuffer.append(currentSong.texts[1]);
                                stringbuffer.append("\n");
                                stringbuffer.append(getString(570360201));
                                menuMessages[0] = new StringBuffer().append(getString(570360303)).append("|").append(stringbuffer).toString();
                                dialogNext = 100;
                                altMenuState = 47;
                                result = 63;
                                pushHistory(47);
                            } else if ((canLoad || hasHqTrack)) {
                                StringBuffer stringbuffer = new StringBuffer();
                                stringbuffer.append(getString(570360397));
                                stringbuffer.append("\n");
                                stringbuffer.append(currentSong.texts[0]);
                                stringbuffer.append("\n");
                                stringbuffer.append(currentSong.texts[1]);
                                menuMessages[0] = new StringBuffer().append(getString(570360303)).append("|").append(stringbuffer.toString()).toString();
                                dialogNext = 100;
                                altMenuState = 47;
                                result = 30;
                            } else {
                                StringBuffer stringbuffer = new StringBuffer();
                                stringbuffer.append(currentSong.texts[0]);
                                stringbuffer.append("\n");
                                stringbuffer.append(currentSong.texts[1]);
                                stringbuffer.append("\n");
                                stringbuffer.append(getString(570360247));
                                menuMessages[0] = new StringBuffer().append(getString(570360303)).append("|").append(stringbuffer).toString();
                                dialogNext = 100;
                                altMenuState = 47;
                                result = 30;
                                pushHistory(47);
                            }
                        } else {
                            currentSong = findSong(unlockedSongId);
                            StringBuffer stringbuffer = new StringBuffer();
                            stringbuffer.append(getString(570360397));
                            stringbuffer.append("\n");
                            stringbuffer.append(currentSong.texts[0]);
                            stringbuffer.append("\n");
                            stringbuffer.append(currentSong.texts[1]);
                            menuMessages[0] = new StringBuffer().append(getString(570360303)).append("|").append(stringbuffer.toString()).toString();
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
                            if (newAchievementCount > 0) {
                                result = 106;
                            } else {
                                result = 103;
                            }
                            if (!noSfx) {
                                stopAll();
                            }
                        }
                        break;
                    }
                    if (state == 110) {
                        resultSprite.update(elapsed);
                    }
                    break;
                }
                result = 29;
                if (!noSfx) {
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
                        int gaugePos = messageWidth + (statusX - messageWidth) * percent / 100;
                        backgroundSprite.setPosition(gaugePos, statusY);
                        progressSprite.setPosition(gaugePos + barStart, statusY);
                        overlaySprite.setPosition(gaugePos, statusY);
                        leftGaugeSprite.setPosition(gaugePos, gaugeY);
                        starPowerFill.setPosition(gaugePos, gaugeY);
                        bottomSprite.setPosition(gaugePos, gaugeY);
                        int buttonPos = buttonStartX + (progressX - buttonStartX) * percent / 100;
                        buttonSprite.setPosition(buttonPos, progressY);
                        if (effectSprite != null) {
                            effectSprite.setPosition(buttonPos, progressY);
                        }
                        int titlePos = messageHeight + (barOriginX - messageHeight) * percent / 100;
                        multiplierSprite.setPosition(titlePos, barOriginY);
                        iconY = labelY + (markerY[0] - labelY) * percent / 100;
                        done = false;
                    }
                    if (done) {
                        result = 101;
                        if (!noSfx) {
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
                if (isKeyTriggered(16) || isKeyTriggered(4194304)) {
                    if (newAchievementCount > 0) {
                        result = 106;
                    } else {
                        result = 103;
                    }
                }
                break;
            case 108:
                if (isKeyTriggered(16) || isKeyTriggered(4194304)) {
                    result = 109;
                }
                break;
            case 109:
                if (isKeyTriggered(16) || isKeyTriggered(4194304)) {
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
        // While no key is triggered the sequence does not move forward, but its position is kept.
        if (0 == triggeredKeys) {
            return;
        }
        if (isKeyTriggered(comboSteps[comboIndex])) {
            comboIndex++;
            // Wraps around after the whole sequence matches, so the sequence can be entered again.
            if (comboIndex >= comboSteps.length) {
                comboIndex = 0;
                playSound(184549941);
            }
        } else {
            // A miss starts over. If the miss is the first key of the sequence, it counts as step
            // one, so repeated taps still begin a new attempt.
            comboIndex = isKeyTriggered(comboSteps[0]) ? 1 : 0;
        }
    }


    /**
     * Evaluates the condition of an achievement that has not been granted yet
     */
    private static boolean checkAchievement(byte achievement) {
        // Runs only while onlineFeatures is set and the achievement's bit is still clear, so an
        // achievement already granted always returns false and its condition is never
        // re-evaluated.
        if (onlineFeatures && (earnedAchievements & 1 << achievement) == 0) {
            boolean achieved = false;

            switch (achievement) {
                case 0:
                    achieved = songPart == 0;
                    break;

                case 1:
                    achieved = songPart == 1;
                    break;

                case 2:
                    achieved = songPart == 2;
                    break;

                case 3:
                    // style0Used and style1Used stay set across calls and are saved, so the two styles
                    // can be used in separate sessions.
                    if (styleIndex == 0) style0Used = true;
                    if (styleIndex == 1) style1Used = true;
                    if (style0Used && style1Used) achieved = true;
                    break;

                case 4: {
                    int i = 0;
                    // Achieved as soon as one song has a positive count in all three columns, even
                    // if they come from different rows of counts.
                    while (i < songs.length) {
                        Song song = songs[i];
                        boolean hasA = false;
                        boolean hasB = false;
                        boolean hasC = false;
                        int j = 0;
                        while (j < song.counts.length) {
                            if (song.counts[j][0] > 0) hasA = true;
                            if (song.counts[j][1] > 0) hasB = true;
                            if (song.counts[j][2] > 0) hasC = true;
                            j++;
                        }
                        if (hasA && hasB && hasC) {
                            achieved = true;
                            break;
                        }
                        i++;
                    }
                    break;
                }

                case 5:
                    if (tier == 1 && currentSong.id <= 9999) {
                        int count = 0;
                        // Guards against a list shorter than five songs; cases 6, 7, 16 and 17
                        // index up to 14 without such a guard, so they need at least 15 entries.
                        int max = songs.length < 5 ? songs.length : 5;
                        int k = 0;
                        while (k < max) {
                            Song song = songs[k];
                            boolean hasPlays = false;
                            int l = 0;
                            while (l < song.counts.length) {
                                if (song.counts[l][0] > 0 || song.counts[l][1] > 0 || song.counts[l][2] > 0) {
                                    hasPlays = true;
                                    break;
                                }
                                l++;
                            }
                            if (hasPlays) count++;
                            k++;
                        }
                        // Requires exactly two played songs in the group, so three or more played
                        // does not satisfy this case.
                        if (count == 2) achieved = true;
                    }
                    break;

                case 6:
                    if (tier == 2 && currentSong.id <= 9999) {
                        int count = 0;
                        int k = 5;
                        while (k < 10) {
                            Song song = songs[k];
                            boolean hasPlays = false;
                            int l = 0;
                            while (l < song.counts.length) {
                                if (song.counts[l][0] > 0 || song.counts[l][1] > 0 || song.counts[l][2] > 0) {
                                    hasPlays = true;
                                    break;
                                }
                                l++;
                            }
                            if (hasPlays) count++;
                            k++;
                        }
                        if (count == 2) achieved = true;
                    }
                    break;

                case 7:
                    if (tier == 3 && currentSong.id <= 9999) {
                        int count = 0;
                        int k = 10;
                        while (k < 15) {
                            Song song = songs[k];
                            boolean hasPlays = false;
                            int l = 0;
                            while (l < song.counts.length) {
                                if (song.counts[l][0] > 0 || song.counts[l][1] > 0 || song.counts[l][2] > 0) {
                                    hasPlays = true;
                                    break;
                                }
                                l++;
                            }
                            if (hasPlays) count++;
                            k++;
                        }
                        if (count == 2) achieved = true;
                    }
                    break;

                case 8:
                    // Thresholds 50, 100 and 200 are checked independently; a single call with 200
                    // misses can satisfy all three cases.
                    if (missedNotes >= 50) achieved = true;
                    break;

                case 9:
                    if (missedNotes >= 100) achieved = true;
                    break;

                case 10:
                    if (missedNotes >= 200) achieved = true;
                    break;

                case 11:
                    if (boostCount >= 3) achieved = true;
                    break;

                case 12: {
                    int k = 0;
                    while (k < songs.length) {
                        Song song = songs[k];
                        // A cell value of 5 is the value these cases test for; cases 12 to 14 look
                        // at rows 0 to 2 of one column each.
                        if (song.stars[0][0] == 5 || song.stars[1][0] == 5 || song.stars[2][0] == 5) {
                            achieved = true;
                            break;
                        }
                        k++;
                    }
                    break;
                }

                case 13: {
                    int k = 0;
                    while (k < songs.length) {
                        Song song = songs[k];
                        if (song.stars[0][1] == 5 || song.stars[1][1] == 5 || song.stars[2][1] == 5) {
                            achieved = true;
                            break;
                        }
                        k++;
                    }
                    break;
                }

                case 14: {
                    int k = 0;
                    while (k < songs.length) {
                        Song song = songs[k];
                        if (song.stars[0][2] == 5 || song.stars[1][2] == 5 || song.stars[2][2] == 5) {
                            achieved = true;
                            break;
                        }
                        k++;
                    }
                    break;
                }

                case 15:
                    if (tier == 1 && currentSong.id <= 9999) {
                        int count = 0;
                        int k = 0;
                        while (k < 5) {
                            if (songs[k].getTotal() > 0) count++;
                            k++;
                        }
                        if (count == 5) achieved = true;
                    }
                    break;

                case 16:
                    if (tier == 2 && currentSong.id <= 9999) {
                        int count = 0;
                        int k = 5;
                        while (k < 10) {
                            if (songs[k].getTotal() > 0) count++;
                            k++;
                        }
                        if (count == 5) achieved = true;
                    }
                    break;

                case 17:
                    if (tier == 3 && currentSong.id <= 9999) {
                        int count = 0;
                        int k = 10;
                        while (k < 15) {
                            if (songs[k].getTotal() > 0) count++;
                            k++;
                        }
                        if (count == 5) achieved = true;
                    }
                    break;

                case 18: {
                    int k = 0;
                    while (k < songs.length) {
                        Song song = songs[k];
                        boolean hasG = false;
                        boolean hasE = false;
                        boolean hasB = false;
                        int l = 0;
                        // Unlike case 4, every row of cells is scanned here, so the song needs a 5
                        // in each of the three columns somewhere.
                        while (l < song.stars.length) {
                            if (song.stars[l][0] == 5) hasG = true;
                            if (song.stars[l][1] == 5) hasE = true;
                            if (song.stars[l][2] == 5) hasB = true;
                            l++;
                        }
                        if (hasG && hasE && hasB) {
                            achieved = true;
                            break;
                        }
                        k++;
                    }
                    break;
                }

                case 19: {
                    int count = 0;
                    int k = 0;
                    while (k < songs.length) {
                        Song song = songs[k];
                        boolean hasG = false;
                        boolean hasE = false;
                        boolean hasB = false;
                        int l = 0;
                        while (l < song.stars.length) {
                            if (song.stars[l][0] == 5) hasG = true;
                            if (song.stars[l][1] == 5) hasE = true;
                            if (song.stars[l][2] == 5) hasB = true;
                            l++;
                        }
                        if (hasG && hasE && hasB) count++;
                        k++;
                    }
                    // Exactly four qualifying songs are needed, so a fifth one makes this case
                    // fail.
                    if (count == 4) achieved = true;
                    break;
                }

                case 20: {
                    int k = 0;
                    while (k < songs.length) {
                        if (songs[k].stars[2][0] == 5) {
                            achieved = true;
                            break;
                        }
                        k++;
                    }
                    break;
                }

                case 21: {
                    int count = 0;
                    int k = 0;
                    while (k < songs.length) {
                        if (songs[k].stars[2][0] == 5) count++;
                        k++;
                    }
                    if (count == 4) achieved = true;
                    break;
                }

                case 22: {
                    int k = 0;
                    while (k < songs.length) {
                        if (songs[k].stars[2][1] == 5) {
                            achieved = true;
                            break;
                        }
                        k++;
                    }
                    break;
                }

                case 23: {
                    int count = 0;
                    int k = 0;
                    while (k < songs.length) {
                        if (songs[k].stars[2][1] == 5) count++;
                        k++;
                    }
                    if (count == 4) achieved = true;
                    break;
                }

                case 24: {
                    int k = 0;
                    while (k < songs.length) {
                        if (songs[k].stars[2][2] == 5) {
                            achieved = true;
                            break;
                        }
                        k++;
                    }
                    break;
                }

                case 25: {
                    int count = 0;
                    int k = 0;
                    while (k < songs.length) {
                        if (songs[k].stars[2][2] == 5) count++;
                        k++;
                    }
                    if (count == 4) achieved = true;
                    break;
                }

                case 26:
                    // Needs full accuracy and a zero badPresses on the given track; all three
                    // values must be current when this is called.
                    if (songPart == 0 && accuracyPercent == 100 && badPresses == 0) achieved = true;
                    break;

                case 27:
                    if (songPart == 1 && accuracyPercent == 100 && badPresses == 0) achieved = true;
                    break;

                case 28:
                    if (songPart == 2 && accuracyPercent == 100 && badPresses == 0) achieved = true;
                    break;

                case 29:
                    if (difficulty == 2 && accuracyPercent == 100 && badPresses == 0) achieved = true;
                    break;

                case 30: {
                    int cnt = 0;
                    int i = 0;
                    // Counts only bits 0 to 29, so achievement 30 itself and any higher bits do
                    // not affect the total.
                    while (i < 30) {
                        int bit = (1 << i);
                        if ((earnedAchievements & bit) != 0) { cnt++; }
                        i++;
                    }
                    if (cnt == 30) achieved = true;
                    break;
                }

                default:
                    break;
            }
            return achieved;
        }
        return false;
    }

    /**
     * Check if flag is set
     */
    public static final boolean hasAchievement(int achievement) {
        // Java masks the shift to the low five bits, so achievement 32 tests the same bit as achievement 0.
        int bit = (1 << achievement);
        if ((earnedAchievements & bit) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Reset state
     */
    private static void resetState(boolean clearEntries) {
        playerName = "PLAYER";
        localPlayerId = -1;

        // Reset scoreboard
        board = new int[3][3];
        int i = 0;
        while (i < 3) {
            int j = 0;
            while (j < 3) {
                board[i][j] = 0;
                j++;
            }
            i++;
        }

        coins = 0;
        shards = 0;
        earnedAchievements = 0;
        style0Used = false;
        style1Used = false;

        // The second assignment overrides the first, leaving config at 257 (256 + 1).
        config = 1;
        config = 256 + 1;

        // Entries are kept unless the caller asks to clear them, so a reset can preserve loaded
        // songs.
        if (clearEntries) {
            songs = null;
            songListLoaded = false;
        }

        styleIndex = 0;
        columnOffsetB = 0;
        columnOffsetA = 0;
    }

    /**
     * Save game state to record store
     */
    public static void saveState() {
        ByteArrayOutputStream baos = null;
        DataOutputStream out = null;

        try {
            // The initial capacity matches the fixed 1024-byte record size written below.
            baos = new ByteArrayOutputStream(1024);
            out = new DataOutputStream(baos);

            // Field order here is the record format; loadState reads the same fields in the same
            // order, so both must change together.
            out.writeUTF(playerName);
            out.writeInt(localPlayerId);

            if (board == null) {
                board = new int[3][3];
            }
            int x = 0;
            while (x < 3) {
                int y = 0;
                while (y < 3) {
                    out.writeInt(board[x][y]);
                    y++;
                }
                x++;
            }

            out.writeInt(coins);
            out.writeInt(shards);
            out.writeInt(earnedAchievements);
            out.writeBoolean(style0Used);
            out.writeBoolean(style1Used);
            // writeByte keeps only the low 8 bits, and loadState reads them back sign-extended, so
            // values stay in -128..127 to survive a round trip.
            out.writeByte(styleIndex);
            out.writeByte(columnOffsetB);
            out.writeByte(columnOffsetA);
            out.writeInt(config);

            saveRankings(out);

            // Pad the record to a fixed size of 1024 bytes
            int padding = 1024 - baos.size();
            while (padding > 0) {
                baos.write(0);
                padding--;
            }

            baos.close();
            // Record 1 of store 1 is the one loadState reads back.
            writeRecord(1, 1, baos.toByteArray());

        } catch (IOException e) {
            System.out.println("K2");
        } finally {
            try {
                if (baos != null) {
                    baos.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                System.out.println("K1");
            }
        }
    }

    /**
     * Load game state from record store
     */
    public static void loadState(boolean clearEntries) {
        boolean loaded = false;

        if (hasRecordStore(1)) {
            ByteArrayInputStream bais = null;
            DataInputStream dis = null;

            try {
                byte[] data = readRecord(1, 1);
                bais = new ByteArrayInputStream(data);
                dis = new DataInputStream(bais);

                playerName = dis.readUTF();
                localPlayerId = dis.readInt();

                board = new int[3][3];
                int x = 0;
                while (x < 3) {
                    int y = 0;
                    while (y < 3) {
                        board[x][y] = dis.readInt();
                        y++;
                    }
                    x++;
                }

                coins = dis.readInt();
                shards = dis.readInt();
                earnedAchievements = dis.readInt();
                style0Used = dis.readBoolean();
                style1Used = dis.readBoolean();
                styleIndex = dis.readByte();
                columnOffsetB = dis.readByte();
                columnOffsetA = dis.readByte();
                config = dis.readInt();

                // Only a successful loadEntries marks the state as loaded; an exception part way
                // leaves the fields already read in place before the reset below.
                loaded = readRankings(dis);

            } catch (IOException e) {
                // Use defaults
            } finally {
                try {
                    if (bais != null) {
                        bais.close();
                    }
                    if (dis != null) {
                        dis.close();
                    }
                } catch (IOException e) {
                }
            }
        }

        // A missing or unreadable record is replaced by defaults and immediately saved, so the
        // next start finds a valid record.
        if (!loaded) {
            resetState(clearEntries);
            saveState();
            if (connected) {
                saveSongs(null);
            }
        }
    }

    /**
     * Load resource index and locale table
     */
    public static void loadIndex() {
        try {
            // The index stream holds an int count, that many ints, an unsigned byte locale count,
            // then name, title and pack id for each locale.
            DataInputStream str = openStream(538444150);
            indexIds = new int[str.readInt()];
            for (int i = 0; i < indexIds.length; i++) {
                indexIds[i] = str.readInt();
            }
            int localeCount = str.readUnsignedByte();
            localeNames = new String[localeCount];
            localeTitles = new String[localeCount];
            localePacks = new int[localeCount];
            for (int i = 0; i < localeCount; i++) {
                localeNames[i] = str.readUTF();
                localeTitles[i] = str.readUTF();
                localePacks[i] = str.readInt();
            }
            str.close();
        } catch (IOException e) {
        }
    }

    /**
     * Select the locale by name; unknown names fall back to the first entry
     */
    private static void selectLocale(String name) {
        // "multi" selects no locale, leaving index -1, which openStream would use for pack 255
        // lookups.
        if ("multi".equals(name)) {
            localeIndex = -1;
        } else {
            localeIndex = localeNames.length;
            // The loop stops at index 0 without comparing it, so an unknown name ends at the first
            // entry.
            while (--localeIndex > 0 && !localeNames[localeIndex].equals(name)) {}
        }
        // The cache is cleared because cached strings belong to the previously selected locale.
        cache.clear();
    }

    private static byte[] loadResourceBytes(int id) {
        // Indirect ids point into the index table
        if ((id & 0x1f000000) == 100663296) {
            id = indexIds[id & 0x7fff];
        }
        Object cached;
        if ((cached = cacheGet(id)) instanceof byte[]) {
            return (byte[]) cached;
        }
        byte[] data = null;
        DataInputStream in;
        if ((in = openStream(id)) != null) {
            try {
                // openStream already read packed entries into lastResourceData, so that array is
                // reused instead of reading the stream again.
                if (lastBytes != null) {
                    data = lastBytes;
                    in.close();
                } else if (streamLength >= 0) {
                    data = readBytes(in, streamLength);
                } else {
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    int read;
                    while ((read = in.read(copyBuffer)) != -1) {
                        buffer.write(copyBuffer, 0, read);
                    }
                    data = buffer.toByteArray();
                    buffer.close();
                    in.close();
                }
                // The result is cached under the resolved id, not the indirect one passed in.
                cachePut(id, data);
            } catch (IOException e) {}
        }
        return data;
    }

    public static DataInputStream openResource(int id) {
        if ((id & 0x1f000000) == 100663296) {
            id = indexIds[id & 0x7fff];
        }
        Object cached;
        if ((cached = cacheGet(id)) instanceof byte[]) {
            // Sets resourceLength and lastResourceData the same way openStream does for packs, so
            // later readers see a consistent state.
            streamLength = (lastBytes = (byte[]) cached).length;
            return new DataInputStream(new ByteArrayInputStream(lastBytes));
        }
        return openStream(id);
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private static DataInputStream openStream(int id) {
        try {
            // Cleared first so a plain file resource is read with unknown length and no leftover
            // data from a previous call.
            streamLength = -1;
            lastBytes = null;
            // Packed resource: pack id in bits 16-23, entry id in the low 15 bits
            if ((id & 0x20000000) != 0) {
                int packId = id >>> 16 & 0xff;
                int entryId = id & 0x7fff;
                if (packId == 255) {
                    // Pack 255 means the pack of the current locale, taken from the locale table.
                    packId = localePacks[localeIndex] & 0x7fff;
                }
                if (packId != currentArchive) {
                    openPack(packId);
                }
                int entry = entryIds.length;
                // Entry ids carry the pack tag in their high bits, so only the low 15 bits are
                // compared.
                while (--entry >= 0 && (entryIds[entry] & 0x7fff) != entryId) {}
                int start = entryOffsets[entry];
                // Offsets has one extra slot, so entry + 1 gives the end of the entry even for the
                // last one.
                int length = entryOffsets[entry + 1] - start;
                // The pack stream only moves forward, so reopen it to go back
                if (start < archivePos) {
                    openPack(packId);
                }
                // skip may move fewer bytes than asked, so it is repeated until the whole distance
                // is covered.
                for (int skip = start - archivePos; skip > 0; skip -= (int) archiveStream.skip(skip)) {}
                if (length == 0) {
                    // An empty entry becomes a single zero byte, which getString reads as the
                    // empty string.
                    lastBytes = new byte[1];
                } else {
                    lastBytes = readBytes(archiveStream, length);
                }
                DataInputStream stream = new DataInputStream(new ByteArrayInputStream(lastBytes));
                // After reading, the stream sits at the end of this entry, so later entries in the
                // same pack can be reached by skipping forward.
                archivePos = entryOffsets[entry + 1];
                return stream;
            }
            // Plain resources are files named by the low 15 bits of the id in hex, for example id
            // 0x1a gives "/1a".
            String path = new StringBuffer().append("/").append(Integer.toHexString(id & 0x7fff)).toString();
            InputStream stream;
            if ((stream = Launcher.getResourceAsStream(path)) != null) {
                return new DataInputStream(stream);
            }
            return null;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Open a resource pack and read its entry table
     */
    private static void openPack(int packId) {
        try {
            if (archiveStream != null) {
                archiveStream.close();
            }
            // Pack ids are kept to 15 bits so they match currentPackId comparisons in openStream.
            int header = (archiveStream = openResource(currentArchive = packId & 0x7fff)).readUnsignedShort();
            boolean sequentialIds = (header & 0x8000) != 0;
            boolean wideOffsets = (header & 0x4000) != 0;
            int entryCount;
            entryIds = new int[entryCount = archiveStream.readUnsignedShort()];
            entryOffsets = new int[entryCount + 1];
            // Computes the data start: 2-byte header, 2-byte count, 2 bytes per offset and a
            // 4-byte end offset; 3 narrow entries with their own ids give 4 + 6 + 4 + 6 = 20.
            archivePos = 4 + (entryCount << 1) + 4;
            if (wideOffsets) {
                // Wide offsets are 4 bytes each, adding 2 more bytes per entry.
                archivePos += entryCount << 1;
            }
            int firstId = 0;
            if (sequentialIds) {
                firstId = archiveStream.readUnsignedShort();
                archivePos += 2;
            }
            for (int i = 0; i < entryCount; i++) {
                if (sequentialIds) {
                    entryIds[i] = firstId + i;
                } else {
                    entryIds[i] = archiveStream.readUnsignedShort();
                    archivePos += 2;
                }
                // Tags each id with its pack and the packed flag so it matches the full id form
                // used by callers.
                entryIds[i] |= currentArchive << 16 | 0x20000000;
                entryOffsets[i] = wideOffsets ? archiveStream.readInt() : archiveStream.readUnsignedShort();
            }
            // The final offset is always a 4-byte int, marking the end of the last entry.
            entryOffsets[entryCount] = archiveStream.readInt();
        } catch (IOException e) {
        }
    }

    public static String getString(int id) {
        // With showResourceIds set, locale strings return their numeric id instead of text.
        if (testLocalisation && (id & 0x20000000) != 0 && (id >>> 16 & 0xff) == 255) {
            return String.valueOf(id);
        }
        // Ids 0 and 32767 are treated as no string and return null.
        if (id != 0 && id != 32767) {
            try {
                Object cached;
                if ((cached = cacheGet(id)) instanceof String) {
                    return (String) cached;
                }
                byte[] data;
                if (cached instanceof byte[]) {
                    data = (byte[]) cached;
                } else {
                    data = loadResourceBytes(id);
                }
                String text;
                // A single zero byte is the marker for an empty string.
                if (data.length == 1 && data[0] == 0) {
                    text = "";
                } else {
                    // Prefix the length so the bytes can be read as modified UTF-8
                    short length;
                    byte[] utf;
                    // readUTF expects a 2-byte length before the modified UTF-8 bytes, so one is
                    // added in front of the raw data.
                    writeShort(utf = new byte[(length = (short) data.length) + 2], 0, length);
                    System.arraycopy(data, 0, utf, 2, length);
                    DataInputStream in;
                    text = (in = new DataInputStream(new ByteArrayInputStream(utf))).readUTF();
                    in.close();
                }
                cachePut(id, text);
                return text;
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    public static int[] getResourceIds(int id) {
        // This id kind names a list resource: a short count followed by that many int ids.
        if ((id & 0x1f000000) == 83886080) {
            try {
                DataInputStream in = openResource(id);
                short count;
                int[] ids = new int[count = in.readShort()];
                for (int i = 0; i < count; i++) {
                    ids[i] = in.readInt();
                }
                in.close();
                return ids;
            } catch (Exception e) {}
        }
        if ((id & 0x1f000000) == 134217728) {
            // This id kind names a whole pack; its entry ids are copied so callers cannot change
            // the table.
            openPack(id);
            int[] ids = new int[entryIds.length];
            System.arraycopy(entryIds, 0, ids, 0, entryIds.length);
            return ids;
        }
        // Any other id is returned as a one-element list of itself.
        return new int[]{id};
    }

    public static byte[][] loadResources(int[] ids) {
        byte[][] data = new byte[ids.length][];
        // loadPosition is a static field so other threads can read progress while loading runs.
        loadPosition = 0;
        while (loadPosition < ids.length) {
            // Pausing polls every 100 ms until loadingPaused is cleared; the current entry is not
            // loaded until then.
            while (loadingPaused) {
                try {
                    Thread.sleep(100L);
                } catch (Exception e) {}
            }
            data[loadPosition] = loadResourceBytes(ids[loadPosition]);
            // Yields every fifth entry to let other threads run during long loads.
            if (loadPosition % 5 == 0) {
                Thread.yield();
            }
            loadPosition++;
        }
        return data;
    }

    public static void uncacheResource(int id) {
        // The cache key uses only the low 15 bits of the id.
        cache.remove(new Integer(id & 0x7fff));
    }

    
    /**
     * Returns a cached object, removing it if caching is disabled.
     * @param id resource id
     *  
     */
    private static Object cacheGet(int id) {
	// Keys keep only the low 15 bits, so ids that differ only above bit 14 share a slot.
	Integer key = new Integer(id & 0x7FFF);
	Object o = cache.get(key);
	// When caching is disabled, a hit is handed out once and then removed.
	if (o != null && archiveLoaded) {
	    cache.remove(key);
	}
	return o;
    }

    /**
     * Stores an object in the cache if caching is enabled.
     *  
     */
    private static void cachePut(int id, Object o) {
	if (archiveLoaded || o == null) {
	    return;
	}
	Integer key = new Integer(id & 0x7FFF);
	cache.put(key, o);
    }

    /**
     * Loads global tables from the resource stream.
     *  
     */
    public static void loadTables() {
	// The tables are loaded only once. loadedMask being non-null marks a finished load, since it
	// is assigned last, just before close.
	if (loadedMask != null)
	    return;
	try {
	    // The stream is read in a fixed order: text blocks, level offsets, item codes, item
	    // records, row records, then groups. The counts 14, 17, 754, 935 and 31 must match the
	    // resource.
	    DataInputStream dis = openResource(0x0300025A);
	    uncacheResource(0x0300025A);

	    textBlocks = new byte[14][];
	    for (int i = 0; i < 14; i++) {
		textBlocks[i] = new byte[dis.readShort()];
		dis.readFully(textBlocks[i]);
	    }
	    tableA = new short[17];

	    for (int i = 0; i < 17; i++)
		tableA[i] = dis.readShort();
	    itemCodes = new short[754];
	    itemFlags = new byte[754];
	    subEngines = new GameEngine[754];

	    for (int i = 0; i < 754; i++) {
		itemCodes[i] = dis.readShort();
		itemFlags[i] = dis.readByte();
	    }
	    itemIds = new short[935];
	    itemLayers = new byte[935];
	    itemAttrs = new byte[935];
	    for (int i = 0; i < 935; i++) {
		itemIds[i] = dis.readShort();
		itemLayers[i] = dis.readByte();
		itemAttrs[i] = dis.readByte();
	    }
	    sortOrder = new int[31];
	    rowX = new short[31];
	    rowY = new short[31];
	    rowFlags = new byte[31];

	    for (int i = 0; i < 31; i++) {
		sortOrder[i] = dis.readInt();
		rowX[i] = dis.readShort();
		rowY[i] = dis.readShort();
		rowFlags[i] = dis.readByte();
	    }
	    groupCounts = new short[17];
	    groupTable = new short[17][];
	    groupLinks = new short[17][];
	    groupKinds = new byte[17][];
	    groupTargets = new short[17][];
	    groupWeights = new short[17][];

	    for (short i = 0; i < 17; i++) {
		short cnt = dis.readShort();
		groupCounts[i] = cnt;
		groupTable[i] = new short[cnt];
		groupLinks[i] = new short[cnt];
		groupKinds[i] = new byte[cnt];
		groupTargets[i] = new short[cnt];
		groupWeights[i] = new short[cnt];
		for (int j = 0; j < cnt; j++) {
		    groupTable[i][j] = dis.readShort();
		    groupLinks[i][j] = dis.readShort();
		    groupKinds[i][j] = dis.readByte();
		    groupTargets[i][j] = dis.readShort();
		    groupWeights[i][j] = dis.readShort();
		}
	    }
	    loadedMask = new boolean[18];
	    blockBindings = new int[18][][];
	    sizeA = new short[18];
	    bindingKinds = new byte[18][];
	    blockTable = new short[18][][];
	    blockRows = new int[18][][];
	    sizeB = new short[18];
	    bindingKindsB = new byte[18][];
	    bindingPairsB = new short[18][][];
	    bindingMasksB = new int[18][][];
	    sizeC = new short[18];

	    groupCodes = new short[18][];
	    cellTable = new short[18][][];
	    cellMasks = new int[18][][];
	    blockCounts = new byte[18];
	    blockActive = new boolean[18][];
	    blockData = new byte[18][][];
	    blockFlags = new byte[18][];
	    dis.close();
	} catch (Exception e) {
	    return;
	}
    }

    /**
     * Loads a level's block data if needed, then activates one block
     * and loads the images it uses.
     *  
     */
    public static void ensureBlock(int lid, int group) {
	try {
	    if (!loadedMask[lid]) {
		loadedMask[lid] = true;
		DataInputStream dis = openResource(lid
			+ 0x0300025B);
		uncacheResource(0x0300025B + lid);
		short size_a = dis.readShort();
		sizeA[lid] = size_a;
		bindingKinds[lid] = new byte[size_a];
		blockTable[lid] = new short[size_a][];

		blockRows[lid] = new int[size_a][];
		for (int i = 0; i < size_a; i++) {
		    byte size_i = dis.readByte();
		    bindingKinds[lid][i] = size_i;
		    blockTable[lid][i] = new short[size_i];
		    blockRows[lid][i] = new int[size_i];
		    for (int j = 0; j < size_i; j++) {
			blockTable[lid][i][j] = dis.readShort();

			// Two shorts form one int: the first is the high half, shifted up by 16. The second is
			// masked with 0xFFFF so its sign bit does not spill into the high half. For example,
			// 0x0001 and 0xFFFF give 0x0001FFFF.
			int pack = dis.readShort() << 16;
			blockRows[lid][i][j] = pack | 0xFFFF & dis.readShort();
		    }
		}
		short size_b = dis.readShort();
		sizeB[lid] = size_b;
		bindingKindsB[lid] = new byte[size_b];
		bindingPairsB[lid] = new short[size_b][];

		bindingMasksB[lid] = new int[size_b][];
		for (int i = 0; i < size_b; i++) {
		    byte size_i = dis.readByte();
		    bindingKindsB[lid][i] = size_i;
		    bindingPairsB[lid][i] = new short[size_i];
		    bindingMasksB[lid][i] = new int[size_i];
		    for (int j = 0; j < size_i; j++) {
			bindingPairsB[lid][i][j] = dis.readShort();

			int pack = dis.readShort() << 16;
			bindingMasksB[lid][i][j] = pack | 0xFFFF & dis.readShort();
		    }
		}
		short size_c = dis.readShort();
		sizeC[lid] = size_c;
		groupCodes[lid] = new short[size_c];
		cellTable[lid] = new short[size_c][];

		cellMasks[lid] = new int[size_c][];
		for (int i = 0; i < size_c; i++) {
		    byte size_i = dis.readByte();
		    groupCodes[lid][i] = size_i;
		    cellTable[lid][i] = new short[size_i];
		    cellMasks[lid][i] = new int[size_i];
		    for (int j = 0; j < size_i; j++) {
			cellTable[lid][i][j] = dis.readShort();

			// Values are stored in the stream divided by 10, so a stored 25 becomes 250.
			cellMasks[lid][i][j] = 10 * dis.readShort();
		    }
		}
		byte blockCnt = dis.readByte();
		blockBindings[lid] = new int[blockCnt][];
		blockCounts[lid] = blockCnt;
		blockActive[lid] = new boolean[blockCnt];
		blockData[lid] = new byte[blockCnt][];
		blockFlags[lid] = new byte[blockCnt];

		for (int i = 0; i < blockCnt; i++) {

		    int cnt = dis.readUnsignedShort();

		    // Each block record holds a 2-byte bit count, a 2-byte set-bit count and the bit field
		    // itself, so the array is (cnt + 7) / 8 + 4 bytes. For example, cnt = 10 gives 2 + 4 =
		    // 6 bytes.
		    byte[] mask = new byte[(cnt + 7) / 8 + 4];
		    writeShort(mask, 0, (short) cnt);
		    // The count is written into bytes 0 and 1 first, so the stream supplies only the
		    // set-bit count and the bit field, which is (cnt + 7) / 8 + 2 bytes starting at offset
		    // 2.
		    dis.readFully(mask, 2, (cnt + 7) / 8 + 2);
		    blockData[lid][i] = mask;

		    blockFlags[lid][i] = dis.readByte();
		}
		dis.close();
	    }
	} catch (Exception e) {
	}
	if (blockActive[lid][group]) {
	    return;
	}
	blockActive[lid][group] = true;

	// This scratch record uses the same layout as a block record, with one bit per resource code
	// from 0 to 586. That is 74 bitmap bytes plus the 4-byte header.
	byte[] activeMask = new byte[4 + (587 + 7) / 8];
	writeShort(activeMask, 0, (short) 587);

	int[] toRemove = null;

	// Pass 0 collects the resource codes that still have no image and loads them together in one
	// batch. Pass 1 decodes each item from the loaded bytes. Then it drops from the cache every
	// loaded id that does not have bit 0x40000000 set.
	for (int pass = 0; pass < 2; pass++) {
	    for (int i = 0; i < 935; i++) {
		if (!isBitSet(blockData[lid][group], i)) {
		    continue;
		}
		short code = itemCodes[itemIds[i]];
		GameEngine g = getSprite(i, true);
		byte layer = itemLayers[i];
		// Bit 24 + layer of sizeAndFlags marks a layer as already present, so those items are skipped in
		// both passes.
		boolean inStock = (g.sizeAndFlags & 0x1 << layer + 24) != 0;
		if (inStock) {
		    continue;
		}
		if (pass == 0) {
		    if (g.image == null) {
			if (!isBitSet(activeMask, code)) {
			    // Each code is counted only once, even when several items share it, so the number
			    // at offset 2 matches the number of set bits.
			    activeMask[4 + code / 8] = (byte) (activeMask[4 + code
				    / 8]
				    | 0x1 << code % 8);
			    writeShort(activeMask, 2,
				    (short) (readSetBitCount(activeMask) + 1));
			}
			continue;
		    }
		    g.loadImage(null, layer);
		    continue;
		}
		int id = itemKey(code);
		byte[] imgData = loadResourceBytes(id);
		// Flag -1 means the data is stored plain. Any other value selects a text block, and
		// swapBytes is applied once before loadImage and once after it. This assumes the call
		// undoes itself, so the buffer is back in its stored form afterwards.
		if (itemFlags[itemIds[i]] != -1) {
		    swapBytes(imgData,
			    textBlocks[itemFlags[itemIds[i]]]);
		}
		g.loadImage(imgData, layer);
		if (itemFlags[itemIds[i]] != -1) {
		    swapBytes(imgData,
			    textBlocks[itemFlags[itemIds[i]]]);
		}
	    }
	    if (pass == 0) {
		int limit = readSetBitCount(activeMask);
		// The array length comes from the set-bit count in the header. It must equal the number of
		// set bits found below, or the fill loop will overrun or leave zero entries.
		toRemove = new int[limit];
		int a = 0;
		for (int i = 0; i < 587; i++) {
		    if (isBitSet(activeMask, i)) {
			toRemove[a++] = itemKey(i);
		    }
		}
		loadResources(toRemove);
	    } else {
		for (int i = 0; i < toRemove.length; i++) {
		    if ((toRemove[i] & 0x40000000) == 0) {
			uncacheResource(toRemove[i]);
		    }
		}
	    }
	}
    }

    /**
     * Unloads a block from memory and releases its resources.
     */
    private static void unloadBlock(int level, int group) {
	if (!loadedMask[level]) {
	    return;
	}
	boolean anyActive = false;
	if (blockActive[level][group]) {
	    blockActive[level][group] = false;

	    for (int i = 0; i < 935; i++) {
		GameEngine g = getSprite(i, false);
		if (g == null) {
		    continue;
		}

		boolean used = false;
		// A sprite is shared between blocks, so it keeps its images while any other active block
		// of any loaded level still sets its bit.
		for (int block = 0; block < 18 && !used; block++) {
		    if (!loadedMask[block])
			continue;
		    for (int j = 0; j < blockCounts[block]; j++) {
			if (blockActive[block][j]
				&& isBitSet(blockData[block][j], i)) {
			    used = true;
			    break;
			}
		    }
		}
		if (used)
		    continue;
		byte layer = itemLayers[i];
		// This clears the layer's present bit. The image is released only once no other flags
		// remain.
		g.sizeAndFlags &= ~(0x1 << layer + 24);
		if (!g.hasFlags()) {
		    g.image = null;
		}

		if (blockBindings[level][group] == null) {
		} else if (g.imageIds != null) {
		    int[] ids = blockBindings[level][group];
		    int removed = 0;

		    for (int j = 0; j < ids.length; j++) {
			int id = ids[j];
			int pos = -1;

			if (g.imageIds != null) {
			    for (int k = 0; k < g.imageIds.length; k++) {
				if (g.imageIds[k] == id) {
				    pos = k;
				    break;
				}
			    }
			}
			if (pos != -1) {
			    removed++;
			    // The found entry is removed by shifting later entries left in both parallel
			    // arrays, which keeps imageIds[k] and images[k] paired. The arrays are trimmed
			    // after all ids have been handled.
			    for (int k = pos; k < g.imageIds.length - 1; k++) {
				g.imageIds[k] = g.imageIds[k + 1];
				g.images[k] = g.images[k + 1];
			    }
			}
		    }
		    if (g.imageIds.length == removed) {
			g.imageIds = null;
			g.images = null;
		    } else {
			int[] buffer = new int[g.imageIds.length
				- removed];
			Image[] layers = new Image[g.images.length
				- removed];
			System.arraycopy(g.imageIds, 0, buffer, 0,
				buffer.length);
			System.arraycopy(g.images, 0, layers, 0,
				layers.length);
			g.imageIds = buffer;
			g.images = layers;
		    }
		}
		if (g.hasFlags()) {
		    continue;
		}
		setItemSlot(i, null);
	    }
	    blockBindings[level][group] = null;
	    anyActive = true;
	}
	if (!anyActive) {
	    return;
	}
	// Level tables are freed only when this was the last active block of the level. Otherwise they
	// stay loaded for the other blocks.
	for (int i = 0; i < blockCounts[level]; i++) {
	    if (blockActive[level][i]) {
		return;
	    }
	}

	if (!loadedMask[level])
	    return;
	loadedMask[level] = false;
	blockBindings[level] = null;
	bindingKinds[level] = null;
	blockTable[level] = null;
	blockRows[level] = null;
	bindingKindsB[level] = null;
	bindingPairsB[level] = null;
	bindingMasksB[level] = null;
	groupCodes[level] = null;
	cellTable[level] = null;
	cellMasks[level] = null;
	blockActive[level] = null;
	blockData[level] = null;
	blockFlags[level] = null;
    }

    /**
     * Returns the attribute type for an id.
     */
    private static int getAttr(int id) {
	if (isItem(id)) {
	    return itemAttrs[id];
	}
	// Ids from 935 upward index the row tables, at id - 935.
	return rowFlags[id - 935];
    }

    /**
     * Packs width and height of an item into a single int.
     */
    static int packedPosition(int id) {
	int width;
	int height;
	if (isItem(id)) {
	    GameEngine s = getSprite(id, false);
	    // Bit 0x4 of the layer marks a rotated item, so width and height are swapped.
	    if ((itemLayers[id] & 0x4) == 0) {
		width = s.getWidth();
		height = s.getHeight();
	    } else {
		width = s.getHeight();
		height = s.getWidth();
	    }

	} else {
	    int i = id - 935;
	    width = rowX[i];
	    height = rowY[i];
	}
	// Width goes in the high 16 bits and height in the low 16 bits. The height is not masked, so a
	// negative value would overwrite the width.
	return width << 16 | height;
    }

    /**
     * Returns true if the id refers to an item rather than a row entry.
     * @param id item id
     *  
     */
    static boolean isItem(int id) {
	return id < 935;
    }

    /**
     * Sets the sprite for an item id.
     * @param id item id
     * @param g sprite to set
     *  
     */
    private static void setItemSlot(int id, GameEngine g) {
	subEngines[itemIds[id]] = g;
    }

    /**
     * Returns the sprite for an item id, creating it if needed.
     * @param id item id
     * @param create create missing sprite
     *  
     */
    static GameEngine getSprite(int id, boolean create) {
	GameEngine g = subEngines[itemIds[id]];
	if (create && g == null) {
	    g = new GameEngine();
	    setItemSlot(id, g);
	}
	return g;
    }

    /**
     * Returns the layer index for an item id.
     * @param id item id
     *  
     */
    static byte getItemLayer(int id) {
	return itemLayers[id];
    }

    /**
     * Returns the global resource id for an item id.
     * @param id item id
     *  
     */
    private static int itemKey(int id) {
	int block = 0;
	int idx = id;
	// levelOffsets holds the size of each bank. The id is reduced bank by bank until it fits, and
	// that sets the bank number that goes into bits 16 and up. For example, with a first size of
	// 100, id 130 lands in bank 1. Note that the full id, not the remainder, is added to the base.
	while (idx >= tableA[block]) {
	    idx -= tableA[block];
	    block++;
	}

	return 0x2207026D + (block << 16) + id;
    }

    /**
     * Handles a layout callback: command 0 draws the counters at the given
     * position, command 2 stores the given coordinates.
     *  
     */
    public static boolean dispatchCommand(int command, int id, int value,
	    int source) {

	if (command == 0) {
	    switch (getAttr(id)) {
	    case 1:
		int x = value;
		int y = source;
		Graphics g = AnimatedSprite.screen;

		// The combo counter is drawn only from 25 upward. The call still returns true, so the
		// callback counts as handled.
		if (comboCount >= 25) {
		    fontSmall.drawString(g, comboCount + "", x, y, 10);

		}
		return true;
	    case 2:
		fontLarge.drawString(AnimatedSprite.screen, score + "", value, source,
			10);
		return true;
	    case 3:
	    case 4:
	    case 5:
	    case 6:
	    case 7:
	    case 8:
	    case 9:
	    case 10:
	    case 11:
	    case 12:
	    case 13:
	    case 14:
	    case 15:
	    case 16:
	    case 17:
	    case 48:
		return true;
	    default:
		break;
	    }

	}

	// Command 2 only records layout coordinates. Attribute 48 is accepted, but nothing is stored
	// for it.
	if (command == 2) {
	    switch (getAttr(id)) {
	    case 3:
		leftPad = value;
		return true;
	    case 4:
		scrollY = source;
		return true;
	    case 5:
		leftEdge = value;
		return true;
	    case 6:
		bottomEdge = value;
		return true;
	    case 7:
		leftX = source;
		return true;
	    case 8:
		bottomX = value;
		return true;
	    case 9:
		boxX = value;
		boxY = source;
		return true;
	    case 10:
		centerX = value;
		centerY = source;
		return true;
	    case 11:
		lane1X = value;
		lane1Y = source;
		return true;
	    case 12:
		extraX = value;
		marginTop = source;
		return true;
	    case 13:
		offsetX = value;
		offsetY = source;
		return true;
	    case 16:
		barX = value;
		return true;
	    case 17:
		barY = value;
		return true;
	    case 48:
		return true;
	    default:
		break;
	    }

	}

	return false;
    }

    /**
     * Writes the ranking tables in the form readRankings reads. The other players' ids are not kept,
     * so their records carry ~localPlayerId, which never matches the local player; the local
     * player's record follows the top ten so that it is read without being listed.
     */
    private static void saveRankings(DataOutputStream f) throws IOException {
	if (rankings == null) {
	    f.writeShort(0);
	    return;
	}
	f.writeShort(rankings.length);
	for (int i = 0; i < rankings.length; i++) {
	    MenuItem item = rankings[i];
	    f.writeInt(onlyTwoDifficulties ? item.id + 20000 : item.id);
	    f.writeShort(11);
	    for (int j = 0; j < 10; j++) {
		boolean listed = item.topScores != null && j < item.topScores.length;
		f.writeInt(~localPlayerId);
		f.writeInt(j + 1);
		f.writeUTF(listed ? item.topNames[j] : "");
		f.writeInt(listed ? item.topScores[j] : 0);
	    }
	    f.writeInt(localPlayerId);
	    f.writeInt(item.rank);
	    f.writeUTF(playerName);
	    f.writeInt(item.points);
	}
    }

    /**
     * Reads all menu entries from the stream.
     * @param f input stream
     *  
     */
    private static boolean readRankings(DataInputStream f) {
	if (f == null)
	    return false;
	try {
	    int c = (tableCount = f.readShort());
	    if (c <= 0)
		return true;
	    Vector menuItems = new Vector();
	    for (int i = 0; i < c; i++) {
		MenuItem item = new MenuItem();
		item.id = f.readInt();
		if (onlyTwoDifficulties) {
		    // In auto-play mode, only ids above 20000 are kept, shifted down by 20000. Every other
		    // id becomes 0.
		    if (item.id > 20000) {
			item.id -= 20000;
		    } else {
			item.id = 0;
		    }
		}
		if (item.id == 10000 + songListId) {
		    item.title = getString(0x21FF021D);
		} else {
		    Song r = findSong(item.id);
		    if (r != null) {
			item.title = r.texts[0];
		    } else {
			item.title = null;
		    }
		}
		short k = f.readShort();
		Vector v = new Vector();
		Vector m = new Vector();
		for (int j = 0; j < k; j++) {
		    int a = f.readInt();
		    int l = f.readInt();
		    String n = f.readUTF();
		    int s = f.readInt();
		    if (a == localPlayerId) {
			item.rank = l;
			item.points = s;
		    }
		    // Every record is read so the stream stays aligned, and the local player's entry is
		    // found even past the tenth. Only the first 10 records with a non-zero score are
		    // listed.
		    if (j >= 10) {
			continue;
		    }
		    if (s != 0) {
			m.addElement(n);
			v.addElement(new Integer(s));
		    }
		}
		item.topScores = new int[Math.min(Math.min(k, v.size()), 10)];
		item.topNames = new String[item.topScores.length];
		for (int j = 0; j < m.size(); j++) {
		    item.topNames[j] = m.elementAt(j).toString();
		    item.topScores[j] = Integer.parseInt(v.elementAt(j)
			    .toString());
		}
		if (item.id == 10000 + songListId) {
		    menuItems.addElement(item);
		} else {
		    if (item.title != null) {
			menuItems.addElement(item);
		    }
		}
	    }
	    // Entries without an icon are dropped, unless they are the local level entry. If none
	    // remain, rankings becomes null and the method returns false.
	    if ((tableCount = menuItems.size()) == 0) {
		rankings = null;
		return false;
	    }
	    rankings = new MenuItem[tableCount];
	    for (int i = 0; i < tableCount; i++) {
		rankings[i] = (MenuItem) menuItems.elementAt(i);
		if (rankings[i].id == 10000 + songListId) {
		    ownTableIndex = i;
		}
	    }
	} catch (Exception e) {
	    rankings = null;
	    e.printStackTrace();
	    System.out.print(e.toString());
	    return false;
	}
	return true;
    }

    /**
     * Initializes the text page view with a title and body.
     * @param title page title
     * @param text page body
     *  
     */
    private static void openPage(String title, String text) {
	resetAll();
	active = true;
	pageTitle = title;

	textDrawer = fontRenderer;
	animFrame = 0;
	animTimer = 0;
	labelFont.stringWidth(pageTitle);

	// Block 0 of level 5 must be active before the bar sprites are built from it.
	ensureBlock(5, 0);

	barFront = new AnimatedSprite(5, 0);
	barFront.setAnimation(0);
	barBack = new AnimatedSprite(5, 0);
	barBack.setAnimation(1);

	selectLayer(0x0300010B);
	resetLoadingBar();
	setPageText(title, text, null);
    }

    /**
     * Paints the menu layers and UI elements.
     * @param g graphics
     *  
     */
    private static void paintMenu(Graphics g) {
	if (!active)
	    return;

	paintLayer(g);
	Bounds bounds;
	paintTitle(g, pageTitle);

	if (cursorStyle == 1) {
	    bounds = camera.getPlacedLayer(6);
	    lineY = bounds.getY() + bounds.height;
	    bounds = camera.getPlacedLayer(5);
	    // This places the text block centred in the gap between the two bounds. lineBlockHeight is
	    // half the block height, so the block's midpoint lands on the middle of the gap.
	    lineY = lineY + (bounds.getY() - lineY >> 1) - lineBlockHeight;
	} else {
	    lineY = -1000;
	}
	bounds = camera.getPlacedLayer(5);
	if (barFront != null && barBack != null && bounds.valid) {
	    barFront.setPosition(screenWidth, bounds.getY()
		    + bounds.getHeight() / 2);
	    barFront.draw(g);
	    pushClip(g);
	    // The clip width reveals loadingPercent percent of the screen width. For example, 50 on a
	    // 240-pixel screen gives 120.
	    g.setClip(0, bounds.getY(), loadingPercent * screenWidth / 100,
		    bounds.getHeight());
	    barBack.setPosition(screenWidth, bounds.getY()
		    + bounds.getHeight() / 2);
	    barBack.draw(g);
	    popClip(g);
	}
	if (helpTexts != null) {
	    for (int i = 0; i < helpTexts.length; i++) {
		textDrawer.drawString(g, helpTexts[i], screenCenterX, lineY + i
			* textDrawer.getHeight(), 17);
	    }
	}
	if (footer != null) {
	    textDrawer.drawString(g, footer, screenCenterX, screenHeight - (textDrawer
		    .getHeight() << 1), 17);
	}
    }

    /**
     * Updates page text and optional footer, then relayouts lines.
     * @param title optional title
     * @param text optional body
     * @param notes footer text
     *  
     */
    private static void setPageText(String title, String text, String notes) {
	if (title != null) {
	    pageTitle = title;
	    labelFont.stringWidth(pageTitle);
	}

	if (text != null) {
	    labelX = text;
	    char[][] d = fontRenderer.wrap(text, screenWidth);

	    // wrapText returns the characters in d[0], and the start offsets and lengths of each line
	    // in d[1] and d[2].
	    String[] s = new String[d[1].length];
	    char[] a1 = d[0];
	    char x1[] = d[1];
	    char y1[] = d[2];
	    for (int i = 0; i < d[1].length; i++) {
		s[i] = String.valueOf(a1, x1[i], y1[i]);
	    }
	    helpTexts = s;
	    lineBlockHeight = textDrawer.getHeight() * (helpTexts.length >> 1);
	}

	// The footer is always replaced, so passing null clears it.
	footer = notes;
    }

    /**
     * Resets the scroll bar animation state.
     *  
     */
    private static void resetLoadingBar() {
	loadingTime = 0;
	loadingPercent = 0;
    }


  public static void initSprites() {
    loadSound(0);
    loadSound(0);
    loadSound(0);
    loadSound(0);

    (upArrow = new AnimatedSprite(3, 0)).setAnimation(8);
    upArrow.setPosition(0, 0);
    upArrow.rewind();

    (downArrow = new AnimatedSprite(3, 0)).setAnimation(9);
    downArrow.setPosition(0, 0);
    downArrow.rewind();

    (cursorIcon = new AnimatedSprite(3, 0)).setAnimation(10);
    cursorIcon.setPosition(0, 0);
    cursorIcon.rewind();

    (deleteIcon = new AnimatedSprite(3, 0)).setAnimation(11);
    deleteIcon.setPosition(0, 0);
    deleteIcon.rewind();

    resetTextScroll();
    archiveLoaded = true;

    // Scroll bar pieces
    if (leftSoftKey == null) {
      // Scroll bar images are loaded once and kept across calls. The loadingImages flag is set
      // only while they load.
      leftSoftKey = new GameEngine(loadData(33554964));
    }
    if (rightSoftKey == null) {
      rightSoftKey = new GameEngine(loadData(33554988));
    }
    if (helpIcon == null) {
      helpIcon = new GameEngine(loadData(33555016));
    }
    if (volumeIcon == null) {
      volumeIcon = new GameEngine(loadData(33554817));
    }

    archiveLoaded = false;
  }

  private static void initScrollArrows()
  {
    if (scrollUpButton == null)
    {
      (scrollUpButton = new AnimatedSprite(3, 0)).setAnimation(28);
      // Markers are parked off screen at -1000 until a screen positions them. resetAll returns
      // everything to that spot.
      scrollUpButton.setPosition(-1000, -1000);
      scrollUpButton.rewind();
    }

    if (bottomScrollSprite == null)
    {
      (bottomScrollSprite = new AnimatedSprite(3, 0)).setAnimation(29);
      bottomScrollSprite.setPosition(-1000, -1000);
      bottomScrollSprite.rewind();
    }
    showScrollArrows = true;
  }

  private static void handleInput(int elapsed) {
    if (listOpen) {

      // The list is rebuilt only when the screen id changes. skipListRefresh suppresses a single
      // rebuild, and it is cleared after one frame in state 1.
      if (screenState != lastListIndex && !skipListRefresh) {
        refreshList();
        lastListIndex = screenState;
      }

      updateLayer(elapsed);

      if (cursorStyle == 1) {
        cursorSprite.update(elapsed);
        if (isKeyTriggered(256)) {
          moveCursor(listCursor - 1);
          if (!noSfx && keySoundsOn) {
            stopAll();
            playSound(0);
          }
        }
        else if (isKeyTriggered(128)) {
          moveCursor(listCursor + 1);
          if (!noSfx && keySoundsOn) {
            stopAll();
            playSound(0);
          }
        }

        if (skipListRefresh) {
          skipListRefresh = false;
        }
      }
    }

    if (boxActive) {
      updateLayer(elapsed);

      if (isKeyTriggered(256)) {
        firstLine -= scrollStep;
        firstLine = Math.max(0, firstLine);
      }
      else if (isKeyTriggered(128)) {
        firstLine += scrollStep;
        // The lower bound is textLineCount - textVisibleLines. If all lines fit, this is zero or
        // negative, and the clamp can push textFirstLine below zero.
        firstLine = Math.min(firstLine, lineCount - linesPerPage);
      }
    }

    if (hasScrollList) {
      updateLayer(elapsed);

      // Scroll the score rows
      if (isKeyTriggered(256)) {
        listScrollIndex--;
        listScrollIndex = Math.max(0, listScrollIndex);
        if (!noSfx && keySoundsOn) {
          stopAll();
          playSound(0);
        }
      }
      else if (isKeyTriggered(128)) {
        listScrollIndex++;
        // This clamp has the same form. It can go negative when fewer score rows exist than fit on
        // screen.
        listScrollIndex = Math.min(listScrollIndex, labelCount - visibleListCount);
        if (!noSfx && keySoundsOn) {
          stopAll();
          playSound(0);
        }
      }

      // Switch between score tables
      if (isKeyTriggered(64)) {
        tableIndex--;
        // Score tables wrap in both directions. Each switch re-initializes the screen from that
        // table's record.
        if (tableIndex < 0) {
          tableIndex = openTableCount - 1;
        }
        setMenuLabels(rankings[tableIndex].topNames, rankings[tableIndex].topScores);
        if (!noSfx && keySoundsOn) {
          stopAll();
          playSound(0);
        }
      }
      else if (isKeyTriggered(32)) {
        tableIndex++;
        if (tableIndex >= openTableCount) {
          tableIndex = 0;
        }
        setMenuLabels(rankings[tableIndex].topNames, rankings[tableIndex].topScores);
        if (!noSfx && keySoundsOn) {
          stopAll();
          playSound(0);
        }
      }
    }

    // waitFrame cycles 0..3 once every 200 ms of accumulated elapsed time. The timer resets to 0
    // and leftover milliseconds are dropped.
    if (hasTimer && (animationTimer += elapsed) >= 200) {
      animationTimer = 0;
      animationFrame = (animationFrame + 1) % 4;
    }

    if (active) {
      updateLayer(elapsed);
      if ((animTimer += elapsed) >= 200) {
        animTimer = 0;
        lineY = (lineY + 1) % 4;
      }
      // Loading progress is fixed-point with 10 fractional bits: interpolate 0..100<<10 over 2000
      // ms, then shift back. After 1000 ms this gives 51200 >> 10 = 50. Time past 2000 ms is
      // clamped, so the value stays at 100.
      loadingPercent = lerpInt(0, 102400, MathUtil.clampedFraction(loadingTime, 0, 2000)) >> 10;
      loadingTime += elapsed;
    }

    if (hasTextInput) {
      updateLayer(elapsed);
      if (isKeyTriggered(32)) {
        // The cursor wraps around the fixed-length name buffer in both directions.
        if (++inputCharIndex >= inputBuffer.length) {
          inputCharIndex = 0;
        }
      }
      else if (isKeyTriggered(64)) {
        if (--inputCharIndex < 0) {
          inputCharIndex = inputBuffer.length - 1;
        }
      }
      else if (isKeyTriggered(128)) {
        // Step forward through ' ', 'A'..'Z'; the first letter may not be blank
        if (inputBuffer[inputCharIndex] == ' ') {
          inputBuffer[inputCharIndex] = 'A';
        }
        else if (inputBuffer[inputCharIndex] == 'Z') {
          if (inputCharIndex != 0) {
            inputBuffer[inputCharIndex] = ' ';
          }
          else {
            inputBuffer[inputCharIndex] = 'A';
          }
        }
        else {
          inputBuffer[inputCharIndex]++;
        }
      }
      else if (isKeyTriggered(256)) {
        if (inputBuffer[inputCharIndex] == ' ') {
          inputBuffer[inputCharIndex] = 'Z';
        }
        else if (inputBuffer[inputCharIndex] == 'A') {
          // Stepping down from A gives a blank everywhere except position 0, which wraps to Z.
          if (inputCharIndex != 0) {
            inputBuffer[inputCharIndex] = ' ';
          }
          else {
            inputBuffer[inputCharIndex] = 'Z';
          }
        }
        else {
          inputBuffer[inputCharIndex]--;
        }
      }
    }

    if (detailsVisible) {
      if (cursorStyle == 5) {
        // Page turns happen in two steps. Pressing left or right starts a camera slide in state 5.
        // The page index changes only after camera.advance reports the slide is done, so the old
        // page stays drawn while it slides.
        if (camera.advance(elapsed)) {
          setDisplayGamePad(1);
          if (gridMode == 2) {
            cellIndex = nextCursor(cellIndex);
          }
          else if (gridMode == 1) {
            cellIndex = prevCursor(cellIndex);
          }
          // Header lines are re-split for the new page only after the index has changed.
          listItems = fontRenderer.wrap(cellLabels[cellIndex], screenWidth);
          gridMode = 0;
        }
        else {
          iconDimOn.update(elapsed);
          iconOn.update(elapsed);
          iconDimOff.update(elapsed);
          iconOff.update(elapsed);
        }
      }
      else {
        updateLayer(elapsed);
      }

      if (gridCount > 1) {
        // A new slide is accepted only when no slide is pending, which is when the direction is 0.
        // This stops repeated presses from queueing up.
        if (isKeyTriggered(32) && gridMode == 0) {
          pressDuration = 4;
          setDisplayGamePad(5);
          gridMode = 2;

          resetCursorState();
        }
        else if (isKeyTriggered(64) && gridMode == 0) {
          pressDuration = 2;
          setDisplayGamePad(5);
          gridMode = 1;

          resetCursorState();
        }
      }
    }

    if (gridVisible) {
      if (cursorStyle == 5) {
        if (camera.advance(elapsed)) {
          setDisplayGamePad(1);
          if (dropdownState == 2) {
            currentItem = nextIndex(currentItem);
          }
          else if (dropdownState == 1) {
            currentItem = prevIndex(currentItem);
          }
          dropdownState = 0;
        }
      }
      else {
        updateLayer(elapsed);
      }

      if (dropdownCount > 1) {
        if (isKeyTriggered(32) && dropdownState == 0) {
          pressDuration = 4;
          setDisplayGamePad(5);
          dropdownState = 2;

          if (!noSfx && keySoundsOn) {
            stopAll();
            playSound(0);
          }
        }
        else if (isKeyTriggered(64) && dropdownState == 0) {
          pressDuration = 2;
          setDisplayGamePad(5);
          dropdownState = 1;

          if (!noSfx && keySoundsOn) {
            stopAll();
            playSound(0);
          }
        }

        // The soft keys depend on whether the current page is unlocked. They are refreshed every
        // frame, not only when the page changes.
        if (itemEnabled[currentItem]) {
          setSoftKeys(3);
        }
        else {
          setSoftKeys(2);
        }
      }
    }

    if (detailVisible) {
      updateLayer(elapsed);
    }

    if (listActive) {
      updateLayer(elapsed);
      if (isKeyTriggered(256) && levelCount > 0) {
        // Scrolling up only moves the window when the selection passes above its first row,
        // because up moves are never allowed to skip rows.
        if (--levelCount < firstVisible) {
          firstVisible--;
        }

        sliderRange = countRowsFrom(firstVisible);

        pulseTimer = 0;
        timerElapsed = 0;
        scrollMode = 1;

        if (!noSfx && keySoundsOn) {
          stopAll();
          playSound(0);
        }

        resetTextScroll();
      }
      else if (isKeyTriggered(128) && levelCount < sliderMax - 1) {
        // Moving below the last visible row advances the window start by one. The start is then
        // pulled back by any rows that countRowsFrom says no longer fit, so the selection stays on
        // screen.
        if (++levelCount >= firstVisible + sliderRange) {
          int rows = countRowsFrom(++firstVisible);
          firstVisible += sliderRange - rows;
          sliderRange = rows;
        }

        pulseTimer = 0;
        timerElapsed = 0;
        scrollMode = 2;

        if (!noSfx && keySoundsOn) {
          stopAll();
          playSound(0);
        }

        resetTextScroll();
      }
      else if (isKeyTriggered(64)) {
        selectedColumn--;
        selectedColumn = Math.max(0, selectedColumn);

        if (!noSfx && keySoundsOn) {
          stopAll();
          playSound(0);
        }
      }
      else if (isKeyTriggered(32)) {
        selectedColumn++;
        selectedColumn = Math.min(selectedColumn, 2);

        if (!noSfx && keySoundsOn) {
          stopAll();
          playSound(0);
        }
      }

      // The songArray.length guard avoids indexing an empty song list. The soft keys then fall
      // back to set 2.
      if (songs.length > 0 && songs[levelCount].looped) {
        setSoftKeys(3);
      }
      else {
        setSoftKeys(2);
      }
      if (timerElapsed < 200) {
        timerElapsed += elapsed;
      }
      // This check sees the offset from the previous frame, so the direction clears one frame
      // after the slide reaches its full distance.
      if (pulseTimer >= highlightHeight) {
        scrollMode = 0;
      }

      int progress = MathUtil.clampedFraction(timerElapsed, 0, 200);
      // The slide offset uses the same 10-bit fixed-point lerp over 200 ms. With a slide distance
      // of 40 at 100 ms, this gives (40<<10)/2 >> 10 = 20.
      pulseTimer = lerpInt(0, highlightHeight << 10, progress) >> 10;
    }

    if (cursorIcon != null) {
      cursorIcon.update(elapsed);
    }
    if (deleteIcon != null) {
      deleteIcon.update(elapsed);
    }
    if (upArrow != null) {
      upArrow.update(elapsed);
    }
    if (downArrow != null) {
      downArrow.update(elapsed);
    }

    if (showScrollArrows && bottomScrollSprite != null && scrollUpButton != null) {
      scrollUpButton.update(elapsed);
      bottomScrollSprite.update(elapsed);
    }
  }

  private static void paintScreens(Graphics g) {
    if (listOpen) {
      // blinkTimer counts 0..20 paint calls and then restarts. The blinking item is drawn only
      // while the timer is below 10, so it is visible for about half of each cycle.
      if (pulseFrame < 20) {
        pulseFrame++;
      }
      else {
        pulseFrame = 0;
      }

      int x = listWidth >> 1;
      int charHeight = smallFont.getHeight();

      fillScreen(g, 1516846);
      paintLayer(g);
      paintTitle(g, listHeader);

      int[] status = new int[areaFieldCount];
      if (readFrameBounds(bodyLayer, status)) {
        int y = status[areaTopIndex];

        // Center the whole menu vertically when every row fits
        if (visibleItemCount == lastItemIndex) {
          // When all rows fit, y is shifted down by half the spare height. Spare height is
          // menuHeight minus the header block and the row stack, where rows are charHeight tall
          // with menuRowGap between them. In Java, - binds tighter than >>, so the whole
          // difference is halved.
          y += GameEngine.listHeight -
            (listItems != null ? (charHeight + itemSpacing) * listItems[1].length + charHeight : 0) -
            (visibleItemCount - 1) * (charHeight + itemSpacing) - charHeight >> 1;
        }

        if (listItems != null) {
          char[] chars = listItems[0];
          char[] lineStarts = listItems[1];
          char[] lineLengths = listItems[2];

          for (int i = 0; i < listItems[1].length; i++) {
            fontRenderer.drawChars(g, chars, lineStarts[i], lineLengths[i], x, y, listX, listY,
                                screenWidth, screenHeight, 17);
            y += charHeight;
          }

          y += charHeight;
        }

        if (footerText != null) {
          if (screenWidth <= 128) {
            fontRenderer.drawString(g, footerText, 0, y - charHeight, 20);
          }
          else {
            fontRenderer.drawString(g, footerText, screenCenterX, y - charHeight * 3 / 2, 3);
          }
        }

        upArrow.setPosition(x, y - (charHeight >> 1));

        int listHeight = visibleItemCount * (charHeight + itemSpacing);
        int clipX = listX;
        int clipY = y;
        g.setClip(clipX, clipY, listWidth, listHeight);

        int downArrowY = y + listHeight + (charHeight >> 1);

        boolean allVisible = visibleItemCount == lastItemIndex;
        // When scrolling, one extra row is drawn above and below the visible window. They start
        // one row pitch above y and are cut by the clip, which gives partially visible neighbours.
        int row = firstRow - (allVisible ? 0 : 1);
        int endRow = firstRow + visibleItemCount + (allVisible ? 0 : 1);
        int tempY = y - (allVisible ? 0 : charHeight + itemSpacing);

        while (row < endRow) {
          int item;
          // Adding menuItems.length before the modulo wraps row -1 to the last item, so the list
          // reads as circular.
          if ((item = (row + listEntries.length) % listEntries.length) == listCursor) {
            // The clip is widened so the highlight rule and cursor can draw outside the list area.
            // It is restored straight afterwards for the next row.
            g.setClip(0, 0, screenWidth, screenHeight);

            // The highlight is at least centerX wide, which is half the screen, even for short
            // labels.
            int width = Math.max(smallFont.stringWidth(listEntries[item]), screenCenterX);
            paintRule(g, screenCenterX - width / 2, tempY, width, smallFont);
            cursorSprite.draw(g, 0, tempY + (charHeight >> 1));

            g.setClip(clipX, clipY, listWidth, listHeight);
          }

          // This item blinks
          if (!listEntries[item].equals(getString(570360307)) ||
              pulseFrame < 10) {
            smallFont.drawString(g, listEntries[item], x, tempY, 17);
          }

          tempY += charHeight;
          if (row != endRow - 1) {
            tempY += itemSpacing;
          }
          row++;
        }

        g.setClip(0, 0, screenWidth, screenHeight);

        downArrow.setPosition(x, downArrowY);
      }
    }

    if (boxActive) {
      int charHeight = secondaryBox.getHeight();

      fillScreen(g, 1516846);

      paintLayer(g);
      paintTitle(g, boxTitle);

      int[] status = new int[areaFieldCount];
      if (readFrameBounds(bodyLayer, status)) {
        int y = status[areaTopIndex];

        char[] chars = textLines[0];
        char[] lineStarts = textLines[1];
        char[] lineLengths = textLines[2];

        boxReady = false;
        boxShown = false;

        int x = boxLeft + (boxWidth >> 1);

        if (firstLine != 0) {
          boxReady = true;
          upArrow.setPosition(x, y - (charHeight >> 1));
        }

        // These two screen ids draw the visualizer at the top and push the text down by 120
        // pixels.
        if (screenState == 31 || screenState == 33) {
          activeVisualizer.drawSprite(g, 0, 0);
          y += 120;
        }

        // This loop assumes textFirstLine + textVisibleLines <= textLineCount. Otherwise the line
        // arrays are read past their end.
        for (int i = firstLine; i < firstLine + linesPerPage; i++) {
          secondaryBox.drawChars(g, chars, lineStarts[i], lineLengths[i],
                              (boxAnchor & 1) == 1 ? x : boxLeft,
                              y, boxLeft, boxTop,
                              boxWidth, boxHeight, boxAnchor);
          y += charHeight;
        }

        // The down arrow shows only when more lines exist below the window.
        if (linesPerPage < lineCount && firstLine + linesPerPage != lineCount) {
          boxShown = true;
          downArrow.setPosition(x, y + (charHeight >> 1));
        }
      }
    }

    if (hasScrollList) {
      int charHeight = mediumFont.getHeight();

      resetClip(g);
      fillScreen(g, 1516846);
      paintLayer(g);
      paintTitle(g, labelP);

      int y = 0;
      int y1 = 0;
      Bounds bounds;
      if ((bounds = camera.getPlacedLayer(15)).valid) {
        y1 = bounds.getY();
        labelFont.drawString(g, labelOne, columnX, y1,
                             20);
        labelFont.drawString(g, labelTwo, columnX + rankingWidth, y1,
                             24);
      }

      if ((bounds = camera.getPlacedLayer(9)).valid) {
        y = bounds.getY() + labelFont.getHeight() / 2;
        drawTextScrolled(g, hintText, bounds.getX(), y,
                         bounds.getWidth(), labelFont, 3);
        // Level icons are drawn only for tables other than the plain one, looked up through the
        // record id. If findSong returns null, this would fail.
        if (tableIndex != ownTableIndex) {
          Song song = findSong(rankings[tableIndex].id);

          int top = y + (labelFont.getHeight() >> 1);
          // Icons sit halfway between the bottom of the table name line and the header row at y1.
          int fy = top + (y1 - top >> 1);

          for (int i = 0; i < song.counts.length; i++) {
            if (song.counts[i][0] > 0) {
              lockIcon.setPosition(bounds.getX() + iconHeight / 2, fy);
              lockIcon.draw(g);
            }
            if (song.counts[i][1] > 0) {
              centerIconSprite.setPosition(screenCenterX, fy);
              centerIconSprite.draw(g);
            }
            if (song.counts[i][2] > 0) {
              rightIconSprite.setPosition(bounds.getX() + bounds.getWidth() - iconHeight / 2, fy);
              rightIconSprite.draw(g);
            }
          }
        }
      }

      if ((bounds = camera.getPlacedLayer(13)).valid) {
        cursorIcon.setPosition(bounds.getX() + bounds.getWidth() / 2, y);
      }

      if ((bounds = camera.getPlacedLayer(14)).valid) {
        deleteIcon.setPosition(bounds.getX() + bounds.getWidth() / 2, y);
      }

      if ((bounds = camera.getPlacedLayer(17)).valid) {
        int rankY = bounds.getY();
        labelFont.drawString(g, new StringBuffer().append("#").append(rankText)
                                       .toString(), columnX, rankY);
      }

      if ((bounds = camera.getPlacedLayer(10)).valid) {
        columnX = bounds.getX();
        int rowY = bounds.getY();
        rankingWidth = bounds.getWidth();
        // Rows are charHeight apart plus a 5 px gap. No gap is added after the last visible row.
        for (int i = listScrollIndex; i < listScrollIndex + visibleListCount; i++) {
          valueFont.drawString(g, itemNames[i], columnX, rowY);

          int rankWidth = valueFont.stringWidth(itemNames[i]);

          mediumFont.drawString(g, itemValues[i], columnX + rankWidth, rowY, 20);

          valueFont.drawString(g,
                               new StringBuffer().append(itemQuantities[i]).append("").toString(),
                               columnX + rankingWidth, rowY, 24);
          rowY += charHeight;
          if (i != listScrollIndex + visibleListCount - 1) {
            rowY += 5;
          }
        }

        if (itemValues == null || itemValues.length == 0) {
          mediumFont.drawString(g, emptyText, screenCenterX, rowY, 17);
        }
        if (labelCount > visibleListCount) {
          // The thumb position is passed as a percentage, 0..100, of the scroll range. This is
          // only reached when rows overflow, so the divisor is positive.
          drawScrollBar(g, listScrollIndex * 100 / (labelCount - visibleListCount));
        }
      }
    }

    paintMenu(g);
    drawNameEntry(g);
    paintList(g);
    paintItems(g);
    paintDetails(g);
    paintMessage(g);
    drawList(g);
    if (boxShown) {
      downArrow.draw(g);
    }
    if (boxReady) {
      upArrow.draw(g);
    }
    if (listReady) {
      cursorIcon.draw(g);
    }
    if (listShown) {
      deleteIcon.draw(g);
    }
    if (showScrollArrows && bottomScrollSprite != null && scrollUpButton != null) {
      bottomScrollSprite.draw(g);
      scrollUpButton.draw(g);
    }
  }

  private static void resetAll() {
    listOpen = false;
    boxActive = false;
    hasScrollList = false;
    hasTimer = false;
    active = false;
    hasTextInput = false;
    detailsVisible = false;
    gridVisible = false;
    detailVisible = false;
    listActive = false;
    // Pointer coordinates are parked off screen in the same way, so no stale position matches a
    // control.
    layerItemWidth = -1000;
    bottomMargin = -1000;

    upArrow.setPosition(-1000, -1000);
    downArrow.setPosition(-1000, -1000);
    cursorIcon.setPosition(-1000, -1000);
    deleteIcon.setPosition(-1000, -1000);
    if (scrollUpButton != null) {
      scrollUpButton.setPosition(-1000, -1000);
    }
    if (bottomScrollSprite != null) {
      bottomScrollSprite.setPosition(-1000, -1000);
    }
    boxShown = false;
    boxReady = false;
    listReady = false;
    listShown = false;
    showScrollArrows = false;

    resetTextScroll();
  }

  private static void resetTextScroll() {
    textScrollState = 0;
    textScrollX = 0;
    // 65536 is 1.0 in 16.16 fixed point. It scales the millisecond-per-pixel divisors used by
    // drawTextScrolled.
    textScrollSpeed = 65536;
  }

  /**
   * Text that fits is drawn once, centred if HCENTER is set. Wider text runs a shared state
   * machine: wait 2 s, scroll left until the right edge aligns, wait 2 s, scroll back, then
   * restart. All of this state is static, so only one scrolling label animates correctly at a
   * time.
   */
  private static void drawTextScrolled(Graphics g, String txt, int x, int y, int w, FontRenderer font, int anchor)
  {
    int width = font.stringWidth(txt);

    if ((anchor & Graphics.VCENTER) > 0) {
      y -= font.getHeight() >> 1;
    }
    else if ((anchor & Graphics.BOTTOM) > 0) {
      y -= font.getHeight();
    }

    if (width <= w)
    {
      if ((anchor & Graphics.HCENTER) > 0) {
        x += w - width >> 1;
      }
      font.drawString(g, txt, x, y);

      return;
    }
    pushClip(g);

    long waitTime = 2000L;

    // Too wide: pause, scroll left, pause, scroll back
    switch (textScrollState) {
      case 0:
        textScrollX = x;
        if (width > w)  {
          scrollStartTime = startTime;
          textScrollState = 1;
        }
        break;
      case 1:
        long now = startTime;
        if (now - scrollStartTime > waitTime) {
          textScrollState = 2;
          scrollStartTime = now;
        }
        break;
      case 2:
        long past = startTime;

        // At speed 1.0 the left scroll moves 1 px per 100 ms of time since the phase began. The
        // return scroll uses 20 ms, which is five times faster.
        int speed = 100 * textScrollSpeed >> 16;

        // The elapsed time is measured from the phase start, not the last frame, and is subtracted
        // from the already-moved x. This makes the motion speed up over the phase.
        textScrollX = (int)(textScrollX - (past - scrollStartTime) / speed);

        // Overshoot is clamped so the text's right edge lands exactly on the box edge.
        if (textScrollX + width < x + w) {
          textScrollX = (x + w - width);
          textScrollState = 3;
          scrollStartTime = past;
        }
        break;
      case 3:
        long now2 = startTime;
        if (now2 - scrollStartTime > waitTime) {
          textScrollState = 4;
          scrollStartTime = now2;
        }
        break;
      case 4:
        long past2 = startTime;
        int speed2 = 20 * textScrollSpeed >> 16;
        textScrollX = (int)(textScrollX + (past2 - scrollStartTime) / speed2);

        // Once the text has returned past its start, the machine resets to phase 0. The next paint
        // re-anchors x.
        if (textScrollX > x) {
          resetTextScroll();
        }

        break;
    }

    // The clip is limited to the box, one line high, so scrolled text does not spill out. popClip
    // restores the caller's clip.
    g.setClip(x, y, w, font.getHeight());
    font.drawString(g, txt, textScrollX, y);

    popClip(g);
  }

  private static void drawScrollBar(Graphics g, int p)
  {
    if ((volumeIcon != null) && (rightSoftKey != null) && (leftSoftKey != null) && (helpIcon != null))
    {
      int[] status = new int[areaFieldCount];
      if (!readFrameBounds(scrollBarLayer, status)) {
        return;
      }
      int startX = status[0];
      int startY = status[areaTopIndex];
      int sw = status[areaWidthIndex];
      int sh = status[areaHeightIndex];

      // The arrow images are placed 6 px left of centre. The up arrow sits 14 px above the track
      // and the down arrow sits at its bottom. The track is tiled in 14 px steps.
      int bx = startX + sw / 2 - 6;
      int by = startY - 14;
      int ex = startY + sh;

      int i = 0;

      while (i < sh) {
        rightSoftKey.drawSpriteCentered(g, startX + sw / 2, startY + i);
        i += 14;
      }
      leftSoftKey.drawSprite(g, bx, by);
      helpIcon.drawSprite(g, bx, ex);

      // The thumb travels over sh - 13 pixels, so at p = 100 it ends 13 px above the track bottom.
      int yp = p * (sh - 13) / 100;
      volumeIcon.drawSpriteCentered(g, startX + sw / 2, startY + yp);
    }
  }


    private static void setupItems(String title, int[] spriteIds, int[] labelIds) {
        listTitle = title;
        items = new GameEngine[spriteIds.length];
        itemEnabled = new boolean[spriteIds.length];
        // The sprite and label loads below run with cacheDisabled set; it is cleared once they are
        // all loaded.
        archiveLoaded = true;

        for (int i = 0; i < items.length; i++) {
            items[i] = new GameEngine(loadResourceBytes(spriteIds[i]));
        }

        if (labelIds != null) {
            itemLabels = new String[labelIds.length];

            for (int i = 0; i < labelIds.length; i++) {
                itemLabels[i] = getString(labelIds[i]);
                // Only the items that have a label are marked as enabled. If there are fewer
                // labels than sprites, the extra items stay false.
                itemEnabled[i] = true;
            }
        }

        archiveLoaded = false;
        gridVisible = true;
        selectLayer(50331919);
        // The display is refreshed only when there is more than one item to cycle through.
        if (items.length > 1) {
            initScrollArrows();
        }

        currentItem = 0;
        dropdownCount = items.length;
        dropdownState = 0;
        alignment = 2;
    }

    private static void paintItems(Graphics graphics) {
        if (!gridVisible) {
            return;
        }

        paintLayer(graphics);
        Bounds bounds = camera.getPlacedLayer(5);
        itemX = bounds.getX() + bounds.getWidth() / 2;
        itemY = bounds.getY();
        int index = currentItem;
        int minY = 0;
        // The landscape layout of screen state 51 sets a floor for the item's top from the
        // scroll-end sprite's offset. Item 1 gets a tenth of its own height taken off that floor.
        if (screenState == 51 && !isPortrait()) {
            scrollEnd.computeBounds();
            minY = AnimatedSprite.bounds[5];
            if (index == 1) {
                minY -= items[index].getHeight() / 10;
            }
        }

        if (bounds.valid) {
            itemX -= items[index].getWidth() / 2;
            if (alignment == 32) {
                // With alignment 32 the item sits on the bottom edge of the slot instead of being
                // centred, and its top is still never above minY.
                itemY = Math.max(itemY + bounds.getHeight() - items[index].getHeight(), minY);
            } else {
                // The shift binds after the subtraction, so this is half of the spare height,
                // rounded down, but never less than minY. For example, a slot 100 high with an
                // item 40 high gives an offset of 30.
                itemY += Math.max(bounds.getHeight() - items[index].getHeight() >> 1, minY);
            }

            items[index].drawSprite(graphics, itemX, itemY);
            if (itemLabels != null && index < itemLabels.length) {
                labelFont.drawString(graphics, itemLabels[index], screenCenterX, screenHeight - labelFont.getHeight() - (labelFont.getHeight() >> 1), 17);
            }
        }

        bounds = camera.getPlacedLayer(10);
        if (bounds.valid) {
            // Slot 10 shows the neighbour the dropdown is moving towards: the previous item in
            // state 1 and the next one in state 2. Otherwise it shows the current item.
            if (dropdownState == 1) {
                index = prevIndex(index);
            }

            if (dropdownState == 2) {
                index = nextIndex(index);
            }

            if (screenState == 51 && !isPortrait()) {
                scrollEnd.computeBounds();
                minY = AnimatedSprite.bounds[5];
                if (index == 1) {
                    minY -= items[index].getHeight() / 10;
                }
            }

            itemX = bounds.getX() + bounds.getWidth() / 2;
            itemX -= items[index].getWidth() / 2;
            itemY = bounds.getY();
            if (alignment == 32) {
                itemY = Math.max(itemY + bounds.getHeight() - items[index].getHeight(), minY);
            } else {
                itemY += Math.max(bounds.getHeight() - items[index].getHeight() >> 1, minY);
            }

            items[index].drawSprite(graphics, itemX, itemY);
        }

        // The scroll arrows are positioned only when there is more than one item.
        if (items.length > 1) {
            bounds = camera.getPlacedLayer(11);
            if (bounds.valid) {
                scrollUpButton.setPosition(bounds.getX() + bounds.getWidth() / 2, bounds.getY() + bounds.getHeight() / 2);
            }

            bounds = camera.getPlacedLayer(12);
            if (bounds.valid) {
                bottomScrollSprite.setPosition(bounds.getX() + bounds.getWidth() / 2, bounds.getY() + bounds.getHeight() / 2);
            }
        }

        paintTitle(graphics, listTitle);
    }

    private static int nextIndex(int index) {
        // This wraps to 0 after the last item. An empty items array makes the modulo throw an
        // ArithmeticException.
        return (index + 1) % items.length;
    }

    /**
     * This wraps to the last item when stepping back from 0.
     */
    private static int prevIndex(int index) {
        int prev = index - 1;
        if (prev < 0) {
            return items.length - 1;
        } else {
            return prev;
        }
    }

    private static void clearItems() {
        for (int i = 0; i < items.length; i++) {
            items[i] = null;
        }

        if (itemLabels != null) {
            itemLabels = null;
        }
    }

    private static void showTitle(String title) {
        resetAll();
        cellIndex = 0;
        gridTitle = title;
        listItems = fontRenderer.wrap(cellLabels[cellIndex], screenWidth);
        resetCursorState();
        detailsVisible = true;
        gridMode = 0;
        initScrollArrows();
        selectLayer(50331917);
    }

    private static void paintList(Graphics graphics) {
        if (!detailsVisible) {
            return;
        }

        resetClip(graphics);
        graphics.setColor(0);
        fillScreen(graphics, 0);
        paintLayer(graphics);
        paintTitle(graphics, gridTitle);
        int cell = cellIndex;
        Bounds bounds;
        if (gridMode == 0) {
            bounds = camera.getPlacedLayer(4);
            if (bounds.valid) {
                cursorX = bounds.getX() + bounds.getWidth() / 2;
                cursorY = bounds.getY() + bounds.getHeight() / 2;
                if (gridCount == 1) {
                    selectedCell.drawSpriteAligned(graphics, cursorX, cursorY, 3, 0);
                }

                // A disabled cell is drawn as the empty placeholder. In a grid with a single cell
                // the real sprite is drawn on top of the selection sprite instead.
                if (!cellEnabled[cell] && gridCount != 1) {
                    emptyCell.drawSpriteAligned(graphics, cursorX, cursorY, 3, 0);
                } else {
                    cellEngines[cell].drawSpriteAligned(graphics, cursorX, cursorY, 3, 0);
                }
            }
        } else {
            bounds = camera.getPlacedLayer(22);
            if (bounds.valid) {
                cursorX = bounds.getX() + bounds.getWidth() / 2;
                cursorY = bounds.getY() + bounds.getHeight() / 2;
                if (cellEnabled[cell]) {
                    iconDimOn.draw(graphics, cursorX, cursorY);
                } else {
                    iconDimOff.draw(graphics, cursorX, cursorY);
                }
            }
        }

        if (gridCount > 1) {
            bounds = camera.getPlacedLayer(6);
            if (bounds.valid) {
                cursorX = bounds.getX() + bounds.getWidth() / 2;
                cursorY = bounds.getY() + bounds.getHeight() / 2;
                // The left-hand slots step backwards from the current cell: slot 6 shows the
                // previous cell and slot 8 the one before it.
                cell = prevCursor(cell);
                AnimatedSprite icon;
                AnimatedSprite arrow;
                if (cellEnabled[cell]) {
                    icon = iconOn;
                    arrow = arrowLeft;
                } else {
                    icon = iconOff;
                    arrow = arrowRight;
                }

                if (gridMode == 1) {
                    icon.draw(graphics, cursorX, cursorY);
                } else {
                    arrow.draw(graphics, cursorX, cursorY);
                }
            }

            bounds = camera.getPlacedLayer(8);
            if (bounds.valid) {
                cursorX = bounds.getX() + bounds.getWidth() / 2;
                cursorY = bounds.getY() + bounds.getHeight() / 2;
                cell = prevCursor(cell);
                if (cellEnabled[cell]) {
                    arrowLeft.draw(graphics, cursorX, cursorY);
                } else {
                    arrowRight.draw(graphics, cursorX, cursorY);
                }
            }

            if (gridMode == 1) {
                bounds = camera.getPlacedLayer(21);
                cursorX = bounds.getX() + bounds.getWidth() / 2;
                cursorY = bounds.getY() + bounds.getHeight() / 2;
                int prevCell = prevCursor(cell);
                if (cellEnabled[prevCell]) {
                    arrowLeft.draw(graphics, cursorX, cursorY);
                } else {
                    arrowRight.draw(graphics, cursorX, cursorY);
                }
            }

            // The right-hand slots step forwards from cellIndex itself, not from the cell that the
            // left-hand steps reached.
            int nextCell = nextCursor(cellIndex);
            bounds = camera.getPlacedLayer(7);
            if (bounds.valid) {
                cursorX = bounds.getX() + bounds.getWidth() / 2;
                cursorY = bounds.getY() + bounds.getHeight() / 2;
                AnimatedSprite icon;
                AnimatedSprite arrow;
                if (cellEnabled[nextCell]) {
                    icon = iconOn;
                    arrow = arrowLeft;
                } else {
                    icon = iconOff;
                    arrow = arrowRight;
                }

                if (gridMode == 2) {
                    icon.draw(graphics, cursorX, cursorY);
                } else {
                    arrow.draw(graphics, cursorX, cursorY);
                }
            }

            nextCell = nextCursor(nextCell);
            bounds = camera.getPlacedLayer(9);
            if (bounds.valid) {
                cursorX = bounds.getX() + bounds.getWidth() / 2;
                cursorY = bounds.getY() + bounds.getHeight() / 2;
                if (cellEnabled[nextCell]) {
                    arrowLeft.draw(graphics, cursorX, cursorY);
                } else {
                    arrowRight.draw(graphics, cursorX, cursorY);
                }
            }

            if (gridMode == 2) {
                bounds = camera.getPlacedLayer(21);
                cursorX = bounds.getX() + bounds.getWidth() / 2;
                cursorY = bounds.getY() + bounds.getHeight() / 2;
                nextCell = nextCursor(nextCell);
                if (cellEnabled[nextCell]) {
                    arrowLeft.draw(graphics, cursorX, cursorY);
                } else {
                    arrowRight.draw(graphics, cursorX, cursorY);
                }
            }

            bounds = camera.getPlacedLayer(18);
            if (bounds.valid) {
                scrollUpButton.setPosition(bounds.getX() + bounds.getWidth() / 2, bounds.getY() + bounds.getHeight() / 2);
            }

            bounds = camera.getPlacedLayer(19);
            if (bounds.valid) {
                bottomScrollSprite.setPosition(bounds.getX() + bounds.getWidth() / 2, bounds.getY() + bounds.getHeight() / 2);
            }
        }

        bounds = camera.getPlacedLayer(15);
        if (bounds.valid) {
            // The counter is 1-based, for example "3/10".
            labelFont.drawString(graphics, new StringBuffer().append(cellIndex + 1).append("/").append(cellEngines.length).toString(), screenCenterX, bounds.getY(), 17);
        }

        bounds = camera.getPlacedLayer(3);
        if (bounds.valid) {
            int y = bounds.getY();
            char[] firstChars = listItems[0];
            char[] secondChars = listItems[1];
            char[] thirdChars = listItems[2];

            for (int i = 0; i < listItems[1].length; i++) {
                fontRenderer.drawChars(graphics, firstChars, secondChars[i], thirdChars[i], screenCenterX, y,
                        bounds.getX(), bounds.getY(), screenWidth, screenHeight, 1);
                y += fontRenderer.getHeight();
            }
        }
    }

    private static int nextCursor(int index) {
        return (index + 1) % cellEngines.length;
    }

    private static int prevCursor(int index) {
        int prev = index - 0x1;
        if (prev < 0) {
            return cellEngines.length - 0x1;
        } else {
            return prev;
        }
    }

    public static void setupGrid(int labelStart, int spriteStart, boolean[] enabled, int count) {
        try {
            gridCount = count;
            cellEngines = new GameEngine[count];
            cellLabels = new String[count];
            cellEnabled = enabled;
            archiveLoaded = true;
            emptyCell = new GameEngine(loadResourceBytes(33554767));
            selectedCell = new GameEngine(loadResourceBytes(33554768));

            for (int i = 0; i < count; i++) {
                cellEngines[i] = new GameEngine(loadResourceBytes(spriteStart + i));
                // A labelStart of -1 means the grid has no labels.
                if (labelStart == -1) {
                    cellLabels[i] = null;
                } else {
                    cellLabels[i] = getString(labelStart + i);
                }
            }

            archiveLoaded = false;
            iconOn = new AnimatedSprite(3, 0);
            iconOn.setAnimation(37, false);
            iconDimOn = new AnimatedSprite(3, 0);
            iconDimOn.setAnimation(38, false);
            iconOff = new AnimatedSprite(3, 0);
            iconOff.setAnimation(39, false);
            iconDimOff = new AnimatedSprite(3, 0);
            iconDimOff.setAnimation(40, false);
            arrowLeft = new AnimatedSprite(3, 0);
            arrowLeft.setAnimation(37, false);
            arrowRight = new AnimatedSprite(3, 0);
            arrowRight.setAnimation(39, false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static void releaseGrid() {
        emptyCell = null;
        selectedCell = null;

        // Each cell is cleared before the array itself is dropped.
        for (int i = 0; i < cellEngines.length; i++) {
            cellEngines[i] = null;
        }

        cellEngines = null;
        iconOff = null;
        iconOn = null;
        iconDimOff = null;
        iconDimOn = null;
        arrowLeft = null;
        arrowRight = null;
        listItems = null;
    }

    private static void resetCursorState() {
        iconOn.rewind();
        iconOff.rewind();
        iconDimOn.rewind();
        iconDimOff.rewind();
        // The cue sound restarts only when noSfx is clear and keySoundsOn is set.
        if (!noSfx && keySoundsOn) {
            stopAll();
            playSound(0);
        }
    }

    private static void setTitle(String title, FontRenderer font) {
        resetAll();
        detailVisible = true;
        detailTitle = title;
        detailFont = font;
        // The labels are chosen by offsetting fixed string ids with the current column and track.
        hpLabel = getString(570360065 + difficulty);
        expLabel = getString(570360068 + songPart);
        if (endState == 1) {
            goldLabel = getString(570360268);
            keyLabel = getString(570360319);
            timeLabel = getString(570360252);
        } else if (endState == 2) {
            statLabel = getString(570360251);
            // This is an integer percentage of the notes that were hit cleanly or missed, out of
            // maxCount, for example (45 + 5) * 100 / 200 = 25%. A maxCount of 0 throws an
            // ArithmeticException.
            statValue = new StringBuffer().append((cleanHits + hitsMissed) * 100 / maxCount).append("%").toString();
        }

        nameText = currentSong.texts[0];
        levelText = currentSong.texts[1];
        selectLayer(50331916);
    }

    private static void paintDetails(Graphics graphics) {
        if (!detailVisible) {
            return;
        }

        int lineHeight = detailFont.getHeight();
        int[] frame = new int[areaFieldCount];
        fillScreen(graphics, 1516846);
        paintLayer(graphics);
        paintTitle(graphics, detailTitle);
        if (readFrameBounds(14, frame)) {
            // This offset centres the two stacked lines, name and level, vertically inside the
            // frame.
            int offset = (frame[areaHeightIndex] - (fontRenderer.getHeight() + labelFont.getHeight())) >> 1;
            drawTextScrolled(graphics, nameText, 0, frame[areaTopIndex] + offset, screenWidth, labelFont, 1);
            fontRenderer.drawString(graphics, levelText, screenCenterX, frame[areaTopIndex] + labelFont.getHeight() + offset, 1);
        }

        if (readFrameBounds(9, frame)) {
            fontRenderer.drawString(graphics, hpLabel, frame[0] + frame[areaWidthIndex] / 2, frame[areaTopIndex], 1);
        }

        if (readFrameBounds(10, frame)) {
            fontRenderer.drawString(graphics, expLabel, frame[0] + frame[areaWidthIndex] / 2, frame[areaTopIndex], 1);
        }

        // The body lines need the body row's frame; without it only the header parts are drawn.
        if (!readFrameBounds(bodyLayer, frame)) {
            return;
        }

        if (endState == 1) {
            int y = frame[areaTopIndex] + (detailFont.getHeight() >> 1);
            detailFont.drawString(graphics, goldLabel, frame[0], y, 2);
            valueFont.drawString(graphics, Integer.toString(score), frame[0] + detailFont.stringWidth(goldLabel), y, 2);
            int rightX = frame[0] + frame[areaWidthIndex];
            valueFont.drawString(graphics, new StringBuffer().append("\\").append(stars).toString(), rightX, y, 10);
            // The icon goes to the left of the right-aligned difficulty text: its position is that
            // text's width plus arrowGap back from the right edge.
            int keyX = rightX - (valueFont.stringWidth(new StringBuffer().append("\\").append(stars).toString()) + arrowGap);
            arrowIcon.setPosition(keyX, y);
            arrowIcon.draw(graphics);
            int y2 = y + lineHeight;
            detailFont.drawString(graphics, keyLabel, frame[0], y2, 2);
            valueFont.drawString(graphics, Integer.toString(multiplierTotal), frame[0] + detailFont.stringWidth(keyLabel), y2, 2);
            int y3 = y2 + lineHeight;
            detailFont.drawString(graphics, timeLabel, frame[0], y3, 2);
            int timeWidth = detailFont.stringWidth(timeLabel);
            valueFont.drawString(graphics, new StringBuffer().append(accuracyPercent).append("% (").append(cleanHits).append("/").append(cleanHits + hitsMissed).append(")").toString(), frame[0] + timeWidth, y3, 2);
        } else if (endState == 2) {
            int y = frame[areaTopIndex] + (detailFont.getHeight() >> 1);
            detailFont.drawString(graphics, statLabel, frame[0], y, 2);
            valueFont.drawString(graphics, statValue, frame[0] + detailFont.stringWidth(statLabel), y, 2);
        }
    }

    private static void showList(String[] entries, String title) {
        showListWithTitle(entries, title, null, 50331912);
    }

    private static void showListWithTitle(String[] entries, String title, String footer, int layer) {
        int[] frame;
        (frame = new int[areaFieldCount])[0] = 0;
        frame[areaTopIndex] = 0;
        frame[areaWidthIndex] = screenWidth;
        frame[areaHeightIndex] = screenHeight - frame[areaTopIndex];
        selectLayer(layer);
        int boxId = boxStackId;
        // Box bounds are read from the box's group. The group is set back to 0 afterwards so that
        // later lookups use the main layout.
        camera.seekSequence(boxId);
        readFrameBounds(bodyLayer, frame);
        camera.seekSequence(0);
        // The current screen state is saved here before the list takes over.
        lastListIndex = screenState;
        layoutList(entries, title, footer, frame[0], frame[areaTopIndex], frame[areaWidthIndex], frame[areaHeightIndex]);
    }

    private static void layoutList(String[] entries, String title, String footer, int x, int y, int width, int height) {
        resetAll();
        listOpen = true;
        skipListRefresh = true;
        listEntries = entries;
        listHeader = title;
        smallFont = labelFont;
        listX = x;
        listY = y;
        listWidth = width;
        listHeight = height;
        listFooter = footer;
        if (footer != null) {
            listItems = smallFont.wrap(footer, listWidth);
        } else {
            listItems = null;
        }

        lastItemIndex = listEntries.length;
        // The number of whole rows that fit the box, capped at the number of entries. For example,
        // a height of 100 with 12-pixel lines and 8 of spacing gives 5 rows.
        visibleItemCount = height / (smallFont.getHeight() + itemSpacing);
        visibleItemCount = Math.min(visibleItemCount, lastItemIndex);
        firstRow = 0;
        // A new layout always starts with the cursor on entry 0 and the window at the top.
        listCursor = 0;
        if (cursorSprite == null) {
            cursorSprite = new AnimatedSprite(3, 0);
            cursorSprite.setAnimation(7);
            cursorSprite.rewind();
            cursorSprite.setPosition(0, 0);
        }

        if (scrollTrack == null) {
            scrollTrack = new AnimatedSprite(3, 0);
            scrollTrack.setAnimation(22);
            scrollTrack.setPosition(0, 0);
        }

        if (scrollMid == null) {
            scrollMid = new AnimatedSprite(3, 0);
            scrollMid.setAnimation(21);
            scrollMid.setPosition(0, 0);
        }

        if (scrollEnd == null) {
            scrollEnd = new AnimatedSprite(3, 0);
            scrollEnd.setAnimation(23);
            scrollEnd.setPosition(0, 0);
        }

        // The divider tile width is measured only once, the first time a list is laid out.
        // paintTitle steps by this width.
        if (dividerStep == 0) {
            scrollMid.computeBounds();
            dividerStep = AnimatedSprite.bounds[4];
        }

        if (ruleStart == null) {
            ruleStart = new AnimatedSprite(3, 0);
            ruleStart.setAnimation(18);
            ruleStart.setPosition(0, 0);
            ruleMid = new AnimatedSprite(3, 0);
            ruleMid.setAnimation(17);
            ruleMid.setPosition(0, 0);
            ruleEnd = new AnimatedSprite(3, 0);
            ruleEnd.setAnimation(19);
            ruleEnd.setPosition(0, 0);
        }

        // Unlike the divider, the rule tile width is measured again on every layout.
        ruleMid.computeBounds();
        ruleStep = AnimatedSprite.bounds[4];
        // The box is flagged as shown and ready only when there is more than one entry to pick
        // from.
        if (listEntries.length > 1) {
            boxReady = true;
            boxShown = true;
        }

    }

    private static int getCursor() {
        return listCursor;
    }

    private static String getCurrentItem() {
        if (listEntries != null) {
            // This returns the entry under the cursor, or an empty string when no list has been
            // set up.
            return listEntries[listCursor];
        } else {
            return "";
        }
    }

    private static void setCursor(int index) {
        moveCursor(index);
    }

    private static void moveCursor(int index) {
        boolean visible = false;
        // A jump of more than one row always repositions the window. A single step repositions it
        // only when the list does not fit on screen and the target row is outside the window.
        if (Math.abs(listCursor - index) > 1) {
            visible = true;
        } else if (visibleItemCount != lastItemIndex) {
            // This wraps an index that is one step out of range back into 0..length-1, so -1
            // becomes the last entry and length becomes 0. It only holds for indexes no lower than
            // -length.
            int target = (index + listEntries.length) % listEntries.length;
            visible = true;

            // scroll only when the target row is outside the visible window
            for (int row = firstRow; row < firstRow + visibleItemCount; row++) {
                if ((row + listEntries.length) % listEntries.length == target) {
                    visible = false;
                    break;
                }
            }
        }

        int diff = listCursor - index;
        if (diff != 0) {
            int s = Math.abs(diff);
        }

        // From here on the index is in range, so listCursor always holds a valid entry position.
        index = (index + listEntries.length) % listEntries.length;
        if (visible) {
            // When moving down past the window, the target becomes the last visible row. For
            // example, with 5 visible rows, moving from 6 to 7 gives firstRow 3. When moving up,
            // the target becomes the first visible row.
            if (index >= visibleItemCount) {
                if (index > listCursor) {
                    firstRow = index - visibleItemCount + 1;
                } else {
                    firstRow = index;
                }
            } else if (index == 0) {
                firstRow = 0;
            } else {
                // This scrolls up by one row, or further up to the target when it lies above that,
                // but never above row 0.
                firstRow = Math.min(firstRow - 1, index);
                firstRow = Math.max(firstRow, 0);

            }
        }

        listCursor = index;
    }

    private static void paintTitle(Graphics graphics, String title) {
        if (title == null) {
            return;
        }

        int fontWidth;
        int xt;
        int w;
        int[] frame = new int[areaFieldCount];
        if (!readFrameBounds(titleLayer, frame)) {
            return;
        }

        fontWidth = labelFont.stringWidth(title);
        // The title backing is at least screenCenterX wide and grows with longer titles. It is centred
        // on screenCenterX.
        w = Math.max(screenCenterX, fontWidth);
        xt = screenCenterX - w / 2;
        int y = frame[areaTopIndex];

        // Middle tiles are repeated across the width. The end caps are drawn afterwards so that
        // they sit on top of the tiles at both edges.
        for (int i = 0; i < w; i += dividerStep) {
            scrollMid.setPosition(xt + i, y);
            scrollMid.draw(graphics);
        }

        scrollTrack.setPosition(xt, y);
        scrollTrack.draw(graphics);
        scrollEnd.setPosition(xt + w, y);
        scrollEnd.draw(graphics);
        labelFont.drawString(graphics, title, screenCenterX, y, 17);
    }

    private static void paintRule(Graphics graphics, int x, int y, int width, FontRenderer font) {
        // The rule is drawn at the vertical middle of one line of the given font.
        y += font.getHeight() >> 1;

        // The loop stops one tile short of the end. The last tile is then placed flush with the
        // right edge, so an uneven width does not leave a gap or run past it.
        for (int i = 0; i < width - ruleStep; i += ruleStep) {
            ruleMid.draw(graphics, x + i, y);
        }
        ruleMid.draw(graphics, x + width - ruleStep, y);
        ruleStart.draw(graphics, x, y);
        ruleEnd.draw(graphics, x + width, y);
    }

    private static void refreshList() {
        if (listOpen) {
            int[] frame;
            (frame = new int[areaFieldCount])[0] = 0;
            frame[areaTopIndex] = 0;
            frame[areaWidthIndex] = screenWidth;
            frame[areaHeightIndex] = screenHeight - frame[areaTopIndex];
            resetAll();
            int boxId = boxStackId;
            camera.seekSequence(boxId);

            readFrameBounds(bodyLayer, frame);
            camera.seekSequence(0);
            // layoutList puts the cursor back to 0, so the old position is saved here and restored
            // afterwards by moveCursor.
            int c = listCursor;
            layoutList(listEntries, listHeader, listFooter, frame[0], frame[areaTopIndex], frame[areaWidthIndex], frame[areaHeightIndex]);
            moveCursor(c);
        }
    }

    private static void setMessage(String title, FontRenderer font, int y) {
        resetAll();
        hasTimer = true;
        messageTitle = title;
        messageFont = font;
        messageY = y;
        animationTimer = 0;
        animationFrame = 0;
    }

    private static void paintMessage(Graphics graphics) {
        if (!hasTimer) {
            return;
        } else {
            int titleWidth = messageFont.stringWidth(messageTitle);
            int lineWidth = messageFont.stringWidth(messageLine);
            // The shift applies to the whole difference, so this centres the title horizontally.
            // For example, a 240-wide screen and a 100-wide title give x = 70.
            int x = screenWidth - messageFont.stringWidth(messageTitle) >> 1;
            messageFont.drawString(graphics, messageTitle, x, messageY, 20);
            // The animated marks start one pixel after the title. Each later mark is one mark's
            // width plus 2 pixels to the right of the previous one, and there is one mark per
            // animationFrame step.
            int lineX = x + (titleWidth + 1);

            for (int i = 0; i < animationFrame; i++) {
                messageFont.drawChars(graphics, messageLine, lineX, messageY);
                lineX += lineWidth + 2;
            }
        }
    }

    private static void setupInput(String title, String footer, int x, int y, int width, int height, int align, FontRenderer font) {
        resetAll();
        initBox(title, footer, font, x, y, width, height);
        hasTextInput = true;
        inputFont = font;
        inputBuffer = new char[6];
        if (playerName == null) {
            playerName = "PLAYER";
        }

        // The name is copied into a fixed 6-character buffer and the rest is padded with spaces.
        // String.getChars throws if the name is longer than 6.
        playerName.getChars(0, playerName.length(), inputBuffer, 0);

        for (int i = playerName.length(); i < inputBuffer.length; i++) {
            inputBuffer[i] = ' ';
        }

        charWidth = inputFont.charWidth('W');
        charGap = 2;
        inputCharIndex = 0;
        // This centres six fixed-width cells with 2-pixel gaps. For example, with a 'W' width of
        // 10 the row is 6*10 + 5*2 = 70 wide, so it starts at 85 on a 240-wide screen.
        inputX = (screenWidth - (charWidth * inputBuffer.length + charGap * (inputBuffer.length - 1))) / 2;
        inputCursor = align;
        boxShown = true;
        boxReady = true;
    }


   private static void drawNameEntry(Graphics g) {
      if (!hasTextInput) {
         return;
      }

      resetClip(g);
      paintLayer(g);
      paintTitle(g, getString(570360378));
      int x;
      int cursorX = x = inputX;

      // An underscore is drawn 3 pixels below each character. The arrows follow the character at
      // inputCharIndex.
      for(int i = 0; i < inputBuffer.length; ++i) {
         if (i == inputCharIndex) {
            cursorX = x;
         }

         inputFont.drawString(g, "_", x, inputCursor + 3, 33);
         inputFont.drawString(g, String.valueOf(inputBuffer[i]), x, inputCursor, 33);
         x += charWidth + charGap;
      }

      upArrow.setPosition(cursorX, inputCursor - inputFont.getHeight() - 6);
      downArrow.setPosition(cursorX, inputCursor + 6);
      boxReady = true;
      boxShown = true;
   }

   private static String getNameString() {
      return String.valueOf(inputBuffer);
   }

   private static void showMessage(String text, FontRenderer font) {
      // The region is read from the chosen layout page, and page 0 is selected again afterwards so
      // later lookups use the default page.
      selectLayer(50331918);
      int page = cursorStyle;
      camera.seekSequence(page);
      Bounds bounds = camera.getPlacedLayer(10);
      showMenu(text, font, bounds.getX(), bounds.getWidth(), bounds.getHeight());
      camera.seekSequence(0);
   }

   private static void showMenu(String title, FontRenderer font, int x, int width, int height) {
      resetAll();
      hasScrollList = true;
      mediumFont = font;
      labelP = title;
      columnX = x + 10;
      rankingWidth = width - 20;
      menuHeight = height;
      String[] labels = rankings[tableIndex].topNames;
      int[] values = rankings[tableIndex].topScores;
      setMenuLabels(labels, values);
      if (itemNames == null) {
         itemNames = new String[10];

         for(int i = 0; i < itemNames.length; ++i) {
            // Ranks below 10 are zero-padded, so labels read "#01 " to "#09 " and then "#10 ".
            itemNames[i] = i + 1 < 10 ? "#0" + (i + 1) : "#" + (i + 1);
            StringBuffer buffer = new StringBuffer();
            itemNames[i] = buffer.append(itemNames[i]).append(" ").toString();
         }
      }

      initIcons();
      listReady = true;
      listShown = true;
      emptyText = getString(570360366);
   }

   private static void setMenuLabels(String[] labels, int[] values) {
      itemValues = labels;
      itemQuantities = values;
      labelCount = itemValues.length;
      // Each menu row takes the font height plus 5 pixels. The visible count never exceeds the
      // number of rows.
      visibleListCount = menuHeight / (mediumFont.getHeight() + 5);
      visibleListCount = Math.min(visibleListCount, labelCount);
      listScrollIndex = 0;
      labelOne = playerName;
      // Item number 0 shows the same string as both the count and the name.
      if (rankings[tableIndex].rank == 0) {
         labelTwo = getString(570360235);
         rankText = new StringBuffer().append(getString(570360235)).append(" ").toString();
      } else {
         rankText = new StringBuffer().append(rankings[tableIndex].points).append(" ").toString();
         labelTwo = new StringBuffer().append(rankings[tableIndex].rank).append("").toString();
      }

      hintText = null;
      int id = rankings[tableIndex].id;

      // An unavailable song replaces the item's own description with the locked text. A song that
      // is not found keeps the item's description.
      for(int i = 0; i < songs.length; ++i) {
         if (id == songs[i].id) {
            if (!songs[i].available) {
               hintText = getString(570360346);
            }
            break;
         }
      }

      if (hintText == null) {
         hintText = rankings[tableIndex].title;
      }

      resetTextScroll();
   }

   /**
    * Each sprite is created once and kept for later screens. The measure calls read the width or
    * height from the shared Sprite.bounds array right after measuring.
    */
   private static void initIcons() {
      if (checkIcon == null) {
         checkIcon = new AnimatedSprite(3, 0);
         checkIcon.setAnimation(12);
         checkIcon.setPosition(0, 0);
         checkIcon.computeBounds();
         scrollMode = AnimatedSprite.bounds[4];
      }

      if (boxIcon == null) {
         boxIcon = new AnimatedSprite(3, 0);
         boxIcon.setAnimation(14);
         boxIcon.setPosition(0, 0);
      }

      if (lockIcon == null) {
         lockIcon = new AnimatedSprite(3, 0);
         lockIcon.setAnimation(13);
         lockIcon.setPosition(0, 0);
      }

      if (arrowIcon == null) {
         arrowIcon = new AnimatedSprite(3, 0);
         arrowIcon.setAnimation(15);
         arrowIcon.setPosition(0, 0);
         arrowIcon.computeBounds();
         // The target offset is half the sprite width plus 2 pixels of gap.
         arrowGap = (AnimatedSprite.bounds[4] >> 1) + 2;
      }

      if (firstButton == null) {
         firstButton = new AnimatedSprite(3, 0);
         firstButton.setAnimation(30);
         firstButton.setPosition(0, 0);
      }

      if (centerIconSprite == null) {
         centerIconSprite = new AnimatedSprite(3, 0);
         centerIconSprite.setAnimation(31);
         centerIconSprite.setPosition(0, 0);
      }

      if (rightIconSprite == null) {
         rightIconSprite = new AnimatedSprite(3, 0);
         rightIconSprite.setAnimation(32);
         rightIconSprite.setPosition(0, 0);
      }

      if (fourthButton == null) {
         fourthButton = new AnimatedSprite(3, 0);
         fourthButton.setAnimation(33);
         fourthButton.setPosition(0, 0);
      }

      if (fifthButton == null) {
         fifthButton = new AnimatedSprite(3, 0);
         fifthButton.setAnimation(34);
         fifthButton.setPosition(0, 0);
      }

      if (sixthButton == null) {
         sixthButton = new AnimatedSprite(3, 0);
         sixthButton.setAnimation(35);
         sixthButton.setPosition(0, 0);
      }

      if (highlightIcon == null) {
         highlightIcon = new AnimatedSprite(3, 0);
         highlightIcon.setAnimation(36);
         highlightIcon.setPosition(0, 0);
         highlightIcon.computeBounds();
         iconHeight = AnimatedSprite.bounds[5];
      }

   }

   private static void showPanel(String title, FontRenderer font) {
      // Default frame values come from screen proportions. The layout region then overwrites all
      // four values.
      int[] frame = new int[areaFieldCount];
      frame[0] = 0;
      frame[areaTopIndex] = screenHeight / 5;
      frame[areaWidthIndex] = screenWidth - 10;
      frame[areaHeightIndex] = (screenHeight << 2) / 5 - padding;
      selectLayer(50331913);
      int page = cursorStyle;
      camera.seekSequence(page);
      int frameId = bodyLayer;
      Bounds bounds = camera.getPlacedLayer(frameId);
      frame[0] = bounds.getX();
      frame[areaTopIndex] = bounds.getY();
      frame[areaWidthIndex] = bounds.getWidth();
      frame[areaHeightIndex] = bounds.getHeight();
      camera.seekSequence(0);
      showList((int[][])null, title, font, frame[0], frame[areaWidthIndex], frame[areaHeightIndex]);
   }

   private static void showList(int[][] data, String title, FontRenderer font, int x, int width, int height) {
      resetAll();
      listActive = true;
      // Marks each song as owned or pending so the list can show status icons.
      if (connected) {
         rowState = new int[songs.length];
         rowIcons = new int[songs.length];
         rowSpecial = new int[songs.length];
         if (Options.ready) {
            for(int i = 0; i < rowSpecial.length; ++i) {
               if (Options.slotIndex(songs[i].id) != -1) {
                  // In modes 0 and 2 a catalogued song is shown at the higher status 2. In other
                  // modes it is shown at status 1.
                  if (downloadFormat == 0 || downloadFormat == 2) {
                     rowState[i] = 2;
                     rowSpecial[i] = 2;
                     continue;
                  }

                  rowState[i] = 1;
                  rowSpecial[i] = 1;
               } else {
                  rowState[i] = 0;
                  rowSpecial[i] = 0;
               }
            }
         }

         for(int i = 0; i < ColorPalette.audioIds.length; ++i) {
            if (ColorPalette.audioIds[i] != 0) {
               for(int row = 0; row < rowIcons.length; ++row) {
                  if (songs[row].id == ColorPalette.songIds[i]) {
                     // The masked flag bits mark an entry as status 2, and anything else as status
                     // 1. A song that has no catalog status takes the inventory status. Catalog
                     // status 1 is raised to 2 only in pendingStatus, not in rowStatus.
                     if ((ColorPalette.audioIds[i] & 0x1f000000) == 167772160) {
                        if (rowState[row] == 0) {
                           rowState[row] = 2;
                        }

                        rowIcons[row] = 2;
                     } else {
                        if (rowState[row] == 0) {
                           rowState[row] = 1;
                        }

                        rowIcons[row] = 1;
                     }
                  }
               }
            }
         }
      }

      columnWidths = data;
      headerText = title;
      rowFont = font;
      songListX = x;
      songListWidth = width;
      songListHeight = height;
      initIcons();
      sliderMax = songs.length;
      // The expanded row holds the choice sprites plus two text lines, with 8 pixels of padding.
      highlightHeight = iconHeight + (rowFont.getHeight() << 1) + 8;
      // A selection left over from a longer list is reset to the top rather than pointing past the
      // end.
      if (levelCount >= sliderMax) {
         firstVisible = 0;
         levelCount = 0;
      }

      sliderRange = countRowsFrom(firstVisible);
      sliderRange = Math.min(sliderRange, sliderMax);

      // Scrolls until the selected row is visible.
      while(levelCount > firstVisible + sliderRange - 1 || levelCount < firstVisible) {
         if (levelCount > firstVisible + sliderRange - 1) {
            firstVisible++;
         } else {
            firstVisible--;
         }
         sliderRange = countRowsFrom(firstVisible);
         sliderRange = Math.min(sliderRange, sliderMax);
      }

      pulseTimer = highlightHeight;
      listReady = true;
      listShown = true;
      if (connected && (downloadFormat == 0 || downloadFormat == 2)) {
         preview = new GameEngine(loadResourceBytes(33554925));
      }

      unavailableSongText = getString(570360346);
      columnLabels = new String[]{getString(570360068), getString(570360069), getString(570360070)};
   }

   private static void drawList(Graphics g) {
      if (!listActive) {
         return;
      }

      int[] frame = new int[areaFieldCount];
      int lineHeight = rowFont.getHeight();
      resetClip(g);
      fillScreen(g, 1516846);
      paintLayer(g);
      paintTitle(g, headerText);
      if (!readFrameBounds(bodyLayer, frame)) {
         return;
      }

      int y = frame[areaTopIndex];
      int indent = scrollMode + 2;

      for(int row = firstVisible; row < firstVisible + sliderRange; ++row) {
         Song song = songs[row];
         // Scroll directions 0 and 2 move the extra space of the expanding row before the row is
         // drawn, while direction 1 moves it after. In both cases the total height stays at
         // expandedHeight while expandHeight changes.
         if (timerElapsed == 2 || timerElapsed == 0) {
            if (levelCount == row) {
               y += highlightHeight - pulseTimer;
            }

            if (levelCount + 1 == row) {
               y += pulseTimer;
            }
         }

         if (song.startsGroup) {
            String group;
            // A group name of a single double quote is shown as "???".
            if ((group = song.texts[3]).equals("\"")) {
               group = "???";
            }

            fontRenderer.drawString(g, group, screenCenterX, y, 17);
            y += fontRenderer.getHeight();
         }

         if (levelCount == row) {
            paintRule(g, songListX + indent, y, songListWidth - indent, rowFont);
            if (connected) {
               if (rowState[row] == 0) {
                  firstButton.setAnimation(33);
                  centerIconSprite.setAnimation(34);
                  rightIconSprite.setAnimation(35);
               } else {
                  firstButton.setAnimation(30);
                  centerIconSprite.setAnimation(31);
                  rightIconSprite.setAnimation(32);
               }
            }
         }

         // With modeFlags[2] set, status icons are drawn only for rows below unlockedCount.
         if (connected && rowState[row] != 0 && (!flags[2] || flags[2] && row < demoSongLimit)) {
            checkIcon.draw(g, songListX, y + rowFont.getHeight() / 2 - scrollMode / 2);
            if (rowState[row] == 2 && preview != null) {
               preview.drawSprite(g, songListX, y + rowFont.getHeight() / 2);
            }
         }

         if (song.available) {
            if (levelCount == row) {
               drawTextScrolled(g, song.texts[0], songListX + indent, y, songListWidth - indent, rowFont, 20);
            } else {
               pushClip(g);
               g.setClip(songListX + indent, y, songListWidth - indent, rowFont.getHeight());
               rowFont.drawString(g, song.texts[0], songListX + indent, y, 20);
               popClip(g);
            }
         } else {
            rowFont.drawString(g, unavailableSongText, songListX + indent, y, 20);
         }

         y += rowFont.getHeight();
         // The selected row expands to show the three choices and the score line.
         if (levelCount == row) {
            pushClip(g);
            g.setClip(0, y, screenWidth, pulseTimer);
            int choiceY = y + iconHeight;
            cursorIcon.setPosition(screenWidth / 5, choiceY);
            if (selectedColumn == 0) {
               highlightIcon.setPosition(screenWidth / 3, choiceY);
               highlightIcon.draw(g);
            }

            firstButton.setPosition(screenWidth / 3, choiceY);
            firstButton.draw(g);
            if (selectedColumn == 1) {
               highlightIcon.setPosition(screenCenterX, choiceY);
               highlightIcon.draw(g);
            }

            centerIconSprite.setPosition(screenCenterX, choiceY);
            centerIconSprite.draw(g);
            if (selectedColumn == 2) {
               highlightIcon.setPosition((screenWidth << 1) / 3, choiceY);
               highlightIcon.draw(g);
            }

            rightIconSprite.setPosition((screenWidth << 1) / 3, choiceY);
            rightIconSprite.draw(g);
            deleteIcon.setPosition((screenWidth << 2) / 5, choiceY);
            int labelY = choiceY + lineHeight;
            rowFont.drawString(g, columnLabels[selectedColumn], songListX + indent, labelY, 20);
            if (gameMode != 1) {
               // Goals and scores are indexed first by difficulty and then by the selected choice,
               // which ranges from 0 to 2.
               String goal = new StringBuffer().append("\\").append(songs[row].goals[difficulty][selectedColumn]).toString();
               int right = songListX + songListWidth;
               labelFont.drawString(g, new StringBuffer().append("").append(songs[row].scores[difficulty][selectedColumn]).toString(), songListX + indent + 50, labelY, 20);
               labelFont.drawString(g, goal, right, labelY, 24);
               // The target sprite sits to the left of the right-aligned goal text, with
               // targetOffset as half the sprite width plus 2 pixels.
               int targetX = right - (labelFont.stringWidth(goal) + arrowGap);
               arrowIcon.setPosition(targetX, labelY + (labelFont.getHeight() >> 1));
               arrowIcon.draw(g);
            }

            int lineY = labelY + (lineHeight + 2);
            g.setColor(0, 106, 133);

            // Draws a dashed rule made of 6-pixel dashes every 8 pixels across the list width.
            for(int dashX = songListX + indent; dashX < songListX + songListWidth; dashX += 8) {
               g.fillRect(dashX, lineY, 6, 2);
            }

            popClip(g);
         }

         // Spacing of 8 pixels is added between rows but not after the last visible row, which
         // matches the cost per row in countRowsFrom.
         if (row != firstVisible + sliderRange - 1) {
            y += 8;
         }

         if (timerElapsed == 1) {
            if (levelCount == row) {
               y += pulseTimer;
            }

            if (levelCount + 1 == row) {
               y += highlightHeight - pulseTimer;
            }
         }
      }

      // The scroll bar position is a percentage. With 11 songs and row 5 selected it is 5 * 100 /
      // 10 = 50. A list with a single song divides by zero here.
      drawScrollBar(g, levelCount * 100 / (sliderMax - 1));
   }

   private static int countRowsFrom(int start) {
      // The budget reserves room for one expanded row and one text line. Each row costs one line
      // plus 8 pixels of spacing, and a group header costs one more header line.
      int remaining = songListHeight - highlightHeight - rowFont.getHeight();
      int count = 0;

      while(remaining > 0 && start + count < songs.length) {
         Song song = songs[start + count];
         remaining -= rowFont.getHeight() + 8;
         if (song.startsGroup) {
            remaining -= fontRenderer.getHeight();
         }

         checkIcon.computeBounds();
         // A row still counts when it overflows the budget by less than the status sprite height,
         // so a partly visible last row is shown. The loop still subtracts for rows it rejects,
         // and it ends once the budget is used up.
         if (remaining > -AnimatedSprite.bounds[5]) {
            ++count;
         }
      }

      return count;
   }

   private static void showBox(String text, String title, FontRenderer font, int style) {
      int[] frame = new int[areaFieldCount];
      frame[0] = screenWidth / 8;
      frame[areaTopIndex] = screenCenterY >> 1;
      frame[areaWidthIndex] = (screenWidth << 2) / 5;
      frame[areaHeightIndex] = screenHeight * 5 / 8;
      selectLayer(50331912);
      int page = cursorStyle;
      camera.seekSequence(page);
      readFrameBounds(bodyLayer, frame);
      camera.seekSequence(0);
      // Keeps the box within 4/5 of the screen width and 3/4 of its height, centred.
      if (frame[areaWidthIndex] > (screenWidth << 2) / 5) {
         frame[0] += frame[areaWidthIndex] - (screenWidth << 2) / 5 >> 1;
         frame[areaWidthIndex] = (screenWidth << 2) / 5;
      }

      if (frame[areaHeightIndex] > screenHeight * 3 / 4) {
         frame[areaTopIndex] = frame[areaTopIndex] + (frame[areaHeightIndex] - screenHeight * 3 / 4 >> 1);
         frame[areaHeightIndex] = screenHeight * 3 / 4;
      }

      boxAnchor = style;
      initBox(text, title, font, frame[0], frame[areaTopIndex], frame[areaWidthIndex], frame[areaHeightIndex]);
      // Long texts scroll several lines per step so that about 35 steps cover the overflow, and
      // never more than one page per step. With 10 visible lines and 150 total, the step is
      // min(10, 140 / 35 + 1) = 5.
      if (lineCount - linesPerPage > 35) {
         scrollStep = Math.min(linesPerPage, (lineCount - linesPerPage) / 35 + 1);
         return;
      }

      scrollStep = 1;
   }

   private static void initBox(String text, String title, FontRenderer font, int x, int y, int width, int height) {
      resetAll();
      boxActive = true;
      boxTitle = text;
      boxMessage = title;
      secondaryBox = font;
      boxLeft = x;
      boxTop = y;
      boxWidth = width;
      boxHeight = height;
      textLines = secondaryBox.wrap(text, boxWidth);
      // The line count is taken from the second row of the wrapped result.
      lineCount = textLines[1].length;
      // The number of visible lines is clamped to the line count, so short texts do not reserve
      // empty rows.
      linesPerPage = Math.min(boxHeight / secondaryBox.getHeight(), lineCount);
      firstLine = 0;
      boxReady = true;
      boxShown = true;
   }

   private static Song[] readSongs(DataInputStream in, boolean markLoaded) throws IOException {
      if (in == null) {
         return null;
      } else {
         short count;
         // The count is a signed short, so a stored value above 32767 reads as negative, and
         // creating the array then throws NegativeArraySizeException.
         Song[] records = new Song[count = in.readShort()];

         for(int i = 0; i < count; ++i) {
            Song song;
            // One failed record read discards the whole list. The caller receives null, not a
            // partial array.
            if (!(song = new Song()).read(in)) {
               return null;
            }

            song.prepare();
            records[i] = song;
         }

         // Sorts by order: one bubble pass brings the smallest to the front, then insertion sort.
         for(int i = records.length - 1; i > 0; --i) {
            if (records[i].order < records[i - 1].order) {
               Song swap = records[i - 1];
               records[i - 1] = records[i];
               records[i] = swap;
            }
         }

         // Insertion sort starts at 2 because index 0 already holds the minimum and a one-element
         // prefix is sorted. The inner loop needs no lower bound check because records[0] is never
         // larger than current. Equal orders keep their relative order, so the sort is stable.
         for(int i = 2; i < records.length; ++i) {
            int pos = i;
            Song current = records[i];

            // Shifts each larger record one slot to the right until current's position is found.
            // For orders [1, 5, 3], current = 3 moves 5 to index 2 and lands at index 1.
            for(; current.order < records[pos - 1].order; --pos) {
               records[pos] = records[pos - 1];
            }

            records[pos] = current;
         }

         if (markLoaded) {
            recordsDirty = true;
         }

         return records;
      }
   }

   static Song[] mergeSongs(Song[] local, Song[] remote) {
      // An empty local list is treated like no list, so the stored copy is loaded in its place and
      // an empty array is never saved over it.
      if (local != null && local.length == 0) {
         local = null;
      }

      // When local songs are given they are persisted first, so the record store always reflects
      // the latest local list before the merge.
      if (local == null) {
         local = loadSongs();
      } else {
         saveSongs(local);
      }

      if (local == null && remote == null) {
         return null;
      } else if (remote != null && local != null) {
         Vector merged = new Vector();
         Vector added = new Vector();
         int groupCount = 0;

         for(int i = 0; i < remote.length; ++i) {
            boolean found = false;
            if (remote[i].startsGroup) {
               ++groupCount;
            }

            for(int j = 0; j < local.length; ++j) {
               if (remote[i].id == local[j].id) {
                  found = true;
                  break;
               }
            }

            if (!found) {
               added.addElement(remote[i]);
            }
         }

         // If every remote id already exists locally, the local array itself is returned
         // unchanged. Nothing is copied.
         if (added.size() == 0) {
            return local;
         } else {
            // If the remote list has no group headers, new songs go before all local ones in
            // remote order.
            if (groupCount == 0) {
               merged = added;

               for(int i = 0; i < local.length; ++i) {
                  merged.addElement(local[i]);
               }
            } else {
               // New songs are inserted after the local group header of the same name.
               for(int i = 0; i < local.length; ++i) {
                  merged.addElement(local[i]);
                  if (local[i].startsGroup) {
                     boolean inGroup = false;

                     // The added list is scanned in remote order. Songs join the group after the
                     // remote header whose name matches this local header, and collection stops at
                     // the next remote header with a different name. Added songs under an
                     // unmatched header, or before the first header, are not in merged.
                     for(int j = 0; j < added.size(); ++j) {
                        Song song;
                        if ((song = (Song)added.elementAt(j)).startsGroup) {
                           if (inGroup && !song.texts[3].equals(local[i].texts[3])) {
                              break;
                           }

                           if (song.texts[3].equals(local[i].texts[3])) {
                              inGroup = true;
                           }
                        }

                        if (inGroup) {
                           // The inserted songs lose their header flag and group name, so the
                           // local header stays the only one for that group in the merged list.
                           song.startsGroup = false;
                           song.texts[3] = null;
                           merged.addElement(song);
                        }
                     }
                  }
               }
            }

            Song[] result = new Song[merged.size()];

            for(int i = 0; i < result.length; ++i) {
               result[i] = (Song)merged.elementAt(i);
            }

            return result;
         }
      } else if (local == null) {
         return remote;
      } else {
         return local;
      }
   }

   /**
    * The song that clearing song id opens: the next one in the list, unless it is open already.
    * Its row is kept in unlockedSongRow; 0 means none.
    */
   private static int nextLockedSongId(int id) {
      unlockedSongRow = -1;
      if (findSong(id) != null && currentIndex + 1 < songs.length && !songs[currentIndex + 1].unlocked) {
         unlockedSongRow = currentIndex + 1;
         return songs[unlockedSongRow].id;
      }

      return 0;
   }

   private static Song findSong(int id) {
      if (songs != null) {
         for(int i = 0; i < songs.length; ++i) {
            if (songs[i].id == id) {
               currentIndex = i;
               return songs[i];
            }
         }
      }

      return null;
   }

   private static void saveSongs(Song[] records) {
      ByteArrayOutputStream byteStream = null;
      DataOutputStream dataStream = null;

      try {
         byteStream = new ByteArrayOutputStream();
         dataStream = new DataOutputStream(byteStream);
         // A leading boolean tells whether a count and records follow. An empty or null list is
         // stored as false alone, which loadSongs reads back as null.
         if (records != null && records.length > 0) {
            dataStream.writeBoolean(true);
            dataStream.writeShort((short)records.length);

            for(int i = 0; i < records.length; ++i) {
               records[i].write(dataStream);
            }
         } else {
            dataStream.writeBoolean(false);
         }

         byteStream.close();
         byteStream.close();
         writeRecord(1, 2, byteStream.toByteArray());
      } catch (IOException e) {
      } finally {
         try {
            if (byteStream != null) {
               byteStream.close();
            }

            if (dataStream != null) {
               dataStream.close();
            }
         } catch (IOException e) {
         }

      }

   }

   private static Song[] loadSongs() {
      Song[] records = null;

      if (hasRecordStore(1)) {
         ByteArrayInputStream byteStream = null;
         DataInputStream dataStream = null;

         try {
            byte[] data = readRecord(1, 2);

            if (data == null) {
               return null;
            }
            byteStream = new ByteArrayInputStream(data);
            dataStream = new DataInputStream(byteStream);

            // A false header means no records were stored, and it gives null the same way as a
            // missing or unreadable record.
            if (dataStream.readBoolean()) {
               // Records loaded from storage are not flagged as loaded, unlike those read by
               // callers that pass true.
               records = readSongs(dataStream, false);
               return records;
            } else {
               return null;
            }
         } catch (IOException e) {
            return null;
         } finally {
            try {
               if (byteStream != null) {
                  byteStream.close();
               }
               if (dataStream != null) {
                  dataStream.close();
               }
            } catch (IOException e) {
            }
         }
      }

      return records;
   }


    /**
     * Advances one frame by delta milliseconds. A nonzero nextScreenState at the end is handed to
     * processState, so zero always means "stay on this screen".
     */
    private static void updateState(int delta) {
        if (animating) {
            updateDots(delta);
        }
        if (isKeyTriggered(1048576)) {
            toggleState = !toggleState;
        }
        handleInput(delta);
        // action takes key flag 16 alone, while select also accepts 4194304 and back accepts
        // either 8388608 or 2097152. Code that checks action therefore ignores the second select
        // key.
        boolean action = isKeyTriggered(16);
        boolean back = isKeyTriggered(8388608) || isKeyTriggered(2097152);
        boolean select = isKeyTriggered(16) || isKeyTriggered(4194304);
        // When timer 2 expires, sounds stop and keySoundsOn is set. From then on, key presses can
        // trigger the click sound played further down.
        if (isActive(2) && updateTimer(2, delta)) {
            stopAll();
            keySoundsOn = true;
        }
        if (!noSfx && keySoundsOn && back && rightIndex != -1) {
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
            layerDirty = select;
            layerVisible = back;
            action = false;
            back = false;
            select = false;
            advanceState();
        } else if (cursorStyle == 4) {
            action = false;
            select = layerDirty;
            back = layerVisible;
            layerDirty = false;
            layerVisible = false;
            cursorStyle = -1;
            resetCursor();
            animOffset = -1000;
        }
        if (screenState == 29 && cheatsEnabled) {
            updateComboKey();
        }
        // anchorX and anchorY are reset from the title values on every frame. The intro state 9
        // below overrides them only while it is active.
        anchorX = titleX;
        anchorY = titleTop;
        int nextScreenState = 0;
        // A state override from checkStateOverride takes priority, and all other input handling is
        // skipped for that frame.
        if (flags[2]) {
            nextScreenState = nextState(delta);
        }
        if (nextScreenState != 0) {
        } else if (screenState >= 100) {
            if (softKeyHeight > 0 && gameScreen == 101) {
                if ((repeatTicks += delta) > 500) {
                    repeatTicks = repeatTicks - 500;
                    softKeyHeight--;
                }
            }
            nextScreenState = updatePlayScreens(delta);
        } else {
            // Back from 46 clears historySize and returns to 18. With screens in the history, back goes to
            // screen 1. On 18 itself, back opens the exit dialog (state 30).
            if (back) {
                if (screenState == 46) {
                    historySize = 0;
                    nextScreenState = 18;
                } else if (screenState == 29) {
                    // Back from the pause menu goes on where the game stopped (gameScreen), into
                    // play through the countdown (111).
                    nextScreenState = gameScreen == 101 ? 111 : gameScreen;
                } else if (historySize > 0) {
                    nextScreenState = 1;
                } else if (screenState == 18) {
                    menuMessages[0] = getString(570360371);
                    if (flags[2]) {
                        finished = true;
                        dialogNext = 32;
                        nextScreenState = 30;
                        pushHistory(screenState);
                    } else {
                        dialogNext = 39;
                        nextScreenState = 30;
                        pushHistory(screenState);
                    }
                } else if (flags[2] && back && (screenState == 32 || screenState == 33)) {
                    nextScreenState = 18;
                }
            }
            // Select is ignored when back is held in the same frame.
            if (select && !back) {
                int index = getCursor();
                String item = getCurrentItem();
                switch (screenState) {
                    case 18:
                        // MenuItem items are matched by localized text from readString, so each
                        // comparison below depends on the string table giving distinct entries.
                        returnTarget = listCursor;
                        if (item.equals(getString(570360386))) {
                            gameMode = (byte) 0;
                            // When connected with no local player id yet, the flow goes to name
                            // entry (48) first and records 46 as the screen to return to.
                            if ((connected) && localPlayerId == -1) {
                                nextScreenState = 48;
                                pendingScreen = 46;
                            } else {
                                nextScreenState = 46;
                            }
                        } else if (item.equals(getString(570360402))) {
                            gameMode = (byte) 1;
                            if ((connected) && localPlayerId == -1) {
                                nextScreenState = 48;
                                pendingScreen = 46;
                            } else {
                                nextScreenState = 46;
                            }
                        } else if (item.equals(getString(570360322))) {
                            gameMode = (byte) 0;
                            // The demo skips the difficulty list (46): it plays the first one.
                            difficulty = (byte) 0;
                            nextScreenState = 55;
                        } else if (item.equals(getString(570360309))) {
                            nextScreenState = 51;
                        } else if (item.equals(getString(570360269))) {
                            nextScreenState = 50;
                        } else if (item.equals(getString(570360203))) {
                            if (flags[2]) {
                                nextScreenState = 34;
                            } else {
                                if (connected) {
                                    if (localPlayerId == -1) {
                                        nextScreenState = 48;
                                        pendingScreen = 19;
                                    } else {
                                        buttonEnabled = false;
                                        menuMessages[0] = new StringBuffer().append(getString(570360334)).append("|").append(getString(570360270)).toString();
                                        dialogNext = 19;
                                        altMenuState = 18;
                                        nextScreenState = 30;
                                    }
                                }
                            }
                        } else if (item.equals(getString(570360363))) {
                            nextScreenState = 22;
                            hasLoadedMenu = true;
                        } else if (item.equals(levelName == null ? getString(570360307) : levelName)) {
                            nextScreenState = 35;
                        } else if (flags[2] && item.equals(menuMessages[3])) {
                            nextScreenState = 32;
                        } else if (item.equals(getString(570360351))) {
                            nextScreenState = 61;
                        } else if (item.equals(getString(570360285))) {
                            nextScreenState = 56;
                        } else if (item.equals(getString(570360308))) {
                            nextScreenState = 57;
                        } else if (item.equals("Test")) {
                            nextScreenState = 58;
                        } else {
                            menuMessages[0] = getString(570360371);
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
                        if (item.equals(getString(570360304))) {
                            menuMessages[0] = getString(570360356);
                            dialogNext = 62;
                            nextScreenState = 30;
                        }
                        if (item.equals(getString(570360297))) {
                            menuMessages[0] = Options.enabled ? getString(570360324) : getString(570360218);
                            dialogNext = 24;
                            nextScreenState = 30;
                            break;
                        }
                        if (!noSound) {
                            if (item.startsWith(getString(570360189))) {
                                nextScreenState = 54;
                            } else if (item.startsWith(getString(570360313))) {
                                toggleSoundOrVibration(false);
                            }
                        }
                        if (!noVibrationFlag && item.startsWith(getString(570360221))) {
                            toggleSoundOrVibration(true);
                        }
                        buildOptionsMenu();
                        listEntries = optionRows;
                        showList(optionRows, getString(570360363));
                        setCursor(index);
                        break;
                    case 25:
                        // The result of this first property lookup is discarded.
                        getProperty("Glu-Key-Trans", null);
                        String keyTable;
                        // A "Glu-Control-Table" property holds the control labels separated by '~'
                        // (126). Any failure while copying them is ignored, so controlTable can
                        // end up only partly filled.
                        if ((keyTable = getProperty("Glu-Control-Table", null)) != null && !keyTable.equals("")) {
                            try {
                                String[] parts = split(keyTable, 126);
                                for (int i = 0; i < parts.length || i < controlTable.length; i++) {
                                    controlTable[i] = parts[i];
                                }
                            } catch (Exception ignored) {
                            }
                        } else {
                            controlTable[0] = getString(570360380);
                            controlTable[1] = getString(570360327);
                            controlTable[2] = getString(570360390);
                            controlTable[3] = getString(570360380);
                            controlTable[4] = getString(570360327);
                            controlTable[5] = getString(570360390);
                            controlTable[6] = getString(570360333);
                            controlTable[7] = getString(570360332);
                            controlTable[8] = getString(570360330);
                            controlTable[9] = getString(570360225);
                            controlTable[10] = getString(570360296);
                        }
                        // Remember the string ids of the chosen entry and its description
                        if (item.equals(getString(570360273))) {
                            helpTitleId = 570360273;
                            helpTextId = 570360205;
                        } else if (item.equals(getString(570360145))) {
                            helpTitleId = 570360145;
                            helpTextId = 570360146;
                        } else if (item.equals(getString(570360152))) {
                            helpTitleId = 570360152;
                            helpTextId = 570360153;
                        } else if (item.equals(getString(570360214))) {
                            helpTitleId = 570360214;
                            helpTextId = 570360266;
                        } else if (item.equals(getString(570360338))) {
                            helpTitleId = 570360338;
                            helpTextId = 570360357;
                        } else if (item.equals(getString(570360245))) {
                            helpTitleId = 570360245;
                            helpTextId = 570360274;
                        }
                        nextScreenState = 26;
                        break;
                    case 29:
                        // Starting a song closes the player in musicId. When connected, it also
                        // decides whether the song can be loaded (nonzero count in ColorPalette)
                        // and whether an HQ track exists.
                        if (item.equals(getString(570360200))) {
                            closePlayer(musicId);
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
                                    if (ColorPalette.builtIn[songSlot] != 0) {
                                        canLoad = true;
                                    }
                                }
                                if (Options.enabled) {
                                    int hqIndex = Options.slotIndex(currentSong.id);
                                    if (hqIndex >= 0) {
                                        hasHqTrack = true;
                                    }
                                }
                            }
                            nextScreenState = 100;
                        } else if (item.equals(getString(570360211))) {
                            menuMessages[0] = getString(570360371);
                            dialogNext = 47;
                            nextScreenState = 30;
                        } else if (item.equals(getString(570360189))) {
                            nextScreenState = 54;
                        } else if (item.startsWith(getString(570360363))) {
                            nextScreenState = 22;
                            hasLoadedMenu = false;
                        } else if (item.startsWith(getString(570360313))) {
                            toggleSoundOrVibration(false);
                            buildPauseMenu();
                            nextScreenState = 29;
                        } else if (item.equals(getString(570360187))) {
                            menuMessages[0] = getString(570360372);
                            prepareMainMenu();
                            dialogNext = 18;
                            nextScreenState = 30;
                        } else if (item.equals(getString(570360223))) {
                            nextScreenState = 25;
                        } else if (item.equals(getString(570360285))) {
                            nextScreenState = 56;
                        }
                        // Pressed flags are cleared after every pause-menu action, so one press
                        // cannot trigger a second item on the next frame.
                        releaseKey(-1);
                        break;
                    case 46:
                        if (item.equals(getString(570360065))) {
                            difficulty = (byte) 0;
                        } else if (item.equals(getString(570360066))) {
                            difficulty = (byte) 1;
                        } else if (item.equals(getString(570360067))) {
                            difficulty = (byte) 2;
                        }
                        // The online dialog is shown only once per session, because songListLoaded is
                        // set after the song list loads.
                        if (connected && !songListLoaded) {
                            buttonEnabled = false;
                            menuMessages[0] = new StringBuffer().append(getString(570360334)).append("|").append(getString(570360270)).toString();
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
                        styleIndex = currentItem;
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
                        if (item.startsWith(getString(570360387))) {
                            toggled = true;
                            showDebugInfo = !showDebugInfo;
                        } else if (item.startsWith(getString(570360347))) {
                            toggled = true;
                            option2On = !option2On;
                        } else if (item.startsWith(getString(570360381))) {
                            toggled = true;
                            autoPlay = !autoPlay;
                        } else if (item.startsWith(getString(570360300))) {
                            toggled = true;
                            aborted = !aborted;
                        } else if (item.startsWith(getString(570360406))) {
                            toggled = true;
                            hasBonus = !hasBonus;
                        } else if (item.startsWith("Single key press: ")) {
                            toggled = true;
                            singleKeyPress = !singleKeyPress;
                        } else if (item.startsWith(getString(570360254))) {
                            toggled = true;
                            allHidden = !allHidden;
                        } else if (item.startsWith(getString(570360259))) {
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
                        } else if (item.startsWith(getString(570360365))) {
                            toggled = true;
                            canUseBonus = !canUseBonus;
                        }
                        if (toggled) {
                            buildCheatMenu();
                            showList(cheatRows, getString(570360285));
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
                            prepareMidi = !prepareMidi;
                        } else if (item.startsWith("Prepare HQ")) {
                            changed = true;
                            prepareHq = !prepareHq;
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
                            buildSyncMenu();
                            showList(syncRows, getString(570360308));
                            setCursor(index);
                        }
                        break;
                    case 61:
                        if (item.equals(getString(570360223))) {
                            nextScreenState = 25;
                        } else if (item.equals(getString(570360183))) {
                            nextScreenState = 27;
                        }
                        break;
                }
                // Every screen except the pause menu (29) is pushed onto the back history before
                // leaving.
                if (nextScreenState != 0) {
                    if (nextScreenState != 29) {
                        pushHistory(screenState);
                    }
                }
                // The second switch also handles screens that have no entry in the first switch.
                // Cases that appear in both, such as 47, run twice in the same frame.
                switch (screenState) {
                    case 4:
                        selectLocale(localeNames[index]);
                        lastSelection = localeNames[index];
                        nextScreenState = 5;
                        break;
                    case 30:
                        // "Yes" in a confirm dialog goes to dialogNext; any other item goes to
                        // altMenuState. For the online prompts (55, 19), buttonEnabled records
                        // whether the player confirmed.
                        nextScreenState = item.equals(getString(570360383)) ? dialogNext : altMenuState;
                        if ((startPressed = item.equals(getString(570360383))) && dialogNext == 18) {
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
                            if (songs[levelCount].available) {
                                int songIndex = levelCount;
                                songPart = (byte) selectedColumn;
                                currentSong = songs[songIndex];
                                if (connected) {
                                    keyEnabled = false;
                                    buttonEnabled = false;
                                    gameState = 2;
                                    canLoad = false;
                                    hasHqTrack = false;
                                    currentIndex = -1;
                                    if (rowIcons[songIndex] > 0) {
                                        canLoad = true;
                                    } else {
                                        canLoad = false;
                                    }
                                    if (Options.enabled) {
                                        if (rowSpecial[songIndex] > 0) {
                                            hasHqTrack = true;
                                        } else {
                                            hasHqTrack = false;
                                        }
                                    }
                                    // Chart data already loaded for this song id skips the
                                    // download prompt.
                                    boolean sameTrackLoaded = currentSong.id == lastTrackId && chartData != null && chartData[1] != null;
                                    // A download confirmation (63) is requested only with download format
                                    // 0 or 2, when only the standard track is available and its
                                    // row flag is exactly 1.
                                    if ((downloadFormat == 0 || downloadFormat == 2) && canLoad && !hasHqTrack && rowIcons[songIndex] == 1 && !sameTrackLoaded) {
                                        menuMessages[0] = new StringBuffer().append(getString(570360334)).append("|").append(getString(570360258)).toString();
                                        dialogNext = 100;
                                        altMenuState = 100;
                                        nextScreenState = 63;
                                        pushHistory(screenState);
                                    } else if (canLoad || hasHqTrack) {
                                        nextScreenState = 100;
                                    } else {
                                        menuMessages[0] = new StringBuffer().append(getString(570360334)).append("|").append(getString(570360270)).toString();
                                        dialogNext = 100;
                                        altMenuState = 47;
                                        nextScreenState = 30;
                                        pushHistory(screenState);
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
                            menuMessages[0] = new StringBuffer().append(getString(570360334)).append("|").append(getString(570360270)).toString();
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
                            historySize -= 3;
                        }
                        break;
                    // Volume levels go from 100 down to 20 in steps of 20. The mute item stops all
                    // sound and turns soundOn off; the other items apply the volume and replay
                    // the preview when soundOn is on.
                    case 54:
                        if (item.equals(getString(570360354))) {
                            volumeSetting = 100;
                            targetVolume = 100;
                        } else if (item.equals(getString(570360320))) {
                            volumeSetting = 80;
                            targetVolume = 80;
                        } else if (item.equals(getString(570360066))) {
                            volumeSetting = 60;
                            targetVolume = 60;
                        } else if (item.equals(getString(570360213))) {
                            volumeSetting = 40;
                            targetVolume = 40;
                        } else if (item.equals(getString(570360396))) {
                            volumeSetting = 20;
                            targetVolume = 20;
                        } else {
                            item.equals(getString(570360186));
                        }
                        if (item.equals(getString(570360186))) {
                            stopAll();
                            soundOn = false;
                        } else {
                            setVolume(targetVolume);
                            if (soundOn) {
                                stopAll();
                                playSound(184549856);
                            } else {
                                toggleSoundOrVibration(false);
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
                        keyEnabled = item.equals(getString(570360383));
                        nextScreenState = item.equals(getString(570360383)) ? dialogNext : altMenuState;
                        break;
                }
            }
            // The select click is suppressed during intro and loading screens (9–14), on audio and
            // network screens, and on the options toggle that changes sound.
            if (!noSfx && keySoundsOn && (select || action) && leftIndex != -1 && screenState != 101 && screenState != 54 && screenState != 55 && screenState != 60 && screenState != 14 && screenState != 9 && screenState != 10 && screenState != 11 && screenState != 12 && screenState != 13 && (screenState != 22 || !getCurrentItem().startsWith(getString(570360313)))) {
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
                            getString(570360190).toString();
                            resetDotAnimation();
                            break;
                        case 1:
                            fontRenderer = new FontRenderer(-65536L);
                            break;
                        case 2:
                            loadSettings(false);
                            break;
                        case 3:
                            layoutScreen(canvas.getWidth(), canvas.getHeight());
                            break;
                        case 4:
                            loadOptions();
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
                            if (localeIndex == -1) {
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
                        hideDots();
                        nextScreenState = 6;
                    }
                    break;
                case 7:
                case 8:
                    soundOn = startPressed;
                    if (soundOn) {
                        vibrationOn = false;
                    }
                    if (connected && networkNotification) {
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
                    introTimer += Math.min(delta, 200);
                    if (action) {
                        nextScreenState = 12;
                    } else if (introTimer > 1500) {
                        nextScreenState = 10;
                    } else {
                        // Bounce every 500 ms while sliding in over 1500 ms
                        int phase = introTimer % 500 - 250;
                        anchorY = titleY * phase * phase / 62500;
                        anchorX = screenWidth - slideDistance + slideDistance * (1500 - introTimer) / 1500;
                        activeVisualizer = frames[0];
                    }
                    break;
                case 10:
                    if (action) {
                        nextScreenState = 12;
                    } else {
                        if (updateTimer(1, delta)) {
                            ++introTimer;
                        }
                        // introTimer was left above 1500 by state 9, so this indexes frames only if
                        // frames is that long. Otherwise the screen moves straight on to 11.
                        if (introTimer < frames.length) {
                            activeVisualizer = frames[introTimer];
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
                        titleImage = null;
                        nextScreenState = 14;
                    } else {
                        introTimer += delta;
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
                    // Network screens wait until loadingPercent reaches 100 and the matching worker
                    // thread slot is null. While the thread is still running, the scroll is reset
                    // each frame.
                    if (connected && loadingPercent >= 100) {
                        if (null == threads[8]) {
                            if (gameState == 4 && rankings != null && rankings.length > 0) {
                                nextScreenState = 20;
                            } else {
                                nextScreenState = 59;
                                nextEvent = 18;
                            }
                        } else {
                            resetLoadingBar();
                        }

                    }
                    break;
                case 24:
                    if (loadingPercent >= 100) {
                        if (null == threads[10]) {
                            nextScreenState = 1;
                        } else {
                            resetLoadingBar();
                        }
                    }
                    break;
                case 27:
                    if (isKeyTriggered(512) && cheatsEnabled) {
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
                    if (loadingPercent >= 100) {
                        if (null == threads[9]) {
                            if (gameState == 4) {
                                nextScreenState = 49;
                            } else {
                                nextScreenState = 59;
                                nextEvent = 18;
                            }
                        } else {
                            resetLoadingBar();
                        }
                    }
                    break;
                case 55:
                    if (loadingPercent >= 100) {
                        if (null == threads[6]) {
                            // A null song list means loading failed. Offline, that leaves the
                            // screen on 55; online, it goes to 59.
                            if (songs != null) {
                                nextScreenState = 47;
                                if (connected) {
                                    if (recordsDirty) {
                                        songListLoaded = true;
                                    }
                                } else {
                                    songListLoaded = true;
                                }
                            } else if (connected) {
                                nextScreenState = 59;
                            }
                        } else {
                            resetLoadingBar();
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
                        if (loadingPercent >= 100) {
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
                                resetLoadingBar();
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


    /**
     * Enters a screen: sets screenState and builds what the screen shows. The game's own screens,
     * 100 and up, are set up by enterGameState. In the demo, the demo screens 31 to 34 and the
     * play count on the way to 55 go through handleState first; a state it returns is entered in
     * their place.
     */
    private static void processState(int state) {
        if (flags[2] && (state >= 31 && state <= 34 || state == 55)) {
            final int next = handleState(state);
            if (next != 0 && next != state) {
                processState(next);
                return;
            }
            if (next == state || state != 55) {
                screenState = state;
                return;
            }
        }
        if (state == 1) {
            // Back: the screen left last, with the cursor that pushHistory kept in the upper 16 bits.
            if (historySize > 0) {
                final int entry = history[--historySize];
                processState(entry & 0xFFFF);
                if (listOpen) {
                    setCursor(entry >>> 16);
                }
            }
            return;
        }
        // The logo screens name themselves to move on.
        if (state == screenState && (state == 14 || state == 15)) {
            state = 17;
        }
        screenState = state;
        if (state >= 100) {
            enterGameState(state);
            return;
        }
        switch (state) {
            case 4:
                // The language list comes before the loading stages, so it loads the fonts and
                // sprites that lists are drawn with first.
                for (int stage = 8; stage <= 10; stage++) {
                    loadStage(stage);
                }
                showList(localeTitles, null);
                setSoftKeys(1);
                break;
            case 5:
                startWorker(0);
                break;
            case 6:
                // Sound on (7) or off (8).
                menuMessages[0] = getString(570360313);
                dialogNext = 7;
                altMenuState = 8;
                processState(30);
                break;
            case 9:
                // The title image is centred; the logo slides in from the right (see layoutScreen).
                resetAll();
                introTimer = 0;
                slideDistance = screenWidth + titleImage.getWidth() >> 1;
                titleY = (screenHeight - titleImage.getHeight()) / 2;
                titleX = (screenWidth - titleImage.getWidth()) / 2;
                titleTop = titleY;
                activeVisualizer = frames[0];
                break;
            case 10:
                // The logo frames are shown one per tick of timer 1.
                introTimer = 0;
                startDefaultTimer();
                break;
            case 13:
                introTimer = 0;
                break;
            case 14:
                activeVisualizer = extraVisualizer;
                break;
            case 18:
                // A prompt raised from the main menu goes back on "No" (the sound prompt left 8).
                altMenuState = 1;
                showList(menuMain, null);
                setSoftKeys(3);
                break;
            case 19:
                openPage(getString(570360203), null);
                setSoftKeys(0);
                startWorker(8);
                break;
            case 20:
                // The ranking opens on the player's own table.
                openTableCount = tableCount;
                tableIndex = ownTableIndex < tableCount ? ownTableIndex : 0;
                showMessage(getString(570360203), fontRenderer);
                setSoftKeys(2);
                break;
            case 22:
                buildOptionsMenu();
                listEntries = optionRows;
                showList(optionRows, getString(570360363));
                setSoftKeys(3);
                break;
            case 24:
                openPage(getString(570360297), null);
                setSoftKeys(0);
                startWorker(10);
                break;
            case 25:
                showList(new String[] { getString(570360273), getString(570360145), getString(570360152), getString(570360214), getString(570360338), getString(570360245) }, getString(570360223));
                setSoftKeys(3);
                break;
            case 26:
                showBox(formatString(getString(helpTextId), controlTable), getString(helpTitleId), fontRenderer, 17);
                setSoftKeys(2);
                break;
            case 27:
                showBox(midletVersion, getString(570360183), fontRenderer, 17);
                setSoftKeys(2);
                break;
            case 29:
                buildPauseMenu();
                showList(pauseMenuRows, null);
                // A prompt raised from here returns here on "No".
                altMenuState = 29;
                setSoftKeys(3);
                break;
            case 30:
            case 63: {
                // A yes/no prompt: menuMessages[0] holds "title|text" or the text alone.
                final String[] message = split(menuMessages[0], 124);
                showListWithTitle(buttonLabels, message.length > 1 ? message[0] : null, message[message.length - 1], 50331912);
                setSoftKeys(1);
                break;
            }
            case 35:
                // Glu-Upsell-URL, opened on the way out (37, 39) where the platform allows it.
                pendingMenu = statusText;
                showBox(statusText, levelName, fontRenderer, 17);
                setSoftKeys(3);
                break;
            case 46: {
                // Glu-Only-Two-Difficulties leaves out the third.
                final String[] levels = new String[onlyTwoDifficulties ? 2 : 3];
                for (int i = 0; i < levels.length; i++) {
                    levels[i] = getString(570360065 + i);
                }
                showList(levels, null);
                setSoftKeys(3);
                break;
            }
            case 47:
                showPanel(null, fontRenderer);
                setSoftKeys(3);
                break;
            case 48:
                setupInput(getString(570360378), null, screenWidth / 8, screenCenterY >> 1, (screenWidth << 2) / 5, screenHeight * 5 / 8, screenCenterY, fontRenderer);
                setSoftKeys(3);
                break;
            case 49:
                showBox(getString(570360269), null, fontRenderer, 17);
                setSoftKeys(2);
                break;
            case 50:
                openPage(getString(570360269), null);
                setSoftKeys(0);
                startWorker(9);
                break;
            case 51:
            case 52:
            case 53:
                // Style (styleIndex), then the look (columnOffsetB) and the stage (columnOffsetA) of
                // that style; a look or stage is open once its bit of config is set.
                resetAll();
                if (state == 51) {
                    setupItems(getString(570360309), new int[] { 33554789, 33554794 }, new int[] { 570360154, 570360160 });
                } else {
                    final int[] sprites = new int[4];
                    final int[] labels = new int[4];
                    for (int i = 0; i < 4; i++) {
                        sprites[i] = (state == 52 ? 33554790 : 33554795) + i;
                        labels[i] = (state == 52 ? 570360155 : 570360161) + i;
                    }
                    setupItems(getString(state == 52 ? 570360283 : 570360276), sprites, labels);
                    for (int i = 0; i < 4; i++) {
                        itemEnabled[i] = (config & 1 << i + (state == 52 ? 0 : 8)) != 0;
                    }
                }
                setSoftKeys(3);
                break;
            case 54:
                showList(new String[] { getString(570360354), getString(570360320), getString(570360066), getString(570360213), getString(570360396), getString(570360186) }, getString(570360313));
                setSoftKeys(3);
                break;
            case 55:
                openPage(getString(570360190), null);
                setSoftKeys(0);
                startWorker(6);
                break;
            case 56:
                buildCheatMenu();
                showList(cheatRows, getString(570360285));
                setSoftKeys(3);
                break;
            case 57:
                buildSyncMenu();
                showList(syncRows, getString(570360308));
                setSoftKeys(3);
                break;
            case 58:
                startWorker(6);
                break;
            case 59:
                showBox(getString(570360270), getString(570360334), fontRenderer, 17);
                setSoftKeys(1);
                break;
            case 60:
                openPage(getString(570360334), null);
                setSoftKeys(0);
                startWorker(7);
                break;
            case 61:
                showList(new String[] { getString(570360223), getString(570360183) }, getString(570360351));
                setSoftKeys(3);
                break;
            case 62:
                resetSettings();
                processState(1);
                break;
            case 64:
            case 65:
                // The network notice (Glu-Network-Notification), then Glu-BG-Apps-Notify.
                menuMessages[0] = state == 64 ? new StringBuffer().append(getString(570360334)).append("|").append(getString(570360270)).toString() : bgAppsNotify;
                dialogNext = altMenuState = state == 64 && bgAppsNotify != null ? 65 : 9;
                processState(30);
                break;
            default:
                break;
        }
    }

    /**
     * Ends the cursor animation: the soft keys are parked off screen, as resetAll does, until the
     * next screen places them.
     */
    private static void resetCursor() {
        layerItemWidth = -1000;
        bottomMargin = -1000;
    }

    // Leaving the game for the main menu: the back history of the game's screens is dropped.
    private static void prepareMainMenu() {
        historySize = 0;
    }

    static void resetDotAnimation() {
        dotPhase = 0;
        dotTick = 0;
        animating = true;
    }

    private static void hideDots() {
        animating = false;
    }

    // Advances the loading dots by one step every 200 ms, cycling through 0..3 dots.
    private static void updateDots(int elapsed) {
        // Any leftover time past 200 ms is discarded instead of carried over, so a long frame
        // advances at most one phase.
        if ((dotTick += elapsed) >= 200) {
            dotTick = 0;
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
                    char[] glyphs = listItems[0];
                    char[] starts = listItems[1];
                    char[] lengths = listItems[2];
                    // Centres the block of lines vertically on screenCenterY. The char width serves as
                    // the line height, so n lines start n * width / 2 above the centre.
                    int y = screenCenterY - currentPanel.getHeight() * starts.length / 2;
                    for (int line = 0; line < starts.length; line++) {
                        currentPanel.drawChars(graphics, glyphs, starts[line], lengths[line], screenCenterX, y,
                                0, 0, screenWidth, screenHeight, 0x11);
                        y += currentPanel.getHeight();
                    }
                    break;
                }
                case 105:
                    drawBackground(graphics);
                    multiplierSprite.draw(graphics);
                    drawOverlay(graphics);
                    drawCounters(graphics);
                    paintHud(graphics, false);
                    laneSprites[0].draw(graphics, markerX[0], iconY);
                    laneSprites[1].draw(graphics, markerX[1], iconY);
                    laneSprites[2].draw(graphics, markerX[2], iconY);
                    break;
                case 110:
                    drawBackground(graphics);
                    multiplierSprite.draw(graphics);
                    drawOverlay(graphics);
                    drawCounters(graphics);
                    drawButtons(graphics);
                    paintHud(graphics, false);
                    resultSprite.draw(graphics);
                    labelFont.drawString(graphics, hudMessages[6], screenCenterX, screenCenterY - labelFont.getHeight(), 0x11);
                    if (dotSprite != null) {
                        // Starts the first dot so the row of stars dots, dotWidth apart,
                        // is centred on screenCenterX. For example, 3 dots at spacing 10 put the first
                        // at screenCenterX - 15 + 5 = screenCenterX - 10.
                        int x = screenCenterX - (stars * dotWidth >> 1) + (dotWidth >> 1);
                        for (int dot = 0; dot < stars; dot++) {
                            dotSprite.draw(graphics, x, screenCenterY + (dotHeight >> 1) + 2);
                            x += dotWidth;
                        }
                    }
                    break;
                case 111:
                    drawScene(graphics);
                    paintHud(graphics, false);
                    currentPanel.drawString(graphics, replaceAll(timerFormat,
                            "%0", new StringBuffer().append("").append(remainingMillis / 1000 + 1).toString()), screenCenterX,
                            screenCenterY - messageOffset, 3);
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
                if (animating) {
                    StringBuffer buffer = new StringBuffer();
                    // Only state 5 adds the text prefix. States 2 and 3 show the dots alone.
                    if (screenState >= 4) {
                        buffer.append(getString(570360190));
                    }
                    // Draws dotPhase dots, 0 to 3, as advanced by updateDots.
                    for (int dot = 0; dot < dotPhase; dot++) buffer.append('.');
                    graphics.drawString(buffer.toString(), screenCenterX, screenHeight / 2, 0x11);
                    if (cheatsEnabled) {
                        graphics.drawString(Options.statusText, screenCenterX, screenHeight / 2 + 15, 0x11);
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
                titleImage.drawSprite(graphics, titleX, titleTop);
                break;
            case 13:
                firstFrame = true;
                graphics.setColor(0);
                titleImage.drawSprite(graphics, titleX, titleTop);
                // Stripe thickness in pixels: height * introTimer * 4 / 30000, plus 1, so every
                // stripe is at least one line. For example, height 200 and introTimer 500 give
                // 400000 / 30000 = 13, so 14 lines.
                int l = (titleImage.getHeight() * introTimer << 2) / 1000 / 10 / 3 + 1;
                // Draws ten horizontal stripes evenly spaced down the visualizer, each l lines
                // thick, in the colour set just above.
                for (int i1 = 0; i1 < 10; i1++) {
                    int k = titleImage.getWidth();
                    int j = anchorY + titleImage.getHeight() * i1 / 10;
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
        paintScreens(graphics);
    }

    // Packs the current entry flags into the upper 16 bits.
    private static void pushHistory(int screen) {
        // Packs listCursor into the upper 16 bits and the screen into the lower 16 by OR.
        // Values outside 0..65535, or negative, spill into the flag half. There is no bounds
        // check, so callers must keep historySize below history.length.
        history[historySize++] = (listCursor << 16) | screen;
    }

    private static void toggleSoundOrVibration(boolean forVibration) {
        boolean wasSoundOn = soundOn;
        boolean wasVibrationOn = vibrationOn;
        // Because of "false &", the second term is always false, so this is just !forVibration &&
        // !wasSoundOn. With forVibration false the soundOn setting flips, and with forVibration true it is
        // cleared.
        soundOn = !forVibration && !wasSoundOn || false & forVibration & wasSoundOn;
        // This reduces to forVibration && !wasVibrationOn. With forVibration true the vibration setting flips from its
        // saved value, and with forVibration false it is cleared.
        vibrationOn = forVibration && !wasVibrationOn || false & wasVibrationOn;
        // The branches below test the saved values, not the fields just written, so they see the
        // state from before this call.
        if (forVibration && !wasVibrationOn) {
            vibrate();
            return;
        }
        if (!forVibration) {
            if (wasSoundOn) {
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
                loadResources(getResourceIds(622330227));
                break;
            case 1:
                titleImage = new GameEngine(loadData(33554904));
                // The source data is dropped from the cache once the screen object is built from
                // it.
                uncacheResource(33554904);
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
                alternateLabels = getString(570360250).toCharArray();
                helpChars = getString(570360407).toCharArray();
                leftLabelsAlt = getString(570360265).toCharArray();
                break;
            case 5:
                Vector v = new Vector(20);

                // The order of rows here fixes the menu index of each entry. Conditional rows
                // shift every later index, so selection handling must use the same conditions.
                if (flags[2]) {
                    v.addElement(getString(570360400));
                    v.addElement(getString(570360322));
                } else {
                    v.addElement(getString(570360386));
                    v.addElement(getString(570360402));
                }
                if (flags[0]) {
                    // Falls back to the stored default name when levelName is unset.
                    v.addElement(levelName == null ? getString(570360307) : levelName);
                }

                v.addElement(getString(570360309));

                if (onlineFeatures) {
                    v.addElement(getString(570360269));
                }

                if (connected) {
                    v.addElement(getString(570360203));
                }

                v.addElement(getString(570360363));
                v.addElement(getString(570360351));
                if (cheatsEnabled) {
                    v.addElement(getString(570360285));
                    v.addElement(getString(570360308));
                }
                v.addElement(getString(570360379));
                menuMain = toStringArray(v);
                break;
            case 6:
                buildPauseMenu();
                break;
            case 7:
                buttonLabels = new String[]{getString(570360370), getString(570360383)};
                break;
            case 8:
                // Stages 8 to 10 skip work after the first full load, but stage 10 still reports
                // completion.
                if (!initialized) {

                    fontRenderer = new FontRenderer(144117077911798351L);
                    labelFont = new FontRenderer(144117589012906519L);
                    valueFont = new FontRenderer(144117550358200867L);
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
                    initSprites();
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
        int[] resourceIds = getResourceIds(622330228);
        int[] frameRes = getResourceIds(622330224);
        int[] extraRes = getResourceIds(622330225);
        // loadProgress is set to absolute values at these checkpoints, 55 then 77 then 78, rather
        // than accumulating from earlier stages.
        loadProgress = 55;
        if (flags[2]) {
            menuMessages[3] = getString(570360400);
            creditsText = getString(570360353);
            creditsText2 = getString(570360197);
            legalText = getString(570360362);
            if (scoreText == null) {
                scoreText = "2".equals(languageCode) ? getString(570360369) : getString(0);
            }
            footerText3 = getString(570360291);
        }
        loadProgress += 22;
        levelName = getString(570360307);
        loadProgress++;
        loadedCount = 0;
        loadResources(resourceIds);
        // Caching is turned off while the frame and extra visualizers load and back on afterwards,
        // so those loads skip the cache. If a load throws, the flag stays set.
        archiveLoaded = true;
        int i;
        frames = new GameEngine[frameRes.length];
        for (i = 0; i < frameRes.length; i++) {
            frames[i] = new GameEngine(loadData(frameRes[i]));
            loadedCount++;
        }
        // Only the first extra resource is used. An empty array throws here.
        extraVisualizer = new GameEngine(loadData(extraRes[0]));
        archiveLoaded = false;
        getString(570360337);
        Vector vector = new Vector();
        for (i = 0; i < ColorPalette.textIds.length; i++) {
            // Zero ids are skipped. Entries past index 16 are included only when connected.
            if (ColorPalette.textIds[i] != 0 && (i <= 16 || connected)) {
                String s = getString(ColorPalette.textIds[i]);
                if (570360237 == ColorPalette.textIds[i]) {
                    s = formatString(s, new String[]{getString(570360380),
                            getString(570360327), getString(570360390)});
                } else if (570360236 == ColorPalette.textIds[i]) {
                    s = formatString(s, new String[]{getString(570360380),
                            getString(570360327), getString(570360390)});
                } else if (570360242 == ColorPalette.textIds[i]) {
                    s = formatString(s, new String[]{getString(570360333),
                            getString(570360332), getString(570360330)});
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

    private static void buildOptionsMenu() {
        Vector vector = new Vector(4);
        // Each hidden toggle removes its row, so row positions depend on noSound,
        // noVibration and hasLoadedMenu.
        if (!noSound) {
            vector.addElement(new StringBuffer().append(getString(570360313)).append(" ")
                    .append(soundOn ? getString(570360368) : getString(570360186)).toString());
        }
        if (!noVibration) {
            vector.addElement(new StringBuffer().append(getString(570360221)).append(" ")
                    .append(vibrationOn ? getString(570360368) : getString(570360186)).toString());
        }
        if (hasLoadedMenu) {
            vector.addElement(getString(570360297));
            if (Options.extraEnabled && connected) {
                vector.addElement(getString(570360304));
            }
        }
        optionRows = toStringArray(vector);
    }

    public static void buildPauseMenu() {
        Vector vector;
        (vector = new Vector(8)).addElement(getString(570360200));
        if (cheatsEnabled) {
            vector.addElement(getString(570360285));
        }

        if (!flags[2]) {
            vector.addElement(getString(570360211));
        }
        vector.addElement(getString(570360363));
        vector.addElement(getString(570360223));
        vector.addElement(getString(570360187));
        pauseMenuRows = toStringArray(vector);
    }

    private static void buildCheatMenu() {
        Vector vector;
        (vector = new Vector(10))
                .addElement(new StringBuffer().append(getString(570360387)).append(showDebugInfo ? "On" : "Off").toString());
        vector.addElement(new StringBuffer().append(getString(570360300)).append(aborted ? "On" : "Off").toString());
        vector.addElement(
                new StringBuffer().append(getString(570360347)).append(option2On ? "On" : "Off").toString());
        vector.addElement(
                new StringBuffer().append(getString(570360381)).append(autoPlay ? "On" : "Off").toString());
        vector.addElement(new StringBuffer().append(getString(570360406)).append(hasBonus ? "On" : "Off").toString());
        vector.addElement(new StringBuffer().append("Single key press: ").append(singleKeyPress ? "On" : "Off").toString());
        vector.addElement(
                new StringBuffer().append(getString(570360254)).append(allHidden ? "On" : "Off").toString());
        vector.addElement(new StringBuffer().append(getString(570360259)).append(editing ? "On" : "Off").toString());
        vector.addElement(
                new StringBuffer().append(getString(570360365)).append(canUseBonus ? "On" : "Off").toString());
        cheatRows = toStringArray(vector);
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
        vector.addElement(new StringBuffer().append("Prepare MIDI: ").append(prepareMidi ? "On" : "Off").toString());
        if (connected) {
            vector.addElement(new StringBuffer().append("Prepare HQ: ").append(prepareHq ? "On" : "Off").toString());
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
        if (connected) saveSongs(null);
    }
}
