package neat.system;

/**
 * An object that an {@link ObjectPool} hands out and takes back.
 * The pool runs {@link #reset()} and {@link #initialize()} when it hands the object out,
 * and {@link #dispose()} and {@link #cleanup()} when it takes it back.
 */
public interface Poolable {

    public default void initialize() {
    }

    public default void reset() {
    }

    public default void cleanup() {
    }

    public default void dispose() {
    }
}
