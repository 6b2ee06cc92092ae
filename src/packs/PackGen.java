/*
 * Builds a set of binary data files from text sources: a font, two text pages and twelve level
 * descriptions, plus generated placeholder sprites, tile sheets, a sine table and short MIDI
 * tunes. main sets the shared source directory first, then assembles each output from byte arrays.
 * Every output file except the level ones is written through pack, an offset-indexed container.
 * Sprites go through Spr, which collects palettes, modules, frames and animations and serialises
 * them with run-length or 4-bit pixel coding. Levels are parsed line by line into map layers,
 * object records, script bytecode and strings, then packed the same way.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Builds the game's resource packs from the plain sources beside it (font, texts, levels).
// Usage: java PackGen.java <source dir> <output dir>. The pictures are blank placeholders: flat
// single-colour modules sized and placed as the game draws them; the tunes a few notes each.
public class PackGen {

    /**
     * Set once by main from the first argument; fontGlyphs, texts and the level paths resolve
     * their files against it, so it must be set before any of them runs.
     */
    static File source;

    public static void main(String[] args) throws Exception {
        source = new File(args[0]);
        File out = new File(args[1]);
        out.mkdirs();
        // The glyph list is read once and shared by charTable and font, so a character's table
        // entry and its module index in the font sprite always agree.
        List<String> glyphs = fontGlyphs();
        // d1 holds eleven entries in this order: character table, intro logo, credits splash, a
        // 1x1 opaque black sprite, the font, then five tunes; a reader finds each by its position,
        // so the order matters.
        write(out, "d1", pack(charTable(glyphs), logo(), splash(), flat(1, 1, 0xff000000), font(glyphs), tune(60, 64, 67, 72), tune(72),
                tune(62, 65, 69, 74, 69, 65), tune(57, 60, 64, 57, 60, 64), tune(50, 53, 57, 53, 50, 45)));
        write(out, "s0", pack(title(), hud(), borders(), bonusPictures()));
        // s2 entry 0 is the character sprite, entries 1 to 17 are object sprites by index, and
        // entries 18 to 25 are the eight enemy palettes.
        List<byte[]> s2 = new ArrayList<>();
        s2.add(characters());
        for (int i = 1; i < 18; i++) {
            s2.add(objectSprite(i));
        }
        for (int[] colours : ENEMY_COLOURS) {
            s2.add(colourData(colours));
        }
        write(out, "s2", pack(s2.toArray(new byte[0][])));
        String[] page0 = texts("text0.txt");
        String[] page1 = texts("text1.txt");
        // d2 holds six entries: the sine table, then strings and offsets for page 0, the same for
        // page 1, then the tile flags.
        write(out, "d2", pack(sineTable(), strings(page0), offsets(page0), strings(page1), offsets(page1), TILE_FLAGS));
        write(out, "s1sk", pack(backgroundSheet()));
        write(out, "s1bk", pack(textureSheet()));
        write(out, "s1lm", pack(lightSheet()));
        // Levels 1 to 12 are read from levels/l<n>.txt and each is written as a separate pack
        // named l<n>.
        for (int level = 1; level <= 12; level++) {
            write(out, "l" + level, new Level(new File(source, "levels/l" + level + ".txt")).pack());
        }
    }

    /**
     * Creates or overwrites dir/name with the whole array; the stream is closed even if the write
     * throws.
     */
    static void write(File dir, String name, byte[] data) throws Exception {
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            out.write(data);
        }
    }

    // A pack: u16 LE count N, N u32 LE offsets from the end of that table (the last is the end), the data
    static byte[] pack(byte[]... entries) {
        Bytes out = new Bytes();
        // The count covers the closing end offset too, so it is one more than the number of
        // entries.
        out.u16(entries.length + 1);
        int offset = 0;
        for (byte[] entry : entries) {
            out.u32(offset);
            offset += entry.length;
        }
        out.u32(offset);
        for (byte[] entry : entries) {
            out.bytes(entry);
        }
        return out.toByteArray();
    }

    /**
     * Little-endian writers over ByteArrayOutputStream; write(int) keeps only the low 8 bits, so
     * u16 and u32 emit their low bytes first, and a negative value is written as its two's
     * complement.
     */
    static class Bytes extends ByteArrayOutputStream {
        Bytes u8(int v) {
            write(v);
            return this;
        }

        Bytes u16(int v) {
            write(v);
            write(v >> 8);
            return this;
        }

        Bytes u32(int v) {
            u16(v);
            u16(v >> 16);
            return this;
        }

        Bytes bytes(byte[] b) {
            write(b, 0, b.length);
            return this;
        }
    }

    // ---- Sprites ----

    static class Spr {
        /**
         * 0 stores module pixels as 8-bit indices with runs, 1 as two 4-bit indices per byte; see
         * encode.
         */
        final int coding;
        final List<int[]> palettes = new ArrayList<>();
        final List<int[]> modules = new ArrayList<>(); // width, height, pixels...
        final List<int[]> frames = new ArrayList<>(); // module, x, y, flags per part
        final List<int[]> anims = new ArrayList<>(); // frame, duration per step

        /**
         * Only the first palette's length is written by bytes, so every palette passed here should
         * have that same length.
         */
        Spr(int coding, int[]... palettes) {
            this.coding = coding;
            for (int[] p : palettes) {
                this.palettes.add(p);
            }
        }

        /**
         * pixels must hold at least width * height indices; width and height are later written as
         * single bytes, so each stays below 256.
         */
        int module(int width, int height, int[] pixels) {
            int[] m = new int[2 + width * height];
            m[0] = width;
            m[1] = height;
            System.arraycopy(pixels, 0, m, 2, width * height);
            modules.add(m);
            return modules.size() - 1;
        }

        // A flat module of one colour index
        int rect(int width, int height, int colour) {
            int[] pixels = new int[width * height];
            java.util.Arrays.fill(pixels, colour);
            return module(width, height, pixels);
        }

        /**
         * parts is a flat list of groups of four: module index, x, y, flags; it is stored as
         * given, not copied.
         */
        int frame(int... parts) {
            frames.add(parts);
            return frames.size() - 1;
        }

        // A frame of one flat module, its top-left at (x, y) from the anchor
        int box(int x, int y, int width, int height, int colour) {
            return frame(rect(width, height, colour), x, y, 0);
        }

        /**
         * steps is a flat list of (frame, duration) pairs.
         */
        int anim(int... steps) {
            anims.add(steps);
            return anims.size() - 1;
        }

        /**
         * Layout: coding, palette count and palette length as bytes, each colour as u32; then
         * module count, each module's width, height and u16 offset into the pixel data, the u16
         * data size and the data; then frames and animations.
         */
        byte[] bytes() {
            Bytes out = new Bytes();
            out.u8(coding).u8(palettes.size()).u8(palettes.get(0).length);
            for (int[] p : palettes) {
                for (int c : p) {
                    out.u32(c);
                }
            }
            Bytes data = new Bytes();
            out.u16(modules.size());
            for (int[] m : modules) {
                // Each module's offset is the size of the pixel data before it is encoded, so the
                // data, and every offset, must stay below 65536 bytes.
                out.u8(m[0]).u8(m[1]).u16(data.size());
                encode(data, m);
            }
            out.u16(data.size()).bytes(data.toByteArray());
            out.u16(frames.size());
            for (int[] f : frames) {
                // A part's x and y go out as u16, so negative anchor offsets such as -48 are
                // stored as 16-bit two's complement (0xffd0).
                out.u8(f.length / 4);
                for (int i = 0; i < f.length; i += 4) {
                    out.u8(f[i]).u16(f[i + 1]).u16(f[i + 2]).u8(f[i + 3]);
                }
            }
            // A sprite with frames but no animations gets one animation showing frame 0 for 1
            // tick; sheets of bare modules have no frames and get none.
            if (anims.isEmpty() && !frames.isEmpty()) {
                anim(0, 1);
            }
            out.u16(anims.size());
            for (int[] a : anims) {
                // The step count is half the array length, since each step is two bytes: frame,
                // then duration.
                out.u8(a.length / 2);
                for (int v : a) {
                    out.u8(v);
                }
            }
            return out.toByteArray();
        }

        // 8-bit indices with runs (a byte above 127: that many minus 128 of the next byte), or 4 bits a pixel
        void encode(Bytes data, int[] m) {
            int count = m[0] * m[1];
            if (coding == 1) {
                for (int i = 0; i < count; i += 2) {
                    // Pixels pair high nibble first and an odd count pads with 0: pixels 3, 5, 7
                    // become 0x35 and 0x70.
                    data.u8(m[2 + i] << 4 | (i + 1 < count ? m[3 + i] : 0));
                }
                return;
            }
            for (int i = 0; i < count;) {
                int run = 1;
                // Runs stop at 127 so the marker 128 + run never passes 255.
                while (i + run < count && run < 127 && m[2 + i + run] == m[2 + i]) {
                    run++;
                }
                // Ten pixels of index 2 become 138, 2; a lone index 4 becomes 4; a lone index 200
                // must become 129, 200, because a bare byte above 127 would be read as a run
                // marker.
                if (run > 1 || m[2 + i] > 127) {
                    data.u8(128 + run).u8(m[2 + i]);
                } else {
                    data.u8(m[2 + i]);
                }
                i += run;
            }
        }
    }

    /**
     * Palette index 0 of every sprite here is this fully transparent colour.
     */
    static final int CLEAR = 0x00000000;

    // One module of one colour, as a frame at (0, 0)
    static byte[] flat(int width, int height, int colour) {
        // Index 0 is clear and index 1 the requested colour, so the box is drawn with index 1.
        Spr s = new Spr(0, new int[] { CLEAR, colour });
        s.box(0, 0, width, height, 1);
        return s.bytes();
    }

    // Intro logo: frame 0 drawn at (66, 88) over the flame lines
    static byte[] logo() {
        Spr s = new Spr(0, new int[] { CLEAR, 0xffe0b040, 0xff803010 });
        // Both modules are centred on the anchor: the 96x20 plate at (-48, -10) and the 88x12
        // inner band at (-44, -6).
        s.frame(s.rect(96, 20, 2), -48, -10, 0, s.rect(88, 12, 1), -44, -6, 0);
        return s.bytes();
    }

    // Credits splash: frame 0 drawn at (66, 48)
    static byte[] splash() {
        Spr s = new Spr(0, new int[] { CLEAR, 0xff4070c0, 0xffc0d0f0 });
        // A 60x44 panel centred on the anchor with a 40x8 band across its middle.
        s.frame(s.rect(60, 44, 1), -30, -22, 0, s.rect(40, 8, 2), -20, -4, 0);
        return s.bytes();
    }

    // Title logo: frame 0 drawn at (66, 68) on the title screen and at (66, 4) over the menus
    static byte[] title() {
        Spr s = new Spr(0, new int[] { CLEAR, 0xffe8b848, 0xff902818, 0xfff8e8a0 });
        // Unlike the other logos this one hangs below its anchor: the 112x36 plate spans y 0 to
        // 35, so drawing at (66, 4) keeps it inside the screen top.
        s.frame(s.rect(112, 36, 2), -56, 0, 0, s.rect(104, 28, 1), -52, 4, 0, s.rect(80, 4, 3), -40, 16, 0);
        return s.bytes();
    }

    // HUD: frame 1 top bar and frame 0 its overlay at (60, 0); module 1 an item box at (4 + 10 * slot, 0);
    // frame 3 bottom bar and frame 2 its overlay at (64, 176); frames 4 / 5 the sand power ready / not
    static byte[] hud() {
        Spr s = new Spr(0, new int[] { CLEAR, 0xff2b210f, 0xff806030, 0xff5d4c1c, 0xffd02020, 0xff30a0f0, 0xff60d0ff, 0xff203040 });
        // Modules are numbered in creation order: topBar 0, box 1, topLine 2, and so on up to
        // boxEdge 10.
        int topBar = s.rect(132, 10, 1);
        int box = s.rect(10, 10, 3);
        int topLine = s.rect(132, 1, 2);
        int bottomBar = s.rect(132, 10, 1);
        int bottomLine = s.rect(132, 1, 2);
        int healthIcon = s.rect(6, 4, 4);
        int sandIcon = s.rect(6, 4, 5);
        int cap = s.rect(1, 7, 2);
        int ready = s.rect(16, 6, 6);
        int notReady = s.rect(16, 6, 7);
        int boxEdge = s.rect(1, 10, 2);
        // These two one-pixel modules take indices 11 and 12 and appear in no frame.
        s.rect(1, 1, 2);
        s.rect(1, 1, 2);
        // Frames are created in the order the header comment numbers them, the overlay before its
        // bar, so frame 0 is the top overlay and frame 1 the top bar.
        s.frame(topLine, -60, 9, 0, boxEdge, -57, 0, 0, boxEdge, -27, 0, 0);
        s.frame(topBar, -60, 0, 0);
        // The bottom frames sit above their anchor with negative y, so drawing them at y 176 fills
        // rows 166 to 175.
        s.frame(bottomLine, -64, -10, 0, healthIcon, -62, -9, 0, sandIcon, -62, -5, 0, cap, -38, -9, 0, cap, 46, -9, 0);
        s.frame(bottomBar, -64, -10, 0);
        s.frame(ready, 48, -8, 0);
        s.frame(notReady, 48, -8, 0);
        // The item box is looked up by module number rather than through a frame, so any
        // reordering of the rect calls above must keep it second.
        if (box != 1) {
            throw new IllegalStateException("the item box must be module 1");
        }
        return s.bytes();
    }

    // Borders: frame 0 the top at (66, 0), frame 1 the bottom at (66, 176)
    static byte[] borders() {
        Spr s = new Spr(0, new int[] { CLEAR, 0xff2b210f, 0xffc09040 });
        // Both frames reuse the same two modules; only their placement differs.
        int band = s.rect(132, 10, 1);
        int line = s.rect(132, 1, 2);
        // The top frame hangs down from y 0 with its bright line on row 9, the band's lower edge.
        s.frame(band, -66, 0, 0, line, -66, 9, 0);
        // The bottom frame rises 10 px above its anchor and its line sits on the band's top row.
        s.frame(band, -66, -10, 0, line, -66, -10, 0);
        return s.bytes();
    }

    // Pictures told with the story pages: frames 0..4 drawn at (66, 74)
    static byte[] bonusPictures() {
        Spr s = new Spr(0, new int[] { CLEAR, 0xff704020, 0xff305070, 0xff603060, 0xff306040, 0xff806020, 0xff101010 });
        for (int i = 0; i < 5; i++) {
            // The dark bar moves 8 px per picture: its x is -36 for picture 0 and -4 for picture
            // 4.
            s.frame(s.rect(100, 60, 1 + i), -50, -30, 0, s.rect(40, 20, 6), -20 + 8 * i - 16, -6, 0);
        }
        return s.bytes();
    }

    // Colours: 0 clear, 1 skin, 2 tunic, 3 legs, 4 blade, 5 hair
    static final int[] HERO_COLOURS = { CLEAR, 0xffe0a878, 0xfff0f0f0, 0xff4060a0, 0xffd0d0e0, 0xff402010 };

    /**
     * Eight palettes laid out like HERO_COLOURS, index for index, so each can recolour the
     * character sprite.
     */
    static final int[][] ENEMY_COLOURS = { { CLEAR, 0xffa07050, 0xff802020, 0xff301010, 0xff909090, 0xff101010 },
            { CLEAR, 0xffa07050, 0xff207030, 0xff103010, 0xff909090, 0xff101010 },
            { CLEAR, 0xff808080, 0xff404040, 0xff202020, 0xffc0c0c0, 0xff000000 },
            { CLEAR, 0xffa07050, 0xff6030a0, 0xff301050, 0xff909090, 0xff101010 },
            { CLEAR, 0xffc0b090, 0xffb08020, 0xff503010, 0xffe0e0a0, 0xff302010 },
            { CLEAR, 0xff70a070, 0xff205050, 0xff102020, 0xff909090, 0xff101010 },
            { CLEAR, 0xffa07050, 0xffc05010, 0xff502010, 0xff909090, 0xff101010 },
            { CLEAR, 0xffe0e0e0, 0xff101010, 0xff101010, 0xffff3030, 0xffe0e0e0 } };

    /**
     * Six colours become 24 bytes of little-endian u32s, with no header.
     */
    static byte[] colourData(int[] colours) {
        Bytes out = new Bytes();
        for (int c : colours) {
            out.u32(c);
        }
        return out.toByteArray();
    }

    // The hero and the enemies (one shape, nine palettes): the anchor is the middle of the feet,
    // the body about 10 x 20 px. Animation ids as GameObject numbers them; those not used stand idle.
    static byte[] characters() {
        // The hero palette is the only one stored with the sprite; the enemy palettes travel
        // separately in s2.
        Spr s = new Spr(0, HERO_COLOURS);
        int head = s.rect(6, 6, 1);
        int hair = s.rect(3, 3, 5);
        int body = s.rect(8, 8, 2);
        int legs = s.rect(6, 6, 3);
        int stride = s.rect(10, 6, 3);
        int blade = s.rect(10, 2, 4);
        int raised = s.rect(2, 10, 4);
        int lying = s.rect(20, 6, 2);
        int arm = s.rect(2, 8, 1);
        int crouch = s.rect(8, 6, 3);
        // Every frame stacks legs, body, head and hair upward from the anchor at the feet, so
        // negative y is above the ground.
        int idle = s.frame(legs, -3, -6, 0, body, -4, -14, 0, head, -3, -20, 0, hair, -3, -20, 0);
        int walk1 = s.frame(stride, -5, -6, 0, body, -4, -14, 0, head, -3, -20, 0, hair, -3, -20, 0);
        int walk2 = s.frame(legs, -3, -6, 0, body, -4, -14, 0, head, -2, -20, 0, hair, -2, -20, 0);
        int jump = s.frame(crouch, -4, -8, 0, body, -4, -16, 0, head, -3, -22, 0, hair, -3, -22, 0);
        int windup = s.frame(legs, -3, -6, 0, body, -4, -14, 0, head, -3, -20, 0, hair, -3, -20, 0, raised, -6, -24, 0);
        int strike = s.frame(stride, -5, -6, 0, body, -4, -14, 0, head, -2, -20, 0, hair, -2, -20, 0, blade, 4, -12, 0);
        int hurt = s.frame(legs, -4, -6, 0, body, -6, -14, 0, head, -6, -19, 0, hair, -6, -19, 0);
        int kneel = s.frame(crouch, -4, -6, 0, body, -5, -12, 0, head, -4, -17, 0);
        int dead = s.frame(lying, -10, -6, 0, head, 10, -6, 0);
        int lookDown = s.frame(crouch, -4, -6, 0, body, -4, -12, 0, head, -2, -17, 0, hair, -2, -17, 0);
        int hang = s.frame(legs, -3, -8, 0, body, -4, -16, 0, head, -3, -22, 0, arm, 3, -28, 0, arm, -1, -28, 0);
        int swordIdle = s.frame(legs, -3, -6, 0, body, -4, -14, 0, head, -3, -20, 0, hair, -3, -20, 0, blade, 3, -9, 0);
        int climb = s.frame(crouch, -4, -10, 0, body, -2, -18, 0, head, 0, -24, 0);
        // Animation ids index straight into this array, so it is sized to reach id 107.
        int[][] anims = new int[108][];
        anims[0] = new int[] { idle, 8 };
        anims[1] = new int[] { walk1, 2, walk2, 2 };
        // The same two frames as animation 1 at half the duration, so this cycle runs twice as
        // fast.
        anims[2] = new int[] { walk1, 1, walk2, 1 };
        anims[3] = new int[] { jump, 2 };
        anims[4] = new int[] { walk2, 2 };
        anims[5] = new int[] { windup, 1, strike, 2 };
        anims[6] = new int[] { hurt, 3 };
        anims[7] = new int[] { hurt, 2, kneel, 3, dead, 4 };
        anims[8] = new int[] { lookDown, 4 };
        anims[9] = new int[] { climb, 2 };
        anims[47] = new int[] { swordIdle, 8 };
        anims[63] = new int[] { hang, 8 };
        // Ids 65 and 107 share the very same step array as 63.
        anims[65] = anims[63];
        anims[107] = anims[63];
        // Gaps are filled with the idle animation so every id from 0 to 107 reads as a valid
        // animation.
        for (int[] a : anims) {
            s.anim(a != null ? a : anims[0]);
        }
        return s.bytes();
    }

    // Object sprites 1..17 of /s2
    static byte[] objectSprite(int index) {
        Spr s;
        switch (index) {
        case 3: // background decoration: a torch
            s = new Spr(0, new int[] { CLEAR, 0xff604020, 0xffffa020, 0xffffe060 });
            // Frame 0 is a 2x8 stick with a 4x4 flame above it; the animation below alternates
            // frames 0 and 1 every 2 ticks.
            s.frame(s.rect(2, 8, 1), -1, -14, 0, s.rect(4, 4, 2), -2, -18, 0);
            s.frame(1, -1, -14, 0, s.rect(4, 5, 3), -2, -19, 0);
            s.anim(0, 2, 1, 2);
            break;
        case 4: // trap: blades in the floor, out when sprung
            s = new Spr(0, new int[] { CLEAR, 0xff707070, 0xffe0e0e0 });
            // box makes module 0 and frame 0 together, so the sprung frame can list module 0 as
            // its first part.
            s.box(-5, -2, 10, 2, 1);
            s.frame(0, -5, -2, 0, s.rect(8, 10, 2), -4, -12, 0);
            // Animation 0 holds the retracted frame and animation 1 the sprung one, each a single
            // step.
            s.anim(0, 4);
            s.anim(1, 3);
            break;
        case 5: // foreground decoration: a pillar
            s = new Spr(0, new int[] { CLEAR, 0xff504840 });
            s.box(-4, -30, 8, 30, 1);
            break;
        case 9: // item icons 0..8 (flasks: 5 health, 7 sand), 8 x 8 about the anchor
            s = new Spr(0, new int[] { CLEAR, 0xffe0e0e0, 0xffc0a000, 0xff20c0c0, 0xffa05020, 0xff20a020, 0xffc02020, 0xffc040c0,
                    0xff3080ff, 0xffffffff });
            // Item i gets colour index 1 + i and animation i shows frame i, so animation ids match
            // item numbers 0 to 8.
            for (int i = 0; i < 9; i++) {
                s.box(-4, -4, 8, 8, 1 + i);
                s.anim(i, 8);
            }
            break;
        case 10: // switch: a lever one way or the other
            s = new Spr(0, new int[] { CLEAR, 0xff606060, 0xffd0b040 });
            int base = s.rect(8, 3, 1);
            int lever = s.rect(2, 7, 2);
            s.frame(base, -4, -3, 0, lever, -3, -10, 0);
            s.frame(base, -4, -3, 0, lever, 1, -10, 0);
            s.anim(0, 8);
            s.anim(1, 8);
            break;
        case 11: // door: 1 tile wide, 3 tall; shut, half open, open
            s = new Spr(0, new int[] { CLEAR, 0xff8a5a2a, 0xff4a2a10 });
            // The shut frame spans 30 px, three 10 px tiles, upward from the anchor; the open
            // frames shrink that height to 15 and then 3 px, all from the same top edge.
            s.frame(s.rect(10, 30, 1), -5, -30, 0, s.rect(2, 30, 2), -1, -30, 0);
            s.frame(s.rect(10, 15, 1), -5, -30, 0);
            s.frame(s.rect(10, 3, 1), -5, -30, 0);
            s.anim(0, 8);
            // Animation 1 plays the opening once through: half open for 2 ticks, then open for 2.
            s.anim(1, 2, 2, 2);
            break;
        case 15: // the first secret's item, glowing
            s = new Spr(0, new int[] { CLEAR, 0xffffe040, 0xffffb000, 0xffffffa0 });
            // Three 8x8 boxes in colour indices 1 to 3 become frames 0 to 2, which animation 0
            // cycles every 2 ticks.
            for (int i = 0; i < 3; i++) {
                s.box(-4, -4, 8, 8, 1 + i);
            }
            s.anim(0, 2, 1, 2, 2, 2);
            break;
        case 16: // far background decoration: a tall window
            s = new Spr(0, new int[] { CLEAR, 0xff182840 });
            s.box(-8, -30, 16, 30, 1);
            break;
        case 17: // sand cloud
            s = new Spr(0, new int[] { CLEAR, 0xffe8d090, 0xfff8f0c0 });
            // Frame 0 is the 8x8 outer cloud, frame 1 a 6x6 lighter core one pixel inside it; the
            // animation alternates them.
            s.box(-4, -10, 8, 8, 1);
            s.box(-3, -9, 6, 6, 2);
            s.anim(0, 3, 1, 3);
            break;
        default: // not used by the game
            // A sprite holding a single 1x1 clear frame, so every index 1 to 17 still gives a
            // valid entry.
            s = new Spr(0, new int[] { CLEAR });
            s.box(0, 0, 1, 1, 0);
            break;
        }
        return s.bytes();
    }

    // ---- Tile sheets ----

    // Background tiles (/s1sk), drawn behind the textures
    static final int[] BACKGROUNDS = { 0xff201810, 0xff101828, 0xff2a2018, 0xff181818, 0xff102010 };

    /**
     * Module i is filled with palette index i, so background tile i has colour BACKGROUNDS[i]; the
     * sheet has no frames, so none are written.
     */
    static byte[] backgroundSheet() {
        Spr s = new Spr(0, BACKGROUNDS);
        for (int i = 0; i < BACKGROUNDS.length; i++) {
            s.rect(10, 10, i);
        }
        return s.bytes();
    }

    // Texture tiles (/s1bk): 0 clear, 1 stone, 2 sandstone platform, 3 spikes, 4 brick, 5 wood,
    // 6 fire pit, 7 vines; their flags (/d2 entry 5): 1 solid, 2 deadly
    static final byte[] TILE_FLAGS = { 0, 1, 1, 2, 1, 1, 2, 0 };

    /**
     * One 10x10 module per entry in TILE_FLAGS, coloured with the matching index, so texture
     * module i and flag i describe the same tile.
     */
    static byte[] textureSheet() {
        Spr s = new Spr(0, new int[] { CLEAR, 0xff686058, 0xffc0a060, 0xffd03030, 0xff8a4a30, 0xff6a4020, 0xffff6010, 0xff306020 });
        for (int i = 0; i < TILE_FLAGS.length; i++) {
            s.rect(10, 10, i);
        }
        return s.bytes();
    }

    // Light tiles (/s1lm), 4 bits a pixel: 16 light colours, 0 leaves a colour as it is
    static byte[] lightSheet() {
        int[] lights = new int[16];
        for (int i = 0; i < 16; i++) {
            // Sixteen greys rising 12 per channel: index 1 is 0xff0c0c0c and index 15 is
            // 0xffb4b4b4.
            lights[i] = 0xff000000 | (i * 12) * 0x010101;
        }
        Spr s = new Spr(1, lights);
        // Four modules with light indices 0, 3, 6 and 9; map cells name these modules by their
        // position 0 to 3.
        for (int i = 0; i < 4; i++) {
            s.rect(10, 10, 3 * i);
        }
        return s.bytes();
    }

    // ---- Font ----

    // Glyph lines of font.txt: a character and 8 rows of '#' and '.'
    static List<String> fontGlyphs() throws Exception {
        List<String> glyphs = new ArrayList<>();
        for (String line : Files.readAllLines(new File(source, "font.txt").toPath(), StandardCharsets.US_ASCII)) {
            // A glyph line splits on single spaces into nine parts: the character, then eight rows
            // of equal width.
            String[] t = line.split(" ");
            // Any other line, such as a blank or a note, is skipped without error.
            if (t.length == 9 && t[0].length() == 1 && line.substring(2).matches("[#. ]+")) {
                glyphs.add(line);
            }
        }
        return glyphs;
    }

    // Character code -> glyph module, 255 none
    static byte[] charTable(List<String> glyphs) {
        // A code with no glyph keeps 255; if a character appears twice, the later line's index
        // wins.
        byte[] table = new byte[256];
        java.util.Arrays.fill(table, (byte) 255);
        for (int i = 0; i < glyphs.size(); i++) {
            table[glyphs.get(i).charAt(0)] = (byte) i;
        }
        return table;
    }

    // Font palettes 0..13: 0 text, 1 headings, 2 scene and locked text, 3 soft keys and notices,
    // 4 / 5 blinking prompt, 6 titles, 7 disabled, 8 items, 9 / 10 blinking selection, 11 spare,
    // 12 results headings, 13 HUD messages
    static final int[] TEXT_COLOURS = { 0xffffffff, 0xffffd060, 0xffd0c8b0, 0xffc0c0c0, 0xffffffff, 0xff808080, 0xffffc040, 0xff707070,
            0xffe8e0d0, 0xffffff40, 0xffff9020, 0xffffffff, 0xffffc040, 0xfff0e0a0 };

    static byte[] font(List<String> glyphs) {
        // Each palette pairs clear with one text colour, so the same glyph modules can be drawn in
        // any of the fourteen colours by choosing the palette.
        int[][] palettes = new int[TEXT_COLOURS.length][];
        for (int i = 0; i < palettes.length; i++) {
            palettes[i] = new int[] { CLEAR, TEXT_COLOURS[i] };
        }
        Spr s = new Spr(1, palettes);
        for (String glyph : glyphs) {
            String[] rows = glyph.substring(2).split(" ");
            // The glyph's width is taken from its first row and every row is read at that width;
            // the height is always 8.
            int width = rows[0].length();
            int[] pixels = new int[width * 8];
            for (int r = 0; r < 8; r++) {
                for (int c = 0; c < width; c++) {
                    // A '#' becomes palette index 1 and '.' index 0, packed four bits a pixel
                    // since the sprite uses coding 1.
                    pixels[r * width + c] = rows[r].charAt(c) == '#' ? 1 : 0;
                }
            }
            s.module(width, 8, pixels);
        }
        return s.bytes();
    }

    // ---- Tables and texts ----

    static byte[] sineTable() {
        Bytes out = new Bytes();
        for (int i = 0; i <= 180; i++) {
            // 181 u16 entries for 0 to 180 degrees, scaled by 256: 30 degrees gives 128 and 90
            // degrees gives 256, 362 bytes in all.
            out.u16((int) Math.round(Math.sin(Math.toRadians(i)) * 256));
        }
        return out.toByteArray();
    }

    // "<id> <text>" lines; \n a line break, \s a space; ids not given are empty
    static String[] texts(String name) throws Exception {
        return texts(Files.readAllLines(new File(source, name).toPath(), StandardCharsets.US_ASCII));
    }

    /**
     * Ids may come in any order and a repeated id keeps its last text; the array runs to the
     * highest id plus one, so only "3 Hi" gives four strings, the first three empty, and no lines
     * give an empty array.
     */
    static String[] texts(List<String> lines) {
        Map<Integer, String> byId = new HashMap<>();
        int count = 0;
        for (String line : lines) {
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            int space = line.indexOf(' ');
            int id = Integer.parseInt(space < 0 ? line : line.substring(0, space));
            // The escapes are the two-character sequences backslash-n and backslash-s in the file;
            // a line with an id and no text maps to an empty string.
            byId.put(id, space < 0 ? "" : line.substring(space + 1).replace("\\n", "\n").replace("\\s", " "));
            count = Math.max(count, id + 1);
        }
        String[] strings = new String[count];
        for (int i = 0; i < count; i++) {
            strings[i] = byId.getOrDefault(i, "");
        }
        return strings;
    }

    // Strings each ended by a 0 byte
    static byte[] strings(String[] strings) {
        Bytes out = new Bytes();
        for (String s : strings) {
            // Bytes are taken as US-ASCII, so each string's byte count equals its length.
            out.bytes(s.getBytes(StandardCharsets.US_ASCII)).u8(0);
        }
        return out.toByteArray();
    }

    // u16 LE count, then per string u16 LE one past its 0 byte
    static byte[] offsets(String[] strings) {
        Bytes out = new Bytes();
        out.u16(strings.length);
        int end = 0;
        for (String s : strings) {
            // The running end counts each terminating 0 byte: for "Hi" and "" the offsets are 3
            // and 4, and string i starts where string i - 1 ends, the first at 0.
            end += s.length() + 1;
            out.u16(end);
        }
        return out.toByteArray();
    }

    // ---- Tunes ----

    // A standard MIDI file (format 0) playing the notes one after another
    static byte[] tune(int... notes) {
        Bytes track = new Bytes();
        // Delta 0, then a program change on channel 0 to program 0.
        track.u8(0).u8(0xc0).u8(0);
        for (int note : notes) {
            track.u8(0).u8(0x90).u8(note).u8(100);
            // Each note is switched off after a delta of 0x60 ticks; with the header's division of
            // 0x60 ticks per quarter note every note lasts one quarter note, and a delta below 128
            // fits a single variable-length byte.
            track.u8(0x60).u8(0x80).u8(note).u8(0);
        }
        // The end-of-track meta event the MIDI format requires to close a track.
        track.u8(0).u8(0xff).u8(0x2f).u8(0);
        Bytes out = new Bytes();
        // Header chunk: length 6, format 0, one track, division 0x60.
        out.bytes("MThd".getBytes(StandardCharsets.US_ASCII)).bytes(new byte[] { 0, 0, 0, 6, 0, 0, 0, 1, 0, (byte) 0x60 });
        out.bytes("MTrk".getBytes(StandardCharsets.US_ASCII));
        int length = track.size();
        // MIDI chunk lengths are big-endian, unlike the little-endian values the rest of this code
        // writes.
        out.bytes(new byte[] { (byte) (length >> 24), (byte) (length >> 16), (byte) (length >> 8), (byte) length });
        out.bytes(track.toByteArray());
        return out.toByteArray();
    }

    // ---- Levels ----

    // Map characters: background module, texture module (-1 none), light module
    static final String MAP_CHARS = ".:,#=^B-~v*";

    /**
     * Entry i describes the character at position i of MAP_CHARS, so the two must stay the same
     * length and order: '~' is background 0, texture 6 and light module 2.
     */
    static final int[][] MAP_CELLS = { { 0, -1, 0 }, { 1, -1, 0 }, { 2, -1, 0 }, { 0, 1, 0 }, { 0, 2, 0 }, { 0, 3, 0 }, { 0, 4, 0 }, { 0, 5, 0 },
            { 0, 6, 2 }, { 0, 7, 0 }, { 0, -1, 2 } };

    /**
     * A kind's id is its index here; ids 2 and 3 have empty names, so no object line can produce
     * them.
     */
    static final String[] KINDS = { "start", "enemy", "", "", "event", "decor", "trap", "front", "door", "switch", "checkpoint", "hint", "camera",
            "item", "flask", "cloud", "far", "section" };

    /**
     * Each spec is the op name, its opcode, then one width code per argument; "wait 42 1" turns
     * the line "wait 5" into the bytes 42 and 5.
     */
    static final String[] OPS = { "camera 11 2 2 1", "spawn 21 1 1 1 p p 1", "remove 22 1", "setflags 23 1 4", "clearflags 24 1 4",
            "target 25 1 1 1", "anim 26 1 1", "animreg 27 1 1 1", "settle 29 1", "place 30 1 p p", "animfield 33 1 1", "waitanim 41 1",
            "wait 42 1", "event 43 1 1", "reg 46 1 1" };

    // A level source: "map" rows of map characters, "objects" lines (a kind name, a tile column
    // and row, params), "script" blocks of named ops, "text <id> <text>" lines for page 3
    static class Level {
        List<String> map = new ArrayList<>();
        Bytes objects = new Bytes();
        List<byte[]> scripts = new ArrayList<>();
        List<String> texts = new ArrayList<>();

        /**
         * Lines are read in order with a current block: "map" and "objects" switch to that block,
         * "script" opens a new script, and "end" closes it; "text" lines are taken in any block.
         */
        Level(File file) throws Exception {
            String block = "";
            Bytes script = null;
            for (String raw : Files.readAllLines(file.toPath(), StandardCharsets.US_ASCII)) {
                String line = raw.trim();
                if (line.isEmpty() || line.startsWith("//")) {
                    continue;
                }
                String[] t = line.split("\\s+");
                if (line.equals("map") || line.equals("objects")) {
                    block = line;
                } else if (t[0].equals("script")) {
                    block = "script";
                    script = new Bytes();
                    // The slot is reserved when the script opens so script order follows the file,
                    // and it stays null until the matching end line supplies the bytes; pack needs
                    // every slot filled.
                    scripts.add(null);
                } else if (line.equals("end")) {
                    if (script != null) {
                        scripts.set(scripts.size() - 1, script.toByteArray());
                        script = null;
                    }
                    block = "";
                } else if (t[0].equals("text")) {
                    // Everything after "text " is kept, id included, for texts to parse later.
                    texts.add(line.substring(5));
                } else if (block.equals("map")) {
                    map.add(line);
                } else if (block.equals("objects")) {
                    object(t);
                } else if (block.equals("script")) {
                    op(script, t);
                } else {
                    // A line outside any block that is not a keyword stops the whole build with
                    // the file and the line.
                    throw new IllegalArgumentException(file + ": " + line);
                }
            }
        }

        // Positions: an object stands at the bottom middle of its tile; a zone's tile is its top
        // left and its size is in tiles; a camera zone's target is the view's top-left tile
        void object(String[] t) {
            // Each record is a u8 field count then u16 fields: the kind, x and y in px, then the
            // parameters.
            int kind = java.util.Arrays.asList(KINDS).indexOf(t[0]);
            if (kind < 0) {
                throw new IllegalArgumentException("unknown object " + t[0]);
            }
            List<Integer> fields = new ArrayList<>();
            fields.add(kind);
            // A section line gives only one number, stored after a zero position.
            if (kind == 17) {
                fields.add(0);
                fields.add(0);
                fields.add(Integer.parseInt(t[1]));
            } else {
                int col = Integer.parseInt(t[1]);
                int row = Integer.parseInt(t[2]);
                boolean zone = kind == 4 || kind == 10 || kind == 11 || kind == 12;
                boolean small = kind == 13 || kind == 14;
                // Tiles are 10 px: "door 4 2" gives x 45, y 30, the bottom middle of tile (4, 2),
                // while an item there stands at y 26.
                fields.add(zone ? col * 10 : col * 10 + 5);
                fields.add(zone ? row * 10 : small ? row * 10 + 6 : row * 10 + 10);
                for (int i = 3; i < t.length; i++) {
                    // The word "left" stands for the value 1.
                    int value = t[i].equals("left") ? 1 : Integer.parseInt(t[i]);
                    // For a zone the first two parameters are its size in tiles and become px; a
                    // camera zone scales all of them, so "camera 1 2 13 5 3 1" gives 10, 20, 130,
                    // 50, 30, 10.
                    fields.add(zone && (i < 5 || kind == 12) ? value * 10 : value);
                }
            }
            objects.u8(fields.size());
            for (int f : fields) {
                objects.u16(f);
            }
        }

        // Script ops by name; argument widths: 1 a byte, 2 a u16, 4 a u32, p a position in px (as units)
        void op(Bytes out, String[] t) {
            for (String op : OPS) {
                String[] spec = op.split(" ");
                if (!spec[0].equals(t[0])) {
                    continue;
                }
                // The argument count must match the spec exactly, or the line is rejected.
                if (t.length != spec.length - 1) {
                    throw new IllegalArgumentException("op " + String.join(" ", t));
                }
                out.u8(Integer.parseInt(spec[1]));
                for (int i = 2; i < spec.length; i++) {
                    int value = Integer.parseInt(t[i - 1]);
                    switch (spec[i]) {
                    case "1":
                        out.u8(value);
                        break;
                    case "2":
                        out.u16(value);
                        break;
                    case "4":
                        out.u32(value);
                        break;
                    default:
                        // Positions convert px to units at 8/5 with integer division: 50 px
                        // becomes 80 and 7 px becomes 11.
                        out.u16(value * 8 / 5);
                        break;
                    }
                }
                return;
            }
            throw new IllegalArgumentException("unknown op " + t[0]);
        }

        byte[] pack() {
            // The first map row sets the width, and every later row must match it.
            int width = map.get(0).length();
            int height = map.size();
            int[][] cells = new int[width * height][];
            for (int row = 0; row < height; row++) {
                if (map.get(row).length() != width) {
                    throw new IllegalArgumentException("map row " + row + " is not " + width + " wide");
                }
                for (int col = 0; col < width; col++) {
                    int c = MAP_CHARS.indexOf(map.get(row).charAt(col));
                    if (c < 0) {
                        throw new IllegalArgumentException("map character " + map.get(row).charAt(col));
                    }
                    // Cells share the MAP_CELLS arrays; nothing here modifies them.
                    cells[row * width + col] = MAP_CELLS[c];
                }
            }
            Bytes scriptData = new Bytes();
            // The script count is one byte and each script is prefixed by its u16 length.
            scriptData.u8(scripts.size());
            for (byte[] s : scripts) {
                scriptData.u16(s.length).bytes(s);
            }
            String[] page3 = texts(texts);
            // A level with no text lines still gets one empty string, so its string and offset
            // entries are never empty.
            if (page3.length == 0) {
                page3 = new String[] { "" };
            }
            // Ten entries: header and cells for the background, texture and light layers, then
            // objects, scripts, strings and offsets.
            return PackGen.pack(layerHeader(width, height, cells, 0), layerCells(cells, 0), layerHeader(width, height, cells, 1), layerCells(cells, 1),
                    layerHeader(width, height, cells, 2), layerCells(cells, 2), objects.toByteArray(), scriptData.toByteArray(), strings(page3),
                    offsets(page3));
        }

        // Width, height, key count, the keys (s16 module, -1 none)
        static byte[] layerHeader(int width, int height, int[][] cells, int layer) {
            List<Integer> keys = keys(cells, layer);
            Bytes out = new Bytes();
            // Width, height and the key count are single bytes, so each must stay below 256.
            out.u8(width).u8(height).u8(keys.size());
            for (int k : keys) {
                // Written as u16, so a missing texture (-1) is stored as 0xffff.
                out.u16(k);
            }
            return out.toByteArray();
        }

        /**
         * Distinct values of one layer in order of first appearance; layerHeader and layerCells
         * both call this, so their key orders agree.
         */
        static List<Integer> keys(int[][] cells, int layer) {
            List<Integer> keys = new ArrayList<>();
            for (int[] cell : cells) {
                if (!keys.contains(cell[layer])) {
                    keys.add(cell[layer]);
                }
            }
            return keys;
        }

        // A key index per cell
        static byte[] layerCells(int[][] cells, int layer) {
            List<Integer> keys = keys(cells, layer);
            byte[] out = new byte[cells.length];
            for (int i = 0; i < cells.length; i++) {
                // Each cell holds its value's position among the keys: for the row ".#." the
                // texture keys are -1 and 1, and the cells become 0, 1, 0.
                out[i] = (byte) keys.indexOf(cells[i][layer]);
            }
            return out;
        }
    }
}
