/*
 * Holds a large set of pooled layout references (pool handles, bounds layers, pooled texts, one
 * fixed handle and one pool group) plus two int fields. Instances come from one static ObjectPool
 * through obtain or newShadow, and recycle hands them back. The static initializer builds that
 * pool, and Java class initialization runs it before any of these calls can reach the pool.
 * resetState restores the two ints, while dispose frees each non-null reference, nulls its field
 * and only then calls the superclass dispose.
 */
package app.cache.settings;

import app.draw.shadow.BoundsLayer;
import neat.util.PooledText;
import neat.base.pool.PoolGroup;
import neat.base.pool.PoolHandle;
import neat.core.pool.PooledObject;
import neat.media.fixed.handle.FixedHandle;
import neat.system.ObjectPool;

/**
 * Pooled state holder whose references are freed on dispose.
 */
public class LayoutState extends PooledObject {

    public PoolHandle header = null;
    public BoundsLayer cursor = null;
    public PoolHandle margin = null;
    public PoolHandle padding = null;
    public PoolHandle border = null;
    public PoolHandle anchor = null;
    public PoolHandle left = null;
    public PoolHandle right = null;
    public PoolHandle top = null;
    public PoolHandle bottom = null;
    public PoolHandle content = null;
    public PoolHandle overlay = null;
    /**
     * PooledText fields are given back with release() in dispose, whereas the handle, layer,
     * fixed-handle and group fields use free().
     */
    public PooledText brush = null;
    /**
     * Set to 0 by resetState; dispose does not touch it.
     */
    public int pageCount;
    public PoolHandle title = null;
    public BoundsLayer tooltip = null;
    public int depth;
    public FixedHandle icon = null;
    public PoolHandle caption = null;
    public PoolHandle footer = null;
    /**
     * The only PoolGroup field; dispose frees it with free() like the handles.
     */
    public PoolGroup scroller = null;
    public PoolHandle divider = null;
    public PoolHandle ribbon = null;
    public PooledText gutter = null;
    public PoolHandle badge = null;
    public BoundsLayer marker = null;
    public PooledText shadowBrush = null;
    public PooledText highlight = null;
    public PoolHandle tabBar = null;
    public PoolHandle toolbar = null;
    public PooledText outline = null;
    public PooledText fill = null;
    public PooledText stroke = null;
    public PoolHandle sidebar = null;
    public BoundsLayer preview = null;

    /**
     * Shared by every instance of the class; created once at class initialization and used by
     * recycle, obtain and newShadow.
     */
    private static ObjectPool pool;
    private static Class cachedClass;
    /**
     * Receives the interned text built from the char array at the end of the static initializer.
     */
    private static String className;

    // Decodes the name of the class handed to the pool.
    static {
        char[] encoded = "".toCharArray();
        int length = encoded.length;
        int processed = 0;
        int limit = length;
        char[] chars = encoded;
        int state;
        // A one-char array enters the XOR pass (state 0) at once; any other length enters state 1,
        // which first compares processed against limit.
        if (length == 1) {
            state = 0;
        } else {
            state = 1;
        }
        while (true) {
            if (state == 0) {
                char[] target = chars;
                int position = processed;
                while (true) {
                    char current = target[position];
                    int key;
                    // The key repeats with period five over processed, so the chars at index 0 and
                    // 5 share the case-0 key, and index 7 takes the case-2 key.
                    switch (processed % 5) {
                        case 0:
                            key = 105;
                            break;
                        case 1:
                            key = 19;
                            break;
                        case 2:
                            key = 57;
                            break;
                        case 3:
                            key = 91;
                            break;
                        default:
                            key = 121;
                            break;
                    }
                    // target aliases chars, so the XOR rewrites the array in place and the later
                    // new String sees the changed chars.
                    target[position] = (char) (current ^ key);
                    processed++;
                    // limit = limit assigns limit to itself, so the inner loop stops after one
                    // char whenever limit is nonzero and control goes back to state 1.
                    if ((limit = limit) != 0) {
                        break;
                    }
                    target = chars;
                    position = limit;
                }
                state = 1;
                continue;
            }
            // Once processed reaches limit, every char has had its XOR, so the text is interned
            // into className and the outer loop ends.
            if ((limit = limit) <= processed) {
                String decoded = new String(chars).intern();
                int end = limit;
                className = decoded;
                // The pool is created from the class literal, not from className.
                pool = new ObjectPool(LayoutState.class);
                break;
            }
            state = 0;
        }
    }

