package neat.util;

import java.util.Collections;

/**
 * Ready-made pooled iterators.
 */
public final class Iterators {

    private Iterators() {
    }

    /** An iterator over nothing. */
    public static PooledIterator empty() {
        return Snapshot.of(Collections.emptyList());
    }
}
