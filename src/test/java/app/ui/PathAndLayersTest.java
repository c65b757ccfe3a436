package app.ui;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import app.gfx.PooledBlendedDrawable;
import app.gfx.geom.Rect;
import neat.fixed.FixedPoint;
import neat.fixed.space.Vec3;
import neat.util.PooledText;

class PathAndLayersTest {

    static FixedPoint fp(double v) {
        return FixedPoint.fromDouble(v);
    }

    /** A path on a 100x100 board through the screen as its collision checker. */
    static LayerRenderer path(ScreenView screen, String moves, int head, int tail, boolean smooth) {
        LayerRenderer path = LayerRenderer.obtain(screen);
        path.initialize(1, 10, 20, PooledText.of(moves), head, tail, smooth, 50);
        return path;
    }

    @Test
    void samplesAPathAndItsRangeOnTheBoard() {
        ScreenView screen = new ScreenView();
        screen.setBoard(12, 0, 100, 100);
        LayerRenderer path = path(screen, "4444", 0, 0, false);
        Vec3 at = Vec3.obtain();
        path.evaluate(at, fp(2.5));
        assertEquals(12.5, at.x.toDouble(), 1e-3);
        assertEquals(20, at.y.toDouble(), 1e-3);
        FixedPoint angle = FixedPoint.obtain();
        path.evaluateAngle(angle, fp(1));
        assertEquals(0, angle.toDouble(), 1e-3);
        // the first points lie left of the board: the range on the board starts at the third
        FixedPoint from = FixedPoint.obtain(), to = FixedPoint.obtain();
        path.findRange(from, to, fp(0), fp(0), true);
        assertEquals(2, from.integerValue());
        assertTrue(path.intersects(fp(1), FixedPoint.HALF, fp(1.5), FixedPoint.HALF));
        assertFalse(path.intersects(fp(1), FixedPoint.HALF, fp(3), FixedPoint.HALF));

        // short paths, smoothed or with a tail, build (their angle windows once went below the first point)
        LayerRenderer bent = path(screen, "46", 0, 2, true);
        bent.evaluateAngle(angle, fp(0));
        assertTrue(angle.toDouble() > 0 && angle.toDouble() < 90);
        bent.recycle();

        // a lane on a recycled path leaves the board
        screen.addLane(new LayerHost(screen, path, fp(1), fp(2), null, null, null, null));
        path.recycle();
        assertNull(screen.getLayerAt(0));
        LayerRenderer blank = LayerRenderer.obtain(screen);
        assertThrows(RuntimeException.class, () -> blank.evaluate(at, fp(0)));
    }

    static PooledBlendedDrawable marker() {
        PooledBlendedDrawable c = PooledBlendedDrawable.obtain(null);
        Rect r = Rect.obtain();
        r.set(0, 0, 4, 4);
        c.setBounds(r);
        return c;
    }

    static int centreX(PooledBlendedDrawable c) {
        return (c.getBounds().left + c.getBounds().right) / 2;
    }

    static int centreY(PooledBlendedDrawable c) {
        return (c.getBounds().top + c.getBounds().bottom) / 2;
    }

    @Test
    void layersOnALaneAreLinkedPlacedPairedAndSwing() {
        ScreenView screen = new ScreenView();
        screen.setBoard(0, 0, 100, 100);
        LayerRenderer path = path(screen, "44444444", 0, 0, false);
        LayerHost lane = new LayerHost(screen, path, fp(0.5), fp(1), null, null, null, null);
        lane.getScene().setRunning(true);
        PooledItemView a = PooledItemView.obtain(screen, lane), b = PooledItemView.obtain(screen, lane);
        assertSame(b, a.getNextSibling());
        assertSame(a, b.getPreviousSibling());
        assertEquals(1, b.getIndex());
        assertEquals('x', a.getKind());
        assertFalse(a.isScrollable());
        assertThrows(RuntimeException.class, () -> a.setContainer(lane));

        PooledBlendedDrawable ma = marker(), mb = marker();
        a.bind(ma);
        b.bind(mb);
        lane.move(a, fp(1));
        lane.move(b, fp(4));
        assertEquals(11, centreX(ma));
        assertEquals(14, centreX(mb));
        lane.update(1);
        assertFalse(a.isActive());
        assertEquals(20, centreY(mb));

        // b comes up to a: they pair and b swings off the path, then settles back
        lane.move(b, fp(1.5));
        lane.update(1);
        assertTrue(a.isActive());
        assertTrue(b.isActivatedFromPrevious());
        lane.update(1);
        assertNotEquals(20, centreY(mb));
        for (int i = 0; i < 30; i++) {
            lane.update(10);
        }
        assertEquals(20, centreY(mb));
        // the lane moved by the step per frame of each layer
        assertTrue(lane.getOffset().integerValue() > 0);

        // past the limits an item is on the board / has arrived
        lane.setLimits(fp(1), fp(2));
        lane.move(b, fp(3));
        assertTrue(lane.getOnBoard().contains(b));
        assertTrue(lane.getArrived().contains(b));

        LayerListener[] told = new LayerListener[1];
        LayerListener l = layer -> told[0] = null;
        assertThrows(RuntimeException.class, () -> b.removeListener(l));

        // a panel view on the lane is placed on the path and turned along it
        PooledPanelView panel = PooledPanelView.obtain(screen, lane);
        PooledBlendedDrawable mp = marker();
        panel.bind(mp);
        lane.move(panel, fp(5));
        assertEquals(15, centreX(mp));
        assertEquals(0, mp.getRotationDegrees(), 1e-3);
        panel.release();

        a.release();
        assertEquals(1, lane.size());
        assertNull(b.getPreviousSibling());
        assertFalse(b.isActivatedFromPrevious());
        b.release();
        assertEquals(0, lane.size());
    }
}