    /**
     * Gives this instance to the shared pool; no field is cleared here, so held references are
     * released only by dispose.
     */
    public void recycle() {
        pool.give(this);
    }

    /**
     * Takes an instance from the same pool as obtain but returns it typed as PooledObject, so
     * callers must cast to reach the layout fields.
     */
    public static PooledObject newShadow() {
        return (PooledObject) pool.take();
    }

    /**
     * Takes an instance from the shared pool and casts it to LayoutState, the class the pool was
     * built with.
     */
    public static LayoutState obtain() {
        return (LayoutState) pool.take();
    }

    @Override
    public void resetState() {
        // The superclass reset runs first, then both int fields return to 0; reference fields are
        // left for dispose to clear.
        super.resetState();
        pageCount = 0;
        depth = 0;
    }

    @Override
    public void dispose() {
        // Each reference is freed only when non-null and then set to null, so a second dispose on
        // the same instance skips it rather than freeing it twice.
        if (header != null) {
            header.free();
            header = null;
        }
        if (cursor != null) {
            cursor.free();
            cursor = null;
        }
        if (margin != null) {
            margin.free();
            margin = null;
        }
        if (padding != null) {
            padding.free();
            padding = null;
        }
        if (border != null) {
            border.free();
            border = null;
        }
        if (anchor != null) {
            anchor.free();
            anchor = null;
        }
        if (left != null) {
            left.free();
            left = null;
        }
        if (right != null) {
            right.free();
            right = null;
        }
        if (top != null) {
            top.free();
            top = null;
        }
        if (bottom != null) {
            bottom.free();
            bottom = null;
        }
        if (content != null) {
            content.free();
            content = null;
        }
        if (overlay != null) {
            overlay.free();
            overlay = null;
        }
        if (brush != null) {
            brush.release();
            brush = null;
        }
        if (title != null) {
            title.free();
            title = null;
        }
        if (tooltip != null) {
            tooltip.free();
            tooltip = null;
        }
        if (icon != null) {
            icon.free();
            icon = null;
        }
        if (caption != null) {
            caption.free();
            caption = null;
        }
        if (footer != null) {
            footer.free();
            footer = null;
        }
        if (scroller != null) {
            scroller.free();
            scroller = null;
        }
        if (divider != null) {
            divider.free();
            divider = null;
        }
        if (ribbon != null) {
            ribbon.free();
            ribbon = null;
        }
        if (gutter != null) {
            gutter.release();
            gutter = null;
        }
        if (badge != null) {
            badge.free();
            badge = null;
        }
        if (marker != null) {
            marker.free();
            marker = null;
        }
        if (shadowBrush != null) {
            shadowBrush.release();
            shadowBrush = null;
        }
        if (highlight != null) {
            highlight.release();
            highlight = null;
        }
        if (tabBar != null) {
            tabBar.free();
            tabBar = null;
        }
        if (toolbar != null) {
            toolbar.free();
            toolbar = null;
        }
        if (outline != null) {
            outline.release();
            outline = null;
        }
        if (fill != null) {
            fill.release();
            fill = null;
        }
        if (stroke != null) {
            stroke.release();
            stroke = null;
        }
        if (sidebar != null) {
            sidebar.free();
            sidebar = null;
        }
        if (preview != null) {
            preview.free();
            preview = null;
        }
        // The superclass dispose runs last, after every field of this class has been released.
        super.dispose();
    }

    /**
     * Looks up a class by name and turns the checked ClassNotFoundException into an unchecked
     * NoClassDefFoundError that keeps its message.
     */
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
