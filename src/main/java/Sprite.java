import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite and font library. A sprite has palettes (layers) and frames; frame i is module i, so the
 * frame -> module tables are the identity. Animations list frames with a duration in ticks and an
 * offset. Without art a frame is drawn as the outline of its rectangle in the palette's colour,
 * and a font glyph is drawn as its character in the device font.
 *
 * Data layout read by load() (little-endian):
 * <pre>
 * u8 version (1), u8 flags (bit0 font block, bit1 hit rects, bit2 remap tables), u8 P, P x u32 RGB
 * u16 F, F x {s16 x0, s16 y0, u16 w, u16 h}
 * [bit1] F x {u8 n, n x {s8 x, s8 y, u8 w, u8 h}}
 * u16 A, A x {u8 n, n x {u16 frame, u8 ticks, s8 dx, s8 dy, u8 flags (1 flip x, 2 flip y)}}
 * [bit0] u8 lineHeight, s8 origin, s8 spacing, u8 lineGap, 256 x u8 glyphIndex, 256 x s8 kern, F x u8 advance
 * [bit2] u8 R, R x F x u16 remap
 * </pre>
 */
class Sprite {
    static final int TOP_LEFT = Graphics.TOP | Graphics.LEFT;
    /** Frames are 10-bit numbers (8 bits plus the two top flag bits). */
    static final int MAX_FRAMES = 1024;
    /** Larger frames are not cached as images; they are drawn directly. */
    static final int MAX_CACHED_PIXELS = 256 * 256;

    static final int[] DEFAULT_COLORS = {0xFFFFFF, 0xFFD040, 0x80C0FF, 0xFF8080, 0x80FF80, 0xC0C0C0, 0xFFA0FF, 0xFFFF80};

    // Module tables: frame f is the single module f, so these are the same for every sprite.
    static final short[] IDENTITY_START = new short[MAX_FRAMES];
    static final byte[] IDENTITY_COUNT = new byte[MAX_FRAMES];
    static final byte[] IDENTITY_INDEX = new byte[MAX_FRAMES];
    static final byte[] IDENTITY_FLAGS = new byte[MAX_FRAMES];

    static {
        for (int f = 0; f < MAX_FRAMES; f++) {
            IDENTITY_START[f] = (short) f;
            IDENTITY_COUNT[f] = 1;
            IDENTITY_INDEX[f] = (byte) f;
            // Frame bits 8-9 go to bits 6-7 (0xC0) of the flags byte, next to the flip bits.
            // Example: f = 768 gives 768 >> 2 = 192 = 0xC0; f = 300 gives 0x40.
            IDENTITY_FLAGS[f] = (byte) ((f >> 2) & 0xC0);
        }
    }

    /** Character map resource: character code -> glyph, copied into charMap by setGraphics. */
    static byte[] data;
    /** Character code (0..2047) -> glyph. */
    static byte[] charMap = new byte[2048];
    /** Glyph -> a character code that maps to it; what drawChar shows. */
    static char[] glyphChars = new char[256];
    private static byte[] charMapSource;
    /** Temporary pixel buffer, owned by the loader while it builds images. */
    static int[] scratch;
    /** Target of drawChar and drawImage. */
    static Graphics graphics;
    private static Font deviceFont;
    /** Loaded sprites whose glyphs are measured with the device font. */
    private static Vector deviceFonts = new Vector();

    static {
        for (int c = 0; c < 256; c++) {
            charMap[c] = (byte) c;
            glyphChars[c] = (char) c;
        }
    }

    /** Non-null once load() has run: the raw bytes (an empty array for a placeholder). */
    Object loaded;
    /** True when the sprite had no data: geometry only, nothing is drawn. */
    boolean placeholder;
    int mode;

    /** Palette count. */
    int layerCount;
    /** Frame (= module) count. */
    int frameCount;
    /** RGB per palette. */
    int[] colors;
    int palette;

    /** Per-palette image cache [palette][module]; frameFlags[p] bit 2 = layerImages, bit 4 = altImages. */
    Image[][] layerImages;
    Image[][] altImages;
    int[] frameFlags;

