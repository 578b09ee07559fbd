import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas implements Runnable {

    // 开始状态机
    public static int state = 0;
    public static int count;
    public static int timer;
    public static int tempval;
    public static int cursor;
    public static int frameCounter;
    public static int screenHeight = 128;
    public static int selection;
    public static int pageIndex;
    public static int scrollY;
    public static String titleText = "T_T";
    public static int stageTimer;
    public static int level;
    public static int subLevel;
    public static short[] mapData;
    public static int score;
    public static int animFrame;
    public static boolean savedFlag;
    public static int bonusCount;
    public static int[] layerOffsets;
    public static int k3dLogo;
    public static int itemCount;
    public static boolean bClueEnable;
    public static int Q_ANGLE;
    public static int[] positionsX;
    public static int[] positionsY;
    public static int[] speeds;
    public static int currentItem;
    public static byte direction;
    public static byte[] dataFrame;
    public static int[] targetsX;
    public static int[] targetsY;
    public static short[] dialogFrame;
    public static int bonusTimer;
    public static GameObject currentObject;
    public static short[][] frameData;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static int clipX;
    public static int clipY;
    public static int clipWidth;
    public static int clipHeight;
    public static int offsetX;
    public static int offsetY;
    public static boolean paused;
    public static boolean redrawAll;
    public static boolean loadingDone;
    public static int[] sqrtTable;
    public static Random random;
    public static int playLevel;
    public static int playSubLevel;
    public static int saveOption;
    public static int hintCount;
    // 按键响应相关
    public static int keysDown;
    public static int keysPressed;
    public static int keyLastPressed;
    public static int firstTapKey;
    public static int tapFrames;
    public static int keyInput;
    public static int keyStart;
    public static DataInputStream resourceStream;
    public static int currentEntry;
    public static int entryCount;
    public static int[] m_offsetBuffer;
    public static final String[] resourceFiles;
    public static String[] texts;
    public static final int[][] cheatCodeList;
    public static int cheatBuffer;
    public static boolean debugMode;
    public static boolean showLogo;
    private static Sound sound;
    private static byte[][] soundData;
    public static int currentSound;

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

    private static final String recordName = "bo_save";
    private static final int TOTAL_RECORDS_LENGTH = 56 + 82;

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
        playLevel = 0;
        playSubLevel = 0;
        initPlayerState();
        resetConditions();
        hintCount = 1;
        initRecords();
        resetLockGates();
        savedFlag = false;
    }

    /**
     * Byte layout: 0 level, 1 sub-level, 2.. level data, 65.. settings, 70 hintCount, 71.. scores,
     * 127.. stats, 136 savedFlag, 137 saveOption. unpackSaveData must use the same offsets. Values
     * are stored as signed bytes, so anything above 127 reads back negative.
     */
    private static final void packSaveData(byte[] b) {
        b[0] = (byte) playLevel;
        b[1] = (byte) playSubLevel;
        writeLevelData(b, 2);
        writeSettings(b, 65);
        b[(40 + 30)] = (byte) hintCount;
        writeScoreData(b, 71);
        writeStatsData(b, 86 + 41);
        b[126 + 10] = (byte) (savedFlag ? 1 : 0);
        b[(TOTAL_RECORDS_LENGTH - 1)] = (byte) saveOption;
    }

    private static final void unpackSaveData(byte[] b) {
        playLevel = b[0];
        playSubLevel = b[1];
        readLevelData(b, 2);
        readSettings(b, 65);
        hintCount = b[40 + 30];
        readScoreData(b, 71);
        readStatsData(b, 86 + 41);
        savedFlag = b[126 + 10] == 1;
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
        currentEntry = 0;
        entryCount = readShort();// 读取文件数量
        m_offsetBuffer = new int[entryCount + 1];
        m_offsetBuffer[0] = 0;
        for (int i = 1; i < entryCount + 1; i++) {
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
        currentEntry = offsetIndex;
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
            texts = ret;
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
        texts[6] = replaceSubstring(texts[6], "XXXX", sVer);
        texts[6] = replaceSubstring(texts[6], "|AAAA", "");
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
                    if (state == 3) {
                        if (k == 0) {
                            onMsg();
                            accessRecordStore(true);
                        }
                    } else if (state == 17) {
                        if (k == 4) {
                            debugMode = !debugMode;
                            new StringBuffer().append("cheat--->Debug cheate mode:").append(debugMode).toString();
                        }
                    } else {
                        switch (k) {
                            case 1:
                                currentItem = itemCount - 1;
                                for (int i = 0; i < itemCount; i++) {
                                    dataFrame[i] = (byte) 24;
                                    dialogFrame[i] = (short) randomRange(50, 300);
                                }

                                ensureAtLeastOneHiddenIcon();
                                break;
                            case 2:
                                if (k3dLogo == 2) {
                                    setScene(9);
                                    Q_ANGLE = 3;
                                } else {
                                    currentItem = itemCount - 1;
                                    for (int i = 0; i < itemCount; i++) {
                                        dataFrame[i] = (byte) 24;
                                    }
                                    dialogFrame[0] = 300;
                                    ensureAtLeastOneHiddenIcon();
                                }
                                break;
                            case 3:
                                if (bClueEnable) {
                                    score += 5000;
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
            byte[] abyte1 = new byte[m_offsetBuffer[entryCount]];

            int[] mSoundPakOffset = m_offsetBuffer;
            read(abyte1);
            closeStream();
            int l1 = 0;
            do {
                if (l1 >= entryCount) {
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

}
