/**
 * Route finder on a row-major grid of cells (grid[offset + x + cols * y]: 0 free, anything else
 * blocked). findPath runs a breadth-first search over the 4 neighbours, up to maxLength steps from
 * the start. The route is stored goal first: step 0 is the goal and step pathLength() - 1 is the
 * first cell after the start. pathLength() is 0 when the goal cannot be reached.
 */
public class Palette {
    // Neighbour offsets for directions 0 up, 1 down, 2 left, 3 right.
    private static final int[] DX = {0, 0, -1, 1};
    private static final int[] DY = {-1, 1, 0, 0};

    private int cols;
    private int rows;
    private byte[] grid;
    private int offset;
    private int maxLength;
    private int[] parent;
    private int[] depth;
    private int[] queue;
    private int[] pathX;
    private int[] pathY;
    private int length;

    /**
     * The grid is kept by reference, so the caller can refill it before each search. turnCost and
     * directions are not used: every step costs 1 and only the 4 neighbours are searched.
     */
    void init(int cols, int rows, byte[] grid, int offset, int maxLength, int turnCost, int directions) {
        this.cols = cols;
        this.rows = rows;
        this.grid = grid;
        this.offset = offset;
        this.maxLength = maxLength;
        // One slot per cell. A cell gets a parent before it is queued and is never queued twice,
        // so the queue cannot overflow.
        parent = new int[cols * rows];
        depth = new int[cols * rows];
        queue = new int[cols * rows];
        // The goal sits at most maxLength steps from the start, so a route never needs more than
        // maxLength slots.
        pathX = new int[maxLength];
        pathY = new int[maxLength];
        length = 0;
    }

    /** dir (0 up, 1 down, 2 left, 3 right) is tried first at every cell, so straight runs win ties. */
    void findPath(int startX, int startY, int dir, int endX, int endY) {
        length = 0;
        if (grid == null || !inside(startX, startY) || !inside(endX, endY)) {
            return;
        }
        if (dir < 0 || dir > 3) {
            dir = 0;
        }
        int start = startX + cols * startY;
        int goal = endX + cols * endY;
        // Start equal to goal gives an empty route, the same result as an unreachable goal.
        if (start == goal) {
            return;
        }
        for (int i = 0; i < parent.length; i++) {
            parent[i] = -1;
        }
        parent[start] = start;
        depth[start] = 0;
        int head = 0;
        int tail = 0;
        queue[tail++] = start;
        // Breadth-first order reaches the goal first by a shortest route, so the search stops as
        // soon as the goal has a parent.
        while (head < tail && parent[goal] < 0) {
            int cell = queue[head++];
            // Cells at depth maxLength are not expanded, which caps the route at maxLength steps.
            if (depth[cell] >= maxLength) {
                continue;
            }
            int x = cell % cols;
            int y = cell / cols;
            for (int k = 0; k < 4; k++) {
                // k 0 is dir; k 1..3 are the other directions in order.
                int direction = k == 0 ? dir : (k <= dir ? k - 1 : k);
                int nx = x + DX[direction];
                int ny = y + DY[direction];
                if (inside(nx, ny)) {
                    int next = nx + cols * ny;
                    // The grid must hold offset + cols * rows bytes. The start cell itself is
                    // never tested for being blocked.
                    if (parent[next] < 0 && grid[offset + next] == 0) {
                        parent[next] = cell;
                        depth[next] = depth[cell] + 1;
                        queue[tail++] = next;
                    }
                }
            }
        }
        if (parent[goal] < 0) {
            return;
        }
        // The route includes the goal but not the start.
        for (int cell = goal; cell != start; cell = parent[cell]) {
            pathX[length] = cell % cols;
            pathY[length] = cell / cols;
            length++;
        }
    }

    private boolean inside(int x, int y) {
        return x >= 0 && y >= 0 && x < cols && y < rows;
    }

    int pathLength() {
        return length;
    }

    int stepX(int i) {
        return pathX[i];
    }

    int stepY(int i) {
        return pathY[i];
    }

    void dispose(boolean full) {
        // After this, findPath returns an empty route until init runs again.
        grid = null;
        parent = null;
        depth = null;
        queue = null;
        length = 0;
    }
}
