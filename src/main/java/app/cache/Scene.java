/*
 * A pooled page cache bound to a Context, which looks up named nodes in that context and asks the
 * engine's primary PageLoader to prepare them. bindHandle rejects any parent that is not a
 * Context, so lookupNode's cast of getHandle() holds. accepts chains lookupNode with
 * owner.getPrimary() and returns false when either is missing. applyConfig passes through to
 * bindConfig, which does nothing here. Error messages come from strings built at class load.
 */
package app.cache;

import app.cache.data.Config;
import app.cache.data.Context;
import app.cache.data.LoadRequest;
import app.view.base.ResourceView;

import neat.util.PooledText;
import neat.common.pool.Node;
import neat.system.ObjectPool;

public class Scene extends PageCache implements PageHandler {

    /**
     * Shared pool behind current and release.
     */
    private static ObjectPool holder;

    /**
     * Returns null for an unknown ref. A node that is not a LoadRequest throws with strings[1]
     * followed by the node.
     */
    protected LoadRequest lookupNode(PooledText ref) {
        Node node = (Node) ((Context) getHandle()).nodes.get(ref);
        if (node == null) {
            return null;
        }
        if (!(node instanceof LoadRequest)) {
            throw new RuntimeException(strings[1] + node);
        }
        return (LoadRequest) node;
    }

    /**
     * Returns false if there is no node or no primary; otherwise primary.prepare decides. owner is
     * set by Engine.attachChild.
     */
    protected boolean accepts(PooledText ref) {
        LoadRequest target = lookupNode(ref);
        if (target == null) {
            return false;
        }
        PageLoader primary = owner.getPrimary();
        if (primary == null) {
            return false;
        }
        return primary.prepare(target);
    }

    /**
     * Does nothing here; subclasses override it to use the config.
     */
    protected void bindConfig(Config config) {
    }

    public void applyConfig(Config config) {
        bindConfig(config);
    }

    /**
     * The superclass binding runs first, so the type check and its exception come after it.
     */
    protected void bindHandle(ResourceView parent) {
        super.bindHandle(parent);
        if (!(parent instanceof Context)) {
            throw new RuntimeException(strings[0] + parent);
        }
    }

    public static Scene current() {
        return (Scene) holder.acquire();
    }

    public void release() {
        holder.release(this);
    }
    public void onCreate() {
        super.onCreate();
    }

    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * strings[0] prefixes bindHandle errors and strings[1] prefixes lookupNode errors.
     */
    private static String[] strings;

    private static Class classRef;

    // unmask the XOR-encoded strings, then create the pool
    static {
        // Each block below runs the same walk with the same five keys, chosen by index % 5, and
        // fills one slot.
        String[] values = new String[3];
        
        {
            char[] chars = "".toCharArray();
            int index = 0, len = chars.length;
            boolean ready = len != 1;
            for ( ; ; ) {
                if (ready) {
                    if (len <= index) {
                        values[0] = new String(chars).intern();
                        break;
                    }
                    ready = false;
                }
                char key;
                switch (index % 5) {
                    case 0: key ='E';
                        break;
                    case 1: key ='t';
                        break;
                    case 2: key = (char) 14;
                        break;
                    case 3: key ='`';
                        break;
                    default: key = (char) 39;
                        break;
                }
                chars[index] = (char) (chars[index] ^ key);
                index++;
                ready = true;
            }
        }
        {
            char[] chars = "".toCharArray();
            int index = 0, len = chars.length;
            boolean ready = len != 1;
            for ( ; ; ) {
                if (ready) {
                    if (len <= index) {
                        values[1] = new String(chars).intern();
                        break;
                    }
                    ready = false;
                }
                char key;
                switch (index % 5) {
                    case 0: key ='E';
                        break;
                    case 1: key ='t';
                        break;
                    case 2: key = (char) 14;
                        break;
                    case 3: key ='`';
                        break;
                    default: key = (char) 39;
                        break;
                }
                chars[index] = (char) (chars[index] ^ key);
                index++;
                ready = true;
            }
        }
        {
            char[] chars = "".toCharArray();
            int index = 0, len = chars.length;
            boolean ready = len != 1;
            for ( ; ; ) {
                if (ready) {
                    if (len <= index) {
                        values[2] = new String(chars).intern();
                        break;
                    }
                    ready = false;
                }
                char key;
                switch (index % 5) {
                    case 0: key ='E';
                        break;
                    case 1: key ='t';
                        break;
                    case 2: key = (char) 14;
                        break;
                    case 3: key ='`';
                        break;
                    default: key = (char) 39;
                        break;
                }
                chars[index] = (char) (chars[index] ^ key);
                index++;
                ready = true;
            }
        }
        // Published only after all three entries are built.
        strings = values;
        holder = new ObjectPool(Scene.class);
    }

    /**
     * A ClassNotFoundException is rethrown as NoClassDefFoundError with the same message.
     */
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
