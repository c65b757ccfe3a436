/*
 * Widget that draws one view component and swaps its image to match the widget's state. Loading
 * from a FlashEffect builds the component from the effect's sprite, takes copies of the four state
 * images and takes the component's bounds as the clip unless one is already set. The base class
 * then drives it through hooks: a state change picks the image for states 0 to 3, a scale change
 * enables, hides or re-weights the component, and an area change moves it. Instances come from one
 * shared ObjectPool through obtain, which sets the owner, and go back through recycle; onClear
 * releases the images and the component.
 */
package app.game;

import app.scene.actor.Appearance;
import app.scene.actor.Effect;
import app.scene.actor.FlashEffect;
import app.gfx.PooledBlendedDrawable;
import app.gfx.ViewComponent;
import app.gfx.BlendedDrawable;
import app.gfx.geom.Rect;
import neat.system.ObjectPool;
import neat.util.PooledText;

public class PooledWidget extends Widget {

    /**
     * Created in the static block and shared by every instance; obtain and recycle are the only
     * paths into and out of it.
     */
    private static ObjectPool pool;
    /**
     * Null when the effect has no sprite, and then updateImage, updateGraphic and
     * updateGraphicPosition all return at once.
     */
    private ViewComponent graphic = null;
    /**
     * First weight read from the drawable at load; stays 1 when the component is not a
     * BlendedDrawable.
     */
    private float defaultWidth;
    /**
     * Second weight read at load; zero makes updateGraphic call setBlend with the scale alone,
     * nonzero keeps it as the second weight in setWeights.
     */
    private float defaultHeight;
    /**
     * Image last pushed to the component, compared by reference so the source is set only when the
     * state picks a different instance.
     */
    private PooledText currentImage = null;
    /**
     * These four are the widget's own copies, recycled in clearImages; any may be null if the
     * effect left it out.
     */
    private PooledText idleImage = null;
    private PooledText focusImage = null;
    private PooledText hoverImage = null;
    private PooledText pressedImage = null;

    /**
     * Clears the old images first, so loading again does not keep the previous pooled copies or
     * component.
     */
    private void loadImages(FlashEffect effect) {
        clearImages();
        defaultWidth = 1.0f;
        defaultHeight = 0;
        if (effect.flashSprite != null) {
            graphic = owner.getViewFactory().createDefaultComponent(effect.flashSprite);
            // Starts hidden; updateGraphic turns it on only once the display scale is nonzero and
            // the widget is shown.
            graphic.setEnabled(false);
            if (graphic instanceof BlendedDrawable) {
                defaultWidth = ((BlendedDrawable) graphic).getWeightA();
                defaultHeight = ((BlendedDrawable) graphic).getWeightB();
            }
            // setClip keeps a clip that already exists, so an area from the effect's animator, set
            // earlier in attach, wins over these bounds.
            setClip(graphic.getBounds());
        }
        if (effect.idleImage != null) {
            // A copy is taken because clearImages recycles these fields, which must not be the
            // effect's own instances.
            idleImage = effect.idleImage.copy();
        }
        if (effect.focusImage != null) {
            focusImage = effect.focusImage.copy();
        }
        if (effect.hoverImage != null) {
            hoverImage = effect.hoverImage.copy();
        }
        if (effect.pressedImage != null) {
            pressedImage = effect.pressedImage.copy();
        }
        // Cleared so the first state change after loading sets the component's source.
        currentImage = null;
        updateGraphicPosition();
    }

    /**
     * Runs on each load and from onClear, so detach and reattach both give back the copies and the
     * component.
     */
    private void clearImages() {
        currentImage = null;
        if (idleImage != null) {
            idleImage.recycle();
            idleImage = null;
        }
        if (focusImage != null) {
            focusImage.recycle();
            focusImage = null;
        }
        if (hoverImage != null) {
            hoverImage.recycle();
            hoverImage = null;
        }
        if (pressedImage != null) {
            pressedImage.recycle();
            pressedImage = null;
        }
        if (graphic != null) {
            graphic.recycle();
            graphic = null;
        }
    }

    /**
     * Maps the state from updateAnimState to an image: 0 hidden gives idle, 1 shown gives focus, 2
     * hovered or triggerable gives hover, 3 pressed gives pressed.
     */
    private void updateImage() {
        if (graphic == null) {
            return;
        }
        PooledText newImage = null;
        switch (getState()) {
            case 0:
                newImage = idleImage;
                break;
            case 1:
                newImage = focusImage;
                break;
            case 2:
                newImage = hoverImage;
                break;
            case 3:
                newImage = pressedImage;
                break;
        }
        // If the new state has no image, currentImage becomes null but the component keeps showing
        // its previous source.
        if (currentImage != newImage) {
            currentImage = newImage;
            if (currentImage != null && graphic instanceof PooledBlendedDrawable) {
                ((PooledBlendedDrawable) graphic).setSource(newImage);
            }
        }
        // Position and scale are refreshed on every state change, even when the image stays the
        // same.
        updateGraphicPosition();
        updateGraphic();
    }

