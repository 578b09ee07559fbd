import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Dialog text, exit prompt, resource loading, scene object setup and state dispatch.
// The remaining members of this class are declared in its other parts.
public final class GameCanvas extends FullCanvas implements Runnable
{
	public static int gameState = 0;
	public static int previousScreen = -1;
	public static Image screenImage;
	public static int phase;
	public static Graphics graphics;
	public static GameCanvas instance;
	public static int dialogPhase;
	public static int fireTimer;
	public static int frameCount;
	public static boolean isLoaded;
	public static Sprite textRenderer;
	public static Sprite bodyLabel;
	public static Sprite[] sprites = new Sprite[17];
	public static Image[] iconImages;
	public static Actor pointerSprite;
	public static int animTick;
	public static long startTime = 0L;
	public static Image backdrop;
	public static int viewSize = 128;
	public static Actor cursorSprite;
	public static Actor iconActor;
	public static int missionIndex;
	public static boolean needsRedraw = true;
	public static String[] highScoreNames = new String[7];
	public static short[] highScoreValues = new short[7];
	public static int menuIndex;
	public static int menuOffset;
	public static int menuCount;
	public static int menuTop;
	public static int selection = 0;
	public static int optionLevel = 3;
	public static String statusText;
	public static int scrollX;
	public static int scrollY;
	public static int currentPlayer;
	public static int targetX;
	public static int targetY;
	public static boolean paused;
	public static boolean fullRedraw;
	public static String placeholderText = "T_T";
	public static int offsetX;
	public static int offsetY;
	public static int areaWidth;
	public static int areaHeight;
	public static boolean soundOn;
	public static int lockedIndex;
	public static String playerNameBuffer;
	public static boolean vibrationOn;
	public static byte[] conditionFlags;
	public static int conditionCount;
	public static int missionState;
	public static int saveSlot;
	public static int loadTimer;
	public static short[] animPos;
	public static int dialogState;
	public static String[] choiceTexts;
	public static byte[] saveData;
	public static int exitCode;
	public static int[] spriteFrames;
	public static int spriteFrameCount;
	public static boolean bonusActive;
	public static int playMode;
	public static int enemyCount;
	public static byte[] aiSettings;
	public static int loadTimerLevel;
	public static boolean bonusRound;
	public static int keyPressedCode;
	public static int cursorX;
	public static int cursorY;
	public static boolean ballLaunched;
	public static Actor[] actors;
	public static int shotPower;
	public static int shotAngle;
	public static int shotSpinX;
	public static int shotSpinY;
	public static int cueX;
	public static int cueY;
	public static int cueDistance;
	public static int aimAngle;
	public static int aimStep;
	public static int powerTimer;
	public static int roundScore;
	public static int totalScore;
	public static int bestScore;
	public static int[] scores;
	public static int[] ballX2;
	public static int[] ballY2;
	public static int[] angleTable;
	public static int[] ballVY;
	public static int[] levelMarks;
	public static boolean[] handled;
	public static int[] ballSpin;
	public static int replayFlag;
	public static int frameLimit;
	public static int attemptCount;
	public static int bonusPoints;
	public static int[] ballX;
	public static int[] ballY;
	public static short[] bonusTable2;
	public static int hitCount;
	public static int bonusCount;
	public static int bonusGain;
	public static int pocketCount;
	public static Actor dialogPanel;
	public static Actor selectorSprite;
	public static Actor[] markerSprites;
	public static Actor[] ballSprites;
	public static Actor scoreDisplay;
	public static Actor directionSprite;
	public static Actor aimSprite;
	public static Actor powerBarSprite;
	public static Actor leftArrow;
	public static Actor rightArrow;
	public static Actor leftActor;
	public static Actor navActor;
	public static Actor dotSprite;
	public static Actor boardFrame;
	public static Image layerImage;
	public static int lastDirection;
	public static int pathCount;
	public static int camX;
	public static int camY;
	public static boolean exitRequested;
	public static int dragSpeed;
	public static int dragOffset;
	public static int touchStartY;
	public static boolean isResult;
	public static short[][] levelScores;
	public static String[] labels;
	public static short[][] levelBonuses;
	public static int[] levelPoints;
	public static byte[] mapData;
	public static int scrollSpeed;
	public static int scrollPage;
	public static int clipHeight;
	public static boolean flashing;
	public static short[] bonusTable;
	public static short[][] levelSets;
	public static boolean debugMode2;
	public static int introFrame;
	public static int introTick;
	public static int introTimer;
	public static int laneDepth;
	public static int laneLength;
	public static Image bufferImage;
	public static Graphics bufferGraphics;
	public static boolean screenClear;
	public static int introState;
	public static DataInputStream input;
	public static int loadProgress;
	public static int loadIndex;
	public static int loadCount;
	public static String[] messages;
	public static String[] menuText;
	public static String[] hudLabels;
	public static final int[][] keySequences;
	private static Sound sound;
	public static int currentSound;

