/*
 * Holds a layer's renderer, effect, transform and position behind getters, and clears them in
 * separate parts. clearContent drops the renderer and the effect, resetTransform restores scale
 * and rotation, and resetState clears the selection and the position.
 */
package neat.system.graphics.renderer;

import neat.system.Poolable;

/**
 * A pooled display layer: its renderer, position and transform.
 */
public abstract class RenderLayerBase implements Poolable {

    private Renderer renderer;

    private boolean transformed;

    private float scale;

    private float rotation;

    private Object effect;

    private int x, y, z;

    public Renderer getRenderer() {
        return renderer;
    }

    public boolean isTransformed() {
        return transformed;
    }

    public float getScale() {
        return scale;
    }

    public float getRotation() {
        return rotation;
    }

    public Object getEffect() {
        return effect;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    /**
     * Any nonzero value counts as selected, and select(0) deselects.
     */
    private int selection;

    public boolean isSelected() {
        return selection != 0;
    }

    public void select(int selection) {
        this.selection = selection;
    }

    public void clearContent() {
        renderer = null;
        effect = null;
    }

    public void resetTransform() {
        transformed = false;
        scale = 1.0f;
        rotation = 0.0f;
    }

    /** The layer draws through its renderer's clip and holds none of its own. */
    public void resetClip() {
    }

    public void resetState() {
        selection = 0;
        x = y = z = 0;
    }

    /**
     * Restores scale 1, rotation 0 and a zero position, but leaves the selection, the renderer and
     * the effect as they are.
     */
    public void reset() {
        transformed = false;
        scale = 1.0f;
        rotation = 0.0f;
        x = y = z = 0;
    }

    /**
     * Drops the renderer and effect references, the same as clearContent.
     */
    public void dispose() {
        renderer = null;
        effect = null;
    }
}
