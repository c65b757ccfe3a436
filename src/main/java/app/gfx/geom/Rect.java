package app.gfx.geom;

import neat.system.ObjectPool;
import neat.system.Poolable;

/**
 * A pooled integer rectangle from left/top (inclusive) to right/bottom (exclusive).
 */
public class Rect implements Poolable {

    private static final ObjectPool pool = new ObjectPool(Rect.class);

    public int left, top, right, bottom;

    public static Rect obtain() {
        return (Rect) pool.obtain();
    }

    public void release() {
        pool.release(this);
    }

    public Rect copy() {
        Rect copy = obtain();
        copy.set(this);
        return copy;
    }

    public void set(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public void set(Rect other) {
        set(other.left, other.top, other.right, other.bottom);
    }

    public void clear() {
        set(0, 0, 0, 0);
    }

    public boolean sameAs(Rect other) {
        return left == other.left && top == other.top && right == other.right && bottom == other.bottom;
    }

    public boolean isValid() {
        return left < right && top < bottom;
    }

    /** Swaps the edges that are in the wrong order. */
    public void normalize() {
        if (left > right) {
            int t = left;
            left = right;
            right = t;
        }
        if (top > bottom) {
            int t = top;
            top = bottom;
            bottom = t;
        }
    }

    public void offset(int dx, int dy) {
        left += dx;
        top += dy;
        right += dx;
        bottom += dy;
    }

    /** Moves the rectangle so that its left/top is at the point; its size stays. */
    public void setPosition(int x, int y) {
        offset(x - left, y - top);
    }

    public void union(Rect other) {
        left = Math.min(left, other.left);
        top = Math.min(top, other.top);
        right = Math.max(right, other.right);
        bottom = Math.max(bottom, other.bottom);
    }

    /** Keeps the part inside the other rectangle; no overlap leaves it invalid. */
    public void intersect(Rect other) {
        left = Math.max(left, other.left);
        top = Math.max(top, other.top);
        right = Math.min(right, other.right);
        bottom = Math.min(bottom, other.bottom);
    }

    /** The area that the two rectangles share; 0 when they are apart. */
    public int overlapWith(Rect other) {
        int w = Math.min(right, other.right) - Math.max(left, other.left);
        int h = Math.min(bottom, other.bottom) - Math.max(top, other.top);
        return w > 0 && h > 0 ? w * h : 0;
    }

    public boolean contains(int x, int y) {
        return x >= left && x < right && y >= top && y < bottom;
    }

    /** Whether the circle reaches into the rectangle. */
    public boolean intersectsCircle(int x, int y, int radius) {
        long dx = x - Math.max(left, Math.min(x, right));
        long dy = y - Math.max(top, Math.min(y, bottom));
        return dx * dx + dy * dy <= (long) radius * radius;
    }

    /** Whether the whole circle lies inside the rectangle. */
    public boolean containsCircle(int x, int y, int radius) {
        return x - radius >= left && x + radius <= right && y - radius >= top && y + radius <= bottom;
    }

    public void reset() {
        clear();
    }

    public String toString() {
        return "[" + left + ", " + top + ", " + right + ", " + bottom + "]";
    }
}
