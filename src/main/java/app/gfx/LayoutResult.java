package app.gfx;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

import app.gfx.geom.Rect;
import app.gfx.model.Point;
import app.gfx.primitives.Canvas;
import neat.system.ObjectPool;
import neat.system.Poolable;
import neat.system.graphics.renderer.Surface;
import neat.util.PooledText;

/**
 * A pooled layout job of a render manager: a surface that is drawn from and into, with the turn, scale
 * and the two blend weights it is drawn with. Drawing mixes each pixel as weightX * source + weightY *
 * destination, by the source's opacity. Holders share it by {@link #retain()} and {@link #release()};
 * the last release gives its surface back to the manager.
 */
public class LayoutResult implements Poolable {

    private static final ObjectPool pool = new ObjectPool(LayoutResult.class);

    private RenderManager manager;

    private PooledText key, cacheKey;

    Surface surface;

    private int refs;

    private boolean visible;

    private float rotation, scaleX, scaleY, weightX, weightY;

    public static LayoutResult newInstance(RenderManager manager) {
        LayoutResult job = (LayoutResult) pool.obtain();
        job.manager = manager;
        return job;
    }

    /** Shows the point's image; the job takes the point. */
    public void initFromPoint(Point point) {
        bind(manager.drawSprite(point, false, false, true, false));
        point.recycle();
    }

    public void initFromImage(PooledText name, int depth, boolean flipped) {
        bind(manager.drawRenderable(name, depth, false, flipped, true, false));
    }

    /** A blank surface of the size. */
    public void initFromSize(int width, int height, boolean flipped) {
        bind(manager.drawAt(width, height, -1, flipped, false, false));
    }

    private void bind(PooledText surfaceKey) {
        key = surfaceKey;
        surface = key != null ? manager.getRenderer(key) : null;
    }

    /** Takes the first hold of the job. */
    public void activate() {
        refs = 1;
        visible = true;
    }

    public LayoutResult retain() {
        refs++;
        return this;
    }

    public void release() {
        if (--refs > 0) {
            return;
        }
        if (manager != null) {
            manager.verifyJob(this);
            if (key != null && manager.getRenderer(key) != null) {
                manager.release(key);
            }
        }
        pool.release(this);
    }

    public void recycle() {
        release();
    }

    void setCacheKey(PooledText key) {
        cacheKey = key.copy();
    }

    public PooledText getCacheKey() {
        return cacheKey;
    }

    /** Whether the job shows by itself rather than only through what draws it. */
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    public int getWidth() {
        return surface != null ? surface.getWidth() : 0;
    }

    public int getHeight() {
        return surface != null ? surface.getHeight() : 0;
    }

    public void setRotation(float degrees) {
        rotation = degrees;
    }

