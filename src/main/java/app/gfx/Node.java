package app.gfx;

import java.awt.geom.AffineTransform;

import app.gfx.geom.Rect;
import app.gfx.primitives.Canvas;
import neat.core.pool.PooledObject;
import neat.fixed.geom.Transform;
import neat.system.ObjectPool;

/**
 * A pooled layer node of a scene view: a layout that it draws into a target (the display unless a canvas
 * names another) at its place, with a source region, turn, scale and blend weights. It draws when it has
 * changed, on the view's update after its paint passes. Released, it leaves the view.
 */
public class Node extends PooledObject implements LayerHost {

    private static final ObjectPool pool = new ObjectPool(Node.class);

    private SceneView view;

    private boolean enabled, visible, changed;

    private int type, index;

    private LayoutResult layer, boundsLayer, target;

    private final Rect clip = Rect.obtain(), area = Rect.obtain();

    private int originX, originY, width, height;

    private final AffineTransform place = new AffineTransform();

    private float rotation, scaleX, scaleY, weightA, weightB;

    public static Node obtain(SceneView view) {
        Node node = (Node) pool.obtain();
        node.view = view;
        return node;
    }

    public void recycle() {
        pool.release(this);
    }

    /** Whether the node draws when it has changed; enabled again, it shows its changes at once. */
    public void setEnabled(boolean enabled) {
        boolean shown = this.enabled;
        this.enabled = enabled;
        if (enabled && !shown) {
            update();
        }
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        changed = true;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /** Its place in the paint order. */
    public void setIndex(int index) {
        this.index = index;
    }

    public void setLayer(LayoutResult layer) {
        this.layer = layer;
        changed = true;
    }

    public LayoutResult getLayer() {
        return layer;
    }

    /** The layout whose size limits what is drawn. */
    public void setBoundsLayer(LayoutResult bounds) {
        boundsLayer = bounds;
        changed = true;
    }

    public void clearBoundsLayer() {
        boundsLayer = null;
        changed = true;
    }

    /** Takes the layout's turn, scale and weights. */
    public void copyLayoutState(LayoutResult layout) {
        setRotation(layout.getRotation());
        setScale(layout.getScaleX(), layout.getScaleY());
        setWeights(layout.getWeightX(), layout.getWeightY());
    }

    /** The source region to draw. */
    public void setClip(Rect region) {
        clip.set(region);
        changed = true;
    }

    public void clearClip() {
        clip.clear();
        changed = true;
    }

    /** Draws the region that starts at the canvas's origin, at the size. */
    public void bindCanvas(Canvas canvas, int width, int height) {
        setCanvas(canvas);
        this.width = width;
        this.height = height;
    }

    /** Draws the region that starts at the canvas's origin, as large as the canvas's area. */
    public void setCanvas(Canvas canvas) {
        originX = canvas.getOriginX();
        originY = canvas.getOriginY();
        area.set(canvas.getClip());
        width = height = -1;
        changed = true;
    }

    /** Draws into the canvas's layout. */
    public void setTarget(Canvas canvas) {
        target = canvas.getTarget();
        changed = true;
    }

    public void setTransform(Transform transform) {
        place.setTransform(transform.toAffine());
        changed = true;
    }

    public void setPosition(int x, int y) {
        place.setToTranslation(x, y);
        changed = true;
    }

    public void setRotation(float degrees) {
        rotation = degrees;
        changed = true;
    }

    public void setScale(float scaleX, float scaleY) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        changed = true;
    }

    public void setWeights(float a, float b) {
        weightA = a;
        weightB = b;
        changed = true;
    }

    /** Draws again on the next update. */
    public void refresh() {
        changed = true;
    }

    public void update() {
        if (!changed || !enabled || !visible || layer == null) {
            return;
        }
        changed = false;
        Engine.setView(view);
        int w = width, h = height, sx = originX, sy = originY;
        if (clip.isValid()) {
            w = clip.right - clip.left;
            h = clip.bottom - clip.top;
            sx = clip.left;
            sy = clip.top;
        } else if (w < 0 && area.isValid()) {
            w = area.right - area.left;
            h = area.bottom - area.top;
        } else if (w < 0) {
            LayoutResult size = boundsLayer != null ? boundsLayer : layer;
            w = size.getWidth();
            h = size.getHeight();
        }
        layer.drawTo(target != null ? target : Engine.getScreen(), place, w, h, sx, sy, rotation, scaleX, scaleY, weightA, weightB);
    }

    public void reset() {
        enabled = visible = true;
        changed = false;
        type = -1;
        index = 0;
        width = height = -1;
        originX = originY = 0;
        clip.clear();
        area.clear();
        place.setToIdentity();
        rotation = weightB = 0;
        scaleX = scaleY = weightA = 1;
    }

    public void dispose() {
        view.verifyLayer(this);
        view = null;
        layer = boundsLayer = target = null;
    }

    public String toString() {
        return "node " + getName() + " #" + index;
    }
}
