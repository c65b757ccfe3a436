package app.gfx;

import app.draw.Dirty;
import app.draw.Host;
import app.draw.gfx.Layout;
import app.draw.shadow.GroupBase;
import app.gfx.geom.Rect;
import app.gfx.model.ComponentSource;
import app.gfx.model.Point;
import app.gfx.primitives.Canvas;
import neat.fixed.FixedPoint;
import neat.fixed.geom.Transform;
import neat.fixed.math.Matrix;
import neat.fixed.space.Vec3;
import neat.util.PooledText;

/**
 * The base of the components of a scene view. A component is made from its record, takes its place and
 * depth from it, and joins the view's paint list. Each frame it tells the view what changed: a back
 * component marks the back layer's dirty region, a front one the view's dirty regions; then it paints
 * where it is dirty, into the layout that is drawn into now. Subclasses paint through the hooks
 * {@link #onPaintShape}, {@link #onPaintRect} and the layout and paint hooks around them.
 */
public abstract class ViewComponent extends GroupBase {

    /** The record the component is made from. */
    protected ComponentSource source;

    private SceneView view;

    private Host shadow;

    private final Rect bounds = Rect.obtain(), previous = Rect.obtain(), content = Rect.obtain(), painted = Rect.obtain();

    private boolean front, changed, pending, hidden;

    private int depth, layerMask;

    private float rotation, scaleX = 1, scaleY = 1;

    private Canvas canvas;

    private final Matrix path = Matrix.obtain();

    private final Layout box = Layout.obtain();

    /** Binds the component to its view. */
    protected void bindView(SceneView view) {
        this.view = view;
    }

    /** Takes the record: its place, depth and layers, then lays the component out and joins the view. */
    public void setSource(ComponentSource source) {
        this.source = source;
        bounds.set(source.x, source.y, source.x + source.width, source.y + source.height);
        front = source.front;
        depth = source.depth;
        layerMask = source.layerMask;
        scaleX = source.scaleX;
        scaleY = source.scaleY;
        Engine.setView(view);
        onLayoutStart();
        if (source.rotation != rotation) {
            rotation = source.rotation;
            onRotationChanged();
        }
        onStart();
        invalidateAll();
    }

    public boolean isFront() {
        return front;
    }

    protected void onLayoutStart() {
        content.clear();
    }

    protected void onLayoutEnd() {
        content.clear();
    }

    protected void onRotationChanged() {
        invalidateAll();
    }

    /** Before the component paints. */
    protected void onPaintBegin() {
    }

    /** After the component painted. */
    protected void onPaintEnd() {
    }

    /** When the view hands out paint indices, after its paint passes. */
    protected void onPaintStart() {
    }

    /** Paints the component where the rectangle is; by default, its own rectangle. */
    protected void onPaintShape(Canvas canvas, Matrix m, Rect paintRect) {
        onPaintRect(paintRect);
    }

    protected abstract void onPaintRect(Rect paintRect);

    /** Joins the view's paint list. */
    public void onStart() {
        view.addPaintEntry(this);
    }

    public void onStop() {
        view.releaseEntry(this);
    }

    void setShadow(Host node) {
        shadow = node;
    }

    void clearShadow() {
        if (shadow != null) {
            shadow.remove();
            shadow = null;
        }
    }

    /** Lays the component out again. */
    public void prepare() {
        Engine.setView(view);
        onLayoutEnd();
        onLayoutStart();
        invalidateAll();
    }

    public void invalidateAll() {
        changed = true;
    }

    public void refresh() {
        invalidateAll();
    }

    public boolean isChanged() {
        return changed;
    }

    public boolean isPending() {
        return pending || changed;
    }

    /** The change is taken into the view's dirty regions: the component paints on this pass. */
    public void acceptChange() {
        pending = true;
    }

    /** Marks where the component is now. */
    public void markArea(Dirty dirty) {
        dirty.include(painted.isValid() ? painted : bounds);
    }

