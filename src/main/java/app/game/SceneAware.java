package app.game;

/**
 * The page that keeps the game screen from pausing while it is shown.
 */
public abstract class SceneAware extends FadeTransition {
}
