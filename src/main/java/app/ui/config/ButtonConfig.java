package app.ui.config;

import app.gfx.geom.Rect;
import app.gfx.model.ComponentSource;
import neat.core.pool.PooledObject;
import neat.system.ObjectPool;
import neat.util.PooledText;

/**
 * The pooled record a button of the game screen ({@link app.ui.Animator}) is loaded from: its hit area,
 * how it holds (latching, for how long, how fast it blinks when repeating), the record of its visual and
 * of the place that visual is laid out at, the names of its idle, hover, pressed and latched images and
 * the name of the effect it plays when it engages.
 */
public class ButtonConfig extends PooledObject {

    private static final ObjectPool pool = new ObjectPool(ButtonConfig.class);

    public Rect hitArea;

    public boolean latching;

    public int holdTime;

    public int repeatInterval;

    public PooledObject visual;

    public ComponentSource visualSource;

    public PooledText idleImage, hoverImage, pressedImage, latchedImage;

    public PooledText effect;

    public static ButtonConfig obtain() {
        return (ButtonConfig) pool.obtain();
    }

    public void recycle() {
        pool.release(this);
    }

    public void resetState() {
        hitArea = null;
        latching = false;
        holdTime = 0;
        repeatInterval = 0;
        visual = null;
        visualSource = null;
        idleImage = hoverImage = pressedImage = latchedImage = null;
        effect = null;
    }
}
