package neat.system.graphics;

import java.awt.Component;

import neat.system.graphics.renderer.Renderer;

/**
 * The renderer of one display layer: where the layer stands, and whether it is drawn plainly
 * (no scale, rotation or effect).
 */
public class LayerRenderer extends Renderer {

    private boolean normalMode;

    private int x, y, z;

    public LayerRenderer(Component component) {
        super(component);
    }

    public void setNormalMode(boolean normal) {
        normalMode = normal;
    }

    public void setPosition(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void reset() {
        normalMode = true;
        x = y = z = 0;
    }
}
