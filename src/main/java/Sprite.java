/*
 * Loads a packed sprite sheet from a byte array into frame tables, part lists, animation cells,
 * palettes and packed pixel data. It turns each frame into an Image by decoding palette indices
 * into a shared buffer and wrapping them in an in-memory indexed PNG. Frames are drawn from part
 * lists and cells with XOR-combined flip flags. The same tables serve as a bitmap font, with glyph
 * advances taken from frame records for measuring, drawing and word-wrapping text. load must run
 * before any draw or measure call. Much state is static and shared by all instances: the pixel
 * buffer, the PNG buffer with its cached header and palette, and the layout from the last
 * layoutText call, which drawTextWrapped reuses.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite
{
    /**
     * Shared by every sheet. unpackPixels writes one palette index per pixel here, row by row, and
     * encodePng reads it back, so only one frame is decoded at a time. load creates it with 10240
     * bytes when it is null, and releaseBuffers sets it back to null.
     */
    public static byte[] pixelBuffer;
    /**
     * When true, load reads the pixel data but builds no frame images.
     */
    public boolean directColor;
    /**
     * Read from the header only when flag bit 1 is set. Each palette row of frameImages holds
     * twice this many slots, with mirrored images in the second half.
     */
    public int frameCount;
    /**
     * Present only with header flag bit 2. drawPixels reads these as source offsets into the frame
     * image. With flag 0x80000000 set, anchorY is read as two bytes per frame, starting at
     * frameIdx*2.
     */
    public byte[] anchorX;
    public byte[] anchorY;
    /**
     * Read through &255, so sizes run 0 to 255. A zero width or height makes decodeFrame return
     * null for that frame.
     */
    public byte[] widths;
    public byte[] heights;
    /**
     * One entry per part list: the number of part records, with partStarts giving the first
     * record's index counted in records, not bytes.
     */
    public byte[] partCounts;
    public short[] partStarts;
    /**
     * Holds partListCount+1 running totals, so list i owns frame records from entry i up to entry
     * i+1.
     */
    public short[] frameRecordStarts;
    public byte[] frameRecords;
    /**
     * Records of 4 or 6 bytes. Byte 0 is the low byte of the part id and the last byte holds
     * flags: the low 4 bits are transform bits, bit 16 marks a nested part list, and the top two
     * bits are id bits 8 and 9.
     */
    public byte[] partRecords;
    public byte[] cellFrameCounts;
    public short[] cellStarts;
    public byte[] cellData;
    /**
     * ARGB colours indexed as [palette][entry]. The decoders below fill them from the stored
     * format.
     */
    public int[][] palettes;
    public int paletteCount;
    /**
     * Chooses the palette that unpackPixels checks, that decodeFrame encodes with, and that
     * drawPixels takes images from. buildFrames swaps it temporarily, and drawText's '^' code
     * overwrites it.
     */
    private int currentPalette;
    public short pixelFormat;
    /**
     * Set only for pixel format 25840, from the palette size, and used by unpackPixels to split
     * each byte into an index and a run length.
     */
    public int bitMask;
    public int bitShift;
    public byte[] packedPixels;
    public int[] pixelOffsets;
    /**
     * Indexed as [palette][frame] when the palette flag is set. Slots from frameCount upward hold
     * horizontally mirrored frames.
     */
    public Image[][] frameImages;
    public int flags;
    /**
     * Chosen by header bit 0x400. It sets the part record stride to 6 with 16-bit offsets, or to 4
     * with signed byte offsets.
     */
    public boolean sixByteRecords;
    /**
     * Extra pixels added between lines and after every glyph or space by all the text routines.
     */
    public int lineSpacing = 0;
    public int charSpacing = 0;
    /**
     * Outputs of measureText, read by drawText for alignment.
     */
    public static int textWidth;
    public static int textHeight;
    public static int wrappedHeight;
    /**
     * When not -1, these bound the character range that measureText and drawText process. The
     * layout routines set them per line and reset both to -1 afterwards.
     */
    public static int lineStart = -1;
    public static int lineEnd = -1;
    /**
     * lineCount, lineHeight, blockHeight, lineBreaks and lastText are written together at the end
     * of layoutText and read by drawTextWrapped.
     */
    public static int lineCount;
    public static int lineHeight;
    public static int blockHeight;
    public static int[] lineBreaks = new int[150];
    public static String lastText;
    // PNG chunk names (IHDR, PLTE, tRNS, IDAT, IEND), IHDR tail, signature and the IEND chunk
    public static final byte[] pngTemplate = new byte[] {
            0x49, 0x48, 0x44, 0x52,
            0x50, 0x4c, 0x54, 0x45,
            0x74, 0x52, 0x4e, 0x53,
            0x49, 0x44, 0x41, 0x54,
            0x49, 0x45, 0x4e, 0x44,
            0x08, 0x03, 0x00, 0x00,
            0x00, -119,
            0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a,
            0x00, 0x00, 0x00, 0x00,
            0x49, 0x45, 0x4e, 0x44,
            -82, 0x42, 0x60, -126 };
    /**
     * Holds one whole PNG at a time. Bytes from the previous encodePng call are deliberately left
     * in place so the cached header and palette chunks can be skipped.
     */
    public static byte[] pngBuffer = new byte[10240];
    public static int pngPos;
    /**
     * Position of the current chunk's type field; the CRC of each chunk covers its type and data
     * from here.
     */
    public static int chunkStart;
    /**
     * lastWidth, lastHeight and lastPalette are the cache keys that decide whether encodePng
     * rewrites the header and palette chunks.
     */
    public static int lastWidth;
    public static int lastHeight;
    /**
     * Byte length of the palette chunk plus any transparency chunk written last time, so an
     * unchanged palette can be stepped over.
     */
    public static int paletteBytes;
    /**
     * Filled on first use by initCrcTable.
     */
    public static int[] crcTable = null;
    public static int[] lastPalette;

    /**
     * Parses a sheet from input at offset; all multi-byte values are little-endian. In opts, bit 2
     * means a leading colour-mode byte (1 sets directColor), bit 8 forces directColor, bit 16 sets
     * 0x40000000 in flags, and bit 4 keeps the packed data after images are built. With directColor
     * set no frame images are built. A negative pal builds every palette. Any exception ends parsing
     * and leaves the sheet partly filled.
     */
    public final void load(byte[] input, int offset, int pal, int opts)
    {
        try
        {
            // o is the single read cursor. Each section advances it, so the sections must appear
            // in the input in exactly the order they are read here.
            int o = offset;
            directColor = false;

            if ((opts & 2) != 0)
            {
                directColor = (input[o++] & 255) == 1;
            }

            if ((opts & 8) != 0)
            {
                directColor = true;
            }

            // The two bytes after the optional mode byte are skipped unread.
            o++;
            o++;

            // Flag bits tested below: 1 frame sizes, 2 anchors, 256 part data, 32768 frame
            // records, 65536 cells, 16777216 palettes and pixels, and 0x400 six-byte part records.
            int f = (input[o++] & 255) + ((input[o++] & 255) << 8) + ((input[o++] & 255) << 16) + ((input[o++] & 255) << 24);

            flags = f;

            if ((opts & 16) != 0)
            {
                flags |= 0x40000000;
            }

            sixByteRecords = (f & 0x400) != 0;

            if ((f & 1) != 0)
            {
                frameCount = (input[o++] & 255) + ((input[o++] & 255) << 8);

                // The count is unsigned, so only zero takes this branch. It returns before any
                // later section is read.
                if (frameCount <= 0)
                {
                    return;
                }

                if (frameCount > 0)
                {
                    if ((f & 2) != 0)
                    {
                        anchorX = new byte[frameCount];
                        anchorY = new byte[frameCount];
                    }

                    widths = new byte[frameCount];
                    heights = new byte[frameCount];

                    for (int i = 0; i < frameCount; i++)
                    {
                        if ((f & 2) != 0)
                        {
                            anchorX[i] = input[o++];
                            anchorY[i] = input[o++];
                        }

                        widths[i] = input[o++];
                        heights[i] = input[o++];
                    }
                }
            }

            if ((f & 256) != 0)
            {
                // The record count is scaled by the stride. For example, three six-byte records
                // copy 18 bytes.
                int partRecordCount = (input[o++] & 255) + ((input[o++] & 255) << 8);

                if (partRecordCount > 0)
                {
                    if (sixByteRecords)
                    {
                        partRecords = new byte[partRecordCount * 6];
                    }
                    else
                    {
                        partRecords = new byte[partRecordCount << 2];
                    }

                    System.arraycopy(input, o, partRecords, 0, partRecords.length);
                    o += partRecords.length;
                }

                if ((f & 32768) != 0)
                {
                    // The cast to short makes counts above 32767 negative. The array allocation
                    // then throws, and the catch at the end of load absorbs it.
                    int frameRecordCount = (short) ((input[o++] & 255) + ((input[o++] & 255) << 8));
                    int frameRecordSize = frameRecordCount << 2;

                    frameRecords = new byte[frameRecordSize];

                    for (int i = 0; i < frameRecordSize; i++)
                    {
                        frameRecords[i] = input[o++];
                    }
                }

                // Each part list entry is a count byte and a 16-bit start. When frame records are
                // present, a signed increment byte follows.
                int partListCount = (input[o++] & 255) + ((input[o++] & 255) << 8);

                if (partListCount > 0)
                {
                    partCounts = new byte[partListCount];
                    partStarts = new short[partListCount];
                    int starts = 0;

                    if ((f & 32768) != 0)
                    {
                        frameRecordStarts = new short[partListCount + 1];
                        frameRecordStarts[0] = 0;
                    }

                    for (int i = 0; i < partListCount; i++)
                    {
                        partCounts[i] = input[o++];
                        partStarts[i] = (short) ((input[o++] & 255) + ((input[o++] & 255) << 8));

                        if ((f & 32768) != 0)
                        {
                            // The signed byte increments add up into start positions. For example,
                            // increments 3 and 2 give frameRecordStarts 0, 3, 5.
                            starts += input[o++];
                            frameRecordStarts[i + 1] = (short) starts;
                        }
                    }
                }
            }

            // Cell data is counted in 5-byte entries, then each cell's frame count byte and 16-bit
            // start entry follow.
            if ((f & 65536) != 0)
            {
                // For example, a count of 4 copies 20 bytes of cell entries.
                int cellDataLen = (input[o++] & 255) + ((input[o++] & 255) << 8);

                if (cellDataLen > 0)
                {
                    cellData = new byte[cellDataLen * 5];
                    System.arraycopy(input, o, cellData, 0, cellData.length);
                    o += cellData.length;
                }

                int cellCount = (input[o++] & 255) + ((input[o++] & 255) << 8);

                if (cellCount > 0)
                {
                    cellFrameCounts = new byte[cellCount];
                    cellStarts = new short[cellCount];

                    for (int i = 0; i < cellCount; i++)
                    {
                        cellFrameCounts[i] = input[o++];
                        cellStarts[i] = (short) ((input[o++] & 255) + ((input[o++] & 255) << 8));
                    }
                }
            }

            if ((f & 16777216) != 0)
            {
                // Each palette format decodes its colours differently below. For any other value,
                // no colour bytes are read and the entries stay 0.
                int paletteFormat = (short) ((input[o++] & 255) + ((input[o++] & 255) << 8));

                paletteCount = input[o++] & 255;
                int paletteSize = input[o++] & 255;

                // A stored size byte of 0 stands for 256 entries.
                if (paletteSize == 0) paletteSize = 256;

                palettes = new int[paletteCount][];

                for (int p = 0; p < paletteCount; p++)
                {
                    palettes[p] = new int[paletteSize];
                    int j;

                    if (paletteFormat == -30584)
                    {
                        for (j = 0; j < paletteSize; j++)
                        {
                            // Four little-endian bytes are stored as the ARGB value unchanged.
                            palettes[p][j] = (input[o++] & 255) + ((input[o++] & 255) << 8) + ((input[o++] & 255) << 16)
                                    + ((input[o++] & 255) << 24);
                        }
                    }
                    else if (paletteFormat == 17476)
                    {
                        for (j = 0; j < paletteSize; j++)
                        {
                            int rgb = (input[o++] & 255) + ((input[o++] & 255) << 8);

                            // Each of the four nibbles is duplicated into a full byte. For
                            // example, 0xF80A becomes 0xFF8800AA.
                            palettes[p][j] = ((rgb & 61440) << 16) | ((rgb & 61440) << 12)
                                    | ((rgb & 3840) << 12) | ((rgb & 3840) << 8) | ((rgb & 240) << 8)
                                    | ((rgb & 240) << 4) | ((rgb & 15) << 4) | (rgb & 15);
                        }
                    }
                    else if (paletteFormat == 21781)
                    {
                        for (j = 0; j < paletteSize; j++)
                        {
                            int rgb = (input[o++] & 255) + ((input[o++] & 255) << 8);
                            int alpha = (rgb & 32768) == 32768 ? -16777216 : 0;

                            // Bit 15 gives a fully opaque or a fully transparent alpha, and each
                            // 5-bit channel is shifted to the top of its byte. For example, 0x801F
                            // becomes 0xFF0000F8.
                            palettes[p][j] = alpha | ((rgb & 31744) << 9) | ((rgb & 992) << 6) | ((rgb & 31) << 3);
                        }
                    }
                    else if (paletteFormat == 25861)
                    {
                        for (j = 0; j < paletteSize; j++)
                        {
                            int rgb = (input[o++] & 255) + ((input[o++] & 255) << 8);
                            // the colour 63519 is the transparent key
                            int alpha = rgb == 63519 ? 0 : -16777216;

                            // Channels of 5, 6 and 5 bits are shifted to the top of the red, green
                            // and blue bytes. For example, 0xF800 becomes 0xFFF80000.
                            palettes[p][j] = alpha | ((rgb & 63488) << 8) | ((rgb & 2016) << 5) | ((rgb & 31) << 3);
                        }
                    }
                }

                pixelFormat = (short) ((input[o++] & 255) + ((input[o++] & 255) << 8));

                if (pixelFormat == 25840)
                {
                    // paletteSize is the entry count shared by all palettes. For example, 16 colours give
                    // bitMask 0x0F and bitShift 4.
                    int temp = paletteSize - 1;

                    bitMask = 1;
                    bitShift = 0;

                    // For a size that is not a power of two, the mask rounds up. For example, size
                    // 5 gives temp 4, three loop passes, bitMask 7 and bitShift 3.
                    while (temp != 0)
                    {
                        temp >>= 1;
                        bitMask <<= 1;
                        bitShift++;
                    }

                    bitMask--;
                }

                int packedDataCur;

                // The first pass walks the size words with a separate cursor to total the data and
                // record each frame's offset. The second pass copies the bytes. For example, sizes
                // 10 and 6 give offsets 0 and 10 in a 16-byte array.
                if (frameCount > 0)
                {
                    pixelOffsets = new int[frameCount];
                    packedDataCur = 0;
                    int offTemp = o;

                    for (int i = 0; i < frameCount; i++)
                    {
                        short frameSize = (short) ((input[offTemp++] & 255) + ((input[offTemp++] & 255) << 8));

                        pixelOffsets[i] = packedDataCur;
                        offTemp += frameSize;
                        packedDataCur += frameSize;
                    }

                    packedPixels = new byte[packedDataCur];

                    for (int i = 0; i < frameCount; i++)
                    {
                        short frameSize = (short) ((input[o++] & 255) + ((input[o++] & 255) << 8));

                        System.arraycopy(input, o, packedPixels, pixelOffsets[i], frameSize);
                        o += frameSize;
                    }
                }

                // Every frame is decoded through the shared pixelBuffer. A frame with more than
                // 10240 pixels overruns it, and the exception ends load.
                if (!directColor)
                {
                    if (pixelBuffer == null)
                    {
                        pixelBuffer = new byte[10240];
                    }

                    if (pal < 0)
                    {
                        for (int k = 0; k < paletteCount; k++)
                        {
                            buildFrames(k, 0, -1, -1);
                        }
                    }
                    else
                    {
                        buildFrames(pal, 0, -1, -1);
                    }

                    // releaseBuffers also nulls the static pixelBuffer, so the next load has to
                    // create it again.
                    if ((opts & 4) == 0)
                    {
                        releaseBuffers();
                    }
                }
            }

        }
        catch (Exception e)
        {
        }
    }

    /**
     * Drops the decode inputs once images exist. Palettes are nulled too, so buildFrames cannot
     * decode again until another load.
     */
    private void releaseBuffers()
    {
        packedPixels = null;
        pixelOffsets = null;
        palettes = null;
        pixelBuffer = null;
    }

    /**
     * Fills palette row pal of frameImages for frames fstart to fend, where an fend of -1 means
     * the last frame. A non-negative srcPal copies image references from that row instead of
     * decoding.
     */
    private void buildFrames(int pal, int fstart, int fend, int srcPal)
    {
        if (frameCount == 0)
        {
            return;
        }

        if (fend == -1)
        {
            fend = frameCount - 1;
        }

        if (frameImages == null)
        {
            // Rows are sized by paletteCount, so a pal at or beyond that count throws here.
            frameImages = new Image[paletteCount][];
        }

        if (frameImages[pal] == null)
        {
            frameImages[pal] = new Image[frameCount * 2];
        }

        int i;

        if (srcPal >= 0)
        {
            for (i = fstart; i <= fend; i++)
            {
                frameImages[pal][i] = frameImages[srcPal][i];
            }
        }
        else
        {
            // decodeFrame always encodes with palettes[currentPalette], so the requested palette
            // is switched in and then restored afterwards.
            int savedPal = currentPalette;

            currentPalette = pal;

            for (i = fstart; i <= fend; i++)
            {
                frameImages[pal][i] = decodeFrame(i, 0);
            }

            if (partRecords != null)
            {
                int recordSize = sixByteRecords ? 6 : 4;

                for (int j = 0; j < partRecords.length; j += recordSize)
                {
                    // A mirrored image is made only for part records whose last byte is exactly 1.
                    // It is stored at frameCount+frameid and decoded with flip 1.
                    if ((partRecords[j + recordSize - 1] & 16) == 0)
                    {
                        int frameid = partRecords[j] & 255;

                        if (frameid >= fstart && frameid <= fend && partRecords[j + recordSize - 1] == 1)
                        {
                            frameImages[pal][frameCount + frameid] = decodeFrame(frameid, partRecords[j + recordSize - 1]);
                        }
                    }
                }
            }

            currentPalette = savedPal;
        }
    }

    /**
     * Decodes the frame into pixelBuffer and wraps it as a PNG. The return value of unpackPixels
     * is ignored because encodePng reads pixelBuffer directly.
     */
    private Image decodeFrame(int frameIdx, int flip)
    {
        int w = widths[frameIdx] & 255;
        int h = heights[frameIdx] & 255;

        if (w > 0 && h > 0)
        {
            unpackPixels(frameIdx);

            return encodePng(palettes[currentPalette], pixelBuffer, w, h, flip);
        }

        return null;
    }

    /**
     * Unlike releaseBuffers, this leaves the static buffers and the anchor arrays untouched.
     */
    public final void release()
    {
        palettes = null;
        packedPixels = null;
        pixelOffsets = null;
        frameImages = null;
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
    }

    /**
     * Each cell entry is 5 bytes: frame index low byte, duration, dx, dy, flags. The flags byte holds
     * transform bits in its low 4 bits and frame index bits 8 to 9 in its top two.
     */
    public final int getCellDuration(int cellId, int offset)
    {
        // For example, a start of 4 and offset 1 give entry byte 25, so the duration is byte 26.
        int addr = (cellStarts[cellId] + offset) * 5;

        return cellData[addr + 1] & 255;
    }

    public final int getCellFrameCount(int cellId)
    {
        return cellFrameCounts[cellId] & 255;
    }

    private int getRecordX(int frameIdx)
    {
        // frameRecordStarts counts 4-byte frame records. X (byte 0) is read signed, width (byte 2)
        // and height (byte 3) unsigned; the text code uses X+width as glyph advance and frame 0's
        // height as line height.
        int offset = frameRecordStarts[frameIdx] << 2;

        return frameRecords[offset];
    }

    private int getRecordWidth(int frameIdx)
    {
        int offset = frameRecordStarts[frameIdx] << 2;

        return frameRecords[offset + 2] & 255;
    }

    private int getRecordHeight(int frameIdx)
    {
        int offset = frameRecordStarts[frameIdx] << 2;

        return frameRecords[offset + 3] & 255;
    }

    /**
     * Uses only the part record's low id byte. drawPart, by contrast, adds id bits 8 and 9 from
     * the flags byte.
     */
    public final int getPartWidth(int frameIdx, int part)
    {
        int pos;

        if (sixByteRecords)
        {
            pos = (partStarts[frameIdx] + part) * 6;
        }
        else
        {
            // The shift binds looser than +, so this is (start+part)*4.
            pos = partStarts[frameIdx] + part << 2;
        }

        int partId = partRecords[pos] & 255;

        return widths[partId] & 255;
    }

    public final int getCellIndex(int cellId, int offset)
    {
        int addr = (cellStarts[cellId] + offset) * 5;
        int idx = cellData[addr] & 255;

        // The top two flag bits extend the index to 10 bits. For example, a low byte 0x05 with
        // flags 0x40 gives 5 | 0x100 = 261.
        idx |= (cellData[addr + 4] & 192) << 2;

        return idx;
    }

    /**
     * Returns x plus the signed dx byte, or x minus it when flag bit 1 is set. For example, dx 3
     * at x 50 gives 53 unflipped and 47 flipped.
     */
    private int getCellX(int id, int offset, int x, int flags)
    {
        int addr = (cellStarts[id] + offset) * 5;
        int dx;

        if ((flags & 1) != 0)
        {
            dx = cellData[addr + 2];
        }
        else
        {
            dx = -cellData[addr + 2];
        }

        return x - dx;
    }

    private int getCellY(int id, int offset, int y, int flags)
    {
        int addr = (cellStarts[id] + offset) * 5;
        int dy;

        if ((flags & 2) != 0)
        {
            dy = cellData[addr + 3];
        }
        else
        {
            dy = -cellData[addr + 3];
        }

        return y - dy;
    }

    public final void drawCell(Graphics g, int id, int offset, int x, int y, int flags, int xoff, int yoff)
    {
        int addr = (cellStarts[id] + offset) * 5;
        int frameIndex = cellData[addr] & 255;

        frameIndex |= (cellData[addr + 4] & 192) << 2;

        int drawX = getCellX(id, offset, x, flags);
        int drawY = getCellY(id, offset, y, flags);
        // The cell's own transform bits are XORed with the caller's, so two horizontal flips
        // cancel out.
        int drawFlags = ((cellData[addr + 4] & 15) ^ flags);

        drawFrame(g, frameIndex, drawX, drawY, drawFlags, xoff, yoff);
    }

    /**
     * Draws each part record in list frameIdx in order, so later parts are drawn on top of earlier
     * ones.
     */
    private void drawFrame(Graphics g, int frameIdx, int x, int y, int flags, int xoff, int yoff)
    {
        int partCount = partCounts[frameIdx] & 255;

        for (int i = 0; i < partCount; i++)
        {
            drawPart(g, frameIdx, i, x, y, flags, xoff, yoff);
        }
    }

    private void drawPart(Graphics g, int frameIdx, int part, int x, int y, int flags, int xoff, int yoff)
    {
        int pos;
        int rawFlags;

        // The flags byte is the last byte of the record: byte 5 for six-byte records and byte 3
        // otherwise.
        if (sixByteRecords)
        {
            pos = (partStarts[frameIdx] + part) * 6;
            rawFlags = partRecords[pos + 5] & 255;
        }
        else
        {
            pos = partStarts[frameIdx] + part << 2;
            rawFlags = partRecords[pos + 3] & 255;
        }

        int partId = partRecords[pos] & 255;

        partId |= (rawFlags & 192) << 2;

        int px;
        int py;

        if (sixByteRecords)
        {
            if ((flags & 1) != 0)
            {
                // The low offset byte is unsigned and the high byte signed, which gives a signed
                // 16-bit offset. For example, bytes 0xFE and 0xFF give -2.
                px = x - ((partRecords[pos + 1] & 255) + (partRecords[pos + 2] << 8));
            }
            else
            {
                px = x + ((partRecords[pos + 1] & 255) + (partRecords[pos + 2] << 8));
            }

            if ((flags & 2) != 0)
            {
                py = y - ((partRecords[pos + 3] & 255) + (partRecords[pos + 4] << 8));
            }
            else
            {
                py = y + ((partRecords[pos + 3] & 255) + (partRecords[pos + 4] << 8));
            }
        }
        else
        {
            if ((flags & 1) != 0)
            {
                // Four-byte records store their offsets as single signed bytes.
                px = x - partRecords[pos + 1];
            }
            else
            {
                px = x + partRecords[pos + 1];
            }

            if ((flags & 2) != 0)
            {
                py = y - partRecords[pos + 2];
            }
            else
            {
                py = y + partRecords[pos + 2];
            }
        }

        int drawFlags = flags ^ (rawFlags & 15);

        // Nested parts recurse into another part list at the shifted position with the combined
        // flags.
        if ((rawFlags & 16) != 0)
        {
            drawFrame(g, partId, px, py, drawFlags, xoff, yoff);
        }
        else
        {
            // Mirroring flips the part's box about the anchor. For example, offset 5 and width 10
            // at x 50 place the part at 35 to 45, the mirror of 55 to 65.
            if ((flags & 1) != 0)
            {
                px -= widths[partId] & 255;
            }

            if ((flags & 2) != 0)
            {
                py -= heights[partId] & 255;
            }

            drawPixels(g, partId, px, py, drawFlags);
        }
    }

    /**
     * Only flip bit 1 affects which image is chosen. Bit 2 changes only the position computed by
     * the callers.
     */
    private void drawPixels(Graphics g, int frameIdx, int x, int y, int flags)
    {
        // Nothing is drawn while GameCanvas.spritesHidden is set.
        if (GameCanvas.spritesHidden)
        {
            return;
        }

        // w and h stay 0 without frame tables. They feed only the clip rectangle, which is unused
        // here because clip is passed as false.
        int w = 0;
        int h = 0;

        if ((this.flags & 1) != 0)
        {
            w = widths[frameIdx] & 255;
            h = heights[frameIdx] & 255;

            if (w <= 0 || h <= 0)
            {
                return;
            }
        }

        Image img = null;
        int ox;
        int oy;

        if ((this.flags & 16777216) != 0)
        {
            // Flip bit 1 selects the mirrored slot that buildFrames fills at frameCount+frameIdx.
            // A missing row or slot leaves img null, and nothing is drawn.
            if (frameImages != null && currentPalette < frameImages.length && frameImages[currentPalette] != null)
            {
                if ((flags & 1) != 0)
                {
                    img = frameImages[currentPalette][frameCount + frameIdx];
                }
                else
                {
                    img = frameImages[currentPalette][frameIdx];
                }
            }

            ox = 0;
            oy = 0;

            // With both flags set, the anchors become source offsets, so the image is drawn at
            // (x-ox, y-oy).
            if ((this.flags & 536870912) != 0 && (this.flags & 2) != 0)
            {
                ox = anchorX[frameIdx] & 255;

                if ((this.flags & 0x80000000) != 0)
                {
                    // Two little-endian bytes at frameIdx*2, which allows vertical offsets above
                    // 255.
                    oy = (anchorY[frameIdx << 1] & 255) | ((anchorY[(frameIdx << 1) + 1] & 255) << 8);
                }
                else
                {
                    oy = anchorY[frameIdx] & 255;
                }
            }
        }
        else
        {
            if ((this.flags & 0x20000000) != 0)
            {
                if ((flags & 1) != 0)
                {
                    // In this layout, the first index is the flip and the second is the current
                    // palette.
                    img = frameImages[1][currentPalette];
                }
                else
                {
                    img = frameImages[0][currentPalette];
                }

                if (img == null)
                {
                    return;
                }

                ox = 0;
                oy = 0;

                if ((this.flags & 2) != 0)
                {
                    ox = anchorX[frameIdx] & 255;

                    if ((this.flags & 0x80000000) != 0)
                    {
                        oy = (anchorY[frameIdx << 1] & 255) | ((anchorY[(frameIdx << 1) + 1] & 255) << 8);
                    }
                    else
                    {
                        oy = anchorY[frameIdx] & 255;
                    }
                }
            }
            else
            {
                return;
            }
        }

        // With clip false, drawImageClipped only shifts negative destinations and draws.
        drawImageClipped(g, img, ox, oy, w, h, x, y, 0, false);
    }

    /**
     * Turns a frame's packed bytes into one palette index per pixel in pixelBuffer, row-major. It
     * returns null once releaseBuffers or release has dropped the packed data.
     */
    private byte[] unpackPixels(int frameIdx)
    {
        if (packedPixels != null && pixelOffsets != null)
        {
            int w = widths[frameIdx] & 255;
            int h = heights[frameIdx] & 255;

            byte[] pixels = pixelBuffer;

            if (palettes[currentPalette] == null)
            {
                return null;
            }

            byte[] packedData = packedPixels;
            // The mask keeps the offset within 0 to 65535.
            int packedDataCur = pixelOffsets[frameIdx] & 65535;
            int j = 0;
            int frameSize = w * h;

            if (pixelFormat == 25840)
            {
                // A single run or packed byte can carry j past w*h. The extra indices land beyond
                // the frame, and encodePng reads only w*h of them.
                while (j < frameSize)
                {
                    // The low bits hold the index and the high bits hold one less than the run
                    // length. For example, with bitShift 4, byte 0x25 writes index 5 three times.
                    int k = packedData[packedDataCur++] & 255;

                    byte index = (byte) (k & bitMask);

                    for (int run = k >> bitShift; run-- >= 0;)
                    {
                        pixels[j++] = index;
                    }
                }
            }
            else if (pixelFormat == 10225)
            {
                while (j < frameSize)
                {
                    byte code;

                    // A negative byte starts a run of code+128 copies of the next byte; any other
                    // byte is a single literal. For example, 0x83 0x05 gives three 5s.
                    if ((code = packedData[packedDataCur++]) < 0)
                    {
                        byte value = packedData[packedDataCur++];

                        for (int run = code + 128; run-- > 0;)
                        {
                            pixels[j++] = value;
                        }
                    }
                    else
                    {
                        pixels[j++] = code;
                    }
                }
            }
            else if (pixelFormat == 5632)
            {
                while (j < frameSize)
                {
                    // Two 4-bit indices per byte, high nibble first. For example, 0xA3 gives 10
                    // then 3.
                    pixels[j++] = (byte) (packedData[packedDataCur] >> 4 & 15);
                    pixels[j++] = (byte) (packedData[packedDataCur] & 15);
                    packedDataCur++;
                }
            }
            else if (pixelFormat == 1024)
            {
                while (j < frameSize)
                {
                    // Four 2-bit indices per byte, from the top bits down.
                    pixels[j++] = (byte) (packedData[packedDataCur] >> 6 & 3);
                    pixels[j++] = (byte) (packedData[packedDataCur] >> 4 & 3);
                    pixels[j++] = (byte) (packedData[packedDataCur] >> 2 & 3);
                    pixels[j++] = (byte) (packedData[packedDataCur] & 3);
                    packedDataCur++;
                }
            }
            else if (pixelFormat == 512)
            {
                while (j < frameSize)
                {
                    // Eight 1-bit indices per byte, most significant bit first.
                    pixels[j++] = (byte) (packedData[packedDataCur] >> 7 & 1);
                    pixels[j++] = (byte) (packedData[packedDataCur] >> 6 & 1);
                    pixels[j++] = (byte) (packedData[packedDataCur] >> 5 & 1);
                    pixels[j++] = (byte) (packedData[packedDataCur] >> 4 & 1);
                    pixels[j++] = (byte) (packedData[packedDataCur] >> 3 & 1);
                    pixels[j++] = (byte) (packedData[packedDataCur] >> 2 & 1);
                    pixels[j++] = (byte) (packedData[packedDataCur] >> 1 & 1);
                    pixels[j++] = (byte) (packedData[packedDataCur] & 1);
                    packedDataCur++;
                }
            }
            else if (pixelFormat == 22018)
            {
                while (j < frameSize)
                {
                    // One raw index byte per pixel.
                    pixels[j++] = packedData[packedDataCur++];
                }
            }
            else if (pixelFormat == 22258)
            {
                while (j < frameSize)
                {
                    int count;

                    // A byte above 127 is followed by count-128 literal bytes; any other count
                    // repeats the next byte. For example, 0x04 0x07 writes four 7s, and 0x82
                    // copies the two bytes that follow.
                    if ((count = packedData[packedDataCur++] & 255) > 127)
                    {
                        for (count -= 128; count-- > 0;)
                        {
                            pixels[j++] = packedData[packedDataCur++];
                        }
                    }
                    else
                    {
                        int value = packedData[packedDataCur++] & 255;

                        while (count-- > 0)
                        {
                            pixels[j++] = (byte) value;
                        }
                    }
                }
            }

            return pixels;
        }

        return null;
    }

    /**
     * Indices at or above paletteCount fall back to 0. Negative values are stored unchanged.
     */
    public final void setPalette(int paletteIdx)
    {
        currentPalette = paletteIdx;

        if (currentPalette >= paletteCount)
        {
            currentPalette = 0;
        }
    }

    /**
     * A character's position in charMap is its glyph frame. For example, 'A' is at 34. Any
     * character not in the map gets 31, the position of '?', and is printed.
     */
    private static int charToGlyph(char c)
    {
        try
        {
            String charMap = " !\"#$%&'()[]*+,-./0123456789:;=?©@ABCDEFGHIJKLMNOPQRSTUVWXYZÁÄÈÉÍÓÖÚÝÇÐÊÑ®Ü¦Û£";
            int idx = charMap.indexOf(c);

            if (idx == -1)
            {
                idx = 31;
                System.out.println(".... unknown char: " + c + (int) c);
            }

            return idx;
        }
        catch (Exception e)
        {
            System.out.println(e.getMessage() + " getModule char");

            return 0;
        }
    }

    /**
     * Some codes map straight to fixed glyph indices. Other codes above 32 are looked up with
     * charToGlyph after lowercase ASCII and codes 224 to 255 are folded to upper case (minus 32).
     * Codes 32 and below come back unchanged.
     */
    private static final int mapGlyph(int c)
    {
        if (c == 174)
        {
            c = 73;
        }
        else if (c == 166)
        {
            c = 75;
        }
        else if (c == 163)
        {
            c = 77;
        }
        else if (c == 304)
        {
            c = 99;
        }
        else if (c == 350)
        {
            c = 100;
        }
        else if (c == 260)
        {
            c = 101;
        }
        else if (c == 262)
        {
            c = 102;
        }
        else if (c == 280)
        {
            c = 103;
        }
        else if (c == 321)
        {
            c = 104;
        }
        else if (c == 323)
        {
            c = 105;
        }
        else if (c == 346)
        {
            c = 106;
        }
        else if (c == 377)
        {
            c = 107;
        }
        else if (c == 379)
        {
            c = 108;
        }
        else if (c == 176)
        {
            c = 109;
        }
        else if (c == 186)
        {
            c = 110;
        }
        else if (c == 170)
        {
            c = 111;
        }
        else if (c >= 191)
        {
            if (c >= 224 && c <= 255)
            {
                c -= 32;
            }

            c = charToGlyph((char) c);
        }
        else if (c > 32)
        {
            // For example, 'a' (97) becomes 65 and is looked up as 'A', giving glyph 34.
            if (c >= 97 && c <= 122)
            {
                c -= 32;
            }

            c = charToGlyph((char) c);
        }

        return c;
    }

    /**
     * Results go to the static textWidth and textHeight. '|' starts a new line, '^' skips the next
     * character, and a space advances by frame 0's record width. lineStart and lineEnd limit the range when
     * not -1.
     */
    public final void measureText(String text)
    {
        textWidth = 0;
        // Height starts at one line, and each '|' adds another line plus lineSpacing.
        textHeight = getRecordHeight(0);

        int textW = 0;
        int from = lineStart >= 0 ? lineStart : 0;
        int to = lineEnd >= 0 ? lineEnd : text.length();

        for (int k = from; k < to; k++)
        {
            char c;

            if ((c = text.charAt(k)) == ' ')
            {
                textW += charSpacing + getRecordWidth(0);
            }
            else if (c == '|')
            {
                if (textW > textWidth)
                {
                    textWidth = textW;
                }

                textW = 0;
                textHeight += lineSpacing + getRecordHeight(0);
            }
            else if (c == '^')
            {
                k++;
            }
            else
            {
                int glyph = mapGlyph(c);

                // Each glyph advances by charSpacing, its record width and its signed record X.
                // For example, spacing 1 and width 6 with X 0 make "AB" 14 wide.
                textW += charSpacing + getRecordWidth(glyph) + getRecordX(glyph);
            }
        }

        if (textW > textWidth)
        {
            textWidth = textW;
        }
    }

    public final void drawText(Graphics g, String text, int x, int y, int align)
    {
        // The start row moves up by the signed third byte of the first part record.
        int drawY = y - partRecords[2];

        // Only these anchors need the text measured.
        if ((align & (Graphics.HCENTER | Graphics.VCENTER | Graphics.RIGHT | Graphics.BOTTOM)) != 0)
        {
            // measureText honours lineStart and lineEnd, so during wrapped layout only the current
            // line is measured.
            measureText(text);

            if ((align & Graphics.RIGHT) != 0)
            {
                x -= textWidth;
            }
            else if ((align & Graphics.HCENTER) != 0)
            {
                // For example, a measured width of 40 moves x left by 20.
                x -= textWidth >> 1;
            }

            if ((align & Graphics.BOTTOM) != 0)
            {
                drawY -= textHeight;
            }
            else if ((align & Graphics.VCENTER) != 0)
            {
                drawY -= textHeight >> 1;
            }
        }

        int cx = x;
        int cy = drawY;
        int from = lineStart >= 0 ? lineStart : 0;
        int to = lineEnd >= 0 ? lineEnd : text.length();

        for (int k = from; k < to; k++)
        {
            char c;

            if ((c = text.charAt(k)) == ' ')
            {
                cx += charSpacing + getRecordWidth(0);
            }
            else if (c == '|')
            {
                cx = x;
                cy += lineSpacing + getRecordHeight(0);
            }
            else if (c == '^')
            {
                // '^' followed by a digit selects the palette
                k++;
                // The digit value is stored without the range check that setPalette applies, and
                // it stays in effect after drawing.
                currentPalette = text.charAt(k) - 48;
            }
            else
            {
                int glyph = mapGlyph(c);

                // The pen advances by the same formula as measureText, so aligned text matches its
                // measured width.
                drawFrame(g, glyph, cx, cy, 0, 0, 0);
                cx += charSpacing + getRecordWidth(glyph) + getRecordX(glyph);
            }
        }
    }

    /**
     * Redraws the layout kept by the last layoutText call, not a new string. Only lines inside a
     * band of 144 pixels, inset by (144-bandHeight)/2, are drawn. For example, bandHeight 100 keeps
     * rows 22 to 122.
     */
    public final int drawTextWrapped(Graphics g, int x, int y, int bandHeight, int align, int skip)
    {
        String text = lastText;
        int lines = lineCount;
        int[] breaks = lineBreaks;
        int lh = lineHeight;
        int height = blockHeight;

        // A non-zero skip draws nothing and only returns the stored height.
        if (skip == 0)
        {
            if ((align & Graphics.VCENTER) != 0)
            {
                y -= height >> 1;
            }
            else if ((align & Graphics.BOTTOM) != 0)
            {
                y -= height;
            }
            int start;
            // This skips whole lines above the band. For example, with bandHeight 100, lh 10 and y
            // 0, it starts at line (22-10)/10 = 1.
            if ((start = ((144 - bandHeight) / 2 - lh - y) / lh) < 0)
            {
                start = 0;
            }

            for (int i = start; i < lines; i++)
            {
                // Line i runs from the character after the previous break up to its own break, so
                // the break character itself is never drawn.
                lineStart = i > 0 ? breaks[i - 1] + 1 : 0;

                lineEnd = breaks[i];

                int dy;
                // Drawing stops at the first line whose top reaches the band's bottom edge. Lines
                // that end at or above the top edge are skipped.
                if ((dy = y + i * lh) >= 144 - (144 - bandHeight) / 2)
                {
                    break;
                }
                else if (dy + lh <= (144 - bandHeight) / 2)
                {
                    continue;
                }

                // Only the horizontal anchor is kept and TOP is forced, since vertical placement is
                // done here per line.
                drawText(g, text, x, dy, align & (Graphics.HCENTER | Graphics.LEFT | Graphics.RIGHT) | Graphics.TOP);
            }

            // The reset makes later calls to drawText and measureText cover whole strings again.
            lineEnd = lineStart = -1;
        }

        return height;
    }

    /**
     * Scans the text once to find line ends, draws the lines unless skip is non-zero, and then
     * stores the layout in the static fields that drawTextWrapped reads. The breaks array holds
     * 200 entries.
     */
    private int layoutText(Graphics g, String text, int x, int y, int maxWidth, int align, int skip)
    {
        int lines = 0;
        int textLen = text.length();
        int[] breaks = new int[200];
        int lineWidth = 0;
        int widthBeforeSpace = 0;

        for (int i = 0; i < textLen; i++)
        {
            char c;

            if ((c = text.charAt(i)) == ' ')
            {
                // Each space becomes the provisional end of the current line, and the width up to
                // that space is remembered.
                widthBeforeSpace = lineWidth;
                breaks[lines] = i;
                lineWidth += charSpacing + getRecordWidth(0);
            }
            else if (c == '|')
            {
                lineWidth = 0;
                widthBeforeSpace = 0;
                breaks[lines++] = i;
            }
            else if (c == '^')
            {
                i++;
            }
            else
            {
                int glyph = mapGlyph(c);

                lineWidth += charSpacing + getRecordWidth(glyph) + getRecordX(glyph);

                // Past maxWidth the line closes at its last space, and the width after that space
                // carries over. For example, with glyph advance 7, space advance 4, spacing 1 and
                // maxWidth 30, "AAA BB" reaches 32 at the first B and carries 10.
                if (lineWidth > maxWidth)
                {
                    lineWidth = lineWidth - widthBeforeSpace - charSpacing;
                    widthBeforeSpace = 0;
                    lines++;
                }
            }
        }

        // The last line always ends at the text length.
        breaks[lines++] = textLen;
        lineCount = lines;

        int lh = lineSpacing + getRecordHeight(0);

        // No spacing follows the last line. For example, 3 lines with glyph height 8 and
        // lineSpacing 2 give 30-2 = 28.
        wrappedHeight = lh * lines - lineSpacing;

        int height = wrappedHeight;

        if (skip == 0)
        {
            if ((align & Graphics.VCENTER) != 0)
            {
                y -= height >> 1;
            }
            else if ((align & Graphics.BOTTOM) != 0)
            {
                y -= height;
            }

            for (int i = 0; i < lines; i++)
            {
                lineStart = i > 0 ? breaks[i - 1] + 1 : 0;
                lineEnd = breaks[i];

                int dy;

                // Only lines that overlap screen rows 0 to 143 are drawn.
                if ((dy = y + i * lh) + lh > 0 && dy < 144)
                {
                    drawText(g, text, x, dy, align & (Graphics.HCENTER | Graphics.LEFT | Graphics.RIGHT) | Graphics.TOP);
                }
            }

            lineStart = lineEnd = -1;
        }

        lineHeight = lh;
        lineBreaks = breaks;
        blockHeight = height;
        lastText = text;

        return height;
    }

    /**
     * Lays out and draws text wrapped to maxWidth, and returns the block height. This also leaves
     * the layout in place for drawTextWrapped.
     */
    public final int drawBlock(Graphics g, String text, int x, int y, int maxWidth, int align)
    {
        return layoutText(g, text, x, y, maxWidth, align, 0);
    }

    /**
     * This call also replaces the stored layout that drawTextWrapped redraws.
     */
    public final int getWrappedHeight(String text, int maxWidth)
    {
        // skip 1 lays out without drawing, so a null Graphics is never used.
        return layoutText(null, text, 0, 0, maxWidth, Graphics.TOP | Graphics.LEFT, 1);
    }

    public static final void setClip(Graphics g, int x, int y, int width, int height)
    {
        g.setClip(x, y, width, height);
    }

    /**
     * A negative destination is cut off by moving the source origin. drawImage at (dx-sx, dy-sy)
     * places source point (sx, sy) at (dx, dy). With clip set, the old clip is saved, the clip is
     * limited to a 128x144 area, and the old clip is restored after drawing.
     */
    public static void drawImageClipped(Graphics g, Image img, int sx, int sy, int sw, int sh, int dx, int dy, int anchor, boolean clip)
    {
        if (dx < 0)
        {
            // For example, dx -5 with sx 0 becomes sx 5 and dx 0, and the image is still drawn at
            // -5.
            sw += dx;
            sx -= dx;
            dx = 0;
        }

        if (dy < 0)
        {
            sh += dy;
            sy -= dy;
            dy = 0;
        }

        if (img == null)
        {
            return;
        }

        int oldClipX = 0;
        int oldClipY = 0;
        int oldClipW = 0;
        int oldClipH = 0;

        if (clip)
        {
            oldClipX = g.getClipX();
            oldClipY = g.getClipY();
            oldClipW = g.getClipWidth();
            oldClipH = g.getClipHeight();

            int x1 = dx < 0 ? 0 : dx;
            int y1 = dy < 0 ? 0 : dy;
            int x2 = dx + sw < 128 ? dx + sw : 128;
            int y2 = dy + sh < 144 ? dy + sh : 144;

            if ((anchor & Graphics.HCENTER) != 0)
            {
                x1 = x1 - x2;
                x1 = x1 < 0 ? 0 : x1;
                x2 = x2 + x2;
                x2 = x2 > 128 ? 128 : x2;
            }

            setClip(g, x1, y1, x2 - x1, y2 - y1);
        }

        g.drawImage(img, dx - sx, dy - sy, anchor);

        if (clip)
        {
            g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
        }
    }

    /**
     * Writes big-endian, as PNG lengths, sizes and checksums require.
     */
    private static void writeInt(int value)
    {
        pngBuffer[pngPos++] = (byte) (value >> 24 & 255);
        pngBuffer[pngPos++] = (byte) (value >> 16 & 255);
        pngBuffer[pngPos++] = (byte) (value >> 8 & 255);
        pngBuffer[pngPos++] = (byte) (value & 255);
    }

    /**
     * Writes the length, then the 4-byte type taken from the template, and marks the type's
     * position for the chunk's CRC.
     */
    private static void writeChunk(int tOffset, int len)
    {
        writeInt(len);

        chunkStart = pngPos;

        System.arraycopy(pngTemplate, tOffset, pngBuffer, pngPos, 4);

        pngPos += 4;
    }

    // Builds an indexed PNG in memory; header and palette chunks are reused when unchanged
    private static Image encodePng(int[] palette, byte[] data, int w, int h, int flip)
    {
        int dataLen;

        pngPos = 0;


        // The signature and header chunk always take 33 bytes, so when the palette and size are
        // unchanged they are left in pngBuffer and skipped. Because the header's length is fixed,
        // cached palette chunks always start at byte 33.
        if (palette == lastPalette && lastWidth == w && lastHeight == h)
        {
            pngPos += 33;
        }
        else
        {
            System.arraycopy(pngTemplate, 25, pngBuffer, pngPos, 8);

            pngPos += 8;

            writeChunk(0, 13);
            writeInt(w);
            writeInt(h);
            System.arraycopy(pngTemplate, 20, pngBuffer, pngPos, 5);

            pngPos += 5;

            writeInt(crc32(pngBuffer, chunkStart, pngPos - chunkStart, 0));
        }

        // Palettes are compared by reference, so an array changed in place is not written out
        // again.
        if (palette != lastPalette)
        {
            paletteBytes = pngPos;
            writeChunk(4, palette.length * 3);

            boolean hasAlpha = false;
            byte[] alpha = new byte[palette.length];

            for (int i = 0; i < palette.length; i++)
            {
                int argb = palette[i];
                pngBuffer[pngPos++] = (byte) (argb >> 16 & 255);
                pngBuffer[pngPos++] = (byte) (argb >> 8 & 255);
                pngBuffer[pngPos++] = (byte) (argb & 255);
                // The alpha byte is cast to signed, so only alpha values 0 to 127 request a
                // transparency chunk. Opaque 0xFF reads as -1.
                alpha[i] = (byte) (argb >> 24);

                if (alpha[i] >= 0)
                {
                    hasAlpha = true;
                }
            }

            writeInt(crc32(pngBuffer, chunkStart, pngPos - chunkStart, 0));

            if (hasAlpha)
            {
                // The transparency chunk carries one alpha byte per palette entry.
                writeChunk(8, palette.length);
                System.arraycopy(alpha, 0, pngBuffer, pngPos, alpha.length);

                pngPos += alpha.length;

                writeInt(crc32(pngBuffer, chunkStart, pngPos - chunkStart, 0));
            }

            paletteBytes = pngPos - paletteBytes;
            lastPalette = palette;
        }
        else
        {
            pngPos += paletteBytes;
        }

        // Each row is a filter byte 0 followed by w indices. For example, a 10x4 frame gives 44
        // bytes.
        dataLen = w * h + h;

        // The extra 11 bytes are the 2-byte zlib header, the 5-byte stored-block header and the
        // 4-byte Adler-32.
        writeChunk(12, dataLen + 11);

        // zlib header followed by a single stored deflate block
        pngBuffer[pngPos++] = 120;
        pngBuffer[pngPos++] = -38;
        // The stored block's LEN and its complement NLEN hold only the low 16 bits of dataLen.
        pngBuffer[pngPos++] = 1;
        pngBuffer[pngPos++] = (byte) dataLen;
        pngBuffer[pngPos++] = (byte) (dataLen >>> 8);
        pngBuffer[pngPos++] = (byte) (dataLen ^ 255);
        pngBuffer[pngPos++] = (byte) (dataLen >>> 8 ^ 255);
        int dataStart = pngPos;

        int rowEnd;
        int idx;
        int bPos;

        // Only flip values 0 and 1 write rows.
        switch (flip)
        {
        case 0:
            for (idx = 0; idx < h;)
            {
                bPos = idx++;
                pngBuffer[pngPos++] = 0;
                // If a row copy fails, that row keeps whatever bytes were already in pngBuffer,
                // and the position still advances.
                try
                {
                    System.arraycopy(data, bPos * w, pngBuffer, pngPos, w);
                }
                catch (Exception e)
                {
                }
                pngPos += w;
            }
            break;
        case 1:
            // horizontally mirrored rows
            rowEnd = 0;
            for (idx = 0; idx < h;)
            {
                // bPos starts at the row's end and counts down. For example, a row at data 0 to 2
                // is written as 2, 1, 0.
                rowEnd += w;
                bPos = rowEnd;
                idx++;
                pngBuffer[pngPos++] = 0;
                for (int k = 0; k < w;)
                {
                    pngBuffer[pngPos++] = data[--bPos];
                    k++;
                }
            }
            break;
        default:
            break;
        }

        lastWidth = w;
        lastHeight = h;

        // The checksum covers the filter bytes and indices starting from seed 1, as zlib requires.
        writeInt((int) adler32(1L, pngBuffer, dataStart, dataLen));

        writeInt(crc32(pngBuffer, chunkStart, pngPos - chunkStart, 0));

        // The closing 12-byte end chunk comes from the template.
        System.arraycopy(pngTemplate, 33, pngBuffer, pngPos, 12);

        pngPos += 12;

        return Image.createImage(pngBuffer, 0, pngPos);
    }

    /**
     * A table-driven CRC over the given range, with the value inverted before and after. Each
     * caller passes 0 to start a new chunk.
     */
    private static int crc32(byte[] data, int off, int len, int crc)
    {
        if (crcTable == null)
        {
            initCrcTable();
        }

        crc = ~crc;

        while (len-- != 0)
        {
            crc = crcTable[(crc ^ data[off++]) & 255] ^ crc >>> 8;
        }

        return ~crc;
    }

    /**
     * A is the running byte sum and B is the sum of the A values, both taken modulo 65521. For
     * example, one byte of value 1 from seed 1 gives 0x00020002.
     */
    private static long adler32(long adler, byte[] data, int off, int len)
    {
        long A = adler & 65535L;
        long B = adler >> 16 & 65535L;

        while (len-- > 0)
        {
            A += data[off++] & 255;
            B += A;
            A %= 65521L;
            B %= 65521L;
        }

        return B << 16 | A;
    }

    /**
     * Builds the 256-entry lookup table once by running eight shift-and-XOR steps for each byte
     * value.
     */
    private static boolean initCrcTable()
    {
        if (crcTable != null)
        {
            return false;
        }

        crcTable = new int[256];
        int i;

        for (int n = 0; n < 256;)
        {
            int c = n++;

            for (i = 8; i > 0; --i)
            {
                if ((c & 1) == 1)
                {
                    c = c >>> 1 ^ -306674912;
                }
                else
                {
                    c >>>= 1;
                }
            }

            crcTable[n - 1] = c;
        }

        return true;
    }
}
