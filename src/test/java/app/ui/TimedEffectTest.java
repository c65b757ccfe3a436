package app.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.cache.settings.PointData;
import app.cache.settings.SegmentData;
import app.cache.settings.TrackedPoints;
import app.GameWindow;
import app.gfx.Screen;
import app.gfx.model.Config;
import app.ui.settings.LaneSpec;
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
        LaneSpec spec = PathAndLayersTest.lane(0, 10, 10, "444444444444", 0, false);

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
        // a segment without a sprite, whose start and end are the same
        SegmentData plain = SegmentData.obtain();
        plain.placement = at(2);
        rec.segments = PooledList.obtain();
        rec.segments.add(seg);
        rec.segments.add(plain);
        rec.scale = FixedPoint.fromInt(2);
        rec.label = PooledText.of("label");
        spec.effects = PooledList.obtain();
        spec.effects.add(rec);

        // the screen made from a config whose lane has the effect's record
        ScreenView screen = PathAndLayersTest.attach(s, PathAndLayersTest.config(0, spec));
        LayerHost lane = screen.getLayerAt(0);
        LayerRenderer path = lane.getPath();
        TimedEffect effect = (TimedEffect) ((PooledList) GameWindow.field(screen, ScreenView.class, "effects")).get(0);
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

        // it waits a second while the board is in play, then runs its value up to the span it was given
        effect.start();
        effect.setSpan(2, 2);
        screen.setActive(true);
        s.engine.stepBy(1000);
        for (int i = 0; i < 100; i++) {
            s.engine.stepBy(100);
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
        s.engine.stepBy(5000);
        assertTrue(effect.isReady());

        effect.destroy();
        s.engine.stepBy(100);
        assertThrows(NullPointerException.class, () -> effect.getLayerId());
    }
}