    /** Frame rectangles relative to the anchor: x0, y0, w, h per frame. */
    short[] frameRects;
    short[] cellStart;
    byte[] cellCount;
    byte[] cellIndex;
    byte[] cellFlags;
    /** Y offset of each frame's module. */
    short[] cellData;

    /** Animation -> first aframe and aframe count; null when there are no animations. */
    short[] groupStart;
    byte[] groupSize;
    /** Per aframe: low 8 bits of the frame, and frame bits 8-9 (0xC0) | flip bits. */
    byte[] groupFrames;
    byte[] groupFlags;
    /** Per aframe: ticks, dx, dy. */
    byte[] groupData;

    /** Per frame: null or n x {x, y, w, h} hit rectangles. */
    byte[][] hitRects;
    int[][] remap;

    // Font tables.
    byte[] glyphIndex;
    byte[] offsets;
    byte[] widths;
    byte[] advances;
    byte[] origins;
    boolean hasFontBlock;
    /** Frames are opaque: drawn filled in the palette colour (header flag bit 3). */
    boolean solid;
    int lineGap;
    int spacing;

    private final byte[] rectBytes = new byte[4];

    Sprite() {
    }

    // ---------------------------------------------------------------- static state

    static void setGraphics(Graphics g) {
        graphics = g;
        updateCharMap();
    }

    static void resetAll() {
        scratch = null;
        updateCharMap();
    }

    private static void updateCharMap() {
        // Identity check: the map is rebuilt only when a different array has been assigned to
        // data.
        if (data == null || data == charMapSource) {
            return;
        }
        charMapSource = data;
        byte[] map = new byte[2048];
        char[] chars = new char[256];
        boolean[] seen = new boolean[256];
        // A resource shorter than 2048 bytes leaves the other codes on glyph 0.
        int mapLength = data.length < 2048 ? data.length : 2048;
        for (int c = 0; c < mapLength; c++) {
            map[c] = data[c];
            int g = data[c] & 255;
            // The first code for a glyph wins. Code 0 counts only for glyph 0, so glyphs reached
            // by no code keep char 0, which drawChar skips.
            if (!seen[g] && (c > 0 || g == 0)) {
                seen[g] = true;
                chars[g] = (char) c;
            }
        }
        // The tables are filled aside and swapped in whole, so readers never see a half-built map.
        charMap = map;
        glyphChars = chars;
        // Device-font advances come from glyphChars, so they go stale when the map changes.
        for (int i = 0; i < deviceFonts.size(); i++) {
            ((Sprite) deviceFonts.elementAt(i)).measureDeviceFont();
        }
    }

    static Font font() {
        if (deviceFont == null) {
            deviceFont = Font.getDefaultFont();
        }
        return deviceFont;
    }

    // ---------------------------------------------------------------- loading

