/*
 * Animates sprites frame by frame over a SpriteSheet and keeps a shared ten-slot pool of reusable
 * instances. setAnim starts an animation at frame 0, advance counts down each frame's duration,
 * and draw paints the current frame and then advances one tick. Bits in flags carry the state: 1
 * mirrors drawing, 4 loops, 2 marks that the end was reached, and 32768 marks a free pool slot.
 * initPool must run before updateAll.
 */
import javax.microedition.lcdui.Graphics;

public final class AnimatedSprite
{
	public SpriteSheet sheet;
	public int flags;
	public int animIndex;
	public int frame;
	public int frameTimer;
	public short[] params;

	public AnimatedSprite(SpriteSheet sh)
	{
		sheet = sh;
		setAnim(0);
	}

	public AnimatedSprite()
	{
	}

	public AnimatedSprite(int size)
	{
		params = new short[size];
	}

	public final void init(SpriteSheet pSheet, int anim, int pFlags)
	{
		sheet = pSheet;
		flags = pFlags;
		setAnim(anim);
	}

	public static void initPool()
	{
		poolIndex = -1;
		pool = new AnimatedSprite[10];
		int size = pool.length;
		for (int i = 0; i < size; i++)
		{
			pool[i] = new AnimatedSprite();
			// flag 32768 marks a pool slot as free
			pool[i].setFlag(32768);
		}
	}

	public static void resetPool()
	{
		poolIndex = -1;
		int size = pool.length;
		for (int i = 0; i < size; i++)
		{
			pool[i].setFlag(32768);
		}
	}

	public static void releasePool()
	{
		pool = null;
	}

	/**
	 * Reloads each busy slot's animation from params[0] and params[1], and frees it once flag 2 is
	 * set.
	 */
	public static void updateAll()
	{
		int size = pool.length;
		for (int i = 0; i < size; i++)
		{
			if (!pool[i].hasFlag(32768))
			{
				short anim = pool[i].params[0];
				short animFlags = pool[i].params[1];
				pool[i].init(GameCanvas.spriteSheet, anim, animFlags);
				if (pool[i].hasFlag(2))
				{
					pool[i].setFlag(32768);
				}
			}
		}
	}

	/**
	 * Finds a free slot by stepping poolIndex round-robin. If none is free after pool.length + 1
	 * steps, it takes the slot it stopped on. init copies src.flags over the slot's flags, so the
	 * free bit 32768 is cleared unless src carries it.
	 */
	public static AnimatedSprite acquire(AnimatedSprite src, boolean fromPool)
	{
		AnimatedSprite spr = null;
		if (!fromPool || pool == null)
		{
			spr = new AnimatedSprite();
		}
		else
		{
			int i = 0;
			do
			{
				poolIndex++;
				poolIndex %= pool.length;
				spr = pool[poolIndex];
				i++;
			}
			while (i <= pool.length && (spr.flags & 32768) == 0);
		}
		spr.init(src.sheet, src.animIndex, src.flags);
		if (src.params != null)
		{
			int size = src.params.length;
			// The params array is reused when large enough, so extra trailing entries keep old
			// values.
			if (spr.params == null || spr.params.length < size)
			{
				spr.params = new short[size];
			}
			System.arraycopy(src.params, 0, spr.params, 0, size);
		}
		return spr;
	}

	private void setFlag(int flag)
	{
		flags |= flag;
	}

	private void clearFlag(int flag)
	{
		flags &= ~flag;
	}

	public final boolean hasFlag(int flag)
	{
		if ((flags & flag) != 0)
		{
			return true;
		}
		return false;
	}

	/**
	 * Needs a non-null sheet. The no-argument constructor leaves sheet null, so init must supply
	 * one first.
	 */
	public final void setAnim(int anim)
	{
		clearFlag(2);

		animIndex = anim;
		frame = 0;
		frameTimer = sheet.getFrameDuration(animIndex, frame);
		setFlag(4);
	}

	public final void advance()
	{
		if (!paused)
		{
			// 6 covers both flags 2 and 4, so an end marker set on the last tick is always cleared
			// here.
			if (hasFlag(6))
			{
				clearFlag(2);
			}

			frameTimer--;
			if (frameTimer <= 0)
			{
				frame++;
				int maxFrames = sheet.getFrameCount(animIndex);
				// With 3 frames and flag 4 set, leaving frame 2 gives frame 3, which wraps to 0.
				// Without flag 4 it steps back to 2 and holds the last frame.
				if (frame >= maxFrames)
				{
					setFlag(2);
					if (hasFlag(4))
					{
						frame = 0;
					}
					else
					{
						frame--;
					}
				}

				frameTimer = sheet.getFrameDuration(animIndex, frame);
				// A zero duration turns looping off, so the next end of the animation holds on its
				// last frame.
				if (frameTimer == 0)
				{
					clearFlag(4);
				}
			}
		}
	}

	public final void draw(Graphics g, int x, int y)
	{
		int flip = 0;
		if (hasFlag(1))
		{
			flip = 1;
		}
		sheet.paintFrame(g, animIndex, frame, x, y, flip, 0, 0);
		// Each draw counts as one tick, so animation speed follows the draw rate. drawFlipped and
		// drawRaw paint without advancing.
		advance();
	}

	public final void drawAt(Graphics g, int anim, int x, int y)
	{
		// Restarting only when the animation changes keeps repeated calls from resetting the frame
		// each time.
		if (animIndex != anim)
		{
			setAnim(anim);
		}
		draw(g, x, y);
	}

	public final void drawFlipped(Graphics g, int anim, int x, int y, boolean flip)
	{
		if (animIndex != anim)
		{
			setAnim(anim);
		}
		sheet.paintFrame(g, animIndex, frame, x, y, flip ? 1 : 0, 0, 0);
	}

	public final void drawRaw(Graphics g, int anim, int frm, int x, int y, int mirroredXMask)
	{
		sheet.paintFrame(g, anim, frm, x, y, mirroredXMask, 0, 0);
	}

	/**
	 * poolIndex starts at -1 so the first search begins at slot 0. paused stops advance for every
	 * sprite.
	 */
	public static AnimatedSprite[] pool;
	public static int poolIndex;
	public static boolean paused;
}
