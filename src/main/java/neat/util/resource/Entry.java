package neat.util.resource;

/**
 * A pooled item that a resource name resolves to.
 */
public interface Entry {

    public void release();
}
