package neat.util.pool;

/**
 * The content that a node hands to its readers; each reader gets its own copy and releases it.
 */
public interface Source {

    /** A copy of the content for one reader. */
    public Source copy();
}
