/*
 * Exercises pooled holders, the shared slot queue, the selection singleton and a latching button,
 * using Owner as the Attachable that records what it is handed. The queue part adds three slot-0
 * results, finds and takes a same-group sibling, moves one result to slot 2, and then visits every
 * slot. SlotQueue and Selection are singletons, so each is released at the end to leave clean
 * state for other tests.
 */
package app.ui;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import app.gfx.geom.Rect;
import app.ui.config.ButtonConfig;
import neat.util.PooledList;
import neat.util.PooledText;

class HoldersAndQueuesTest {

    /** The owner of buttons and queues as the screen is: it records what it is handed and played. */
    static class Owner implements Attachable {
        /**
         * slots keeps each list passed to acceptSlot and played keeps each effect passed to
         * triggerEffect, both in call order, so assertions can read them back by index.
         */
        final PooledList slots = PooledList.obtain(), played = PooledList.obtain();

        public app.gfx.SceneView views() {
            return null;
        }

        public PooledText createEffect(PooledText name) {
            // Returns a copy rather than the name itself, and null for a null name.
            return name == null ? null : name.copy();
        }

        public void disposeEffect(PooledText effect) {
        }

        public void triggerEffect(PooledText effect) {
            played.add(effect);
        }

        public void removeAnimator(Animator animator) {
        }

        public void post(UiEvent event) {
        }

        public void acceptSlot(PooledList results) {
            slots.add(results);
        }
    }

    static Result result(int slot, int group) {
        Result r = Result.obtain();
        r.slot = slot;
        r.group = group;
        return r;
    }

    @Test
    void holdsLinkedTargetsAndQueuesResultsBySlot() {
        PooledHolder a = PooledHolder.obtain(), b = PooledHolder.obtain();
        // A fresh holder's state starts with the code 'x'; after releaseState, hasCode reports
        // false again.
        assertEquals('x', a.getState().code);
        Result found = result(1, 0);
        found.code = 'p';
        a.setState(found);
        assertTrue(a.getState().hasCode());
        a.releaseState();
        assertFalse(a.getState().hasCode());
        // Linking ties b's second link to a's; recycling a then clears b's link, so no pooled
        // holder keeps pointing at a recycled one.
        a.linkFirst(b);
        assertSame(b.secondLink, a.secondLink.getLinked());
        a.recycle();
        assertNull(b.secondLink.getLinked());

        SlotQueue queue = SlotQueue.getInstance();
        queue.setSlotCount(3);
        Result r1 = result(0, 7), r2 = result(0, 8), r3 = result(0, 7);
        queue.add(r1);
        queue.add(r2);
        queue.add(r3);
        assertEquals(3, queue.sizeAt(0));
        // r1 and r3 share group 7, so r1 is r3's sibling; after takeSibling and moveSlot, slot 0
        // holds r3 and slot 2 holds r2.
        assertSame(r1, queue.findSibling(r3));
        assertSame(r1, queue.takeSibling(r3));
        queue.moveSlot(r2, 2);
        assertSame(r2, queue.elementAt(2));
        // Slot 5 is outside the slot count of 3, so add throws.
        assertThrows(RuntimeException.class, () -> queue.add(result(5, 0)));
        PooledList[] handed = new PooledList[2];
        Owner owner = new Owner();
        // The owner receives slot 0's list and slot 2's list, each with one result.
        queue.visitAll(owner);
        handed[0] = (PooledList) owner.slots.get(0);
        handed[1] = (PooledList) owner.slots.get(1);
        assertEquals(1, handed[0].size());
        assertEquals(1, handed[1].size());
        assertSame(r3, queue.poll());
        Result alone = result(1, 0);
        queue.add(alone);
        // Nothing else queued shares group 0, so no sibling is found.
        assertNull(queue.takeSibling(alone));
        queue.release();

        Selection sel = Selection.getInstance();
        assertEquals(-1, sel.selectedIndex);
        assertNotNull(sel.state);
        sel.release();
    }

    @Test
    void aButtonEngagesOnAPressInItsAreaAndLetsGoAfterItsHold() {
        Owner owner = new Owner();
        ButtonConfig config = ButtonConfig.obtain();
        config.hitArea = Rect.obtain();
        config.hitArea.set(0, 0, 10, 10);
        config.latching = true;
        config.holdTime = 3;
        config.effect = PooledText.of("click");
        // The button covers (0,0)-(10,10), latches, holds for 3 ticks and plays "click" through
        // the owner.
        Animator button = Animator.obtain(owner);
        button.applyConfig(config);
        boolean[] engaged = new boolean[1];
        AnimatorListener listener = new AnimatorListener() {
            public void onStart(Animator control) {
                engaged[0] = true;
            }

            public void onStop(Animator control) {
                engaged[0] = false;
            }

            public void onUpdate(Animator control) {
            }
        };
        button.addListener(listener);
        assertThrows(RuntimeException.class, () -> button.addListener(listener));
        button.setHover(true);
        // A press outside the area is refused; a press inside engages the button, calls onStart
        // and triggers the effect.
        assertFalse(button.handlePress(20, 20));
        assertTrue(button.handleMove(5, 5));
        assertTrue(button.handlePress(5, 5));
        assertTrue(engaged[0]);
        assertEquals("click", owner.played.get(0).toString());
        Rect area = Rect.obtain();
        assertTrue(button.bindTo(area));
        assertEquals(10, area.right);
        // Advancing by exactly the hold time of 3 releases the latch and calls onStop.
        button.advance(3);
        assertFalse(engaged[0]);
        // released while it holds, it tells its listeners that the hold ended
        assertTrue(button.handlePress(5, 5));
        button.release();
        assertFalse(engaged[0]);
    }
}
