package app.game;

/**
 * The overlay page that keeps the game screen's menu up while it is shown.
 */
public abstract class OverlayPanel extends FadeTransition {
}
