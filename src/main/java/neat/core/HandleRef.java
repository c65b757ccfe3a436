package neat.core;

/**
 * A reference to the node that a pooled handle stands for.
 */
public class HandleRef {
}
