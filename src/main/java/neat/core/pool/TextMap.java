/*
 * Keeps texts under text keys in two parallel lists, where index i of one list pairs with index i
 * of the other, and hands maps out and back through one shared pool.
 */
package neat.core.pool;

import java.util.ArrayList;

import neat.system.ObjectPool;
import neat.util.PooledText;

/**
 * A pooled, named list of texts by text key, in the order they were put.
 */
public class TextMap extends PooledObject {

    private static final ObjectPool pool = new ObjectPool(TextMap.class);

    /**
     * Parallel to values: put and removeAt change both lists together, so the pairing by index
     * holds.
     */
    private final ArrayList<PooledText> keys = new ArrayList<PooledText>();

    private final ArrayList<PooledText> values = new ArrayList<PooledText>();

    public static TextMap obtain() {
        return (TextMap) pool.acquire();
    }

    public void recycle() {
        pool.release(this);
    }

    public int indexOf(PooledText key) {
        return keys.indexOf(key);
    }

    public Object valueAt(int index) {
        return values.get(index);
    }

    public void removeAt(int index) {
        keys.remove(index);
        values.remove(index);
    }

    /**
     * Appends without looking for the key, so a key put twice stays twice and get finds the first
     * one.
     */
    public void put(PooledText key, PooledText value) {
        keys.add(key);
        values.add(value);
    }

    public PooledText get(PooledText key) {
        int index = keys.indexOf(key);
        return index < 0 ? null : values.get(index);
    }

    /**
     * The pool runs this through cleanup when the map is released, so a reused map starts empty
     * and unnamed.
     */
    public void clear() {
        super.clear();
        keys.clear();
        values.clear();
    }
}
