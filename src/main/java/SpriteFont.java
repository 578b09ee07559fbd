/*
 * Loads a packed bitmap font or sprite from a byte array, expands its palettes and compressed
 * pixel runs into Image objects per color set, and draws characters and multi-part frames with
 * mirroring. parseData must run first: it fills frame sizes, part records, cell records and color
 * tables, then calls createImages, which decodes each frame through unpackPixels into the static
 * pixelBuffer before the decode buffers are dropped. Drawing walks part lists in drawFrame,
 * which uses a prepared image or decodes pixels on the spot. The text methods share static layout
 * state (last measured size, current character range, reveal position), so only one string's
 * layout is held at a time.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

//-----------------------------------------------------------------------------
final class SpriteFont
{

	/**
	 * Shared by all instances as the output of unpackPixels; it is created with 128*128 entries,
	 * so a decoded frame must fit in that many pixels, and releaseDecodeBuffers sets it back to
	 * null for every instance.
	 */
	static int			pixelBuffer [];				//	Pixel buffer
	
	//-----------------------------------------------------------------------------

	//----
	//	SPRITE DATA
	private boolean		directColor;				//	Colors in direct values
	/**
	 * Read as a 16 bit little endian count; zero makes parseData return before any other section
	 * is read.
	 */
	private int			frameCount;					//	Number of sprite frames
	/**
	 * Allocated only when flag 0x02 is set; drawFrame reads it as the source X of a frame
	 * inside the shared group image.
	 */
	private byte		anchorX [];				//	X of each frame inside the shared image
	/**
	 * With flag 0x80000000 each Y takes two bytes, low byte at 2*i and high byte at 2*i+1;
	 * otherwise one byte per frame.
	 */
	private byte		anchorY [];				//	Y of each frame inside the shared image ( 1 or 2 bytes )
	/**
	 * Stored as signed bytes but always masked with 0xff on use, so sizes range from 0 to 255.
	 */
	byte				widths [];					//	Frame width
	byte				heights [];					//	Frame height
	/**
	 * Per frame, the number of part records in partRecords; partStarts holds the index of the first
	 * of them.
	 */
	private byte		partCounts [];				//	Part count of each frame
	private short		partStarts [];				//	First part record of each frame in partRecords
	/**
	 * Running sum of one signed byte per frame, so frameRecordStarts[i+1] is the total of the first i+1
	 * bytes; with bytes 1, 1, 2 it holds 0, 1, 2, 4, and each value times 4 is a byte position in
	 * frameRecords.
	 */
	private short		frameRecordStarts [];				//	Start of each frame's record in frameRecords
	/**
	 * In each 4 byte record, byte 0 is a signed spacing offset, byte 2 the advance and byte 3 the
	 * line height.
	 */
	private byte		frameRecords [];				//	Character metrics, 4 bytes per record
	/**
	 * Records are 4 bytes (frame index, signed x, signed y, transform) or, with extendedRecords, 6
	 * bytes (frame index, 16 bit x, 16 bit y, transform).
	 */
	private byte		partRecords [];				//	Part records of all frames
	private byte		cellFrameCounts [];				//	Number of records of each cell
	private short		cellStarts [];				//	First record of each cell in cellData
	/**
	 * In each 5 byte record, byte 0 is the low 8 bits of a frame number, byte 1 the duration, bytes 2 and
	 * 3 signed pivot offsets, and byte 4 holds transform bits in its low nibble and two more frame
	 * number bits in its top two bits.
	 */
	private byte		cellData [];				//	Cell records, 5 bytes each
	/**
	 * One palette per color set; an entry is null when parseData skipped that set, which makes
	 * unpackPixels return null for it.
	 */
	private int			colorTable [][];			//	Color table
	private int			groupCount;					//	Number of color sets
	private int         currentGroup;				//	Current color set
	/**
	 * Set when any palette entry is not fully opaque and passed to drawRGB when frames are drawn
	 * from raw pixels.
	 */
	private boolean		hasTransparency;			//	Has transparent pixel section
	/**
	 * At its initial value of -2, neither condition tested in createImages holds for a frame index
	 * of zero or more.
	 */
	private static int	alphaRampLimit = -2;			//	Frames up to this index get the alpha ramp
	private static int	spare = 0;
	/**
	 * Chooses the decoding branch in unpackPixels; for any value it does not know, the buffer is
	 * returned unchanged.
	 */
	private short		pixelFormat;				//	Compressed pixel data format
	/**
	 * Computed only for format 0x64F0, where each packed byte holds a palette index in its low
	 * bits and a run length above them.
	 */
	private int			indexMask, indexShift;			//	Mask and shift of palette index
	//	Compression data
	private byte		packedPixels [];			//	Compressed pixels of all frames
	/**
	 * Byte position of each frame's data inside packedPixels.
	 */
	private int			pixelOffsets [];				//	pixel data offsets of all frames
	/**
	 * Indexed [group][frame] when each frame has its own image, or [0][group] when a whole group
	 * shares one image.
	 */
	private Image		images [][];				//	Frame images
	/**
	 * Built from four little endian bytes of the data, plus bits that parseData forces from its
	 * readFlags argument.
	 */
	private int			flags;						//	Data flags
	private boolean 	extendedRecords;			//	Part records are 6 bytes with 16 bit offsets
//----

	//----
	//	TEXT LAYOUT
	static int			textWidth;					//	Width of the last measured text
	static int			textHeight;					//	Height of the last measured text
	static int			wrappedHeight;				//	Height of the last wrapped text
	private static int	lineCount;					//	Lines of the last wrapped text
	private int			lineSpacing = 0;			//	Extra space between lines
	private int			charSpacing = 0;			//	Extra space between characters
	/**
	 * drawWrappedText sets the pair to one line at a time and resets both to -1 afterwards;
	 * measureString and drawString honour them.
	 */
	private static int	rangeStart = -1;			//	First character to handle, -1 for all
	private static int	rangeEnd = -1;				//	End of the characters to handle, -1 for all
	/**
	 * Counts characters already revealed; drawString stops at it while typewriter is on and it is
	 * zero or more.
	 */
	public static int	revealIndex = -1;			//	Characters shown so far, -1 when finished
	private static int	revealLine;					//	Line holding the reveal position
	/**
	 * Once the reveal line reaches this index, drawWrappedText scrolls earlier lines out.
	 */
	private static int	visibleLines = 5;			//	Lines shown before the text scrolls
	static boolean		typewriter;					//	Reveal text step by step