    /**
     * Shows the component only while it has a nonzero display scale and isShown holds (enabled,
     * owned and the owner open).
     */
    private void updateGraphic() {
        if (graphic == null) {
            return;
        }
        // Product of baseScale, animValue and userScale; for example animValue 0.5 and setScale(2)
        // give 1.0.
        float weight = getDisplayScale();
        boolean visible = weight != 0 && isShown();
        if (!visible) {
            graphic.setEnabled(false);
            return;
        }
        graphic.setEnabled(true);
        if (graphic instanceof BlendedDrawable) {
            // With no second weight the scale is the whole blend; otherwise a scale of 1.0 and a
            // default height of 0.4 become setWeights(1.0, 0.4).
            if (defaultHeight == 0) {
                ((BlendedDrawable) graphic).setBlend(weight);
            } else {
                ((BlendedDrawable) graphic).setWeights(weight, defaultHeight);
            }
        }
    }

    /**
     * getClippedArea hands out a newly obtained Rect on each call, so it is released right after
     * it is passed to setBounds.
     */
    private void updateGraphicPosition() {
        if (graphic != null) {
            Rect clipped = getClippedArea();
            graphic.setBounds(clipped);
            clipped.release();
        }
    }

    /**
     * Runs the base hook first, then accepts only a FlashEffect; any other effect type throws,
     * with the effect appended to the message.
     */
    protected void onLoad(Effect effect, Appearance appearance) {
        super.onLoad(effect, appearance);
        if (!(effect instanceof FlashEffect)) {
            throw new RuntimeException(errorMessages[0] + effect);
        }
        loadImages((FlashEffect) effect);
    }

    /**
     * Frees this class's resources before the base hook runs, as clearAll calls it before the base
     * clears its own state.
     */
    protected void onClear() {
        clearImages();
        super.onClear();
    }

    /**
     * Fires on every animation tick that moves the value and on every updateAnimState, so the
     * component follows fades and loops.
     */
    protected void onScaleChanged() {
        super.onScaleChanged();
        updateGraphic();
    }

    /**
     * The base updates its state index before this hook, so updateImage reads the new value.
     */
    protected void onStateChanged() {
        super.onStateChanged();
        updateImage();
    }

    /**
     * The base call first re-offsets the hit rectangle, then the component moves by the same area
     * offset.
     */
    protected void onSpriteChanged() {
        super.onSpriteChanged();
        updateGraphicPosition();
    }

    protected void onTick(int elapsedMillis) {
        super.onTick(elapsedMillis);
    }

    protected void onActivate() {
        super.onActivate();
    }

    /**
     * setOwner throws when the pooled instance still has an owner, so an instance must pass
     * through dispose, which clears it, before it is recycled.
     */
    public static PooledWidget obtain(WidgetHost owner) {
        PooledWidget widget = (PooledWidget) pool.obtain();
        widget.setOwner(owner);
        return widget;
    }

    /**
     * Only returns the instance to the pool; images, component and owner are cleared by dispose,
     * not here.
     */
    public void recycle() {
        pool.release(this);
    }

    /**
     * Entry 0 is the message for a wrong effect type in onLoad.
     */
    private static final String[] errorMessages;

    private static Class cachedClass;

    static {
        // Both texts are built once at class load, before the pool is created.
        errorMessages = new String[]{charsToString("".toCharArray()), charsToString("".toCharArray())};
        pool = new ObjectPool(PooledWidget.class);
    }

    // Decodes a string constant by XOR with a repeating five-byte key
    private static String charsToString(char[] c) {
        // Changes the passed array in place; the result is interned, so equal texts share one
        // String instance.
        for (int i = 0; i < c.length; i++) {
            switch (i % 5) {
                case 0:
                    c[i] ^= 0x34;
                    break;
                case 1:
                    c[i] ^= 0x54;
                    break;
                case 2:
                    c[i] ^= 0x33;
                    break;
                case 3:
                    c[i] ^= 0x72;
                    break;
                default:
                    c[i] ^= 0x5f;
                    break;
            }
        }
        return new String(c).intern();
    }

    /**
     * Turns a missing class into a NoClassDefFoundError carrying the original message, so callers
     * need no checked exception handling.
     */
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

}
