import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * All shared state is static, and several methods return the same static arrays (clipRect,
 * colorTable). A caller must copy the result before making the next call that fills the same
 * array.
 */
public final class GameCanvas extends Canvas implements Runnable {

	private static long frameTime;
	private static boolean paused;
	private static int state;
	private static boolean suspended;
	private static boolean running;
	static int gameState;
	private static int[] actionResults;
	private static Actor activeActor;
	private static Actor[] bullets2;
	private static Actor[] weapons;
	private static Actor[] enemies3;
	private static Actor[] bulletList;
	private static short[][][] mapData;
	private static byte[] saveData;
	private static byte[] bestScores;
	private static int gainTimer;
	private static int maxGainTimer;
	private static int gainTimerInterval;
	private static int bufferTimer;
	static int cameraX4;
	static int cameraY2;
	private static short[] spawnTable;
	private static short[][] actionTable2;
	static Actor bossActor;
	private static Palette renderer;
	private static byte[][] fontGlyphs;
	private static byte[][] animData2;
	private static Image backgroundTile;
	/**  渲染变量 */
	private static Graphics backBuffer;

	/**  声明资源变量  */
	private static InputStream resourceStream;
	private static RecordStore saveStore;
	private static Player musicPlayer;

	private static byte curLayout;
	private static int hexValue;
	private static byte[] byteBuf;
	private static int screenWidth, screenHeight;
	private static int lastTouchX, lastTouchY;
	private static long[] seedTable;// 计时器表
	private static int baseTime;// 随机数种子
	private static int[] colorTable;
	private static byte[] intBuf;
	private static int[] clipRect;
	private static short[] glyphCache;
	private static Display display;
	private static MIDlet midlet;
	private static Hashtable imageCache;
	private static Random random;

	static int getPlayerOffset(int offset) {
		int base = 0;
		if (activeActor != null) {
			Position p = activeActor.pos;
			base = p.y >> 14;
		}
		// The y position is shifted from 14-bit fixed point to pixels. Offset is in 16-pixel
		// tiles.
		return base + (offset << 4);
	}

	// 读取地图数据
	static short[][][] loadMapLayers(byte[] data, byte[] dim) {
		int w = dim[0] & 255;// 宽
		int h = dim[1] & 255;// 高
		short[][][] layers = new short[1][w][h];
		for (int x = 0; x < w; x++) {
			for (int y = 0; y < h; y++) {
				// Cells are stored row by row, two bytes each. With w = 10, cell (3,2) starts at
				// byte (2*10+3)*2 = 46. The array is indexed [x][y].
				layers[0][x][y] = readShort2(data, (y * w + x) << 1);// 按行存放,每格一个short
			}
		}
		return layers;
	}
	/** 绘制核心  */

	static void drawTileLayer(Graphics g, short[][] data, Sprite sprite, int offsetX, int offsetY, int originX, int originY, int viewportW, int viewportH) {
		int startCol = offsetX / 16;
		int startRow = offsetY / 16;
		int rightX = offsetX + viewportW;
		int bottomY = offsetY + viewportH;
		int endCol = rightX / 16;
		int endRow = bottomY / 16;
		// Only the end indices are clamped, so offsetX and offsetY must not be negative.
		if (endCol >= data.length) {
			endCol = data.length - 1;
		}
		if (endRow >= data[0].length) {
			endRow = data[0].length - 1;
		}
		for (int x = startCol; x <= endCol; x++) {
			for (int y = startRow; y <= endRow; y++) {
				// Negative cells are empty.
				if (data[x][y] >= 0) {
					int frameIdx = data[x][y] & 0xFFFF;
					int drawX = (-offsetX + originX) + (x << 4);
					int drawY = (-offsetY + originY) + (y << 4);
					sprite.drawFrame(g, frameIdx, drawX, drawY, 0);
				}
			}
		}
	}

