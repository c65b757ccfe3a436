/*
 * Bundles render references (pool handles, pooled lists, pooled texts and fixed sources) with
 * thirteen int fields, all reused through a static ObjectPool. obtain and newShadow take instances
 * and recycle returns them. resetState puts every int field back to a fixed starting value, and
 * dispose frees or releases each non-null reference, clears it and then calls the superclass
 * dispose.
 */
package app.cache.settings;

import neat.util.PooledText;
import neat.base.pool.PoolHandle;
import neat.core.pool.PooledObject;
import neat.util.PooledList;
import neat.fixed.source.FixedSource;
import neat.system.ObjectPool;

/**
 * Pooled state holder whose references are freed on dispose.
 */
public class RenderState extends PooledObject {

    public PoolHandle clip = null;
    public PoolHandle transform = null;
    /**
     * PooledList fields are given back with release() in dispose, like the PooledText fields.
     */
    public PooledList matrix = null;
    /**
     * width and height reset to 1, not 0.
     */
    public int width;
    public int height;
    public int originX;
    public int originY;
    /**
     * zoom and rotation both reset to 1.
     */
    public int zoom;
    public int rotation;
    public int frame;
    public int tick;
    public PooledList stencil = null;
    public PooledList lens = null;
    public PooledText pixels = null;
    public PoolHandle sampler = null;
    /**
     * pass, layer and phase reset to -1; frame, tick, cycle, stride and the origin fields reset to
     * 0.
     */
    public int pass;
    public int layer;
    public int phase;
    public int cycle;
    public PooledText veil = null;
    public PooledText glint = null;
    /**
     * FixedSource fields are freed with free() in dispose.
     */
    public FixedSource sprite = null;
    public FixedSource texture = null;
    public FixedSource palette = null;
    public FixedSource gradient = null;
    public FixedSource shader = null;
    public PooledText halo = null;
    public PooledText tint = null;
    public int stride;
    public PooledText buffer = null;

    /**
     * One pool per class, shared by all RenderState instances and built in the static initializer.
     */
    private static ObjectPool pool;
    private static Class cachedClass;
    private static String className;

    // Decodes the name of the class handed to the pool.
    static {
        char[] encoded = "".toCharArray();
        int length = encoded.length;
        int processed = 0;
        int limit = length;
        char[] chars = encoded;
        int state;
        // A one-char array starts with the XOR step; other lengths start in state 1, which chooses
        // between finishing and another XOR step.
        if (length == 1) {
            state = 0;
        } else {
            state = 1;
        }
        while (true) {
            if (state == 0) {
                char[] target = chars;
                int position = processed;
                while (true) {
                    char current = target[position];
                    int key;
                    // The key is chosen by processed modulo five, so position 6 uses the case-1
                    // key.
                    switch (processed % 5) {
                        case 0:
                            key = 78;
                            break;
                        case 1:
                            key = 35;
                            break;
                        case 2:
                            key = 64;
                            break;
                        case 3:
                            key = 76;
                            break;
                        default:
                            key = 8;
                            break;
                    }
                    target[position] = (char) (current ^ key);
                    processed++;
                    // The self-assignment leaves limit unchanged, so any nonzero limit breaks out
                    // after one char.
                    if ((limit = limit) != 0) {
                        break;
                    }
                    target = chars;
                    position = limit;
                }
                state = 1;
                continue;
            }
            // All chars handled: intern the text into className, create the pool for
            // RenderState.class and stop.
            if ((limit = limit) <= processed) {
                String decoded = new String(chars).intern();
                int end = limit;
                className = decoded;
                pool = new ObjectPool(RenderState.class);
                break;
            }
            state = 0;
        }
    }

    /**
     * Hands this instance back to the pool; fields are not cleared here.
     */
    public void recycle() {
        pool.give(this);
    }

    /**
     * Same pool as obtain, but the result is typed as PooledObject.
     */
    public static PooledObject newShadow() {
        return (PooledObject) pool.take();
    }

    public static RenderState obtain() {
        return (RenderState) pool.take();
    }

    @Override
    public void resetState() {
        // The superclass reset comes first; then each of the thirteen int fields gets its starting
        // value, and reference fields stay as they are until dispose.
        super.resetState();
        width = 1;
        height = 1;
        originX = 0;
        originY = 0;
        zoom = 1;
        rotation = 1;
        pass = -1;
        frame = 0;
        tick = 0;
        layer = -1;
        phase = -1;
        cycle = 0;
        stride = 0;
    }

    @Override
    public void dispose() {
        // Each reference is released only if set and nulled at once, so disposing twice frees
        // nothing a second time.
        if (clip != null) {
            clip.free();
            clip = null;
        }
        if (transform != null) {
            transform.free();
            transform = null;
        }
        if (matrix != null) {
            matrix.release();
            matrix = null;
        }
        if (stencil != null) {
            stencil.release();
            stencil = null;
        }
        if (lens != null) {
            lens.release();
            lens = null;
        }
        if (pixels != null) {
            pixels.release();
            pixels = null;
        }
        if (sampler != null) {
            sampler.free();
            sampler = null;
        }
        if (veil != null) {
            veil.release();
            veil = null;
        }
        if (glint != null) {
            glint.release();
            glint = null;
        }
        if (sprite != null) {
            sprite.free();
            sprite = null;
        }
        if (texture != null) {
            texture.free();
            texture = null;
        }
        if (palette != null) {
            palette.free();
            palette = null;
        }
        if (gradient != null) {
            gradient.free();
            gradient = null;
        }
        if (shader != null) {
            shader.free();
            shader = null;
        }
        if (halo != null) {
            halo.release();
            halo = null;
        }
        if (tint != null) {
            tint.release();
            tint = null;
        }
        if (buffer != null) {
            buffer.release();
            buffer = null;
        }
        // Called only after every field of this class has been freed or released.
        super.dispose();
    }

    /**
     * Loads a class by name; a missing class surfaces as NoClassDefFoundError carrying the
     * original message.
     */
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
