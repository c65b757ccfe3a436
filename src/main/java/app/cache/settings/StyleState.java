/*
 * Keeps text style settings as fixed sources, with three int fields for weight, size and style,
 * all reused through a static ObjectPool. obtain and newShadow take from the pool and recycle
 * gives back. resetState in this class sets only weight, leaving size and style untouched here.
 * dispose frees each non-null fixed source, nulls its field and then calls the superclass dispose.
 */
package app.cache.settings;

import neat.core.pool.PooledObject;
import neat.fixed.source.FixedSource;
import neat.system.ObjectPool;

/**
 * Pooled state holder whose references are freed on dispose.
 */
public class StyleState extends PooledObject {

    /**
     * Every reference field in this class is a FixedSource, so dispose uses free() throughout and
     * never release().
     */
    public FixedSource font = null;
    /**
     * Reset to 0 by resetState.
     */
    public int weight;
    public FixedSource italic = null;
    public FixedSource underline = null;
    public FixedSource strike = null;
    public FixedSource color = null;
    public FixedSource background = null;
    public FixedSource foreground = null;
    public FixedSource spacing = null;
    public FixedSource indent = null;
    public FixedSource kerning = null;
    public FixedSource align = null;
    public FixedSource baseline = null;
    public FixedSource leading = null;
    public FixedSource tracking = null;
    public FixedSource ascent = null;
    public FixedSource descent = null;
    /**
     * Not reset by this class's resetState, unlike weight.
     */
    public int size;
    public FixedSource family = null;
    /**
     * Like size, left unchanged by this class's resetState.
     */
    public int style;
    public FixedSource ligature = null;
    public FixedSource script = null;
    public FixedSource locale = null;
    public FixedSource direction = null;
    public FixedSource shadow = null;
    public FixedSource edge = null;
    public FixedSource halo = null;
    public FixedSource mask = null;
    public FixedSource tint = null;
    public FixedSource filter = null;
    public FixedSource gloss = null;
    public FixedSource grain = null;
    public FixedSource glaze = null;
    public FixedSource hue = null;
    public FixedSource saturation = null;
    public FixedSource brightness = null;
    public FixedSource contrast = null;
    public FixedSource gamma = null;
    public FixedSource opacity = null;
    public FixedSource tone = null;

    /**
     * One pool for all StyleState instances, created in the static initializer before any instance
     * is taken.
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
        // A one-char array starts in the XOR pass; other lengths start at the state-1 check of
        // processed against limit.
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
                    // Keys rotate with processed modulo five, so processed values 4 and 9 both
                    // fall to the default key.
                    switch (processed % 5) {
                        case 0:
                            key = 25;
                            break;
                        case 1:
                            key = 61;
                            break;
                        case 2:
                            key = 63;
                            break;
                        case 3:
                            key = 100;
                            break;
                        default:
                            key = 121;
                            break;
                    }
                    // The XOR result replaces the char in place, because target and chars are the
                    // same array.
                    target[position] = (char) (current ^ key);
                    processed++;
                    // Since limit is assigned to itself, any nonzero limit stops the inner loop
                    // after one char and returns to state 1.
                    if ((limit = limit) != 0) {
                        break;
                    }
                    target = chars;
                    position = limit;
                }
                state = 1;
                continue;
            }
            // When processed has reached limit, the text is interned, stored in className, and the
            // pool is created.
            if ((limit = limit) <= processed) {
                String decoded = new String(chars).intern();
                int end = limit;
                className = decoded;
                // The pool gets the class literal; className is only stored.
                pool = new ObjectPool(StyleState.class);
                break;
            }
            // Chars remain, so the next round performs the XOR step.
            state = 0;
        }
    }

    /**
     * Returns this instance to the pool without freeing its fixed sources; dispose does that.
     */
    public void recycle() {
        pool.give(this);
    }

    /**
     * Takes from the same pool as obtain but hands back a plain PooledObject reference.
     */
    public static PooledObject newShadow() {
        return (PooledObject) pool.take();
    }

    /**
     * Takes an instance from the pool and casts it to StyleState.
     */
    public static StyleState obtain() {
        return (StyleState) pool.take();
    }

    @Override
    public void resetState() {
        // The superclass reset runs first, then weight drops to 0.
        super.resetState();
        weight = 0;
    }

    @Override
    public void dispose() {
        // Each of the thirty-seven fixed sources is freed only when non-null and nulled right
        // after, so calling dispose twice frees nothing twice.
        if (font != null) {
            font.free();
            font = null;
        }
        if (italic != null) {
            italic.free();
            italic = null;
        }
        if (underline != null) {
            underline.free();
            underline = null;
        }
        if (strike != null) {
            strike.free();
            strike = null;
        }
        if (color != null) {
            color.free();
            color = null;
        }
        if (background != null) {
            background.free();
            background = null;
        }
        if (foreground != null) {
            foreground.free();
            foreground = null;
        }
        if (spacing != null) {
            spacing.free();
            spacing = null;
        }
        if (indent != null) {
            indent.free();
            indent = null;
        }
        if (kerning != null) {
            kerning.free();
            kerning = null;
        }
        if (align != null) {
            align.free();
            align = null;
        }
        if (baseline != null) {
            baseline.free();
            baseline = null;
        }
        if (leading != null) {
            leading.free();
            leading = null;
        }
        if (tracking != null) {
            tracking.free();
            tracking = null;
        }
        if (ascent != null) {
            ascent.free();
            ascent = null;
        }
        if (descent != null) {
            descent.free();
            descent = null;
        }
        if (family != null) {
            family.free();
            family = null;
        }
        if (ligature != null) {
            ligature.free();
            ligature = null;
        }
        if (script != null) {
            script.free();
            script = null;
        }
        if (locale != null) {
            locale.free();
            locale = null;
        }
        if (direction != null) {
            direction.free();
            direction = null;
        }
        if (shadow != null) {
            shadow.free();
            shadow = null;
        }
        if (edge != null) {
            edge.free();
            edge = null;
        }
        if (halo != null) {
            halo.free();
            halo = null;
        }
        if (mask != null) {
            mask.free();
            mask = null;
        }
        if (tint != null) {
            tint.free();
            tint = null;
        }
        if (filter != null) {
            filter.free();
            filter = null;
        }
        if (gloss != null) {
            gloss.free();
            gloss = null;
        }
        if (grain != null) {
            grain.free();
            grain = null;
        }
        if (glaze != null) {
            glaze.free();
            glaze = null;
        }
        if (hue != null) {
            hue.free();
            hue = null;
        }
        if (saturation != null) {
            saturation.free();
            saturation = null;
        }
        if (brightness != null) {
            brightness.free();
            brightness = null;
        }
        if (contrast != null) {
            contrast.free();
            contrast = null;
        }
        if (gamma != null) {
            gamma.free();
            gamma = null;
        }
        if (opacity != null) {
            opacity.free();
            opacity = null;
        }
        if (tone != null) {
            tone.free();
            tone = null;
        }
        // Runs after all fixed sources of this class are freed.
        super.dispose();
    }

    /**
     * Looks a class up by name; a missing one becomes a NoClassDefFoundError with the same
     * message.
     */
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
