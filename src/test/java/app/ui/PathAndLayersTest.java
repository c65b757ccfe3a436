package app.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.gfx.PooledBlendedDrawable;
import app.gfx.Screen;
import app.gfx.geom.Rect;
import app.ui.settings.LaneSpec;
import app.ui.settings.SettingsConfig;
import neat.fixed.FixedPoint;
import neat.fixed.space.Vec3;
import neat.util.PooledList;
import neat.util.PooledText;

class PathAndLayersTest {

    @TempDir
    Path dir;

    static FixedPoint fp(double v) {
        return FixedPoint.fromDouble(v);
    }

    /** A lane's record: its path of the moves from (x, y), its layers stepping 0.5 a frame, at most 1 an update. */
    static LaneSpec lane(int kind, int x, int y, String moves, int tail, boolean smooth) {
        LaneSpec lane = LaneSpec.obtain();
        lane.kind = kind;
        lane.x = x;
        lane.y = y;
        lane.moves = PooledText.of(moves);
        lane.tail = tail;
        lane.smooth = smooth;
        lane.limit = 50;
        lane.step = fp(0.5);
        lane.cap = fp(1);
        return lane;
    }

    /** The config of a screen whose board spans from the left edge to 100x100, with the lanes. */
    static SettingsConfig config(int left, LaneSpec... lanes) {
        SettingsConfig config = SettingsConfig.obtain();
        config.board = Rect.obtain();
        config.board.set(left, 0, 100, 100);
        config.lanes = PooledList.obtain();
        for (LaneSpec lane : lanes) {
            config.lanes.add(lane);
        }
        return config;
    }

    /** The screen view as the game screen makes it: the engine's scene of the config, in the view, its settings applied. */
    static ScreenView attach(Screen s, SettingsConfig config) {
        ScreenView screen = (ScreenView) s.engine.attach(config);
        screen.setView(s.view);
        screen.applySettings(config);
        return screen;
    }

    @Test
    void samplesAPathAndItsRangeOnTheBoard() {
        ScreenView screen = attach(new Screen(dir.toFile()),
                config(12, lane(1, 10, 20, "4444", 0, false), lane(2, 10, 20, "46", 2, true)));
        LayerRenderer path = screen.getLayerAt(0).getPath();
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
        LayerRenderer bent = screen.getLayerAt(1).getPath();
        bent.evaluateAngle(angle, fp(0));
        assertTrue(angle.toDouble() > 0 && angle.toDouble() < 90);
        bent.recycle();

        // a lane on a recycled path leaves the board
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
        Screen s = new Screen(dir.toFile());
        // the lane's lower and upper limits are marked after the path's first and second points
        ScreenView screen = attach(s, config(0, lane(1, 10, 20, "4d4e444444", 0, false)));
        LayerHost lane = screen.getLayerAt(0);
        screen.setActive(true);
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
        screen.mousePressed(11, 20);
        assertTrue(lane.isDragging(), "a press on an item drags its lane until the release");
        screen.mouseReleased(11, 20);
        assertFalse(lane.isDragging());
        s.engine.stepBy(1);
        assertFalse(a.isActive());
        assertEquals(20, centreY(mb));

        // b comes up to a: at the engine's steps they pair and b swings off the path, then settles back
        lane.move(b, fp(1.5));
        s.engine.stepBy(1);
        assertTrue(a.isActive());
        assertTrue(b.isActivatedFromPrevious());
        s.engine.stepBy(1);
        assertNotEquals(20, centreY(mb));
        for (int i = 0; i < 30; i++) {
            s.engine.stepBy(10);
        }
        assertEquals(20, centreY(mb));
        // while the board is in play the lane moved by the step per frame of each layer
        assertTrue(lane.getOffset().integerValue() > 0);
        // a layer's place on the path carries the lane's offset
        Vec3 placed = Vec3.obtain();
        a.drawWith(placed);
        assertEquals(lane.getOffset().rawValue(), placed.z.rawValue());

        // past the limits an item is on the board / has arrived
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
        assertFalse(mp.getBounds().isValid(), "a released view disposes its component");

        a.release();
        assertFalse(ma.getBounds().isValid());
        assertEquals(1, lane.size());
        assertNull(b.getPreviousSibling());
        assertFalse(b.isActivatedFromPrevious());
        b.release();
        assertEquals(0, lane.size());
    }
}
