import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PaletteTest {
    private static final int W = 20;
    private static final int H = 11;

    private static Palette finder(byte[] grid) {
        Palette p = new Palette();
        // 14 is the length cap: pathLongerThanCapIsNotFound finds 14 steps but not 15.
        p.init(W, H, grid, 0, 14, 0, 4);
        return p;
    }

    @Test
    public void pathGoesAroundWall() {
        byte[] grid = new byte[W * H];
        // wall in column 5, rows 0..4; the way round is below it (row 5)
        for (int y = 0; y <= 4; y++) {
            grid[5 + W * y] = 1;
        }
        Palette p = finder(grid);
        // The path runs from (3, 2) to (7, 2). It is stored goal first, so step 0 is the goal.
        p.findPath(3, 2, 3, 7, 2);
        int n = p.pathLength();
        // 4 steps across plus 3 down and 3 up around the wall
        assertEquals(10, n);
        assertEquals(7, p.stepX(0));
        assertEquals(2, p.stepY(0));
        // each step is one 4-neighbour move from the previous cell, starting next to the start
        int px = 3;
        int py = 2;
        // Walking from the last step back to step 0 follows the path from the start's neighbour to
        // the goal.
        for (int i = n - 1; i >= 0; i--) {
            int x = p.stepX(i);
            int y = p.stepY(i);
            assertEquals(1, Math.abs(x - px) + Math.abs(y - py));
            assertEquals(0, grid[x + W * y]);
            px = x;
            py = y;
        }
    }

    @Test
    public void noPathGivesZero() {
        byte[] grid = new byte[W * H];
        // goal (10, 5) boxed in
        grid[10 + W * 4] = 1;
        grid[10 + W * 6] = 1;
        grid[9 + W * 5] = 1;
        grid[11 + W * 5] = 1;
        Palette p = finder(grid);
        p.findPath(2, 5, 3, 10, 5);
        assertEquals(0, p.pathLength());
    }

    @Test
    public void pathLongerThanCapIsNotFound() {
        Palette p = finder(new byte[W * H]);
        // Going from (0, 0) to (14, 0) takes exactly the 14-step cap. One more column gives no
        // path.
        p.findPath(0, 0, 3, 14, 0);
        assertEquals(14, p.pathLength());
        p.findPath(0, 0, 3, 15, 0);
        assertEquals(0, p.pathLength());
    }
}
