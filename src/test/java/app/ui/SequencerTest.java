package app.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.cache.settings.StyleState;
import app.gfx.Screen;
import app.ui.settings.SettingsConfig;
import neat.fixed.FixedPoint;
import neat.util.PooledList;
import neat.util.PooledText;

class SequencerTest {

    @TempDir
    Path dir;

    /** A screen's config of three page names, with one lane, whose pacing engine has a style. */
    static SettingsConfig config() {
        SettingsConfig config = PathAndLayersTest.config(0, PathAndLayersTest.lane(0, 10, 10, "44444444", 0, false));
        config.pages = PooledList.obtain();
        for (String n : new String[] { "a", "b", "c" }) {
            config.pages.add(PooledText.of(n));
        }
        config.pacing = StyleState.obtain();
        config.pacing.font = new neat.fixed.source.FixedSource() {
            public FixedPoint toFixed() {
                return FixedPoint.fromInt(1);
            }

            public void free() {
            }
        };
        return config;
    }

    /** The screen of the config, over a game of three items, one a page. */
    static ScreenView screen(Screen s) {
        ScreenView screen = PathAndLayersTest.attach(s, config());
        screen.setGameCore(new GameCore() {
            public int getLength() {
                return 3;
            }

            public int countUnits(boolean all) {
                return 0;
            }

            public int getMode() {
                return 0;
            }

            public boolean tryAdd(app.gfx.geom.Rect area, boolean all) {
                return false;
            }

            public neat.util.PooledIterator iterateSlots() {
                return neat.util.Iterators.empty();
            }
        });
        return screen;
    }

    @Test
    void allocatesPagesAndSlotsPicksPacesAndSavesAndLoads() {
        Screen s = new Screen(dir.toFile());
        ScreenView screen = screen(s);
        LayerHost lane = screen.getLayerAt(0);
        Sequencer seq = screen.getSequencer();
        seq.updatePageCount();
        assertEquals(3, seq.getPageCount());
        assertEquals("c", seq.getPage(2).toString());
        assertThrows(RuntimeException.class, () -> seq.getPage(3));
        assertEquals(3, seq.slotOf('s'));
        assertEquals('s', seq.codeAt(3));
        assertThrows(RuntimeException.class, () -> seq.slotOf('?'));

        // slots: each page once, then the list fills again
        boolean[] seen = new boolean[3];
        for (int i = 0; i < 3; i++) {
            seen[seq.acquire()] = true;
        }
        assertTrue(seen[0] && seen[1] && seen[2]);
        assertTrue(seq.acquire() < 3);

        // paused, at the engine's steps its time runs out: it takes the screen's lanes and the screen hides
        assertNull(seq.pick(lane, false));
        seq.pause();
        s.engine.stepBy(999);
        assertNull(seq.itemAt(0));
        s.engine.stepBy(1);
        assertSame(lane, seq.itemAt(0));
        assertFalse(screen.isVisible());
        // the next result for a lane the sequencer holds: a page index
        Result r = seq.pick(lane, false);
        assertTrue(r.index >= 0 && r.index < 3);
        assertFalse(r.hasCode());

        // the pace: the lane's next value shrinks as its front layer nears the end
        PooledItemView item = PooledItemView.obtain(screen, lane);
        lane.move(item, FixedPoint.fromInt(2));
        seq.setLevel(50);
        seq.updateTiming(FixedPoint.fromInt(1000), 1, 1, FixedPoint.ZERO);
        FixedPoint far = FixedPoint.obtain(), near = FixedPoint.obtain();
        seq.updateLayer(far, 1, lane);
        lane.move(item, FixedPoint.fromInt(6));
        seq.updateLayer(near, 1, lane);
        assertTrue(near.isPositive() && near.isLessThan(far), near + " " + far);
        // a scroll at full strength raises the weight by its share, one at a quarter cuts it to a quarter
        FixedPoint g = FixedPoint.fromInt(10);
        seq.applyScroll(g, 500, 1000, lane);
        g.setFromLong(10);
        assertTrue(seq.applyScroll(g, 0, 250, lane));
        assertEquals(7.5, g.toDouble(), 1e-3);

        // save and load: the pacing engine of a second screen takes the same state
        PooledText saved = seq.save();
        Sequencer copy = screen(s).getSequencer();
        assertTrue(copy.load(saved));
        assertEquals(saved.toString(), copy.save().toString());
        assertEquals(3, copy.getPageCount());
        assertFalse(copy.load(PooledText.of("-1")));
    }
}