    void load(byte[] d, int offset) {
        release();
        if (d == null) {
            loadPlaceholder();
            return;
        }
        // Skips the version byte; it is not checked.
        int p = offset + 1;
        int flags = d[p++] & 255;
        solid = (flags & 8) != 0;
        int pals = d[p++] & 255;
        // At least one palette, so colors[0] always exists for colorOf.
        if (pals < 1) {
            pals = 1;
        }
        colors = new int[pals];
        // Stops at the end of the data; palettes without bytes keep colour 0.
        for (int i = 0; i < pals && p + 4 <= d.length; i++, p += 4) {
            colors[i] = readInt(d, p) & 0xFFFFFF;
        }
        int frames = readU16(d, p);
        p += 2;
        // Frame numbers are 10 bits, so higher frames could not be addressed.
        if (frames > MAX_FRAMES) {
            frames = MAX_FRAMES;
        }
        setSizes(pals, frames);
        for (int f = 0; f < frames; f++, p += 8) {
            // The u16 cast to short restores the signed value: 0xFFF0 becomes -16.
            frameRects[f * 4] = (short) readU16(d, p);
            // cellData keeps a copy of y0 as the module's y offset.
            frameRects[f * 4 + 1] = cellData[f] = (short) readU16(d, p + 2);
            frameRects[f * 4 + 2] = (short) readU16(d, p + 4);
            frameRects[f * 4 + 3] = (short) readU16(d, p + 6);
        }
        if ((flags & 2) != 0) {
            for (int f = 0; f < frames; f++) {
                int hitCount = d[p++] & 255;
                hitRects[f] = new byte[hitCount * 4];
                System.arraycopy(d, p, hitRects[f], 0, hitCount * 4);
                p += hitCount * 4;
            }
        }
        int anims = readU16(d, p);
        p += 2;
        int total = 0;
        // First pass only counts aframes (6 bytes each) so the tables are sized once; p does not
        // move.
        for (int a = 0, q = p; a < anims; a++) {
            int animLength = d[q] & 255;
            total += animLength;
            q += 1 + animLength * 6;
        }
        setAnimationSizes(anims, total);
        for (int a = 0, k = 0; a < anims; a++) {
            int animLength = d[p++] & 255;
            groupStart[a] = (short) k;
            groupSize[a] = (byte) animLength;
            for (int i = 0; i < animLength; i++, k++, p += 6) {
                // dx and dy stay signed bytes. Only the two flip bits of the flags byte are kept.
                setAnimFrameEntry(k, readU16(d, p), d[p + 2] & 255, d[p + 3], d[p + 4], d[p + 5] & 3);
            }
        }
        // Resets the font tables before the font block fills them, so a reload keeps nothing from
        // earlier data.
        initFont();
        if ((flags & 1) != 0) {
            hasFontBlock = true;
            // Line height goes into widths[0] and origin into origins[0].
            widths[0] = d[p++];
            origins[0] = d[p++];
            byte gap = d[p++];
            // The fourth byte sets both the current spacing and the value resetPalette restores.
            spacing = lineGap = d[p++] & 255;
            System.arraycopy(d, p, glyphIndex, 0, 256);
            p += 256;
            System.arraycopy(d, p, offsets, 0, 256);
            p += 256;
            // Must follow the kern copy, which would overwrite it; glyph 0's kern is therefore
            // replaced by this byte.
            offsets[0] = gap;
            for (int f = 0; f < frames; f++) {
                int adv = d[p++] & 255;
                // An advance of 0 means use the frame width: a 12 px wide frame advances 12.
                advances[f] = (byte) (adv != 0 ? adv : frameRects[f * 4 + 2]);
            }
        } else {
            // Registered so updateCharMap can re-measure the glyphs when the character map
            // changes.
            deviceFonts.addElement(this);
            measureDeviceFont();
        }
        if ((flags & 4) != 0) {
            // R is a u8, so at most 256 tables, which is the size of remap.
            int remapCount = d[p++] & 255;
            for (int r = 0; r < remapCount; r++) {
                remap[r] = new int[frames];
                for (int f = 0; f < frames; f++, p += 2) {
                    remap[r][f] = readU16(d, p);
                }
            }
        }
        // Set last: a non-null loaded means every table above is filled.
        loaded = d;
    }

    private void loadPlaceholder() {
        placeholder = true;
        // Copied, so palette changes never touch DEFAULT_COLORS.
        colors = new int[DEFAULT_COLORS.length];
        System.arraycopy(DEFAULT_COLORS, 0, colors, 0, colors.length);
        setSizes(colors.length, 256);
        // 32 x 40 boxes anchored at bottom centre: x -16..16, y -40..0.
        for (int f = 0; f < 256; f++) {
            frameRects[f * 4] = -16;
            frameRects[f * 4 + 1] = cellData[f] = -40;
            frameRects[f * 4 + 2] = 32;
            frameRects[f * 4 + 3] = 40;
        }
        // Every animation is one aframe showing frame 0 for one tick, so any animation number is
        // valid.
        setAnimationSizes(256, 256);
        for (int a = 0; a < 256; a++) {
            groupStart[a] = (short) a;
            groupSize[a] = 1;
            setAnimFrameEntry(a, 0, 1, 0, 0, 0);
        }
        initFont();
        deviceFonts.addElement(this);
        measureDeviceFont();
        loaded = new byte[0];
    }

