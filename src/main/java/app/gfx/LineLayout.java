package app.gfx;

import app.gfx.model.Point;
import app.gfx.spec.GlyphMetrics;
import neat.core.pool.PooledObject;
import neat.system.ObjectPool;
import neat.util.ObjectMap;
import neat.util.PooledText;

/**
 * A pooled bitmap font: its glyphs by name ("!c" for the character c, or a name of its own), the
 * spacing of its lines and characters, and the image of its secondary glyphs. The glyph image is named
 * by the style it is drawn in; art that is missing draws as a blank placeholder of the font's image size.
 */
public class LineLayout extends PooledObject {

    private static final ObjectPool pool = new ObjectPool(LineLayout.class);

    /** {@link GlyphMetrics} by glyph name. */
    public final ObjectMap glyphs = ObjectMap.obtain();

    /** The image of the secondary glyphs, or null for none. */
    public PooledText secondaryImage;

    public int imageWidth, imageHeight;

    public int spaceLeft, lineSpacing, topPadding, leftPadding, charSpacing, spaceWidth, lineGap;

    public float indentScale;

    public static LineLayout obtain() {
        return (LineLayout) pool.obtain();
    }

    public void recycle() {
        pool.release(this);
    }

    /** The glyph image of the style, shared by all that draw in it. */
    public LayoutResult build(PooledText style) {
        return style == null ? placeholder() : load(style);
    }

    /** The image of the secondary glyphs, or null when the font has none. */
    public LayoutResult getSecondaryImage() {
        return secondaryImage == null ? null : load(secondaryImage);
    }

    private LayoutResult load(PooledText image) {
        Point point = Point.obtain();
        point.setName(image);
        point.imagePath = image;
        point.cacheable = true;
        point.depth = -1;
        try {
            LayoutResult art = Engine.createPointLayout(point);
            if (art != null && art.getWidth() > 0) {
                return art;
            }
            if (art != null) {
                art.release();
            }
        } catch (RuntimeException missing) {
            // the art is not there: a blank placeholder stands in
        }
        return placeholder();
    }

    private LayoutResult placeholder() {
        return Engine.getView().getLayoutAt(Math.max(imageWidth, 1), Math.max(imageHeight, 1), false);
    }

    public GlyphMetrics glyphFor(PooledText name) {
        return (GlyphMetrics) glyphs.get(name);
    }

    public int getSpaceLeft() {
        return spaceLeft;
    }

    public int getLineSpacing() {
        return lineSpacing;
    }

    public float getIndentScale() {
        return indentScale;
    }

    public int getTopPadding() {
        return topPadding;
    }

    public int getLeftPadding() {
        return leftPadding;
    }

    public int getCharSpacing() {
        return charSpacing;
    }

    public int getSpaceWidth() {
        return spaceWidth;
    }

    public int getLineGap() {
        return lineGap;
    }

    public void clear() {
        glyphs.clearValues();
        glyphs.clear();
        secondaryImage = null;
        imageWidth = imageHeight = 0;
        spaceLeft = lineSpacing = topPadding = leftPadding = charSpacing = spaceWidth = lineGap = 0;
        indentScale = 0;
    }
}
