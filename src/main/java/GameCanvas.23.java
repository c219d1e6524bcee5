import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {

    private static boolean btnLeftHeld;
    private static boolean btnUpHeld;
    private static boolean btnRightHeld;
    private static boolean btnDownHeld;
    private static boolean actionJustPressed;
    private static boolean btnActionHeld;
    private static boolean inputLocked;
    private static boolean btnBackHeld;
    private static boolean btnSoftRightHeld;
    private static boolean btnPauseHeld;
    static int currentScreen;
    private static Actor[] actors2;
    static Actor[] actors3;
    private static int dragStartX;
    private static int dragStartY;
    private static Graphics backBuffer = null;
    static boolean isFirstFrame;
    private static int frameBudget;
    private static long currentTime;
    private static Display display;
    private static boolean isDisplayed;
    private static MIDlet midlet;

    // Target frame period in ms (40 = 25 FPS).
    private static int fpsLimit = 40;

    private long last2Time;
    private static int frameDelta;
    private static long elapsedMs;
    private static int totalTime;
    private static int frameCount;

    // Key state of the previous frame and of the current frame
    private static int lastKeysPressed;
    private static int lastKeysReleased;
    private static int lastKeysHeld;
    private static int keysHeld;
    private static int keysPressed;
    private static int keysReleased;
    private static int inputLockTimer;
    private static Hashtable byteMapA;
    private static Hashtable byteMapB;
    private static Random random;

    // LZMA decoder state
    private static byte[][] dataChunks;
    private static byte[] compressedInput;
    private static int inputLength;
    private static long rangeRange;
    private static long rangeCode;
    private static int inputLength2;
    private static short[] probabilities;

    static int keyComboIndex(int keys) {
        int i = 0;

        // Only an exact key mask matches, so any extra held key yields 0.
        if (keys == 16388) {
            i = 1;
        } else if (keys == 1032) {
            i = 2;
        } else if (keys == 4112) {
            i = 3;
        }

        return i;
    }

    static int min(int first, int second) {
        return first < second ? first : second;
    }

    protected final void startThread() {
        // A thread starts only while frameBudget is negative, which means stopLoop or a failure
        // has ended the loop.
        if (frameBudget >= 0) {
            return;
        }
        long now = System.currentTimeMillis();

        if (random == null) {
            random = new Random(now);
        } else {
            random.setSeed(now);
        }
        frameBudget = 0;
        new Thread(this).start();
    }

    protected final void resumeGame() {
        if (isFirstFrame) {
            long thisTime;
            // Every time base is reset to now, so the first frame after a pause gets a delta near
            // 0.
            currentTime = (thisTime = System.currentTimeMillis());
            elapsedMs = thisTime;
            last2Time = thisTime;
            isFirstFrame = false;
            setFullScreenMode2();
            repaint();
            resetEvents();
        }
    }

    public final void sizeChanged(int width, int height) {
    }

    private void setFullScreenMode2() {
        if (display.getCurrent() != this) {
            display.setCurrent(this);
        }
        setFullScreenMode(true);
    }

    protected static void startGame2() {
        if (!isFirstFrame) {
            isFirstFrame = true;
            SoundManager.pause();
        }
    }

    // Stop game loop
    protected static final void stopLoop() {
        frameBudget = -1;
    }

    public final void run() {
        try {
            setFullScreenMode2();
            isDisplayed = false;

            while (frameBudget >= 0) {
                if (!isFirstFrame) {
                    repaint();
                    serviceRepaints();

                    // Sleep only the remainder of the target frame period.
                    long now = System.currentTimeMillis();
                    // If the clock goes backwards, clamping makes the elapsed time 0 and the sleep
                    // one full period. A 15 ms frame with fpsLimit 40 sleeps 25 ms, and an overrun
                    // still sleeps 1 ms.
                    last2Time = Math.min(last2Time, now);
                    Thread.sleep(Math.max(1L, fpsLimit - (now - last2Time)));
                    last2Time = System.currentTimeMillis();
                } else {
                    last2Time = Math.min(last2Time, System.currentTimeMillis());
                    Thread.sleep(1L);
                }
            }
        } catch (Exception e) {
            frameBudget = -1;
        }
        dataChunks = null;
        System.gc();
        midlet.notifyDestroyed();
    }

    public final void paint(Graphics g) {
        // isDisplayed blocks a second paint from running tickFrame while one is in progress.
        if (isFirstFrame || isDisplayed) {
            return;
        }
        isDisplayed = true;
        lastKeysPressed = keysPressed;
        lastKeysReleased = keysReleased;
        lastKeysHeld = keysHeld;
        keysPressed = 0;
        keysReleased = 0;
        if (inputLockTimer > 0) {
            // This uses the previous frame's delta, because frameDelta is recomputed below.
            inputLockTimer -= frameDelta;
            resetEvents();
        }
        currentTime = System.currentTimeMillis();
        frameDelta = (int) (currentTime - elapsedMs);
        // Clamping to 0-1000 ms keeps a clock jump or a long stall from producing a huge time
        // step.
        if (frameDelta < 0) {
            frameDelta = 0;
        }
        if (frameDelta > 1000) {
            frameDelta = 1000;
        }
        elapsedMs = currentTime;
        totalTime += frameDelta;
        frameCount++;
        try {
            backBuffer = g;
            tickFrame();
        } catch (Exception e) {
            frameBudget = -1;
        }
        isDisplayed = false;
    }

    private static byte lookupByte(int key) {
        Integer boxedKey = new Integer(key);
        Integer value;

        // byteMapA takes precedence over byteMapB, and a key missing from both gives 0.
        if ((value = (Integer) byteMapA.get(boxedKey)) != null) {
            return value.byteValue();
        } else if ((value = (Integer) byteMapB.get(boxedKey)) != null) {
            return value.byteValue();
        } else {
            return 0;
        }
    }

    // Clear all key state
    private static void resetEvents() {
        lastKeysPressed = 0;
        lastKeysReleased = 0;
        lastKeysHeld = 0;
        keysHeld = 0;
        keysPressed = 0;
        keysReleased = 0;
    }

    private static int readInputByte() {
        // Past the end of the input it returns 255 instead of throwing, so a short stream still
        // decodes without an index error.
        return inputLength2 == inputLength ? 255 : compressedInput[inputLength2++] & 255;
    }

    /**
     * Decodes one bit with an 11-bit probability (out of 2048). A 0 moves that probability toward
     * 2048 and a 1 moves it toward 0, each by 1/32 of the gap, so each index adapts to its own
     * context.
     */
    private static int readBitRange(int index) {
        int bit;
        long bound = (rangeRange >> 11) * probabilities[index];
        if (rangeCode < bound) {
            rangeRange = bound;
            probabilities[index] += (2048 - probabilities[index]) >> 5;
            bit = 0;
        } else {
            rangeRange -= bound;
            rangeCode -= bound;
            probabilities[index] -= probabilities[index] >> 5;
            bit = 1;
        }
        // Once the range falls below 2^24, one more input byte is shifted into the code to
        // renormalize.
        if (rangeRange < 16777216L) {
            rangeCode = (rangeCode << 8) | readInputByte();
            rangeRange <<= 8;
        }
        return bit;
    }

    private static int readBitTree(int base, int bits) {
        int remaining;
        int node = 1;
        remaining = bits;
        while (remaining > 0) {
            node = (node << 1) + readBitRange(base + node);
            remaining--;
        }
        // node starts at 1 and gains one bit per step, which leaves a leading 1 to subtract. With
        // bits=3 and decoded bits 1,0,1, node goes 1,3,6,13 and 13-8=5.
        return node - (1 << bits);
    }

    /**
     * Two choice bits select the band. Lengths 0-7 and 8-15 come from a 3-bit tree per posState (8
     * slots each), and lengths 16-271 come from an 8-bit tree.
     */
    private static int readLength(int base, int posState) {
        if (readBitRange(base) == 0) {
            return readBitTree(base + 2 + (posState << 3), 3);
        } else if (readBitRange(base + 1) == 0) {
            return 8 + readBitTree(base + 130 + (posState << 3), 3);
        } else {
            return 16 + readBitTree(base + 258, 8);
        }
    }

    /**
     * The first bit decoded becomes the lowest bit. Decoded bits 1,1,0 give 3.
     */
    private static int readReverseBitTree(int base, int bits) {
        int node = 1;
        int result = 0;

        for (int i = 0; i < bits; ++i) {
            int bit = readBitRange(base + node);
            node = (node << 1) + bit;
            result |= bit << i;
        }

        return result;
    }

    static final void collectGarbage() {
        System.gc();
    }

}
