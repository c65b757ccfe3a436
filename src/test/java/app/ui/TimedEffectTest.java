package app.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.cache.settings.PointData;
import app.cache.settings.SegmentData;
import app.cache.settings.TrackedPoints;
import app.gfx.Screen;
import app.gfx.model.Config;
import neat.fixed.FixedPoint;
import neat.fixed.source.FixedSource;
import neat.fixed.space.Vec3;
import neat.util.PooledList;
import neat.util.PooledText;

class TimedEffectTest {

    @TempDir
    Path dir;

    static FixedSource value(int v) {
        return new FixedSource() {
            public FixedPoint toFixed() {
                return FixedPoint.fromInt(v);
            }

            public void free() {
            }
        };
    }

    static Config sprite(String name) {
        Config c = Config.obtain();
        c.setName(PooledText.of(name));
        c.source = PooledText.of("red.png");
        c.autoSize = true;
        c.front = true;
        return c;
    }

    static Vec3 at(int x) {
        Vec3 v = Vec3.obtain();
        v.set(x, 0, 0);
        return v;
    }

    @Test
    void tracksItsPointsAndSegmentsOnItsLane() throws Exception {
        Screen s = new Screen(dir.toFile());
        s.art("red.png", Screen.png(4, 4, Screen.RED, Screen.RED));
        s.view.fetchItem(Screen.document(false));
        ScreenView screen = new ScreenView();
        screen.setView(s.view);
        screen.setBoard(0, 0, 100, 100);
        LayerRenderer path = LayerRenderer.obtain(screen);
        path.initialize(0, 10, 10, PooledText.of("444444444444"), 0, 0, false, 50);
        LayerHost lane = new LayerHost(screen, path, FixedPoint.HALF, FixedPoint.ONE, null, null, null, null);
        screen.addLane(lane);

        TrackedPoints rec = TrackedPoints.obtain();
        PointData point = PointData.obtain();
        point.sprite = sprite("p");
        point.placement = at(1);
        PointData bare = PointData.obtain();
        rec.points = PooledList.obtain();
        rec.points.add(point);
        rec.points.add(bare);
        SegmentData seg = SegmentData.obtain();
        seg.sprite = sprite("s");
        seg.placement = at(2);
        seg.start = value(0);
        seg.end = value(10);
        rec.segments = PooledList.obtain();
        rec.segments.add(seg);
        rec.scale = FixedPoint.fromInt(2);
        rec.label = PooledText.of("label");

        TimedEffect effect = screen.loadEffect(rec, lane);
        assertEquals(path.getLimit().integerValue() / 2, effect.getCachedResult().integerValue());
        effect.applyValue(FixedPoint.fromInt(2));
        effect.setActive(true);

        // the segment's place is 4 (effect at 2, segment 2 further): the nearest layer before it is 1 back,
        // the front layer is 2 past it, so the segment aims at 2
        FixedPoint nearest = FixedPoint.obtain();
        assertFalse(effect.findNearest(nearest, lane));
        PooledItemView back = PooledItemView.obtain(screen, lane), front = PooledItemView.obtain(screen, lane);
        lane.move(back, FixedPoint.fromInt(3));
        lane.move(front, FixedPoint.fromInt(6));
        assertTrue(effect.findNearest(nearest, lane));
        assertEquals(1, nearest.integerValue());

        // it waits a second while the screen plays, then runs its value up to the span it was given
        effect.start();
        effect.setSpan(2, 2);
        screen.setPlaying(true);
        screen.tickEffects(1000);
        for (int i = 0; i < 100; i++) {
            screen.tickEffects(100);
        }
        app.gfx.ViewComponent shown = (app.gfx.ViewComponent) s.view.getComponent(PooledText.of("p"));
        app.gfx.ViewComponent bar = (app.gfx.ViewComponent) s.view.getComponent(PooledText.of("s"));
        // the point's sprite sits at the path's point (12, 10) moved by its place (1, 0)
        assertEquals(13, (shown.getBounds().left + shown.getBounds().right) / 2);
        // the segment shows its value (at most its target, 2) as its turn
        assertEquals(2, bar.getRotationDegrees(), 0.01);

        // cool-down and then the begin phase end in the ready state
        effect.startCooldown();
        effect.begin();
        assertFalse(effect.isReady());
        screen.tickEffects(5000);
        assertTrue(effect.isReady());

        effect.destroy();
        screen.tickEffects(100);
        assertThrows(NullPointerException.class, () -> effect.getLayerId());
    }
}
