package neat.system.graphics.renderer;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.RescaleOp;

import neat.fixed.plane.Vec2;
import neat.system.ObjectPool;
import neat.system.Poolable;

/**
 * A pooled image that the game draws into and draws from. As a source it carries a colour transform, a
 * rotation and scale, and whether it shows mirrored or flipped; drawing into it goes through one open
 * graphics context until {@link #commit()} or {@link #finish()}.
 */
public class Surface implements Poolable {

    private static final ObjectPool pool = new ObjectPool(Surface.class);

    private BufferedImage image;

    private Graphics2D graphics;

    private boolean retained, mirrored, flipped, derived;

    private float colorScale = 1, colorOffset;

    private final AffineTransform transform = new AffineTransform();

    private boolean smooth;

    /** A surface over the image; a flipped one shows it upside down. */
    public static Surface obtain(BufferedImage image, boolean flipped, boolean derived) {
        Surface surface = (Surface) pool.obtain();
        surface.image = image;
        surface.flipped = flipped;
        surface.derived = derived;
        return surface;
    }

    /** A new ARGB image of the given one, or a blank one of its size when it cannot be read. */
    public static BufferedImage toImage(Image source, int width, int height) {
        BufferedImage image = new BufferedImage(Math.max(width, 1), Math.max(height, 1), BufferedImage.TYPE_INT_ARGB);
        if (source != null) {
            Graphics2D g = image.createGraphics();
            g.drawImage(source, 0, 0, null);
            g.dispose();
        }
        return image;
    }

    public BufferedImage getImage() {
        return image;
    }

    /** Gets the pixels ready to be drawn from: a flipped surface turns them upside down once. */
    public void prepare() {
        if (flipped) {
            BufferedImage turned = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = turned.createGraphics();
            g.drawImage(image, 0, image.getHeight(), image.getWidth(), -image.getHeight(), null);
            g.dispose();
            image = turned;
            flipped = false;
        }
    }

    /** Whether the surface stays in its manager's cache when a user lets it go. */
    public void setRetained(boolean retained) {
        this.retained = retained;
    }

    public boolean isRetained() {
        return retained;
    }

    /** Whether the surface was made from another one, or made blank, rather than loaded. */
    public boolean isDerived() {
        return derived;
    }

    public void setMirrored(boolean mirrored) {
        this.mirrored = mirrored;
    }

    private Graphics2D graphics() {
        if (graphics == null) {
            graphics = image.createGraphics();
        }
        return graphics;
    }

    /** Ends the drawing into the surface so far. */
    public void commit() {
        if (graphics != null) {
            graphics.dispose();
            graphics = null;
        }
    }

    /** Ends a composite drawing into the surface. */
    public void finish() {
        commit();
    }

    public int getWidth() {
        return image.getWidth();
    }

    public int getHeight() {
        return image.getHeight();
    }

    /** Fills the box with the opaque colour 0xRRGGBB. */
    public void fillRect(int x, int y, int width, int height, int color) {
        Graphics2D g = graphics();
        g.setColor(new Color(color));
        g.fillRect(x, y, width, height);
    }

    public void resetColorTransform() {
        setColorTransform(1, 0);
    }

    /** Each colour channel is drawn as channel * scale + offset (offset 1 is full intensity). */
    public void setColorTransform(float scale, float offset) {
        colorScale = scale;
        colorOffset = offset;
    }

    public void resetTransform() {
        transform.setToIdentity();
        smooth = false;
    }

    /**
     * How the surface is turned and scaled about its pivot (its centre when the pivot is null) when drawn:
     * by the angle in degrees if it rotates, by sx and sy if it scales.
     */
    public void setTransform(float angle, boolean rotates, boolean antialias, boolean scales, float sx, float sy, Vec2 pivot) {
        double px = pivot != null ? pivot.x.toDouble() : image.getWidth() / 2.0;
        double py = pivot != null ? pivot.y.toDouble() : image.getHeight() / 2.0;
        transform.setToTranslation(px, py);
        if (rotates) {
            transform.rotate(Math.toRadians(angle));
        }
        if (scales) {
            transform.scale(sx, sy);
        }
        transform.translate(-px, -py);
        smooth = antialias;
    }

    /** The pixels of the source as drawn: with its colour transform, mirrored when it is mirrored. */
    private Image shown() {
        BufferedImage pixels = image;
        if (colorScale != 1 || colorOffset != 0) {
            float[] scales = { colorScale, colorScale, colorScale, 1 };
            float[] offsets = { colorOffset * 255, colorOffset * 255, colorOffset * 255, 0 };
            pixels = new RescaleOp(scales, offsets, null).filter(image, null);
        }
        return pixels;
    }

    /** Draws the source's region sl,st-sr,sb into this surface's region l,t-r,b. */
    public void drawRegion(Surface source, int l, int t, int r, int b, int sl, int st, int sr, int sb) {
        Graphics2D g = graphics();
        AffineTransform saved = g.getTransform();
        g.translate(l, t);
        g.scale((r - l) / (double) (sr - sl), (b - t) / (double) (sb - st));
        g.translate(-sl, -st);
        g.transform(source.transform);
        if (source.mirrored) {
            g.translate(sl + sr, 0);
            g.scale(-1, 1);
        }
        if (source.flipped) {
            g.translate(0, st + sb);
            g.scale(1, -1);
        }
        if (source.smooth) {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        }
        g.clipRect(sl, st, sr - sl, sb - st);
        g.drawImage(source.shown(), 0, 0, null);
        g.setClip(null);
        g.setTransform(saved);
    }

    /** Paints the other surface over this one where this one is opaque. */
    public void blend(Surface other) {
        Graphics2D g = graphics();
        g.setComposite(AlphaComposite.SrcAtop);
        g.drawImage(other.shown(), 0, 0, image.getWidth(), image.getHeight(), null);
        g.setComposite(AlphaComposite.SrcOver);
    }

    /** A new surface of the same pixels. */
    public Surface copy() {
        commit();
        BufferedImage pixels = toImage(image, image.getWidth(), image.getHeight());
        return obtain(pixels, false, true);
    }

    public void recycle() {
        pool.release(this);
    }

    public void reset() {
        retained = mirrored = flipped = derived = smooth = false;
        colorScale = 1;
        colorOffset = 0;
        transform.setToIdentity();
    }

    public void dispose() {
        commit();
        image = null;
    }
}
