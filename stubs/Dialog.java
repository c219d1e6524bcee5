// Stand-in for the "more games" promotion module that the game links in (screen 19); not game code.
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/** A plain promotion screen: shows a panel and leaves on back, fire or a tap. */
public final class Dialog {
    /** Which of the menu's label variants (0..2) names the entry; -1 would hide it. */
    private static final int SELECTION = 2;
    static int state = -1;
    static boolean leave;

    public static void init(MIDlet midlet, Canvas canvas, int width, int height) {
        state = -1;
    }

    public static void setPaused(boolean paused) {
    }

    public static int getSelection() {
        return SELECTION;
    }

    public static int getState() {
        return state;
    }

    /** One tick of the screen with the game's key action; true when the player leaves it. */
    public static boolean handleKey(int action) {
        if (state == 0) {
            state = 1;
        }
        boolean done = leave || action == 25 || action == 26;
        if (done) {
            state = -1;
            leave = false;
        }
        return done;
    }

    public static void paint(Graphics g) {
        g.setColor(0x202040);
        g.fillRect(0, 0, g.getClipX() + g.getClipWidth(), g.getClipY() + g.getClipHeight());
        if (state > 0) {
            g.setColor(0xFFFFFF);
            g.drawString("More games", 320, 150, Graphics.TOP | Graphics.HCENTER);
            g.drawString("(promotion module stand-in)", 320, 180, Graphics.TOP | Graphics.HCENTER);
        }
    }
}
