import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
    public static Image splashImage;
    public static int state;
    public static Graphics graphics;
    public static GameCanvas instance;
    public static int frameCounter;
    public static int stateParam;
    public static int openOffset;
    public static int stateTimer;
    public static boolean active;
    public static Image backgroundImage;
    public static Sprite bigFont;
    public static Sprite smallFont;
    public static Sprite[] sprites = new Sprite[17];
    public static int loadProgress;
    public static long lastFrameTime = 0L;
    public static long frameStartTime = 0L;
    public static int screenWidth = 128;
    public static Popup popup;
    public static Popup nextPopup;
    public static int menuIndex;
    public static boolean redrawText = true;
    public static String[] slotNames = new String[7];
    public static byte[] slotValues = new byte[7];
    public static int menuSelection;
    public static int menuCount;
    public static int trackId;
    public static int startTrackId;
    public static final byte[] optionValues = {7, 8, 9, 10, 11, 15};
    public static byte[][] levelData;
    public static int homeOption;
    public static String enteredName = "T_T";
    public static int savedStatPrimary;
    public static int savedStatSecondary;
    public static int savedStatTertiary;
    public static int savedBonusPoints;
    public static int savedLevelPrimary;
    public static int savedLevelSecondary;
    public static int savedLevelTertiary;
    public static int homeState = 0;
    public static int statIndex = 0;
    public static int rank = 0;
    public static String[] statTexts = new String[6];
    public static boolean editing;
    public static int optionCount;
    public static int confirmedOption;
    public static short[] recentScores;
    public static int gender;
    public static String playerName;
    public static int mapX;
    public static int mapY;
    public static int money;
    public static int statPrimary;
    public static int statSecondary;
    public static int statTertiary;
    public static int bonusPoints;
    public static int levelPrimary;
    public static int levelSecondary;
    public static int levelTertiary;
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
    public static boolean missionStarted;
    public static boolean missionNew;
    public static boolean raceFinished;
    public static int rewardsGiven;
    public static int unlockedItem;
    public static byte[] conditions;
    public static int conditionCount;
    public static boolean textScrolls;
    public static int textLines;
    public static int[] indexBuffer;
    public static boolean pendingScreen;
    public static int finishPosition;
    public static byte lastByte;
    public static int[] keyStates;
    public static short[] raceScores;
    public static boolean screenDrawn;
    public static short[][] tables;
    public static final int[] frameColors;
    public static boolean leftSoftPressed;
    public static Random random;
    public static int introShown;
    public static DataInputStream dataStream;
    public static String[] menuTexts;
    public static String[] texts;

    private static void updateOptionScreen() {
        // leftSoftPressed is held only while editing. Otherwise it is reset every frame.
        if (!editing) {
            leftSoftPressed = false;
        }
        if (isKeyPressed(65536)) {
            leftSoftPressed = true;
            // Leaving edit mode commits and saves the choice. Entering it only refreshes the hint.
            if (editing) {
                confirmedOption = selectedOption;
                saveData(true);
            } else {
                updateHomeHint();
            }
            editing = !editing;
        } else if (isKeyPressed(131072)) {
            resetKeys();
            // Cancel restores the option that was last confirmed.
            if (editing) {
                selectedOption = confirmedOption;
                editing = false;
            }
        }
        drawBackground();
        bigFont.drawString(graphics, editing ? texts[29] : texts[28], 64, 3, 17);
        graphics.setColor(3836663);
        graphics.drawRect(39, 21, 50, 20);
        graphics.setColor(995420);
        graphics.fillRect(40, 22, 49, 19);
        bigFont.drawString(graphics, texts[120 + selectedOption], 64, 26, 17);
        graphics.setColor(3836663);
        graphics.drawRect(12, 51, 105, 60);
        graphics.setColor(995420);
        graphics.fillRect(13, 52, 104, 59);
        sprites[0].paintFrame(graphics, 8, 0, 66, 71, 0, 0, 0);
        int previous;
        // The neighbours wrap around, so the first option shows the last one on its left.
        if ((previous = selectedOption - 1) < 0) {
            previous = optionCount - 1;
        }
        int next;
        if ((next = selectedOption + 1) >= optionCount) {
            next = 0;
        }
        Sprite icons;
        (icons = sprites[15]).setPalette(selectedOption);
        icons.paintFrame(graphics, 0, 0, 64, 71, 0, 0, 0);
        icons.setPalette(previous);
        icons.paintFrame(graphics, 1, 0, 31, 71, 0, 0, 0);
        icons.setPalette(next);
        icons.paintFrame(graphics, 1, 0, 97, 71, 0, 0, 0);
        // optionValues has six entries, so optionCount must not exceed 6.
        smallFont.drawString(graphics, new StringBuffer().append(texts[120 + selectedOption]).append(" ").append(optionValues[selectedOption]).append(" bd").toString(), 64,
                93, 17);
        if (editing) {
            // selection arrows
            sprites[0].paintFrame(graphics, 1, 0, 50, 71, 0, 0, 0);
            sprites[0].paintFrame(graphics, 2, 0, 77, 71, 0, 0, 0);
            // Changes are read after this frame's drawing, so the new option appears on the next
            // frame.
            if (isKeyPressed(260)) {
                selectedOption--;
                if (selectedOption < 0) {
                    selectedOption = optionCount - 1;
                }
            } else if (isKeyPressed(1032)) {
                selectedOption++;
                if (selectedOption >= optionCount) {
                    selectedOption = 0;
                }
            }
        }
        drawSoftkeys(editing ? menuTexts[63] : menuTexts[39], editing ? menuTexts[38] : menuTexts[64]);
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

    private static void updateStatsScreen() {
        drawBackground();
        // Indexed by rank 0 to 4 as set by computeStats.
        String[] rankNames = {texts[152], texts[153], texts[154], texts[155], texts[156]};
        sprites[8 + gender].paintFrame(graphics, 0, 0, 6, 18, 0, 0, 0);
        sprites[14].paintFrame(graphics, 9, 0, 6, 18, 0, 0, 0);
        smallFont.drawString(graphics, rankNames[rank], 78, 33, 17);
        for (int i = 0; i < 6; i++) {
            smallFont.setPalette(1);
            smallFont.drawString(graphics, texts[137 + 2 * i], 12, 50 + i * 10, 20);
            smallFont.setPalette(0);
            // measure sets Sprite.lastWidth, which places the value right after its label.
            smallFont.measure(texts[137 + 2 * i]);
            smallFont.drawString(graphics, statTexts[i], 12 + Sprite.lastWidth, 50 + i * 10, 20);
        }
        drawSoftkeys(menuTexts[10], menuTexts[64]);
        if (isKeyPressed(131072)) {
            resetKeys();
            state = 0;
        }
    }

    private static void updateMissionComplete() {
        if (!screenDrawn) {
            drawScene();
            drawBox(0, 3, 127, 110);
            drawMissionInfo(missionIndex, true);
        }
        graphics.setClip(0, 118, 128, 12);
        drawScene();
        if (frameCounter % 8 > 2 && !Popup.visible) {
            smallFont.drawString(graphics, menuTexts[80], 64, 125, 33);
        }
        drawSoftkeys(menuTexts[66], null);
        screenDrawn = true;
        if (isKeyPressed(328192)) {
            // When pendingScreen is set, state 12 is shown first and the mission does not advance
            // yet. screenDrawn is cleared so that screen repaints in full.
            if (pendingScreen) {
                screenDrawn = false;
                state = 12;
                return;
            }
            nextMission();
        }
    }

    private static void nextMission() {
        missionStarted = false;
        state = 0;
        missionIndex++;
        // Past the last mission, state 6 is shown instead of setting up another mission. The
        // advanced index is saved either way.
        if (missionIndex < missionCount) {
            setMission(missionIndex);
            prepareMission();
        } else {
            resetKeys();
            state = 6;
            screenDrawn = false;
        }
        saveData(true);
    }

    private static void updateMissionReward() {
        // Mission 3 gives 50 + 3*15 = 95 points.
        int reward = 50 + missionIndex * 15;
        String message = replace(texts[30], "XXXX", new StringBuffer().append("").append(reward).toString());
        // 40 pixels of margin around the wrapped text. The box is centred on y 55.
        int height = smallFont.measureWrapped(message, 128) + 40;
        // The full box is drawn once, and later frames repaint only the bottom strip with the
        // prompt.
        if (!screenDrawn) {
            drawScene();
            drawBox(0, 55 - height / 2, 128, height);
            smallFont.drawWrapped(graphics, message, 64, 55, 120, 3);
            screenDrawn = true;
        } else {
            graphics.setClip(0, 114, 128, 12);
            drawScene();
        }
        drawSoftkeys(menuTexts[66], null);
        if (frameCounter % 8 > 2 && !Popup.visible) {
            smallFont.drawString(graphics, menuTexts[80], 64, 121, 33);
        }
        if (isKeyPressed(328192)) {
            // Points are added before nextMission, so its saveData stores them.
            bonusPoints += reward;
            state = 0;
            nextMission();
        }
    }

    private static void updateInfoScreen() {
        if (!screenDrawn) {
            drawScene();
        }
        String message = texts[112];
        if (!screenDrawn) {
            drawBox(0, 1, 128, 116);
        }
        // The fill is inset by one more pixel than frameColors.length on each side, which keeps
        // the box frame visible. The clip is reset to the full screen right after.
        graphics.setClip(frameColors.length + 1, 15, 128 - (frameColors.length + 1) * 2, 98);
        graphics.setColor(590651);
        graphics.fillRect(frameColors.length + 1, 15, 128 - (frameColors.length + 1) * 2, 98);
        graphics.setClip(0, 0, 128, 128);
        drawTextArea(message, 64, 15, 118, 98, 17);
        drawSoftkeys(menuTexts[66], null);
        if (!screenDrawn) {
            screenDrawn = true;
        }
        if (isKeyPressed(328192)) {
            // When Promo.available is set, state 20 is shown instead of returning to state 0.
            if (Promo.available) {
                state = 20;
                return;
            }
            state = 0;
        }
    }

    private static void updateIntroScreen() {
        drawMenuBackground();
        drawBox(0, 16, 128, 96);
        smallFont.drawWrapped(graphics, texts[0], 64, 64, 118, 3);
        drawSoftkeys(menuTexts[66], null);
        if (isKeyPressed(328192)) {
            state = 0;
            releaseResource(15);
            Promo.init(GloftMIB2.instance);
            Promo.setup(menuTexts[75], 0);
            // Saving happens only the first time the intro is dismissed.
            if (introShown == 0) {
                introShown = 1;
                saveData(true);
            }
            // The splash image is not needed after the intro, and dropping the reference lets it
            // be collected.
            splashImage = null;
        }
    }

    private static void updateHomeHint() {
        switch (homeState) {
            case 0:
                switch (homeOption) {
                    case 0:
                        showHint(texts[23]);
                        appendHint(playerName.trim());
                        // The current name is copied so it can be edited.
                        enteredName = playerName;
                        break;
                    case 1:
                        showHint(texts[134]);
                        break;
                    case 2:
                        showHint(texts[135]);
                        break;
                    case 3:
                        showHint(texts[136]);
                        break;
                    default:
                        break;
                }
                return;
            // This home state has no hint.
            case 1:
                return;
            case 2:
                showHint(new StringBuffer().append(texts[137 + 2 * statIndex]).append(1).toString());
                return;
            case 3:
                if (!editing) {
                    showHint(new StringBuffer().append(texts[150]).append(texts[120 + selectedOption]).append(" ").append(optionValues[selectedOption])
                            .append(" bd").toString());
                    return;
                }
                showHint(new StringBuffer().append(optionValues[selectedOption]).append(" bd").toString());
                return;
            default:
                System.err.println("Wrong s_homeState!");
                return;
        }
    }

    private static void resetHomeState() {
        switch (homeState) {
            case 0:
                homeOption = 0;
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

    private static void computeStats() {
        refreshStats();
        statTexts[0] = Integer.toString(totalScore);
        if (tryCount == 0) {
            statTexts[1] = new StringBuffer().append(Integer.toString(0)).append('%').toString();
        } else {
            // Integer percentage, so 7 successes in 9 tries shows 77%.
            statTexts[1] = new StringBuffer().append(Integer.toString(successCount * 100 / tryCount)).append('%').toString();
        }
        if (raceCount == 0) {
            statTexts[2] = new StringBuffer().append(Integer.toString(0)).append('%').toString();
        } else {
            statTexts[2] = new StringBuffer().append(Integer.toString(winCount * 100 / raceCount)).append('%').toString();
        }
        statTexts[3] = Integer.toString(bestStreak);
        statTexts[4] = Integer.toString(medals);
        statTexts[5] = Integer.toString(cups);
        int total = 0;
        // All ten slots are averaged, including the -1 of empty ones. A fresh history therefore
        // averages -1, and sparse histories are pulled down.
        for (int i = 0; i < 10; i++) {
            total += recentScores[i];
        }
        int average = total / 10;
        // Ranks are tried from highest to lowest. A rank is given only while its matching item (6
        // down to 3) is not owned.
        if (!hasItem(6) && average > 250 && tryCount > 40) {
            rank = 4;
            return;
        }
        if (!hasItem(5) && average > 200 && tryCount > 30) {
            rank = 3;
            return;
        }
        if (!hasItem(4) && average > 150 && tryCount > 20) {
            rank = 2;
            return;
        }
        if (!hasItem(3) && average > 100 && tryCount > 10) {
            rank = 1;
            return;
        }
        rank = 0;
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
            writeShort(buffer, offset, recentScores[i]);
            offset += 2;
        }
    }

    private static void readRecentScores(byte[] buffer, int offset) {
        for (int i = 0; i < 10; i++) {
            recentScores[i] = readShort(buffer, offset);
            offset += 2;
        }
    }

    private static void resetProfile() {
        gender = 0;
        // Six characters to match the 6-byte name field in the saved profile.
        playerName = "      ";
        mapX = 74;
        mapY = -29;
        money = 0;
        statPrimary = 0;
        statSecondary = 0;
        statTertiary = 0;
        bonusPoints = 0;
        levelPrimary = 1;
        levelSecondary = 1;
        levelTertiary = 1;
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
        buffer[offset++] = (byte) gender;
        writeString(buffer, offset, playerName, 6);
        offset += 6;
        writeShort(buffer, offset, mapX);
        offset += 2;
        writeShort(buffer, offset, mapY);
        offset += 2;
        writeInt(buffer, offset, money);
        offset += 4;
        writeShort(buffer, offset, statPrimary);
        offset += 2;
        writeShort(buffer, offset, statSecondary);
        offset += 2;
        writeShort(buffer, offset, statTertiary);
        offset += 2;
        writeShort(buffer, offset, bonusPoints);
        offset += 2;
        buffer[offset++] = (byte) levelPrimary;
        buffer[offset++] = (byte) levelSecondary;
        buffer[offset++] = (byte) levelTertiary;
        writeInt(buffer, offset, totalScore);
        offset += 4;
        writeShort(buffer, offset, successCount);
        offset += 2;
        writeShort(buffer, offset, tryCount);
        offset += 2;
        writeShort(buffer, offset, winCount);
        offset += 2;
        writeShort(buffer, offset, raceCount);
        offset += 2;
        writeShort(buffer, offset, bestStreak);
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
        gender = buffer[offset++];
        playerName = readString(buffer, offset, 6);
        offset += 6;
        mapX = readShort(buffer, offset);
        offset += 2;
        mapY = readShort(buffer, offset);
        offset += 2;
        money = readInt(buffer, offset);
        offset += 4;
        statPrimary = readShort(buffer, offset);
        offset += 2;
        savedStatPrimary = statPrimary;
        statSecondary = readShort(buffer, offset);
        offset += 2;
        savedStatSecondary = statSecondary;
        statTertiary = readShort(buffer, offset);
        offset += 2;
        savedStatTertiary = statTertiary;
        bonusPoints = readShort(buffer, offset);
        offset += 2;
        savedBonusPoints = bonusPoints;
        levelPrimary = buffer[offset++];
        savedLevelPrimary = levelPrimary;
        levelSecondary = buffer[offset++];
        savedLevelSecondary = levelSecondary;
        levelTertiary = buffer[offset++];
        savedLevelTertiary = levelTertiary;
        totalScore = readInt(buffer, offset);
        offset += 4;
        successCount = readShort(buffer, offset);
        offset += 2;
        tryCount = readShort(buffer, offset);
        offset += 2;
        winCount = readShort(buffer, offset);
        offset += 2;
        raceCount = readShort(buffer, offset);
        offset += 2;
        bestStreak = readShort(buffer, offset);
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
            missionData[i] = readByte();
        }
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
            return readShort(missionData, offset);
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
        // A negative track field keeps the current trackId.
        if ((track = getMissionValue(missionIndex, 1)) < 0) {
            track = trackId;
        }
        trackId = track;
        startTrackId = track;
        selectTrack(trackId);
        missionNew = true;
        missionStarted = false;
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
                    if (raceFinished && raceScores[0] >= target) {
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
                    if (raceFinished && finishPosition <= target) {
                        conditions[slot] |= 0x80;
                    }
                } else if (type == 0 && raceFinished && raceScores[0] > raceScores[1]) {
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
                    // The check runs before giveItem, so unlockedItem is set only when the item
                    // was owned before this reward.
                    if (hasItem(item)) {
                        unlockedItem = item;
                    }
                    giveItem(item, variant);
                } else if (type == 2) {
                    unlockBonus(value);
                } else {
                    grantReward(value);
                }
                rewardsGiven++;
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
            String itemName = menuTexts[getItemTextIndex(item, 0)];
            if (unlockedItem == item && variant == 0) {
                String template;
                return replace(template = menuTexts[0], "XXXX", itemName);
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
            return replace(partial = replace(template = menuTexts[1], "AAAA", menuTexts[variantText]), "XXXX", itemName);
        }
        if (type == 2) {
            int textIndex = getBonusTextIndex(value, 0);
            String bonusName = menuTexts[textIndex];
            String template;
            return replace(template = menuTexts[2], "XXXX", bonusName);
        }
        return menuTexts[3];
    }

    private static void drawMissionText(int mission) {
        if (redrawText || textScrolls) {
            int textId = getMissionValue(mission, 0);
            String raw;
            String text = applyGender(raw = texts[textId]);
            smallFont.measureWrapped(text, 118);
            textLines = Sprite.lineCount;
            int extra;
            // Text of up to 8 lines adds its wrapped height plus 12 beyond 77, clamped at 0.
            // Longer text always adds 12 and scrolls inside drawTextArea.
            if ((extra = (textLines <= 8 ? smallFont.measureWrapped(texts[textId], 118) : 77) + 12 - 77) < 0) {
                extra = 0;
            }
            // the box opens a little more every frame
            if (openOffset > 5) {
                openOffset -= 5;
            } else {
                openOffset = 0;
            }
            // The box grows by 10 pixels a frame as openOffset drops by 5. Half of extra is taken
            // off the top so taller text stays centred.
            drawBox(0, 14 + openOffset - extra / 2, 128, 77 - (openOffset << 1) + extra + 2);
            if (openOffset > 0) {
                // During the opening the clip keeps the text inside the partly opened box.
                graphics.setClip(0, 20 + openOffset - extra / 2, 128, 65 - (openOffset << 1) + extra);
            }
            if (textLines <= 8) {
                textScrolls = false;
                smallFont.drawWrapped(graphics, text, 6, 21 - extra / 2, 118, 20);
            } else {
                textScrolls = true;
                if (openOffset <= 0) {
                    // Scrolling text is drawn only once the box is fully open.
                    drawTextArea(text, 6, 21 - extra / 2 + 2, 118, 77, 20);
                }
            }
        }
        graphics.setClip(0, 114, 128, 12);
        drawScene();
        // The prompt shows on 5 of every 8 frames, giving a blink.
        if (frameCounter % 8 > 2 && !Popup.visible) {
            smallFont.drawString(graphics, menuTexts[80], 64, 121, 33);
        }
        if ((redrawText || textScrolls) && openOffset > 0) {
            graphics.setClip(0, 0, 128, 128);
        }
        // redrawText is cleared only after the box is fully open. Scrolling text still redraws
        // every frame through textScrolls.
        if (openOffset <= 0) {
            redrawText = false;
        }
    }

    private static String applyGender(String text) {
        if (text.indexOf("XXXX") >= 0) {
            text = replace(text, "XXXX", playerName.trim());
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
            if (gender == 0) {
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
