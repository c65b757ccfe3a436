package app.draw.gfx;

import app.gfx.geom.Rect;
import neat.fixed.plane.Vec2;
import neat.system.ObjectPool;
import neat.system.Poolable;

/**
 * A pooled 2D box of fixed-point corners, placed by its centre and size or by its two corners.
 */
public class Canvas implements Poolable {

    private static final ObjectPool pool = new ObjectPool(Canvas.class);

    public final Vec2 min = Vec2.obtain();

    public final Vec2 max = Vec2.obtain();

    private final Vec2 center = Vec2.obtain();

    public static Canvas obtain() {
        return (Canvas) pool.obtain();
    }

    public void setPosition(Vec2 position) {
        min.sub(center).add(position);
        max.sub(center).add(position);
        center.x.set(position.x);
        center.y.set(position.y);
    }

    /** Spans the size around the centre. */
    public void setSize(Vec2 size) {
        min.x.set(size.x).divideLong(-2).add(center.x);
        min.y.set(size.y).divideLong(-2).add(center.y);
        max.x.set(min.x).add(size.x);
        max.y.set(min.y).add(size.y);
    }

    public void setCorners(Vec2 from, Vec2 to) {
        min.x.set(from.x);
        min.y.set(from.y);
        max.x.set(to.x);
        max.y.set(to.y);
        center.x.set(min.x).add(max.x).divideLong(2);
        center.y.set(min.y).add(max.y).divideLong(2);
    }

    /** A new rectangle of the box, its corners rounded to whole units. */
    public Rect toRect() {
        Rect r = Rect.obtain();
        r.set(round(min.x), round(min.y), round(max.x), round(max.y));
        r.normalize();
        return r;
    }

    private static int round(neat.fixed.FixedPoint value) {
        neat.fixed.FixedPoint t = neat.fixed.FixedPoint.copyOf(value).round();
        int whole = (int) t.integerValue();
        t.release();
        return whole;
    }

    public void free() {
        pool.release(this);
    }

    public void reset() {
        min.reset();
        max.reset();
        center.reset();
    }
}
