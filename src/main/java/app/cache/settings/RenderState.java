package app.cache.settings;

import neat.base.PooledText;
import neat.base.pool.PoolHandle;
import neat.base.pool.PoolItem;
import neat.base.pool.PoolList;
import neat.fixed.source.FixedSource;
import neat.system.ObjectPool;

/**
 * Pooled state holder whose references are freed on dispose.
 */
public class RenderState extends PoolItem {

    public PoolHandle clip = null;
    public PoolHandle transform = null;
    public PoolList matrix = null;
    public int width;
    public int height;
    public int originX;
    public int originY;
    public int zoom;
    public int rotation;
    public int frame;
    public int tick;
    public PoolList stencil = null;
    public PoolList lens = null;
    public PooledText pixels = null;
    public PoolHandle sampler = null;
    public int pass;
    public int layer;
    public int phase;
    public int cycle;
    public PooledText veil = null;
    public PooledText glint = null;
    public FixedSource sprite = null;
    public FixedSource texture = null;
    public FixedSource palette = null;
    public FixedSource gradient = null;
    public FixedSource shader = null;
    public PooledText halo = null;
    public PooledText tint = null;
    public int stride;
    public PooledText buffer = null;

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
        if (length <= 1) {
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
                    if ((limit = limit) != 0) {
                        break;
                    }
                    target = chars;
                    position = limit;
                }
                state = 1;
                continue;
            }
            if ((limit = limit) <= processed) {
                String decoded = new String(chars).intern();
                int end = limit;
                className = decoded;
                pool = new ObjectPool(cachedClass != null ? cachedClass : (cachedClass = loadClass(className)));
                break;
            }
            state = 0;
        }
    }

    public void release() {
        pool.give(this);
    }

    public static PoolItem newShadow() {
        return (PoolItem) pool.take();
    }

    public static RenderState obtain() {
        return (RenderState) pool.take();
    }

    @Override
    public void resetState() {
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
        if (clip != null) {
            clip.free();
            clip = null;
        }
        if (transform != null) {
            transform.free();
            transform = null;
        }
        if (matrix != null) {
            matrix.free();
            matrix = null;
        }
        if (stencil != null) {
            stencil.free();
            stencil = null;
        }
        if (lens != null) {
            lens.free();
            lens = null;
        }
        if (pixels != null) {
            pixels.free();
            pixels = null;
        }
        if (sampler != null) {
            sampler.free();
            sampler = null;
        }
        if (veil != null) {
            veil.free();
            veil = null;
        }
        if (glint != null) {
            glint.free();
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
            halo.free();
            halo = null;
        }
        if (tint != null) {
            tint.free();
            tint = null;
        }
        if (buffer != null) {
            buffer.free();
            buffer = null;
        }
        super.dispose();
    }

    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
