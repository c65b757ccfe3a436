package app.cache.settings;

import neat.base.pool.PoolHandle;
import neat.core.pool.PooledObject;
import neat.system.ObjectPool;

/**
 * One request of a hint scheduler's snapshot: the game bit it sets (-1 for none), its cooldown
 * (baseLevel, in ms), its priority (lower first), the state it needs (muted, paused, second or third
 * mode) and the hint page it shows.
 */
public class CellData extends PooledObject {

    private static final ObjectPool pool = new ObjectPool(CellData.class);

    public int cellA;
    public int gameBit = -1;
    public int baseLevel;
    public int priority;
    public boolean needsMuted;
    public boolean secondMode;
    public boolean thirdMode;
    public boolean combined;
    public PoolHandle hintPage;

    public static CellData obtain() {
        return (CellData) pool.take();
    }

    public void recycle() {
        pool.give(this);
    }

    @Override
    public void clear() {
        super.clear();
        if (hintPage != null) {
            hintPage.release();
            hintPage = null;
        }
        cellA = 0;
        gameBit = -1;
        baseLevel = 0;
        priority = 0;
        needsMuted = secondMode = thirdMode = combined = false;
    }
}
