import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas sized for 128 by 128. All state is static, and phase picks the screen that
 * dispatchState runs.
 */
public final class GameCanvas extends FullCanvas implements Runnable {

    public static Image bgImage;
    public static int phase;
    public static Graphics graphics;
    public static int timer;
    public static int fireTimer;
    public static boolean exiting;
    public static Image backgroundImage;
    public static Sprite menuSprite;
    public static Sprite textRenderer;
    public static Sprite bodyLabel;
    public static Sprite[] sprites = new Sprite[17];
    public static long frameStart = 0L;
    public static long frameDelay = 0L;
    public static Image splashImage;
    public static int screenSize = 128;
    public static Actor cursorSprite;
    public static Actor downArrow;
    public static Actor helpPanel;
    public static Actor cueSprite;
    public static int playerX;
    public static boolean needsRedraw = true;
    public static String[] dialogLines = new String[7];
    public static String currentText;
    public static int deltaX;
    public static int deltaY;
    public static int currentLevel3;
    public static int coinCount;
    public static int frameIndex;
    public static int cursorPos;
    public static boolean listRedraw;
    public static int focusRow;
    public static String debugText = "T_T";
    public static int bestScore;
    public static int winsScore;
    public static int lossScore;
    public static int settingAb;
    public static int slotIndexA;
    public static int slotIndexB;
    public static int slotIndexC;
    public static final int[] levelCapacities = {2, 50, 100, 200, 400};
    public static int[] gradientColors = {11521786, 3836663, 2912202, 2186153, 597303, 995420, 1655931, 2512791};
    public static byte[] keyState = new byte[3];
    public static int optionCount = 3;
    public static int cursorIndex;
    public static int passCountB = 0;
    public static boolean firstFlag = false;
    public static int moreTime = 0;
    public static int rankTier = 0;
    public static String[] menuItems = new String[6];
    public static int num;
    public static int num2;
    public static short[] histTotal;
    public static int lockedIndex;
    public static String blankText;
    public static int defaultValueA;
    public static int defaultValueB;
    public static int bonusScore;
    public static int limitA;
    public static int limitB;
    public static int limitC;
    public static int statBase;
    public static int maxStepA;
    public static int maxStepB;
    public static int maxStepC;
    public static int totalPoints;
    public static int gamesWon;
    public static int gamesPlayed;
    public static int shotsPotted;
    public static int shotsTaken;
    public static int bestBreak;
    public static int totalBreaks;
    public static int totalFouls;
    public static int animCount;
    public static int ballCount;
    public static boolean answerCorrect;
    public static boolean hasSave;
    public static boolean resumingSave;
    public static int lastAction;
    public static int activeIndex;
    public static int exitCode;
    public static int aiMode;
    public static byte[] aiSettings;
    public static int levelParam;
    public static int[] keyFlags;
    public static int[] rowOffsets;
    public static int[] ballSpin;
    public static boolean drawnOnce;
    public static boolean debugMode2;
    public static int frameCounter;
    public static int aiLevel;
    public static final byte[] menuItemCodes;
    public static int cursorPos2;
    public static int cursorSub;
    public static boolean listLocked;
    public static int lastMenuAction;
    public static String[] messages;
    public static String[] hints;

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
            sprites[8].paint(graphics, 0, 0, 32, 39, 0, 0, 0);
            sprites[9].paint(graphics, 0, 0, 69, 39, 0, 0, 0);
            drawnOnce = true;
        }
        // x 32 or 69 lines the cursor up with the two sprites.
        cursorSprite.paint(graphics, 8, 32 + lockedIndex * 37, 39);
        if (needsRedraw) {
            // Centres text using a 7 px per character estimate: 6 characters give 21, so x is 43.
            int naW = hints[14].length() * 7 / 2;
            bodyLabel.drawText(graphics, hints[14], 64 - naW, 24, Graphics.TOP | Graphics.LEFT);
            int myW = hints[15].length() * 7 / 2 + 2;
            bodyLabel.drawText(graphics, hints[15], 64 - myW, 74, Graphics.TOP | Graphics.LEFT);
            needsRedraw = false;
        }
        fillRect(28, 82, 70, 11, 0x09033B);
        bodyLabel.setTextStyle(1);
        boolean naSelected = focusRow == 1;
        drawLabel(blankText, 38, 84, naSelected);
        bodyLabel.setTextStyle(0);
        // Once exitCode is non-negative, the screen only waits for submission and reads no input.
        // It then starts the game with the same steps as startGame, after storing a snapshot.
        if (exitCode >= 0) {
            if (isSubmitted()) {
                cursorPos = 0;
                focusRow = 0;
                storeSnapshot();
                lastMenuAction = 1;
                startFirstMission();
                syncRecordStore(true);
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
            showNamePrompt(62);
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
            resetNameInput();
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
                bodyLabel.setTextStyle(2);
            }
            bodyLabel.drawText(graphics, String.valueOf(count), x, y, Graphics.TOP | Graphics.LEFT);
            if (i + 1 > litCount) {
                bodyLabel.setTextStyle(0);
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
        syncRecordStore(true);
        changeScene(105);
    }

    /**
     * A negative mission value means none is saved, so the current level is kept. Level 0 is
     * turned into 1, and coinCount mirrors the result.
     */
    private static void resetLevelState() {
        int level = getMissionValue(ballCount, 1);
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
        if (answerCorrect) {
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
                drawMissionIntro();
                break;
            case 6:
                drawHelpScreen();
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
                drawLevelSelect();
                break;
            case 11:
                drawStatsScreen();
                break;
            case 12:
                drawBonusScreen();
                break;
            case 20:
                drawStartScreen();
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
        if (hasSave) {
            target = getMissionValue(ballCount, 19);
            if (target >= 0) {
                loadLevelText(target, hints);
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
        if (!hasSave) {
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
            resetNameInput();
        }
    }

    /**
     * Fills menuItems with display strings. Rates are integer percentages, with a zero divisor
     * shown as 0%: 7 of 9 gives 77%.
     */
    private static void computeStatistics() {
        menuItems[0] = Integer.toString(totalPoints);
        if (gamesPlayed == 0) {
            menuItems[1] = new StringBuffer().append(Integer.toString(0)).append('%').toString();
        } else {
            menuItems[1] = new StringBuffer().append(Integer.toString(gamesWon * 100 / gamesPlayed)).append('%').toString();
        }
        if (shotsTaken == 0) {
            menuItems[2] = new StringBuffer().append(Integer.toString(0)).append('%').toString();
        } else {
            menuItems[2] = new StringBuffer().append(Integer.toString(shotsPotted * 100 / shotsTaken)).append('%').toString();
        }
        menuItems[3] = Integer.toString(bestBreak);
        menuItems[4] = Integer.toString(totalBreaks);
        menuItems[5] = Integer.toString(totalFouls);
        // histTotal must hold at least 10 entries; the sum is divided by 10 regardless.
        int total = 0;
        for (int i = 0; i < 10; i++) {
            total += histTotal[i];
        }
        // rank tier from the average of the last ten entries and the number of games played
        int average = total / 10;
        // The highest tier is checked first, so a player meeting several conditions gets the
        // highest tier whose slot is unlocked.
        if (!isSlotLocked(6) && average > 250 && gamesPlayed > 40) {
            rankTier = 4;
        } else if (!isSlotLocked(5) && average > 200 && gamesPlayed > 30) {
            rankTier = 3;
        } else if (!isSlotLocked(4) && average > 150 && gamesPlayed > 20) {
            rankTier = 2;
        } else if (!isSlotLocked(3) && average > 100 && gamesPlayed > 10) {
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
            allocAiSettings(1);
            aiSettings[0] = (byte) lockedIndex;
            mode = readMapCell(currentLevel3, 8);
            side = mode % 10;
            if (side == 1) {
                side = lockedIndex == 0 ? 1 : 0;
            }
            aiSettings[1] = (byte) side;
        } else if (aiMode == 1) {
            allocAiSettings(2);
            aiSettings[0] = (byte) lockedIndex;
            // flag selects the saved mission value over the map cell when resuming.
            mode = flag ? getMissionValue(ballCount, 3) : readMapCell(currentLevel3, 8);
            side = mode % 10;
            if (side == 1) {
                side = lockedIndex == 0 ? 1 : 0;
            }
            aiSettings[1] = (byte) side;
            aiLevel = mode / 10;
            new StringBuffer().append("AI difficulty level=").append(aiLevel).toString();
        } else if (aiMode == 2) {
            allocAiSettings(1);
            aiSettings[0] = (byte) lockedIndex;
            mode = readMapCell(currentLevel3, 8);
            side = mode % 10;
            if (side == 1) {
                side = lockedIndex == 0 ? 1 : 0;
            }
            aiSettings[1] = (byte) side;
            i = flag ? getMissionValue(ballCount, 3) : readMapCell(currentLevel3, 9);
            if (i == 49 || i == 50) {
                debugMode2 = true;
            }
            initSelection(i);
        }
    }

    private static void selectSlot(int index) {
        int missionValueA = getMissionValue(ballCount, 1);
        int missionValueB = getMissionValue(ballCount, 2);
        // A save is resumed only when both the level and the slot match the saved mission.
        resumingSave = currentLevel3 == missionValueA && index == missionValueB;
        setMode(index, resumingSave);
        levelParam = readMapCell(currentLevel3, 7);
        changeScene(6);
    }

    private static void initCursorPosition() {
        fireTimer = 0;
        timer = 0;
        keyState[0] = 11;
        keyState[1] = 12;
        keyState[2] = 13;
        optionCount = 3;
        int missionValueA = getMissionValue(ballCount, 1);
        int missionValueB = getMissionValue(ballCount, 2);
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
            if ((phase == 0 || phase == 1) && !hasSave && ballCount < animCount) {
                int missionValueA = getMissionValue(ballCount, 1);
                int missionValueB = getMissionValue(ballCount, 2);
                if (missionValueA == currentLevel3 && i == missionValueB) {
                    graphics.setClip(100, 78 + 15 * i - 4, 26, 10);
                    drawBackground();
                    graphics.setClip(0, 0, 128, 128);
                    cueSprite.paint(graphics, 5, 113, 78 + 15 * i + 1);
                }
            }
            if (i == cursorIndex) {
                textRenderer.setTextStyle(2);
            }
            if (isLevelLocked(currentLevel3, i)) {
                sprites[14].paint(graphics, 10, 0, 29, 78 + 15 * i, 0, 0, 0);
            }
            textRenderer.drawText(graphics, optionLabel(i), 64, 78 + 15 * i, Graphics.VCENTER | Graphics.HCENTER);
            if (i == cursorIndex) {
                textRenderer.setTextStyle(0);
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
                        updateStats();
                        passCountB = 0 + cursorIndex;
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
        if (isMissionReady()) {
            phase = 3;
            resetScrollSpeed();
            fireTimer = 38;
            timer = 0;
            needsRedraw = true;
            listRedraw = true;
            playSound(6);
        } else {
            updateIdleMenu();
        }
    }

    private static void updateConfirm() {
        drawImageLayer();
        drawMissionBanner(ballCount);
        drawSoftKeys(messages[66], null);
        // Dropping the save returns to the level list with a full redraw.
        if (isKeyJustPressed(328192)) {
            hasSave = false;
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
                hasSave = false;
                phase = 0;
                needsRedraw = true;
                listRedraw = true;
            }
        }
    }

    private static void drawScrollMenu() {
        updateScrollMenu();

        if (ballCount < animCount) {
            drawMissionSlot(ballCount, false);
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
                syncRecordStore(true);
            } else {
                focusRow = 0;
                updateHomeText();
            }
            firstFlag = !firstFlag;
        } else if (isKeyJustPressed(131072)) {
            resetScrollSpeed();
            if (firstFlag) {
                resetNameInput();
                firstFlag = false;
            }
        }
        updateScrollMenu();
        textRenderer.drawText(graphics, firstFlag ? hints[24] : hints[25], 64, 3, Graphics.TOP | Graphics.HCENTER);
        // These are the same two sprites as on the title screen, chosen by lockedIndex.
        sprites[8 + lockedIndex].paint(graphics, 0, 0, 7, 18, 0, 0, 0);
        sprites[14].paint(graphics, 8, 0, 7, 18, 0, 0, 0);
        bodyLabel.drawText(graphics, hints[129], 48, 20, Graphics.TOP | Graphics.LEFT);
        bodyLabel.setTextStyle(1);
        drawLabel(blankText, 48, 28, (firstFlag ? focusRow == 0 : false));
        bodyLabel.setTextStyle(0);
        // updateScrollMenu may have left a narrowed clip.
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(0xffffff);
        graphics.drawLine(48, 36, 108, 36);
        if (0 == settingAb) {
            bodyLabel.drawText(graphics, new StringBuffer().append(hints[130]).append(settingAb).toString(), 48, 39,
                Graphics.TOP | Graphics.LEFT);
        } else {
            bodyLabel.setTextStyle(1);
            bodyLabel.drawText(graphics, new StringBuffer().append(hints[130]).append(settingAb).toString(), 48, 39, Graphics.TOP | Graphics.LEFT);
            bodyLabel.setTextStyle(0);
        }
        bodyLabel.drawText(graphics, hints[131], 11, 48, Graphics.TOP | Graphics.LEFT);
        // A counter at the top capacity of 400 shows 5 steps; otherwise the slot index is the step
        // count.
        drawCountRow(110, 58, bestScore == levelCapacities[4] ? 5 : slotIndexA, maxStepA);
        bodyLabel.drawText(graphics, new StringBuffer().append(Integer.toString(bestScore)).append('/').append(Integer.toString(levelCapacities[slotIndexA])).toString(), 99, 48,
            Graphics.HCENTER | Graphics.TOP);
        if (bestScore != 0) {
            // The bar is 70 px at full capacity, so 25 of 50 gives 35 px. It is skipped at zero.
            drawColorBands(14, 58, bestScore * 70 / levelCapacities[slotIndexA], 8);
        }
        bodyLabel.drawText(graphics, hints[132], 11, 68, Graphics.TOP | Graphics.LEFT);
        drawCountRow(110, 78, winsScore == levelCapacities[4] ? 5 : slotIndexB, maxStepB);
        bodyLabel.drawText(graphics, new StringBuffer().append(Integer.toString(winsScore)).append('/').append(Integer.toString(levelCapacities[slotIndexB])).toString(), 99, 68,
            Graphics.HCENTER | Graphics.TOP);
        if (winsScore != 0) {
            drawColorBands(14, 78, winsScore * 70 / levelCapacities[slotIndexB], 8);
        }
        bodyLabel.drawText(graphics, hints[133], 11, 88, Graphics.TOP | Graphics.LEFT);
        drawCountRow(110, 98, lossScore == levelCapacities[4] ? 5 : slotIndexC, maxStepC);
        bodyLabel.drawText(graphics, new StringBuffer().append(Integer.toString(lossScore)).append('/').append(Integer.toString(levelCapacities[slotIndexC])).toString(), 99, 88,
            Graphics.HCENTER | Graphics.TOP);
        if (lossScore != 0) {
            drawColorBands(14, 98, lossScore * 70 / levelCapacities[slotIndexC], 8);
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
            sprites[14].paint(graphics, 16, 0, x, y, 0, 0, 0);
            drawStatusText(9, 107, 110, 9);
            switch (focusRow) {
                case 0:
                    blankText = typeNameChar(blankText);
                    break;
                case 1:
                    if (isKeyJustPressed(260) || isKeyHeld(260)) {
                        // Lowering is allowed only while the value is above limitA or the slot is
                        // above maxStepA, and each step refunds one point to settingAb. At zero it
                        // borrows from the slot below, e.g. slot 2 at 0 becomes 49 at slot 1, so
                        // slotIndexA must be at least 1 here.
                        if (bestScore > limitA || slotIndexA > maxStepA) {
                            if (bestScore != 0) {
                                bestScore--;
                            } else {
                                bestScore = levelCapacities[slotIndexA - 1] - 1;
                                slotIndexA--;
                            }
                            settingAb++;
                        }
                    } else if (isKeyJustPressed(1032) || isKeyHeld(1032)) {
                        // Raising spends one settingAb point and stops when none are left.
                        // Reaching capacity minus one rolls over to 0 in the next slot, e.g. 49 at
                        // slot 1 becomes 0 at slot 2.
                        if (bestScore < levelCapacities[slotIndexA] && settingAb > 0) {
                            if (bestScore == levelCapacities[slotIndexA] - 1) {
                                bestScore = 0;
                                slotIndexA++;
                            } else {
                                bestScore++;
                            }
                            settingAb--;
                        }
                        // This runs after the increment, so a rollover past the last capacity (399
                        // to 0 with slotIndexA 5) is pulled back to 400 of 400 at slot 4. Without
                        // it the next frame would read levelCapacities[5] and throw.
                        if (slotIndexA > 4) {
                            slotIndexA = 4;
                            bestScore = levelCapacities[slotIndexA];
                        }
                    }
                    break;
                case 2:
                    if (isKeyJustPressed(260) || isKeyHeld(260)) {
                        // Same rules as the first counter, using limitB, maxStepB and slotIndexB.
                        if (winsScore > limitB || slotIndexB > maxStepB) {
                            if (winsScore != 0) {
                                winsScore--;
                            } else {
                                winsScore = levelCapacities[slotIndexB - 1] - 1;
                                slotIndexB--;
                            }
                            settingAb++;
                        }
                    } else if (isKeyJustPressed(1032) || isKeyHeld(1032)) {
                        if (winsScore < levelCapacities[slotIndexB] && settingAb > 0) {
                            if (winsScore == levelCapacities[slotIndexB] - 1) {
                                winsScore = 0;
                                slotIndexB++;
                            } else {
                                winsScore++;
                            }
                            settingAb--;
                        }
                        if (slotIndexB > 4) {
                            slotIndexB = 4;
                            winsScore = levelCapacities[slotIndexB];
                        }
                    }
                    break;
                case 3:
                    if (isKeyJustPressed(260) || isKeyHeld(260)) {
                        // Same rules as the first counter, using limitC, maxStepC and slotIndexC.
                        if (lossScore > limitC || slotIndexC > maxStepC) {
                            if (lossScore != 0) {
                                lossScore--;
                            } else {
                                lossScore = levelCapacities[slotIndexC - 1] - 1;
                                slotIndexC--;
                            }
                            settingAb++;
                        }
                    } else if (isKeyJustPressed(1032) || isKeyHeld(1032)) {
                        if (lossScore < levelCapacities[slotIndexC] && settingAb > 0) {
                            if (lossScore == levelCapacities[slotIndexC] - 1) {
                                lossScore = 0;
                                slotIndexC++;
                            } else {
                                lossScore++;
                            }
                            settingAb--;
                        }
                        if (slotIndexC > 4) {
                            slotIndexC = 4;
                            lossScore = levelCapacities[slotIndexC];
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
                updateHomeText();
                return;
            } else if (isKeyJustPressed(2)) {
                focusRow++;
                if (focusRow >= 4) {
                    focusRow = 0;
                }
                updateHomeText();
            }
        }
    }
}
