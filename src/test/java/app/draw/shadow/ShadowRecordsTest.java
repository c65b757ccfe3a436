/*
 * Checks how shadow layer records compute their bounds, and that freeing or recycling a record
 * hands its expressions back to their pools. vec gives a pooled vector expression with a set
 * value, which the tests assign to shape fields.
 */
package app.draw.shadow;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import app.draw.gfx.Layout;
import neat.fixed.plane.expr.Vector2Expr;
import neat.fixed.space.expr.Point3Expr;

class ShadowRecordsTest {

    static Vector2Expr vec(long x, long y) {
        Vector2Expr e = Vector2Expr.obtain();
        e.value.set(x, y);
        return e;
    }

    @Test
    void boundsComeFromTheSizeAndOffsetAndTheExpressionsGoBackWithTheRecord() {
        BoundsLayer bounds = (BoundsLayer) BoundsLayer.newShadow();
        bounds.fillShape = vec(4, 2);
        // A 4 by 2 size centred on the origin spans [-2, -1, 2, 1]; an offset of (10, 0) shifts
        // that to [8, -1, 12, 1].
        assertEquals("[-2, -1, 2, 1]", bounds.computeBounds().toString());
        bounds.shadowShape = vec(10, 0);
        assertEquals("[8, -1, 12, 1]", bounds.computeBounds().toString());

        bounds.free();

        assertNull(bounds.fillShape);
        assertNull(bounds.shadowShape);
        assertSame(bounds, BoundsLayer.obtain());
    }

    @Test
    void pathsAndGradientsSpanTheirCornersOrTheirSizeAboutTheirPosition() {
        PathLayer path = PathLayer.obtain();
        path.fillShape = vec(5, 5);
        path.strokeShape = vec(4, 2);
        // Position (5, 5) with size (4, 2) spans [3, 4, 7, 6].
        assertEquals("[3, 4, 7, 6]", path.measureBounds().toString());
        // Each expression is freed and its field nulled before the corners are set, so the next
        // measurement sees only the corner fields.
        path.fillShape.free();
        path.fillShape = null;
        path.strokeShape.free();
        path.strokeShape = null;
        path.clipShape = vec(0, 0);
        path.shadowShape = vec(6, 3);
        // With clip (0, 0) and shadow (6, 3) as corners, the span is [0, 0, 6, 3].
        assertEquals("[0, 0, 6, 3]", path.measureBounds().toString());
        path.recycle();

        GradientLayer gradient = (GradientLayer) GradientLayer.newShadow();
        gradient.clipLayer = Point3Expr.obtain();
        gradient.shadowLayer = Point3Expr.obtain();
        gradient.shadowLayer.value.x.set(2L);
        gradient.glowLayer = Point3Expr.obtain();
        gradient.glowLayer.value.z.set(5L);
        Layout box = gradient.computePath();
        // Clip at the origin, shadow x of 2 and glow z of 5 give the box (0, 0, 5)-(2, 0, 5).
        assertEquals("(0, 0, 5)-(2, 0, 5)", box.toString());
        assertTrue(box.isValid());
        gradient.recycle();
        assertNull(gradient.glowLayer);
        // Each factory returns its own type.
        assertTrue(ColorShadow.newShadow() instanceof ColorShadow);
        assertTrue(FrameShadow.newShadow() instanceof FrameShadow);
        assertTrue(TextShadow.obtain() instanceof TextShadow);
        assertTrue(BlurLayer.newShadow() instanceof BlurLayer);
    }
}