		private static void drawSprites (short[][][]layers, Actor[] actors, Sprite sprite, int kind){
			byte[] marks = new byte[sprite.frameCount];
			int slot = -1;
			boolean hasGroups = sprite.groupStart != null;
			// saveData bytes 0/2 hold the kind and slot for layer 0, and bytes 8/10 hold them for
			// layer 1.
			int firstKind = saveData[0] & 255;
			byte altKind = saveData[8];
			if (firstKind == kind || altKind == kind) {
				int layer = 0;
				int selectedKind = firstKind;
				if (firstKind == kind) {
					slot = saveData[2] & 0xFF;
				} else {
					slot = saveData[10] & 0xFF;
					layer = 1;
					selectedKind = altKind;
				}
				markVisibleTiles(layers[layer], sprite, hasGroups, marks);
				Actor.markActors(actors, selectedKind, slot, sprite, marks);
				// Frames that are no longer needed are released before the marked ones are loaded.
				releaseUnmarked(sprite, slot, marks);
				loadImages(sprite, slot, 2, marks);
			}

			for (int i = 0; i < actors.length; ) {
				i = Actor.findActor(slot, actors, i, kind);
				if (i < actors.length) {
					for (int k = 0; k < marks.length; k++) {
						marks[k] = 0;
					}
					int actorSlot = actors[i].slots[2];
					Actor.markActors(actors, kind, actorSlot, sprite, marks);
					releaseUnmarked(sprite, actorSlot, marks);
					loadImages(sprite, actorSlot, 2, marks);
					i++;
				}
			}
		}

		static void markVisibleTiles (short[][]cells, Sprite sprite,boolean hasGroups, byte[]marks){
			// For each frame, the scan stops at the first cell that uses it.
			for (int frame = 0; frame < sprite.frameCount; frame++) {
				int found = 0;
				for (int col = 0; col < cells.length; col++) {
					for (int row = 0; row < cells[0].length; row++) {
						if (cells[col][row] >= 0) {
							int cell = cells[col][row] & 0xFFFF;
							int count = hasGroups ? sprite.groupSize[cell] & 255 : 1;
							for (int sub = 0; sub < count; sub++) {
								int idx;
								if (hasGroups) {
									int gi = (sprite.groupStart[cell] & 0xFFFF) + sub;
									// The top two flag bits become bits 8-9 of the frame number.
									// For example, index 5 with flags 0x40 gives 5 | 0x100 = 261.
									idx = (sprite.groupFrames[gi] & 255) | ((sprite.groupFlags[gi] & 0xC0) << 2);
								} else {
									idx = cell;
								}
								for (int k = sprite.cellStart[idx]; k < (sprite.cellStart[idx] & 0xFFFF) + (sprite.cellCount[idx] & 255); k++) {
									int bit;
									if ((bit = ((sprite.cellIndex[k] & 255) | ((sprite.cellFlags[k] & 255 & 0xC0) << 2))) == frame) {
										marks[bit] = 1;
										found = 1;
										break;
									}
								}
							}
						}
						if (found != 0) {
							break;
						}
					}
					if (found != 0) {
						break;
					}
				}
			}
		}

		private static void releaseUnmarked (Sprite sprite,int kind, byte[]marks){
			for (int frame = 0; frame < sprite.frameCount; frame++) {
				// Flag 2 means the frames are in images, and flag 4 means they are in altImages.
				if (((sprite.kindFlags[kind] & 2) != 0 && sprite.images[kind][frame] != null)
						|| ((sprite.kindFlags[kind] & 4) != 0 && sprite.altImages[kind][frame] != null)) {
					if (marks[frame] == 0) {
						if ((sprite.kindFlags[kind] & 2) != 0) {
							sprite.images[kind][frame] = null;
						} else {
							sprite.altImages[kind][frame] = null;
						}
					}
				}
			}
		}

		private static void loadImages (Sprite sprite,int kind, int mode, byte[]marks){
			if (sprite.images == null) {
				sprite.images = new Image[sprite.layerCount][];
			}
			if (sprite.images[kind] == null) {
				sprite.images[kind] = new Image[sprite.frameCount];
			}
			// From here on this kind is served from images.
			sprite.kindFlags[kind] = 2;
			for (int frame = 0; frame < sprite.frameCount; frame++) {
				if (marks[frame] != 0 && sprite.images[kind][frame] == null) {
					sprite.loadFrame(frame, kind, 2);
				}
			}
		}

