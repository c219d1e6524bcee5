// Stand-in for the touch entry of the "more games" promotion module (screen 19); not game code.
/** Opens the promotion screen of {@link Dialog} and passes taps to it. */
public final class TouchPanel {
    public static void open(String loadingText, int language) {
        Dialog.state = 0;
        Dialog.leave = false;
    }

    public static void pointerPressed(int x, int y) {
    }

    public static void pointerReleased(int x, int y) {
        Dialog.leave = true;
    }

    public static void pointerDragged(int x, int y) {
    }
}
