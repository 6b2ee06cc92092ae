import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Palettes, modules (pictures), frames (modules placed together) and animations (frames with
// durations), and the lines of text drawn with a font sprite's glyph modules.
// Data: u8 coding (0: 8-bit indices, a byte above 127 a run of (byte - 128) copies of the next
// byte; 1: 4 bits a pixel, high nibble first), u8 palette count, u8 colours a palette, the
// colours (u32 LE ARGB), u16 module count, per module u8 width, u8 height, u16 LE data offset,
// u16 LE data size and the pixel data, u16 LE frame count, per frame u8 part count and per part
// u8 module, s16 LE x, s16 LE y, u8 flags (1 mirrored), u16 LE animation count, per animation u8
// length and per step u8 frame, u8 duration in game frames.
public class Sprite {

    /**
     * Counts the images built by cacheFrames.
     */
    public static int[] cacheState = new int[1];

    // Font table: the glyph module of each character code, 255 none
    public static byte[] sharedData;

    // 1 keeps a module's image once built for a palette, 0 builds it at each draw
    public static int defaultMode = 0;

    public static int textHeight;

    public static final int LINE_HEIGHT = 10;

    public static final int SPACE_WIDTH = 3;

    public int[][] palettes;

    public int paletteCount;

    public byte[] moduleData;

    public short[] moduleOffsets;

    public byte[] moduleSizes;

    public int moduleCount;

    public short[][] frames;

    public byte[][] animations;

    public int coding;

    public int mode;

    public int palette;

    public Image[][] images;

    public void load(byte[] data, int offset) {
        // Taken at load, so a later change to defaultMode leaves this sprite as it is.
        mode = defaultMode;
        int pos = offset;
        coding = data[pos++];
        paletteCount = data[pos++] & 0xff;
        int colours = data[pos++] & 0xff;
        // At least 16 slots, so indices 0..15 always have an image slot. Slots past paletteCount
        // stay null until set.
        palettes = new int[Math.max(16, paletteCount)][];
        images = new Image[palettes.length][];
        for (int p = 0; p < paletteCount; p++) {
            palettes[p] = readColours(data, pos, colours);
            pos += 4 * colours;
        }
        moduleCount = readShort(data, pos);
        pos += 2;
        moduleSizes = new byte[2 * moduleCount];
        moduleOffsets = new short[moduleCount];
        for (int m = 0; m < moduleCount; m++) {
            moduleSizes[2 * m] = data[pos++];
            moduleSizes[2 * m + 1] = data[pos++];
            // Stored as a short and read back with & 0xffff, so offsets reach 65535.
            moduleOffsets[m] = (short) readShort(data, pos);
            pos += 2;
        }
        int size = readShort(data, pos);
        pos += 2;
        moduleData = new byte[size];
        // All module pixels share one block of at most 65535 bytes.
        System.arraycopy(data, pos, moduleData, 0, size);
        pos += size;
        frames = new short[readShort(data, pos)][];
        pos += 2;
        for (int f = 0; f < frames.length; f++) {
            int parts = data[pos++] & 0xff;
            frames[f] = new short[4 * parts];
            for (int i = 0; i < parts; i++) {
                frames[f][4 * i] = (short) (data[pos++] & 0xff);
                frames[f][4 * i + 1] = (short) readShort(data, pos);
                frames[f][4 * i + 2] = (short) readShort(data, pos + 2);
                // Module at pos - 1, x at pos, y at pos + 2, flags at pos + 4: five bytes a part.
                frames[f][4 * i + 3] = data[pos + 4];
                pos += 5;
            }
        }
        animations = new byte[readShort(data, pos)][];
        pos += 2;
        for (int a = 0; a < animations.length; a++) {
            // Two bytes a step: frame, then duration.
            int length = 2 * (data[pos++] & 0xff);
            animations[a] = new byte[length];
            System.arraycopy(data, pos, animations[a], 0, length);
            pos += length;
        }
    }

    private static int readShort(byte[] data, int pos) {
        return data[pos] & 0xff | (data[pos + 1] & 0xff) << 8;
    }

    private static int[] readColours(byte[] data, int pos, int count) {
        int[] colours = new int[count];
        for (int i = 0; i < count; i++) {
            // Example: bytes 00 00 ff ff give 0xffff0000, opaque red.
            colours[i] = data[pos] & 0xff | (data[pos + 1] & 0xff) << 8 | (data[pos + 2] & 0xff) << 16 | (data[pos + 3] & 0xff) << 24;
            pos += 4;
        }
        return colours;
    }

    public int getModuleWidth(int module) {
        return moduleSizes[2 * module] & 0xff;
    }

    public int getModuleHeight(int module) {
        return moduleSizes[2 * module + 1] & 0xff;
    }

    public void setPalette(int palette) {
        this.palette = palette;
    }

    // Decodes a module's pixels into the colours of a palette
    private Image buildImage(int pal, int module) {
        int width = getModuleWidth(module);
        int count = width * getModuleHeight(module);
        int[] colours = palettes[pal];
        int[] pixels = new int[count];
        int pos = moduleOffsets[module] & 0xffff;
        int i = 0;
        while (i < count) {
            int value = moduleData[pos++] & 0xff;
            if (coding == 1) {
                // Two pixels a byte; with an odd count the last low nibble is skipped.
                pixels[i++] = colours[value >> 4];
                if (i < count) {
                    pixels[i++] = colours[value & 0xf];
                }
            } else if (value > 127) {
                int colour = colours[moduleData[pos++] & 0xff];
                for (value -= 128; value > 0; value--) {
                    pixels[i++] = colour;
                }
            } else {
                pixels[i++] = colours[value];
            }
        }
        // count / width restores the height, and true keeps the alpha.
        return Image.createRGBImage(pixels, width, count / width, true);
    }

    private Image getImage(int module) {
        // Even in mode 0, images left by cacheFrames are used.
        Image[] cached = images[palette];
        if (cached != null && cached[module] != null) {
            return cached[module];
        }
        Image image = buildImage(palette, module);
        if (mode == 1) {
            if (cached == null) {
                cached = images[palette] = new Image[moduleCount];
            }
            cached[module] = image;
        }
        return image;
    }

    public void drawModule(Graphics g, int module, int x, int y, int flags) {
        Image image = getImage(module);
        if ((flags & 1) != 0) {
            // 2: javax.microedition.lcdui.game.Sprite.TRANS_MIRROR
            g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 2, x, y, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    // Parts are placed relative to (x + dx, y + dy); flags bit 1 mirrors the frame around x
    public void drawFrame(Graphics g, int frame, int x, int y, int flags, int dx, int dy) {
        short[] parts = frames[frame];
        for (int i = 0; i < parts.length; i += 4) {
            int module = parts[i];
            int partX = parts[i + 1];
            if ((flags & 1) != 0) {
                // Reflects the part around x. Example: partX 3 with width 10 gives -13.
                partX = -partX - getModuleWidth(module);
            }
            // A mirrored part in a mirrored frame draws unmirrored.
            drawModule(g, module, x + dx + partX, y + dy + parts[i + 2], (parts[i + 3] ^ flags) & 1);
        }
    }

    // Builds and keeps the images of modules first..last (-1: the last) in a palette, or shares
    // those of palette source
    public void cacheFrames(int pal, int first, int last, int source) {
        if (last < 0 || last >= moduleCount) {
            last = moduleCount - 1;
        }
        if (images[pal] == null) {
            images[pal] = new Image[moduleCount];
        }
        for (int m = first; m <= last; m++) {
            if (source >= 0) {
                // Shares source's image objects, so source needs an image array. A later
                // applyPaletteData on source leaves pal's shared images as they were.
                images[pal][m] = images[source][m];
            } else {
                images[pal][m] = buildImage(pal, m);
                cacheState[0]++;
            }
        }
    }

    public static int[] createPaletteVariant(int kind, int[] colours) {
        int[] variant = new int[colours.length];
        for (int i = 0; i < colours.length; i++) {
            variant[i] = colours[i];
            if (kind == 4) {
                // Darker: every channel halved, alpha kept
                variant[i] = colours[i] & 0xff000000 | colours[i] >> 1 & 0x7f7f7f;
            }
        }
        return variant;
    }

    // Overwrites a palette's colours from index first with data's (u32 LE ARGB each) and rebuilds
    // the images kept for it
    public void applyPaletteData(int pal, int first, byte[] data) {
        // A trailing part of fewer than 4 bytes is ignored, and the colours must fit in the
        // palette from first.
        int[] colours = readColours(data, 0, data.length / 4);
        System.arraycopy(colours, 0, palettes[pal], first, colours.length);
        Image[] cached = images[pal];
        // Only modules already kept are rebuilt; others take the new colours when next built.
        for (int m = 0; cached != null && m < moduleCount; m++) {
            if (cached[m] != null) {
                cached[m] = buildImage(pal, m);
            }
        }
    }

    private int stringWidth(String text) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            // Character codes are cut to 8 bits, so the table needs 256 entries and codes above
            // 255 wrap.
            int glyph = sharedData[text.charAt(i) & 0xff] & 0xff;
            // Each glyph adds a 1-pixel gap, the last one included.
            width += glyph == 255 ? SPACE_WIDTH : getModuleWidth(glyph) + 1;
        }
        return width;
    }

    // One line in the current palette, anchored with Graphics' anchor bits
    public void drawString(Graphics g, String text, int x, int y, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= stringWidth(text) / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= stringWidth(text);
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= LINE_HEIGHT;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= LINE_HEIGHT / 2;
        }
        for (int i = 0; i < text.length(); i++) {
            int glyph = sharedData[text.charAt(i) & 0xff] & 0xff;
            if (glyph == 255) {
                x += SPACE_WIDTH;
            } else {
                // One pixel down inside the line.
                drawModule(g, glyph, x, y + 1, 0);
                x += getModuleWidth(glyph) + 1;
            }
        }
    }

    // Sets textHeight to the height of the lines of text; returns the widest line's width
    public int measureText(String text) {
        int width = 0;
        int lines = 0;
        int start = 0;
        // The <= makes a trailing '\n' count as an empty last line and an empty string as one
        // line. Example: "a\n" gives textHeight 20.
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            width = Math.max(width, stringWidth(text.substring(start, end)));
            lines++;
            start = end + 1;
        }
        textHeight = lines * LINE_HEIGHT;
        return width;
    }

    // Lines split at '\n', each centred on x, laid out as one block at the anchor
    public void drawText(Graphics g, String text, int x, int y, int anchor) {
        // Called for textHeight; its width is not needed.
        measureText(text);
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= textHeight;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= textHeight / 2;
        }
        int start = 0;
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            // Each line is centred on x, and the anchor's horizontal bits are ignored.
            drawString(g, text.substring(start, end), x, y, Graphics.TOP | Graphics.HCENTER);
            y += LINE_HEIGHT;
            start = end + 1;
        }
    }
}
