import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {

    /* -----------------------------------------------------------------
     * Menu navigation glue
     * ----------------------------------------------------------------- */

    public static int gameState = 0;

    // Screen that was active before the current one
    public static int previousScreen = -1;

    public static Image bgImage;

    public static int phase;

    /* -----------------------------------------------------------------
     * Low-level services
     * ----------------------------------------------------------------- */

    public static Graphics graphics;
    public static GameCanvas gc;

    /* -----------------------------------------------------------------
     * Drawing surface
     * ----------------------------------------------------------------- */

    public static int frameCounter;

    public static int timer;

    public static int fireTimer;

    public static int counter;

    public static boolean exiting;

    public static boolean hidden;

    public static Sprite menuSprite;

    public static Sprite textRenderer;

    public static Sprite bodyLabel;
    public static Sprite[] sprites = new Sprite[17];

    public static int animTick;

    public static Image backdrop;

    /* X position of the scrolling title banner */
    public static int screenSize = 128;

    public static Actor cursorSprite;

    public static Actor infoPanel;

    public static Actor downArrow;

    public static Actor helpPanel;

    public static Actor inputPanel;

    public static Actor cueSprite;

    /* Current step of the menu loading sequence */
    public static int loadCount;

    public static boolean needsRedraw = true;

    /* Record table: names, scores and "new entry" flags */
    public static String[] dialogLines = new String[7];
    public static short[] recordScores = new short[7];
    public static byte[] recordFlags = new byte[7];

    /* Set when a new record was inserted */
    public static boolean paused;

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
    public static int itemSpan = 3;
    public static String currentName;

    public static int cursorY;

    public static int animFrame;
    public static int dropCount;

    public static int currentLevel3;
    public static int dragOffset;

    public static int gridY;

    /* Number of available portraits */
    public static int mode;

    public static int cursorColumn;
    public static String defaultName = "T_T";

    public static int stageCounter;
    public static int phaseCounter = 0;

    public static boolean gameOver;

    public static String playerNameBuffer;

    public static boolean finished2;
    public static boolean bonusActive;

    public static int enemyCount;

    public static boolean bonusRound;

    public static int[] levelMarks;
    public static boolean[] handled;
    public static int[] ballSpin;

    public static byte currentRolls;

    public static int[] rowOffsets;

    public static int[] levelScores;
    public static long deadlineMillis;

    public static Actor dialogPanel;

    /* Set once the static part of a page has been drawn */
    public static boolean drawnOnce;

    public static boolean debugMode2;

    public static int anchorX;

    public static int bestScore2;

    public static int barCount;

    public static int keyPressCount;
    public static int ballScale;

    public static Image bufferImage;
    public static Graphics bufferGraphics;

    public static final int[] frameLayers;
    public static final byte[] defaultData;
    public static final byte[] storyData;
    public static byte[] savedData;

    /* Selected list entry */
    public static int cursorPos;
    public static int cursorSub;
    public static boolean resourceFlag;
    public static Random random;
    public static int tutorialStep;
    public static int error2;
    public static int loadIndex;
    public static int loadProgress;
    public static final byte[] localeFlags;
    public static String[] messages;
    public static String[] hints;
    public static boolean showLogo;
    private static Sound sound;
    public static int currentSound;
    public static int lastOption;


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
            cursorPos = 0;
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
        error2 = 0;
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

            bodyLabel.drawString(graphics, hints[163], screenSize, 3, 20);
            screenSize -= 2;
        }

        /* 2) Blinking prompt */
        {
            // The prompt is visible on 5 of every 8 frames.
            if (frameCounter % 8 > 2) {
                bodyLabel.drawString(graphics, messages[79], 64, 98, 17);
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
            openResourceStream("/11.pak");
            readOffsetTable();
            byte[] data0 = new byte[getEntrySize(0)];
            readFully(data0);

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
     * Runs one loading step per call and returns a progress value. loadCount advances only after a
     * step completes without an exception, so a failed step is retried on the next call and that
     * call returns 0.
     */
    private static int runLoadStep() {
        int progress = 0;
        try {
            switch (loadCount) {
                case 0:
                    loadTitleImage();//初始化标题画面资源

                    if (hints == null) {
                        hints = loadTextBlock(1);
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
                    openResourceStream("/5.pak");
                    readOffsetTable();
                    progress = 20;
                    break;
                case 4:
                    if (loadIndex < loadProgress) {
                        int esize = getEntrySize(loadIndex);
                        loadSpriteDefault(14 + loadIndex, esize);
                        loadIndex++;
                        // Cancels the loadCount++ below so step 4 repeats, loading one sprite per
                        // call until loadIndex reaches loadProgress. With loadProgress 2 the calls
                        // return 21, 22, 23, then step 5 returns 33.
                        loadCount--;
                        progress = 20 + loadIndex;
                    } else {
                        progress = 21 + loadProgress;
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
            loadCount++;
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

        // cursorPos must stay below data.length.
        handleKeyPress(data[cursorPos]);
        processCheats();

    }

    private static void drawResultPage() {

        /* 1) Background frame (neutral) */
        drawImageLayer();

        /* 2) Pick the message to show */
        int hintIndex = -1;
        if (previousScreen == 16 && storyData[cursorPos] == 59) {

            hintIndex = 61;
        }

        /* 3) Centered message box */
        if (hintIndex >= 0) {

            int duboleWidth = bodyLabel.measureWrapped(messages[hintIndex], 128);
            int messageHeight = 20 + 3;
            drawFrame(0, 64 - duboleWidth / 2 - 10, 128,
                      duboleWidth + messageHeight);
            bodyLabel.drawWrapped(graphics, messages[hintIndex], 64, 64, 128, 3);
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

            textRenderer.drawString(graphics, messages[32], 64, 3, 17);
            drawnOnce = true;

        }
        /* 1) Draw selectable list */
        drawVisibleItems(storyData, 54);

        /* 2) Handle scrolling / wrapping */
        moveSelectionPage(storyData.length, storyData.length);

        /* 3) Handle the highlighted entry */
        handleKeyPress(storyData[cursorPos]);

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
            textRenderer.drawString(graphics, messages[34], 64, 3, 17);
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
                textRenderer.drawString(graphics, messages[33], 64, 9, 17);
            }
            /* Text area (always redrawn) */
            graphics.setClip(frameLayers.length + 1, 15,
                             128 - (frameLayers.length + 1) * 2,
                             98);
            graphics.setColor(590651);
            graphics.fillRect(frameLayers.length + 1, 15,
                              128 - (frameLayers.length + 1) * 2,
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
                textRenderer.drawString(graphics, messages[33], 64, 3, 17);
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
            writePackedString(data, startIndex, dialogLines[i], 6);
            startIndex += 6;
        }
        for (int j = 0; j < 7; j++) {
            writeShortAt(data, startIndex, recordScores[j]);
            startIndex += 2;
        }
    }

    private static void loadRecords(byte[] data, int startIndex) {

        for (int i = 0; i < 7; i++) {

            dialogLines[i] = readPackedString(data, startIndex, 6);
            startIndex += 6;
        }
        for (int j = 0; j < 7; j++) {

            recordScores[j] = readShortAt(data, startIndex);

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

            textRenderer.drawString(graphics, messages[31], 64, 4, 17);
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
        if (newRec && row >= 0 && paused && isNewRecordRow(row)) {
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
        bodyLabel.drawString(graphics,
                    header ? messages[82] : v1
                    .toString(), rankx, header ? y + 1
                    : y, 17);
        bodyLabel.drawString(graphics,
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
        bodyLabel.drawString(graphics, scoreStr, x + 31 + 47 + 19, y, 17);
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
                paused = true;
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
            activeIndex = Sprite.lastTextWidth << 8;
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
        bodyLabel.drawString(graphics, currentText, targetX, y, 20);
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
        if (bonusCount2 >= (h + Sprite.lastTextHeight << 9)) {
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
            textRenderer.drawCachedText(graphics, x, y + h - (bonusCount2 >> 9), h,
                           anchor, 0);
        }
        else {
            textRenderer.drawWrapped(graphics, st, x, y + h -
                           ((bonusCount2) >> 9), w, anchor);
        }
        textRenderer.setPalette(0);
        graphics.setClip(sClipX, sClipY, sClipW, sClipH);
    }

    /* Draws a slot background and, if available, its portrait */
    private static void drawCharacter(int id, int x, int y) {
        sprites[0].drawImageFrame(graphics, 0, 0, x, y, 0, 0, 0);//背景格子
        // sprites[8 + id] must be loaded for every id below mode.
        if (id >= 0 && id < mode && (bonusActive || !isMaskBitClear(id))) {
            sprites[8 + id].drawImageFrame(graphics, 0, 0, x, y, 0, 0, 0);//头像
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
                    bodyLabel.drawString(graphics,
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

}