    private void setSizes(int pals, int frames) {
        layerCount = pals;
        frameCount = frames;
        palette = 0;
        frameRects = new short[frames * 4];
        cellData = new short[frames];
        cellStart = IDENTITY_START;
        cellCount = IDENTITY_COUNT;
        cellIndex = IDENTITY_INDEX;
        cellFlags = IDENTITY_FLAGS;
        hitRects = new byte[frames][];
        // 256 slots, the most a u8 remap count can fill.
        remap = new int[256][];
        layerImages = new Image[pals][];
        altImages = new Image[pals][];
        // frameFlags is indexed by palette in cacheRow and cachedCell, so it needs at least pals
        // entries.
        frameFlags = new int[pals > frames ? pals : frames];
    }

    private void setAnimationSizes(int anims, int aframes) {
        // Null start table makes aframeIndex and frameCountOf report no animations.
        if (anims == 0) {
            groupStart = null;
            groupSize = null;
        } else {
            groupStart = new short[anims];
            groupSize = new byte[anims];
        }
        groupFrames = new byte[aframes];
        groupFlags = new byte[aframes];
        groupData = new byte[aframes * 3];
    }

    private void setAnimFrameEntry(int k, int frame, int ticks, int dx, int dy, int flip) {
        // Only the low 8 bits fit here; bits 8-9 go into the flags byte. Example: frame 513 is
        // stored as 0x01 and 0x80, and animFrame rebuilds 1 | 0x80 << 2 = 513.
        groupFrames[k] = (byte) frame;
        groupFlags[k] = (byte) (((frame >> 2) & 0xC0) | flip);
        // Zero ticks become 1, so every aframe lasts at least one tick.
        groupData[k * 3] = (byte) (ticks < 1 ? 1 : ticks);
        groupData[k * 3 + 1] = (byte) dx;
        groupData[k * 3 + 2] = (byte) dy;
    }

    private void initFont() {
        hasFontBlock = false;
        glyphIndex = new byte[256];
        offsets = new byte[256];
        widths = new byte[1];
        origins = new byte[1];
        // At least 256 entries: device-font glyphs fill 0..255, and the font block fills one per
        // frame.
        advances = new byte[frameCount > 256 ? frameCount : 256];
        for (int g = 0; g < 256; g++) {
            glyphIndex[g] = (byte) g;
        }
        spacing = lineGap = 2;
    }

    /** Glyph metrics of a sprite without a font block: glyph g is frame g, measured in the device font. */
    private void measureDeviceFont() {
        Font f = font();
        // Capped at 255 so the byte can be read back unsigned.
        widths[0] = (byte) (f.getHeight() > 255 ? 255 : f.getHeight());
        for (int g = 0; g < 256; g++) {
            char c = glyphChars[g];
            advances[g] = (byte) (c == 0 ? 0 : f.charWidth(c));
        }
        // Space gets a width even when no code maps to glyph 32.
        if (advances[32] == 0) {
            advances[32] = (byte) f.charWidth(' ');
        }
        // Glyph 0 borrows the space width.
        if (advances[0] == 0) {
            advances[0] = advances[32];
        }
    }

    private static int readU16(byte[] d, int p) {
        // Little-endian, as is every multi-byte field of the data.
        return (d[p] & 255) | ((d[p + 1] & 255) << 8);
    }

    private static int readInt(byte[] d, int p) {
        return (d[p] & 255) | ((d[p + 1] & 255) << 8) | ((d[p + 2] & 255) << 16) | ((d[p + 3] & 255) << 24);
    }

    // ---------------------------------------------------------------- image cache

    /** Builds the cache for palette pal, modules first..last (-1 = all). Mode bit 1 only marks, bit 4 uses altImages. */
    void setLayer(int pal, int first, int last, int a, int b, int mode) {
        if (pal < 0 || pal >= layerCount) {
            return;
        }
        if (first < 0) {
            first = 0;
        }
        if (last < 0 || last >= frameCount) {
            last = frameCount - 1;
        }
        Image[] row = cacheRow(pal, mode);
        // Mode value 1 only allocates the row and flags the palette; no images are built. Existing
        // images are kept.
        if ((mode & 1) == 0) {
            for (int m = first; m <= last; m++) {
                if (row[m] == null) {
                    row[m] = buildCell(m, pal);
                }
            }
        }
    }

    /** Builds the image of one module for one palette. */
    void setCell(int module, int pal, int mode) {
        if (pal < 0 || pal >= layerCount || module < 0 || module >= frameCount) {
            return;
        }
        Image[] row = cacheRow(pal, mode);
        // Unlike setLayer, this always rebuilds and replaces the module's image.
        row[module] = buildCell(module, pal);
    }

