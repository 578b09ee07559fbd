/*
 * Wraps a device Graphics and doubles coordinates and sizes before drawing, so callers work at
 * half resolution while output fills a canvas twice as large; the clip getters halve back with a
 * right shift. wrap must be called first to set the target, and returns this so calls can chain.
 * Pixel buffers go through the DirectUtils extension, and scalePixels doubles an ARGB buffer in
 * memory.
 */
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScaledGraphics
{
	public Graphics g = null;
	public static boolean reducedFill = false;
	
	public final ScaledGraphics wrap ( Graphics g )
	{
		this.g = g;
		return this;
	}

	public final void setColorRgb( int r, int g, int b )
	{
		this.g.setColor( r, g, b );
	}

	public final void setColor( int color )
	{
		this.g.setColor( color );
	}

	public final void setClip( int x, int y, int width, int height )
	{
		g.setClip(
		x * 2,
		y * 2,
		width * 2,
		height * 2 );
	}

	public final void drawLine( int x1, int y1, int x2, int y2 )
	{
		g.drawLine( x1 * 2, y1 * 2, x2 * 2, y2 * 2 );
		// A second copy offset one pixel diagonally thickens the line to suit the doubled scale.
		g.drawLine( x1 * 2 + 1, y1 * 2 + 1, x2 * 2 + 1, y2 * 2 + 1 );
	}

	public final void fillRect( int x, int y, int width, int height )
	{
		if( !reducedFill )
		{
			g.fillRect( x * 2,y * 2 , width * 2, height * 2 );
		}
		else
		{
			// Sizes are doubled, then cut to three quarters with truncating integer math: width 10
			// becomes 20 * 3 / 4 = 15.
			g.fillRect( x * 2,y * 2 , width * 2 * 3 / 4, height * 2  * 3 / 4);
		}
	}

	public final void drawRect( int x, int y, int width, int height )
	{
		g.drawRect( x * 2, y * 2, width * 2, height * 2 );
	}


	public final void drawImage( Image img, int x, int y, int anchor )
	{
		g.drawImage( img,  x * 2,y * 2, anchor );
	}

	public final void drawRegion( Image src, int x_src, int y_src, int width, int height, int transform, int x_dst, int y_dst, int anchor )
	{
		g.drawRegion( src, x_src * 2, y_src * 2, width * 2, height * 2, transform,  x_dst * 2,  y_dst * 2, anchor );
	}

	public final void drawRegionScaled( Image src, int x_src, int y_src, int width, int height, int transform, int x_dst, int y_dst, int anchor )
	{
		g.drawRegion( src, x_src * 2, y_src * 2, width * 2, height * 2, transform,  x_dst * 2,  y_dst * 2, anchor );
	}

	public final void fillArc( int x, int y, int width, int height, int startAngle, int arcAngle )
	{
		g.fillArc( x * 2, y * 2, width * 2, height * 2, startAngle, arcAngle );
	}

	public final int getClipX()
	{
		// An odd device value rounds down (7 gives 3), so this can differ from what setClip was
		// given.
		return ( this.g.getClipX() >> 1 );
	}

	public final int getClipY()
	{
		return ( this.g.getClipY() >> 1 );
	}

	public final int getClipWidth()
	{
		return ( this.g.getClipWidth() >> 1 );
	}

	public final int getClipHeight()
	{
		return ( this.g.getClipHeight() >> 1 );
	}


	public final void drawPixels( int[] rgb , int offset, int scanlength, int x, int y, int width, int height , boolean processAlpha )
	{

		// offset and scanlength are doubled too, so rgb must already be laid out at doubled width,
		// as scalePixels produces.
		DirectUtils.getDirectGraphics( this.g ).drawPixels( rgb, processAlpha, offset* 2, scanlength* 2, x * 2, y * 2, width * 2, height * 2, 0, 8888 );

	}

	// doubles every pixel horizontally and vertically
	public static final int[] scalePixels( int[] rgb, int offset, int scanlength, int width, int height )
	{
	
		int[] scaledRgb = new int[ rgb.length * 2 * 2 +  scanlength * 4];
		
		final int end = rgb.length;
		
		int x = 0;
		int srcIndex = offset;
		int dstIndex = 0;
		// w is one doubled row; each source pixel fills two entries in the current row and two in
		// the row w below.
		int w = scanlength * 2;
		// The loop runs from offset to the end of rgb and ignores width and height.
		while ( srcIndex < end )
		{
			int pixel = rgb[ srcIndex ] ;
			scaledRgb[ dstIndex ] = pixel;
			scaledRgb[ dstIndex + w ] = pixel;

			dstIndex ++;

			scaledRgb[ dstIndex ] = pixel;
			scaledRgb[ dstIndex + w ] = pixel;

			srcIndex ++;
			dstIndex ++;
			x ++;
			// After a full source row, dstIndex skips the row already filled below: with
			// scanlength 3 it reaches 6, then jumps to 12.
			if ( x == scanlength )
			{
				x = 0;
				dstIndex += w;
			}
		}


		 	return scaledRgb;

	}

	public final void drawPixelsScaled( int[] rgb , int offset, int scanlength, int x, int y, int width, int height , boolean processAlpha )
	{

		DirectUtils.getDirectGraphics( this.g ).drawPixels( rgb, processAlpha, offset* 2, scanlength* 2, x * 2, y * 2, width * 2, height * 2, 0, 8888 );

	}

}
