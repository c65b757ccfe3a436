package app.view;

/**
 * Told by the scene manager when a scene joins, is shown and leaves.
 */
public interface SceneAware {

    public void attachChild(Attachable scene);

    public void activateRenderer(Attachable scene);

    public void clearSlot(Attachable scene);
}
