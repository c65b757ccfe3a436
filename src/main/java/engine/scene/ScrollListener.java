package engine.scene;

/**
 * A scene that the mouse wheel scrolls.
 */
public interface ScrollListener {

    /** The wheel turned by the given notches. */
    public default void onScroll(int amount) {
    }
}
