/*
 * Keeps list-related pooled references (pool handles, a FixedRef and pooled texts) together with a
 * boolean and an int, reused through a static ObjectPool. obtain and newShadow take from that pool
 * and recycle gives back to it. resetState clears selected and sets index to -1, while dispose
 * releases each held reference before the superclass dispose.
 */
package app.cache.settings;

import neat.util.PooledText;
import neat.base.pool.PoolHandle;
import neat.core.pool.PooledObject;
import neat.fixed.ref.core.FixedRef;
import neat.system.ObjectPool;

/**
 * Pooled state holder whose references are freed on dispose.
 */
public class ListState extends PooledObject {

    public PoolHandle item = null;
    public FixedRef selection = null;
    public boolean selected;
    /**
     * resetState sets this to -1 rather than 0, which keeps a reset instance apart from one at
     * index 0.
     */
    public int index;
    public PooledText row = null;
    public PoolHandle group = null;
    public PooledText sorter = null;
    public PooledText filter = null;

    private static ObjectPool pool;
    private static Class cachedClass;
    private static String className;

    // Decodes the name of the class handed to the pool.
    static {
        char[] encoded = "".toCharArray();
        int length = encoded.length;
        int processed = 0;
        int limit = length;
        char[] chars = encoded;
        int state;
        // Only a one-char array begins with the XOR pass; other lengths begin at the bounds check
        // in state 1.
        if (length == 1) {
            state = 0;
        } else {
            state = 1;
        }
        while (true) {
            if (state == 0) {
                char[] target = chars;
                int position = processed;
                while (true) {
                    char current = target[position];
                    int key;
                    // Keys repeat every five positions, so processed values 3 and 8 both take the
                    // case-3 key.
                    switch (processed % 5) {
                        case 0:
                            key = 95;
                            break;
                        case 1:
                            key = 22;
                            break;
                        case 2:
                            key = 110;
                            break;
                        case 3:
                            key = 94;
                            break;
                        default:
                            key = 38;
                            break;
                    }
                    target[position] = (char) (current ^ key);
                    processed++;
                    // Because limit is assigned to itself, a nonzero limit ends the inner loop
                    // after one char.
                    if ((limit = limit) != 0) {
                        break;
                    }
                    target = chars;
                    position = limit;
                }
                state = 1;
                continue;
            }
            // When processed has reached limit, the chars are interned into className and the pool
            // is created for ListState.class.
            if ((limit = limit) <= processed) {
                String decoded = new String(chars).intern();
                int end = limit;
                className = decoded;
                pool = new ObjectPool(ListState.class);
                break;
            }
            state = 0;
        }
    }

    /**
     * Returns this instance to the pool without clearing any field.
     */
    public void recycle() {
        pool.give(this);
    }

    public static PooledObject newShadow() {
        return (PooledObject) pool.take();
    }

    /**
     * Takes a pooled instance and casts it to ListState.
     */
    public static ListState obtain() {
        return (ListState) pool.take();
    }

    @Override
    public void resetState() {
        super.resetState();
        // Primitives are reset after the superclass; reference fields keep their values until
        // dispose.
        selected = false;
        index = -1;
    }

    @Override
    public void dispose() {
        // PoolHandle and FixedRef fields use free(), PooledText fields use release(); each is
        // nulled afterwards, so a repeated dispose does nothing for it.
        if (item != null) {
            item.free();
            item = null;
        }
        if (selection != null) {
            selection.free();
            selection = null;
        }
        if (row != null) {
            row.release();
            row = null;
        }
        if (group != null) {
            group.free();
            group = null;
        }
        if (sorter != null) {
            sorter.release();
            sorter = null;
        }
        if (filter != null) {
            filter.release();
            filter = null;
        }
        super.dispose();
    }

    /**
     * Resolves a class by name and rethrows a missing class as NoClassDefFoundError with the same
     * message.
     */
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
