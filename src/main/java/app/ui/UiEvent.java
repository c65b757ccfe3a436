package app.ui;

/**
 * An event that a controller of the game screen posts to its owner.
 */
public interface UiEvent {
}
