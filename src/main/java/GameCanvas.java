import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import java.io.IOException;
import javax.microedition.rms.RecordStore;

/**
 * Full-screen canvas holding all game state in statics; run() paces the frames and paint() draws
 * the current state in gameState.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    public static int gameState = 0;
    public static int previousScreen = -1;
    public static Image bufferImage;
    public static int phase;
    public static Graphics graphics;
    public static GameCanvas instance;
    public static int frameCounter;
    public static int timer;
    public static int keyCode;
    public static int keyRepeat;
    public static boolean exiting;
    public static boolean hidden;
    public static Image logoImage;
    public static Sprite menuSprite;
    public static Sprite textRenderer;
    public static Sprite bodyLabel;
    public static Sprite[] sprites = new Sprite[17];
    public static Image[] laneImages;
    public static Actor pointerSprite;
    public static int loadStep;
    public static long lastFrameTime = 0L;
    public static long frameStart = 0L;
    public static long frameDelay = 0L;
    public static long lastPaintTime = 0L;
    public static Image backdrop;
    public static int volume = 128;
    public static Actor cursorSprite;
    public static Actor arrowSprite;
    public static Actor aimSprite;
    public static Actor particleSprite;
    public static Actor bowlerSprite;
    public static Actor missionMarker;
    public static int menuLoadStep;
    public static boolean needsRedraw = true;
    public static String[] recordNames = new String[7];
    public static short[] recordScores = new short[7];
    public static byte[] recordFlags = new byte[7];
    public static boolean newRecord;
    public static String messageText;
    public static int menuIndex;
    public static int menuTop;
    public static int menuCount;
    public static int menuScroll;
    public static int soundMode = 0;
    public static int lives = 3;
    public static int maxLives = 3;
    public static String titleText;
    public static int scrollOffset;
    public static int scrollMax;
    public static int textLineCount;
    public static int currentVenue;
    public static int currentStage;
    public static int stageCount;
    public static boolean levelComplete;
    public static int selectedItem;
    public static byte[] saveData;
    public static int saveSize;
    public static final byte[] optionValues = {7, 8, 9, 10, 11, 15};
    public static byte[] unlockedStages;
    public static int unlockedCount;
    public static byte[][] levelTable;
    public static byte[] venueLockBits = new byte[7];
    public static int bowlerUnlockMask;
    public static int rewardMask;
    public static int charIndex;
    public static int tapIndex;
    // Characters cycled through by each numeric key during text entry
    public static final char[][] keyChars = {{' ', '0'}, {'_', '1'}, {'a', 'b', 'c', '2'}, {'d', 'e', 'f', '3'},
            {'g', 'h', 'i', '4'}, {'j', 'k', 'l', '5'}, {'m', 'n', 'o', '6'}, {'p', 'q', 'r', 's', '7'},
            {'t', 'u', 'v', '8'}, {'w', 'x', 'y', 'z', '9'}};
    public static int lastKeyGroup;
    public static boolean keyRepeating;
    public static int focusRow;
    public static String profileNameBackup = "T_T";
    public static int savedStatPrimary;
    public static int savedStatSecondary;
    public static int savedStatTertiary;
    public static int savedBonusPoints;
    public static int savedLevelPrimary;
    public static int savedLevelSecondary;
    public static int savedLevelTertiary;
    public static final int[] levelCapacities = {2, 50, 100, 200, 400};
    public static int[] gradientColors = {11521786, 3836663, 2912202, 2186153, 597303, 995420, 1655931, 2512791};
    public static byte[] keyState = new byte[3];
    public static int optionCount = 3;
    public static int cursorIndex;
    public static int homeState = 0;
    public static boolean editingProfile = false;
    public static int statIndex = 0;
    public static int rankTier = 0;
    public static String[] statValues = new String[6];
    public static boolean editing;
    public static int ballOptionCount;
    public static int confirmedOption;
    public static short[] recentScores;
    public static int profileBowler;
    public static String profileName;
    public static int defaultValueA;
    public static int defaultValueB;
    public static int money;
    public static int statPrimary;
    public static int statSecondary;
    public static int statTertiary;
    public static int bonusPoints;
    public static int levelPrimary;
    public static int levelSecondary;
    public static int levelTertiary;
    public static int bestPoints;
    public static int successCount;
    public static int tryCount;
    public static int winCount;
    public static int raceCount;
    public static int turkeyCount;
    public static int perfectGames;
    public static int cups;
    public static int selectedOption;
    public static byte[] missionData;
    public static int missionCount;
    public static int missionIndex;
    public static boolean missionCompleted;
    public static boolean missionNew;
    public static boolean missionGame;
    public static int rewardCount;
    public static int unlockedItem;
    public static byte[] conditions;
    public static int conditionCount;
    public static boolean textScrolls;
    public static int textLines;
    public static int[] indexBuffer;
    public static int dialogIndex;
    public static int dialogLine;
    public static short[] animPos;
    public static int dialogState;
    public static String[] dialogTexts;
    public static byte[] dialogTalkers;
    public static int currentSound;
    public static int[] soundLengths;
    public static int soundTimer;
    public static boolean soundEnabled;
    public static int gameMode;
    public static int playerCount;
    public static byte[] playerBowlers;
    public static String[] playerNames;
    public static int laneType;
    public static boolean careerMode;
    public static int tableLeft;
    public static int tableTop;
    public static int tableRight;
    public static int tableBottom;
    public static int tableDepth;
    public static boolean tableFlipped;
    public static int railWidth;
    public static boolean showGuide;
    public static Actor[] ballActors;
    public static int[] rackScreenX;
    public static int[] rackScreenY;
    public static int viewX;
    public static int viewY;
    public static int viewZ;
    public static int viewAngle;
    public static int viewPitch;
    public static int zoom;
    public static int focalLength;
    public static int horizonY;
    public static int centerX;
    public static int innerLevel;
    public static int sinValue;
    public static int cosValue;
    public static int laneSideColor;
    public static int standingPins;
    public static int pinsBefore;
    public static int[] pinLayout;
    public static int[] pinPos;
    public static int[] pinEnd;
    public static int[] pinState;
    public static int[] pinVel;
    public static int[] drawOrder;
    public static boolean[] handled;
    public static int[] pinSlowdown;
    public static int collisionCount;
    public static int cushionHits;
    public static byte firstHitBall;
    public static int ballIndex;
    public static int sessionBonus;
    public static short[] bonusCounts;
    public static byte[] rollIndex;
    public static int[] playerPins;
    public static int[] strikeStreak;
    public static byte[][] frameScores;
    public static short[] frameTotal;
    public static int cueAngle;
    public static int cuePower;
    public static int cueOffset;
    public static int cueX;
    public static int cueY;
    public static int cueDrawX;
    public static int cueDrawY;
    public static int cueLength;
    public static boolean cueLocked;
    public static int guideX;
    public static int guideY;
    public static int guideEndX;
    public static int guideEndY;
    public static int guideBallX;
    public static int guideBallY;
    public static int guideAngle;
    public static int hintTimer;
    public static int hintIndex;
    public static long shotStartTime;
    public static Actor ghostBall;
    public static Actor shadowSprite;
    public static Actor[] pocketActors;
    public static Actor[] effectActors;
    public static Actor arrowLeftSprite;
    public static Actor arrowRightSprite;
    public static Actor iconSprite;
    public static Actor spinSprite;
    public static Actor powerSprite;
    public static Actor hudSprite;
    public static Actor faceSprite;
    public static Actor bombSprite;
    public static Actor starSprite;
    public static Actor cursorIcon;
    public static Image hudImage;
    public static int hudX;
    public static int hudY;
    public static boolean hudVisible;
    public static int dragSpeed;
    public static int redrawLayer;
    public static boolean engineActive;
    public static int replayIndex;
    public static int replayLength;
    public static int replayTimer;
    public static int replayX;
    public static int replayY;
    public static boolean notifySuppressed;
    public static boolean replayActive;
    public static short[][] replayFrames;
    public static String[] tutorialTexts;
    public static short[][] tutorialSteps;
    public static int[] tutorialTimes;
    public static byte[] tutorialFlags;
    public static int tutorialIndex;
    public static byte[] comboFlags;
    public static short[] comboScores;
    public static byte[] comboTypes;
    public static int comboCount;
    public static int comboTimer;
    public static int comboX;
    public static int comboY;
    public static int messageTimer;
    public static int messageX;
    public static int messageY;
    public static int messageColor;
    public static byte[] steerRecord;
    public static int textLength;
    public static int textCursor;
    public static boolean textDone;
    public static int textTimer;
    public static boolean shaking;
    public static boolean bannerFinished;
    public static boolean bannerLooping;
    public static int shakeTick;
    public static int shakeStrength;
    public static short[] enemyData;
    public static short[][] enemyPaths;
    public static short[] activePath;
    public static boolean bossMode;
    public static boolean bossDefeated;
    public static boolean bossIntro;
    public static byte[][] challengeRules45;
    public static byte[][] challengeRules46;
    public static short[][] challengeRacks47;
    public static short[] challengeRacks48;
    public static int stageIndex;
    public static int stageTimer;
    public static int stageX;
    public static int stageY;
    public static int stageWidth;
    public static int stageHeight;
    public static int[] messageIds;
    public static int effectTimer;
    public static int[] bonusRules;
    public static int effectX;
    public static int effectY;
    public static int effectFrame;
    public static int effectCount;
    public static int shakeX;
    public static int shakeY;
    public static int shakeTimer;
    public static int flashTimer;
    public static int flashColor;
    public static int fadeLevel;
    public static int fadeStep;
    public static int projectedZ;
    public static int baseX;
    public static int baseY;
    public static Image offscreenImage;
    public static Graphics offscreenGraphics;
    public static boolean offscreenReady;
    public static boolean lowMemory;
    public static int clipX;
    public static int clipStep;
    public static int clipY;
    public static int clipWidth;
    public static int laneTopY;
    public static final int[] frameBorderColors;
    public static final byte[] pauseMenuItems;
    public static final byte[] mainMenuItems;
    public static final byte[] versusMenuItems;
    public static final byte[] challengeMenuItems;
    public static final byte[] optionsMenuItems;
    public static final byte[] menuItemCodes;
    public static byte[] resourceFlags;
    public static int loadedSet;
    public static int loadedStage;
    public static int loadedTheme;
    public static int loadedBall;
    public static boolean soundPaused;
    public static int vibrateTimer;
    public static int vibrateDuration;
    public static int[] cosTable;
    public static int[] sinTable;
    public static int[] tanTable;
    public static int[] sqrtTable;
    public static Random random;
    public static int randomSeed;
    public static int aiLevel;
    public static int aiTimer;
    public static int aiStep;
    public static int aiTargetBall;
    public static int aiAngle;
    public static int aiPower;
    public static int aiSpin;
    public static int aiThinkTime;
    public static int aiMisses;
    public static int aiState;
    public static DataInputStream resourceStream;
    public static int loadProgress;
    public static int loadIndex;
    public static int loadCount;
    public static int[] m_offsetBuffer;
    public static final String[] resourceFiles;
    public static final byte[] localeFlags;
    public static String[] messages;
    public static String[] hints;
    public static String[] hudLabels;
    public static final int[][] cheatCodeList;
    public static int languageIndex;
    public static boolean soundOn;
    public static boolean introSkipped;
    private static Sound sound;
    private static byte[][] soundData;
    public static int pendingSound;
    public static int resumeSound;
    public static int currentPlayer;
    public static int careerStarted;
    public static int moreGamesVisited;
    public static int saveOption;
    public static int replaySetting;
    // Key input state
    public static int keysDown;
    public static int keysPressed;
    public static int doubleTapKeys;
    public static int firstTapKey;
    public static int tapFrames;
    public static int keyInput;
    public static int pendingRelease;
    public static int cheatBuffer;
    public static boolean debugMode;
    public static boolean soundSetting;
    private static final String recordName = "bo_save";
    private static final int TOTAL_RECORDS_LENGTH = 56 + 82;
    /* X position of the scrolling title banner */
    public static int bannerX = 128;
    public static Actor upArrow;
    public static Actor downArrow;
    public static Actor listLeftArrow;
    public static Actor listRightArrow;
    /* Text shown by the horizontal scroller */
    public static String currentText;
    public static int statusTextWidth;
    /* Horizontal scroller offset (sub-pixel) */
    public static int statusTextOffset;
    /* Vertical scroll speed and offset (sub-pixel) */
    public static int textScrollSpeed;
    public static int textScrollY;
    /* Range of visible slots */
    public static int firstSlot = 0;
    public static int endIndex = 3;
    /* Number of available portraits */
    public static int bowlerCount;
    public static boolean rewrapText;
    public static boolean matchLoaded;
    public static long deadlineMillis;
    /* Set once the static part of a page has been drawn */
    public static boolean drawnOnce;
    public static boolean barChallenge;
    public static int anchorX;
    public static Graphics bufferGraphics;
    public static byte[] trimmedMenuItems;
    /* Selected list entry */
    public static int listCursor;
    public static int firstVisibleRow;
    public static Image moreGamesIcon;
    public static int currentIndex;
    public static boolean listRedraw;
    public static byte currentRolls;
    public static int shotDirX;
    public static int shotDirY;
    public static int matchState;
    public static boolean pausedSceneDrawn;
    public static int replayDirX;
    public static int replayDirY;
    public static int computerBallX;
    public static int computerPower;
    public static int steerInput;
    public static int visibleCount;
    public static int rowHeight;
    public static boolean listLocked;
    public static int listTop;
    public static int listBottom;
    public static int fireTimer;
    public static int promptMessage = -1;
    public static int[] spriteLoadMasks;
    public static int spriteLoadMaskCount;
    public static int challengeType;
    public static boolean skippingComputerRoll;
    public static Actor[] actors;
    public static Actor hudActor;
    public static Actor selectorSprite;
    public static Actor[] markerSprites;
    public static Actor[] guideDots;
    public static Actor scoreDisplay;
    public static Actor directionSprite;
    public static Actor leftArrow;
    public static Actor rightArrow;
    public static Actor leftActor;
    public static Actor powerMeter;
    public static Actor dotSprite;
    public static Actor boardFrame;
    public static Image layerImage;
    public static int pendingMatchState;
    public static boolean exitRequested;
    public static boolean isResult;
    public static short[][] levelScores;
    public static String[] labels;
    public static short[][] levelBonuses;
    public static int[] levelPoints;
    public static byte[] playerRanks;
    public static short[] bonusTable;
    public static short[][] levelSets;
    public static int introState;
    public static int itemSpan = 3;
    public static String currentName;
    public static int cursorY;
    public static int cursorX;
    public static int firstBowlerPick;
    public static int chosenVenue;
    public static int mapOffset;
    public static byte[] dataBuffer;
    public static int venueCount;
    public static byte[] bowlerTable;
    public static byte[][] pageData;
    public static int cursorPos;
    public static boolean challengePassed;
    public static int attempts;
    public static boolean screenDrawn;
    public static boolean spritesHidden;
    public static int attemptIndex;
    public static int maxAttempts;
    public static int camX;
    public static int camY;
    public static int laneLength;
    public static int currentFrame;
    public static int shotPower;
    public static int shotSpin;
    public static int shotAccuracy;
    public static int powerValue;
    public static int powerBarValue;
    public static int powerBarSpeed;
    public static int sweepStep;
    public static int sweepPosition;
    public static boolean blowRack;
    public static int inGutter;
    public static int steer;
    public static int bowlerOffsetX;
    public static int nodeWidth;
    public static boolean guideActive;
    public static int dirtyX;
    public static int dirtyY;
    public static int replayPins;
    public static int replayBallX;
    public static int replayPower;
    public static int recordIndex;
    public static int guideStep;
    public static int aimScaleX;
    public static int challengeRule;
    public static int triesLeft;
    public static int ballFrameSet;
    public static int ballFrame;
    // Tick parity for updateEntities
    public static int frameOffset;
    // Dirty rectangle / drawing state
    public static int clipLeft;
    public static int clipBottomY;
    public static int clipTopY;
    public static boolean redrawPending;
    public static int selectedPlayer;
    public static int startOffset;
    public static boolean replayRequested;
    public static boolean barHit;
    public static int anchorY;
    public static int rollResult;
    public static int rollEvent;
    public static int bonusGain;
    public static int outcomeCode;
    public static int messageCount;
    public static int laneHalfWidth;
    public static boolean recordingLane;
    public static boolean skipDrawing;
    public static int rollSoundState;
    public static int counter;
    public static byte[] particleX;
    public static short[] particleY;
    public static byte[] particleSize;
    public static int cursorRow;
    public static int cursorCol;
    public static int replayStep;
    public static boolean shakeHorizontal;
    public static boolean shakeVertical;
    public static short[] currentSet;
    public static boolean barHitNow;
    public static int nearZ;
    public static int farZ;
    public static int heightScaleNear;
    public static int heightScaleFar;
    public static int nearDistance;
    public static int farDistance;
    public static int laneSlope;
    public static int laneCenterX;
    public static int laneStripWidth;
    public static int laneDepth;
    public static int laneSourceTop;
    public static int lanePivotRow;
    public static int viewBottom;
    public static int zRange;
    public static int farScale;
    public static int nearScale;
    public static int laneImageTop;
    public static boolean drawingPreview;

    static {
        editing = false;
        ballOptionCount = 6;
        confirmedOption = 0;
        recentScores = new short[10];
        profileBowler = 0;
        profileName = "      ";
        defaultValueA = 74;
        defaultValueB = -29;
        conditions = new byte[3];
        textScrolls = false;
        indexBuffer = new int[3];
        animPos = new short[2];
        dialogTalkers = new byte[2];
        currentSound = -1;
        playerBowlers = new byte[4];
        playerNames = new String[4];
        innerLevel = 0;
        laneSideColor = 5060020;
        standingPins = 1023;
        // Rack positions as (x, depth) pairs
        pinLayout = new int[]{0, 1750, -18, 1790, 18, 1790, -36, 1830, 0, 1830, 36, 1830, -54, 1870, -18, 1870, 18, 1870, 54,
                1870};
        bonusCounts = new short[4];
        rollIndex = new byte[4];
        playerPins = new int[4];
        strikeStreak = new int[4];
        frameScores = new byte[4][28];
        frameTotal = new short[4];
        cueLocked = false;
        hintTimer = 0;
        hintIndex = 0;
        dragSpeed = 3;
        redrawLayer = 2;
        engineActive = false;
        replayActive = false;
        steerRecord = new byte[80];
        shaking = false;
        shakeTick = -1;
        shakeStrength = 0;
        activePath = null;
        bossIntro = false;
        challengeRules45 = new byte[][]{{46, 42, 43}, {39, 40, 41}, {72, 73}, {2, 3, 4, 5}, {22, 23, 24}};
        challengeRules46 = new byte[][]{{2, 3}, {25, 26}, {37, 38}, {4, 5}, {17, 18}};
        challengeRacks47 = new short[][]{{10, 36}, {7, 200, 800}, {516, 17, 66}, {138, 292}, {784, 208, 274, 148}};
        challengeRacks48 = new short[]{46, 260, 164, 258, 13};
        stageIndex = 0;
        stageTimer = 0;
        messageIds = new int[4];
        bonusRules = new int[]{8, 64, 951, 130, 72, 821, 17, 202, 804, 260, 219, 544, 32, 479, 512};
        offscreenReady = false;
        lowMemory = false;
        listRedraw = false;
        clipX = 0;
        clipStep = 1;
        frameBorderColors = new int[]{16777213, 14759904, 16224757, 8861007};
        pauseMenuItems = new byte[]{53, 54, 24, 52, 70, 33, 35};
        mainMenuItems = new byte[]{25, 26, 30, 28, 29, 31, 32, 33, 34, 35};
        versusMenuItems = new byte[]{41, 42, 43, 44};
        challengeMenuItems = new byte[]{45, 47, 46, 48, 49, 50};
        optionsMenuItems = new byte[]{52, 70, 59};
        menuItemCodes = new byte[]{15, 14, 17, 16};
        random = null;
        aiStep = 1;
        resourceFiles = new String[]{"/EN.pak"};
        localeFlags = new byte[]{2};
        cheatCodeList = new int[][]{{1, 16384, 32768, 32768, 16384}, {1, 16384, 16, 2048, 8192}, {1, 16384, 16384, 2048, 8192},
                {1, 16384, 16, 16384, 16}, {1, 32, 16384, 128, 16384, 32768}};
        languageIndex = 0;
        soundOn = false;
        resumeSound = -1;
    }

    /**
     * Returns null instead of throwing when the image cannot be created.
     */
    private static Image loadImage(String resource) {
        try {
            return Image.createImage(resource);
        } catch (Exception e) {
            return null;
        }
    }

    // One step of the game loading sequence; returns true once everything is loaded
    private static boolean advanceLoading() {
        boolean done = false;
        try {
            switch (loadStep) {
                case 0:
                    loadTables("/0.pak");
                    loadProgress = 1;
                    break;

                case 1:
                    openStream("/9.pak");
                    readOffsetTable();
                    loadProgress = 2;
                    break;

                case 2:
                    seekEntry(2);
                    loadBowlers();
                    loadProgress = 5;
                    break;

                case 3:
                    loadMapData();
                    loadProgress = 10;
                    break;

                case 4:
                    loadDialogs();
                    loadProgress = 15;
                    break;

                case 5:
                    loadSounds();
                    loadProgress = 20;
                    break;

                case 6:
                    loadMissionsAndSpriteMasks();
                    loadProgress = 25;
                    break;

                case 7:
                    loadProgress = 30;
                    break;

                case 8:
                    closeStream();
                    loadProgress = 35;
                    break;

                case 9:
                    openStream("/2.pak");
                    readOffsetTable();
                    loadProgress = 40;
                    break;

                case 10:
                    if (loadIndex < loadCount) {
                        // Entry sizes are taken in order from the open pack, so each sprite reads
                        // exactly its own bytes. The stream is closed only after the last entry.
                        int size = entrySize(loadIndex);
                        loadSprite(loadIndex, size);
                        loadIndex++;
                        // Maps sprite progress into the 40–60 band of the bar: with loadCount 5
                        // and two sprites loaded, 40 + 20*2/5 = 48.
                        loadProgress = 40 + 20 * loadIndex / loadCount;
                        loadStep--;
                    } else {
                        closeStream();
                        loadProgress = 60;
                        pointerSprite = new Actor(sprites[0]);
                    }
                    menuLoadStep = 0;
                    break;

                case 11:
                    int percent;
                    if ((percent = runLoadStep()) < 100) {
                        loadStep--;
                    }
                    // Maps the step's 0–100 percent into the 60–100 band: 50 percent shows 80.
                    loadProgress = 60 + 40 * percent / 100;
                    break;

                case 12:
                    setViewPreset(0);
                    if (rackScreenX != null) {
                        rackScreenX = null;
                    }
                    rackScreenX = new int[11];
                    if (rackScreenY != null) {
                        rackScreenY = null;
                    }
                    rackScreenY = new int[11];
                    // The rack table holds ten (x, depth) pairs in rows of 1, 2, 3 and 4 balls,
                    // with rows 40 deeper each time (1750 to 1870) and neighbours 36 apart in x.
                    // Entries 1..10 of rackScreenX and rackScreenY receive the projections; index 0 stays 0.
                    for (int pin = 1; pin < 11; pin++) {
                        projectPoint(pinLayout[(pin - 1) * 2], pinLayout[(pin - 1) * 2 + 1], 0);
                        rackScreenX[pin] = baseX;
                        rackScreenY[pin] = baseY;
                    }

                    done = true;
                    break;

                default:
                    break;
            }
            // Every step that returns normally advances to the next one; cases 10 and 11 decrement
            // first so they repeat. An exception skips this line, so the failed step runs again on
            // the next frame.
            loadStep++;
        } catch (Exception e) { }
        return done;
    }

    /**
     * Reads the mission table and the sprite-load masks, entries 5 and 6 of /9.pak.
     */
    private static void loadMissionsAndSpriteMasks() throws Exception {
        loadMissions();
        readSpriteLoadMasks();
    }

    // One step of the startup sequence; returns true when finished
    private static boolean advanceIntro() {
        boolean done = false;
        try {
            switch (loadStep) {
                case 0:
                    messages = loadStringData(0);
                    loadStep++;
                    break;

                case 1:
                    hints = loadStringData(1);
                    loadStep++;
                    break;

                case 2:
                    openStream("/1.pak");
                    readOffsetTable();
                    // Entries of /1.pak are read in order: entry 0 here and entry 1 in the next
                    // step. The stream stays open until step 5.
                    menuSprite = createSprite(entrySize(0), 0xffffffff, 0);
                    loadStep++;
                    break;

                case 3:
                    // Built only once. If a renderer already exists, entry 1 is not read; step 5
                    // still closes the stream.
                    if (textRenderer == null) {
                        textRenderer = createSprite(entrySize(1), 0xffffffff, 0);
                        textRenderer.charSpacing = 7;
                        textRenderer.lineSpacing = 0;
                    }
                    loadStep++;
                    break;

                case 4:
                    if (bodyLabel == null) {
                        // Body text shares the text renderer object unless a label was already
                        // set.
                        bodyLabel = textRenderer;
                    }
                    loadStep++;
                    break;

                case 5:
                    closeStream();
                    loadStep++;
                    break;

                case 6:
                    accessRecordStore(false);
                    loadStep++;
                    break;

                case 7:
                    loadStep++;
                    break;

                case 8:
                    GameEngine.init(GloftMIB2.instance);
                    loadStep++;
                    break;

                case 9:
                    // The last step does not advance, so every call after completion keeps
                    // returning true.
                    done = true;
                    break;

                default:
                    break;
            }
        } catch (Exception e) { }
        return done;
    }

    /**
     * Reads exactly size bytes from the pack that is currently open, advancing its position.
     */
    private static Sprite createSprite(int size, int palette, int flags) throws Exception {
        Sprite sprite = new Sprite();
        byte data[] = new byte[size];
        read(data);
        sprite.load(data, 0, palette, flags);
        return sprite;
    }

    private static boolean loadSprite(int slot, int size) throws Exception {
        return loadSprite(slot, size, -1, 0);
    }

    private static boolean loadSprite(int slot, int size, int palette, int flags) throws Exception {
        sprites[slot] = null;
        sprites[slot] = new Sprite();
        // The slot 2 palette is the chosen ball when careerMode is set, otherwise
        // currentVenue - 1 (venue 1 gives palette 0). The value is also kept in ballIndex.
        if (slot == 2) {
            if (careerMode) {
                palette = selectedOption;
            } else {
                palette = currentVenue - 1;
            }
            ballIndex = palette;
        } else if (slot == 4) {
            palette = 0;
        }
        byte data[] = new byte[size];
        read(data);
        sprites[slot].load(data, 0, palette, flags);
        // Only slots 2 and 4 have the palette applied again after loading.
        if (slot == 2 || slot == 4) {
            sprites[slot].setPalette(palette);
        }
        return true;
    }

    /**
     * Loads entries of pack 4 into sprite slots 8 upward, continuing from loadIndex until it
     * reaches loadCount.
     */
    private static void loadPortraits() throws Exception {
        openStream("/4.pak");
        readOffsetTable();
        do {
            if (loadIndex >= loadCount) {
                break;
            }
            int size = entrySize(loadIndex);
            // A slot that is already filled is passed over by its byte count, so the stream stays
            // positioned at the next entry.
            if (sprites[loadIndex + 8] == null) {
                loadSprite(loadIndex + 8, size);
            } else {
                skipBytes(size);
            }
            loadIndex++;
        } while (true);
        closeStream();
    }

    /**
     * Frees sprite slots 8..13 (slot i maps to sprites[i + 8]), except those isPortraitInUse reports
     * as in use.
     */
    private static void releaseUnusedSprites() {
        for (int i = 0; i < 6; i++) {
            if (!isPortraitInUse(i)) {
                sprites[i + 8].release();
                sprites[i + 8] = null;
            }
        }
    }

    /**
     * A slot stays loaded if any of the first playerCount picks in playerBowlers names it. If any of
     * those picks is 0 or 1, every slot stays loaded. With careerMode, the opponent of the venue
     * (last digit of its map cell 8) is kept as well.
     */
    private static boolean isPortraitInUse(int slot) {
        for (int i = 0; i < playerCount; i++) {
            if (playerBowlers[i] == slot || playerBowlers[i] == 0 || playerBowlers[i] == 1) {
                return true;
            }
        }
        if (careerMode) {
            int opponent = readMapCell(currentVenue, 8) % 10;
            // A derived value of 1 is the portrait opposite the player's own: 1 when profileBowler
            // is 0, otherwise 0.
            if (opponent == 1) {
                opponent = profileBowler == 0 ? 1 : 0;
            }
            if (slot == opponent) {
                return true;
            }
        }
        return false;
    }

    public final void run() {
        frameStart = System.currentTimeMillis();
        if (!exiting) {
            // Aims for one frame every 62 ms: if the last frame ended 40 ms ago, sleep 22 ms. If
            // the clock has gone backwards since then, the 10 ms floor is used instead of a huge
            // wait.
            frameDelay = frameStart < lastFrameTime ? 10L : 62L - (frameStart - lastFrameTime);
            // A frame that overran the 62 ms budget still sleeps 10 ms.
            frameDelay = frameDelay < 10L ? 10L : frameDelay;
            try {
                Thread.sleep(frameDelay);
            } catch (Exception e) { }
            lastFrameTime = System.currentTimeMillis();
            repaint();
            // Queues this Runnable again so the loop keeps going. Because it is queued before the
            // platform check, the run after exiting is set goes straight to shutdown().
            GloftMIB2.display.callSerially(this);
            frameCounter++;
            // A pending platform request is sent once: the URL is cleared and exiting is set, so
            // the next scheduled run ends the MIDlet.
            if (GameEngine.platformUrl != null) {
                try {
                    GloftMIB2.instance.platformRequest(GameEngine.platformUrl);
                } catch (Exception e) { }
                GameEngine.platformUrl = null;
                exiting = true;
                return;
            }
        } else {
            shutdown();
        }
    }

    private static void shutdown() {
        releaseSound();
        GloftMIB2.instance.notifyDestroyed();
    }

    public final void paint(Graphics g) {
        // While hidden nothing is drawn, but the serial callback is queued again so the frame loop
        // continues.
        if (hidden) {
            GloftMIB2.display.callSerially(this);
            return;
        }
        // Re-run the notify cycle after a long pause between frames
        if (!notifySuppressed && System.currentTimeMillis() - lastPaintTime > 4000L && gameState != 6 && gameState != 50) {
            hideNotify();
            showNotify();
        }
        lastPaintTime = System.currentTimeMillis();
        graphics = g;
        DirectUtils.getDirectGraphics(graphics);
        updateKeyEdges();
        try {
            switch (gameState) {
                case 0:
                    initialize();
                    logoImage = loadImage("/logo.png");
                    changeScene(1);
                    break;
                case 1:
                    timer++;
                    drawSoftKeys(null, null);
                    // The intro ends only once all intro steps report done. The logo reference is
                    // then dropped so the image can be collected.
                    if (advanceIntro() && timer >= 1) {
                        logoImage = null;
                        changeScene(11);
                        break;
                    }
                    fillScreen(1);
                    graphics.drawImage(logoImage, 64, 64, Graphics.HCENTER | Graphics.VCENTER);
                    break;
                case 2:
                    drawTitleScreen();
                    break;
                case 3:
                    drawMainMenuPage();
                    break;
                case 4:
                    if (advanceLoading()) {
                        playSound(23);
                        introSkipped = false;
                        changeScene(12);
                        break;
                    }
                    drawProgressBar(loadProgress);
                    break;
                case 6:
                    if (runSetupStep()) {
                        changeScene(7);
                        break;
                    }
                    drawProgressBar(loadProgress);
                    break;
                case 7:
                    updateMatchScene();
                    break;
                case 8:
                    updatePauseMenu();
                    break;
                case 10:
                    handleExitChoice();
                    break;
                case 11:
                    // Shows the text for 11 frames, then resets the load step counter and starts
                    // the loading sequence in state 4.
                    if (timer++ > 10) {
                        loadStep = 0;
                        changeScene(4);
                        break;
                    }
                    fillScreen(1);
                    bodyLabel.drawBlock(graphics, hints[5], 64, 63, 118, Graphics.HCENTER | Graphics.VCENTER);
                    break;
                case 12:
                    fillScreen(1);
                    // A key press stops sound 0. The menu opens as soon as no sound is current,
                    // whether it ended by itself or was stopped.
                    if (hasKeyPressed()) {
                        introSkipped = true;
                        stopSound(0);
                    }
                    if (currentSound == -1) {
                        changeScene(2);
                    }
                    break;
                case 15:
                    handleEngineInput();
                    GameEngine.paint(g);
                    break;
                case 16:
                    drawOptionsPage();
                    break;
                case 17:
                    drawHelpPage();
                    break;
                case 18:
                    drawAboutPage();
                    break;
                case 19:
                    showVersusMenu();
                    break;
                case 20:
                    editFirstName();
                    break;
                case 21:
                    editSecondName();
                    break;
                case 22:
                    editCurrentName();
                    break;
                case 23:
                    showChallengeMenu();
                    break;
                case 24:
                    showSlotMenu();
                    break;
                case 25:
                    drawResetNoticePage();
                    break;
                case 26:
                    drawRecordsPage();
                    break;
                case 50:
                    runLoadingStep();
                    break;
                case 101:
                    drawNewCareerScreen();
                    break;
                case 105:
                    dispatchState();
                    break;
                default:
                    // An unknown state throws. It is caught below and printed, and releaseKeys still
                    // runs, so the frame completes.
                    throw new Exception(new StringBuffer().append("Illegal Game State: ").append(gameState).toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        releaseKeys();
        try {
            // A fixed 20 ms pause after every paint, on top of the delay in run().
            Thread.sleep(20L);
            return;
        } catch (InterruptedException e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * State 0 work before the logo: the pool that spawned animations are drawn from.
     */
    private static void initialize() {
        Actor.initPool();
    }

    // Translates the pressed key into an engine input code and forwards it
    private static void handleEngineInput() {
        int input = 0;
        if (isKeyJustPressed(16)) {
            input = 1;
        } else if (isKeyJustPressed(32)) {
            input = 2;
        } else if (isKeyJustPressed(65)) {
            input = 3;
        } else if (isKeyJustPressed(128)) {
            input = 4;
        } else if (isKeyJustPressed(260)) {
            input = 5;
        } else if (isKeyJustPressed(512)) {
            input = 6;
        } else if (isKeyJustPressed(1032)) {
            input = 7;
        } else if (isKeyJustPressed(2048)) {
            input = 8;
        } else if (isKeyJustPressed(4098)) {
            input = 9;
        } else if (isKeyJustPressed(8192)) {
            input = 10;
        } else if (isKeyJustPressed(131072)) {
            if (GameEngine.mode != 0) {
                GameEngine.mode = 3;
                input = 26;
                needsRedraw = true;
                engineActive = false;
                changeScene(3);
                stopSound(0);
            }
        } else if (isKeyJustPressed(65536)) {
            input = 25;
        } else if (isKeyJustPressed(1)) {
            input = 21;
        } else if (isKeyJustPressed(2)) {
            input = 22;
        } else if (isKeyJustPressed(4)) {
            input = 23;
        } else if (isKeyJustPressed(8)) {
            input = 24;
        } else if (isKeyJustPressed(262144)) {
            input = 25;
        }
        GameEngine.handleKey(input);
    }

    // Angle of (dx, dy), 256 units to a full turn
    private static int computeAngle(int dx, int dy) {
        if (dx > 0) {
            if (dy > 0) {
                return angleSearch(0, 64, dy * 256 / dx);
            }
            if (dy == 0) {
                return 0;
            }
            return 256 - angleSearch(0, 64, -(dy * 256) / dx);
        }
        if (dx == 0) {
            if (dy > 0) {
                return 64;
            }
            if (dy == 0) {
                return 0;
            }
            return 192;
        }
        if (dy > 0) {
            return 128 - angleSearch(0, 64, -(dy * 256) / dx);
        }
        if (dy == 0) {
            return 128;
        }
        return angleSearch(128, 192, dy * 256 / dx);
    }

    // Angle in [lo, hi] whose tangent in tanTable (x256) lies nearest ratio
    private static int angleSearch(int lo, int hi, int ratio) {
        while (hi - lo > 1) {
            int mid = (lo + hi) >> 1;
            if (tanTable[mid] < ratio) {
                lo = mid;
            } else {
                hi = mid;
            }
        }
        return ratio - tanTable[lo] <= tanTable[hi] - ratio ? lo : hi;
    }

    // Approximate square root by table look-up: the value's size picks the entry and the shift
    private static int sqrtFromTable(int value) {
        if (value >= 65536) {
            if (value >= 16777216) {
                if (value >= 268435456) {
                    if (value >= 1073741824) {
                        return sqrtTable[value >> 24] << 8;
                    }
                    return sqrtTable[value >> 22] << 7;
                }
                if (value >= 67108864) {
                    return sqrtTable[value >> 20] << 6;
                }
                return sqrtTable[value >> 18] << 5;
            }
            if (value >= 1048576) {
                if (value >= 4194304) {
                    return sqrtTable[value >> 16] << 4;
                }
                return sqrtTable[value >> 14] << 3;
            }
            if (value >= 262144) {
                return sqrtTable[value >> 12] << 2;
            }
            return sqrtTable[value >> 10] << 1;
        }
        if (value >= 256) {
            if (value >= 4096) {
                if (value >= 16384) {
                    return sqrtTable[value >> 8];
                }
                return sqrtTable[value >> 6] >> 1;
            }
            if (value >= 1024) {
                return sqrtTable[value >> 4] >> 2;
            }
            return sqrtTable[value >> 2] >> 3;
        }
        if (value >= 0) {
            return sqrtTable[value] >> 4;
        }
        return 0;
    }

    private static void writeByte(byte[] data, int pos, byte value) {
        data[pos] = value;
    }

    /**
     * All multi-byte values are big-endian, high byte first.
     */
    private static short getShort(byte[] data, int i) {
        return (short) ((data[i] & 0xFF) << 8 | data[(i + 1)] & 0xFF);
    }

    private static void putShort(byte[] data, int i, int value) {
        data[(i + 1)] = (byte) (value & 0xFF);
        data[i] = (byte) (value >> 8 & 0xFF);
    }

    private static int getInt(byte[] data, int i) {
        return data[(i + 3)] & 0xFF | (data[(i + 2)] & 0xFF) << 8 | (data[(i + 1)] & 0xFF) << 16 | (data[i] & 0xFF) << 24;
    }

    private static void putInt(byte[] data, int i, int value) {
        data[(i + 3)] = (byte) (value & 0xFF);
        data[(i + 2)] = (byte) (value >> 8 & 0xFF);
        data[(i + 1)] = (byte) (value >> 16 & 0xFF);
        data[i] = (byte) (value >> 24 & 0xFF);
    }

    private static String getString(byte[] data, int i, int length) {
        String str = "";

        for (int k = 0; k < length; k++) {
            str = new StringBuffer().append(str).append((char) (data[i] + 0x20)).toString();
            i++;
        }
        return str;
    }

    /**
     * Writes exactly length bytes as character minus 32, padding with 0 and truncating longer strings.
     * getString adds 0x20 back, so padding reads back as spaces.
     */
    private static void putString(byte[] data, int i, String str, int length) {

        for (int k = 0; k < length; k++) {
            if (k >= str.length()) {
                writeByte(data, i, (byte) 0);
            } else {
                writeByte(data, i, (byte) (str.charAt(k) - 32));
            }
            i++;
        }
    }

    /**
     * When the store is empty, a load first resets to defaults. Either way the current data is
     * written as record 1 and read back. Record id 1 is the only one used. Any exception leaves
     * the fields as they were at that point.
     */
    private static void accessRecordStore(boolean save) {
        byte data[] = new byte[TOTAL_RECORDS_LENGTH];
        try {
            RecordStore recordstore = RecordStore.openRecordStore(recordName, true);
            if (recordstore.getNumRecords() <= 0) {
                if (!save) {
                    resetGameData();
                }
                packSaveData(data);
                recordstore.addRecord(data, 0, TOTAL_RECORDS_LENGTH);
                recordstore.getRecord(1, data, 0);
                unpackSaveData(data);
            } else if (save) {
                packSaveData(data);
                recordstore.setRecord(1, data, 0, TOTAL_RECORDS_LENGTH);
            } else {
                recordstore.getRecord(1, data, 0);
                unpackSaveData(data);
            }
            recordstore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    private static final void resetGameData() {
        careerStarted = 0;
        moreGamesVisited = 0;
        resetProfile();
        resetMissions();
        replaySetting = 1;
        initRecords();
        resetLockState();
        missionCompleted = false;
    }

    /**
     * Byte layout: 0 careerStarted, 1 moreGamesVisited, 2.. profile, 65.. mission state, 70 replaySetting,
     * 71.. records, 127.. lock state, 136 missionCompleted, 137 saveOption. unpackSaveData must use the
     * same offsets. Values are stored as signed bytes, so anything above 127 reads back negative.
     */
    private static final void packSaveData(byte[] b) {
        b[0] = (byte) careerStarted;
        b[1] = (byte) moreGamesVisited;
        writeProfile(b, 2);
        writeMissionState(b, 65);
        b[70] = (byte) replaySetting;
        saveRecords(b, 71);
        writeLockState(b, 127);
        b[136] = (byte) (missionCompleted ? 1 : 0);
        b[(TOTAL_RECORDS_LENGTH - 1)] = (byte) saveOption;
    }

    private static final void unpackSaveData(byte[] b) {
        careerStarted = b[0];
        moreGamesVisited = b[1];
        readProfile(b, 2);
        readMissionState(b, 65);
        replaySetting = b[70];
        loadRecords(b, 71);
        readLockState(b, 127);
        missionCompleted = b[136] == 1;
        saveOption = b[TOTAL_RECORDS_LENGTH - 1];
    }

    // Input Adapter
    private static void updateKeyEdges() {

        // keysPressed holds only bits that went from up to down since the last call; keysDown is
        // the full held set.
        keysPressed = ~keysDown & keyInput;
        keysDown = keyInput;

        tapFrames++;
        if (keysPressed != 0) {// a key went down this frame
            // Double tap: the same set of new bits again within 3 calls of the first (tapFrames is
            // 1..3 here) sets doubleTapKeys for one frame. Any other press restarts the timing.
            if (firstTapKey != 0 && tapFrames < 4 && firstTapKey == keysPressed) {
                // the same key was pressed again within a short time
                doubleTapKeys = keysPressed;
                firstTapKey = 0;
            } else {
                // remember this press and restart the timing
                tapFrames = 0;
                doubleTapKeys = 0;
                firstTapKey = keysPressed;
            }
        } else {
            doubleTapKeys = 0;
        }
    }

    // Handles keys that were released while they were held
    private static void releaseKeys() {
        if (pendingRelease != 0) {
            keyInput &= ~pendingRelease;
        }
        pendingRelease = 0;
    }

    private static void resetKeyState() {
        keysDown = 0;
        keyInput = 0;
    }

    private static boolean isKeyHeld(int i) {
        return (keysDown & i) != 0;
    }

    private static boolean hasKeyPressed() {
        return keysPressed != 0;
    }

    private static boolean isKeyJustPressed(int i) {
        return (keysPressed & i) != 0;
    }

    // Returns the newly pressed digit key 0 to 9, or -1 if there is none
    private static int getPressedKeyIndex() {
        int i = 0;
        for (; i <= 9; i++) {
            if ((keysPressed & (0x10 << i)) != 0) {
                break;
            }
        }
        if (i > 9) {
            i = -1;
        }

        return i;
    }

    public final void keyPressed(int keyCode) {
        int k = mapKeyCode(keyCode);
        keyInput |= k;
        cheatBuffer |= k;
    }

    /**
     * A release that arrives before updateKeyEdges has seen the key down is parked in pendingRelease
     * instead of cleared, so a tap shorter than one frame still shows up as pressed for one frame;
     * releaseKeys clears it afterwards.
     */
    public final void keyReleased(int keyCode) {
        int k = mapKeyCode(keyCode);
        if ((keysDown & k) != 0) {
            keyInput &= ~k;
        } else {
            pendingRelease |= k;
        }

    }

    /**
     * Negative codes are the platform's arrow and soft keys; the digits, '*' and '#' come as the
     * Canvas key codes. Unknown codes map to 0 and are ignored.
     */
    private static int mapKeyCode(int keyCode) {
        int k;
        switch (keyCode) {

            case -1:
                k = 1;
                break;
            case -2:
                k = 2;
                break;
            case -3:
                k = 4;
                break;
            case -4:
                k = 8;
                break;
            case -5:
                k = 262144;
                break;
            case -6:
                k = 65536;
                break;
            case -7:
                k = 131072;
                break;
            case KEY_NUM0:
                k = 16;
                break;
            case KEY_NUM1:
                k = 32;
                break;
            case KEY_NUM2:
                k = 64;
                break;
            case KEY_NUM3:
                k = 128;
                break;
            case KEY_NUM4:
                k = 256;
                break;
            case KEY_NUM5:
                k = 512;
                break;
            case KEY_NUM6:
                k = 1024;
                break;
            case KEY_NUM7:
                k = 2048;
                break;
            case KEY_NUM8:
                k = 4096;
                break;
            case KEY_NUM9:
                k = 8192;
                break;
            case KEY_POUND:
                k = 32768;
                break;
            case KEY_STAR:
                k = 16384;
                break;
            default:
                k = 0;
                break;
        }
        return k;
    }

    /**
     * Opens an input stream on the given resource path.
     *
     * @param resUrl
     */
    private static void openStream(String resUrl) {
        closeStream();
        resourceStream = new DataInputStream("".getClass().getResourceAsStream(resUrl));
        try {
            readStreamByte();
        } catch (Exception e) {
        }
    }

    /**
     * Closes the input stream.
     */
    private static void closeStream() {
        if (resourceStream != null) {
            m_offsetBuffer = null;
            try {
                resourceStream.close();
            } catch (Exception e) {
            }
            resourceStream = null;
        }
    }

    /**
     * Reads the file offset table.
     *
     * @throws Exception
     */
    private static void readOffsetTable() throws Exception {
        loadIndex = 0;
        loadCount = readShort(); // number of files
        m_offsetBuffer = new int[loadCount + 1];
        m_offsetBuffer[0] = 0;
        for (int i = 1; i < loadCount + 1; i++) {
            m_offsetBuffer[i] = readStreamInt();
        }
    }

    /**
     * Skips the given number of bytes.
     *
     * @throws Exception
     */
    private static void skipBytes(long value) throws Exception {
        while (value-- > 0) {
            resourceStream.readByte();
        }
    }

    /**
     * Seeks to the position of the given file.
     *
     * @param offsetIndex
     * @throws Exception
     */
    private static void seekEntry(int offsetIndex) throws Exception {

        skipBytes(m_offsetBuffer[offsetIndex]);
        loadIndex = offsetIndex;
    }

    private static int entrySize(int offsetIndex) {
        return m_offsetBuffer[offsetIndex + 1] - m_offsetBuffer[offsetIndex];
    }

    private static byte readStreamByte() throws Exception {
        return resourceStream.readByte();
    }

    private static void read(byte[] b) throws Exception {
        resourceStream.readFully(b);
    }

    private static short readShort() throws Exception {
        return resourceStream.readShort();
    }

    private static int readStreamInt() throws Exception {
        return resourceStream.readInt();
    }

    // Reads a string table
    private static String[] loadStringData(int resIndex) {

        String[] ret = null;
        try {
            openStream(resourceFiles[0]);
            readOffsetTable();
            skipBytes(m_offsetBuffer[resIndex]);
            short textCount = readShort();
            ret = new String[textCount];
            for (int i = 0; i < textCount; i++) {
                ret[i] = resourceStream.readUTF();
            }
            closeStream(); // close the file

        } catch (Exception e) {
        }

        if (resIndex == 1) {
            hints = ret;
            patchVersionText();
        }

        return ret;
    }

    /**
     * Replaces only the first occurrence. The text is returned unchanged when target is absent.
     */
    private static String replaceSubstring(String text, String target, String replacement) {
        try {
            int k = text.indexOf(target);
            if (k >= 0) {
                return text.substring(0, k) + replacement + text.substring(k + target.length());
            }
        } catch (Exception e) {
        }
        return text;
    }

    /**
     * Fills the first "XXXX" in text 6 with the MIDlet-Version property, falling back to "1.0.0",
     * and then drops the first "|AAAA".
     */
    private static void patchVersionText() {
        String sVer;
        try {
            sVer = GloftMIB2.instance.getAppProperty("MIDlet-Version");
            if (sVer == null) {
                sVer = "1.0.0";
            }
        } catch (Exception e) {
            sVer = "1.0.0";
        }
        hints[6] = replaceSubstring(hints[6], "XXXX", sVer);
        hints[6] = replaceSubstring(hints[6], "|AAAA", "");
    }

    /**
     * Row layout: [0] is the index of the next expected key mask, starting at 1; the masks follow.
     * A buffer that holds that key advances one step and anything else resets the row to 1. A
     * completed row acts according to state and row number, then restarts.
     */
    private static void processCheats() {
        if (cheatBuffer == 0) {
            return;
        }
        for (int k = 0; k < cheatCodeList.length; k++) {
            int step = cheatCodeList[k][0];
            if ((cheatBuffer & cheatCodeList[k][step]) != 0) {
                // cheat key matched
                step++;
                // check whether the whole cheat has been entered
                if (step == cheatCodeList[k].length) {
                    // Row 0 acts only in state 3 and row 4 only in state 17. Rows 1..3 act in
                    // every other state.
                    if (gameState == 3) {
                        if (k == 0) {
                            clearAllLocks();
                            accessRecordStore(true);
                        }
                    } else if (gameState == 17) {
                        if (k == 4) {
                            debugMode = !debugMode;
                        }
                    } else {
                        switch (k) {
                            case 1:
                                currentPlayer = playerCount - 1;
                                for (int i = 0; i < playerCount; i++) {
                                    rollIndex[i] = 24;
                                    frameTotal[i] = (short) randomRange(50, 300);
                                }

                                chooseNextState();
                                break;
                            case 2:
                                if (gameMode == 2) {
                                    requestState(9);
                                    triesLeft = 3;
                                } else {
                                    currentPlayer = playerCount - 1;
                                    for (int i = 0; i < playerCount; i++) {
                                        rollIndex[i] = 24;
                                    }
                                    frameTotal[0] = 300;
                                    chooseNextState();
                                }
                                break;
                            case 3:
                                if (careerMode) {
                                    money += 5000;
                                }
                                break;
                            default:
                        }
                    }
                    step = 1;
                }
            } else {
                step = 1;
            }

            cheatCodeList[k][0] = step;
        }
        cheatBuffer = 0;
    }

    private static void loadSounds() {
        try {
            openStream("/10.pak");
            readOffsetTable();
            soundData = new byte[13][];
            byte[] packData = new byte[m_offsetBuffer[loadCount]];

            int[] offsets = m_offsetBuffer;
            read(packData);
            closeStream();
            int i = 0;
            do {
                if (i >= loadCount) {
                    break;
                }
                int size = 0;
                if ((size = offsets[i + 1] - offsets[i]) > 0) {
                    soundData[i] = new byte[size];
                    System.arraycopy(packData, offsets[i],
                            soundData[i], 0, size);
                }
                i++;
            } while (true);

            sound = new Sound(soundData[0], 1);
            sound.setGain(255);
            currentSound = -1;
            return;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Once sound 0 is playing, currentSound stays 0 and every later request is refused until
     * stopSound runs.
     */
    private static boolean playSound(int i) {
        if (!soundSetting) {
            return false;
        }
        if (i < 0) {
            return false;
        }
        if (currentSound == 0) {
            return false;
        }
        if (currentSound >= 0) {
            stopSound(currentSound);
        }
        try {
            sound.init(soundData[i], 1);
            sound.play(1);
            currentSound = i;
            Thread.sleep(10L);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * stop() is issued only while getState() reports 0. currentSound is cleared either way.
     */
    private static void stopSound(int i) {
        if (i < 0) {
            return;
        }
        try {
            if (sound.getState() == 0)
                sound.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
        currentSound = -1;
    }

    /**
     * loadSounds must run again before the next playSound.
     */
    private static void releaseSound() {
        sound = null;
        soundData = null;
    }

    private static void changeScene(int newScene) {
        statusTextOffset = 0;
        // previousScreen must be taken before gameState is overwritten. Back actions on several
        // pages return to it.
        previousScreen = gameState;
        gameState = newScene;
        needsRedraw = true;
        drawnOnce = false;
        /* timer is kept when entering or leaving state 8 */
        if (gameState != 8 && previousScreen != 8) {
            timer = 0;
        }
        /* specific reset for each entered scene */
        if (gameState == 3) {
            initMainMenu();
            drawImageLayer();
        } else if (gameState == 19) {
            initVersusList();
        } else if (gameState == 23) {
            initChallengeList();
        } else if (gameState == 8) {
            initPauseMenu();
        } else if (gameState == 24) {
            selectFirstSlot();
        } else if (gameState == 105) {
            if (previousScreen != 8) {
                resetLevelState();
            }
        } else if (gameState == 20) {
            listCursor = 0;
            firstVisibleRow = 0;
            deadlineMillis = 0L;
            phase = 0;
        } else if (gameState == 6) {
            releaseImages();
            loadStep = 0;
            stopSound(currentSound);
        } else if (gameState == 50 || gameState == 4) {
            anchorX = -20;
            loadStep = 0;
            stopSound(currentSound);
        }
        /* Remember and stop the current sound, then play sound 12 */
        if (gameState == 8) {
            if (currentSound >= 0) {
                // Only a non-negative sound is remembered in resumeSound; otherwise the earlier
                // value stays.
                resumeSound = currentSound;
                stopSound(currentSound);
            }
            playSound(12);
        }
        /* drop the saved data buffer */
        if (previousScreen == 3 || previousScreen == 8) {
            trimmedMenuItems = null;
        }
    }

    public final void startThread() {
        // Flags are reset before the thread starts, so run() begins with them cleared.
        saveOption = 0;
        hidden = false;
        exiting = false;
        new Thread(this).start();
    }

    private static void drawBackground() {
        graphics.setColor(1);
        graphics.fillRect(0, 0, 128, 128);
        // The backdrop is drawn only for states up to 3, centred at x 64 along the top edge.
        if (gameState <= 3) {
            graphics.drawImage(backdrop, 64, 0, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /* Title screen: background, scrolling banner and blinking prompt */
    private static void drawTitleScreen() {

        if (!drawnOnce) {
            // After the first frame only the bands above and below the middle are repainted, so
            // what lies between them stays as drawn.
            drawBackground();
        } else {
            graphics.setClip(0, 0, 128, 60);
            drawBackground();
            graphics.setClip(0, 88, 128, 30);
            drawBackground();
            graphics.setClip(0, 0, 128, 128);
        }

        /* 1) Banner scrolling to the left */
        if (!(hints[163] == null) && soundSetting && !(bannerX < -385)) {

            bodyLabel.drawText(graphics, hints[163], bannerX, 3, Graphics.TOP | Graphics.LEFT);
            bannerX -= 2;
        }

        /* 2) Blinking prompt */
        {
            // The prompt is visible on 5 of every 8 frames.
            if (frameCounter % 8 > 2) {
                bodyLabel.drawText(graphics, messages[79], 64, 98, Graphics.TOP | Graphics.HCENTER);
            }

        }

        /* 3) Go to state 3 when a key is pressed */
        if (hasKeyPressed()) {
            changeScene(3);
        }
        drawSoftKeys(null, null);
        drawnOnce = true;
    }

    /* Loads the backdrop image from /11.pak */
    private static void loadTitleImage() {
        Image image;
        try {
            openStream("/11.pak");
            readOffsetTable();
            byte[] data = new byte[entrySize(0)];
            read(data);

            // Copies the decoded image into a mutable image of the same size so that backdrop has
            // its own Graphics.
            image = Image.createImage(data, 0, data.length);
            backdrop = Image
                    .createImage(image.getWidth(), image.getHeight());
            Graphics g = backdrop.getGraphics();
            g.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
            closeStream();

        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs one loading step per call and returns a progress value. menuLoadStep advances only after a
     * step completes without an exception, so a failed step is retried on the next call and that
     * call returns 0.
     */
    private static int runLoadStep() {
        int progress = 0;
        try {
            switch (menuLoadStep) {
                case 0:
                    loadTitleImage(); // initialise the title screen resources

                    if (hints == null) {
                        hints = loadStringData(1);
                    }
                    progress = 5;
                    break;
                case 1:
                    hints[5] = null;
                    progress = 10;
                    break;
                case 2:
                    loadPortraits();
                    progress = 15;
                    break;
                case 3:
                    openStream("/5.pak");
                    readOffsetTable();
                    progress = 20;
                    break;
                case 4:
                    if (loadIndex < loadCount) {
                        int esize = entrySize(loadIndex);
                        loadSprite(14 + loadIndex, esize);
                        loadIndex++;
                        // Cancels the menuLoadStep++ below so step 4 repeats, loading one sprite per
                        // call until loadIndex reaches loadCount. With loadCount 2 the calls
                        // return 21, 22, 23, then step 5 returns 33.
                        menuLoadStep--;
                        progress = 20 + loadIndex;
                    } else {
                        progress = 21 + loadCount;
                    }
                    break;
                case 5:
                    closeStream();
                    progress = 21 + loadIndex + 10;
                    break;
                case 6:
                    createPanels();
                    progress = 100;
                    break;

            }
            menuLoadStep++;
        }
        catch (Exception e) {
        }
        return progress;
    }

    /* Releases the menu sprites and images */
    private static void releaseImages() {

        // Frees slots 14 and 15, which runLoadStep fills from 14 + loadIndex.
        for (int i = 0; i < 2; i++) {
            if (sprites[14 + i] != null) {
                sprites[14 + i].release();
                sprites[14 + i] = null;
            } // release the sprite completely
        }
        /* dispose loaded images */
        backdrop = null;
        cursorSprite = null;
        upArrow = null;
        downArrow = null;
        missionMarker = null;
        // With hints null, step 0 of runLoadStep loads the text block again.
        hints = null;
        bufferImage = null;
        bufferGraphics = null;

        releaseUnusedSprites();
    }

    private static void createPanels() {

        // Panels are created only once; later calls return here. sprites[14] must already be
        // loaded by step 4 of runLoadStep.
        if (cursorSprite != null) {
            return;
        }

        cursorSprite = new Actor(sprites[14]);
        upArrow = new Actor(sprites[14]);
        downArrow = new Actor(sprites[14]);
        listLeftArrow = new Actor(sprites[14]);
        listRightArrow = new Actor(sprites[14]);
        missionMarker = new Actor(sprites[14]);

    }

    private static void initMainMenu() {

        careerMode = false;
        barChallenge = false;
        // Only the list length is taken from data here.
        byte[] data = trimmedMenuItems == null ? mainMenuItems : trimmedMenuItems;
        if (trimmedMenuItems == null && !GameEngine.available) {
            data = removeByte(mainMenuItems, 30);
        }
        // initialise the menu resources
        loadTitleImage();

        setListState(data.length, 3, 12, 0);
    }

    private static void drawImageLayer() {
        // Paints only when a redraw is pending and the backdrop is loaded, and it leaves the clip
        // at full screen.
        if (needsRedraw && backdrop != null) {
            graphics.setClip(0, 0, 128, 128);
            drawBackground();
        }
    }

    /* Menu list page */
    private static void drawMainMenuPage() {

        // In this case the background is repainted every frame.
        if (moreGamesVisited == 0 && GameEngine.available) {

            needsRedraw = true;
        }
        graphics.setClip(0, 75, 128, 37);
        drawImageLayer();
        graphics.setClip(0, 0, 128, 128);
        /* 1) Item list */
        byte[] data = trimmedMenuItems == null ? mainMenuItems : trimmedMenuItems;
        drawVisibleItems(data, 78);
        needsRedraw = false;

        if (moveSelectionPage(data.length, 3)) {
            needsRedraw = true;
        }
        drawSoftKeys(messages[63], null);

        // listCursor must stay below data.length.
        runMenuAction(data[listCursor]);
        processCheats();

    }

    private static void drawResetNoticePage() {

        /* 1) Background frame (neutral) */
        drawImageLayer();

        /* 2) Pick the message to show */
        int messageIndex = -1;
        if (previousScreen == 16 && optionsMenuItems[listCursor] == 59) {

            messageIndex = 61;
        }

        /* 3) Centered message box */
        if (messageIndex >= 0) {

            int textHeight = bodyLabel.getWrappedHeight(messages[messageIndex], 128);
            int messageHeight = 20 + 3;
            drawFrame(0, 64 - textHeight / 2 - 10, 128,
                      textHeight + messageHeight);
            bodyLabel.drawBlock(graphics, messages[messageIndex], 64, 64, 128, Graphics.HCENTER | Graphics.VCENTER);
        }

        /* 4) Navigation softkeys */
        drawSoftKeys(null, messages[64]);

        /* 5) Key 131072: back to the previous screen */
        if (isKeyJustPressed(131072)) {
            changeScene(previousScreen);
        }
    }

    private static void initOptionsList() {
        // The page size equals the list length, so every entry is visible at once.
        setListState(optionsMenuItems.length, optionsMenuItems.length, 12, 0);
    }

    private static void drawOptionsPage() {

        if (!drawnOnce) {

            drawImageLayer();

            textRenderer.drawText(graphics, messages[32], 64, 3, Graphics.TOP | Graphics.HCENTER);
            drawnOnce = true;

        }
        /* 1) Draw selectable list */
        drawVisibleItems(optionsMenuItems, 54);

        /* 2) Handle scrolling / wrapping */
        moveSelectionPage(optionsMenuItems.length, optionsMenuItems.length);

        /* 3) Handle the highlighted entry */
        if (runMenuAction(optionsMenuItems[listCursor])) {
            drawnOnce = false;
        }

        /* 4) Soft-key legend */
        drawSoftKeys(messages[63], messages[64]);

        /* 5) Key 131072: back to state 3 */
        if (isKeyJustPressed(131072)) {
            changeScene(3);
        }

    }

    private static void drawAboutPage() {

        /* 1) Header clear */
        if (needsRedraw) {
            graphics.setClip(0, 0, 128, 128);
            graphics.setColor(1);
            graphics.fillRect(0, 0, 128, 128);
            textRenderer.drawText(graphics, messages[34], 64, 3, Graphics.TOP | Graphics.HCENTER);
        } else {
            graphics.setClip(0, 15, 128, 98);
            graphics.setColor(1);
            graphics.fillRect(0, 15, 128, 98);
            graphics.setClip(0, 0, 128, 128);
        }

        /* 2) Scrollable text body */
        drawScrollPanel(hints[6], 64, 15, 118, 98, Graphics.TOP | Graphics.HCENTER);

        needsRedraw = false;

        /* 3) Navigation softkeys */
        drawSoftKeys(null, messages[64]);

        /* 4) Key 131072: back to state 3 */
        if (isKeyJustPressed(131072)) {

            changeScene(3);
        }
    }

    private static void drawHelpPage() {
        if (matchLoaded) {
            if (needsRedraw) {
                graphics.setClip(0, 0, 128, 128);
                graphics.setColor(1);
                graphics.fillRect(0, 0, 128, 128);
                drawFrame(0, 0, 128, 118);
                textRenderer.drawText(graphics, messages[33], 64, 9, Graphics.TOP | Graphics.HCENTER);
            }
            /* Text area (always redrawn) */
            graphics.setClip(frameBorderColors.length + 1, 15,
                             128 - (frameBorderColors.length + 1) * 2,
                             98);
            graphics.setColor(590651);
            graphics.fillRect(frameBorderColors.length + 1, 15,
                              128 - (frameBorderColors.length + 1) * 2,
                              98);

            graphics.setClip(0, 0, 128, 128);
        }
        else {

            if (needsRedraw) {
                graphics.setClip(0, 0, 128, 128);
                graphics.setColor(1);
                graphics.fillRect(0, 0, 128, 128);
                textRenderer.drawText(graphics, messages[33], 64, 3, Graphics.TOP | Graphics.HCENTER);
            }
            /* Text area (always redrawn) */
            graphics.setClip(0, 15, 128, 98);
            graphics.setColor(1);
            graphics.fillRect(0, 15, 128, 98);
            graphics.setClip(0, 0, 128, 128);

        }

        drawScrollPanel(messages[81], 64, 15, 118, 98, Graphics.TOP | Graphics.HCENTER);

        needsRedraw = false;

        drawSoftKeys(null, messages[64]);
        if (isKeyJustPressed(131072)) {
            changeScene(previousScreen);

            // Cleared after the scene change so that the page entered next draws its static part
            // again.
            drawnOnce = false;
        }
    }

    /* Resets the record table to empty names and no scores */
    private static void initRecords() {
        // Names become six dashes and scores -1, which drawRecordRow shows as "---". recordFlags
        // is not touched here.
        char[] chars = new char[6];
        for (int i = 0; i < 6; i++) {
            chars[i] = '-';
        }
        String nameStr = new String(chars);
        for (int k = 0; k < 7; k++) {
            recordNames[k] = nameStr;
        }

        for (int z = 0; z < 7; z++) {
            recordScores[z] = -1;
        }
    }

    /* Writes the record table into data at startIndex */
    private static void saveRecords(byte[] data, int startIndex) {
        // Layout from startIndex: seven 6-byte names, then seven 2-byte scores, 56 bytes in all.
        // loadRecords reads the same order, so both must change together. With startIndex 10,
        // names fill 10..51 and scores fill 52..65.
        for (int i = 0; i < 7; i++) {
            putString(data, startIndex, recordNames[i], 6);
            startIndex += 6;
        }
        for (int j = 0; j < 7; j++) {
            putShort(data, startIndex, recordScores[j]);
            startIndex += 2;
        }
    }

    private static void loadRecords(byte[] data, int startIndex) {

        for (int i = 0; i < 7; i++) {

            recordNames[i] = getString(data, startIndex, 6);
            startIndex += 6;
        }
        for (int j = 0; j < 7; j++) {

            recordScores[j] = getShort(data, startIndex);

            startIndex += 2;
        }
    }

    /* Records page */
    private static void drawRecordsPage() {

        /* 1) Background and record table, drawn once */
        if (!drawnOnce) {
            graphics.setClip(0, 0, 128, 128);
            graphics.setColor(1);
            graphics.fillRect(0, 0, 128, 128);

            textRenderer.drawText(graphics, messages[31], 64, 4, Graphics.TOP | Graphics.HCENTER);
            drawRecordList(6, 13, false);

            drawnOnce = true;
        }

        drawSoftKeys(null, messages[64]);

        /* 2) Key 131072: back to the previous screen */
        if (isKeyJustPressed(131072)) {
            changeScene(previousScreen);
        }
    }

    /* Draws the record table with its header row and column lines */
    private static void drawRecordList(int startX, int startY, boolean newRec) {
        int y = startY;

        drawRecordRow(-1, startX, y, newRec);
        for (int row = 0; row < 7; row++) {
            y += 12;
            drawRecordRow(row, startX, y, newRec);
        }

        int x = startX;

        // The four column lines sit at startX, +31, +78 and +116. They span 8 rows of 12 px
        // (header plus seven), and 116 matches the row line width.
        graphics.drawLine(x, startY, x, startY + 12 * 8);
        x += 17 + 14;
        graphics.drawLine(x, startY, x, startY + 12 * 8);
        x += 28 + 19;
        graphics.drawLine(x, startY, x, startY + 12 * 8);
        x += 24 + 14;
        graphics.drawLine(x, startY, x, startY + 12 * 8);
    }

    /* Draws one row of the record table; row -1 is the header */
    private static void drawRecordRow(int row, int x, int y, boolean newRec) {
        boolean header = row < 0;
        graphics.setColor(16777215);
        graphics.drawLine(x, y, x + 116, y);
        // The last row also draws its bottom line to close the table.
        if (row == 6) {
            graphics.drawLine(x, y + 12, x + 116, y + 12);
        }
        y += 3;
        bodyLabel.setPalette(header ? 1 : 0);
        if (newRec && row >= 0 && newRecord && isNewRecordRow(row)) {
            // A row entered in this round blinks, switching palette every 3 frames.
            bodyLabel.setPalette(frameCounter % 6 > 2 ? 1 : 0);
        }
        String scoreStr;
        int rankx;

        // Column text positions are x+16 for rank, x+54 for name and x+97 for score, all drawn
        // top-aligned and centred on that x.
        rankx = x + 15 + 1;
        StringBuffer rankText;
        rankText = new StringBuffer(2);
        rankText.append(row + 1);
        if (localeFlags[0] == 4) {
            rankText.append('\u00b0');
        }
        bodyLabel.drawText(graphics,
                    header ? messages[82] : rankText
                    .toString(), rankx, header ? y + 1
                    : y, Graphics.TOP | Graphics.HCENTER);
        bodyLabel.drawText(graphics,
                    header ? messages[83] : recordNames[row].trim(), x + 31 + 23, header ? y + 1
                    : y, Graphics.TOP | Graphics.HCENTER);
        if (header) {
            scoreStr = messages[84];
            y++;
        }
        else if (recordScores[row] < 0) {
            scoreStr = "---";
        }
        else {
            scoreStr = new StringBuffer().append(recordScores[row]).toString();
        }
        bodyLabel.drawText(graphics, scoreStr, x + 31 + 47 + 19, y, Graphics.TOP | Graphics.HCENTER);
        bodyLabel.setPalette(0);
    }

    private static boolean isNewRecordRow(int idx) {
        boolean result = false;
        if (recordFlags[idx] == 1) {
            result = true;
        }
        return result;
    }

    private static int insertRecord(short score, String name) {
        // A zero score is never entered.
        if (score == 0) {
            return -1;
        }
        int index;
        // Scores are kept in descending order. The scan stops at the lowest row whose score is at
        // least the new one, so ties stay below the older entry. Empty rows hold -1, so any
        // positive score beats them.
        for (index = 6; index >= 0 && score > recordScores[index]; index--) {
        }
        // Not above the last row: the table is unchanged and -1 is returned.
        if (index == 6) {
            return -1;
        }
        // Shifts lower rows down by one and drops row 6. With scores 90, 80, 70 and a new 75, the
        // scan stops at index 1 and the entry goes to row 2.
        index++;
        for (int i = 6; i > index; i--) {
            recordScores[i] = recordScores[i - 1];
            recordNames[i] = recordNames[i - 1];
            recordFlags[i] = recordFlags[i - 1];
        }
        recordScores[index] = score;
        recordNames[index] = name;
        recordFlags[index] = 1;
        return index;
    }

    /* Inserts the players' scores into the records and marks new entries */
    private static void updateRecords(short[] scores, int count) {
        // Flags are cleared first so that only entries from this round blink. scores must hold at
        // least count values.
        for (int i = 0; i < 7; i++) {
            recordFlags[i] = 0;
        }
        for (int player = 0; player < count; player++) {
            if (insertRecord(scores[player], getPlayerName(player)) >= 0) {
                newRecord = true;
            }
        }

    }

    /* Sets the scrolling status text and resets its offset */
    private static void setStatusText(String text) {
        if (text == null || text.length() == 0) {
            currentText = null;
            return;
        }
        if (currentText == null || !currentText.equals(text)) {
            bodyLabel.measureText(text);
            // The text width is stored in 1/256 px to match statusTextOffset. It is measured only when
            // the text changes, but the offset resets on every call.
            statusTextWidth = Sprite.textWidth << 8;
        }
        currentText = text;
        statusTextOffset = 0;
    }

    /* Draws the current status text, if any */
    private static void drawStatusText(int x, int y, int w, int h) {
        if (currentText == null) {
            return;
        }
        drawScrollingText(currentText, x, y, w, h);
    }

    /* Draws text scrolling from right to left inside the given box */
    private static void drawScrollingText(String msg, int x, int y,
                                          int w, int h) {
        if (msg == null) {
            setStatusText(null);
            return;
        }
        if (currentText == null || !currentText.equals(msg)) {
            setStatusText(msg);
        }
        // The text starts at the right edge of the box and moves left by the offset, which is in
        // 1/256 px.
        int targetX = (x + w) - (statusTextOffset >> 8);
        int sClipX = graphics.getClipX();
        int sClipY = graphics.getClipY();
        int sClipW = graphics.getClipWidth();
        int sClipH = graphics.getClipHeight();
        graphics.setClip(x, y - 3, w, h + 3);
        bodyLabel.drawText(graphics, currentText, targetX, y, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(sClipX, sClipY, sClipW, sClipH);
        // Moves 20 px a frame (5 << 10 is 20 in 1/256 px) while the offset is under half the box
        // width, then 1 px a frame. statusTextOffset >> 7 is twice the offset in pixels.
        int moveSpeed = statusTextOffset >> 7 < w ? 5 << 10 : 256;
        statusTextOffset += moveSpeed;
        // Wraps once the text has moved a full box width plus its own width, so it has fully left
        // on the left. With w 100 and a 60 px text the offset runs 0, 20, 40, 60, then 1 px a
        // frame until 160, then restarts.
        int limit = (w << 8) + statusTextWidth;
        if (statusTextOffset >= limit) {
            statusTextOffset = 0;
        }
    }

    /* Resets the vertical scroll speed and offset */
    private static void resetScrollSpeed() {
        textScrollSpeed = 512;
        textScrollY = 0;
    }

    /* Updates the vertical scroll; true once the text has scrolled past the box */
    private static boolean updateScroll(int h) {
        // Speed is in 1/512 px per frame and stays between 512 and 2560 (1 to 5 px). It rises by 1
        // px each frame while a key in this mask is held and falls back by 1 px otherwise.
        if (isKeyHeld(4160 | 3)) {
            if (textScrollSpeed < 5 << 9) {
                textScrollSpeed += 1 << 9;
            }
        }
        else if (textScrollSpeed > 1 << 9) {
            textScrollSpeed -= 1 << 9;
        }
        // Key mask 65 scrolls back toward the start, clamped at 0; otherwise the text keeps
        // advancing every frame.
        if (isKeyHeld(65)) {

            textScrollY -= textScrollSpeed;
            if (textScrollY < 0) {
                textScrollY = 0;
            }
        }
        else {

            textScrollY += textScrollSpeed;
        }
        // Because + binds tighter than <<, this compares against (h + Sprite.wrappedHeight) pixels in
        // 1/512 px units. Sprite.wrappedHeight comes from the most recent text measurement, so it refers
        // to whatever was measured last.
        if (textScrollY >= (h + Sprite.wrappedHeight << 9)) {
            return true;
        }
        return false;
    }

    private static void drawScrollPanel(String text, int x, int y, int w, int h, int anchor) {
        // Restarts from the bottom once the text has scrolled past the box.
        if (updateScroll(h)) {
            textScrollY = 0;
        }
        int sClipX = graphics.getClipX();
        int sClipY = graphics.getClipY();
        int sClipW = graphics.getClipWidth();
        int sClipH = graphics.getClipHeight();
        // The clip always spans the full 128 px width, whatever x and w are.
        graphics.setClip(0, y, 128, h);
        if (!needsRedraw && !rewrapText) {
            // Text starts at the bottom edge and rises as the offset grows. The cached layout is
            // reused unless a redraw is requested or rewrapText is set, in which case the text is
            // wrapped again.
            textRenderer.drawTextWrapped(graphics, x, y + h - (textScrollY >> 9), h,
                           anchor, 0);
        }
        else {
            textRenderer.drawBlock(graphics, text, x, y + h -
                           ((textScrollY) >> 9), w, anchor);
        }
        textRenderer.setPalette(0);
        graphics.setClip(sClipX, sClipY, sClipW, sClipH);
    }

    /* Draws a slot background and, if available, its portrait */
    private static void drawCharacter(int id, int x, int y) {
        sprites[0].drawCell(graphics, 0, 0, x, y, 0, 0, 0); // background cell
        // sprites[8 + id] must be loaded for every id below bowlerCount.
        if (id >= 0 && id < bowlerCount && (matchLoaded || !isBowlerLocked(id))) {
            sprites[8 + id].drawCell(graphics, 0, 0, x, y, 0, 0, 0); // portrait
        }
    }

    /* Draws a row of slots, or the numbers of the entries placed in them */
    private static void drawSlots(byte[] state, int count, int centerX, int y, int spacing) {
        int eleWidth = 28;
        int curX = 0;
        int midIdx = count >> 1;
        if (state == null) {
            // Start x for a centred row of 28 px slots. With count 3, spacing 4 and centerX 64,
            // slots are placed at 34, 66 and 98.
            curX = centerX - (eleWidth + spacing) * midIdx + spacing / 2;
        }

        for (int s = firstSlot; s < endIndex; s++) {
            if (state == null) {
                drawCharacter(s, curX, y);
            }
            curX += eleWidth;
            curX += spacing;
        }
        /* Numbers of the entries placed in the visible slots */
        if (state != null) {
            // state[z] is the slot of entry z, or -1 when unplaced, and must have at least
            // playerCount elements. Numbers go in a two-column grid inside each slot: x = 24 + (z %
            // 2) * 17 + slot offset * 28, y = 20 + (z / 2) * 17.
            for (int z = 0; z < playerCount; z++) {
                if (state[z] != -1 && state[z] >= firstSlot &&
                    state[z] < endIndex) {
                    bodyLabel.setPalette(1);
                    bodyLabel.drawText(graphics,
                                new StringBuffer().append(
                            z + 1).toString(),
                                24 + z % 2 * 17 + (state[z] - firstSlot) * 28,
                                20 +
                                z / 2 * 17, 0);

                    bodyLabel.setPalette(0);
                }
            }
        }
    }

  // Quick sort of drawOrder, ordered by the start row of each entry
  private static void sortDrawOrder( final int lo, final int hi )
  {
    // The pivot is taken from lo, which leaves lo as a hole. Entries are moved into the hole
    // alternately from the right and the left scan, and the pivot lands where the scans meet.
    // Entries whose start row equals the pivot's may end up on either side.
    final int pivot = GameCanvas.drawOrder[ lo ];
    final int pivotY = GameCanvas.getPinY( pivot );

    int i = lo;
    int j = hi;

    while ( i < j )
    {
      while ( GameCanvas.getPinY( GameCanvas.drawOrder[ j ] ) >= pivotY && i < j )
      {
        j--;
      }

      if ( i != j )
      {
        GameCanvas.drawOrder[ i ] = GameCanvas.drawOrder[ j ];
        i++;
      }

      while ( GameCanvas.getPinY( GameCanvas.drawOrder[ i ] ) <= pivotY && i < j )
      {
        i++;
      }

      if ( i != j )
      {
        GameCanvas.drawOrder[ j ] = GameCanvas.drawOrder[ i ];
        j--;
      }
    }

    GameCanvas.drawOrder[ i ] = pivot;
    if ( lo < i )
    {
      GameCanvas.sortDrawOrder( lo, i - 1 );
    }
    if ( hi > i )
    {
      GameCanvas.sortDrawOrder( i + 1, hi );
    }
  }

  private static int minimum( final int first, final int second )
  {
    if ( first < second )
    {
      return first;
    }
    return second;
  }

  private static int aiPower( final int aiLevel )
  {
    // The lower bound is 39 + 4 * level and the upper is 100 - level, capped at 84 above level 7.
    // Level 3 draws from 51 to 96 and level 8 from 71 to 83. From level 12 the lower bound passes
    // the upper one, and randomRange then returns values at or a little above min, such as 87 to
    // 89 at level 12.
    final int min = 40 + aiLevel * 4 - 1;
    final int max = aiLevel > 7 ? 84 : ( 100 - aiLevel );

    int power = GameCanvas.randomRange( min, max );
    if ( power > 100 )
    {
      power = 100;
    }

    return power;
  }

  // Picks power, aim offset and spin for the computer's next shot
  private static void computeAiShot()
  {
    GameCanvas.computerPower = GameCanvas.aiPower( GameCanvas.aiLevel );

    if ( ( GameCanvas.standingPins & 0x324 ) == 0 )
    {
      // The offset spread is 65 / (aiLevel / 4 + 1): 65 for levels 0 to 3, 32 for 4 to 7, and 21
      // for 8 to 11. With none of the 0x324 bits set the offset is only negative, with none of the
      // 0xca bits set it is only positive, and otherwise it can fall on either side.
      GameCanvas.computerBallX = GameCanvas.randomRange(
          -65 / ( GameCanvas.aiLevel / 4 + 1 ), 0 );
    }
    else
      if ( ( GameCanvas.standingPins & 0xca ) == 0 )
      {
        GameCanvas.computerBallX = GameCanvas.randomRange( 0, 65 /
            ( GameCanvas.aiLevel / 4 + 1 ) );
      }
      else
        GameCanvas.computerBallX = GameCanvas.randomRange( -65 /
            ( GameCanvas.aiLevel / 4 + 1 ), 65 /
            ( GameCanvas.aiLevel / 4 + 1 ) );

    final int targetPin = GameCanvas.pickTargetPin();
    // The direction error is drawn from about ±(65 - 7 * aiLevel), for example ±30 at level 5. It
    // is halved on an odd roll; the mask reduces currentRolls to its low bit.
    int dirError = GameCanvas.randomRange( -( 65 - GameCanvas.aiLevel * 7 ),
        65 - GameCanvas.aiLevel * 7 ) /
        ( ( GameCanvas.currentRolls & 0x1 ) + 1 );

    // When frameTotal[0] leads frameTotal[1] by 15 or more, the error is halved and power is
    // pulled toward the band from 75 to 84.
    if ( GameCanvas.frameTotal[ 0 ] >= GameCanvas.frameTotal[ 1 ] + 15 )
    {
      dirError /= 2;
      if ( GameCanvas.computerPower >= 85 )
      {
        GameCanvas.computerPower -= 5;
      }
      else
        if ( GameCanvas.computerPower < 75 )
        {
          GameCanvas.computerPower += 10;
        }
    }

    if ( ( GameCanvas.currentRolls & 0x1 ) == 1 )
    {
      GameCanvas.computerPower = GameCanvas.minimum( 84, GameCanvas.computerPower );
    }
    // pinLayout is read with stride 2 per slot, and the first entry of the pair is the target x.
    GameCanvas.shotDirX = GameCanvas.pinLayout[ targetPin * 2 ] -
        GameCanvas.computerBallX + dirError;
    GameCanvas.shotDirY = 1700;
    if ( GameCanvas.computerPower <= 85 && GameCanvas.aiLevel > 5 &&
        ( GameCanvas.currentRolls & 0x1 ) == 0 )
    {
      // Spin only happens on even rolls above level 5 at power 85 or less. The seed is 0 to 3 with
      // the sign opposite to shotDirX, so subtracting it moves shotDirX further from zero. A shotDirX
      // of exactly zero moves negative.
      GameCanvas.steerInput = GameCanvas.randomRange( 0, 4 ) *
          ( GameCanvas.shotDirX > 0 ? -1 : 1 );
      GameCanvas.shotDirX -= GameCanvas.steerInput;
    }
    else
    {
      GameCanvas.steerInput = 0;
    }

    // replayDirX and replayDirY are copied only after normalizeShot, so they hold the values it
    // leaves.
    GameCanvas.normalizeShot();
    GameCanvas.replayDirX = GameCanvas.shotDirX;
    GameCanvas.replayDirY = GameCanvas.shotDirY;
  }

  private static int pickTargetPin()
  {
    // Slot priority: first any of 0 to 2; then 5 if 8, 9 and 5 are all set; then 3 if 6, 7 and 3
    // are all set; then any of 3 to 5; then 7 for the pair 6 and 7; then 8 for the pair 8 and 9;
    // then any of 6 to 9. It returns -1 when none of 0 to 9 is set.
    int i;
    for ( i = 0; i < 3; i++ )
    {
      if ( GameCanvas.isPinUp( i ) )
      {
        return i;
      }
    }
    if ( GameCanvas.isPinUp( 8 ) && GameCanvas.isPinUp( 9 ) &&
        GameCanvas.isPinUp( 5 ) )
    {
      return 5;
    }
    if ( GameCanvas.isPinUp( 6 ) && GameCanvas.isPinUp( 7 ) &&
        GameCanvas.isPinUp( 3 ) )
    {
      return 3;
    }
    for ( i = 3; i < 6; i++ )
    {
      if ( GameCanvas.isPinUp( i ) )
      {
        return i;
      }
    }
    if ( GameCanvas.isPinUp( 6 ) && GameCanvas.isPinUp( 7 ) )
    {
      return 7;
    }
    if ( GameCanvas.isPinUp( 8 ) && GameCanvas.isPinUp( 9 ) )
    {
      return 8;
    }
    for ( i = 6; i < 10; i++ )
    {
      if ( GameCanvas.isPinUp( i ) )
      {
        return i;
      }
    }
    return -1;
  }

  private static boolean isFirePressed()
  {
    return GameCanvas.isKeyJustPressed( 262656 );
  }

  private static void initPauseMenu()
  {
    // On first use trimmedMenuItems becomes pauseMenuItems without entry 54. This is skipped only when
    // careerMode and matchLoaded are both set.
    if ( GameCanvas.trimmedMenuItems == null && ( !careerMode || !matchLoaded ) )
    {
      GameCanvas.removeByte( GameCanvas.pauseMenuItems, 54 );
    }

    GameCanvas.listCursor = 0;
    GameCanvas.pausedSceneDrawn = false;
  }

  private static void drawPausedScene()
  {
    Actor.frozen = true;
    // matchLoaded takes precedence over careerMode. Actor.frozen stays true only while one
    // of the two is applied.
    if ( matchLoaded && GameCanvas.needsRedraw )
    {
      drawCurrentState();
    }
    else
      if ( careerMode && GameCanvas.needsRedraw )
      {
        drawLevelHeader();
      }
    Actor.frozen = false;
  }

  private static void drawPauseMenu( final byte [ ] items )
  {
    GameCanvas.drawFrame( 0, 16, 128, 96 );
    drawRowLabels( items );
    GameCanvas.drawSoftKeys( messages[ 63 ], messages[ 64 ] );
  }

  private static void closePauseMenu()
  {
    if ( GameCanvas.matchLoaded )
    {
      GameCanvas.changeScene( 7 );
    }
    else
    {
      GameCanvas.changeScene( 105 );
      GameCanvas.listRedraw = true;
    }
    GameCanvas.resetKeyState();
    GameCanvas.pausedSceneDrawn = false;
  }

  private static void updatePauseMenu()
  {

    // The paused scene is drawn once per entry into the menu; runMenuAction and closePauseMenu
    // clear pausedSceneDrawn so that it is drawn again.
    if ( !GameCanvas.pausedSceneDrawn )
    {
      drawPausedScene();
      GameCanvas.pausedSceneDrawn = true;
    }

    // The list shown is trimmedMenuItems once initPauseMenu has built it, and pauseMenuItems before that.
    final byte [ ] items =
                         GameCanvas.trimmedMenuItems == null ? GameCanvas.pauseMenuItems
                             :
                               ( GameCanvas.trimmedMenuItems );


    drawPauseMenu( items );
    moveCursorWrap( items.length );
    runMenuAction( items[ GameCanvas.listCursor ] );

    if ( GameCanvas.isKeyJustPressed( 131072 ) )
    {
      closePauseMenu();
    }
  }

  public final void hideNotify()
  {
    if ( GameCanvas.currentSound >= 0 )
    {
      // The sound is remembered in resumeSound so that showNotify can resume it.
      GameCanvas.resumeSound = GameCanvas.currentSound;
      stopSound( GameCanvas.currentSound );
    }
    GameCanvas.hidden = true;
    GameCanvas.resetKeyState();
  }

  public final void showNotify()
  {
    GameCanvas.pausedSceneDrawn = false;
    GameCanvas.needsRedraw = true;
    GameCanvas.listRedraw = true;
    // Returning to the game scenes goes to scene 8 instead of resuming sound. Sound resumes only
    // outside scenes 8 and 10, and not for the pairs scene 17 after 8 or scene 50 after 10.
    if ( GameCanvas.gameState == 7 )
    {
      GameCanvas.changeScene( 8 );
    }
    else
      if ( GameCanvas.gameState == 105 && GameCanvas.phase != 11 &&
          GameCanvas.phase != 10 && GameCanvas.phase != 5 &&
          GameCanvas.phase != 3 && GameCanvas.phase != 12 )
      {
        GameCanvas.changeScene( 8 );
      }
      else
        if ( GameCanvas.gameState != 8 && GameCanvas.gameState != 10 &&
            GameCanvas.resumeSound >= 0 &&
            ( GameCanvas.gameState != 17 || GameCanvas.previousScreen != 8 ) &&
            ( GameCanvas.gameState != 50 || GameCanvas.previousScreen != 10 ) )
        {
          GameCanvas.playSound( GameCanvas.resumeSound );
          GameCanvas.resumeSound = -1;
        }
    GameCanvas.hidden = false;
  }

  private static void fillScreen( final int color )
  {
    Sprite.setClip( graphics,
        0, 0,
        128, 128 );

    graphics.setColor( color );
    graphics.fillRect(
        0, 0,
        128, 128 );
  }

  // Bordered box: colored border lines plus corner sprites
  private static void drawFrame( final int x, final int y, final int w, int h )
  {
    // The height is raised to at least 12 so that the 6 pixel insets left for the corner sprites
    // do not cross.
    if ( h < 12 )
    {
      h = 12;
    }
    // The border is as thick as frameBorderColors has entries, and each entry is the color of one line,
    // from the outer edge inward.
    final int border = GameCanvas.frameBorderColors.length;

    // The interior adds 1 to the width and height because the border lines are drawn inclusive at
    // x + w and y + h.
    GameCanvas.fillRect( x + border, y + border, 1 + ( w - ( border << 1 ) ), 1 +
        ( h - ( border << 1 ) ), 590651 );

    for ( int i = 0; i < border; i++ )
    {
      graphics.setColor( GameCanvas.frameBorderColors[ i ] );
      graphics.drawLine(
          x + 6, y + i, x + w - 6 + 1, y + i );
      graphics.drawLine(
          x + 6, y + h - i, x + w - 6 + 1, y + h - i );
      graphics.drawLine( x + i, y + 6, x + i, y + h - 6 );
      graphics.drawLine( x + w - i, y + 6, x + w - i, y + h - 6 );
    }

    GameCanvas.sprites[ 0 ].drawCell( graphics, 3, 0, x, y, 0, 0, 0 );
    GameCanvas.sprites[ 0 ].drawCell( graphics, 4, 0, x + w, y, 0, 0, 0 );
    GameCanvas.sprites[ 0 ].drawCell( graphics, 5, 0, x, y + h, 0, 0, 0 );
    GameCanvas.sprites[ 0 ].drawCell( graphics, 6, 0, x + w, y + h, 0, 0, 0 );
  }

  private static void drawPanel( final int x, final int y, final int w, final int h )
  {
    GameCanvas
        .fillRect( x, y, w, h, 8127597 );
    graphics.setColor( 16777215 );
    // The bottom line lies at y + h, one row below the filled area.
    graphics.drawLine( x, y, x + w, y );
    graphics.drawLine( x, y + h, x + w, y + h );
  }

  private static void fillRect( final int x, final int y, final int w, final int h, final int color )
  {
    graphics.setColor( color );
    graphics.fillRect( x, y, w, h );
  }

  // Soft key labels along the bottom line of the screen
  private static void drawSoftKeys( final String left, final String right )
  {
    // The caller's clip is saved here and restored at the end, because drawing is limited to the 9
    // pixel strip at rows 119 to 127.
    final int x = graphics.getClipX();
    final int y = graphics.getClipY();
    final int width = graphics.getClipWidth();
    final int height = graphics.getClipHeight();
    graphics.setClip( 0, 119, 128, 9 );

    // The strip is cleared only in these scenes; elsewhere the labels are drawn over whatever is
    // already there.
    if ( ( GameCanvas.gameState == 105 && GameCanvas.phase != 5 &&
        GameCanvas.phase != 3 ) || GameCanvas.gameState == 101 ||
        GameCanvas.gameState == 20 || GameCanvas.gameState == 21 ||
        ( ( !GameCanvas.matchLoaded ) && GameCanvas.gameState == 8 ) )
    {
      graphics
          .setColor( 1 );
      graphics
          .fillRect( 0, 119, 128, 9 );
    }

    if ( left != null )
    {
      GameCanvas.bodyLabel.drawText( graphics, left, 1,
          125, Graphics.BOTTOM | Graphics.LEFT );
    }
    if ( right != null )
    {
      GameCanvas.bodyLabel.drawText( graphics, right, 127,
          125, Graphics.BOTTOM | Graphics.RIGHT );
    }

    graphics.setClip( x, y, width, height );
  }

  private static void drawSoftKeyIcons()
  {
    if ( GameCanvas.gameState == 7 )
    {
      // The left icon is hidden for matchState 8 and 30. The right icon is icon 11 for
      // matchState 20 and 3, and otherwise icon 10 unless gameMode is 2 or isComputerTurn is true.
      switch ( GameCanvas.matchState )
      {
        case 8:

        case 30:
          break;
        default:
          GameCanvas.sprites[ 0 ].drawCell( graphics, 9, 0, 4, 124, 0, 0, 0 );
          break;
      }

      switch ( GameCanvas.matchState )
      {
        case 0:

        case 1:

        case 4:

        case 6:

        case 7:

        case 8:

        case 9:

        case 30:
          break;
        default:
          if ( GameCanvas.matchState == 20 ||
              GameCanvas.matchState == 3 )
          {
            GameCanvas.sprites[ 0 ].drawCell( graphics, 11, 0, 119, 121, 0, 0, 0 );
          }
          else
            if ( GameCanvas.gameMode != 2 && !( isComputerTurn() ) )
            {
              GameCanvas.sprites[ 0 ].drawCell( graphics, 10, 0, 119, 121, 0, 0, 0 );
            }
          break;
      }
    }
  }

  // Copies source without the entry equal to value
  private static byte [ ] removeByte( final byte [ ] source, final int value )
  {
    // The result is always one entry shorter than source and is also stored in trimmedMenuItems, so
    // source must contain value.
    GameCanvas.trimmedMenuItems = new byte[ source.length - 1 ];
    int j = 0;
    int i = 0;
    while ( i < source.length )
    {
      if ( source[ i ] == value )
      {
        i++;
      }
      if ( i < source.length )
      {
        GameCanvas.trimmedMenuItems[ j ] = source[ i ];
      }
      i++;
      j++;
    }

    return GameCanvas.trimmedMenuItems;
  }

  private static void setListState( final int itemCount, final int maxItems, final int rowSpacing, final int initialCursor )
  {
    GameCanvas.visibleCount = maxItems;
    GameCanvas.rowHeight = rowSpacing;
    GameCanvas.listCursor = initialCursor;
    GameCanvas.firstVisibleRow = 0;
  }

  private static void drawListItems( final byte [ ] items )
  {
    for ( int idx = GameCanvas.firstVisibleRow; idx < GameCanvas.firstVisibleRow +
        GameCanvas.visibleCount; idx++ )
    {
      final String text = GameCanvas.messages[ items[ idx ] & 0xFF ];

      String label;
      label = GameCanvas.decorateLabel( items[ idx ], text );

      drawPanelTop( 3, 128, 3604570, 3604570 );
      GameCanvas.textRenderer.drawText( graphics, label, 64,
          6, Graphics.HCENTER | Graphics.VCENTER );
    }
    if ( !GameCanvas.listLocked && items.length > GameCanvas.visibleCount )
    {
      GameCanvas.listLeftArrow.paintAt( graphics, 2, 1, 3 );
      GameCanvas.listRightArrow.paintAt( graphics, 3, 121, 3 );
    }
  }

  private static void drawScrollArrows( final int centerX, final int top, final int bottom )
  {
    // Each arrow gets a 9 by 6 pixel clip around centerX - 4, and the background is redrawn inside
    // it so that the old arrow is erased. The upper box covers top - 5 to top, and the lower box
    // covers bottom + 4 to bottom + 9.
    graphics.setClip( centerX - 4, top - 5, 9, 6 );
    drawBackground();
    GameCanvas.upArrow.paintAt( graphics, 0, centerX, top );

    graphics.setClip( centerX - 4, bottom + 4, 9, 6 );
    drawBackground();
    GameCanvas.downArrow.paintAt( graphics, 1, centerX, bottom );
  }

  private static void drawVisibleItems( final byte [ ] items, final int startY )
  {
    if ( GameCanvas.needsRedraw )
    {

      int rowY = startY;
      String label;
      for ( int idx = GameCanvas.firstVisibleRow; idx < GameCanvas.firstVisibleRow +
          GameCanvas.visibleCount; idx++ )
      {
        final String text = GameCanvas.messages[ items[ idx ] & 0xFF ];

        // The row under the cursor, or the only row when one is visible, uses palette 1. Entry 30
        // overrides this with palette 2, and both are reset to palette 0 after drawing.
        if ( GameCanvas.listCursor == idx ||
            GameCanvas.visibleCount == 1 )
        {
          GameCanvas.textRenderer.setPalette( 1 );
        }

        label = GameCanvas.decorateLabel( items[ idx ], text );

        if ( items[ idx ] == 30 )
        {
          GameCanvas.textRenderer
              .setPalette( 2 );
        }

        if ( items[ idx ] == 30 && GameCanvas.moreGamesVisited == 0 &&
            GameEngine.available )
        {
          GameCanvas.textRenderer.drawText( graphics, label,
              55, rowY, Graphics.HCENTER | Graphics.VCENTER );
        }
        else
        {
          // Entry 26 shows missionIndex as a percentage of missionCount; 3 of 12 shows 25%.
          GameCanvas.textRenderer.drawText( graphics, label + ( items[ idx ] ==
              26 ?
                  new StringBuffer().append( " ^2" )
                      .append( GameCanvas.missionIndex *
                          100 / GameCanvas.missionCount ).append( "%^0" )
                      .toString() : "" ), 64,
              rowY, Graphics.HCENTER | Graphics.VCENTER );
        }

        if ( items[ idx ] == 30 )
        {
          GameCanvas.textRenderer.setPalette( 0 );
        }

        if ( GameCanvas.listCursor == idx ||
            GameCanvas.visibleCount == 1 )
        {
          GameCanvas.textRenderer.setPalette( 0 );
        }

        // blinking marker beside the entry
        if ( items[ idx ] == 30 &&
            GameCanvas.timer % 9 > 5 &&
            GameCanvas.moreGamesVisited == 0 && GameEngine.available )
        {
          if ( GameCanvas.moreGamesIcon == null )
          {
            try
            {
              GameCanvas.moreGamesIcon = Image.createImage( "/n" );
            }
            catch ( final IOException ex )
            {
              ex.printStackTrace();
            }
          }
          GameCanvas.graphics.drawImage(
              GameCanvas.moreGamesIcon, 126,
              rowY - 2, Graphics.TOP | Graphics.RIGHT );
        }


        rowY += GameCanvas.rowHeight;
        // listTop and listBottom lie 6 pixels outside the first and last row. They persist, so the
        // arrows are still placed correctly on frames when needsRedraw is false.
        GameCanvas.listTop = startY - 6;
        GameCanvas.listBottom =
            rowY - GameCanvas.rowHeight + 6;
      }
    }


    if ( items.length > GameCanvas.visibleCount )
    {
      drawScrollArrows( 64,
          GameCanvas.listTop, GameCanvas.listBottom );
    }
  }

  private static boolean moveSelectionHorizontal( final int count )
  {

    if ( GameCanvas.isKeyJustPressed( 260 ) )
    {
      GameCanvas.listCursor--;

      // Wrapping left moves the window to the end; with 10 items and 4 visible, the cursor becomes 9
      // and firstVisibleRow becomes 6.
      if ( GameCanvas.listCursor < 0 )
      {
        GameCanvas.listCursor = count - 1;
        GameCanvas.firstVisibleRow = GameCanvas.listCursor -
            GameCanvas.visibleCount + 1;
      }

      if ( GameCanvas.listCursor < GameCanvas.firstVisibleRow )
      {
        GameCanvas.firstVisibleRow--;
      }
      return true;
    }
    else
      if ( GameCanvas.isKeyJustPressed( 1032 ) )
      {
        GameCanvas.listCursor++;

        if ( GameCanvas.listCursor > count - 1 )
        {
          GameCanvas.listCursor = 0;
          GameCanvas.firstVisibleRow = 0;
        }


        if ( GameCanvas.listCursor -
            GameCanvas.firstVisibleRow >= GameCanvas.visibleCount )
        {
          GameCanvas.firstVisibleRow++;
        }
        return true;
      }
    return false;
  }

  private static boolean moveSelectionPage( final int count, final int pageSize )
  {

    if ( GameCanvas.isKeyJustPressed( 65 ) )
    {
      GameCanvas.listCursor--;

      if ( GameCanvas.listCursor < 0 )
      {
        GameCanvas.listCursor = count - 1;
        GameCanvas.firstVisibleRow = GameCanvas.listCursor - pageSize + 1;
      }
      else
      {
        // The window is centered on the cursor. With a page of 4 and the cursor at 5, firstVisibleRow is
        // 3. A page that holds the whole list forces firstVisibleRow to 0.
        GameCanvas.firstVisibleRow = GameCanvas.listCursor - pageSize / 2;
      }

      if ( GameCanvas.firstVisibleRow < 0 || pageSize >= count )
      {
        GameCanvas.firstVisibleRow = 0;
      }
      return true;
    }
    else
      if ( GameCanvas.isKeyJustPressed( 4098 ) )
      {
        GameCanvas.listCursor++;

        if ( GameCanvas.listCursor > count - 1 )
        {
          GameCanvas.listCursor = 0;
          GameCanvas.firstVisibleRow = 0;
        }
        else
        {
          GameCanvas.firstVisibleRow = GameCanvas.listCursor - pageSize / 2;
        }

        // The window is kept from running past the end, so its upper limit is count - pageSize.
        if ( GameCanvas.firstVisibleRow > count - pageSize )
        {
          GameCanvas.firstVisibleRow = count - pageSize;
        }
        if ( GameCanvas.firstVisibleRow < 0 || pageSize >= count )
        {
          GameCanvas.firstVisibleRow = 0;
        }
        return true;
      }
    return false;
  }

  // Appends the current setting to option entries
  private static String decorateLabel( final int code, final String baseText )
  {
    switch ( code )
    {
      case 52:
        return baseText +
            GameCanvas.messages[ GameCanvas.soundSetting ? 65 : 67 ];
      // replaySetting cycles through 0, 1 and 2, which show messages 72, 73 and 74 in turn.
      case 70:
        final String prefix = baseText + ":";
        if ( GameCanvas.replaySetting == 0 )
        {
          return prefix + GameCanvas.messages[ 72 ];
        }
        else
        {
          if ( GameCanvas.replaySetting == 1 )
          {
            return prefix + GameCanvas.messages[ 73 ];
          }
          else
          {
            return prefix + GameCanvas.messages[ 74 ];
          }
        }
    }

    return baseText;
  }

  private static void drawRowLabels( final byte [ ] items )
  {
    int i = 0;
    final int count = items.length;
    while ( i < count )
    {
      // Rows are 12 pixels apart and centered vertically. With 4 rows the labels start at y = 40,
      // then 52, 64 and 76.
      final int baseY = ( 128 - count * 12 ) / 2 + i * 12;
      final String text = GameCanvas.messages[ items[ i ] & 0xFF ];
      final String label = GameCanvas.decorateLabel( items[ i ], text );
      if ( GameCanvas.listCursor == i )
      {
        GameCanvas.textRenderer
            .setPalette( 2 );
        GameCanvas.textRenderer.drawText(
            graphics,
            label, 64, baseY,
            Graphics.TOP | Graphics.HCENTER );
        GameCanvas.textRenderer.setPalette( 0 );
      }
      else
      {
        GameCanvas.textRenderer.drawText( graphics, label,
            64, baseY,
            Graphics.TOP | Graphics.HCENTER );
      }
      i++;
    }
  }

  private static boolean moveCursorWrap( final int count )
  {
    if ( GameCanvas.isKeyJustPressed( 65 ) )
    {
      GameCanvas.listCursor--;
      if ( GameCanvas.listCursor < 0 )
      {
        GameCanvas.listCursor = count - 1;
      }
      return true;
    }

    if ( GameCanvas.isKeyJustPressed( 4098 ) )
    {
      GameCanvas.listCursor++;
      if ( GameCanvas.listCursor >= count )
      {
        GameCanvas.listCursor = 0;
      }
      return true;
    }

    return false;
  }

  // Runs the action of the selected menu entry when it is confirmed
  private static boolean runMenuAction( final int item )
  {
    boolean consumed = true;

    if ( GameCanvas.isKeyJustPressed( 328192 ) )
    {
      // Any confirm forces a redraw and makes updatePauseMenu draw the paused scene again.
      GameCanvas.needsRedraw = true;
      GameCanvas.pausedSceneDrawn = false;
      switch ( item )
      {
        case 15:
          GameCanvas.phase = 4;
          break;

        case 24:
          GameCanvas.setPromptMessage( 78 );
          GameCanvas.changeScene( 10 );
          break;

        case 25:
          GameCanvas.gameMode = 0;
          GameCanvas.setPlayerCount( 1 );
          GameCanvas.firstSlot = 0;
          GameCanvas.endIndex = 3;
          GameCanvas.changeScene( 20 );
          break;

        case 26:
          careerMode = true;
          if ( careerStarted == 0 )
          {
            GameCanvas.resetScrollSpeed();
            GameCanvas.resetSession();
            GameCanvas.profileName = "      ";
            GameCanvas.changeScene( 101 );
          }
          else
          {
            GameCanvas.changeScene( 105 );
          }
          break;

        case 27:
          GameCanvas.gameMode = 0;
          GameCanvas.setPlayerCount( 1 );
          GameCanvas.changeScene( 20 );
          break;

        case 28:
          GameCanvas.changeScene( 19 );
          break;

        case 29:
          GameCanvas.gameMode = 2;
          GameCanvas.setPlayerCount( 1 );
          GameCanvas.changeScene( 23 );
          break;

        case 30:
          GameCanvas.backdrop = null;
          stopSound( GameCanvas.currentSound );
          GameCanvas.changeScene( 15 );
          GameEngine.init( GloftMIB2.instance );
          GameEngine.setup( messages[ 75 ], 0 );
          if ( GameCanvas.moreGamesVisited == 0 )
          {
            GameCanvas.moreGamesVisited = 1;
            accessRecordStore( true );
          }

          GameCanvas.moreGamesIcon = null;
          break;

        case 31:
          GameCanvas.changeScene( 26 );
          break;

        case 32:
          initOptionsList();
          GameCanvas.changeScene( 16 );
          break;

        case 33:
          GameCanvas.resetScrollSpeed();
          GameCanvas.changeScene( 17 );
          break;

        case 34:
          GameCanvas.resetScrollSpeed();
          GameCanvas.changeScene( 18 );
          break;

        case 35:
          GameCanvas.setPromptMessage( 76 );
          GameCanvas.changeScene( 10 );
          break;

        case 41:
          GameCanvas.gameMode = 1;
          GameCanvas.setPlayerCount( 2 );
          GameCanvas.firstSlot = 0;
          GameCanvas.endIndex = 3;
          GameCanvas.changeScene( 20 );
          break;

        case 42:

        case 43:

        case 44:
          GameCanvas.gameMode = 3;
          // Items 42 to 44 map to player counts 2 to 4.
          GameCanvas.setPlayerCount( item - 42 + 2 );
          GameCanvas.currentIndex = 0;
          GameCanvas.firstSlot = 0;
          GameCanvas.endIndex = 3;
          GameCanvas.phase = 0;
          GameCanvas.changeScene( 22 );
          break;

        case 45:
          // fall through
        case 46:
          // fall through
        case 47:
          // fall through
        case 48:
          // fall through
        case 49:
          // fall through
        case 50:
          if ( item == 49 || item == 50 )
          {
            GameCanvas.barChallenge = true;
          }
          GameCanvas.initChallenge( item );
          GameCanvas.changeScene( 20 );
          break;

        case 52:
          GameCanvas.soundSetting = !( GameCanvas.soundSetting );
          if ( GameCanvas.soundSetting )
          {
            if ( GameCanvas.gameState == 16 )
            {
              GameCanvas.playSound( 0 );
            }
            else
            {
              GameCanvas.playSound( 3 );
            }
          }
          else
            if ( !GameCanvas.soundSetting )
            {
              GameCanvas.stopSound( GameCanvas.currentSound );
            }
          break;

        case 53:
          closePauseMenu();
          break;

        case 54:
          GameCanvas.setPromptMessage( 77 );
          GameCanvas.changeScene( 10 );
          break;
        case 59:
          GameCanvas.setPromptMessage( 60 );
          GameCanvas.changeScene( 10 );
          break;
        case 70:
          GameCanvas.replaySetting++;
          // This keeps replaySetting in 0 to 2; the new value is written to the record store at once.
          GameCanvas.replaySetting %= 3;
          accessRecordStore( true );
          break;

        default:
          consumed = false;
          break;
      }

      // Entry 52 plays or stops sound by itself. Every other confirmed item, including unhandled
      // ones, plays sound 3.
      if ( item != 52 )
      {
        GameCanvas.playSound( 3 );
      }
    }
    else
    {
      consumed = false;
    }

    return consumed;
  }

  // Loading screen: the second image frame is revealed from the bottom up
  private static void drawProgressBar( final int percent )
  {
    fillScreen( 1 );

    // The reveal height is percent * 22 / 100, so 50% shows 11 pixel rows and 100% shows 22,
    // ending at y = 62.
    final int barHeight = percent * 22 / 100;
    final int barY = 62 - barHeight;
    GameCanvas.menuSprite.drawCell( graphics, 0, 0, 64, 40, 0, 0, 0 );


    graphics.setClip( 0, barY, 128, barHeight );
    GameCanvas.menuSprite.drawCell( graphics, 0, 1, 64, 40, 0, 0, 0 );
    graphics.setClip( 0, 0, 128, 128 );


    GameCanvas.bodyLabel.drawText( graphics, GameCanvas.messages[ 75 ], 64, 64, Graphics.TOP | Graphics.HCENTER );


    GameCanvas.bodyLabel.drawText( graphics, "" + percent + "%", 64, 74, Graphics.TOP | Graphics.HCENTER );
  }

  // Reads the lookup tables as little-endian ints from the resource
  private static boolean loadTables( final String path )
  {
    try
    {
      GameCanvas.openStream( path );
      GameCanvas.readOffsetTable();
      // The read order is fixed by the resource layout: the offset table, then 256 cosine, 256 sine,
      // 258 tangent and 256 square-root values. Each value is 4 bytes with the low byte first,
      // which makes 4104 bytes after the offset table.
      GameCanvas.cosTable = new int[ 256 ];
      for ( int i = 0; i < 256; i++ )
      {
        GameCanvas.cosTable[ i ] = GameCanvas.fixedToPixel(
            ( GameCanvas.readStreamByte() & 0xff ) |
                ( ( GameCanvas.readStreamByte() & 0xff ) << 8 ) |
                ( ( GameCanvas.readStreamByte() & 0xff ) << 16 ) |
                ( ( GameCanvas.readStreamByte() & 0xff ) << 24 ) );
      }
      GameCanvas.sinTable = new int[ 256 ];
      for ( int i = 0; i < 256; i++ )
      {
        GameCanvas.sinTable[ i ] = GameCanvas.fixedToPixel(
            ( GameCanvas.readStreamByte() & 0xff ) |
                ( ( GameCanvas.readStreamByte() & 0xff ) << 8 ) |
                ( ( GameCanvas.readStreamByte() & 0xff ) << 16 ) |
                ( ( GameCanvas.readStreamByte() & 0xff ) << 24 ) );
      }
      if ( GameCanvas.tanTable != null )
      {
        GameCanvas.tanTable = null;
      }
      GameCanvas.tanTable = new int[ 258 ];
      for ( int i = 0; i < 258; i++ )
      {
        GameCanvas.tanTable[ i ] = GameCanvas.fixedToPixel(
            ( GameCanvas.readStreamByte() & 0xff ) |
                ( ( GameCanvas.readStreamByte() & 0xff ) << 8 ) |
                ( ( GameCanvas.readStreamByte() & 0xff ) << 16 ) |
                ( ( GameCanvas.readStreamByte() & 0xff ) << 24 ) );
      }
      GameCanvas.sqrtTable = new int[ 256 ];
      for ( int i = 0; i < 256; i++ )
      {
        // Square-root values are stored as read, without fixedToPixel.
        GameCanvas.sqrtTable[ i ] =
            ( GameCanvas.readStreamByte() & 0xff ) |
                ( ( GameCanvas.readStreamByte() & 0xff ) << 8 ) |
                ( ( GameCanvas.readStreamByte() & 0xff ) << 16 ) |
                ( ( GameCanvas.readStreamByte() & 0xff ) << 24 );
      }
      // random is created only here, so randomRange needs a successful loadTables first.
      GameCanvas.random = new Random( System.currentTimeMillis() );
      GameCanvas.closeStream();
    }
    catch ( final Exception ex )
    {
      // Any exception makes the method return false before random is seeded.
      return false;
    }
    System.gc();
    return true;
  }

  private static int distanceSquared( final int dx, final int dy )
  {
    // The result fits in an int while each of dx and dy stays within ±32767.
    return dx * dx + dy * dy;
  }

  private static int randomRange( final int min, final int max )
  {
    if ( max != min )
    {
      int nextInt;

      if ( ( ( nextInt = GameCanvas.random.nextInt() ) < 0 ) )
      {
        nextInt *= -1;
      }
      // The result lies in [min, max) when max > min, so randomRange(0, 4) yields 0 to 3. Equal
      // bounds return max, which also avoids a modulo by zero.
      return min +
          nextInt % ( max - min );
    }
    return max;
  }

  private static int sin( final int angle )
  {
    // The index is masked to 0 to 255, so 257 reads entry 1 and -1 reads entry 255.
    return GameCanvas.sinTable[ angle &
        0xff ];
  }

  private static int cos( final int angle )
  {
    return GameCanvas.cosTable[ angle &
        0xff ];
  }

  private static int scaleValue( final int bonus, final int score, final int selected )
  {
    // The curve splits at selected = 256. At 256 the result is bonus + 65536 / 1968 = bonus + 33.
    // At 512 it is score - 131072 / 6576 = score - 19. selected * selected * 6 stays within int
    // range only up to about 18900.
    if ( selected <= 256 )
    {
      return bonus + 256 * selected /
          ( 1536 + 432 * selected * selected / 65536 );
    }
    return score -
        selected * 256 /
            ( 432 + selected * selected * 6 / 256 );
  }

	private static void drawStatusPage(int mission, boolean drawTitle)
	{
		if (drawTitle)
		{
			textRenderer.drawText(graphics, hints[118], 64, 11, Graphics.TOP | Graphics.HCENTER);
		}
		int venue = getMissionValue(mission, 1);
		String venueName = messages[(readMapCell(venue, 0))];
		bodyLabel.drawText(graphics, hints[119] + venueName, 10, 21, Graphics.TOP | Graphics.LEFT);
		int y = 32;
		for (int i = 0; i < conditionCount; i++)
		{
			// The low 7 bits give the condition type; bit 7 picks icon frame 7 instead of 6.
			int type = conditions[i] & 0x7f;
			// Each condition uses three mission values, the first at offset 5.
			int target = getMissionValue(mission, 5 + 3 * i);
			String label = buildConditionText(mission, type, target);
			if ((conditions[i] & 0x80) != 0)
			{
				cursorSprite.paintRaw(graphics, 7, 0, 10, y, 0);
			} else
			{
				cursorSprite.paintRaw(graphics, 6, 0, 10, y, 0);
			}
			// Spacing is changed only for this text and restored, so other users of bodyLabel keep
			// theirs.
			int orgSpacing = bodyLabel.charSpacing;
			bodyLabel.charSpacing = 5;
			bodyLabel.drawBlock(graphics, label, 20, y, 102, Graphics.TOP | Graphics.LEFT);
			bodyLabel.charSpacing = orgSpacing;
			y += Sprite.wrappedHeight;
			y += 5;
		}
		if (fireTimer > 0)
		{
			graphics.setClip(0, 0, 128, 128);
		}
	}

	/**
	 * Types 0..3 use hints 113..116 with "XXXX" replaced. Type 2 is scaled by 1000, so 3 shows
	 * as "3000".
	 */
	private static String buildConditionText(int mission, int type, int target)
	{
		int textIndex = 0;
		String valueText = null;
		switch (type)
		{
		case 0:
			textIndex = 113;
			int opponent = getMissionValue(mission, 3) % 10;
			if (opponent == 1)
			{
				// Value 1 becomes 1 when profileBowler is 0, otherwise 0.
				opponent = ((profileBowler == 0) ? 1 : 0);
			}
			valueText = messages[(readBowler(opponent, 0))];
			break;
		case 1:
			textIndex = 114;
			valueText = target + "";
			break;
		case 2:
			textIndex = 115;
			valueText = target * 1000 + "";
			break;
		case 3:
			textIndex = 116;
			valueText = messages[(85 + target)];
			break;
		}
		return replaceSubstring(hints[textIndex], "XXXX", valueText);
	}

	/**
	 * Records the first speaker of each side in dialogTalkers: [0] for talker 0, [1] for any other
	 * talker. -1 means not seen yet. Only the first line of each side sets its slot.
	 */
	private static void startDialog(int dialog, String[] texts)
	{
		dialogIndex = dialog;
		dialogLine = 0;
		dialogTexts = texts;
		timer = 0;
		dialogState = 1;
		int size = dialogLength(dialogIndex);
		byte npcTalker;
		dialogTalkers[0] = -1;
		dialogTalkers[1] = -1;
		for (int i = 0; i < size; i++)
		{
			int talker = readDialogLine(dialogIndex, i, 0);
			if ((dialogTalkers[0] == -1) && (talker == 0))
			{
				dialogTalkers[0] = 0;
			}
			if ((dialogTalkers[1] == -1) && (talker != 0))
			{
				// In career mode the other side's value may come from the map cell (mod 10).
				// Value 1 is then remapped by profileBowler the same way as in buildConditionText.
				if (careerMode)
				{
					if (matchLoaded)
					{
						talker = readMapCell(currentVenue, 8) % 10;
					}
					if (talker == 1)
					{
						talker = ((profileBowler == 0) ? 1 : 0);
					}
					dialogTalkers[1] = (byte) talker;
				} else
				{
					npcTalker = (byte) (readMapCell(currentVenue, 8) % 10);
					// Outside career mode, playerBowlers[0] == 1 forces the other side's value to
					// 0.
					if (playerBowlers[0] == 1)
					{
						npcTalker = 0;
					}
					dialogTalkers[1] = npcTalker;
				}
			}
		}
	}

	/**
	 * Returns true only when the dialog has finished sliding out. Fire or key 4098 steps to the
	 * next line. On the last line it switches to the slide-out state.
	 */
	private static boolean advanceDialog()
	{
		if (dialogState == 1)
		{
			if ((isFirePressed()) || (isKeyJustPressed(4098)))
			{
				if (dialogLine == (dialogLength(dialogIndex) - 1))
				{
					dialogState = 2;
				} else
				{
					dialogLine++;
					needsRedraw = true;
					exitRequested = false;
					listRedraw = true;
					if (gameState == 105)
					{
						drawImageLayer();
					}
				}
			}
		} else if (dialogState == 2)
		{
			final int dx = 10;
			final int dy = 10;
			// Slides 10 px left and 10 px down per call. Starting at x 64 it takes 8 calls to pass
			// below -10.
			animPos[0] = (short) (animPos[0] - dx);
			animPos[1] = (short) (animPos[1] + dy);
			if (animPos[0] < -dx)
			{
				exitRequested = false;
				dialogTexts = null;
				return true;
			}
		}
		return false;
	}

	private static void drawDialogText()
	{
		if (dialogState == 1)
		{
			int talker = readDialogLine(dialogIndex, dialogLine, 0);
			int side = talker;
			// Talker 0 is the player's side, drawn with its portrait on the left (x 1). Every
			// other talker is drawn on the right at x 99.
			if (side != 0)
			{
				side = 1;
			}
			int portrait = talker;
			String speakerName;
			if (gameState != 105)
			{
				// Outside state 105 the portrait variant comes from playerBowlers. It selects
				// sprites[8 + portrait].
				portrait = playerBowlers[side];
				speakerName = getPlayerName(side);
			} else
			{
				int nameIndex = readBowler(talker, 0);
				speakerName = messages[nameIndex];
				if (side == 0)
				{
					speakerName = profileName;
				}
			}
			String name = "";
			if (speakerName != null)
			{
				if (side == 0)
				{
					name = "^1      " + speakerName + "^0" + '|';
				} else
				{
					name = "^1" + speakerName + "^0" + '|';
				}
			}
			int textIndex = readDialogLine(dialogIndex, dialogLine, 1);
			String str = dialogTexts[textIndex];
			if (str.indexOf("XXXX") >= 0)
			{
				str = replaceSubstring(str, "XXXX", (profileName.trim()));
			}
			// A backslash marks a gendered word pair: keep the part before or after it
			for (int idx = str.indexOf('\\'); idx != -1; idx = str.indexOf('\\'))
			{
				int start = str.lastIndexOf(' ', idx);
				int end = str.indexOf(' ', idx);
				if (end == -1)
				{
					end = str.length();
				}
				if (profileBowler == 0)
				{
					str = new StringBuffer().append(str.substring(0, idx)).append(str.substring(end, str.length())).toString();
				} else
				{
					str = new StringBuffer().append(str.substring(0, start + 1)).append(str.substring(idx + 1, str.length())).toString();
				}
			}
			str = name + str;
			// The box is centred on y 60 around the text height h. With h 20 the frame spans y
			// 50..91, the text starts at 57 and the pointer sits at 84.
			int h = bodyLabel.getWrappedHeight(str, 118);
			drawFrame(0, 60 - h / 2, 127, h + 21);
			bodyLabel.drawBlock(graphics, str, 5, 67 - h / 2, 118,
								Graphics.TOP | Graphics.LEFT);
			pointerSprite.paintAt(graphics, 12, 64, ((67 + h / 2) + 7));
			if (side == 0)
			{
				sprites[0].drawCell(graphics, 0, 0, 1, 60 - h / 2 - 28 + 14, 0, 0, 0);
				sprites[(8 + profileBowler)].drawCell(graphics, 0, 0, 1, 60 - h / 2 - 28 + 14, 0, 0, 0);
			} else
			{
				sprites[0].drawCell(graphics, 0, 0, (128 - 1 - 28), (60 - h / 2 - 28 + 14), 0, 0, 0);
				sprites[(8 + portrait)].drawCell(graphics, 0, 0, (128 - 1 - 28), (60 - h / 2 - 28 + 14), 0, 0, 0);
			}
		}
	}

	private static void setPromptMessage(int code)
	{
		promptMessage = code;
	}

	private static void drawConfirmPrompt()
	{
		String s = messages[promptMessage];
		int textH = 16 + bodyLabel.getWrappedHeight(s, 118);
		drawFrame(0, 51, 128, textH + 2);
		bodyLabel.drawBlock(graphics, messages[promptMessage], 64, 59, 118, Graphics.HCENTER | Graphics.TOP);
		drawSoftKeys(messages[65], messages[67]);
	}

	/**
	 * Returns true only on key 65536. Key 131072 closes the prompt and forces a full redraw
	 * instead.
	 */
	private static boolean updateConfirmPrompt()
	{
		Actor.frozen = true;
		drawConfirmPrompt();
		if (isKeyJustPressed(65536))
		{
			playSound(3);
			Actor.frozen = false;
			promptMessage = -1;
			return true;
		} else if (isKeyJustPressed(131072))
		{
			Actor.frozen = false;
			needsRedraw = true;
			listRedraw = true;
			exitRequested = false;
			promptMessage = -1;
		}
		return false;
	}

	private static void handleExitChoice()
	{
		if (previousScreen == 8)
		{
			drawPausedScene();
			needsRedraw = false;
		} else
		{
			drawImageLayer();
		}
		if (previousScreen == 15)
		{
			fillScreen(1);
		}
		drawConfirmPrompt();
		if (isKeyJustPressed(65536))
		{
			// Any confirm clears promptMessage afterwards. fireTimer is later read by runLoadingStep as
			// the scene to enter once loading finishes.
			if (promptMessage == 76)
			{
				exiting = true;
			} else if (promptMessage == 78)
			{
				if (matchLoaded)
				{
					changeScene(50);
					fireTimer = 3;
				} else
				{
					changeScene(3);
					playSound(0);
				}
			} else if (promptMessage == 77)
			{
				// These level tables are dropped before reloading.
				labels = null;
				levelBonuses = null;
				levelScores = null;
				levelPoints = null;
				playerRanks = null;
				changeScene(50);
				fireTimer = 105;
			} else if (promptMessage == 60)
			{
				resetGameData();
				accessRecordStore(true);
				changeScene(25);
				previousScreen = 16;
			}
			promptMessage = -1;
		} else if (isKeyJustPressed(131072))
		{
			promptMessage = -1;
			changeScene(previousScreen);
		}
	}

	/**
	 * Format: one count byte, then that many ints. Setup reads entries 0 and 1 as load bitmasks.
	 */
	private static void readSpriteLoadMasks() throws Exception
	{
		spriteLoadMaskCount = readStreamByte();
		spriteLoadMasks = new int[spriteLoadMaskCount];
		for (int i = 0; i < spriteLoadMaskCount; i++)
		{
			spriteLoadMasks[i] = readStreamInt();
		}
	}

	private static void updateMatchScene()
	{
		// On the computer's turn, fire or key 131072 during states 2 or 6 runs the state machine in
		// one go until state 8. skippingComputerRoll stays set for that run.
		if (((matchState == 2) || (matchState == 6)) && (isComputerTurn()))
		{
			if ((isFirePressed()) || (isKeyJustPressed(131072)))
			{
				skippingComputerRoll = true;
				do
				{
					updateCurrentState();
					stopSound(currentSound);
				} while (matchState != 8);
				skippingComputerRoll = false;
			} else
			{
				updateCurrentState();
				drawSoftKeys(messages[10], messages[69]);
			}
		} else
		{
			updateCurrentState();
		}
		drawSoftKeyIcons();
		if (isKeyJustPressed(65536))
		{
			changeScene(8);
		}
	}

	/**
	 * count must not exceed the length of playerBowlers.
	 */
	private static void setPlayerCount(int count)
	{
		playerCount = count;
		for (int i = 0; i < playerCount; i++)
		{
			playerBowlers[i] = -1;
		}
	}

	private static void runLoadingStep()
	{
		boolean done = false;
		switch (loadStep)
		{
		case 0:
			loadProgress = 5;
			break;
		case 1:
			releaseMatchResources();
			loadProgress = 10;
			break;
		case 2:
			// Allocated once and reused until the setup sequence drops it.
			if (Sprite.pixelBuffer == null)
			{
				Sprite.pixelBuffer = new byte[10240];
			}
			menuLoadStep = 0;
			loadProgress = 20;
			break;
		case 3:
			// This step repeats, because loadStep-- cancels the increment, until runLoadStep
			// reports 100. The 0..100 progress maps onto 20..100, so 50 shows as 60.
			int progress = runLoadStep();
			if (progress < 100)
			{
				loadStep--;
			}
			loadProgress = (20 + 80 * progress / 100);
			break;
		case 4:
			loadProgress = 100;
			done = true;
			break;
		}
		loadStep++;
		drawProgressBar(loadProgress);
		if (done)
		{
			exitRequested = false;
			changeScene(fireTimer);
			// Scene 3 gets sound 0 and skips loading the title image.
			if (fireTimer == 3)
			{
				playSound(0);
				return;
			}
			if (backdrop == null)
			{
				loadTitleImage();
			}
		}
	}

	private static boolean runSetupStep()
	{
		boolean done = false;
		try
		{
			int spriteIndex, size;
			switch (loadStep)
			{
			case 0:
				loadProgress = 0;
				break;
			case 1:
				loadLaneImages(laneType);
				loadProgress = 5;
				break;
			case 2:
				openStream("/3.pak");
				readOffsetTable();
				loadProgress = 6;
				break;
			case 3:
				// One sprite per call, so the progress bar is drawn between entries. With
				// loadCount 4 and loadIndex 2 the bar shows 6 + 15 = 21.
				if (loadIndex < loadCount)
				{
					size = entrySize(loadIndex);
					spriteIndex = 1 + loadIndex;

					loadSprite(spriteIndex, size);

					loadIndex++;
					loadProgress = (6 + 30 * loadIndex / loadCount);
					loadStep--;
				} else
				{
					closeStream();
					loadProgress = 36;
				}
				break;
			case 4:
				openStream("/6.pak");
				readOffsetTable();
				loadProgress = 40;
				break;
			case 5:
				if (loadIndex < loadCount)
				{
					size = entrySize(loadIndex);
					int slot = 16 + loadIndex;
					// Entries of 6.pak are loaded only if bit (16 + loadIndex) is set in
					// spriteLoadMasks[0], or in spriteLoadMasks[1] from level type 2 up. Unwanted
					// entries are still skipped so the stream stays on the next entry.
					if (((1 << slot) & spriteLoadMasks[(laneType >= 2 ? 1 : 0)]) != 0)
					{
						loadSprite(slot, size);
					} else
					{
						skipBytes(size);
					}
					loadIndex++;
					loadProgress = (40 + 20 * loadIndex / loadCount);
					loadStep--;
				} else
				{
					closeStream();
					loadProgress = 60;
				}
				break;
			case 6:
				allocatePinState();
				break;
			case 7:
				loadActorSprites(laneType);
				loadProgress = 70;
				break;
			case 8:
				Actor.resetPool();
				setupSceneObjects();
				loadProgress = 75;
				break;
			case 9:
				// Only after all sprite entries are read is the scratch buffer allocated in
				// runLoadingStep dropped.
				Sprite.pixelBuffer = null;
				hudLabels = loadStringData(2);
				loadProgress = 80;
				break;
			case 10:
				loadBonusTable();
				loadProgress = 90;
				break;
			case 11:
				if (barChallenge)
				{
					// Challenge 49 loads set 0; the other bar challenge loads set 1.
					loadSetData((challengeType == 49) ? 0 : 1);
				}
				loadProgress = 95;
				break;
			case 12:
				bufferImage = Image.createImage(128, 78);
				bufferGraphics = bufferImage.getGraphics();
				loadProgress = 100;
				break;
			case 13:
				matchLoaded = true;
				break;
			case 14:
				// Holds loadStep at 14, so every later call returns true again without redoing any
				// step.
				loadStep--;
				done = true;
				break;
			}
			loadStep++;
		} catch (Exception e)
		{
		}
		return done;
	}

	/**
	 * The first entry is drawn at the left of the 270x67 layer and mirrored into the columns right
	 * of it. It must therefore be at most 135 px wide to fit.
	 */
	private static void loadLaneImages(int levelType)
	{
		layerImage = Image.createImage(270, 67);
		Graphics g = layerImage.getGraphics();
		try
		{
			int set = levelType >= 2 ? 1 : 0;
			openStream("/7.pak");
			readOffsetTable();
			// Images per set is 4 / spriteLoadMaskCount, so readSpriteLoadMasks must have read a nonzero
			// count. Level type 2 and up uses the second set, starting at entry count.
			int count = 4 / spriteLoadMaskCount;
			laneImages = new Image[count];
			int first = set * count;
			seekEntry(first);
			for (int i = 0; i < count; i++)
			{
				int size = entrySize(first + i);
				byte[] data = new byte[size];
				read(data);
				if (i == 0)
				{
					Image img = Image.createImage(data, 0, data.length);
					// Mirror the first image into the right half column by column
					for (int j = 0; j < img.getWidth(); j++)
					{
						g.setClip(img.getWidth() + j, 0, 1, img.getHeight());
						// Destination column width + j gets source column width - 1 - j. For a 100
						// px image, column 100 gets source column 99.
						Sprite
								.drawImageClipped(g, img, img.getWidth() - j - 1, 0, 1, img
										.getHeight(), img.getWidth() + j, 0, Graphics.TOP | Graphics.LEFT, false);
					}
					g.setClip(0, 0, 270, 67);
					g.drawImage(img, 0, 0, 0);
					laneImages[i] = layerImage;
				} else
				{
					laneImages[i] = Image.createImage(data, 0, data.length);
				}
			}
			closeStream();
		} catch (Exception e)
		{
		}
	}

	private static void loadActorSprites(int levelType)
	{
		try
		{
			int idx = levelType >= 2 ? 1 : 0;
			openStream("/8.pak");
			readOffsetTable();
			seekEntry(idx);
			// Each actor record is 8 bytes: three shorts of position, then a sprite index byte and
			// a frame byte.
			int count = entrySize(idx) / 8;
			actors = new Actor[count];
			for (int i = 0; i < count; i++)
			{
				actors[i] = new Actor(3);
				actors[i].params[0] = readShort();
				actors[i].params[1] = readShort();
				actors[i].params[2] = readShort();
				byte sprite = readStreamByte();
				byte frame = readStreamByte();
				actors[i].init(sprites[sprite], frame, 0);
			}
			closeStream();
		} catch (Exception e)
		{
		}
	}

	/**
	 * Frees sprite slots 1..7 and 16 only. Slot 0 and the portrait slots from 8 stay loaded.
	 * matchState -1 leaves no state active.
	 */
	private static void releaseMatchResources()
	{
		for (int i = 0; i < 7; i++)
		{
			int idx = 1 + i;
			if (sprites[idx] != null)
			{
				sprites[idx].release();
				sprites[idx] = null;
			}
		}
		for (int i = 0; i < 1; i++)
		{
			if (sprites[16 + i] != null)
			{
				sprites[16 + i].release();
				sprites[16 + i] = null;
			}
		}
		laneImages = null;
		actors = null;
		hudActor = null;
		selectorSprite = null;
		markerSprites = null;
		dotSprite = null;
		guideDots = null;
		scoreDisplay = null;
		directionSprite = null;
		aimSprite = null;
		bowlerSprite = null;
		leftArrow = null;
		rightArrow = null;
		leftActor = null;
		powerMeter = null;
		boardFrame = null;
		Actor.resetPool();
		hudLabels = null;
		bonusTable = null;
		levelSets = null;
		matchLoaded = false;
		matchState = -1;
		barChallenge = false;
		bufferImage = null;
		bufferGraphics = null;
		pinPos = null;
		pinEnd = null;
		pinState = null;
		pinVel = null;
		drawOrder = null;
		handled = null;
		pinSlowdown = null;
		dialogTexts = null;

	}

	/**
	 * Needs sprite slots 2, 3, 5, 6 and 7 loaded first; the setup sequence runs this after both
	 * sprite paks. The arrow actors are created only when introState is 0.
	 */
	private static void setupSceneObjects()
	{
		hudActor = new Actor(sprites[5]);
		selectorSprite = new Actor(sprites[6]);
		markerSprites = new Actor[6];
		for (int i = 0; i < 6; i++)
		{
			markerSprites[i] = new Actor(sprites[6]);
		}
		dotSprite = new Actor(2);
		dotSprite.init(sprites[5], 18, 0);
		guideDots = new Actor[4];
		for (int i = 0; i < 4; i++)
		{
			guideDots[i] = new Actor(sprites[5]);
		}
		scoreDisplay = new Actor(sprites[7]);
		directionSprite = new Actor();
		directionSprite.init(sprites[2], 3, 0);
		aimSprite = new Actor();
		aimSprite.init(sprites[3], 1, 0);
		bowlerSprite = new Actor();
		bowlerSprite.init(sprites[3], 1, 0);
		if (introState == 0)
		{
			leftArrow = new Actor(sprites[5]);
			rightArrow = new Actor(sprites[5]);
		}
		powerMeter = new Actor();
		powerMeter.init(sprites[5], 0, 0);
		boardFrame = new Actor(sprites[5]);
		leftActor = new Actor(sprites[5]);
		resetBoard();
		exitRequested = false;
		requestState(0);
	}

	/**
	 * The change is deferred: pendingMatchState holds the pending state until the next updateCurrentState,
	 * and -1 means none. States 4 and 6 keep the current draw mode.
	 */
	private static void requestState(int next)
	{
		if ((next == 9) || (next == 2) || (next == 1))
		{
			exitRequested = false;
		}
		if ((next != 4) && (next != 6))
		{
			resetDrawMode();
		}
		pendingMatchState = next;
	}

	/**
	 * phase is reset on every switch. State 2 is told which state it came from. A state with no
	 * case here still becomes current, with no entry setup.
	 */
	private static void applyPendingState()
	{
		int prev = matchState;
		matchState = pendingMatchState;
		pendingMatchState = -1;
		phase = 0;
		switch (matchState)
		{
		case 0:
			resetRound();
			break;
		case 1:
			nextPlayerTurn();
			break;
		case 2:
			startAim(prev);
			break;
		case 3:
			resetPower();
			break;
		case 4:
			computeShotVector();
			break;
		case 6:
			resetRoll();
			break;
		case 7:
			startPinAction();
			break;
		case 8:
			resolveTurn();
			break;
		case 9:
			isResult = false;
			finishRound();
			break;
		case 20:
			computeScrollPositions();
			break;
		case 30:
			setReplayStep(0);
			break;
		}
	}

	/**
	 * A pending state is applied first, so its entry setup runs before its first update. The
	 * state's drawing runs only in gameState 7.
	 */
	private static void updateCurrentState()
	{
		if (pendingMatchState >= 0)
		{
			applyPendingState();
		}
		if (shaking)
		{
			useSkipMode();
			updateShake();
		}
		if (gameState == 7)
		{
			drawCurrentState();
		}
		switch (matchState)
		{
		case 0:
			updateMatchIntro();
			break;
		case 1:
			updateTurnIntro();
			break;
		case 2:
			updateAim();
			break;
		case 3:
			updatePowerBar();
			break;
		case 4:
			updateSwing();
			break;
		case 6:
			updateRoll(0);
			break;
		case 7:
			updatePinAction(0);
			break;
		case 8:
			updateRollResult();
			break;
		case 9:
			handleResultInput();
			break;
		case 20:
			handleScrollInput();
			break;
		case 30:
			updateReplay();
			break;
		}
	}

	private static boolean isComputerTurn()
	{
		if ((gameMode == 1) && (currentPlayer != 0))
		{
			return true;
		}
		return false;
	}

	private static void drawCurrentState()
	{
		switch (matchState)
		{
		case 0:
			drawMatchIntro();
			break;
		case 1:
			drawTurnIntro();
			break;
		case 2:
			drawAimScene();
			break;
		case 3:
			drawPowerScene();
			break;
		case 4:
			drawSwingScene();
			break;
		case 6:
			drawRoll(0);
			break;
		case 7:
			drawPinAction();
			break;
		case 8:
			drawMessage();
			break;
		case 9:
			drawResult();
			break;
		case 20:
			drawScorePage();
			break;
		case 30:
			drawReplay();
			break;
		}
	}

	/**
	 * Ten positions in rows of 1 to 4, indexed 0..9 in row order. Row i is raised by i * gap and
	 * its items are offset by (2j - i) * dist, so row 2 sits at -2d, 0, +2d.
	 */
	private static void drawTriangle(int x, int startY, int gap, int dist)
	{
		int cnt = 0;
		for (int i = 0; i < 4; i++)
		{
			for (int j = 0; j <= i; j++)
			{
				int x1 = x + (2 * j - i) * dist;
				int y1 = startY - i * gap;
				if (isPinUp(cnt))
				{
					hudActor.paintRaw(graphics, 17, 0, x1, y1, 0);
				} else
				{
					hudActor.paintRaw(graphics, 17, 1, x1, y1, 0);
				}
				cnt++;
			}
		}
	}

	/**
	 * Draws 0..999 without leading zeros: 105 shows 1, 0, 5 and 7 shows just 7. Each digit
	 * advances x by its frame width plus 1.
	 */
	private static void drawNumber(int num, int x, int y, int type)
	{
		int tmp = num;
		int divisor = 100;
		do
		{
			int digit;
			if (((digit = tmp / divisor) != 0) || (num >= divisor) || (divisor == 1))
			{
				hudActor.paintRaw(graphics, type, digit, x, y, 0);
				x += hudActor.sprite
						.getPartWidth(hudActor.sprite.getCellIndex(14, digit), 0) + 1;
				tmp -= digit * divisor;
			}
		} while ((divisor /= 10) >= 1);
	}

  /**
   * Phase 0 draws the character picker and phase 1 the name editor. The return value says whether
   * confirming is allowed: it is false while the highlighted character is hidden or the typed name
   * is blank. The confirm soft key is drawn only when confirming is allowed.
   */
  private static boolean drawNameEntry(String title)
  {
    boolean canConfirm = true;

    if (needsRedraw) {
      drawImageLayer();
      textRenderer.drawText(graphics, title, 64, 3, Graphics.TOP | Graphics.HCENTER);

      drawSlots(null, bowlerCount, 106, 18, 0);
      needsRedraw = false;
    }

    if (phase == 0) {
      // The visible strip covers indices firstSlot to endIndex - 1, and listCursor is pulled back
      // inside that range before drawing.
      if (listCursor < firstSlot) listCursor = firstSlot;
      if (listCursor > endIndex - 1) listCursor = (endIndex - 1);
      cursorY = 18;
      // The strip is centred on x 64. With itemSpan 3 the first cell is at 64 - 42 = 22, and each
      // further cell is 28 pixels to the right, so the second visible cell sits at 50.
      cursorX = (64 - 28 * itemSpan / 2 + (listCursor - firstSlot) * 28);
      drawCharacter(listCursor, cursorX, cursorY);

      cursorSprite.paintAt(graphics, 8, cursorX, cursorY);
    }

    if (playerCount > 1)
    {
      drawSlots(playerBowlers, playerCount, 64, 49, 10);
    }

    if (phase == 0) {
      if (isKeyJustPressed(260)) {
        drawCharacter(listCursor, cursorX, cursorY);
        if (playerCount > 1) {
          drawSlots(playerBowlers, playerCount, 64, 49, 10);
        }
        listCursor -= 1;
        listCursor = (listCursor < 0 ? 0 : listCursor);

        // Moving past either edge scrolls the strip by one and redraws it. Both bounds move
        // together, so the strip width stays the same.
        if (listCursor < firstSlot) {
          firstSlot -= 1;
          endIndex -= 1;
          drawSlots(null, bowlerCount, 106, 18, 0);
        }
        // Clearing drawnOnce makes the stat area below redraw for the newly highlighted character.
        drawnOnce = false;
      } else if (isKeyJustPressed(1032)) {
        drawCharacter(listCursor, cursorX, cursorY);
        if (playerCount > 1) {
          drawSlots(playerBowlers, playerCount, 64, 49, 10);
        }
        listCursor += 1;
        // bowlerCount is the bowler entry count, which keeps listCursor a valid readBowler index.
        listCursor = (listCursor > bowlerCount - 1 ? bowlerCount - 1 : listCursor);

        if (listCursor > endIndex - 1) {
          firstSlot += 1;
          endIndex += 1;
          drawSlots(null, bowlerCount, 106, 18, 0);
        }
        drawnOnce = false;
      }

      graphics.setClip(0, 17, 21, 30);
      drawBackground();

      if (listCursor > 0) {
        listLeftArrow.paintAt(graphics, 2, 10, 30);
      }

      graphics.setClip(106, 17, 22, 29);
      drawBackground();

      if (listCursor < 5) {
        listLeftArrow.paintAt(graphics, 3, 114, 30);
      }
    } else if (phase == 1) {
      currentName = typeNameChar(currentName);
      if (currentName.trim().length() == 0) {
        canConfirm = false;
      }
    }

    boolean locked;
    if (locked = isBowlerLocked(listCursor)) {
      canConfirm = false;
    }
    int caretX;
    int nameIndex = readBowler(listCursor, 0);

    if (!drawnOnce) {
      graphics.setClip(0, 48, 128, 62);
      drawBackground();
      graphics.setClip(0, 0, 128, 128);
    }

    if (phase == 0) {
      graphics.setClip(0, 48, 64, 9);
      drawBackground();
      graphics.setClip(0, 0, 128, 128);

      String str = locked ? "????" : messages[nameIndex];
      textRenderer.drawText(graphics, str, 4, 50, Graphics.TOP | Graphics.LEFT);
    } else {
      graphics.setClip(0, 48, 64, 9);
      drawBackground();
      graphics.setClip(0, 0, 128, 128);

      textRenderer.drawText(graphics, currentName, 4, 50, Graphics.TOP | Graphics.LEFT);

      // The caret shows on frames 5 to 7 of every 8. Its x is 5 plus the width of the text before
      // charIndex.
      if (frameCounter % 8 > 4)
      {
        textRenderer.measureText(currentName.substring(0, charIndex));
        caretX = 5 + Sprite.textWidth;
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(16777215);
        graphics.drawLine(caretX, 50, caretX, 56);
      }
    }
    if (!drawnOnce) {
      bodyLabel.setPalette(1);
      bodyLabel.drawText(graphics, hints[20], 4, 61, Graphics.TOP | Graphics.LEFT);
      bodyLabel.setPalette(0);
      bodyLabel.measureText(hints[20]);
      // The description is the message after the name, drawn just right of the label measured
      // above.
      bodyLabel.drawText(graphics, locked ? "????" : messages[(nameIndex + 1)], 4 + Sprite.textWidth - 1, 61, Graphics.TOP | Graphics.LEFT);

      bodyLabel.setPalette(1);
      bodyLabel.drawText(graphics, hints[1], 4, 71, Graphics.TOP | Graphics.LEFT);
      bodyLabel.setPalette(0);
      int spin = readBowler(listCursor, 1);
      if (locked)
        bodyLabel.drawText(graphics, "???", 48, 71, Graphics.TOP | Graphics.LEFT);
      else {
        drawColorBands(48, 71, spin * 15, 8);
      }

      bodyLabel.setPalette(1);
      bodyLabel.drawText(graphics, hints[2], 4, 82, Graphics.TOP | Graphics.LEFT);
      bodyLabel.setPalette(0);
      int power = readBowler(listCursor, 2);
      if (locked)
        bodyLabel.drawText(graphics, "???", 48, 82, Graphics.TOP | Graphics.LEFT);
      else {
        drawColorBands(48, 82, power * 15, 8);
      }

      bodyLabel.setPalette(1);
      bodyLabel.drawText(graphics, hints[3], 4, 93, Graphics.TOP | Graphics.LEFT);
      bodyLabel.setPalette(0);

      int accuracy = readBowler(listCursor, 3);
      if (locked)
        bodyLabel.drawText(graphics, "???", 48, 93, Graphics.TOP | Graphics.LEFT);
      else {
        drawColorBands(48, 93, accuracy * 15, 8);
      }

      drawnOnce = true;
    }

    drawPanelTop(107, 128, 3604570, 3604570);
    if (phase == 0)
      drawScrollingText(hints[22], 0, 107, 128, 9);
    else if (phase == 1) {
      drawScrollingText(hints[23], 0, 107, 128, 9);
    }

    drawSoftKeys(canConfirm ? messages[68] : null, messages[64]);

    return canConfirm;
  }

  /**
   * The result is always exactly 6 characters: longer text is cut and shorter text is padded with
   * spaces, so an empty string gives six spaces. typeNameChar indexes up to position 5 and depends
   * on this length.
   */
  private static String padName(String name)
  {
    char[] chars = name.toCharArray();
    char[] padded = new char[6];

    int len = chars.length;

    for (int j = 0; j < 6; j++) {
      if (j < len)
        padded[j] = chars[j];
      else
        padded[j] = ' ';
    }
    return new String(padded);
  }

  /**
   * Phase 0 stores the picked bowler in playerBowlers[0] and prefills its name, and phase 1 edits
   * that name. When gameMode is 0, the game starts right after the pick.
   */
  private static void editFirstName() {
    boolean canConfirm = drawNameEntry(hints[7]);

    if (phase == 0) {
      if ((canConfirm) && (isKeyJustPressed(328192))) {
        playSound(3);
        deadlineMillis = 5L;
        playerBowlers[0] = ((byte)listCursor);
        phase = 1;
        int nameIndex = readBowler(listCursor, 0);
        playerNames[0] = (currentName = padName(messages[nameIndex]));
        setNameText(currentName.trim());

        if (gameMode == 0) {
          drawnOnce = false;
          needsRedraw = true;
          listRedraw = true;
          missionGame = false;
          currentVenue = randomRange(1, 5);
          laneType = readMapCell(currentVenue, 7);
          changeScene(6);
          // The second entry is 1 unless the first is 1, in which case it is 0, so the two always
          // differ.
          playerBowlers[1] = ((byte)(playerBowlers[0] == 1 ? 0 : 1));
        }
      }
      else if (isKeyJustPressed(131072)) {
        drawnOnce = false;
        needsRedraw = true;
        if (gameMode == 1)
          changeScene(19); 
        else if (gameMode == 2)
          changeScene(23); 
        else
          changeScene(3);
      }
    }
    else if (phase == 1) {
      if ((canConfirm) && (isKeyJustPressed(327680))) {
        playSound(3);
        playerNames[0] = currentName;
        if (gameMode == 1) {
          // The first pick is kept in firstBowlerPick so editSecondName can restore the cursor when
          // backing out.
          firstBowlerPick = listCursor; listCursor = 0; firstVisibleRow = 0;

          phase = 0;
          changeScene(21); drawnOnce = false;
        } else {
          missionGame = false;
          currentVenue = randomRange(1, 5);
          laneType = readMapCell(currentVenue, 7);
          changeScene(6);
          playerBowlers[1] = ((byte)(playerBowlers[0] == 1 ? 0 : 1));
        }
      } else if (isKeyJustPressed(131072)) {
        drawCharacter(listCursor, cursorX, cursorY);
        phase = 0;
        // -1 marks the entry as not chosen.
        playerBowlers[0] = -1;
      }
    }
  }

  private static void selectFirstSlot() {
    currentVenue = 1;
    chosenVenue = 1;
    loadMapOffset(currentVenue);
  }

  private static void showSlotMenu() {
    moveSlotCursor(false);

    drawSlotPanel(currentVenue, false);
    needsRedraw = false;
    listRedraw = false;

    textRenderer.drawText(graphics, hints[10], 64, 3, Graphics.TOP | Graphics.HCENTER);

    if (!exitRequested)
    {
      // Confirm is offered and accepted only for an unlocked slot.
      drawSoftKeys(isSlotLocked(currentVenue) ? null : messages[63], messages[64]);
      if (isKeyJustPressed(328192)) {
        if (isSlotLocked(currentVenue)) {
          return;
        }
        missionGame = false;
        laneType = readMapCell(currentVenue, 7);
        changeScene(6);
      } else if (isKeyJustPressed(131072)) {
        drawnOnce = false;
        if (gameMode == 0) {
          playerBowlers[0] = -1;
          changeScene(20);
        }
        else if (gameMode == 1) {
          playerBowlers[1] = -1;
          phase = 0;
          changeScene(21);
        }
        else if (gameMode == 3) {
          playerBowlers[currentIndex] = -1;
          phase = 0;
          changeScene(22);
        }
        else
        {
          playerBowlers[0] = -1;
          changeScene(20);
        }
      }
    }
  }

  private static void loadMapOffset(int venue) {
    mapOffset = readMapCell(venue, 3);
  }

  /**
   * Slots run from 1 to 5, and moving up also requires the next slot to be unlocked.
   */
  private static void moveSlotCursor(boolean unused) {
    if (isKeyJustPressed(260) && currentVenue != 1) {
      listRedraw = true;
      chosenVenue = findNearestSlot(1);
      currentVenue = chosenVenue;
      initCursorPosition();
      return;
    }
    if (isKeyJustPressed(1032) && currentVenue != 5 && !isSlotLocked(currentVenue + 1)) {
      listRedraw = true;
      chosenVenue = findNearestSlot(2);
      currentVenue = chosenVenue;
      initCursorPosition();
    }
  }

  /**
   * Direction 0 keeps the current slot. Direction 1 searches toward smaller column-3 values and
   * direction 2 toward larger ones. If no other unlocked slot exists, the current slot is returned
   * unchanged.
   */
  private static int findNearestSlot(int direction)
  {
    if (direction == 0) {
      return currentVenue;
    }
    // Starting with the current slot means a search that finds nothing leaves the cursor where it
    // was. Row 0 is never a candidate because the loop starts at 1.
    int best = currentVenue;

    int origin = readMapCell(currentVenue, 3);
    int bestGap = 16777215;

    // pick the unlocked slot with the smallest angular distance in the requested direction
    for (int m = 1; m < venueCount; m++) {
      if (m != currentVenue) {
        if (isSlotLocked(m))
          continue;
        int gap;
        if (direction == 1) {
          gap = origin - readMapCell(m, 3);
        }
        else
        {
          gap = readMapCell(m, 3) - origin;
        }

        // A negative gap wraps by 180, so the search continues past the end of the range. Going in
        // direction 2 from 170, a slot at 10 gives 10 - 170 = -160, which becomes 20.
        if (gap < 0) {
          gap += 180;
        }
        if ((gap >= 0) && (gap < bestGap)) {
          bestGap = gap;
          best = m;
        }
      }
    }
    return best;
  }

  private static void initVersusList()
  {
    setListState(versusMenuItems.length, versusMenuItems.length, 12, 0);
  }

  private static void showVersusMenu()
  {
    if (!drawnOnce)
    {
      drawImageLayer();

      textRenderer.drawText(graphics, messages[28], 64, 3, Graphics.TOP | Graphics.HCENTER);

      bodyLabel.drawText(graphics, hints[11], 64, 23, Graphics.TOP | Graphics.HCENTER);

      drawnOnce = true;
    }

    drawVisibleItems(versusMenuItems, 70);

    moveSelectionPage(versusMenuItems.length, versusMenuItems.length);

    if (runMenuAction(versusMenuItems[listCursor]))
    {
      listCursor = 0;
    }

    drawSoftKeys(messages[63], messages[64]);

    if (isKeyJustPressed(131072)) {
      changeScene(3);
    }
  }

  private static void editSecondName() {
    boolean canConfirm = drawNameEntry(hints[8]);

    if (phase == 0) {
      if ((canConfirm) && (isKeyJustPressed(328192))) {
        playSound(3);
        deadlineMillis = 5L;
        playerBowlers[1] = ((byte)listCursor);
        phase = 1;
        int nameIndex = readBowler(listCursor, 0);
        playerNames[1] = (currentName = padName(messages[nameIndex]));
        setNameText(currentName.trim());
      }
      else if (isKeyJustPressed(131072)) {
        playerBowlers[0] = -1;
        changeScene(20);
        listCursor = firstBowlerPick;
        drawnOnce = false;
      }
    }
    else if (phase == 1) {
      if ((canConfirm) && (isKeyJustPressed(327680))) {
        playSound(3);
        playerNames[1] = currentName;
        missionGame = false;
        currentVenue = randomRange(1, 5);
        laneType = readMapCell(currentVenue, 7);
        changeScene(6);
        needsRedraw = true;
        listRedraw = true;
      } else if (isKeyJustPressed(131072)) {
        phase = 0;
        playerBowlers[1] = -1;
      }
    }
  }

  /**
   * Players 0 to playerCount - 1 are filled in turn. Confirming the last one starts the game, and
   * backing out from player 0 goes to scene 19.
   */
  private static void editCurrentName() {
    boolean canConfirm = drawNameEntry(new StringBuffer().append(hints[9]).append(currentIndex + 1).toString());

    if (phase == 0) {
      if ((canConfirm) && (isKeyJustPressed(328192))) {
        playSound(3);
        deadlineMillis = 5L;
        playerBowlers[currentIndex] = ((byte)listCursor);
        phase = 1;
        int nameIndex = readBowler(listCursor, 0);
        playerNames[currentIndex] = (currentName = padName(messages[nameIndex]));
        setNameText(currentName.trim());
      }
      else if (isKeyJustPressed(131072)) {
        if (currentIndex == 0) {
          drawnOnce = false;
          needsRedraw = true;
          changeScene(19);
          return;
        }
        drawCharacter(listCursor, cursorX, cursorY);
        currentIndex -= 1;
        // Going back restores the previous player's pick as the cursor and clears it so it can be
        // chosen again.
        listCursor = playerBowlers[currentIndex];
        playerBowlers[currentIndex] = -1;
        firstVisibleRow = 0;

        if (playerCount > 1)
        {
          drawSlots(playerBowlers, playerCount, 64, 49, 10);
        }
        needsRedraw = true;
        drawnOnce = false;
        listRedraw = true;
      }
    } else if (phase == 1) {
      if ((canConfirm) && (isKeyJustPressed(327680))) {
        needsRedraw = true;
        drawnOnce = false;
        listRedraw = true;
        playSound(3);
        playerNames[currentIndex] = currentName;
        if (currentIndex == playerCount - 1) {
          missionGame = false;
          currentVenue = randomRange(1, 5);
          laneType = readMapCell(currentVenue, 7);
          changeScene(6);
          needsRedraw = true;
          listRedraw = true;
          return;
        }
        drawCharacter(listCursor, cursorX, cursorY);
        currentIndex += 1;
        listCursor = 0;
        firstVisibleRow = 0;
        phase = 0;
        if (playerCount > 1)
        {
          drawSlots(playerBowlers, playerCount, 64, 49, 10);
        }
      }
      else if (isKeyJustPressed(131072)) {
        drawCharacter(listCursor, cursorX, cursorY);
        phase = 0;
        playerBowlers[currentIndex] = -1;

        if (playerCount > 1)
        {
          drawSlots(playerBowlers, playerCount, 64, 49, 10);
        }
      }
    }
  }

  private static void initChallengeList() {
    setListState(challengeMenuItems.length, challengeMenuItems.length, 12, 0);
  }

  private static void showChallengeMenu()
  {
    if (!drawnOnce)
    {
      drawImageLayer();

      textRenderer.drawText(graphics, messages[29], 64, 3, Graphics.TOP | Graphics.HCENTER);
      drawnOnce = true;
    }

    drawPanelTop(113, 128, 3604570, 3604570);
    drawScrollingText(hints[12], 0, 113, 128, 9);

    drawVisibleItems(challengeMenuItems, 30);

    moveSelectionPage(challengeMenuItems.length, challengeMenuItems.length);

    if (runMenuAction(challengeMenuItems[listCursor]))
    {
      listCursor = 0;
    }

    drawSoftKeys(messages[63], messages[64]);

    if (isKeyJustPressed(131072))
    {
      changeScene(3);
    }
  }

  /**
   * venueCount is the number of whole 10-byte rows, so a 45-byte block gives 4 rows and its last 5
   * bytes are never addressed. Row 0 columns 3 and 5 are overwritten with defaultValueA and
   * defaultValueB after loading, so those two values must be set before this runs.
   */
  private static void loadMapData()
    throws Exception
  {
    int size = entrySize(3);
    venueCount = (size / 10);
    dataBuffer = new byte[size];
    for (int j = 0; j < size; j++) {
      dataBuffer[j] = readStreamByte();
    }
    writeMapCell(0, 3, defaultValueA);

    writeMapCell(0, 5, defaultValueB);
  }

  /**
   * Map data is a table of 10-byte rows, and a cell sits at row*10 + column. For example, row 2
   * column 3 starts at byte 23.
   */
  private static int readMapCell(int row, int column) {
    int offset = row * 10 + column;

    // columns 3 and 5 hold two-byte values
    if ((0x1 << column & 0x28) != 0)
      return getShort(dataBuffer, offset);
    return dataBuffer[offset];
  }

  /**
   * This must apply the same two-byte column rule as readMapCell, or a value written as one byte
   * would later be read as two.
   */
  private static void writeMapCell(int row, int column, int value) {
    int offset = row * 10 + column;

    if ((0x1 << column & 0x28) != 0)
      putShort(dataBuffer, offset, value);
    else
      dataBuffer[offset] = ((byte)value);
  }

  /**
   * Entries are 4 bytes each, and bowlerCount holds the entry count.
   */
  private static void loadBowlers()
    throws Exception
  {
    int size = entrySize(2);
    bowlerCount = (size / 4);
    bowlerTable = new byte[size];
    for (int j = 0; j < size; j++)
      bowlerTable[j] = readStreamByte();
  }

  /**
   * Field 0 indexes messages for the name, and the next message is its description. Fields 1 to 3
   * are stats drawn as bars 15 pixels per point. For example, entry 3 field 2 is byte 14.
   */
  private static int readBowler(int bowler, int field)
  {
    return bowlerTable[(bowler * 4 + field)];
  }

  /**
   * The layout is a page count byte, then for each page a pair-count byte followed by that many
   * byte pairs. Pair m of a page is stored flat at 2m and 2m + 1.
   */
  private static void loadDialogs()
    throws Exception
  {
    int pageCount = readStreamByte();
    pageData = new byte[pageCount][];
    for (int j = 0; j < pageCount; j++) {
      int pairCount = readStreamByte();
      pageData[j] = new byte[pairCount * 2];
      for (int m = 0; m < pairCount; m++) {
        pageData[j][(m * 2 + 0)] = readStreamByte();
        pageData[j][(m * 2 + 1)] = readStreamByte();
      }
    }
  }

  /**
   * Masking turns the stored byte into a value from 0 to 255.
   */
  private static int readDialogLine(int dialog, int line, int field) {
    return pageData[dialog][(line * 2 + field)] & 0xFF;
  }

  private static int dialogLength(int dialog) {
    return pageData[dialog].length / 2;
  }

  /**
   * Bits 0 and 1 of the low mask leave only characters 0 and 1 revealed. Every other character
   * shows as ???? in drawNameEntry and cannot be confirmed.
   */
  private static void resetLockState()
  {
    initLockFlags();

    bowlerUnlockMask = 3;
    rewardMask = 1;
  }

  /**
   * This writes 9 bytes starting at offset: the 7 slot flag bytes, then the low mask, then the
   * high mask. readLockState must read them in the same order. Only the low 8 bits of each mask
   * are kept.
   */
  private static void writeLockState(byte[] buffer, int offset) {
    for (int i = 0; i < 7; i++) {
      buffer[(offset++)] = venueLockBits[i];
    }
    buffer[(offset++)] = ((byte)bowlerUnlockMask);
    buffer[offset] = ((byte)rewardMask);
  }

  /**
   * A mask byte is read back sign-extended, so a stored 255 returns as -1. Tests on bits 0 to 7
   * still give the same answers.
   */
  private static void readLockState(byte[] buffer, int offset) {
    for (int i = 0; i < 7; i++) {
      venueLockBits[i] = buffer[(offset++)];
    }
    bowlerUnlockMask = buffer[(offset++)];
    rewardMask = buffer[offset];
  }

  /**
   * Row 0 gets every bit set and slot 1 gets bit 0, so slot 1 is the only unlocked slot after a
   * reset. Slots 2 to 6 start with all bits clear.
   */
  private static void initLockFlags()
  {
    venueLockBits[0] = -1;

    for (int i = 1; i < 7; i++) {
      venueLockBits[i] = 0;
    }
    setLockBit(1, 0);
  }

  private static void setLockBit(int venue, int bit) {
    venueLockBits[venue] = ((byte)(venueLockBits[venue] | 1 << bit));
  }

  private static boolean isLockBitClear(int venue, int bit) {
    return (venueLockBits[venue] & 1 << bit) == 0;
  }

  /**
   * A slot stays locked while none of its bits 0 to 2 is set, and any one of those bits unlocks
   * it.
   */
  private static boolean isSlotLocked(int venue) {
    return (isLockBitClear(venue, 0)) && (isLockBitClear(venue, 1)) && (isLockBitClear(venue, 2));
  }

  private static void unlockBowler(int bowler)
  {
    bowlerUnlockMask |= 1 << bowler;
  }

  private static boolean isBowlerLocked(int bowler) {
    return (bowlerUnlockMask & 1 << bowler) == 0;
  }

  private static void grantReward(int bit)
  {
    rewardMask |= 1 << bit;
  }

  /**
   * A low mask of 255 reveals characters 0 to 7 only, because higher indices still test as hidden.
   */
  private static void clearAllLocks()
  {
    for (int i = 0; i < 7; i++) {
      venueLockBits[i] = -1;
    }
    bowlerUnlockMask = 255;
    rewardMask = 255;
  }

  private static void drawLabel(String text, int x, int y, boolean showCaret)
  {
    bodyLabel.drawText(graphics, text, x + 1, y, Graphics.TOP | Graphics.LEFT);
    if (showCaret)
    {
      if (frameCounter % 8 > 4)
      {
        bodyLabel.measureText(text.substring(0, charIndex));

        int caretX = x + 1 + Sprite.textWidth;
        graphics.setColor(16777215);
        graphics.drawLine(caretX, y, caretX, y + 6);
      }
    }

    graphics.setColor(16777215);
    // The white underline runs from 5 pixels left of x to 53 pixels right of it, 8 pixels below
    // the text top.
    graphics.drawLine(x + 1 - 6, y + 6 + 2, x + 1 + 52, y + 6 + 2);
  }

  /**
   * charIndex stops at 6, one past the last position, when the name already fills all six
   * characters.
   */
  private static void setNameText(String name)
  {
    int len = name.length();
    charIndex = (len >= 6 ? 6 : len);
    tapIndex = 0;
    timer = 0;
    lastKeyGroup = -1;
  }

  // multi-tap text entry: repeated presses of one key cycle its characters
  private static String typeNameChar(String name) {
    int key;
    // This key ends the current tap cycle early: setting timer to 1 makes the next idle call
    // advance charIndex.
    if (isKeyJustPressed(8)) {
      if (timer > 1)
        timer = 1;
      return name;
    }if (isKeyJustPressed(4)) {
      char[] chars = name.toCharArray();

      if (charIndex == 6) {
        charIndex -= 1;
      }if (chars[charIndex] == ' ') {
        charIndex -= 1;
        if (charIndex < 0) {
          charIndex = 0;
        }
      }
      chars[charIndex] = ' ';
      tapIndex = 0;
      timer = 0;
      lastKeyGroup = -1;
      return new String(chars);
    }
    if ((key = getPressedKeyIndex()) >= 0) {
      char[] chars;
      // Pressing a different key commits the pending character by moving one place right, up to
      // position 5.
      if ((lastKeyGroup >= 0) && (key != lastKeyGroup)) {
        tapIndex = 0;
        timer = 0;
        if (charIndex < 5) {
          charIndex += 1;
        }
      }
      // This wraps the cycle back to the first character of this key.
      if (tapIndex > keyChars[key].length - 1) {
        tapIndex = 0;
      }
      chars = name.toCharArray();

      if (charIndex >= chars.length) {
        return new String(chars);
      }
      chars[charIndex] = keyChars[key][tapIndex];
      tapIndex += 1;
      // The character is committed by the idle countdown after 8 calls without a key press, unless
      // another key commits it first.
      timer = 8;
      lastKeyGroup = key;
      return new String(chars);
    }
    if (charIndex > 5) {
      return name;
    }
    // timer keeps falling below zero while no key is pressed. drawSlotPanel clears listRedraw when
    // timer < 0, so the two screens share this counter.
    if (timer-- == 1) {
      tapIndex = 0;
      charIndex += 1;
      timer = 0;
      lastKeyGroup = -1;
    }
    return name;
  }

  private static void drawSlotPanel(int venue, boolean checkPhase) {
    drawImageLayer();

    if ((gameState == 8) || (gameState == 10)) {
      return;
    }
    if (venue >= 0) {
      if ((!checkPhase) || (phase == 0) || (phase == 1)) {
        boolean locked = isSlotLocked(venue);

        drawPanelTop(16, 128, 3604570, 3604570);
        drawScrollingText(hints[16], 0, 16, 128, 9);

        int nameIndex = readMapCell(venue, 0);

        if (listRedraw) {
          graphics.setClip(0, 70, 128, 50);
          drawBackground();
          graphics.setClip(0, 0, 128, 128);
        }

        if (!locked) {
          int portrait;
          if (listRedraw) {
            // The picture index is column 8 mod 10, swapped to 1 or 0 when it equals profileBowler,
            // so that picture is never shown here.
            portrait = readMapCell(venue, 8) % 10;
            if (portrait == profileBowler)
              portrait = profileBowler == 0 ? 1 : 0;
            sprites[0].drawCell(graphics, 0, 0, 50, 28, 0, 0, 0);

            sprites[(8 + portrait)].drawCell(graphics, 0, 0, 50, 28, 0, 0, 0);
          }

          drawPanelWide(61, 128, 16042133, 11614800);

          int unlockedCount = 0;
          // The arrows appear only when at least two of slots 1 to 5 are unlocked.
          for (int m = 1; m < 6; m++) {
            if (!isSlotLocked(m)) {
              unlockedCount++;
            }
          }
          if (unlockedCount > 1) {
            // listLeftArrow takes the opposite blink state of listRightArrow, so the two arrows alternate.
            listLeftArrow.frameIndex = (listRightArrow.frameIndex == 1 ? 0 : 1);

            if (currentVenue != 1) {
              listLeftArrow.paintAt(graphics, 2, 10, 61);
            }
            if ((currentVenue != 5) && (!isSlotLocked(currentVenue + 1)))
            {
              listRightArrow.paintAt(graphics, 3, 113, 61);
            }

          }

          textRenderer.setPalette(1);
          textRenderer.drawText(graphics, messages[nameIndex], 64, 61, Graphics.TOP | Graphics.HCENTER);
          textRenderer.setPalette(0);
        }
      }
    }

    if (timer < 0)
    {
      listRedraw = false;
    }

    drawnOnce = true;
  }

  /**
   * revertProfileEdits runs after resetProfile, so the edit copies start from the reset values.
   */
  private static void resetSession()
  {
    focusRow = 0;
    resetProfile();
    revertProfileEdits();
  }

  private static void revertProfileEdits()
  {
    profileName = profileNameBackup;
    savedStatPrimary = statPrimary;
    savedStatSecondary = statSecondary;
    savedStatTertiary = statTertiary;
    savedBonusPoints = bonusPoints;
    savedLevelPrimary = levelPrimary;
    savedLevelSecondary = levelSecondary;
    savedLevelTertiary = levelTertiary;
  }

  /**
   * This mirrors revertProfileEdits; a field added to one must also be added to the other.
   */
  private static void commitProfileEdits() {
    statPrimary = savedStatPrimary;
    statSecondary = savedStatSecondary;
    statTertiary = savedStatTertiary;
    bonusPoints = savedBonusPoints;
    levelPrimary = savedLevelPrimary;
    levelSecondary = savedLevelSecondary;
    levelTertiary = savedLevelTertiary;
  }

    /**
     * Name entry with a choice between two sprites. needsRedraw gates the static parts and is
     * cleared only after the last of them, so they are all painted in the same frame.
     */
    private static void drawNewCareerScreen() {
        if (needsRedraw) {
            drawImageLayer();
        }
        // A name made only of spaces, like the six-space reset value, counts as empty.
        boolean hasText = profileName.trim().length() != 0;
        if (needsRedraw) {
            drawFrame(0, 13, 127, 83);
            textRenderer.drawText(graphics, hints[13], 64, 2, Graphics.TOP | Graphics.HCENTER);
        }
        // drawnOnce limits the two choice sprites to a single paint; changing the choice clears it
        // so they are repainted.
        if (!drawnOnce) {
            fillRect(30, 37, 70, 32, 0x09033B);
            sprites[8].drawCell(graphics, 0, 0, 32, 39, 0, 0, 0);
            sprites[9].drawCell(graphics, 0, 0, 69, 39, 0, 0, 0);
            drawnOnce = true;
        }
        // x 32 or 69 lines the cursor up with the two sprites.
        cursorSprite.paintAt(graphics, 8, 32 + profileBowler * 37, 39);
        if (needsRedraw) {
            // Centres text using a 7 px per character estimate: 6 characters give 21, so x is 43.
            int bowlerLabelHalfWidth = hints[14].length() * 7 / 2;
            bodyLabel.drawText(graphics, hints[14], 64 - bowlerLabelHalfWidth, 24, Graphics.TOP | Graphics.LEFT);
            int nameLabelHalfWidth = hints[15].length() * 7 / 2 + 2;
            bodyLabel.drawText(graphics, hints[15], 64 - nameLabelHalfWidth, 74, Graphics.TOP | Graphics.LEFT);
            needsRedraw = false;
        }
        fillRect(28, 82, 70, 11, 0x09033B);
        bodyLabel.setPalette(1);
        boolean nameRowFocused = focusRow == 1;
        drawLabel(profileName, 38, 84, nameRowFocused);
        bodyLabel.setPalette(0);
        // Once promptMessage is non-negative, the screen only waits for submission and reads no input.
        // It then starts the game with the same steps as startGame, after storing a snapshot.
        if (promptMessage >= 0) {
            if (updateConfirmPrompt()) {
                cursorPos = 0;
                focusRow = 0;
                commitProfileEdits();
                careerStarted = 1;
                startFirstMission();
                accessRecordStore(true);
                changeScene(105);
            }
            return;
        }
        drawPanelTop(107, 128, 0x37005A, 0x37005A);
        drawStatusText(0, 107, 128, 9);
        // With an empty name and focus on the name row, the left key is hidden so an empty name
        // cannot be confirmed.
        String softKeyLeft = (!hasText && focusRow != 0) ? null : messages[68];
        drawSoftKeys(softKeyLeft, messages[64]);
        switch (focusRow) {
            case 0:
                if (isKeyJustPressed(1292)) {
                    profileBowler = (profileBowler == 0) ? 1 : 0;
                    drawnOnce = false;
                }
                break;
            case 1:
                profileName = typeNameChar(profileName);
                break;
        }
        if (isKeyJustPressed(328192) && focusRow == 0) {
            focusRow = 1;
            updateNewCareerHint();
            return;
        }
        if (hasText && isKeyJustPressed(65536)) {
            // Clears the soft key strip before the prompt is drawn over it.
            graphics.setColor(0x000001);
            graphics.fillRect(0, 103, 128, 16);
            setPromptMessage(62);
            return;
        }
        // From the name row this only moves focus back; from the choice row it resets input and
        // leaves to scene 3.
        if (isKeyJustPressed(131072)) {
            if (focusRow == 1) {
                focusRow = 0;
                updateNewCareerHint();
                return;
            }
            resetScrollSpeed();
            revertProfileEdits();
            profileName = "      ";
            changeScene(3);
        }
    }

    /**
     * h must not exceed the 8 entries of gradientColors, one colour per line.
     */
    private static void drawColorBands(int x, int y, int w, int h) {
        for (int i = 0; i < h; i++) {
            graphics.setColor(gradientColors[i]);
            graphics.drawLine(x, y + i, x + w, y + i);
        }
    }

    /**
     * Draws a strip centred on x 64 with border lines 12 px apart and an 11 px fill between them.
     * y is moved up 3 so the given y sits inside the strip.
     */
    private static void drawPanelTop(int y, int w, int lineColor, int fillColor) {
        y -= 3;
        graphics.setColor(lineColor);
        graphics.drawLine(64 - w / 2, y, 64 + w / 2, y);
        graphics.drawLine(64 - w / 2, y + 12, 64 + w / 2, y + 12);
        graphics.setColor(fillColor);
        graphics.fillRect(64 - w / 2, y + 1, w, 11);
    }

    /**
     * Like drawPanelTop, but the lines are 14 px apart with a 13 px fill, moved up 4.
     */
    private static void drawPanelWide(int y, int w, int lineColor, int fillColor) {
        y -= 4;
        graphics.setColor(lineColor);
        graphics.drawLine(64 - w / 2, y, 64 + w / 2, y);
        graphics.drawLine(64 - w / 2, y + 14, 64 + w / 2, y + 14);
        graphics.setColor(fillColor);
        graphics.fillRect(64 - w / 2, y + 1, w, 13);
    }

    /**
     * Entries beyond litCount use text style 2, and style 0 is restored after each one.
     */
    private static void drawCountRow(int x, int y, int count, int litCount) {
        for (int i = 0; i < count; i++) {
            bodyLabel.drawText(graphics, hints[4], x, y, Graphics.TOP | Graphics.RIGHT);
            if (i + 1 > litCount) {
                bodyLabel.setPalette(2);
            }
            bodyLabel.drawText(graphics, String.valueOf(count), x, y, Graphics.TOP | Graphics.LEFT);
            if (i + 1 > litCount) {
                bodyLabel.setPalette(0);
            }
        }
    }

    private static void updateNewCareerHint() {
        switch (focusRow) {
            case 0:
                setStatusText(hints[22]);
                break;
            case 1:
                setStatusText(hints[23]);
                setNameText(profileName.trim());
                return;
        }
    }

    private static void startGame() {
        careerStarted = 1;
        startFirstMission();
        accessRecordStore(true);
        changeScene(105);
    }

    /**
     * A negative mission value means the mission names no venue, so the current one is kept. Level 0 is
     * turned into 1, and chosenVenue mirrors the result.
     */
    private static void resetLevelState() {
        int level = getMissionValue(missionIndex, 1);
        if (level < 0) {
            level = currentVenue;
        }
        currentVenue = level;
        chosenVenue = currentVenue;
        if (currentVenue == 0) {
            currentVenue = 1;
            chosenVenue = currentVenue;
        }
        loadMapOffset(currentVenue);
        needsRedraw = true;
        listRedraw = true;
        // timer -1 together with both redraw flags makes the next screen repaint everything.
        timer = -1;
        if (missionCompleted) {
            phase = 5;
            fireTimer = 51;
        } else {
            phase = 0;
            initCursorPosition();
        }
    }

    private static void drawLevelHeader() {
        drawSlotPanel(currentVenue, true);
        if (needsRedraw) {
            textRenderer.drawText(graphics, hints[10], 64, 3, Graphics.TOP | Graphics.HCENTER);
        }
        needsRedraw = false;
    }

    /**
     * Phase 7 draws nothing here, and unknown phases are ignored.
     */
    private static void dispatchState() {
        switch (phase) {
            case 0:
                updateLevelSelect();
                return;
            case 1:
                updateLevelGrid();
                return;
            case 2:
                updateMissionDialog();
                return;
            case 3:
                updateConfirm();
                return;
            case 4:
                drawMissionPage();
                return;
            case 5:
                updateMissionComplete();
                break;
            case 6:
                updateCareerEndScreen();
                break;
            case 7:
                return;
            case 8:
                updateScrollMenu();
                return;
            case 9:
                updateProfileScreen();
                return;
            case 10:
                updateBallScreen();
                break;
            case 11:
                drawStatsScreen();
                break;
            case 12:
                updateMissionReward();
                break;
            case 20:
                updatePromoScreen();
                return;
            default:
                return;
        }
    }

    /**
     * With a new mission, this moves straight to phase 2 when mission value 19 is non-negative,
     * otherwise to confirm phase 3. The list is not drawn that frame.
     */
    private static void updateLevelSelect() {
        int dialog;
        if (missionNew) {
            dialog = getMissionValue(missionIndex, 19);
            if (dialog >= 0) {
                startDialog(dialog, hints);
                phase = 2;
                return;
            }
            phase = 3;
            resetScrollSpeed();
            fireTimer = 38;
            timer = 0;
            playSound(6);
            return;
        }
        moveSlotCursor(true);
        drawLevelHeader();
        drawLevelOptions();
        listRedraw = false;
        if (isKeyJustPressed(65)) {
            cursorIndex--;
            if (cursorIndex < 0) {
                cursorIndex = optionCount - 1;
            }
            // Skips locked options, wrapping at both ends. The loop ends only if at least one
            // option is unlocked, which level 0 always satisfies.
            while (isLevelOptionLocked(currentVenue, cursorIndex)) {
                cursorIndex--;
                if (cursorIndex < 0) {
                    cursorIndex = optionCount - 1;
                }
            }
        } else if (isKeyJustPressed(4098)) {
            cursorIndex++;
            if (cursorIndex > optionCount - 1) {
                cursorIndex = 0;
            }
            while (isLevelOptionLocked(currentVenue, cursorIndex)) {
                cursorIndex++;
                if (cursorIndex > optionCount - 1) {
                    cursorIndex = 0;
                }
            }
        } else if (isKeyJustPressed(262656) && !isLockBitClear(currentVenue, cursorIndex)) {
            selectSlot(cursorIndex);
        }
        if (!missionNew) {
            drawSoftKeys(messages[10], messages[8]);
        }
        if (isKeyJustPressed(65536)) {
            changeScene(8);
        }
        // Opens the list in phase 8 with the opening animation from 51, and keeps the current name
        // in profileNameBackup so it can be restored.
        if (isKeyJustPressed(131072)) {
            phase = 8;
            fireTimer = 51;
            setListState(menuItemCodes.length, 1, 0, 0);
            computeStatistics();
            profileNameBackup = profileName;
            revertProfileEdits();
        }
    }

    /**
     * Fills statValues with display strings. Rates are integer percentages, with a zero divisor
     * shown as 0%: 7 of 9 gives 77%.
     */
    private static void computeStatistics() {
        statValues[0] = Integer.toString(bestPoints);
        if (tryCount == 0) {
            statValues[1] = new StringBuffer().append(Integer.toString(0)).append('%').toString();
        } else {
            statValues[1] = new StringBuffer().append(Integer.toString(successCount * 100 / tryCount)).append('%').toString();
        }
        if (raceCount == 0) {
            statValues[2] = new StringBuffer().append(Integer.toString(0)).append('%').toString();
        } else {
            statValues[2] = new StringBuffer().append(Integer.toString(winCount * 100 / raceCount)).append('%').toString();
        }
        statValues[3] = Integer.toString(turkeyCount);
        statValues[4] = Integer.toString(perfectGames);
        statValues[5] = Integer.toString(cups);
        // recentScores must hold at least 10 entries; the sum is divided by 10 regardless.
        int total = 0;
        for (int i = 0; i < 10; i++) {
            total += recentScores[i];
        }
        // rank tier from the average of the last ten entries and the number of games played
        int average = total / 10;
        // The highest tier is checked first, so a player meeting several conditions gets the
        // highest tier whose slot is unlocked.
        if (!isSlotLocked(6) && average > 250 && tryCount > 40) {
            rankTier = 4;
        } else if (!isSlotLocked(5) && average > 200 && tryCount > 30) {
            rankTier = 3;
        } else if (!isSlotLocked(4) && average > 150 && tryCount > 20) {
            rankTier = 2;
        } else if (!isSlotLocked(3) && average > 100 && tryCount > 10) {
            rankTier = 1;
        } else {
            rankTier = 0;
        }
    }

    /**
     * mode is reused to hold the packed value: the ones digit is the rival bowler and mode / 10 is
     * the AI level, e.g. 21 gives rival bowler 1 and level 2. Rival bowler 1 becomes the other of the
     * two choices from profileBowler. Only gameMode 1 sets aiLevel.
     */
    private static void setupCareerGame(int mode, boolean forMission) {
        gameMode = mode;
        int rivalBowler;
        int challenge;
        if (gameMode == 0) {
            setPlayerCount(1);
            playerBowlers[0] = (byte) profileBowler;
            mode = readMapCell(currentVenue, 8);
            rivalBowler = mode % 10;
            if (rivalBowler == 1) {
                rivalBowler = profileBowler == 0 ? 1 : 0;
            }
            playerBowlers[1] = (byte) rivalBowler;
        } else if (gameMode == 1) {
            setPlayerCount(2);
            playerBowlers[0] = (byte) profileBowler;
            // forMission selects the mission's value over the map cell.
            mode = forMission ? getMissionValue(missionIndex, 3) : readMapCell(currentVenue, 8);
            rivalBowler = mode % 10;
            if (rivalBowler == 1) {
                rivalBowler = profileBowler == 0 ? 1 : 0;
            }
            playerBowlers[1] = (byte) rivalBowler;
            aiLevel = mode / 10;
        } else if (gameMode == 2) {
            setPlayerCount(1);
            playerBowlers[0] = (byte) profileBowler;
            mode = readMapCell(currentVenue, 8);
            rivalBowler = mode % 10;
            if (rivalBowler == 1) {
                rivalBowler = profileBowler == 0 ? 1 : 0;
            }
            playerBowlers[1] = (byte) rivalBowler;
            challenge = forMission ? getMissionValue(missionIndex, 3) : readMapCell(currentVenue, 9);
            if (challenge == 49 || challenge == 50) {
                barChallenge = true;
            }
            initChallenge(challenge);
        }
    }

    private static void selectSlot(int index) {
        int missionLevel = getMissionValue(missionIndex, 1);
        int missionOption = getMissionValue(missionIndex, 2);
        // The game counts for the mission only when both the venue and the option are the mission's.
        missionGame = currentVenue == missionLevel && index == missionOption;
        setupCareerGame(index, missionGame);
        laneType = readMapCell(currentVenue, 7);
        changeScene(6);
    }

    private static void initCursorPosition() {
        fireTimer = 0;
        timer = 0;
        keyState[0] = 11;
        keyState[1] = 12;
        keyState[2] = 13;
        optionCount = 3;
        int missionLevel = getMissionValue(missionIndex, 1);
        int missionOption = getMissionValue(missionIndex, 2);
        // The cursor starts on the mission's option when this is the mission's venue.
        if (currentVenue == missionLevel) {
            cursorIndex = missionOption;
        } else {
            cursorIndex = 0;
        }
    }

    /**
     * Level 0 never has locked options.
     */
    private static boolean isLevelOptionLocked(int level, int index) {
        if (level == 0) {
            return false;
        }
        return isLockBitClear(level, index);
    }

    /**
     * Returns null for any index outside 0 to 2.
     */
    private static String optionLabel(int index) {
        switch (index) {
            case 0:
                return messages[5];
            case 1:
                return messages[6];
            case 2:
                return messages[7];
        }
        return null;
    }

    /**
     * Rows are 15 px apart from y 78. The marker area is clipped and repainted with the background
     * first to erase the previous frame, then the clip is reset to the full 128 px screen.
     */
    private static void drawLevelOptions() {
        for (int i = 0; i < 3; i++) {
            if ((phase == 0 || phase == 1) && !missionNew && missionIndex < missionCount) {
                int missionLevel = getMissionValue(missionIndex, 1);
                int missionOption = getMissionValue(missionIndex, 2);
                if (missionLevel == currentVenue && i == missionOption) {
                    graphics.setClip(100, 78 + 15 * i - 4, 26, 10);
                    drawBackground();
                    graphics.setClip(0, 0, 128, 128);
                    missionMarker.paintAt(graphics, 5, 113, 78 + 15 * i + 1);
                }
            }
            if (i == cursorIndex) {
                textRenderer.setPalette(2);
            }
            if (isLevelOptionLocked(currentVenue, i)) {
                sprites[14].drawCell(graphics, 10, 0, 29, 78 + 15 * i, 0, 0, 0);
            }
            textRenderer.drawText(graphics, optionLabel(i), 64, 78 + 15 * i, Graphics.VCENTER | Graphics.HCENTER);
            if (i == cursorIndex) {
                textRenderer.setPalette(0);
            }
        }
    }

    private static void updateLevelGrid() {

        drawLevelHeader();

        drawSoftKeyIcons();

        if (isKeyJustPressed(65536)) {
            changeScene(8);
            return;
        }
        // fireTimer is a sub-state. State 0 draws the list for two frames, 1 reads input, and 2
        // counts timer from 1 down past 0 over two frames, then returns to phase 0.
        switch (fireTimer) {
            case 0:
                listRedraw = true;
                drawLevelOptions();
                timer++;
                if (timer > 1) {
                    fireTimer = 1;
                    return;
                }
                break;
            case 1:
                listRedraw = false;
                drawLevelOptions();
                drawSoftKeys(messages[10], messages[64]);
                if (isKeyJustPressed(131072)) {
                    listRedraw = true;
                    fireTimer = 2;
                    timer = 1;
                    return;
                } else if (isKeyJustPressed(260)) {
                    cursorIndex--;
                    if (cursorIndex < 0) {
                        cursorIndex = optionCount - 1;
                    }
                    while (isLevelOptionLocked(currentVenue, cursorIndex)) {
                        cursorIndex--;
                        if (cursorIndex < 0) {
                            cursorIndex = optionCount - 1;
                        }
                    }
                } else if (isKeyJustPressed(1032)) {
                    cursorIndex++;
                    if (cursorIndex > optionCount - 1) {
                        cursorIndex = 0;
                    }
                    while (isLevelOptionLocked(currentVenue, cursorIndex)) {
                        cursorIndex++;
                        if (cursorIndex > optionCount - 1) {
                            cursorIndex = 0;
                        }
                    }
                } else if (isKeyJustPressed(262656)) {
                    // On level 0, every option except the last leaves through phase 7, which
                    // dispatchState does not draw. The last option goes through the normal slot
                    // check.
                    if (currentVenue == 0 && cursorIndex != optionCount - 1) {
                        computeStatistics();
                        homeState = cursorIndex;
                        resetHomeState();
                        phase = 7;
                        return;
                    }
                    if (!isLockBitClear(currentVenue, cursorIndex)) {
                        selectSlot(cursorIndex);
                        return;
                    }
                }
                break;
            case 2:
                drawLevelOptions();
                timer--;
                if (timer < 0) {
                    phase = 0;
                }
                break;
        }
    }

    private static void updateMissionDialog() {
        drawImageLayer();
        drawSoftKeys(null, null);
        // Sets up the confirm phase the way updateLevelSelect does, and also forces a full redraw.
        if (advanceDialog()) {
            phase = 3;
            resetScrollSpeed();
            fireTimer = 38;
            timer = 0;
            needsRedraw = true;
            listRedraw = true;
            playSound(6);
        } else {
            drawDialogText();
        }
    }

    private static void updateConfirm() {
        drawImageLayer();
        drawMissionText(missionIndex);
        drawSoftKeys(messages[66], null);
        // Dismissing the briefing returns to the level list with a full redraw.
        if (isKeyJustPressed(328192)) {
            missionNew = false;
            needsRedraw = true;
            listRedraw = true;
            timer = -1;
            phase = 0;
        }
    }

    private static void updateScrollMenu() {
        drawImageLayer();
        // Opening animation: fireTimer shrinks by 5 per frame down to 0. Starting from 51, the
        // frame grows from a 1 px strip at y 64 to its full 103 px in 11 frames.
        if (fireTimer > 5) { fireTimer -= 5; } else { fireTimer = 0; }
        drawFrame(0, 13 + fireTimer, 127, 103 - (fireTimer << 1));
        // The clip is narrowed to the frame interior only while animating; callers reset it
        // afterwards.
        if(fireTimer > 0) graphics.setClip(0, 19 + fireTimer, 127,  91 - (fireTimer << 1));
        listCursor = firstVisibleRow;
        drawListItems(menuItemCodes);
        if(!listLocked) moveSelectionHorizontal(menuItemCodes.length);

        // The item under the cursor picks the phase on every frame, so moving the cursor switches
        // screens. Codes other than 14 to 17 leave the phase as it is. Phases 9 and 4 call back
        // into this method to keep the list running.
        switch (menuItemCodes[listCursor]) {
            case 14: phase = 9; break;
            case 16: phase = 11; break;
            case 17: phase = 10; break;
            case 15: phase = 4; break;
        }
        if (!listLocked) {
            if (isKeyJustPressed(65536)) {
                changeScene(8);
                drawnOnce = true;
                return;
            } else if (isKeyJustPressed(131072)) {
                missionNew = false;
                phase = 0;
                needsRedraw = true;
                listRedraw = true;
            }
        }
    }

    private static void drawMissionPage() {
        updateScrollMenu();

        if (missionIndex < missionCount) {
            drawStatusPage(missionIndex, false);
        }
        // The extras wait until the opening animation is over.
        if (fireTimer == 0) {
            graphics.setClip(10, 98, 118, 98);
            graphics.setColor(0xffffff);
            graphics.drawLine(10, 98, 118, 98);
            bodyLabel.drawText(graphics, new StringBuffer().append(hints[17]).append(money).toString(), 10, 103,
                Graphics.TOP | Graphics.LEFT);
            drawSoftKeys(messages[10], messages[64]);
        }
    }

    private static void updateProfileScreen() {
        // listLocked, set when the confirm key enters or leaves editing, is released on the next
        // frame once editing is off.
        if (!editingProfile) {
            listLocked = false;
        }
        // Toggles editing. Leaving editing saves, and a name left as six spaces is first restored
        // from profileNameBackup, which was copied when this menu opened.
        if (isKeyJustPressed(65536)) {
            listLocked = true;
            if (editingProfile) {
                if (profileName.equals("      ")) {
                    profileName = profileNameBackup;
                }
                commitProfileEdits();
                accessRecordStore(true);
            } else {
                focusRow = 0;
                updateHomeHint();
            }
            editingProfile = !editingProfile;
        } else if (isKeyJustPressed(131072)) {
            resetScrollSpeed();
            if (editingProfile) {
                revertProfileEdits();
                editingProfile = false;
            }
        }
        updateScrollMenu();
        textRenderer.drawText(graphics, editingProfile ? hints[24] : hints[25], 64, 3, Graphics.TOP | Graphics.HCENTER);
        // These are the same two sprites as on the new-career screen, chosen by profileBowler.
        sprites[8 + profileBowler].drawCell(graphics, 0, 0, 7, 18, 0, 0, 0);
        sprites[14].drawCell(graphics, 8, 0, 7, 18, 0, 0, 0);
        bodyLabel.drawText(graphics, hints[129], 48, 20, Graphics.TOP | Graphics.LEFT);
        bodyLabel.setPalette(1);
        drawLabel(profileName, 48, 28, editingProfile && focusRow == 0);
        bodyLabel.setPalette(0);
        // updateScrollMenu may have left a narrowed clip.
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(0xffffff);
        graphics.drawLine(48, 36, 108, 36);
        if (0 == savedBonusPoints) {
            bodyLabel.drawText(graphics, new StringBuffer().append(hints[130]).append(savedBonusPoints).toString(), 48, 39,
                Graphics.TOP | Graphics.LEFT);
        } else {
            bodyLabel.setPalette(1);
            bodyLabel.drawText(graphics, new StringBuffer().append(hints[130]).append(savedBonusPoints).toString(), 48, 39, Graphics.TOP | Graphics.LEFT);
            bodyLabel.setPalette(0);
        }
        bodyLabel.drawText(graphics, hints[131], 11, 48, Graphics.TOP | Graphics.LEFT);
        // A counter at the top capacity of 400 shows 5 steps; otherwise the slot index is the step
        // count.
        drawCountRow(110, 58, savedStatPrimary == levelCapacities[4] ? 5 : savedLevelPrimary, levelPrimary);
        bodyLabel.drawText(graphics, new StringBuffer().append(Integer.toString(savedStatPrimary)).append('/').append(Integer.toString(levelCapacities[savedLevelPrimary])).toString(), 99, 48,
            Graphics.HCENTER | Graphics.TOP);
        if (savedStatPrimary != 0) {
            // The bar is 70 px at full capacity, so 25 of 50 gives 35 px. It is skipped at zero.
            drawColorBands(14, 58, savedStatPrimary * 70 / levelCapacities[savedLevelPrimary], 8);
        }
        bodyLabel.drawText(graphics, hints[132], 11, 68, Graphics.TOP | Graphics.LEFT);
        drawCountRow(110, 78, savedStatSecondary == levelCapacities[4] ? 5 : savedLevelSecondary, levelSecondary);
        bodyLabel.drawText(graphics, new StringBuffer().append(Integer.toString(savedStatSecondary)).append('/').append(Integer.toString(levelCapacities[savedLevelSecondary])).toString(), 99, 68,
            Graphics.HCENTER | Graphics.TOP);
        if (savedStatSecondary != 0) {
            drawColorBands(14, 78, savedStatSecondary * 70 / levelCapacities[savedLevelSecondary], 8);
        }
        bodyLabel.drawText(graphics, hints[133], 11, 88, Graphics.TOP | Graphics.LEFT);
        drawCountRow(110, 98, savedStatTertiary == levelCapacities[4] ? 5 : savedLevelTertiary, levelTertiary);
        bodyLabel.drawText(graphics, new StringBuffer().append(Integer.toString(savedStatTertiary)).append('/').append(Integer.toString(levelCapacities[savedLevelTertiary])).toString(), 99, 88,
            Graphics.HCENTER | Graphics.TOP);
        if (savedStatTertiary != 0) {
            drawColorBands(14, 98, savedStatTertiary * 70 / levelCapacities[savedLevelTertiary], 8);
        }
        drawSoftKeys(editingProfile ? messages[36] : messages[37], editingProfile ? messages[38] : messages[64]);
        if (editingProfile) {
            int x = 7;
            // Rows 1 to 3 put the marker at y 48, 68 and 88, beside their labels; the name row
            // puts it at 44, 18.
            int y = 18 + (focusRow * 2 + 1) * 10;
            if (focusRow == 0) {
                x = 44;
                y = 18;
            }
            sprites[14].drawCell(graphics, 16, 0, x, y, 0, 0, 0);
            drawStatusText(9, 107, 110, 9);
            switch (focusRow) {
                case 0:
                    profileName = typeNameChar(profileName);
                    break;
                case 1:
                    if (isKeyJustPressed(260) || isKeyHeld(260)) {
                        // Lowering is allowed only while the value is above statPrimary or the slot is
                        // above levelPrimary, and each step refunds one point to savedBonusPoints. At zero it
                        // borrows from the slot below, e.g. slot 2 at 0 becomes 49 at slot 1, so
                        // savedLevelPrimary must be at least 1 here.
                        if (savedStatPrimary > statPrimary || savedLevelPrimary > levelPrimary) {
                            if (savedStatPrimary != 0) {
                                savedStatPrimary--;
                            } else {
                                savedStatPrimary = levelCapacities[savedLevelPrimary - 1] - 1;
                                savedLevelPrimary--;
                            }
                            savedBonusPoints++;
                        }
                    } else if (isKeyJustPressed(1032) || isKeyHeld(1032)) {
                        // Raising spends one savedBonusPoints point and stops when none are left.
                        // Reaching capacity minus one rolls over to 0 in the next slot, e.g. 49 at
                        // slot 1 becomes 0 at slot 2.
                        if (savedStatPrimary < levelCapacities[savedLevelPrimary] && savedBonusPoints > 0) {
                            if (savedStatPrimary == levelCapacities[savedLevelPrimary] - 1) {
                                savedStatPrimary = 0;
                                savedLevelPrimary++;
                            } else {
                                savedStatPrimary++;
                            }
                            savedBonusPoints--;
                        }
                        // This runs after the increment, so a rollover past the last capacity (399
                        // to 0 with savedLevelPrimary 5) is pulled back to 400 of 400 at slot 4. Without
                        // it the next frame would read levelCapacities[5] and throw.
                        if (savedLevelPrimary > 4) {
                            savedLevelPrimary = 4;
                            savedStatPrimary = levelCapacities[savedLevelPrimary];
                        }
                    }
                    break;
                case 2:
                    if (isKeyJustPressed(260) || isKeyHeld(260)) {
                        // Same rules as the first counter, using
                        // statSecondary, levelSecondary and savedLevelSecondary.
                        if (savedStatSecondary > statSecondary || savedLevelSecondary > levelSecondary) {
                            if (savedStatSecondary != 0) {
                                savedStatSecondary--;
                            } else {
                                savedStatSecondary = levelCapacities[savedLevelSecondary - 1] - 1;
                                savedLevelSecondary--;
                            }
                            savedBonusPoints++;
                        }
                    } else if (isKeyJustPressed(1032) || isKeyHeld(1032)) {
                        if (savedStatSecondary < levelCapacities[savedLevelSecondary] && savedBonusPoints > 0) {
                            if (savedStatSecondary == levelCapacities[savedLevelSecondary] - 1) {
                                savedStatSecondary = 0;
                                savedLevelSecondary++;
                            } else {
                                savedStatSecondary++;
                            }
                            savedBonusPoints--;
                        }
                        if (savedLevelSecondary > 4) {
                            savedLevelSecondary = 4;
                            savedStatSecondary = levelCapacities[savedLevelSecondary];
                        }
                    }
                    break;
                case 3:
                    if (isKeyJustPressed(260) || isKeyHeld(260)) {
                        // Same rules as the first counter, using
                        // statTertiary, levelTertiary and savedLevelTertiary.
                        if (savedStatTertiary > statTertiary || savedLevelTertiary > levelTertiary) {
                            if (savedStatTertiary != 0) {
                                savedStatTertiary--;
                            } else {
                                savedStatTertiary = levelCapacities[savedLevelTertiary - 1] - 1;
                                savedLevelTertiary--;
                            }
                            savedBonusPoints++;
                        }
                    } else if (isKeyJustPressed(1032) || isKeyHeld(1032)) {
                        if (savedStatTertiary < levelCapacities[savedLevelTertiary] && savedBonusPoints > 0) {
                            if (savedStatTertiary == levelCapacities[savedLevelTertiary] - 1) {
                                savedStatTertiary = 0;
                                savedLevelTertiary++;
                            } else {
                                savedStatTertiary++;
                            }
                            savedBonusPoints--;
                        }
                        if (savedLevelTertiary > 4) {
                            savedLevelTertiary = 4;
                            savedStatTertiary = levelCapacities[savedLevelTertiary];
                        }
                    }
                    break;
            }
            // focusRow wraps over 0 to 3: the name row, then the three counters.
            if (isKeyJustPressed(1)) {
                focusRow--;
                if (focusRow < 0) {
                    focusRow = 3;
                }
                updateHomeHint();
                return;
            } else if (isKeyJustPressed(2)) {
                focusRow++;
                if (focusRow >= 4) {
                    focusRow = 0;
                }
                updateHomeHint();
            }
        }
    }

    private static void updateBallScreen() {
        // listLocked is held only while editing. Otherwise it is reset every frame.
        if (!editing) {
            listLocked = false;
        }
        if (isKeyJustPressed(65536)) {
            listLocked = true;
            // Leaving edit mode commits and saves the choice. Entering it only refreshes the hint.
            if (editing) {
                confirmedOption = selectedOption;
                accessRecordStore(true);
            } else {
                updateHomeHint();
            }
            editing = !editing;
        } else if (isKeyJustPressed(131072)) {
            resetScrollSpeed();
            // Cancel restores the option that was last confirmed.
            if (editing) {
                selectedOption = confirmedOption;
                editing = false;
            }
        }
        updateScrollMenu();
        textRenderer.drawText(graphics, editing ? hints[29] : hints[28], 64, 3, Graphics.TOP | Graphics.HCENTER);
        graphics.setColor(3836663);
        graphics.drawRect(39, 21, 50, 20);
        graphics.setColor(995420);
        graphics.fillRect(40, 22, 49, 19);
        textRenderer.drawText(graphics, hints[120 + selectedOption], 64, 26, Graphics.TOP | Graphics.HCENTER);
        graphics.setColor(3836663);
        graphics.drawRect(12, 51, 105, 60);
        graphics.setColor(995420);
        graphics.fillRect(13, 52, 104, 59);
        sprites[0].drawCell(graphics, 8, 0, 66, 71, 0, 0, 0);
        int previous;
        // The neighbours wrap around, so the first option shows the last one on its left.
        if ((previous = selectedOption - 1) < 0) {
            previous = ballOptionCount - 1;
        }
        int next;
        if ((next = selectedOption + 1) >= ballOptionCount) {
            next = 0;
        }
        Sprite icons;
        (icons = sprites[15]).setPalette(selectedOption);
        icons.drawCell(graphics, 0, 0, 64, 71, 0, 0, 0);
        icons.setPalette(previous);
        icons.drawCell(graphics, 1, 0, 31, 71, 0, 0, 0);
        icons.setPalette(next);
        icons.drawCell(graphics, 1, 0, 97, 71, 0, 0, 0);
        // optionValues has six entries, so ballOptionCount must not exceed 6.
        bodyLabel.drawText(graphics, new StringBuffer().append(hints[120 + selectedOption]).append(" ").append(optionValues[selectedOption]).append(" bd").toString(), 64,
                93, Graphics.TOP | Graphics.HCENTER);
        if (editing) {
            // selection arrows
            sprites[0].drawCell(graphics, 1, 0, 50, 71, 0, 0, 0);
            sprites[0].drawCell(graphics, 2, 0, 77, 71, 0, 0, 0);
            // Changes are read after this frame's drawing, so the new option appears on the next
            // frame.
            if (isKeyJustPressed(260)) {
                selectedOption--;
                if (selectedOption < 0) {
                    selectedOption = ballOptionCount - 1;
                }
            } else if (isKeyJustPressed(1032)) {
                selectedOption++;
                if (selectedOption >= ballOptionCount) {
                    selectedOption = 0;
                }
            }
        }
        drawSoftKeys(editing ? messages[63] : messages[39], editing ? messages[38] : messages[64]);
    }

    /**
     * Negative scores are ignored. The oldest of the ten entries is dropped, and index 0 holds the
     * newest.
     */
    private static void pushRecentScore(int score) {
        if (score < 0) {
            return;
        }
        for (int i = 9; i > 0; i--) {
            recentScores[i] = recentScores[i - 1];
        }
        recentScores[0] = (short) score;
    }

    private static void drawStatsScreen() {
        updateScrollMenu();
        // Indexed by rank 0 to 4 as set by computeStatistics.
        String[] rankNames = {hints[152], hints[153], hints[154], hints[155], hints[156]};
        sprites[8 + profileBowler].drawCell(graphics, 0, 0, 6, 18, 0, 0, 0);
        sprites[14].drawCell(graphics, 9, 0, 6, 18, 0, 0, 0);
        bodyLabel.drawText(graphics, rankNames[rankTier], 78, 33, Graphics.TOP | Graphics.HCENTER);
        for (int i = 0; i < 6; i++) {
            bodyLabel.setPalette(1);
            bodyLabel.drawText(graphics, hints[137 + 2 * i], 12, 50 + i * 10, Graphics.TOP | Graphics.LEFT);
            bodyLabel.setPalette(0);
            // measureText sets Sprite.textWidth, which places the value right after its label.
            bodyLabel.measureText(hints[137 + 2 * i]);
            bodyLabel.drawText(graphics, statValues[i], 12 + Sprite.textWidth, 50 + i * 10, Graphics.TOP | Graphics.LEFT);
        }
        drawSoftKeys(messages[10], messages[64]);
        if (isKeyJustPressed(131072)) {
            resetScrollSpeed();
            phase = 0;
        }
    }

    private static void updateMissionComplete() {
        if (!screenDrawn) {
            drawBackground();
            drawFrame(0, 3, 127, 110);
            drawStatusPage(missionIndex, true);
        }
        graphics.setClip(0, 118, 128, 12);
        drawBackground();
        if (frameCounter % 8 > 2 && !Actor.frozen) {
            bodyLabel.drawText(graphics, messages[80], 64, 125, Graphics.BOTTOM | Graphics.HCENTER);
        }
        drawSoftKeys(messages[66], null);
        screenDrawn = true;
        if (isKeyJustPressed(328192)) {
            // When challengePassed is set, state 12 is shown first and the mission does not advance
            // yet. screenDrawn is cleared so that screen repaints in full.
            if (challengePassed) {
                screenDrawn = false;
                phase = 12;
                return;
            }
            nextMission();
        }
    }

    private static void nextMission() {
        missionCompleted = false;
        phase = 0;
        missionIndex++;
        // Past the last mission, state 6 is shown instead of setting up another mission. The
        // advanced index is saved either way.
        if (missionIndex < missionCount) {
            setMission(missionIndex);
            resetLevelState();
        } else {
            resetScrollSpeed();
            phase = 6;
            screenDrawn = false;
        }
        accessRecordStore(true);
    }

    private static void updateMissionReward() {
        // Mission 3 gives 50 + 3*15 = 95 points.
        int reward = 50 + missionIndex * 15;
        String message = replaceSubstring(hints[30], "XXXX", new StringBuffer().append(reward).toString());
        // 40 pixels of margin around the wrapped text. The box is centred on y 55.
        int height = bodyLabel.getWrappedHeight(message, 128) + 40;
        // The full box is drawn once, and later frames repaint only the bottom strip with the
        // prompt.
        if (!screenDrawn) {
            drawBackground();
            drawFrame(0, 55 - height / 2, 128, height);
            bodyLabel.drawBlock(graphics, message, 64, 55, 120, Graphics.HCENTER | Graphics.VCENTER);
            screenDrawn = true;
        } else {
            graphics.setClip(0, 114, 128, 12);
            drawBackground();
        }
        drawSoftKeys(messages[66], null);
        if (frameCounter % 8 > 2 && !Actor.frozen) {
            bodyLabel.drawText(graphics, messages[80], 64, 121, Graphics.BOTTOM | Graphics.HCENTER);
        }
        if (isKeyJustPressed(328192)) {
            // Points are added before nextMission, so its accessRecordStore stores them.
            bonusPoints += reward;
            phase = 0;
            nextMission();
        }
    }

    private static void updateCareerEndScreen() {
        if (!screenDrawn) {
            drawBackground();
        }
        if (!screenDrawn) {
            drawFrame(0, 1, 128, 116);
        }
        // The fill is inset by one more pixel than frameBorderColors.length on each side, which keeps
        // the box frame visible. The clip is reset to the full screen right after.
        graphics.setClip(frameBorderColors.length + 1, 15, 128 - (frameBorderColors.length + 1) * 2, 98);
        graphics.setColor(590651);
        graphics.fillRect(frameBorderColors.length + 1, 15, 128 - (frameBorderColors.length + 1) * 2, 98);
        graphics.setClip(0, 0, 128, 128);
        drawScrollPanel(hints[112], 64, 15, 118, 98, Graphics.TOP | Graphics.HCENTER);
        drawSoftKeys(messages[66], null);
        screenDrawn = true;
        if (isKeyJustPressed(328192)) {
            // When GameEngine.available is set, state 20 is shown instead of returning to state 0.
            if (GameEngine.available) {
                phase = 20;
                return;
            }
            phase = 0;
        }
    }

    private static void updatePromoScreen() {
        drawBackground();
        drawFrame(0, 16, 128, 96);
        bodyLabel.drawBlock(graphics, hints[0], 64, 64, 118, Graphics.HCENTER | Graphics.VCENTER);
        drawSoftKeys(messages[66], null);
        if (isKeyJustPressed(328192)) {
            phase = 0;
            changeScene(15);
            GameEngine.init(GloftMIB2.instance);
            GameEngine.setup(messages[75], 0);
            // Saving happens only the first time the intro is dismissed.
            if (moreGamesVisited == 0) {
                moreGamesVisited = 1;
                accessRecordStore(true);
            }
            // The splash image is not needed after the intro, and dropping the reference lets it
            // be collected.
            moreGamesIcon = null;
        }
    }

    private static void updateHomeHint() {
        switch (homeState) {
            case 0:
                switch (focusRow) {
                    case 0:
                        setStatusText(hints[23]);
                        setNameText(profileName.trim());
                        // The current name is copied so it can be edited.
                        profileNameBackup = profileName;
                        break;
                    case 1:
                        setStatusText(hints[134]);
                        break;
                    case 2:
                        setStatusText(hints[135]);
                        break;
                    case 3:
                        setStatusText(hints[136]);
                        break;
                    default:
                        break;
                }
                return;
            // This home state has no hint.
            case 1:
                return;
            case 2:
                setStatusText(new StringBuffer().append(hints[137 + 2 * statIndex]).append(1).toString());
                return;
            case 3:
                if (!editing) {
                    setStatusText(new StringBuffer().append(hints[150]).append(hints[120 + selectedOption]).append(" ").append(optionValues[selectedOption])
                            .append(" bd").toString());
                    return;
                }
                setStatusText(new StringBuffer().append(optionValues[selectedOption]).append(" bd").toString());
                return;
            default:
                System.err.println("Wrong s_homeState!");
                return;
        }
    }

    private static void resetHomeState() {
        switch (homeState) {
            case 0:
                focusRow = 0;
                break;
            case 2:
                statIndex = 0;
                break;
            case 3:
                // Snapshot of the option so that a cancel while editing can restore it.
                confirmedOption = selectedOption;
                break;
            default:
                break;
        }
        updateHomeHint();
    }

    private static void clearRecentScores() {
        for (int i = 0; i < 10; i++) {
            recentScores[i] = -1;
        }
    }

    /**
     * Ten shorts, 20 bytes, newest first. readRecentScores must read the same layout.
     */
    private static void writeRecentScores(byte[] buffer, int offset) {
        for (int i = 0; i < 10; i++) {
            putShort(buffer, offset, recentScores[i]);
            offset += 2;
        }
    }

    private static void readRecentScores(byte[] buffer, int offset) {
        for (int i = 0; i < 10; i++) {
            recentScores[i] = getShort(buffer, offset);
            offset += 2;
        }
    }

    private static void resetProfile() {
        profileBowler = 0;
        // Six characters to match the 6-byte name field in the saved profile.
        profileName = "      ";
        defaultValueA = 74;
        defaultValueB = -29;
        money = 0;
        statPrimary = 0;
        statSecondary = 0;
        statTertiary = 0;
        bonusPoints = 0;
        levelPrimary = 1;
        levelSecondary = 1;
        levelTertiary = 1;
        bestPoints = 0;
        successCount = 0;
        tryCount = 0;
        winCount = 0;
        raceCount = 0;
        turkeyCount = 0;
        perfectGames = 0;
        cups = 0;
        clearRecentScores();
        selectedOption = 0;
    }

    /**
     * Fixed layout of 63 bytes, which readProfile must mirror field for field. Values are cut to
     * the stored width: shorts wrap above 32767, and levels, perfectGames and cups above 127.
     */
    private static void writeProfile(byte[] buffer, int offset) {
        buffer[offset++] = (byte) profileBowler;
        putString(buffer, offset, profileName, 6);
        offset += 6;
        putShort(buffer, offset, defaultValueA);
        offset += 2;
        putShort(buffer, offset, defaultValueB);
        offset += 2;
        putInt(buffer, offset, money);
        offset += 4;
        putShort(buffer, offset, statPrimary);
        offset += 2;
        putShort(buffer, offset, statSecondary);
        offset += 2;
        putShort(buffer, offset, statTertiary);
        offset += 2;
        putShort(buffer, offset, bonusPoints);
        offset += 2;
        buffer[offset++] = (byte) levelPrimary;
        buffer[offset++] = (byte) levelSecondary;
        buffer[offset++] = (byte) levelTertiary;
        putInt(buffer, offset, bestPoints);
        offset += 4;
        putShort(buffer, offset, successCount);
        offset += 2;
        putShort(buffer, offset, tryCount);
        offset += 2;
        putShort(buffer, offset, winCount);
        offset += 2;
        putShort(buffer, offset, raceCount);
        offset += 2;
        putShort(buffer, offset, turkeyCount);
        offset += 2;
        buffer[offset++] = (byte) perfectGames;
        buffer[offset++] = (byte) cups;
        writeRecentScores(buffer, offset);
        offset += 20;
        buffer[offset] = (byte) selectedOption;
    }

    /**
     * Besides loading, this snapshots stats, bonus points and levels into the saved* copies.
     */
    private static void readProfile(byte[] buffer, int offset) {
        profileBowler = buffer[offset++];
        profileName = getString(buffer, offset, 6);
        offset += 6;
        defaultValueA = getShort(buffer, offset);
        offset += 2;
        defaultValueB = getShort(buffer, offset);
        offset += 2;
        money = getInt(buffer, offset);
        offset += 4;
        statPrimary = getShort(buffer, offset);
        offset += 2;
        savedStatPrimary = statPrimary;
        statSecondary = getShort(buffer, offset);
        offset += 2;
        savedStatSecondary = statSecondary;
        statTertiary = getShort(buffer, offset);
        offset += 2;
        savedStatTertiary = statTertiary;
        bonusPoints = getShort(buffer, offset);
        offset += 2;
        savedBonusPoints = bonusPoints;
        levelPrimary = buffer[offset++];
        savedLevelPrimary = levelPrimary;
        levelSecondary = buffer[offset++];
        savedLevelSecondary = levelSecondary;
        levelTertiary = buffer[offset++];
        savedLevelTertiary = levelTertiary;
        bestPoints = getInt(buffer, offset);
        offset += 4;
        successCount = getShort(buffer, offset);
        offset += 2;
        tryCount = getShort(buffer, offset);
        offset += 2;
        winCount = getShort(buffer, offset);
        offset += 2;
        raceCount = getShort(buffer, offset);
        offset += 2;
        turkeyCount = getShort(buffer, offset);
        offset += 2;
        perfectGames = buffer[offset++];
        cups = buffer[offset++];
        readRecentScores(buffer, offset);
        offset += 20;
        selectedOption = buffer[offset];
    }

    private static void loadMissions() throws Exception {
        int size;
        // The whole entry is read, but trailing bytes that do not fill a 22-byte record are not
        // counted as a mission.
        missionData = new byte[size = openResourceEntry(5)];
        // every mission record takes 22 bytes
        missionCount = size / 22;
        for (int i = 0; i < size; i++) {
            missionData[i] = readStreamByte();
        }
    }

    /**
     * Opens /9.pak at the given entry and returns the entry's size.
     */
    private static int openResourceEntry(int entry) throws Exception {
        openStream("/9.pak");
        readOffsetTable();
        seekEntry(entry);
        return entrySize(entry);
    }

    /**
     * A mission at or past missionCount yields -1. Single-byte fields are signed, so a stored 0xFF
     * also reads as -1, and callers treat -1 as "no value".
     */
    private static int getMissionValue(int mission, int field) {
        if (mission >= missionCount) {
            return -1;
        }
        int offset = mission * 22 + field;
        // fields 5, 8 and 11 hold two-byte values
        if ((1 << field & 0x920) != 0) {
            return getShort(missionData, offset);
        }
        return missionData[offset];
    }

    private static void resetMissions() {
        missionIndex = 0;
        for (int i = 0; i < 3; i++) {
            conditions[i] = -1;
        }
        conditionCount = 0;
    }

    /**
     * Five bytes: mission index, three condition bytes with their fulfilled bits, and the
     * condition count.
     */
    private static void writeMissionState(byte[] buffer, int offset) {
        buffer[offset++] = (byte) missionIndex;
        buffer[offset++] = conditions[0];
        buffer[offset++] = conditions[1];
        buffer[offset++] = conditions[2];
        buffer[offset] = (byte) conditionCount;
    }

    private static void readMissionState(byte[] buffer, int offset) {
        missionIndex = buffer[offset++];
        conditions[0] = buffer[offset++];
        conditions[1] = buffer[offset++];
        conditions[2] = buffer[offset++];
        conditionCount = buffer[offset];
    }

    private static void startFirstMission() {
        setMission(0);
    }

    private static void setMission(int mission) {
        missionIndex = mission;
        for (int i = 0; i < 3; i++) {
            conditions[i] = -1;
        }
        conditionCount = 0;
        int firstType;
        // Type fields sit at 4, 7 and 10, three bytes apart, and each target follows at 5, 8 and
        // 11. Absent types are skipped, so the filled slots are packed from slot 0. Bit 7 is
        // cleared so every condition starts unfulfilled.
        if ((firstType = getMissionValue(mission, 4)) != -1) {
            conditions[conditionCount++] = (byte) (firstType & ~0x80);
        }
        int secondType;
        if ((secondType = getMissionValue(mission, 7)) != -1) {
            conditions[conditionCount++] = (byte) (secondType & ~0x80);
        }
        int thirdType;
        if ((thirdType = getMissionValue(mission, 10)) != -1) {
            conditions[conditionCount++] = (byte) (thirdType & ~0x80);
        }
        int track;
        // A negative track field keeps the current venue.
        if ((track = getMissionValue(missionIndex, 1)) < 0) {
            track = currentVenue;
        }
        currentVenue = track;
        chosenVenue = track;
        loadMapOffset(currentVenue);
        missionNew = true;
        missionCompleted = false;
    }

    /**
     * Flags set here stay set on later calls, so a condition met in an earlier game counts until
     * setMission clears it. With no conditions this returns true.
     */
    private static boolean checkMissionConditions(int mission) {
        // bit 7 of a condition marks it as fulfilled
        for (int slot = 0; slot < conditionCount; slot++) {
            if ((conditions[slot] & 0x80) == 0) {
                int type = conditions[slot] & 0x7f;
                int target = getMissionValue(mission, 5 + 3 * slot);
                if (type == 1) {
                    if (missionGame && frameTotal[0] >= target) {
                        conditions[slot] |= 0x80;
                    }
                } else if (type == 2) {
                    // The target is in thousands, so a target of 5 needs money of at least 5000.
                    if (money >= target * 1000) {
                        conditions[slot] |= 0x80;
                    }
                } else if (type == 3) {
                    // A lower finish position is better, so reaching the target place or better
                    // fulfils this.
                    if (missionGame && attempts <= target) {
                        conditions[slot] |= 0x80;
                    }
                } else if (type == 0 && missionGame && frameTotal[0] > frameTotal[1]) {
                    conditions[slot] |= 0x80;
                }
            }
        }
        for (int slot = 0; slot < conditionCount; slot++) {
            if ((conditions[slot] & 0x80) == 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reward slots are type/value pairs in fields 13 to 18. Any type other than 1 or 2 is paid
     * through grantReward.
     */
    private static void giveMissionRewards(int mission) {
        for (int slot = 0; slot < 3; slot++) {
            int type = getMissionValue(mission, 13 + 2 * slot);
            int value = getMissionValue(mission, 14 + 2 * slot);
            if (type != -1) {
                if (type == 1) {
                    // Item rewards pack item*10+variant, so 42 means item 4, variant 2.
                    int item = value / 10;
                    int variant = value % 10;
                    // The check runs before setLockBit, so unlockedItem is set only when the item
                    // was still locked before this reward.
                    if (isSlotLocked(item)) {
                        unlockedItem = item;
                    }
                    setLockBit(item, variant);
                } else if (type == 2) {
                    unlockBowler(value);
                } else {
                    grantReward(value);
                }
                rewardCount++;
            }
        }
    }

    /**
     * Must stay in step with giveMissionRewards: same fields, same decoding of item and variant.
     */
    private static String getRewardText(int mission, int slot) {
        int type = getMissionValue(mission, 13 + 2 * slot);
        int value = getMissionValue(mission, 14 + 2 * slot);
        if (type == -1) {
            return "";
        }
        if (type == 1) {
            int item = value / 10;
            int variant = value % 10;
            String itemName = messages[readMapCell(item, 0)];
            if (unlockedItem == item && variant == 0) {
                return replaceSubstring(messages[0], "XXXX", itemName);
            }
            // Variants 1 and 2 get their own text, and any other variant falls back to the text
            // for 0.
            int variantText = 27;
            if (variant == 1) {
                variantText = 28;
            } else if (variant == 2) {
                variantText = 29;
            }
            // AAAA is replaced before XXXX.
            return replaceSubstring(replaceSubstring(messages[1], "AAAA", messages[variantText]), "XXXX", itemName);
        }
        if (type == 2) {
            int textIndex = readBowler(value, 0);
            String bonusName = messages[textIndex];
            return replaceSubstring(messages[2], "XXXX", bonusName);
        }
        return messages[3];
    }

    private static void drawMissionText(int mission) {
        if (needsRedraw || textScrolls) {
            int textId = getMissionValue(mission, 0);
            String text = applyGender(hints[textId]);
            bodyLabel.getWrappedHeight(text, 118);
            textLines = Sprite.lineCount;
            int extra;
            // Text of up to 8 lines adds its wrapped height plus 12 beyond 77, clamped at 0.
            // Longer text always adds 12 and scrolls inside drawScrollPanel.
            if ((extra = (textLines <= 8 ? bodyLabel.getWrappedHeight(hints[textId], 118) : 77) + 12 - 77) < 0) {
                extra = 0;
            }
            // the box opens a little more every frame
            if (fireTimer > 5) {
                fireTimer -= 5;
            } else {
                fireTimer = 0;
            }
            // The box grows by 10 pixels a frame as fireTimer drops by 5. Half of extra is taken
            // off the top so taller text stays centred.
            drawFrame(0, 14 + fireTimer - extra / 2, 128, 77 - (fireTimer << 1) + extra + 2);
            if (fireTimer > 0) {
                // During the opening the clip keeps the text inside the partly opened box.
                graphics.setClip(0, 20 + fireTimer - extra / 2, 128, 65 - (fireTimer << 1) + extra);
            }
            if (textLines <= 8) {
                textScrolls = false;
                bodyLabel.drawBlock(graphics, text, 6, 21 - extra / 2, 118, Graphics.TOP | Graphics.LEFT);
            } else {
                textScrolls = true;
                if (fireTimer <= 0) {
                    // Scrolling text is drawn only once the box is fully open.
                    drawScrollPanel(text, 6, 21 - extra / 2 + 2, 118, 77, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        graphics.setClip(0, 114, 128, 12);
        drawBackground();
        // The prompt shows on 5 of every 8 frames, giving a blink.
        if (frameCounter % 8 > 2 && !Actor.frozen) {
            bodyLabel.drawText(graphics, messages[80], 64, 121, Graphics.BOTTOM | Graphics.HCENTER);
        }
        if ((needsRedraw || textScrolls) && fireTimer > 0) {
            graphics.setClip(0, 0, 128, 128);
        }
        // needsRedraw is cleared only after the box is fully open. Scrolling text still redraws
        // every frame through textScrolls.
        if (fireTimer <= 0) {
            needsRedraw = false;
        }
    }

    private static String applyGender(String text) {
        if (text.indexOf("XXXX") >= 0) {
            text = replaceSubstring(text, "XXXX", profileName.trim());
        }
        // a backslash separates the two gendered forms of a word
        for (int mark = text.indexOf(92); mark != -1; mark = text.indexOf(92)) {
            int wordStart;
            // The word start is the last space before the backslash, else the last colon, else the
            // start of the text.
            if ((wordStart = text.lastIndexOf(32, mark)) == -1) {
                wordStart = text.lastIndexOf(58, mark);
            }
            if (wordStart == -1) {
                wordStart = 0;
            }
            int wordEnd = findWordEnd(text, mark);
            if (profileBowler == 0) {
                // The backslash always lies before wordEnd, because findWordEnd stops only at a
                // space, comma, colon or the end of the text. This cut therefore always removes
                // it.
                text = new StringBuffer().append(text.substring(0, mark)).append(text.substring(wordEnd, text.length()))
                        .toString();
            } else if (wordStart == 0) {
                text = text.substring(mark + 1, text.length());
            } else {
                // The space or colon at wordStart is kept, and everything from there up to and
                // including the backslash is removed.
                text = new StringBuffer().append(text.substring(0, wordStart + 1))
                        .append(text.substring(mark + 1, text.length())).toString();
            }
        }
        return text;
    }

    /**
     * Returns the first space, comma or colon at or after from, or the text length if there is
     * none. For "ab,c d" from 0 it returns 2. The results go into the shared indexBuffer, which
     * needs at least three entries.
     */
    private static final int findWordEnd(String text, int from) {
        int spacePos = text.indexOf(32, from);
        int commaPos = text.indexOf(44, from);
        int colonPos = text.indexOf(58, from);
        int found = 0;
        int[] positions = indexBuffer;
        if (spacePos >= 0) {
            found++;
            positions[0] = spacePos;
        }
        if (commaPos >= 0) {
            positions[found++] = commaPos;
        }
        if (colonPos >= 0) {
            positions[found++] = colonPos;
        }
        int end;
        if (found == 0) {
            end = text.length();
        } else if (found == 1) {
            end = positions[0];
        } else if (found == 2) {
            end = positions[0] < positions[1] ? positions[0] : positions[1];
        } else {
            int smaller;
            end = (smaller = positions[0] < positions[1] ? positions[0] : positions[1]) < positions[2] ? smaller : positions[2];
        }
        return end;
    }

	// Draws one frame box of a player's score sheet and returns the width it takes.
	private static int drawFrameBox(Graphics g, int player, int frame, int x, int y) {
		int roll1;
		int roll2;
		int roll3;

		if (frame < 9) {
			roll1 = getFirstRoll(player, frame);
			if (roll1 == 10) {
				roll2 = -1;
			} else {
				roll2 = getSecondRoll(player, frame);
			}
			roll3 = -1;
			selectorSprite.paintRaw(g, 1, 0, x, y + 7, 0);
		} else {
			roll1 = getFirstRoll(player, 9);
			// Tenth-frame bonus rolls are stored as frames 10 and 11. More than 20 balls means a
			// second roll exists, and more than 22 a third.
			if (rollIndex[player] > 20) {
				roll2 = getFirstRoll(player, 10);
			} else {
				roll2 = -1;
			}
			if (rollIndex[player] > 22) {
				roll3 = getFirstRoll(player, 11);
			} else {
				roll3 = -1;
			}
			selectorSprite.paintRaw(g, 2, 0, x, y + 7, 0);
		}

		bodyLabel.drawText(g, "" + (frame + 1), x + 9 - 2, y - 1, Graphics.TOP | Graphics.LEFT);

		// (rollIndex + 1) / 2 counts frames with at least one roll. With 3 balls this gives
		// 2, so frame 1, still in progress, is drawn and frame 2 is not.
		if (frame < (rollIndex[player] + 1) / 2) {
			int frameScore = computeFrameScore(player, frame);

			// Index 13 marks a strike and 12 a spare; a zero roll is drawn with index 10 rather
			// than 0.
			if (roll1 == 10) {
				hudActor.paintRaw(g, 13, 0, x + 1, y + 7 + 1, 0);
			} else if (roll1 == 0) {
				hudActor.paintRaw(g, 14, 10, x + 1 + 2, y + 7 + 2, 0);
			} else {
				hudActor.paintRaw(g, 14, roll1, x + 1 + 2, y + 7 + 2, 0);
			}

			if (roll1 != 10 && roll1 + roll2 == 10) {
				hudActor.paintRaw(g, 12, 0, x + 1 + 9, y + 7 + 1, 0);
			} else if (frame == 9 && roll2 == 10) {
				hudActor.paintRaw(g, 13, 0, x + 1 + 9, y + 7 + 1, 0);
			} else if (roll2 == 0) {
				// The zero is skipped for the frame in progress (odd ball count, frame == count /
				// 2), because its second roll has not been thrown.
				if (frame != rollIndex[player] / 2 || (rollIndex[player] & 1) != 1) {
					hudActor.paintRaw(g, 14, 10, x + 1 + 9 + 2, y + 7 + 2, 0);
				}
			} else if (roll2 > 0) {
				hudActor.paintRaw(g, 14, roll2, x + 1 + 9 + 2, y + 7 + 2, 0);
			}

			if (frame == 9) {
				// A third-roll 10 is a strike only when the earlier rolls left a full rack (a
				// spare or a second strike); otherwise it completes a spare on the second roll.
				if (roll3 == 10) {
					if (roll1 != 10 && roll1 + roll2 == 10 || roll2 == 10) {
						hudActor.paintRaw(g, 13, 0, x + 1 + 9 * 2, y + 7 + 1, 0);
					} else {
						hudActor.paintRaw(g, 12, 0, x + 1 + 9 * 2, y + 7 + 1, 0);
					}
				} else if (roll3 == 0) {
					hudActor.paintRaw(g, 14, 10, x + 1 + 9 * 2 + 2, y + 7 + 2, 0);
				} else if (roll3 > 0) {
					if (roll1 == 10 && roll2 + roll3 == 10) {
						hudActor.paintRaw(g, 12, 0, x + 1 + 9 * 2, y + 7 + 1, 0);
					} else {
						hudActor.paintRaw(g, 14, roll3, x + 1 + 9 * 2 + 2, y + 7 + 2, 0);
					}
				}
			}

			if (frameScore >= 0) {
				drawNumber(frameScore, x + 1 + 2, y + 7 + 9 + 2, 14);
			}

			// The caller lays boxes out by this width: 19 for frames 1 to 9 and 27 for the wider
			// tenth. Unplayed boxes always return 19.
			return ((frame < 9) ? 9 : 13) * 2 + 1;
		} else {
			return 9 * 2 + 1;
		}
	}

	private static String getPlayerName(int i) {
		String name = null;
		// In career mode player 0 shows profileName, and the others take a name from messages by
		// tile 0 of their settings.
		if (careerMode) {
			if (i == 0) {
				name = profileName;
			} else {
				int nameId = readBowler(playerBowlers[i], 0);
				name = messages[nameId];
			}
		} else {
			name = playerNames[i];
		}
		return name;
	}

	private static void drawPlayerPanel() {
		if (skippingComputerRoll) {
			return;
		}
		int n, boxWidth, firstFrame, lastFrame = 0;
		if (!barChallenge) {
			selectorSprite.paintAt(graphics, 0, 77, 11);

			if (matchState == 1 && gameMode != 2) {
				firstFrame = currentFrame - 1;
				if (firstFrame < 0) {
					firstFrame = 0;
				}
				lastFrame = firstFrame + 1;
				// On the last frame only the tenth box is shown, starting at x 82 because it is
				// wider. Otherwise the previous and current frames are shown, or frames 0 and 1 at
				// the start.
				if (currentFrame == 9) {
					firstFrame = 9;
					lastFrame = 9;
				}
				int rowX = currentFrame == 9 ? 82 : 78;

				for (n = firstFrame; n <= lastFrame; ++n) {
					boxWidth = drawFrameBox(graphics, currentPlayer, n, rowX, 7);
					rowX += boxWidth + 1;
				}
			} else {
				bodyLabel.drawText(graphics, hudLabels[2] + " " + (currentFrame + 1), 97, 1, Graphics.TOP | Graphics.HCENTER);
				drawTriangle(97, 33, 6, 3);
			}
		}

		if (matchState == 30) {
			return;
		}

		// Portraits start at sprite 8, one per playerBowlers value.
		sprites[8 + playerBowlers[currentPlayer]].drawCell(graphics, 0, 0, 0, 3, 0, 0, 0);

		String name = getPlayerName(currentPlayer);
		bodyLabel.setPalette(1);
		bodyLabel.drawText(graphics, name, 27, 4, Graphics.TOP | Graphics.LEFT);
		bodyLabel.setPalette(0);

		if (gameMode == 2) {
			bodyLabel.drawText(graphics, hudLabels[3] + (attemptIndex + 1) + "/" + maxAttempts, 27, 13,
					Graphics.TOP | Graphics.LEFT);
			return;
		}
		textRenderer.drawText(graphics, "" + frameTotal[currentPlayer], 27, 13, Graphics.TOP | Graphics.LEFT);
		textRenderer.measureText("" + frameTotal[currentPlayer]);
		int off = Sprite.textWidth + 2;
		bodyLabel.drawText(graphics, hudLabels[4], 27 + off, 13, Graphics.TOP | Graphics.LEFT);
	}

	private static void resetRound() {
		loadFrame();
		if (playerCount > 1) {
			// -1 so that the first increment in nextPlayerTurn selects player 0.
			currentPlayer = -1;
		} else {
			currentPlayer = 0;
			// Tile 2 is power, 1 is spin and 3 is accuracy, the same tiles nextPlayerTurn loads.
			shotPower = readBowler(playerBowlers[currentPlayer], 2);
			shotSpin = readBowler(playerBowlers[currentPlayer], 1);
			shotAccuracy = readBowler(playerBowlers[currentPlayer], 3);
		}
		setNearView();

		// The start offset lies within -32..32 horizontally and -14 vertically; phase 0 eases both
		// back to 0.
		camX = randomRange(-65, 65);
		camX /= 2;
		camY = -14;

		playSound(5);
		phase = 0;
	}

	private static void updateMatchIntro() {
		boolean isDone = false;
		if (phase == 0) {
			drawnOnce = false;

			if (camY < 0) {
				// The step is 2 while far off and 1 for the last unit, so camY lands on 0 without
				// overshooting; -14 takes 7 ticks.
				camY += (camY + 2) > 0 ? 1 : 2;
			} else {
				camY = 0;
			}

			if (camX < 0) {
				camX += (camX + 2) > 0 ? 1 : 2;
			} else if (camX > 0) {
				// Positive offsets return one unit per tick, slower than negative ones.
				--camX;
			}

			if ((camX == 0 && camY == 0) || isFirePressed()) {
				isDone = true;
			}

			if (isDone) {
				if (playerCount == 2) {
					startPortraitSlide();
				} else {
					startMissionDialog(false);
				}
				return;
			}
		} else if (phase == 1) {
			drawnOnce = false;
			isDone = false;
			if (playerCount == 2) {
				// Portraits slide 15 px per tick from 128 and 0. The phase ends once the second
				// reaches 98, after 7 ticks. Phase 1 is entered only through
				// startPortraitSlide, which runs with two players.
				animPos[0] -= 15;
				animPos[1] += 15;
				if (animPos[1] >= 98) {
					isDone = true;
				}
			}

			if (isDone) {
				phase++;
			}
		} else if (phase == 2) {
			// Waits 17 ticks before looking up the mission dialog.
			if (timer++ > 15) {
				timer = 0;
				int dialogId = getMissionDialog();
				if (dialogId == -1) {
					phase++;
				} else {
					startMissionDialog(true);
				}
			}
		} else if (phase == 3) {
			drawnOnce = false;
			isDone = false;
			if (playerCount == 2) {
				animPos[0] -= 15;
				animPos[1] += 15;
				if (animPos[0] < -50) {
					isDone = true;
				}
			}

			if (isDone) {
				endMatchIntro();
			}
		} else if (phase == 4) {
			if (advanceDialog()) {
				endMatchIntro();
			}
		}
	}

	private static void startPortraitSlide() {
		phase = 1;
		if (playerCount == 2) {
			animPos[0] = 128;
			animPos[1] = 0;
		}
	}

	private static int getMissionDialog() {
		int dialogId = 0;
		if (missionGame) {
			dialogId = getMissionValue(missionIndex, 20);
		} else {
			dialogId = -1;
		}
		return dialogId;
	}

	private static void startMissionDialog(boolean afterPortraits) {
		dialogLine = 0;
		dialogIndex = getMissionDialog();
		if (dialogIndex == -1) {
			endMatchIntro();
		} else {
			startDialog(dialogIndex, hudLabels);
			phase = 4;
			drawnOnce = false;
		}
	}

	private static void endMatchIntro() {
		if (gameMode == 2) {
			guideActive = false;
		} else if (introState == 0) {
			guideActive = true;
			guideStep = 0;
		}
		requestState(1);
	}

	private static void drawMatchIntro() {
		if (!drawnOnce) {
			drawScene(2);
		}

		if (phase == 0) {
			// Messages come in pairs for each laneType value.
			textRenderer.drawText(graphics, messages[90 + laneType * 2], 64, 64, Graphics.HCENTER | Graphics.VCENTER);
		} else if (phase >= 1 && phase <= 3) {
			for (int i = 0; i < playerCount; i++) {
				sprites[8 + playerBowlers[i]].drawCell(graphics, 0, 0, animPos[i] - 13, 44, 0, 0, 0);
			}
		}

		if (phase == 2) {
			textRenderer.drawText(graphics, hudLabels[87], 64, 64, Graphics.HCENTER | Graphics.VCENTER);
		} else if (phase == 4) {
			drawDialogText();
		}
		drawnOnce = true;
	}

	private static void nextPlayerTurn() {
		if (playerCount > 1) {
			currentPlayer++;
			// currentPlayer cycles through 0..playerCount-1, and that player's attributes are
			// reloaded each turn.
			currentPlayer %= playerCount;
			shotPower = readBowler(playerBowlers[currentPlayer], 2);
			shotSpin = readBowler(playerBowlers[currentPlayer], 1);
			shotAccuracy = readBowler(playerBowlers[currentPlayer], 3);
		}

		setNearView();

		if (gameMode == 2) {
			if (barChallenge) {
				selectSet(attemptIndex);
				placeSetNodes();
			} else {
				pickChallengeSet(challengeType, attemptIndex);
			}
		} else {
			// 1023 sets the low ten bits, one per pin, for a full rack.
			playerPins[currentPlayer] = 1023;
			loadFrame();
		}
		setupPins();

		timer = 0;
		drawnOnce = false;
	}

	private static void updateTurnIntro() {
		if (timer++ > 30 || isFirePressed()) {
			requestState(2);
		}
	}

	private static void drawTurnIntro() {
		drawScene(2);
		drawPinsAndBall(false);

		drawPanel(0, 59, 128, 13);
		drawCharacter(playerBowlers[currentPlayer], 6, 50);

		if (gameMode == 2) {
			textRenderer.drawText(graphics, hudLabels[3] + " " + (attemptIndex + 1), 64,
					64, Graphics.HCENTER | Graphics.VCENTER);
		} else {
			textRenderer.drawText(graphics, hudLabels[2] + " " + (currentFrame + 1), 64, 64,
					Graphics.HCENTER | Graphics.VCENTER);

			if (currentFrame == 9) {
				bodyLabel.drawText(graphics, hudLabels[7], 64, 108, Graphics.TOP | Graphics.HCENTER);
			} else {
				// Counts frames left including this one, so level 0 shows 10.
				bodyLabel.drawText(graphics, (10 - currentFrame) + " " + hudLabels[6], 64, 108, Graphics.TOP | Graphics.HCENTER);
			}
		}
		drawPlayerPanel();
	}

	private static void startAim(int previousState) {
		if (previousState == 20) {
			return;
		}
		if (previousState == 3) {
			directionSprite.setAnim(3);
			aimSprite.setAnim(1);
			return;
		}
		resetShake();
		setNearView();
		loadFrame();
		setupPins();

		directionSprite.setAnim(4);
		aimSprite.setAnim(2);
		replayPins = standingPins;
		if (isComputerTurn()) {
			computeAiShot();
		}
	}

	private static void updateAim() {
		// While animation 4 plays, input is ignored; once it finishes, the aiming animations take over.
		if (directionSprite.animId == 4 && directionSprite.hasFlag(2)) {
			directionSprite.setAnim(3);
			aimSprite.setAnim(1);
		}
		if (directionSprite.animId == 4) {
			return;
		}
		redrawLayer = 2;

		boolean moveLeft = false, moveRight = false, atTarget = false;
		if (isComputerTurn()) {
			// The computer's aim moves toward computerBallX and counts as arrived once it is within one
			// dragSpeed step.
			if (Math.abs(pinPos[0] - computerBallX) <= Math.abs(dragSpeed)) {
				atTarget = true;
			} else if (pinPos[0] > computerBallX) {
				moveLeft = true;
			} else if (pinPos[0] < computerBallX) {
				moveRight = true;
			}
		} else if (isKeyHeld(260)) {
			moveLeft = true;
		} else if (isKeyHeld(1032)) {
			moveRight = true;
		}
		if (moveLeft) {
			redrawLayer = 2;
			pinPos[0] = pinPos[0] - dragSpeed;
			// Held movement accelerates 3, 5, 7, 9, then stays at 10 per tick; releasing resets it
			// to 3.
			dragSpeed += 2;
			if (dragSpeed > 10) {
				dragSpeed = 10;
			}
		} else if (moveRight) {
			redrawLayer = 2;
			pinPos[0] = pinPos[0] + dragSpeed;
			dragSpeed += 2;
			if (dragSpeed > 10) {
				dragSpeed = 10;
			}
		} else {
			dragSpeed = 3;
		}

		// The ball is clamped to -65..65; the side arrows hide at the same limits.
		if (pinPos[0] > 65) {
			pinPos[0] = 65;
			redrawLayer = 2;
		} else if (pinPos[0] < -65) {
			pinPos[0] = -65;
			redrawLayer = 2;
		}

		if (isComputerTurn()) {
			// The computer skips the power bar: power comes straight from computerPower and the shot jumps
			// to state 6.
			if (atTarget) {
				pinPos[0] = computerBallX;
				pinPos[1] = 0;
				replayBallX = pinPos[0];
				powerBarValue = computerPower;

				computePower(powerBarValue);
				checkOverpower(powerBarValue);
				useBufferMode();
				bufferLane();
				requestState(6);
			}
		} else if (isKeyJustPressed(262656)) {
			useBufferMode();
			bufferLane();
			requestState(3);
			replayBallX = pinPos[0];
		} else if (isKeyJustPressed(131072) && gameMode != 2) {
			requestState(20);
			drawnOnce = false;
		}

		// The camera pans opposite the ball at 3/7; a ball at 65 gives -27.
		camX = -pinPos[0] * 3 / 7;

		processCheats();
	}

	/**
	 * Draws the lane once while buffer mode records it, so later frames can repaint from
	 * bufferImage.
	 */
	private static void bufferLane() {
		drawScene(2);
	}

	private static void drawAimScene() {
		if (!drawnOnce) {
			graphics.setClip(0, 0, 128, 128);
		}
		drawScene(redrawLayer);
		drawPinsAndBall(false);

		projectPoint(pinPos[0], pinPos[1], 0);

		directionSprite.paint(graphics, baseX, baseY);
		aimSprite.paint(graphics, baseX, baseY);

		if (introState == 0 && directionSprite.animId != 4) {
			if (pinPos[0] > -65) {
				leftArrow.paintAt(graphics, 21, baseX, baseY);
				textRenderer.drawText(graphics, "4", baseX - 36, baseY - 14, Graphics.BOTTOM | Graphics.HCENTER);
			} else {
				leftArrow.hide();
			}

			if (pinPos[0] < 65) {
				rightArrow.paintAt(graphics, 22, baseX, baseY);
				textRenderer.drawText(graphics, "6", baseX + 36, baseY - 14, Graphics.BOTTOM | Graphics.HCENTER);
			} else {
				rightArrow.hide();
			}
		}

		drawPlayerPanel();
		drawnOnce = true;
	}

	private static void resetPower() {
		powerValue = 0;
		powerBarValue = 0;
		powerBarSpeed = 400;
		blowRack = false;
		directionSprite.setAnim(5);
		aimSprite.setAnim(3);
	}

	private static void computePower(int barValue) {
		powerValue = toFixed(barValue) / 100;
		replayPower = powerValue;

		// The blowRack band reads the field powerBarValue, not the argument, so the call with
		// powerBarValue * 2 scales powerValue only.
		if (powerBarValue >= 75 && powerBarValue <= 85) {
			blowRack = true;
		} else {
			blowRack = false;
		}
	}

	private static boolean checkOverpower(int barValue) {
		// Above 85 the shot is overpowered and gets a fixed vector (±128, 64) toward the side the
		// ball is on.
		if (barValue <= 85) {
			return false;
		}
		if (pinPos[0] >= 0) {
			shotDirX = 128;
		} else {
			shotDirX = -128;
		}
		shotDirY = 64;
		return true;
	}

	private static void updatePowerBar() {
		if (phase == 0) {
			// powerBarSpeed is a speed in 1/256 steps: 400 moves the bar 1 per tick and the cap 1792
			// moves it 7. Adding 50 each tick speeds the rise but slows the fall, since a negative
			// value shrinks toward the -400 floor; the sign is taken before the add, so the clamp
			// never flips direction.
			powerBarValue += powerBarSpeed >> 8;
			int direction = powerBarSpeed > 0 ? 1 : -1;
			powerBarSpeed += 50;

			int speed = Math.abs(powerBarSpeed);
			if (speed > 1792) {
				speed = 1792;
			} else if (speed < 400) {
				speed = 400;
			}
			powerBarSpeed = direction * speed;

			// The bar can overshoot past 100 or below 0 by one step before turning; a descent
			// restarts at the slowest upward speed.
			if (powerBarValue >= 100) {
				powerBarSpeed = -1792;
			} else if (powerBarValue <= 0) {
				powerBarSpeed = 400;
			}

			// Bar input is held while the tutorial cue for this step is still animating.
			if (guideActive && guideStep == 2 && !advanceDialog()) {
				return;
			}

			if (isKeyJustPressed(262656)) {
				computePower(powerBarValue);
				if (powerBarValue > 85) {
					playSound(4);
				} else {
					playSound(3);
				}
				phase++;
				timer = 0;
			} else if (isKeyJustPressed(131072)) {
				requestState(2);
			}
		} else {
			if (introState == 0) {
				graphics.setClip(35, 56, 21, 15);
				drawLane();
				graphics.setClip(0, 0, 128, 128);
			}

			drawnOnce = false;
			// Waits 5 ticks after the lock. An overpowered shot is recomputed from double the bar
			// value before moving on.
			if (timer++ > 3) {
				if (checkOverpower(powerBarValue)) {
					computePower(powerBarValue * 2);
					requestState(4);
					return;
				}
				requestState(4);
			}
		}
	}

	private static void drawPowerScene() {
		if (!drawnOnce || (guideActive && guideStep == 2)) {
			drawScene(2);
			useSkipMode();
			drawPinsAndBall(false);

			drawPlayerPanel();
		}

		if (phase == 0) {
			drawPowerBar(false);
		} else {
			drawPowerBar(true);
		}
		if (!drawnOnce || (guideActive && guideStep == 2)) {
			projectPoint(pinPos[0], pinPos[1], 0);
			directionSprite.paint(graphics, baseX, baseY);
			aimSprite.paint(graphics, baseX, baseY);
		}

		if (directionSprite.hasFlag(2)) {
			drawnOnce = true;
		} else {
			drawnOnce = false;
		}
	}

	private static void drawPowerBar(boolean locked) {
		if (blowRack) {
			powerMeter.paintAt(graphics, 11, 5, 31);
			return;
		}

		if (introState == 0 && matchState == 3) {
			graphics.setClip(35, 56, 21, 15);
			drawLane();
			graphics.setClip(0, 0, 128, 128);

			hudActor.paintAt(graphics, 20, 36, 56);
		}

		powerMeter.paintAt(graphics, 9, 5, 31);
		// Blink the filled part while the bar is locked.
		if (locked && (frameCounter & 1) == 1) {
			return;
		}

		// powerBarValue 0..100 maps to 0..80 pixels. The first 48 fill the left column clipped from
		// y 31; the rest goes into a second clip at x 20 growing up from y 79. For example, 100
		// gives 80 px, ph 48, pb 32 and py 47.
		int displayPower = powerBarValue * 80 / 100;
		int firstColumnHeight = 48;
		int barLength = 80;
		int ph = displayPower > firstColumnHeight ? firstColumnHeight : displayPower;
		int pb = displayPower - ph;
		int py = barLength - 1 - pb;
		graphics.setClip(5, 31, 15, ph);
		powerMeter.paintAt(graphics, 10, 5, 31);
		graphics.setClip(0, 0, 128, 128);
		graphics.setClip(20, py, 128, pb);
		powerMeter.paintAt(graphics, 10, 5, 31);
		graphics.setClip(0, 0, 128, 128);
	}

	private static void computeShotVector() {
		// The sweep step grows with power and shrinks with the player's accuracy, never below 3.
		// For example, powerValue 64 and accuracy 2 give 3 + 7 - 2 = 8.
		sweepStep = 3 + powerValue * 7 / 64;
		sweepStep -= shotAccuracy;
		if (sweepStep < 3) {
			sweepStep = 3;
		}

		sweepPosition = 64 - sweepStep;
		// This reduces to fromFixed(165 * (64 - 2 * sweepPosition)): sweepPosition 0 gives the positive
		// extreme, 64 the negative one and 32 gives 0, before the ball offset is subtracted.
		shotDirX = fromFixed(-165 * sweepPosition + (64 - sweepPosition) * 165) - pinPos[0];
		shotDirY = 1700 - pinPos[1];

		normalizeShot();
	}

	private static void normalizeShot() {
		int lengthSquared = distanceSquared(shotDirX, shotDirY);
		int length = sqrtFromTable(lengthSquared);
		// Only X is scaled by aimScaleX; later users divide it back out.
		shotDirX *= aimScaleX;
		shotDirX = toFixed(shotDirX) / length;
		shotDirY = toFixed(shotDirY) / length;
	}

	private static void updateSwing() {
		if (phase == 0) {
			if (isKeyJustPressed(262656) && (!guideActive || guideStep != 3)) {
				timer = 0;
				phase++;

				if (introState == 0) {
					introState = 1;
					// The first lock moves tutorial state from 0 to 1 and syncs the record store.
					accessRecordStore(true);
				}
			} else {
				// sweepPosition bounces between about 0 and 64. The step flips only after crossing,
				// so it can overshoot one step past either end.
				sweepPosition += sweepStep;
				if (sweepPosition > 64) {
					sweepStep *= -1;
				} else if (sweepPosition <= 0) {
					sweepStep *= -1;
				}

				shotDirX = fromFixed(-165 * sweepPosition + (64 - sweepPosition) * 165) - pinPos[0];
				shotDirY = 1700 - pinPos[1];
				normalizeShot();

				if (guideActive && guideStep == 3) {
					if (advanceDialog()) {
						return;
					}
					return;
				}
			}
		} else if (timer++ > 5) {
			// The vector is kept after a 7-tick pause.
			requestState(6);

			replayDirX = shotDirX;
			replayDirY = shotDirY;
		}
	}

	private static void drawSwingScene() {
		if (!drawnOnce) {
			drawScene(2);
			drawPinsAndBall(false);
		} else {
			graphics.setClip(0, 89, 128, 21);
			drawBufferedLane();
			if (barChallenge) {
				drawBars();
			}
		}

		// Guide dots always show while aiming and blink on odd ticks after the lock.
		if (phase == 0 || (timer & 1) == 1) {
			projectPoint(pinPos[0], pinPos[1], 0);
			int ox = baseX, oy = baseY;
			projectPoint(pinPos[0] + fromFixed(1820 * shotDirX / aimScaleX),
					pinPos[1] + fromFixed(1820 * shotDirY), 0);
			// These are per-unit lane steps, with X cut to 2/3. The four dots start 40 steps out
			// and 22 px lower and sit 6 steps apart.
			int dx = 2 * toFixed(baseX - ox) / laneLength;
			dx /= 3;
			int dy = toFixed(baseY - oy) / laneLength;
			int tx = toFixed(ox) + 40 * dx;
			int ty = toFixed(oy) + 40 * dy + toFixed(22);
			graphics.setClip(0, 0, 128, 128);
			int dotOffset = 0;
			for (int i = 0; i < 4; ++i) {
				guideDots[i].paintAt(graphics, 8 - i, fromFixed(tx + dotOffset * dx),
						fromFixed(ty + dotOffset * dy));
				dotOffset += 6;
			}
		}

		if (!drawnOnce) {
			projectPoint(pinPos[0], pinPos[1], 0);
			directionSprite.paint(graphics, baseX, baseY);
			aimSprite.paint(graphics, baseX, baseY);
			dirtyX = baseX - 9;
			dirtyY = baseY - 12;
		}

		if (introState == 0) {
			graphics.setClip(dirtyX, dirtyY, 18, 12);
			drawBufferedLane();
			graphics.setClip(0, 0, 128, 128);
			projectPoint(pinPos[0], pinPos[1], 0);
			directionSprite.paint(graphics, baseX, baseY);
			aimSprite.paint(graphics, baseX, baseY);
			hudActor.paintAt(graphics, 19, dirtyX, dirtyY);
		}

		if (!drawnOnce) {
			drawPlayerPanel();
			drawPowerBar(false);
			drawnOnce = true;
		}
	}

	private static void resetRoll() {
		inGutter = 0;
		recordIndex = 0;
		nodeWidth = 0;
		bowlerOffsetX = 0;
		steer = 0;

		directionSprite.setAnim(2);
		aimSprite.setAnim(0);
	}

	private static void prepareShot() {
		// Converts the position to fixed point in place, so this must run only once per shot.
		pinPos[0] = toFixed(pinPos[0]);
		pinPos[1] = toFixed(pinPos[1]);
		pinPos[2] = 0;
		nodeWidth = bowlerOffsetX = 0;

		// Scales power by the player's power attribute, with 5 as neutral; this overwrites
		// powerValue.
		powerValue = powerValue * shotPower / 5;
		// Speed is 500 plus 1500 scaled by power, along the normalized aim vector, times 4.
		pinVel[0] = 4 * fromFixed(
				(500 + fromFixed(1500 * powerValue)) * shotDirX / aimScaleX);
		pinVel[1] = 4 * fromFixed((500 + fromFixed(1500 * powerValue)) * shotDirY);
		pinVel[2] = 0;
	}

	private static void updateRoll(int inputMode) {
		// While guide step 4 is shown, the roll waits for its dialog to finish before advancing.
		if (guideActive && guideStep == 4 && !advanceDialog()) {
			return;
		}
		if (phase == 0) {
			if (directionSprite.hasFlag(2)) {
				prepareShot();
				phase = 1;
				playSound(1);
			}

			return;
		}
		if (barChallenge && barHit) {
			requestState(8);
			return;
		}

		if (steer != 0) {
			// Speed is floored at 16 so the divisions below never divide by zero and a slow ball
			// cannot get an extreme turn.
			int v = powerValue < 16 ? 16 : powerValue;
			// Turn rate grows with speed but is divided by it, and balls with a higher optionValues entry drift less.
			// For steer 4 at powerValue 64: 60*4/64 = 3, and with ball 0 (value 7, factor 8) drift =
			// 8*3/10 = 2, so pinVel[0] gains 8. Value 15 gives zero drift.
			int turnRate = (20 + v * (v * 40 / 64) / 64) * steer / v;
			int drift = (15 - optionValues[ballIndex]) * turnRate / 10;
			pinVel[0] += 4 * drift;
		}
		pinPos[0] += pinVel[0];
		pinPos[1] += pinVel[1];

		if (inGutter == 0) {
			if (steer == 0) {
				nodeWidth++;
			} else {
				nodeWidth += 2;
			}
			if (powerValue <= 64) {
				if (inputMode == 0) {
					if (isComputerTurn()) {
						if (steerInput != 0) {
							int v = powerValue < 16 ? 16 : powerValue;
							// The computer's steering maps steerInput straight to steer. At speed 64 this
							// is 60*steerInput/64, so steerInput 4 gives steer 3.
							steer = (20 + v * 40 / 64) * steerInput / v;
						}
					} else if (isKeyJustPressed(260) && steer <= 0) {
						steer--;
					} else if (isKeyJustPressed(1032) && steer >= 0) {
						steer++;
					} else if (isKeyHeld(260) && steer <= 0) {
						steer--;
					} else if (isKeyHeld(1032) && steer >= 0) {
						steer++;
					}
					// Records the steer for the replay.
					steerRecord[recordIndex] = (byte) steer;
				} else if (inputMode == 2) {
					// Replay reads steer from the same index that live play wrote it to. Both
					// modes advance recordIndex only while powerValue <= 64, so the two runs stay
					// in step. steerRecord must be long enough for every such tick of a roll.
					steer = steerRecord[recordIndex];
				}
				recordIndex++;
			}
			// Steer stays within -12..12 whatever the input or the replay data.
			if (steer > 12) {
				steer = 12;
			}
			if (steer < -12) {
				steer = -12;
			}
			// Past the lane edge the ball falls into the gutter.
			if (Math.abs(pinPos[0]) > toFixed(laneHalfWidth)) {
				// Once the ball leaves the lane it stays in the gutter for the rest of the roll.
				// Steering and lateral speed are then handled by the else branch.
				inGutter = 1;
				pinVel[0] = 0;
				pinVel[2] = 5;
				startShake(true, true, 3);
				playSound(-1);
			}
		} else {
			bowlerOffsetX += 3;
			if (steer > 1) {
				steer--;
			} else if (steer < -1) {
				steer++;
			}
			if (pinPos[0] < 0) {
				// Each tick moves the ball one third of the way toward a line 13 units outside the
				// lane edge. At x 0 with target 30 it goes to 10, then 16, then 20.
				pinPos[0] = (2 * pinPos[0] + toFixed(-laneHalfWidth - 13)) / 3;
			} else {
				pinPos[0] = (2 * pinPos[0] + toFixed(laneHalfWidth + 13)) / 3;
			}
			pinVel[0] = 0;
			if (isKeyJustPressed(262656)) {
				requestState(7);
				// Skipping moves the ball past the 1520 end line, so the end-of-roll check below
				// fires on this same tick.
				pinPos[1] = toFixed(1650);
			}
		}
		if (fromFixed(pinPos[1]) > 1520) {
			if (inputMode == 0) {
				requestState(7);
			} else if (inputMode == 2) {
				setReplayStep(1);
			}
			useBufferMode();
		}
	}

	private static void drawRoll(int inputMode) {
		if (guideActive && guideStep == 4) {
			drawDialogText();
			if (drawnOnce) {
				return;
			}
		}
		if (guideActive && guideStep == 4 || recordingLane || skipDrawing || needsRedraw) {
			drawScene(2);
		}
		if (!drawnOnce) {
			graphics.setClip(0, 100, 128, 28);
			drawBufferedLane();
		}

		if (!recordingLane && !skipDrawing) {
			// The clip is a 34-pixel-wide box centred on the bowler at 98 + bowlerOffsetX.
			graphics.setClip(98 + bowlerOffsetX - 17 + 1, 56, 34, 47);
			drawBufferedLane();
			drawScene(2);
			int n = actors.length;
			for (int i = 0; i < n; i++) {
				projectPoint(actors[i].params[0], actors[i].params[1], actors[i].params[2]);
				actors[i].paint(graphics, baseX, baseY);
			}
			// clipBottomY is kept at least 19 rows below clipTopY.
			if (clipBottomY - 19 < clipTopY) {
				clipBottomY = clipTopY + 19;
				graphics.setClip(0, clipTopY - 10, 128, 13);
				drawScene(2);
			}
			if (clipLeft != 0) {
				graphics.setClip(clipLeft - 19, clipBottomY - 19, 38, 40);
				drawBufferedLane();
			}

			if (barChallenge) {
				clipLeft = anchorX;
				clipBottomY = anchorY - 19;
			}
		}
		graphics.setClip(0, 0, 128, 128);
		if (phase == 0) {
			drawPinsAndBall(false);
			projectPoint(pinPos[0], pinPos[1], 0);
			if (guideActive && guideStep == 4) {
				Actor.frozen = true;
			}
			directionSprite.paint(graphics, baseX, baseY);
			aimSprite.paint(graphics, baseX, baseY);
			if (directionSprite.hasFlag(2)) {
				drawnOnce = true;
			} else {
				drawnOnce = false;
			}
			if (guideActive && guideStep == 4) {
				Actor.frozen = false;
			}
		}
		if (guideActive && guideStep == 4 || recordingLane || skipDrawing || needsRedraw) {
			drawPlayerPanel();
			resetDrawMode();
			needsRedraw = false;
		}
		if (guideActive && guideStep == 4) {
			drawDialogText();
		}
		if (phase == 0) {
			return;
		}
		int maxFrame = directionSprite.sprite.getCellFrameCount(0) - 1;
		// Picks a sprite frame by distance down the lane and never uses the last frame. With 9
		// frames, maxFrame is 8 and y 825 gives frame 4. y 1650 is clamped to 7.
		int spriteFrame = maxFrame * fromFixed(pinPos[1]) / 1650;
		if (spriteFrame >= maxFrame) {
			spriteFrame = maxFrame - 1;
		}
		ballFrameSet = 0;
		ballFrame = spriteFrame;
		drawPinsAndBall(false);
		int straightAnim = (inputMode != 2 && inGutter != 1 && powerBarValue <= 85) ? 0 : 1;
		bowlerSprite.paintAt(graphics, (steer < 0) ? 2 : ((steer == 0) ? straightAnim : 3), 98 + bowlerOffsetX, 74);
	}

	private static void startPinAction() {
		frameOffset = 0;
		Actor.resetPool();
		resetShake();
		pinsBefore = standingPins;
		setFarView();
		rollSoundState = 0;
		// The order matters because each step truncates. pinVel[0] ends near 3/8 and pinVel[1]
		// near 1/4. For 100 the steps give 200, 50, 150, 75, 37 for x and 25, 50, 25 for y.
		pinVel[0] *= 2;
		pinVel[0] /= 4;
		pinVel[1] /= 4;
		pinVel[0] *= 3;
		pinVel[0] /= 2;
		pinVel[1] *= 2;
		pinVel[0] /= 2;
		pinVel[1] /= 2;
		// With all pins standing, the start position gets a random offset.
		if ((standingPins & 1023) == 1023) {
			int offset = toFixed(randomRange(-3, 4));
			if (matchState == 7) {
				startOffset = offset;
			} else if (matchState == 30) {
				offset = startOffset;
			}
			setPinX(0, getPinX(0) + offset);
		}
		for (int i = 0; i < 10; i++) {
			pinSlowdown[i] = 0;
		}
		// Pin settling ends after 3.5 s, or earlier once updateEntities reports true.
		deadlineMillis = System.currentTimeMillis() + 3500L;
		setPinZ(0, 0);
	}

	private static void updatePinAction(int inputMode) {
		// frameOffset alternates 0, 1, 0, 1 and is passed to updateEntities each tick.
		frameOffset++;
		if (frameOffset > 1) {
			frameOffset = 0;
		}
		boolean settled = updateEntities(frameOffset, false);
		if (rollSoundState == 1) {
			playSound(2);
		}
		if (getPinMode(0) == 8 && (System.currentTimeMillis() > deadlineMillis || settled)) {
			if (inputMode == 0) {
				requestState(8);
			} else if (inputMode == 2) {
				setReplayStep(2);
			}
			// Slot i corresponds to flag i-1, covering slots 10 down to 1.
			for (int pin = 10; pin > 0; pin--) {
				if (getPinMode(pin) != 0) {
					clearPinBit(pin - 1);
				}
			}
		}
	}

	private static void drawPinAction() {
		int maxFrame = directionSprite.sprite.getCellFrameCount(1) - 1;
		drawPreview();
		if (rollSoundState == 1) {
			rollSoundState = 2;
		}
		sortDrawOrder(0, 10);
		if (gameState != 8) {
			ballFrame += 2;
			if (ballFrame >= maxFrame) {
				ballFrame = 0;
			}
		}
		ballFrameSet = 1;
		drawPinsAndBall(true);
		Actor.updatePool();
	}

	private static void resolveTurn() {
		// The record store is synced only once per roll, the first time one of these conditions
		// holds.
		if (introState == 0 && (gameMode == 2 || standingPins == 0 || (currentRolls & 1) != 0)) {
			introState = 1;
			accessRecordStore(true);
		}
		replayRequested = false;
		messageCount = 0;
		rollEvent = -1;
		outcomeCode = -1;
		bonusGain = 0;
		if (gameMode == 2) {
			chooseOutcome();
		} else {
			scoreRoll(currentPlayer, currentRolls, pinsBefore, standingPins);
			if (outcomeCode == 60) {
				playSound(10);
			}
		}
		bonusCounts[currentPlayer] += messageCount;
		if (careerMode && currentPlayer == 0) {
			sessionBonus += bonusGain;
			money += bonusGain;
		}
	}

	private static void updateRollResult() {
		if (!replayRequested && outcomeCode != 60 && gameMode != 2 && isKeyJustPressed(131072) && replaySetting != 0) {
			replayRequested = true;
		}
		if (gameMode == 2) {
			updateChallengeResult();
			return;
		}
		if (phase == 0) {
			timer = 0;
			phase++;
			if (rollEvent == 1 || rollEvent == 2 || rollEvent == 3) {
				playSound(7);
				return;
			}
			if (rollResult >= 6 && rollResult <= 9) {
				playSound(9);
				return;
			}
			if (rollResult == 1 || rollResult == 2) {
				playSound(10);
				return;
			}
		} else if (phase == 1) {
			// timer is capped at 13, so the banner moves on after 13 ticks, or at once on fire.
			if (timer++ > 12) {
				timer = 13;
			}
			if (timer > 12 || isFirePressed()) {
				if (careerMode && currentSound != 7) {
					playSound(8);
				}
				timer = 0;
				phase++;
				return;
			}
		} else if (phase >= 2 && phase < 2 + messageCount) {
			if (timer++ > 12 || isFirePressed()) {
				// Every message except the last plays the sound.
				if (careerMode && phase < 1 + messageCount) {
					playSound(8);
				}
				timer = 0;
				phase++;
				return;
			}
		} else if (replayRequested || replaySetting != 0 && (outcomeCode == 61 || outcomeCode == 65)) {
			requestState(30);
			resetDrawMode();
			return;
		}
		else {
			chooseNextState();
		}
	}

	private static void chooseNextState() {
		if (gameMode == 2) {
			finishChallengeAttempt();
		}
		else {
			byte ballCount;
			// rollIndex counts rolls, two per frame. Indices up to 17 are frames 1-9, and an
			// even index starts a new frame. An index above 22 ends this player's game. The last
			// player going past 22 leads to state 9.
			if ((ballCount = rollIndex[currentPlayer]) > 22) {
				if (currentPlayer == playerCount - 1) {
					requestState(9);
				} else {
					requestState(1);
				}
			}
			else if (ballCount / 2 < 9) {
				if ((ballCount & 1) == 0) {
					requestState(1);
				} else {
					requestState(2);
				}
			}
			else if (ballCount == 18) {
				requestState(1);
			}
			else {
					// In the tenth frame, a cleared rack is refilled with all ten pins before the
					// next roll.
					if (playerPins[currentPlayer] == 0) {
							playerPins[currentPlayer] = 1023;
					}
					requestState(2);
			}
		}
	}

	private static void drawMessage() {
		// While drawing is suspended the request is remembered and redrawn later.
		if (skippingComputerRoll) {
			redrawPending = true;
			return;
		}
		boolean pinsInMotion = true;
		if (barChallenge && barHit) {
			pinsInMotion = false;
		} else {
			sortDrawOrder(0, 10);
		}
		if (pinsInMotion) {
			drawPreview();
		} else {
			drawScene(2);
		}
		drawPinsAndBall(pinsInMotion);
		if (!replayRequested && outcomeCode != 60 && outcomeCode != 61 && gameMode != 2 && replaySetting != 0 && gameState != 10 && gameState != 8) {
			drawSoftKeys(messages[10], messages[70]);
		}
		if (gameMode == 2) {
			drawChallengeResult();
			return;
		}
		if (phase == 1) {
			int v;
			// Panel height grows 7 per tick up to 30 and shrinks after tick 8. For example, timer
			// 10 gives 30 - 15 = 15, and timer 12 gives 0.
			if ((v = timer * 30 / 4) >= 30) {
				v = 30;
			}
			if (timer > 8) {
				v -= (timer - 12 + 4) * 30 / 4;
			}
			drawPanel(0, 64 - v / 2, 128, v);
			// The banner slides in over ticks 0-4, holds until tick 8, then slides out. Its x is
			// 128 - sy*16, so sy 4 is centred at 64 and timer 12 (sy 16) is at -128.
			int sy = timer;
			if (timer > 4 && timer < 8) {
				sy = 4;
			}
			if (timer >= 8) {
				sy = (8 + timer - 12) * 2;
			}
			if (outcomeCode >= 0) {
				int bannerId = 0;
				switch (outcomeCode) {
					case 60: {
						bannerId = 1;
						break;
					}
					case 61: {
						bannerId = 2;
						break;
					}
					case 62: {
						bannerId = 3;
						break;
					}
					case 63: {
						bannerId = 4;
						break;
					}
					case 65: {
						bannerId = 6;
						break;
					}
					default:
						break;
				}
				sprites[1].drawCell(graphics, bannerId, localeFlags[0], 128 - sy * 64 / 4, 64, 0, 0, 0);
			} else if (rollResult > 0) {
				sprites[1].drawCell(graphics, 0, rollResult - 1, 128 - sy * 64 / 4, 64, 0, 0, 0);
			}
		}
		else if (phase >= 2 && phase < 2 + messageCount) {
			// Outside career mode these message ids are skipped without being drawn.
			if (!careerMode && (messageIds[phase - 2] == 46 || messageIds[phase - 2] == 37 || messageIds[phase - 2] == 55)) {
				phase++;
				return;
			}
			if (careerMode && currentPlayer == 0) {
				drawPanel(0, 52, 128, 25);
			} else {
				drawPanel(0, 52, 128, 15);
			}
			textRenderer.drawText(graphics, hudLabels[messageIds[phase - 2]], 64, 56, Graphics.TOP | Graphics.HCENTER);
			if (careerMode && currentPlayer == 0) {
				textRenderer.drawText(graphics, new StringBuffer().append(hudLabels[8]).append(bonusGain).toString(), 64, 67, Graphics.TOP | Graphics.HCENTER);
				int edgeX = 64 + Sprite.textWidth / 2;
				// On the first message the side pieces close in from 30 to 15 pixels over 5 ticks.
				edgeX += (timer < 5 && phase == 2) ? (30 - timer * 15 / 5) : 15;
				boardFrame.paintFlipped(graphics, 16, edgeX - 12, 64, false);
				boardFrame.paintFlipped(graphics, 15, 128 - edgeX, 64, false);
				boardFrame.update();
			}
		}
		redrawPending = false;
	}

	private static void chooseOutcome() {
		if (standingPins != 0) {
			outcomeCode = 60;
			challengePassed = false;
			// Each failed attempt uses up one try. finishChallengeAttempt ends the run when this
			// reaches 0.
			triesLeft--;
			playSound(10);
		} else {
			outcomeCode = 64;
			challengePassed = true;
			playSound(7);
		}
	}

	private static void updateChallengeResult() {
		if (phase == 0) {
			timer = 0;
			phase++;
		}
		else if (phase == 1) {
			if (timer++ > 12 || isFirePressed()) {
				timer = 0;
				phase++;
			}
		}
		else if (phase == 2) {
			if (timer++ > 12 || isFirePressed()) {
				timer = 0;
				phase++;
			}
		}
		else if (replaySetting != 0 && (replayRequested || standingPins == 0)) {
			requestState(30);
		} else {
			chooseNextState();
		}
	}

	private static void drawChallengeResult() {
		if (phase == 1) {
			int v;
			if ((v = timer * 30 / 4) >= 30) {
				v = 30;
			}
			if (timer > 8) {
				v -= (timer - 12 + 4) * 30 / 4;
			}
			if (v >= 0) {
				drawPanel(0, 64 - v / 2, 128, v);
			}
			int sy = timer;
			if (timer > 4 && timer < 8) {
				sy = 4;
			}
			if (timer >= 8) {
				sy = (8 + timer - 12) * 2;
			}
			int bannerId = 0;
			if (outcomeCode == 64) {
				bannerId = 5;
			} else {
				bannerId = 1;
			}
			sprites[1].drawCell(graphics, bannerId, localeFlags[0], 128 - sy * 64 / 4, 67, 0, 0, 0);
		} else if (phase == 2) {
			drawPanel(0, 44, 128, 40);
			String text;
			if (challengePassed) {
				if (challengeRule >= 0) {
					text = replaceSubstring(hudLabels[14], "XXXX", hudLabels[ruleMessage(challengeRule * 6)]);
				} else {
					text = hudLabels[15];
				}
			} else if (triesLeft > 1) {
				text = replaceSubstring(hudLabels[16], "XXXX", new StringBuffer().append(triesLeft).toString());
			} else if (triesLeft == 1) {
				text = hudLabels[17];
			} else {
				text = hudLabels[18];
			}
			textRenderer.drawBlock(graphics, text, 64, 64, 118, Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	private static void finishChallengeAttempt() {
		anchorX = -20;
		anchorY = -20;
		if (challengePassed) {
			++attemptIndex;
			if (attemptIndex >= maxAttempts) {
				requestState(9);
			} else {
				requestState(1);
			}
		} else if (triesLeft == 0) {
			requestState(9);
		} else {
			requestState(1);
		}
	}

	private static void finishRound() {
		updateBonus();
		if (gameMode == 2) {
			resetState();
		}
		allocateArrays();
		// computeResult writes into the arrays that allocateArrays sizes by playerCount, so
		// allocation has to come first.
		for (int k = 0; k < playerCount; ++k) {
			computeResult(k);
		}
		computeRanks();
		newRecord = false;
		if (!careerMode && gameMode != 2) {
			// In gameMode 1 only the first player's total is recorded.
			int recordedPlayers = playerCount;
			if (gameMode == 1)
			{
				recordedPlayers = 1;
			}
			updateRecords(frameTotal, recordedPlayers);
		}
		if (careerMode) {
			if (missionIndex < missionCount) {
				missionCompleted = checkMissionConditions(missionIndex);
			} else {
				missionCompleted = false;
			}
			if (gameMode != 2) {
				tryCount += 1;
				raceCount += 11;
				if (frameTotal[0] >= 300) {
					perfectGames++;
				}
				pushRecentScore(frameTotal[0]);
			}
			rewardCount = 0;
			unlockedItem = -1;
			if (missionCompleted) {
				giveMissionRewards(missionIndex);
			}
		}
		accessRecordStore(true);
		phase = 0;
		resetResultView();
		selectedPlayer = 0;
		playSound(-1);
	}

	private static void resetResultView() {
		drawnOnce = false;
	}

	private static void handleResultInput() {
		if (phase == 0) {
			if (isKeyJustPressed(262656) && (isResult || gameMode == 2)) {
				if (newRecord) {
					phase = 1;
				} else if (careerMode && rewardCount > 0) {
					phase = 2;
					timer = 0;
					playSound(-1);
				} else {
					releaseResources();
				}
			} else if (isKeyJustPressed(260)) {
				selectedPlayer--;
				if (selectedPlayer < 0) {
					selectedPlayer = playerCount - 1;
				}
				drawnOnce = false;
			} else if (isKeyJustPressed(1032)) {
				selectedPlayer++;
				if (selectedPlayer > playerCount - 1) {
					selectedPlayer = 0;
				}
				drawnOnce = false;
			}
			// This check runs after the advance check, so the first press only reveals the results
			// and a later press moves on.
			if (!isResult) {
				if (isKeyJustPressed(262656)) {
					isResult = true;
					drawnOnce = false;
				}
			}
		} else if (phase == 1) {
			if (isKeyJustPressed(262656)) {
				releaseResources();
			}
		} else if (phase == 2) {
			if (isKeyJustPressed(262656)) {
				// timer is the page index through the rewardCount entries.
				if (timer < rewardCount - 1) {
					timer++;
				} else {
					releaseResources();
				}
			}
		}
	}

	/**
	 * The result arrays are dropped here. allocateArrays must run again before drawResult or
	 * computeResult use them.
	 */
	private static void releaseResources() {
		labels = null;
		levelBonuses = null;
		levelScores = null;
		levelPoints = null;
		playerRanks = null;
		changeScene(50);
		fireTimer = careerMode ? 105 : 3;
	}

	private static void drawResult() {
		if (phase == 0) {
			if (!drawnOnce) {
				drawScene(2);
			}
			if (gameMode == 2) {
				drawResultScreen();
			}
			else {
				drawPlayerResults();
			}
			drawnOnce = true;
		}
		else if (phase == 1) {
			fillRect(0, 0, 128, 128, 8127597);
			textRenderer.drawText(graphics, hudLabels[10], 64, 4, Graphics.TOP | Graphics.HCENTER);
			drawRecordList(6, 13, true);
			if (frameCounter % 12 > 2 && !Actor.frozen) {
				bodyLabel.drawText(graphics, messages[80], 64, 123, Graphics.BOTTOM | Graphics.HCENTER);
			}
		} else if (phase == 2) {
			drawScene(2);
			drawFrame(0, 40, 128, 55);
			String text = getRewardText(missionIndex, timer);
			bodyLabel.drawBlock(graphics, text, 64, 64, 118, Graphics.HCENTER | Graphics.VCENTER);
			if (frameCounter % 12 > 2 && !Actor.frozen) {
				bodyLabel.drawText(graphics, messages[80], 64, 121, Graphics.BOTTOM | Graphics.HCENTER);
			}
		}
	}

	private static void allocateArrays() {
		labels = new String[5];
		levelBonuses = new short[playerCount][5];
		levelScores = new short[playerCount][5];
		levelPoints = new int[playerCount];
		playerRanks = new byte[playerCount];
	}

	private static void computeResult(int player) {
		levelScores[player][0] = frameTotal[player];
		levelScores[player][2] = 0;
		levelScores[player][1] = 0;
		int firstBallSum = 0;
		int secondBallSum = 0;
		// Counts strikes and spares in the first nine frames.
		for (int i = 0; i < 9; ++i) {
			// For frames 1-9, index i*2 is the first ball and i*2+1 the second. Ten on the first
			// ball counts as a strike, and a two-ball total of 10 counts as a spare.
			if (frameScores[player][i * 2] == 10) {
				levelScores[player][2]++;
			} else if (frameScores[player][i * 2] + frameScores[player][i * 2 + 1] == 10) {
				levelScores[player][1]++;
			}
			firstBallSum += frameScores[player][i * 2];
			secondBallSum += frameScores[player][i * 2 + 1];
		}

		// Tenth frame.
		int total = firstBallSum + frameScores[player][18];
		// Tenth-frame balls are at indices 18, 20 and 22.
		if (frameScores[player][18] == 10) {
			levelScores[player][2] += 1;
			total += frameScores[player][20];
			if (frameScores[player][20] == 10) {
				total += frameScores[player][22];
				levelScores[player][2] += 1;
				if (frameScores[player][22] == 10) {
					levelScores[player][2] += 1;
				}
			} else {
				secondBallSum += frameScores[player][22];
				if (frameScores[player][20] + frameScores[player][22] == 10) {
					levelScores[player][1] += 1;
				}
			}
		} else {
			secondBallSum += frameScores[player][20];
			if (frameScores[player][18] + frameScores[player][20] == 10) {
				levelScores[player][1] += 1;
				if (frameScores[player][22] == 10) {
					levelScores[player][2] += 1;
				}
			}
		}
		
		// The score is capped at 100. With second-ball sum 30 and total 90: 150/12 + 900/12 = 12 +
		// 75 = 87.
		int score = minimum(100, secondBallSum * 5 / 12 + total * 10 / 12);
		levelScores[player][4] = (short) score;

		labels[0] = "X10";
		levelBonuses[player][0] = (short) (levelScores[player][0] * 10);

		labels[1] = "X100";
		levelBonuses[player][1] = (short) (levelScores[player][1] * 100);

		labels[2] = "X250";
		levelBonuses[player][2] = (short) (levelScores[player][2] * 250);

		// Row 3 is the bonus-message count left after strikes and spares are removed.
		levelScores[player][3] = (short) (bonusCounts[player] - levelScores[player][2] - levelScores[player][1]);
		labels[3] = "X50";
		levelBonuses[player][3] = (short) (levelScores[player][3] * 50);

		labels[4] = "X1000";
		// Row 4 uses multiplier 10. A capped score of 100 gives 1000.
		levelBonuses[player][4] = (short) (levelScores[player][4] * 10);

		levelPoints[player] = 0;
		for (int k = 0; k < 5; ++k) {
			levelPoints[player] += levelBonuses[player][k];
		}
		if (careerMode && player == 0) {
			money += levelPoints[0];
			if (bestPoints < levelPoints[0]) {
				bestPoints = levelPoints[0];
			}
		}
	}

	/**
	 * A player's rank is the number of players with a strictly higher total, so 0 is first and
	 * ties share a rank. Totals 150, 180, 150 give ranks 1, 0, 1.
	 */
	private static void computeRanks() {
		for (int p = 0; p < playerCount; ++p) {
			playerRanks[p] = 0;
			short current = frameTotal[p];
			for (int q = 0; q < playerCount; ++q) {
				if (q != p && current < frameTotal[q]) {
					playerRanks[p]++;
				}
			}
		}
	}

    private static void resetState() {
        timer = 0;
        deadlineMillis = 0L;
        // counter is 1 in a career game of gameMode 2, which also seeds particles; 2 otherwise in
        // gameMode 2; 0 in other modes.
        if (gameMode == 2) {
            if (careerMode) {
                counter = 1;
                initParticles();
            }
            else {
                counter = 2;
            }
        }
        else {
            counter = 0;
        }

        fireTimer = 0;
    }

    private static void drawPlayerResults() {
        graphics.setClip(0, 119 - 2, 128, 10);
        drawLaneStrips(camX, camY, 2);
        graphics.setClip(0, 0, 128, 128);
        // The prompt shows on 5 of every 8 ticks and is hidden while Actor.frozen.
        if (((frameCounter % 8) > 2) && !Actor.frozen) {
            bodyLabel.drawText(graphics, messages[80], 64, 123, Graphics.BOTTOM | Graphics.HCENTER);
        }

        // Once drawnOnce is set, only the blinking bottom strip is repainted.
        if (drawnOnce) {
            return;
        }

        drawFrame(0, 5, 128, 108);
        if (isResult) {
            drawStatRows(7);
            fillRect(4, 96, 121, 6, 16310392);
            fillRect(4, 102, 121, 6, 16296984);

            int rowIndex;
            if (levelScores[selectedPlayer][4] == 100) {
                rowIndex = 6;
            }
            else {
                // The row-4 percentage picks one of hudLabels[79..85]: 50 / 16 = 3 gives
                // hudLabels[82]. Expects 0..100.
                rowIndex = levelScores[selectedPlayer][4] / 16;
            }

            textRenderer.drawText(graphics, hudLabels[79 + rowIndex], 64, 99, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        else {
            textRenderer.setPalette(1);
            textRenderer.drawText(graphics, hudLabels[0], 64, 12, Graphics.TOP | Graphics.HCENTER);
            textRenderer.setPalette(0);
            // Grid top is 37 with several players and 30 with one.
            drawSlotGrid(12 + ((playerCount > 1) ? 8 + 7 : 8) + 10);
            if (playerCount > 1) {
                bodyLabel.setPalette(1);
                String name = getPlayerName(selectedPlayer).trim();
                bodyLabel.drawText(graphics, name, 64, 23, Graphics.TOP | Graphics.HCENTER);
                bodyLabel.setPalette(0);
                sprites[0].drawCell(graphics, 1, 0, 5, 64 + 4, 0, 0, 0);
                sprites[0].drawCell(graphics, 2, 0, 123, 64 + 4, 0, 0, 0);
            }
        }
    }

    private static int drawStatRows(int top) {
        int rowY = 6 + 3 + 11 + 23;
        drawCharacter(playerBowlers[selectedPlayer], 10, top + 4);
        if (playerCount > 1) {
            sprites[0].drawCell(graphics, 2, 0, 114, top + 14 + 14, 0, 0, 0);
            sprites[0].drawCell(graphics, 1, 0, 58, top + 14 + 14, 0, 0, 0);
        }

        if (playerCount > 1 && playerRanks[selectedPlayer] < 4) {
            bodyLabel.drawText(
                graphics,
                new StringBuffer().append("").append(playerRanks[selectedPlayer] + 1)
                    .append(playerRanks[selectedPlayer] + 1 == 1 ? messages[19]
                    : (playerRanks[selectedPlayer] + 1 == 2 ? messages[20]
                    : (playerRanks[selectedPlayer] + 1 == 3 ? messages[21] : messages[22]))).toString(),
                87 + 8 - 9, top + 14, Graphics.TOP | Graphics.HCENTER);
        }

        bodyLabel.setPalette(1);
        String name = getPlayerName(selectedPlayer).trim();
        bodyLabel.drawText(graphics, name, 87 + 8 - 9, top + 24, Graphics.TOP | Graphics.HCENTER);
        bodyLabel.setPalette(0);
        int rowCount = careerMode ? 6 : 5;
        for (int row = 0; row < rowCount; row++) {
            bodyLabel.setPalette(1);
            bodyLabel.drawText(graphics, hudLabels[row + 73], 5, rowY, Graphics.TOP | Graphics.LEFT);
            bodyLabel.setPalette(0);
            if (row < 5) {
                String text = new StringBuffer().append("").append(levelScores[selectedPlayer][row]).toString();
                if (row == 4) {
                    text = new StringBuffer().append(text).append("%").toString();
                }

                if (careerMode) {
                    bodyLabel.drawText(graphics, new StringBuffer().append("").append(levelBonuses[selectedPlayer][row]).toString(),
                        128 - 7, rowY, Graphics.TOP | Graphics.RIGHT);
                }
                else {
                    bodyLabel.drawText(graphics, text, 87 + 8 - 9, rowY, Graphics.TOP | Graphics.HCENTER);
                }
            }
            else {
                int points = levelPoints[selectedPlayer];
                bodyLabel.drawText(graphics, new StringBuffer().append("").append(points).toString(),
                    128 - 7, rowY, Graphics.TOP | Graphics.RIGHT);
            }

            rowY += 9;
        }

        // Pads rowY by 9 for each row from (int) deadlineMillis up to rowCount - 1. With
        // deadlineMillis 0, as resetState leaves it, that is another rowCount rows.
        for (int row = (int) deadlineMillis; row < rowCount; row++) {
            rowY += 9;
        }

        return rowY;
    }

    private static void drawSlotGrid(int top) {
        int boxWidth = 0;
        int startX = 16;

        for (int slot = 0; slot < 10; slot++) {
            if (slot >= 5) {
                startX = 12;
            }

            if (slot >= 10) {
                startX = 59;
            }

            // Rows of five: slots 0-4 at top, 5-9 at top + 28. x uses the width drawFrameBox
            // returned for the previous slot times the column, e.g. slot 6 at 12 + boxWidth.
            boxWidth = drawFrameBox(graphics, selectedPlayer, slot, startX + slot % 5 * boxWidth, top + slot / 5 * 28);
        }
    }

    private static void initParticles() {
        particleX = new byte[50];
        particleY = new short[50];
        particleSize = new byte[50];

        for (int i = 0; i < 50; i++) {
            particleX[i] = (byte) randomRange(-64, 64);
            particleY[i] = (short) randomRange(-128, 0);

            byte drift = (byte) randomRange(-2, 2);
            byte size = (byte) randomRange(0, 8);
            // Packs size into the low nibble and drift into the high nibble of one byte. Example:
            // size 5, drift -1 gives 0xF0 | 0x05 = 0xF5, stored as -11; an arithmetic shift right
            // by 4 gives back -1. Size 0..8 and drift -2..2 fit their nibbles.
            particleSize[i] = (byte) (((size & 0xF) | ((drift << 4) & 0xF0)) & 0xFF);
        }
    }

    private static void updateBonus() {
        // Each try left pays 1000 money. Example: triesLeft 2 gives attempts 1 and
        // adds 2000.
        attempts = 3 - triesLeft;
        if (careerMode) {
            money += 1000 * triesLeft;
        }
    }

    private static void drawResultScreen() {
        if (attempts < 3) {
            drawFrame(0, 24, 128, 80);
            textRenderer.drawText(graphics, messages[40], 64, 34, Graphics.TOP | Graphics.HCENTER);
            // attempts 0..2 picks messages[85..87] for the XXXX placeholder. attempts 3 or more
            // takes the short frame below.
            String text = replaceSubstring(hudLabels[19], "XXXX", messages[85 + attempts]);
            bodyLabel.drawBlock(graphics, text, 64, 49, 118, Graphics.TOP | Graphics.HCENTER);
            if (careerMode) {
                // gameMode 2 recomputes the same 1000-per-try figure as updateBonus.
                int points = gameMode == 2 ? 1000 * triesLeft : levelPoints[0];
                bodyLabel.drawBlock(graphics, new StringBuffer().append(hudLabels[20]).append(points).toString(), 64, 92, 118, Graphics.TOP | Graphics.HCENTER);
            }
        }
        else {
            drawFrame(0, 49, 128, 40);
            textRenderer.drawBlock(graphics, hudLabels[21], 64, 64, 118, Graphics.VCENTER | Graphics.HCENTER);
        }

        graphics.setClip(0, 118, 128, 10);
        drawLaneStrips(camX, camY, 2);
        graphics.setClip(0, 0, 128, 128);
        if (((frameCounter % 8) > 2) && !Actor.frozen) {
            bodyLabel.drawText(graphics, messages[80], 64, 123, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    private static void computeScrollPositions() {
        if (currentFrame < 3) {
            cursorRow = 0;
        }
        else {
            // Keeps the current level as the last of the three visible rows, e.g. level 5 gives
            // rows 3..5.
            cursorRow = currentFrame - 3 + 1;
        }

        cursorCol = currentPlayer;
    }

    private static void handleScrollInput() {
        if (hasKeyPressed()) {
            // Any key forces drawScorePage to repaint the whole page on the next frame.
            drawnOnce = false;
        }

        if (isKeyJustPressed(260)) {
            --cursorRow;
            if (cursorRow < 0) {
                cursorRow = 0;
            }
        }
        else if (isKeyJustPressed(1032)) {
            ++cursorRow;
            // drawScorePage shows cursorRow..cursorRow + 2, so 7 is the last start that stays
            // within rows 0..9.
            if (cursorRow > 7) {
                cursorRow = 7;
            }
        }
        else if (isKeyJustPressed(131072)) {
            requestState(2);
        }

        if (playerCount <= 1) {
            return;
        }

        if (isKeyJustPressed(65)) {
            --cursorCol;
            if (cursorCol < 0) {
                cursorCol = 0;
                return;
            }
        }
        else if (isKeyJustPressed(4098)) {
            ++cursorCol;
            // The column stays within 0..playerCount - 1. Left and right are ignored with a single
            // player.
            if (cursorCol > playerCount - 1) {
                cursorCol = playerCount - 1;
            }
        }
    }

    private static void drawScorePage() {
        int rowX;
        int width;
        int end;
        String name;
        if (!drawnOnce) {
            drawAimScene();
            drawFrame(0, 34, 128, 56 + 4);
            drawCharacter(playerBowlers[cursorCol], 15, 47);
            name = getPlayerName(cursorCol);
            bodyLabel.setPalette(1);
            bodyLabel.drawText(graphics, name, 10, 29 + 41 + 7, Graphics.TOP | Graphics.LEFT);
            bodyLabel.setPalette(0);
            rowX = 4 + 47;
            int row = cursorRow;
            for (end = cursorRow + 3; row < end; ++row) {
                width = drawFrameBox(graphics, cursorCol, row, rowX, 47);
                rowX += width;
            }

            // Arrows appear only when more rows or players lie in that direction.
            if (cursorRow > 0) {
                sprites[0].drawCell(graphics, 1, 0, 46, 29 + 37, 0, 0, 0);
            }

            if (cursorRow < 7) {
                sprites[0].drawCell(graphics, 2, 0, 128 - 17, 29 + 37, 0, 0, 0);
            }

            if (playerCount > 1) {
                if (cursorCol > 0) {
                    sprites[0].drawCell(graphics, 7, 0, 82, 43, 0, 0, 0);
                }

                if (cursorCol < playerCount - 1) {
                    sprites[0].drawCell(graphics, 8, 0, 82, 80, 0, 0, 0);
                }
            }

            drawnOnce = true;
        }

    }

    private static void setReplayStep(int step) {
        replayStep = step;
        if (replayStep == 0) {
            playSound(12);
            setNearView();
            // In the bar challenge node positions are rebuilt from currentSet. Otherwise standingPins is
            // restored from replayPins.
            if (barChallenge) {
                placeSetNodes();
            }
            else {
                standingPins = replayPins;
            }

            setupPins();
            pinPos[0] = replayBallX;
            pinPos[1] = 0;
            powerValue = replayPower;
            shotDirX = replayDirX;
            shotDirY = replayDirY;
            // Random horizontal offset that updateReplay eases back to 0.
            camX = randomRange(-4, 4);
            camY = 0;
            resetRoll();
            phase = 0;
            return;
        }

        if (replayStep == 1) {
            startPinAction();
        }
        else if (replayStep == 2) {
            timer = 0;
        }

    }

    private static void updateReplay() {
        if (replayStep == 0) {
            // Eases the shake offset from setReplayStep toward 0 by 2 per tick, snapping once within
            // ±1. Example: 3, then 1, then 0.
            if (camX < -1) {
                camX += 2;
            }
            else if (camX > 1) {
                camX -= 2;
            }
            else {
                camX = 0;
            }

            updateRoll(2);
        }
        else if (replayStep == 1) {
            updatePinAction(2);
        }
        else if (replayStep == 2 && timer++ > 20) {
            if (replaySetting == 1) {
                chooseNextState();
                return;
            }

            setReplayStep(0);
            return;
        }

        // This key mask skips to chooseNextState from any sub-state that has not returned above.
        if (isKeyJustPressed(393728)) {
            chooseNextState();
        }

    }

    private static void drawReplay() {
        if (replayStep == 0) {
            if (phase == 0) {
                useBufferMode();
            }

            drawRoll(2);
        }
        else if (replayStep == 1 || replayStep == 2) {
            drawPinAction();
        }

        if (gameState == 7) {
            if (replayStep == 0) {
                graphics.setClip(1 + 6, 4, 42, 10);
                drawLane();
            }

            // The label shows on 6 of every 8 ticks.
            if (((frameCounter % 8) > 1)) {
                textRenderer.drawText(graphics, messages[70], 7, 7, Graphics.TOP | Graphics.LEFT);
            }

            drawSoftKeys(messages[10], messages[69]);
        }
    }

    // Starts a short screen shake along the chosen axes.
    private static void startShake(boolean horizontal, boolean vertical, int strength) {
        shakeHorizontal = horizontal;
        shakeVertical = vertical;
        shakeStrength = strength;
        shakeTick = 0;
        shaking = true;
    }

    private static void resetShake() {
        // Returns the origin to 0,0 whatever translation has built up.
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
        shakeTick = -1;
        shaking = false;
    }

    private static void updateShake() {
        if (!shaking || shakeTick > 5) {
            resetShake();
            return;
        }

        ++shakeTick;
        int dx = 0;
        int dy = 0;
        if (shakeHorizontal) {
            // Offset shrinks with the tick count. Example: strength 4 gives 4 on ticks 1-2, 3 on
            // ticks 3-5 and 2 on tick 6. The next call then resets.
            dx = shakeStrength - shakeTick / 3;
        }

        if (shakeVertical) {
            dy = shakeStrength - shakeTick / 3;
        }

        // The x offset flips sign on odd ticks, so a horizontal shake alternates sides.
        if ((shakeTick & 1) == 1) {
            dx *= -1;
        }

        graphics.translate(dx, dy);
    }

    /**
     * bonusTable holds records of six shorts; index is a record start, e.g. challengeRule * 6.
     */
    private static int ruleBall(int index) {
        return bonusTable[index];
    }

    private static int rulePinsBefore(int index) {
        return bonusTable[index + 1];
    }

    private static int rulePinsAfter(int index) {
        return bonusTable[index + 2];
    }

    private static int ruleMessage(int index) {
        return bonusTable[index + 3];
    }

    private static int ruleEvent(int index) {
        return bonusTable[index + 4];
    }

    private static int rulePoints(int index) {
        return bonusTable[index + 5];
    }

    private static void loadBonusTable() {
        try {
            openStream("/9.pak");
            readOffsetTable();
            seekEntry(0);
            int count;
            // The entry's byte size halved gives the short count; an odd trailing byte is not
            // read.
            bonusTable = new short[count = entrySize(0) >> 1];
            for (int i = 0; i < count; i++) {
                bonusTable[i] = readShort();
            }

            closeStream();
        }
        catch (Exception ex) {
        }
    }

    private static void loadSetData(int group) {
        try {
            openStream("/9.pak");
            readOffsetTable();
            seekEntry(1);
            levelSets = new short[5][];
            for (int i = 0; i != group; i++) {
                for (int j = 0; j < 5; j++) {
                    // Skips one whole set: the leading count short is already read, so this skips
                    // its n x/y pairs plus one end pair, (n * 2 + 2) * 2 bytes. Example: n = 10
                    // skips 44 bytes. A negative group never ends the loop, because it tests with
                    // !=.
                    skipBytes((readShort() * 2 + 2) * 2);
                }
            }

            // Each set is laid out as [n, x1, y1, ..., xn, yn, endX, endY], length 1 + 2n + 2, the
            // layout placeSetNodes reads.
            for (int i = 0; i < 5; i++) {
                short size = readShort();
                int len = 1 + size * 2 + 2;
                levelSets[i] = new short[len];
                levelSets[i][0] = size;
                for (int k = 1; k < len; k++) {
                    levelSets[i][k] = readShort();
                }
            }

            closeStream();
        }
        catch (Exception ex) {
        }
    }

    private static void selectSet(int index) {
        currentSet = levelSets[index];
        // Same -1 that pickChallengeSet sets before picking a table record.
        challengeRule = -1;
    }

    private static void placeSetNodes() {
        clearPinMask();
        setPinBit(9);
        playerPins[0] = standingPins;
        short count = currentSet[0];
        for (int i = 0; i < count; i++) {
            int node = i + 1;
            drawOrder[node] = node;
            resetPin(node);
            short xVal = currentSet[1 + i * 2];
            short yVal = currentSet[1 + i * 2 + 1];
            setPinX(node, toFixed(xVal));
            setPinY(node, toFixed(yVal));
            // Maps the node's y linearly from nearZ..farZ onto
            // heightScaleNear..heightScaleFar, then times 5 for the start z. y == nearZ gives 5 *
            // heightScaleNear. Needs farZ != nearZ and farDistance != nearDistance, both used as
            // divisors.
            int distanceOffset = fromFixed((toFixed(yVal - nearZ) / (farZ - nearZ)) * (farDistance - nearDistance));
            setPinZ(node, 5 * (heightScaleNear + (heightScaleFar - heightScaleNear) * distanceOffset / (farDistance - nearDistance)));
        }

        // Unused slots up to 9 keep their own index in draw order.
        for (int i = count; i < 10; i++) {
            drawOrder[i] = i;
        }

        // The set's final pair places node 10 at ground level, z 0.
        short xVal = currentSet[count * 2 + 1];
        short yVal = currentSet[count * 2 + 2];
        drawOrder[10] = 10;
        resetPin(10);
        setPinX(10, toFixed(xVal));
        setPinY(10, toFixed(yVal));
        setPinZ(10, 0);
    }

    private static void drawBars() {
        barHit = false;
        int ballDrawn = 0;
        short count;
        for (int i = count = currentSet[0]; i > 0; i--) {
            // Odd nodes grow to the left of baseX and get a blue band; even nodes grow to the
            // right and get a green one.
            int side = (i & 1) == 1 ? 1 : 0;
            projectPoint(fromFixed(getPinX(i)), fromFixed(getPinY(i)), 0);
            int height = getPinZ(i);
            int barWidth = 1 + height / 15;
            int quarter;
            // The coloured band covers from 3/4 down to 1/2 of the bar height. Example: height 40
            // gives width 3, band from baseY - 30 to baseY - 20, and grey 248. Heights up to 42
            // keep the grey within one colour byte.
            int threeQuarters = (quarter = height / 4) * 3;
            int shade = 128 + height * 3;
            int reach = getPinVelY(0) * 2;
            if (i != 0 && Math.abs(getPinY(i) - getPinY(0)) < reach) {
                int xRef = getPinX(0) - getPinVelX(0);
                int yRef = getPinY(0) - getPinVelY(0);
                // Samples the ball's path back along fractions of node 0's velocity. Once barHit
                // is set, this loop never runs again for later bars, so only the first bar hit
                // turns red.
                for (int step = 0; !barHit && step < count; step++) {
                    if (Math.abs(getPinY(i) - yRef) < reach / count) {
                        if (side != 0) {
                            if (xRef <= getPinX(i) + toFixed(14)) {
                                barHit = true;
                                barHitNow = true;
                                break;
                            }
                        }
                        else if (xRef >= getPinX(i) - toFixed(14)) {
                            barHit = true;
                            barHitNow = true;
                            break;
                        }
                    }

                    xRef = getPinX(0) - getPinVelX(0) + getPinVelX(0) / (step + 1);
                    yRef = getPinY(0) - getPinVelY(0) + getPinVelY(0) / (step + 1);
                }
            }

            if (barHitNow) {
                graphics.setColor(shade << 16);
            }
            else {
                graphics.setColor(shade << 16 | shade << 8 | shade);
            }

            // The ball is painted once among the bars, before the first even-indexed bar whose
            // base lies below it, so nearer bars overdraw it. If none qualifies, it is painted
            // after all bars below. anchorX stays at -20 when the ball was not placed, hence the >
            // 0 test.
            if (ballDrawn == 0 && i % 2 == 0 && baseY > anchorY && ballFrame >= 0) {
                ballDrawn = 1;
                if (anchorX > 0) {
                    sprites[2].drawCell(graphics, ballFrameSet, ballFrame, anchorX, anchorY, 0, 0, 0);
                }
            }

            if (side != 0) {
                graphics.fillRect(baseX - barWidth, baseY - height, barWidth, height);
                graphics.setColor(255);
                graphics.fillRect(baseX - barWidth, baseY - threeQuarters, barWidth, quarter);
            }
            else {
                graphics.fillRect(baseX, baseY - height, barWidth, height);
                graphics.setColor(65280);
                graphics.fillRect(baseX, baseY - threeQuarters, barWidth, quarter);
            }

            // barHitNow only colours the bar just drawn, so it is cleared for the next one.
            barHitNow = false;
        }

        if (ballDrawn == 0 && ballFrame >= 0 && anchorX > 0) {
            sprites[2].drawCell(graphics, ballFrameSet, ballFrame, anchorX, anchorY, 0, 0, 0);
        }
    }

    private static void initChallenge(int type) {
        challengeType = type;
        attemptIndex = 0;
        maxAttempts = 5;
        triesLeft = 3;
        attempts = 3;
    }

    private static void pickChallengeSet(int type, int set) {
        challengeRule = -1;
        switch (type) {
            case 45: {
                int pick = randomRange(0, challengeRules45[set].length);
                challengeRule = challengeRules45[set][pick];
                // A zero after-mask in the chosen record falls back to its before-mask.
                standingPins = rulePinsAfter(challengeRule * 6);
                if (standingPins == 0) {
                    standingPins = rulePinsBefore(challengeRule * 6);
                }

                break;
            }

            case 46: {
                int pick = randomRange(0, challengeRules46[set].length);
                challengeRule = challengeRules46[set][pick];
                standingPins = rulePinsAfter(challengeRule * 6);
                if (standingPins == 0) {
                    standingPins = rulePinsBefore(challengeRule * 6);
                }

                break;
            }

            case 47: {
                int pick = randomRange(0, challengeRacks47[set].length);
                standingPins = challengeRacks47[set][pick];
                break;
            }

            case 48: {
                standingPins = challengeRacks48[set];
                break;
            }

            default: {
                break;
            }
        }

        // For an unlisted type, standingPins keeps its earlier value and is still copied into
        // playerPins[0].
        playerPins[0] = standingPins;
    }

    private static void drawPinsAndBall(boolean pinsInMotion) {
        int drewBars = 0;
        if (pinsInMotion) {
            anchorY = -20;
            anchorX = -20;
            // Walks drawOrder from index 10 down to 0, so draw order follows drawOrder, not node
            // numbers. Kind 8 entries are never drawn.
            for (int index = 10; index >= 0; index--) {
                if (getPinMode(drawOrder[index]) != 8) {
                    int node = drawOrder[index];
                    if (drawOrder[index] == 0) {
                        // A raised ball is clipped to laneTopY; the clip is restored to the full
                        // screen right after.
                        if (getPinZ(0) != 0) {
                            graphics.setClip(0, 0, 128, laneTopY);
                        }

                        projectPoint(fromFixed(getPinX(0)), fromFixed(getPinY(0)), getPinZ(0));
                        sprites[2].drawCell(graphics, ballFrameSet, ballFrame, baseX, baseY, 0, 0, 0);
                        clipBottomY = baseY;
                        graphics.setClip(0, 0, 128, 128);
                    }
                    else {
                        projectPoint(fromFixed(getPinX(node)), fromFixed(getPinY(node)), getPinZ(node));
                        int pinFrame = getPinFrame(node);
                        int pinPhase;
                        if ((pinPhase = getPinPhase(node)) == 0) {
                            pinFrame = 0;
                        }

                        if (pinPhase == 5 && pinFrame > 5) {
                            pinFrame = 5;
                        }

                        if (pinFrame == 15) {
                            pinFrame = 0;
                        }

                        // Phase 1 scales the frame by 256/475 before clamping, e.g. frame 10 becomes
                        // 2560 / 475 = 5. The frame 15 check above runs on the unscaled value.
                        if (pinPhase == 1 && (pinFrame = (pinFrame << 8) / 475) > 7) {
                            pinFrame = 7;
                        }

                        if (pinPhase == 2 && pinFrame > 13) {
                            pinFrame = 13;
                        }

                        if (pinPhase == 3 && pinFrame > 7) {
                            pinFrame = 7;
                        }

                        if (pinPhase == 4 && pinFrame > 2) {
                            pinFrame = 2;
                        }

                        sprites[4].drawCell(graphics, pinPhase, pinFrame, baseX, baseY, 0, 0, 0);
                    }
                }
            }
        }
        else {
            barHit = false;
            for (int index = 10; index >= 0; index--) {
                int node;
                if (getPinMode(node = drawOrder[index]) != 8) {
                    if (node == 0) {
                        projectPoint(fromFixed(getPinX(node)), fromFixed(getPinY(node)), getPinZ(node));
                    }

                    if (node == 0) {
                        // && binds tighter than ||, so phase only qualifies state 6: states 2, 3
                        // and 4 always return here, and state 6 only in phase 0. Returning skips
                        // every entry after the ball in draw order.
                        if (matchState == 4 || matchState == 3 || matchState == 2 || matchState == 6 && phase == 0) {
                            return;
                        }

                        // In this mode the ball is not painted here; its position is kept in
                        // anchorX/anchorY so drawBars can paint it between bars.
                        if (barChallenge) {
                            if (ballFrame >= 0) {
                                anchorY = baseY;
                                anchorX = baseX;
                            }
                        }
                        else if (ballFrame >= 0) {
                            clipLeft = baseX;
                            clipBottomY = baseY - 19;
                            sprites[2].drawCell(graphics, ballFrameSet, ballFrame, baseX, baseY, 0, 0, 0);
                        }
                    }
                    else {
                        // In gameMode 2,
                        // clipTopY comes from node 10's projection, not this node's.
                        if (barChallenge || node == 1 || gameMode == 2) {
                            if (gameMode == 2) {
                                projectPoint(fromFixed(getPinX(10)), fromFixed(getPinY(10)), getPinZ(10));
                                if (!barChallenge) {
                                    clipTopY = baseY + 2;
                                }
                            }

                            projectPoint(fromFixed(getPinX(node)), fromFixed(getPinY(node)), getPinZ(node));
                            if (gameMode != 2) {
                                clipTopY = baseY + 2;
                            }
                        }

                        if (barChallenge) {
                            if (node == 10) {
                                drawStandingPin(index, node);
                            }

                            // drawBars draws every bar at once, so it runs only for the first
                            // non-ball entry.
                            if (drewBars == 0) {
                                drawBars();
                            }

                            drewBars = 1;
                        }
                        else {
                            drawStandingPin(index, node);
                        }
                    }
                }
            }
        }
    }

    private static void drawStandingPin(int index, int pin) {
        int offsetY;
        if(pin == 1) {
            offsetY = 1;
            if(barChallenge) {
                clipTopY = offsetY + baseY + 1;
            }
        } else if(pin == 2 || pin == 3) {
            offsetY = 0;
            if(barChallenge) {
                clipTopY = offsetY + baseY + 1;
            }
        } else if(pin >= 4 && pin <= 6) {
            // Pins 4, 5 and 6 shift the global baseX by +1, 0 and -1, and the shift stays for
            // later readers of baseX.
            baseX += 5 - pin;
            offsetY = -1;
            if(barChallenge) {
                clipTopY = offsetY + baseY + 1;
            }
        } else {
            offsetY = -1;
            if(barChallenge) {
                clipTopY = offsetY + baseY + 1;
            }
        }

        // Only pin 1 or the bar challenge uses the last projected point; otherwise the position
        // comes from the animation tables offset by the lane origin.
        if(pin != 1 && !barChallenge) {
            sprites[4].drawCell(graphics, 6, 0, rackScreenX[index] + laneCenterX, offsetY + rackScreenY[index] + laneTopY, 0, 0, 0);
        } else {
            sprites[4].drawCell(graphics, 6, 0, baseX, offsetY + baseY, 0, 0, 0);
        }
    }

    private static void resetBoard() {
        // Four player slots with 28 roll slots each; 1023 starts every player on a full rack.
        for(int player = 0; player < 4; ++player) {
            rollIndex[player] = 0;
            playerPins[player] = 1023;
            frameTotal[player] = 0;

            for(int ball = 0; ball < 28; ++ball) {
                frameScores[player][ball] = 0;
            }

            strikeStreak[player] = 0;
        }

        currentPlayer = 0;
        currentRolls = 0;
        currentFrame = 0;
        blowRack = false;
        messageCount = 0;
        // -1 means no bonus effect pending.
        rollEvent = -1;
        bonusGain = 0;

        for(int player = 0; player < 4; ++player) {
            bonusCounts[player] = 0;
        }

        sessionBonus = 0;
    }

    private static void loadFrame() {
        currentRolls = rollIndex[currentPlayer];
        // Two slots per frame, capped at 9 because the tenth frame runs up to slot 24.
        currentFrame = currentRolls / 2;
        if(currentFrame > 9) {
            currentFrame = 9;
        }

        standingPins = playerPins[currentPlayer];
    }

    private static int getFirstRoll(int player, int frame) {
        return frameScores[player][frame * 2];
    }

    private static int getSecondRoll(int player, int frame) {
        return frameScores[player][frame * 2 + 1];
    }

    // Running total up to the given frame, strike and spare bonuses included.
    private static int computeFrameScore(int player, int frame) {
        // Rolls sit two per frame at slot frame*2, except the tenth frame, whose up to three balls
        // use the even slots 18, 20 and 22; frames past 9 report the tenth frame's total. Example:
        // a strike in frame 0, then 3 and 4, gives 10+3+4 = 17 for frame 0 and 24 after frame 1.
        if(frame > 9) {
            return computeFrameScore(player, frame - 1);
        } else {
            int total = 0;
            if(frame > 0) {
                total = computeFrameScore(player, frame - 1);
            }

            if(frame == 9) {
                int score = total + getFirstRoll(player, 9);
                score += getFirstRoll(player, 10);
                return score + getFirstRoll(player, 11);
            } else {
                int score = total + getFirstRoll(player, frame);
                score += getSecondRoll(player, frame);
                if(getFirstRoll(player, frame) == 10) {
                    score += getFirstRoll(player, frame + 1);
                    // If the next frame is a strike, or is the tenth frame, the second bonus ball
                    // is the first roll stored two frames on; for frame 8 that is slot 20, the
                    // tenth frame's second ball.
                    if(getFirstRoll(player, frame + 1) != 10 && frame + 1 < 9) {
                        score += getSecondRoll(player, frame + 1);
                    } else {
                        score += getFirstRoll(player, frame + 2);
                    }
                } else if(getFirstRoll(player, frame) + getSecondRoll(player, frame) == 10) {
                    score += getFirstRoll(player, frame + 1);
                }

                return score;
            }
        }
    }

    // Records a roll from the pin masks before and after it, advances the ball index and awards bonuses.
    private static void scoreRoll(int player, int ballIndex, int pinsBefore, int pinsAfter) {
        // Masks hold one bit per pin, with bit n for pin slot n+1 as in setupPins; 1023 is a full
        // rack. Any bit that changed counts as knocked, in either direction.
        int knocked = 0;
        int standingBefore = 0;

        for(int pin = 0; pin < 10; ++pin) {
            int wasUp = pinsBefore >> pin & 1;
            int isUp = pinsAfter >> pin & 1;
            if(wasUp != 0) {
                ++standingBefore;
            }

            if(wasUp != isUp) {
                ++knocked;
            }
        }

        rollResult = knocked;
        int frame = ballIndex / 2;
        int secondBall = ballIndex & 1;
        // In the tenth frame the ball at slot 20 counts as a first ball only after a strike at
        // slot 18, and the ball at slot 22 only after a spare of the first two or a strike at slot
        // 20.
        if(frame == 10 && frameScores[player][18] != 10) {
            secondBall = 1;
        }

        if(frame == 11 && frameScores[player][18] + frameScores[player][20] != 10 && frameScores[player][20] != 10) {
            secondBall = 1;
        }

        frameScores[player][ballIndex] = (byte)knocked;
        frameTotal[player] = (short)computeFrameScore(player, frame);
        int nextPins;
        // A strike on a first ball skips the second slot and resets to a full rack; in the tenth
        // frame this walks 18, 20, 22 and then 24, which ends the player's game. The test reads
        // standingPins, the current mask, not pinsAfter.
        if((ballIndex & 1) == 0 && standingPins == 0 && frame < 12) {
            ballIndex += 2;
            nextPins = 1023;
        } else if(frame == 9) {
            ballIndex += 2;
            if(getFirstRoll(player, 9) == 10) {
                nextPins = 1023;
            } else {
                nextPins = pinsAfter;
            }
        } else if(frame == 10) {
            ballIndex += 2;
            if(pinsAfter == 0) {
                nextPins = 1023;
            } else {
                nextPins = pinsAfter;
            }

            // Neither strike nor spare after two tenth-frame balls ends the game at slot 24 with
            // no third ball.
            if(getFirstRoll(player, 9) != 10 && getFirstRoll(player, 9) + getFirstRoll(player, 10) != 10) {
                ballIndex = 24;
            }
        } else if(frame == 11) {
            ballIndex = 24;
            if(pinsAfter == 0) {
                nextPins = 1023;
            } else {
                nextPins = pinsAfter;
            }
        } else {
            // Frames 0 to 8 advance one slot at a time; an even index starts a new frame on a full
            // rack.
            ++ballIndex;
            if((ballIndex & 1) == 0) {
                nextPins = 1023;
            } else {
                nextPins = pinsAfter;
            }
        }

        rollIndex[player] = (byte)ballIndex;
        playerPins[player] = nextPins;
        // Knocking nothing breaks any strike run, queues message 51 with 350 points when the run
        // was three or more, and returns before every other bonus check.
        if(knocked == 0) {
            outcomeCode = 60;
            rollEvent = 0;
            if(strikeStreak[player] >= 3) {
                // messageIds takes at most four entries; bonuses beyond that still add to
                // bonusGain.
                if(messageCount < 4) {
                    messageIds[messageCount++] = 51;
                }

                bonusGain += 350;
            }

            strikeStreak[player] = 0;
            return;
        }

        // Exactly one of the pins that were up is left standing.
        if(knocked == standingBefore - 1) {
            if(messageCount < 4) {
                messageIds[messageCount++] = 49;
            }

            // ballIndex is already advanced here, so an even value means this roll ended the
            // frame.
            if((ballIndex & 1) == 0) {
                rollEvent = 1;
            } else {
                rollEvent = 3;
            }

            bonusGain += 650;
        }

        // Each bonus table rule takes six entries.
        for(int rule = 0; rule < bonusTable.length; rule += 6) {
            // A -1 in a rule's ball or before-mask entry matches anything; the after-mask must
            // match exactly. Every matching rule applies, and the last one decides rollEvent.
            if((ruleBall(rule) == -1 || secondBall == ruleBall(rule)) && (rulePinsBefore(rule) == -1 || rulePinsBefore(rule) == pinsBefore) && pinsAfter == rulePinsAfter(rule)) {
                if(messageCount < 4) {
                    messageIds[messageCount++] = ruleMessage(rule);
                }

                rollEvent = ruleEvent(rule);
                bonusGain += rulePoints(rule);
            }
        }

        if(blowRack) {
            if(messageCount < 4) {
                messageIds[messageCount++] = 58;
            }

            bonusGain += 200;
        }

        // First balls only: strikeStreak[player] counts strikes in a row and any non-strike first
        // ball resets it.
        if(secondBall == 0) {
            if(knocked != 10) {
                if(strikeStreak[player] >= 3) {
                    if(messageCount < 4) {
                        messageIds[messageCount++] = 51;
                    }

                    rollEvent = 1;
                    bonusGain += 350;
                }

                strikeStreak[player] = 0;
                // Nine on the first ball straight after a spare in the previous frame.
                if(knocked == 9 && frame > 0 && getFirstRoll(player, frame - 1) + getSecondRoll(player, frame - 1) == 10) {
                    if(messageCount < 4) {
                        messageIds[messageCount++] = 52;
                    }

                    rollEvent = 1;
                    bonusGain += 750;
                }

                // Pin patterns come in triples: mask that must be down, then two masks that must still stand.
                for(int rule = 0; rule < bonusRules.length / 3; ++rule) {
                    if((pinsAfter & bonusRules[rule * 3]) == 0 && (pinsAfter & bonusRules[rule * 3 + 1]) != 0 && (pinsAfter & bonusRules[rule * 3 + 2]) != 0) {
                        if(messageCount < 4) {
                            messageIds[messageCount++] = 59;
                        }

                        rollEvent = 0;
                        bonusGain += 500;
                        // Only the first matching pattern pays.
                        break;
                    }
                }
            } else {
                ++strikeStreak[player];
                if(frame == 7) {
                    if(messageCount < 4) {
                        messageIds[messageCount++] = 53;
                    }

                    rollEvent = 2;
                    bonusGain += 500;
                }

                if(frame == 8) {
                    if(messageCount < 4) {
                        messageIds[messageCount++] = 54;
                    }

                    rollEvent = 2;
                    bonusGain += 500;
                }

                // Run awards fire on reaching exactly 3, 6 and 8, so each is paid once per run.
                if(strikeStreak[player] == 3) {
                    if(messageCount < 4) {
                        messageIds[messageCount++] = 55;
                    }

                    rollEvent = 2;
                    bonusGain += 750;
                }

                if(strikeStreak[player] == 6) {
                    if(messageCount < 4) {
                        messageIds[messageCount++] = 56;
                    }

                    rollEvent = 2;
                    bonusGain += 800;
                }

                if(strikeStreak[player] == 8) {
                    if(messageCount < 4) {
                        messageIds[messageCount++] = 57;
                    }

                    rollEvent = 2;
                    bonusGain += 850;
                }
            }
        }

        // Maps the effect left by the last bonus to outcomeCode, putting rollEvent back to -1
        // except in cases 2 and 4. Case 1 leaves an earlier 60 in place.
        switch(rollEvent) {
            case 0:
                rollEvent = -1;
                outcomeCode = 63;
                if(careerMode) {
                    ++successCount;
                }
                break;
            case 1:
                rollEvent = -1;
                if(outcomeCode != 60) {
                    outcomeCode = -1;
                }
                break;
            case 2:
                if(strikeStreak[currentPlayer] == 3) {
                    outcomeCode = 65;
                    rollEvent = 2;
                    if(careerMode) {
                        ++turkeyCount;
                        ++winCount;
                    }
                } else {
                    rollEvent = 1;
                    outcomeCode = 61;
                    if(careerMode) {
                        ++winCount;
                    }
                }
                break;
            case 3:
                rollEvent = -1;
                outcomeCode = -1;
                break;
            case 4:
                rollEvent = 1;
                outcomeCode = 62;
                break;
            default:
                rollEvent = -1;
        }

    }

    private static void drawScene(int step) {
        if(!skippingComputerRoll) {
            drawLaneStrips(camX, camY, step);
            drawLane();
            drawActors();
        }
    }

    private static void drawHud() {
        scoreDisplay.paintAt(graphics, 0, 64, laneTopY);
    }

    private static void drawPreview() {
        // drawingPreview selects the taller lane strip; skip mode then stays on, so later
        // drawImageRegion calls draw nothing and drawLaneStrips replays the buffer until
        // resetDrawMode or useBufferMode is called.
        drawingPreview = true;
        drawLaneStrips(0, camY, 1);
        drawHud();
        useSkipMode();
        drawingPreview = false;
    }

    private static int toFixed(int value) {
        // Fixed point with 6 fractional bits: 64 is 1.0.
        return value << 6;
    }

    private static int fromFixed(int value) {
        // Rounds to nearest: (96 + 32) >> 6 = 2, (95 + 32) >> 6 = 1.
        return value + 32 >> 6;
    }

    private static int fixedToPixel(int value) {
        // Net effect is a divide by 4 while the left shift doesn't overflow: 400 becomes 100.
        return value << 6 >> 8;
    }

    /**
     * Preset 0 is the near view, any other value the far view. Both keep farZ above nearZ
     * and nearScale above farScale, which projectPoint divides by.
     */
    private static void setViewPreset(int preset) {
        if(preset == 0) {
            laneHalfWidth = 65;
            nearZ = 0;
            farZ = 1820;
            zRange = 1820;
            farScale = 10;
            nearScale = 55;
            heightScaleNear = 8;
            heightScaleFar = 1;
            aimScaleX = 14;
            nearDistance = 280;
            farDistance = 1540;
            laneImageTop = 0;
            return;
        }

        laneHalfWidth = 65;
        nearZ = 1650;
        farZ = 1955;
        zRange = 305;
        farScale = 47;
        nearScale = 77;
        heightScaleNear = 6;
        heightScaleFar = 1;
        aimScaleX = 2;
        nearDistance = 115;
        farDistance = 189;
        laneImageTop = 32;
    }

    // Projects a lane point into screen coordinates, leaving the result in baseX and baseY.
    private static void projectPoint(int x, int z, int height) {
        // depth is how far z lies from nearZ to farZ, in 64ths: with preset 0, z = 100
        // gives 6400 / 1820 = 3.
        int depth = toFixed(z - nearZ) / (farZ - nearZ);
        int distance = nearDistance + fromFixed(depth * (farDistance - nearDistance));
        int scale;
        if(distance == 0) {
            scale = nearScale;
        } else {
            // Scale shrinks as distance grows; a zero distance would divide by zero, so it takes
            // nearScale.
            scale = farScale * nearScale * zRange / ((farScale + nearScale) * distance);
        }

        int rowOffset = laneLength * (scale - farScale) / (nearScale - farScale);
        baseY = laneTopY + rowOffset;
        int depthOffset = laneDepth * (scale - farScale) / (nearScale - farScale);
        int scaledX = toFixed(x * scale) / laneHalfWidth;
        baseX = laneCenterX + fromFixed(depthOffset * laneSlope + scaledX);
        distance -= nearDistance;
        // A point is lifted heightScaleNear pixels per height unit at z = nearZ, easing linearly to
        // heightScaleFar at z = farZ.
        baseY -= height * (heightScaleNear + (heightScaleFar - heightScaleNear) * distance / (farDistance - nearDistance));
    }

    private static void drawLaneStrips(int viewX, int viewY, int step) {
        // In skip mode the recorded lane in bufferImage is replayed instead of drawing strips.
        if(skipDrawing) {
            drawBufferedLane();
        } else {
            // The clip is restored at the end so the caller keeps the clip it set.
            int savedClipX = graphics.getClipX();
            int savedClipY = graphics.getClipY();
            int savedClipWidth = graphics.getClipWidth();
            int savedClipHeight = graphics.getClipHeight();
            laneStripWidth = 189;
            laneSourceTop = laneImageTop;
            // drawingPreview, set by drawPreview, takes 23 more rows of the lane image.
            laneDepth = 44 - laneSourceTop;
            if(drawingPreview) {
                laneDepth = 67 - laneSourceTop;
            }

            laneLength = laneDepth - viewY;
            // At least one row, since rows are divided by laneLength below.
            if(laneLength <= 0) {
                laneLength = 1;
            }

            laneCenterX = 64;
            laneTopY = viewBottom - laneLength;
            laneSlope = toFixed(viewX - innerLevel) / laneDepth;
            laneCenterX -= fromFixed(lanePivotRow * laneSlope);
            int hiddenRows = 0;
            // Rows above the screen top when the lane is taller than viewBottom.
            if(viewBottom < laneLength) {
                hiddenRows = laneLength - viewBottom;
            }

            int rowStep = step * (laneLength - hiddenRows) / 44;
            // A zero step would never advance the loop.
            if(rowStep <= 0) {
                rowStep = 1;
            }

            int endRow = laneLength;
            // Only rows inside the current clip are drawn; the start is snapped down to a multiple
            // of rowStep so strips line up however the clip is set.
            if(laneLength >= savedClipY + savedClipHeight - laneTopY) {
                endRow = savedClipY + savedClipHeight - laneTopY;
            }

            if(hiddenRows <= savedClipY - laneTopY) {
                hiddenRows = savedClipY - laneTopY - 1;
            }

            int startRow = rowStep * (hiddenRows / rowStep);
            graphics.setColor(laneSideColor);

            for(int row = startRow; row < endRow; row += rowStep) {
                int rowHeight = rowStep;
                int sourceRow = row * laneDepth / laneLength;
                int centerX = laneCenterX + fromFixed(sourceRow * laneSlope);
                if(sourceRow + rowStep > laneDepth) {
                    rowHeight = laneDepth - sourceRow;
                }

                // Each strip is centred on centerX; the sides
                // beyond it are filled with colour laneSideColor.
                drawImageRegion(laneImages[0], 0, laneSourceTop + sourceRow, laneStripWidth, rowHeight, centerX, laneTopY + row, Graphics.TOP | Graphics.HCENTER);
                if(centerX - laneStripWidth / 2 > 0) {
                    graphics.fillRect(0, laneTopY + row, centerX - laneStripWidth / 2, rowHeight);
                }

                if(centerX + laneStripWidth / 2 < 128) {
                    graphics.fillRect(centerX + laneStripWidth / 2, laneTopY + row, 128 - centerX + laneStripWidth / 2, rowHeight);
                }
            }

            graphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
        }
    }

    private static void drawLane() {
        // Anything is filled only when laneTopY passes 71; the lane image is anchored HCENTER |
        // BOTTOM at laneTopY.
        int skyHeight = laneTopY - 71;
        if(skyHeight > 0) {
            graphics.setColor(1);
            graphics.fillRect(0, 0, 128, skyHeight);
        }

        graphics.drawImage(laneImages[1], laneCenterX, laneTopY, Graphics.BOTTOM | Graphics.HCENTER);
        // Each end is projected twice, 200 units apart in x, to get the spacing, giving three
        // lines near x = -200, 0 and 200 at height 34 from z = 100 to z = 1800. Values are copied
        // out because projectPoint overwrites baseX and baseY.
        projectPoint(-400, 100, 0);
        int nearBaseX = baseX;
        projectPoint(-200, 100, 34);
        int nearX = baseX;
        int nearY = baseY;
        int nearStep = baseX - nearBaseX;
        projectPoint(-400, 1800, 0);
        int farBaseX = baseX;
        projectPoint(-200, 1800, 34);
        int farX = baseX;
        int farY = baseY;
        int farStep = baseX - farBaseX;
        graphics.setColor(1);

        for(int lines = 3; lines-- > 0; farX += farStep) {
            graphics.drawLine(nearX, nearY, farX, farY);
            nearX += nearStep;
        }

    }

    private static void drawActors() {
        int count = actors.length;

        for(int index = 0; index < count; ++index) {
            // params holds x, z and height, in the order projectPoint takes them.
            projectPoint(actors[index].params[0], actors[index].params[1], actors[index].params[2]);
            actors[index].paint(graphics, baseX, baseY);
        }

    }

    // Draws to the screen unless skipped, and also to the offscreen buffer while it is recording.
    private static void drawImageRegion(Image image, int srcX, int srcY, int width, int height, int x, int y, int anchor) {
        if(!skipDrawing) {
            Sprite.drawImageClipped(graphics, image, srcX, srcY, width, height, x, y, anchor, true);
        }

        // Buffer copies go 50 rows higher; drawBufferedLane draws the buffer back at y = 50, so pixels
        // land where they were.
        if(recordingLane) {
            Sprite.drawImageClipped(bufferGraphics, image, srcX, srcY, width, height, x, y - 50, anchor, true);
        }
    }

    private static void useBufferMode() {
        recordingLane = true;
        skipDrawing = false;
    }

    private static void useSkipMode() {
        recordingLane = false;
        skipDrawing = true;
    }

    private static void resetDrawMode() {
        recordingLane = false;
        skipDrawing = false;
    }

    private static void drawBufferedLane() {
        if(drawingPreview) {
            // Clip limited to rows 46 to 127 for the replay, then reset to the full 128 by 128
            // screen.
            graphics.setClip(0, 46, 128, 82);
            Sprite.drawImageClipped(graphics, bufferImage, 0, 0, 128, 78, 0, 50, Graphics.TOP | Graphics.LEFT, false);
            graphics.setClip(0, 0, 128, 128);
        } else {
            Sprite.drawImageClipped(graphics, bufferImage, 0, 0, 128, 78, 0, 50, Graphics.TOP | Graphics.LEFT, false);
        }
    }

    private static void allocatePinState() {
        // Slot 0 plus ten pins gives 11 states and three ints (x, y, z) per slot in the vector
        // arrays.
        pinPos = new int[33];
        pinEnd = new int[33];
        pinState = new int[11];
        pinVel = new int[33];
        drawOrder = new int[11];
        handled = new boolean[11];
        pinSlowdown = new int[11];
    }

    private static void setupPins() {
        ballFrameSet = -1;
        ballFrame = -1;
        drawOrder[0] = 0;
        resetPin(0);
        // With barChallenge only slot 0 is reset and the pins keep their state.
        if(barChallenge) {
            return;
        }

        // Slot p reads mask bit p - 1 and pinLayout entries (p-1)*2 and (p-1)*2+1 as x and y in
        // fixed point; pins already down start in mode 8.
        for(int pin = 1; pin < 11; ++pin) {
            drawOrder[pin] = pin;
            resetPin(pin);
            setPinX(pin, toFixed(pinLayout[(pin - 1) * 2]));
            setPinY(pin, toFixed(pinLayout[(pin - 1) * 2 + 1]));
            if(!isPinUp(pin - 1)) {
                setPinMode(pin, 8);
            }
        }
    }

    private static void setNearView() {
        setViewPreset(0);
        camX = 0;
        camY = 0;
        innerLevel = 0;
        lanePivotRow = -5;
        viewBottom = 128;
    }

    private static void setFarView() {
        setViewPreset(1);
        innerLevel = 0;
        lanePivotRow = 22;
        // Negates and halves camX, so repeated calls shrink it: 40 becomes -20.
        camX = -camX / 2;
        camY = -36;
        viewBottom = 128;
    }

    private static boolean isPinUp(int pin) {
        if((standingPins >> pin & 1) != 0) {
            return true;
        }
        return false;
    }

    private static void setPinBit(int pin) {
        standingPins |= 1 << pin;
    }

    private static void clearPinBit(int pin) {
        standingPins &= ~(1 << pin);
    }

    private static void clearPinMask() {
        standingPins = 0;
    }

    private static void clearPinState(int pin) {
        pinState[pin] = 0;
    }

    // Pin state packs the mode in bits 8-15, the phase in bits 4-7 and the frame in bits 0-3.
    private static void setPinMode(int pin, int mode) {
        // Leaving mode 1 or 2 forces phase 2 first; phase and frame bits survive a mode change.
        // Mode, phase and frame are cut to 8, 4 and 4 bits, so a frame of 17 is stored as 1.
        int oldMode = (pinState[pin] & 0xff00) >> 8;
        if(oldMode == 1 || oldMode == 2) {
            setPinPhase(pin, 2);
        }

        pinState[pin] = pinState[pin] & 0xff | (mode & 0xff) << 8;
    }

    private static int getPinMode(int pin) {
        return pinState[pin] >> 8 & 0xff;
    }

    private static void setPinPhase(int pin, int phase) {
        pinState[pin] = pinState[pin] & 0xff0f | (phase & 0xf) << 4;
    }

    private static int getPinPhase(int pin) {
        return pinState[pin] >> 4 & 0xf;
    }

    private static void setPinFrame(int pin, int frame) {
        pinState[pin] = pinState[pin] & 0xfff0 | frame & 0xf;
    }

    private static int getPinFrame(int pin) {
        return pinState[pin] & 0xf;
    }

    private static int getPinEndX(int pin) {
        return pinEnd[pin * 3];
    }

    private static int getPinEndY(int pin) {
        return pinEnd[pin * 3 + 1];
    }

    private static int getPinEndZ(int pin) {
        return pinEnd[pin * 3 + 2];
    }

    private static void setPinEndX(int pin, int value) {
        pinEnd[pin * 3] = value;
    }

    private static void setPinEndY(int pin, int value) {
        pinEnd[pin * 3 + 1] = value;
    }

    private static void setPinEndZ(int pin, int value) {
        pinEnd[pin * 3 + 2] = value;
    }

    private static int getPinX(int pin) {
        return pinPos[pin * 3];
    }

    private static int getPinY(int pin) {
        return pinPos[pin * 3 + 1];
    }

    private static int getPinZ(int pin) {
        return pinPos[pin * 3 + 2];
    }

    private static int getPinVelX(int pin) {
        return pinVel[pin * 3];
    }

    private static int getPinVelY(int pin) {
        return pinVel[pin * 3 + 1];
    }

    private static int getPinVelZ(int pin) {
        return pinVel[pin * 3 + 2];
    }

    private static void setPinX(int pin, int value) {
        pinPos[pin * 3] = value;
    }

    private static void setPinY(int pin, int value) {
        pinPos[pin * 3 + 1] = value;
    }

    private static void setPinZ(int pin, int value) {
        pinPos[pin * 3 + 2] = value;
    }

    private static void setPinVelX(int pin, int value) {
        pinVel[pin * 3] = value;
    }

    private static void setPinVelY(int pin, int value) {
        pinVel[pin * 3 + 1] = value;
    }

    private static void setPinVelZ(int pin, int value) {
        pinVel[pin * 3 + 2] = value;
    }

    private static int sign(int value) {
        // Zero counts as positive.
        if(value >= 0) {
            return 1;
        }
        return -1;
    }

    private static int toAngleUnit(int degrees) {
        // A full turn is 256 units: 90 degrees gives 64.
        return degrees * 256 / 360;
    }

    /**
     * Places a slot's far sample point 40 units from its start, aimed by a tilt and a heading
     * chosen from its phase and frame. Slot 0 is skipped, so the ball keeps whatever end
     * point it already has.
     */
    private static void computeEndPoint(int pin) {
        if (pin == 0) {
            return;
        }
        int tilt = 0;
        int heading = 0;
        // Phases 0, 4 and 5 use tilt 64 with heading 0; phases above 5 leave both at 0. Frames
        // outside a case's table keep heading 0.
        switch (getPinPhase(pin)) {
        case 0: case 4: case 5: {
            tilt = 64;
        } break;
        case 1: {
            if (getPinFrame(pin) < 3 || getPinFrame(pin) > 5) {
                tilt = 32;
            } else {
                tilt = 96;
            }
            switch (getPinFrame(pin)) {
            case 0: {
                heading = 0;
            } break;
            case 1: {
                heading = 32;
            } break;
            case 2: {
                heading = 64;
            } break;
            case 3: {
                heading = 96;
            } break;
            case 4: {
                heading = 128;
            } break;
            case 5: {
                heading = 160;
            } break;
            case 6: {
                heading = 192;
            } break;
            case 7: {
                heading = 224;
            } break;
        default: {
            } break;
            }
        } break;
        case 2: {
            // Phase 2 has 14 frames (0 to 13), matching the 0..13 frame index that
            // updateEntities wraps.
            if (getPinFrame(pin) < 4 || getPinFrame(pin) > 11) {
                tilt = 0;
            } else {
                tilt = 128;
            }
            switch (getPinFrame(pin)) {
            case 0: {
                heading = 0;
            } break;
            case 1: {
                heading = 16;
            } break;
            case 2: {
                heading = 32;
            } break;
            case 3: {
                heading = 48;
            } break;
            case 4: {
                heading = 80;
            } break;
            case 5: {
                heading = 96;
            } break;
            case 6: {
                heading = 112;
            } break;
            case 7: {
                heading = 128;
            } break;
            case 8: {
                heading = 144;
            } break;
            case 9: {
                heading = 160;
            } break;
            case 10: {
                heading = 176;
            } break;
            case 11: {
                heading = 192;
            } break;
            case 12: {
                heading = 213;
            } break;
            case 13: {
                heading = 234;
            } break;
            default: {
            } break;
            }
        } break;
        case 3: {
            switch (getPinFrame(pin)) {
            case 0: {
                tilt = 107;
                heading = 128;
            } break;
            case 1: {
                heading = 128;
                tilt = 85;
            } break;
            case 2: {
                heading = 0;
                tilt = 43;
            } break;
            case 3: {
                heading = 0;
                tilt = 21;
            } break;
            default: {
                tilt = 64;
            } break;
            }
        } break;
        default: {
        } break;
        }
        // One lookup factor is divided out with >>6 and a product of two with >>12, so both
        // lookups share the same 64-based scale.
        setPinEndZ(pin, getPinZ(pin) + (toFixed(40) * sin(tilt) >> 6));
        setPinEndY(pin, getPinY(pin) + (toFixed(40) * Math.abs(cos(tilt)) * sin(heading) >> 12));
        setPinEndX(pin, getPinX(pin) + (toFixed(40) * Math.abs(cos(tilt)) * cos(heading) >> 12));
        // The end point is kept at or above the floor even when the tilt points downward.
        if (getPinEndZ(pin) < 0) {
            setPinEndZ(pin, 0);
        }
    }

    // checks whether any of the sample points of the two objects come within the given distance
    private static boolean collides(int pin, int other, int range) {
        final int pinStepX = (getPinEndX(pin) - getPinX(pin)) / 3;
        final int pinStepY = (getPinEndY(pin) - getPinY(pin)) / 3;
        final int pinStepZ = (getPinEndZ(pin) - getPinZ(pin)) / 3;
        final int otherStepX = (getPinEndX(other) - getPinX(other)) / 3;
        final int otherStepY = (getPinEndY(other) - getPinY(other)) / 3;
        final int otherStepZ = (getPinEndZ(other) - getPinZ(other)) / 3;
        for (int i = 0; i < (pin == 0 ? 1 : 3); ++i) {
            for (int j = 0; j < (other == 0 ? 1 : 3); ++j) {
                if (Math.abs(getPinX(pin) + i * pinStepX - getPinX(other) - j * otherStepX) <= range && Math.abs(getPinY(pin) + i * pinStepY - getPinY(other) - j * otherStepY) <= range && Math.abs(getPinZ(pin) + i * pinStepZ - getPinZ(other) - j * otherStepZ) <= range) {
                    return true;
                }
            }
        }
        return false;
    }

    // exchanges velocity between colliding objects; returns whether any collision happened
    private static boolean resolveCollisions(int pin) {
        boolean hit = false;
        int pinRadius = toFixed(7);
        int otherRadius = toFixed(7);
        int otherMass = 2;
        // A kind 7 slot never starts a collision.
        if (getPinMode(pin) == 7) {
            return false;
        }
        for (int i = 10; i >= 0; --i) {
            if (!handled[i] && getPinMode(i) != 8 && getPinMode(i) != 7 && i != pin) {
                if (i == 0) {
                    // ball collides with pins
                    if (getPinVelX(pin) != 0 || getPinVelY(pin) != 0 || (getPinVelX(i) == 0 && getPinVelY(i) == 0)) {
                        continue;
                    }
                    // Once the ball is in kind 3 or 4 it no longer hits pins.
                    if (getPinMode(0) == 3 || getPinMode(0) == 4) {
                        continue;
                    }
                    otherRadius = toFixed(13);
                    otherMass = 15;
                    computeEndPoint(pin);
                    computeEndPoint(i);
                    if (!collides(pin, i, pinRadius + otherRadius) || getPinY(i) > toFixed(1981)) {
                        continue;
                    }
                    // position a copy of dotSprite at the projected contact point
                    Actor actor = Actor.spawn(dotSprite, true);
                    projectPoint(fromFixed(getPinX(pin) + getPinVelX(pin)), fromFixed(getPinY(pin) + getPinVelY(pin)), getPinZ(pin) + getPinVelZ(pin));
                    actor.params[0] = (short) baseX;
                    actor.params[1] = (short) baseY;
                } else {
                    // Pin-to-pin contact needs the checked pin moving and the other completely
                    // still and not past the 1969 line.
                    if ((getPinVelX(pin) != 0 || getPinVelY(pin) != 0) && getPinY(i) <= toFixed(1969) && getPinVelX(i) == 0 && getPinVelY(i) == 0 && getPinVelZ(i) == 0) {
                        computeEndPoint(pin);
                        computeEndPoint(i);
                        if (!collides(pin, i, pinRadius + otherRadius)) {
                            continue;
                        }
                    } else {
                        continue;
                    }
                }
                hit = true;
                if (i != 0) {
                    handled[i] = true;
                }

                handled[pin] = true;

                int angleIndex = computeAngle(getPinX(i) - getPinX(pin), getPinY(i) - getPinY(pin));
                int nx = cos(angleIndex);
                int ny = sin(angleIndex);
                // Equal-weight pins (otherMass = 2) give impulse = relative normal speed / 2, so the mover
                // loses the whole normal component and the still pin gains it. With otherMass = 15 a pin
                // hit by the ball gains about 30/17 of the ball's normal speed.
                int impulse = 2 * (nx * getPinVelX(pin) + ny * getPinVelY(pin) - (nx * getPinVelX(i) + ny * getPinVelY(i))) / (2 + otherMass);

                // Each scale is done as multiply then divide in separate steps, so integer
                // rounding happens after every step. The 5/4 Y boost is applied before the
                // impulse; the 3/4 X and 7/8 Y damping come after.
                setPinVelY(pin, getPinVelY(pin) * 5);
                setPinVelY(pin, getPinVelY(pin) / 4);
                setPinVelX(pin, getPinVelX(pin) - fromFixed(fromFixed(impulse * otherMass * nx)));
                setPinVelY(pin, getPinVelY(pin) - fromFixed(fromFixed(impulse * otherMass * ny)));
                setPinVelX(pin, getPinVelX(pin) * 3);
                setPinVelX(pin, getPinVelX(pin) / 4);
                setPinVelY(pin, getPinVelY(pin) * 7);
                setPinVelY(pin, getPinVelY(pin) / 8);
                // Y speed never goes negative, so pins only travel down the lane.
                if (getPinVelY(pin) < 0) {
                    setPinVelY(pin, 0);
                }
                if (i == 0) {
                    // Uses the ball's Y speed: above 3350 the pin is thrown higher (Z speed 4, kind
                    // 1), otherwise lower (Z speed 2, kind 2). Either way the frame is 2 or 3 when
                    // moving right, 0 or 1 otherwise.
                    if (getPinVelY(0) > 3350) {
                        setPinMode(pin, 1);
                        setPinPhase(pin, 3);
                        if (getPinVelX(pin) > 0) {
                            setPinFrame(pin, randomRange(2, 3));
                        } else {
                            setPinFrame(pin, randomRange(0, 1));
                        }

                        setPinVelZ(pin, 4);
                        setPinVelY(pin, getPinVelY(pin) * 2);
                    } else {
                        setPinMode(pin, 2);
                        setPinVelZ(pin, 2);
                        setPinPhase(pin, 3);
                        if (getPinVelX(pin) > 0) {
                            setPinFrame(pin, randomRange(2, 3));
                        } else {
                            setPinFrame(pin, randomRange(0, 1));
                        }
                    }

                    // The ball receives only a quarter of the pin share. With otherMass = 15 this takes
                    // about 1/17 of its normal speed, so it keeps rolling.
                    setPinVelX(i, getPinVelX(i) + (fromFixed(fromFixed(impulse * 2 * nx)) >> 2));
                    setPinVelY(i, getPinVelY(i) + (fromFixed(fromFixed(impulse * 2 * ny)) >> 2));
                } else {
                    setPinVelX(i, getPinVelX(i) + fromFixed(fromFixed(impulse * 2 * nx)));
                    setPinVelY(i, getPinVelY(i) + fromFixed(fromFixed(impulse * 2 * ny)));

                    // Both pins' Y speeds are raised by half after a pin-to-pin hit.
                    setPinVelY(pin, getPinVelY(pin) * 3);
                    setPinVelY(pin, getPinVelY(pin) / 2);
                    setPinVelY(i, getPinVelY(i) * 3);
                    setPinVelY(i, getPinVelY(i) / 2);
                    pinSlowdown[i] = 0;
                    // Sets the next kinds of both pins from the kind of the one that was moving. A
                    // kind 5 pin hitting another stops the target dead.
                    switch (getPinMode(pin)) {
                    case 1:
                        if (getPinVelZ(pin) < 0) {
                            setPinMode(pin, 3);
                            setPinPhase(pin, 2);
                        }
                        setPinMode(i, 2);
                        setPinVelZ(i, 2);
                        break;
                    case 2:
                        if (getPinVelY(0) < 1060) {
                            setPinMode(pin, 5);
                            setPinMode(i, 6);
                        } else {
                            if (getPinVelY(pin) > 100) {
                                setPinMode(pin, 2);
                            } else {
                                setPinMode(pin, 3);
                            }
                            setPinMode(i, 3);
                        }
                        break;
                    case 3:
                    case 9:
                        setPinMode(i, 5);
                        setPinMode(pin, 5);
                        break;
                    case 5:
                        setPinMode(pin, 7);
                        setPinMode(i, 6);

                        setPinVelX(i, 0);
                        setPinVelY(i, 0);
                        break;
                    case 6:
                    case 7:
                        setPinMode(i, 6);
                        break;
                    default:
                        break;
                    }
                    if (getPinMode(i) == 0 && getPinVelX(i) != 0) {
                        setPinVelX(i, 0);
                    }
                }
                if (getPinVelY(pin) < 0) {
                    setPinVelY(pin, 0);
                }
                if (getPinVelY(i) < 0) {
                    setPinVelY(i, 0);
                }
            }
        }
        return hit;
    }

    /**
     * Zeroes a slot's position and velocity before clearing its remaining state.
     */
    private static void resetPin(int slot) {
        setPinX(slot, 0);
        setPinY(slot, 0);
        setPinZ(slot, 0);

        setPinVelX(slot, 0);
        setPinVelY(slot, 0);
        setPinVelZ(slot, 0);

        clearPinState(slot);
    }

    /**
     * Advances one frame and returns true when every pin is kind 0, 7 or 8. A nonzero tickParity only
     * moves pins and resolves hits, with no kind changes. Slots 10 down to 1 go first, then the
     * ball.
     */
    private static boolean updateEntities(int tickParity, boolean ignoreHits) {
        boolean allSettled = true;
        for (int i = 0; i <= 10; ++i) {
            handled[i] = false;
        }
        for (int i = 10; i > 0; --i) {
            // skip finished objects
            if (getPinMode(i) != 8) {
                // Collisions are resolved before the position step, so new speeds take effect in
                // the same frame.
                boolean collided = resolveCollisions(i);
                setPinX(i, getPinX(i) + getPinVelX(i));
                setPinY(i, getPinY(i) + getPinVelY(i));
                // rollSoundState latches to 1 on the first collision and is never cleared here.
                if (ignoreHits || rollSoundState != 0 || !collided) {
                    // do nothing
                } else {
                    rollSoundState = 1;
                }
                if (tickParity != 0 || getPinMode(i) == 8 || getPinMode(i) == 0) {
                } else {
                    // Past the 1969 line a pin is stopped and marked kind 8, which later frames
                    // skip entirely.
                    if (getPinY(i) > toFixed(1969)) {
                        setPinVelX(i, 0);
                        setPinVelY(i, 0);
                        setPinPhase(i, 2);
                        setPinMode(i, 8);
                    } else if (getPinVelX(i) == 0 && getPinVelY(i) == 0 && getPinMode(i) != 6) {
                        setPinMode(i, 7);
                        if (getPinPhase(i) == 3) {
                            setPinPhase(i, 2);
                        }
                        switch (getPinPhase(i)) {
                        case 0:
                            setPinPhase(i, 1);
                            break;
                        case 1:
                            setPinPhase(i, 2);
                            break;
                        default:
                            break;
                        }
                        setPinZ(i, getPinZ(i) + getPinVelZ(i));
                        setPinVelZ(i, getPinVelZ(i) - 2);
                        if (getPinZ(i) < 0) {
                            setPinVelZ(i, 0);
                            setPinZ(i, 0);
                        }
                    } else {
                        // Inside 90 units of the centre the per-kind behaviour runs; beyond it the
                        // pin is pushed back to the side below. Kind 9 pins always take the side
                        // path.
                        if (Math.abs(getPinX(i)) < toFixed(90) && getPinMode(i) != 9) {

                            switch (getPinMode(i)) {

                            case 1:
                                switch (getPinPhase(i)) {
                                case 0:
                                    // Adding 13 then dividing by 26 rounds the heading to the
                                    // nearest 26-unit step, e.g. 40 gives (40+13)/26 = 2. Results
                                    // past 13 are clamped, so there are 14 frames.
                                    int angleIdx = ((computeAngle(getPinVelX(i), getPinVelY(i)) + toAngleUnit(13)) / toAngleUnit(26)) & 0xff;
                                    if (angleIdx > 13) {
                                        angleIdx = 13;
                                    }
                                    setPinFrame(i, angleIdx);
                                    setPinPhase(i, 1);
                                    break;
                                case 1:
                                    setPinPhase(i, 2);
                                    angleIdx = getPinFrame(i);
                                    if (getPinVelX(i) < 0) {
                                        angleIdx--;
                                    } else {
                                        angleIdx++;
                                    }
                                    if (angleIdx > 13) {
                                        angleIdx = 0;
                                    }
                                    if (angleIdx < 0) {
                                        angleIdx = 13;
                                    }
                                    setPinFrame(i, angleIdx);
                                    break;
                                case 2:
                                    angleIdx = getPinFrame(i);
                                    if (getPinVelX(i) < 0) {
                                        angleIdx--;
                                    } else {
                                        angleIdx++;
                                    }
                                    if (angleIdx > 13) {
                                        angleIdx = 0;
                                    }
                                    if (angleIdx < 0) {
                                        angleIdx = 13;
                                    }
                                    setPinFrame(i, angleIdx);
                                    break;
                                case 3:
                                    if (getPinVelX(i) > 0) {
                                        setPinFrame(i, randomRange(2, 3));
                                    } else {
                                        setPinFrame(i, randomRange(0, 1));
                                    }
                                    break;
                                default:
                                    break;
                                }
                                setPinZ(i, getPinZ(i) + getPinVelZ(i));
                                setPinVelZ(i, getPinVelZ(i) - 2);

                                // On landing, a copy of dotSprite is dropped at the projected spot
                                // and the pin turns into a sliding kind 3.
                                if (getPinZ(i) <= 0) {
                                    setPinZ(i, 0);
                                    setPinVelZ(i, 0);
                                    Actor actor = Actor.spawn(dotSprite, true);
                                    projectPoint(fromFixed(getPinX(i) + getPinVelX(i)), fromFixed(getPinY(i) + getPinVelY(i)), 0);
                                    actor.params[0] = (short) baseX;
                                    actor.params[1] = (short) baseY;
                                    setPinMode(i, 3);
                                    pinSlowdown[i] = 0;
                                    setPinPhase(i, 2);
                                }

                                break;
                            case 2:
                                // pinSlowdown grows by one each frame and is subtracted from both
                                // speeds, so the slowdown accelerates: after three frames Y has
                                // lost 1+2+3 = 6.
                                pinSlowdown[i]++;
                                setPinVelX(i, getPinVelX(i) - sign(getPinVelX(i)) * pinSlowdown[i]);
                                setPinVelY(i, getPinVelY(i) - pinSlowdown[i]);
                                switch (getPinPhase(i)) {
                                case 0:
                                    if (getPinFrame(i) == 15) {
                                        // Adds 180 before rounding, so the frame faces away from
                                        // the direction of motion.
                                        int angleIdx = ((computeAngle(getPinVelX(i), getPinVelY(i)) + toAngleUnit(180) + toAngleUnit(13)) / toAngleUnit(26)) & 0xff;
                                        if (angleIdx > 13) {
                                            angleIdx = 13;
                                        }

                                        setPinFrame(i, angleIdx);
                                    } else {
                                        setPinPhase(i, 1);
                                    }
                                    break;
                                case 1:
                                    setPinPhase(i, 2);
                                    break;
                                case 2:
                                    break;
                                case 3:
                                    if (getPinVelX(i) > 0) {
                                        setPinFrame(i, randomRange(2, 3));
                                    } else {
                                        setPinFrame(i, randomRange(0, 1));
                                    }
                                    break;
                                default:
                                    break;
                                }

                                // Kind 2 switches to kind 5 once |X speed| + Y speed drops below
                                // 100.
                                if (Math.abs(getPinVelX(i)) + getPinVelY(i) < 100) {
                                    setPinMode(i, 5);
                                }

                                setPinZ(i, getPinZ(i) + getPinVelZ(i));
                                setPinVelZ(i, getPinVelZ(i) - 2);

                                if (getPinZ(i) < 0) {
                                    setPinVelZ(i, 0);
                                    setPinZ(i, 0);
                                }
                                break;
                            case 3:
                                switch (getPinPhase(i)) {
                                case 0:
                                    setPinPhase(i, 1);
                                    break;
                                case 1:
                                    setPinPhase(i, 2);
                                    break;

                                case 2:
                                    pinSlowdown[i]++;
                                    // Two scalings give about 0.73 per frame, e.g. 1000 becomes
                                    // 810 then 729.
                                    setPinVelX(i, 81 * getPinVelX(i) / 100);
                                    setPinVelX(i, getPinVelX(i) * 90 / 100);
                                    setPinVelY(i, getPinVelY(i) - pinSlowdown[i]);
                                    break;
                                case 4:
                                    setPinVelX(i, 0);
                                    setPinVelY(i, 0);
                                    break;

                                default:
                                    break;
                                }

                                // step the rotation frame in the direction of horizontal movement
                                int angleIdx = getPinFrame(i);
                                if (getPinVelX(i) < 0) {
                                    angleIdx--;
                                } else if (getPinVelX(i) > 0) {
                                    angleIdx++;
                                }
                                if (angleIdx > 13) {
                                    angleIdx = 0;
                                }
                                if (angleIdx < 0) {
                                    angleIdx = 13;
                                }
                                setPinFrame(i, angleIdx);
                                // A sliding pin slower than 100 in Y switches to kind 5 and
                                // restarts its pinSlowdown count.
                                if (getPinVelY(i) < 100) {
                                    setPinMode(i, 5);
                                    pinSlowdown[i] = 0;
                                    setPinZ(i, getPinZ(i) + getPinVelZ(i));
                                    setPinVelZ(i, getPinVelZ(i) - 2);
                                    if (getPinZ(i) < 0) {
                                        setPinVelZ(i, 0);
                                        setPinZ(i, 0);
                                    }
                                }

                                break;
                            case 5:
                                switch (getPinPhase(i)) {
                                case 0:
                                    setPinPhase(i, 1);
                                    break;
                                case 1:
                                case 5:
                                    setPinPhase(i, 2);
                                    break;

                                case 2:
                                    pinSlowdown[i]++;
                                    break;
                                default:
                                    break;
                                }
                                // X keeps 81% and Y only 20% per frame, e.g. Y 500 becomes 100
                                // then 20.
                                setPinVelX(i, 81 * getPinVelX(i) / 100);
                                setPinVelY(i, 20 * getPinVelY(i) / 100);

                                angleIdx = getPinFrame(i);
                                // Faster sideways motion turns the frame by up to 3 steps, so the
                                // wrap below uses loops instead of a single check.
                                if (getPinVelX(i) < -50) {
                                    angleIdx -= 3;
                                } else if (getPinVelX(i) < -15) {
                                    angleIdx -= 2;
                                } else if (getPinVelX(i) < 0) {
                                    angleIdx--;
                                } else if (getPinVelX(i) > 50) {
                                    angleIdx += 3;
                                } else if (getPinVelX(i) > 15) {
                                    angleIdx += 2;
                                } else if (getPinVelX(i) > 0) {
                                    angleIdx++;
                                }

                                while (angleIdx > 13) {
                                    angleIdx -= 14;
                                }
                                while (angleIdx < 0) {
                                    angleIdx += 14;
                                }
                                setPinFrame(i, angleIdx);

                                // pinSlowdown only grows in phase 2, so a kind 5 pin stops as kind 7
                                // after its ninth frame there.
                                if (pinSlowdown[i] > 8) {
                                    setPinMode(i, 7);
                                    setPinVelX(i, 0);
                                    setPinVelY(i, 0);
                                }

                                setPinZ(i, getPinZ(i) + getPinVelZ(i));
                                setPinVelZ(i, getPinVelZ(i) - 2);
                                if (getPinZ(i) < 0) {
                                    setPinVelZ(i, 0);
                                    setPinZ(i, 0);
                                }
                                break;
                            case 6:
                                setPinVelX(i, 20 * getPinVelX(i) / 100);
                                setPinVelY(i, 20 * getPinVelY(i) / 100);

                                switch (getPinPhase(i)) {
                                case 0:
                                case 5:
                                    setPinPhase(i, 1);
                                    break;
                                case 1:
                                    setPinPhase(i, 2);
                                    break;
                                case 2:
                                    pinSlowdown[i]++;
                                    if (getPinVelY(i) < 20) {
                                        setPinMode(i, 7);
                                    }
                                    break;
                                default:
                                    break;
                                }

                                setPinZ(i, getPinZ(i) + getPinVelZ(i));
                                setPinVelZ(i, getPinVelZ(i) - 2);
                                if (getPinZ(i) < 0) {
                                    setPinVelZ(i, 0);
                                    setPinZ(i, 0);
                                }
                                break;
                            case 7:
                                switch (getPinPhase(i)) {
                                case 0:
                                    setPinPhase(i, 1);
                                    break;
                                case 1:
                                    setPinPhase(i, 2);
                                    break;
                                default:
                                    break;
                                }
                                setPinVelX(i, 20 * getPinVelX(i) / 100);
                                setPinVelY(i, 20 * getPinVelY(i) / 100);
                                setPinZ(i, getPinZ(i) + getPinVelZ(i));
                                setPinVelZ(i, getPinVelZ(i) - 2);
                                if (getPinZ(i) < 0) {
                                    setPinVelZ(i, 0);
                                    setPinZ(i, 0);
                                }
                                break;
                            default:
                                break;
                            }
                        } else {
                            setPinZ(i, getPinZ(i) + getPinVelZ(i));
                            setPinVelZ(i, getPinVelZ(i) - 2);

                            if (getPinZ(i) < 0) {
                                setPinVelZ(i, 0);
                                setPinZ(i, 0);
                            }
                            // Here |X| is at least 90, so sign is never zero; the pin is held at
                            // 85 on its own side and slides on at 81% Y speed.
                            setPinX(i, toFixed(85) * sign(getPinX(i)));
                            setPinVelX(i, 0);
                            setPinVelY(i, 81 * getPinVelY(i) / 100);
                            int angleIdx = getPinFrame(i);
                            // Frames 4 and 11 are left unchanged; the others turn one step toward
                            // or away from the side depending on their group.
                            switch (angleIdx) {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                            case 7:
                            case 8:
                            case 9:
                            case 10:
                                angleIdx += sign(getPinX(i));
                                break;
                            case 5:
                            case 6:
                            case 12:
                            case 13:
                                angleIdx -= sign(getPinX(i));
                                break;
                            default:
                                break;
                            }
                            setPinFrame(i, angleIdx);
                            setPinMode(i, 9);

                            switch (getPinPhase(i)) {
                            case 0:
                                setPinPhase(i, 1);
                                break;
                            case 1:
                                setPinPhase(i, 2);
                                break;
                            default:
                                break;
                            }
                        }
                    }
                }
                // Pins of kind 0, 7 or 8 count as settled; any other kind keeps the frame going.
                if (allSettled && getPinMode(i) != 8 && getPinMode(i) != 7 && getPinMode(i) != 0) {
                    allSettled = false;
                }
            }
        }

        // Updates the player's bowling ball.
        int prevX = getPinX(0);
        int prevY = getPinY(0);
        setPinX(0, getPinX(0) + getPinVelX(0));
        setPinY(0, getPinY(0) + getPinVelY(0));

        // If the step brought the ball within 20 units of a standing pin from behind, it is pulled
        // back along its path to 20 units short of the pin. E.g. prev (0,100), now (10,140),
        // target 120 gives X = 0 + 20*10/40 = 5. Since the ball is within 20 units, moveY is at
        // least dy, so the divide is never by zero. Only the first such pin is applied.
        for (int i = 1; i <= 10; ++i) {
            if (getPinMode(i) == 0) {
                int range = toFixed(20);
                boolean near = (Math.abs(getPinY(i) - getPinY(0)) <= range) && (Math.abs(getPinX(i) - getPinX(0)) <= range);
                if (near) {
                    int targetY = getPinY(i) - toFixed(20);
                    int dy = targetY - prevY;
                    if (dy > 0) {
                        int moveX = getPinX(0) - prevX;
                        int moveY = getPinY(0) - prevY;
                        setPinX(0, prevX + dy * moveX / moveY);
                        setPinY(0, targetY);
                        break;
                    }
                }
            }
        }

        // At the lane end a random side is chosen; if pinPos[0] is still inside that side's bound
        // the ball is thrown sideways at 16 units as kind 4. Otherwise it sinks 4 per frame as
        // kind 3; from 0 it passes -19 after five frames and becomes kind 8.
        if (getPinY(0) >= toFixed(1981)) {
            int side;
            if ((side = randomRange(0, 1)) == 0 && pinPos[0] < toFixed(laneHalfWidth + 13) || side == 1 && pinPos[0] > toFixed(-laneHalfWidth - 13)) {
                setPinZ(0, -10);
                setPinY(0, toFixed(1981));
                setPinVelX(0, (side == 0 ? toFixed(16) : toFixed(-16)));
                setPinVelY(0, 0);
                setPinMode(0, 4);
            } else if (getPinZ(0) > -19) {
                setPinZ(0, getPinZ(0) - 4);
                setPinMode(0, 3);
                setPinVelX(0, 0);
                setPinVelY(0, 0);
            } else {
                setPinMode(0, 8);
            }
        } else if (Math.abs(pinPos[0]) > toFixed(laneHalfWidth)) {
            if (pinPos[0] > 0) {
                pinPos[0] += (toFixed(laneHalfWidth + 19) - pinPos[0]) / 5;
            } else {
                pinPos[0] += (toFixed(-laneHalfWidth - 19) - pinPos[0]) / 5;
            }
            pinVel[0] = 0;
            // Shake and sound fire only on the frame the ball first becomes kind 3, and only while
            // inGutter is zero.
            if (getPinMode(0) != 3 && inGutter == 0) {
                startShake(true, true, 3);
                playSound(-1);
            }
            setPinMode(0, 3);
        }
        // While the ball is kind 3 this key ends its roll at once and reports the frame as
        // settled.
        if (getPinMode(0) == 3 && isKeyJustPressed(328192)) {
            setPinMode(0, 8);
            allSettled = true;
        }
        return allSettled;
    }
}
