package app.draw;

import neat.system.ObjectPool;
import neat.system.Poolable;
import neat.util.PooledText;

/**
 * A pooled list of keyed values in the order they were inserted, whose nodes their holders keep to leave it.
 */
public class ShadowList implements Poolable {

    private static final ObjectPool pool = new ObjectPool(ShadowList.class);

    private Host first, last;

    public static ShadowList obtain() {
        return (ShadowList) pool.obtain();
    }

    public void release() {
        pool.release(this);
    }

    /** Adds the value at the end; its node is the handle that removes it. */
    public Host insert(PooledText key, Object value) {
        Host node = Host.obtain();
        node.list = this;
        node.key = key;
        node.value = value;
        node.previous = last;
        if (last != null) {
            last.next = node;
        } else {
            first = node;
        }
        last = node;
        return node;
    }

    void unlink(Host node) {
        if (node.previous != null) {
            node.previous.next = node.next;
        } else {
            first = node.next;
        }
        if (node.next != null) {
            node.next.previous = node.previous;
        } else {
            last = node.previous;
        }
    }

    public Host first() {
        return first;
    }

    public Host last() {
        return last;
    }

    public void dispose() {
        while (first != null) {
            first.remove();
        }
    }
}