    private Image[] cacheRow(int pal, int mode) {
        Image[][] cache;
        // Mode value 4 selects altImages and sets flag value 4; otherwise layerImages and flag
        // value 2.
        if ((mode & 4) != 0) {
            if (altImages == null || altImages.length < layerCount) {
                altImages = grow(altImages);
            }
            cache = altImages;
            frameFlags[pal] |= 4;
        } else {
            if (layerImages == null || layerImages.length < layerCount) {
                layerImages = grow(layerImages);
            }
            cache = layerImages;
            frameFlags[pal] |= 2;
        }
        // A row grows to frameCount and keeps the images it already held.
        if (cache[pal] == null || cache[pal].length < frameCount) {
            Image[] row = new Image[frameCount];
            if (cache[pal] != null) {
                System.arraycopy(cache[pal], 0, row, 0, cache[pal].length);
            }
            cache[pal] = row;
        }
        return cache[pal];
    }

    private Image[][] grow(Image[][] old) {
        Image[][] a = new Image[layerCount][];
        if (old != null) {
            // Copies at most layerCount rows, so a cache can also shrink.
            System.arraycopy(old, 0, a, 0, old.length < layerCount ? old.length : layerCount);
        }
        return a;
    }

    /** A frame in a palette's colour (its outline on a transparent image unless solid), or null if not worth caching. */
    private Image buildCell(int module, int pal) {
        // Placeholders cache nothing and draw nothing.
        if (placeholder) {
            return null;
        }
        int w = frameRects[module * 4 + 2];
        int h = frameRects[module * 4 + 3];
        // Empty or oversized frames return null and draw draws them directly.
        if (w <= 0 || h <= 0 || w * h > MAX_CACHED_PIXELS) {
            return null;
        }
        // Reuses scratch when it holds w * h pixels; otherwise a new buffer is used.
        int[] px = scratch != null && scratch.length >= w * h ? scratch : new int[w * h];
        int c = 0xFF000000 | colorOf(pal);
        for (int i = 0; i < w * h; i++) {
            int x = i % w;
            int y = i / w;
            // Opaque colour on the border (every pixel if solid), fully transparent inside.
            // Example: a 3 x 2 frame is all border.
            px[i] = solid || x == 0 || y == 0 || x == w - 1 || y == h - 1 ? c : 0;
        }
        return Image.createRGBImage(px, w, h, true);
    }

    void refresh() {
        // Cells are built when they are set, so a batch needs no finishing step.
    }

    void release() {
        layerImages = null;
        altImages = null;
        if (frameFlags != null) {
            for (int i = 0; i < frameFlags.length; i++) {
                // Clearing the flags makes cachedCell find nothing until cacheRow flags the
                // palette again.
                frameFlags[i] = 0;
            }
        }
        loaded = null;
        // Stops updateCharMap from re-measuring a released sprite.
        deviceFonts.removeElement(this);
    }

    // ---------------------------------------------------------------- palettes and fonts

    void setPalette(int p) {
        palette = p;
    }

    int getPalette() {
        return palette;
    }

    void resetPalette() {
        palette = 0;
        // Spacing goes back to the value from the data.
        spacing = lineGap;
    }

    void setSpacing(int s) {
        spacing = s;
    }

    int getLineHeight() {
        return spacing;
    }

    void setMode(int m) {
        mode = m;
    }

    int colorOf(int pal) {
        if (colors == null || colors.length == 0) {
            return 0xFFFFFF;
        }
        // An out-of-range palette uses colour 0; with no colours, white.
        return colors[pal >= 0 && pal < colors.length ? pal : 0];
    }

