import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
    private static GameCanvas instance;
    static long frameDelta;
    private static int[] scratchInts;
    static int keyState;
    static int keyState2;
    static int longHeldKeys;
    static int doubleTapKeys;
    private static int lastKeys;
    private static long frameStartTime;
    private static int cameraX5;
    private static int animTick2;
    private static boolean actionPending2;
    private static boolean suppressInput;
    private static boolean disableEffects;
    public static int lastKeyCode;
    private static boolean soundEnabled;
    private static boolean musicEnabled;
    private static boolean isGameOver;
    private boolean initialized;
    static int screenId;
    static int gameState;
    private static boolean hidden;
    static Sprite[] sprites;
    static int activeLevel;
    private static int frameCounter;
    private static int cameraX3;
    private static short[][] actionTable2;
    private static int cursor;
    private static int inputMode;
    static boolean redraw;
    private static boolean isFileOpen;
    static int bufferLength;
    private static int frameBudget;
    private static Display display;
    private static boolean isDisplayed;
    private static MIDlet midlet;
    private long lastTickTime;
    private static long elapsedMs;
    private static int bossHealth;
    private static int bossMaxHealth;
    private static int bossAnimFrame;
    private static int bossState;
    private static int blinkTimer;
    private static int blinkPhase;
    private static Hashtable byteMapA;
    private static Hashtable byteMapB;

    GameCanvas() {
        initialized = false;
    }

    public final void initGame(Object app, Object disp) {
        frameBudget = -1;
        isDisplayed = true;
        midlet = (MIDlet)app;
        display = (Display)disp;
        this.setFullScreenMode2();
        byteMapB = new Hashtable();
        // key code -> bit index for digits, '#', '*' and soft keys
        byteMapA = new Hashtable();
        byteMapA.put(new Integer(48), new Integer(6));
        byteMapA.put(new Integer(49), new Integer(7));
        byteMapA.put(new Integer(50), new Integer(1));
        byteMapA.put(new Integer(51), new Integer(9));
        byteMapA.put(new Integer(52), new Integer(3));
        byteMapA.put(new Integer(53), new Integer(5));
        byteMapA.put(new Integer(54), new Integer(4));
        byteMapA.put(new Integer(55), new Integer(13));
        byteMapA.put(new Integer(56), new Integer(2));
        byteMapA.put(new Integer(57), new Integer(15));
        byteMapA.put(new Integer(35), new Integer(17));
        byteMapA.put(new Integer(42), new Integer(16));
        byteMapA.put(new Integer(-6), new Integer(18));
        byteMapA.put(new Integer(-7), new Integer(19));
        // key code -> bit index for directional and fire keys
        byteMapB.put(new Integer(-5), new Integer(5));
        byteMapB.put(new Integer(-1), new Integer(1));
        byteMapB.put(new Integer(-2), new Integer(2));
        byteMapB.put(new Integer(-3), new Integer(3));
        byteMapB.put(new Integer(-4), new Integer(4));
        elapsedMs = System.currentTimeMillis();
        this.lastTickTime = elapsedMs;
        instance = this;
        // store every other character of the version string as a digit
        String version = ((MIDlet)GloftSPAW.instance).getAppProperty("MIDlet-Version");
        // Takes every other character as one digit, e.g. "1.2.3" gives {1, 2, 3}. Multi-digit
        // parts are not parsed as numbers.
        for(int pos = 0; pos < version.length(); pos += 2) {
            if(pos >> 1 < scratchInts.length) {
                scratchInts[pos >> 1] = version.charAt(pos) - 48;
            }
        }
        disableEffects = false;
        String hasBlood;
        // Effects are disabled only when the property is exactly "0" after trimming. If the
        // property is absent, they stay enabled.
        if((hasBlood = ((MIDlet)GloftSPAW.instance).getAppProperty("Has_Blood")) != null && (hasBlood = hasBlood.trim()).equals("0")) {
            disableEffects = true;
        }
        Dialog.init(GloftSPAW.instance, instance, 640, 360);
    }
    public final void hideNotify() {
        redraw = true;
        hidden = true;
        pauseAllTimers();
        if(screenId == 19) {
            Dialog.setPaused(true);
        }
        stopSound(bufferLength);
        startGame2();
    }
    public final void showNotify() {
        if(screenId == 4 && (gameState >= 2 && gameState <= 6 || gameState == 14 || gameState == 8)) {
            cursor = 4;
        }
        // For gameState 8 this overrides the value 4 set above, so the cursor ends at 3.
        if(screenId == 4) {
            if(gameState == 8) {
                cursor = 3;
            }
        }
        if(screenId == 19) {
            Dialog.setPaused(false);
        }
        this.resumeGame();
        if(isFileOpen && sprites[2] != null) {
            isFileOpen = false;
        }
        redraw = true;
    }
    protected final void keyPressed(int keyCode) {
        if(cameraX5 > 0) {
            return;
        }
        if(inputMode == 3) {
            return;
        }
        // Presses go into blinkTimer and the held mask bossState; a press and release in the same
        // frame both stay recorded because releases use blinkPhase.
        int bit = 1 << lookupByte(keyCode);
        blinkTimer |= bit; bossState |= bit;
        lastKeyCode = keyCode;
        // Key code -7 (either sign) maps to bit 19; 524288 is 1 << 19, kept set in animTick2 while
        // that key is down.
        if(abs(keyCode) == 7) {
            animTick2 |= 524288;
        }
    }
    protected final void keyReleased(int keyCode) {
        if(cameraX5 > 0) {
            return;
        }
        int bit = 1 << lookupByte(keyCode);
        // Unlike keyPressed, this does not check inputMode 3, so a key released in that mode is
        // still cleared from bossState.
        blinkPhase |= bit; bossState &= ~bit;
        if(abs(keyCode) == 7) {
            // -524289 is ~(1 << 19), clearing only the bit set in keyPressed.
            animTick2 &= -524289;
        }
    }
    protected final void keyRepeated(int keyCode) {
        if(cameraX5 > 0) {
            return;
        }
        super.keyRepeated(keyCode);
    }
    static void lockKeys(int frames) {
        // Input is ignored for this many updateKeyState calls, and all derived masks are cleared
        // so no press carries over once the lock ends.
        cameraX5 = frames;
        keyState = 0;
        doubleTapKeys = 0;
        longHeldKeys = 0;
        keyState2 = 0;
        lastKeys = 0;
        animTick2 = 0;
        resetEvents();
    }
    static boolean isActionPending() {
        return actionPending2;
    }
    static void clearActionPending() {
        actionPending2 = false;
    }
    static boolean wasTapped(int first, int second) {
        boolean tapped = false;
        if(cameraX5 == 0) {
            long now = System.currentTimeMillis();
            // 2080 is bits 5 and 11 (32 + 2048).
            if(lastKeys != 0 && (lastKeys & 2080) != 0) {
                for(int bit = 1; bit < 20 && !tapped; ++bit) {
                    if((2080 & 1 << bit) != 0) {
                        // Counts as a tap only within 300 ms of the last recorded press.
                        tapped = (bossMaxHealth & 1 << bit) != 0 && now - frameStartTime <= 300L;
                    }
                }
            }
        }
        return tapped;
    }
    private static void updateKeyState() {
        keyState2 = 0;
        keyState = 0;
        // Bit 0 is never copied into keyState or keyState2.
        for(int bit = 1; bit < 20; ++bit) {
            if((bossAnimFrame & 1 << bit) != 0) {
                keyState2 |= 1 << bit;
            }
            if((bossHealth & 1 << bit) != 0) {
                keyState |= 1 << bit;
            }
        }
        if((keyState2 |= keyState | animTick2) != 0) {
            long now = System.currentTimeMillis();
            // This must run before frameStartTime and lastKeys are updated below. Otherwise a
            // press would be compared with itself.
            if(keyState != 0 && (keyState & lastKeys) != 0 && now - frameStartTime <= 300L) {
                doubleTapKeys = keyState;
            } else {
                doubleTapKeys = 0;
            }
            if(keyState != 0) {
                // Because the press time is reset here, a key pressed this frame never counts as
                // long-held until 300 ms pass.
                frameStartTime = now;
                lastKeys = keyState;
            }
            if((keyState2 & lastKeys) != 0 && now - frameStartTime > 300L) {
                longHeldKeys = keyState2;
            } else {
                longHeldKeys = 0;
            }
        } else {
            doubleTapKeys = 0;
            longHeldKeys = 0;
        }
        // One frame of the lockKeys count is used per update.
        if(cameraX5 > 0) {
            --cameraX5;
        }
        // lowest bit set in the mask, or -1 if none
        int firstBit = -1;
        // Only whether a bit exists is used, so any nonzero bossMaxHealth sets actionPending2.
        if(bossMaxHealth != 0) {
            for(int bit = 0; bit < 20; ++bit) {
                if((bossMaxHealth & 1 << bit) != 0) {
                    firstBit = bit;
                    break;
                }
            }
        }
        if(firstBit != -1) {
            actionPending2 = true;
        }
    }
}
