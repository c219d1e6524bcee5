/** Sound control the loop calls when the game is hidden. */
final class SoundManager {
    /**
     * Only stops the current sound; nothing is kept here to resume it later.
     */
    static void pause() {
        GameCanvas.stopSound(GameCanvas.currentSound);
    }
}