	private static void resetTouch()
	{
		// -1 marks that no viewport has been drawn yet, so the next updateCamera redraws the whole
		// screen.
		lastTouchX = -1;
		lastTouchY = -1;
	}

	/**
	 * When the new view overlaps the last one, only the two uncovered strips are drawn: one beside
	 * the old view and one above or below it. A jump of a full screen or more redraws everything.
	 */
	private static void updateCamera(short[][][] layers, Sprite[] sprites, int newX, int newY) {
		sprites[byteBuf[0] & 0xFF].setAnimFrame(saveData[2] & 0xff);
		if (hexValue > 1)
			sprites[byteBuf[1] & 0xFF].setAnimFrame(saveData[10] & 0xff);
		if (lastTouchX >= 0 && abs(newX - lastTouchX) < screenWidth && abs(newY - lastTouchY) < screenHeight) {
			int left = newX > lastTouchX ? lastTouchX : newX;
			int top = newY > lastTouchY ? lastTouchY : newY;
			int right = newX + lastTouchX - left;
			int bottom = newY + lastTouchY - top;
			int x0 = newX > lastTouchX ? left + screenWidth : left;
			int y0 = newY > lastTouchY ? bottom : top;
			int x1 = x0 + (right - left);
			drawTiles(layers, sprites, x0, y0, x1, y0 + screenHeight);
			int x2 = right;
			int y2 = newY > lastTouchY ? top + screenHeight : top;
			int x3 = left + screenWidth;
			int y3 = newY > lastTouchY ? bottom + screenHeight : bottom;
			drawTiles(layers, sprites, x2, y2,x3 , y3);
		}
		else {
			drawTiles(layers, sprites, newX, newY, newX + screenWidth, newY + screenHeight);
		}
		// This must run after drawTiles, because drawTiles reads the previous viewport to skip
		// tiles the back buffer already holds.
		lastTouchX = newX;
		lastTouchY = newY;
	}

	// 只重绘上次视口之外的格子
	private static void drawTiles(short[][][] layers, Sprite[] sprites, int x1, int y1, int x2, int y2) {
		if (x1==x2 || y1==y2) {
			return;
		}
		backBuffer.setColor(0);
		int col0 = x1 / 16;
		int row0 = y1 / 16;
		// x2 and y2 are exclusive. For example, x2 = 32 ends at column 1, but x2 = 33 reaches
		// column 2.
		int col1 = x2 % 16 == 0 ? x2 / 16 - 1 : x2 / 16;
		int row1 = y2 % 16 == 0 ? y2 / 16 - 1 : y2 / 16;
		int width = backgroundTile.getWidth();
		int height = backgroundTile.getHeight();
		if (col1 >= layers[0].length) {
			col1 = layers[0].length - 1;
		}
		if (row1 >= layers[0][0].length) {
			row1 = layers[0][0].length - 1;
		}
		Sprite sprite = sprites[byteBuf[0] & 255];
		for (int y = row0; y <= row1; y++) {
			for (int x = col0; x <= col1; x++) {
				int py = y << 4;
				int px = x << 4;
				int dx = px > lastTouchX ? px - lastTouchX : lastTouchX + screenWidth - px - 16;
				int dy = py > lastTouchY ? py - lastTouchY : lastTouchY + screenHeight - py - 16;
				// Tiles inside the previous viewport are already in the back buffer. Negative
				// coordinates and negative cell values are never drawn.
				if ((lastTouchX >= 0 && dy < screenHeight && dx < screenWidth) ||
						x < 0 || y < 0 || layers[0][x][y] < 0)
					continue;
				// The back buffer wraps modulo the tile image size, so each map pixel always lands
				// at the same buffer position.
				sprite.paintFrame(backBuffer, layers[0][x][y] & 0xFFFF, px % width, py % height, 0);
			}
		}
	}
/** 计时器  */

	private static void initTimers(int num) {
		seedTable = new long[230];
		clearTimers();
	}

