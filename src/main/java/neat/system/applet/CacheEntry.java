/*
 * Holds one packed resource, a key plus raw archive data, and unpacks it on demand into a map from
 * path to value, with a reference count deciding when that map is filled and emptied. acquire runs
 * a pooled ResourceLoader synchronously over the data and copies the loader's entries into the
 * map, and relinquish empties the map when the count drops to zero. resolveImage turns a stored
 * DataChunk into a RenderNode through a ResourceSource the first time a tag is asked for, then
 * keeps the node in the chunk's place. Instances come from a shared ObjectPool through obtain and
 * go back through release.
 */
package neat.system.applet;

import neat.util.ObjectMap;
import neat.util.PooledIterator;
import neat.util.PooledText;
import neat.system.ObjectPool;
import neat.system.Poolable;
import neat.system.graphics.renderer.AnimShadow;
import neat.system.graphics.renderer.RenderNode;

/**
 * A lightweight resource caching entry.
 */
public class CacheEntry implements Poolable {

    /**
     * Shared pool that obtain draws from and release returns to.
     */
    private static ObjectPool pool;

    /**
     * Acquired in assign and released on reassign or dispose; acquire passes it to the loader,
     * which takes the directory part of it as the prefix for unpacked entry names.
     */
    private PooledText key = null;

    /**
     * Owned after assign: the previous chunk is released when a new one is assigned, and dispose
     * releases the current one.
     */
    private DataChunk data = null;

    /**
     * True while values holds the unpacked entries; set by a successful acquire and cleared when
     * refCount reaches 0.
     */
    private boolean resolved;

    /**
     * Null until reset runs; acquire, relinquish and resolveImage all use it without a null check.
     */
    private ObjectMap values = null;

    /**
     * Number of outstanding acquire calls; never goes below 0 through relinquish.
     */
    private int refCount;

    private static Class entryClass;

    private static String entryClassName;

    static {
        entryClassName = buildString("".toCharArray());
        pool = new ObjectPool(CacheEntry.class);
    }

    /**
     * Releases the old key before acquiring the new one, so the entry holds exactly one reference
     * to its current key; the new data chunk is taken as given, without acquiring it.
     */
    private void assign(PooledText key, DataChunk data) {
        if (this.key != null) {
            this.key.release();
            this.key = null;
        }

        if (key != null) {
            this.key = key.acquire();
        }

        if (this.data != null) {
            this.data.release();
        }

        this.data = data;
    }

    /**
     * Counts a reference and, on the first successful call, unpacks data into values; later calls
     * only increment and return true. A failed unpack zeroes refCount and returns false, so a
     * failed acquire needs no matching relinquish. startFromData finishes before it returns, which
     * is why the loader's outcome can be read immediately afterwards.
     */
    public boolean acquire() {
        refCount += 1;

        if (resolved) {
            return true;
        }

        // A pooled loader is used for this single unpack and released on every path below.
        ResourceLoader resourceLoader = ResourceLoader.getInstance();
        resourceLoader.startFromData(key, data, true);

        if (resourceLoader.isFailed()) {
            resourceLoader.release();
            refCount = 0;

            return false;
        }

        if (resourceLoader.isLoaded()) {
            resolved = true;

            // apply resolved resource
            ObjectMap loadedValues = resourceLoader.takeEntries();
            PooledText resourcePath;
            Object resourceValue;

            // Each path and value pair is copied into values, then the iterator and the taken map
            // go back to their pools.
            PooledIterator iterator = loadedValues.iterator();

            while (iterator.hasNext()) {
                resourcePath = (PooledText)iterator.next();
                resourceValue = loadedValues.get(resourcePath);
                values.put(resourcePath, resourceValue);
            }

            iterator.release();
            loadedValues.release();

            resourceLoader.release();

            return true;
        } else {
            resourceLoader.release();
            refCount = 0;

            return false;
        }
    }

    /**
     * Extra calls leave refCount at 0. When the count reaches 0 after a resolve, values is cleared
     * and resolved reset, so the next acquire runs the loader again.
     */
    public void relinquish() {
        if (refCount > 0) {
            refCount -= 1;
        }

        if (refCount <= 0 && resolved) {
            resolved = false;

            // release resource values
            values.clear();
        }
    }

    /**
     * Looks up tag in values. A DataChunk is turned into a RenderNode by loadImageFromData, with
     * the shadow's width and height as the two int arguments, and the node replaces the chunk so
     * later calls return it directly. If the node is null the chunk stays, so the next call tries
     * again; a missing tag or any other value type gives null.
     */
    public RenderNode resolveImage(ResourceSource resourceSource, AnimShadow animShadow, PooledText tag) {
        Object value = values.get(tag);

        if (value instanceof DataChunk) {
            RenderNode renderNode = resourceSource.loadImageFromData((DataChunk)value, animShadow.width, animShadow.height);

            if (renderNode == null) {
                return null;
            }

            values.remove(tag);
            // The new key is a freshly acquired reference to tag, so the caller keeps its own
            // reference.
            values.put(tag.acquire(), renderNode);

            return renderNode;
        } else if (value instanceof RenderNode) {
            return (RenderNode)value;
        } else {
            return null;
        }
    }

    /**
     * Takes a pooled instance and binds it to key and data; the returned entry owns data from here
     * on.
     */
    public static CacheEntry obtain(PooledText key, DataChunk data) {
        CacheEntry entry = (CacheEntry)pool.acquire();
        entry.assign(key, data);

        return entry;
    }

    public void release() {
        pool.release(this);
    }

    /**
     * Starts each reuse unresolved, with no references and a new empty values map.
     */
    public void reset() {
        resolved = false;
        values = ObjectMap.obtain();
        refCount = 0;
    }

    /**
     * Releases the key, the data chunk and the values map, leaving all three null.
     */
    public void dispose() {
        if (key != null) {
            key.release();
            key = null;
        }

        if (data != null) {
            data.release();
            data = null;
        }

        values.clear();
        values.release();
        values = null;
    }

    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    private static String buildString(char[] buffer) {
        for (int n = 0; n < buffer.length; n++) {
            int mask;
            switch (n % 5) {
                case 0:
                    mask = 41;
                    break;
                case 1:
                    mask = 124;
                    break;
                case 2:
                    mask = 69;
                    break;
                case 3:
                    mask = 127;
                    break;
                default:
                    mask = 3;
                    break;
            }
            buffer[n] ^= mask;
        }

        return new String(buffer).intern();
    }
}
