package app.ui;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import app.cache.settings.StyleState;
import neat.fixed.FixedPoint;
import neat.util.PooledText;

class SequencerTest {

    /** A screen of three page names, two items a page, over a game of five items, with one lane. */
    static ScreenView screen(LayerHost[] lane) {
        ScreenView screen = new ScreenView();
        screen.setBoard(0, 0, 100, 100);
        screen.setSeed(7);
        for (String n : new String[] { "a", "b", "c" }) {
            screen.addPageName(PooledText.of(n));
        }
        screen.setPageSize(2);
        screen.setGameCore(new GameCore() {
            public int getLength() {
                return 5;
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
        LayerRenderer path = LayerRenderer.obtain(screen);
        path.initialize(0, 10, 10, PooledText.of("44444444"), 0, 0, false, 50);
        lane[0] = new LayerHost(screen, path, FixedPoint.HALF, FixedPoint.ONE, null, null, null, null);
        screen.addLane(lane[0]);
        return screen;
    }

    @Test
    void allocatesPagesAndSlotsPicksPacesAndSavesAndLoads() {
        LayerHost[] lane = new LayerHost[1];
        ScreenView screen = screen(lane);
        Sequencer seq = Sequencer.obtain(screen);
        assertNull(seq.save());
        StyleState style = StyleState.obtain();
        style.font = new neat.fixed.source.FixedSource() {
            public FixedPoint toFixed() {
                return FixedPoint.fromInt(1);
            }

            public void free() {
            }
        };
        seq.open(style);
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

        // the next result for a lane the sequencer holds: a page index
        assertNull(seq.pick(lane[0], false));
        seq.insert(lane[0]);
        assertSame(lane[0], seq.itemAt(0));
        Result r = seq.pick(lane[0], false);
        assertTrue(r.index >= 0 && r.index < 3);
        assertFalse(r.hasCode());

        // the pace: the lane's next value shrinks as its front layer nears the end
        PooledItemView item = PooledItemView.obtain(screen, lane[0]);
        lane[0].move(item, FixedPoint.fromInt(2));
        seq.setLevel(50);
        seq.updateTiming(FixedPoint.fromInt(1000), 1, 1, FixedPoint.ZERO);
        FixedPoint far = FixedPoint.obtain(), near = FixedPoint.obtain();
        seq.updateLayer(far, 1, lane[0]);
        lane[0].move(item, FixedPoint.fromInt(6));
        seq.updateLayer(near, 1, lane[0]);
        assertTrue(near.isPositive() && near.isLessThan(far), near + " " + far);

        // save and load: a second sequencer takes the same state
        PooledText saved = seq.save();
        Sequencer copy = Sequencer.obtain(screen);
        copy.open(StyleState.obtain());
        assertTrue(copy.load(saved));
        assertEquals(saved.toString(), copy.save().toString());
        assertEquals(3, copy.getPageCount());
        assertFalse(copy.load(PooledText.of("-1")));
    }
}
