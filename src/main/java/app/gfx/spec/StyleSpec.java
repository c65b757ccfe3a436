package app.gfx.spec;

import app.gfx.SceneView;
import app.gfx.TextFlow;
import app.gfx.ViewComponent;
import app.gfx.model.Params;
import neat.system.ObjectPool;
import neat.util.PooledText;

/**
 * A pooled record of a text component: its font and style, the text, and how it wraps and centres.
 */
public class StyleSpec extends Params {

    private static final ObjectPool pool = new ObjectPool(StyleSpec.class);

    /** The font's name, the style (the name of its glyph image) and the text shown. */
    public PooledText text, textStyle, secondary;

    public boolean wrap, center;

    public static StyleSpec obtain() {
        return (StyleSpec) pool.obtain();
    }

    public ViewComponent create(SceneView view) {
        return TextFlow.obtain(view);
    }

    public void recycle() {
        pool.release(this);
    }

    public void clear() {
        super.clear();
        text = textStyle = secondary = null;
        wrap = center = false;
    }
}
