package app.ui;

import app.gfx.geom.Rect;
import neat.base.pool.PoolHandle;
import neat.system.ObjectPool;
import neat.util.PooledText;

/**
 * One request of the hint scheduler ({@link Controller}): what it was loaded with from its cell, and, while
 * it is a candidate, how it was armed: its kind (0 plain, 1 and 3 a result query, 2 an area, 4 a free
 * slot), its cooldown in ms (count), the query, the area and whether the hint page holds.
 * The scheduler's request table owns the entry; {@link #recycle()} ends its candidacy.
 */
public class Entry {

    private static final ObjectPool pool = new ObjectPool(Entry.class);

    public PooledText key;
    public int cellA;
    public int gameBit;
    public int baseLevel;
    public int level;
    public int priority;
    public boolean needsMuted;
    public boolean secondMode;
    public boolean thirdMode;
    public boolean combined;
    public PoolHandle cellValue;

    public int kind;
    public int count;
    public final Result query = Result.obtain();
    public boolean hold;
    public int holdTime;
    public final Rect bounds = Rect.obtain();
    public boolean bounded;

    public static Entry obtain() {
        return (Entry) pool.take();
    }

    /** Ends the entry's candidacy: its arming goes back to the defaults, its loaded values stay. */
    public void recycle() {
        kind = 0;
        count = 0;
        level = 0;
        query.code = 'x';
        query.index = -1;
        hold = false;
        holdTime = 0;
        bounds.clear();
        bounded = false;
    }
}
