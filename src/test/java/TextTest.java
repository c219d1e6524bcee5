/*
 * Exercises the game's text tables and paragraph painter through reflection. boot() reaches screen
 * 3, pauses the loop and loads TEXTS as table 29. Each test then paints an entry onto a 200x100
 * image filled with 0x123456. The tests read the line state that paintLines leaves in
 * pageFirstLine, breakPos and lineWidth. Pixel checks treat any pixel other than that fill colour
 * as ink. The tests share the static game and fonts, so their table 29 must stay as loaded.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class TextTest {
    /**
     * Table number the test texts are loaded into, separate from table 28, which is overwritten by
     * the size test.
     */
    static final int TABLE = 29;
    static final String[] TEXTS = {"one two three four five six seven eight nine ten",
        "Got %n items", "Got 42 items", "%%"};
    static GameRun game;
    static Object fonts;

    /** Boots to the title, pauses the loop the way hideNotify does, and loads TEXTS as table 29. */
    @BeforeClass
    public static void boot() throws Exception {
        game = GameRun.start();
        assertTrue("the boot loads fonts and tables", game.waitFor("screenId", 3, 20000));
        // Pausing keeps the loop from drawing or changing text state while tests call into it.
        game.invoke("pauseGame", new Class<?>[0]);
        Thread.sleep(200);
        fonts = game.get("fontSprites");
        StringBuilder packed = new StringBuilder();
        // Layout is a little-endian count, then one cumulative end offset per entry, then the
        // bytes. The ends here are 48, 60, 72 and 74, so the 100 spare bytes hold all 74 text
        // bytes.
        byte[] data = new byte[4 + 4 * TEXTS.length + 100];
        putInt(data, 0, TEXTS.length);
        for (int i = 0; i < TEXTS.length; i++) {
            packed.append(TEXTS[i]);
            // Each entry's end is the packed length so far, so entry i spans from end[i-1] to
            // end[i].
            putInt(data, 4 + 4 * i, packed.length());
        }
        System.arraycopy(packed.toString().getBytes("ISO-8859-1"), 0, data, 4 + 4 * TEXTS.length, packed.length());
        game.invoke("loadTable", new Class<?>[] {int.class, byte[].class}, TABLE, data);
    }

    static void putInt(byte[] b, int at, int v) {
        for (int i = 0; i < 4; i++) {
            // Little-endian: 40000 (0x9C40) becomes 0x40, 0x9C, 0, 0.
            b[at + i] = (byte) (v >> 8 * i);
        }
    }

    /** Draws entry index top-aligned (flag 16) in a width-wide box; returns the pixels. */
    static int[] paint(int index, int width) throws Exception {
        Image img = Image.createImage(200, 100);
        Graphics g = img.getGraphics();
        g.setColor(0x123456);
        g.fillRect(0, 0, 200, 100);
        Class<?>[] types = {Graphics.class, fonts.getClass(), fonts.getClass().getComponentType(),
            int.class, int.class, int.class, int.class, int.class, int.class, int.class, int.class, int.class};
        // A TRUE result is read as the entry fitting on one page of height 100.
        assertEquals("one page", Boolean.TRUE,
                game.invoke("paintLines", types, g, fonts, null, TABLE, index, 0, 0, 0, width, 100, 0, 16));
        int[] px = new int[200 * 100];
        img.getRGB(px, 0, 200, 0, 0, 200, 100);
        return px;
    }

    /** First and last pixel row that differs from the background. */
    static int[] inkRows(int[] px) {
        // Starts inverted, so an image with no ink returns {100, -1}, and rows[1] < 0 means
        // nothing was drawn.
        int[] rows = {100, -1};
        for (int i = 0; i < px.length; i++) {
            if ((px[i] & 0xFFFFFF) != 0x123456) {
                // With rows 200 pixels wide, i / 200 is the row and i % 200 is the column.
                rows[0] = Math.min(rows[0], i / 200);
                rows[1] = Math.max(rows[1], i / 200);
            }
        }
        return rows;
    }

    /** The ink as '#'/'.' rows, cropped to its bounding box, so shapes compare wherever they sit. */
    static String shape(int[] px) {
        int x0 = 200, x1 = -1;
        for (int i = 0; i < px.length; i++) {
            if ((px[i] & 0xFFFFFF) != 0x123456) {
                x0 = Math.min(x0, i % 200);
                x1 = Math.max(x1, i % 200);
            }
        }
        int[] rows = inkRows(px);
        StringBuilder sb = new StringBuilder();
        for (int y = rows[0]; y <= rows[1]; y++, sb.append('\n')) {
            for (int x = x0; x <= x1; x++) {
                // Any non-background colour is '#', so text in different colours still gives the
                // same shape.
                sb.append((px[y * 200 + x] & 0xFFFFFF) != 0x123456 ? '#' : '.');
            }
        }
        return sb.toString();
    }

    @Test
    public void aStringWiderThanTheBoxWrapsAtSpacesOntoSeveralLines() throws Exception {
        int[] px = paint(0, 120);
        // Entry 1 of pageFirstLine holds the line count of the page just painted.
        int lines = ((int[]) game.get("pageFirstLine"))[1];
        int[] breaks = (int[]) game.get("breakPos");
        int[] widths = (int[]) game.get("lineWidth");
        String text = TEXTS[0];
        assertTrue("lines: " + lines, lines > 1);
        for (int i = 0; i < lines; i++) {
            assertTrue("line " + i + " fits: " + widths[i], widths[i] > 0 && widths[i] <= 120);
            // Every line but the last must break on a space. The last line's break is past the
            // text's end and is mapped to -1 so both sides compare.
            assertEquals("line " + i + " ends", i < lines - 1 ? ' ' : -1,
                    breaks[i] < text.length() ? text.charAt(breaks[i]) : -1);
        }
        int[] ink = inkRows(px);
        int lineHeight = ((Number) game.invoke("getFontHeight", new Class<?>[] {fonts.getClass().getComponentType()},
                ((Object[]) fonts)[0])).intValue();
        // The ink spanning at least one line height shows that more than one line was drawn.
        assertTrue("ink rows " + ink[0] + ".." + ink[1] + ", line height " + lineHeight, ink[1] - ink[0] >= lineHeight);
    }

    @Test
    public void aTableOfMoreThan32767BytesLoadsWhole() throws Exception {
        // 40000 is above 32767, so a length or offset held as a signed 16-bit value would come out
        // wrong here.
        byte[] data = new byte[8 + 40000];
        putInt(data, 0, 1);
        putInt(data, 4, 40000);
        game.invoke("loadTable", new Class<?>[] {int.class, byte[].class}, 28, data);
        assertEquals(40000, ((byte[][]) game.get("textTableBytes"))[28].length);
    }

    @Test
    public void drawTextUsesTheFontItIsGiven() throws Exception {
        Object font = ((Object[]) fonts)[0];
        // Array of the font's own class, so it matches the parameter type drawText expects.
        Object two = java.lang.reflect.Array.newInstance(font.getClass(), 2);
        java.lang.reflect.Constructor<?> blank = font.getClass().getDeclaredConstructor();
        blank.setAccessible(true);
        // The blank font, made by the private no-argument constructor, takes slot 0, so only slot
        // 1 holds a real font.
        java.lang.reflect.Array.set(two, 0, blank.newInstance());
        java.lang.reflect.Array.set(two, 1, font);
        Class<?>[] types = {Graphics.class, fonts.getClass(), font.getClass(),
            int.class, int.class, int.class, int.class, int.class, int.class};
        int[][] px = new int[2][200 * 100];
        for (int i = 0; i < 2; i++) {
            Image img = Image.createImage(200, 100);
            Graphics g = img.getGraphics();
            // Run 0 passes the original array with index 0 and run 1 passes {blank, font} with
            // index 1. Both should reach the same font.
            game.invoke("drawText", types, g, i == 0 ? fonts : two, null, TABLE, 2, i, 100, 50, 3);
            img.getRGB(px[i], 0, 200, 0, 0, 200, 100);
        }
        assertArrayEquals("font 1 of {blank, font} draws as font 0 of {font}", px[0], px[1]);
    }

    @Test
    public void percentNPrintsTheArgumentAndDoublePercentAPercentSign() throws Exception {
        // Argument slot 0 becomes 42, which %n in entry 1 prints.
        game.invoke("setArg", new Class<?>[] {int.class, int.class}, 0, 42);
        int[] escaped = paint(1, 200);
        int width = ((int[]) game.get("lineWidth"))[0];
        assertTrue("drawn", inkRows(escaped)[1] >= 0);
        assertEquals("one line", 1, ((int[]) game.get("pageFirstLine"))[1]);
        int[] plain = paint(2, 200);
        assertEquals("same width as the plain text", ((int[]) game.get("lineWidth"))[0], width);
        // Entry 2 is the same text written with 42, so both the width and the pixels must match
        // the escaped version.
        assertArrayEquals("same pixels as the plain text", plain, escaped);

        Image img = Image.createImage(200, 100);
        Graphics g = img.getGraphics();
        g.setColor(0x123456);
        g.fillRect(0, 0, 200, 100);
        g.setColor(0xFFFFFF);
        g.setFont(Font.getDefaultFont());
        // The default font's percent sign, drawn in white, is the reference; shape() ignores
        // position and colour.
        g.drawChar('%', 10, 10, Graphics.TOP | Graphics.LEFT);
        int[] percent = new int[200 * 100];
        img.getRGB(percent, 0, 200, 0, 0, 200, 100);
        // Entry 3 is "%%", so the painter has to draw exactly one sign for the two characters.
        assertEquals("%% draws one percent sign", shape(percent), shape(paint(3, 200)));
    }
}
