import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {

	public static int phase;
	public static Graphics graphics;

	public static int frameCounter;
	public static int timer;

	public static int subState;
	public static int counter;

	public static Sprite textRenderer;
	public static Sprite bodyLabel;

	public static Sprite[] sprites = new Sprite[17];
	public static long frameDelay = 0L;

	public static Image backdrop;

	public static Actor cueSprite;

	public static int bonusCount;
	public static int bonusCount2;
	public static int bonusTimer2 = 0;
	public static int endIndex = 3;

	public static String currentName;

	public static int currentIndex;

	public static byte[] dataBuffer;

	public static int mode;
	public static boolean featureFlag;
	public static int[] gradientColors = new int[] { 11521786, 3836663, 2912202, 2186153, 597303, 995420, 1655931,
			2512791 };

	public static String blankText;

	public static int ballCount;
	public static boolean paused2;
	public static boolean hasSave;
	public static int menuIndex;
	public static int saveSlot;
	public static int loadTimer;
	public static short[] animPos;
	public static int aiMode;
	public static int enemyCount;
	public static byte[] aiSettings;
	public static String[] playerNames;

	public static int lastMoveCount;

	public static boolean bonusRound;
	public static int aimX;
	public static int aimY;

	public static int attemptIndex;
	public static int maxAttempts;

	public static int pendingStage;
	public static int attempts;

	public static boolean ballLaunched;

	public static int camX;
	public static int camY;
	public static int scrollX;
	public static int scrollY;
	public static int scrollSpeed;
	public static int targetX;
	public static int targetY;
	public static int laneLength;
	public static int laneStart;
	public static int laneEnd;
	public static int pinBaseX;
	public static int pinBaseY;
	public static int pinGap;
	public static int initialOffset;
	public static int gutterWidth;
	public static int[] pinStates;
	public static int[] ballY2;
	public static int[] pinX;
	public static int[] ballVX;
	public static int[] pinY;
	public static int currentPlayer;
	public static int currentLevel;
	public static byte[] frameBallCount;
	public static int[] pinMasks;
	public static int[] pinFallTimes;
	public static short[] frameTotal;
	public static int bonusTimer;
	public static int shotSpin;
	public static int shotAccuracy;
	public static int powerValue;
	public static int distanceLeft;
	public static int gravity;
	public static int bufferMode;
	public static int speedLimit;
	public static boolean blowRack;
	public static int clipHeight;
	public static int hitCount;
	public static int bgTileX;
	public static int bgTileY;
	public static int nodeLevel;
	public static int nodeWidth;
	public static Actor dialogPanel;
	public static Actor arrowSprite;
	public static Actor[] ballSprites;
	public static Actor directionSprite;
	public static Actor aimSprite;
	public static Actor leftArrow;
	public static Actor rightArrow;
	public static Actor powerBarSprite;
	public static int lastDirection;
	public static boolean cueMoving;
	public static int dragSpeed;
	public static int redrawLayer;
	public static boolean drawnOnce;
	public static int dirtyX;
	public static int blinkX;
	public static int rollTime;
	public static int rollFrame;
	public static int spinOffset;
	public static int shotOffset;
	public static int bonusHits;
	public static int powerDisplay;
	public static int lastCueX;
	public static int markCount;
	public static int hookAmount;
	public static int settleTimer;
	public static int splashTimer;
	public static int aimState;
	public static int replayTimer;
	public static int resultTimer;
	public static boolean debugMode2;
	public static int scoreTimer;
	public static int ballScale;
	public static int baseX;
	public static int baseY;
	public static boolean soundEnabled;
	public static int aimTarget;
	public static int aimTargetY;
	public static int introState;
	public static String[] messages;
	public static String[] hudLabels;

	// Draws one frame box of a player's score sheet and returns the width it takes.
	private static int drawRackRow(Graphics g, int index, int frame, int x, int y) {
		int roll1;
		int roll2;
		int roll3;

		if (frame < 9) {
			roll1 = getFirstRoll(index, frame);
			if (roll1 == 10) {
				roll2 = -1;
			} else {
				roll2 = getSecondRoll(index, frame);
			}
			roll3 = -1;
			arrowSprite.draw(g, 1, 0, x, y + 7, 0);
		} else {
			roll1 = getFirstRoll(index, 9);
			// Tenth-frame bonus rolls are stored as frames 10 and 11. More than 20 balls means a
			// second roll exists, and more than 22 a third.
			if (frameBallCount[index] > 20) {
				roll2 = getFirstRoll(index, 10);
			} else {
				roll2 = -1;
			}
			if (frameBallCount[index] > 22) {
				roll3 = getFirstRoll(index, 11);
			} else {
				roll3 = -1;
			}
			arrowSprite.draw(g, 2, 0, x, y + 7, 0);
		}

		bodyLabel.draw(g, "" + (frame + 1), x + 9 - 2, y - 1, 20);

		// (frameBallCount + 1) / 2 counts frames with at least one roll. With 3 balls this gives
		// 2, so frame 1, still in progress, is drawn and frame 2 is not.
		if (frame < (frameBallCount[index] + 1) / 2) {
			int frameScore = computeFrameScore(index, frame);

			// Index 13 marks a strike and 12 a spare; a zero roll is drawn with index 10 rather
			// than 0.
			if (roll1 == 10) {
				dialogPanel.draw(g, 13, 0, x + 1, y + 7 + 1, 0);
			} else if (roll1 == 0) {
				dialogPanel.draw(g, 14, 10, x + 1 + 2, y + 7 + 2, 0);
			} else {
				dialogPanel.draw(g, 14, roll1, x + 1 + 2, y + 7 + 2, 0);
			}

			if (roll1 != 10 && roll1 + roll2 == 10) {
				dialogPanel.draw(g, 12, 0, x + 1 + 9, y + 7 + 1, 0);
			} else if (frame == 9 && roll2 == 10) {
				dialogPanel.draw(g, 13, 0, x + 1 + 9, y + 7 + 1, 0);
			} else if (roll2 == 0) {
				// The zero is skipped for the frame in progress (odd ball count, frame == count /
				// 2), because its second roll has not been thrown.
				if (frame != frameBallCount[index] / 2 || (frameBallCount[index] & 1) != 1) {
					dialogPanel.draw(g, 14, 10, x + 1 + 9 + 2, y + 7 + 2, 0);
				}
			} else if (roll2 > 0) {
				dialogPanel.draw(g, 14, roll2, x + 1 + 9 + 2, y + 7 + 2, 0);
			}

			if (frame == 9) {
				// A third-roll 10 is a strike only when the earlier rolls left a full rack (a
				// spare or a second strike); otherwise it completes a spare on the second roll.
				if (roll3 == 10) {
					if (roll1 + roll2 == 10 || roll2 == 10) {
						dialogPanel.draw(g, 13, 0, x + 1 + 9 * 2, y + 7 + 1, 0);
					} else {
						dialogPanel.draw(g, 12, 0, x + 1 + 9 * 2, y + 7 + 1, 0);
					}
				} else if (roll3 == 0) {
					dialogPanel.draw(g, 14, 10, x + 1 + 9 * 2 + 2, y + 7 + 2, 0);
				} else if (roll3 > 0) {
					if (roll1 == 10 && roll2 + roll3 == 10) {
						dialogPanel.draw(g, 12, 0, x + 1 + 9 * 2, y + 7 + 1, 0);
					} else {
						dialogPanel.draw(g, 14, roll3, x + 1 + 9 * 2 + 2, y + 7 + 2, 0);
					}
				}
			}

			if (frameScore >= 0) {
				drawNumber(frameScore, x + 1 + 2, y + 7 + 9 + 2, 14);
			}

			// The caller lays boxes out by this width: 19 for frames 1 to 9 and 27 for the wider
			// tenth. Unplayed boxes always return 19.
			return ((frame < 9) ? 9 : 13) * 2 + 1;
		} else {
			int scoreHeight = 0;
			return 9 * 2 + 1;
		}
	}

	private static String getPlayerName(int i) {
		String name = null;
		// In a bonus round player 0 shows blankText, and the others take a name from messages by
		// tile 0 of their settings.
		if (bonusRound) {
			if (i == 0) {
				name = blankText;
			} else {
				int aiIdx = readTile(aiSettings[i], 0);
				name = messages[aiIdx];
			}
		} else {
			name = playerNames[i];
		}
		return name;
	}

	private static void drawPlayerPanel() {
		if (ballLaunched) {
			return;
		}
		int n, t, bottomIndex, topIndex = 0;
		if (!debugMode2) {
			arrowSprite.draw(graphics, 0, 77, 11);

			if (lastDirection == 1 && aiMode != 2) {
				bottomIndex = currentLevel - 1;
				if (bottomIndex < 0) {
					bottomIndex = 0;
				}
				topIndex = bottomIndex + 1;
				// On the last frame only the tenth box is shown, starting at x 82 because it is
				// wider. Otherwise the previous and current frames are shown, or frames 0 and 1 at
				// the start.
				if (currentLevel == 9) {
					bottomIndex = 9;
					topIndex = 9;
				}
				int rowX = currentLevel == 9 ? 82 : 78;

				for (n = bottomIndex; n <= topIndex; ++n) {
					t = drawRackRow(graphics, currentPlayer, n, rowX, 7);
					rowX += t + 1;
				}
			} else {
				bodyLabel.draw(graphics, hudLabels[2] + " " + (currentLevel + 1), 97, 1, Graphics.TOP | Graphics.HCENTER);
				drawFrame(97, 33, 6, 3);
			}
		}

		if (lastDirection == 30) {
			return;
		}

		// Portraits start at sprite 8, one per aiSettings value.
		sprites[8 + aiSettings[currentPlayer]].draw(graphics, 0, 0, 0, 3, 0, 0, 0);

		String name = getPlayerName(currentPlayer);
		bodyLabel.setStyle(1);
		bodyLabel.draw(graphics, name, 27, 4, Graphics.TOP | Graphics.LEFT);
		bodyLabel.setStyle(0);

		if (aiMode == 2) {
			bodyLabel.draw(graphics, hudLabels[3] + (attemptIndex + 1) + "/" + maxAttempts, 27, 13,
					Graphics.TOP | Graphics.LEFT);
			return;
		}
		textRenderer.draw(graphics, "" + frameTotal[currentPlayer], 27, 13, Graphics.TOP | Graphics.LEFT);
		textRenderer.setText("" + frameTotal[currentPlayer]);
		int off = Sprite.lineHeight + 2;
		bodyLabel.draw(graphics, hudLabels[4], 27 + off, 13, Graphics.TOP | Graphics.LEFT);
	}

	private static void resetRound() {
		loadFrame();
		if (enemyCount > 1) {
			// -1 so that the first increment in nextPlayerTurn selects player 0.
			currentPlayer = -1;
		} else {
			currentPlayer = 0;
			// Tile 2 is power, 1 is spin and 3 is accuracy, the same tiles nextPlayerTurn loads.
			bonusTimer = readTile(aiSettings[currentPlayer], 2);
			shotSpin = readTile(aiSettings[currentPlayer], 1);
			shotAccuracy = readTile(aiSettings[currentPlayer], 3);
		}
		setupNormalView();

		// The start offset lies within -32..32 horizontally and -14 vertically; phase 0 eases both
		// back to 0.
		camX = randomRange(-65, 65);
		camX /= 2;
		camY = -14;

		playSound(5);
		phase = 0;
	}

	private static void updatePhase() {
		boolean isDone = false;
		if (phase == 0) {
			drawnOnce = false;

			if (camY < 0) {
				// The step is 2 while far off and 1 for the last unit, so camY lands on 0 without
				// overshooting; -14 takes 7 ticks.
				camY += (camY + 2) > 0 ? 1 : 2;
			} else {
				camY = 0;
			}

			if (camX < 0) {
				camX += (camX + 2) > 0 ? 1 : 2;
			} else if (camX > 0) {
				// Positive offsets return one unit per tick, slower than negative ones.
				--camX;
			}

			if ((camX == 0 && camY == 0) || isFirePressed()) {
				isDone = true;
			}

			if (isDone) {
				if (enemyCount == 2) {
					beginSwing();
				} else {
					startLoad(false);
				}
				return;
			}
		} else if (phase == 1) {
			drawnOnce = false;
			isDone = false;
			if (enemyCount == 2) {
				// Portraits slide 15 px per tick from 128 and 0. The phase ends once the second
				// reaches 98, after 7 ticks. Phase 1 is entered only through beginSwing, which
				// runs with two players.
				animPos[0] -= 15;
				animPos[1] += 15;
				if (animPos[1] >= 98) {
					isDone = true;
				}
			}

			if (isDone) {
				phase++;
			}
		} else if (phase == 2) {
			// Waits 17 ticks before looking up the save slot.
			if (timer++ > 15) {
				timer = 0;
				int slot = loadSaveSlot();
				if (slot == -1) {
					phase++;
				} else {
					startLoad(true);
				}
			}
		} else if (phase == 3) {
			drawnOnce = false;
			isDone = false;
			if (enemyCount == 2) {
				animPos[0] -= 15;
				animPos[1] += 15;
				if (animPos[0] < -50) {
					isDone = true;
				}
			}

			if (isDone) {
				endRound();
			}
		} else if (phase == 4) {
			if (isAnimDone()) {
				endRound();
			}
		}
	}

	private static void beginSwing() {
		phase = 1;
		if (enemyCount == 2) {
			animPos[0] = 128;
			animPos[1] = 0;
		}
	}

	private static int loadSaveSlot() {
		int maxScore = 0;
		if (hasSave) {
			maxScore = getMissionValue(ballCount, 20);
		} else {
			maxScore = -1;
		}
		return maxScore;
	}

	private static void startLoad(boolean bonusRound) {
		loadTimer = 0;
		saveSlot = loadSaveSlot();
		if (saveSlot == -1) {
			endRound();
		} else {
			openSlot(saveSlot, hudLabels);
			phase = 4;
			drawnOnce = false;
		}
	}

	private static void endRound() {
		if (aiMode == 2) {
			cueMoving = false;
		} else if (introState == 0) {
			cueMoving = true;
			aimState = 0;
		}
		setState(1);
	}

	private static void drawScene() {
		if (!drawnOnce) {
			drawBackground(2);
		}

		if (phase == 0) {
			// Messages come in pairs for each lastMoveCount value.
			textRenderer.draw(graphics, messages[90 + lastMoveCount * 2], 64, 64, Graphics.HCENTER | Graphics.VCENTER);
		} else if (phase >= 1 && phase <= 3) {
			for (int i = 0; i < enemyCount; i++) {
				sprites[8 + aiSettings[i]].draw(graphics, 0, 0, animPos[i] - 13, 44, 0, 0, 0);
			}
		}

		if (phase == 2) {
			textRenderer.draw(graphics, hudLabels[87], 64, 64, Graphics.HCENTER | Graphics.VCENTER);
		} else if (phase == 4) {
			drawBars();
		}
		drawnOnce = true;
	}

	private static void nextPlayerTurn() {
		if (enemyCount > 1) {
			currentPlayer++;
			// currentPlayer cycles through 0..enemyCount-1, and that player's attributes are
			// reloaded each turn.
			currentPlayer %= enemyCount;
			bonusTimer = readTile(aiSettings[currentPlayer], 2);
			shotSpin = readTile(aiSettings[currentPlayer], 1);
			shotAccuracy = readTile(aiSettings[currentPlayer], 3);
		}

		new StringBuffer().append("set player attr: power=")
				.append(bonusTimer).append(" spin=")
				.append(shotSpin).append(" accur=")
				.append(shotAccuracy).toString();
		setupNormalView();

		if (aiMode == 2) {
			if (debugMode2) {
				selectSet(attemptIndex);
				buildGraph();
			} else {
				pickChallengeSet(aimX, attemptIndex);
			}
		} else {
			// 1023 sets the low ten bits, one per pin, for a full rack.
			pinMasks[currentPlayer] = 1023;
			resetPins();
		}
		initSlots();

		timer = 0;
		drawnOnce = false;
	}

	private static void idleTick() {
		if (timer++ > 30 || isFirePressed()) {
			setState(2);
		}
	}

	private static void drawIntro() {
		drawBackground(2);
		applyPalette(false);

		setClipArea(0, 59, 128, 13);
		drawCharacter(aiSettings[currentPlayer], 6, 50);

		if (aiMode == 2) {
			textRenderer.draw(graphics, hudLabels[3] + " " + (attemptIndex + 1), 64,
					64, Graphics.HCENTER | Graphics.VCENTER);
		} else {
			textRenderer.draw(graphics, hudLabels[2] + " " + (currentLevel + 1), 64, 64,
					Graphics.HCENTER | Graphics.VCENTER);

			if (currentLevel == 9) {
				bodyLabel.draw(graphics, hudLabels[7], 64, 108, Graphics.TOP | Graphics.HCENTER);
			} else {
				// Counts frames left including this one, so level 0 shows 10.
				bodyLabel.draw(graphics, (10 - currentLevel) + " " + hudLabels[6], 64, 108, Graphics.TOP | Graphics.HCENTER);
			}
		}
		drawPlayerPanel();
	}

	private static void setMode(int state) {
		if (state == 20) {
			return;
		}
		if (state == 3) {
			directionSprite.setFrame(3);
			aimSprite.setFrame(1);
			return;
		}
		resetCamera();
		setupNormalView();
		resetPins();
		initSlots();

		directionSprite.setFrame(4);
		aimSprite.setFrame(2);
		shotOffset = initialOffset;
		if (isTouchHeld()) {
			setupTouchAim();
		}
	}

	private static void updateAim() {
		// While frame 4 plays, input is ignored; once it finishes, the aiming frames take over.
		if (directionSprite.state == 4 && directionSprite.isFrameDone(2)) {
			directionSprite.setFrame(3);
			aimSprite.setFrame(1);
		}
		if (directionSprite.state == 4) {
			return;
		}
		redrawLayer = 2;

		boolean f = false, f1 = false, f2 = false;
		if (isTouchHeld()) {
			// Touch aim moves toward aimTarget and counts as arrived once it is within one
			// dragSpeed step.
			if (Math.abs(ballY2[0] - aimTarget) <= Math.abs(dragSpeed)) {
				f2 = true;
			} else if (ballY2[0] > aimTarget) {
				f = true;
			} else if (ballY2[0] < aimTarget) {
				f1 = true;
			}
		} else if (isKeyHeld(260)) {
			f = true;
		} else if (isKeyHeld(1032)) {
			f1 = true;
		}
		if (f) {
			redrawLayer = 2;
			ballY2[0] = ballY2[0] - dragSpeed;
			// Held movement accelerates 3, 5, 7, 9, then stays at 10 per tick; releasing resets it
			// to 3.
			dragSpeed += 2;
			if (dragSpeed > 10) {
				dragSpeed = 10;
			}
		} else if (f1) {
			redrawLayer = 2;
			ballY2[0] = ballY2[0] + dragSpeed;
			dragSpeed += 2;
			if (dragSpeed > 10) {
				dragSpeed = 10;
			}
		} else {
			dragSpeed = 3;
		}

		// The ball is clamped to -65..65; the side arrows hide at the same limits.
		if (ballY2[0] > 65) {
			ballY2[0] = 65;
			redrawLayer = 2;
		} else if (ballY2[0] < -65) {
			ballY2[0] = -65;
			redrawLayer = 2;
		}

		if (isTouchHeld()) {
			// Touch skips the power bar: power comes straight from aimTargetY and the shot jumps
			// to state 6.
			if (f2) {
				ballY2[0] = aimTarget;
				ballY2[1] = 0;
				bonusHits = ballY2[0];
				distanceLeft = aimTargetY;

				computePower(distanceLeft);
				checkBlow(distanceLeft);
				useBufferMode();
				commitShot();
				setState(6);
			}
		} else if (isKeyJustPressed(262656)) {
			useBufferMode();
			commitShot();
			setState(3);
			bonusHits = ballY2[0];
		} else if (isKeyJustPressed(131072) && aiMode != 2) {
			setState(20);
			drawnOnce = false;
		}

		// The camera pans opposite the ball at 3/7; a ball at 65 gives -27.
		camX = -ballY2[0] * 3 / 7;

		processCheats();
	}

	private static void drawAimScene() {
		if (!drawnOnce) {
			graphics.setClip(0, 0, 128, 128);
		}
		drawBackground(redrawLayer);
		applyPalette(false);

		projectPoint(ballY2[0], ballY2[1], 0);

		directionSprite.draw(graphics, baseX, baseY);
		aimSprite.draw(graphics, baseX, baseY);

		if (introState == 0 && directionSprite.state != 4) {
			if (ballY2[0] > -65) {
				leftArrow.draw(graphics, 21, baseX, baseY);
				textRenderer.draw(graphics, "4", baseX - 36, baseY - 14, Graphics.BOTTOM | Graphics.HCENTER);
			} else {
				leftArrow.hide();
			}

			if (ballY2[0] < 65) {
				rightArrow.draw(graphics, 22, baseX, baseY);
				textRenderer.draw(graphics, "6", baseX + 36, baseY - 14, Graphics.BOTTOM | Graphics.HCENTER);
			} else {
				rightArrow.hide();
			}
		}

		drawPlayerPanel();
		drawnOnce = true;
	}

	private static void resetPower() {
		powerValue = 0;
		distanceLeft = 0;
		gravity = 400;
		blowRack = false;
		directionSprite.setFrame(5);
		aimSprite.setFrame(3);
	}

	private static void computePower(int distance) {
		powerValue = toFixed(distance) / 100;
		powerDisplay = powerValue;

		// The blowRack band reads the field distanceLeft, not the argument, so the call with
		// distanceLeft * 2 scales powerValue only.
		if (distanceLeft >= 75 && distanceLeft <= 85) {
			blowRack = true;
		} else {
			blowRack = false;
		}
	}

	private static boolean checkBlow(int power) {
		// Above 85 the shot is overpowered and gets a fixed vector (±128, 64) toward the side the
		// ball is on.
		if (power <= 85) {
			return false;
		}
		if (ballY2[0] >= 0) {
			bgTileX = 128;
		} else {
			bgTileX = -128;
		}
		bgTileY = 64;
		return true;
	}

	private static void updatePowerBar() {
		if (phase == 0) {
			// gravity is a speed in 1/256 steps: 400 moves the bar 1 per tick and the cap 1792
			// moves it 7. Adding 50 each tick speeds the rise but slows the fall, since a negative
			// value shrinks toward the -400 floor; the sign is taken before the add, so the clamp
			// never flips direction.
			distanceLeft += gravity >> 8;
			int gs = gravity > 0 ? 1 : -1;
			gravity += 50;

			int ga = Math.abs(gravity);
			if (ga > 1792) {
				ga = 1792;
			} else if (ga < 400) {
				ga = 400;
			}
			gravity = gs * ga;

			// The bar can overshoot past 100 or below 0 by one step before turning; a descent
			// restarts at the slowest upward speed.
			if (distanceLeft >= 100) {
				gravity = -1792;
			} else if (distanceLeft <= 0) {
				gravity = 400;
			}

			// Bar input is held while the tutorial cue for this step is still animating.
			if (cueMoving && aimState == 2 && !isAnimDone()) {
				return;
			}

			if (isKeyJustPressed(262656)) {
				computePower(distanceLeft);
				if (distanceLeft > 85) {
					playSound(4);
				} else {
					playSound(3);
				}
				phase++;
				timer = 0;
				new StringBuffer().append("powerBarValue=")
						.append(distanceLeft).append(" power=")
						.append(powerValue).append(" blowARack=")
						.append(blowRack).toString();
			} else if (isKeyJustPressed(131072)) {
				setState(2);
			}
		} else {
			if (introState == 0) {
				graphics.setClip(35, 56, 21, 15);
				drawLane();
				graphics.setClip(0, 0, 128, 128);
			}

			drawnOnce = false;
			// Waits 5 ticks after the lock. An overpowered shot is recomputed from double the bar
			// value before moving on.
			if (timer++ > 3) {
				if (checkBlow(distanceLeft)) {
					computePower(distanceLeft * 2);
					setState(4);
					return;
				}
				setState(4);
			}
		}
	}

	private static void updateCue() {
		if (!drawnOnce || (cueMoving && aimState == 2)) {
			drawBackground(2);
			useSkipMode();
			applyPalette(false);

			drawPlayerPanel();
		}

		if (phase == 0) {
			drawPowerBar(false);
		} else {
			drawPowerBar(true);
		}
		if (!drawnOnce || (cueMoving && aimState == 2)) {
			projectPoint(ballY2[0], ballY2[1], 0);
			directionSprite.draw(graphics, baseX, baseY);
			aimSprite.draw(graphics, baseX, baseY);
		}

		if (directionSprite.isFrameDone(2)) {
			drawnOnce = true;
		} else {
			drawnOnce = false;
		}
	}

	private static void drawPowerBar(boolean f) {
		if (blowRack) {
			powerBarSprite.draw(graphics, 11, 5, 31);
			return;
		}

		if (introState == 0 && lastDirection == 3) {
			graphics.setClip(35, 56, 21, 15);
			drawLane();
			graphics.setClip(0, 0, 128, 128);

			dialogPanel.draw(graphics, 20, 36, 56);
		}

		powerBarSprite.draw(graphics, 9, 5, 31);
		// Blink the filled part while the bar is locked.
		if (f && (frameCounter & 1) == 1) {
			return;
		}

		// distanceLeft 0..100 maps to 0..80 pixels. The first 48 fill the left column clipped from
		// y 31; the rest goes into a second clip at x 20 growing up from y 79. For example, 100
		// gives 80 px, ph 48, pb 32 and py 47.
		int displayPower = distanceLeft * 80 / 100;
		int minPower = 48;
		int maxPower = 80;
		int ph = displayPower > minPower ? minPower : displayPower;
		int pb = displayPower - ph;
		int py = maxPower - 1 - pb;
		graphics.setClip(5, 31, 15, ph);
		powerBarSprite.draw(graphics, 10, 5, 31);
		graphics.setClip(0, 0, 128, 128);
		graphics.setClip(20, py, 128, pb);
		powerBarSprite.draw(graphics, 10, 5, 31);
		graphics.setClip(0, 0, 128, 128);
	}

	private static void computeShotVector() {
		// The sweep step grows with power and shrinks with the player's accuracy, never below 3.
		// For example, powerValue 64 and accuracy 2 give 3 + 7 - 2 = 8.
		bufferMode = 3 + powerValue * 7 / 64;
		bufferMode -= shotAccuracy;
		if (bufferMode < 3) {
			bufferMode = 3;
		}

		speedLimit = 64 - bufferMode;
		// This reduces to fromFixed(165 * (64 - 2 * speedLimit)): speedLimit 0 gives the positive
		// extreme, 64 the negative one and 32 gives 0, before the ball offset is subtracted.
		bgTileX = fromFixed(-165 * speedLimit + (64 - speedLimit) * 165) - ballY2[0];
		bgTileY = 1700 - ballY2[1];

		normalizeShot();
	}

	private static void normalizeShot() {
		int distance = distanceSquared(bgTileX, bgTileY);
		int radius = sinFromTable(distance);
		// Only X is scaled by ballScale; later users divide it back out.
		bgTileX *= ballScale;
		bgTileX = toFixed(bgTileX) / radius;
		bgTileY = toFixed(bgTileY) / radius;
	}

	private static void updateSwing() {
		if (phase == 0) {
			if (isKeyJustPressed(262656) && (!cueMoving || aimState != 3)) {
				timer = 0;
				phase++;

				if (introState == 0) {
					introState = 1;
					// The first lock moves tutorial state from 0 to 1 and syncs the record store.
					syncRecordStore(true);
				}
			} else {
				// speedLimit bounces between about 0 and 64. The step flips only after crossing,
				// so it can overshoot one step past either end.
				speedLimit += bufferMode;
				if (speedLimit > 64) {
					bufferMode *= -1;
				} else if (speedLimit <= 0) {
					bufferMode *= -1;
				}

				bgTileX = fromFixed(-165 * speedLimit + (64 - speedLimit) * 165) - ballY2[0];
				bgTileY = 1700 - ballY2[1];
				normalizeShot();

				if (cueMoving && aimState == 3) {
					if (isAnimDone()) {
						return;
					}
					return;
				}
			}
		} else if (timer++ > 5) {
			// The vector is kept after a 7-tick pause.
			setState(6);

			lastCueX = bgTileX;
			markCount = bgTileY;
		}
	}

	private static void drawTable() {
		if (!drawnOnce) {
			drawBackground(2);
			applyPalette(false);
		} else {
			graphics.setClip(0, 89, 128, 21);
			drawSplash();
			if (debugMode2) {
				updateGraph();
			}
		}

		// Guide dots always show while aiming and blink on odd ticks after the lock.
		if (phase == 0 || (timer & 1) == 1) {
			projectPoint(ballY2[0], ballY2[1], 0);
			int ox = baseX, oy = baseY;
			projectPoint(ballY2[0] + fromFixed(1820 * bgTileX / ballScale),
					ballY2[1] + fromFixed(1820 * bgTileY), 0);
			// These are per-unit lane steps, with X cut to 2/3. The four dots start 40 steps out
			// and 22 px lower and sit 6 steps apart.
			int dx = 2 * toFixed(baseX - ox) / laneLength;
			dx /= 3;
			int dy = toFixed(baseY - oy) / laneLength;
			int tx = toFixed(ox) + 40 * dx;
			int ty = toFixed(oy) + 40 * dy + toFixed(22);
			graphics.setClip(0, 0, 128, 128);
			int offv = 0;
			for (int i = 0; i < 4; ++i) {
				ballSprites[i].draw(graphics, 8 - i, fromFixed(tx + offv * dx),
						fromFixed(ty + offv * dy));
				offv += 6;
			}
		}

		if (!drawnOnce) {
			projectPoint(ballY2[0], ballY2[1], 0);
			directionSprite.draw(graphics, baseX, baseY);
			aimSprite.draw(graphics, baseX, baseY);
			dirtyX = baseX - 9;
			blinkX = baseY - 12;
		}

		if (introState == 0) {
			graphics.setClip(dirtyX, blinkX, 18, 12);
			drawSplash();
			graphics.setClip(0, 0, 128, 128);
			projectPoint(ballY2[0], ballY2[1], 0);
			directionSprite.draw(graphics, baseX, baseY);
			aimSprite.draw(graphics, baseX, baseY);
			dialogPanel.draw(graphics, 19, dirtyX, blinkX);
		}

		if (!drawnOnce) {
			drawPlayerPanel();
			drawPowerBar(false);
			drawnOnce = true;
		}
	}

	private static void resetScores() {
		clipHeight = 0;
		settleTimer = 0;
		nodeWidth = 0;
		nodeLevel = 0;
		hitCount = 0;

		directionSprite.setFrame(2);
		aimSprite.setFrame(0);
	}

	private static void prepareShot() {
		// Converts the position to fixed point in place, so this must run only once per shot.
		ballY2[0] = toFixed(ballY2[0]);
		ballY2[1] = toFixed(ballY2[1]);
		ballY2[2] = 0;
		nodeWidth = nodeLevel = 0;

		// Scales power by the player's power attribute, with 5 as neutral; this overwrites
		// powerValue.
		powerValue = powerValue * bonusTimer / 5;
		// Speed is 500 plus 1500 scaled by power, along the normalized aim vector, times 4.
		ballVX[0] = 4 * fromFixed(
				(500 + fromFixed(1500 * powerValue)) * bgTileX / ballScale);
		ballVX[1] = 4 * fromFixed((500 + fromFixed(1500 * powerValue)) * bgTileY);
		ballVX[2] = 0;
	}
}