    /** Marks where the component was. */
    public void markBounds(Dirty dirty) {
        if (previous.isValid()) {
            dirty.include(previous);
        }
    }

    /** Paints on this pass when the dirty region reaches it. */
    public void collectDirty(Dirty dirty) {
        if (dirty.intersects(bounds)) {
            pending = true;
        }
    }

    /** A component that moved or was resized has changed. */
    public void update() {
        if (!bounds.sameAs(previous)) {
            changed = true;
        }
    }

    /**
     * On the back pass: a back component that changed marks where it was and is in the back layer's dirty
     * region; a front one paints again over the back layer.
     */
    public void updateBackground() {
        if (front) {
            pending = true;
        } else if (changed) {
            view.addDirtyRect(bounds);
            view.addDirtyRect(previous);
        }
    }

    /** The outlines are built: where the component is now is where it was. */
    public void commitBounds() {
        previous.set(bounds);
    }

    /**
     * Paints the component: on the back pass (with a region) a back component where the region reaches it;
     * on the front pass a front component that is pending, first restoring the back layer where it was.
     */
    public void paint(Dirty region) {
        if (hidden) {
            if (region == null && previous.isValid()) {
                restore(previous);
                previous.clear();
            }
            changed = pending = false;
            return;
        }
        if (front == (region != null) || !bounds.isValid() || region == null && !isPending()) {
            return;
        }
        Engine.setView(view);
        Rect area = bounds.copy();
        if (region != null) {
            region.clip(area);
        } else if (previous.isValid() && !previous.sameAs(bounds)) {
            restore(previous);
        }
        area.intersect(view.getPendingRect());
        if (area.isValid()) {
            Canvas c = getCanvas();
            c.setTarget(Engine.getClipLayout());
            c.setClip(getLayoutBounds());
            c.setOrigin(0, 0);
            painted.clear();
            onPaintBegin();
            onPaintShape(c, path, area);
            onPaintEnd();
        }
        area.release();
        changed = pending = false;
        previous.set(bounds);
    }

    /** Shows or hides the component; a hidden one paints nothing and gives its place back. */
    public void setEnabled(boolean enabled) {
        if (hidden == enabled) {
            hidden = !enabled;
            invalidateAll();
        }
    }

    /** Where the component is laid out: a move to its corner, turned by its angle. */
    public Transform getLayoutSpec() {
        Transform place = Transform.obtain();
        place.set(bounds.left, bounds.top, Math.round(rotation));
        return place;
    }

    /** Moves the component's corner to the transform's move and turns it by the transform's angle. */
    public void setSource(Transform place) {
        bounds.setPosition((int) place.x.integerValue(), (int) place.y.integerValue());
        if (place.getDegrees() != rotation) {
            rotation = place.getDegrees();
            onRotationChanged();
        }
        invalidateAll();
    }

    /** Centres the component on the point's x and y. */
    public void drawMatrix(Vec3 place) {
        int w = bounds.right - bounds.left, h = bounds.bottom - bounds.top;
        int x = (int) place.x.integerValue() - w / 2, y = (int) place.y.integerValue() - h / 2;
        bounds.set(x, y, x + w, y + h);
        invalidateAll();
    }

    /** Turns the component to the angle, in degrees. */
    public void setTransform(FixedPoint degrees) {
        if (degrees.toFloat() != rotation) {
            rotation = degrees.toFloat();
            onRotationChanged();
        }
    }

    public void setDepthValue(int depth) {
        this.depth = depth;
    }

    /** Draws the view's back layer again over the area of the screen. */
    private void restore(Rect area) {
        LayoutResult back = view.getRootLayer();
        if (back != null) {
            Canvas c = getCanvas();
            c.setTarget(Engine.getClipLayout());
            c.setClip(view.getScreenRect());
            c.setOrigin(0, 0);
            back.draw(c, c.getTarget(), area);
        }
    }

