package app.cache.settings;

import neat.core.pool.PooledObject;
import neat.system.ObjectPool;
import neat.util.ObjectMap;
import neat.util.PooledText;

/**
 * The settings of the hint scheduler: its nodes of requests by name (the root node is the one that is
 * always loaded), the request names each part of it arms, the page-key remap table (links), the request
 * name per selection index (indexes) and the period of the count request (countLimits, in ms).
 */
public class GameState extends PooledObject {

    private static final ObjectPool pool = new ObjectPool(GameState.class);

    public ObjectMap nodes;
    public ObjectMap links;
    public ObjectMap indexes;
    public PooledText sideKeysA;
    public PooledText sideKeysB;
    public PooledText hintKeys;
    public PooledText primaryKeys;
    public PooledText secondaryKeys;
    public PooledText timerKeys;
    public PooledText routeKeys;
    public PooledText routeKeysAlt;
    public PooledText hiddenKeys;
    public PooledText countKeys;
    public int countLimits;

    public static GameState obtain() {
        return (GameState) pool.take();
    }

    public void recycle() {
        pool.give(this);
    }

    @Override
    public void clear() {
        super.clear();
        nodes = links = indexes = null;
        sideKeysA = sideKeysB = hintKeys = primaryKeys = secondaryKeys = null;
        timerKeys = routeKeys = routeKeysAlt = hiddenKeys = countKeys = null;
        countLimits = 0;
    }
}
