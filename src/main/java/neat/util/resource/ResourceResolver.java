package neat.util.resource;

import neat.util.PathResolver;
import neat.system.ObjectPool;
import neat.system.Poolable;
import neat.system.applet.AppletHost;
import neat.util.PooledIterator;
import neat.util.PooledList;
import neat.util.PooledText;

/**
 * Resolves a resource name, under a base path, to the entries that the host holds there:
 * a single entry, or a list of them.
 */
public class ResourceResolver implements Poolable {

    private static final ObjectPool pool = new ObjectPool(ResourceResolver.class);

    private PooledText context;

    public static ResourceResolver obtain() {
        return (ResourceResolver) pool.acquire();
    }

    public void release() {
        pool.release(this);
    }

    /** The base path that names are resolved under when none is given. */
    public void setContext(PooledText context) {
        this.context = context;
    }

    /** The entries held under the name, or null when there are none. */
    public PooledList resolve(AppletHost host, PooledText base, PooledText name) {
        Object held = host.getObject(PathResolver.resolve(name, base != null ? base : context));
        if (held instanceof Entry) {
            PooledList list = PooledList.obtain();
            list.add(held);
            return list;
        }
        if (held instanceof PooledList) {
            PooledList list = PooledList.obtain();
            PooledIterator each = ((PooledList) held).iterator();
            while (each.hasNext()) {
                list.add(each.next());
            }
            each.release();
            return list;
        }
        return null;
    }

    public void dispose() {
        context = null;
    }
}
