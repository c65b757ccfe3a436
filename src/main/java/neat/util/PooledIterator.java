package neat.util;

/**
 * A pooled iterator; {@link #release()} returns it when the loop is done.
 */
public interface PooledIterator {

    public boolean hasNext();

    public Object next();

    public void release();
}
