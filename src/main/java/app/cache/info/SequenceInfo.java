package app.cache.info;

import app.cache.SpriteSequencer;
import app.cache.data.PageConfig;
import app.view.Attachable;
import neat.system.ObjectPool;
import neat.util.PooledList;

/**
 * The config of a sequence: its steps, played in turn.
 */
public class SequenceInfo extends PageConfig {

    private static final ObjectPool pool = new ObjectPool(SequenceInfo.class);

    /** The {@link SequenceStep}s, or null. */
    public PooledList steps;

    public static SequenceInfo obtain() {
        return (SequenceInfo) pool.acquire();
    }

    public void recycle() {
        pool.release(this);
    }

    public Attachable createDrawable() {
        return SpriteSequencer.obtain();
    }

    public void clear() {
        super.clear();
        steps = null;
    }
}
