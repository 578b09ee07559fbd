/*
 * Plays frame-by-frame animations from a Sprite and keeps a ring of ten reusable actors for
 * short-lived effects. Each actor holds a flag bit set, the current animation and cell, and a
 * countdown. setAnim restarts the countdown, update moves it on one step per call, and the paint
 * methods draw the current cell. Pool slots with bit 0x8000 are free: spawn claims one by copying
 * a template, and updatePool draws occupied slots and frees each one when its animation ends.
 */
import javax.microedition.lcdui.Graphics;

public class Actor {

    public short[] params;
    public Sprite sprite;
    /**
     * Bits used here: 1 draws mirrored, 2 marks that the last cell was passed, 4 lets the
     * animation wrap, 8 skips drawing and advancing in paint, 0x8000 marks a free pool slot.
     */
    public int flags;
    public int animId;
    public int frameIndex;
    /**
     * Update calls left before the next cell, set to twice the sprite's cell duration.
     */
    public int frameTimer;
    /**
     * When set, update returns at once for every actor, so all animations hold their current cell.
     */
    public static boolean frozen;
    public static Actor[] pool;
    /**
     * Slot that spawn checked last; -1 makes the next search start at slot 0.
     */
    public static int poolCursor;
    private static final int POOL_SIZE = 10;

    public void setFlag(int flag) {
        flags |= flag;
    }

    public void clearFlag(int flag) {
        flags &= ~flag;
    }

    public boolean hasFlag(int flag) {
        return (flags & flag) != 0;
    }

    /**
     * The sprite must be non-null, because setAnim reads a cell duration from it.
     */
    public Actor(Sprite spriteSheet) {
        sprite = spriteSheet;
        setAnim(0);
    }

    /**
     * Leaves sprite null, so init or spawn must supply one before update or paint.
     */
    public Actor() {
    }

    public Actor(int paramCount) {
        params = new short[paramCount];
    }

    public void init(Sprite spriteSheet, int animCode, int initialFlags) {
        Assert.assertTrue(spriteSheet != null);
        sprite = spriteSheet;
        // Replaces every flag with the caller's value, including the pool's free bit.
        flags = initialFlags;
        setAnim(animCode);
    }

    public static void initPool() {
        poolCursor = -1;
        pool = new Actor[POOL_SIZE];
        int i = 0;
        do {
            if (i >= POOL_SIZE) {
                return;
            }
            pool[i] = new Actor();
            pool[i].setFlag(32768);
            i++;
        } while (true);
    }

    /**
     * Frees every slot without reallocating, so later spawns reuse the actors and their params
     * arrays.
     */
    public static void resetPool() {
        poolCursor = -1;
        int i = 0;
        do {
            if (i >= POOL_SIZE) {
                return;
            }
            pool[i].setFlag(32768);
            i++;
        } while (true);
    }

    public static void releasePool() {
        pool = null;
    }

    /**
     * Each occupied slot is drawn at the screen point held in params[0] and params[1], so params
     * needs at least two entries; the slot is freed once its animation has ended.
     */
    public static void updatePool() {
        int i = 0;
        do {
            if (i >= POOL_SIZE) {
                return;
            }
            if (!pool[i].hasFlag(32768)) {
                pool[i].paint(GameCanvas.graphics, pool[i].params[0], pool[i].params[1]);
                // Flag 2 is set by the update inside paint once the last cell is passed, so each
                // slot shows its animation once.
                if (pool[i].hasFlag(2)) {
                    pool[i].setFlag(32768);
                }
            }
            i++;
        } while (true);
    }

