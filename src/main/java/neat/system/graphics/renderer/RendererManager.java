package neat.system.graphics.renderer;

import java.awt.Component;
import java.util.ArrayList;

import neat.system.graphics.LayerRenderer;
import neat.system.graphics.RenderLayer;
import neat.util.PooledText;

/**
 * The service that makes the renderers of the display's layers, with their drawing states, and hands out
 * display layers. The first renderer it made is the current one.
 */
public class RendererManager extends Renderer {

    public static final Object serviceKey = RendererManager.class;

    private final ArrayList<Renderer> renderers = new ArrayList<Renderer>();

    private PooledText text;

    public RendererManager(Component component) {
        super(component);
    }

    public Renderer getCurrentRenderer() {
        if (renderers.isEmpty()) {
            createRenderer();
        }
        return renderers.get(0);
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

    /** The text that the display shows over its frame; null for none. */
    public void setText(PooledText text) {
        this.text = text;
    }
}
