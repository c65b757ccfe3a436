package app.game;

import app.gfx.SceneView;

/**
 * The owner of widgets: whether it is open, the player of their click sounds, the scene view their graphics are
 * made in, and the list a widget leaves when it goes back to its pool.
 */
public abstract class WidgetHost {

    protected SoundPlayer soundPlayer;

    public abstract boolean isOpen();

    public abstract void removeWidget(Widget widget);

    public abstract SceneView getViewFactory();
}
