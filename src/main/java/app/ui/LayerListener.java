package app.ui;

/**
 * Listens to a {@link SceneLayer}: told when it is removed from the layer's listeners or the layer goes.
 */
public interface LayerListener {

    public void onListenerRemoved(SceneLayer layer);
}
