package app.gfx;

/**
 * A layer of a scene view that shows on the display: the view refreshes it when it turns active and
 * updates it after each of its paint passes.
 */
public interface LayerHost {

    public void refresh();

    public void update();
}
