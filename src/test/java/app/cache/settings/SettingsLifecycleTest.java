/*
 * Checks that pooled settings objects reset when they are given back: releasing a LayoutState
 * hands each pooled object it holds back to that object's own pool and clears every field, and
 * recycling a PooledState restores its defaults. Getting the same object from the next obtain
 * shows that it went back to its pool.
 */
package app.cache.settings;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import app.draw.shadow.BoundsLayer;
import app.pool.PooledState;
import neat.base.pool.PoolGroup;
import neat.base.pool.PoolHandle;
import neat.fixed.plane.expr.Vector2Expr;
import neat.media.fixed.handle.FixedHandle;
import neat.util.PooledText;

class SettingsLifecycleTest {

    @Test
    void releasedLayoutGivesBackWhatItHeldAndComesBackBlank() {
        LayoutState layout = LayoutState.obtain();
        BoundsLayer bounds = BoundsLayer.obtain();
        Vector2Expr shape = Vector2Expr.obtain();
        bounds.fillShape = shape;
        PoolHandle handle = PoolHandle.obtain();
        PoolGroup group = PoolGroup.obtain();
        FixedHandle icon = FixedHandle.obtain();
        layout.cursor = bounds;
        layout.header = handle;
        layout.scroller = group;
        layout.icon = icon;
        layout.brush = PooledText.of("b");
        layout.pageCount = 4;
        layout.depth = 2;

        layout.release();

        // bounds came back with its fill shape cleared, and the shape itself went back to its own
        // pool.
        assertSame(bounds, BoundsLayer.obtain());
        assertNull(bounds.fillShape);
        assertSame(shape, Vector2Expr.obtain());
        assertSame(handle, PoolHandle.obtain());
        assertSame(group, PoolGroup.obtain());
        assertSame(icon, FixedHandle.obtain());
        LayoutState again = LayoutState.obtain();
        // The layout itself is reused, with nulls and zeros in every field that was set.
        assertSame(layout, again);
        assertNull(again.cursor);
        assertNull(again.header);
        assertNull(again.scroller);
        assertNull(again.icon);
        assertNull(again.brush);
        assertEquals(0, again.pageCount);
        assertEquals(0, again.depth);
    }

    @Test
    void recycledRendererStateComesBackWithDefaults() {
        PooledState state = PooledState.obtain();
        state.selection = 3;
        state.anchor = 5;
        state.enabled = true;
        state.label = PooledText.of("l");

        state.recycle();

        PooledState again = PooledState.obtain();
        assertSame(state, again);
        // The defaults are -1 for selection and anchor, false for enabled and null for label.
        assertEquals(-1, again.selection);
        assertEquals(-1, again.anchor);
        assertFalse(again.enabled);
        assertNull(again.label);
    }
}
