/*
 * Builds each game data file as a list of byte arrays and wraps them with pak, which puts a count
 * and cumulative end offsets in front; write then stores the result under the directory held in
 * out. Sprite sheets and the math tables go through Le, a little-endian stream whose section order
 * follows what Sprite.load parses. Record tables go through Be, which writes big-endian bytes and
 * shorts, and tones go through BitWriter, which packs fields most significant bit first. Pictures
 * come from pngBytes via ImageIO, and the string tables are read from a text file relative to the
 * working directory. main must set out before any write call, since every file path resolves
 * against it.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Writes the game's data files (/0.pak .. /11.pak, /EN.pak, /logo.png, /n) into the directory
 * given as the first argument; the Maven build runs it before the resources are packaged.
 * Pictures and sprites are blank placeholders of flat colours; the fonts are rendered from a
 * font of the machine; the tables hold small records that every part of the game can run through.
 * The texts come from src/generator/EN.txt.
 */
public class GenerateData {

    static Path out;

    public static void main(String[] args) throws Exception {
        // Set before any AWT class is used, so images and font rendering work with no display
        // attached.
        System.setProperty("java.awt.headless", "true");
        // Only args[0] is read; without it an ArrayIndexOutOfBoundsException is thrown before
        // anything is written.
        out = Paths.get(args[0]);
        Files.createDirectories(out);
        png("logo.png", 96, 40, 0x3060c0);
        png("n", 14, 8, 0xff2020);
        write("0.pak", pak(mathTables()));
        write("1.pak", pak(loadingBar(), font()));
        // Thirteen {width, height, frames} entries with six palettes, so each frame gets six
        // colour variants from shade.
        write("2.pak", pak(sheet(6, new int[][] {
            {28, 28, 1}, {6, 8, 1}, {6, 8, 1}, {6, 6, 1}, {6, 6, 1}, {6, 6, 1}, {6, 6, 1},
            {8, 6, 1}, {8, 6, 1}, {8, 8, 1}, {8, 8, 1}, {8, 8, 1}, {6, 6, 2}}, 0x505870, false)));
        // The seven sheets keep this order, so their positions are the entry indices inside the
        // pack.
        write("3.pak", pak(
            sheet(1, repeat(new int[] {60, 14, 10}, new int[] {90, 18, 3}, 7), 0xd0a020, false),
            sheet(6, new int[][] {{10, 10, 9}, {10, 10, 8}, {10, 10, 3}, {10, 10, 3}, {10, 10, 3}, {10, 10, 3}},
                0x2040e0, false),
            sheet(1, repeat(new int[] {14, 36, 3}, new int[] {14, 36, 3}, 12), 0xe0c090, false),
            sheet(1, repeat(new int[] {6, 18, 16}, new int[] {6, 18, 16}, 16), 0xf8f8f8, false),
            sheet(1, inGameUi(), 0x80a0c0, false),
            sheet(1, new int[][] {{10, 10, 2}, {6, 8, 2}, {6, 8, 2}}, 0xf0f040, true),
            sheet(1, new int[][] {{60, 10, 1}}, 0x204060, false)));
        List<byte[]> portraits = new ArrayList<>();
        int[] faces = {0x3080ff, 0xff6080, 0x40c040, 0xc08040, 0x9060d0, 0x40c0c0};
        for (int i = 0; i < 6; i++) {
            // Each portrait is a one-frame 28x28 sheet in its own colour.
            portraits.add(sheet(1, new int[][] {{28, 28, 1}}, faces[i], false));
        }
        write("4.pak", pak(portraits.toArray(new byte[0][])));
        write("5.pak", pak(sheet(1, menuUi(), 0xc0c0e0, true),
            sheet(6, new int[][] {{24, 24, 1}, {16, 16, 1}}, 0x2040e0, false)));
        write("6.pak", pak(sheet(1, new int[][] {{10, 20, 1}}, 0x806040, false)));
        // These four entries are plain PNG files, not sprite sheets.
        write("7.pak", pak(pngBytes(100, 67, 0x303048), pngBytes(128, 71, 0xa07840),
            pngBytes(100, 67, 0x204030), pngBytes(128, 71, 0x906850)));
        // Two one-record actor tables at x -150 and 150, both naming sprite slot 16.
        write("8.pak", pak(actors(-150, 1900, 16), actors(150, 1900, 16)));
        write("9.pak", pak(rules(), sets(), characters(), lanes(), dialogs(), missions(), spriteMasks()));
        List<byte[]> tones = new ArrayList<>();
        for (int i = 0; i < 13; i++) {
            tones.add(tone(i));
        }
        write("10.pak", pak(tones.toArray(new byte[0][])));
        write("11.pak", pak(pngBytes(128, 128, 0x102040)));
        write("EN.pak", pak(strings()));
    }

