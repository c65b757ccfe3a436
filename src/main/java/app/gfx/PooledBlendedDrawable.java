/*
 * Supplies BlendedDrawable with one shape, which is looked up from a text resource, built by the
 * engine from a sprite or a point, or handed in by the caller, together with an optional clip and
 * bounds rectangle. Each shape setter releases the shape it replaces only when this object created
 * it, invalidates the view, and then resizes it through refreshSize. Layout start releases
 * everything and reloads autoSize and the source from a Config model, and layout end releases
 * everything again. onPaintShape draws the shape with this view's transform and layout size, and
 * instances are taken from and returned to a shared ObjectPool.
 */
package app.gfx;

import app.gfx.primitives.Canvas;
import app.gfx.geom.Rect;
import app.gfx.model.Config;
import app.gfx.model.Point;

import neat.util.PooledText;
import neat.system.graphics.ImageSprite;
import neat.fixed.math.Matrix;
import neat.system.ObjectPool;

public class PooledBlendedDrawable extends BlendedDrawable {

    /**
     * Created in the static block; obtain and recycle go through it.
     */
    private static ObjectPool pool;
    private LayoutResult shape = null;
    /**
     * True when this object created shape and must release it, and false for shapes passed to
     * setShape.
     */
    private boolean ownsShape;
    /**
     * The resource the current shape came from, kept so that setSource can skip reloading an equal
     * resource.
     */
    private PooledText sourceResource = null;
    /**
     * Lets refreshSize size the view to the shape when no valid bounds rectangle is set.
     */
    private boolean autoSize;
    /**
     * Owned clip rectangle that selectClip uses while it is valid; a later null or invalid input
     * clears it in place instead of dropping it.
     */
    private Rect clipRect = null;
    /**
     * Owned bounds rectangle; while valid it takes priority over autoSize and is also copied into
     * the clip.
     */
    private Rect boundsRect = null;
    private static Class loadedClass;
    private static String stringTable[];

    /**
     * Everything is released first, so a Config without a source leaves the view with no shape.
     */
    private void loadFromModel() {
        releaseResources();

        Config c = (Config) this.source;

        autoSize = c.autoSize;

        if (c.source != null) {
            setSource(c.source);
        }
    }

    /**
     * Releases the shape only when it is owned, and invalidates even when nothing was held.
     */
    public void releaseResources() {
        if (ownsShape && shape != null) {
            shape.release();
        }

        shape = null;

        if (sourceResource != null) {
            sourceResource.release();
            sourceResource = null;
        }

        if (clipRect != null) {
            clipRect.release();
            clipRect = null;
        }

        if (boundsRect != null) {
            boundsRect.release();
            boundsRect = null;
        }

        invalidateAll();
    }

    /**
     * A null resource, one equal to the current resource, or one that findImage cannot resolve
     * leaves everything unchanged; the old shape is released only after the new one is found.
     */
    public void setSource(PooledText rs) {
        if (rs == null) {
            return;
        }

        if (sourceResource != null) {
            if (sourceResource.equals(rs)) {
                return;
            }
        }

        LayoutResult newShape = findImage(rs);

        if (newShape == null) {
            return;
        }

        if (sourceResource != null) {
            sourceResource.release();
            sourceResource = null;
        }

        if (shape != null) {
            if (ownsShape) {
                shape.release();
            }

            shape = null;
        }

        shape = newShape;

        if (shape == null) {
            throw new RuntimeException(stringTable[0] + rs);
        }

        ownsShape = true;

        if (isNotClipped()) {
            shape.setVisible(false);
        }

        // A copy is kept because releaseResources and later setSource calls release this field.
        sourceResource = rs.copy();

        invalidateAll();

        refreshSize();
    }

    /**
     * The caller keeps ownership of this shape, so it is never released here; any held resource is
     * dropped because the shape no longer comes from it.
     */
    public void setShape(LayoutResult newShape) {
        if (shape != null) {
            if (ownsShape) {
                shape.release();
            }

            shape = null;
        }

        if (sourceResource != null) {
            sourceResource.release();
            sourceResource = null;
        }

        shape = newShape;

        ownsShape = false;

        if (isNotClipped()) {
            shape.setVisible(false);
        }

        invalidateAll();

        refreshSize();
    }

    /**
     * Unlike setSource, the old shape and resource are released before the new shape is created,
     * and a null result throws with stringTable[0] as the message prefix.
     */
    public void setDrawable(ImageSprite graphic) {
        if (graphic == null) {
            return;
        }

        if (shape != null) {
            if (ownsShape) {
                shape.release();
            }

            shape = null;
        }

        if (sourceResource != null) {
            sourceResource.release();
            sourceResource = null;
        }

        shape = Engine.createGraphicLayout(graphic);

        if (shape == null) {
            throw new RuntimeException(stringTable[0] + graphic);
        }

        ownsShape = true;

        if (isNotClipped()) {
            shape.setVisible(false);
        }

        invalidateAll();

        refreshSize();
    }

    /**
     * Follows the same steps as setDrawable, building the shape from a point.
     */
    public void setImage(Point p) {
        if (p == null) {
            return;
        }

        if (shape != null) {
            if (ownsShape) {
                shape.release();
            }

            shape = null;
        }

        if (sourceResource != null) {
            sourceResource.release();
            sourceResource = null;
        }

        shape = Engine.createPointLayout(p);

        if (shape == null) {
            throw new RuntimeException(stringTable[0] + p);
        }

        ownsShape = true;

        if (isNotClipped()) {
            shape.setVisible(false);
        }

        invalidateAll();

        refreshSize();
    }