//----
	
	//------------------------------------------------------------------------------
	//	Returns the colors of a character as int array
	final int[] getPixels(int frameIndex)
	{
		int width = widths[frameIndex ] & 0xff;
		int height = heights[frameIndex ] & 0xff;
		int[] pixels = new int [ width*height ];
	
		// unpackPixels writes into pixelBuffer, and makes it again when it is null.
		if(pixelBuffer == null)
			pixelBuffer = new int[128*128];
		// The pixels are copied out because the buffer is shared and is dropped on the next line.
		System.arraycopy((unpackPixels(frameIndex)), 0, pixels, 0, width*height);
		pixelBuffer = null;
		Profiler.update();
		return pixels;
	}
	//------------------------------------------------------------------------------
	//	Separates the colors, mask, and sprite data from a binary stream
	final void parseData( byte[] data, int offset,
		int fontGroupToLoad, int readFlags )
	{
		// Any exception, such as reading past the end of data, is caught at the end, leaving
		// fields filled only as far as parsing got.
		try
		{
		Profiler.update();
		directColor = false;

		//----------------
		//	SYSTEM FLAGS
		//----------------
		boolean hasColorMode = ( readFlags & 0x02 ) != 0;

		// The color mode byte adds one to offset, so every later field is read one byte further
		// on.
		if ( hasColorMode )
		{
			offset++;
			directColor = ( data[ offset - 1 ] & 0xff ) == 1;
		}

		//----
		//	These load flags force direct colors
		//----
		if ( ( readFlags & 0x08 ) != 0 ||
			 ( readFlags & 0x20 ) != 0 )
			directColor = true;

		//	Skip two header bytes
		offset++;
		offset++;
	
		//----
		//	Flags
		//----
		// The four flag bytes are little endian: the first byte is bits 0 to 7.
		flags = ( data[offset++] & 0xff ) + ( ( data[offset++ ] & 0xff ) << 8 ) +
					 ( ( data[offset++ ] & 0xff ) << 16 ) +
					 ( ( data[offset++ ] & 0xff ) << 24 );

		if ( ( readFlags & 0x10 ) != 0 )
			flags |= 0x40000000;
		//	No raw pixel drawing for these images
		if ( ( readFlags & 0x20 ) != 0 )
			flags |= 0x04000000;

		extendedRecords = ( flags & 0x00000400 ) != 0;
		//----------------
		//	FRAMES
		//----------------
		if ( ( flags & 0x00000001 ) != 0 )
		{
			//------------
			//	Read frames
			//------------
			frameCount = ( data[offset++] & 0xff ) + ( ( data[offset++] & 0xff ) << 8 );
			// An empty frame list ends parsing, so no parts, palettes or pixels are read.
			if (frameCount <= 0)
			{
				Profiler.update();
				return;
			}
			if( frameCount > 0 )
			{
				//--------
				//	Create the frame list
				//--------
				if ( ( flags & 0x00000002 ) != 0 )
				{
					//	Create frame position arrays
					anchorX = new byte [ frameCount ];

					//	Two bytes per Y value
					if ( ( flags & 0x80000000 ) != 0 )
						anchorY = new byte [ frameCount << 1 ];
					else
						anchorY = new byte [ frameCount ];
				}
				widths = new byte[frameCount];
				heights = new byte [frameCount];

				// Each frame entry is an optional X byte, one or two Y bytes, then width and
				// height; with flags 0x02 and 0x80000000 both set, that is 5 bytes per frame.
				for ( int i = 0; i < frameCount; ++i )
				{
					//	Position of frame in the shared image
					if ( ( flags & 0x00000002 ) != 0 )
					{
						anchorX [i] = data[offset++];

						if ( ( flags & 0x80000000 ) != 0 )
						{
							anchorY[ i << 1 ] = data[offset++];
							anchorY[ ( i << 1 ) + 1 ] = data[offset++];
						}
						else
							anchorY [i] = data[offset++];
					}
					widths[i] = data[offset++];
					heights[i] = data[offset++];
				}
			}
		}
	
		//----------------
		//	FRAME PARTS
		//----------------
		if ( ( flags & 0x00000100 ) != 0 )
		{
			//	Parts of frames
			int partCount = data[offset++] & 0xff;
			// Both counts in this section are 16 bit little endian.
			partCount += ( data[offset++] & 0xff ) << 8;
			
			if ( partCount > 0 )
			{
				// Records are copied whole, 6 or 4 bytes each, so their layout must match
				// extendedRecords.
				if (extendedRecords )
					partRecords = new byte[ partCount * 6 ];
				else
					partRecords = new byte [ partCount << 2 ];
				System.arraycopy( data, offset,
					partRecords, 0, partRecords.length );
				offset += partRecords.length;
			}
	
			if ( ( flags & 0x00008000 ) != 0 )
			{
				//	Metrics of each FRAME ( char )
				int frameRecordCount = (short)( ( data[offset++] & 0xff ) +
					( ( data[offset++] & 0xff ) << 8 ) );

				// Four bytes of metrics per record, matching the shift by 2 in getCharOffset and
				// getCharAdvance.
				frameRecords = new byte [ frameRecordCount << 2 ];
				for ( int i = 0; i < frameRecords.length; ++i )
					frameRecords [i] = data[offset++];
			}
			//	Part list of each frame
			int partListCount = ( data[offset++] & 0xff ) + ( ( data[offset++] & 0xff ) << 8 );
			
			if ( partListCount > 0 )
			{
				partCounts = new byte [ partListCount ];
				partStarts = new short [ partListCount];
				short offs = 0;
					
				if ((flags & 0x00008000) !=0)
				{
					// One extra entry so the first frame starts at 0 and each later entry is the
					// running sum.
					frameRecordStarts = new short[partListCount + 1];
					frameRecordStarts[0] = 0;
				}
				// Each frame entry is a count byte, a 16 bit offset and, when metrics are present,
				// one signed step byte added to the running start.
				for (int i = 0; i < partListCount; ++i)
				{
					partCounts[i] = data[offset++];
					partStarts[i] = (short)((data[offset++] & 0xff) +
						((data[offset++] & 0xff) << 8));
					if ((flags & 0x00008000) !=0 )
					{
						offs += data[offset++];
						frameRecordStarts[i + 1] = offs;
					}
				}
			}
		}
	
		//----------------
		//	CELLS
		//----------------
		if ( ( flags & 0x00010000 ) != 0 )
		{
			//	Cell records
			int cellRecordCount = (data[offset++] & 0xff) +
					((data[offset++] & 0xff) << 8);
			if ( cellRecordCount > 0 )
			{
				// Five bytes per cell record, the same stride that computeBounds and drawCell
				// use.
				cellData = new byte [ cellRecordCount * 5 ];
				System.arraycopy( data, offset,
					cellData, 0, cellData.length );
				offset += cellData.length;
			}
			//	Cells
			int cellCount = (data[offset++] & 0xff) +
					((data[offset++] & 0xff) << 8);
	
			if ( cellCount > 0 )
			{
				cellFrameCounts = new byte [ cellCount ];
				cellStarts = new short[cellCount ];

				// Each entry is three bytes: a record count and a 16 bit little endian first record
				// in cellData.
				for ( int i = 0; i < cellCount; ++i )
				{
					//	Number of records of the cell
					cellFrameCounts[i] = data[offset++];
					//	First record of the cell in cellData
					cellStarts[i] = (short)((data[offset++] & 0xff) +
						((data[offset++] & 0xff) << 8));
				}
			}
		}
		
		//----
		//	PALETTED IMAGE GROUPS
		//----
		if ( ( flags & 0x20000000 ) != 0 )
		{
			//	Image data template, patched with the palette of each group
			// 16 bit little endian
			int imageTemplateSize = (data[offset++] & 0xff) +
					((data[offset++] & 0xff) << 8);
			// The template is reused for every group: each pass overwrites its palette and mask
			// bytes and then builds an image from the whole array.
			byte [] imageTemplate = new byte [ imageTemplateSize ];
			System.arraycopy( data, offset, imageTemplate, 0,
				imageTemplate.length );
			offset += imageTemplate.length;
		
			//	Groups count
			groupCount = data[offset++] & 0xff;
			images = new Image[1][groupCount];

			//	Palette entry count
			int paletteSize = data[offset++] & 0xff;
			
			if ( paletteSize == 0 )
				paletteSize = 256;
			for ( int i = 0; i < groupCount; ++i )
			{
				Profiler.update();
				//	Palette data
				byte palette [] = new byte [ ( paletteSize * 3 ) + 4 ];
				System.arraycopy( data, offset, palette, 0,
					( paletteSize * 3 ) + 4 );
				offset += ( paletteSize * 3 ) + 4;
	
				byte transMask [] = new byte [ paletteSize + 4 ];
				System.arraycopy( data, offset, transMask, 0,
					paletteSize + 4 );
				offset += paletteSize + 4; 

				// Palette bytes land at position 41 and the mask 8 bytes after the palette ends;
				// with 16 entries the palette fills 41 to 92 and the 20 mask bytes fill 101 to
				// 120.
				System.arraycopy( palette, 0,
					imageTemplate, 41, palette.length );
				System.arraycopy( transMask, 0,
					imageTemplate, 41 + palette.length + 8, transMask.length );
				//	Create an image
				if ( images [0] [i] == null &&
						( fontGroupToLoad < 0 || 
						fontGroupToLoad == i ) )
					images [0] [i] = Image.createImage(imageTemplate, 0, imageTemplate.length);
			}
			// This layout has no per-frame pixel data, so parsing ends here; releaseDecodeBuffers
			// also clears the static pixelBuffer for all instances.
			releaseDecodeBuffers();
			Profiler.update();
			return;
		}
		//----------------
		//	COLOR SETS
		//----------------
		if ( ( flags & 0x01000000 ) == 0 )
		{
			Profiler.update();
			return;
		}

		short paletteFormat;
		
		// The 16 bit symbol selects how palette entries are decoded; for any other value, each
		// table stays filled with zeros and no palette bytes are read.
		paletteFormat = (short)((data[offset++] & 0xff) +
				((data[offset++] & 0xff) << 8));
		
		groupCount = data[offset++] & 0xff;
		
		int paletteSize = data[offset++] & 0xff;
		// A stored size of 0 stands for 256 entries, the most one byte can count.
		if ( paletteSize == 0 )
			paletteSize = 256;
		
		colorTable = new int[groupCount][ ];
		
		for ( int i = 0; i < groupCount; ++i )
		{
			colorTable[i] = new int[paletteSize];

			if ( paletteFormat == 0x4444 )	//	ARGB 4444
			{
				for ( int j = 0; j < paletteSize; ++ j )
				{
					int rgb = ( data[offset++] & 0xff ) +
						( ( data[offset++] & 0xff ) << 8 );

					//	Any entry that is not opaque marks the sprite as transparent
					if ( ( rgb & 0x0000f000 )
									 != 0x0000f000 )
						hasTransparency = true;

					// With direct colors, the raw 16 bit value is kept instead of being expanded.
					if(directColor)
						colorTable[i][j] = rgb & 0x0000ffff;
					else
					{				
						if ( fontGroupToLoad < 0 )
						{
							// Each 4 bit channel is copied into both nibbles of its byte, so
							// 0xF80C becomes 0xFF8800CC.
							colorTable[i][j] =
								( ( ( rgb & 0x0000f000 ) << 16 ) |
								( ( rgb & 0x0000f000 ) << 12 ) |
								( ( rgb & 0x00000f00 ) << 12 ) |
								( ( rgb & 0x00000f00 ) << 8 ) |
								( ( rgb & 0x000000f0 ) << 8 ) |
								( ( rgb & 0x000000f0 ) << 4 ) |
								( ( rgb & 0x0000000f ) << 4 ) |
								( rgb & 0x0000000f ) );
						}
						//	Only the requested color set is expanded
						else if (i == fontGroupToLoad )
						{
							colorTable[i][j] =
								( ( ( rgb & 0x0000f000 ) << 16 ) |
								( ( rgb & 0x0000f000 ) << 12 ) |
								( ( rgb & 0x00000f00 ) << 12 ) |
								( ( rgb & 0x00000f00 ) << 8 ) |
								( ( rgb & 0x000000f0 ) << 8 ) |
								( ( rgb & 0x000000f0 ) << 4 ) |
								( ( rgb & 0x0000000f ) << 4 ) |
								( rgb & 0x0000000f ) );
						}
						else
						{
							// Entries of sets that were not requested are still read, so offset
							// stays aligned with the data that follows.
							if ( ( readFlags & 0x04 ) != 0 )
								colorTable[i][j] = rgb & 0x0000ffff;	//	COLOR SET PRESERVE
							else
							{
								colorTable[i] = null;
								continue;
							}
						}
					}
				}
			}
			else if ( paletteFormat == 0x6505 ) //	RGB 565, magenta is transparent
			{
				// Each channel is moved to the top of its byte, so 0xFFFF becomes 0xFFF8FCF8; only
				// the exact value 0xF81F becomes fully transparent.
				for ( int j = 0; j < paletteSize; ++ j )
				{
					int rgb = ( data[offset++] & 0xff ) +
						( ( data[offset++] & 0xff ) << 8 );

					int alpha = 0xff000000;

					if ( rgb == 0xf81f )
					{
						alpha = 0;
						hasTransparency = true;
					}
				
					colorTable[i][j] =
							( alpha ) |
							( ( rgb & 0x0000f800 ) << 8 ) |
							( ( rgb & 0x000007e0 ) << 5 ) |
							( ( rgb & 0x0000001f ) << 3 );
				}
			}
			else if ( paletteFormat == (short) 0x8888 ) //	ARGB 8888
			{
				// Four little endian bytes per entry, stored as they are.
				for ( int j = 0; j < paletteSize; ++ j )
				{
					int rgb = ( data[offset++] & 0xff ) +
						( ( data[offset++] & 0xff ) << 8 ) +
						( ( data[offset++] & 0xff ) << 16 ) +
						( ( data[offset++] & 0xff ) << 24 );

					//	Any entry that is not opaque marks the sprite as transparent
					if ( ( rgb & 0xff000000 )
									 != 0xff000000 )
						hasTransparency = true;
					colorTable[i][j] = rgb;
				}
			}
			else if ( paletteFormat == 0x5515 ) //	ARGB 1555
			{
				// The top bit gives full or zero alpha, and each 5 bit channel is shifted to the
				// top of its byte.
				for ( int j = 0; j < paletteSize; ++ j )
				{
					int rgb = ( data[offset++] & 0xff ) +
						( ( data[offset++] & 0xff ) << 8 );

					int alpha = 0xff000000;

					if ( ( rgb & 0x00008000 )
								 != 0x00008000 )
					{
						alpha = 0;
						hasTransparency = true;
					}
				
					colorTable[i][j] =
							( alpha ) |
							( ( rgb & 0x00007c00 ) << 9 ) |
							( ( rgb & 0x000003e0 ) << 6 ) |
							( ( rgb & 0x0000001f ) << 3 );
				}
			}
		}
		//	Pixel format
		pixelFormat = (short)((data[offset++] & 0xff) +
				((data[offset++] & 0xff) << 8));
		
		// The index field is wide enough to hold size minus one; with 16 entries the loop runs 4
		// times, giving indexShift 4 and indexMask 15.
		if ( pixelFormat == 0x64F0 )
		{
			//	Search for index bits mask and shift 
			paletteSize--;

			indexShift = 0;
			indexMask = 1;

			while ( paletteSize > 0 )
			{
				paletteSize >>= 1;
				indexMask <<= 1;
				indexShift++;
			}
			indexMask--;
		}
		
		//	Store packed pixels of all frames
		if ( frameCount > 0 )
		{
			//	Read pixel compressed data of frames
			pixelOffsets = new int[ frameCount ];
			
			//	Calc pixel data size
			int pixelDataSize = 0;
		
			//	Get offsets and sizes of source data without consuming it
			int pos = offset;
			// The first pass only reads the 16 bit sizes to total them; with sizes 10 and 6,
			// pixelOffsets becomes 0 and 10 and packedPixels gets 16 bytes.
			for ( int i = 0; i < frameCount; ++i )
			{
				int srcSize = (short)
					((data[pos++] & 0xff) +
					( ( data[pos++] & 0xff ) << 8 ));
				pixelOffsets[i] = pixelDataSize;
				pos += srcSize;
				pixelDataSize += srcSize;
			}
			packedPixels = new byte[ pixelDataSize ];
			//	Get source data
			for ( int i = 0; i < frameCount; ++i )
			{
				// The second pass rereads the same size fields from offset and copies each frame's
				// bytes into place.
				int srcSize = (short)
					((data[offset++] & 0xff) +
					( ( data[offset++] & 0xff ) << 8 ));
				System.arraycopy( data, offset,
					packedPixels, pixelOffsets[i], srcSize );
				offset += srcSize;
			}
		}
		// With direct colors no images are built here; packedPixels and colorTable stay, so
		// drawFrame decodes frames at draw time.
		if(!directColor)
		{
			if(SpriteFont.pixelBuffer == null)
				SpriteFont.pixelBuffer = new int[128*128];

			//	Create frame images
			if ( fontGroupToLoad < 0 )
				for ( int j = 0; j < groupCount; ++j )
					createImages( j, 0, -1, -1 );
			else
				createImages( fontGroupToLoad, 0, -1, -1 );
			// Read flag 0x04 keeps the packed data and palettes, so createImages can be called
			// later for other color sets.
			if ( ( readFlags & 0x04 ) == 0 )
				releaseDecodeBuffers();
		}
		Profiler.update();
	}
		catch (Exception e)
		{
			//	Malformed data leaves the sprite partly loaded
		}
	}
	/**
	 * Frees the buffers used only for decoding; after this, unpackPixels returns null, and
	 * createImages builds nothing for frames not yet made.
	 */
	private void releaseDecodeBuffers()
	{
		packedPixels = null;
		pixelOffsets = null;
		colorTable = null;
		SpriteFont.pixelBuffer = null;
		Profiler.update();
	}

	//------------------------------------------------------------------------------
	//	Create images
	final void createImages( int groupIndex, int firstFrame,
		int lastFrame, int sourceGroup )
	{
		if ( frameCount == 0 )
			return;

		int last = frameCount - 1;

		// Allocated on first use with one slot per color set; each set's frame array is created
		// lazily below.
		if ( images == null )
			images = new Image[ groupCount ][];

		if ( images[groupIndex] == null )
			images[groupIndex] = new Image[ frameCount ];

		// unpackPixels reads colorTable[currentGroup], so the requested group is made current for
		// the loop and the previous one restored at the end.
		int backupGroup = this.currentGroup;
		this.currentGroup = groupIndex;
		Profiler.update();
		// Only frames whose image is still null are decoded, so calling again for the same group
		// does no repeated work.
		for ( int i = 0; i <= last; ++i )
		{
			//	Frame must be unpacked
			if ( images[groupIndex][i] == null )
			{
				//	Image dimensions
				int fw = (this.widths[i] & 0xff );
				int fh = (this.heights[i] & 0xff );

				//	Pixel colors
				int[ ] pixels;
		
				// Frames of zero width or height, or whose palette or packed data is gone, keep a
				// null image.
				if ( fw > 0 && fh > 0 && ( pixels = unpackPixels( i ) ) != null )
				{
					if ( i <= alphaRampLimit || alphaRampLimit == -1 )
					{
						int rowWidth = widths[i] & 0xffff;
						int rowCount = heights[i] & 0xffff;
						int alpha = 0;
						int delta = 0;
						int step = 0 / delta;
						int decay = delta >> 8;	//	8 bit fixed point
						int index = 0;
						for ( int ty = 0; ty < rowCount; ++ty )
						{
							for ( int tx = 0; tx < rowWidth; ++tx )
							{
								if ( ( pixels[ index ] & 0xff000000 ) != 0 || alpha == 0 )
									pixels[ index ] = pixels[ index ] & 0x00ffffff | alpha << 24;
								index++;
							}
							//--- Alpha changes only on the last lines
							if ( ty < rowCount - decay )
								alpha = 0;
							else
								alpha += step;
						}
					}
			
					//	Check whether any pixel is not opaque
					boolean hasAlpha = false;
			
					// Scans only the frame's own width*height pixels; the shared buffer is larger
					// than that.
					int fs = fw * fh;
			
					for ( int j = 0; j < fs; ++j )
					{
						if ( ( pixels[j] & 0xff000000 )
							!= 0xff000000 )
						{
							hasAlpha = true;
							break;
						}
					}

					// createRGBImage builds an immutable image from the array, so the shared buffer
					// can be overwritten by the next frame.
					images[groupIndex][i] = Image.createRGBImage( pixels, fw, fh, hasAlpha );
				}
			}
		}
		Profiler.update();
		this.currentGroup = backupGroup;
		Profiler.update();
	}
	
	//-----------------------------------------------------------------------------

	final void releaseGroup()
	{
		// Clears only the current group's images; other groups and the decode data are kept.
		if ( images != null && images[currentGroup] != null )
		{
			for ( int i = 0; i < frameCount; ++i )
				images[currentGroup][i] = null;

			images[currentGroup] = null;
			Profiler.update();
		}
	}
	
	//-----------------------------------------------------------------------------

	final void releaseData()
	{

		// frameCount, groupCount and anchorX and anchorY are left as they are.
		colorTable = null;
		packedPixels = null;
		pixelOffsets = null;
		images = null;
		widths = null;
		heights = null;
		partCounts = null;
		partStarts = null;
		frameRecordStarts = null;
		frameRecords = null;
		partRecords = null;
		cellFrameCounts = null;
		cellStarts = null;
		cellData = null;
		Profiler.update();
	}
	
	final int getCellDuration( int cellId, int offset )
	{
		// Byte 1 of record number cellStarts[cellId] + offset in cellData.
		return cellData[(cellStarts[cellId] + offset) * 5 + 1] & 0xff;
	}
	final int getCellFrameCount( int cellId )
	{
		return cellFrameCounts[cellId] & 0xff;
	}
	//--- returns the signed spacing offset of a character
	private int getCharOffset( int c )
	{
		// Frame metrics are found through frameRecordStarts; byte 0 is signed, so a negative offset
		// pulls the next character closer.
		c = frameRecordStarts[c] << 2;
		return frameRecords[c];
	}

	//--- returns the total character width
	final int getCharAdvance( int c )
	{
		c = frameRecordStarts[c] << 2;
		return frameRecords[c + 2] & 0xff;

	}

	final int getLineHeight( int c )
	{
		// Reads the metrics record of frame 0 whatever c is.
		c = frameRecordStarts[0] << 2;
		return frameRecords[ c + 3] & 0xff;
	}
	final int getPartWidth( int frameIndex, int partIndex )
	{
		// The record stride follows extendedRecords: 6 bytes per record or 4 bytes.
		int off = extendedRecords ?
			(partStarts[frameIndex] + partIndex) * 6 :
		 	 ( partStarts[frameIndex] + partIndex ) << 2;
		
		int partId = partRecords[ off ] & 0xff;
		
		return widths[ partId ] & 0xff;
	}
	
	final int getCellIndex( int cellId, int offset )
	{
		int index = cellStarts[cellId] + offset;

		int r = index * 5;
		int frameno = cellData[r] & 0xff;
		// The frame number has 10 bits: byte 0 as the low 8 bits and the top two bits of byte 4 as
		// bits 8 and 9, so 0x05 with 0x40 gives 0x105.
		return frameno | ((cellData[r + 4] & 0xc0 ) << 2);
	}
	
	//-----------------------------------------------------------------------------

	final void computeBounds( int[ ] b, int cellId, int offset,
		int x, int y, int flags, int pivotx, int pivoty )
	{	
		// Fills b with left, top, right and bottom of a cell frame after placing it at x, y around its
		// pivot.
		int index = cellStarts[ cellId ] + offset;

		int r = index * 5;
		// The top two bits of byte 4 are bits 8 and 9 of the frame number
		int frameno = cellData[r] & 0xff;
		int highBits = cellData[r + 4] & 0xc0;
		frameno |= highBits << 2;

		//	Pivot taken from the cell record
		if ( ( flags & 0x20 ) != 0 )
		{
			pivotx = 0;
			pivoty = 0;

			if ( ( flags & 0x01 ) != 0 )
				pivotx += cellData[ index * 5 + 2 ];
			else
				pivotx -= cellData[ index * 5 + 2 ];

			if ( ( flags & 0x02 ) != 0 )
				pivoty += cellData[ index * 5 + 3 ];
			else
				pivoty -= cellData[ index * 5 + 3 ];
		}

		// XOR combines the record's transform bits with the caller's, so mirroring twice cancels
		// out.
		flags ^= cellData[ index * 5 + 4 ] & 0x0f;
		
		int partCount = partCounts[ frameno ] & 0xff;
		int x0 = 0;
		int y0 = 0;
		int width = 0;
		int height = 0;
		
		// The box is the union of all part rectangles and starts as an empty box at the origin, so
		// the origin always lies inside it; parts at x -3 width 5 and x 4 width 2 give x0 -3 and
		// width 9.
		for ( int i = 0; i < partCount; ++i )
		{
			if ( extendedRecords )
			{
				int partRecord = partStarts[ frameno ] + i;
				int off = ( partRecord * 6 );
				// In 6 byte records the high byte is signed, as in drawFrame, so x and y range
				// from -32768 to 32767.
				b[ 0 ] = (partRecords[off + 1] & 0xff) +
						 ( partRecords[off + 2] << 8);
				b[ 1 ] = (partRecords[off + 3] & 0xff) +
						 ( partRecords[off + 4] << 8 );
			}
			else
			{
				// In 4 byte records the offsets are signed bytes, -128 to 127.
				b[ 0 ] = partRecords[ ( ( partStarts[ frameno ] + i ) << 2 ) + 1 ];
				b[ 1 ] = partRecords[ ( ( partStarts[ frameno ] + i ) << 2 ) + 2 ];
			}
			b[ 2 ] = b[ 0 ] + getPartWidth( frameno, i );
			int partPos = partStarts[ frameno ] + i;
			partPos = extendedRecords ? 
				partPos * 6 : partPos << 2;
			b[ 3 ] = b[ 1 ] + (heights[ partRecords[ partPos ] & 0xff ] & 0xff);

			if ( b[0] < x0 )
			{
				width += x0 - b[0];
				x0 = b[0];
			}
			
			if ( b[1] < y0 )
			{
				height += y0 - b[1];	
				y0 = b[1];
			}
			
			if ( b[2] > x0 + width )
				width = b[2] - x0;
			
			if ( b[3] > y0 + height )
				height = b[3] - y0;
		}
		
		// When mirrored, the pivot is measured from the far edge of the box instead of the near
		// one.
		if ( ( flags & 0x01 ) != 0 )
			pivotx += x0 + width;
		else
			pivotx -= x0;
			
		if ( ( flags & 0x02 ) != 0 )
			pivoty += y0 + height;
		else
			pivoty -= y0;
		

		b[ 0 ] = x - pivotx;
		b[ 1 ] = y - pivoty;
		b[ 2 ] = b[ 0 ] + width;
		b[ 3 ] = b[ 1 ] + height;
	}
	
	final void drawCell( Graphics g, int cellId, int offset,
		int x, int y, int flags, int pivotx, int pivoty )
	{
		// The record's own pivot replaces pivotx and pivoty and is subtracted from the position
		// before the parts are drawn.
		int index = cellStarts[ cellId ] + offset;
		int r = index * 5;
		// The top two bits of byte 4 are bits 8 and 9 of the frame number
		int frameno = cellData[r] & 0xff;
		int highBits = cellData[r + 4] & 0xc0;
		frameno |= highBits << 2;

		//	Pivot comes from the cell record
		if ( ( flags & 0x01 ) != 0 )
			pivotx = cellData[ index * 5 + 2 ];
		else
			pivotx = -cellData[ index * 5 + 2 ];
		x-=pivotx;

		if ( ( flags & 0x02 ) != 0 )
			pivoty = cellData[ index * 5 + 3 ];
		else
			pivoty = -cellData[ index * 5 + 3 ];
			
		y-=pivoty;
		
		// The combined flags are passed down, so a mirrored cell mirrors every part inside it.
		flags ^= cellData[ index * 5 + 4 ] & 0x0f;
		drawFrame(g, frameno, x, y,flags, 0, 0);
	}

	private void drawFrame( Graphics g, int frameIndex,
		int x, int y, int flags, int px, int py )
	{
		// Each part is placed relative to x, y; under a mirror bit its offset is subtracted
		// instead of added.
		int partCount = partCounts[ frameIndex ] & 0xff;

		for ( int i = 0; i < partCount; ++i )
		{
			int pos = 0;
			int imageIndex = 0;
			int transform = 0;
			int partX;
			int partY;
			if (extendedRecords )
			{
				// In 6 byte records the high byte is not masked, so offsets range from -32768 to
				// 32767.
				pos =
					(partStarts[ frameIndex ] + i) * 6;
				transform =
					partRecords[ pos + 5] & 0xff;

				imageIndex =(partRecords[ pos ] & 0xff);
				// The top two transform bits extend the image index past 255, just as in the cell
				// records.
				imageIndex |= (transform & 0xc0) << 2;

				if ( ( flags & 0x01 ) != 0 )
					partX = x - ((partRecords[ pos + 1] & 0xff) + (partRecords[ pos + 2 ] << 8));
				else
					partX = x + ((partRecords[ pos + 1] & 0xff) + (partRecords[ pos + 2 ] << 8));

				if ( ( flags & 0x02 ) != 0 )
					partY = y - ((partRecords[ pos + 3] & 0xff) + (partRecords[ pos + 4 ] << 8));
				else
					partY = y + ((partRecords[ pos + 3] & 0xff) + (partRecords[ pos + 4 ] << 8));
			}
					
			else
			{
				pos =
					(partStarts[ frameIndex ] + i) << 2;
				transform = partRecords[ pos + 3] & 0xff;

				imageIndex =(partRecords[ pos ] & 0xff);
				imageIndex |= (transform & 0xc0) << 2;

				if ( ( flags & 0x01 ) != 0 )
					partX = x - partRecords[ pos + 1 ];
				else
					partX = x + partRecords[ pos + 1 ];

				if ( ( flags & 0x02 ) != 0 )
					partY = y - partRecords[ pos + 2 ];
				else
					partY = y + partRecords[ pos + 2 ];
			}
			// Transform bit 0x10 marks a nested frame: it is drawn by recursion with the combined
			// flags instead of as an image.
			if ( ( transform & 0x10 ) != 0 )
			{
				drawFrame( g, imageIndex, partX, partY,
					flags ^ ( transform & 0x0f ), px, py );
				continue;
			}
			// A mirrored part is moved back by its own size so the flipped image covers the span
			// it would cover unflipped.
			if ( ( flags & 0x01 ) != 0 )
				partX -= widths[ imageIndex ] & 0xff;

			if ( ( flags & 0x02 ) != 0 )
				partY -= heights[ imageIndex ] & 0xff;
			int drawFlags = flags ^ ( transform & 0x0f );

			// When Profiler.skipDrawing is set, positions are still worked out but nothing is
			// drawn.
			if(!Profiler.skipDrawing)
			{
				int w = 0;
				int h = 0;

				if ( ( this.flags & 0x00000001 ) != 0 )
				{
					w = widths[ imageIndex ] & 0xff;
					h = heights[ imageIndex ] & 0xff;

					// Parts of zero width or height are skipped.
					if ( w <= 0 || h <= 0 )
						continue;
				}

				Image image = null;
				
				//	One image per frame
				if ( ( this.flags & 0x01000000 ) != 0 )
				{
					if ( this.images != null &&
						 this.currentGroup < this.images.length &&
						 this.images[this.currentGroup] != null )
						image = this.images[this.currentGroup][imageIndex];
				}
				//	One shared image per group
				else if ( ( this.flags & 0x20000000 ) != 0 )
				{

					image = this.images[ 0 ][ this.currentGroup ];

					if ( image == null )
						continue;
				}
				else
				{
					// With neither image layout flag set, nothing is drawn.
					continue;
				}

				if ( image == null )
				{
					// Without an image the frame is decoded on every draw, unless flag 0x04000000
					// forbids it; decoding returns null once the buffers are released.
					if ( ( this.flags & 0x04000000 ) == 0 )
					{
						int[ ] c = null;

						if ( ( c = unpackPixels( imageIndex ) ) != null )
							g.drawRGB( c, 0, w, partX, partY, w, h,
										this.hasTransparency );
					}
				}
				else
				{
					int srcX = 0;
					int srcY = 0;
					// In the shared group image each frame is a w by h region whose corner comes
					// from anchorX and anchorY.
					if ( ( this.flags & 0x20000000 ) != 0 )
					{
						if ( ( this.flags & 0x00000002 ) != 0 )
						{
							srcX = this.anchorX[ imageIndex ] & 0xff;
							//	2 bytes of Y values
							if ( ( this.flags & 0x80000000 ) != 0 )
								srcY = (this.anchorY[ imageIndex << 1 ] & 0xff) |
									    ((this.anchorY[ ( imageIndex << 1 ) + 1 ] & 0xff) << 8);
							else
								srcY = this.anchorY[ imageIndex ] & 0xff;
						}
					}

					// Bit 0x01 alone maps to TRANS_MIRROR, bit 0x02 alone to TRANS_MIRROR_ROT180,
					// which is a vertical flip, and both bits to TRANS_ROT180; anchor 0 places the
					// region by its top left corner.
					if ( ( drawFlags & 0x01 ) != 0 )
					{
						if ( ( drawFlags & 0x02 ) != 0 )
							g.drawRegion( image, srcX, srcY, w, h,
								Sprite.TRANS_ROT180, partX, partY, 0 );
						else
							g.drawRegion( image, srcX, srcY, w, h,
								Sprite.TRANS_MIRROR, partX, partY, 0 );
					}
					else if ( ( drawFlags & 0x02 ) != 0 )
						g.drawRegion( image, srcX, srcY, w, h,
							Sprite.TRANS_MIRROR_ROT180, partX, partY, 0 );
					else
						g.drawRegion( image, srcX, srcY, w, h,
							Sprite.TRANS_NONE, partX, partY, 0 );
				}
			}
		}
	}
	
	//-----------------------------------------------------------------------------
	//	Decompress color indices
	
	private int[] unpackPixels( int imageIndex )
	{
		// Returns null after releaseDecodeBuffers, which callers treat as nothing to draw.
		if ( this.packedPixels == null ||
			 this.pixelOffsets == null )
			return null;	
		
		//	Image dimensions
		int width = widths[ imageIndex ] & 0xff;
		int height = heights[ imageIndex ] & 0xff;
		
		//	Output pixel colors
		if ( SpriteFont.pixelBuffer == null )
			SpriteFont.pixelBuffer = new int[128*128];
		int[ ] c = SpriteFont.pixelBuffer;
		
		//	Palette of the current color set
		int palette[ ] = colorTable[ currentGroup ];
		
		if ( palette == null )
			return null;
		
		// Reading starts at the frame's own offset in the shared packed data.
		byte b[] = this.packedPixels;	//	Input data
		int i = this.pixelOffsets[imageIndex] ;									//	index of input data
		int k = 0;											//	Index of the output pixel
		
		//	Decompress the packed pixels
		int pixelCount = width * height;
		
		// Each byte is a run: the low bits are the palette index and the high bits are the length
		// minus one; with indexShift 4, byte 0x23 gives three pixels of color 3.
		if ( pixelFormat == 0x64F0 )
		{
			while ( k < pixelCount )
			{
				int packed = b[i++] & 0xff;
				int color = palette[ packed & indexMask ];
				int count = packed >> indexShift;
				
				while ( count-- >= 0 )
					c[k++] = color;
			}
		}
		else if ( pixelFormat == 0x27f1 )
		{
			// A byte above 127 is a run of byte-128 pixels in the color named by the next byte;
			// any other byte is itself the index of a single pixel; so 0x83 0x07 gives three
			// pixels of color 7.
			while ( k < pixelCount )
			{
				int count = 0;
				int color = 0;
				
				if ( ( count = b[i++] & 0xff ) > 127 )
				{
					color = palette[b[i++] & 0xff];
					count -= 128;
					
					while ( count-- > 0 )
						c[k++] = color;
				}
				else
					c[k++] = palette[count];
			}		
		}
		else if ( pixelFormat == 0x56f2 )
		{
			// A byte above 127 is followed by byte-128 literal indices; any other byte is a run
			// length followed by one index; so 0x04 0x02 gives four pixels of color 2.
			while ( k < pixelCount )
			{
				int count = 0;
				int color = 0;
				
				if ( ( count = b[i++] & 0xff ) > 127 )
				{
					count -= 128;
					
					while ( count-- > 0 )
						c[k++] = palette[b[i++] & 0xff];
				}
				else
				{
					color = palette[b[i++] & 0xff];
					
					while ( count-- > 0 )
						c[k++] = color;
				}
			}		
		}	
		else if ( pixelFormat == 0x1600 )
		{
			// Two 4 bit indices per byte, high nibble first.
			while ( k < pixelCount )
			{
				c[k++] = palette[( b[i] >> 4 ) & 0x0f];
				c[k++] = palette[b[i] & 0x0f];
				++i;
			}
		}	
		else if ( pixelFormat == 0x0400 )
		{
			// Four 2 bit indices per byte, most significant pair first.
			while ( k < pixelCount )
			{
				c[k++] = palette[( b[i] >> 6 ) & 0x03];
				c[k++] = palette[( b[i] >> 4 ) & 0x03];
				c[k++] = palette[( b[i] >> 2 ) & 0x03];
				c[k++] = palette[( b[i] ) & 0x03];
				++i;
			}
		}	
		else if ( pixelFormat == 0x0200 )
		{
			// Eight 1 bit indices per byte, most significant bit first.
			while ( k < pixelCount )
			{
				c[k++] = palette[( b[i] >> 7 ) & 0x01];
				c[k++] = palette[( b[i] >> 6 ) & 0x01];
				c[k++] = palette[( b[i] >> 5 ) & 0x01];
				c[k++] = palette[( b[i] >> 4 ) & 0x01];
				c[k++] = palette[( b[i] >> 3 ) & 0x01];
				c[k++] = palette[( b[i] >> 2 ) & 0x01];
				c[k++] = palette[( b[i] >> 1 ) & 0x01];
				c[k++] = palette[( b[i] ) & 0x01];
				++i;
			}
		}	
		else if ( pixelFormat == 0x5602 )
		{
			// One palette index per byte.
			while ( k < pixelCount )
			{
				c[k++] = palette[b[i++] & 0xff];
			}
		}	
		// The shared buffer is returned, so its contents hold only until the next decode and its
		// length is the buffer size, not width*height.
		return c;
	}

	//-----------------------------------------------------------------------------

	final void setGroup( int group )
	{
		currentGroup = group;
		// A group at or past groupCount falls back to set 0.
		if ( currentGroup >= groupCount )
			currentGroup = 0;
	}

	final void setLineSpacing( int spacing )
	{
		lineSpacing = spacing;
	}

	final void setCharSpacing( int spacing )
	{
		charSpacing = spacing;
	}

	//-----------------------------------------------------------------------------

	//	Maps a character code to its font frame index
	private static final int toFontIndex(int c)
	{
		// A fixed set of codes is sent to slots 64 and 98 to 111; other codes from 191 up are
		// shifted so 191 becomes 65, after lowercase 224 to 255 is folded onto 192 to 223, so 233
		// becomes 75.
		if (c == 161)
			c = 64;
		else if (c == 286)
			c = 98;
		else if (c == 304)
			c = 99;
		else if (c == 350)
			c = 100;
		else if (c == 260)
			c= 101;
		else if (c == 262)
			c = 102;
		else if (c == 280)
			c = 103;
		else if (c == 321)
			c = 104;
		else if (c == 323)
			c = 105;
		else if (c == 346)
			c = 106;
		else if (c == 377)
			c = 107;
		else if (c == 379)
			c = 108;
		else if (c == 176)
			c = 109;
		else if (c == 186)
			c = 110;
		else if (c == 170)
			c = 111;
		else if (c >= 191 )
		{
			if (c >= 224 && c <= 255)
				c -= 32;
			c = c - 191 + 65;
		}
		else if (c > 32)
		{
			// ASCII is folded to upper case and then lowered by 32, so both 'A' and 'a' become 33.
			if (c >= 97 && c <= 122) //a - z to upper case
				c -= 32;
			c -= 32;
		}
		// Codes of 32 and below are returned unchanged.
		return c;
	}

	//-----------------------------------------------------------------------------
	//	Measures text into textWidth and textHeight
	//	'|' starts a new line, '^' is followed by a color set digit
	final void measureString( String text )
	{
		// Height starts at one line, and each '|' adds lineSpacing plus another line height; width
		// is the widest line.
		textWidth = 0;
		textHeight = getLineHeight( 0 );
		int lineWidth = 0;
		int start = rangeStart >= 0 ? rangeStart : 0;
		int end = rangeEnd >= 0 ? rangeEnd : text.length();
		for ( int i = start; i < end; ++i )
		{
			char ch = text.charAt( i );
			// A space advances by the width of frame 0's metrics, not by a character of its own.
			if ( ch == ' ' )
				lineWidth += charSpacing + getCharAdvance( 0 );
			else if ( ch == '|' )
			{
				if ( lineWidth > textWidth )
					textWidth = lineWidth;
				lineWidth = 0;
				textHeight += lineSpacing + getLineHeight( 0 );
			}
			else if ( ch == '^' )
				++i;
			else
			{
				int index = toFontIndex( ch );
				// Each character adds spacing, advance and its signed offset; with advance 6,
				// offset -1 and spacing 0 it adds 5.
				lineWidth += charSpacing + getCharAdvance( index ) + getCharOffset( index );
			}
		}
		if ( lineWidth > textWidth )
			textWidth = lineWidth;
	}

	static void startReveal()
	{
		revealIndex = 0;
	}

	static void advanceReveal( String text, boolean unused )
	{
		// Reveals 12 more characters per call; at the end it marks the reveal done and puts
		// revealLine on the last line of the last wrapped text.
		if ( ( revealIndex += 12 ) >= text.length() )
		{
			revealIndex = -1;
			revealLine = lineCount - 1;
		}
	}

	static boolean isRevealDone()
	{
		if ( revealIndex == -1 )
			return true;
		return false;
	}

	final void getStringBounds( int[ ] b, String text, int x, int y )
	{
		b[ 0 ] = x;
		b[ 1 ] = y;
		// measureString overwrites the static textWidth and textHeight before they are read here.
		measureString( text );
		b[ 2 ] = b[ 0 ] + textWidth;
		b[ 3 ] = b[ 1 ] + textHeight;
	}

	final void drawString( Graphics g, String text, int x, int y, int anchor )
	{
		// The start Y is shifted by the signed third byte of the first part record.
		int drawY = y - partRecords[ 2 ];
		// Only HCENTER, VCENTER, RIGHT and BOTTOM need the text size; width 40 with HCENTER
		// moves x back by 20.
		if ( ( anchor & ( Graphics.HCENTER | Graphics.VCENTER | Graphics.RIGHT | Graphics.BOTTOM ) ) != 0 )
		{
			measureString( text );
			if ( ( anchor & Graphics.RIGHT ) != 0 )
				x -= textWidth;
			else if ( ( anchor & Graphics.HCENTER ) != 0 )
				x -= textWidth >> 1;

			if ( ( anchor & Graphics.BOTTOM ) != 0 )
				drawY -= textHeight;
			else if ( ( anchor & Graphics.VCENTER ) != 0 )
				drawY -= textHeight >> 1;
		}
		int cx = x;
		int cy = drawY;
		int start = rangeStart >= 0 ? rangeStart : 0;
		int end = rangeEnd >= 0 ? rangeEnd : text.length();
		// While a typewriter reveal is in progress, drawing stops at the revealed character count.
		if ( typewriter && revealIndex >= 0 )
			end = end > revealIndex ? revealIndex : end;

		for ( int i = start; i < end; ++i )
		{
			char ch = text.charAt( i );
			if ( ch == ' ' )
				cx += charSpacing + getCharAdvance( 0 );
			else if ( ch == '|' )
			{
				cx = x;
				cy += lineSpacing + getLineHeight( 0 );
			}
			else if ( ch == '^' )
			{
				++i;
				// The digit after '^' sets the color set for this and all later drawing, since
				// currentGroup is not restored.
				currentGroup = text.charAt( i ) - '0';
			}
			else
			{
				int index = toFontIndex( ch );
				// Every character is drawn unmirrored from the current pen position.
				drawFrame( g, index, cx, cy, 0, 0, 0 );
				cx += charSpacing + getCharAdvance( index ) + getCharOffset( index );
			}
		}
	}

	//	Wraps text to maxWidth and draws it unless measureOnly is set; returns the text height
	final int drawWrappedText( Graphics g, String text, int x, int y,
		int maxWidth, int anchor, int measureOnly )
	{
		int length = text.length();
		// breaks holds the end index of each line, so the text can have at most 150 lines.
		int[ ] breaks = new int[ 150 ];
		int lineStep = lineSpacing + getLineHeight( 0 );
		int lines = 0;
		int lineWidth = 0;
		int widthBeforeSpace = 0;
		for ( int i = 0; i < length; ++i )
		{
			char ch = text.charAt( i );
			if ( ch == ' ' )
			{
				// Each space is a candidate break for the current line, and the width before it is
				// remembered for wrapping.
				widthBeforeSpace = lineWidth;
				breaks[ lines ] = i;
				lineWidth += charSpacing + getCharAdvance( 0 );
			}
			else if ( ch == '|' )
			{
				lineWidth = 0;
				widthBeforeSpace = 0;
				// '|' always ends the line, whatever its width.
				breaks[ lines++ ] = i;
			}
			else if ( ch == '^' )
				++i;
			else
			{
				int index = toFontIndex( ch );
				// When a character goes past maxWidth, the line breaks at the last space and the
				// next line starts with the width after it: with 30 before the space, spacing 0
				// and a total of 52, the new line starts at 22.
				if ( ( lineWidth += charSpacing + getCharAdvance( index ) + getCharOffset( index ) ) > maxWidth )
				{
					//	Break at the last space
					lineWidth = lineWidth - widthBeforeSpace - charSpacing;
					widthBeforeSpace = 0;
					lines++;
				}
			}
		}
		breaks[ lines++ ] = length;
		lineCount = lines;
		// No spacing follows the last line: 3 lines of height 10 with spacing 7 give 3*17-7 = 44.
		wrappedHeight = lineStep * lines - lineSpacing;
		if ( measureOnly == 0 )
		{
			if ( ( anchor & Graphics.VCENTER ) != 0 )
				y -= wrappedHeight >> 1;
			else if ( ( anchor & Graphics.BOTTOM ) != 0 )
				y -= wrappedHeight;

			for ( int line = 0; line < lineCount; ++line )
			{
				// Each line runs from the character after the previous break up to its own break,
				// so the space or '|' that caused the break is not drawn.
				rangeStart = line > 0 ? breaks[ line - 1 ] + 1 : 0;
				rangeEnd = breaks[ line ];
				int lineY = y + line * lineStep;
				// Only lines that overlap the band from 0 to 320 in Y are drawn.
				if ( lineY + lineStep > 0 && lineY < 320 )
				{
					if ( typewriter )
					{
						// The line holding revealIndex becomes revealLine; once it reaches
						// visibleLines, earlier lines are skipped and the rest move up so it stays
						// in view.
						if ( revealIndex >= rangeStart && revealIndex <= rangeEnd )
							revealLine = line;
						//	Scroll so the reveal line stays visible
						if ( revealLine >= visibleLines )
						{
							int scroll = revealLine - visibleLines;
							if ( line < scroll )
								continue;
							lineY -= lineStep * scroll;
						}
					}
					// The anchor keeps HCENTER, LEFT and RIGHT and gains TOP, so drawString only
					// measures the current line when it has to centre it or align it right.
					drawString( g, text, x, lineY, anchor & ( Graphics.HCENTER | Graphics.LEFT | Graphics.RIGHT ) | Graphics.TOP );
				}
			}
			// Resetting the range lets later measure and draw calls cover whole strings again.
			rangeStart = -1;
			rangeEnd = -1;
		}
		return wrappedHeight;
	}

	final void drawBlock( Graphics g, String text, int x, int y, int maxWidth, int anchor )
	{
		drawWrappedText( g, text, x, y, maxWidth, anchor, 0 );
	}

	final int getWrappedHeight( String text, int unused )
	{
		// Measures with a fixed width of 220 and measureOnly set, so the null Graphics is never
		// used; it also updates lineCount, which advanceReveal reads.
		return drawWrappedText( null, text, 0, 0, 220, Graphics.TOP | Graphics.LEFT, 1 );
	}
}
