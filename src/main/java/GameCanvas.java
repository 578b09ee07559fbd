import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Full-screen canvas holding all game state in statics; run() paces the frames and paint() draws
 * the current state in currentState.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    public static int currentState = 0;
    public static int previousState = -1;
    public static Image bufferImage;
    public static int viewMode;
    public static Graphics graphics;
    public static GameCanvas instance;
    public static int frameCounter;
    public static int stateTimer;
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
    public static Actor mainActor;
    public static int gameState;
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
    public static String[] menuItems = new String[7];
    public static short[] levelScores = new short[7];
    public static byte[] levelFlags = new byte[7];
    public static boolean scoresLoaded;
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
    public static int currentCondition;
    public static int currentStage;
    public static int stageCount;
    public static boolean levelComplete;
    public static int selectedItem;
    public static byte[] saveData;
    public static int saveSize;
    public static final byte[] stageSpriteIds = {7, 8, 9, 10, 11, 15};
    public static byte[] unlockedStages;
    public static int unlockedCount;
    public static byte[][] levelTable;
    public static byte[] levelStars = new byte[7];
    public static int cursorX;
    public static int cursorY;
    public static int cursorBlink;
    public static int editPosition;
    // Characters cycled through by each numeric key during text entry
    public static final char[][] keyCharacters = {{' ', '0'}, {'_', '1'}, {'a', 'b', 'c', '2'}, {'d', 'e', 'f', '3'},
            {'g', 'h', 'i', '4'}, {'j', 'k', 'l', '5'}, {'m', 'n', 'o', '6'}, {'p', 'q', 'r', 's', '7'},
            {'t', 'u', 'v', '8'}, {'w', 'x', 'y', 'z', '9'}};
    public static int lastKeyCode;
    public static boolean keyRepeating;
    public static int keyPressCount;
    public static String playerName = "T_T";
    public static int nameLength;
    public static int highScoreRank;
    public static int highScoreIndex;
    public static int totalScore;
    public static int levelScore;
    public static int bonusScore;
    public static int timeBonus;
    public static final int[] bonusRules = {2, 50, 100, 200, 400};
    public static int[] palette = {11521786, 3836663, 2912202, 2186153, 597303, 995420, 1655931, 2512791};
    public static byte[] settings = new byte[3];
    public static int shotsLeft = 3;
    public static int shotCount;
    public static int roundIndex = 0;
    public static boolean isEditing = false;
    public static int scoreDelta = 0;
    public static int scoreTarget = 0;
    public static String[] highScoreNames = new String[6];
    public static boolean demoMode;
    public static int fieldWidth;
    public static int pocketCount;
    public static short[] recentScores;
    public static int currentPlayer;
    public static String nameBuffer;
    public static int aimBaseX;
    public static int aimBaseY;
    public static int aimX;
    public static int aimY;
    public static int aimAngle;
    public static int shotPower;
    public static int powerDirection;
    public static int spin;
    public static int spinX;
    public static int spinY;
    public static int cameraX;
    public static int cameraY;
    public static int cameraZ;
    public static int targetX;
    public static int targetY;
    public static int targetZ;
    public static int cueBallX;
    public static int cueBallY;
    public static int selectedBall;
    public static byte[] ballStates;
    public static int ballCount;
    public static int activeBall;
    public static boolean ballMoving;
    public static boolean ballPocketed;
    public static boolean foulCommitted;
    public static int shotTimer;
    public static int shotPhase;
    public static byte[] pocketedBalls;
    public static int pocketedCount;
    public static boolean missionFailed;
    public static int missionTimer;
    public static int[] missionGoals;
    public static int missionProgress;
    public static int missionTarget;
    public static short[] missionScores;
    public static int missionState;
    public static String[] missionTexts;
    public static byte[] missionFlags;
    public static int currentSound;
    public static int[] soundLengths;
    public static int soundTimer;
    public static boolean soundEnabled;
    public static int vibrationLevel;
    public static int attemptCount;
    public static byte[] missionData;
    public static String[] missionLabels;
    public static int missionTextIndex;
    public static boolean retryAllowed;
    public static int tableLeft;
    public static int tableTop;
    public static int tableRight;
    public static int tableBottom;
    public static int tableDepth;
    public static boolean tableFlipped;
    public static int railWidth;
    public static boolean showGuide;
    public static Actor[] ballActors;
    public static int[] tableA;
    public static int[] tableB;
    public static int viewX;
    public static int viewY;
    public static int viewZ;
    public static int viewAngle;
    public static int viewPitch;
    public static int zoom;
    public static int focalLength;
    public static int horizonY;
    public static int centerX;
    public static int centerY;
    public static int sinValue;
    public static int cosValue;
    public static int tableColor;
    public static int angleMask;
    public static int depthScale;
    public static int[] angleTable;
    public static int[] ballPosX;
    public static int[] ballPosY;
    public static int[] ballVelX;
    public static int[] ballVelY;
    public static int[] ballSpin;
    public static boolean[] ballActive;
    public static int[] ballOrder;
    public static int collisionCount;
    public static int cushionHits;
    public static byte firstHitBall;
    public static int ballIndex;
    public static int ballType;
    public static short[] playerScores;
    public static byte[] playerFlags;
    public static int[] playerShots;
    public static int[] playerFouls;
    public static byte[][] playerStats;
    public static short[] playerBest;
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
    public static int spinSteps;
    public static int spinCenter;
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
    public static byte[] textBuffer;
    public static int textLength;
    public static int textCursor;
    public static boolean textDone;
    public static int textTimer;
    public static boolean bannerActive;
    public static boolean bannerFinished;
    public static boolean bannerLooping;
    public static int bannerIndex;
    public static int bannerOffset;
    public static short[] enemyData;
    public static short[][] enemyPaths;
    public static short[] activePath;
    public static boolean bossMode;
    public static boolean bossDefeated;
    public static boolean bossIntro;
    public static byte[][] stageActors;
    public static byte[][] stageFrames;
    public static short[][] stageParams;
    public static short[] stageLimits;
    public static int stageIndex;
    public static int stageTimer;
    public static int stageX;
    public static int stageY;
    public static int stageWidth;
    public static int stageHeight;
    public static int[] stageValues;
    public static int effectTimer;
    public static int[] effectParams;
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
    public static int projectedX;
    public static int projectedY;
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
    public static final byte[] mainMenuFrames;
    public static final byte[] optionFrames;
    public static final byte[] medalFrames;
    public static final byte[] rankFrames;
    public static final byte[] hintFrames;
    public static final byte[] arrowFrames;
    public static byte[] resourceFlags;
    public static int loadedSet;
    public static int loadedStage;
    public static int loadedTheme;
    public static int loadedBall;
    public static boolean soundPaused;
    public static int vibrateTimer;
    public static int vibrateDuration;
    public static int[] sinTable;
    public static int[] cosTable;
    public static int[] depthTable;
    public static int[] scaleTable;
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
    public static DataInputStream packStream;
    public static int loadIndex;
    public static int loadProgress;
    public static int loadCount;
    public static int[] packOffsets;
    public static final String[] languagePacks;
    public static final byte[] languageIds;
    public static String[] commonTexts;
    public static String[] menuText;
    public static String[] levelTexts;
    public static final int[][] softKeyActions;
    public static int languageIndex;
    public static boolean soundOn;
    public static boolean introSkipped;
    private static Sound sound;
    private static byte[][] soundData;
    public static int pendingSound;
    public static int lastSound;

    static {
        int[][] points = {{64, 86}, {52, 74}, {52, 68}, {64, 56}, {76, 68}, {76, 74}};
        demoMode = false;
        fieldWidth = 6;
        pocketCount = 0;
        recentScores = new short[10];
        currentPlayer = 0;
        nameBuffer = "      ";
        aimBaseX = 74;
        aimBaseY = -29;
        pocketedBalls = new byte[3];
        missionFailed = false;
        missionGoals = new int[3];
        missionScores = new short[2];
        missionFlags = new byte[2];
        currentSound = -1;
        missionData = new byte[4];
        missionLabels = new String[4];
        centerY = 0;
        tableColor = 5060020;
        angleMask = 1023;
        // Rack positions as (x, depth) pairs
        angleTable = new int[]{0, 1750, -18, 1790, 18, 1790, -36, 1830, 0, 1830, 36, 1830, -54, 1870, -18, 1870, 18, 1870, 54,
                1870};
        playerScores = new short[4];
        playerFlags = new byte[4];
        playerShots = new int[4];
        playerFouls = new int[4];
        playerStats = new byte[4][28];
        playerBest = new short[4];
        cueLocked = false;
        hintTimer = 0;
        hintIndex = 0;
        spinSteps = 3;
        spinCenter = 2;
        engineActive = false;
        replayActive = false;
        textBuffer = new byte[80];
        bannerActive = false;
        bannerIndex = -1;
        bannerOffset = 0;
        activePath = null;
        bossIntro = false;
        stageActors = new byte[][]{{46, 42, 43}, {39, 40, 41}, {72, 73}, {2, 3, 4, 5}, {22, 23, 24}};
        stageFrames = new byte[][]{{2, 3}, {25, 26}, {37, 38}, {4, 5}, {17, 18}};
        stageParams = new short[][]{{10, 36}, {7, 200, 800}, {516, 17, 66}, {138, 292}, {784, 208, 274, 148}};
        stageLimits = new short[]{46, 260, 164, 258, 13};
        stageIndex = 0;
        stageTimer = 0;
        stageValues = new int[4];
        effectParams = new int[]{8, 64, 951, 130, 72, 821, 17, 202, 804, 260, 219, 544, 32, 479, 512};
        offscreenReady = false;
        lowMemory = false;
        fullRedraw = false;
        clipX = 0;
        clipStep = 1;
        textColors = new int[]{16777213, 14759904, 16224757, 8861007};
        byte[] codeBytes = {67, 65};
        mainMenuFrames = new byte[]{53, 54, 24, 52, 70, 33, 35};
        optionFrames = new byte[]{25, 26, 30, 28, 29, 31, 32, 33, 34, 35};
        medalFrames = new byte[]{41, 42, 43, 44};
        rankFrames = new byte[]{45, 47, 46, 48, 49, 50};
        hintFrames = new byte[]{52, 70, 59};
        arrowFrames = new byte[]{15, 14, 17, 16};
        random = null;
        aiStep = 1;
        languagePacks = new String[]{"/EN.pak"};
        languageIds = new byte[]{2};
        softKeyActions = new int[][]{{1, 16384, 32768, 32768, 16384}, {1, 16384, 16, 2048, 8192}, {1, 16384, 16384, 2048, 8192},
                {1, 16384, 16, 16384, 16}, {1, 32, 16384, 128, 16384, 32768}};
        languageIndex = 0;
        soundOn = false;
        lastSound = -1;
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
            switch (gameState) {
                case 0: // '\0'
                    readOffsetTable("/0.pak");
                    loadIndex = 1;
                    break;

                case 1: // '\001'
                    openResourceStream("/9.pak");
                    readPackHeader();
                    loadIndex = 2;
                    break;

                case 2: // '\002'
                    loadSpriteBlock(2);
                    loadTableData();
                    loadIndex = 5;
                    break;

                case 3: // '\003'
                    loadSpriteDefault();
                    loadIndex = 10;
                    break;

                case 4: // '\004'
                    loadFrame();
                    loadIndex = 15;
                    break;

                case 5: // '\005'
                    loadSounds();
                    loadIndex = 20;
                    break;

                case 6: // '\006'
                    loadGraphics();
                    loadIndex = 25;
                    break;

                case 7: // '\007'
                    loadIndex = 30;
                    break;

                case 8: // '\b'
                    closeStream();
                    loadIndex = 35;
                    break;

                case 9: // '\t'
                    openResourceStream("/2.pak");
                    readPackHeader();
                    loadIndex = 40;
                    break;

                case 10: // '\n'
                    if (loadProgress < loadCount) {
                        // Entry sizes are taken in order from the open pack, so each sprite reads
                        // exactly its own bytes. The stream is closed only after the last entry.
                        int size = readFirstRoll(loadProgress);
                        loadSprite(0 + loadProgress, size);
                        loadProgress++;
                        // Maps sprite progress into the 40–60 band of the bar: with loadCount 5
                        // and two sprites loaded, 40 + 20*2/5 = 48.
                        loadIndex = 40 + 20 * loadProgress / loadCount;
                        gameState--;
                    } else {
                        closeStream();
                        loadIndex = 60;
                        mainActor = new Actor(sprites[0]);
                    }
                    pendingAction = 0;
                    break;

                case 11: // '\013'
                    int percent;
                    if ((percent = runLoadStep()) < 100) {
                        gameState--;
                    }
                    // Maps the step's 0–100 percent into the 60–100 band: 50 percent shows 80.
                    loadIndex = 60 + 40 * percent / 100;
                    break;

                case 12: // '\f'
                    setMode(0);
                    if (tableA != null) {
                        tableA = null;
                    }
                    tableA = new int[11];
                    if (tableB != null) {
                        tableB = null;
                    }
                    tableB = new int[11];
                    // The rack table holds ten (x, depth) pairs in rows of 1, 2, 3 and 4 balls,
                    // with rows 40 deeper each time (1750 to 1870) and neighbours 36 apart in x.
                    // Entries 1..10 of tableA and tableB receive the projections; index 0 stays 0.
                    for (int i1 = 1; i1 < 11; i1++) {
                        computeAngle(angleTable[(i1 - 1) * 2], angleTable[1], 0);
                        tableA[i1] = projectedX;
                        tableB[i1] = projectedY;
                    }

                    flag2 = true;
                    break;

                default:
                    break;
            }
            // Every step that returns normally advances to the next one; cases 10 and 11 decrement
            // first so they repeat. An exception skips this line, so the failed step runs again on
            // the next frame.
            gameState++;
        } catch (Exception e) { }
        return flag2;
    }

    // One step of the startup sequence; returns true when finished
    private static boolean advanceIntro() {
        boolean flag = false;
        try {
            switch (gameState) {
                case 0: // '\0'
                    commonTexts = loadStrings(0);
                    gameState++;
                    break;

                case 1: // '\001'
                    menuText = loadStrings(1);
                    gameState++;
                    break;

                case 2: // '\002'
                    openResourceStream("/1.pak");
                    readPackHeader();
                    // Entries of /1.pak are read in order: entry 0 here and entry 1 in the next
                    // step. The stream stays open until step 5.
                    int i = readFirstRoll(0);
                    menuSprite = createSprite(i, 0xffffffff, 0);
                    gameState++;
                    break;

                case 3: // '\003'
                    // Built only once. If a renderer already exists, entry 1 is not read; step 5
                    // still closes the stream.
                    if (textRenderer == null) {
                        int k = readFirstRoll(1);
                        textRenderer = createSprite(k, 0xffffffff, 0);
                        textRenderer.charSpacing = 7;
                        textRenderer.lineSpacing = 0;
                    }
                    gameState++;
                    break;

                case 4: // '\004'
                    if (bodyLabel == null) {
                        // Body text shares the text renderer object unless a label was already
                        // set.
                        bodyLabel = textRenderer;
                    }
                    gameState++;
                    break;

                case 5: // '\005'
                    closeStream();
                    gameState++;
                    break;

                case 6: // '\006'
                    startLoad(false);
                    gameState++;
                    break;

                case 7: // '\007'
                    gameState++;
                    break;

                case 8: // '\b'
                    GameEngine.init(GloftMIB2.instance);
                    gameState++;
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
        readFully(abyte0);
        sprite.load(abyte0, 0, palette, flags);
        return sprite;
    }

    private static boolean loadSprite(int slot, int size) throws Exception {
        return loadSprite(slot, size, -1, 0);
    }

    private static boolean loadSprite(int slot, int size, int palette, int flags) throws Exception {
        sprites[slot] = null;
        sprites[slot] = new Sprite();
        // The slot 2 palette is the chosen ball when retryAllowed is set, otherwise
        // currentCondition - 1 (condition 1 gives palette 0). The value is also kept in ballIndex.
        if (slot == 2) {
            if (retryAllowed) {
                palette = selectedBall;
            } else {
                palette = currentCondition - 1;
            }
            ballIndex = palette;
            new StringBuffer().append("ball loaded: ").append(ballIndex).toString();
        } else if (slot == 4) {
            palette = 0;
        }
        byte abyte0[] = new byte[size];
        readFully(abyte0);
        sprites[slot].load(abyte0, 0, palette, flags);
        // Only slots 2 and 4 have the palette applied again after loading.
        if (slot == 2 || slot == 4) {
            sprites[slot].setPalette(palette);
        }
        return true;
    }

    /**
     * Loads entries of pack 4 into sprite slots 8 upward, continuing from loadProgress until it
     * reaches loadCount.
     */
    private static void loadEnemyPacks() throws Exception {
        openResourceStream("/4.pak");
        readPackHeader();
        do {
            if (loadProgress >= loadCount) {
                break;
            }
            int i = readFirstRoll(loadProgress);
            // A slot that is already filled is passed over by its byte count, so the stream stays
            // positioned at the next entry.
            if (sprites[loadProgress + 8] == null) {
                loadSprite(loadProgress + 8, i);
            } else {
                skipBytes((long) i);
            }
            loadProgress++;
        } while (true);
        closeStream();
    }

    /**
     * Frees sprite slots 8..13 (slot i maps to sprites[i + 8]), except those isSlotLocked reports
     * as in use.
     */
    private static void releaseUnusedSprites() {
        for (int i = 0; i < 6; i++) {
            if (!isSlotLocked(i)) {
                sprites[i + 8].release();
                sprites[i + 8] = null;
            }
        }
    }

    /**
     * A slot stays loaded if any of the first attemptCount mission entries names it. If any of
     * those entries is 0 or 1, every slot stays loaded. With retryAllowed, the slot given by the
     * last digit of the condition count is kept as well.
     */
    private static boolean isSlotLocked(int slot) {
        for (int i2 = 0; i2 < attemptCount; i2++) {
            if (missionData[i2] == slot || missionData[i2] == 0 || missionData[i2] == 1) {
                return true;
            }
        }
        if (retryAllowed) {
            int i2 = countConditions(currentCondition, 8) % 10;
            // A derived value of 1 stays 1 only for player 0; any other player gets slot 0
            // instead.
            if (i2 == 1) {
                i2 = currentPlayer == 0 ? 1 : 0;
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
        if (!notifySuppressed && System.currentTimeMillis() - lastPaintTime > 4000L && currentState != 6 && currentState != 50) {
            hideNotify();
            showNotify();
        }
        lastPaintTime = System.currentTimeMillis();
        graphics = g;
        DirectUtils.getDirectGraphics(graphics);
        beginPaint();
        try {
            switch (currentState) {
                case 0:
                    initialize();
                    logoImage = loadImage("/logo.png");
                    setState(1);
                    break;
                case 1:
                    stateTimer++;
                    setSoftKeys(null, null);
                    // The intro ends only once all intro steps report done. The logo reference is
                    // then dropped so the image can be collected.
                    if (advanceIntro() && stateTimer >= 1) {
                        logoImage = null;
                        setState(11);
                        break;
                    }
                    clearScreen(1);
                    graphics.drawImage(logoImage, 64, 64, 3);
                    break;
                case 2:
                    updateMainMenu();
                    break;
                case 3:
                    updateMenu();
                    break;
                case 4:
                    if (advanceLoading()) {
                        playSound(23);
                        introSkipped = false;
                        setState(12);
                        break;
                    }
                    drawLoadingBar(loadIndex);
                    break;
                case 6:
                    if (loadLevelStep()) {
                        setState(7);
                        break;
                    }
                    drawLoadingBar(loadIndex);
                    break;
                case 7:
                    updateGame();
                    break;
                case 8:
                    updateInGameMenu();
                    break;
                case 10:
                    updateResultScreen();
                    break;
                case 11:
                    // Shows the text for 11 frames, then resets the load step counter and starts
                    // the loading sequence in state 4.
                    if (stateTimer++ > 10) {
                        gameState = 0;
                        setState(4);
                        break;
                    }
                    clearScreen(1);
                    bodyLabel.drawText(graphics, menuText[5], 64, 63, 118, 3);
                    break;
                case 12:
                    clearScreen(1);
                    // A key press stops sound 0. The menu opens as soon as no sound is current,
                    // whether it ended by itself or was stopped.
                    if (isAnyKeyPressed()) {
                        introSkipped = true;
                        stopSound(0);
                    }
                    if (currentSound == -1) {
                        setState(2);
                    }
                    break;
                case 15:
                    handleEngineInput();
                    GameEngine.paint(g);
                    break;
                case 16:
                    updateOptions();
                    break;
                case 17:
                    updateHelp();
                    break;
                case 18:
                    updateAbout();
                    break;
                case 19:
                    updateHighScores();
                    break;
                case 20:
                    updateNameEntry();
                    break;
                case 21:
                    updateLevelSelect();
                    break;
                case 22:
                    updateConfirm();
                    break;
                case 23:
                    updateMissionBriefing();
                    break;
                case 24:
                    updateMissionResult();
                    break;
                case 25:
                    updateSoundPrompt();
                    break;
                case 26:
                    updateExitPrompt();
                    break;
                case 50:
                    updateInterrupt();
                    break;
                case 101:
                    updateCutscene();
                    break;
                case 104:
                    updateGameOver();
                    break;
                case 105:
                    updateCredits();
                    break;
                default:
                    // An unknown state throws. It is caught below and printed, and endPaint still
                    // runs, so the frame completes.
                    throw new Exception(new StringBuffer().append("Illegal Game State: ").append(currentState).toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        endPaint();
        try {
            // A fixed 20 ms pause after every paint, on top of the delay in run().
            Thread.sleep(20L);
            return;
        } catch (InterruptedException e) {
            e.printStackTrace();
            return;
        }
    }

    // Translates the pressed key into an engine input code and forwards it
    private static void handleEngineInput() {
        int input = 0;
        if (isKeyPressed(16)) {
            input = 1;
        } else if (isKeyPressed(32)) {
            input = 2;
        } else if (isKeyPressed(65)) {
            input = 3;
        } else if (isKeyPressed(128)) {
            input = 4;
        } else if (isKeyPressed(260)) {
            input = 5;
        } else if (isKeyPressed(512)) {
            input = 6;
        } else if (isKeyPressed(1032)) {
            input = 7;
        } else if (isKeyPressed(2048)) {
            input = 8;
        } else if (isKeyPressed(4098)) {
            input = 9;
        } else if (isKeyPressed(8192)) {
            input = 10;
        } else if (isKeyPressed(131072)) {
            if (GameEngine.mode != 0) {
                GameEngine.mode = 3;
                input = 26;
                needsRedraw = true;
                engineActive = false;
                setState(3);
                stopSound(0);
            }
        } else if (isKeyPressed(65536)) {
            input = 25;
        } else if (isKeyPressed(1)) {
            input = 21;
        } else if (isKeyPressed(2)) {
            input = 22;
        } else if (isKeyPressed(4)) {
            input = 23;
        } else if (isKeyPressed(8)) {
            input = 24;
        } else if (isKeyPressed(262144)) {
            input = 25;
        }
        GameEngine.handleKey(input);
    }
}
