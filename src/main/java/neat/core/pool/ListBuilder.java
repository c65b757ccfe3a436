package neat.core.pool;

import neat.util.PathResolver;
import neat.system.ObjectPool;
import neat.system.Poolable;
import neat.system.applet.AppletHost;
import neat.util.PooledIterator;
import neat.util.PooledList;
import neat.util.PooledText;

/**
 * Builds the list of the resources that a page needs from their names, as the host holds them under the base path.
 */
public class ListBuilder implements Poolable {

    private static final ObjectPool pool = new ObjectPool(ListBuilder.class);

    public static ListBuilder obtain() {
        return (ListBuilder) pool.acquire();
    }

    public void release() {
        pool.release(this);
    }

    /** The resources that the host holds under the names; names it does not hold are left out. */
    public PooledList build(AppletHost host, PooledText base, PooledList names) {
        PooledList items = PooledList.obtain();
        PooledIterator each = names.iterator();
        while (each.hasNext()) {
            Object item = host.getObject(PathResolver.resolve((PooledText) each.next(), base));
            if (item != null) {
                items.add(item);
            }
        }
        each.release();
        return items;
    }
}