	private static void clearTimers() {
		for (int i = 0; i < seedTable.length; i++) {
			seedTable[i] = -1L;
		}
	}

	static int allocTimer() {
		// Returns -1 when all 230 slots are taken. Slots are handed out from the lowest free
		// index.
		for (int i = 0; i < seedTable.length; i++) {
			if (seedTable[i] == -1L) {
				seedTable[i] = frameTime;
				return i;
			}
		}
		return -1;
	}

	static void freeTimer(int i) {
		if (isTimerActive(i)) {
			seedTable[i] = -1L;
		}
	}

	private static boolean isTimerActive(int i) {
		if (i < 0 || i >= seedTable.length || seedTable[i] == -1L) {
			return false;
		}
		return true;
	}

	/**
	 * An unallocated or freed id (including the -1 from a full allocTimer) counts as always ready.
	 * When the timer fires, its start moves to now, so it fires again after another delta frames.
	 */
	static boolean isTimerReady(int i, int delta) {
		if (!isTimerActive(i)) {
			return true;
		}
		if (!isTimerPaused(i) && frameTime >= seedTable[i] + delta) {
			seedTable[i] = frameTime;
			return true;
		}
		return false;
	}

	static int getTimerElapsed(int i) {
		int ret = 0;
		if (isTimerActive(i)) {
			if (isTimerPaused(i)) {
				// A paused slot holds minus the elapsed frames, so negating it gives the elapsed
				// count back.
				ret = -(int) seedTable[i];
			}
			else {
				ret = (int) (frameTime - seedTable[i]);
			}
		}
		return ret;
	}

	static void resetTimer(int i) {
		if (isTimerActive(i))
			seedTable[i] = frameTime;
	}

	// 暂停时以负数保存已经过的时间
	static void pauseTimer(int i) {
		if (isTimerActive(i) && !isTimerPaused(i)) {
			int delta;
			if ((delta = getTimerElapsed(i)) < 3) {
				delta = 3;
			}
			seedTable[i] = -delta;
		}
	}

	static void resumeTimer(int i) {
		if (isTimerPaused(i)) {
			// Paused at 10 elapsed frames, the slot holds -10. Resuming at frame 50 stores 40, so
			// the elapsed time reads 10 again.
			seedTable[i] = frameTime + seedTable[i];
		}
	}

	private static boolean isTimerPaused(int i) {
		if (!isTimerActive(i)) {
			return false;
		}
		if (seedTable[i] < -2L) {
			return true;
		}
		return false;
	}

	static void pauseAllTimers() {
		for (int i = 0; i < seedTable.length; i++) {
			pauseTimer(i);
		}
	}

	private static void resumeAllTimers() {
		for (int i = 0; i < seedTable.length; i++) {
			resumeTimer(i);
		}
	}
	/** byte,short,int 转换方式 */

	private static int writeShort(byte[] dst, int index, short val) {
		// Returns the index just past the two bytes written.
		dst[index++] = (byte) val;
		dst[index++] = (byte) (val >>> 8);
		return index;
	}

	static short readShort2(byte[] dst, int index) {
		// Low byte first. The bytes 0x34, 0x12 read as 0x1234.
		return (short) ((dst[index++] & 255) | (dst[index] & 255) << 8);
	} // 低位在前

	private static int readInt(byte[] dst, int index) {
		return ((dst[index++] & 255) | (dst[index++] & 255) << 8
			| (dst[index++] & 255) << 16 | (dst[index] & 255) << 24);
	}
	/** 数学运算  */

	// 线性同余随机数
	static int nextRandom() {
		// The int product wraps modulo 2^32. Only the top 16 bits are returned, giving 0..65535.
		baseTime = baseTime *1664525 + 1013904223;
		return baseTime >>> 16;
	}

	static int abs(int num) {
		// Integer.MIN_VALUE comes back unchanged.
		return (num > 0 ? num : -num);
	}

