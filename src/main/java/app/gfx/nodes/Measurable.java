package app.gfx.nodes;

/**
 * A node of a sibling chain that can be ordered by depth.
 */
public interface Measurable extends NodeParent {

    /** Negative, zero or positive as this node lies before, with or behind the other. */
    public int compareDepth(Measurable other);

    public long getTimestamp();
}
