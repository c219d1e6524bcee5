/** Distance in pixels kept free at the right and bottom screen edges for corner-aligned text. */
final class Margin {
    /**
     * Static and mutable: a change applies to all text placed afterwards.
     */
    static int right = 4;
    static int bottom = 4;
}
