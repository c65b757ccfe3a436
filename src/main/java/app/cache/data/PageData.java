package app.cache.data;

import neat.core.pool.PooledObject;
import neat.system.ObjectPool;
import neat.util.PooledText;

/**
 * The data of the page that the loader holds: its labels, its address, and its store of values by key and slot.
 */
public class PageData extends PooledObject {

    private static final ObjectPool pool = new ObjectPool(PageData.class);

    public PooledText primaryLabel;

    public PooledText secondaryLabel;

    public PooledText location;

    public TableFactory slots;

    // what the game screen keeps with the page

    public boolean redrawFlag;

    public boolean lastState;

    public PooledText titleText;

    public PooledText pendingSource;

    public PooledText musicKey;

    public PooledText defaultKeyOverride;

    public static PageData obtain() {
        return (PageData) pool.acquire();
    }

    public void recycle() {
        pool.release(this);
    }

    public void clear() {
        super.clear();
        primaryLabel = null;
        secondaryLabel = null;
        location = null;
        redrawFlag = lastState = false;
        titleText = pendingSource = musicKey = defaultKeyOverride = null;
        if (slots != null) {
            slots.release();
            slots = null;
        }
    }
}
