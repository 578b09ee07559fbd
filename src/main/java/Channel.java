/**
 * Animation cursor over a Renderer: level picks the sequence, step the frame within it, and
 * counter the frames left on that step.
 */
public final class Channel
{
	public static boolean paused = false;
	public static Channel pool[];
	public static int poolCursor;
	static final int POOL_SIZE = 10;
	public static final int FLIPPED = 1;
	public static final int FINISHED = 2;
	public static final int LOOP = 4;
	public static final int HIDDEN = 8;
	public static final int FREE = 32768;
	public int flags;
	public Renderer renderer;
	public int level;
	public int step;
	public int counter;

	public final void setFlag( int flag )
	{
		this.flags |= flag;
	}
	
	public final void clearFlag( int flag )
	{
		this.flags &= ~flag;
	}
	
	public final boolean hasFlag( int flag )
	{
		return ( ( this.flags & flag ) != 0 );
	}
	
	public short params[];
	
	public Channel ( Renderer renderer ) {
		this.renderer = renderer;
		setLevel( 0 );
	}
	
	public Channel (  ) { }
	
	public Channel ( int paramCount )
	{
		params = new short[paramCount];
	}
	
	public final void reset ( Renderer renderer, int level, int flags )
	{
		this.renderer = renderer;
		this.flags = flags;
		this.setLevel( level );
	}
	
	public static void initPool ( )
	{
		// Starting at -1 makes the first pooled acquire land on slot 0.
		poolCursor = -1;
		pool = new Channel[POOL_SIZE];
		for ( int i = 0; i < POOL_SIZE; ++i )
		{
			pool[i] = new Channel();
			// In the pool, FREE marks a slot as free to hand out; acquire looks for it and
			// reset clears it.
			pool[i].setFlag( FREE );
		}
	}
	
	public static void resetPool ( )
	{
		poolCursor = -1;
		for ( int i = 0; i < POOL_SIZE; ++i )
		{
			pool[i].setFlag( FREE );
		}
	}
	
	public static void releasePool ( )
	{
		// initPool must run again before resetPool or updatePool; until then acquire falls back to
		// new channels.
		pool = null;
	}
	
	public static void updatePool ( )
	{
		for ( int i = 0; i < POOL_SIZE; i++ )
		{
			if ( !pool[i].hasFlag( FREE ) )
			{
				short level = pool[i].params[0];
				short flags = pool[i].params[1];
				pool[i].reset( Game.channelRenderer, level, flags );
				
				if ( pool[i].hasFlag( Channel.FINISHED ) )
				{
					pool[i].setFlag( FREE );
				}
			}
		}
	}
	
	public static Channel acquire ( Channel proto, boolean fromPool )
	{
		Channel res = null;
		if ( fromPool && pool != null )
		{
			int i = 0;
			do
			{
				++poolCursor;
				poolCursor %= Channel.POOL_SIZE;
				res = pool[poolCursor];
				++ i;
			} while ( ( i <= Channel.POOL_SIZE ) && ( ( res.flags & Channel.FREE ) == 0  ) );
		}
		else
		{
			res = new Channel();
		}
		// reset replaces the flags, so the slot leaves the free state unless proto carries
		// FREE.
		res.reset( proto.renderer, proto.level, proto.flags  );
		if ( proto.params != null )
		{
			int paramCount = proto.params.length;
			// A buffer that is already large enough is kept, so params may end up longer than
			// proto's.
			if ( res.params == null || res.params.length < paramCount )
				res.params = new short[paramCount];
			
			System.arraycopy( proto.params, 0, res.params, 0, paramCount );
		}
		return res;
	}
	
	public final void setLevel( int level )
	{
		// renderer must be set first; the no-argument constructor leaves it null.
		clearFlag( FINISHED );
		this.level = level;
		step = 0;
		counter = renderer.getStepDuration( level, step );
		// scale by 480/256; double the value when scaling leaves it unchanged
		int t = counter;
		// For example, a duration of 100 becomes 100 * 480 >> 8 = 187 frames.
		counter *= 480;
		counter >>= 8;
		
		if ( t == counter )
			counter = ( t << 1 );
		
		setFlag( LOOP );
	}
	
	public final void advance ()
	{
		if ( paused )
			return;
		
		// This is true if either bit is set, so FINISHED lasts only until the next advance and
		// marks the frame in which a sequence ended.
		if ( hasFlag( FINISHED|LOOP ) )
			clearFlag( FINISHED );
		
		--counter;
		if ( counter > 0 )
			return;
		
		++step;
		int n = renderer.getStepCount( level );
		// Past the last step, a LOOP channel wraps to step 0; otherwise it holds the last step.
		if ( step >= n )
		{
			setFlag( FINISHED );
			if ( hasFlag( LOOP ) )
				step = 0;
			else
				--step;
		}
		counter = renderer.getStepDuration( level, step );
		// scale by 480/256; double the value when scaling leaves it unchanged
		int t = counter;
		counter *= 480;
		counter >>= 8;
		
		if ( t == counter )
			counter = ( t << 1 );
		
		// A zero duration clears LOOP, so the next end of the sequence holds the last step
		// instead of wrapping.
		if ( counter == 0 )
			clearFlag( LOOP );
	}
	
	public final void draw (  ScaledGraphics g, int x, int y )
	{
		if ( hasFlag( HIDDEN ) )
			return;
		
		boolean flip = hasFlag( FLIPPED  );
		renderer.drawStep( g, level, step, x, y, flip ? 1 : 0 , 0 , 0 );	
		advance();
	}
	
	public final void drawAt (  ScaledGraphics g, int level, int x, int y )
	{
		// Only a change of level restarts the sequence, so repeated calls keep their progress.
		if ( this.level != level )
			setLevel( level );
		
		draw( g, x , y  );
	}
	
	public final void drawFixed (  ScaledGraphics g, int level, int x, int y )
	{
		if ( this.level != level )
			setLevel( level );
		
		// Unlike drawAt, this never advances, so the step stays where it is.
		boolean flip = hasFlag( FLIPPED  );
		renderer.drawStep( g, this.level, step, x, y, flip ? 1 : 0 , 0 , 0 );	
	}
	
	
	public final void drawWithFlag ( ScaledGraphics g, int level, int x, int y, boolean flip )
	{
		if ( this.level != level )
			setLevel( level );
		
		renderer.drawStep( g, this.level, step, x, y, flip ? 1 : 0 , 0 , 0 );	
	}
	
	public final void drawRaw (  ScaledGraphics g, int level, int step, int x, int y, int flip )
	{
		renderer.drawStep(  g, level, step, x, y, flip , 0 , 0 );
	}
}
