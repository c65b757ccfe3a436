package app.ui;

import neat.system.ObjectPool;
import neat.system.Poolable;

/**
 * A pooled result of the game screen: a code ('x' for none), the index it was found at (-1 for none),
 * the slot it goes to and the group it belongs to. {@link #release()} empties it, {@link #recycle()}
 * gives it back to the pool.
 */
public class Result implements Poolable {

    private static final ObjectPool pool = new ObjectPool(Result.class);

    public char code;

    public int index;

    public int slot;

    public int group;

    public static Result obtain() {
        return (Result) pool.obtain();
    }

    /** A new empty result. */
    public static Result empty() {
        return obtain();
    }

    public boolean hasCode() {
        return code != 'x';
    }

    /** Whether the result has no index: found nowhere, or, as a query, any index. */
    public boolean isNegated() {
        return index < 0;
    }

    /** Whether the result has neither a code nor an index. */
    public boolean isEmpty() {
        return !hasCode() && index < 0;
    }

    /** The result as it stands now. */
    public Result current() {
        return this;
    }

    /** Takes the other's values. */
    public void set(Result other) {
        code = other.code;
        index = other.index;
        slot = other.slot;
        group = other.group;
    }

    /** Empties the result. */
    public void release() {
        reset();
    }

    public void recycle() {
        pool.release(this);
    }

    public void reset() {
        code = 'x';
        index = -1;
        slot = -1;
        group = -1;
    }
}
