/*
 * A pooled record holding one substate number: obtain takes a record from the pool and writes the
 * substate, and recycle hands it back.
 */
package neat.util;

import neat.core.pool.PooledObject;
import neat.system.ObjectPool;

/**
 * A substate that the game screen queued to enter next.
 */
public class QueuedEvent extends PooledObject {

    private static final ObjectPool pool = new ObjectPool(QueuedEvent.class);

    private int substate;

    public static QueuedEvent obtain(int substate) {
        QueuedEvent event = (QueuedEvent) pool.acquire();
        // A reused record may still hold an earlier substate, so each obtain overwrites it.
        event.substate = substate;
        return event;
    }

    public void recycle() {
        pool.release(this);
    }

    public int getSubstate() {
        return substate;
    }
}
