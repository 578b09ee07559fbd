import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {

	// ===== 静态字段 =====
	public static int gameState = 0;

	public static Image bgImage;

	public static int phase;

	// 绘图缓存
	public static Graphics buffer;

	// 画布实例
	public static GameCanvas canvasPointer;
	public static int blinkTick;
	public static int timer;
	public static int nextState;

	public static Sprite textRenderer;
	public static Sprite bodyLabel;
	public static Sprite[] sprites = new Sprite[17];

	public static int animTick;
	public static Image backdrop;

	public static int screenSize = 128;

	public static Actor inputPanel;

	public static int bonusCount;

	public static boolean needsRedraw = true;
	public static boolean newRecord;

	public static int lastAction;

	public static int bonusCount2;
	public static int endIndex = 3;
	public static int itemSpan = 3;
	public static int cursorY;
	public static int animFrame;
	public static int dropCount;
	public static int coinCount;
	/**
	 * Indexed by difficulty, which must be 0..5. A higher factor means less steering drift.
	 */
	public static final byte[] difficultyFactors = {7, 8, 9, 10, 11, 15};
	public static int mode;
	public static byte[][] pageData;
	public static int cursorPos;
	public static boolean optionEnabled;
	public static boolean firstFlag = false;
	public static int bonusScore;
	public static int bestScore;
	public static int roundCount;
	public static int pointsTotal;
	public static int perfectGames;
	public static byte[] keyBuffer;
	public static int missionCount;
	public static int missionIndex;
	public static boolean missionCompleted;
	public static boolean paused2;
	public static boolean hasSave;
	public static int choiceCount;

	public static int chosenIndex;
	public static int menuIndex;
	public static boolean bonusActive;
	public static int aiMode;
	public static int playerCount;
	public static boolean bonusRound;

	public static int rewardIndex;
	public static int attemptIndex;

	public static int maxAttempts;
	public static int pendingStage;
	public static boolean challengePassed;

	public static boolean drawSuspended;

	// ===== 游戏对象数组 =====
	public static Actor[] actors;

	// 球瓶状态 (位掩码)
	public static int pinsStanding;
	/**
	 * pinsBefore is copied at roll start so scoreRoll can compare it with the pins left standing.
	 */
	public static int pinsBefore;

	// 运动参数
	public static int[] ballX2;
	public static int[] ballPos;
	public static int[] ballOffset;
	public static int[] ballVel;
	public static int[] pinStates;

	// 玩家/关卡状态
	public static int currentPlayer;
	public static int currentLevel;
	public static byte currentRolls;

	public static int difficulty;

	// 积分/计分状态
	public static int sessionBonus;
	public static short[] rollTotals;
	public static byte[] rollIndices;
	public static int[] playerPins;
	public static int[] rowOffsets;
	public static byte[][] frameScores;
	public static short[] frameTotal;
	public static int bonusTimer;
	public static int shotSpin;

	public static int shotAccuracy;
	public static int ballSpeed;
	public static int distanceLeft;
	public static int gravity;
	public static int jumpPower;
	public static int speedLimit;
	public static int inGutter;
	public static int steer;

	public static int bgTileX;
	public static int bgTileY;

	public static int ballFrameSet;
	public static int ballFrame;

	// 定时器/统计
	public static int frameOffset;
	public static int bowlerOffset;
	public static int rollTicks;
	public static long deadlineMillis;

	public static Actor ballActor;
	public static Actor aimSprite;
	public static Actor bowlerActor;
	public static Actor boardFrame;

	public static int prevState;
	public static boolean cueMoving;
	public static boolean drawnOnce;
	public static int blinkX;

	// 脏矩形/绘制状态
	public static int clipLeft;
	public static int clipBottomY;
	public static int clipTopY;

	public static boolean redrawPending;
	public static boolean resultsShown;
	public static short[][] levelScores;
	public static String[] labels;
	public static short[][] levelBonuses;
	public static int[] levelPoints;
	public static byte[] playerRanks;

	public static int selectedPlayer;
	public static int bonusHits;
	public static int bufferMode;
	public static int startOffset;
	public static byte[] steerRecord;
	public static int recordIndex;
	public static int animOffset;
	public static boolean skipRequested;
	public static int aimState;
	public static int dropSpeed;
	public static boolean debugMode2;
	public static boolean found;
	public static int anchorY;
	public static int anchorX;
	public static int rollResult;

	public static int rollEvent;
	public static int bonusGain;
	public static int outcomeCode;
	public static int[] messageIds;
	public static int messageCount;

	public static int laneHalfWidth;

	public static int baseX;
	public static int baseY;
	public static boolean finished;
	public static boolean hitWall;
	public static int rollSoundState;
	public static int steerInput;
	public static int introState;

	public static int skipMode;

	public static final byte[] bannerRows;
	public static String[] messages;
	public static String[] hudLabels;
	public static int currentSound;


	private static void updateRound(int inputMode) {
		// While aiming in state 4 the round waits for the backdrop before advancing.
		if (cueMoving && aimState == 4 && !isBackdropReady()) {
			return;
		}
		if (phase == 0) {
			if (ballActor.isStateActive(2)) {
				prepareShot();
				phase = 1;
				playSound(1);
			}

			return;
		}
		if (debugMode2 && found) {
			setPhase(8);
			return;
		}

		if (steer != 0) {
			// Speed is floored at 16 so the divisions below never divide by zero and a slow ball
			// cannot get an extreme turn.
			int v = ballSpeed < 16 ? 16 : ballSpeed;
			// Turn rate grows with speed but is divided by it, and harder difficulties drift less.
			// For steer 4 at ballSpeed 64: 60*4/64 = 3, and at difficulty 0 (factor 7) drift =
			// 8*3/10 = 2, so ballVel[0] gains 8. Factor 15 gives zero drift.
			int a = (20 + v * (v * 40 / 64) / 64) * steer / v;
			int drift = (15 - difficultyFactors[difficulty]) * a / 10;
			ballVel[0] += 4 * drift;
		}
		ballPos[0] += ballVel[0];
		ballPos[1] += ballVel[1];

		if (inGutter == 0) {
			if (steer == 0) {
				rollTicks++;
			} else {
				rollTicks += 2;
			}
			if (ballSpeed <= 64) {
				if (inputMode == 0) {
					if (isFlagSet()) {
						if (steerInput != 0) {
							int v = ballSpeed < 16 ? 16 : ballSpeed;
							// Analog steering maps steerInput straight to steer. At speed 64 this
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
					// 记录转向供回放使用
					steerRecord[recordIndex] = (byte) steer;
				} else if (inputMode == 2) {
					// Replay reads steer from the same index that live play wrote it to. Both
					// modes advance recordIndex only while ballSpeed <= 64, so the two runs stay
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
			// 超出球道边界则落入边沟
			if (Math.abs(ballPos[0]) > toFixed(laneHalfWidth)) {
				// Once the ball leaves the lane it stays in the gutter for the rest of the roll.
				// Steering and lateral speed are then handled by the else branch.
				inGutter = 1;
				ballVel[0] = 0;
				ballVel[2] = 5;
				startShake(true, true, 3);
				playSound(-1);
			}
		} else {
			bowlerOffset += 3;
			if (steer > 1) {
				steer--;
			} else if (steer < -1) {
				steer++;
			}
			if (ballPos[0] < 0) {
				// Each tick moves the ball one third of the way toward a line 13 units outside the
				// lane edge. At x 0 with target 30 it goes to 10, then 16, then 20.
				ballPos[0] = (2 * ballPos[0] + toFixed(-laneHalfWidth - 13)) / 3;
			} else {
				ballPos[0] = (2 * ballPos[0] + toFixed(laneHalfWidth + 13)) / 3;
			}
			ballVel[0] = 0;
			if (isKeyJustPressed(262656)) {
				setPhase(7);
				// Skipping moves the ball past the 1520 end line, so the end-of-roll check below
				// fires on this same tick.
				ballPos[1] = toFixed(1650);
			}
		}
		if (fromFixed(ballPos[1]) > 1520) {
			if (inputMode == 0) {
				setPhase(7);
			} else if (inputMode == 2) {
				setState(1);
			}
			finishRoll();
		}
	}


	private static void renderScreen(int inputMode) {
		if (cueMoving && aimState == 4) {
			refreshAim();
			if (drawnOnce) {
				return;
			}
		}
		if (cueMoving && aimState == 4 || finished || hitWall || needsRedraw) {
			drawLayer(2);
		}
		if (!drawnOnce) {
			buffer.setClip(0, 100, 128, 28);
			drawSplash();
		}

		if (!finished && !hitWall) {
			// The clip is a 34-pixel-wide box centred on the bowler at 98 + bowlerOffset.
			buffer.setClip(98 + bowlerOffset - 17 + 1, 56, 34, 47);
			drawSplash();
			drawLayer(2);
			int n = actors.length;
			for (int i = 0; i < n; i++) {
				projectPoint(actors[i].position[0], actors[i].position[1], actors[i].position[2]);
				actors[i].draw(buffer, baseX, baseY);
			}
			// clipBottomY is kept at least 19 rows below clipTopY.
			if (clipBottomY - 19 < clipTopY) {
				clipBottomY = clipTopY + 19;
				buffer.setClip(0, clipTopY - 10, 128, 13);
				drawLayer(2);
			}
			if (clipLeft != 0) {
				buffer.setClip(clipLeft - 19, clipBottomY - 19, 38, 40);
				drawSplash();
			}

			if (debugMode2) {
				clipLeft = anchorX;
				clipBottomY = anchorY - 19;
			}
		}
		buffer.setClip(0, 0, 128, 128);
		if (phase == 0) {
			drawBoard(false);
			projectPoint(ballPos[0], ballPos[1], 0);
			if (cueMoving && aimState == 4) {
				Actor.highlight = true;
			}
			ballActor.draw(buffer, baseX, baseY);
			aimSprite.draw(buffer, baseX, baseY);
			if (ballActor.isStateActive(2)) {
				drawnOnce = true;
			} else {
				drawnOnce = false;
			}
			if (cueMoving && aimState == 4) {
				Actor.highlight = false;
			}
		}
		if (cueMoving && aimState == 4 || finished || hitWall || needsRedraw) {
			drawPlayerPanel();
			resetDrawMode();
			needsRedraw = false;
		}
		if (cueMoving && aimState == 4) {
			refreshAim();
		}
		if (phase == 0) {
			return;
		}
		int maxFrame = ballActor.sprite.getFrameCount(0) - 1;
		// Picks a sprite frame by distance down the lane and never uses the last frame. With 9
		// frames, maxFrame is 8 and y 825 gives frame 4. y 1650 is clamped to 7.
		int level = maxFrame * fromFixed(ballPos[1]) / 1650;
		if (level >= maxFrame) {
			level = maxFrame - 1;
		}
		ballFrameSet = 0;
		ballFrame = level;
		drawBoard(false);
		int subLevel = (inputMode != 2 && inGutter != 1 && distanceLeft <= 85) ? 0 : 1;
		bowlerActor.drawFrame(buffer, (steer < 0) ? 2 : ((steer == 0) ? subLevel : 3), 98 + bowlerOffset, 74);
	}


	private static void startRound() {
		frameOffset = 0;
		Actor.resetAll();
		resetShake();
		pinsBefore = pinsStanding;
		setupSmallView();
		rollSoundState = 0;
		// The order matters because each step truncates. ballVel[0] ends near 3/8 and ballVel[1]
		// near 1/4. For 100 the steps give 200, 50, 150, 75, 37 for x and 25, 50, 25 for y.
		ballVel[0] *= 2;
		ballVel[0] /= 4;
		ballVel[1] /= 4;
		ballVel[0] *= 3;
		ballVel[0] /= 2;
		ballVel[1] *= 2;
		ballVel[0] /= 2;
		ballVel[1] /= 2;
		// 全部球瓶站立时随机偏移起始位置
		if ((pinsStanding & 1023) == 1023) {
			int a = toFixed(randomRange(-3, 4));
			if (prevState == 7) {
				startOffset = a;
			} else if (prevState == 30) {
				a = startOffset;
			}
			setStartX(0, getStartX(0) + a);
		}
		for (int i = 0; i < 10; i++) {
			pinStates[i] = 0;
		}
		// Pin settling ends after 3.5 s, or earlier once updateEntities reports true.
		deadlineMillis = System.currentTimeMillis() + 3500L;
		setStartZ(0, 0);
	}


	private static void handleTimer(int inputMode) {
		// frameOffset alternates 0, 1, 0, 1 and is passed to updateEntities each tick.
		frameOffset++;
		if (frameOffset > 1) {
			frameOffset = 0;
		}
		boolean b = updateEntities(frameOffset, false);
		if (rollSoundState == 1) {
			playSound(2);
		}
		if (getSlotKind(0) == 8 && (System.currentTimeMillis() > deadlineMillis || b)) {
			if (inputMode == 0) {
				setPhase(8);
			} else if (inputMode == 2) {
				setState(2);
			}
			// Slot i corresponds to flag i-1, covering slots 10 down to 1.
			for (int i2 = 10; i2 > 0; i2--) {
				if (getSlotKind(i2) != 0) {
					clearFlag(i2 - 1);
				}
			}
		}
	}


	private static void advanceSelection() {
		int w = ballActor.sprite.getFrameCount(1) - 1;
		restoreBackground();
		if (rollSoundState == 1) {
			rollSoundState = 2;
		}
		sortIndices(0, 10);
		if (gameState != 8) {
			ballFrame += 2;
			if (ballFrame >= w) {
				ballFrame = 0;
			}
		}
		ballFrameSet = 1;
		drawBoard(true);
		Actor.updateAll();
	}


	private static void resolveTurn() {
		// The record store is synced only once per roll, the first time one of these conditions
		// holds.
		if (introState == 0 && (aiMode == 2 || pinsStanding == 0 || (currentRolls & 1) != 0)) {
			introState = 1;
			syncRecordStore(true);
		}
		skipRequested = false;
		messageCount = 0;
		rollEvent = -1;
		outcomeCode = -1;
		bonusGain = 0;
		if (aiMode == 2) {
			chooseOutcome();
		} else {
			scoreRoll(currentPlayer, currentRolls, pinsBefore, pinsStanding);
			if (outcomeCode == 60) {
				playSound(10);
			}
		}
		rollTotals[currentPlayer] += messageCount;
		if (bonusRound && currentPlayer == 0) {
			sessionBonus += bonusGain;
			bonusScore += bonusGain;
		}
	}


	private static void updateAnswer() {
		if (!skipRequested && outcomeCode != 60 && aiMode != 2 && isKeyJustPressed(131072) && skipMode != 0) {
			skipRequested = true;
		}
		if (aiMode == 2) {
			updateEnding();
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
			// timer is held at 13, so the banner stays parked until fire is pressed.
			if (timer++ > 12) {
				timer = 13;
			}
			if (timer > 12 || isFirePressed()) {
				if (bonusRound && currentSound != 7) {
					playSound(8);
				}
				timer = 0;
				phase++;
				return;
			}
		} else if (phase >= 2 && phase < 2 + messageCount) {
			if (timer++ > 12 || isFirePressed()) {
				// Every message except the last plays the sound.
				if (bonusRound && phase < 1 + messageCount) {
					playSound(8);
				}
				timer = 0;
				phase++;
				return;
			}
		} else if (skipRequested || skipMode != 0 && (outcomeCode == 61 || outcomeCode == 65)) {
			setPhase(30);
			resetDrawMode();
			return;
		}
		else {
			chooseNextState();
		}
	}

	private static void chooseNextState() {
		if (aiMode == 2) {
			finishAnswers();
		}
		else {
			byte b;
			// rollIndices counts rolls, two per frame. Indices up to 17 are frames 1-9, and an
			// even index starts a new frame. An index above 22 ends this player's game. The last
			// player going past 22 leads to phase 9.
			if ((b = rollIndices[currentPlayer]) > 22) {
				if (currentPlayer == playerCount - 1) {
					setPhase(9);
				} else {
					setPhase(1);
				}
			}
			else if (b / 2 < 9) {
				if ((b & 1) == 0) {
					setPhase(1);
				} else {
					setPhase(2);
				}
			}
			else if (b == 18) {
				setPhase(1);
			}
			else {
					// In the tenth frame, a cleared rack is refilled with all ten pins before the
					// next roll.
					if (playerPins[currentPlayer] == 0) {
							playerPins[currentPlayer] = 1023;
					}
					setPhase(2);
			}
		}
	}


	private static void drawMessage() {
		// While drawing is suspended the request is remembered and redrawn later.
		if (drawSuspended) {
			redrawPending = true;
			return;
		}
		boolean b2 = true;
		if (debugMode2 && found) {
			b2 = false;
		} else {
			sortIndices(0, 10);
		}
		if (b2) {
			restoreBackground();
		} else {
			drawLayer(2);
		}
		drawBoard(b2);
		if (!skipRequested && outcomeCode != 60 && outcomeCode != 61 && aiMode != 2 && skipMode != 0 && gameState != 10 && gameState != 8) {
			drawSoftKeys(messages[10], messages[70]);
		}
		if (aiMode == 2) {
			drawEnding();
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
				int i2 = 0;
				switch (outcomeCode) {
					case 60: {
						i2 = 1;
						break;
					}
					case 61: {
						i2 = 2;
						break;
					}
					case 62: {
						i2 = 3;
						break;
					}
					case 63: {
						i2 = 4;
						break;
					}
					case 65: {
						i2 = 6;
						break;
					}
					default:
						break;
				}
				sprites[1].drawFrame(buffer, i2, bannerRows[0], 128 - sy * 64 / 4, 64, 0, 0, 0);
			} else if (rollResult > 0) {
				sprites[1].drawFrame(buffer, 0, rollResult - 1, 128 - sy * 64 / 4, 64, 0, 0, 0);
			}
		}
		else if (phase >= 2 && phase < 2 + messageCount) {
			// Outside bonus rounds these message ids are skipped without being drawn.
			if (!bonusRound && (messageIds[phase - 2] == 46 || messageIds[phase - 2] == 37 || messageIds[phase - 2] == 55)) {
				phase++;
				return;
			}
			if (bonusRound && currentPlayer == 0) {
				drawPanel(0, 52, 128, 25);
			} else {
				drawPanel(0, 52, 128, 15);
			}
			textRenderer.drawText(buffer, hudLabels[messageIds[phase - 2]], 64, 56, 17);
			if (bonusRound && currentPlayer == 0) {
				textRenderer.drawText(buffer, new StringBuffer().append(hudLabels[8]).append(bonusGain).toString(), 64, 67, 17);
				int i3 = 64 + Sprite.lastTextWidth / 2;
				// On the first message the side pieces close in from 30 to 15 pixels over 5 ticks.
				i3 += (timer < 5 && phase == 2) ? (30 - timer * 15 / 5) : 15;
				boardFrame.drawPart(buffer, 16, i3 - 12, 64, false);
				boardFrame.drawPart(buffer, 15, 128 - i3, 64, false);
				boardFrame.finish();
			}
		}
		redrawPending = false;
	}

	
	private static void chooseOutcome() {
		if (pinsStanding != 0) {
			outcomeCode = 60;
			challengePassed = false;
			// Each failed attempt uses up one pending stage. finishAnswers ends the run when this
			// reaches 0.
			pendingStage--;
			playSound(10);
		} else {
			outcomeCode = 64;
			challengePassed = true;
			playSound(7);
		}
	}


	private static void updateEnding() {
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
		else if (skipMode != 0 && (skipRequested || pinsStanding == 0)) {
			setPhase(30);
		} else {
			chooseNextState();
		}
	}


	private static void drawEnding() {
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
			int i2 = 0;
			if (outcomeCode == 64) {
				i2 = 5;
			} else {
				i2 = 1;
			}
			sprites[1].drawFrame(buffer, i2, bannerRows[0], 128 - sy * 64 / 4, 67, 0, 0, 0);
		} else if (phase == 2) {
			drawPanel(0, 44, 128, 40);
			String text;
			if (challengePassed) {
				if (rewardIndex >= 0) {
					text = replaceSubstring(hudLabels[14], "XXXX", hudLabels[textIndexFor(rewardIndex * 6)]);
				} else {
					text = hudLabels[15];
				}
			} else if (pendingStage > 1) {
				text = replaceSubstring(hudLabels[16], "XXXX", new StringBuffer().append("").append(pendingStage).toString());
			} else if (pendingStage == 1) {
				text = hudLabels[17];
			} else {
				text = hudLabels[18];
			}
			textRenderer.drawTextBox(buffer, text, 64, 64, 118, 3);
		}
	}


	private static void finishAnswers() {
		anchorX = -20;
		anchorY = -20;
		if (challengePassed) {
			++attemptIndex;
			if (attemptIndex >= maxAttempts) {
				setPhase(9);
			} else {
				setPhase(1);
			}
		} else if (pendingStage == 0) {
			setPhase(9);
		} else {
			setPhase(1);
		}
	}


	private static void finishRound() {
		updateBonus();
		if (aiMode == 2) {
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
		if (!bonusRound && aiMode != 2) {
			// In aiMode 1 only the first player's total is recorded.
			int win = playerCount;
			if (aiMode == 1)
			{
				win = 1;
			}
			recordScores(frameTotal, win);
		}
		if (bonusRound) {
			if (missionIndex < missionCount) {
				missionCompleted = isMissionComplete(missionIndex);
			} else {
				missionCompleted = false;
			}
			if (aiMode != 2) {
				roundCount += 1;
				pointsTotal += 11;
				if (frameTotal[0] >= 300) {
					perfectGames++;
				}
				recordGameScore(frameTotal[0]);
			}
			choiceCount = 0;
			chosenIndex = -1;
			if (missionCompleted) {
				runMissionActions(missionIndex);
			}
		}
		syncRecordStore(true);
		phase = 0;
		resetResultView();
		selectedPlayer = 0;
		if ((aiMode == 1 && playerRanks[0] != 0) || (aiMode == 2 && pendingStage <= 0)) {
			playSound(-1);
		}
		else {
			playSound(-1);
		}
	}


	private static void handleMenuInput() {
		if (phase == 0) {
			if (isKeyJustPressed(262656) && (resultsShown || aiMode == 2)) {
				if (newRecord) {
					phase = 1;
				} else if (bonusRound && choiceCount > 0) {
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
			if (!resultsShown) {
				if (isKeyJustPressed(262656)) {
					resultsShown = true;
					drawnOnce = false;
				}
			}
		} else if (phase == 1) {
			if (isKeyJustPressed(262656)) {
				releaseResources();
			}
		} else if (phase == 2) {
			if (isKeyJustPressed(262656)) {
				// timer is the page index through the choiceCount entries.
				if (timer < choiceCount - 1) {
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
		levelBonuses = (short[][]) null;
		levelScores = (short[][]) null;
		levelPoints = null;
		playerRanks = null;
		changeScene(50);
		nextState = bonusRound ? 105 : 3;
	}


	private static void drawResult() {
		if (phase == 0) {
			if (!drawnOnce) {
				drawLayer(2);
			}
			if (aiMode == 2) {
				drawResultScreen();
			}
			else {
				drawMenuScreen();
			}
			drawnOnce = true;
		}
		else if (phase == 1) {
			fillRect(0, 0, 128, 128, 8127597);
			textRenderer.drawText(buffer, hudLabels[10], 64, 4, 17);
			drawRecordList(6, 13, true);
			if (blinkTick % 12 > 2 && !Actor.highlight) {
				bodyLabel.drawText(buffer, messages[80], 64, 123, 33);
			}
		} else if (phase == 2) {
			drawLayer(2);
			drawBox(0, 40, 128, 55);
			String text = buildActionText(missionIndex, timer);
			bodyLabel.drawTextBox(buffer, text, 64, 64, 118, 3);
			if (blinkTick % 12 > 2 && !Actor.highlight) {
				bodyLabel.drawText(buffer, messages[80], 64, 121, 33);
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
		int sum = 0;
		levelScores[player][0] = frameTotal[player];
		levelScores[player][2] = 0;
		levelScores[player][1] = 0;
		int sumA = 0;
		int sumB = 0;
		// 前九局统计全中与补中
		for (int i = 0; i < 9; ++i) {
			// For frames 1-9, index i*2 is the first ball and i*2+1 the second. Ten on the first
			// ball counts as a strike, and a two-ball total of 10 counts as a spare.
			if (frameScores[player][i * 2] == 10) {
				levelScores[player][2]++;
			} else if (frameScores[player][i * 2] + frameScores[player][i * 2 + 1] == 10) {
				levelScores[player][1]++;
			}
			sumA += frameScores[player][i * 2];
			sumB += frameScores[player][i * 2 + 1];
		}

		// 第十局
		int total = sumA + frameScores[player][18];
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
				sumB += frameScores[player][22];
				if (frameScores[player][20] + frameScores[player][22] == 10) {
					levelScores[player][1] += 1;
				}
			}
		} else {
			sumB += frameScores[player][20];
			if (frameScores[player][18] + frameScores[player][20] == 10) {
				levelScores[player][1] += 1;
				if (frameScores[player][22] == 10) {
					levelScores[player][2] += 1;
				}
			}
		}
		int bonusA;
		int bonusB;
		
		// The score is capped at 100. With second-ball sum 30 and total 90: 150/12 + 900/12 = 12 +
		// 75 = 87.
		int score = minOf(100, (bonusA = sumB * 5) / 12 + (bonusB = total * 10) / 12);
		levelScores[player][4] = (short) score;

		labels[0] = "X10";
		levelBonuses[player][0] = (short) (levelScores[player][0] * 10);

		labels[1] = "X100";
		levelBonuses[player][1] = (short) (levelScores[player][1] * 100);

		labels[2] = "X250";
		levelBonuses[player][2] = (short) (levelScores[player][2] * 250);

		// Row 3 is the roll count left after strikes and spares are removed.
		levelScores[player][3] = (short) (rollTotals[player] - levelScores[player][2] - levelScores[player][1]);
		labels[3] = "X50";
		levelBonuses[player][3] = (short) (levelScores[player][3] * 50);

		labels[4] = "X1000";
		// Row 4 uses multiplier 10. A capped score of 100 gives 1000.
		levelBonuses[player][4] = (short) (levelScores[player][4] * 10);

		levelPoints[player] = 0;
		for (int k = 0; k < 5; ++k) {
			levelPoints[player] += levelBonuses[player][k];
		}
		if (bonusRound && player == 0) {
			bonusScore += levelPoints[0];
			if (bestScore < levelPoints[0]) {
				bestScore = levelPoints[0];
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

}