    public static Actor spawn(Actor template, boolean fromPool) {
        Actor result = null;
        // With no pool, or when the caller asks for none, a fresh actor is made.
        if (!fromPool || pool == null) {
            result = new Actor();
        } else {
            int guard = 0;
            do {
                // The walk starts after the last slot used; with the cursor at 9, slot 0 is
                // checked next.
                poolCursor++;
                poolCursor %= POOL_SIZE;
                result = pool[poolCursor];
                guard++;
                if (guard > POOL_SIZE) {
                    Assert.fail("Error! Actor Pool is full!!!!!!!!");
                    break;
                }
            } while ((result.flags & 0x8000) == 0);
        }
        // The copy takes the template's flags, so a template without 0x8000 leaves the claimed
        // slot occupied.
        result.init(template.sprite, template.animId, template.flags);
        if (template.params != null) {
            int paramCount = template.params.length;
            // An array that is already long enough is reused, and its entries past the template's
            // length keep their old values.
            if (result.params == null || result.params.length < paramCount) {
                result.params = new short[paramCount];
            }
            System.arraycopy(template.params, 0, result.params, 0, paramCount);
        }
        return result;
    }

    public void setAnim(int animCode) {
        Assert.assertTrue(animCode >= 0);
        // Each restart clears the ended mark and sets flag 4, so every new animation begins
        // looping.
        clearFlag(2);
        animId = animCode;
        frameIndex = 0;
        frameTimer = sprite.getCellDuration(animId, frameIndex);
        int rawDuration = frameTimer;
        // Every duration (0 to 255) comes back the same from this scale, so the timer is doubled.
        // For example, 3 gives 768 >> 8 = 3, and the timer becomes 6.
        frameTimer = frameTimer * 256 >> 8;
        if (rawDuration == frameTimer) {
            frameTimer = rawDuration << 1;
        }
        setFlag(4);
    }

    public void update() {
        if (frozen) {
            return;
        }
        // Mask 6 includes bit 2, so the ended mark is always cleared here and lasts only until the
        // next call.
        if (hasFlag(6)) {
            clearFlag(2);
        }
        // A cell of duration 3 gives a timer of 6, so the sixth call moves to the next cell.
        frameTimer--;
        if (frameTimer > 0) {
            return;
        }
        frameIndex++;
        int frameCount = sprite.getCellFrameCount(animId);
        if (frameIndex >= frameCount) {
            setFlag(2);
            // Non-looping animations stay on the last cell and set flag 2 again on every later
            // advance.
            if (hasFlag(4)) {
                frameIndex = 0;
            } 
            else {
                frameIndex--;
            }
        }
        frameTimer = sprite.getCellDuration(animId, frameIndex);
        int rawDuration = frameTimer;
        frameTimer = frameTimer * 256 >> 8;
        if (rawDuration == frameTimer) {
            frameTimer = rawDuration << 1;
        }
        // A zero-duration cell stops looping, so the animation holds once it next passes its last
        // cell.
        if (frameTimer == 0) {
            clearFlag(4);
        }
    }

    public void paint(Graphics g, int x, int y) {
        Assert.assertTrue(sprite != null);
        // A hidden actor neither draws nor advances, so its animation pauses.
        if (hasFlag(8)) {
            return;
        }
        int flip = hasFlag(1) ? 1 : 0;
        sprite.drawCell(g, animId, frameIndex, x, y, flip, 0, 0);
        update();
    }

    public void paintAt(Graphics g, int animCode, int x, int y) {
        if (animId != animCode) {
            setAnim(animCode);
        }
        paint(g, x, y);
    }

    /**
     * Draws the current cell without calling update, so the animation does not advance.
     */
    public void paintAnim(Graphics g, int animCode, int x, int y) {
        if (animId != animCode) {
            setAnim(animCode);
        }
        int flip = hasFlag(1) ? 1 : 0;
        sprite.drawCell(g, animId, frameIndex, x, y, flip, 0, 0);
    }

    public void paintFlipped(Graphics g, int animCode, int x, int y, boolean overrideFlip) {
        if (animId != animCode) {
            setAnim(animCode);
        }
        int flip = overrideFlip ? 1 : 0;
        sprite.drawCell(g, animId, frameIndex, x, y, flip, 0, 0);
    }

    /**
     * Ignores the actor's animation state; nothing is stored or advanced.
     */
    public void paintRaw(Graphics g, int animCode, int frame, int x, int y, int flip) {
        sprite.drawCell(g, animCode, frame, x, y, flip, 0, 0);
    }

    /**
     * Stands in for a draw call when the actor is not shown this frame: nothing is drawn, but the
     * animation keeps its pace.
     */
    public void hide() {
        update();
    }
}
