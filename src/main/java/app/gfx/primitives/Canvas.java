package app.gfx.primitives;

import app.gfx.Engine;
import app.gfx.LayoutResult;
import app.gfx.geom.Rect;
import neat.system.ObjectPool;
import neat.system.Poolable;

/**
 * A pooled drawing context: the layout drawn into, the area on the screen that the drawn source region
 * covers, and where that region starts in the source.
 */
public class Canvas implements Poolable {

    private static final ObjectPool pool = new ObjectPool(Canvas.class);

    private LayoutResult target;

    private final Rect clip = Rect.obtain();

    private int originX, originY;

    /** A canvas onto the layout that is drawn into now. */
    public static Canvas obtain() {
        Canvas canvas = (Canvas) pool.obtain();
        canvas.target = Engine.getClipLayout();
        return canvas;
    }

    public void release() {
        pool.release(this);
    }

    public LayoutResult getTarget() {
        return target;
    }

    public void setTarget(LayoutResult target) {
        this.target = target;
    }

    /** The area on the screen that the source region covers; an empty one is none. */
    public void setClip(Rect area) {
        clip.set(area);
    }

    public Rect getClip() {
        return clip;
    }

    /** Where the drawn region starts in the source. */
    public void setOrigin(int x, int y) {
        originX = x;
        originY = y;
    }

    public int getOriginX() {
        return originX;
    }

    public int getOriginY() {
        return originY;
    }

    public void reset() {
        target = null;
        clip.clear();
        originX = originY = 0;
    }
}
