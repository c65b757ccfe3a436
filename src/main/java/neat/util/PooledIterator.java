package neat.util;

/**
 * A pooled iterator; {@link #release()} returns it when the loop is done.
 */
public interface PooledIterator {

    public boolean hasNext();

    public Object next();

    public void release();

    public default void recycle() {
        release();
    }

    /** The position of the item that {@link #next()} returned last. */
    public int index();
}
