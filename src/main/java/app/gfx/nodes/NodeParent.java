package app.gfx.nodes;

/**
 * What a {@link Host} cell holds: a node of a sibling chain.
 */
public interface NodeParent {
}