    /** Draws glyph g at the pen position (x, y) on the graphics set by setGraphics. */
    void drawChar(int p0, int glyph, int x, int y, int flags) {
        Graphics g = graphics;
        if (g == null || glyphIndex == null) {
            return;
        }
        glyph &= 255;
        char c = glyphChars[glyph];
        // Control characters, space and glyphs no code maps to draw nothing.
        if (c <= ' ') {
            return;
        }
        Font f = font();
        int cx = x;
        int cy = y;
        int frame = glyphIndex[glyph] & 255;
        // Example: box x0 = -2, w = 10 and a char 6 px wide gives cx = x - 2 + 2 = x.
        if (hasFontBlock && frame < frameCount) {
            // Centred in the glyph's frame box.
            cx = x + frameRects[frame * 4] + (frameRects[frame * 4 + 2] - f.charWidth(c)) / 2;
            cy = y + frameRects[frame * 4 + 1] + (frameRects[frame * 4 + 3] - f.getHeight()) / 2;
        } else {
            // Without a font block the char is centred in its advance horizontally only.
            cx = x + ((advances[frame] & 255) - f.charWidth(c)) / 2;
        }
        // Colour and font are put back so the caller's graphics state is unchanged.
        int oldColor = g.getColor();
        Font oldFont = g.getFont();
        g.setColor(colorOf(palette));
        g.setFont(f);
        g.drawChar(c, cx, cy, TOP_LEFT);
        g.setFont(oldFont);
        g.setColor(oldColor);
    }

    /** Draws frame image as an inline icon at the pen position. */
    void drawImage(int image, int x, int y, int flags) {
        draw(graphics, image, x, y, flags);
    }

    // ---------------------------------------------------------------- drawing and geometry

    /** Draws frame with its anchor at (x, y); flags bit 1 flips x, bit 2 flips y. */
    void draw(Graphics g, int frame, int x, int y, int flags) {
        if (g == null || frame < 0 || frame >= frameCount || frameRects == null) {
            return;
        }
        int w = frameRects[frame * 4 + 2];
        int h = frameRects[frame * 4 + 3];
        if (w <= 0 || h <= 0) {
            return;
        }
        // Flipping mirrors the box about the anchor: x0 = -4, w = 10 gives left x - 4, flipped x -
        // 6.
        int left = (flags & 1) != 0 ? x - frameRects[frame * 4] - w : x + frameRects[frame * 4];
        int top = (flags & 2) != 0 ? y - frameRects[frame * 4 + 1] - h : y + frameRects[frame * 4 + 1];
        // A cached image wins; otherwise the frame is drawn as a rectangle in the palette colour.
        Image img = cachedCell(palette, frame);
        if (img != null) {
            g.drawImage(img, left, top, TOP_LEFT);
        } else if (!placeholder) {
            int oldColor = g.getColor();
            g.setColor(colorOf(palette));
            if (solid) {
                g.fillRect(left, top, w, h);
            } else {
                // drawRect covers w pixels with a width of w - 1.
                g.drawRect(left, top, w - 1, h - 1);
            }
            g.setColor(oldColor);
        }
    }

    private Image cachedCell(int pal, int module) {
        if (pal < 0 || pal >= frameFlags.length) {
            return null;
        }
        // layerImages wins when a palette has both caches flagged.
        Image[][] cache = (frameFlags[pal] & 2) != 0 ? layerImages : (frameFlags[pal] & 4) != 0 ? altImages : null;
        if (cache == null || pal >= cache.length || cache[pal] == null || module >= cache[pal].length) {
            return null;
        }
        return cache[pal][module];
    }

    /** r[0..3] = left, top, right, bottom of frame translated by (x, y). */
    void fillFrameInfo(int[] r, int frame, int x, int y, int flags) {
        if (frame < 0 || frame >= frameCount) {
            // An invalid frame gives an empty rectangle at (x, y).
            r[0] = r[2] = x;
            r[1] = r[3] = y;
            return;
        }
        int w = frameRects[frame * 4 + 2];
        int h = frameRects[frame * 4 + 3];
        r[0] = (flags & 1) != 0 ? x - frameRects[frame * 4] - w : x + frameRects[frame * 4];
        r[1] = (flags & 2) != 0 ? y - frameRects[frame * 4 + 1] - h : y + frameRects[frame * 4 + 1];
        // right and bottom are exclusive: left + w.
        r[2] = r[0] + w;
        r[3] = r[1] + h;
    }