	/**
	 * 判定两个矩形是否相交(含边界)
	 * @param x 矩形1 x
	 * @param y 矩形1 y
	 * @param w 矩形1 宽
	 * @param h 矩形1 高
	 * @param x2 矩形2 x
	 * @param y2 矩形2 y
	 * @param w2 矩形2 宽
	 * @param h2 矩形2 高
	 * @return 是否相交
	 */
	static boolean rectsOverlap(int x, int y, int w, int h, int x2, int y2, int w2, int h2) {
		int y_down = y + h;
		// Edges that only touch count as overlapping.
		if (y2 + h2 < y || y_down < y2 || x2 + w2 < x || x + w < x2) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * 判定矩形1是否完整在矩形2里
	 */
	static boolean rectInside(int x, int y, int w, int h, int x2, int y2, int w2, int h2) {
		if (y >= y2 && y + h <= y2 + h2 && x >= x2 && x + w <= x2 + w2)
			return true;
		return false;
	}

	/**
	 * 以左上、右下坐标判定两个矩形是否相交
	 */
	static boolean rectContains(int x, int y, int w, int h, int x2, int y2, int w2, int h2) {
		// Both rectangles are given as left, top, right, bottom.
		if (h2 >= y && h >= y2 && w2 >= x && w >= x2) {
			return true;
		}
		return false;
	}

	/**
	 * 点是否在矩形内(矩形以左上、右下坐标给出)
	 */
	static boolean pointInRect(int x, int y, int w, int h, int px, int py) {
		if (py >= y && h > py && px >= x && w > px) {
			return true;
		}
		return false;
	}

	static boolean isOnScreen(int x, int y, int w, int h) {
		// Camera coordinates carry 14 fractional bits. The visible area is 640x360 pixels.
		return rectsOverlap(x, y, w, h, cameraX4 >> 14, cameraY2 >> 14, 640, 360);
	}

	private static boolean rectWithin(int x, int y, int w, int h, int x2, int y2, int w2, int h2) {
		if (h2 >= y && h >= y2 && w2 >= x && w >= x2) {
			return true;
		}
		return false;
	}

	static boolean isActorOnScreen(Position p) {
		if (p == null || p.sprite == null || p.sprite.layerCount <= 0) return false;
		int[] bounds = p.bounds();
		return rectsOverlap(bounds[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1], cameraX4 >> 14, cameraY2 >> 14, 640, 360);
	}

	static boolean isActorInRect(Position p, int x, int y, int w, int h) {
		if (p != null) {
			int[] bounds = p.bounds();
			return rectsOverlap(bounds[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1], x, y, w, h);
		}
		return false;
	}
	/** 数学工具  */

	// 距离的平方
	static int distanceSquared(int ax, int ay, int bx, int by) {
		int i1 = ax - bx;
		int i2 = ay - by;
		return i1 * i1 + i2 * i2;
	}

	// 定点数开方(牛顿迭代8次)
	private static int sqrtFixed(int value, boolean scaled) {
		if (scaled) value <<= 16;
		// The start guess is (value + 1.0) / 2 in 16.16 form. It only halves toward zero, so r
		// never reaches 0 within the 8 steps.
		int r = (value + 65536) >> 1;
		int steps = 8;
		do {
			r = (int) (r + (((long) value << 32) / r >> 16) >> 1);
		}
		while (--steps != 0);
		if (scaled) r >>= 2;
		return r;
	}

	static int scaleValue(int val, int srcSize, int dstMin, int dstMax) {
		// For example, 50 of 100 mapped onto 0..200 gives 100. A srcSize of 0 throws
		// ArithmeticException.
		return val * (dstMax - dstMin) / srcSize;
	}

	static int scaleUp(int srcSize, int val, int dstMin, int dstMax) {
		return (val * dstMax / srcSize) + dstMin;
	}
	/** 精灵数学处理(角色,地图,精灵) */

	static void resetActorFrame(Position pos) {
		if (pos == null || pos.sprite == null) return;
		// Jumps to the last frame of the animation.
		pos.frameIndex = pos.sprite.groupSize[pos.animIndex] - 1;
		pos.elapsed = 0;
	}

	static void setActorFrame(Position pos, int idx) {
		// Setting both indices to -1 switches rendering and timing to single-frame mode.
		pos.layerIndex = -1;
		pos.animIndex = -1;
		pos.frameIndex = idx;

	}

	static int[] renderActor(Position pos) {
		if (pos.sprite == null) return null;
		int posX = pos.x;
		int posY = pos.y;
		int cellX = Position.toCellX(posX);
		int cellY = Position.toCellY(posY);
		if (pos.layerIndex >= 0 && pos.animIndex >= 0) {
			pos.sprite.fillAnimRect(clipRect, pos.animIndex, 0, cellX, cellY, 0);
		} else if  (pos.frameIndex >= 0) {
			pos.sprite.fillFrameRect(clipRect, pos.frameIndex, cellX, cellY, 0);
		}
		return clipRect;
	}

	static int getActorFrameTime(Position pos) {
		int idx = pos.frameIndex;
		Position p = pos;
		if (p.sprite != null) {
			if (p.layerIndex >= 0 && p.animIndex >= 0) {
				return p.sprite.animDuration(p.animIndex, idx);
			} else if (p.frameIndex >= 0) {
				return p.sprite.frameDuration(idx);
			}
		}
		return 0;
	}

	static int[] getActorFrameData(Position pos, int slotIdx) {
		int frame = slotIdx;
		Position p = pos;
		if (pos.sprite == null)
			return null;
		if (p.layerIndex >= 0 && p.animIndex >= 0) {
			p.sprite.readAnimFrame(p.animIndex, p.frameIndex, frame, true, colorTable);
		} else if (p.frameIndex >= 0) {
			intBuf = p.sprite.frameData(p.frameIndex, frame);
			colorTable[0] = intBuf[0];
			colorTable[1] = intBuf[1];
			colorTable[2] = intBuf[2] & 255;
			colorTable[3] = intBuf[3] & 255;
		}
		return colorTable;
	}

	static int[] getTileInfo(Sprite sprite, int slotIdx) {
		Sprite s = sprite;
		for (int k = 0; k < 4; k++) {
			// The first four entries are cleared so a null sprite yields an empty rectangle.
			clipRect[k] = 0;
		}
		if (s != null)
			s.fillFrameInfo(clipRect, slotIdx, 0, 0, 0);
		return clipRect;
	}

	private static int getTileValue(Sprite sprite, int x, int y) {
		return (sprite.cellData[sprite.cellStart[3]]);
	}

	private static void markTileBits(boolean[] marks, Sprite sprite, int cell, int remapIndex) {
		if (sprite == null || marks.length < sprite.frameCount)
			return;
		int start = sprite.cellStart[cell] & 0xFFFF;
		int end = start + (sprite.cellCount[cell] & 255);
		for (int k = start; k < end; k++) {
			int bit = (sprite.cellIndex[k] & 255) | ((sprite.cellFlags[k] & 0xC0) << 2);
			if (remapIndex > -1 && sprite.remap[remapIndex] != null) {
				bit = sprite.remap[remapIndex][bit];
			}
			marks[bit] = true;
		}
	}

	private static void markTileGroup(boolean[] marks, Sprite sprite, int cell, int remapIndex) {
		if (sprite == null || marks.length < sprite.frameCount)
			return;
		int start = sprite.groupStart[cell] & 0xFFFF;
		int end = start + (sprite.groupSize[cell] & 255);
		for (int k = start; k < end; k++) {
			int frame = sprite.groupFrames[k] & 255;
			int flags = sprite.groupFlags[k] & 0xC0;
			int idx = frame | (flags << 2);
			markTileBits(marks, sprite, idx, remapIndex);
		}
	}

	// 按累计时长选帧
	static void setFrameByPercent(Position pos, int percent) {
		// Picks the first frame whose running length exceeds percent / 100. Falls back to the last
		// frame if none does.
		int threshold = percent / 100;
		int frameCount = pos.sprite.frameCountOf(pos.animIndex);
		int accum = 0;
		int i = 0;
		while (i < frameCount) {
			accum += pos.sprite.frameLength(pos.animIndex, i);
			if (accum > threshold)
				break;
			i++;
		}
		if (i >= frameCount)
			i = frameCount - 1;
		pos.frameIndex = i;
	}

	// 按动画总时长的百分比(0-100)选帧
	static void setFrameByProgress(Position pos, int progress) {
		Sprite s = pos.sprite;
		int animIndex = pos.animIndex;
		int frame;
		if (progress == 0) {
			frame = 0;
		} else if (progress == 100) {
			frame = (s.groupSize[animIndex] & 255) - 1;
		} else {
			int count = s.frameCountOf(animIndex);
			if (count <= 1) {
				frame = 0;
			} else {
				int i = 0, dur = 0, target;
				while (i < count) {
					dur += s.frameLength(animIndex, i);
					i++;
				}
				// With durations 2, 3, 5 the total is 10. Progress 40 gives a target of 4, and the
				// running sums 2, 5 select frame 1.
				target = progress * dur / 100;
				i = 0;
				dur = 0;
				while (i < count) {
					dur += s.frameLength(animIndex, i);
					if (dur > target)
						break;
					i++;
				}
				if (i >= count) {
					i = count - 1;
				}
				frame = i;
			}
		}
		pos.frameIndex = frame;
	}

	private static void loadSinTable() {
		openDataFile("/m15");
		byte[] buf = decodeEntry(0);
		int i = 0;
		// 181 little-endian shorts cover 0 to 180 degrees.
		glyphCache = new short[181];
		while (i < 181)
		{
			glyphCache[i] = readShort2(buf, i << 1);
			i++;
		}
	}

	// 查表,表只存0-180度
	private static int sin(int angle) {
		// Negative angles are normalised first, so -90 becomes 270.
		int deg = angle % 360;
		if (deg < 0) {
			deg += 360;
		}
		if (deg <= 180) {
			return glyphCache[deg];
		} else {
			// Above 180 the entry is mirrored, so 270 reads entry 90.
			return glyphCache[360 - deg];
		}
	}

	// 定点数角度计算(由分量求方向)
	static int atan2Fixed(int re, int im) {
		int result;
		if (re == 0) {
			// Results are degrees with 14 fractional bits. 1474560 is 90 << 14 and 4423680 is 270
			// << 14.
			result = im >= 0 ? 1474560 : 4423680;
		} else {
			int ratio = (im << 14) / re;
			// The ratio is clamped to 100 (1638400 is 100 << 14). This caps the slope and keeps
			// the square below from overflowing.
			if (ratio > 1638400) {
				ratio = 1638400;
			} else if (ratio < -1638400) {
				ratio = -1638400;
			}
			ratio <<= 2;
			// ratio / sqrt(1 + ratio^2) converts the slope to a sine value in 16.16 form.
			int angle = (int) (((long) ratio << 32) / sqrtFixed((int) (65536L + (((long) ratio * ratio) >> 16)), false) >> 16);
			boolean neg = angle < 0;
			int a = angle;
			if (neg) a = -a;
			// This is a polynomial arcsine approximation. 102943 is about pi/2 in 16.16 form.
			int magnitude = (int) (102943L - (sqrtFixed(65536 - a, false) * ((a * ((a * ((a * -1228L >> 16) + 4866L) >> 16) - 13900L) >> 16) + 102939L) >> 16));
			angle = (neg ? -magnitude : magnitude) >> 2;
			// Multiplying by 57 approximates a radian-to-degree conversion.
			angle *= 57;
			// 737280 is 45 << 14, so the shifts add 180 or 360 degrees to move the result into the
			// right quadrant.
			result = angle >= 0 ? (re >= 0 && im >= 0) ? angle : angle + (737280 << 2) : (re < 0) ? angle + (737280 << 2) : angle + (737280 << 3);
		}
		return result;
	}

	// 翻转标志与其对应标志互换
	static int flipFlags(int flags) {
		int result = 0;
		// The four values swap in two pairs. Any other input gives 0.
		if (flags == 258) {
			result = 16388;
		} else if (flags == 16388) {
			result = 258;
		} else if (flags == 1032) {
			result = 4112;
		} else if (flags == 4112) {
			result = 1032;
		}
		return result;
	}
}
