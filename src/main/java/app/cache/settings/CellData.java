package app.cache.settings;

import neat.base.pool.PoolHandle;
import neat.core.pool.PooledObject;
import neat.system.ObjectPool;

/**
 * One request of a hint scheduler's snapshot: the game bit it sets (cellB, -1 for none), its cooldown
 * (baseLevel, in ms), its priority (lower first), the state it needs (sound on, paused, second or third
 * mode) and the hint page it shows (valueC).
 */
public class CellData extends PooledObject {

    private static final ObjectPool pool = new ObjectPool(CellData.class);

    public int cellA;
    public int cellB = -1;
    public int baseLevel;
    public int priority;
    public boolean needsB;
    public boolean flagP;
    public boolean flagQ;
    public boolean combined;
    public PoolHandle valueC;

    public static CellData obtain() {
        return (CellData) pool.take();
    }

    public void recycle() {
        pool.give(this);
    }

    @Override
    public void clear() {
        super.clear();
        if (valueC != null) {
            valueC.release();
            valueC = null;
        }
        cellA = 0;
        cellB = -1;
        baseLevel = 0;
        priority = 0;
        needsB = flagP = flagQ = combined = false;
    }
}
