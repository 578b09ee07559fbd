import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas
  implements Runnable
{
  public static int gameState = 0;
  public static Image offscreenImage;
  public static int phase;
  public static Graphics graphics;
  public static int frameCounter;
  public static int timer;
  public static int fireTimer;
  public static boolean exiting;
  public static Image backgroundImage;
  public static Sprite textRenderer;
  public static Sprite bodyLabel;
  public static Sprite[] sprites = new Sprite[17];
  public static Image[] iconImages;
  public static Actor pointerSprite;
  public static long lastFrameTime = 0L;
  public static long frameStart = 0L;
  public static long elapsedTime = 0L;
  public static Actor cursorSprite;
  public static Actor helpPanel;
  public static Actor inputPanel;
  public static boolean needsRedraw = true;
  public static String[] dialogLines = new String[7];
  public static short[] recordScores = new short[7];
  public static byte[] recordFlags = new byte[7];
  public static int activeIndex;
  public static int lastAction;
  public static int bonusTimer2 = 0;
  public static int endIndex = 3;
  public static int itemSpan = 3;
  public static String currentName;
  public static int cursorY;
  public static int animFrame;
  public static int dropCount;
  public static int currentLevel3;
  public static int coinCount;
  public static int dragOffset;
  public static boolean exitRequested;
  public static int currentIndex;
  public static byte[] dataBuffer;
  public static int gridY;
  public static byte[] drawBuffer;
  public static int mode;
  public static byte[][] pageData;
  public static byte[] lineBuffer = new byte[7];
  public static int lockMaskLow;
  public static int lockMaskHigh;
  public static int charIndex;
  public static int lastCharGroup;
  public static int lastKeyGroup;
  public static boolean flagF;
  public static int frameIndex;
  public static String blankText = "T_T";
  public static int kindsFilledA;
  public static int hitCount;
  public static int kindsFilledC;
  public static int bonusPoints;
  public static int slotIndexA;
  public static int slotIndexB;
  public static int slotIndexC;
  public static int optionIndex;
  public static int lockedIndex;
  public static String debugText;
  public static int defaultValueA;
  public static int defaultValueB;
  public static int savedKindsFilledA;
  public static int savedHitCount;
  public static int savedKindsFilledC;
  public static int savedBonusPoints;
  public static int maxStepA;
  public static int maxStepB;
  public static int maxStepC;
  public static boolean hasSave;
  public static int[] keyCodes;
  public static int aiMode;
  public static int enemyCount;
  public static byte[] aiSettings;
  public static String[] playerNames;
  public static int lastMoveCount;
  public static int[] randomValues;
  public static int[] listValues;
  public static byte statusByte;
  public static int[] keyStates;
  public static int[] soundIds;
  public static long deadlineMillis;
  public static boolean drawnOnce;
  public static final byte[] trackTable;
  public static final byte[] helpTable;
  public static int cursorPos;
  public static int cursorSub;
  public static boolean streamOpen;
  public static DataInputStream dataStream;
  public static String[] messages;
  public static String[] hints;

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
      textRenderer.drawString(graphics, paramString, 64, 3, 17);

      drawSlots(null, mode, 106, 18, 0);
      needsRedraw = false;
    }

    if (phase == 0) {
      // The visible strip covers indices bonusTimer2 to endIndex - 1, and cursorPos is pulled back
      // inside that range before drawing.
      if (cursorPos < bonusTimer2) cursorPos = bonusTimer2;
      if (cursorPos > endIndex - 1) cursorPos = (endIndex - 1);
      cursorY = 18;
      // The strip is centred on x 64. With itemSpan 3 the first cell is at 64 - 42 = 22, and each
      // further cell is 28 pixels to the right, so the second visible cell sits at 50.
      animFrame = (64 - 28 * itemSpan / 2 + (cursorPos - bonusTimer2) * 28);
      drawCharacter(cursorPos, animFrame, cursorY);

      cursorSprite.drawFrame(graphics, 8, animFrame, cursorY);
    }

    if (enemyCount > 1)
    {
      drawSlots(aiSettings, enemyCount, 64, 49, 10);
    }

    if (phase == 0) {
      if (isKeyJustPressed(260)) {
        drawCharacter(cursorPos, animFrame, cursorY);
        if (enemyCount > 1) {
          drawSlots(aiSettings, enemyCount, 64, 49, 10);
        }
        cursorPos -= 1;
        cursorPos = (cursorPos < 0 ? 0 : cursorPos);

        // Moving past either edge scrolls the strip by one and redraws it. Both bounds move
        // together, so the strip width stays the same.
        if (cursorPos < bonusTimer2) {
          bonusTimer2 -= 1;
          endIndex -= 1;
          drawSlots(null, mode, 106, 18, 0);
        }
        // Clearing drawnOnce makes the stat area below redraw for the newly highlighted character.
        drawnOnce = false;
      } else if (isKeyJustPressed(1032)) {
        drawCharacter(cursorPos, animFrame, cursorY);
        if (enemyCount > 1) {
          drawSlots(aiSettings, enemyCount, 64, 49, 10);
        }
        cursorPos += 1;
        // mode is the tile entry count, which keeps cursorPos a valid readTile index.
        cursorPos = (cursorPos > mode - 1 ? mode - 1 : cursorPos);

        if (cursorPos > endIndex - 1) {
          bonusTimer2 += 1;
          endIndex += 1;
          drawSlots(null, mode, 106, 18, 0);
        }
        drawnOnce = false;
      }

      graphics.setClip(0, 17, 21, 30);
      drawBackground();

      if (cursorPos > 0) {
        helpPanel.drawFrame(graphics, 2, 10, 30);
      }

      graphics.setClip(106, 17, 22, 29);
      drawBackground();

      if (cursorPos < 5) {
        helpPanel.drawFrame(graphics, 3, 114, 30);
      }
    } else if (phase == 1) {
      currentName = typeNameChar(currentName);
      if (currentName.trim().length() == 0) {
        bool2 = false;
      }
    }

    boolean bool3;
    if (bool3 = isMaskBitClear(cursorPos)) {
      bool2 = false;
    }
    int j;
    int k = readTile(cursorPos, 0);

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
      textRenderer.drawString(graphics, str, 4, 50, 20);
    } else {
      graphics.setClip(0, 48, 64, 9);
      drawBackground();
      graphics.setClip(0, 0, 128, 128);

      textRenderer.drawString(graphics, currentName, 4, 50, 20);

      // The caret shows on frames 5 to 7 of every 8. Its x is 5 plus the width of the text before
      // charIndex.
      if (frameCounter % 8 > 4)
      {
        textRenderer.measure(currentName.substring(0, charIndex));
        j = 0 + (5 + Sprite.textWidth);
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(16777215);
        graphics.drawLine(j, 50, j, 56);
      }
    }
    if (!drawnOnce) {
      bodyLabel.setStyle(1);
      bodyLabel.drawString(graphics, hints[20], 4, 61, 20);
      bodyLabel.setStyle(0);
      bodyLabel.measure(hints[20]);
      // The description is the message after the name, drawn just right of the label measured
      // above.
      bodyLabel.drawString(graphics, bool3 ? "????" : messages[(k + 1)], 4 + Sprite.textWidth - 1, 61, 20);

      bodyLabel.setStyle(1);
      bodyLabel.drawString(graphics, hints[1], 4, 71, 20);
      bodyLabel.setStyle(0);
      int m = readTile(cursorPos, 1);
      if (bool3)
        bodyLabel.drawString(graphics, "???", 48, 71, 20);
      else {
        drawColorBands(48, 71, m * 15, 8);
      }

      bodyLabel.setStyle(1);
      bodyLabel.drawString(graphics, hints[2], 4, 82, 20);
      bodyLabel.setStyle(0);
      int n = readTile(cursorPos, 2);
      if (bool3)
        bodyLabel.drawString(graphics, "???", 48, 82, 20);
      else {
        drawColorBands(48, 82, n * 15, 8);
      }

      bodyLabel.setStyle(1);
      bodyLabel.drawString(graphics, hints[3], 4, 93, 20);
      bodyLabel.setStyle(0);

      int i1 = readTile(cursorPos, 3);
      if (bool3)
        bodyLabel.drawString(graphics, "???", 48, 93, 20);
      else {
        drawColorBands(48, 93, i1 * 15, 8);
      }

      drawnOnce = true;
    }

    drawPanelTop(107, 128, 3604570, 3604570);
    if (phase == 0)
      drawCenteredText(hints[22], 0, 107, 128, 9);
    else if (phase == 1) {
      drawCenteredText(hints[23], 0, 107, 128, 9);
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
        aiSettings[0] = ((byte)cursorPos);
        phase = 1;
        int i = readTile(cursorPos, 0);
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
          dropCount = cursorPos; cursorPos = 0; cursorSub = 0;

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
        drawCharacter(cursorPos, animFrame, cursorY);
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

    textRenderer.drawString(graphics, hints[10], 64, 3, 17);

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
    setupList(trackTable.length, trackTable.length, 12, 0);
  }

  private static void showTrackMenu()
  {
    if (!drawnOnce)
    {
      drawImageLayer();

      textRenderer.drawString(graphics, messages[28], 64, 3, 17);

      bodyLabel.drawString(graphics, hints[11], 64, 23, 17);

      drawnOnce = true;
    }

    drawVisibleItems(trackTable, 70);

    moveSelectionPage(trackTable.length, trackTable.length);

    if (handleKeyPress(trackTable[cursorPos]))
    {
      cursorPos = 0;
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
        aiSettings[1] = ((byte)cursorPos);
        phase = 1;
        int i = readTile(cursorPos, 0);
        playerNames[1] = (currentName = padName(messages[i]));
        setNameText(currentName.trim());
      }
      else if (isKeyJustPressed(131072)) {
        aiSettings[0] = -1;
        changeScene(20);
        cursorPos = dropCount;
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
        aiSettings[currentIndex] = ((byte)cursorPos);
        phase = 1;
        int i = readTile(cursorPos, 0);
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
        drawCharacter(cursorPos, animFrame, cursorY);
        currentIndex -= 1;
        // Going back restores the previous player's pick as the cursor and clears it so it can be
        // chosen again.
        cursorPos = aiSettings[currentIndex];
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
        drawCharacter(cursorPos, animFrame, cursorY);
        currentIndex += 1;
        cursorPos = 0;
        cursorSub = 0;
        phase = 0;
        if (enemyCount > 1)
        {
          drawSlots(aiSettings, enemyCount, 64, 49, 10);
        }
      }
      else if (isKeyJustPressed(131072)) {
        drawCharacter(cursorPos, animFrame, cursorY);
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
    setupList(helpTable.length, helpTable.length, 12, 0);
  }

  private static void showOptionsMenu()
  {
    if (!drawnOnce)
    {
      drawImageLayer();

      textRenderer.drawString(graphics, messages[29], 64, 3, 17);
      drawnOnce = true;
    }

    String str = hints[12];
    drawPanelTop(113, 128, 3604570, 3604570);
    drawCenteredText(str, 0, 113, 128, 9);

    drawVisibleItems(helpTable, 30);

    moveSelectionPage(helpTable.length, helpTable.length);

    if (handleKeyPress(helpTable[cursorPos]))
    {
      cursorPos = 0;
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
    int i = getEntrySize(3);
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
      return readShortAt(dataBuffer, i);
    return dataBuffer[i];
  }

  /**
   * This must apply the same two-byte column rule as readMapCell, or a value written as one byte
   * would later be read as two.
   */
  private static void writeMapCell(int paramInt1, int paramInt2, int paramInt3) {
    int i = paramInt1 * 10 + paramInt2;

    if ((0x1 << paramInt2 & 0x28) != 0)
      writeShortAt(dataBuffer, i, paramInt3);
    else
      dataBuffer[i] = ((byte)paramInt3);
  }

  /**
   * Entries are 4 bytes each, and mode holds the entry count.
   */
  private static void loadTileData()
    throws Exception
  {
    int i = getEntrySize(2);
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
    bodyLabel.drawString(graphics, paramString, paramInt1 + 1, paramInt2 + 0, 20);
    if (paramBoolean)
    {
      if (frameCounter % 8 > 4)
      {
        bodyLabel.measure(paramString.substring(0, charIndex));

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
        drawCenteredText(str1, 0, 16, 128, 9);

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
            sprites[0].drawRegion(graphics, 0, 0, 50, 28, 0, 0, 0);

            sprites[(8 + j)].drawRegion(graphics, 0, 0, 50, 28, 0, 0, 0);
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
            helpPanel.blinkState = (inputPanel.blinkState == 1 ? 0 : 1);

            if (currentLevel3 != 1) {
              helpPanel.drawFrame(graphics, 2, 10, 61);
            }
            if ((currentLevel3 != 5) && (!isSlotLocked(currentLevel3 + 1)))
            {
              inputPanel.drawFrame(graphics, 3, 113, 61);
            }

          }

          textRenderer.setStyle(1);
          textRenderer.drawString(graphics, messages[i], 64, 61, 17);
          textRenderer.setStyle(0);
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
   * restoreDefaults runs after resetProgress, so the snapshot values are the last ones written.
   */
  private static void resetSession()
  {
    frameIndex = 0;
    resetProgress();
    restoreDefaults();
  }

  private static void restoreDefaults()
  {
    debugText = blankText;
    kindsFilledA = savedKindsFilledA;
    hitCount = savedHitCount;
    kindsFilledC = savedKindsFilledC;
    bonusPoints = savedBonusPoints;
    slotIndexA = maxStepA;
    slotIndexB = maxStepB;
    slotIndexC = maxStepC;
  }

  /**
   * This mirrors restoreDefaults; a field added to one must also be added to the other.
   */
  private static void storeSnapshot() {
    savedKindsFilledA = kindsFilledA;
    savedHitCount = hitCount;
    savedKindsFilledC = kindsFilledC;
    savedBonusPoints = bonusPoints;
    maxStepA = slotIndexA;
    maxStepB = slotIndexB;
    maxStepC = slotIndexC;
  }
}
