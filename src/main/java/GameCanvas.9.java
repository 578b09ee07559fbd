import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable {

    public static int gameState = 0;
    public static int phase;
    public static Graphics graphics;
    public static int blinkTick;
    public static int timer;
    public static int fireTimer;
    public static int counter;
    public static Sprite textRenderer;
    public static Sprite bodyLabel;
    public static Sprite[] sprites = new Sprite[17];
    public static int screenSize = 128;
    public static Actor infoPanel;
    public static int bonusCount;
    public static boolean needsRedraw = true;
    public static boolean packSelected;
    public static int activeIndex;
    public static int lastAction;
    public static int menuIndex;
    public static int itemSpan = 3;
    public static String currentName;
    public static int cursorY;
    public static int animFrame;
    public static int coinCount;
    public static int magnetCount;
    public static int dragOffset;
    public static int currentIndex;
    public static int frameRate;
    public static byte[] lineBuffer = new byte[7];
    public static int frameTime;
    public static int gridY;
    public static String debugText = "T_T";
    public static int kindsFilledC;
    public static int[] gradientColors = {11521786, 3836663, 2912202, 2186153, 597303, 995420, 1655931, 2512791};
    public static byte[] keyState = new byte[3];
    public static boolean firstFlag = false;
    public static boolean isReady;
    public static int bonusScore;
    public static boolean paused;
    public static boolean debugMode;
    public static boolean isLoaded;
    public static boolean needsWelcome;
    public static int aiMode;
    public static int enemyCount;
    public static byte[] aiSettings;
    public static boolean bonusRound;
    public static int aimX;
    public static int aimY;
    public static int attemptIndex;
    public static int maxAttempts;
    public static int pendingStage;
    public static boolean gameOver2;
    public static int attempts;
    public static int camX;
    public static int camY;
    public static int clipHeight;
    public static int ballSize;
    public static int fieldWidth;
    public static int[] ballY2;
    public static int[] ballVX;
    public static int[] levelMarks;
    public static int currentPlayer;
    public static int currentLevel;
    public static int[] flags;
    public static int[] rowOffsets;
    public static int bonusTimer;
    public static int powerValue;
    public static int bgTileX;
    public static int bgTileY;
    public static int ballX;
    public static int ballY;
    public static int frameOffset;
    public static int nodeLevel;
    public static int nodeWidth;
    public static long deadlineMillis;
    public static Actor dialogPanel;
    public static Actor boardFrame;
    public static int ballState;
    public static int pathCount;
    public static int dragSpeed;
    public static int pathLimit;
    public static boolean drawnOnce;
    public static int dirtyX;
    public static int blinkX;
    public static int clipLeft;
    public static int clipBottomY;
    public static int clipTopY;
    public static boolean hasBonus;
    public static boolean isResult;
    public static short[][] levelScores;
    public static short[][] levelBonuses;
    public static int[] levelPoints;
    public static byte[] levelStars;
    public static int currentLevel2;
    public static byte[] particleX;
    public static short[] particleY;
    public static byte[] particleSize;
    public static int cursorRow;
    public static int cursorCol;
    public static int prevScore;
    public static int bonusHits;
    public static int powerDisplay;
    public static int markCount;
    public static int bufferMode;
    public static int animOffset;
    public static boolean pinsDown;
    public static boolean flashing;
    public static boolean isSpare;
    public static boolean isOpen;
    public static int ballMode;
    public static int dropSpeed;
    public static short[] bonusTable;
    public static short[][] levelSets;
    public static short[] currentSet;
    public static boolean debugMode2;
    public static boolean found;
    public static boolean fullScreen;
    public static byte[][] pinsTypeA;
    public static byte[][] pinsTypeB;
    public static short[][] pinsTypeC;
    public static short[] pinsTypeD;
    public static int anchorY;
    public static int anchorX;
    public static int minX;
    public static int keyEdgeState;
    public static int barCount;
    public static int keyPressCount;
    public static int keyStateCount;
    public static int fixedNear;
    public static int fixedFar;
    public static int baseX;
    public static int baseY;
    public static boolean autoPlay;
    public static int hintsLeft;
    public static String[] messages;
    public static String[] hudLabels;
    public static final int[][] lookupTable;

    private static void resetState() {
        timer = 0;
        deadlineMillis = 0L;
        // counter is 1 in a bonus round of aiMode 2, which also seeds particles; 2 otherwise in
        // aiMode 2; 0 in other modes.
        if (aiMode == 2) {
            if (bonusRound) {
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

    private static void drawMenuScreen() {
        graphics.setClip(0, 119 - 2, 128, 10);
        drawShadows(camX, camY, 2);
        graphics.setClip(0, 0, 128, 128);
        // The prompt shows on 5 of every 8 ticks and is hidden while Actor.busy.
        if (((blinkTick % 8) > 2) && !Actor.busy) {
            bodyLabel.drawString(graphics, messages[80], 64, 123, 33);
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
            int unusedIndex = 0;

            int rowIndex;
            if (levelScores[currentLevel2][4] == 100) {
                rowIndex = 6;
            }
            else {
                // The row-4 percentage picks one of hudLabels[79..85]: 50 / 16 = 3 gives
                // hudLabels[82]. Expects 0..100.
                rowIndex = levelScores[currentLevel2][4] / 16;
            }

            textRenderer.drawString(graphics, hudLabels[79 + rowIndex], 64, 99, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        else {
            textRenderer.setStyle(1);
            textRenderer.drawString(graphics, hudLabels[0], 64, 12, Graphics.TOP | Graphics.HCENTER);
            textRenderer.setStyle(0);
            // Grid top is 37 with several players and 30 with one.
            drawSlotGrid(12 + ((enemyCount > 1) ? 8 + 7 : 8) + (bonusRound ? 10 : 10));
            if (enemyCount > 1) {
                bodyLabel.setStyle(1);
                String name = getPlayerName(currentLevel2).trim();
                bodyLabel.drawString(graphics, name, 64, 23, Graphics.TOP | Graphics.HCENTER);
                bodyLabel.setStyle(0);
                sprites[0].paintFrame(graphics, 1, 0, 5, 64 + 4, 0, 0, 0);
                sprites[0].paintFrame(graphics, 2, 0, 123, 64 + 4, 0, 0, 0);
            }
        }
    }

    private static int drawStatRows(int top) {
        int rowY = 6 + 3 + 11 + 23;
        drawCharacter(aiSettings[currentLevel2], 10, top + 4);
        if (enemyCount > 1) {
            sprites[0].paintFrame(graphics, 2, 0, 114, top + 14 + 14, 0, 0, 0);
            sprites[0].paintFrame(graphics, 1, 0, 58, top + 14 + 14, 0, 0, 0);
        }

        if (enemyCount > 1 && levelStars[currentLevel2] < 4) {
            bodyLabel.drawString(
                graphics,
                new StringBuffer().append("").append(levelStars[currentLevel2] + 1)
                    .append(levelStars[currentLevel2] + 1 == 1 ? messages[19]
                    : (levelStars[currentLevel2] + 1 == 2 ? messages[20]
                    : (levelStars[currentLevel2] + 1 == 3 ? messages[21] : messages[22]))).toString(),
                87 + 8 - 9, top + 14, Graphics.TOP | Graphics.HCENTER);
        }

        bodyLabel.setStyle(1);
        String name = getPlayerName(currentLevel2).trim();
        bodyLabel.drawString(graphics, name, 87 + 8 - 9, top + 24, Graphics.TOP | Graphics.HCENTER);
        bodyLabel.setStyle(0);
        int rowCount = bonusRound ? 6 : 5;
        for (int row = 0; row < rowCount; row++) {
            bodyLabel.setStyle(1);
            bodyLabel.drawString(graphics, hudLabels[row + 73], 5, rowY, Graphics.TOP | Graphics.LEFT);
            bodyLabel.setStyle(0);
            if (row < 5) {
                String text = new StringBuffer().append("").append(levelScores[currentLevel2][row]).toString();
                if (row == 4) {
                    text = new StringBuffer().append(text).append("%").toString();
                }

                if (bonusRound) {
                    bodyLabel.drawString(graphics, new StringBuffer().append("").append(levelBonuses[currentLevel2][row]).toString(),
                        128 - 7, rowY, Graphics.TOP | Graphics.RIGHT);
                }
                else {
                    bodyLabel.drawString(graphics, text, 87 + 8 - 9, rowY, Graphics.TOP | Graphics.HCENTER);
                }
            }
            else {
                int points = levelPoints[currentLevel2];
                bodyLabel.drawString(graphics, new StringBuffer().append("").append(points).toString(),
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
        int rowWidth = 0;
        int step = 19;
        step -= 3;

        for (int slot = 0; slot < 10; slot++) {
            if (slot >= 5) {
                step = 12;
            }

            if (slot >= 10) {
                step = 59;
            }

            // Rows of five: slots 0-4 at top, 5-9 at top + 28. x uses the width drawRackRow
            // returned for the previous slot times the column, e.g. slot 6 at 12 + rowWidth.
            rowWidth = drawRackRow(graphics, currentLevel2, slot, step + slot % 5 * rowWidth, top + slot / 5 * 28);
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
        // Each stage left pays 1000 bonus points. Example: pendingStage 2 gives attempts 1 and
        // adds 2000.
        attempts = 3 - pendingStage;
        if (bonusRound) {
            int points = 1000 * pendingStage;
            bonusScore += points;
        }
    }

    private static void drawResultScreen() {
        if (attempts < 3) {
            drawFrame(0, 24, 128, 80);
            textRenderer.drawString(graphics, messages[40], 64, 34, Graphics.TOP | Graphics.HCENTER);
            // attempts 0..2 picks messages[85..87] for the XXXX placeholder. attempts 3 or more
            // takes the short frame below.
            String text = replaceSubstring(hudLabels[19], "XXXX", messages[85 + attempts]);
            bodyLabel.drawTextBox(graphics, text, 64, 49, 118, Graphics.TOP | Graphics.HCENTER);
            if (bonusRound) {
                // aiMode 2 recomputes the same 1000-per-stage figure as updateBonus.
                int points = aiMode == 2 ? 1000 * pendingStage : levelPoints[0];
                bodyLabel.drawTextBox(graphics, new StringBuffer().append(hudLabels[20]).append(points).toString(), 64, 92, 118, Graphics.TOP | Graphics.HCENTER);
            }
        }
        else {
            drawFrame(0, 49, 128, 40);
            textRenderer.drawTextBox(graphics, hudLabels[21], 64, 64, 118, Graphics.VCENTER | Graphics.HCENTER);
        }

        graphics.setClip(0, 118, 128, 10);
        drawShadows(camX, camY, 2);
        graphics.setClip(0, 0, 128, 128);
        if (((blinkTick % 8) > 2) && !Actor.busy) {
            bodyLabel.drawString(graphics, messages[80], 64, 123, 33);
        }
    }

    private static void computeScrollPositions() {
        if (currentLevel < 3) {
            cursorRow = 0;
        }
        else {
            // Keeps the current level as the last of the three visible rows, e.g. level 5 gives
            // rows 3..5.
            cursorRow = currentLevel - 3 + 1;
        }

        cursorCol = currentPlayer;
    }

    private static void handleScrollInput() {
        if (hasKeyPressed()) {
            // Any key forces drawPageList to repaint the whole page on the next frame.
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
            // drawPageList shows cursorRow..cursorRow + 2, so 7 is the last start that stays
            // within rows 0..9.
            if (cursorRow > 7) {
                cursorRow = 7;
            }
        }
        else if (isKeyJustPressed(131072)) {
            selectAction(2);
        }

        if (enemyCount <= 1) {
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
            // The column stays within 0..enemyCount - 1. Left and right are ignored with a single
            // player.
            if (cursorCol > enemyCount - 1) {
                cursorCol = enemyCount - 1;
            }
        }
    }

    private static void drawPageList() {
        int rowX;
        int width;
        int end;
        String name;
        if (!drawnOnce) {
            drawAimScene();
            drawFrame(0, 34, 128, 56 + 4);
            drawCharacter(aiSettings[cursorCol], 15, 47);
            name = getPlayerName(cursorCol);
            bodyLabel.setStyle(1);
            bodyLabel.drawString(graphics, name, 0 + 10, 29 + 41 + 7, Graphics.TOP | Graphics.LEFT);
            bodyLabel.setStyle(0);
            rowX = 4 + 47;
            int row = cursorRow;
            for (end = cursorRow + 3; row < end; ++row) {
                width = drawRackRow(graphics, cursorCol, row, rowX, 47);
                rowX += width;
            }

            // Arrows appear only when more rows or players lie in that direction.
            if (cursorRow > 0) {
                sprites[0].paintFrame(graphics, 1, 0, 0 + 46, 29 + 37, 0, 0, 0);
            }

            if (cursorRow < 7) {
                sprites[0].paintFrame(graphics, 2, 0, 128 - 17, 29 + 37, 0, 0, 0);
            }

            if (enemyCount > 1) {
                if (cursorCol > 0) {
                    sprites[0].paintFrame(graphics, 7, 0, 82, 43, 0, 0, 0);
                }

                if (cursorCol < enemyCount - 1) {
                    sprites[0].paintFrame(graphics, 8, 0, 82, 80, 0, 0, 0);
                }
            }

            drawnOnce = true;
        }

    }

    private static void setState(int state) {
        animOffset = state;
        if (animOffset == 0) {
            playSound(12);
            setupNormalView();
            // In this mode node positions are rebuilt from currentSet. Otherwise fieldWidth is
            // restored from prevScore.
            if (debugMode2) {
                buildGraph();
            }
            else {
                fieldWidth = prevScore;
            }

            initSlots();
            ballY2[0] = bonusHits;
            ballY2[1] = 0;
            powerValue = powerDisplay;
            bgTileX = markCount;
            bgTileY = bufferMode;
            // Random horizontal offset that updateState eases back to 0.
            camX = randomRange(-4, 4);
            camY = 0;
            resetScores();
            phase = 0;
            return;
        }

        if (animOffset == 1) {
            startRound();
        }
        else if (animOffset == 2) {
            timer = 0;
        }

    }

    private static void updateState() {
        if (animOffset == 0) {
            // Eases the shake offset from setState toward 0 by 2 per tick, snapping once within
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

            updateRound(2);
        }
        else if (animOffset == 1) {
            handleTimer(2);
        }
        else if (animOffset == 2 && timer++ > 20) {
            if (hintsLeft == 1) {
                chooseNextState();
                return;
            }

            setState(0);
            return;
        }

        // This key mask skips to chooseNextState from any sub-state that has not returned above.
        if (isKeyJustPressed(393728)) {
            chooseNextState();
        }

    }

    private static void drawState() {
        if (animOffset == 0) {
            if (phase == 0) {
                useBufferMode();
            }

            renderScreen(2);
        }
        else if (animOffset == 1 || animOffset == 2) {
            advanceSelection();
        }

        if (gameState == 7) {
            if (animOffset == 0) {
                graphics.setClip(1 + 6, 4, 42, 10);
                drawLane();
            }

            // The label shows on 6 of every 8 ticks.
            if (((blinkTick % 8) > 1)) {
                textRenderer.drawString(graphics, messages[70], 7, 7, Graphics.TOP | Graphics.LEFT);
            }

            drawSoftKeys(messages[10], messages[69]);
        }
    }

    // Starts a short screen shake along the chosen axes.
    private static void startShake(boolean horizontal, boolean vertical, int strength) {
        isSpare = horizontal;
        isOpen = vertical;
        dropSpeed = strength;
        ballMode = 0;
        flashing = true;
    }

    private static void resetShake() {
        // Returns the origin to 0,0 whatever translation has built up.
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
        ballMode = -1;
        flashing = false;
    }

    private static void updateShake() {
        if (!flashing || ballMode > 5) {
            resetShake();
            return;
        }

        ++ballMode;
        int dx = 0;
        int dy = 0;
        if (isSpare) {
            // Offset shrinks with the tick count. Example: strength 4 gives 4 on ticks 1-2, 3 on
            // ticks 3-5 and 2 on tick 6. The next call then resets.
            dx = dropSpeed - ballMode / 3;
        }

        if (isOpen) {
            dy = dropSpeed - ballMode / 3;
        }

        // The x offset flips sign on odd ticks, so a horizontal shake alternates sides.
        if ((ballMode & 1) == 1) {
            dx *= -1;
        }
        else {
            dy *= 1;
        }

        graphics.translate(dx, dy);
    }

    /**
     * bonusTable holds records of six shorts; index is a record start, e.g. aimY * 6.
     */
    private static int entryA(int index) {
        return bonusTable[index];
    }

    private static int entryB(int index) {
        return bonusTable[index + 1];
    }

    private static int entryC(int index) {
        return bonusTable[index + 2];
    }

    private static int entryD(int index) {
        return bonusTable[index + 3];
    }

    private static int entryE(int index) {
        return bonusTable[index + 4];
    }

    private static int entryF(int index) {
        return bonusTable[index + 5];
    }

    private static void loadLevels() {
        try {
            openResourceStream("/9.pak");
            readOffsetTable();
            seekToEntry(0);
            int count;
            // The entry's byte size halved gives the short count; an odd trailing byte is not
            // read.
            bonusTable = new short[count = getEntrySize(0) >> 1];
            for (int i = 0; i < count; i++) {
                bonusTable[i] = readShort();
            }

            closeStream();
        }
        catch (Exception ex) {
        }
    }

    private static void loadSetData(int count) {
        try {
            openResourceStream("/9.pak");
            readOffsetTable();
            seekToEntry(1);
            levelSets = new short[5][];
            for (int i = 0; i != count; i++) {
                for (int j = 0; j < 5; j++) {
                    short len;
                    // Skips one whole set: the leading count short is already read, so this skips
                    // its n x/y pairs plus one end pair, (n * 2 + 2) * 2 bytes. Example: n = 10
                    // skips 44 bytes. A negative count never ends the loop, because it tests with
                    // !=.
                    skipBytes((long) (((len = readShort()) * 2 + 2) * 2));
                }
            }

            // Each set is laid out as [n, x1, y1, ..., xn, yn, endX, endY], length 1 + 2n + 2, the
            // layout buildGraph reads.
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
        aimY = -1;
    }

    private static void buildGraph() {
        clearFlags();
        setFlag(9);
        flags[0] = fieldWidth;
        short count = currentSet[0];
        for (int i = 0; i < count; i++) {
            int node = i + 1;
            levelMarks[node] = node;
            resetSprite(node);
            short xVal = currentSet[1 + i * 2];
            short yVal = currentSet[1 + i * 2 + 1];
            setStartX(node, toFixed(xVal));
            setStartY(node, toFixed(yVal));
            int idx;
            // Maps the node's y linearly from minX..keyEdgeState onto
            // keyPressCount..keyStateCount, then times 5 for the start z. y == minX gives 5 *
            // keyPressCount. Needs keyEdgeState != minX and fixedFar != fixedNear, both used as
            // divisors.
            int zVal = fromFixed((idx = toFixed(yVal - minX) / (keyEdgeState - minX)) * (fixedFar - fixedNear));
            setStartZ(node, 5 * (keyPressCount + (keyStateCount - keyPressCount) * zVal / (fixedFar - fixedNear)));
        }

        // Unused slots up to 9 keep their own index in draw order.
        for (int i = count; i < 10; i++) {
            levelMarks[i] = i;
        }

        // The set's final pair places node 10 at ground level, z 0.
        short xVal = currentSet[count * 2 + 1];
        short yVal = currentSet[count * 2 + 2];
        levelMarks[10] = 10;
        resetSprite(10);
        setStartX(10, toFixed(xVal));
        setStartY(10, toFixed(yVal));
        setStartZ(10, 0);
    }

    private static void drawBars() {
        found = false;
        int anchored = 0;
        short count;
        for (int i = count = currentSet[0]; i > 0; i--) {
            // Odd nodes grow to the left of baseX and get a blue band; even nodes grow to the
            // right and get a green one.
            int side = (i & 1) == 1 ? 1 : 0;
            projectPoint(fromFixed(getStartX(i)), fromFixed(getStartY(i)), 0);
            int height = getStartZ(i);
            int barWidth = 1 + height / 15;
            int quarter;
            // The coloured band covers from 3/4 down to 1/2 of the bar height. Example: height 40
            // gives width 3, band from baseY - 30 to baseY - 20, and grey 248. Heights up to 42
            // keep the grey within one colour byte.
            int third = (quarter = height / 4) * 3;
            int shade = 128 + height * 3;
            short rowCount = count;
            int reach = getEndY(0) * 2;
            if (i != 0 && Math.abs(getStartY(i) - getStartY(0)) < reach) {
                int xRef = getStartX(0) - getEndX(0);
                int yRef = getStartY(0) - getEndY(0);
                // Samples the ball's path at divided fractions of node 0's end offset. Once found
                // is set, this loop never runs again for later bars, so only the first bar hit
                // turns red.
                for (int step = 0; !found && step < rowCount; step++) {
                    if (Math.abs(getStartY(i) - yRef) < reach / rowCount) {
                        if (side != 0) {
                            if (xRef <= getStartX(i) + toFixed(14)) {
                                found = true;
                                fullScreen = true;
                                break;
                            }
                        }
                        else if (xRef >= getStartX(i) - toFixed(14)) {
                            found = true;
                            fullScreen = true;
                            break;
                        }
                    }

                    xRef = getStartX(0) - getEndX(0) + getEndX(0) / (step + 1);
                    yRef = getStartY(0) - getEndY(0) + getEndY(0) / (step + 1);
                }
            }

            if (fullScreen) {
                graphics.setColor(shade << 16);
            }
            else {
                graphics.setColor(shade << 16 | shade << 8 | shade);
            }

            // The ball is painted once among the bars, before the first even-indexed bar whose
            // base lies below it, so nearer bars overdraw it. If none qualifies, it is painted
            // after all bars below. anchorX stays at -20 when the ball was not placed, hence the >
            // 0 test.
            if (anchored == 0 && i % 2 == 0 && baseY > anchorY && ballY >= 0) {
                anchored = 1;
                if (anchorX > 0) {
                    sprites[2].paintFrame(graphics, ballX, ballY, anchorX, anchorY, 0, 0, 0);
                }
            }

            if (side != 0) {
                graphics.fillRect(baseX - barWidth, baseY - height, barWidth, height);
                graphics.setColor(255);
                graphics.fillRect(baseX - barWidth, baseY - third, barWidth, quarter);
            }
            else {
                graphics.fillRect(baseX, baseY - height, barWidth, height);
                graphics.setColor(65280);
                graphics.fillRect(baseX, baseY - third, barWidth, quarter);
            }

            // fullScreen only colours the bar just drawn, so it is cleared for the next one.
            fullScreen = false;
        }

        if (anchored == 0 && ballY >= 0 && anchorX > 0) {
            sprites[2].paintFrame(graphics, ballX, ballY, anchorX, anchorY, 0, 0, 0);
        }
    }

    private static void initSelection(int index) {
        aimX = index;
        attemptIndex = 0;
        maxAttempts = 5;
        pendingStage = 3;
        attempts = 3;
    }

    private static void pickChallengeSet(int type, int set) {
        int unusedCounter = 0;

        new StringBuffer().append("challenge set pins: type=").append(type).append(" set=").append(set).toString();
        aimY = -1;
        switch (type) {
            case 45: {
                int pick = randomRange(0, pinsTypeA[set].length);
                aimY = pinsTypeA[set][pick];
                // A zero field C in the chosen record falls back to field B.
                fieldWidth = entryC(aimY * 6);
                if (fieldWidth == 0) {
                    fieldWidth = entryB(aimY * 6);
                }

                break;
            }

            case 46: {
                int pick = randomRange(0, pinsTypeB[set].length);
                aimY = pinsTypeB[set][pick];
                fieldWidth = entryC(aimY * 6);
                if (fieldWidth == 0) {
                    fieldWidth = entryB(aimY * 6);
                }

                break;
            }

            case 47: {
                int pick = randomRange(0, pinsTypeC[set].length);
                fieldWidth = pinsTypeC[set][pick];
                break;
            }

            case 48: {
                fieldWidth = pinsTypeD[set];
                break;
            }

            default: {
                break;
            }
        }

        // For an unlisted type, fieldWidth keeps its earlier value and is still copied into
        // flags[0].
        flags[0] = fieldWidth;
    }

    private static void drawBoard(boolean redrawAll) {
        int drewBoard = 0;
        if (redrawAll) {
            anchorY = -20;
            anchorX = -20;
            // Walks levelMarks from index 10 down to 0, so draw order follows levelMarks, not node
            // numbers. Kind 8 entries are never drawn.
            for (int index = 10; index >= 0; index--) {
                if (getSlotKind(levelMarks[index]) != 8) {
                    int node = levelMarks[index];
                    if (levelMarks[index] == 0) {
                        // A raised ball is clipped to clipHeight; the clip is restored to the full
                        // screen right after.
                        if (getStartZ(0) != 0) {
                            graphics.setClip(0, 0, 128, clipHeight);
                        }

                        projectPoint(fromFixed(getStartX(0)), fromFixed(getStartY(0)), getStartZ(0));
                        sprites[2].paintFrame(graphics, ballX, ballY, baseX, baseY, 0, 0, 0);
                        clipBottomY = baseY;
                        graphics.setClip(0, 0, 128, 128);
                    }
                    else {
                        projectPoint(fromFixed(getStartX(node)), fromFixed(getStartY(node)), getStartZ(node));
                        int depth = getSlotDepth(node);
                        int kind;
                        if ((kind = getSlotCount(node)) == 0) {
                            depth = 0;
                        }

                        if (kind == 5 && depth > 5) {
                            depth = 5;
                        }

                        if (depth == 15) {
                            depth = 0;
                        }

                        // Kind 1 scales depth by 256/475 before clamping, e.g. depth 10 becomes
                        // 2560 / 475 = 5. The depth 15 check above runs on the unscaled value.
                        if (kind == 1 && (depth = (depth << 8) / 475) > 7) {
                            depth = 7;
                        }

                        if (kind == 2 && depth > 13) {
                            depth = 13;
                        }

                        if (kind == 3 && depth > 7) {
                            depth = 7;
                        }

                        if (kind == 4 && depth > 2) {
                            depth = 2;
                        }

                        sprites[4].paintFrame(graphics, kind, depth, baseX, baseY, 0, 0, 0);
                    }
                }
            }
        }
        else {
            found = false;
            for (int index = 10; index >= 0; index--) {
                int node;
                if (getSlotKind(node = levelMarks[index]) != 8) {
                    if (node == 0) {
                        projectPoint(fromFixed(getStartX(node)), fromFixed(getStartY(node)), getStartZ(node));
                    }

                    if (node == 0) {
                        // && binds tighter than ||, so phase only qualifies state 6: states 2, 3
                        // and 4 always return here, and state 6 only in phase 0. Returning skips
                        // every entry after the ball in draw order.
                        if (ballState == 4 || ballState == 3 || ballState == 2 || ballState == 6 && phase == 0) {
                            return;
                        }

                        // In this mode the ball is not painted here; its position is kept in
                        // anchorX/anchorY so drawBars can paint it between bars.
                        if (debugMode2) {
                            if (ballY >= 0) {
                                anchorY = baseY;
                                anchorX = baseX;
                            }
                        }
                        else if (ballY >= 0) {
                            clipLeft = baseX;
                            clipBottomY = baseY - 19;
                            sprites[2].paintFrame(graphics, ballX, ballY, baseX, baseY, 0, 0, 0);
                        }
                    }
                    else {
                        // This reduces to debugMode2 || node == 1 || aiMode == 2. In aiMode 2,
                        // clipTopY comes from node 10's projection, not this node's.
                        if (debugMode2 || node == 1 && !debugMode2 || aiMode == 2) {
                            if (aiMode == 2) {
                                projectPoint(fromFixed(getStartX(10)), fromFixed(getStartY(10)), getStartZ(10));
                                if (!debugMode2) {
                                    clipTopY = baseY + 2;
                                }
                            }

                            projectPoint(fromFixed(getStartX(node)), fromFixed(getStartY(node)), getStartZ(node));
                            if (aiMode != 2) {
                                clipTopY = baseY + 2;
                            }
                        }

                        if (debugMode2) {
                            if (node == 10) {
                                drawCursor(index, node);
                            }

                            // drawBars draws every bar at once, so it runs only for the first
                            // non-ball entry.
                            if (drewBoard == 0) {
                                drawBars();
                            }

                            drewBoard = 1;
                        }
                        else {
                            drawCursor(index, node);
                        }
                    }
                }
            }
        }
    }
}