    /** Hands out the paint indices of what the component drew. */
    public void updateIndex() {
        Engine.setView(view);
        onPaintStart();
    }

    public Rect getBounds() {
        return bounds;
    }

    public void setBounds(Rect r) {
        bounds.set(r);
    }

    public void setSize(int width, int height) {
        bounds.right = bounds.left + width;
        bounds.bottom = bounds.top + height;
    }

    /** The box the content is laid out in: the applied bounds centred in the component, else its bounds. */
    public Rect getLayoutBounds() {
        return content.isValid() ? content : bounds;
    }

    /** Lays the content out in a box of the rectangle's size, centred in the component. */
    public void applyBounds(Rect r) {
        int x = (bounds.left + bounds.right - (r.right - r.left)) / 2;
        int y = (bounds.top + bounds.bottom - (r.bottom - r.top)) / 2;
        content.set(x, y, x + r.right - r.left, y + r.bottom - r.top);
    }

    /** The layer shape of the depth for ordering: its place on the screen, one unit deep. */
    public Layout getLayout() {
        box.min.x.set(bounds.left);
        box.min.y.set(bounds.top);
        box.min.z.set(depth);
        box.max.x.set(bounds.right);
        box.max.y.set(bounds.bottom);
        box.max.z.set((long) depth + 1);
        box.update();
        return box;
    }

    public int getLayerMask() {
        return layerMask;
    }

    public int getDepth() {
        return depth;
    }

    /** Whether the whole component lies on the view's screen area. */
    public boolean isNotClipped() {
        Rect screen = view.getScreenRect();
        if (screen == null) {
            return false;
        }
        Rect inside = bounds.copy();
        inside.intersect(screen);
        boolean whole = inside.sameAs(bounds);
        inside.release();
        return whole;
    }

    /** A layout of the image of that name, or null when there is no such image. */
    public LayoutResult findImage(PooledText image) {
        Point point = Point.obtain();
        point.imagePath = image.copy();
        point.depth = -1;
        LayoutResult layout = view.findLayoutAt(point);
        if (layout.getWidth() == 0) {
            layout.release();
            return null;
        }
        return layout;
    }

    public float getRotationDegrees() {
        return rotation;
    }

    /** The horizontal scale the component is drawn at. */
    public float getScaleX() {
        return scaleX;
    }

    public float getScaleY() {
        return scaleY;
    }

    /**
     * One pass of drawing a part: the area is where the whole part lies on the screen, mapped by the
     * shape; what of it the clip keeps is added to where the component painted.
     */
    public void paintPass(Rect area, Matrix shape, Rect clip) {
        java.awt.Rectangle mapped = shape.transform.createTransformedShape(
                new java.awt.Rectangle(area.left, area.top, area.right - area.left, area.bottom - area.top)).getBounds();
        Rect part = Rect.obtain();
        part.set(mapped.x, mapped.y, mapped.x + mapped.width, mapped.y + mapped.height);
        getCanvas().setClip(part);
        part.intersect(clip);
        if (part.isValid()) {
            if (painted.isValid()) {
                painted.union(part);
            } else {
                painted.set(part);
            }
        }
        part.release();
    }

    /** The component's canvas. */
    public Canvas getCanvas() {
        if (canvas == null) {
            canvas = Canvas.obtain();
        }
        return canvas;
    }

    /** The transform the component is drawn with. */
    public Matrix getDrawPath() {
        return path;
    }

    /** Leaves the view when the component goes back to its pool, and gives back the place where it was drawn. */
    public void dispose() {
        if (view != null) {
            Engine.setView(view);
            if (previous.isValid()) {
                restore(previous);
            }
            onStop();
            onLayoutEnd();
            view.removeComponent(this);
        }
        view = null;
        source = null;
        bounds.clear();
        previous.clear();
        content.clear();
        painted.clear();
        front = changed = pending = hidden = false;
        rotation = 0;
        scaleX = scaleY = 1;
        super.dispose();
    }
}
