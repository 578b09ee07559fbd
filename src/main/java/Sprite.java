import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite
{
    public static byte[] pixelBuffer;
    public boolean hasAlpha;
    public int frameCount;
    public byte[] anchorX;
    public byte[] anchorY;
    public byte[] widths;
    public byte[] heights;
    public byte[] partCounts;
    public short[] partStarts;
    public short[] partOffsets;
    public byte[] frameRecords;
    public byte[] partRecords;
    public byte[] cellTypes;
    public short[] cellStarts;
    public byte[] cellData;
    public int[][] palettes;
    public int paletteCount;
    private int currentPalette;
    public short pixelFormat;
    public int bitMask;
    public int bitShift;
    public byte[] packedPixels;
    public int[] pixelOffsets;
    public Image[][] frameImages;
    public int flags;
    public boolean sixByteRecords;
    public int lineSpacing = 0;
    public int charSpacing = 0;
    public static int textWidth;
    public static int textHeight;
    public static int wrappedHeight;
    public static int lineStart = -1;
    public static int lineEnd = -1;
    public static int lineCount;
    public static int lineHeight;
    public static int blockWidth;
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
    public static byte[] pngBuffer = new byte[10240];
    public static int pngPos;
    public static int chunkStart;
    public static int lastWidth;
    public static int lastHeight;
    public static int paletteBytes;
    public static int[] crcTable = null;
    public static int[] lastPalette;

    /**
     * Parses a sheet from input at offset; all multi-byte values are little-endian. In opts, bit 2
     * means a leading alpha byte, bit 8 forces hasAlpha, bit 16 sets bit 30 of flags, and bit 4
     * keeps the packed data after images are built. A negative pal builds every palette. Any
     * exception ends parsing and leaves the sheet partly filled.
     */
    public final void load(byte[] input, int offset, int pal, int opts)
    {
        try
        {
            int o = offset;
            hasAlpha = false;
            boolean alphaOpt = (opts & 2) != 0;

            if (alphaOpt)
            {
                hasAlpha = (input[o++] & 255) == 1;
            }

            if ((opts & 8) != 0)
            {
                hasAlpha = true;
            }

            // These two bytes are skipped unread.
            o++;
            o++;

            // For example, the bytes 01 01 00 01 give flags 0x01000101.
            int f = (input[o++] & 255) + ((input[o++] & 255) << 8) + ((input[o++] & 255) << 16) + ((input[o++] & 255) << 24);

            flags = f;

            if ((opts & 16) != 0)
            {
                flags |= 0x40000000;
            }

            // Six-byte part records are id, 16-bit dx, 16-bit dy, flags. Four-byte records are id,
            // dx, dy, flags.
            sixByteRecords = (f & 0x400) != 0;

            if ((f & 1) != 0)
            {
                frameCount = (input[o++] & 255) + ((input[o++] & 255) << 8);

                // With no frames, parsing stops here and the later sections are never read.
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

            // Bit 256 covers part records, then optional 4-byte frame records under bit 32768,
            // then per-frame part lists.
            if ((f & 256) != 0)
            {
                int partCount = (input[o++] & 255) + ((input[o++] & 255) << 8);

                if (partCount > 0)
                {
                    if (sixByteRecords)
                    {
                        partRecords = new byte[partCount * 6];
                    }
                    else
                    {
                        partRecords = new byte[partCount << 2];
                    }

                    System.arraycopy(input, o, partRecords, 0, partRecords.length);
                    o += partRecords.length;
                }

                if ((f & 32768) != 0)
                {
                    int frameRecordCount = (short) ((input[o++] & 255) + ((input[o++] & 255) << 8));
                    int frameRecordSize = frameRecordCount << 2;

                    frameRecords = new byte[frameRecordSize];

                    for (int i = 0; i < frameRecordSize; i++)
                    {
                        frameRecords[i] = input[o++];
                    }
                }

                // Each entry is a part count byte and a 16-bit start counted in records, not
                // bytes.
                int partsCount = (input[o++] & 255) + ((input[o++] & 255) << 8);

                if (partsCount > 0)
                {
                    partCounts = new byte[partsCount];
                    partStarts = new short[partsCount];
                    int starts = 0;

                    if ((f & 32768) != 0)
                    {
                        partOffsets = new short[partsCount + 1];
                        partOffsets[0] = 0;
                    }

                    for (int i = 0; i < partsCount; i++)
                    {
                        partCounts[i] = input[o++];
                        partStarts[i] = (short) ((input[o++] & 255) + ((input[o++] & 255) << 8));

                        if ((f & 32768) != 0)
                        {
                            // The signed byte increments add up into start positions. For example,
                            // increments 3 and 2 give partOffsets 0, 3, 5.
                            starts += input[o++];
                            partOffsets[i + 1] = (short) starts;
                        }
                    }
                }
            }

            // Cell data is counted in 5-byte entries, then a cell type table with 16-bit start
            // entries follows.
            if ((f & 65536) != 0)
            {
                int cellDataLen = (input[o++] & 255) + ((input[o++] & 255) << 8);

                if (cellDataLen > 0)
                {
                    cellData = new byte[cellDataLen * 5];
                    System.arraycopy(input, o, cellData, 0, cellData.length);
                    o += cellData.length;
                }

                int cellTypeCount = (input[o++] & 255) + ((input[o++] & 255) << 8);

                if (cellTypeCount > 0)
                {
                    cellTypes = new byte[cellTypeCount];
                    cellStarts = new short[cellTypeCount];

                    for (int i = 0; i < cellTypeCount; i++)
                    {
                        cellTypes[i] = input[o++];
                        cellStarts[i] = (short) ((input[o++] & 255) + ((input[o++] & 255) << 8));
                    }
                }
            }

            if ((f & 16777216) != 0)
            {
                int paletteFormat = (short) ((input[o++] & 255) + ((input[o++] & 255) << 8));

                paletteCount = input[o++] & 255;
                int paletteSize = input[o++] & 255;

                // A size byte of 0 means 256 colours.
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
                            int r = input[o++] & 255;
                            int gArg = (r + ((input[o++] & 255) << 8) + ((input[o++] & 255) << 16)
                                    + ((input[o++] & 255) << 24));

                            palettes[p][j] = gArg;
                        }
                    }
                    else if (paletteFormat == 17476)
                    {
                        for (j = 0; j < paletteSize; j++)
                        {
                            int cVal = input[o++] & 255;
                            int gVal = cVal + ((input[o++] & 255) << 8);

                            // Each 4-bit channel is copied into both nibbles of an 8-bit channel.
                            // For example, 0xF80C becomes 0xFF8800CC.
                            palettes[p][j] = ((gVal & 61440) << 16) | ((gVal & 61440) << 12)
                                    | ((gVal & 3840) << 12) | ((gVal & 3840) << 8) | ((gVal & 240) << 8)
                                    | ((gVal & 240) << 4) | ((gVal & 15) << 4) | (gVal & 15);
                        }
                    }
                    else if (paletteFormat == 21781)
                    {
                        for (j = 0; j < paletteSize; j++)
                        {
                            int cVal = input[o++] & 255;
                            int gVal = cVal + ((input[o++] & 255) << 8);
                            // The top bit picks fully opaque or fully transparent. The 5-bit
                            // channels land in the top of each byte, so 0x7FFF becomes 0x00F8F8F8.
                            int aArg = (gVal & 32768) == 32768 ? -16777216 : 0;

                            palettes[p][j] = aArg | ((gVal & 31744) << 9) | ((gVal & 992) << 6) | ((gVal & 31) << 3);
                        }
                    }
                    else if (paletteFormat == 25861)
                    {
                        for (j = 0; j < paletteSize; j++)
                        {
                            int cVal = input[o++] & 255;
                            int gVal = cVal + ((input[o++] & 255) << 8);
                            // the colour 63519 is the transparent key
                            int aArg = gVal == 63519 ? 0 : -16777216;

                            // This is a 5-6-5 layout. For example, 0xFFFF becomes 0xFFF8FCF8.
                            palettes[p][j] = aArg | ((gVal & 63488) << 8) | ((gVal & 2016) << 5) | ((gVal & 31) << 3);
                        }
                    }
                }

                pixelFormat = (short) ((input[o++] & 255) + ((input[o++] & 255) << 8));

                if (pixelFormat == 25840)
                {
                    // paletteSize here is the last palette's size. For example, 16 colours give
                    // bitMask 0x0F and bitShift 4.
                    int temp = paletteSize - 1;

                    bitMask = 1;
                    bitShift = 0;

                    while (temp != 0)
                    {
                        temp >>= 1;
                        bitMask <<= 1;
                        bitShift++;
                    }

                    bitMask--;
                }

                int packedDataCur;

                // The first pass only adds up the 16-bit frame lengths to size packedPixels. The
                // second pass copies each frame to its offset.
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

                if (!hasAlpha)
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

                    // Without opts bit 4, the packed data and palettes are dropped, so frames
                    // cannot be rebuilt. pixelBuffer is static, so it is dropped for every sheet
                    // and reallocated on the next load.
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

    private void releaseBuffers()
    {
        packedPixels = null;
        pixelOffsets = null;
        palettes = null;
        pixelBuffer = null;
    }

    /**
     * Fills frameImages[pal] for frames fstart to fend inclusive; fend -1 means the last frame. A
     * srcPal of 0 or more shares that palette's Image references instead of decoding. Slots
     * frameCount and up hold mirrored copies.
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
            // decodeFrame reads palettes[currentPalette], so the palette is switched for the
            // decode and then restored.
            int savedPal = currentPalette;

            currentPalette = pal;

            for (i = fstart; i <= fend; i++)
            {
                frameImages[pal][i] = decodeFrame(i, 0);
            }

            if (partRecords != null)
            {
                i = sixByteRecords ? 6 : 4;

                for (int j = 0; j < partRecords.length; j += i)
                {
                    // Flag bit 16 marks a nested frame reference rather than an image, so no
                    // mirrored copy is built for it.
                    if ((partRecords[j + i - 1] & 16) == 0)
                    {
                        int frameid = partRecords[j] & 255;

                        if (frameid >= fstart && frameid <= fend && partRecords[j + i - 1] == 1)
                        {
                            frameImages[pal][frameCount + frameid] = decodeFrame(frameid, partRecords[j + i - 1]);
                        }
                    }
                }
            }

            currentPalette = savedPal;
        }
    }

    private Image decodeFrame(int frameIdx, int partLocation)
    {
        int w = widths[frameIdx] & 255;
        int h = heights[frameIdx] & 255;

        if (w > 0 && h > 0)
        {
            // unpackPixels fills the shared pixelBuffer that encodePng reads, so the two calls
            // must stay in this order.
            unpackPixels(frameIdx);

            return encodePng(palettes[currentPalette], pixelBuffer, w, h, partLocation);
        }

        return null;
    }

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
        partOffsets = null;
        frameRecords = null;
        partRecords = null;
        cellTypes = null;
        cellStarts = null;
        cellData = null;
    }

    /**
     * Each cell entry is 5 bytes: index low byte, value, dx, dy, flags. The flags byte holds
     * transform bits in its low 4 bits and index bits 8 to 9 in its top two.
     */
    public final int getCellValue(int cellId, int offset)
    {
        int addr = (cellStarts[cellId] + offset) * 5;

        return cellData[addr + 1] & 255;
    }

    public final int getCellType(int cellId)
    {
        return cellTypes[cellId] & 255;
    }

    private int getRecordX(int rIdx)
    {
        // partOffsets counts 4-byte frame records. X is read signed, Y and flags unsigned; the
        // text code uses X+Y as glyph advance and record 0's flags as line height.
        int offset = partOffsets[rIdx] << 2;

        return frameRecords[offset];
    }

    private int getRecordY(int rIdx)
    {
        int offset = partOffsets[rIdx] << 2;

        return frameRecords[offset + 2] & 255;
    }

    private int getRecordFlags(int rIdx)
    {
        int offset = partOffsets[rIdx] << 2;

        return frameRecords[offset + 3] & 255;
    }

    public final int getPartWidth(int parts, int idx)
    {
        int pos;

        if (sixByteRecords)
        {
            pos = (partStarts[parts] + idx) * 6;
        }
        else
        {
            // The shift binds looser than +, so this is (start+idx)*4.
            pos = partStarts[parts] + idx << 2;
        }

        int partId = partRecords[pos] & 255;

        return widths[partId] & 255;
    }

    public final int getCellIndex(int cellId, int offset)
    {
        int addr = (cellStarts[cellId] + offset) * 5;
        int idx = cellData[addr] & 255;

        // For example, byte 0 = 0x10 and byte 4 = 0x40 give index 0x110 = 272, up to 1023.
        idx |= (cellData[addr + 4] & 192) << 2;

        return idx;
    }

    private int getCellX(int id, int offset, int x, int flags)
    {
        int addr = (cellStarts[id] + offset) * 5;
        int dx;

        if ((flags & 1) != 0)
        {
            dx = 0 + cellData[addr + 2];
        }
        else
        {
            dx = 0 - cellData[addr + 2];
        }

        return x - dx;
    }

    private int getCellY(int id, int offset, int y, int flags)
    {
        int addr = (cellStarts[id] + offset) * 5;
        int dy;

        if ((flags & 2) != 0)
        {
            dy = 0 + cellData[addr + 3];
        }
        else
        {
            dy = 0 - cellData[addr + 3];
        }

        return y - dy;
    }

    public final void drawCell(Graphics g, int id, int offset, int x, int y, int hflags, int yoff, int v_off)
    {
        int addr = (cellStarts[id] + offset) * 5;
        int frameIndex = cellData[addr] & 255;

        frameIndex |= (cellData[addr + 4] & 192) << 2;

        int drawX = getCellX(id, offset, x, hflags);
        int drawY = getCellY(id, offset, y, hflags);
        // XOR with the caller's flags means flipping an already flipped cell undoes it.
        int drawFlags = ((cellData[addr + 4] & 15) ^ hflags);

        drawFrame(g, frameIndex, drawX, drawY, drawFlags, yoff, v_off);
    }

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

        int cellId = partRecords[pos] & 255;

        cellId |= (rawFlags & 192) << 2;

        int px;
        int py;

        if (sixByteRecords)
        {
            if ((flags & 1) != 0)
            {
                // The high byte is not masked, so dx is signed. For example, 0x10 0xFF gives -240.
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

        if ((rawFlags & 16) != 0)
        {
            drawFrame(g, cellId, px, py, drawFlags, xoff, yoff);
        }
        else
        {
            // Under a flip the offset points at the far edge, so the width or height is subtracted
            // to reach the top-left.
            if ((flags & 1) != 0)
            {
                px -= widths[cellId] & 255;
            }

            if ((flags & 2) != 0)
            {
                py -= heights[cellId] & 255;
            }

            drawPixels(g, cellId, px, py, drawFlags);
        }
    }

    private void drawPixels(Graphics g, int frameIdx, int x, int y, int flags)
    {
        // Nothing is drawn while GameCanvas.spritesHidden is set.
        if (GameCanvas.spritesHidden)
        {
            return;
        }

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
            if (frameImages != null && currentPalette < frameImages.length && frameImages[currentPalette] != null)
            {
                if ((flags & 1) != 0)
                {
                    // Mirrored images sit frameCount slots after the plain ones.
                    img = frameImages[currentPalette][frameCount + frameIdx];
                }
                else
                {
                    img = frameImages[currentPalette][frameIdx];
                }
            }

            ox = 0;
            oy = 0;

            if ((this.flags & 536870912) != 0 && (this.flags & 2) != 0)
            {
                ox = anchorX[frameIdx] & 255;

                // Bit 0x80000000 stores anchorY as 16-bit little-endian pairs indexed frameIdx*2.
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
            // This path indexes frameImages as [mirror][palette] instead of [palette][frame].
            if ((this.flags & 0x20000000) != 0)
            {
                if ((flags & 1) != 0)
                {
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

        drawImageClipped(g, img, ox, oy, w, h, x, y, 0, false);
    }

    /**
     * Expands one frame's packed data into one palette index per byte in the static pixelBuffer.
     * Formats that unpack several pixels per byte round up, so they may write a few bytes past
     * w*h. It returns null when packed data or the current palette is gone.
     */
    private byte[] unpackPixels(int frameIdx)
    {
        if (packedPixels != null && pixelOffsets != null)
        {
            int w = 0;
            int h = 0;

            w = widths[frameIdx] & 255;
            h = heights[frameIdx] & 255;

            byte[] frameStart = pixelBuffer;
            int[] currentPal;

            if ((currentPal = palettes[currentPalette]) == null)
            {
                return null;
            }

            byte[] packedData = packedPixels;
            // The offset is masked to 16 bits, so packed data past 65535 bytes cannot be
            // addressed.
            int packedDataCur = pixelOffsets[frameIdx] & 65535;
            int j = 0;
            int frameSize = w * h;

            if (pixelFormat == 25840)
            {
                while (j < frameSize)
                {
                    int k = packedData[packedDataCur++] & 255;

                    byte l = (byte) (k & bitMask);

                    // The loop runs (k >> bitShift) + 1 times. For example, with bitShift 4, byte
                    // 0x23 writes index 3 three times.
                    for (int i1 = k >> bitShift; i1-- >= 0;)
                    {
                        frameStart[j++] = l;
                    }
                }
            }
            else if (pixelFormat == 10225)
            {
                while (j < frameSize)
                {
                    byte b1;

                    // A negative byte starts a run of b1+128 copies of the next byte; any other
                    // byte is a single literal. For example, 0x83 0x05 gives three 5s.
                    if ((b1 = (byte) (packedData[packedDataCur++] & 255)) < 0)
                    {
                        byte b2 = (byte) (packedData[packedDataCur++] & 255);

                        for (int j1 = b1 + 128; j1-- > 0;)
                        {
                            frameStart[j++] = b2;
                        }
                    }
                    else
                    {
                        frameStart[j++] = b1;
                    }
                }
            }
            else if (pixelFormat == 5632)
            {
                while (j < frameSize)
                {
                    // Two 4-bit indices per byte, high nibble first.
                    frameStart[j++] = (byte) (packedData[packedDataCur] >> 4 & 15);
                    frameStart[j++] = (byte) (packedData[packedDataCur] & 15);
                    packedDataCur++;
                }
            }
            else if (pixelFormat == 1024)
            {
                while (j < frameSize)
                {
                    // Four 2-bit indices per byte, highest bits first.
                    frameStart[j++] = (byte) (packedData[packedDataCur] >> 6 & 3);
                    frameStart[j++] = (byte) (packedData[packedDataCur] >> 4 & 3);
                    frameStart[j++] = (byte) (packedData[packedDataCur] >> 2 & 3);
                    frameStart[j++] = (byte) (packedData[packedDataCur] & 3);
                    packedDataCur++;
                }
            }
            else if (pixelFormat == 512)
            {
                while (j < frameSize)
                {
                    // Eight 1-bit indices per byte, highest bit first.
                    frameStart[j++] = (byte) (packedData[packedDataCur] >> 7 & 1);
                    frameStart[j++] = (byte) (packedData[packedDataCur] >> 6 & 1);
                    frameStart[j++] = (byte) (packedData[packedDataCur] >> 5 & 1);
                    frameStart[j++] = (byte) (packedData[packedDataCur] >> 4 & 1);
                    frameStart[j++] = (byte) (packedData[packedDataCur] >> 3 & 1);
                    frameStart[j++] = (byte) (packedData[packedDataCur] >> 2 & 1);
                    frameStart[j++] = (byte) (packedData[packedDataCur] >> 1 & 1);
                    frameStart[j++] = (byte) (packedData[packedDataCur] & 1);
                    packedDataCur++;
                }
            }
            else if (pixelFormat == 22018)
            {
                while (j < frameSize)
                {
                    frameStart[j++] = (byte) (packedData[packedDataCur++] & 255);
                }
            }
            else if (pixelFormat == 22258)
            {
                while (j < frameSize)
                {
                    int i1;

                    // Above 127, the next n-128 bytes are copied literally. Otherwise the next
                    // byte is repeated n times. For example, 0x04 0x07 gives four 7s.
                    if ((i1 = packedData[packedDataCur++] & 255) > 127)
                    {
                        for (i1 -= 128; i1-- > 0;)
                        {
                            frameStart[j++] = (byte) (packedData[packedDataCur++] & 255);
                        }
                    }
                    else
                    {
                        int k1 = packedData[packedDataCur++] & 255;

                        while (i1-- > 0)
                        {
                            frameStart[j++] = (byte) k1;
                        }
                    }
                }
            }

            return frameStart;
        }

        return null;
    }

    /**
     * An index at or past paletteCount falls back to 0; negative values are not checked.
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
     * The glyph index is the character's position in charMap; unknown characters use glyph 31.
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
     * Some codes map straight to fixed glyph indices. Lowercase ASCII and codes 224 to 255 are
     * folded up by 32. Codes 32 and below come back unchanged.
     */
    private static final int mapGlyph(int i)
    {
        if (i == 174)
        {
            i = 73;
        }
        else if (i == 166)
        {
            i = 75;
        }
        else if (i == 163)
        {
            i = 77;
        }
        else if (i == 304)
        {
            i = 99;
        }
        else if (i == 350)
        {
            i = 100;
        }
        else if (i == 260)
        {
            i = 101;
        }
        else if (i == 262)
        {
            i = 102;
        }
        else if (i == 280)
        {
            i = 103;
        }
        else if (i == 321)
        {
            i = 104;
        }
        else if (i == 323)
        {
            i = 105;
        }
        else if (i == 346)
        {
            i = 106;
        }
        else if (i == 377)
        {
            i = 107;
        }
        else if (i == 379)
        {
            i = 108;
        }
        else if (i == 176)
        {
            i = 109;
        }
        else if (i == 186)
        {
            i = 110;
        }
        else if (i == 170)
        {
            i = 111;
        }
        else if (i >= 191)
        {
            if (i >= 224 && i <= 255)
            {
                // For example, 'é' (233) becomes 'É' (201).
                i -= 32;
            }

            i = charToGlyph((char) i);
        }
        else if (i > 32)
        {
            if (i >= 97 && i <= 122)
            {
                i -= 32;
            }

            i = charToGlyph((char) i);
        }
        else
        {
            new StringBuffer().append("Error: Character encode out of rage!!! c=").append(i).toString();
        }

        return i;
    }

    /**
     * Results go to the static textWidth and textHeight. '|' starts a new line, '^' skips the next
     * character, and a space advances by record 0's Y. lineStart and lineEnd limit the range when
     * not -1.
     */
    public final void measureText(String text)
    {
        textWidth = 0;
        textHeight = getRecordFlags(0);

        int textW = 0;
        int from = lineStart >= 0 ? lineStart : 0;
        int to = lineEnd >= 0 ? lineEnd : text.length();

        for (int k = from; k < to; k++)
        {
            char c2;

            if ((c2 = text.charAt(k)) == ' ')
            {
                textW += charSpacing + getRecordY(0);
            }
            else if (c2 == '|')
            {
                if (textW > textWidth)
                {
                    textWidth = textW;
                }

                textW = 0;
                textHeight += lineSpacing + getRecordFlags(0);
            }
            else if (c2 == '^')
            {
                k++;
            }
            else
            {
                int glyph = mapGlyph(c2);

                textW += charSpacing + getRecordY(glyph) + getRecordX(glyph);
            }
        }

        if (textW > textWidth)
        {
            textWidth = textW;
        }
    }

    public final void drawText(Graphics g, String text, int x, int y, int align)
    {
        // Moves up by the dy byte of the first part record.
        int dy = y - partRecords[2];

        // 43 is HCENTER|VCENTER|RIGHT|BOTTOM; only these anchors need the text measured.
        if ((align & 43) != 0)
        {
            measureText(text);

            if ((align & 8) != 0)
            {
                x -= textWidth;
            }
            else if ((align & 1) != 0)
            {
                x -= textWidth >> 1;
            }

            if ((align & 32) != 0)
            {
                dy -= textHeight;
            }
            else if ((align & 2) != 0)
            {
                dy -= textHeight >> 1;
            }
        }

        int dx = x;
        int dy2 = dy;
        int from = lineStart >= 0 ? lineStart : 0;
        int to = lineEnd >= 0 ? lineEnd : text.length();

        for (int k = from; k < to; k++)
        {
            char c2;

            if ((c2 = text.charAt(k)) == ' ')
            {
                dx += charSpacing + getRecordY(0);
            }
            else if (c2 == '|')
            {
                dx = x;
                dy2 += lineSpacing + getRecordFlags(0);
            }
            else if (c2 == '^')
            {
                // '^' followed by a digit selects the palette
                k++;
                currentPalette = text.charAt(k) - 48;
            }
            else
            {
                int glyph = mapGlyph(c2);

                drawFrame(g, glyph, dx, dy2, 0, 0, 0);
                dx += charSpacing + getRecordY(glyph) + getRecordX(glyph);
            }
        }
    }

    /**
     * Redraws the layout kept by the last layoutText call, not a new string. Only lines inside a
     * band of 144 pixels, inset by (144-maxWidth)/2, are drawn. For example, maxWidth 100 keeps
     * rows 22 to 122.
     */
    public final int drawTextWrapped(Graphics g, int x, int y, int maxWidth, int align, int skip)
    {
        String text = lastText;
        int lines = lineCount;
        int[] breaks = lineBreaks;
        int lh = lineHeight;
        int bw = blockWidth;

        if (skip == 0)
        {
            if ((align & 2) != 0)
            {
                y -= bw >> 1;
            }
            else if ((align & 32) != 0)
            {
                y -= bw;
            }
            int start;
            // This skips whole lines above the band. For example, with maxWidth 100, lh 10 and y
            // 0, it starts at line (22-10)/10 = 1.
            if ((start = ((144 - maxWidth) / 2 - lh - y) / lh) < 0)
            {
                start = 0;
            }

            for (int i = start; i < lines; i++)
            {
                lineStart = i > 0 ? breaks[i - 1] + 1 : 0;

                lineEnd = breaks[i];

                int dy;
                if ((dy = y + i * lh) >= 144 - (144 - maxWidth) / 2)
                {
                    break;
                }
                else if (dy + lh <= (144 - maxWidth) / 2)
                {
                    continue;
                }

                // &13 keeps the horizontal anchors and 16 forces TOP, since vertical placement is
                // done here per line.
                drawText(g, text, x, dy, align & 13 | 16);
            }

            // The reset lets later drawText calls draw whole strings again.
            lineEnd = lineStart = -1;
        }

        return bw;
    }

    /**
     * Breaks at '|' and at the last space once the width passes maxWidth; breaks holds at most 200
     * entries. Returns lines*lh - lineSpacing. For example, 3 lines with lh 12 and spacing 2 give
     * 34.
     */
    private int layoutText(Graphics g, String text, int x, int y, int maxWidth, int align, int skip)
    {
        int lines = 0;
        int textLen = text.length();
        int[] breaks = new int[200];
        int maxW = 0;
        int lastSpace = 0;

        for (int i = 0; i < textLen; i++)
        {
            char c2;

            if ((c2 = text.charAt(i)) == ' ')
            {
                lastSpace = maxW;
                // Each later space overwrites this slot, so it holds the last space before the
                // overflow.
                breaks[lines] = i;
                maxW += charSpacing + getRecordY(0);
            }
            else if (c2 == '|')
            {
                maxW = 0;
                lastSpace = 0;
                breaks[lines++] = i;
            }
            else if (c2 == '^')
            {
                i++;
            }
            else
            {
                int glyph = mapGlyph(c2);

                maxW += charSpacing + getRecordY(glyph) + getRecordX(glyph);

                if (maxW > maxWidth)
                {
                    // The width of the word after the last space carries into the new line.
                    maxW = maxW - lastSpace - charSpacing;
                    lastSpace = 0;
                    lines++;
                }
            }
        }

        // The last break at the text length closes the final line.
        breaks[lines++] = textLen;
        lineCount = lines;

        int lh = lineSpacing + getRecordFlags(0);

        wrappedHeight = lh * lines - lineSpacing;

        int width = wrappedHeight;

        if (skip == 0)
        {
            if ((align & 2) != 0)
            {
                y -= width >> 1;
            }
            else if ((align & 32) != 0)
            {
                y -= width;
            }

            for (int i = 0; i < lines; i++)
            {
                lineStart = i > 0 ? breaks[i - 1] + 1 : 0;
                lineEnd = breaks[i];

                int dy;

                // Only lines that overlap rows 0 to 143 are drawn.
                if ((dy = y + i * lh) + lh > 0 && dy < 144)
                {
                    drawText(g, text, x, dy, align & 13 | 16);
                }
            }

            lineStart = lineEnd = -1;
        }

        // Kept in statics for drawTextWrapped.
        lineHeight = lh;
        lineBreaks = breaks;
        blockWidth = width;
        lastText = text;

        return width;
    }

    public final int drawBlock(Graphics g, String text, int x, int y, int maxWidth, int align)
    {
        return layoutText(g, text, x, y, maxWidth, align, 0);
    }

    public final int measureWidth(String text, int maxWidth)
    {
        // skip 1 lays out without drawing, so a null Graphics is never used; 20 is TOP|LEFT.
        return layoutText(null, text, 0, 0, maxWidth, 20, 1);
    }

    public static final void setClip(Graphics g, int x, int y, int width, int height)
    {
        g.setClip(x, y, width, height);
    }

    public static void drawImageClipped(Graphics g, Image img, int sx, int sy, int sw, int sh, int dx, int dy, int anchor, boolean clip)
    {
        // Clamping moves the source offset by the same amount. For example, dx=-5, sx=0 become
        // dx=0, sx=5, and the image still lands at x -5.
        if (dx < 0)
        {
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

        int x0 = 0;
        int y0 = 0;
        int w0 = 0;
        int h0 = 0;

        if (clip)
        {
            x0 = g.getClipX();
            y0 = g.getClipY();
            w0 = g.getClipWidth();
            h0 = g.getClipHeight();

            int x1 = dx < 0 ? 0 : dx;
            int y1 = dy < 0 ? 0 : dy;
            // When clip is on, the clip is limited to a 128x144 screen and then restored
            // afterwards.
            int x2 = dx + sw < 128 ? dx + sw : 128;
            int y2 = dy + sh < 144 ? dy + sh : 144;

            if ((anchor & 1) == 1)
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
            g.setClip(x0, y0, w0, h0);
        }
    }

    private static void writeInt(int value)
    {
        pngBuffer[pngPos++] = (byte) (value >> 24 & 255);
        pngBuffer[pngPos++] = (byte) (value >> 16 & 255);
        pngBuffer[pngPos++] = (byte) (value >> 8 & 255);
        pngBuffer[pngPos++] = (byte) (value & 255);
    }

    /**
     * Writes the length and type. chunkStart marks the type field, because a PNG CRC covers type
     * plus data but not the length.
     */
    private static void writeChunk(int tOffset, int len)
    {
        writeInt(len);

        chunkStart = pngPos;

        System.arraycopy(pngTemplate, tOffset, pngBuffer, pngPos, 4);

        pngPos += 4;
    }

    // Builds an indexed PNG in memory; header and palette chunks are reused when unchanged
    private static Image encodePng(int[] palette, byte[] data, int w, int h, int partLoc)
    {
        int dataLen = 0;
        long a = 0L;

        pngPos = 0;

        int j;

        // Reusing the header skips 33 bytes: 8 signature, 4 length, 4 type, 13 IHDR data and 4
        // CRC. This relies on pngBuffer still holding the previous call's bytes.
        if (palette == lastPalette && lastWidth == w && lastHeight == h)
        {
            pngPos += 33;
        }
        else
        {
            // Template bytes 25 to 32 hold the 8-byte PNG signature.
            System.arraycopy(pngTemplate, 25, pngBuffer, pngPos, 8);

            pngPos += 8;

            writeChunk(0, 13);
            writeInt(w);
            writeInt(h);
            // The five IHDR tail bytes give bit depth 8 and colour type 3 (indexed), then three
            // zero method fields.
            System.arraycopy(pngTemplate, 20, pngBuffer, pngPos, 5);

            pngPos += 5;

            j = crc32(pngBuffer, chunkStart, pngPos - chunkStart, 0);

            writeInt(j);
        }

        // Palettes are compared by reference, so a palette array changed in place is not
        // re-encoded.
        if (palette != lastPalette)
        {
            // paletteBytes records how long PLTE plus any tRNS is, so later calls with the same
            // palette can step over it.
            paletteBytes = pngPos;
            writeChunk(4, palette.length * 3);

            boolean hasAlpha = false;
            byte[] alpha = new byte[palette.length];

            for (int i = 0; i < palette.length; i++)
            {
                j = palette[i];
                pngBuffer[pngPos++] = (byte) (j >> 16 & 255);
                pngBuffer[pngPos++] = (byte) (j >> 8 & 255);
                pngBuffer[pngPos++] = (byte) (j & 255);
                alpha[i] = (byte) (j >> 24);

                // alpha is signed here, so only alpha values 0 to 127 make a tRNS chunk. Opaque
                // 0xFF reads as -1 and adds none.
                if (alpha[i] >= 0)
                {
                    hasAlpha = true;
                }
            }

            j = crc32(pngBuffer, chunkStart, pngPos - chunkStart, 0);

            writeInt(j);

            if (hasAlpha)
            {
                writeChunk(8, palette.length);
                System.arraycopy(alpha, 0, pngBuffer, pngPos, alpha.length);

                pngPos += alpha.length;

                j = crc32(pngBuffer, chunkStart, pngPos - chunkStart, 0);

                writeInt(j);
            }

            paletteBytes = pngPos - paletteBytes;
            lastPalette = palette;
        }
        else
        {
            pngPos += paletteBytes;
        }

        // Each row is one filter byte plus w indices. For example, 16x16 gives 16*16+16 = 272
        // bytes.
        dataLen = w * h + h;

        // The +11 covers the 2-byte zlib header, the 5-byte stored-block header and the 4-byte
        // Adler-32. The stored length is 16 bits, so dataLen must stay at or below 65535.
        writeChunk(12, dataLen + 11);

        // zlib header followed by a single stored deflate block
        pngBuffer[pngPos++] = 120;
        pngBuffer[pngPos++] = -38;
        // This marks a final block with no compression. LEN and its ones' complement NLEN follow,
        // low byte first.
        pngBuffer[pngPos++] = 1;
        pngBuffer[pngPos++] = (byte) dataLen;
        pngBuffer[pngPos++] = (byte) (dataLen >>> 8);
        pngBuffer[pngPos++] = (byte) (dataLen ^ 255);
        pngBuffer[pngPos++] = (byte) (dataLen >>> 8 ^ 255);
        j = pngPos;

        int stride;
        int idx;
        int bPos;

        switch (partLoc)
        {
        case 0:
            for (idx = 0; idx < h;)
            {
                bPos = idx++;
                // Filter type 0 means the row bytes are the raw palette indices.
                pngBuffer[pngPos++] = 0;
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
            bPos = 0;
            stride = 0;
            for (idx = 0; idx < h;)
            {
                // The source row is read from its end backwards. For example, w=4 reads indices
                // 3,2,1,0, then 7,6,5,4.
                stride += w;
                bPos = stride;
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

        // Adler-32 starts at 1 and runs over the uncompressed bytes, filter bytes included.
        a = adler32(1L, pngBuffer, j, dataLen);

        writeInt((int) a);

        // The CRC spans from the IDAT type field through the Adler-32 just written.
        int k = crc32(pngBuffer, chunkStart, pngPos - chunkStart, 0);
        writeInt(k);

        // The template's last 12 bytes are a complete empty IEND chunk.
        System.arraycopy(pngTemplate, 33, pngBuffer, pngPos, 12);

        pngPos += 12;

        return Image.createImage(pngBuffer, 0, pngPos);
    }

    private static int crc32(byte[] data, int off, int len, int crc)
    {
        if (crcTable == null)
        {
            initCrcTable();
        }

        // This uses the usual CRC-32 inversion on entry and exit; callers pass 0 to start.
        crc = ~crc;

        while (len-- != 0)
        {
            crc = crcTable[(crc ^ data[off++]) & 255] ^ crc >>> 8;
        }

        return ~crc;
    }

    private static long adler32(long adler, byte[] b, int off, int len)
    {
        long A = adler & 65535L;
        long B = adler >> 16 & 65535L;

        while (len-- > 0)
        {
            A += b[off++] & 255;
            B += A;
            // Reducing modulo 65521 on every byte keeps A and B small; 65521 is the largest prime
            // below 65536.
            A %= 65521L;
            B %= 65521L;
        }

        return B << 16 | A;
    }

    private static boolean initCrcTable()
    {
        if (crcTable != null)
        {
            return false;
        }

        crcTable = new int[256];
        int i = 8;
        int j = 256;

        for (int n = 0; n < j;)
        {
            int c = n++;

            for (i = 8; i > 0; --i)
            {
                if ((c & 1) == 1)
                {
                    // -306674912 is 0xEDB88320, the reflected CRC-32 polynomial.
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
