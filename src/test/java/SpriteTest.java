/*
 * Draws sprites onto MicroEmulator images and checks pixels. A small hand-built sprite is drawn as
 * frame 0 with palette 0, then as frame 1 with palette 1, both with and without cached layers.
 * Either way, each frame must come out as a one-pixel outline of its size at its offset. Two
 * further tests load the title logo from the m2 pack and check markLayerFrames on a cell list
 * starting at 0x8000.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class SpriteTest {
    /**
     * Two palettes (red, green), frame 0 = 10x10 at (-5,-10), frame 1 = 4x6 at (0,0),
     * animation 0 = frame 0 for 2 ticks then frame 1 for 1 tick.
     */
    static byte[] sampleData() {
        return new byte[] {
            1, 0, 2, 0, 0, (byte) 0xFF, 0, 0, (byte) 0xFF, 0, 0,
            2, 0, -5, -1, -10, -1, 10, 0, 10, 0, 0, 0, 0, 0, 4, 0, 6, 0,
            1, 0, 2, 0, 0, 2, 0, 0, 0, 1, 0, 1, 0, 0, 0};
    }

    @BeforeClass
    public static void device() throws Exception {
        // Must run before any Image is created, since the tests draw through the emulated device.
        EmuDevice.init();
    }

    private static int[] drawBoth(boolean cached) {
        Sprite s = new Sprite();
        s.load(sampleData(), 0);
        if (cached) {
            // Setting both layers makes draw use the cached path; assertRects then checks that the
            // pixels do not change.
            s.setLayer(0, 0, -1, -1, -1, 2);
            s.setLayer(1, 0, -1, -1, -1, 4);
        }
        Image img = Image.createImage(40, 40);
        Graphics g = img.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 40, 40);
        s.draw(g, 0, 20, 20, 0);
        // Palette 1 makes the second frame green instead of red.
        s.setPalette(1);
        s.draw(g, 1, 30, 30, 0);
        int[] px = new int[1600];
        img.getRGB(px, 0, 40, 0, 0, 40, 40);
        return px;
    }

    private static void assertRects(int[] px) {
        // Frame 0 at (20,20) with offset (-5,-10) spans x 15..24, y 10..19. Frame 1 at (30,30)
        // spans x 30..33, y 30..35. Interior points such as (16,11) and (31,31) stay black, as do
        // points just outside.
        int[][] expect = { // x, y, rgb
            {15, 10, 0xFF0000}, {24, 19, 0xFF0000}, {15, 19, 0xFF0000}, {16, 11, 0}, {14, 10, 0}, {25, 19, 0},
            {30, 30, 0x00FF00}, {33, 35, 0x00FF00}, {31, 31, 0}, {34, 30, 0}, {30, 36, 0}};
        for (int i = 0; i < expect.length; i++) {
            // The mask drops alpha, since only the RGB value is compared.
            assertEquals("pixel " + expect[i][0] + "," + expect[i][1], expect[i][2], px[expect[i][1] * 40 + expect[i][0]] & 0xFFFFFF);
        }
    }

    @Test
    public void aMapCellWhoseCellListStartsAt0x8000MarksItsFrame() {
        Sprite s = new Sprite();
        s.frameCount = 2;
        // As a signed short this is -32768; the frame mark only lands if the start is read as
        // 32768.
        s.cellStart = new short[] {(short) 0x8000};
        s.cellCount = new byte[] {1};
        s.cellIndex = new byte[0x8001];
        s.cellFlags = new byte[0x8001];
        s.cellIndex[0x8000] = 1;
        byte[] marks = new byte[2];
        GameCanvas.markLayerFrames(new short[][] {{0}}, s, false, marks);
        // Only frame 1, named by cellIndex[0x8000], is marked.
        assertArrayEquals(new byte[] {0, 1}, marks);
    }

    @Test
    public void drawsFramesAsRectanglesOfTheirSize() {
        assertRects(drawBoth(false));
    }

    @Test
    public void theTitleLogoFromItsPackDrawsItsFrame() throws Exception {
        // pack: byte flag, byte count, count little-endian int offsets, then the entries
        java.io.DataInputStream in = new java.io.DataInputStream(new java.io.FileInputStream("src/main/resources/m2"));
        byte[] pack = new byte[in.available()];
        in.readFully(pack);
        in.close();
        // Skips the flag, the count byte and the count offsets, then adds the low 16 bits of the
        // first offset. For example, a count of 3 and a first offset of 0 give start 14.
        int start = 2 + (pack[1] & 255) * 4 + (pack[2] & 255 | (pack[3] & 255) << 8);
        Sprite logo = new Sprite();
        logo.load(pack, start);
        Image img = Image.createImage(640, 200);
        logo.draw(img.getGraphics(), 0, 0, 0, 0);
        int[] px = new int[2];
        // Reads the two pixels at x 119 and 120 of row 40.
        img.getRGB(px, 0, 2, 119, 40, 2, 1);
        assertEquals("left of the frame", 0xFFFFFF, px[0] & 0xFFFFFF);
        assertEquals("the frame's left edge", 0xC08030, px[1] & 0xFFFFFF);
    }

    @Test
    public void cachedFramesDrawTheSame() {
        assertRects(drawBoth(true));
    }
}
