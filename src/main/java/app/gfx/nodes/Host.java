package app.gfx.nodes;

/**
 * The link cell that holds one node in a doubly linked sibling chain. Releasing the cell takes it out of
 * the chain; refreshing it marks its node as changed until the chain's owner takes the mark.
 */
public class Host {

    private final NodeParent node;

    private Host previous, next;

    private boolean changed;

    /** A cell for the node, linked after the given cell (or starting a chain when it is null). */
    public Host(NodeParent node, Host after) {
        this.node = node;
        if (after != null) {
            next = after.next;
            if (next != null) {
                next.previous = this;
            }
            after.next = this;
            previous = after;
        }
    }

    public NodeParent getNode() {
        return node;
    }

    public Host getPrevious() {
        return previous;
    }

    public Host getNext() {
        return next;
    }

    /** Takes the cell out of its chain. */
    public void release() {
        if (previous != null) {
            previous.next = next;
        }
        if (next != null) {
            next.previous = previous;
        }
        previous = next = null;
    }

    public void refresh() {
        changed = true;
    }

    /** Whether the node changed since the last call; clears the mark. */
    public boolean takeChanged() {
        boolean was = changed;
        changed = false;
        return was;
    }
}
