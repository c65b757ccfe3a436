/*
 * Holds scroll-related references, mostly fixed sources with some pool handles and pooled texts,
 * plus one int mode, reused through a static ObjectPool. obtain and newShadow take from the pool
 * and recycle returns to it. resetState sets mode to 1, and dispose frees each held reference and
 * nulls it before the superclass dispose.
 */
package app.cache.settings;

import neat.util.PooledText;
import neat.base.pool.PoolHandle;
import neat.core.pool.PooledObject;
import neat.fixed.source.FixedSource;
import neat.system.ObjectPool;

/**
 * Pooled state holder whose references are freed on dispose.
 */
public class ScrollState extends PooledObject {

    public FixedSource head = null;
    public FixedSource tail = null;
    /**
     * PooledText fields such as this one are released with release(); the FixedSource and
     * PoolHandle fields use free().
     */
    public PooledText wash = null;
    public PoolHandle edge = null;
    public FixedSource corner = null;
    public FixedSource handle = null;
    public FixedSource thumb = null;
    public PoolHandle track = null;
    public FixedSource rail = null;
    public FixedSource knob = null;
    public PooledText glow = null;
    /**
     * resetState sets this to 1, not 0.
     */
    public int mode;
    public PooledText sheen = null;

    /**
     * Static and shared across instances; built once when the class initializes.
     */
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
        // A single-char array goes straight to the XOR step in state 0; any other length goes
        // first to the check in state 1.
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
                    // Keys cycle with processed modulo five, so positions 2 and 12 both use the
                    // case-2 key.
                    switch (processed % 5) {
                        case 0:
                            key = 67;
                            break;
                        case 1:
                            key = 97;
                            break;
                        case 2:
                            key = 125;
                            break;
                        case 3:
                            key = 2;
                            break;
                        default:
                            key = 89;
                            break;
                    }
                    // Writes the XOR result back into the same array that new String later reads.
                    target[position] = (char) (current ^ key);
                    processed++;
                    // limit is assigned to itself here, so a nonzero limit ends the inner loop
                    // after a single char.
                    if ((limit = limit) != 0) {
                        break;
                    }
                    target = chars;
                    position = limit;
                }
                state = 1;
                continue;
            }
            // When processed has caught up with limit, the text goes into className and the pool
            // is created for ScrollState.class.
            if ((limit = limit) <= processed) {
                String decoded = new String(chars).intern();
                int end = limit;
                className = decoded;
                pool = new ObjectPool(ScrollState.class);
                break;
            }
            // Chars remain, so the next round runs the XOR step for the char at processed.
            state = 0;
        }
    }

    /**
     * Gives this instance back to the pool; held references stay set unless dispose ran first.
     */
    public void recycle() {
        pool.give(this);
    }

    public static PooledObject newShadow() {
        return (PooledObject) pool.take();
    }

    /**
     * Takes an instance from the pool and casts it to ScrollState.
     */
    public static ScrollState obtain() {
        return (ScrollState) pool.take();
    }

    @Override
    public void resetState() {
        // The superclass reset runs before mode is set, so this value is the one left in place.
        super.resetState();
        mode = 1;
    }

    @Override
    public void dispose() {
        // Every reference is checked for null, freed or released, and cleared, so a later dispose
        // skips fields that are already empty.
        if (head != null) {
            head.free();
            head = null;
        }
        if (tail != null) {
            tail.free();
            tail = null;
        }
        if (wash != null) {
            wash.release();
            wash = null;
        }
        if (edge != null) {
            edge.free();
            edge = null;
        }
        if (corner != null) {
            corner.free();
            corner = null;
        }
        if (handle != null) {
            handle.free();
            handle = null;
        }
        if (thumb != null) {
            thumb.free();
            thumb = null;
        }
        if (track != null) {
            track.free();
            track = null;
        }
        if (rail != null) {
            rail.free();
            rail = null;
        }
        if (knob != null) {
            knob.free();
            knob = null;
        }
        if (glow != null) {
            glow.release();
            glow = null;
        }
        if (sheen != null) {
            sheen.release();
            sheen = null;
        }
        // The superclass dispose is called last, after the twelve fields above are cleared.
        super.dispose();
    }

    /**
     * Finds a class by name and converts ClassNotFoundException into NoClassDefFoundError, keeping
     * the message.
     */
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
