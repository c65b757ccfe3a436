package neat.system.graphics.renderer;

import java.awt.Component;
import java.util.ArrayList;

import neat.system.graphics.LayerRenderer;
import neat.system.graphics.RenderLayer;
import neat.util.PooledText;

/**
 * The service that makes the renderers of the display's layers, with their drawing states, and hands out
 * display layers. Its current renderer draws the display's own layer.
 */
public class RendererManager extends Renderer {

    public static final Object serviceKey = RendererManager.class;

    private final ArrayList<Renderer> renderers = new ArrayList<Renderer>();

    private final Renderer current;

    private boolean playing;

    private boolean redrawPending;

    public RendererManager(Component component) {
        super(component);
        current = createRenderer();
    }

    public Renderer getCurrentRenderer() {
        return current;
    }

    /** A new layer renderer, holding a new drawing state. */
    public Renderer createRenderer() {
        Renderer renderer = new LayerRenderer(getComponent());
        renderer.state = RenderState.obtain();
        renderers.add(renderer);
        return renderer;
    }

    public void releaseRenderer(Renderer renderer) {
        renderers.remove(renderer);
        if (renderer.state != null) {
            releaseState(renderer.state);
            renderer.state = null;
        }
    }

    public void releaseState(RenderState state) {
        state.recycle();
    }

    public RenderLayerBase createLayer() {
        return RenderLayer.obtain();
    }

    public void releaseLayer(RenderLayerBase layer) {
        ((RenderLayer) layer).recycle();
    }

    /** Whether the display's source plays. */
    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    /** Whether no redraw waits. */
    public boolean isIdle() {
        return !redrawPending;
    }

    public void requestRedraw() {
        redrawPending = true;
    }

    /** Redraws the display if a redraw waits. */
    public void flushRedraw() {
        if (redrawPending) {
            redrawPending = false;
            component.repaint();
        }
    }

    /** The text that the applet's page shows in its status line; null for none. */
    public void setText(PooledText text) {
        if (getComponent() instanceof java.applet.Applet) {
            ((java.applet.Applet) getComponent()).showStatus(text == null ? "" : text.toString());
        }
    }
}
