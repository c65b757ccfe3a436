package app.game;

/**
 * A page that the navigation controller looks up by its class and shows from its config slot.
 */
public abstract class Banner extends FadeTransition {
}