    /**
     * The first valid input is copied and later ones are written into that copy; null or invalid
     * inputs clear an existing rectangle but are ignored when there is none. An equal rectangle
     * returns before invalidating.
     */
    public void setClipRect(Rect r) {
        if (clipRect != null) {
            if (r == null) {
                clipRect.clear();
            } else if (!r.isValid()) {
                clipRect.clear();
            } else if (clipRect.sameAs(r)) {
                return;
            } else {
                clipRect.set(r);
            }
        } else {
            if (r == null) {
                return;
            } else if (!r.isValid()) {
                return;
            }

            clipRect = r.copy();
        }

        invalidateAll();

        refreshSize();
    }

    /**
     * Uses the same update rules as setClipRect and then copies the bounds into the clip, so
     * clearing the bounds also clears the clip.
     */
    public void setBoundsRect(Rect r) {
        if (boundsRect != null) {
            if (r == null) {
                boundsRect.clear();
            } else if (!r.isValid()) {
                boundsRect.clear();
            } else if (boundsRect.sameAs(r)) {
                return;
            } else {
                boundsRect.set(r);
            }
        } else {
            if (r == null) {
                return;
            } else if (!r.isValid()) {
                return;
            }

            boundsRect = r.copy();
        }

        setClipRect(boundsRect);

        invalidateAll();

        refreshSize();
    }

    /**
     * Clips to one cell of a row of cells as wide as the bounds, e.g. bounds 64 × 32 and column 2
     * give the clip (128, 0, 192, 32). The clip is created on first use, the view is invalidated
     * only on a change, and unlike the other setters this one does not resize.
     */
    public void setColumn(int column) {
        if (clipRect == null) {
            clipRect = Rect.obtain();
        }

        Rect r = getBounds();

        int w = r.right - r.left;
        int h = r.bottom - r.top;

        int x = w * column;
        int y = 0;

        int x2 = x + w;
        int y2 = y + h;

        if (clipRect.left != x || clipRect.top != y || clipRect.right != x2 || clipRect.bottom != y2) {
            clipRect.set(x, y, x2, y2);

            invalidateAll();
        }
    }

    /**
     * A valid bounds rectangle takes priority; otherwise autoSize sizes the view to the shape, and
     * with no shape nothing changes.
     */
    private void refreshSize() {
        if (shape == null) {
            return;
        }

        if (boundsRect != null && boundsRect.isValid()) {
            setBounds(boundsRect);
        } else if (autoSize) {
            setSize(shape.getWidth(), shape.getHeight());
        }
    }

    protected Rect selectClip(Object nodeRef) {
        return (clipRect != null && clipRect.isValid()) ? clipRect : super.selectClip(nodeRef);
    }

    /**
     * Runs after the base class has read its weights and allocated its node lists.
     */
    @Override
    protected void onLayoutStart() {
        super.onLayoutStart();

        loadFromModel();
    }

    @Override
    protected void onLayoutEnd() {
        super.onLayoutEnd();

        releaseResources();
    }

    @Override
    protected void onRotationChanged() {
        super.onRotationChanged();
    }

    /**
     * Passes this view as nodeRef, so the base class's group and weight-B rules for non-null refs
     * apply, with the layout bounds as the canvas size.
     */
    @Override
    protected void onPaintShape(Canvas canvas, Matrix m, Rect paintRect) {
        if (shape == null) {
            return;
        }

        Rect bounds = getLayoutBounds();

        int width = bounds.right - bounds.left;
        int height = bounds.bottom - bounds.top;

        paint(this, shape, canvas, m, getRotationDegrees(), getScaleX(), getScaleY(), width, height, paintRect);
    }

    /**
     * The instance is bound to the scene before it is returned.
     */
    public static PooledBlendedDrawable obtain(SceneView scene) {
        PooledBlendedDrawable inst = (PooledBlendedDrawable) pool.obtain();

        inst.bindView(scene);

        return inst;
    }

    /**
     * Resources are released by onLayoutEnd, not here.
     */
    public void recycle() {
        pool.free(this);
    }

    public void onStart() {
        super.onStart();
    }

    public void onStop() {
        super.onStop();
    }

    /*
     * Decodes the string table and creates the instance pool
     */
    static {
        // Each character is XOR-ed with one of five keys chosen by its position modulo 5, with the
        // same cycle for both entries; stringTable[0] is the message prefix for the exceptions the
        // shape setters throw.
        String[] strings = new String[2];
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 93;
                    break;
                case 1:
                    key = 84;
                    break;
                case 2:
                    key = 19;
                    break;
                case 3:
                    key = 125;
                    break;
                default:
                    key = 18;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        strings[0] = new String(chars).intern();
        chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 93;
                    break;
                case 1:
                    key = 84;
                    break;
                case 2:
                    key = 19;
                    break;
                case 3:
                    key = 125;
                    break;
                default:
                    key = 18;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        strings[1] = new String(chars).intern();
        stringTable = strings;
        pool = new ObjectPool(PooledBlendedDrawable.class);
    }

    static Class classForName(String c) {
        try {
            return Class.forName(c);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