	private static void drawStatusPage(int page, boolean drawTitle)
	{
		if (drawTitle)
		{
			textRenderer.drawLabel(graphics, menuText[118], 64, 11, Graphics.TOP | Graphics.HCENTER);
		}
		int talkerFlag = getMissionValue(page, 1);
		String talker = messages[(readMapCell(talkerFlag, 0))];
		bodyLabel.drawLabel(graphics, menuText[119] + talker, 10, 21, Graphics.TOP | Graphics.LEFT);
		int y = 32;
		for (int i = 0; i < conditionCount; i++)
		{
			// The low 7 bits give the condition type; bit 7 picks icon frame 7 instead of 6.
			int type = conditionFlags[i] & 0x7f;
			// Each condition uses three mission values, the first at offset 5.
			int con = getMissionValue(page, 5 + 3 * i);
			String label = buildEntryText(page, type, con);
			if ((conditionFlags[i] & 0x80) != 0)
			{
				cursorSprite.draw(graphics, 7, 0, 10, y, 0);
			} else
			{
				cursorSprite.draw(graphics, 6, 0, 10, y, 0);
			}
			// Spacing is changed only for this text and restored, so other users of bodyLabel keep
			// theirs.
			int orgSpacing = bodyLabel.spacing;
			bodyLabel.spacing = 5;
			bodyLabel.drawWrapped(graphics, label, 20, y, 102, 20);
			bodyLabel.spacing = orgSpacing;
			y += Sprite.lineHeight;
			y += 5;
		}
		if (fireTimer > 0)
		{
			graphics.setClip(0, 0, 128, 128);
		}
	}

