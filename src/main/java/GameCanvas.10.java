import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas whose game, scoring and view state all sit in static fields shared by every
 * method; drawing code treats the screen as 128 pixels wide.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    public static int gameState;
    public static Graphics graphics;
    public static GameCanvas instance;
    public static int tickCount;
    public static int frameTime;
    public static int keyCode;
    public static Sprite[] sprites = new Sprite[17];
    public static Image[] iconImages;
    public static int loadProgress;
    public static int screenHeight = 128;
    public static int keyStates;
    public static boolean running = true;
    public static boolean paused;
    public static int menuIndex;
    public static int menuCount;
    public static int menuScroll;
    public static int subState;
    public static int stateTimer = 0;
    public static byte[] recordData;
    public static int totalScore;
    public static byte[] settings = new byte[7];
    public static int gameMode;
    public static int playerCount;
    public static int selectedPlayer;
    public static int difficulty;
    public static int roundIndex;
    public static byte[] ballSettings = new byte[3];
    public static boolean soundEnabled = false;
    public static boolean vibraEnabled;
    public static int drawCount;
    public static int bonusHitCount;
    public static int strikeCount;
    public static boolean gameOver;
    public static boolean needsRepaint;
    public static boolean keyLocked;
    public static byte[] resourceData;
    public static boolean aiming;
    public static boolean throwing;
    public static boolean retryAllowed;
    public static boolean rolling;
    public static boolean ballLaunched;
    public static Actor[] actors;
    public static int[] animIndex;
    public static int[] frameIndices;
    public static int camX;
    public static int camY;
    public static int hitCount2;
    public static int powerLevel;
    public static int clipHeight;
    public static int ballSize;
    public static int laneDepth;
    public static int laneLength;
    public static int frameCountB;
    public static int innerLevel;
    public static int totalBalls;
    public static int pocketCount;
    public static int nextX;
    public static int fieldWidth;
    public static int[] pinLayout;
    public static int[] pinPositions;
    public static int[] pinVelocities;
    public static int[] pinStates;
    public static int[] pinPrevPositions;
    public static int[] pinOrder;
    public static boolean[] pinFlags;
    public static int[] pinTimers;
    public static int currentPlayer;
    public static int currentLevel;
    public static byte currentRolls;
    public static int bonusPoints2;
    public static short[] rollTotals;
    public static byte[] frameBallCount;
    public static int[] flags;
    public static int[] rowOffsets;
    public static byte[][] frameScores;
    public static short[] frameTotal;
    public static boolean blowRack;
    public static int firstHitPin;
    public static int secondHitPin;
    public static Actor scoreDisplay;
    public static Actor ballActor;
    public static Actor markerActor;
    public static int clipTopY;
    public static boolean hudVisible;
    public static boolean cursorVisible;
    public static int aimX;
    public static int aimAngle;
    public static int spin;
    public static int power;
    public static int ballX;
    public static int ballY;
    public static int ballZ;
    public static int ballSpeedX;
    public static int ballSpeedY;
    public static int ballSpeedZ;
    public static boolean spinSet;
    public static int throwTimer;
    public static boolean ballInGutter;
    public static boolean ballStopped;
    public static boolean pinsSettled;
    public static int fallenPins;
    public static int standingPins;
    public static short[] bonusTable;
    public static boolean needsRedraw;
    public static int resultTimer;
    public static int resultIndex;
    public static int lastCueX;
    public static int bestScore2;
    public static int bonusGain;
    public static int bonusTarget;
    public static int[] messageIds;
    public static int messageCount;
    public static int[] bonusRules;
    public static int fixedNear;
    public static int minX;
    public static int keyEdgeState;
    public static int keyReleaseMask;
    public static int keyClearFlag;
    public static int barCount;
    public static int heightScaleNear;
    public static int heightScaleFar;
    public static int ballScale;
    public static int fixedFar;
    public static int viewOffset;
    public static int laneImageTop;
    public static int baseX;
    public static int baseY;
    public static Image bufferImage;
    public static Graphics bufferGraphics;
    public static boolean finished;
    public static boolean hitWall;
    public static boolean rightHeld;
    public static String[] hudLabels;

    private static void drawCursor(int index, int mode) {
        int offsetY;
        if(mode == 1) {
            offsetY = 1;
            if(needsRedraw) {
                clipTopY = offsetY + baseY + 1;
            }
        } else if(mode == 2 || mode == 3) {
            offsetY = 0;
            if(needsRedraw) {
                clipTopY = offsetY + baseY + 1;
            }
        } else if(mode >= 4 && mode <= 6) {
            // Modes 4, 5 and 6 shift the global baseX by +1, 0 and -1, and the shift stays for
            // later readers of baseX.
            baseX += 5 - mode;
            offsetY = -1;
            if(needsRedraw) {
                clipTopY = offsetY + baseY + 1;
            }
        } else {
            offsetY = -1;
            if(needsRedraw) {
                clipTopY = offsetY + baseY + 1;
            }
        }

        // Only mode 1 or a pending redraw uses the last projected point; otherwise the position
        // comes from the animation tables offset by the lane origin.
        if(mode != 1 && !needsRedraw) {
            sprites[4].draw(graphics, 6, 0, animIndex[index] + powerLevel, offsetY + frameIndices[index] + clipHeight, 0, 0, 0);
        } else {
            sprites[4].draw(graphics, 6, 0, baseX, offsetY + baseY, 0, 0, 0);
        }
    }

    private static void resetBoard() {
        // Four player slots with 28 roll slots each; 1023 starts every player on a full rack.
        for(int player = 0; player < 4; ++player) {
            frameBallCount[player] = 0;
            flags[player] = 1023;
            frameTotal[player] = 0;

            for(int ball = 0; ball < 28; ++ball) {
                frameScores[player][ball] = 0;
            }

            rowOffsets[player] = 0;
        }

        currentPlayer = 0;
        currentRolls = 0;
        currentLevel = 0;
        blowRack = false;
        messageCount = 0;
        // -1 means no bonus effect pending.
        bestScore2 = -1;
        bonusGain = 0;

        for(int player = 0; player < 4; ++player) {
            rollTotals[player] = 0;
        }

        bonusPoints2 = 0;
    }

    private static void loadFrame() {
        currentRolls = frameBallCount[currentPlayer];
        // Two slots per frame, capped at 9 because the tenth frame runs up to slot 24.
        currentLevel = currentRolls / 2;
        if(currentLevel > 9) {
            currentLevel = 9;
        }

        fieldWidth = flags[currentPlayer];
    }

    private static int getFirstRoll(int player, int frame) {
        return frameScores[player][frame * 2];
    }

    private static int getSecondRoll(int player, int frame) {
        return frameScores[player][frame * 2 + 1];
    }

    // Running total up to the given frame, strike and spare bonuses included.
    private static int computeFrameScore(int player, int frame) {
        // Rolls sit two per frame at slot frame*2, except the tenth frame, whose up to three balls
        // use the even slots 18, 20 and 22; frames past 9 report the tenth frame's total. Example:
        // a strike in frame 0, then 3 and 4, gives 10+3+4 = 17 for frame 0 and 24 after frame 1.
        if(frame > 9) {
            return computeFrameScore(player, frame - 1);
        } else {
            int total = 0;
            if(frame > 0) {
                total = 0 + computeFrameScore(player, frame - 1);
            }

            if(frame == 9) {
                int score = total + getFirstRoll(player, 9);
                score += getFirstRoll(player, 10);
                return score + getFirstRoll(player, 11);
            } else {
                int score = total + getFirstRoll(player, frame);
                score += getSecondRoll(player, frame);
                if(getFirstRoll(player, frame) == 10) {
                    score += getFirstRoll(player, frame + 1);
                    // If the next frame is a strike, or is the tenth frame, the second bonus ball
                    // is the first roll stored two frames on; for frame 8 that is slot 20, the
                    // tenth frame's second ball.
                    if(getFirstRoll(player, frame + 1) != 10 && frame + 1 < 9) {
                        score += getSecondRoll(player, frame + 1);
                    } else {
                        score += getFirstRoll(player, frame + 2);
                    }
                } else if(getFirstRoll(player, frame) + getSecondRoll(player, frame) == 10) {
                    score += getFirstRoll(player, frame + 1);
                }

                return score;
            }
        }
    }

    // Records a roll from the pin masks before and after it, advances the ball index and awards bonuses.
    private static void scoreRoll(int player, int ballIndex, int pinsBefore, int pinsAfter) {
        // Masks hold one bit per pin, with bit n for pin slot n+1 as in setupPins; 1023 is a full
        // rack. Any bit that changed counts as knocked, in either direction.
        int knocked = 0;
        int standingBefore = 0;

        for(int pin = 0; pin < 10; ++pin) {
            int wasUp = pinsBefore >> pin & 1;
            int isUp = pinsAfter >> pin & 1;
            if(wasUp != 0) {
                ++standingBefore;
            }

            if(wasUp != isUp) {
                ++knocked;
            }
        }

        lastCueX = knocked;
        int frame = ballIndex / 2;
        int secondBall = ballIndex & 1;
        // In the tenth frame the ball at slot 20 counts as a first ball only after a strike at
        // slot 18, and the ball at slot 22 only after a spare of the first two or a strike at slot
        // 20.
        if(frame == 10 && frameScores[player][18] != 10) {
            secondBall = 1;
        }

        if(frame == 11 && frameScores[player][18] + frameScores[player][20] != 10 && frameScores[player][20] != 10) {
            secondBall = 1;
        }

        frameScores[player][ballIndex] = (byte)knocked;
        frameTotal[player] = (short)computeFrameScore(player, frame);
        int nextPins;
        // A strike on a first ball skips the second slot and resets to a full rack; in the tenth
        // frame this walks 18, 20, 22 and then 24, which ends the player's game. The test reads
        // fieldWidth, the current mask, not pinsAfter.
        if((ballIndex & 1) == 0 && fieldWidth == 0 && frame < 12) {
            ballIndex += 2;
            nextPins = 1023;
        } else if(frame == 9) {
            ballIndex += 2;
            if(getFirstRoll(player, 9) == 10) {
                nextPins = 1023;
            } else {
                nextPins = pinsAfter;
            }
        } else if(frame == 10) {
            ballIndex += 2;
            if(pinsAfter == 0) {
                nextPins = 1023;
            } else {
                nextPins = pinsAfter;
            }

            // Neither strike nor spare after two tenth-frame balls ends the game at slot 24 with
            // no third ball.
            if(getFirstRoll(player, 9) != 10 && getFirstRoll(player, 9) + getFirstRoll(player, 10) != 10) {
                ballIndex = 24;
            }
        } else if(frame == 11) {
            ballIndex = 24;
            if(pinsAfter == 0) {
                nextPins = 1023;
            } else {
                nextPins = pinsAfter;
            }
        } else {
            // Frames 0 to 8 advance one slot at a time; an even index starts a new frame on a full
            // rack.
            ++ballIndex;
            if((ballIndex & 1) == 0) {
                nextPins = 1023;
            } else {
                nextPins = pinsAfter;
            }
        }

        frameBallCount[player] = (byte)ballIndex;
        flags[player] = nextPins;
        // Knocking nothing breaks any strike run, queues message 51 with 350 points when the run
        // was three or more, and returns before every other bonus check.
        if(knocked == 0) {
            bonusTarget = 60;
            bestScore2 = 0;
            if(rowOffsets[player] >= 3) {
                // messageIds takes at most four entries; bonuses beyond that still add to
                // bonusGain.
                if(messageCount < 4) {
                    messageIds[messageCount++] = 51;
                }

                bonusGain += 350;
                String message = "!!!!! " + hudLabels[51] + " -> +" + bonusGain + "$";
            }

            rowOffsets[player] = 0;
            return;
        }

        // Exactly one of the pins that were up is left standing.
        if(knocked == standingBefore - 1) {
            if(messageCount < 4) {
                messageIds[messageCount++] = 49;
            }

            // ballIndex is already advanced here, so an even value means this roll ended the
            // frame.
            if((ballIndex & 1) == 0) {
                bestScore2 = 1;
            } else {
                bestScore2 = 3;
            }

            bonusGain += 650;
            String message = "!!!!! " + hudLabels[49] + " -> +" + bonusGain + "$";
        }

        // Each bonus table rule takes six entries.
        for(int rule = 0; rule < bonusTable.length; rule += 6) {
            // A -1 in a rule's ball or before-mask entry matches anything; the after-mask must
            // match exactly. Every matching rule applies, and the last one decides bestScore2.
            if((ruleBall(rule) == -1 || secondBall == ruleBall(rule)) && (rulePinsBefore(rule) == -1 || rulePinsBefore(rule) == pinsBefore) && pinsAfter == rulePinsAfter(rule)) {
                if(messageCount < 4) {
                    messageIds[messageCount++] = ruleMessage(rule);
                }

                bestScore2 = ruleEffect(rule);
                bonusGain += rulePoints(rule);
                String message = "!!!!! " + hudLabels[ruleMessage(rule)] + " -> +" + bonusGain + "$";
            }
        }

        if(blowRack) {
            if(messageCount < 4) {
                messageIds[messageCount++] = 58;
            }

            bonusGain += 200;
            String message = "!!!!! " + hudLabels[58] + " -> +" + bonusGain + "$";
        }

        // First balls only: rowOffsets[player] counts strikes in a row and any non-strike first
        // ball resets it.
        if(secondBall == 0) {
            if(knocked != 10) {
                if(rowOffsets[player] >= 3) {
                    if(messageCount < 4) {
                        messageIds[messageCount++] = 51;
                    }

                    bestScore2 = 1;
                    bonusGain += 350;
                    String message = "!!!!! " + hudLabels[51] + " -> +" + bonusGain + "$";
                }

                rowOffsets[player] = 0;
                // Nine on the first ball straight after a spare in the previous frame.
                if(knocked == 9 && frame > 0 && getFirstRoll(player, frame - 1) + getSecondRoll(player, frame - 1) == 10) {
                    if(messageCount < 4) {
                        messageIds[messageCount++] = 52;
                    }

                    bestScore2 = 1;
                    bonusGain += 750;
                    String message = "!!!!! " + hudLabels[52] + " -> +" + bonusGain + "$";
                }

                // Pin patterns come in triples: mask that must be down, then two masks that must still stand.
                for(int rule = 0; rule < bonusRules.length / 3; ++rule) {
                    if((pinsAfter & bonusRules[rule * 3]) == 0 && (pinsAfter & bonusRules[rule * 3 + 1]) != 0 && (pinsAfter & bonusRules[rule * 3 + 2]) != 0) {
                        if(messageCount < 4) {
                            messageIds[messageCount++] = 59;
                        }

                        bestScore2 = 0;
                        bonusGain += 500;
                        String message = "!!!!! " + hudLabels[59] + " -> +" + bonusGain + "$";
                        // Only the first matching pattern pays.
                        break;
                    }
                }
            } else {
                ++rowOffsets[player];
                if(frame == 7) {
                    if(messageCount < 4) {
                        messageIds[messageCount++] = 53;
                    }

                    bestScore2 = 2;
                    bonusGain += 500;
                    String message = "!!!!! " + hudLabels[53] + " -> +" + bonusGain + "$";
                }

                if(frame == 8) {
                    if(messageCount < 4) {
                        messageIds[messageCount++] = 54;
                    }

                    bestScore2 = 2;
                    bonusGain += 500;
                    String message = "!!!!! " + hudLabels[54] + " -> +" + bonusGain + "$";
                }

                // Run awards fire on reaching exactly 3, 6 and 8, so each is paid once per run.
                if(rowOffsets[player] == 3) {
                    if(messageCount < 4) {
                        messageIds[messageCount++] = 55;
                    }

                    bestScore2 = 2;
                    bonusGain += 750;
                    String message = "!!!!! " + hudLabels[55] + " -> +" + bonusGain + "$";
                }

                if(rowOffsets[player] == 6) {
                    if(messageCount < 4) {
                        messageIds[messageCount++] = 56;
                    }

                    bestScore2 = 2;
                    bonusGain += 800;
                    String message = "!!!!! " + hudLabels[56] + " -> +" + bonusGain + "$";
                }

                if(rowOffsets[player] == 8) {
                    if(messageCount < 4) {
                        messageIds[messageCount++] = 57;
                    }

                    bestScore2 = 2;
                    bonusGain += 850;
                    String message = "!!!!! " + hudLabels[57] + " -> +" + bonusGain + "$";
                }
            }
        }

        // Maps the effect left by the last bonus to bonusTarget, putting bestScore2 back to -1
        // except in cases 2 and 4. Case 1 leaves an earlier 60 in place.
        switch(bestScore2) {
            case 0:
                bestScore2 = -1;
                bonusTarget = 63;
                if(retryAllowed) {
                    ++drawCount;
                }
                break;
            case 1:
                bestScore2 = -1;
                if(bonusTarget != 60) {
                    bonusTarget = -1;
                }
                break;
            case 2:
                if(rowOffsets[currentPlayer] == 3) {
                    bonusTarget = 65;
                    bestScore2 = 2;
                    if(retryAllowed) {
                        ++strikeCount;
                        ++bonusHitCount;
                    }
                } else {
                    bestScore2 = 1;
                    bonusTarget = 61;
                    if(retryAllowed) {
                        ++bonusHitCount;
                    }
                }
                break;
            case 3:
                bestScore2 = -1;
                bonusTarget = -1;
                break;
            case 4:
                bestScore2 = 1;
                bonusTarget = 62;
                break;
            default:
                bestScore2 = -1;
        }

    }

    private static void drawScene(int step) {
        if(!ballLaunched) {
            drawShadows(camX, camY, step);
            drawLane();
            drawActors();
        }
    }

    private static void drawHud() {
        scoreDisplay.draw(graphics, 0, 64, clipHeight);
    }

    private static void drawPreview() {
        // rightHeld selects the taller lane strip; skip mode then stays on, so later
        // drawImageRegion calls draw nothing and drawShadows replays the buffer until
        // resetDrawMode or useBufferMode is called.
        rightHeld = true;
        drawShadows(0, camY, 1);
        drawHud();
        useSkipMode();
        rightHeld = false;
    }

    private static int toFixed(int value) {
        // Fixed point with 6 fractional bits: 64 is 1.0.
        return value << 6;
    }

    private static int fromFixed(int value) {
        // Rounds to nearest: (96 + 32) >> 6 = 2, (95 + 32) >> 6 = 1.
        return value + 32 >> 6;
    }

    private static int fixedToPixel(int value) {
        // Net effect is a divide by 4 while the left shift doesn't overflow: 400 becomes 100.
        return value << 6 >> 8;
    }

    /**
     * Preset 0 is the near view, any other value the far view. Both keep keyEdgeState above minX
     * and barCount above keyClearFlag, which projectPoint divides by.
     */
    private static void setViewPreset(int preset) {
        if(preset == 0) {
            fixedNear = 65;
            minX = 0;
            keyEdgeState = 1820;
            keyReleaseMask = 1820;
            keyClearFlag = 10;
            barCount = 55;
            heightScaleNear = 8;
            heightScaleFar = 1;
            ballScale = 14;
            fixedFar = 280;
            viewOffset = 1540;
            laneImageTop = 0;
            return;
        }

        fixedNear = 65;
        minX = 1650;
        keyEdgeState = 1955;
        keyReleaseMask = 305;
        keyClearFlag = 47;
        barCount = 77;
        heightScaleNear = 6;
        heightScaleFar = 1;
        ballScale = 2;
        fixedFar = 115;
        viewOffset = 189;
        laneImageTop = 32;
    }

    // Projects a lane point into screen coordinates, leaving the result in baseX and baseY.
    private static void projectPoint(int x, int z, int height) {
        // depth is how far z lies from minX to keyEdgeState, in 64ths: with preset 0, z = 100
        // gives 6400 / 1820 = 3.
        int depth = toFixed(z - minX) / (keyEdgeState - minX);
        int distance = fixedFar + fromFixed(depth * (viewOffset - fixedFar));
        int scale;
        if(distance == 0) {
            scale = barCount;
        } else {
            // Scale shrinks as distance grows; a zero distance would divide by zero, so it takes
            // barCount.
            scale = keyClearFlag * barCount * keyReleaseMask / ((keyClearFlag + barCount) * distance);
        }

        int rowOffset = laneLength * (scale - keyClearFlag) / (barCount - keyClearFlag);
        baseY = clipHeight + rowOffset;
        int depthOffset = laneDepth * (scale - keyClearFlag) / (barCount - keyClearFlag);
        int scaledX = toFixed(x * scale) / fixedNear;
        baseX = powerLevel + fromFixed(depthOffset * hitCount2 + scaledX);
        distance -= fixedFar;
        // A point is lifted heightScaleNear pixels per height unit at z = minX, easing linearly to
        // heightScaleFar at z = keyEdgeState.
        baseY -= height * (heightScaleNear + (heightScaleFar - heightScaleNear) * distance / (viewOffset - fixedFar));
    }

    private static void drawShadows(int viewX, int viewY, int step) {
        // In skip mode the recorded lane in bufferImage is replayed instead of drawing strips.
        if(hitWall) {
            drawSplash();
        } else {
            // The clip is restored at the end so the caller keeps the clip it set.
            int savedClipX = graphics.getClipX();
            int savedClipY = graphics.getClipY();
            int savedClipWidth = graphics.getClipWidth();
            int savedClipHeight = graphics.getClipHeight();
            ballSize = 189;
            frameCountB = laneImageTop;
            // rightHeld, set by drawPreview, takes 23 more rows of the lane image.
            laneDepth = 44 - frameCountB;
            if(rightHeld) {
                laneDepth = 67 - frameCountB;
            }

            laneLength = laneDepth - viewY;
            // At least one row, since rows are divided by laneLength below.
            if(laneLength <= 0) {
                laneLength = 1;
            }

            powerLevel = 64;
            clipHeight = pocketCount - laneLength;
            hitCount2 = toFixed(viewX - innerLevel) / laneDepth;
            powerLevel -= fromFixed(totalBalls * hitCount2);
            int hiddenRows = 0;
            // Rows above the screen top when the lane is taller than pocketCount.
            if(pocketCount < laneLength) {
                hiddenRows = laneLength - pocketCount;
            }

            int rowStep = step * (laneLength - hiddenRows) / 44;
            // A zero step would never advance the loop.
            if(rowStep <= 0) {
                rowStep = 1;
            }

            int endRow = laneLength;
            // Only rows inside the current clip are drawn; the start is snapped down to a multiple
            // of rowStep so strips line up however the clip is set.
            if(laneLength >= savedClipY + savedClipHeight - clipHeight) {
                endRow = savedClipY + savedClipHeight - clipHeight;
            }

            if(hiddenRows <= savedClipY - clipHeight) {
                hiddenRows = savedClipY - clipHeight - 1;
            }

            int startRow = rowStep * (hiddenRows / rowStep);
            graphics.setColor(nextX);

            for(int row = startRow; row < endRow; row += rowStep) {
                int rowHeight = rowStep;
                int sourceRow = row * laneDepth / laneLength;
                int centerX = powerLevel + fromFixed(sourceRow * hitCount2);
                if(sourceRow + rowStep > laneDepth) {
                    rowHeight = laneDepth - sourceRow;
                }

                // Anchor 17 is HCENTER | TOP, so each strip is centred on centerX; the sides
                // beyond it are filled with colour nextX.
                drawImageRegion(iconImages[0], 0, frameCountB + sourceRow, ballSize, rowHeight, centerX, clipHeight + row, 17);
                if(centerX - ballSize / 2 > 0) {
                    graphics.fillRect(0, clipHeight + row, centerX - ballSize / 2, rowHeight);
                }

                if(centerX + ballSize / 2 < 128) {
                    graphics.fillRect(centerX + ballSize / 2, clipHeight + row, 128 - centerX + ballSize / 2, rowHeight);
                }
            }

            graphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
        }
    }

    private static void drawLane() {
        // Anything is filled only when clipHeight passes 71; the lane image is anchored HCENTER |
        // BOTTOM (33) at clipHeight.
        int skyHeight = clipHeight - 71;
        if(skyHeight > 0) {
            graphics.setColor(1);
            graphics.fillRect(0, 0, 128, skyHeight);
        }

        graphics.drawImage(iconImages[1], powerLevel, clipHeight, 33);
        // Each end is projected twice, 200 units apart in x, to get the spacing, giving three
        // lines near x = -200, 0 and 200 at height 34 from z = 100 to z = 1800. Values are copied
        // out because projectPoint overwrites baseX and baseY.
        projectPoint(-400, 100, 0);
        int nearBaseX = baseX;
        projectPoint(-200, 100, 34);
        int nearX = baseX;
        int nearY = baseY;
        int nearStep = baseX - nearBaseX;
        projectPoint(-400, 1800, 0);
        int farBaseX = baseX;
        projectPoint(-200, 1800, 34);
        int farX = baseX;
        int farY = baseY;
        int farStep = baseX - farBaseX;
        graphics.setColor(1);

        for(int lines = 3; lines-- > 0; farX += farStep) {
            graphics.drawLine(nearX, nearY, farX, farY);
            nearX += nearStep;
        }

    }

    private static void drawActors() {
        int count = actors.length;

        for(int index = 0; index < count; ++index) {
            // position holds x, z and height, in the order projectPoint takes them.
            projectPoint(actors[index].position[0], actors[index].position[1], actors[index].position[2]);
            actors[index].draw(graphics, baseX, baseY);
        }

    }

    // Draws to the screen unless skipped, and also to the offscreen buffer while it is recording.
    private static void drawImageRegion(Image image, int srcX, int srcY, int width, int height, int x, int y, int anchor) {
        if(!hitWall) {
            Sprite.draw(graphics, image, srcX, srcY, width, height, x, y, anchor, true);
        }

        // Buffer copies go 50 rows higher; drawSplash draws the buffer back at y = 50, so pixels
        // land where they were.
        if(finished) {
            Sprite.draw(bufferGraphics, image, srcX, srcY, width, height, x, y - 50, anchor, true);
        }
    }

    private static void useBufferMode() {
        finished = true;
        hitWall = false;
    }

    private static void useSkipMode() {
        finished = false;
        hitWall = true;
    }

    private static void resetDrawMode() {
        finished = false;
        hitWall = false;
    }

    private static void drawSplash() {
        if(rightHeld) {
            // Clip limited to rows 46 to 127 for the replay, then reset to the full 128 by 128
            // screen.
            graphics.setClip(0, 46, 128, 82);
            Sprite.draw(graphics, bufferImage, 0, 0, 128, 78, 0, 50, 20, false);
            graphics.setClip(0, 0, 128, 128);
        } else {
            Sprite.draw(graphics, bufferImage, 0, 0, 128, 78, 0, 50, 20, false);
        }
    }

    private static void allocatePinState() {
        // Slot 0 plus ten pins gives 11 states and three ints (x, y, z) per slot in the vector
        // arrays.
        pinPositions = new int[33];
        pinVelocities = new int[33];
        pinStates = new int[11];
        pinPrevPositions = new int[33];
        pinOrder = new int[11];
        pinFlags = new boolean[11];
        pinTimers = new int[11];
    }

    private static void setupPins() {
        firstHitPin = -1;
        secondHitPin = -1;
        pinOrder[0] = 0;
        resetPin(0);
        // With needsRedraw only slot 0 is reset and the pins keep their state.
        if(needsRedraw) {
            return;
        }

        // Slot p reads mask bit p - 1 and pinLayout entries (p-1)*2 and (p-1)*2+1 as x and y in
        // fixed point; pins already down start in mode 8.
        for(int pin = 1; pin < 11; ++pin) {
            pinOrder[pin] = pin;
            resetPin(pin);
            setPinX(pin, toFixed(pinLayout[(pin - 1) * 2]));
            setPinY(pin, toFixed(pinLayout[(pin - 1) * 2 + 1]));
            if(!isPinUp(pin - 1)) {
                setPinMode(pin, 8);
            }
        }
    }

    private static void setNearView() {
        setViewPreset(0);
        camX = 0;
        camY = 0;
        innerLevel = 0;
        totalBalls = -5;
        pocketCount = 128;
    }

    private static void setFarView() {
        setViewPreset(1);
        innerLevel = 0;
        totalBalls = 22;
        // Negates and halves camX, so repeated calls shrink it: 40 becomes -20.
        camX = -camX / 2;
        camY = -36;
        pocketCount = 128;
    }

    private static boolean isPinUp(int pin) {
        if((fieldWidth >> pin & 1) != 0) {
            return true;
        }
        return false;
    }

    private static void setPinBit(int pin) {
        fieldWidth |= 1 << pin;
    }

    private static void clearPinBit(int pin) {
        fieldWidth &= ~(1 << pin);
    }

    private static void clearPinMask() {
        fieldWidth = 0;
    }

    private static void clearPinState(int pin) {
        pinStates[pin] = 0;
    }

    // Pin state packs the mode in bits 8-15, the phase in bits 4-7 and the frame in bits 0-3.
    private static void setPinMode(int pin, int mode) {
        // Leaving mode 1 or 2 forces phase 2 first; phase and frame bits survive a mode change.
        // Mode, phase and frame are cut to 8, 4 and 4 bits, so a frame of 17 is stored as 1.
        int oldMode = (pinStates[pin] & 0xff00) >> 8;
        if(oldMode == 1 || oldMode == 2) {
            setPinPhase(pin, 2);
        }

        pinStates[pin] = pinStates[pin] & 0xff | (mode & 0xff) << 8;
    }

    private static int getPinMode(int pin) {
        return pinStates[pin] >> 8 & 0xff;
    }

    private static void setPinPhase(int pin, int phase) {
        pinStates[pin] = pinStates[pin] & 0xff0f | (phase & 0xf) << 4;
    }

    private static int getPinPhase(int pin) {
        return pinStates[pin] >> 4 & 0xf;
    }

    private static void setPinFrame(int pin, int frame) {
        pinStates[pin] = pinStates[pin] & 0xfff0 | frame & 0xf;
    }

    private static int getPinFrame(int pin) {
        return pinStates[pin] & 0xf;
    }

    private static int getPinVelX(int pin) {
        return pinVelocities[pin * 3];
    }

    private static int getPinVelY(int pin) {
        return pinVelocities[pin * 3 + 1];
    }

    private static int getPinVelZ(int pin) {
        return pinVelocities[pin * 3 + 2];
    }

    private static void setPinVelX(int pin, int value) {
        pinVelocities[pin * 3] = value;
    }

    private static void setPinVelY(int pin, int value) {
        pinVelocities[pin * 3 + 1] = value;
    }

    private static void setPinVelZ(int pin, int value) {
        pinVelocities[pin * 3 + 2] = value;
    }

    private static int getPinX(int pin) {
        return pinPositions[pin * 3];
    }

    private static int getPinY(int pin) {
        return pinPositions[pin * 3 + 1];
    }

    private static int getPinZ(int pin) {
        return pinPositions[pin * 3 + 2];
    }

    private static int getPinPrevX(int pin) {
        return pinPrevPositions[pin * 3];
    }

    private static int getPinPrevY(int pin) {
        return pinPrevPositions[pin * 3 + 1];
    }

    private static int getPinPrevZ(int pin) {
        return pinPrevPositions[pin * 3 + 2];
    }

    private static void setPinX(int pin, int value) {
        pinPositions[pin * 3] = value;
    }

    private static void setPinY(int pin, int value) {
        pinPositions[pin * 3 + 1] = value;
    }

    private static void setPinZ(int pin, int value) {
        pinPositions[pin * 3 + 2] = value;
    }

    private static void setPinPrevX(int pin, int value) {
        pinPrevPositions[pin * 3] = value;
    }

    private static void setPinPrevY(int pin, int value) {
        pinPrevPositions[pin * 3 + 1] = value;
    }

    private static void setPinPrevZ(int pin, int value) {
        pinPrevPositions[pin * 3 + 2] = value;
    }

    private static int sign(int value) {
        // Zero counts as positive.
        if(value >= 0) {
            return 1;
        }
        return -1;
    }

    private static int toAngleUnit(int degrees) {
        // A full turn is 256 units: 90 degrees gives 64.
        return degrees * 256 / 360;
    }

}