    // ---- containers ----

    /** [0][s16 n][n x s32 end offset][data], big-endian. */
    static byte[] pak(byte[]... entries) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeByte(0);
        d.writeShort(entries.length);
        // end is cumulative, so each entry spans from the previous end to its own; entries of 3
        // and 5 bytes give 3 and 8, and data starts after 1 + 2 + 4n = 11 header bytes.
        int end = 0;
        for (byte[] e : entries) {
            end += e.length;
            d.writeInt(end);
        }
        for (byte[] e : entries) {
            d.write(e);
        }
        return b.toByteArray();
    }

    static void write(String name, byte[] data) throws IOException {
        // Any existing file of that name is overwritten.
        Files.write(out.resolve(name), data);
    }

    static void png(String name, int w, int h, int rgb) throws IOException {
        write(name, pngBytes(w, h, rgb));
    }

    static byte[] pngBytes(int w, int h, int rgb) throws IOException {
        // TYPE_INT_RGB has no alpha channel, so the written PNG is fully opaque.
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        g.dispose();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "png", b);
        return b.toByteArray();
    }

    // ---- sprites (little-endian, the layout Sprite.load reads) ----

    static class Le extends ByteArrayOutputStream {
        void u8(int v) {
            // Only the low 8 bits are kept, so -20 is stored as 236, which Sprite reads back as
            // -20 where it loads a signed byte.
            write(v & 255);
        }

        void u16(int v) {
            // Low byte first; 0x5602 is written 02 56.
            u8(v);
            u8(v >> 8);
        }

        void u32(int v) {
            // Low half first, so 0x01008101 is written 01 81 00 01.
            u16(v);
            u16(v >> 16);
        }
    }

    /** Anim a as {width, height, frames}; each anim shows its own flat module. */
    static byte[] sheet(int palettes, int[][] anims, int rgb, boolean outline) {
        Le s = new Le();
        // Two leading bytes Sprite.load skips, then flags 0x01010101 enabling the frame (bit 1),
        // part record (256), cell (65536) and palette (16777216) sections; bit 2 is clear, so no
        // anchors are written.
        s.u16(0);
        s.u32(0x01010101);
        s.u16(anims.length);
        for (int[] a : anims) {
            // Width and height are single bytes, so each must be 0 to 255.
            s.u8(a[0]);
            s.u8(a[1]);
        }
        // One four-byte part record per frame: id i with zero dx, dy and flags; bits 0x400 and
        // 32768 stay clear, so Sprite reads four-byte records and no frame records.
        s.u16(anims.length);
        for (int i = 0; i < anims.length; i++) {
            s.u8(i);
            s.u8(0);
            s.u8(0);
            s.u8(0);
        }
        // Frame i draws one part starting at record i, so each frame shows only its own pixels.
        s.u16(anims.length);
        for (int i = 0; i < anims.length; i++) {
            s.u8(1);
            s.u16(i);
        }
        int cells = 0;
        for (int[] a : anims) {
            // Cells are counted over all anims; {{10, 10, 9}, {10, 10, 8}} gives 17.
            cells += a[2];
        }
        s.u16(cells);
        // Each five-byte cell holds frame i, duration 1 and zero offsets and flags, so every cell
        // of one anim shows the same frame.
        for (int i = 0; i < anims.length; i++) {
            for (int f = 0; f < anims[i][2]; f++) {
                s.u8(i);
                s.u8(1);
                s.u8(0);
                s.u8(0);
                s.u8(0);
            }
        }
        s.u16(anims.length);
        int start = 0;
        for (int[] a : anims) {
            s.u8(a[2]);
            s.u16(start);
            // Start cells accumulate; frame counts 9, 8, 3 give starts 0, 9, 17.
            start += a[2];
        }
        // 0x8888 read as a signed short is -30584, the four-byte ARGB branch in Sprite.load; each
        // palette has two colours.
        s.u16(0x8888);
        s.u8(palettes);
        s.u8(2);
        for (int p = 0; p < palettes; p++) {
            // Colour 0 has alpha 0, which encodePng turns into a tRNS entry, so index 0 draws
            // transparent; colour 1 is opaque.
            s.u32(0);
            s.u32(0xff000000 | shade(rgb, p));
        }
        // 0x5602 is 22018, Sprite's one-byte-per-pixel format; each frame follows as a 16-bit
        // length of w*h then one index per pixel.
        s.u16(0x5602);
        for (int[] a : anims) {
            // Sprite's static pixelBuffer and pngBuffer hold 10240 bytes, so w*h must stay well
            // below that.
            s.u16(a[0] * a[1]);
            for (int y = 0; y < a[1]; y++) {
                for (int x = 0; x < a[0]; x++) {
                    // With outline only the one-pixel border uses colour 1; a 6x6 frame gets 20
                    // border pixels and 16 transparent ones.
                    boolean edge = x == 0 || y == 0 || x == a[0] - 1 || y == a[1] - 1;
                    s.u8(!outline || edge ? 1 : 0);
                }
            }
        }
        return s.toByteArray();
    }

    static int shade(int rgb, int p) {
        int r = (rgb >> 16) & 255, g = (rgb >> 8) & 255, b = rgb & 255;
        int k = p * 40;
        // Palette p adds 40p, 80p and 120p to red, green and blue modulo 256; 0x2040e0 with p = 1
        // gives 0x489058, and p = 0 keeps the colour.
        return ((r + k) % 256) << 16 | ((g + 2 * k) % 256) << 8 | ((b + 3 * k) % 256);
    }

    static int[][] repeat(int[] first, int[] rest, int count) {
        int[][] a = new int[count][];
        // Every entry after the first shares one array, so callers replace entries instead of
        // editing them in place.
        a[0] = first;
        for (int i = 1; i < count; i++) {
            a[i] = rest;
        }
        return a;
    }

    /** Loading bar: anim 0 with the empty picture in frame 0 and the full one in frame 1. */
    static byte[] loadingBar() {
        Le s = new Le();
        // Same sections as sheet written by hand: two 40x22 frames, one anim of two cells, one
        // palette of three colours.
        s.u16(0);
        s.u32(0x01010101);
        s.u16(2);
        s.u8(40);
        s.u8(22);
        s.u8(40);
        s.u8(22);
        s.u16(2);
        for (int i = 0; i < 2; i++) {
            s.u8(i);
            s.u8(0);
            s.u8(0);
            s.u8(0);
        }
        s.u16(2);
        for (int i = 0; i < 2; i++) {
            s.u8(1);
            s.u16(i);
        }
        s.u16(2);
        for (int i = 0; i < 2; i++) {
            s.u8(i);
            s.u8(1);
            // Read back as -20, getCellX then returns x - 20, so the 40-pixel bar is centred on
            // the x passed to drawCell.
            s.u8(-20);
            s.u8(0);
            s.u8(0);
        }
        s.u16(1);
        s.u8(2);
        s.u16(0);
        s.u16(0x8888);
        s.u8(1);
        // Three colours: transparent index 0, then the empty and the full bar colours.
        s.u8(3);
        s.u32(0);
        s.u32(0xff404060);
        s.u32(0xff40a0ff);
        s.u16(0x5602);
        for (int i = 0; i < 2; i++) {
            s.u16(40 * 22);
            for (int p = 0; p < 40 * 22; p++) {
                // Frame 0 is all index 1 and frame 1 all index 2, matching the two colours above.
                s.u8(1 + i);
            }
        }
        return s.toByteArray();
    }

    /** In-game panel sheet: digits in anim 14, pin dots in 17, arrows 21 and 22. */
    static int[][] inGameUi() {
        // Twenty-three entries; indices 0 to 4, 21 and 22 keep the 8x8 two-frame default.
        int[][] a = repeat(new int[] {8, 8, 2}, new int[] {8, 8, 2}, 23);
        a[5] = a[6] = a[7] = a[8] = new int[] {3, 3, 1};
        a[9] = a[10] = a[11] = new int[] {6, 40, 1};
        a[12] = a[13] = new int[] {7, 7, 1};
        a[14] = new int[] {5, 7, 11};
        a[15] = a[16] = new int[] {10, 16, 1};
        a[17] = new int[] {3, 3, 2};
        a[18] = new int[] {8, 8, 3};
        a[19] = new int[] {16, 10, 2};
        a[20] = new int[] {12, 12, 2};
        return a;
    }

    /** Menu sheet: list arrows 0-3, mission marker 5, ticks 6-7, cursor 8, frames, lock 10. */
    static int[][] menuUi() {
        // Seventeen entries: entry 0 is 7x5 with two frames, the rest 6x6 with one frame unless
        // replaced below.
        int[][] a = repeat(new int[] {7, 5, 2}, new int[] {6, 6, 1}, 17);
        a[1] = new int[] {7, 5, 2};
        a[2] = a[3] = new int[] {5, 7, 2};
        a[8] = new int[] {28, 28, 2};
        a[9] = new int[] {28, 28, 1};
        return a;
    }

    /** A font sprite: 112 glyph frames, each one module, advance given by charSpacing. */
    static byte[] font() {
        // The order matches the charToGlyph string in Sprite, so a glyph's index is its position;
        // these 78 characters fill slots 0 to 77.
        String map = " !\"#$%&'()[]*+,-./0123456789:;=?\u00a9@ABCDEFGHIJKLMNOPQRSTUVWXYZ"
            + "\u00c1\u00c4\u00c8\u00c9\u00cd\u00d3\u00d6\u00da\u00dd\u00c7\u00d0\u00ca\u00d1\u00ae\u00dc\u00a6\u00db\u00a3";
        // Slots 78 to 98 stay 0 and later get no part, so they draw nothing.
        char[] glyphs = new char[112];
        for (int i = 0; i < map.length(); i++) {
            glyphs[i] = map.charAt(i);
        }
        String extra = "\u0130\u015e\u0104\u0106\u0118\u0141\u0143\u015a\u0179\u017b\u00b0\u00ba\u00aa";
        for (int i = 0; i < extra.length(); i++) {
            // Sprite.mapGlyph sends 304 to 99 through 170 to 111, which are these slots.
            glyphs[99 + i] = extra.charAt(i);
        }
        int w = 6, h = 8;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(new Font("DejaVu Sans Mono", Font.PLAIN, 8));
        Le s = new Le();
        s.u16(0);
        // Adds bit 32768 to the sheet flags, so a frame record section and per-list increment
        // bytes follow the part records; no cell section is written.
        s.u32(0x01008101);
        s.u16(112);
        for (int i = 0; i < 112; i++) {
            s.u8(w);
            s.u8(h);
        }
        s.u16(112);
        for (int i = 0; i < 112; i++) {
            s.u8(i);
            s.u8(0);
            s.u8(0);
            s.u8(0);
        }
        // One frame record: x 0, width byte 0 and height h - 1 = 7, so getRecordWidth gives 0, the
        // advance is charSpacing alone and the line height is 7.
        s.u16(1);
        s.u8(0);
        s.u8(0);
        s.u8(0);
        s.u8(h - 1);
        s.u16(112);
        for (int i = 0; i < 112; i++) {
            // An empty slot gets part count 0; the increment byte 0 keeps every frameRecordStarts
            // entry at 0, so all glyphs share the single frame record.
            s.u8(glyphs[i] == 0 ? 0 : 1);
            s.u16(i);
            s.u8(0);
        }
        s.u16(0x8888);
        // Three palettes of transparent plus white, yellow or orange; drawText picks one with '^'
        // and a digit.
        s.u8(3);
        s.u8(2);
        int[] colours = {0xffffff, 0xffe040, 0xff8040};
        for (int c : colours) {
            s.u32(0);
            s.u32(0xff000000 | c);
        }
        s.u16(0x5602);
        for (int i = 0; i < 112; i++) {
            g.setColor(Color.BLACK);
            g.fillRect(0, 0, w, h);
            g.setColor(Color.WHITE);
            if (glyphs[i] != 0) {
                // The baseline sits on row 7, the frame's last row.
                g.drawString(String.valueOf(glyphs[i]), 0, h - 1);
            }
            s.u16(w * h);
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    // A pixel counts as ink when any channel is 128 or more.
                    s.u8((img.getRGB(x, y) & 0x808080) != 0 ? 1 : 0);
                }
            }
        }
        g.dispose();
        return s.toByteArray();
    }

    // ---- tables ----

    /** cos and sin x256 over 256 steps, tan x1024, and 16 * sqrt, as little-endian ints. */
    static byte[] mathTables() {
        Le s = new Le();
        for (int i = 0; i < 256; i++) {
            // i = 64 is a quarter turn, giving cos 0 and sin 256.
            s.u32((int) Math.round(256 * Math.cos(2 * Math.PI * i / 256)));
        }
        for (int i = 0; i < 256; i++) {
            s.u32((int) Math.round(256 * Math.sin(2 * Math.PI * i / 256)));
        }
        // The period is 128, so entries 256 and 257 repeat entries 0 and 1; i = 32 gives tan 1,
        // stored as 1024.
        for (int i = 0; i < 258; i++) {
            double t = Math.tan(2 * Math.PI * (i % 128) / 256);
            // At i % 128 == 64 the tangent is unbounded, so the entry is set to 1 << 20.
            s.u32(i % 128 == 64 || t > 1 << 20 ? 1 << 20 : (int) Math.round(1024 * t));
        }
        for (int i = 0; i < 256; i++) {
            // For example, i = 100 gives 160.
            s.u32((int) Math.round(16 * Math.sqrt(i)));
        }
        return s.toByteArray();
    }

    static class Be extends ByteArrayOutputStream {
        void b(int v) {
            // Only the low 8 bits are kept, so -1 becomes 0xFF.
            write(v & 255);
        }

        void s(int v) {
            // High byte first; -1 is written FF FF.
            b(v >> 8);
            b(v);
        }
    }

    /** Pin leaves after a first ball: bit n stands for pin n + 1. */
    static final int[] LEAVES = {0x240, 0x208, 0x041, 0x120, 0x0a0, 0x014, 0x300, 0x003, 0x030, 0x102,
        0x048, 0x081, 0x060, 0x006, 0x210, 0x021};

    /**
     * 74 rules of six shorts: ball, pins before, pins after, message, effect, points. Rule 0 is the
     * strike and rule 1 the spare; the others are leaves after a first ball (the challenge racks).
     */
    static byte[] rules() {
        Be s = new Be();
        // Each rule is six shorts, so 74 rules take 888 bytes; rule 1's -1 is written FF FF.
        rule(s, 0, 1023, 0, 25, 2, 50);
        rule(s, 1, -1, 0, 26, 4, 20);
        for (int r = 2; r < 74; r++) {
            // Rules cycle through LEAVES, and from r = 16 bit r % 10 is flipped; r = 2 gives 0x041
            // and r = 20 gives 0x0a0 ^ 1 = 0x0a1.
            int leave = LEAVES[r % LEAVES.length] ^ (r < LEAVES.length ? 0 : 1 << (r % 10));
            // If the XOR clears every bit, LEAVES[0] is used; messages cycle through 37 to 48.
            rule(s, 0, 1023, leave == 0 ? LEAVES[0] : leave, 37 + r % 12, 0, 100);
        }
        return s.toByteArray();
    }

    static void rule(Be s, int... fields) {
        for (int v : fields) {
            s.s(v);
        }
    }

    /** Two groups of five obstacle sets: n nodes (x, y) then the end point. */
    static byte[] sets() {
        Be s = new Be();
        for (int g = 0; g < 2; g++) {
            for (int k = 0; k < 5; k++) {
                // Sets have 2 to 4 nodes; g = 0, k = 1 gives 3 nodes at (-30, 400), (30, 700),
                // (-30, 1000).
                int n = 2 + (k + g) % 3;
                s.s(n);
                for (int i = 0; i < n; i++) {
                    s.s((i % 2 == 0 ? -1 : 1) * (20 + 10 * k));
                    s.s(400 + i * 300);
                }
                // Every set ends at (0, 1750).
                s.s(0);
                s.s(1750);
            }
        }
        return s.toByteArray();
    }

    /** Six characters: name text, spin, power, accuracy. */
    static byte[] characters() {
        Be s = new Be();
        for (int c = 0; c < 6; c++) {
            // Four bytes per character; c = 5 gives text 110, spin 1, power 3, accuracy 5.
            s.b(100 + 2 * c);
            s.b(1 + c % 5);
            s.b(5 - c % 3);
            s.b(3 + c % 3);
        }
        return s.toByteArray();
    }

    /** Home and six venues: name, map position, lane type, opponent, challenge. */
    static byte[] lanes() {
        Be s = new Be();
        for (int r = 0; r < 7; r++) {
            // Ten bytes per record; rows 5 and 6 share text 117, and r = 3 gives type 2, opponent
            // 34 and challenge 47.
            s.b(112 + Math.min(r, 5));
            s.b(0);
            s.b(0);
            s.s(30 * r);
            s.s(0);
            s.b(r == 0 ? 0 : (r - 1) % 4);
            s.b(r == 0 ? 0 : (r + 1) % 6 + 10 * r);
            s.b(45 + (r + 5) % 6);
        }
        return s.toByteArray();
    }

    /** Dialog pages of (talker, text) pairs; texts index the table the caller passes. */
    static byte[] dialogs() {
        Be s = new Be();
        int[][] pages = {{0, 40, 1, 41}, {0, 42, 2, 43, 0, 44}, {0, 30, 1, 31}, {0, 32, 2, 33}};
        s.b(pages.length);
        for (int[] p : pages) {
            // Pair count, then the raw bytes; {0, 40, 1, 41} is written 2, 0, 40, 1, 41.
            s.b(p.length / 2);
            for (int v : p) {
                s.b(v);
            }
        }
        return s.toByteArray();
    }

    /**
     * Missions of 22 bytes: text, venue, option, opponent or challenge, three conditions (type,
     * short target), three rewards (type, value), dialog page, in-game dialog page, spare.
     */
    static byte[] missions() {
        Be s = new Be();
        // Every -1 becomes 0xFF through Be.b.
        mission(s, 31, 1, 0, 1, new int[] {1, 30, -1, 0, -1, 0}, new int[] {1, 11, 1, 20, 2, 2}, 0, 2);
        mission(s, 32, 1, 1, 12, new int[] {0, 0, -1, 0, -1, 0}, new int[] {1, 12, 3, 1, -1, 0}, 1, 3);
        mission(s, 33, 1, 2, 48, new int[] {3, 2, -1, 0, -1, 0}, new int[] {1, 30, -1, 0, -1, 0}, -1, -1);
        mission(s, 34, 2, 0, 3, new int[] {2, 1, 1, 50, -1, 0}, new int[] {2, 3, 1, 40, -1, 0}, -1, -1);
        return s.toByteArray();
    }

    static void mission(Be s, int text, int venue, int option, int opponent, int[] conditions, int[] rewards,
            int dialog, int gameDialog) {
        s.b(text);
        s.b(venue);
        s.b(option);
        s.b(opponent);
        // Three conditions of a type byte and a short target take 9 bytes; with 4 leading, 6
        // reward and 3 trailing bytes a mission is 22.
        for (int i = 0; i < 3; i++) {
            s.b(conditions[2 * i]);
            s.s(conditions[2 * i + 1]);
        }
        for (int v : rewards) {
            s.b(v);
        }
        s.b(dialog);
        s.b(gameDialog);
        s.b(0);
    }

    /** Two masks; bit 16 loads entry 0 of /6.pak into sprite slot 16. */
    static byte[] spriteMasks() {
        Be s = new Be();
        s.b(2);
        for (int i = 0; i < 2; i++) {
            // Short 1 then short 0, read as one big-endian int, is 0x00010000, bit 16.
            s.s(1);
            s.s(0);
        }
        return s.toByteArray();
    }

    /** Scenery records: x, y, z as shorts, then sprite slot and animation. */
    static byte[] actors(int x, int y, int slot) {
        Be s = new Be();
        s.s(x);
        s.s(y);
        // z is 0 and the animation byte is 0, so each record is 8 bytes.
        s.s(0);
        s.b(slot);
        s.b(0);
        return s.toByteArray();
    }

    /** A Nokia Smart Messaging ringing tone (Sound type 1): one pattern of a few notes. */
    static byte[] tone(int id) {
        BitWriter w = new BitWriter();
        w.bits(2, 8);
        w.bits(0x25, 7);
        w.bits(0, 1);
        w.bits(0x1d, 7);
        w.bits(0, 1);
        w.bits(1, 3);
        w.bits(0, 4);
        w.bits(1, 8);
        w.bits(0, 3);
        w.bits(0, 2);
        w.bits(0, 4);
        // Two to four notes, depending on id % 3.
        int notes = 2 + id % 3;
        w.bits(3 + notes, 8);
        w.bits(2, 3);
        w.bits(1 + id % 3, 2);
        w.bits(3, 3);
        w.bits(0, 2);
        w.bits(4, 3);
        w.bits(12, 5);
        for (int i = 0; i < notes; i++) {
            w.bits(1, 3);
            // The note value ranges 1 to 12; id 4 gives 5, 8, 11.
            w.bits(1 + (id + 3 * i) % 12, 4);
            w.bits(3, 3);
            w.bits(0, 2);
        }
        // The final partial byte is padded with zero bits, then a zero byte closes the tone.
        w.align();
        w.bits(0, 8);
        return w.toByteArray();
    }

    static class BitWriter extends ByteArrayOutputStream {
        /**
         * acc holds bits not yet written and n their count, 0 to 7.
         */
        int acc, n;

        void bits(int v, int count) {
            for (int i = count - 1; i >= 0; i--) {
                // Bits go most significant first; bits(0x25, 7) then bits(0, 1) form the byte
                // 0x4A.
                acc = acc << 1 | (v >> i & 1);
                if (++n == 8) {
                    write(acc);
                    acc = 0;
                    n = 0;
                }
            }
        }

        void align() {
            // Nothing happens on a byte boundary; bits left pending without align never reach the
            // stream.
            while (n != 0) {
                bits(0, 1);
            }
        }
    }

    /** The three string tables of EN.txt: s16 count, then each string as writeUTF. */
    static byte[][] strings() throws IOException {
        List<List<String>> tables = new ArrayList<>();
        Path txt = Paths.get("src/generator/EN.txt");
        for (String line : Files.readAllLines(txt, StandardCharsets.UTF_8)) {
            // A text line before any header makes tables.get(-1) throw, so the file must open with
            // one.
            if (line.startsWith("# table")) {
                tables.add(new ArrayList<String>());
            } else if (!line.isEmpty()) {
                // The text after the first tab is kept; with no tab indexOf gives -1 and the whole
                // line is kept.
                tables.get(tables.size() - 1).add(line.substring(line.indexOf('\t') + 1));
            }
        }
        byte[][] entries = new byte[tables.size()][];
        for (int t = 0; t < entries.length; t++) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(b);
            d.writeShort(tables.get(t).size());
            for (String s : tables.get(t)) {
                // writeUTF writes a 2-byte length then modified UTF-8, and throws
                // UTFDataFormatException past 65535 encoded bytes.
                d.writeUTF(s);
            }
            entries[t] = b.toByteArray();
        }
        return entries;
    }
}