	/**
	 * Types 0..3 use menuText 113..116 with "XXXX" replaced. Type 2 is scaled by 1000, so 3 shows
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
		return replaceSubstring(menuText[i], "XXXX", con);
	}

	/**
	 * Records the first speaker of each side in saveData: [0] for talker 0, [1] for any other
	 * talker. -1 means not seen yet. Only the first line of each side sets its slot.
	 */
	private static void startDialog(int mission, String[] choice)
	{
		saveSlot = mission;
		loadTimer = 0;
		choiceTexts = choice;
		dialogPhase = 0;
		dialogState = 1;
		int size = tileLayerSize(saveSlot);
		byte flagsum;
		saveData[0] = -1;
		saveData[1] = -1;
		for (int i = 0; i < size; i++)
		{
			int talker = readTileLayer(saveSlot, i, 0);
			if ((saveData[0] == -1) && (talker == 0))
			{
				saveData[0] = 0;
			}
			if ((saveData[1] == -1) && (talker != 0))
			{
				// In the bonus round the other side's value may come from the map cell (mod 10).
				// Value 1 is then remapped by lockedIndex the same way as in buildEntryText.
				if (bonusRound)
				{
					if (bonusActive)
					{
						talker = readMapCell(currentPlayer, 8) % 10;
					}
					if (talker == 1)
					{
						talker = ((lockedIndex == 0) ? 1 : 0);
					}
					saveData[1] = (byte) talker;
				} else
				{
					flagsum = (byte) (readMapCell(currentPlayer, 8) % 10);
					// Outside the bonus round, aiSettings[0] == 1 forces the other side's value to
					// 0.
					if (aiSettings[0] == 1)
					{
						flagsum = 0;
					}
					saveData[1] = flagsum;
				}
			}
		}
		String s = "dialog talkers, MC=" + saveData[0] + " NPC=" + saveData[1];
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
					sexName = playerNameBuffer;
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
				str = replaceSubstring(str, "XXXX", (playerNameBuffer.trim()));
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
			int h = bodyLabel.measureText(str, 118);
			drawFrame(0, 60 - h / 2, 127, h + 21);
			bodyLabel.drawWrapped(graphics, str, 5, 67 - h / 2, 118,
								20);
			pointerSprite.drawAnimation(graphics, 12, 64, ((67 + h / 2) + 7));
			if (imageIndex == 0)
			{
				sprites[(0)].draw(graphics, 0, 0, 1, 60 - h / 2 - 28 + 14, 0, 0, 0);
				sprites[(8 + lockedIndex)].draw(graphics, 0, 0, 1, 60 - h / 2 - 28 + 14, 0, 0, 0);
			} else
			{
				sprites[(0)].draw(graphics, 0, 0, (128 - 1 - 28), (60 - h / 2 - 28 + 14), 0, 0, 0);
				sprites[(8 + sex)].draw(graphics, 0, 0, (128 - 1 - 28), (60 - h / 2 - 28 + 14), 0, 0, 0);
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
		int textH = 16 + bodyLabel.measureText(s, 118);
		drawFrame(0, 51, 128, textH + 2);
		bodyLabel.drawWrapped(graphics, messages[exitCode], 64, 59, 118, Graphics.HCENTER | Graphics.TOP);
		drawSoftKeys(messages[65], messages[67]);
	}

	/**
	 * Returns true only on key 65536. Key 131072 closes the prompt and forces a full redraw
	 * instead.
	 */
	private static boolean updateExitPrompt()
	{
		Actor.menuActive = true;
		drawExitPrompt();
		if (isKeyJustPressed(65536))
		{
			playSound(3);
			Actor.menuActive = false;
			exitCode = -1;
			return true;
		} else if (isKeyJustPressed(131072))
		{
			Actor.menuActive = false;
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
				isLoaded = true;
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
				mapData = null;
				changeScene(50);
				fireTimer = 105;
			} else if (exitCode == 60)
			{
				resetGame();
				syncRecordStore(true);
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
			if (Sprite.bgBuffer == null)
			{
				Sprite.bgBuffer = new byte[10240];
			}
			missionIndex = 0;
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
				loadDialogImages(loadTimerLevel);
				loadProgress = 5;
				break;
			case 2:
				openResourceStream("/3.pak");
				readOffsetTable();
				loadProgress = 6;
				break;
			case 3:
				// One sprite per call, so the progress bar is drawn between entries. With
				// loadCount 4 and loadIndex 2 the bar shows 6 + 15 = 21.
				if (loadIndex < loadCount)
				{
					frameSize = getEntrySize(loadIndex);
					spriteIndex = 1 + loadIndex;

					loadSpriteDefault(spriteIndex, frameSize);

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
				openResourceStream("/6.pak");
				readOffsetTable();
				loadProgress = 40;
				break;
			case 5:
				if (loadIndex < loadCount)
				{
					frameSize = getEntrySize(loadIndex);
					int spriteIdx_6 = 16 + loadIndex;
					// Entries of 6.pak are loaded only if bit (16 + loadIndex) is set in
					// spriteFrames[0], or in spriteFrames[1] from level type 2 up. Unwanted
					// entries are still skipped so the stream stays on the next entry.
					if (((1 << spriteIdx_6) & spriteFrames[(loadTimerLevel >= 2 ? 1 : 0)]) != 0)
					{
						loadSpriteDefault(spriteIdx_6, frameSize);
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
				loadActorSprites(loadTimerLevel);
				loadProgress = 70;
				break;
			case 8:
				Actor.resetAll();
				setupSceneObjects();
				loadProgress = 75;
				break;
			case 9:
				// Only after all sprite entries are read is the scratch buffer allocated in
				// runLoadingStep dropped.
				Sprite.bgBuffer = null;
				hudLabels = loadTextBlock(2);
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
					loadSetData((keyPressedCode == 49) ? 0 : 1);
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
			openResourceStream("/7.pak");
			readOffsetTable();
			// Images per set is 4 / spriteFrameCount, so readSpriteFrames must have read a nonzero
			// count. Level type 2 and up uses the second set, starting at entry count.
			int count = 4 / spriteFrameCount;
			iconImages = new Image[count];
			int first = idx * count;
			seekToEntry(first);
			for (int i = 0; i < count; i++)
			{
				int size = getEntrySize(first + i);
				byte[] numbers = new byte[size];
				readFully(numbers);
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
								.drawStrip(g, img, img.getWidth() - j - 1, 0, 1, img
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
			openResourceStream("/8.pak");
			readOffsetTable();
			seekToEntry(idx);
			// Each actor record is 8 bytes: three shorts of position, then a sprite index byte and
			// a frame byte.
			int count = getEntrySize(idx) / 8;
			actors = new Actor[count];
			for (int i = 0; i < count; i++)
			{
				actors[i] = new Actor(3);
				actors[i].position[0] = readShort();
				actors[i].position[1] = readShort();
				actors[i].position[2] = readShort();
				byte sprite = readStreamByte();
				byte frame = readStreamByte();
				actors[i].attach(sprites[sprite], frame, 0);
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
		Actor.clearAll();
		hudLabels = null;
		bonusTable = null;
		levelSets = null;
		bonusActive = false;
		lastDirection = -1;
		debugMode2 = false;
		bufferImage = null;
		bufferGraphics = null;
		ballX2 = null;
		ballY2 = null;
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
		dotSprite.attach(sprites[5], 18, 0);
		ballSprites = new Actor[4];
		for (int i = 0; i < 4; i++)
		{
			ballSprites[i] = new Actor(sprites[5]);
		}
		scoreDisplay = new Actor(sprites[7]);
		directionSprite = new Actor();
		directionSprite.attach(sprites[2], 3, 0);
		aimSprite = new Actor();
		aimSprite.attach(sprites[3], 1, 0);
		powerBarSprite = new Actor();
		powerBarSprite.attach(sprites[3], 1, 0);
		if (introState == 0)
		{
			leftArrow = new Actor(sprites[5]);
			rightArrow = new Actor(sprites[5]);
		}
		navActor = new Actor();
		navActor.attach(sprites[5], 0, 0);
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
			leaveState(prev);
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
		if ((playMode == 1) && (replayFlag != 0))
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
				if (isFlagSet(cnt))
				{
					dialogPanel.draw(graphics, 17, 0, x1, y1, 0);
				} else
				{
					dialogPanel.draw(graphics, 17, 1, x1, y1, 0);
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
				dialogPanel.draw(graphics, type, last, x, y, 0);
				x += dialogPanel.sprite
						.frameWidth(dialogPanel.sprite.lookupFrame(14, last), 0) + 1;
				tmp -= last * i;
			}
		} while ((i /= 10) >= 1);
	}
}
