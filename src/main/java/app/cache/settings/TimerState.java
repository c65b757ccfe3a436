/*
 * Pairs one pooled text reference with an int interval, reused through a static ObjectPool. obtain
 * or newShadow take an instance and recycle gives it back. resetState sets interval to 10, and
 * dispose releases the text and nulls it before the superclass dispose.
 */
package app.cache.settings;

import neat.util.PooledText;
import neat.core.pool.PooledObject;
import neat.system.ObjectPool;

/**
 * Pooled state holder whose references are freed on dispose.
 */
public class TimerState extends PooledObject {

    /**
     * Released with release() in dispose and then set to null.
     */
    public PooledText ticker = null;
    /**
     * Reset to 10 rather than 0.
     */
    public int interval;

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
        // Only a one-char array starts in the XOR step; other lengths start in state 1, which
        // compares processed with limit.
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
                    // The key cycles with processed modulo five, so position 5 reuses the case-0
                    // key.
                    switch (processed % 5) {
                        case 0:
                            key = 13;
                            break;
                        case 1:
                            key = 28;
                            break;
                        case 2:
                            key = 103;
                            break;
                        case 3:
                            key = 127;
                            break;
                        default:
                            key = 115;
                            break;
                    }
                    target[position] = (char) (current ^ key);
                    processed++;
                    // limit is assigned to itself, so any nonzero limit breaks out after one char.
                    if ((limit = limit) != 0) {
                        break;
                    }
                    target = chars;
                    position = limit;
                }
                state = 1;
                continue;
            }
            // Once all chars are processed, the text is interned into className and the pool is
            // built for TimerState.class.
            if ((limit = limit) <= processed) {
                String decoded = new String(chars).intern();
                int end = limit;
                className = decoded;
                pool = new ObjectPool(TimerState.class);
                break;
            }
            state = 0;
        }
    }

    /**
     * Hands this instance back to the pool; ticker is left as is.
     */
    public void recycle() {
        pool.give(this);
    }

    public static PooledObject newShadow() {
        return (PooledObject) pool.take();
    }

    /**
     * Takes an instance from the pool and casts it to TimerState.
     */
    public static TimerState obtain() {
        return (TimerState) pool.take();
    }

    @Override
    public void resetState() {
        // The superclass reset runs first, so interval ends at 10.
        super.resetState();
        interval = 10;
    }

    @Override
    public void dispose() {
        // The null check and the clearing afterwards make a second dispose skip ticker.
        if (ticker != null) {
            ticker.release();
            ticker = null;
        }
        super.dispose();
    }

    /**
     * Loads a class by name and rethrows a missing class as NoClassDefFoundError.
     */
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
