import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas
extends Canvas
implements Runnable {
    private static int[] scratchInts;
    static int keyState;
    static int longHeldKeys;
    private static int mapRenderY;
    private static int lastKeys;
    private static int animTick2;
    private static boolean paused;
    private static boolean disableEffects;
    private static int pointerX;
    private static int pointerY;
    public static int lastKeyCode;
    private static Image attackImage;
    private static Image attackSelectedImage;
    private static Image powerImage;
    private static Image powerSelectedImage;
    private static Image dpadImage;
    private static boolean running;
    private static boolean soundOn;
    private static boolean musicOn;
    private static boolean btnRightHeld;
    private static boolean inputLocked;
    private static boolean isGameOver;
    private static boolean paused2;
    private static boolean btnPauseHeld;
    private static boolean btnMenuHeld;
    private static boolean dragActive;
    private static boolean btnExtraHeld;
    private static boolean btnAltHeld;
    private static boolean active;
    private static boolean isHidden;
    private boolean initialized;
    static int screenId;
    static int gameState;
    private static boolean needsRedraw;
    private static int animTick;
    static Sprite[] sprites;
    private static Sprite[] hudSprites2;
    static Position[] effects;
    private static short[] stateHistory;
    private static int historyIndex;
    private static boolean isSlowMode;
    private static boolean backgroundDrawn;
    private static int cursorIndex;
    private static int cursorIndex2;
    private static int hudHeight;
    private static int dirtyFlags;
    private static int scrollOffset2;
    private static int arrowY;
    private static byte[] extraFlags;
    static Actor[] objects;
    private static short[][][] mapData;
    private static byte[] saveData;
    private static int levelIndex;
    static int gameMode;
    private static int comboCount2;
    private static int cameraX2;
    private static int cameraX3;
    static int cameraX4;
    static int cameraY2;
    private static Actor cameraTarget;
    private static int resetTimer;
    private static boolean isInGame;
    private static Image backgroundTile;
    private static Graphics backBuffer;
    private static int[][][] dialogPages;
    private static int mapId;
    private static boolean hintsHidden;
    private static int hexValue;
    private static int screenWidth;
    private static int screenHeight;
    private static int lastTouchX;
    private static int lastTouchY;

    private static void loadDpadImages() {
        try {
            // Each image is loaded only while null, so repeated calls are cheap. If one load
            // fails, the images after it stay null and are retried on the next call.
            if (dpadImage == null) {
                dpadImage = Image.createImage("/d_pad_t.png");
            }
            if (attackImage == null) {
                attackImage = Image.createImage("/attack_d.png");
            }
            if (attackSelectedImage == null) {
                attackSelectedImage = Image.createImage("/attack_sel.png");
            }
            if (powerImage == null) {
                powerImage = Image.createImage("/power_d.png");
            }
            if (powerSelectedImage == null) {
                powerSelectedImage = Image.createImage("/power_sel.png");
            }
        }
        catch (Exception e) {
            System.out.println("Error While Creating DPAD Image");
        }
    }

    protected final void pointerPressed(int n, int n2) {
        GameCanvas.pointerX = n;
        GameCanvas.pointerY = n2;
        // Only screen 19 forwards presses to TouchPanel. Other screens just record the position.
        if (screenId == 19) {
            TouchPanel.pointerPressed(GameCanvas.pointerX, GameCanvas.pointerY);
        }
    }

    protected final void pointerReleased(int n, int n2) {
        // Pending events are reset before the tap is translated into key presses.
        GameCanvas.resetEvents();
        if (GameCanvas.pointerX > 0 && GameCanvas.pointerY > 0 && GameCanvas.pointerX < 160 && GameCanvas.pointerY < 160 && screenId == 7) {
            if (active) {
                System.out.println("Left Soft Key");
                this.keyPressed(-6);
            }
        }
        if (isHidden) {
            System.out.println("Right Soft Key");
            this.keyPressed(-7);
        }
        // A tap inside the map-specific band becomes a select key (53), but only if the press
        // started inside the screen area (dragActive).
        if (n > 200 && n2 < 365 && n < 445) {
            if (mapId == 7) {
                if (n2 > 175 && n2 < 270) {
                    if (dragActive) {
                        this.keyPressed(53);
                    }
                }
            } else if (mapId == 1) {
                if (n2 > 66 && n2 < 275) {
                    if (dragActive) {
                        this.keyPressed(53);
                    }
                }
            } else if (mapId == 14 || mapId == 2 || mapId == 3 || mapId == 4 || mapId == 5 || mapId == 6 || mapId == 8) {
                if (n2 > 220 && n2 < 310) {
                    if (dragActive) {
                        this.keyPressed(53);
                    }
                }
            } else if (mapId == 0) {
                if (n2 > 130 && n2 < 310) {
                    if (dragActive) {
                        this.keyPressed(53);
                    }
                }
                if (pointerY > 305 && pointerY < 360 || pointerY <= 50 || pointerY >= 130) {
                }
            } else if (mapId == 9 && n2 > 5 && n2 < 345 && dragActive) {
                this.keyPressed(53);
            }
        }
        if (screenId == 7 && btnAltHeld) {
            if (!active && !isHidden) {
                this.keyPressed(53);
            }
        }
        if (initialized) {
            if (dragActive) {
                if (!active) {
                    this.keyPressed(53);
                }
            }
        }
        dragActive = false;
        initialized = false;
        running = false;
        soundOn = false;
        btnRightHeld = false;
        musicOn = false;
        inputLocked = false;
        isGameOver = false;
        paused2 = false;
        btnPauseHeld = false;
        isHidden = false;
        active = false;
        btnExtraHeld = false;
        btnAltHeld = false;
        GameCanvas.resetPointer();
        GameCanvas.keyState = 0;
        GameCanvas.longHeldKeys = 0;
        // The synthetic release must use the old key code before it is replaced by the -256
        // sentinel.
        this.keyReleased(GameCanvas.lastKeyCode);
        GameCanvas.lastKeyCode = -256;
        // TouchPanel receives the release after all button flags are cleared.
        if (screenId == 19) {
            TouchPanel.pointerReleased(n, n2);
        }
        needsRedraw = true;
    }

    protected final void pointerDragged(int n, int n2) {
        if (screenId == 10) {
            // On screen 10 in state 0, drags are ignored and the stored pointer position is not
            // updated.
            if (gameState == 0) return;
        }
        if (screenId == 19) {
            TouchPanel.pointerDragged(n, n2);
        }
        GameCanvas.pointerX = n;
        GameCanvas.pointerY = n2;
    }

    private static void resetPointer() {
        // -1000 is far off screen, so every positive-range hit test fails until the next press.
        GameCanvas.pointerX = -1000;
        GameCanvas.pointerY = -1000;
    }

    private void markPointerInside() {
        // Bounds are exclusive: a pointer on any edge of the 640x360 area does not count as
        // inside.
        if (GameCanvas.pointerX <= 0 || GameCanvas.pointerX >= 640) return;
        if (GameCanvas.pointerY <= 0) return;
        if (GameCanvas.pointerY >= 360) return;
        GameCanvas.dragActive = true;
        this.initialized = true;
    }

    private static void clearButtonFlags() {
        running = false;
        soundOn = false;
        btnRightHeld = false;
        musicOn = false;
        inputLocked = false;
        isGameOver = false;
        paused2 = false;
        btnPauseHeld = false;
    }

    // Each history entry packs the screen id in the low byte and the sub-state in the high byte.
    private static void popState() {
        // The history is a ring of ten slots (0 to 9). The entry at the current index is restored
        // first, then the index steps back, wrapping from 0 to 9, so popping more than ten times
        // replays old entries.
        screenId = stateHistory[GameCanvas.historyIndex] & 255;
        gameState = stateHistory[GameCanvas.historyIndex] >>> 8 & 255;
        if (GameCanvas.historyIndex > 0) {
            --GameCanvas.historyIndex;
            return;
        }
        GameCanvas.historyIndex = 9;
    }

    static void changeState(int n, int n2) {
        // On screen 7, sub-states 5 and 2 freeze all actors. Moving from either of them to any
        // other sub-state resumes them. Moving between 5 and 2 leaves them paused.
        if (n == 7) {
            if (n2 != 5 && n2 != 2) {
                if (n2 != 5 && gameState == 5 || n2 != 2 && gameState == 2) {
                    Actor.resumeAll(objects);
                }
            } else {
                Actor.pauseAll(objects);
            }
        }
        // The index advances before storing, wrapping from 9 to 0, so only the last ten states are
        // kept and the oldest is overwritten.
        if (GameCanvas.historyIndex >= 9) {
            GameCanvas.historyIndex = 0;
        } else {
            ++GameCanvas.historyIndex;
        }
        // Both values must fit in a byte. For example, screen 7 with state 5 packs to 7 | 5 << 8 =
        // 1287.
        stateHistory[GameCanvas.historyIndex] = (short)(screenId | gameState << 8);
        screenId = n;
        gameState = n2;
        needsRedraw = true;
        // Every transition restarts the animation counter and forces a repaint, including a
        // transition to the same state.
        animTick = 0;
    }

    static void setScreen(int n) {
        GameCanvas.changeState(n, 0);
    }

    static void setSubState(int n) {
        GameCanvas.changeState(screenId, n);
    }

    private static void runLoadStep() {
        switch (gameState) {
            case 1: {
                GameCanvas.sprites = new Sprite[60];
                GameCanvas.hudSprites2 = new Sprite[1];
                GameCanvas.effects = new Position[34];
                int n = 360;
                int n2 = 640;
                if (backgroundTile != null) {
                    backgroundTile = null;
                    backBuffer = null;
                }
                screenWidth = 640;
                screenHeight = 360;
                lastTouchX = -1;
                lastTouchY = -1;
                int n3 = 384;
                // The back buffer is 16 px wider and 24 px taller than the 640x360 screen.
                int n4 = 656;
                backgroundTile = Image.createImage(n4, n3);
                backBuffer = backgroundTile.getGraphics();
                GameCanvas.fillBackground(0xFFFFFF);
                GameCanvas.resetSaveData();
                GameCanvas.readSave();
                GameCanvas.loadSettings();
                GameCanvas.loadSettings2();
                extraFlags = new byte[2];
                // Bumps field 4 of page-3 entries whose field 0 is 3 and field 3 is 38 or 27.
                if (disableEffects) {
                    int n5 = 0;
                    while (n5 < dialogPages[3].length) {
                        if (dialogPages[3][n5][0] == 3 && (dialogPages[3][n5][3] == 38 || dialogPages[3][n5][3] == 27)) {
                            int[] arrn = dialogPages[3][n5];
                            arrn[4] = arrn[4] + 1;
                        }
                        ++n5;
                    }
                }
                GameCanvas.showPage(0, false);
                GameCanvas.changeState(screenId, 2);
                break;
            }
            case 2: {
                int n = 0;
                // Runs the script until a result has its low bit set.
                while ((n & 1) == 0) {
                    n = GameCanvas.runScript3();
                }
                GameCanvas.effects[0].start(0, 0);
                break;
            }
            case 3: {
                // Waits until the effect finishes, then paints its final frame once into the back
                // buffer before moving to state 4.
                if (GameCanvas.effects[0].isFinished()) {
                    GameCanvas.fillBackground(0xFFFFFF);
                    GameCanvas.effects[0].paint(backBuffer);
                    GameCanvas.changeState(screenId, 4);
                    break;
                }
                GameCanvas.effects[0].update();
                break;
            }
            case 4: {
                GameCanvas.showPage(1, false);
                int n = 0;
                while ((n & 1) == 0) {
                    n = GameCanvas.runScript3();
                }
                GameCanvas.fillBackground(0);
                GameCanvas.paintLines(backBuffer, GameCanvas.hudSprites2, null, 4, 0, 0, 20, 0, 600, 340, 0, 3);
                GameCanvas.changeState(screenId, 5);
                break;
            }
            case 5: {
                long start = System.currentTimeMillis();
                GameCanvas.showPage(2, false);
                int n = 0;
                while ((n & 1) == 0) {
                    n = GameCanvas.runScript3();
                }
                long l = System.currentTimeMillis() - start;
                GameCanvas.showPage(3, true);
                // keep the loading page up for at least two seconds
                while (l < 2000L) {
                    l = System.currentTimeMillis() - start;
                }
            }
        }
    }

    private static void drawBackground2() {
        backBuffer.setColor(8404992);
        backBuffer.fillRect(0, 0, 640, 360);
        sprites[2].draw(backBuffer, 1, 0, 180, 0);
        sprites[18].draw(backBuffer, 0, 0, 0, 0);
        // The sound plays only on the first draw.
        if (!backgroundDrawn) {
            GameCanvas.playSound(0);
            backgroundDrawn = true;
        }
    }

    private static void showMenu() {
        if (gameState != 1) {
            GameCanvas.playSound(0);
        }
        GameCanvas.enterMenu(0, true, -1);
    }

    private static void startTitle() {
        isSlowMode = false;
        TouchPanel.open("", 0);
        GameCanvas.changeState(19, 0);
        // Settings are saved only the first time hints are hidden.
        if (!hintsHidden) {
            hintsHidden = true;
            GameCanvas.saveSettings();
        }
    }

    private static void waitFrames() {
        long l = System.currentTimeMillis();
        int n = 0;
        int n2 = 0;
        // Polls until any of the low three result bits is set or one second has passed. The time
        // is checked before each call, so runScript3 always runs at least once.
        while ((n & 7) == 0) {
            if (n2 >= 1000) break;
            n = GameCanvas.runScript3();
            n2 = (int)(System.currentTimeMillis() - l);
        }
    }

    static void setPlayMode(int n) {
        GameCanvas.changeState(5, 0);
        GameCanvas.gameMode = n;
        // Mode 2 is run as mode 0 after a full state reset. resetTimer is carried across the
        // reset, and isInGame ends up false.
        if (n == 2) {
            GameCanvas.isInGame = false;
            n = 0;
            GameCanvas.gameMode = 0;
            int n2 = GameCanvas.resetTimer;
            GameCanvas.resetState();
            GameCanvas.resetTimer = n2;
        } else if (n != 4) {
            GameCanvas.isInGame = true;
        }
        if (n == 1) {
            GameCanvas.loadSettings();
        }
    }

    private static void drawScaledMap() {
        int n;
        int n2;
        GameCanvas.resetClip();
        GameCanvas.resetTouch();
        byte by = saveData[6];
        byte by2 = saveData[7];
        // Camera coordinates are fixed point with 14 fraction bits, scaled by the percentages in
        // saveData[6] and saveData[7]. For example, cameraX4 = 200 << 14 with a 50% factor gives
        // 100.
        int n3 = (cameraX4 >> 14) * by / 100;
        int n4 = (cameraY2 >> 14) * by2 / 100;
        // When either axis is scaled, hexValue is forced to 1 for the updateCamera call and
        // restored afterwards.
        if (hexValue > 1 && (by != 100 || by2 != 100)) {
            n = hexValue;
            hexValue = 1;
            n2 = n;
        } else {
            n2 = hexValue;
        }
        GameCanvas.updateCamera(mapData, sprites, n3, n4);
        hexValue = n2;
        GameCanvas.resumeAllTimers();
    }
}