    public void setScale(float scaleX, float scaleY) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }

    public float getWeightX() {
        return weightX;
    }

    public float getWeightY() {
        return weightY;
    }

    public void setWeights(float x, float y) {
        weightX = x;
        weightY = y;
    }

    float getRotation() {
        return rotation;
    }

    float getScaleX() {
        return scaleX;
    }

    float getScaleY() {
        return scaleY;
    }

    /**
     * Draws into the target at the screen rectangle: the canvas's clip is the screen area that the source
     * region starting at the canvas's origin covers.
     */
    public void draw(Canvas canvas, LayoutResult target, Rect rect) {
        Rect place = canvas.getClip().isValid() ? canvas.getClip() : rect;
        Rect dest = rect.copy();
        dest.intersect(place);
        if (dest.isValid()) {
            Rect parent = Engine.getParentClip();
            AffineTransform at = AffineTransform.getTranslateInstance(dest.left - parent.left, dest.top - parent.top);
            drawTo(target, at, dest.right - dest.left, dest.bottom - dest.top, canvas.getOriginX() + dest.left - place.left,
                    canvas.getOriginY() + dest.top - place.top, rotation, scaleX, scaleY, weightX, weightY);
        }
        dest.release();
    }

    /**
     * Draws the source region of the size at srcX, srcY into the target: turned and scaled about its centre,
     * then placed by the transform, mixed by the two weights.
     */
    void drawTo(LayoutResult target, AffineTransform place, int width, int height, int srcX, int srcY,
            float degrees, float sx, float sy, float wa, float wb) {
        if (surface == null || target.surface == null || width <= 0 || height <= 0) {
            return;
        }
        surface.commit();
        AffineTransform at = new AffineTransform(place);
        at.translate(width / 2.0, height / 2.0);
        at.rotate(Math.toRadians(degrees));
        at.scale(sx, sy);
        at.translate(-width / 2.0, -height / 2.0);
        Rectangle area = at.createTransformedShape(new Rectangle(0, 0, width, height)).getBounds()
                .intersection(new Rectangle(0, 0, target.getWidth(), target.getHeight()));
        if (area.isEmpty()) {
            return;
        }
        BufferedImage drawn = new BufferedImage(area.width, area.height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = drawn.createGraphics();
        g.translate(-area.x, -area.y);
        g.transform(at);
        g.clipRect(0, 0, width, height);
        g.drawImage(surface.getImage(), -srcX, -srcY, null);
        g.dispose();
        target.surface.commit();
        mix(target.surface.getImage(), drawn, area.x, area.y, wa, wb);
    }

    /** Mixes each channel as d + alpha * (wa * s + wb * d - d). */
    private static void mix(BufferedImage dst, BufferedImage src, int x0, int y0, float wa, float wb) {
        for (int y = 0; y < src.getHeight(); y++) {
            for (int x = 0; x < src.getWidth(); x++) {
                int s = src.getRGB(x, y);
                float alpha = (s >>> 24) / 255f;
                if (alpha == 0) {
                    continue;
                }
                int d = dst.getRGB(x0 + x, y0 + y);
                int out = (Math.min(255, (d >>> 24) + Math.round(alpha * (255 - (d >>> 24))))) << 24;
                for (int shift = 0; shift < 24; shift += 8) {
                    float sc = (s >> shift) & 255;
                    float dc = (d >> shift) & 255;
                    float c = dc + alpha * (wa * sc + wb * dc - dc);
                    out |= Math.max(0, Math.min(255, Math.round(c))) << shift;
                }
                dst.setRGB(x0 + x, y0 + y, out);
            }
        }
    }

    /** Draws this whole image into the target with its top left at x, y. */
    public void drawTo(LayoutResult target, int x, int y) {
        drawTo(target, AffineTransform.getTranslateInstance(x, y), getWidth(), getHeight(), 0, 0, rotation, scaleX,
                scaleY, weightX, weightY);
    }

    /** Draws the source's region into this image at the destination rectangle's top left. */
    public void drawRegion(Rect dst, LayoutResult src, Rect region) {
        src.drawTo(this, AffineTransform.getTranslateInstance(dst.left, dst.top), region.right - region.left,
                region.bottom - region.top, region.left, region.top, 0, 1, 1, 1, 0);
    }

    /** Draws the overlay over this image. */
    public void composite(LayoutResult overlay) {
        overlay.drawTo(this, 0, 0);
    }

    /** Fills the box from left/top to right/bottom with the colour. */
    public void fill(int left, int top, int right, int bottom, int color) {
        surface.fillRect(left, top, right - left, bottom - top, color);
        surface.commit();
    }

    /** Draws the image at the surface's top left. */
    void drawImage(Image image) {
        surface.commit();
        Graphics2D g = surface.getImage().createGraphics();
        g.drawImage(image, 0, 0, null);
        g.dispose();
    }

    public void reset() {
        rotation = 0;
        scaleX = scaleY = 1;
        weightX = 1;
        weightY = 0;
        refs = 0;
        visible = false;
    }

    public void dispose() {
        manager = null;
        key = cacheKey = null;
        surface = null;
    }

    public String toString() {
        return "layout " + key;
    }
}
