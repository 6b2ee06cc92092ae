import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

// What Sprite computes and the game relies on: frames placed and mirrored, text measured and
// anchored, the darker palette, images shared from a source palette and rebuilt with new colours.
public class SpriteIT {

    static final int RED = 0xffff0000;

    static final int BLUE = 0xff0000ff;

    @BeforeClass
    public static void device() throws Exception {
        // Image and Graphics need the emulator's device to be set up first.
        Phone.emulator();
    }

    /**
     * Little-endian: low byte first. write keeps only the low 8 bits of its argument.
     */
    static void u16(ByteArrayOutputStream out, int v) {
        out.write(v);
        out.write(v >> 8);
    }

    static void u32(ByteArrayOutputStream out, int v) {
        u16(out, v);
        u16(out, v >> 16);
    }

    // Two palettes {clear, red}; module 0 is 3 x 1 with only its left pixel red; frame 0 places it
    // at (0, 0), frame 1 at (2, 1)
    static Sprite picture() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        out.write(2);
        out.write(2);
        for (int p = 0; p < 2; p++) {
            u32(out, 0);
            u32(out, RED);
        }
        u16(out, 1);
        out.write(3);
        out.write(1);
        u16(out, 0);
        u16(out, 3);
        out.write(new byte[] { 1, (byte) 0x82, 0 }, 0, 3);
        u16(out, 2);
        // Frame f places module 0 at (2 * f, f).
        for (int f = 0; f < 2; f++) {
            out.write(1);
            out.write(0);
            u16(out, 2 * f);
            u16(out, f);
            out.write(0);
        }
        u16(out, 0);
        Sprite s = new Sprite();
        s.load(out.toByteArray(), 0);
        return s;
    }

    // A font of two glyphs all ink, 'a' 2 wide and 'b' 3 wide, 8 tall, 4 bits a pixel
    static Sprite font() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(1);
        out.write(1);
        out.write(2);
        u32(out, 0);
        u32(out, RED);
        // Two glyph modules, 2 x 8 and 3 x 8. The second starts at byte 8 because 2 * 8 pixels at
        // 4 bits take 8 bytes.
        u16(out, 2);
        out.write(2);
        out.write(8);
        u16(out, 0);
        out.write(3);
        out.write(8);
        u16(out, 8);
        // 8 + 3 * 8 / 2 = 20 bytes of pixel data.
        u16(out, 20);
        for (int i = 0; i < 20; i++) {
            // Both nibbles are colour 1, so every pixel is ink.
            out.write(0x11);
        }
        u16(out, 0);
        u16(out, 0);
        byte[] table = new byte[256];
        java.util.Arrays.fill(table, (byte) 255);
        table['a'] = 0;
        table['b'] = 1;
        // A static shared by every Sprite, so it stays set for the other tests.
        Sprite.sharedData = table;
        Sprite s = new Sprite();
        s.load(out.toByteArray(), 0);
        return s;
    }

    static Image canvas() {
        Image image = Image.createImage(40, 40);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 40, 40);
        return image;
    }

    static boolean red(Image image, int x, int y) {
        return rgb(image, x, y) == 0xff0000;
    }

    static int rgb(Image image, int x, int y) {
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, x, y, 1, 1);
        return pixel[0] & 0xffffff;
    }

    @Test
    public void framePartsArePlacedAndMirroredAroundTheAnchor() {
        Sprite s = picture();
        Image image = canvas();
        s.drawFrame(image.getGraphics(), 1, 10, 10, 0, 0, 0);
        s.drawFrame(image.getGraphics(), 1, 20, 20, 1, 0, 0);
        // Unmirrored: the red pixel at the part's left, (10 + 2, 10 + 1)
        assertEquals(true, red(image, 12, 11));
        assertEquals(false, red(image, 13, 11));
        // Mirrored: the part spans 20 - 2 - 3 .. 20 - 2 - 1 and its red pixel is now on the right
        assertEquals(true, red(image, 17, 21));
        assertEquals(false, red(image, 15, 21));
    }

    @Test
    public void textIsMeasuredAndAnchored() {
        Sprite s = font();
        assertEquals(14, s.measureText("ab\nb ba"));
        assertEquals(20, Sprite.textHeight);
        Image image = canvas();
        // Right and bottom: "b" ends one gap before x = 20, its glyph rows are 21..28 above y = 30
        s.drawString(image.getGraphics(), "b", 20, 30, Graphics.RIGHT | Graphics.BOTTOM);
        assertEquals(true, red(image, 16, 21));
        assertEquals(true, red(image, 18, 28));
        assertEquals(false, red(image, 19, 21));
        assertEquals(false, red(image, 15, 21));
        assertEquals(false, red(image, 18, 29));
        // A block of two lines centred on (20, 20): rows from 10, each line centred on x = 20
        image = canvas();
        s.drawText(image.getGraphics(), "a\nbb", 20, 20, Graphics.HCENTER | Graphics.VCENTER);
        assertEquals(true, red(image, 19, 11));
        assertEquals(false, red(image, 19, 10));
        assertEquals(true, red(image, 16, 21));
        assertEquals(false, red(image, 15, 21));
    }

    @Test
    public void theDarkerVariantHalvesEveryChannelAndKeepsAlpha() {
        // Each channel is halved: 0xc0 becomes 0x60 and 0xff becomes 0x7f. The alpha byte is
        // untouched.
        assertArrayEquals(new int[] { 0xff402060, 0x00000000, 0x807f7f7f }, Sprite.createPaletteVariant(4, new int[] { 0xff8040c0, 0, 0x80ffffff }));
    }

    @Test
    public void cachedImagesComeFromTheSourcePaletteUntilNewColoursRebuildThem() {
        Sprite s = picture();
        // cacheState[0] counts images built. Caching both palettes adds only one, because palette
        // 1 reuses palette 0's images.
        int built = Sprite.cacheState[0];
        s.cacheFrames(0, 0, -1, -1);
        s.cacheFrames(1, 0, -1, 0);
        assertEquals(built + 1, Sprite.cacheState[0]);
        assertSame(s.images[0][0], s.images[1][0]);
        ByteArrayOutputStream colours = new ByteArrayOutputStream();
        u32(colours, BLUE);
        // New colours for palette 1 rebuild its images, while palette 0 keeps the shared red ones.
        s.applyPaletteData(1, 1, colours.toByteArray());
        // Drawing works from the kept images alone
        s.moduleData = null;
        s.moduleOffsets = null;
        s.palettes = null;
        Image image = canvas();
        s.drawFrame(image.getGraphics(), 0, 0, 0, 0, 0, 0);
        s.setPalette(1);
        // Drawn with palette 1 it is blue; the frame drawn before setPalette stays red.
        s.drawFrame(image.getGraphics(), 0, 0, 5, 0, 0, 0);
        assertEquals(0xff0000, rgb(image, 0, 0));
        assertEquals(0x0000ff, rgb(image, 0, 5));
    }
}
