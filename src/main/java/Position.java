import javax.microedition.lcdui.Graphics;

/**
 * An animation playing on a sprite at a position. x and y are 18.14 fixed point (a pixel is
 * v >> 14). Time runs on a shared clock: advanceTime(ms) turns elapsed milliseconds into
 * frameTicks, and each update() moves the animation on by that many ticks.
 */
class Position {
    /** Milliseconds per tick. */
    static final int TICK_MS = 40;
    /**
     * Shared by every Position. Call update once per advanceTime, or the animation runs ahead.
     */
    static int frameTicks;
    /** Set by the level-start script; no effect on playback. */
    static int mode;
    private static int pendingMs;

    int x;
    int y;
    Sprite sprite;
    /** Current animation, or -1 (then frame >= 0 shows that sprite frame alone). */
    int animation = -1;
    /** Current aframe of the animation (or sprite frame in single-frame mode). */
    int frame = -1;
    /** Ticks spent on the current aframe. */
    int elapsed;
    /** Repeats left: -1 forever, 0 stop at endFrame. */
    int loops;
    int step = 1;
    int endFrame;
    int layerIndex;
    Position owner;
    /**
     * getBounds fills and returns this same array, so the next call overwrites the earlier result.
     */
    private final int[] bounds = new int[4];

    Position() {
    }

    Position(Sprite s, int px, int py, Position parent) {
        sprite = s;
        // 18.14 fixed point, so pixel 5 is stored as 81920.
        x = px << 14;
        y = py << 14;
        owner = parent;
    }

    static void advanceTime(int ms) {
        if (ms < 0) {
            ms = 0;
        }
        pendingMs += ms;
        frameTicks = pendingMs / TICK_MS;
        // The remainder carries over, so no time is lost. For example, 95 ms gives 2 ticks and
        // keeps 15; a further 30 ms makes 45, which gives 1 tick and keeps 5.
        pendingMs -= frameTicks * TICK_MS;
    }

    /** Fixed point to pixels. */
    static int toCellX(int v) {
        // The arithmetic shift rounds down, so -1 becomes pixel -1, not 0.
        return v >> 14;
    }

    static int toCellY(int v) {
        return v >> 14;
    }

    void setSprite(Sprite s) {
        sprite = s;
    }

    /** Plays animation a from its first aframe, looping forever. */
    void setAnimation(int a) {
        animation = a;
        frame = 0;
        elapsed = 0;
        step = 1;
        loops = -1;
        layerIndex = 0;
        // endFrame is the last aframe, or 0 when the animation has no aframes.
        endFrame = count() - 1;
        if (endFrame < 0) {
            endFrame = 0;
        }
    }

    /** Plays animation a once. */
    void start(int a) {
        start(a, 0);
    }

    /** Plays animation a, then repeats it n more times (-1 = forever). */
    void start(int a, int n) {
        setAnimation(a);
        // This must follow setAnimation, which sets loops to -1.
        loops = n;
    }

    void reset() {
        reset(0);
    }

    void reset(int f) {
        frame = f;
        elapsed = 0;
    }

    private int count() {
        return sprite == null ? 0 : sprite.frameCountOf(animation);
    }

    /** Moves the animation on by frameTicks. */
    void update() {
        int n = count();
        if (animation < 0 || n == 0) {
            return;
        }
        if (frame < 0 || frame >= n) {
            // An out-of-range frame, for example from reset(f), snaps to endFrame, or to the last
            // aframe if endFrame is past the end.
            frame = endFrame < n ? endFrame : n - 1;
        }
        elapsed += frameTicks;
        int ticks;
        // A loop rather than an if, so a large frameTicks can pass several aframes in one update.
        while (elapsed >= (ticks = sprite.frameLength(animation, frame))) {
            if (frame == endFrame) {
                if (loops == 0) {
                    // Holding elapsed at the full length keeps isFinished true on every later
                    // update.
                    elapsed = ticks;
                    return;
                }
                if (loops > 0) {
                    loops--;
                }
                // One repeat is used up here. A forward step restarts at aframe 0, a backward step
                // at the last aframe.
                frame = step >= 0 ? 0 : n - 1;
            } else {
                frame += step;
                if (frame < 0 || frame >= n) {
                    frame = endFrame;
                }
            }
            elapsed -= ticks;
        }
    }

    /** True when no animation plays or a play-once animation has shown its last aframe to the end. */
    boolean isFinished() {
        if (animation < 0 || count() == 0) {
            return true;
        }
        return loops == 0 && frame == endFrame && elapsed >= sprite.frameLength(animation, frame);
    }

    int anchorX() {
        // Pixel offsets add up along the owner chain. A Position that owns itself counts only
        // once.
        return (x >> 14) + (owner != null && owner != this ? owner.anchorX() : 0);
    }

    int anchorY() {
        return (y >> 14) + (owner != null && owner != this ? owner.anchorY() : 0);
    }

    void paint(Graphics g) {
        if (sprite == null) {
            return;
        }
        if (animation >= 0) {
            sprite.drawAnimFrame(g, animation, frame, anchorX(), anchorY(), 0);
        } else if (frame >= 0) {
            sprite.draw(g, frame, anchorX(), anchorY(), 0);
        }
    }

    /** Places the anchor at pixel (px, py). */
    void setPosition(int px, int py) {
        x = px << 14;
        y = py << 14;
    }

    void setX(int px) {
        x = px << 14;
    }

    void setY(int py) {
        y = py << 14;
    }

    /** {left, top, right, bottom} of what paint draws, in absolute pixels. */
    int[] getBounds() {
        int px = anchorX();
        int py = anchorY();
        if (sprite != null && animation >= 0) {
            sprite.fillAnimRect(bounds, animation, frame, px, py, 0);
        } else if (sprite != null && frame >= 0) {
            sprite.fillFrameInfo(bounds, frame, px, py, 0);
        } else {
            // With nothing to draw, the rectangle collapses to the anchor point.
            bounds[0] = bounds[2] = px;
            bounds[1] = bounds[3] = py;
        }
        return bounds;
    }
}