    /** Rectangle of the frame shown by aframe of anim, moved by the aframe's offset. */
    void fillAnimRect(int[] r, int anim, int aframe, int x, int y, int flags) {
        int k = aframeIndex(anim, aframe);
        if (k < 0) {
            fillFrameInfo(r, -1, x, y, flags);
            return;
        }
        // XOR: a flipped aframe drawn flipped shows unflipped.
        int f = flags ^ (groupFlags[k] & 3);
        int dx = groupData[k * 3 + 1];
        int dy = groupData[k * 3 + 2];
        // The aframe offset is mirrored on each axis the caller flips.
        fillFrameInfo(r, animFrame(k), x + ((flags & 1) != 0 ? -dx : dx), y + ((flags & 2) != 0 ? -dy : dy), f);
    }

    /** Draws aframe of anim with its anchor at (x, y). */
    void drawAnimFrame(Graphics g, int anim, int aframe, int x, int y, int flags) {
        int k = aframeIndex(anim, aframe);
        if (k >= 0) {
            int dx = groupData[k * 3 + 1];
            int dy = groupData[k * 3 + 2];
            draw(g, animFrame(k), x + ((flags & 1) != 0 ? -dx : dx), y + ((flags & 2) != 0 ? -dy : dy), flags ^ (groupFlags[k] & 3));
        }
    }

    /** Index into the aframe tables, or -1. */
    int aframeIndex(int anim, int aframe) {
        if (groupStart == null || anim < 0 || anim >= groupStart.length || aframe < 0 || aframe >= (groupSize[anim] & 255)) {
            return -1;
        }
        // The start is stored in a short, so it is read unsigned (0..65535).
        return (groupStart[anim] & 0xFFFF) + aframe;
    }

    private int animFrame(int k) {
        return (groupFrames[k] & 255) | ((groupFlags[k] & 0xC0) << 2);
    }

    int frameCountOf(int anim) {
        if (groupStart == null || anim < 0 || anim >= groupStart.length) {
            return 0;
        }
        return groupSize[anim] & 255;
    }

    /** Duration of aframe i of anim in ticks (at least 1). */
    int frameLength(int anim, int i) {
        int k = aframeIndex(anim, i);
        // An invalid aframe counts as 1 tick, the same minimum load stores.
        return k < 0 ? 1 : groupData[k * 3] & 255;
    }

    int frameDuration(int frame) {
        return 1;
    }

    /** Hit rectangle rect of the aframe's frame as {x, y, w, h}, plus the aframe offset if withOffset. */
    void readAnimFrame(int anim, int aframe, int rect, boolean withOffset, int[] out) {
        int k = aframeIndex(anim, aframe);
        if (k < 0) {
            out[0] = out[1] = out[2] = out[3] = 0;
            return;
        }
        // x and y are signed, w and h unsigned; the offset is added without mirroring.
        byte[] b = frameData(animFrame(k), rect);
        out[0] = b[0];
        out[1] = b[1];
        out[2] = b[2] & 255;
        out[3] = b[3] & 255;
        if (withOffset) {
            out[0] += groupData[k * 3 + 1];
            out[1] += groupData[k * 3 + 2];
        }
    }

    /** Hit rectangle rect of frame as {x, y, w, h}; without hit rects, rect 0 is the frame itself. */
    byte[] frameData(int frame, int rect) {
        // Shared buffer: the next call overwrites it, so callers must copy it first.
        byte[] b = rectBytes;
        b[0] = b[1] = b[2] = b[3] = 0;
        if (frame < 0 || frame >= frameCount || rect < 0) {
            return b;
        }
        byte[] hr = hitRects[frame];
        if (hr != null) {
            // A rect index past the frame's list leaves zeros.
            if (rect * 4 + 4 <= hr.length) {
                System.arraycopy(hr, rect * 4, b, 0, 4);
            }
        } else if (rect == 0) {
            // Frame values are clamped to what a hit-rect byte holds.
            b[0] = (byte) clamp(frameRects[frame * 4], -128, 127);
            b[1] = (byte) clamp(frameRects[frame * 4 + 1], -128, 127);
            b[2] = (byte) clamp(frameRects[frame * 4 + 2], 0, 255);
            b[3] = (byte) clamp(frameRects[frame * 4 + 3], 0, 255);
        }
        return b;
    }

    private static int clamp(int v, int lo, int hi) {
        return v < lo ? lo : v > hi ? hi : v;
    }
}
