import com.nokia.mid.ui.FullCanvas;

/**
 * Holds the lane simulation in static slots 0 to 10; slot 0 is the bowling ball and slots 1 to 10
 * are pins, and every per-slot array is indexed that way.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    public static int gameState;
    public static GameCanvas instance;
    public static int frame;
    public static int screenSize;
    public static int scale = 128;
    public static int bonusCount;
    public static int activeIndex;
    public static int lastAction;
    public static int pinsLeft;
    public static int bonusCount2;
    public static int bonusTimer2 = 0;
    public static byte[] drawBuffer;
    public static int charIndex;
    public static int lastCharGroup;
    public static int frameIndex;
    public static final int[] levelCapacities = new int[] { 2, 50, 100, 200, 400 };
    public static boolean paused;
    public static boolean hasSave;
    public static byte[] saveData;
    public static boolean bonusActive;
    public static boolean bonusRound;
    public static boolean gameOver2;
    public static boolean ballLaunched;
    public static Actor[] actors;
    public static int[] frameIndices;
    public static int[] angles;
    public static int[] ballY2;
    public static int[] ballVX;
    public static int[] angleTable;
    public static int[] ballVY;
    public static boolean[] handled;
    public static int[] ballSpin;
    public static int[] flags;
    public static int[] rowOffsets;
    public static boolean blowRack;
    public static int crashed;
    public static Actor leftActor;
    public static Actor boardFrame;
    public static boolean pinsDown;
    public static boolean lightning;
    public static boolean flashing;
    public static boolean isSpare;
    public static boolean isOpen;
    public static boolean debugMode;
    public static boolean debugMode2;
    public static boolean prevKey;
    public static int bestWins;
    public static int baseX;
    public static int baseY;
    public static boolean resetPending;
    public static int hitFlag;

    /**
     * Places a slot's far sample point 40 units from its start, aimed by a tilt and a heading
     * chosen from its slot count and depth. Slot 0 is skipped, so the ball keeps whatever end
     * point it already has.
     */
    private static void setAnimationFrame(int s) {
        final int m = s;
        if (m == 0) {
            return;
        }
        int tilt = 0;
        int heading = 0;
        // Counts 0, 4 and 5 use tilt 64 with heading 0; counts above 5 leave both at 0. Depths
        // outside a case's table keep heading 0.
        switch (getSlotCount(m)) {
        case 0, 4, 5 -> {
            tilt = 64;
        }
        case 1 -> {
            if (getSlotDepth(m) < 3 || getSlotDepth(m) > 5) {
                tilt = 32;
            } else {
                tilt = 96;
            }
            switch (getSlotDepth(m)) {
            case 0 -> {
                heading = 0;
            }
            case 1 -> {
                heading = 32;
            }
            case 2 -> {
                heading = 64;
            }
            case 3 -> {
                heading = 96;
            }
            case 4 -> {
                heading = 128;
            }
            case 5 -> {
                heading = 160;
            }
            case 6 -> {
                heading = 192;
            }
            case 7 -> {
                heading = 224;
            }
        default -> {
            }
            }
        }
        case 2 -> {
            // With count 2 there are 14 depths (0 to 13), matching the 0..13 frame index that
            // updateEntities wraps.
            if (getSlotDepth(m) < 4 || getSlotDepth(m) > 11) {
                tilt = 0;
            } else {
                tilt = 128;
            }
            switch (getSlotDepth(m)) {
            case 0 -> {
                heading = 0;
            }
            case 1 -> {
                heading = 16;
            }
            case 2 -> {
                heading = 32;
            }
            case 3 -> {
                heading = 48;
            }
            case 4 -> {
                heading = 80;
            }
            case 5 -> {
                heading = 96;
            }
            case 6 -> {
                heading = 112;
            }
            case 7 -> {
                heading = 128;
            }
            case 8 -> {
                heading = 144;
            }
            case 9 -> {
                heading = 160;
            }
            case 10 -> {
                heading = 176;
            }
            case 11 -> {
                heading = 192;
            }
            case 12 -> {
                heading = 213;
            }
            case 13 -> {
                heading = 234;
            }
            default -> {
            }
            }
        }
        case 3 -> {
            switch (getSlotDepth(m)) {
            case 0 -> {
                tilt = 107;
                heading = 128;
            }
            case 1 -> {
                heading = 128;
                tilt = 85;
            }
            case 2 -> {
                heading = 0;
                tilt = 43;
            }
            case 3 -> {
                heading = 0;
                tilt = 21;
            }
            default -> {
                tilt = 64;
            }
            }
        }
        default -> {
        }
        }
        // One lookup factor is divided out with >>6 and a product of two with >>12, so both
        // lookups share the same 64-based scale.
        setSizeZ(m, getStartZ(m) + (toFixed(40) * lookupU(tilt) >> 6));
        setSizeY(m, getStartY(m) + (toFixed(40) * Math.abs(lookupT(tilt)) * lookupU(heading) >> 12));
        setSizeX(m, getStartX(m) + (toFixed(40) * Math.abs(lookupT(tilt)) * lookupT(heading) >> 12));
        // The end point is kept at or above the floor even when the tilt points downward.
        if (getSizeZ(m) < 0) {
            setSizeZ(m, 0);
        }
    }

    // checks whether any of the sample points of the two objects come within the given distance
    private static boolean collides(int s, int e, int r) {
        final int m = s;
        final int n = e;
        final int t = r;
        final int stepX1 = (getSizeX(m) - getStartX(m)) / 3;
        final int stepY1 = (getSizeY(m) - getStartY(m)) / 3;
        final int stepZ1 = (getSizeZ(m) - getStartZ(m)) / 3;
        final int stepX2 = (getSizeX(n) - getStartX(n)) / 3;
        final int stepY2 = (getSizeY(n) - getStartY(n)) / 3;
        final int stepZ2 = (getSizeZ(n) - getStartZ(n)) / 3;
        for (int i = 0; i < (m == 0 ? 1 : 3); ++i) {
            for (int j = 0; j < (n == 0 ? 1 : 3); ++j) {
                if (Math.abs(getStartX(m) + i * stepX1 - getStartX(n) - j * stepX2) <= t && Math.abs(getStartY(m) + i * stepY1 - getStartY(n) - j * stepY2) <= t && Math.abs(getStartZ(m) + i * stepZ1 - getStartZ(n) - j * stepZ2) <= t) {
                    return true;
                }
            }
        }
        return false;
    }

    // exchanges velocity between colliding objects; returns whether any collision happened
    private static boolean resolveCollisions(int index) {
        boolean hit = false;
        int s = index;
        int r = toFixed(7);
        int r2 = toFixed(7);
        int m = 2;
        // A kind 7 slot never starts a collision.
        if (getSlotKind(s) == 7) {
            return false;
        }
        for (int i = 10; i >= 0; --i) {
            if (!handled[i] && getSlotKind(i) != 8 && getSlotKind(i) != 7 && i != s) {
                if (i == 0) {
                    // ball collides with pins
                    if (getEndX(s) != 0 || getEndY(s) != 0 || (getEndX(i) == 0 && getEndY(i) == 0)) {
                        continue;
                    }
                    // Once the ball is in kind 3 or 4 it no longer hits pins.
                    if (getSlotKind(0) == 3 || getSlotKind(0) == 4) {
                        continue;
                    }
                    r2 = toFixed(13);
                    m = 15;
                    setAnimationFrame(s);
                    setAnimationFrame(i);
                    if (!collides(s, i, r + r2) || getStartY(i) > toFixed(1981)) {
                        continue;
                    }
                    // position a copy of leftActor at the projected contact point
                    Actor actor = Actor.spawn(leftActor, true);
                    projectPoint(fromFixed(getStartX(s) + getEndX(s)), fromFixed(getStartY(s) + getEndY(s)), getStartZ(s) + getEndZ(s));
                    actor.position[0] = (short) baseX;
                    actor.position[1] = (short) baseY;
                } else {
                    // Pin-to-pin contact needs the checked pin moving and the other completely
                    // still and not past the 1969 line.
                    if ((getEndX(s) != 0 || getEndY(s) != 0) && getStartY(i) <= toFixed(1969) && getEndX(i) == 0 && getEndY(i) == 0 && getEndZ(i) == 0) {
                        setAnimationFrame(s);
                        setAnimationFrame(i);
                        if (!collides(s, i, r + r2)) {
                            continue;
                        }
                    } else {
                        continue;
                    }
                }
                hit = true;
                if (i != 0) {
                    handled[i] = true;
                }

                handled[s] = true;

                int angleIndex = computeAngle(getStartX(i) - getStartX(s), getStartY(i) - getStartY(s));
                int nx = lookupT(angleIndex);
                int ny = lookupU(angleIndex);
                // Equal-weight pins (m = 2) give impulse = relative normal speed / 2, so the mover
                // loses the whole normal component and the still pin gains it. With m = 15 a pin
                // hit by the ball gains about 30/17 of the ball's normal speed.
                int impulse = 2 * (nx * getEndX(s) + ny * getEndY(s) - (nx * getEndX(i) + ny * getEndY(i))) / (2 + m);

                // Each scale is done as multiply then divide in separate steps, so integer
                // rounding happens after every step. The 5/4 Y boost is applied before the
                // impulse; the 3/4 X and 7/8 Y damping come after.
                setEndY(s, getEndY(s) * 5);
                setEndY(s, getEndY(s) / 4);
                setEndX(s, getEndX(s) - fromFixed(fromFixed(impulse * m * nx)));
                setEndY(s, getEndY(s) - fromFixed(fromFixed(impulse * m * ny)));
                setEndX(s, getEndX(s) * 3);
                setEndX(s, getEndX(s) / 4);
                setEndY(s, getEndY(s) * 7);
                setEndY(s, getEndY(s) / 8);
                // Y speed never goes negative, so pins only travel down the lane.
                if (getEndY(s) < 0) {
                    setEndY(s, 0);
                }
                if (i == 0) {
                    // Uses the ball's Y speed: above 3350 the pin is thrown higher (EndZ 4, kind
                    // 1), otherwise lower (EndZ 2, kind 2). Either way the depth picks 2 or 3 when
                    // moving right, 0 or 1 otherwise.
                    if (getEndY(0) > 3350) {
                        setSlotKind(s, 1);
                        setSlotCount(s, 3);
                        if (getEndX(s) > 0) {
                            setSlotDepth(s, randomRange(2, 3));
                        } else {
                            setSlotDepth(s, randomRange(0, 1));
                        }

                        setEndZ(s, 4);
                        if (Math.abs(getStartX(0)) < 768) {
                            setEndY(s, getEndY(s) * 2);
                        } else {
                            setEndY(s, getEndY(s) * 2);
                        }
                    } else {
                        setSlotKind(s, 2);
                        setEndZ(s, 2);
                        setSlotCount(s, 3);
                        if (getEndX(s) > 0) {
                            setSlotDepth(s, randomRange(2, 3));
                        } else {
                            setSlotDepth(s, randomRange(0, 1));
                        }
                    }

                    // The ball receives only a quarter of the pin share. With m = 15 this takes
                    // about 1/17 of its normal speed, so it keeps rolling.
                    setEndX(i, getEndX(i) + (fromFixed(fromFixed(impulse * 2 * nx)) >> 2));
                    setEndY(i, getEndY(i) + (fromFixed(fromFixed(impulse * 2 * ny)) >> 2));
                } else {
                    setEndX(i, getEndX(i) + fromFixed(fromFixed(impulse * 2 * nx)));
                    setEndY(i, getEndY(i) + fromFixed(fromFixed(impulse * 2 * ny)));

                    // Both pins' Y speeds are raised by half after a pin-to-pin hit.
                    setEndY(s, getEndY(s) * 3);
                    setEndY(s, getEndY(s) / 2);
                    setEndY(i, getEndY(i) * 3);
                    setEndY(i, getEndY(i) / 2);
                    ballSpin[i] = 0;
                    // Sets the next kinds of both pins from the kind of the one that was moving. A
                    // kind 5 pin hitting another stops the target dead.
                    switch (getSlotKind(s)) {
                    case 1:
                        if (getEndZ(s) < 0) {
                            setSlotKind(s, 3);
                            setSlotCount(s, 2);
                        }
                        setSlotKind(i, 2);
                        setEndZ(i, 2);
                        break;
                    case 2:
                        if (getEndY(0) < 1060) {
                            setSlotKind(s, 5);
                            setSlotKind(i, 6);
                        } else {
                            if (getEndY(s) > 100) {
                                setSlotKind(s, 2);
                            } else {
                                setSlotKind(s, 3);
                            }
                            setSlotKind(i, 3);
                        }
                        break;
                    case 3:
                    case 9:
                        setSlotKind(i, 5);
                        setSlotKind(s, 5);
                        break;
                    case 5:
                        setSlotKind(s, 7);
                        setSlotKind(i, 6);

                        setEndX(i, 0);
                        setEndY(i, 0);
                        break;
                    case 6:
                    case 7:
                        setSlotKind(i, 6);
                        break;
                    default:
                        break;
                    }
                    if (getSlotKind(i) == 0 && getEndX(i) != 0) {
                        new StringBuffer().append("!!!STILL PIN HAVING NOT NULL SPEED !!! ").append(i).toString();

                        setEndX(i, 0);
                    }
                }
                if (getEndY(s) < 0) {
                    setEndY(s, 0);
                }
                if (getEndY(i) < 0) {
                    setEndY(i, 0);
                }
            }
        }
        return hit;
    }

    /**
     * Zeroes a slot's start and end points before clearing its remaining state.
     */
    private static void resetSprite(int slot) {
        setStartX(slot, 0);
        setStartY(slot, 0);
        setStartZ(slot, 0);

        setEndX(slot, 0);
        setEndY(slot, 0);
        setEndZ(slot, 0);

        resetSlotState(slot);
    }



    /**
     * Advances one frame and returns true when every pin is kind 0, 7 or 8. A nonzero mode only
     * moves pins and resolves hits, with no kind changes. Slots 10 down to 1 go first, then the
     * ball.
     */
    private static boolean updateEntities(int mode, boolean ignoreHits) {
        boolean allSettled = true;
        int count = 0;
        for (int i = 0; i <= 10; ++i) {
            handled[i] = false;
        }
        for (int i = 10; i > 0; --i) {
            // skip finished objects
            if (getSlotKind(i) != 8) {
                // Collisions are resolved before the position step, so new speeds take effect in
                // the same frame.
                boolean collided = resolveCollisions(i);
                setStartX(i, getStartX(i) + getEndX(i) / 1);
                setStartY(i, getStartY(i) + getEndY(i) / 1);
                // hitFlag latches to 1 on the first collision and is never cleared here.
                if (ignoreHits || hitFlag != 0 || !collided) {
                    // do nothing
                } else {
                    hitFlag = 1;
                }
                if (mode != 0 || getSlotKind(i) == 8 || getSlotKind(i) == 0) {
                } else {
                    // Past the 1969 line a pin is stopped and marked kind 8, which later frames
                    // skip entirely.
                    if (getStartY(i) > toFixed(1969)) {
                        setEndX(i, 0);
                        setEndY(i, 0);
                        setSlotCount(i, 2);
                        setSlotKind(i, 8);
                    } else if (getEndX(i) == 0 && getEndY(i) == 0 && getSlotKind(i) != 6) {
                        setSlotKind(i, 7);
                        if (getSlotCount(i) == 3) {
                            setSlotCount(i, 2);
                        }
                        switch (getSlotCount(i)) {
                        case 0:
                            setSlotCount(i, 1);
                            break;
                        case 1:
                            setSlotCount(i, 2);
                            break;
                        default:
                            break;
                        }
                        setStartZ(i, getStartZ(i) + getEndZ(i));
                        setEndZ(i, getEndZ(i) - 2);
                        if (getStartZ(i) < 0) {
                            setEndZ(i, 0);
                            setStartZ(i, 0);
                        }
                    } else {
                        // Inside 90 units of the centre the per-kind behaviour runs; beyond it the
                        // pin is pushed back to the side below. Kind 9 pins always take the side
                        // path.
                        if (Math.abs(getStartX(i)) < toFixed(90) && getSlotKind(i) != 9) {

                            switch (getSlotKind(i)) {

                            case 1:
                                switch (getSlotCount(i)) {
                                case 0:
                                    // Adding 13 then dividing by 26 rounds the heading to the
                                    // nearest 26-unit step, e.g. 40 gives (40+13)/26 = 2. Results
                                    // past 13 are clamped, so there are 14 frames.
                                    int angleDiv, angleSum, angleIdx = (angleDiv = (angleSum = computeAngle(getEndX(i), getEndY(i)) + toAngleUnit(13)) / toAngleUnit(26)) & 0xff;
                                    if (angleIdx > 13) {
                                        angleIdx = 13;
                                    }
                                    setSlotDepth(i, angleIdx);
                                    setSlotCount(i, 1);
                                    break;
                                case 1:
                                    setSlotCount(i, 2);
                                    angleIdx = getSlotDepth(i);
                                    if (getEndX(i) < 0) {
                                        angleIdx--;
                                    } else {
                                        angleIdx++;
                                    }
                                    if (angleIdx > 13) {
                                        angleIdx = 0;
                                    }
                                    if (angleIdx < 0) {
                                        angleIdx = 13;
                                    }
                                    setSlotDepth(i, angleIdx);
                                    break;
                                case 2:
                                    angleIdx = getSlotDepth(i);
                                    if (getEndX(i) < 0) {
                                        angleIdx--;
                                    } else {
                                        angleIdx++;
                                    }
                                    if (angleIdx > 13) {
                                        angleIdx = 0;
                                    }
                                    if (angleIdx < 0) {
                                        angleIdx = 13;
                                    }
                                    setSlotDepth(i, angleIdx);
                                    break;
                                case 3:
                                    if (getEndX(i) > 0) {
                                        setSlotDepth(i, randomRange(2, 3));
                                    } else {
                                        setSlotDepth(i, randomRange(0, 1));
                                    }
                                    break;
                                default:
                                    break;
                                }
                                setStartZ(i, getStartZ(i) + getEndZ(i));
                                setEndZ(i, getEndZ(i) - 2);

                                // On landing, a copy of leftActor is dropped at the projected spot
                                // and the pin turns into a sliding kind 3.
                                if (getStartZ(i) <= 0) {
                                    setStartZ(i, 0);
                                    setEndZ(i, 0);
                                    Actor actor = Actor.spawn(leftActor, true);
                                    projectPoint(fromFixed(getStartX(i) + getEndX(i)), fromFixed(getStartY(i) + getEndY(i)), 0);
                                    actor.position[0] = (short) baseX;
                                    actor.position[1] = (short) baseY;
                                    setSlotKind(i, 3);
                                    ballSpin[i] = 0;
                                    setSlotCount(i, 2);
                                }

                                break;
                            case 2:
                                // ballSpin grows by one each frame and is subtracted from both
                                // speeds, so the slowdown accelerates: after three frames Y has
                                // lost 1+2+3 = 6.
                                ballSpin[i]++;
                                setEndX(i, getEndX(i) - sign(getEndX(i)) * ballSpin[i]);
                                setEndY(i, getEndY(i) - ballSpin[i]);
                                switch (getSlotCount(i)) {
                                case 0:
                                    if (getSlotDepth(i) == 15) {
                                        // Adds 180 before rounding, so the frame faces away from
                                        // the direction of motion.
                                        int angleDiv, angleSum, angleIdx = (angleDiv = (angleSum = computeAngle(getEndX(i), getEndY(i)) + toAngleUnit(180) + toAngleUnit(13)) / toAngleUnit(26)) & 0xff;
                                        if (angleIdx > 13) {
                                            angleIdx = 13;
                                        }

                                        setSlotDepth(i, angleIdx);
                                    } else {
                                        setSlotCount(i, 1);
                                    }
                                    break;
                                case 1:
                                    setSlotCount(i, 2);
                                    break;
                                case 2:
                                    break;
                                case 3:
                                    if (getEndX(i) > 0) {
                                        setSlotDepth(i, randomRange(2, 3));
                                    } else {
                                        setSlotDepth(i, randomRange(0, 1));
                                    }
                                    break;
                                default:
                                    break;
                                }

                                // Kind 2 switches to kind 5 once |X speed| + Y speed drops below
                                // 100.
                                if (Math.abs(getEndX(i)) + getEndY(i) < 100) {
                                    setSlotKind(i, 5);
                                }

                                setStartZ(i, getStartZ(i) + getEndZ(i));
                                setEndZ(i, getEndZ(i) - 2);

                                if (getStartZ(i) < 0) {
                                    setEndZ(i, 0);
                                    setStartZ(i, 0);
                                }
                                break;
                            case 3:
                                switch (getSlotCount(i)) {
                                case 0:
                                    setSlotCount(i, 1);
                                    break;
                                case 1:
                                    setSlotCount(i, 2);
                                    break;

                                case 2:
                                    ballSpin[i]++;
                                    // Two scalings give about 0.73 per frame, e.g. 1000 becomes
                                    // 810 then 729.
                                    setEndX(i, 81 * getEndX(i) / 100);
                                    setEndX(i, getEndX(i) * 90 / 100);
                                    setEndY(i, getEndY(i) - ballSpin[i]);
                                    break;
                                case 4:
                                    setEndX(i, 0);
                                    setEndY(i, 0);
                                    break;

                                default:
                                    break;
                                }

                                // step the rotation frame in the direction of horizontal movement
                                int angleIdx = getSlotDepth(i);
                                if (getEndX(i) < 0) {
                                    angleIdx--;
                                } else if (getEndX(i) > 0) {
                                    angleIdx++;
                                }
                                if (angleIdx > 13) {
                                    angleIdx = 0;
                                }
                                if (angleIdx < 0) {
                                    angleIdx = 13;
                                }
                                setSlotDepth(i, angleIdx);
                                // A sliding pin slower than 100 in Y switches to kind 5 and
                                // restarts its ballSpin count.
                                if (getEndY(i) < 100) {
                                    setSlotKind(i, 5);
                                    ballSpin[i] = 0;
                                    setStartZ(i, getStartZ(i) + getEndZ(i));
                                    setEndZ(i, getEndZ(i) - 2);
                                    if (getStartZ(i) < 0) {
                                        setEndZ(i, 0);
                                        setStartZ(i, 0);
                                    }
                                }

                                break;
                            case 5:
                                switch (getSlotCount(i)) {
                                case 0:
                                    setSlotCount(i, 1);
                                    break;
                                case 1:
                                case 5:
                                    setSlotCount(i, 2);
                                    break;

                                case 2:
                                    ballSpin[i]++;
                                    break;
                                default:
                                    break;
                                }
                                // X keeps 81% and Y only 20% per frame, e.g. Y 500 becomes 100
                                // then 20.
                                setEndX(i, 81 * getEndX(i) / 100);
                                setEndY(i, 20 * getEndY(i) / 100);

                                angleIdx = getSlotDepth(i);
                                // Faster sideways motion turns the frame by up to 3 steps, so the
                                // wrap below uses loops instead of a single check.
                                if (getEndX(i) < -50) {
                                    angleIdx -= 3;
                                } else if (getEndX(i) < -15) {
                                    angleIdx -= 2;
                                } else if (getEndX(i) < 0) {
                                    angleIdx--;
                                } else if (getEndX(i) > 50) {
                                    angleIdx += 3;
                                } else if (getEndX(i) > 15) {
                                    angleIdx += 2;
                                } else if (getEndX(i) > 0) {
                                    angleIdx++;
                                }

                                while (angleIdx > 13) {
                                    angleIdx -= 14;
                                }
                                while (angleIdx < 0) {
                                    angleIdx += 14;
                                }
                                setSlotDepth(i, angleIdx);

                                // ballSpin only grows at count 2, so a kind 5 pin stops as kind 7
                                // after its ninth frame there.
                                if (ballSpin[i] > 8) {
                                    setSlotKind(i, 7);
                                    setEndX(i, 0);
                                    setEndY(i, 0);
                                }

                                setStartZ(i, getStartZ(i) + getEndZ(i));
                                setEndZ(i, getEndZ(i) - 2);
                                if (getStartZ(i) < 0) {
                                    setEndZ(i, 0);
                                    setStartZ(i, 0);
                                }
                                break;
                            case 6:
                                setEndX(i, 20 * getEndX(i) / 100);
                                setEndY(i, 20 * getEndY(i) / 100);

                                switch (getSlotCount(i)) {
                                case 0:
                                case 5:
                                    setSlotCount(i, 1);
                                    break;
                                case 1:
                                    setSlotCount(i, 2);
                                    break;
                                case 2:
                                    ballSpin[i]++;
                                    if (getEndY(i) < 20) {
                                        setSlotKind(i, 7);
                                    }
                                    break;
                                default:
                                    break;
                                }

                                setStartZ(i, getStartZ(i) + getEndZ(i));
                                setEndZ(i, getEndZ(i) - 2);
                                if (getStartZ(i) < 0) {
                                    setEndZ(i, 0);
                                    setStartZ(i, 0);
                                }
                                break;
                            case 7:
                                switch (getSlotCount(i)) {
                                case 0:
                                    setSlotCount(i, 1);
                                    break;
                                case 1:
                                    setSlotCount(i, 2);
                                    break;
                                default:
                                    break;
                                }
                                setEndX(i, 20 * getEndX(i) / 100);
                                setEndY(i, 20 * getEndY(i) / 100);
                                setStartZ(i, getStartZ(i) + getEndZ(i));
                                setEndZ(i, getEndZ(i) - 2);
                                if (getStartZ(i) < 0) {
                                    setEndZ(i, 0);
                                    setStartZ(i, 0);
                                }
                                break;
                            default:
                                break;
                            }
                        } else {
                            setStartZ(i, getStartZ(i) + getEndZ(i));
                            setEndZ(i, getEndZ(i) - 2);

                            if (getStartZ(i) < 0) {
                                setEndZ(i, 0);
                                setStartZ(i, 0);
                            }
                            // Here |X| is at least 90, so sign is never zero; the pin is held at
                            // 85 on its own side and slides on at 81% Y speed.
                            setStartX(i, toFixed(85) * sign(getStartX(i)));
                            setEndX(i, 0);
                            setEndY(i, 81 * getEndY(i) / 100);
                            int angleIdx = getSlotDepth(i);
                            // Frames 4 and 11 are left unchanged; the others turn one step toward
                            // or away from the side depending on their group.
                            switch (angleIdx) {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                            case 7:
                            case 8:
                            case 9:
                            case 10:
                                angleIdx += sign(getStartX(i));
                                break;
                            case 5:
                            case 6:
                            case 12:
                            case 13:
                                angleIdx -= sign(getStartX(i));
                                break;
                            default:
                                break;
                            }
                            setSlotDepth(i, angleIdx);
                            setSlotKind(i, 9);

                            switch (getSlotCount(i)) {
                            case 0:
                                setSlotCount(i, 1);
                                break;
                            case 1:
                                setSlotCount(i, 2);
                                break;
                            default:
                                break;
                            }
                        }
                    }
                }
                // Pins of kind 0, 7 or 8 count as settled; any other kind keeps the frame going.
                if (allSettled && getSlotKind(i) != 8 && getSlotKind(i) != 7 && getSlotKind(i) != 0) {
                    allSettled = false;
                }
            }
        }

        // - updates player bowling ball
        int prevX = getStartX(0);
        int prevY = getStartY(0);
        setStartX(0, getStartX(0) + getEndX(0) / 1);
        setStartY(0, getStartY(0) + getEndY(0) / 1);

        // If the step brought the ball within 20 units of a standing pin from behind, it is pulled
        // back along its path to 20 units short of the pin. E.g. prev (0,100), now (10,140),
        // target 120 gives X = 0 + 20*10/40 = 5. Since the ball is within 20 units, moveY is at
        // least dy, so the divide is never by zero. Only the first such pin is applied.
        for (int i = 1; i <= 10; ++i) {
            if (getSlotKind(i) == 0) {
                int r3 = toFixed(20);
                boolean near = (Math.abs(getStartY(i) - getStartY(0)) <= r3) && (Math.abs(getStartX(i) - getStartX(0)) <= r3);
                if (near) {
                    int targetY = getStartY(i) - toFixed(20);
                    int dy = targetY - prevY;
                    if (dy > 0) {
                        int moveX = getStartX(0) - prevX;
                        int moveY = getStartY(0) - prevY;
                        setStartX(0, prevX + dy * moveX / moveY);
                        setStartY(0, targetY);
                        break;
                    }
                }
            }
        }

        // At the lane end a random side is chosen; if ballY2[0] is still inside that side's bound
        // the ball is thrown sideways at 16 units as kind 4. Otherwise it sinks 4 per frame as
        // kind 3; from 0 it passes -19 after five frames and becomes kind 8.
        if (getStartY(0) >= toFixed(1981)) {
            int side;
            if ((side = randomRange(0, 1)) == 0 && ballY2[0] < toFixed(bestWins + 13) || side == 1 && ballY2[0] > toFixed(-bestWins - 13)) {
                setStartZ(0, -10);
                setStartY(0, toFixed(1981));
                setEndX(0, (side == 0 ? toFixed(16) : toFixed(-16)));
                setEndY(0, 0);
                setSlotKind(0, 4);
            } else if (getStartZ(0) > -19) {
                setStartZ(0, getStartZ(0) - 4);
                setSlotKind(0, 3);
                setEndX(0, 0);
                setEndY(0, 0);
            } else {
                setSlotKind(0, 8);
            }
        } else if (Math.abs(ballY2[0]) > toFixed(bestWins)) {
            if (ballY2[0] > 0) {
                ballY2[0] += (toFixed(bestWins + 19) - ballY2[0]) / 5;
            } else {
                ballY2[0] += (toFixed(-bestWins - 19) - ballY2[0]) / 5;
            }
            ballVY[0] = 0;
            // Shake and sound fire only on the frame the ball first becomes kind 3, and only while
            // crashed is zero.
            if (getSlotKind(0) != 3 && crashed == 0) {
                startShake(true, true, 3);
                playSound(-1);
            }
            setSlotKind(0, 3);
        }
        // While the ball is kind 3 this key ends its roll at once and reports the frame as
        // settled.
        if (getSlotKind(0) == 3 && isKeyJustPressed(328192)) {
            setSlotKind(0, 8);
            allSettled = true;
        }
        return allSettled;
    }

}
