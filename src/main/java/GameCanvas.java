import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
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
    public static Image[] iconImages;
    public static Actor pointerSprite;
    public static int animTick;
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
    public static Actor powerBarSprite;
    public static Actor cueSprite;
    public static int pendingAction;
    public static boolean needsRedraw = true;
    public static String[] dialogLines = new String[7];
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
    public static int currentLevel3;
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
    public static byte[] lineBuffer = new byte[7];
    public static int lockMaskLow;
    public static int lockMaskHigh;
    public static int charIndex;
    public static int lastCharGroup;
    // Characters cycled through by each numeric key during text entry
    public static final char[][] keyChars = {{' ', '0'}, {'_', '1'}, {'a', 'b', 'c', '2'}, {'d', 'e', 'f', '3'},
            {'g', 'h', 'i', '4'}, {'j', 'k', 'l', '5'}, {'m', 'n', 'o', '6'}, {'p', 'q', 'r', 's', '7'},
            {'t', 'u', 'v', '8'}, {'w', 'x', 'y', 'z', '9'}};
    public static int lastKeyGroup;
    public static boolean keyRepeating;
    public static int focusRow;
    public static String debugText = "T_T";
    public static int savedStatPrimary;
    public static int savedStatSecondary;
    public static int savedStatTertiary;
    public static int savedBonusPoints;
    public static int slotIndexA;
    public static int slotIndexB;
    public static int slotIndexC;
    public static final int[] levelCapacities = {2, 50, 100, 200, 400};
    public static int[] gradientColors = {11521786, 3836663, 2912202, 2186153, 597303, 995420, 1655931, 2512791};
    public static byte[] keyState = new byte[3];
    public static int optionCount = 3;
    public static int cursorIndex;
    public static int homeState = 0;
    public static boolean firstFlag = false;
    public static int statIndex = 0;
    public static int rankTier = 0;
    public static String[] menuItems = new String[6];
    public static boolean editing;
    public static int ballOptionCount;
    public static int confirmedOption;
    public static short[] recentScores;
    public static int lockedIndex;
    public static String blankText;
    public static int defaultValueA;
    public static int defaultValueB;
    public static int bonusScore;
    public static int statPrimary;
    public static int statSecondary;
    public static int statTertiary;
    public static int bonusPoints;
    public static int maxStepA;
    public static int maxStepB;
    public static int maxStepC;
    public static int totalScore;
    public static int successCount;
    public static int tryCount;
    public static int winCount;
    public static int raceCount;
    public static int bestStreak;
    public static int medals;
    public static int cups;
    public static int selectedOption;
    public static byte[] missionData;
    public static int missionCount;
    public static int missionIndex;
    public static boolean missionCompleted;
    public static boolean missionNew;
    public static boolean hasSave;
    public static int choiceCount;
    public static int unlockedItem;
    public static byte[] conditions;
    public static int conditionCount;
    public static boolean textScrolls;
    public static int textLines;
    public static int[] indexBuffer;
    public static int saveSlot;
    public static int loadTimer;
    public static short[] animPos;
    public static int dialogState;
    public static String[] choiceTexts;
    public static byte[] missionFlags;
    public static int currentSound;
    public static int[] soundLengths;
    public static int soundTimer;
    public static boolean soundEnabled;
    public static int aiMode;
    public static int enemyCount;
    public static byte[] aiSettings;
    public static String[] playerNames;
    public static int lastMoveCount;
    public static boolean bonusRound;
    public static int tableLeft;
    public static int tableTop;
    public static int tableRight;
    public static int tableBottom;
    public static int tableDepth;
    public static boolean tableFlipped;
    public static int railWidth;
    public static boolean showGuide;
    public static Actor[] ballActors;
    public static int[] animIndex;
    public static int[] frameIndices;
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
    public static int nextX;
    public static int fieldWidth;
    public static int pinsBefore;
    public static int[] pinLayout;
    public static int[] ballY2;
    public static int[] ballVX;
    public static int[] angleTable;
    public static int[] ballVY;
    public static int[] levelMarks;
    public static boolean[] handled;
    public static int[] ballSpin;
    public static int collisionCount;
    public static int cushionHits;
    public static byte firstHitBall;
    public static int ballIndex;
    public static int sessionBonus;
    public static short[] rollTotals;
    public static byte[] frameBallCount;
    public static int[] flags;
    public static int[] rowOffsets;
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
    public static boolean flashing;
    public static boolean bannerFinished;
    public static boolean bannerLooping;
    public static int ballMode;
    public static int dropSpeed;
    public static short[] enemyData;
    public static short[][] enemyPaths;
    public static short[] activePath;
    public static boolean bossMode;
    public static boolean bossDefeated;
    public static boolean bossIntro;
    public static byte[][] pinsTypeA;
    public static byte[][] pinsTypeB;
    public static short[][] pinsTypeC;
    public static short[] pinsTypeD;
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
    public static boolean fullRedraw;
    public static int clipX;
    public static int clipStep;
    public static int clipY;
    public static int clipWidth;
    public static int clipHeight;
    public static final int[] textColors;
    public static final byte[] defaultSave;
    public static final byte[] defaultData;
    public static final byte[] trackTable;
    public static final byte[] helpTable;
    public static final byte[] storyData;
    public static final byte[] menuItemCodes;
    public static byte[] resourceFlags;
    public static int loadedSet;
    public static int loadedStage;
    public static int loadedTheme;
    public static int loadedBall;
    public static boolean soundPaused;
    public static int vibrateTimer;
    public static int vibrateDuration;
    public static int[] tableT;
    public static int[] tableU;
    public static int[] tableV;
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
    public static int lastOption;
    public static int Q_ANGLE;
    public static int currentPlayer;
    public static int lastMenuAction;
    public static int tutorialStep;
    public static int saveOption;
    public static int hintsLeft;
    // 按键响应相关
    public static int keysDown;
    public static int keysPressed;
    public static int keyLastPressed;
    public static int firstTapKey;
    public static int tapFrames;
    public static int keyInput;
    public static int keyStart;
    public static int cheatBuffer;
    public static boolean debugMode;
    public static boolean showLogo;
    private static final String recordName = "bo_save";
    private static final int TOTAL_RECORDS_LENGTH = 56 + 82;
    /* X position of the scrolling title banner */
    public static int screenSize = 128;
    public static Actor infoPanel;
    public static Actor downArrow;
    public static Actor helpPanel;
    public static Actor inputPanel;
    /* Text shown by the horizontal scroller */
    public static String currentText;
    public static int activeIndex;
    /* Horizontal scroller offset (sub-pixel) */
    public static int lastAction;
    /* Vertical scroll speed and offset (sub-pixel) */
    public static int pinsLeft;
    public static int bonusCount2;
    /* Range of visible slots */
    public static int firstSlot = 0;
    public static int endIndex = 3;
    /* Number of available portraits */
    public static int mode;
    public static boolean finished2;
    public static boolean bonusActive;
    public static long deadlineMillis;
    /* Set once the static part of a page has been drawn */
    public static boolean drawnOnce;
    public static boolean debugMode2;
    public static int anchorX;
    public static Graphics bufferGraphics;
    public static byte[] savedData;
    /* Selected list entry */
    public static int cursorPos2;
    public static int cursorSub;
    public static Image bgImage;
    public static int currentIndex;
    public static boolean flagF;
    public static byte currentRolls;
    public static int bgTileX;
    public static int bgTileY;
    public static int lastDirection;
    public static boolean selectionMade;
    public static int markCount;
    public static int bufferMode;
    public static int aimTarget;
    public static int aimTargetY;
    public static int steerInput;
    public static int visibleCount;
    public static int rowHeight;
    public static boolean listLocked;
    public static int listTop;
    public static int listBottom;
    public static int fireTimer;
    public static int exitCode;
    public static int[] spriteFrames;
    public static int spriteFrameCount;
    public static int aimX;
    public static boolean ballLaunched;
    public static Actor[] actors;
    public static Actor dialogPanel;
    public static Actor selectorSprite;
    public static Actor[] markerSprites;
    public static Actor[] ballSprites;
    public static Actor scoreDisplay;
    public static Actor directionSprite;
    public static Actor leftArrow;
    public static Actor rightArrow;
    public static Actor leftActor;
    public static Actor navActor;
    public static Actor dotSprite;
    public static Actor boardFrame;
    public static Image layerImage;
    public static int pathCount;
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
    public static int animFrame;
    public static int dropCount;
    public static int coinCount;
    public static int dragOffset;
    public static byte[] dataBuffer;
    public static int gridY;
    public static byte[] drawBuffer;
    public static byte[][] pageData;
    public static int cursorPos;
    public static boolean listRedraw;
    public static boolean redrawText = true;
    public static boolean challengePassed;
    public static int attempts;
    public static boolean screenDrawn;

    static {
        int[][] points = {{64, 86}, {52, 74}, {52, 68}, {64, 56}, {76, 68}, {76, 74}};
        editing = false;
        ballOptionCount = 6;
        confirmedOption = 0;
        recentScores = new short[10];
        lockedIndex = 0;
        blankText = "      ";
        defaultValueA = 74;
        defaultValueB = -29;
        conditions = new byte[3];
        textScrolls = false;
        indexBuffer = new int[3];
        animPos = new short[2];
        missionFlags = new byte[2];
        currentSound = -1;
        aiSettings = new byte[4];
        playerNames = new String[4];
        innerLevel = 0;
        nextX = 5060020;
        fieldWidth = 1023;
        // Rack positions as (x, depth) pairs
        pinLayout = new int[]{0, 1750, -18, 1790, 18, 1790, -36, 1830, 0, 1830, 36, 1830, -54, 1870, -18, 1870, 18, 1870, 54,
                1870};
        rollTotals = new short[4];
        frameBallCount = new byte[4];
        flags = new int[4];
        rowOffsets = new int[4];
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
        flashing = false;
        ballMode = -1;
        dropSpeed = 0;
        activePath = null;
        bossIntro = false;
        pinsTypeA = new byte[][]{{46, 42, 43}, {39, 40, 41}, {72, 73}, {2, 3, 4, 5}, {22, 23, 24}};
        pinsTypeB = new byte[][]{{2, 3}, {25, 26}, {37, 38}, {4, 5}, {17, 18}};
        pinsTypeC = new short[][]{{10, 36}, {7, 200, 800}, {516, 17, 66}, {138, 292}, {784, 208, 274, 148}};
        pinsTypeD = new short[]{46, 260, 164, 258, 13};
        stageIndex = 0;
        stageTimer = 0;
        messageIds = new int[4];
        bonusRules = new int[]{8, 64, 951, 130, 72, 821, 17, 202, 804, 260, 219, 544, 32, 479, 512};
        offscreenReady = false;
        lowMemory = false;
        fullRedraw = false;
        clipX = 0;
        clipStep = 1;
        textColors = new int[]{16777213, 14759904, 16224757, 8861007};
        byte[] codeBytes = {67, 65};
        defaultSave = new byte[]{53, 54, 24, 52, 70, 33, 35};
        defaultData = new byte[]{25, 26, 30, 28, 29, 31, 32, 33, 34, 35};
        trackTable = new byte[]{41, 42, 43, 44};
        helpTable = new byte[]{45, 47, 46, 48, 49, 50};
        storyData = new byte[]{52, 70, 59};
        menuItemCodes = new byte[]{15, 14, 17, 16};
        random = null;
        aiStep = 1;
        resourceFiles = new String[]{"/EN.pak"};
        localeFlags = new byte[]{2};
        cheatCodeList = new int[][]{{1, 16384, 32768, 32768, 16384}, {1, 16384, 16, 2048, 8192}, {1, 16384, 16384, 2048, 8192},
                {1, 16384, 16, 16384, 16}, {1, 32, 16384, 128, 16384, 32768}};
        languageIndex = 0;
        soundOn = false;
        lastOption = -1;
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
        boolean flag2 = false;
        try {
            switch (animTick) {
                case 0: // '\0'
                    loadTables("/0.pak");
                    loadProgress = 1;
                    break;

                case 1: // '\001'
                    openStream("/9.pak");
                    seekOffsetData();
                    loadProgress = 2;
                    break;

                case 2: // '\002'
                    seekEntry(2);
                    loadTileData();
                    loadProgress = 5;
                    break;

                case 3: // '\003'
                    loadMapData();
                    loadProgress = 10;
                    break;

                case 4: // '\004'
                    loadTileLayers();
                    loadProgress = 15;
                    break;

                case 5: // '\005'
                    loadSounds();
                    loadProgress = 20;
                    break;

                case 6: // '\006'
                    loadGraphics();
                    loadProgress = 25;
                    break;

                case 7: // '\007'
                    loadProgress = 30;
                    break;

                case 8: // '\b'
                    closeStream();
                    loadProgress = 35;
                    break;

                case 9: // '\t'
                    openStream("/2.pak");
                    seekOffsetData();
                    loadProgress = 40;
                    break;

                case 10: // '\n'
                    if (loadIndex < loadCount) {
                        // Entry sizes are taken in order from the open pack, so each sprite reads
                        // exactly its own bytes. The stream is closed only after the last entry.
                        int size = entrySize(loadIndex);
                        loadSprite(0 + loadIndex, size);
                        loadIndex++;
                        // Maps sprite progress into the 40–60 band of the bar: with loadCount 5
                        // and two sprites loaded, 40 + 20*2/5 = 48.
                        loadProgress = 40 + 20 * loadIndex / loadCount;
                        animTick--;
                    } else {
                        closeStream();
                        loadProgress = 60;
                        pointerSprite = new Actor(sprites[0]);
                    }
                    pendingAction = 0;
                    break;

                case 11: // '\013'
                    int percent;
                    if ((percent = runLoadStep()) < 100) {
                        animTick--;
                    }
                    // Maps the step's 0–100 percent into the 60–100 band: 50 percent shows 80.
                    loadProgress = 60 + 40 * percent / 100;
                    break;

                case 12: // '\f'
                    setViewPreset(0);
                    if (animIndex != null) {
                        animIndex = null;
                    }
                    animIndex = new int[11];
                    if (frameIndices != null) {
                        frameIndices = null;
                    }
                    frameIndices = new int[11];
                    // The rack table holds ten (x, depth) pairs in rows of 1, 2, 3 and 4 balls,
                    // with rows 40 deeper each time (1750 to 1870) and neighbours 36 apart in x.
                    // Entries 1..10 of animIndex and frameIndices receive the projections; index 0 stays 0.
                    for (int i1 = 1; i1 < 11; i1++) {
                        projectPoint(pinLayout[(i1 - 1) * 2], pinLayout[1], 0);
                        animIndex[i1] = baseX;
                        frameIndices[i1] = baseY;
                    }

                    flag2 = true;
                    break;

                default:
                    break;
            }
            // Every step that returns normally advances to the next one; cases 10 and 11 decrement
            // first so they repeat. An exception skips this line, so the failed step runs again on
            // the next frame.
            animTick++;
        } catch (Exception e) { }
        return flag2;
    }

    /**
     * Reads the mission table and the sprite-load masks, entries 5 and 6 of /9.pak.
     */
    private static void loadGraphics() throws Exception {
        loadMissions();
        readSpriteFrames();
    }

    // One step of the startup sequence; returns true when finished
    private static boolean advanceIntro() {
        boolean flag = false;
        try {
            switch (animTick) {
                case 0: // '\0'
                    messages = loadStringData(0);
                    animTick++;
                    break;

                case 1: // '\001'
                    hints = loadStringData(1);
                    animTick++;
                    break;

                case 2: // '\002'
                    openStream("/1.pak");
                    seekOffsetData();
                    // Entries of /1.pak are read in order: entry 0 here and entry 1 in the next
                    // step. The stream stays open until step 5.
                    int i = entrySize(0);
                    menuSprite = createSprite(i, 0xffffffff, 0);
                    animTick++;
                    break;

                case 3: // '\003'
                    // Built only once. If a renderer already exists, entry 1 is not read; step 5
                    // still closes the stream.
                    if (textRenderer == null) {
                        int k = entrySize(1);
                        textRenderer = createSprite(k, 0xffffffff, 0);
                        textRenderer.charSpacing = 7;
                        textRenderer.lineSpacing = 0;
                    }
                    animTick++;
                    break;

                case 4: // '\004'
                    if (bodyLabel == null) {
                        // Body text shares the text renderer object unless a label was already
                        // set.
                        bodyLabel = textRenderer;
                    }
                    animTick++;
                    break;

                case 5: // '\005'
                    closeStream();
                    animTick++;
                    break;

                case 6: // '\006'
                    accessRecordStore(false);
                    animTick++;
                    break;

                case 7: // '\007'
                    animTick++;
                    break;

                case 8: // '\b'
                    GameEngine.init(GloftMIB2.instance);
                    animTick++;
                    break;

                case 9: // '\t'
                    // The last step does not advance, so every call after completion keeps
                    // returning true.
                    flag = true;
                    break;

                default:
                    break;
            }
        } catch (Exception exception1) { }
        return flag;
    }

    /**
     * Reads exactly size bytes from the pack that is currently open, advancing its position.
     */
    private static Sprite createSprite(int size, int palette, int flags) throws Exception {
        Sprite sprite = new Sprite();
        byte abyte0[] = new byte[size];
        read(abyte0);
        sprite.load(abyte0, 0, palette, flags);
        return sprite;
    }

    private static boolean loadSprite(int slot, int size) throws Exception {
        return loadSprite(slot, size, -1, 0);
    }

    private static boolean loadSprite(int slot, int size, int palette, int flags) throws Exception {
        sprites[slot] = null;
        sprites[slot] = new Sprite();
        // The slot 2 palette is the chosen ball when bonusRound is set, otherwise
        // currentLevel3 - 1 (condition 1 gives palette 0). The value is also kept in ballIndex.
        if (slot == 2) {
            if (bonusRound) {
                palette = selectedOption;
            } else {
                palette = currentLevel3 - 1;
            }
            ballIndex = palette;
            new StringBuffer().append("ball loaded: ").append(ballIndex).toString();
        } else if (slot == 4) {
            palette = 0;
        }
        byte abyte0[] = new byte[size];
        read(abyte0);
        sprites[slot].load(abyte0, 0, palette, flags);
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
    private static void loadEnemyPacks() throws Exception {
        openStream("/4.pak");
        seekOffsetData();
        do {
            if (loadIndex >= loadCount) {
                break;
            }
            int i = entrySize(loadIndex);
            // A slot that is already filled is passed over by its byte count, so the stream stays
            // positioned at the next entry.
            if (sprites[loadIndex + 8] == null) {
                loadSprite(loadIndex + 8, i);
            } else {
                skipBytes((long) i);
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
     * A slot stays loaded if any of the first enemyCount mission entries names it. If any of
     * those entries is 0 or 1, every slot stays loaded. With bonusRound, the slot given by the
     * last digit of the condition count is kept as well.
     */
    private static boolean isPortraitInUse(int slot) {
        for (int i2 = 0; i2 < enemyCount; i2++) {
            if (aiSettings[i2] == slot || aiSettings[i2] == 0 || aiSettings[i2] == 1) {
                return true;
            }
        }
        if (bonusRound) {
            int i2 = readMapCell(currentLevel3, 8) % 10;
            // A derived value of 1 stays 1 only for player 0; any other player gets slot 0
            // instead.
            if (i2 == 1) {
                i2 = lockedIndex == 0 ? 1 : 0;
            }
            if (slot == i2) {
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
            } catch (Exception exception) { }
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
                    ((MIDlet) GloftMIB2.instance).platformRequest(GameEngine.platformUrl);
                } catch (Exception exception1) { }
                GameEngine.platformUrl = null;
                exiting = true;
                return;
            }
        } else {
            shutdown();
        }
    }

    private static void shutdown() {
        releaseResources();
        ((MIDlet) GloftMIB2.instance).notifyDestroyed();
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
                    graphics.drawImage(logoImage, 64, 64, 3);
                    break;
                case 2:
                    drawTitleScreen2();
                    break;
                case 3:
                    drawHelpPage();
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
                    handleLoadFlow();
                    break;
                case 8:
                    updateMenu();
                    break;
                case 10:
                    handleExitChoice();
                    break;
                case 11:
                    // Shows the text for 11 frames, then resets the load step counter and starts
                    // the loading sequence in state 4.
                    if (timer++ > 10) {
                        animTick = 0;
                        changeScene(4);
                        break;
                    }
                    fillScreen(1);
                    bodyLabel.drawBlock(graphics, hints[5], 64, 63, 118, 3);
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
                    drawIntroPage();
                    break;
                case 17:
                    drawListPage();
                    break;
                case 18:
                    drawMessagePage();
                    break;
                case 19:
                    showTrackMenu();
                    break;
                case 20:
                    onSlotSelect();
                    break;
                case 21:
                    editSecondName();
                    break;
                case 22:
                    editCurrentName();
                    break;
                case 23:
                    showOptionsMenu();
                    break;
                case 24:
                    showSlotMenu();
                    break;
                case 25:
                    drawResultPage();
                    break;
                case 26:
                    drawHintPage();
                    break;
                case 50:
                    runLoadingStep();
                    break;
                case 101:
                    drawTitleScreen();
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

    // 由 (dx, dy) 求角度, 一圈为 256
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

    // Angle in [lo, hi] whose tangent in tableV (x256) lies nearest ratio
    private static int angleSearch(int lo, int hi, int ratio) {
        while (hi - lo > 1) {
            int mid = (lo + hi) >> 1;
            if (tableV[mid] < ratio) {
                lo = mid;
            } else {
                hi = mid;
            }
        }
        return ratio - tableV[lo] <= tableV[hi] - ratio ? lo : hi;
    }

    // 按数值大小选择表项并移位, 查表求近似平方根
    private static int sinFromTable(int i_atan) {
        if (i_atan >= 65536) {
            if (i_atan >= 16777216) {
                if (i_atan >= 268435456) {
                    if (i_atan >= 1073741824) {
                        return sqrtTable[i_atan >> 24] << 8;
                    }
                    return sqrtTable[i_atan >> 22] << 7;
                }
                if (i_atan >= 67108864) {
                    return sqrtTable[i_atan >> 20] << 6;
                }
                return sqrtTable[i_atan >> 18] << 5;
            }
            if (i_atan >= 1048576) {
                if (i_atan >= 4194304) {
                    return sqrtTable[i_atan >> 16] << 4;
                }
                return sqrtTable[i_atan >> 14] << 3;
            }
            if (i_atan >= 262144) {
                return sqrtTable[i_atan >> 12] << 2;
            }
            return sqrtTable[i_atan >> 10] << 1;
        }
        if (i_atan >= 256) {
            if (i_atan >= 4096) {
                if (i_atan >= 16384) {
                    return sqrtTable[i_atan >> 8];
                }
                return sqrtTable[i_atan >> 6] >> 1;
            }
            if (i_atan >= 1024) {
                return sqrtTable[i_atan >> 4] >> 2;
            }
            return sqrtTable[i_atan >> 2] >> 3;
        }
        if (i_atan >= 0) {
            return sqrtTable[i_atan] >> 4;
        }
        return 0;
    }

    private static void writeByte(byte[] arrayOfByte, int ppos, byte ins) {
        arrayOfByte[ppos] = (byte) (ins & 0xff);
    }

    /**
     * All multi-byte values are big-endian, high byte first.
     */
    private static short getShort(byte[] arrayOfByte, int i) {
        return (short) ((arrayOfByte[i] & 0xFF) << 8 | arrayOfByte[(i + 1)] & 0xFF);
    }

    private static void putShort(byte[] arrayOfByte, int i, int j) {
        arrayOfByte[(i + 1)] = (byte) (j & 0xFF);
        arrayOfByte[i] = (byte) (j >> 8 & 0xFF);
    }

    private static int getInt(byte[] arrayOfByte, int i) {
        return arrayOfByte[(i + 3)] & 0xFF | (arrayOfByte[(i + 2)] & 0xFF) << 8 | (arrayOfByte[(i + 1)] & 0xFF) << 16 | (arrayOfByte[i] & 0xFF) << 24;
    }

    private static void putInt(byte[] arrayOfByte, int i, int j) {
        arrayOfByte[(i + 3)] = (byte) (j & 0xFF);
        arrayOfByte[(i + 2)] = (byte) (j >> 8 & 0xFF);
        arrayOfByte[(i + 1)] = (byte) (j >> 16 & 0xFF);
        arrayOfByte[i] = (byte) (j >> 24 & 0xFF);
    }

    private static String getString(byte[] arrayOfByte, int i, int j) {
        String str = "";

        for (int k = 0; k < j; k++) {
            str = new StringBuffer().append(str).append((char) (arrayOfByte[i] + 0x20)).toString();
            i++;
        }
        return str;
    }

    /**
     * Writes exactly j bytes as character minus 32, padding with 0 and truncating longer strings.
     * getString adds 0x20 back, so padding reads back as spaces.
     */
    private static void putString(byte[] arrayOfByte, int i, String str, int j) {

        for (int k = 0; k < j; k++) {
            if (k >= str.length()) {
                writeByte(arrayOfByte, i, (byte) 0);
            } else {
                writeByte(arrayOfByte, i, (byte) (str.charAt(k) - 32));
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
        new StringBuffer().append("record ").append(save ? "save" : "load").append("   size=").append(TOTAL_RECORDS_LENGTH).toString();
        byte abyte0[] = new byte[TOTAL_RECORDS_LENGTH];
        try {
            RecordStore recordstore = RecordStore.openRecordStore(recordName, true);
            if (recordstore.getNumRecords() <= 0) {
                if (!save) {
                    resetGameData();
                }
                packSaveData(abyte0);
                recordstore.addRecord(abyte0, 0, TOTAL_RECORDS_LENGTH);
                recordstore.getRecord(1, abyte0, 0);
                unpackSaveData(abyte0);
            } else if (save) {
                packSaveData(abyte0);
                recordstore.setRecord(1, abyte0, 0, TOTAL_RECORDS_LENGTH);
            } else {
                recordstore.getRecord(1, abyte0, 0);
                unpackSaveData(abyte0);
            }
            recordstore.closeRecordStore();
        } catch (Exception _ex) {
        }
    }

    private static final void resetGameData() {
        lastMenuAction = 0;
        tutorialStep = 0;
        resetProfile();
        resetMissions();
        hintsLeft = 1;
        initRecords();
        resetLockState();
        missionCompleted = false;
    }

    /**
     * Byte layout: 0 level, 1 sub-level, 2.. level data, 65.. settings, 70 hintsLeft, 71.. scores,
     * 127.. stats, 136 missionCompleted, 137 saveOption. unpackSaveData must use the same offsets. Values
     * are stored as signed bytes, so anything above 127 reads back negative.
     */
    private static final void packSaveData(byte[] b) {
        b[0] = (byte) lastMenuAction;
        b[1] = (byte) tutorialStep;
        writeProfile(b, 2);
        writeMissionState(b, 65);
        b[(40 + 30)] = (byte) hintsLeft;
        saveRecords(b, 71);
        writeLockState(b, 86 + 41);
        b[126 + 10] = (byte) (missionCompleted ? 1 : 0);
        b[(TOTAL_RECORDS_LENGTH - 1)] = (byte) saveOption;
    }

    private static final void unpackSaveData(byte[] b) {
        lastMenuAction = b[0];
        tutorialStep = b[1];
        readProfile(b, 2);
        readMissionState(b, 65);
        hintsLeft = b[40 + 30];
        loadRecords(b, 71);
        readLockState(b, 86 + 41);
        missionCompleted = b[126 + 10] == 1;
        saveOption = b[TOTAL_RECORDS_LENGTH - 1];
    }

    // Input Adapter
    private static void updateKeyEdges() {

        // keysPressed holds only bits that went from up to down since the last call; keysDown is
        // the full held set.
        keysPressed = ~keysDown & keyInput;
        keysDown = keyInput;

        tapFrames++;
        if (keysPressed != 0) {// 这一帧有新按下的键
            // Double tap: the same set of new bits again within 3 calls of the first (tapFrames is
            // 1..3 here) sets keyLastPressed for one frame. Any other press restarts the timing.
            if (firstTapKey != 0 && tapFrames < 4 && firstTapKey == keysPressed) {
                // 短时间内连按了同一个键
                keyLastPressed = keysPressed;
                firstTapKey = 0;
            } else {
                // 记下这次按键, 重新计时
                tapFrames = 0;
                keyLastPressed = 0;
                firstTapKey = keysPressed;
            }
        } else {
            if (keyLastPressed != 0) {
                keyLastPressed = 0;
            }
        }
    }

    // 处理在按住期间已松开的键
    private static void releaseKeys() {
        if (keyStart != 0) {
            keyInput &= ~keyStart;
        }
        keyStart = 0;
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

    // 返回新按下的数字键 0~9, 没有则返回 -1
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
     * A release that arrives before updateKeyEdges has seen the key down is parked in keyStart
     * instead of cleared, so a tap shorter than one frame still shows up as pressed for one frame;
     * releaseKeys clears it afterwards.
     */
    public final void keyReleased(int keyCode) {
        int k = mapKeyCode(keyCode);
        if ((keysDown & k) != 0) {
            keyInput &= ~k;
        } else {
            keyStart |= k;
        }

    }

    /**
     * Negative codes are the platform's arrow and soft keys. 48..57 are '0'..'9', 42 is '*' and 35
     * is '#'. Unknown codes map to 0 and are ignored.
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
            case 48:
                k = 16;
                break;
            case 49:
                k = 32;
                break;
            case 50:
                k = 64;
                break;
            case 51:
                k = 128;
                break;
            case 52:
                k = 256;
                break;
            case 53:
                k = 512;
                break;
            case 54:
                k = 1024;
                break;
            case 55:
                k = 2048;
                break;
            case 56:
                k = 4096;
                break;
            case 57:
                k = 8192;
                break;
            case 35:
                k = 32768;
                break;
            case 42:
                k = 16384;
                break;
            default:
                k = 0;
                break;
        }
        return k;
    }

    /**
     * 打开指定地址的输入流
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
     * 关闭输入流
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
     * 读取文件偏移表
     *
     * @throws Exception
     */
    private static void seekOffsetData() throws Exception {
        loadIndex = 0;
        loadCount = readShort();// 读取文件数量
        m_offsetBuffer = new int[loadCount + 1];
        m_offsetBuffer[0] = 0;
        for (int i = 1; i < loadCount + 1; i++) {
            m_offsetBuffer[i] = readStreamInt();
        }
    }

    /**
     * 跳过指定字节
     *
     * @throws Exception
     */
    private static void skipBytes(long value) throws Exception {
        while (value-- > 0) {
            resourceStream.readByte();
        }
    }

    /**
     * seek到指定文件的位置
     *
     * @param offsetIndex
     * @throws Exception
     */
    private static void seekEntry(int offsetIndex) throws Exception {

        skipBytes((long) m_offsetBuffer[offsetIndex]);
        loadIndex = offsetIndex;
    }

    private static int entrySize(int offsetIndex) {
        return m_offsetBuffer[offsetIndex + 1] - m_offsetBuffer[offsetIndex];
    }

    private static byte readStreamByte() throws Exception {
        return (byte) resourceStream.readByte();
    }

    private static void read(byte[] b) throws Exception {
        resourceStream.read(b);
    }

    private static short readShort() throws Exception {
        return (short) resourceStream.readShort();
    }

    private static int readStreamInt() throws Exception {
        return resourceStream.readInt();
    }

    // 读取字符串数据表
    private static String[] loadStringData(int resIndex) {
        new StringBuffer().append("load textblock ").append(resIndex).toString();

        String[] ret = null;
        try {
            openStream(resourceFiles[0]);
            seekOffsetData();
            skipBytes((long) m_offsetBuffer[resIndex]);
            short textCount = readShort();
            ret = new String[textCount];
            for (int i = 0; i < textCount; i++) {
                ret[i] = resourceStream.readUTF();
            }
            closeStream();// 关闭文件

        } catch (Exception e) {
        }

        if (resIndex == 1) {
            hints = ret;
            patchVersionText();
        }

        return ret;
    }

    /**
     * Replaces only the first occurrence. The text is returned unchanged when s1 is absent.
     */
    private static String replaceSubstring(String text, String s1, String s2) {
        try {
            int k = text.indexOf(s1);
            if (k >= 0) {
                return text.substring(0, k) + s2 + text.substring(k + s1.length());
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
            sVer = ((MIDlet) GloftMIB2.instance).getAppProperty("MIDlet-Version");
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
            int l_yuan = cheatCodeList[k][0];
            if ((cheatBuffer & cheatCodeList[k][l_yuan]) != 0) {
                //秘笈激活
                l_yuan++;
                //验证激活成功
                if (l_yuan == cheatCodeList[k].length) {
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
                            new StringBuffer().append("cheat--->Debug cheate mode:").append(debugMode).toString();
                        }
                    } else {
                        switch (k) {
                            case 1:
                                currentPlayer = enemyCount - 1;
                                for (int i = 0; i < enemyCount; i++) {
                                    frameBallCount[i] = (byte) 24;
                                    frameTotal[i] = (short) randomRange(50, 300);
                                }

                                chooseNextState();
                                break;
                            case 2:
                                if (aiMode == 2) {
                                    requestState(9);
                                    Q_ANGLE = 3;
                                } else {
                                    currentPlayer = enemyCount - 1;
                                    for (int i = 0; i < enemyCount; i++) {
                                        frameBallCount[i] = (byte) 24;
                                    }
                                    frameTotal[0] = 300;
                                    chooseNextState();
                                }
                                break;
                            case 3:
                                if (bonusRound) {
                                    bonusScore += 5000;
                                }
                                break;
                            default:
                        }
                    }
                    l_yuan = 1;
                }
            } else {
                l_yuan = 1;
            }

            cheatCodeList[k][0] = l_yuan;
        }
        cheatBuffer = 0;
    }

    private static void loadSounds() {
        try {
            openStream("/10.pak");
            seekOffsetData();
            soundData = new byte[13][];
            byte[] abyte1 = new byte[m_offsetBuffer[loadCount]];

            int[] mSoundPakOffset = m_offsetBuffer;
            read(abyte1);
            closeStream();
            int l1 = 0;
            do {
                if (l1 >= loadCount) {
                    break;
                }
                int i2 = 0;
                if ((i2 = mSoundPakOffset[l1 + 1] - mSoundPakOffset[l1]) > 0) {
                    soundData[l1] = new byte[i2];
                    System.arraycopy(abyte1, mSoundPakOffset[l1],
                            soundData[l1], 0, i2);
                }
                l1++;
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
        if (!showLogo) {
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
        lastAction = 0;
        // previousScreen must be taken before gameState is overwritten. Back actions on several
        // pages return to it.
        previousScreen = gameState;
        gameState = newScene;
        needsRedraw = true;
        /* timer is kept when entering or leaving state 8 */
        if (gameState != 8 && previousScreen != 8) {
            timer = 0;
        }
        /* specific reset for each entered scene */
        if (gameState == 3) {
            startLoading();
            drawImageLayer();
        } else if (gameState == 19) {
            showTrackList();
        } else if (gameState == 23) {
            showHelpList();
        } else if (gameState == 8) {
            resetTurn();
        } else if (gameState == 24) {
            selectFirstSlot();
        } else if (gameState == 105) {
            if (previousScreen != 8) {
                resetLevelState();
            }
        } else if (gameState == 20) {
            cursorPos2 = 0;
            cursorSub = 0;
            deadlineMillis = 0L;
            phase = 0;
        } else if (gameState == 6) {
            releaseImages();
            animTick = 0;
            stopSound(currentSound);
        } else if (gameState == 50 || gameState == 4) {
            anchorX = -20;
            anchorX = -20;
            animTick = 0;
            stopSound(currentSound);
        }
        /* Remember and stop the current sound, then play sound 12 */
        if (gameState == 8) {
            if (currentSound >= 0) {
                if (currentSound >= 0) {
                    // Only a non-negative sound is remembered in lastOption; otherwise the earlier
                    // value stays.
                    lastOption = currentSound;
                }
                stopSound(currentSound);
            }
            playSound(12);
        }
        /* drop the saved data buffer */
        if (previousScreen == 3 || previousScreen == 8) {
            savedData = null;
        }
    }

    public final void startGame2() {
        // Flags are reset before the thread starts, so run() begins with them cleared.
        saveOption = 0;
        hidden = false;
        exiting = false;
        Thread th = new Thread(this);
        th.start();
    }

    private static void drawBackground() {
        graphics.setColor(1);
        graphics.fillRect(0, 0, 128, 128);
        // The backdrop is drawn only for states up to 3, centred at x 64 with anchor 17 (HCENTER |
        // TOP).
        if (gameState <= 3) {
            graphics.drawImage(backdrop, 64, 0, 17);
        }
    }

    /* Title screen: background, scrolling banner and blinking prompt */
    private static void drawTitleScreen2() {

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
        if (!(hints[163] == null) && showLogo && !(screenSize < -385)) {

            bodyLabel.drawText(graphics, hints[163], screenSize, 3, 20);
            screenSize -= 2;
        }

        /* 2) Blinking prompt */
        {
            // The prompt is visible on 5 of every 8 frames.
            if (frameCounter % 8 > 2) {
                bodyLabel.drawText(graphics, messages[79], 64, 98, 17);
            }

        }

        /* 3) Go to state 3 when a key is pressed */
        if (hasKeyPressed()) {
            changeScene(3);
        }
        drawSoftKeys(null, null);
        if (!drawnOnce) {
            drawnOnce = true;
        }
    }

    /* Loads the backdrop image from /11.pak */
    private static void loadTitleImage() {
        Image image;
        try {
            openStream("/11.pak");
            seekOffsetData();
            byte[] data0 = new byte[entrySize(0)];
            read(data0);

            // Copies the decoded image into a mutable image of the same size so that backdrop has
            // its own Graphics.
            image = Image.createImage(data0, 0, data0.length);
            backdrop = Image
                    .createImage(image.getWidth(), image.getHeight());
            Graphics g2 = backdrop.getGraphics();
            g2.drawImage(image, 0, 0, 20);
            closeStream();

        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs one loading step per call and returns a progress value. pendingAction advances only after a
     * step completes without an exception, so a failed step is retried on the next call and that
     * call returns 0.
     */
    private static int runLoadStep() {
        int progress = 0;
        try {
            switch (pendingAction) {
                case 0:
                    loadTitleImage();//初始化标题画面资源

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
                    loadEnemyPacks();
                    progress = 15;
                    break;
                case 3:
                    openStream("/5.pak");
                    seekOffsetData();
                    progress = 20;
                    break;
                case 4:
                    if (loadIndex < loadCount) {
                        int esize = entrySize(loadIndex);
                        loadSprite(14 + loadIndex, esize);
                        loadIndex++;
                        // Cancels the pendingAction++ below so step 4 repeats, loading one sprite per
                        // call until loadIndex reaches loadCount. With loadCount 2 the calls
                        // return 21, 22, 23, then step 5 returns 33.
                        pendingAction--;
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
            pendingAction++;
        }
        catch (Exception e) {
        }
        new StringBuffer()
                .append("load menu data: ")
                .append(progress)
                .append("%").toString();
        return progress;
    }

    /* Releases the menu sprites and images */
    private static void releaseImages() {

        // Frees slots 14 and 15, which runLoadStep fills from 14 + loadIndex.
        for (int i = 0; i < 2; i++) {
            if (sprites[14 + i] != null) {
                sprites[14 + i].release();
                sprites[14 + i] = null;
            }//完全清除精灵图
        }
        /* dispose loaded images */
        backdrop = null;
        cursorSprite = null;
        infoPanel = null;
        downArrow = null;
        cueSprite = null;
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
        new Actor(sprites[14]);
        infoPanel = new Actor(sprites[14]);
        downArrow = new Actor(sprites[14]);
        helpPanel = new Actor(sprites[14]);
        inputPanel = new Actor(sprites[14]);
        new Actor(sprites[14]);
        cueSprite = new Actor(sprites[14]);

    }

    private static void startLoading() {

        bonusRound = false;
        debugMode2 = false;
        // Only the list length is taken from data here.
        byte[] data = savedData == null ? defaultData : savedData;
        if (savedData == null && !GameEngine.soundPlayer) {
            data = removeByte(defaultData, 30);
        }
        //初始化菜单资源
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
    private static void drawHelpPage() {

        // In this case the background is repainted every frame.
        if (tutorialStep == 0 && GameEngine.soundPlayer) {

            needsRedraw = true;
        }
        graphics.setClip(0, 75, 128, 37);
        drawImageLayer();
        graphics.setClip(0, 0, 128, 128);
        /* 1) Item list */
        byte[] data = savedData == null ? defaultData : savedData;
        drawVisibleItems(data, 78);
        needsRedraw = false;

        if (moveSelectionPage(data.length, 3)) {
            needsRedraw = true;
        }
        drawSoftKeys(messages[63], null);

        // cursorPos2 must stay below data.length.
        handleKeyPress(data[cursorPos2]);
        processCheats();

    }

    private static void drawResultPage() {

        /* 1) Background frame (neutral) */
        drawImageLayer();

        /* 2) Pick the message to show */
        int hintIndex = -1;
        if (previousScreen == 16 && storyData[cursorPos2] == 59) {

            hintIndex = 61;
        }

        /* 3) Centered message box */
        if (hintIndex >= 0) {

            int duboleWidth = bodyLabel.measureWidth(messages[hintIndex], 128);
            int messageHeight = 20 + 3;
            drawFrame(0, 64 - duboleWidth / 2 - 10, 128,
                      duboleWidth + messageHeight);
            bodyLabel.drawBlock(graphics, messages[hintIndex], 64, 64, 128, 3);
        }

        /* 4) Navigation softkeys */
        drawSoftKeys(null, messages[64]);

        /* 5) Key 131072: back to the previous screen */
        if (isKeyJustPressed(131072)) {
            changeScene(previousScreen);
        }
    }

    private static void drawSelectPage() {
        // The page size equals the list length, so every entry is visible at once.
        setListState(storyData.length, storyData.length, 12, 0);
    }

    private static void drawIntroPage() {

        if (!drawnOnce) {

            drawImageLayer();

            textRenderer.drawText(graphics, messages[32], 64, 3, 17);
            drawnOnce = true;

        }
        /* 1) Draw selectable list */
        drawVisibleItems(storyData, 54);

        /* 2) Handle scrolling / wrapping */
        moveSelectionPage(storyData.length, storyData.length);

        /* 3) Handle the highlighted entry */
        handleKeyPress(storyData[cursorPos2]);

        /* 4) Soft-key legend */
        drawSoftKeys(messages[63], messages[64]);

        /* 5) Key 131072: back to state 3 */
        if (isKeyJustPressed(131072)) {
            changeScene(3);
        }

    }

    private static void drawMessagePage() {

        /* 1) Header clear */
        if (needsRedraw) {
            graphics.setClip(0, 0, 128, 128);
            graphics.setColor(1);
            graphics.fillRect(0, 0, 128, 128);
            textRenderer.drawText(graphics, messages[34], 64, 3, 17);
        } else {
            graphics.setClip(0, 15, 128, 98);
            graphics.setColor(1);
            graphics.fillRect(0, 15, 128, 98);
            graphics.setClip(0, 0, 128, 128);
        }

        /* 2) Scrollable text body */
        drawScrollPanel(hints[6], 64, 15, 118, 98, 17);

        needsRedraw = false;

        /* 3) Navigation softkeys */
        drawSoftKeys(null, messages[64]);

        /* 4) Key 131072: back to state 3 */
        if (isKeyJustPressed(131072)) {

            changeScene(3);
        }
    }

    private static void drawListPage() {
        if (bonusActive) {
            if (needsRedraw) {
                graphics.setClip(0, 0, 128, 128);
                graphics.setColor(1);
                graphics.fillRect(0, 0, 128, 128);
                drawFrame(0, 0, 128, 118);
                textRenderer.drawText(graphics, messages[33], 64, 9, 17);
            }
            /* Text area (always redrawn) */
            graphics.setClip(textColors.length + 1, 15,
                             128 - (textColors.length + 1) * 2,
                             98);
            graphics.setColor(590651);
            graphics.fillRect(textColors.length + 1, 15,
                              128 - (textColors.length + 1) * 2,
                              98);

            graphics.setClip(0, 0, 128, 128);
        }
        else {

            if (needsRedraw) {
                graphics.setClip(0, 0, 128, 128);
                graphics.setColor(1);
                graphics.fillRect(0, 0, 128, 128);
                graphics.setClip(0, 0, 128, 128);
                graphics.setColor(1);
                graphics.fillRect(0, 0, 128, 128);
                textRenderer.drawText(graphics, messages[33], 64, 3, 17);
            }
            /* Text area (always redrawn) */
            graphics.setClip(0, 15, 128, 98);
            graphics.setColor(1);
            graphics.fillRect(0, 15, 128, 98);
            graphics.setClip(0, 0, 128, 128);

        }

        drawScrollPanel(messages[81], 64, 15, 118, 98, 17);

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
            dialogLines[k] = nameStr;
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
            putString(data, startIndex, dialogLines[i], 6);
            startIndex += 6;
        }
        for (int j = 0; j < 7; j++) {
            putShort(data, startIndex, recordScores[j]);
            startIndex += 2;
        }
    }

    private static void loadRecords(byte[] data, int startIndex) {

        for (int i = 0; i < 7; i++) {

            dialogLines[i] = getString(data, startIndex, 6);
            startIndex += 6;
        }
        for (int j = 0; j < 7; j++) {

            recordScores[j] = getShort(data, startIndex);

            startIndex += 2;
        }
    }

    /* Records page */
    private static void drawHintPage() {

        /* 1) Background and record table, drawn once */
        if (!drawnOnce) {
            graphics.setClip(0, 0, 128, 128);
            graphics.setColor(1);
            graphics.fillRect(0, 0, 128, 128);

            textRenderer.drawText(graphics, messages[31], 64, 4, 17);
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
        // with anchor 17 (HCENTER | TOP).
        rankx = x + 15 + 1;
        StringBuffer v1;
        v1 = new StringBuffer(2);
        v1.append(row + 1);
        if (localeFlags[0] == 4) {
            v1.append('\u00b0');
        }
        bodyLabel.drawText(graphics,
                    header ? messages[82] : v1
                    .toString(), rankx, header ? y + 1
                    : y, 17);
        bodyLabel.drawText(graphics,
                    header ? messages[83] : dialogLines[row].trim(), x + 31 + 23, header ? y + 1
                    : y, 17);
        if (header) {
            scoreStr = messages[84];
            y++;
        }
        else if (recordScores[row] < 0) {
            scoreStr = "---";
        }
        else {
            scoreStr = new StringBuffer().append(recordScores[row]).append("").toString();
        }
        bodyLabel.drawText(graphics, scoreStr, x + 31 + 47 + 19, y, 17);
        bodyLabel.setPalette(0);
    }

    private static boolean isNewRecordRow(int idx) {
        boolean result = false;
        if (recordFlags[idx] == 1) {
            result = true;
        }
        return result;
    }

    private static int insertRecord(short score, String playName) {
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
        for (int i2 = 6; i2 > index; i2--) {
            recordScores[i2] = recordScores[i2 - 1];
            dialogLines[i2] = dialogLines[i2 - 1];
            recordFlags[i2] = recordFlags[i2 - 1];
        }
        recordScores[index] = score;
        dialogLines[index] = playName;
        recordFlags[index] = 1;
        return index;
    }

    /* Inserts the players' scores into the records and marks new entries */
    private static void updateRecords(short[] scores, int playerNum) {
        // Flags are cleared first so that only entries from this round blink. scores must hold at
        // least playerNum values.
        for (int i = 0; i < 7; i++) {
            recordFlags[i] = 0;
        }
        for (int i2 = 0; i2 < playerNum; i2++) {
            int newIndex;
            if ((newIndex = insertRecord(scores[i2], getPlayerName(i2))) >= 0) {
                newRecord = true;
            }
        }

    }

    /* Sets the scrolling status text and resets its offset */
    private static void setStatusText(String linkStr) {
        if (linkStr == null || linkStr.length() == 0) {
            currentText = null;
            return;
        }
        if (currentText == null || !currentText.equals(linkStr)) {
            bodyLabel.measureText(linkStr);
            // The text width is stored in 1/256 px to match lastAction. It is measured only when
            // the text changes, but the offset resets on every call.
            activeIndex = Sprite.textWidth << 8;
        }
        currentText = linkStr;
        lastAction = 0;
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
            setStatusText((String)null);
            return;
        }
        if (currentText == null || !currentText.equals(msg)) {
            setStatusText(msg);
        }
        // The text starts at the right edge of the box and moves left by the offset, which is in
        // 1/256 px.
        int targetX = (x + w) - (lastAction >> 8);
        int sClipX = graphics.getClipX();
        int sClipY = graphics.getClipY();
        int sClipW = graphics.getClipWidth();
        int sClipH = graphics.getClipHeight();
        graphics.setClip(x, y - 3, w, h + 3);
        bodyLabel.drawText(graphics, currentText, targetX, y, 20);
        graphics.setClip(sClipX, sClipY, sClipW, sClipH);
        // Moves 20 px a frame (5 << 10 is 20 in 1/256 px) while the offset is under half the box
        // width, then 1 px a frame. lastAction >> 7 is twice the offset in pixels.
        int moveSpeed = lastAction >> 7 < w ? 5 << 10 : 256;
        lastAction += moveSpeed;
        // Wraps once the text has moved a full box width plus its own width, so it has fully left
        // on the left. With w 100 and a 60 px text the offset runs 0, 20, 40, 60, then 1 px a
        // frame until 160, then restarts.
        int limit = (w << 8) + activeIndex;
        if (lastAction >= limit) {
            lastAction = 0;
        }
    }

    /* Resets the vertical scroll speed and offset */
    private static void resetScrollSpeed() {
        pinsLeft = 512;
        bonusCount2 = 0;
    }

    /* Updates the vertical scroll; true once the text has scrolled past the box */
    private static boolean updateScroll(int h) {
        // Speed is in 1/512 px per frame and stays between 512 and 2560 (1 to 5 px). It rises by 1
        // px each frame while a key in this mask is held and falls back by 1 px otherwise.
        if (isKeyHeld(4160 | 3)) {
            if (pinsLeft < 5 << 9) {
                pinsLeft += 1 << 9;
            }
        }
        else if (pinsLeft > 1 << 9) {
            pinsLeft -= 1 << 9;
        }
        // Key mask 65 scrolls back toward the start, clamped at 0; otherwise the text keeps
        // advancing every frame.
        if (isKeyHeld(65)) {

            bonusCount2 -= pinsLeft;
            if (bonusCount2 < 0) {
                bonusCount2 = 0;
            }
        }
        else {

            bonusCount2 += pinsLeft;
        }
        // Because + binds tighter than <<, this compares against (h + lastTextHeight) pixels in
        // 1/512 px units. lastTextHeight comes from the most recent text measurement, so it refers
        // to whatever was measured last.
        if (bonusCount2 >= (h + Sprite.wrappedHeight << 9)) {
            return true;
        }
        return false;
    }

    private static void drawScrollPanel(String st, int x, int y, int w, int h, int anchor) {
        // Restarts from the bottom once the text has scrolled past the box.
        if (updateScroll(h)) {
            bonusCount2 = 0;
        }
        int sClipX = graphics.getClipX();
        int sClipY = graphics.getClipY();
        int sClipW = graphics.getClipWidth();
        int sClipH = graphics.getClipHeight();
        // The clip always spans the full 128 px width, whatever x and w are.
        graphics.setClip(0, y, 128, h);
        if (!needsRedraw && !finished2) {
            // Text starts at the bottom edge and rises as the offset grows. The cached layout is
            // reused unless a redraw is requested or finished2 is set, in which case the text is
            // wrapped again.
            textRenderer.drawTextWrapped(graphics, x, y + h - (bonusCount2 >> 9), h,
                           anchor, 0);
        }
        else {
            textRenderer.drawBlock(graphics, st, x, y + h -
                           ((bonusCount2) >> 9), w, anchor);
        }
        textRenderer.setPalette(0);
        graphics.setClip(sClipX, sClipY, sClipW, sClipH);
    }

    /* Draws a slot background and, if available, its portrait */
    private static void drawCharacter(int id, int x, int y) {
        sprites[0].drawCell(graphics, 0, 0, x, y, 0, 0, 0);//背景格子
        // sprites[8 + id] must be loaded for every id below mode.
        if (id >= 0 && id < mode && (bonusActive || !isMaskBitClear(id))) {
            sprites[8 + id].drawCell(graphics, 0, 0, x, y, 0, 0, 0);//头像
        }
    }

    /* Draws a row of slots, or the numbers of the entries placed in them */
    private static void drawSlots(byte[] state, int range, int centerX, int y, int spacing) {
        int eleWidth = 28;
        int curX = 0;
        int midIdx = range >> 1;
        if (state == null) {
            // Start x for a centred row of 28 px slots. With range 3, spacing 4 and centerX 64,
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
            // enemyCount elements. Numbers go in a two-column grid inside each slot: x = 24 + (z %
            // 2) * 17 + slot offset * 28, y = 20 + (z / 2) * 17.
            for (int z = 0; z < enemyCount; z++) {
                if (state[z] != -1 && state[z] >= firstSlot &&
                    state[z] < endIndex) {
                    bodyLabel.setPalette(1);
                    bodyLabel.drawText(graphics,
                                new StringBuffer().append("").append(
                            z + 1).toString(),
                                24 + z % 2 * 17 + (state[z] - firstSlot) * 28,
                                20 +
                                z / 2 * 17, 0);

                    bodyLabel.setPalette(0);
                }
            }
        }
    }

  // Quick sort of levelMarks, ordered by the start row of each entry
  private static void sortIndices( final int lo, final int hi )
  {
    // The pivot is taken from lo, which leaves lo as a hole. Entries are moved into the hole
    // alternately from the right and the left scan, and the pivot lands where the scans meet.
    // Entries whose start row equals the pivot's may end up on either side.
    final int x = GameCanvas.levelMarks[ lo ];
    final int key = GameCanvas.getPinY( x );

    int i = lo;
    int j = hi;

    while ( i < j )
    {
      while ( GameCanvas.getPinY( GameCanvas.levelMarks[ j ] ) >= key && i < j )
      {
        j--;
      }

      if ( i != j )
      {
        GameCanvas.levelMarks[ i ] = GameCanvas.levelMarks[ j ];
        i++;
      }

      while ( GameCanvas.getPinY( GameCanvas.levelMarks[ i ] ) <= key && i < j )
      {
        i++;
      }

      if ( i != j )
      {
        GameCanvas.levelMarks[ j ] = GameCanvas.levelMarks[ i ];
        j--;
      }
    }

    GameCanvas.levelMarks[ i ] = x;
    final int i2 = lo;
    final int j2 = hi;
    if ( i2 < i )
    {
      GameCanvas.sortIndices( i2, i - 1 );
    }
    if ( j2 > i )
    {
      GameCanvas.sortIndices( i + 1, j2 );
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

    int logicX = GameCanvas.randomRange( min, max );
    if ( logicX > 100 )
    {
      logicX = 100;
    }

    new StringBuffer().append( "AI power: min=" ).append( min )
        .append( " max=" ).append( max ).append( " power=" ).append( logicX )
        .toString();

    return logicX;
  }

  // Picks power, aim offset and spin for the computer's next shot
  private static void computeAiShot()
  {
    GameCanvas.aimTargetY = GameCanvas.aiPower( GameCanvas.aiLevel );

    if ( ( GameCanvas.fieldWidth & 0x324 ) == 0 )
    {
      // The offset spread is 65 / (aiLevel / 4 + 1): 65 for levels 0 to 3, 32 for 4 to 7, and 21
      // for 8 to 11. With none of the 0x324 bits set the offset is only negative, with none of the
      // 0xca bits set it is only positive, and otherwise it can fall on either side.
      GameCanvas.aimTarget = GameCanvas.randomRange(
          -65 / ( GameCanvas.aiLevel / 4 + 1 ), 0 );
    }
    else
      if ( ( GameCanvas.fieldWidth & 0xca ) == 0 )
      {
        GameCanvas.aimTarget = GameCanvas.randomRange( 0, 65 /
            ( GameCanvas.aiLevel / 4 + 1 ) );
      }
      else
        GameCanvas.aimTarget = GameCanvas.randomRange( -65 /
            ( GameCanvas.aiLevel / 4 + 1 ), 65 /
            ( GameCanvas.aiLevel / 4 + 1 ) );

    final int targetSlot = GameCanvas.findOpenSlot();
    // The direction error is drawn from about ±(65 - 7 * aiLevel), for example ±30 at level 5. It
    // is halved on an odd roll; the mask and OR reduce currentRolls to its low bit.
    int dirError = GameCanvas.randomRange( -( 65 - GameCanvas.aiLevel * 7 ),
        65 - GameCanvas.aiLevel * 7 ) /
        ( ( GameCanvas.currentRolls & 0x1 | 0x0 ) + 1 );

    // When frameTotal[0] leads frameTotal[1] by 15 or more, the error is halved and power is
    // pulled toward the band from 75 to 84.
    if ( GameCanvas.frameTotal[ 0 ] >= GameCanvas.frameTotal[ 1 ] + 15 )
    {
      dirError /= 2;
      if ( GameCanvas.aimTargetY >= 85 )
      {
        GameCanvas.aimTargetY -= 5;
      }
      else
        if ( GameCanvas.aimTargetY < 75 )
        {
          GameCanvas.aimTargetY += 10;
        }
    }

    if ( ( GameCanvas.currentRolls & 0x1 | 0x0 ) == 1 )
    {
      GameCanvas.aimTargetY = GameCanvas.minimum( 84, GameCanvas.aimTargetY );
    }
    new StringBuffer().append( "AI dir error=" ).append( dirError )
        .toString();
    // pinLayout is read with stride 2 per slot, and the first entry of the pair is the target x.
    GameCanvas.bgTileX = GameCanvas.pinLayout[ targetSlot * 2 ] -
        GameCanvas.aimTarget + dirError;
    GameCanvas.bgTileY = 1700;
    if ( GameCanvas.aimTargetY <= 85 && GameCanvas.aiLevel > 5 &&
        ( GameCanvas.currentRolls & 0x1 | 0x0 ) == 0 )
    {
      // Spin only happens on even rolls above level 5 at power 85 or less. The seed is 0 to 3 with
      // the sign opposite to bgTileX, so subtracting it moves bgTileX further from zero. A bgTileX
      // of exactly zero moves negative.
      GameCanvas.steerInput = GameCanvas.randomRange( 0, 4 ) *
          ( GameCanvas.bgTileX > 0 ? -1 : 1 );
      GameCanvas.bgTileX += GameCanvas.steerInput * -1;
      new StringBuffer().append( "AI spin =" ).append( GameCanvas.steerInput )
          .toString();
    }
    else
    {
      GameCanvas.steerInput = 0;
    }

    // markCount and bufferMode are copied only after normalizeShot, so they hold the values it
    // leaves.
    GameCanvas.normalizeShot();
    GameCanvas.markCount = GameCanvas.bgTileX;
    GameCanvas.bufferMode = GameCanvas.bgTileY;
  }

  private static int findOpenSlot()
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

  private static void resetTurn()
  {
    // On first use savedData becomes defaultSave without entry 54. This is skipped only when
    // bonusRound and bonusActive are both set.
    if ( GameCanvas.savedData == null && ( !bonusRound || !bonusActive ) )
    {
      GameCanvas.removeByte( GameCanvas.defaultSave, 54 );
    }

    GameCanvas.cursorPos2 = 0;
    GameCanvas.selectionMade = false;
  }

  private static void loadSaveState()
  {
    Actor.frozen = true;
    // bonusActive takes precedence over bonusRound. ImageStrip.loading stays true only while one
    // of the two is applied.
    if ( bonusActive && GameCanvas.needsRedraw )
    {
      updateOverlay();
    }
    else
      if ( bonusRound && GameCanvas.needsRedraw )
      {
        drawLevelHeader();
      }
    Actor.frozen = false;
  }

  private static void drawBanner( final byte [ ] items )
  {
    GameCanvas.drawFrame( 0, 16, 128, 96 );
    drawRowLabels( items );
    GameCanvas.drawSoftKeys( messages[ 63 ], messages[ 64 ] );
  }

  private static void returnToMenu()
  {
    if ( GameCanvas.bonusActive )
    {
      GameCanvas.changeScene( 7 );
    }
    else
    {
      GameCanvas.changeScene( 105 );
      GameCanvas.flagF = true;
    }
    GameCanvas.resetKeyState();
    GameCanvas.selectionMade = false;
  }

  private static void updateMenu()
  {

    // The save state is applied once per entry into the menu; handleKeyPress and returnToMenu
    // clear selectionMade so that it is applied again.
    if ( !GameCanvas.selectionMade )
    {
      loadSaveState();
      GameCanvas.selectionMade = true;
    }

    // The list shown is savedData once resetTurn has built it, and defaultSave before that.
    final byte [ ] items =
                         GameCanvas.savedData == null ? GameCanvas.defaultSave
                             :
                               ( GameCanvas.savedData );


    drawBanner( items );
    moveCursorWrap( items.length );
    handleKeyPress( items[ GameCanvas.cursorPos2 ] );

    if ( GameCanvas.isKeyJustPressed( 131072 ) )
    {
      returnToMenu();
    }
  }

  public final void hideNotify()
  {
    if ( GameCanvas.currentSound >= 0 )
    {
      if ( GameCanvas.currentSound >= 0 )
      {
        // The sound is remembered in lastOption so that showNotify can resume it.
        GameCanvas.lastOption = GameCanvas.currentSound;
      }
      stopSound( GameCanvas.currentSound );
    }
    GameCanvas.hidden = true;
    GameCanvas.resetKeyState();
  }

  public final void showNotify()
  {
    GameCanvas.selectionMade = false;
    GameCanvas.needsRedraw = true;
    GameCanvas.flagF = true;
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
            GameCanvas.lastOption >= 0 &&
            ( GameCanvas.gameState != 17 || GameCanvas.previousScreen != 8 ) &&
            ( GameCanvas.gameState != 50 || GameCanvas.previousScreen != 10 ) )
        {
          GameCanvas.playSound( GameCanvas.lastOption );
          GameCanvas.lastOption = -1;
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
    // The border is as thick as textColors has entries, and each entry is the color of one line,
    // from the outer edge inward.
    final int border = GameCanvas.textColors.length;

    // The interior adds 1 to the width and height because the border lines are drawn inclusive at
    // x + w and y + h.
    GameCanvas.fillRect( x + border, y + border, 1 + ( w - ( border << 1 ) ), 1 +
        ( h - ( border << 1 ) ), 590651 );

    for ( int i = 0; i < border; i++ )
    {
      graphics.setColor( GameCanvas.textColors[ i ] );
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
        ( ( !GameCanvas.bonusActive ) && GameCanvas.gameState == 8 ) )
    {
      graphics
          .setColor( 1 );
      graphics
          .fillRect( 0, 119, 128, 9 );
    }

    if ( left != null )
    {
      GameCanvas.bodyLabel.drawText( graphics, left, 1,
          125, 36 );
    }
    if ( right != null )
    {
      GameCanvas.bodyLabel.drawText( graphics, right, 127,
          125, 40 );
    }

    graphics.setClip( x, y, width, height );
  }

  private static void drawHud2()
  {
    if ( GameCanvas.gameState == 7 )
    {
      // The left icon is hidden for lastDirection 8 and 30. The right icon is icon 11 for
      // lastDirection 20 and 3, and otherwise icon 10 unless aiMode is 2 or isSpecialMode is true.
      switch ( GameCanvas.lastDirection )
      {
        case 8:

        case 30:
          break;
        default:
          GameCanvas.sprites[ 0 ].drawCell( graphics, 9, 0, 4, 124, 0, 0, 0 );
          break;
      }

      switch ( GameCanvas.lastDirection )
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
          if ( GameCanvas.lastDirection == 20 ||
              GameCanvas.lastDirection == 3 )
          {
            GameCanvas.sprites[ 0 ].drawCell( graphics, 11, 0, 119, 121, 0, 0, 0 );
          }
          else
            if ( GameCanvas.aiMode != 2 && !( isSpecialMode() ) )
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
    // The result is always one entry shorter than source and is also stored in savedData, so
    // source must contain value.
    GameCanvas.savedData = new byte[ source.length - 1 ];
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
        GameCanvas.savedData[ j ] = source[ i ];
      }
      i++;
      j++;
    }

    return GameCanvas.savedData;
  }

  private static void setListState( final int textSize, final int maxItems, final int rowHeight2, final int initialCursor )
  {
    GameCanvas.visibleCount = maxItems;
    GameCanvas.rowHeight = rowHeight2;
    GameCanvas.cursorPos2 = initialCursor;
    GameCanvas.cursorSub = 0;
  }

  private static void drawListItems( final byte [ ] items )
  {
    for ( int idx = GameCanvas.cursorSub; idx < GameCanvas.cursorSub +
        GameCanvas.visibleCount; idx++ )
    {
      final String text = GameCanvas.messages[ items[ idx ] & 0xFF ];

      String newStr;
      newStr = GameCanvas.decorateLabel( items[ idx ], text );

      drawPanelTop( 3, 128, 3604570, 3604570 );
      GameCanvas.textRenderer.drawText( graphics, newStr, 64,
          6, 3 );
    }
    if ( !GameCanvas.listLocked && items.length > GameCanvas.visibleCount )
    {
      GameCanvas.helpPanel.paintAt( graphics, 2, 1, 3 );
      GameCanvas.inputPanel.paintAt( graphics, 3, 121, 3 );
    }
  }

  private static void drawScrollArrows( final int centerX, final int top, final int bottom )
  {
    // Each arrow gets a 9 by 6 pixel clip around centerX - 4, and the background is redrawn inside
    // it so that the old arrow is erased. The upper box covers top - 5 to top, and the lower box
    // covers bottom + 4 to bottom + 9.
    graphics.setClip( centerX - ( 2 + 2 ), top - ( 4 + 1 ),
        1 + ( 2 + 2 ) + ( 2 + 2 ), 5 + 1 );
    drawBackground();
    GameCanvas.infoPanel.paintAt( graphics, 0, centerX, top );

    graphics.setClip( centerX - ( 2 + 2 ), bottom + ( 2 + 2 ),
        1 + ( 2 + 2 ) + ( 2 + 2 ), 5 + 1 );
    drawBackground();
    GameCanvas.downArrow.paintAt( graphics, 1, centerX, bottom );
  }

  private static void drawVisibleItems( final byte [ ] items, final int startY )
  {
    if ( GameCanvas.needsRedraw )
    {

      int rowY = startY;
      String newStr;
      for ( int idx = GameCanvas.cursorSub; idx < GameCanvas.cursorSub +
          GameCanvas.visibleCount; idx++ )
      {
        final String text = GameCanvas.messages[ items[ idx ] & 0xFF ];

        // The row under the cursor, or the only row when one is visible, uses palette 1. Entry 30
        // overrides this with palette 2, and both are reset to palette 0 after drawing.
        if ( GameCanvas.cursorPos2 == idx ||
            GameCanvas.visibleCount == 1 )
        {
          GameCanvas.textRenderer.setPalette( 1 );
        }

        newStr = GameCanvas.decorateLabel( items[ idx ], text );

        if ( items[ idx ] == 30 )
        {
          GameCanvas.textRenderer
              .setPalette( 2 );
        }

        if ( items[ idx ] == 30 && GameCanvas.tutorialStep == 0 &&
            GameEngine.soundPlayer )
        {
          GameCanvas.textRenderer.drawText( graphics, newStr,
              55, rowY, 3 );
        }
        else
        {
          // Entry 26 shows missionIndex as a percentage of missionCount; 3 of 12 shows 25%.
          GameCanvas.textRenderer.drawText( graphics, newStr + ( items[ idx ] ==
              26 ?
                  new StringBuffer().append( " ^2" )
                      .append( GameCanvas.missionIndex *
                          100 / GameCanvas.missionCount ).append( "%^0" )
                      .toString() : "" ), 64,
              rowY, 3 );
        }

        if ( items[ idx ] == 30 )
        {
          GameCanvas.textRenderer.setPalette( 0 );
        }

        if ( GameCanvas.cursorPos2 == idx ||
            GameCanvas.visibleCount == 1 )
        {
          GameCanvas.textRenderer.setPalette( 0 );
        }

        // blinking marker beside the entry
        if ( items[ idx ] == 30 &&
            GameCanvas.timer % 9 > 5 &&
            GameCanvas.tutorialStep == 0 && GameEngine.soundPlayer )
        {
          if ( GameCanvas.bgImage == null )
          {
            try
            {
              GameCanvas.bgImage = Image.createImage( "/n" );
            }
            catch ( final IOException ex )
            {
              final IOException error = ex;
              ex.printStackTrace();
            }
          }
          GameCanvas.graphics.drawImage(
              GameCanvas.bgImage, 126,
              rowY - 2, 24 );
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

  private static boolean moveSelectionVertical( final int count )
  {

    if ( GameCanvas.isKeyJustPressed( 260 ) )
    {
      GameCanvas.cursorPos2--;

      // Wrapping up moves the window to the end; with 10 items and 4 visible, the cursor becomes 9
      // and cursorSub becomes 6.
      if ( GameCanvas.cursorPos2 < 0 )
      {
        GameCanvas.cursorPos2 = count - 1;
        GameCanvas.cursorSub = GameCanvas.cursorPos2 -
            GameCanvas.visibleCount + 1;
      }

      if ( GameCanvas.cursorPos2 < GameCanvas.cursorSub )
      {
        GameCanvas.cursorSub--;
      }
      return true;
    }
    else
      if ( GameCanvas.isKeyJustPressed( 1032 ) )
      {
        GameCanvas.cursorPos2++;

        if ( GameCanvas.cursorPos2 > count - 1 )
        {
          GameCanvas.cursorPos2 = 0;
          GameCanvas.cursorSub = 0;
        }


        if ( GameCanvas.cursorPos2 -
            GameCanvas.cursorSub >= GameCanvas.visibleCount )
        {
          GameCanvas.cursorSub++;
        }
        return true;
      }
    return false;
  }

  private static boolean moveSelectionPage( final int count, final int pageSize )
  {

    if ( GameCanvas.isKeyJustPressed( 65 ) )
    {
      GameCanvas.cursorPos2--;

      if ( GameCanvas.cursorPos2 < 0 )
      {
        GameCanvas.cursorPos2 = count - 1;
        GameCanvas.cursorSub = GameCanvas.cursorPos2 - pageSize + 1;
      }
      else
      {
        // The window is centered on the cursor. With a page of 4 and the cursor at 5, cursorSub is
        // 3. A page that holds the whole list forces cursorSub to 0.
        GameCanvas.cursorSub = GameCanvas.cursorPos2 - pageSize / 2;
      }

      if ( GameCanvas.cursorSub < 0 || pageSize >= count )
      {
        GameCanvas.cursorSub = 0;
      }
      return true;
    }
    else
      if ( GameCanvas.isKeyJustPressed( 4098 ) )
      {
        GameCanvas.cursorPos2++;

        if ( GameCanvas.cursorPos2 > count - 1 )
        {
          GameCanvas.cursorPos2 = 0;
          GameCanvas.cursorSub = 0;
        }
        else
        {
          GameCanvas.cursorSub = GameCanvas.cursorPos2 - pageSize / 2;
        }

        // The window is kept from running past the end, so its upper limit is count - pageSize.
        if ( GameCanvas.cursorSub > count - pageSize )
        {
          GameCanvas.cursorSub = count - pageSize;
        }
        if ( GameCanvas.cursorSub < 0 || pageSize >= count )
        {
          GameCanvas.cursorSub = 0;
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
            GameCanvas.messages[ GameCanvas.showLogo ? 65 : 67 ];
      // hintsLeft cycles through 0, 1 and 2, which show messages 72, 73 and 74 in turn.
      case 70:
        final String text2 = baseText + ":";
        if ( GameCanvas.hintsLeft == 0 )
        {
          return text2 + GameCanvas.messages[ 72 ];
        }
        else
        {
          if ( GameCanvas.hintsLeft == 1 )
          {
            return text2 + GameCanvas.messages[ 73 ];
          }
          else
          {
            return text2 + GameCanvas.messages[ 74 ];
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
      final String newStr = GameCanvas.decorateLabel( items[ i ], text );
      if ( GameCanvas.cursorPos2 == i )
      {
        GameCanvas.textRenderer
            .setPalette( 2 );
        GameCanvas.textRenderer.drawText(
            graphics,
            new StringBuffer().append( "" ).append( newStr ).append( "" )
                .toString(), 64, baseY,
            17 );
        GameCanvas.textRenderer.setPalette( 0 );
      }
      else
      {
        GameCanvas.textRenderer.drawText( graphics, newStr,
            64, baseY,
            17 );
      }
      i++;
    }
  }

  private static boolean moveCursorWrap( final int count )
  {
    if ( GameCanvas.isKeyJustPressed( 65 ) )
    {
      GameCanvas.cursorPos2--;
      if ( GameCanvas.cursorPos2 < 0 )
      {
        GameCanvas.cursorPos2 = count - 1;
      }
      return true;
    }

    if ( GameCanvas.isKeyJustPressed( 4098 ) )
    {
      GameCanvas.cursorPos2++;
      if ( GameCanvas.cursorPos2 >= count )
      {
        GameCanvas.cursorPos2 = 0;
      }
      return true;
    }

    return false;
  }

  // Runs the action of the selected menu entry when it is confirmed
  private static boolean handleKeyPress( final int item )
  {
    boolean consumed = true;

    if ( GameCanvas.isKeyJustPressed( 328192 ) )
    {
      // Any confirm forces a redraw and makes updateMenu apply the save state again.
      GameCanvas.needsRedraw = true;
      GameCanvas.selectionMade = false;
      switch ( item )
      {
        case 15:
          GameCanvas.phase = 4;
          break;

        case 24:
          GameCanvas.setExitCode( 78 );
          GameCanvas.changeScene( 10 );
          break;

        case 25:
          GameCanvas.aiMode = 0;
          GameCanvas.setRecordCount( 1 );
          GameCanvas.firstSlot = 0;
          GameCanvas.endIndex = 3;
          GameCanvas.changeScene( 20 );
          break;

        case 26:
          bonusRound = true;
          if ( lastMenuAction == 0 )
          {
            GameCanvas.resetScrollSpeed();
            GameCanvas.resetSession();
            GameCanvas.blankText = "      ";
            GameCanvas.changeScene( 101 );
          }
          else
          {
            GameCanvas.changeScene( 105 );
          }
          break;

        case 27:
          GameCanvas.aiMode = 0;
          GameCanvas.setRecordCount( 1 );
          GameCanvas.changeScene( 20 );
          break;

        case 28:
          GameCanvas.changeScene( 19 );
          break;

        case 29:
          GameCanvas.aiMode = 2;
          GameCanvas.setRecordCount( 1 );
          GameCanvas.changeScene( 23 );
          break;

        case 30:
          GameCanvas.backdrop = null;
          stopSound( GameCanvas.currentSound );
          GameCanvas.changeScene( 15 );
          GameEngine.init( GloftMIB2.instance );
          GameEngine.showLoading( messages[ 75 ], 0 );
          if ( GameCanvas.tutorialStep == 0 )
          {
            GameCanvas.tutorialStep = 1;
            accessRecordStore( true );
          }

          GameCanvas.bgImage = null;
          break;

        case 31:
          GameCanvas.changeScene( 26 );
          break;

        case 32:
          drawSelectPage();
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
          GameCanvas.setExitCode( 76 );
          GameCanvas.changeScene( 10 );
          break;

        case 41:
          GameCanvas.aiMode = 1;
          GameCanvas.setRecordCount( 2 );
          GameCanvas.firstSlot = 0;
          GameCanvas.endIndex = 3;
          GameCanvas.changeScene( 20 );
          break;

        case 42:

        case 43:

        case 44:
          GameCanvas.aiMode = 3;
          // Items 42 to 44 map to page sizes 2 to 4.
          GameCanvas.setRecordCount( item - 42 + 2 );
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
            GameCanvas.debugMode2 = true;
          }
          GameCanvas.initSelection( item );
          GameCanvas.changeScene( 20 );
          break;

        case 52:
          GameCanvas.showLogo = !( GameCanvas.showLogo );
          if ( GameCanvas.showLogo )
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
            if ( !GameCanvas.showLogo )
            {
              GameCanvas.stopSound( GameCanvas.currentSound );
            }
          break;

        case 53:
          returnToMenu();
          break;

        case 54:
          GameCanvas.setExitCode( 77 );
          GameCanvas.changeScene( 10 );
          break;
        case 59:
          GameCanvas.setExitCode( 60 );
          GameCanvas.changeScene( 10 );
          break;
        case 70:
          GameCanvas.hintsLeft++;
          // This keeps hintsLeft in 0 to 2; the new value is written to the record store at once.
          GameCanvas.hintsLeft %= 3;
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


    GameCanvas.bodyLabel.drawText( graphics, GameCanvas.messages[ 75 ], 64, 64, 17 );


    GameCanvas.bodyLabel.drawText( graphics, "" + percent + "%", 64, 74, 17 );
  }

  // Reads the lookup tables as little-endian ints from the resource
  private static boolean loadTables( final String path )
  {
    try
    {
      GameCanvas.openStream( path );
      GameCanvas.seekOffsetData();
      // The read order is fixed by the resource layout: the offset table, then 256 T values, 256 U
      // values, 258 V values and 256 sine values. Each value is 4 bytes with the low byte first,
      // which makes 4104 bytes after the offset table.
      GameCanvas.tableT = new int[ 256 ];
      for ( int i = 0; i < 256; i++ )
      {
        GameCanvas.tableT[ i ] = GameCanvas.fixedToPixel(
            ( GameCanvas.readStreamByte() & 0xff ) |
                ( ( GameCanvas.readStreamByte() & 0xff ) << 8 ) |
                ( ( GameCanvas.readStreamByte() & 0xff ) << 16 ) |
                ( ( GameCanvas.readStreamByte() & 0xff ) << 24 ) );
      }
      GameCanvas.tableU = new int[ 256 ];
      for ( int i = 0; i < 256; i++ )
      {
        GameCanvas.tableU[ i ] = GameCanvas.fixedToPixel(
            ( GameCanvas.readStreamByte() & 0xff ) |
                ( ( GameCanvas.readStreamByte() & 0xff ) << 8 ) |
                ( ( GameCanvas.readStreamByte() & 0xff ) << 16 ) |
                ( ( GameCanvas.readStreamByte() & 0xff ) << 24 ) );
      }
      if ( GameCanvas.tableV != null )
      {
        GameCanvas.tableV = null;
      }
      GameCanvas.tableV = new int[ 258 ];
      for ( int i = 0; i < 258; i++ )
      {
        GameCanvas.tableV[ i ] = GameCanvas.fixedToPixel(
            ( GameCanvas.readStreamByte() & 0xff ) |
                ( ( GameCanvas.readStreamByte() & 0xff ) << 8 ) |
                ( ( GameCanvas.readStreamByte() & 0xff ) << 16 ) |
                ( ( GameCanvas.readStreamByte() & 0xff ) << 24 ) );
      }
      GameCanvas.sqrtTable = new int[ 256 ];
      for ( int i = 0; i < 256; i++ )
      {
        // Sine values are stored as read, without fixedToPixel.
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
      new StringBuffer().append( "!!ERROR!!" ).append( ex )
          .append( ": math_init" ).toString();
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

  private static int lookupU( final int index )
  {
    // The index is masked to 0 to 255, so 257 reads entry 1 and -1 reads entry 255.
    return GameCanvas.tableU[ index &
        0xff ];
  }

  private static int lookupT( final int index )
  {
    return GameCanvas.tableT[ index &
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

	private static void drawStatusPage(int page, boolean drawTitle)
	{
		if (drawTitle)
		{
			textRenderer.drawText(graphics, hints[118], 64, 11, Graphics.TOP | Graphics.HCENTER);
		}
		int talkerFlag = getMissionValue(page, 1);
		String talker = messages[(readMapCell(talkerFlag, 0))];
		bodyLabel.drawText(graphics, hints[119] + talker, 10, 21, Graphics.TOP | Graphics.LEFT);
		int y = 32;
		for (int i = 0; i < conditionCount; i++)
		{
			// The low 7 bits give the condition type; bit 7 picks icon frame 7 instead of 6.
			int type = conditions[i] & 0x7f;
			// Each condition uses three mission values, the first at offset 5.
			int con = getMissionValue(page, 5 + 3 * i);
			String label = buildEntryText(page, type, con);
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
			bodyLabel.drawBlock(graphics, label, 20, y, 102, 20);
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
	private static String buildEntryText(int idx0, int type, int param)
	{
		int i = 0;
		String con = null;
		switch (type)
		{
		case 0:
			i = 113;
			int kind = getMissionValue(idx0, 3) % 10;
			if (kind == 1)
			{
				// Value 1 becomes 1 when lockedIndex is 0, otherwise 0.
				kind = ((lockedIndex == 0) ? 1 : 0);
			}
			con = messages[(readTile(kind, 0))];
			break;
		case 1:
			i = 114;
			con = param + "";
			break;
		case 2:
			i = 115;
			con = param * 1000 + "";
			break;
		case 3:
			i = 116;
			con = messages[(85 + param)];
			break;
		}
		return replaceSubstring(hints[i], "XXXX", con);
	}

	/**
	 * Records the first speaker of each side in missionFlags: [0] for talker 0, [1] for any other
	 * talker. -1 means not seen yet. Only the first line of each side sets its slot.
	 */
	private static void startDialog(int mission, String[] choice)
	{
		saveSlot = mission;
		loadTimer = 0;
		choiceTexts = choice;
		timer = 0;
		dialogState = 1;
		int size = tileLayerSize(saveSlot);
		byte flagsum;
		missionFlags[0] = -1;
		missionFlags[1] = -1;
		for (int i = 0; i < size; i++)
		{
			int talker = readTileLayer(saveSlot, i, 0);
			if ((missionFlags[0] == -1) && (talker == 0))
			{
				missionFlags[0] = 0;
			}
			if ((missionFlags[1] == -1) && (talker != 0))
			{
				// In the bonus round the other side's value may come from the map cell (mod 10).
				// Value 1 is then remapped by lockedIndex the same way as in buildEntryText.
				if (bonusRound)
				{
					if (bonusActive)
					{
						talker = readMapCell(currentLevel3, 8) % 10;
					}
					if (talker == 1)
					{
						talker = ((lockedIndex == 0) ? 1 : 0);
					}
					missionFlags[1] = (byte) talker;
				} else
				{
					flagsum = (byte) (readMapCell(currentLevel3, 8) % 10);
					// Outside the bonus round, aiSettings[0] == 1 forces the other side's value to
					// 0.
					if (aiSettings[0] == 1)
					{
						flagsum = 0;
					}
					missionFlags[1] = flagsum;
				}
			}
		}
		String s = "dialog talkers, MC=" + missionFlags[0] + " NPC=" + missionFlags[1];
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
				if (loadTimer == (tileLayerSize(saveSlot) - 1))
				{
					dialogState = 2;
				} else
				{
					loadTimer++;
					needsRedraw = true;
					exitRequested = false;
					fullRedraw = true;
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
				choiceTexts = null;
				return true;
			}
		}
		return false;
	}

	private static void drawDialogText()
	{
		if (dialogState == 1)
		{
			int talker = readTileLayer(saveSlot, loadTimer, 0);
			int imageIndex = talker;
			// Talker 0 is the player's side, drawn with its portrait on the left (x 1). Every
			// other talker is drawn on the right at x 99.
			if (imageIndex != 0)
			{
				imageIndex = 1;
			}
			int sex = talker;
			String sexName;
			if (gameState != 105)
			{
				// Outside state 105 the portrait variant comes from aiSettings. It selects
				// sprites[8 + sex].
				sex = aiSettings[imageIndex];
				sexName = getPlayerName(imageIndex);
			} else
			{
				int nameIndex = readTile(talker, 0);
				sexName = messages[nameIndex];
				if (imageIndex == 0)
				{
					sexName = blankText;
				}
			}
			String name = "";
			if (sexName != null)
			{
				if (imageIndex == 0)
				{
					name = "^1      " + sexName + "^0" + '|';
				} else
				{
					name = "^1" + sexName + "^0" + '|';
				}
			}
			int textIndex = readTileLayer(saveSlot, loadTimer, 1);
			String str = choiceTexts[textIndex];
			if (str.indexOf("XXXX") >= 0)
			{
				str = replaceSubstring(str, "XXXX", (blankText.trim()));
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
				if (lockedIndex == 0)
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
			int h = bodyLabel.measureWidth(str, 118);
			drawFrame(0, 60 - h / 2, 127, h + 21);
			bodyLabel.drawBlock(graphics, str, 5, 67 - h / 2, 118,
								20);
			pointerSprite.paintAt(graphics, 12, 64, ((67 + h / 2) + 7));
			if (imageIndex == 0)
			{
				sprites[(0)].drawCell(graphics, 0, 0, 1, 60 - h / 2 - 28 + 14, 0, 0, 0);
				sprites[(8 + lockedIndex)].drawCell(graphics, 0, 0, 1, 60 - h / 2 - 28 + 14, 0, 0, 0);
			} else
			{
				sprites[(0)].drawCell(graphics, 0, 0, (128 - 1 - 28), (60 - h / 2 - 28 + 14), 0, 0, 0);
				sprites[(8 + sex)].drawCell(graphics, 0, 0, (128 - 1 - 28), (60 - h / 2 - 28 + 14), 0, 0, 0);
			}
		}
	}

	private static void setExitCode(int code)
	{
		exitCode = code;
	}

	private static void drawExitPrompt()
	{
		String s = messages[exitCode];
		int textH = 16 + bodyLabel.measureWidth(s, 118);
		drawFrame(0, 51, 128, textH + 2);
		bodyLabel.drawBlock(graphics, messages[exitCode], 64, 59, 118, Graphics.HCENTER | Graphics.TOP);
		drawSoftKeys(messages[65], messages[67]);
	}

	/**
	 * Returns true only on key 65536. Key 131072 closes the prompt and forces a full redraw
	 * instead.
	 */
	private static boolean updateExitPrompt()
	{
		Actor.frozen = true;
		drawExitPrompt();
		if (isKeyJustPressed(65536))
		{
			playSound(3);
			Actor.frozen = false;
			exitCode = -1;
			return true;
		} else if (isKeyJustPressed(131072))
		{
			Actor.frozen = false;
			needsRedraw = true;
			fullRedraw = true;
			exitRequested = false;
			exitCode = -1;
		}
		return false;
	}

	private static void handleExitChoice()
	{
		if (previousScreen == 8)
		{
			loadSaveState();
			needsRedraw = false;
		} else
		{
			drawImageLayer();
		}
		if (previousScreen == 15)
		{
			fillScreen(1);
		}
		drawExitPrompt();
		if (isKeyJustPressed(65536))
		{
			// Any confirm clears exitCode afterwards. fireTimer is later read by runLoadingStep as
			// the scene to enter once loading finishes.
			if (exitCode == 76)
			{
				exiting = true;
			} else if (exitCode == 78)
			{
				if (bonusActive)
				{
					changeScene(50);
					fireTimer = 3;
				} else
				{
					changeScene(3);
					playSound(0);
				}
			} else if (exitCode == 77)
			{
				// These level tables are dropped before reloading.
				labels = null;
				levelBonuses = null;
				levelScores = null;
				levelPoints = null;
				playerRanks = null;
				changeScene(50);
				fireTimer = 105;
			} else if (exitCode == 60)
			{
				resetGameData();
				accessRecordStore(true);
				changeScene(25);
				previousScreen = 16;
			}
			exitCode = -1;
		} else if (isKeyJustPressed(131072))
		{
			exitCode = -1;
			changeScene(previousScreen);
		}
	}

	/**
	 * Format: one count byte, then that many ints. Setup reads entries 0 and 1 as load bitmasks.
	 */
	private static void readSpriteFrames() throws Exception
	{
		spriteFrameCount = readStreamByte();
		spriteFrames = new int[spriteFrameCount];
		for (int i = 0; i < spriteFrameCount; i++)
		{
			spriteFrames[i] = readStreamInt();
		}
	}

	private static void handleLoadFlow()
	{
		// In special mode, fire or key 131072 during states 2 or 6 runs the state machine in one
		// go until state 8. ballLaunched stays set for that run.
		if (((lastDirection == 2) || (lastDirection == 6)) && (isSpecialMode()))
		{
			if ((isFirePressed()) || (isKeyJustPressed(131072)))
			{
				ballLaunched = true;
				do
				{
					updateCurrentState();
					stopSound(currentSound);
				} while (lastDirection != 8);
				ballLaunched = false;
			} else
			{
				updateCurrentState();
				drawSoftKeys(messages[10], messages[69]);
			}
		} else
		{
			updateCurrentState();
		}
		drawHud2();
		if (isKeyJustPressed(65536))
		{
			changeScene(8);
		}
	}

	/**
	 * count must not exceed the length of aiSettings.
	 */
	private static void setRecordCount(int count)
	{
		enemyCount = count;
		for (int i = 0; i < enemyCount; i++)
		{
			aiSettings[i] = -1;
		}
	}

	private static void runLoadingStep()
	{
		boolean done = false;
		switch (animTick)
		{
		case 0:
			loadProgress = 5;
			break;
		case 1:
			releaseAllSprites();
			loadProgress = 10;
			break;
		case 2:
			// Allocated once and reused until the setup sequence drops it.
			if (Sprite.pixelBuffer == null)
			{
				Sprite.pixelBuffer = new byte[10240];
			}
			pendingAction = 0;
			loadProgress = 20;
			break;
		case 3:
			// This step repeats, because animTick-- cancels the increment, until runLoadStep
			// reports 100. The 0..100 progress maps onto 20..100, so 50 shows as 60.
			int progress = runLoadStep();
			if (progress < 100)
			{
				animTick--;
			}
			loadProgress = (20 + 80 * progress / 100);
			break;
		case 4:
			loadProgress = 100;
			done = true;
			break;
		}
		animTick++;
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
			int spriteIndex, frameSize;
			switch (animTick)
			{
			case 0:
				loadProgress = 0;
				break;
			case 1:
				loadDialogImages(lastMoveCount);
				loadProgress = 5;
				break;
			case 2:
				openStream("/3.pak");
				seekOffsetData();
				loadProgress = 6;
				break;
			case 3:
				// One sprite per call, so the progress bar is drawn between entries. With
				// loadCount 4 and loadIndex 2 the bar shows 6 + 15 = 21.
				if (loadIndex < loadCount)
				{
					frameSize = entrySize(loadIndex);
					spriteIndex = 1 + loadIndex;

					loadSprite(spriteIndex, frameSize);

					loadIndex++;
					loadProgress = (6 + 30 * loadIndex / loadCount);
					animTick--;
				} else
				{
					closeStream();
					loadProgress = 36;
				}
				break;
			case 4:
				openStream("/6.pak");
				seekOffsetData();
				loadProgress = 40;
				break;
			case 5:
				if (loadIndex < loadCount)
				{
					frameSize = entrySize(loadIndex);
					int spriteIdx_6 = 16 + loadIndex;
					// Entries of 6.pak are loaded only if bit (16 + loadIndex) is set in
					// spriteFrames[0], or in spriteFrames[1] from level type 2 up. Unwanted
					// entries are still skipped so the stream stays on the next entry.
					if (((1 << spriteIdx_6) & spriteFrames[(lastMoveCount >= 2 ? 1 : 0)]) != 0)
					{
						loadSprite(spriteIdx_6, frameSize);
					} else
					{
						skipBytes((long) frameSize);
					}
					loadIndex++;
					loadProgress = (40 + 20 * loadIndex / loadCount);
					animTick--;
				} else
				{
					closeStream();
					loadProgress = 60;
				}
				break;
			case 7:
				loadActorSprites(lastMoveCount);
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
				loadLevels();
				loadProgress = 90;
				break;
			case 11:
				if (debugMode2)
				{
					// Key code 49 selects set 0; any other code selects set 1.
					loadSetData((aimX == 49) ? 0 : 1);
				}
				loadProgress = 95;
				break;
			case 12:
				bufferImage = Image.createImage(128, 78);
				bufferGraphics = bufferImage.getGraphics();
				loadProgress = 100;
				break;
			case 13:
				bonusActive = true;
				break;
			case 14:
				// Holds animTick at 14, so every later call returns true again without redoing any
				// step.
				animTick--;
				done = true;
				break;
			}
			animTick++;
		} catch (Exception e)
		{
		}
		return done;
	}

	/**
	 * The first entry is drawn at the left of the 270x67 layer and mirrored into the columns right
	 * of it. It must therefore be at most 135 px wide to fit.
	 */
	private static void loadDialogImages(int levelType)
	{
		layerImage = Image.createImage(270, 67);
		Graphics g = layerImage.getGraphics();
		try
		{
			int idx = levelType >= 2 ? 1 : 0;
			openStream("/7.pak");
			seekOffsetData();
			// Images per set is 4 / spriteFrameCount, so readSpriteFrames must have read a nonzero
			// count. Level type 2 and up uses the second set, starting at entry count.
			int count = 4 / spriteFrameCount;
			iconImages = new Image[count];
			int first = idx * count;
			seekEntry(first);
			for (int i = 0; i < count; i++)
			{
				int size = entrySize(first + i);
				byte[] numbers = new byte[size];
				read(numbers);
				if (i == 0)
				{
					Image img = Image.createImage(numbers, 0, numbers.length);
					// Mirror the first image into the right half column by column
					for (int j = 0; j < img.getWidth(); j++)
					{
						g.setClip(img.getWidth() + j, 0, 1, img.getHeight());
						// Destination column width + j gets source column width - 1 - j. For a 100
						// px image, column 100 gets source column 99.
						Sprite
								.drawImageClipped(g, img, img.getWidth() - j - 1, 0, 1, img
										.getHeight(), img.getWidth() + j, 0, 0x14, false);
					}
					g.setClip(0, 0, 270, 67);
					g.drawImage(img, 0, 0, 0);
					iconImages[i] = layerImage;
				} else
				{
					iconImages[i] = Image.createImage(numbers, 0, numbers.length);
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
			seekOffsetData();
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
	 * lastDirection -1 leaves no state active.
	 */
	private static void releaseAllSprites()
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
		iconImages = null;
		actors = null;
		dialogPanel = null;
		selectorSprite = null;
		markerSprites = null;
		dotSprite = null;
		ballSprites = null;
		scoreDisplay = null;
		directionSprite = null;
		aimSprite = null;
		powerBarSprite = null;
		leftArrow = null;
		rightArrow = null;
		leftActor = null;
		navActor = null;
		boardFrame = null;
		Actor.resetPool();
		hudLabels = null;
		bonusTable = null;
		levelSets = null;
		bonusActive = false;
		lastDirection = -1;
		debugMode2 = false;
		bufferImage = null;
		bufferGraphics = null;
		ballY2 = null;
		ballVX = null;
		angleTable = null;
		ballVY = null;
		levelMarks = null;
		handled = null;
		ballSpin = null;
		if (choiceTexts != null)
		{
			choiceTexts = null;
		}

	}

	/**
	 * Needs sprite slots 2, 3, 5, 6 and 7 loaded first; the setup sequence runs this after both
	 * sprite paks. The arrow actors are created only when introState is 0.
	 */
	private static void setupSceneObjects()
	{
		dialogPanel = new Actor(sprites[5]);
		selectorSprite = new Actor(sprites[6]);
		markerSprites = new Actor[6];
		for (int i = 0; i < 6; i++)
		{
			markerSprites[i] = new Actor(sprites[6]);
		}
		dotSprite = new Actor(2);
		dotSprite.init(sprites[5], 18, 0);
		ballSprites = new Actor[4];
		for (int i = 0; i < 4; i++)
		{
			ballSprites[i] = new Actor(sprites[5]);
		}
		scoreDisplay = new Actor(sprites[7]);
		directionSprite = new Actor();
		directionSprite.init(sprites[2], 3, 0);
		aimSprite = new Actor();
		aimSprite.init(sprites[3], 1, 0);
		powerBarSprite = new Actor();
		powerBarSprite.init(sprites[3], 1, 0);
		if (introState == 0)
		{
			leftArrow = new Actor(sprites[5]);
			rightArrow = new Actor(sprites[5]);
		}
		navActor = new Actor();
		navActor.init(sprites[5], 0, 0);
		boardFrame = new Actor(sprites[5]);
		leftActor = new Actor(sprites[5]);
		resetBoard();
		exitRequested = false;
		requestState(0);
	}

	/**
	 * The change is deferred: pathCount holds the pending state until the next updateCurrentState,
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
		pathCount = next;
	}

	/**
	 * phase is reset on every switch. State 2 is told which state it came from. A state with no
	 * case here still becomes current, with no entry setup.
	 */
	private static void applyPendingState()
	{
		int prev = lastDirection;
		lastDirection = pathCount;
		pathCount = -1;
		phase = 0;
		switch (lastDirection)
		{
		case 0:
			resetRound();
			break;
		case 1:
			nextPlayerTurn();
			break;
		case 2:
			setMode(prev);
			break;
		case 3:
			resetPower();
			break;
		case 4:
			computeShotVector();
			break;
		case 6:
			resetScores();
			break;
		case 7:
			startRound();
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
			setState(0);
			break;
		}
	}

	/**
	 * A pending state is applied first, so its entry setup runs before its first update. The
	 * overlay is drawn only in gameState 7.
	 */
	private static void updateCurrentState()
	{
		if (pathCount >= 0)
		{
			applyPendingState();
		}
		if (flashing)
		{
			useSkipMode();
			updateShake();
		}
		if (gameState == 7)
		{
			updateOverlay();
		}
		switch (lastDirection)
		{
		case 0:
			updatePhase();
			break;
		case 1:
			idleTick();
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
			updateRound(0);
			break;
		case 7:
			handleTimer(0);
			break;
		case 8:
			updateAnswer();
			break;
		case 9:
			handleMenuInput();
			break;
		case 20:
			handleScrollInput();
			break;
		case 30:
			updateState();
			break;
		}
	}

	private static boolean isSpecialMode()
	{
		if ((aiMode == 1) && (currentPlayer != 0))
		{
			return true;
		}
		return false;
	}

	private static void updateOverlay()
	{
		switch (lastDirection)
		{
		case 0:
			drawScene();
			break;
		case 1:
			drawIntro();
			break;
		case 2:
			drawAimScene();
			break;
		case 3:
			updateCue();
			break;
		case 4:
			drawTable();
			break;
		case 6:
			renderScreen(0);
			break;
		case 7:
			advanceSelection();
			break;
		case 8:
			drawMessage();
			break;
		case 9:
			drawResult();
			break;
		case 20:
			drawPageList();
			break;
		case 30:
			drawState();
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
					dialogPanel.paintRaw(graphics, 17, 0, x1, y1, 0);
				} else
				{
					dialogPanel.paintRaw(graphics, 17, 1, x1, y1, 0);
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
		String log = "drawNumber error! Number must be from 0~999, now is " + num;
		int tmp = num;
		int i = 100;
		do
		{
			int last;
			if (((last = tmp / i) != 0) || (num >= i) || (i == 1))
			{
				dialogPanel.paintRaw(graphics, type, last, x, y, 0);
				x += dialogPanel.sprite
						.getPartWidth(dialogPanel.sprite.getCellIndex(14, last), 0) + 1;
				tmp -= last * i;
			}
		} while ((i /= 10) >= 1);
	}

  /**
   * Phase 0 draws the character picker and phase 1 the name editor. The return value says whether
   * confirming is allowed: it is false while the highlighted character is hidden or the typed name
   * is blank. The confirm soft key is drawn only when confirming is allowed.
   */
  private static boolean drawNameEntry(String paramString)
  {
    boolean bool2 = true;

    if (needsRedraw) {
      drawImageLayer();
      textRenderer.drawText(graphics, paramString, 64, 3, 17);

      drawSlots(null, mode, 106, 18, 0);
      needsRedraw = false;
    }

    if (phase == 0) {
      // The visible strip covers indices firstSlot to endIndex - 1, and cursorPos2 is pulled back
      // inside that range before drawing.
      if (cursorPos2 < firstSlot) cursorPos2 = firstSlot;
      if (cursorPos2 > endIndex - 1) cursorPos2 = (endIndex - 1);
      cursorY = 18;
      // The strip is centred on x 64. With itemSpan 3 the first cell is at 64 - 42 = 22, and each
      // further cell is 28 pixels to the right, so the second visible cell sits at 50.
      animFrame = (64 - 28 * itemSpan / 2 + (cursorPos2 - firstSlot) * 28);
      drawCharacter(cursorPos2, animFrame, cursorY);

      cursorSprite.paintAt(graphics, 8, animFrame, cursorY);
    }

    if (enemyCount > 1)
    {
      drawSlots(aiSettings, enemyCount, 64, 49, 10);
    }

    if (phase == 0) {
      if (isKeyJustPressed(260)) {
        drawCharacter(cursorPos2, animFrame, cursorY);
        if (enemyCount > 1) {
          drawSlots(aiSettings, enemyCount, 64, 49, 10);
        }
        cursorPos2 -= 1;
        cursorPos2 = (cursorPos2 < 0 ? 0 : cursorPos2);

        // Moving past either edge scrolls the strip by one and redraws it. Both bounds move
        // together, so the strip width stays the same.
        if (cursorPos2 < firstSlot) {
          firstSlot -= 1;
          endIndex -= 1;
          drawSlots(null, mode, 106, 18, 0);
        }
        // Clearing drawnOnce makes the stat area below redraw for the newly highlighted character.
        drawnOnce = false;
      } else if (isKeyJustPressed(1032)) {
        drawCharacter(cursorPos2, animFrame, cursorY);
        if (enemyCount > 1) {
          drawSlots(aiSettings, enemyCount, 64, 49, 10);
        }
        cursorPos2 += 1;
        // mode is the tile entry count, which keeps cursorPos2 a valid readTile index.
        cursorPos2 = (cursorPos2 > mode - 1 ? mode - 1 : cursorPos2);

        if (cursorPos2 > endIndex - 1) {
          firstSlot += 1;
          endIndex += 1;
          drawSlots(null, mode, 106, 18, 0);
        }
        drawnOnce = false;
      }

      graphics.setClip(0, 17, 21, 30);
      drawBackground();

      if (cursorPos2 > 0) {
        helpPanel.paintAt(graphics, 2, 10, 30);
      }

      graphics.setClip(106, 17, 22, 29);
      drawBackground();

      if (cursorPos2 < 5) {
        helpPanel.paintAt(graphics, 3, 114, 30);
      }
    } else if (phase == 1) {
      currentName = typeNameChar(currentName);
      if (currentName.trim().length() == 0) {
        bool2 = false;
      }
    }

    boolean bool3;
    if (bool3 = isMaskBitClear(cursorPos2)) {
      bool2 = false;
    }
    int j;
    int k = readTile(cursorPos2, 0);

    if (!drawnOnce) {
      graphics.setClip(0, 48, 128, 62);
      drawBackground();
      graphics.setClip(0, 0, 128, 128);
    }

    if (phase == 0) {
      graphics.setClip(0, 48, 64, 9);
      drawBackground();
      graphics.setClip(0, 0, 128, 128);

      String str = bool3 ? "????" : messages[k];
      textRenderer.drawText(graphics, str, 4, 50, 20);
    } else {
      graphics.setClip(0, 48, 64, 9);
      drawBackground();
      graphics.setClip(0, 0, 128, 128);

      textRenderer.drawText(graphics, currentName, 4, 50, 20);

      // The caret shows on frames 5 to 7 of every 8. Its x is 5 plus the width of the text before
      // charIndex.
      if (frameCounter % 8 > 4)
      {
        textRenderer.measureText(currentName.substring(0, charIndex));
        j = 0 + (5 + Sprite.textWidth);
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(16777215);
        graphics.drawLine(j, 50, j, 56);
      }
    }
    if (!drawnOnce) {
      bodyLabel.setPalette(1);
      bodyLabel.drawText(graphics, hints[20], 4, 61, 20);
      bodyLabel.setPalette(0);
      bodyLabel.measureText(hints[20]);
      // The description is the message after the name, drawn just right of the label measured
      // above.
      bodyLabel.drawText(graphics, bool3 ? "????" : messages[(k + 1)], 4 + Sprite.textWidth - 1, 61, 20);

      bodyLabel.setPalette(1);
      bodyLabel.drawText(graphics, hints[1], 4, 71, 20);
      bodyLabel.setPalette(0);
      int m = readTile(cursorPos2, 1);
      if (bool3)
        bodyLabel.drawText(graphics, "???", 48, 71, 20);
      else {
        drawColorBands(48, 71, m * 15, 8);
      }

      bodyLabel.setPalette(1);
      bodyLabel.drawText(graphics, hints[2], 4, 82, 20);
      bodyLabel.setPalette(0);
      int n = readTile(cursorPos2, 2);
      if (bool3)
        bodyLabel.drawText(graphics, "???", 48, 82, 20);
      else {
        drawColorBands(48, 82, n * 15, 8);
      }

      bodyLabel.setPalette(1);
      bodyLabel.drawText(graphics, hints[3], 4, 93, 20);
      bodyLabel.setPalette(0);

      int i1 = readTile(cursorPos2, 3);
      if (bool3)
        bodyLabel.drawText(graphics, "???", 48, 93, 20);
      else {
        drawColorBands(48, 93, i1 * 15, 8);
      }

      drawnOnce = true;
    }

    drawPanelTop(107, 128, 3604570, 3604570);
    if (phase == 0)
      drawScrollingText(hints[22], 0, 107, 128, 9);
    else if (phase == 1) {
      drawScrollingText(hints[23], 0, 107, 128, 9);
    }

    drawSoftKeys(bool2 ? messages[68] : null, messages[64]);

    return bool2;
  }

  /**
   * The result is always exactly 6 characters: longer text is cut and shorter text is padded with
   * spaces, so an empty string gives six spaces. typeNameChar indexes up to position 5 and depends
   * on this length.
   */
  private static String padName(String paramString)
  {
    char[] arrayOfChar1 = paramString.toCharArray();
    char[] arrayOfChar2 = new char[6];

    int i = arrayOfChar1.length;

    for (int j = 0; j < 6; j++) {
      if (j < i)
        arrayOfChar2[j] = arrayOfChar1[j];
      else
        arrayOfChar2[j] = ' ';
    }
    return new String(arrayOfChar2);
  }

  /**
   * Phase 0 stores the picked character in aiSettings[0] and prefills its name, and phase 1 edits
   * that name. When aiMode is 0, the game starts right after the pick.
   */
  private static void onSlotSelect() {
    boolean bool = drawNameEntry(hints[7]);

    if (phase == 0) {
      if ((bool) && (isKeyJustPressed(328192))) {
        playSound(3);
        deadlineMillis = 5L;
        aiSettings[0] = ((byte)cursorPos2);
        phase = 1;
        int i = readTile(cursorPos2, 0);
        playerNames[0] = (currentName = padName(messages[i]));
        setNameText(currentName.trim());

        if (aiMode == 0) {
          drawnOnce = false;
          needsRedraw = true;
          flagF = true;
          hasSave = false;
          currentLevel3 = randomRange(1, 5);
          lastMoveCount = readMapCell(currentLevel3, 7);
          changeScene(6);
          // The second entry is 1 unless the first is 1, in which case it is 0, so the two always
          // differ.
          aiSettings[1] = ((byte)(aiSettings[0] == 1 ? 0 : 1));
        }
      }
      else if (isKeyJustPressed(131072)) {
        drawnOnce = false;
        needsRedraw = true;
        if (aiMode == 1)
          changeScene(19); 
        else if (aiMode == 2)
          changeScene(23); 
        else
          changeScene(3);
      }
    }
    else if (phase == 1) {
      if ((bool) && (isKeyJustPressed(327680))) {
        playSound(3);
        playerNames[0] = currentName;
        if (aiMode == 1) {
          // The first pick is kept in dropCount so editSecondName can restore the cursor when
          // backing out.
          dropCount = cursorPos2; cursorPos2 = 0; cursorSub = 0;

          phase = 0;
          changeScene(21); drawnOnce = false;
        } else {
          hasSave = false;
          currentLevel3 = randomRange(1, 5);
          lastMoveCount = readMapCell(currentLevel3, 7);
          changeScene(6);
          aiSettings[1] = ((byte)(aiSettings[0] == 1 ? 0 : 1));
        }
      } else if (isKeyJustPressed(131072)) {
        drawCharacter(cursorPos2, animFrame, cursorY);
        phase = 0;
        // -1 marks the entry as not chosen.
        aiSettings[0] = -1;
      }
    }
  }

  private static void selectFirstSlot() {
    currentLevel3 = 1;
    coinCount = 1;
    loadSlotScore(currentLevel3);
  }

  private static void showSlotMenu() {
    moveSlotCursor(false);

    drawSlotPanel(currentLevel3, false);
    needsRedraw = false;
    flagF = false;

    textRenderer.drawText(graphics, hints[10], 64, 3, 17);

    if (!exitRequested)
    {
      // Confirm is offered and accepted only for an unlocked slot.
      drawSoftKeys(isSlotLocked(currentLevel3) ? null : messages[63], messages[64]);
      if (isKeyJustPressed(328192)) {
        if (isSlotLocked(currentLevel3)) {
          return;
        }
        hasSave = false;
        lastMoveCount = readMapCell(currentLevel3, 7);
        changeScene(6);
      } else if (isKeyJustPressed(131072)) {
        drawnOnce = false;
        if (aiMode == 0) {
          aiSettings[0] = -1;
          changeScene(20);
        }
        else if (aiMode == 1) {
          aiSettings[1] = -1;
          phase = 0;
          changeScene(21);
        }
        else if (aiMode == 3) {
          aiSettings[currentIndex] = -1;
          phase = 0;
          changeScene(22);
        }
        else
        {
          aiSettings[0] = -1;
          changeScene(20);
        }
      }
    }
  }

  private static void loadSlotScore(int paramInt) {
    dragOffset = readMapCell(paramInt, 3);
  }

  /**
   * Slots run from 1 to 5, and moving up also requires the next slot to be unlocked.
   */
  private static void moveSlotCursor(boolean paramBoolean) {
    if (isKeyJustPressed(260) && currentLevel3 != 1) {
      flagF = true;
      coinCount = findNearestSlot(1);
      currentLevel3 = coinCount;
      initCursorPosition();
      return;
    }
    if (isKeyJustPressed(1032) && currentLevel3 != 5 && !isSlotLocked(currentLevel3 + 1)) {
      flagF = true;
      coinCount = findNearestSlot(2);
      currentLevel3 = coinCount;
      initCursorPosition();
    }
  }

  /**
   * Direction 0 keeps the current slot. Direction 1 searches toward smaller column-3 values and
   * direction 2 toward larger ones. If no other unlocked slot exists, the current slot is returned
   * unchanged.
   */
  private static int findNearestSlot(int paramInt)
  {
    if (paramInt == 0) {
      return currentLevel3;
    }
    // Starting with the current slot means a search that finds nothing leaves the cursor where it
    // was. Row 0 is never a candidate because the loop starts at 1.
    int i = currentLevel3;

    int j = readMapCell(currentLevel3, 3);
    int k = 16777215;

    // pick the unlocked slot with the smallest angular distance in the requested direction
    for (int m = 1; m < gridY; m++) {
      if (m != currentLevel3) {
        if (isSlotLocked(m))
          continue;
        int n;
        if (paramInt == 1) {
          n = j - readMapCell(m, 3);
        }
        else
        {
          n = readMapCell(m, 3) - j;
        }

        // A negative gap wraps by 180, so the search continues past the end of the range. Going in
        // direction 2 from 170, a slot at 10 gives 10 - 170 = -160, which becomes 20.
        if (n < 0) {
          n += 180;
        }
        if ((n >= 0) && (n < k)) {
          k = n;
          i = m;
        }
      }
    }
    return i;
  }

  private static void showTrackList()
  {
    setListState(trackTable.length, trackTable.length, 12, 0);
  }

  private static void showTrackMenu()
  {
    if (!drawnOnce)
    {
      drawImageLayer();

      textRenderer.drawText(graphics, messages[28], 64, 3, 17);

      bodyLabel.drawText(graphics, hints[11], 64, 23, 17);

      drawnOnce = true;
    }

    drawVisibleItems(trackTable, 70);

    moveSelectionPage(trackTable.length, trackTable.length);

    if (handleKeyPress(trackTable[cursorPos2]))
    {
      cursorPos2 = 0;
    }

    drawSoftKeys(messages[63], messages[64]);

    if (isKeyJustPressed(131072)) {
      changeScene(3);
    }
  }

  private static void editSecondName() {
    boolean bool = drawNameEntry(hints[8]);

    if (phase == 0) {
      if ((bool) && (isKeyJustPressed(328192))) {
        playSound(3);
        deadlineMillis = 5L;
        aiSettings[1] = ((byte)cursorPos2);
        phase = 1;
        int i = readTile(cursorPos2, 0);
        playerNames[1] = (currentName = padName(messages[i]));
        setNameText(currentName.trim());
      }
      else if (isKeyJustPressed(131072)) {
        aiSettings[0] = -1;
        changeScene(20);
        cursorPos2 = dropCount;
        drawnOnce = false;
      }
    }
    else if (phase == 1) {
      if ((bool) && (isKeyJustPressed(327680))) {
        playSound(3);
        playerNames[1] = currentName;
        hasSave = false;
        currentLevel3 = randomRange(1, 5);
        lastMoveCount = readMapCell(currentLevel3, 7);
        changeScene(6);
        needsRedraw = true;
        flagF = true;
      } else if (isKeyJustPressed(131072)) {
        phase = 0;
        aiSettings[1] = -1;
      }
    }
  }

  /**
   * Players 0 to enemyCount - 1 are filled in turn. Confirming the last one starts the game, and
   * backing out from player 0 goes to scene 19.
   */
  private static void editCurrentName() {
    boolean bool = drawNameEntry(new StringBuffer().append(hints[9]).append(currentIndex + 1).toString());

    if (phase == 0) {
      if ((bool) && (isKeyJustPressed(328192))) {
        playSound(3);
        deadlineMillis = 5L;
        aiSettings[currentIndex] = ((byte)cursorPos2);
        phase = 1;
        int i = readTile(cursorPos2, 0);
        playerNames[currentIndex] = (currentName = padName(messages[i]));
        setNameText(currentName.trim());
      }
      else if (isKeyJustPressed(131072)) {
        if (currentIndex == 0) {
          drawnOnce = false;
          needsRedraw = true;
          changeScene(19);
          return;
        }
        drawCharacter(cursorPos2, animFrame, cursorY);
        currentIndex -= 1;
        // Going back restores the previous player's pick as the cursor and clears it so it can be
        // chosen again.
        cursorPos2 = aiSettings[currentIndex];
        aiSettings[currentIndex] = -1;
        cursorSub = 0;

        if (enemyCount > 1)
        {
          drawSlots(aiSettings, enemyCount, 64, 49, 10);
        }
        needsRedraw = true;
        drawnOnce = false;
        flagF = true;
      }
    } else if (phase == 1) {
      if ((bool) && (isKeyJustPressed(327680))) {
        needsRedraw = true;
        drawnOnce = false;
        flagF = true;
        playSound(3);
        playerNames[currentIndex] = currentName;
        if (currentIndex == enemyCount - 1) {
          hasSave = false;
          currentLevel3 = randomRange(1, 5);
          lastMoveCount = readMapCell(currentLevel3, 7);
          changeScene(6);
          needsRedraw = true;
          flagF = true;
          return;
        }
        drawCharacter(cursorPos2, animFrame, cursorY);
        currentIndex += 1;
        cursorPos2 = 0;
        cursorSub = 0;
        phase = 0;
        if (enemyCount > 1)
        {
          drawSlots(aiSettings, enemyCount, 64, 49, 10);
        }
      }
      else if (isKeyJustPressed(131072)) {
        drawCharacter(cursorPos2, animFrame, cursorY);
        phase = 0;
        aiSettings[currentIndex] = -1;

        if (enemyCount > 1)
        {
          drawSlots(aiSettings, enemyCount, 64, 49, 10);
        }
      }
    }
  }

  private static void showHelpList() {
    setListState(helpTable.length, helpTable.length, 12, 0);
  }

  private static void showOptionsMenu()
  {
    if (!drawnOnce)
    {
      drawImageLayer();

      textRenderer.drawText(graphics, messages[29], 64, 3, 17);
      drawnOnce = true;
    }

    String str = hints[12];
    drawPanelTop(113, 128, 3604570, 3604570);
    drawScrollingText(str, 0, 113, 128, 9);

    drawVisibleItems(helpTable, 30);

    moveSelectionPage(helpTable.length, helpTable.length);

    if (handleKeyPress(helpTable[cursorPos2]))
    {
      cursorPos2 = 0;
    }

    drawSoftKeys(messages[63], messages[64]);

    if (isKeyJustPressed(131072))
    {
      changeScene(3);
    }
  }

  /**
   * gridY is the number of whole 10-byte rows, so a 45-byte block gives 4 rows and its last 5
   * bytes are never addressed. Row 0 columns 3 and 5 are overwritten with defaultValueA and
   * defaultValueB after loading, so those two values must be set before this runs.
   */
  private static void loadMapData()
    throws Exception
  {
    int i = entrySize(3);
    gridY = (i / 10);
    dataBuffer = new byte[i];
    for (int j = 0; j < i; j++) {
      dataBuffer[j] = readStreamByte();
    }
    writeMapCell(0, 3, defaultValueA);

    writeMapCell(0, 5, defaultValueB);
  }

  /**
   * Map data is a table of 10-byte rows, and a cell sits at row*10 + column. For example, row 2
   * column 3 starts at byte 23.
   */
  private static int readMapCell(int paramInt1, int paramInt2) {
    int i = paramInt1 * 10 + paramInt2;

    // columns 3 and 5 hold two-byte values
    if ((0x1 << paramInt2 & 0x28) != 0)
      return getShort(dataBuffer, i);
    return dataBuffer[i];
  }

  /**
   * This must apply the same two-byte column rule as readMapCell, or a value written as one byte
   * would later be read as two.
   */
  private static void writeMapCell(int paramInt1, int paramInt2, int paramInt3) {
    int i = paramInt1 * 10 + paramInt2;

    if ((0x1 << paramInt2 & 0x28) != 0)
      putShort(dataBuffer, i, paramInt3);
    else
      dataBuffer[i] = ((byte)paramInt3);
  }

  /**
   * Entries are 4 bytes each, and mode holds the entry count.
   */
  private static void loadTileData()
    throws Exception
  {
    int i = entrySize(2);
    mode = (i / 4);
    drawBuffer = new byte[i];
    for (int j = 0; j < i; j++)
      drawBuffer[j] = readStreamByte();
  }

  /**
   * Field 0 indexes messages for the name, and the next message is its description. Fields 1 to 3
   * are stats drawn as bars 15 pixels per point. For example, entry 3 field 2 is byte 14.
   */
  private static int readTile(int paramInt1, int paramInt2)
  {
    return drawBuffer[(paramInt1 * 4 + paramInt2)];
  }

  /**
   * The layout is a page count byte, then for each page a pair-count byte followed by that many
   * byte pairs. Pair m of a page is stored flat at 2m and 2m + 1.
   */
  private static void loadTileLayers()
    throws Exception
  {
    int i = readStreamByte();
    pageData = new byte[i][];
    for (int j = 0; j < i; j++) {
      int k = readStreamByte();
      pageData[j] = new byte[k * 2];
      for (int m = 0; m < k; m++) {
        pageData[j][(m * 2 + 0)] = readStreamByte();
        pageData[j][(m * 2 + 1)] = readStreamByte();
      }
    }
  }

  /**
   * Masking turns the stored byte into a value from 0 to 255.
   */
  private static int readTileLayer(int paramInt1, int paramInt2, int paramInt3) {
    return pageData[paramInt1][(paramInt2 * 2 + paramInt3)] & 0xFF;
  }

  private static int tileLayerSize(int paramInt) {
    return pageData[paramInt].length / 2;
  }

  /**
   * Bits 0 and 1 of the low mask leave only characters 0 and 1 revealed. Every other character
   * shows as ???? in drawNameEntry and cannot be confirmed.
   */
  private static void resetLockState()
  {
    initLockFlags();

    lockMaskLow = 3;
    lockMaskHigh = 1;
  }

  /**
   * This writes 9 bytes starting at paramInt: the 7 slot flag bytes, then the low mask, then the
   * high mask. readLockState must read them in the same order. Only the low 8 bits of each mask
   * are kept.
   */
  private static void writeLockState(byte[] paramArrayOfByte, int paramInt) {
    for (int i = 0; i < 7; i++) {
      paramArrayOfByte[(paramInt++)] = lineBuffer[i];
    }
    paramArrayOfByte[(paramInt++)] = ((byte)lockMaskLow);
    paramArrayOfByte[paramInt] = ((byte)lockMaskHigh);
  }

  /**
   * A mask byte is read back sign-extended, so a stored 255 returns as -1. Tests on bits 0 to 7
   * still give the same answers.
   */
  private static void readLockState(byte[] paramArrayOfByte, int paramInt) {
    for (int i = 0; i < 7; i++) {
      lineBuffer[i] = paramArrayOfByte[(paramInt++)];
    }
    lockMaskLow = paramArrayOfByte[(paramInt++)];
    lockMaskHigh = paramArrayOfByte[paramInt];
  }

  /**
   * Row 0 gets every bit set and slot 1 gets bit 0, so slot 1 is the only unlocked slot after a
   * reset. Slots 2 to 6 start with all bits clear.
   */
  private static void initLockFlags()
  {
    lineBuffer[0] = -1;

    for (int i = 1; i < 7; i++) {
      lineBuffer[i] = 0;
    }
    setLockBit(1, 0);
  }

  private static void setLockBit(int paramInt1, int paramInt2) {
    lineBuffer[paramInt1] = ((byte)(lineBuffer[paramInt1] | 1 << paramInt2));
  }

  private static boolean isLockBitClear(int paramInt1, int paramInt2) {
    return (lineBuffer[paramInt1] & 1 << paramInt2) == 0;
  }

  /**
   * A slot stays locked while none of its bits 0 to 2 is set, and any one of those bits unlocks
   * it.
   */
  private static boolean isSlotLocked(int paramInt) {
    return (isLockBitClear(paramInt, 0)) && (isLockBitClear(paramInt, 1)) && (isLockBitClear(paramInt, 2));
  }

  private static void setMaskBitA(int paramInt)
  {
    lockMaskLow |= 1 << paramInt;
  }

  private static boolean isMaskBitClear(int paramInt) {
    return (lockMaskLow & 1 << paramInt) == 0;
  }

  private static void setMaskBitB(int paramInt)
  {
    lockMaskHigh |= 1 << paramInt;
  }

  /**
   * A low mask of 255 reveals characters 0 to 7 only, because higher indices still test as hidden.
   */
  private static void clearAllLocks()
  {
    for (int i = 0; i < 7; i++) {
      lineBuffer[i] = -1;
    }
    lockMaskLow = 255;
    lockMaskHigh = 255;
  }

  private static void drawLabel(String paramString, int paramInt1, int paramInt2, boolean paramBoolean)
  {
    bodyLabel.drawText(graphics, paramString, paramInt1 + 1, paramInt2 + 0, 20);
    if (paramBoolean)
    {
      if (frameCounter % 8 > 4)
      {
        bodyLabel.measureText(paramString.substring(0, charIndex));

        int i = paramInt1 + 1 + Sprite.textWidth;
        int j = 0;
        graphics.setColor(16777215);
        graphics.drawLine(i, paramInt2 + j, i, paramInt2 + j + 6);
      }
    }

    graphics.setColor(16777215);
    // The white underline runs from 5 pixels left of x to 53 pixels right of it, 8 pixels below
    // the text top.
    graphics.drawLine(paramInt1 + 1 - 6, paramInt2 + 0 + 6 + 2, paramInt1 + 1 + 52, paramInt2 + 0 + 6 + 2);
  }

  /**
   * charIndex stops at 6, one past the last position, when the name already fills all six
   * characters.
   */
  private static void setNameText(String paramString)
  {
    int i = paramString.length();
    charIndex = (i >= 6 ? 6 : i);
    lastCharGroup = 0;
    timer = 0;
    lastKeyGroup = -1;
  }

  // multi-tap text entry: repeated presses of one key cycle its characters
  private static String typeNameChar(String paramString) {
    int i;
    // This key ends the current tap cycle early: setting timer to 1 makes the next idle call
    // advance charIndex.
    if (isKeyJustPressed(8)) {
      if (timer > 1)
        timer = 1;
      return paramString;
    }if (isKeyJustPressed(4)) {
      char[] arrayOfChar = paramString.toCharArray();

      if (charIndex == 6) {
        charIndex -= 1;
      }if (((charIndex == 5) && (arrayOfChar[charIndex] == ' ')) || (arrayOfChar[charIndex] == ' ')) {
        charIndex -= 1;
        if (charIndex < 0) {
          charIndex = 0;
        }
      }
      arrayOfChar[charIndex] = ' ';
      lastCharGroup = 0;
      timer = 0;
      lastKeyGroup = -1;
      return new String(arrayOfChar);
    }
    if ((i = getPressedKeyIndex()) >= 0) {
      char[] arrayOfChar;
      // Pressing a different key commits the pending character by moving one place right, up to
      // position 5.
      if ((lastKeyGroup >= 0) && (i != lastKeyGroup)) {
        lastCharGroup = 0;
        timer = 0;
        if (charIndex < 5) {
          charIndex += 1;
        }
      }
      // This wraps the cycle back to the first character of this key.
      if (lastCharGroup > keyChars[i].length - 1) {
        lastCharGroup = 0;
      }
      arrayOfChar = paramString.toCharArray();

      if (charIndex >= arrayOfChar.length) {
        return new String(arrayOfChar);
      }
      arrayOfChar[charIndex] = keyChars[i][lastCharGroup];
      lastCharGroup += 1;
      // The character is committed by the idle countdown after 8 calls without a key press, unless
      // another key commits it first.
      timer = 8;
      lastKeyGroup = i;
      return new String(arrayOfChar);
    }
    if (charIndex > 5) {
      return paramString;
    }
    // timer keeps falling below zero while no key is pressed. drawSlotPanel clears flagF when
    // timer < 0, so the two screens share this counter.
    if (timer-- == 1) {
      lastCharGroup = 0;
      charIndex += 1;
      timer = 0;
      lastKeyGroup = -1;
    }
    return paramString;
  }

  private static void drawSlotPanel(int paramInt, boolean paramBoolean) {
    drawImageLayer();

    if ((gameState == 8) || (gameState == 10)) {
      return;
    }
    if (paramInt >= 0) {
      if ((!paramBoolean) || (phase == 0) || (phase == 1)) {
        boolean bool = isSlotLocked(paramInt);

        String str1 = hints[16];

        drawPanelTop(16, 128, 3604570, 3604570);
        drawScrollingText(str1, 0, 16, 128, 9);

        int i = readMapCell(paramInt, 0);

        if (flagF) {
          graphics.setClip(0, 70, 128, 50);
          drawBackground();
          graphics.setClip(0, 0, 128, 128);
        }

        if (!bool) {
          int j;
          if (flagF) {
            // The picture index is column 8 mod 10, swapped to 1 or 0 when it equals lockedIndex,
            // so that picture is never shown here.
            j = readMapCell(paramInt, 8) % 10;
            if (j == lockedIndex)
              j = lockedIndex == 0 ? 1 : 0;
            sprites[0].drawCell(graphics, 0, 0, 50, 28, 0, 0, 0);

            sprites[(8 + j)].drawCell(graphics, 0, 0, 50, 28, 0, 0, 0);
          }

          drawPanelWide(61, 128, 16042133, 11614800);

          int k = 0;
          // The arrows appear only when at least two of slots 1 to 5 are unlocked.
          for (int m = 1; m < 6; m++) {
            if (!isSlotLocked(m)) {
              k++;
            }
          }
          if (k > 1) {
            // helpPanel takes the opposite blink state of inputPanel, so the two arrows alternate.
            helpPanel.frameIndex = (inputPanel.frameIndex == 1 ? 0 : 1);

            if (currentLevel3 != 1) {
              helpPanel.paintAt(graphics, 2, 10, 61);
            }
            if ((currentLevel3 != 5) && (!isSlotLocked(currentLevel3 + 1)))
            {
              inputPanel.paintAt(graphics, 3, 113, 61);
            }

          }

          textRenderer.setPalette(1);
          textRenderer.drawText(graphics, messages[i], 64, 61, 17);
          textRenderer.setPalette(0);
        }
      }
    }

    if (timer < 0)
    {
      flagF = false;
    }

    drawnOnce = true;
  }

  /**
   * restoreDefaults runs after resetProfile, so the snapshot values are the last ones written.
   */
  private static void resetSession()
  {
    focusRow = 0;
    resetProfile();
    restoreDefaults();
  }

  private static void restoreDefaults()
  {
    blankText = debugText;
    savedStatPrimary = statPrimary;
    savedStatSecondary = statSecondary;
    savedStatTertiary = statTertiary;
    savedBonusPoints = bonusPoints;
    slotIndexA = maxStepA;
    slotIndexB = maxStepB;
    slotIndexC = maxStepC;
  }

  /**
   * This mirrors restoreDefaults; a field added to one must also be added to the other.
   */
  private static void storeSnapshot() {
    statPrimary = savedStatPrimary;
    statSecondary = savedStatSecondary;
    statTertiary = savedStatTertiary;
    bonusPoints = savedBonusPoints;
    maxStepA = slotIndexA;
    maxStepB = slotIndexB;
    maxStepC = slotIndexC;
  }

    /**
     * Name entry with a choice between two sprites. needsRedraw gates the static parts and is
     * cleared only after the last of them, so they are all painted in the same frame.
     */
    private static void drawTitleScreen() {
        if (needsRedraw) {
            drawImageLayer();
        }
        // A name made only of spaces, like the six-space reset value, counts as empty.
        boolean hasText = blankText.trim().length() != 0;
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
        cursorSprite.paintAt(graphics, 8, 32 + lockedIndex * 37, 39);
        if (needsRedraw) {
            // Centres text using a 7 px per character estimate: 6 characters give 21, so x is 43.
            int naW = hints[14].length() * 7 / 2;
            bodyLabel.drawText(graphics, hints[14], 64 - naW, 24, Graphics.TOP | Graphics.LEFT);
            int myW = hints[15].length() * 7 / 2 + 2;
            bodyLabel.drawText(graphics, hints[15], 64 - myW, 74, Graphics.TOP | Graphics.LEFT);
            needsRedraw = false;
        }
        fillRect(28, 82, 70, 11, 0x09033B);
        bodyLabel.setPalette(1);
        boolean naSelected = focusRow == 1;
        drawLabel(blankText, 38, 84, naSelected);
        bodyLabel.setPalette(0);
        // Once exitCode is non-negative, the screen only waits for submission and reads no input.
        // It then starts the game with the same steps as startGame, after storing a snapshot.
        if (exitCode >= 0) {
            if (updateExitPrompt()) {
                cursorPos = 0;
                focusRow = 0;
                storeSnapshot();
                lastMenuAction = 1;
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
                    lockedIndex = (lockedIndex == 0) ? 1 : 0;
                    drawnOnce = false;
                }
                break;
            case 1:
                blankText = typeNameChar(blankText);
                break;
        }
        if (isKeyJustPressed(328192) && focusRow == 0) {
            focusRow = 1;
            enterNameState();
            return;
        }
        if (hasText && isKeyJustPressed(65536)) {
            // Clears the soft key strip before the prompt is drawn over it.
            graphics.setColor(0x000001);
            graphics.fillRect(0, 103, 128, 16);
            setExitCode(62);
            return;
        }
        // From the name row this only moves focus back; from the choice row it resets input and
        // leaves to scene 3.
        if (isKeyJustPressed(131072)) {
            if (focusRow == 1) {
                focusRow = 0;
                enterNameState();
                return;
            }
            resetScrollSpeed();
            restoreDefaults();
            blankText = "      ";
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

    private static void enterNameState() {
        switch (focusRow) {
            case 0:
                setStatusText(hints[22]);
                break;
            case 1:
                setStatusText(hints[23]);
                setNameText(blankText.trim());
                return;
        }
    }

    private static void startGame() {
        lastMenuAction = 1;
        startFirstMission();
        accessRecordStore(true);
        changeScene(105);
    }

    /**
     * A negative mission value means none is saved, so the current level is kept. Level 0 is
     * turned into 1, and coinCount mirrors the result.
     */
    private static void resetLevelState() {
        int level = getMissionValue(missionIndex, 1);
        if (level < 0) {
            level = currentLevel3;
        }
        currentLevel3 = level;
        coinCount = currentLevel3;
        if (currentLevel3 == 0) {
            currentLevel3 = 1;
            coinCount = currentLevel3;
        }
        loadSlotScore(currentLevel3);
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
        drawSlotPanel(currentLevel3, true);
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
                updateTransition();
                return;
            case 3:
                updateConfirm();
                return;
            case 4:
                drawScrollMenu();
                return;
            case 5:
                updateMissionComplete();
                break;
            case 6:
                updateInfoScreen();
                break;
            case 7:
                return;
            case 8:
                updateScrollMenu();
                return;
            case 9:
                updateStatsScreen();
                return;
            case 10:
                updateOptionScreen();
                break;
            case 11:
                drawStatsScreen();
                break;
            case 12:
                updateMissionReward();
                break;
            case 20:
                updateIntroScreen();
                return;
            default:
                return;
        }
    }

    /**
     * With a pending save, this moves straight to phase 2 when mission value 19 is non-negative,
     * otherwise to confirm phase 3. The list is not drawn that frame.
     */
    private static void updateLevelSelect() {
        int target;
        if (missionNew) {
            target = getMissionValue(missionIndex, 19);
            if (target >= 0) {
                startDialog(target, hints);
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
        drawLevelList();
        listRedraw = false;
        if (isKeyJustPressed(65)) {
            cursorIndex--;
            if (cursorIndex < 0) {
                cursorIndex = optionCount - 1;
            }
            // Skips locked options, wrapping at both ends. The loop ends only if at least one
            // option is unlocked, which level 0 always satisfies.
            while (isLevelLocked(currentLevel3, cursorIndex)) {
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
            while (isLevelLocked(currentLevel3, cursorIndex)) {
                cursorIndex++;
                if (cursorIndex > optionCount - 1) {
                    cursorIndex = 0;
                }
            }
        } else if (isKeyJustPressed(262656) && !isLockBitClear(currentLevel3, cursorIndex)) {
            selectSlot(cursorIndex);
        }
        if (!missionNew) {
            drawSoftKeys(messages[10], messages[8]);
        }
        if (isKeyJustPressed(65536)) {
            changeScene(8);
        }
        // Opens the list in phase 8 with the opening animation from 51, and keeps the current name
        // in debugText so it can be restored.
        if (isKeyJustPressed(131072)) {
            phase = 8;
            fireTimer = 51;
            setListState(menuItemCodes.length, 1, 0, 0);
            computeStatistics();
            debugText = blankText;
            restoreDefaults();
        }
    }

    /**
     * Fills menuItems with display strings. Rates are integer percentages, with a zero divisor
     * shown as 0%: 7 of 9 gives 77%.
     */
    private static void computeStatistics() {
        menuItems[0] = Integer.toString(totalScore);
        if (tryCount == 0) {
            menuItems[1] = new StringBuffer().append(Integer.toString(0)).append('%').toString();
        } else {
            menuItems[1] = new StringBuffer().append(Integer.toString(successCount * 100 / tryCount)).append('%').toString();
        }
        if (raceCount == 0) {
            menuItems[2] = new StringBuffer().append(Integer.toString(0)).append('%').toString();
        } else {
            menuItems[2] = new StringBuffer().append(Integer.toString(winCount * 100 / raceCount)).append('%').toString();
        }
        menuItems[3] = Integer.toString(bestStreak);
        menuItems[4] = Integer.toString(medals);
        menuItems[5] = Integer.toString(cups);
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
     * mode is reused to hold the packed value: the ones digit is the side and mode / 10 is the AI
     * level, e.g. 21 gives side 1 and level 2. Side 1 becomes the other of the two choices from
     * lockedIndex. Only aiMode 1 sets aiLevel.
     */
    private static void setMode(int mode, boolean flag) {
        aiMode = mode;
        int side;
        int i;
        if (aiMode == 0) {
            setRecordCount(1);
            aiSettings[0] = (byte) lockedIndex;
            mode = readMapCell(currentLevel3, 8);
            side = mode % 10;
            if (side == 1) {
                side = lockedIndex == 0 ? 1 : 0;
            }
            aiSettings[1] = (byte) side;
        } else if (aiMode == 1) {
            setRecordCount(2);
            aiSettings[0] = (byte) lockedIndex;
            // flag selects the saved mission value over the map cell when resuming.
            mode = flag ? getMissionValue(missionIndex, 3) : readMapCell(currentLevel3, 8);
            side = mode % 10;
            if (side == 1) {
                side = lockedIndex == 0 ? 1 : 0;
            }
            aiSettings[1] = (byte) side;
            aiLevel = mode / 10;
            new StringBuffer().append("AI difficulty level=").append(aiLevel).toString();
        } else if (aiMode == 2) {
            setRecordCount(1);
            aiSettings[0] = (byte) lockedIndex;
            mode = readMapCell(currentLevel3, 8);
            side = mode % 10;
            if (side == 1) {
                side = lockedIndex == 0 ? 1 : 0;
            }
            aiSettings[1] = (byte) side;
            i = flag ? getMissionValue(missionIndex, 3) : readMapCell(currentLevel3, 9);
            if (i == 49 || i == 50) {
                debugMode2 = true;
            }
            initSelection(i);
        }
    }

    private static void selectSlot(int index) {
        int missionValueA = getMissionValue(missionIndex, 1);
        int missionValueB = getMissionValue(missionIndex, 2);
        // A save is resumed only when both the level and the slot match the saved mission.
        hasSave = currentLevel3 == missionValueA && index == missionValueB;
        setMode(index, hasSave);
        lastMoveCount = readMapCell(currentLevel3, 7);
        changeScene(6);
    }

    private static void initCursorPosition() {
        fireTimer = 0;
        timer = 0;
        keyState[0] = 11;
        keyState[1] = 12;
        keyState[2] = 13;
        optionCount = 3;
        int missionValueA = getMissionValue(missionIndex, 1);
        int missionValueB = getMissionValue(missionIndex, 2);
        // The cursor starts on the saved slot when this is the saved level.
        if (currentLevel3 == missionValueA) {
            cursorIndex = missionValueB;
        } else {
            cursorIndex = 0;
        }
    }

    /**
     * Level 0 never has locked options.
     */
    private static boolean isLevelLocked(int level, int index) {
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
    private static void drawLevelList() {
        for (int i = 0; i < 3; i++) {
            if ((phase == 0 || phase == 1) && !missionNew && missionIndex < missionCount) {
                int missionValueA = getMissionValue(missionIndex, 1);
                int missionValueB = getMissionValue(missionIndex, 2);
                if (missionValueA == currentLevel3 && i == missionValueB) {
                    graphics.setClip(100, 78 + 15 * i - 4, 26, 10);
                    drawBackground();
                    graphics.setClip(0, 0, 128, 128);
                    cueSprite.paintAt(graphics, 5, 113, 78 + 15 * i + 1);
                }
            }
            if (i == cursorIndex) {
                textRenderer.setPalette(2);
            }
            if (isLevelLocked(currentLevel3, i)) {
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

        drawHud2();

        if (isKeyJustPressed(65536)) {
            changeScene(8);
            return;
        }
        // fireTimer is a sub-state. State 0 draws the list for two frames, 1 reads input, and 2
        // counts timer from 1 down past 0 over two frames, then returns to phase 0.
        switch (fireTimer) {
            case 0:
                listRedraw = true;
                drawLevelList();
                timer++;
                if (timer > 1) {
                    fireTimer = 1;
                    return;
                }
                break;
            case 1:
                listRedraw = false;
                drawLevelList();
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
                    while (isLevelLocked(currentLevel3, cursorIndex)) {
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
                    while (isLevelLocked(currentLevel3, cursorIndex)) {
                        cursorIndex++;
                        if (cursorIndex > optionCount - 1) {
                            cursorIndex = 0;
                        }
                    }
                } else if (isKeyJustPressed(262656)) {
                    // On level 0, every option except the last leaves through phase 7, which
                    // dispatchState does not draw. The last option goes through the normal slot
                    // check.
                    if (currentLevel3 == 0 && cursorIndex != optionCount - 1) {
                        computeStatistics();
                        homeState = 0 + cursorIndex;
                        resetHomeState();
                        phase = 7;
                        return;
                    }
                    if (!isLockBitClear(currentLevel3, cursorIndex)) {
                        selectSlot(cursorIndex);
                        return;
                    }
                }
                break;
            case 2:
                drawLevelList();
                timer--;
                if (timer < 0) {
                    phase = 0;
                }
                break;
        }
    }

    private static void updateTransition() {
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
        // Dropping the save returns to the level list with a full redraw.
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
        if(cursorSub != cursorPos2) { cursorPos2 = cursorSub; }
        drawListItems(menuItemCodes);
        if(!listLocked) moveSelectionVertical(menuItemCodes.length);

        // The item under the cursor picks the phase on every frame, so moving the cursor switches
        // screens. Codes other than 14 to 17 leave the phase as it is. Phases 9 and 4 call back
        // into this method to keep the list running.
        switch (menuItemCodes[cursorPos2]) {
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

    private static void drawScrollMenu() {
        updateScrollMenu();

        if (missionIndex < missionCount) {
            drawStatusPage(missionIndex, false);
        }
        // The extras wait until the opening animation is over.
        if (fireTimer == 0) {
            graphics.setClip(10, 98, 118, 98);
            graphics.setColor(0xffffff);
            graphics.drawLine(10, 98, 118, 98);
            bodyLabel.drawText(graphics, new StringBuffer().append(hints[17]).append(bonusScore).toString(), 10, 103,
                Graphics.TOP | Graphics.LEFT);
            drawSoftKeys(messages[10], messages[64]);
        }
    }

    private static void updateStatsScreen() {
        // listLocked, set when the confirm key enters or leaves editing, is released on the next
        // frame once editing is off.
        if (!firstFlag) {
            listLocked = false;
        }
        // Toggles editing. Leaving editing saves, and a name left as six spaces is first restored
        // from debugText, which was copied when this menu opened.
        if (isKeyJustPressed(65536)) {
            listLocked = true;
            if (firstFlag) {
                if (blankText.equals("      ")) {
                    blankText = debugText;
                }
                storeSnapshot();
                accessRecordStore(true);
            } else {
                focusRow = 0;
                updateHomeHint();
            }
            firstFlag = !firstFlag;
        } else if (isKeyJustPressed(131072)) {
            resetScrollSpeed();
            if (firstFlag) {
                restoreDefaults();
                firstFlag = false;
            }
        }
        updateScrollMenu();
        textRenderer.drawText(graphics, firstFlag ? hints[24] : hints[25], 64, 3, Graphics.TOP | Graphics.HCENTER);
        // These are the same two sprites as on the title screen, chosen by lockedIndex.
        sprites[8 + lockedIndex].drawCell(graphics, 0, 0, 7, 18, 0, 0, 0);
        sprites[14].drawCell(graphics, 8, 0, 7, 18, 0, 0, 0);
        bodyLabel.drawText(graphics, hints[129], 48, 20, Graphics.TOP | Graphics.LEFT);
        bodyLabel.setPalette(1);
        drawLabel(blankText, 48, 28, (firstFlag ? focusRow == 0 : false));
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
        drawCountRow(110, 58, savedStatPrimary == levelCapacities[4] ? 5 : slotIndexA, maxStepA);
        bodyLabel.drawText(graphics, new StringBuffer().append(Integer.toString(savedStatPrimary)).append('/').append(Integer.toString(levelCapacities[slotIndexA])).toString(), 99, 48,
            Graphics.HCENTER | Graphics.TOP);
        if (savedStatPrimary != 0) {
            // The bar is 70 px at full capacity, so 25 of 50 gives 35 px. It is skipped at zero.
            drawColorBands(14, 58, savedStatPrimary * 70 / levelCapacities[slotIndexA], 8);
        }
        bodyLabel.drawText(graphics, hints[132], 11, 68, Graphics.TOP | Graphics.LEFT);
        drawCountRow(110, 78, savedStatSecondary == levelCapacities[4] ? 5 : slotIndexB, maxStepB);
        bodyLabel.drawText(graphics, new StringBuffer().append(Integer.toString(savedStatSecondary)).append('/').append(Integer.toString(levelCapacities[slotIndexB])).toString(), 99, 68,
            Graphics.HCENTER | Graphics.TOP);
        if (savedStatSecondary != 0) {
            drawColorBands(14, 78, savedStatSecondary * 70 / levelCapacities[slotIndexB], 8);
        }
        bodyLabel.drawText(graphics, hints[133], 11, 88, Graphics.TOP | Graphics.LEFT);
        drawCountRow(110, 98, savedStatTertiary == levelCapacities[4] ? 5 : slotIndexC, maxStepC);
        bodyLabel.drawText(graphics, new StringBuffer().append(Integer.toString(savedStatTertiary)).append('/').append(Integer.toString(levelCapacities[slotIndexC])).toString(), 99, 88,
            Graphics.HCENTER | Graphics.TOP);
        if (savedStatTertiary != 0) {
            drawColorBands(14, 98, savedStatTertiary * 70 / levelCapacities[slotIndexC], 8);
        }
        drawSoftKeys(firstFlag ? messages[36] : messages[37], firstFlag ? messages[38] : messages[64]);
        if (firstFlag) {
            int x = 7;
            // Rows 1 to 3 put the marker at y 48, 68 and 88, beside their labels; the name row
            // puts it at 44, 18.
            int y = 18 + (focusRow * 2 + 1) * 10;
            if (focusRow == 0) {
                x = 44;
                y = 18 + 8 * focusRow * 2;
            }
            sprites[14].drawCell(graphics, 16, 0, x, y, 0, 0, 0);
            drawStatusText(9, 107, 110, 9);
            switch (focusRow) {
                case 0:
                    blankText = typeNameChar(blankText);
                    break;
                case 1:
                    if (isKeyJustPressed(260) || isKeyHeld(260)) {
                        // Lowering is allowed only while the value is above statPrimary or the slot is
                        // above maxStepA, and each step refunds one point to savedBonusPoints. At zero it
                        // borrows from the slot below, e.g. slot 2 at 0 becomes 49 at slot 1, so
                        // slotIndexA must be at least 1 here.
                        if (savedStatPrimary > statPrimary || slotIndexA > maxStepA) {
                            if (savedStatPrimary != 0) {
                                savedStatPrimary--;
                            } else {
                                savedStatPrimary = levelCapacities[slotIndexA - 1] - 1;
                                slotIndexA--;
                            }
                            savedBonusPoints++;
                        }
                    } else if (isKeyJustPressed(1032) || isKeyHeld(1032)) {
                        // Raising spends one savedBonusPoints point and stops when none are left.
                        // Reaching capacity minus one rolls over to 0 in the next slot, e.g. 49 at
                        // slot 1 becomes 0 at slot 2.
                        if (savedStatPrimary < levelCapacities[slotIndexA] && savedBonusPoints > 0) {
                            if (savedStatPrimary == levelCapacities[slotIndexA] - 1) {
                                savedStatPrimary = 0;
                                slotIndexA++;
                            } else {
                                savedStatPrimary++;
                            }
                            savedBonusPoints--;
                        }
                        // This runs after the increment, so a rollover past the last capacity (399
                        // to 0 with slotIndexA 5) is pulled back to 400 of 400 at slot 4. Without
                        // it the next frame would read levelCapacities[5] and throw.
                        if (slotIndexA > 4) {
                            slotIndexA = 4;
                            savedStatPrimary = levelCapacities[slotIndexA];
                        }
                    }
                    break;
                case 2:
                    if (isKeyJustPressed(260) || isKeyHeld(260)) {
                        // Same rules as the first counter, using statSecondary, maxStepB and slotIndexB.
                        if (savedStatSecondary > statSecondary || slotIndexB > maxStepB) {
                            if (savedStatSecondary != 0) {
                                savedStatSecondary--;
                            } else {
                                savedStatSecondary = levelCapacities[slotIndexB - 1] - 1;
                                slotIndexB--;
                            }
                            savedBonusPoints++;
                        }
                    } else if (isKeyJustPressed(1032) || isKeyHeld(1032)) {
                        if (savedStatSecondary < levelCapacities[slotIndexB] && savedBonusPoints > 0) {
                            if (savedStatSecondary == levelCapacities[slotIndexB] - 1) {
                                savedStatSecondary = 0;
                                slotIndexB++;
                            } else {
                                savedStatSecondary++;
                            }
                            savedBonusPoints--;
                        }
                        if (slotIndexB > 4) {
                            slotIndexB = 4;
                            savedStatSecondary = levelCapacities[slotIndexB];
                        }
                    }
                    break;
                case 3:
                    if (isKeyJustPressed(260) || isKeyHeld(260)) {
                        // Same rules as the first counter, using statTertiary, maxStepC and slotIndexC.
                        if (savedStatTertiary > statTertiary || slotIndexC > maxStepC) {
                            if (savedStatTertiary != 0) {
                                savedStatTertiary--;
                            } else {
                                savedStatTertiary = levelCapacities[slotIndexC - 1] - 1;
                                slotIndexC--;
                            }
                            savedBonusPoints++;
                        }
                    } else if (isKeyJustPressed(1032) || isKeyHeld(1032)) {
                        if (savedStatTertiary < levelCapacities[slotIndexC] && savedBonusPoints > 0) {
                            if (savedStatTertiary == levelCapacities[slotIndexC] - 1) {
                                savedStatTertiary = 0;
                                slotIndexC++;
                            } else {
                                savedStatTertiary++;
                            }
                            savedBonusPoints--;
                        }
                        if (slotIndexC > 4) {
                            slotIndexC = 4;
                            savedStatTertiary = levelCapacities[slotIndexC];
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

    private static void updateOptionScreen() {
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
        textRenderer.drawText(graphics, editing ? hints[29] : hints[28], 64, 3, 17);
        graphics.setColor(3836663);
        graphics.drawRect(39, 21, 50, 20);
        graphics.setColor(995420);
        graphics.fillRect(40, 22, 49, 19);
        textRenderer.drawText(graphics, hints[120 + selectedOption], 64, 26, 17);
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
                93, 17);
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
        // Indexed by rank 0 to 4 as set by computeStats.
        String[] rankNames = {hints[152], hints[153], hints[154], hints[155], hints[156]};
        sprites[8 + lockedIndex].drawCell(graphics, 0, 0, 6, 18, 0, 0, 0);
        sprites[14].drawCell(graphics, 9, 0, 6, 18, 0, 0, 0);
        bodyLabel.drawText(graphics, rankNames[rankTier], 78, 33, 17);
        for (int i = 0; i < 6; i++) {
            bodyLabel.setPalette(1);
            bodyLabel.drawText(graphics, hints[137 + 2 * i], 12, 50 + i * 10, 20);
            bodyLabel.setPalette(0);
            // measure sets Sprite.lastWidth, which places the value right after its label.
            bodyLabel.measureText(hints[137 + 2 * i]);
            bodyLabel.drawText(graphics, menuItems[i], 12 + Sprite.textWidth, 50 + i * 10, 20);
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
            bodyLabel.drawText(graphics, messages[80], 64, 125, 33);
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
        String message = replaceSubstring(hints[30], "XXXX", new StringBuffer().append("").append(reward).toString());
        // 40 pixels of margin around the wrapped text. The box is centred on y 55.
        int height = bodyLabel.measureWidth(message, 128) + 40;
        // The full box is drawn once, and later frames repaint only the bottom strip with the
        // prompt.
        if (!screenDrawn) {
            drawBackground();
            drawFrame(0, 55 - height / 2, 128, height);
            bodyLabel.drawBlock(graphics, message, 64, 55, 120, 3);
            screenDrawn = true;
        } else {
            graphics.setClip(0, 114, 128, 12);
            drawBackground();
        }
        drawSoftKeys(messages[66], null);
        if (frameCounter % 8 > 2 && !Actor.frozen) {
            bodyLabel.drawText(graphics, messages[80], 64, 121, 33);
        }
        if (isKeyJustPressed(328192)) {
            // Points are added before nextMission, so its accessRecordStore stores them.
            bonusPoints += reward;
            phase = 0;
            nextMission();
        }
    }

    private static void updateInfoScreen() {
        if (!screenDrawn) {
            drawBackground();
        }
        String message = hints[112];
        if (!screenDrawn) {
            drawFrame(0, 1, 128, 116);
        }
        // The fill is inset by one more pixel than textColors.length on each side, which keeps
        // the box frame visible. The clip is reset to the full screen right after.
        graphics.setClip(textColors.length + 1, 15, 128 - (textColors.length + 1) * 2, 98);
        graphics.setColor(590651);
        graphics.fillRect(textColors.length + 1, 15, 128 - (textColors.length + 1) * 2, 98);
        graphics.setClip(0, 0, 128, 128);
        drawScrollPanel(message, 64, 15, 118, 98, 17);
        drawSoftKeys(messages[66], null);
        if (!screenDrawn) {
            screenDrawn = true;
        }
        if (isKeyJustPressed(328192)) {
            // When GameEngine.soundPlayer is set, state 20 is shown instead of returning to state 0.
            if (GameEngine.soundPlayer) {
                phase = 20;
                return;
            }
            phase = 0;
        }
    }

    private static void updateIntroScreen() {
        drawBackground();
        drawFrame(0, 16, 128, 96);
        bodyLabel.drawBlock(graphics, hints[0], 64, 64, 118, 3);
        drawSoftKeys(messages[66], null);
        if (isKeyJustPressed(328192)) {
            phase = 0;
            changeScene(15);
            GameEngine.init(GloftMIB2.instance);
            GameEngine.showLoading(messages[75], 0);
            // Saving happens only the first time the intro is dismissed.
            if (tutorialStep == 0) {
                tutorialStep = 1;
                accessRecordStore(true);
            }
            // The splash image is not needed after the intro, and dropping the reference lets it
            // be collected.
            bgImage = null;
        }
    }

    private static void updateHomeHint() {
        switch (homeState) {
            case 0:
                switch (focusRow) {
                    case 0:
                        setStatusText(hints[23]);
                        setNameText(blankText.trim());
                        // The current name is copied so it can be edited.
                        debugText = blankText;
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
        lockedIndex = 0;
        // Six characters to match the 6-byte name field in the saved profile.
        blankText = "      ";
        defaultValueA = 74;
        defaultValueB = -29;
        bonusScore = 0;
        statPrimary = 0;
        statSecondary = 0;
        statTertiary = 0;
        bonusPoints = 0;
        maxStepA = 1;
        maxStepB = 1;
        maxStepC = 1;
        totalScore = 0;
        successCount = 0;
        tryCount = 0;
        winCount = 0;
        raceCount = 0;
        bestStreak = 0;
        medals = 0;
        cups = 0;
        clearRecentScores();
        selectedOption = 0;
    }

    /**
     * Fixed layout of 63 bytes, which readProfile must mirror field for field. Values are cut to
     * the stored width: shorts wrap above 32767, and levels, medals and cups above 127.
     */
    private static void writeProfile(byte[] buffer, int offset) {
        buffer[offset++] = (byte) lockedIndex;
        putString(buffer, offset, blankText, 6);
        offset += 6;
        putShort(buffer, offset, defaultValueA);
        offset += 2;
        putShort(buffer, offset, defaultValueB);
        offset += 2;
        putInt(buffer, offset, bonusScore);
        offset += 4;
        putShort(buffer, offset, statPrimary);
        offset += 2;
        putShort(buffer, offset, statSecondary);
        offset += 2;
        putShort(buffer, offset, statTertiary);
        offset += 2;
        putShort(buffer, offset, bonusPoints);
        offset += 2;
        buffer[offset++] = (byte) maxStepA;
        buffer[offset++] = (byte) maxStepB;
        buffer[offset++] = (byte) maxStepC;
        putInt(buffer, offset, totalScore);
        offset += 4;
        putShort(buffer, offset, successCount);
        offset += 2;
        putShort(buffer, offset, tryCount);
        offset += 2;
        putShort(buffer, offset, winCount);
        offset += 2;
        putShort(buffer, offset, raceCount);
        offset += 2;
        putShort(buffer, offset, bestStreak);
        offset += 2;
        buffer[offset++] = (byte) medals;
        buffer[offset++] = (byte) cups;
        writeRecentScores(buffer, offset);
        offset += 20;
        buffer[offset] = (byte) selectedOption;
    }

    /**
     * Besides loading, this snapshots stats, bonus points and levels into the saved* copies.
     */
    private static void readProfile(byte[] buffer, int offset) {
        lockedIndex = buffer[offset++];
        blankText = getString(buffer, offset, 6);
        offset += 6;
        defaultValueA = getShort(buffer, offset);
        offset += 2;
        defaultValueB = getShort(buffer, offset);
        offset += 2;
        bonusScore = getInt(buffer, offset);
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
        maxStepA = buffer[offset++];
        slotIndexA = maxStepA;
        maxStepB = buffer[offset++];
        slotIndexB = maxStepB;
        maxStepC = buffer[offset++];
        slotIndexC = maxStepC;
        totalScore = getInt(buffer, offset);
        offset += 4;
        successCount = getShort(buffer, offset);
        offset += 2;
        tryCount = getShort(buffer, offset);
        offset += 2;
        winCount = getShort(buffer, offset);
        offset += 2;
        raceCount = getShort(buffer, offset);
        offset += 2;
        bestStreak = getShort(buffer, offset);
        offset += 2;
        medals = buffer[offset++];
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
        seekOffsetData();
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
        // A negative track field keeps the current currentLevel3.
        if ((track = getMissionValue(missionIndex, 1)) < 0) {
            track = currentLevel3;
        }
        currentLevel3 = track;
        coinCount = track;
        loadSlotScore(currentLevel3);
        missionNew = true;
        missionCompleted = false;
        new StringBuffer().append("New mission set, conditions num:").append(conditionCount).toString();
    }

    /**
     * Flags set here stay set on later calls, so a condition met in an earlier race counts until
     * setMission clears it. With no conditions this returns true.
     */
    private static boolean checkMissionConditions(int mission) {
        // bit 7 of a condition marks it as fulfilled
        for (int slot = 0; slot < conditionCount; slot++) {
            if ((conditions[slot] & 0x80) == 0) {
                int type = conditions[slot] & 0x7f;
                int target = getMissionValue(mission, 5 + 3 * slot);
                if (type == 1) {
                    if (hasSave && frameTotal[0] >= target) {
                        conditions[slot] |= 0x80;
                    }
                } else if (type == 2) {
                    // The target is in thousands, so a target of 5 needs money of at least 5000.
                    if (bonusScore >= target * 1000) {
                        conditions[slot] |= 0x80;
                    }
                } else if (type == 3) {
                    // A lower finish position is better, so reaching the target place or better
                    // fulfils this.
                    if (hasSave && attempts <= target) {
                        conditions[slot] |= 0x80;
                    }
                } else if (type == 0 && hasSave && frameTotal[0] > frameTotal[1]) {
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
     * through setMaskBitB.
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
                    // was owned before this reward.
                    if (isSlotLocked(item)) {
                        unlockedItem = item;
                    }
                    setLockBit(item, variant);
                } else if (type == 2) {
                    setMaskBitA(value);
                } else {
                    setMaskBitB(value);
                }
                choiceCount++;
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
                String template;
                return replaceSubstring(template = messages[0], "XXXX", itemName);
            }
            // Variants 1 and 2 get their own text, and any other variant falls back to the text
            // for 0.
            int variantText = 27;
            if (variant == 1) {
                variantText = 28;
            } else if (variant == 2) {
                variantText = 29;
            }
            String template;
            String partial;
            // AAAA is replaced before XXXX.
            return replaceSubstring(partial = replaceSubstring(template = messages[1], "AAAA", messages[variantText]), "XXXX", itemName);
        }
        if (type == 2) {
            int textIndex = readTile(value, 0);
            String bonusName = messages[textIndex];
            String template;
            return replaceSubstring(template = messages[2], "XXXX", bonusName);
        }
        return messages[3];
    }

    private static void drawMissionText(int mission) {
        if (redrawText || textScrolls) {
            int textId = getMissionValue(mission, 0);
            String raw;
            String text = applyGender(raw = hints[textId]);
            bodyLabel.measureWidth(text, 118);
            textLines = Sprite.lineCount;
            int extra;
            // Text of up to 8 lines adds its wrapped height plus 12 beyond 77, clamped at 0.
            // Longer text always adds 12 and scrolls inside drawScrollPanel.
            if ((extra = (textLines <= 8 ? bodyLabel.measureWidth(hints[textId], 118) : 77) + 12 - 77) < 0) {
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
                bodyLabel.drawBlock(graphics, text, 6, 21 - extra / 2, 118, 20);
            } else {
                textScrolls = true;
                if (fireTimer <= 0) {
                    // Scrolling text is drawn only once the box is fully open.
                    drawScrollPanel(text, 6, 21 - extra / 2 + 2, 118, 77, 20);
                }
            }
        }
        graphics.setClip(0, 114, 128, 12);
        drawBackground();
        // The prompt shows on 5 of every 8 frames, giving a blink.
        if (frameCounter % 8 > 2 && !Actor.frozen) {
            bodyLabel.drawText(graphics, messages[80], 64, 121, 33);
        }
        if ((redrawText || textScrolls) && fireTimer > 0) {
            graphics.setClip(0, 0, 128, 128);
        }
        // redrawText is cleared only after the box is fully open. Scrolling text still redraws
        // every frame through textScrolls.
        if (fireTimer <= 0) {
            redrawText = false;
        }
    }

    private static String applyGender(String text) {
        if (text.indexOf("XXXX") >= 0) {
            text = replaceSubstring(text, "XXXX", blankText.trim());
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
            if (lockedIndex == 0) {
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
}
