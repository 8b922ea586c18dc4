package unnamed;

/**
 * A position in page layout coordinates. The page layout keeps its coordinates in shorts, so the
 * fields are shorts too.
 */
public class Point {
    public short x;
    public short y;

    public Point() {
    }

    public Point(short x, short y) {
        this.x = x;
        this.y = y;
    }
}
