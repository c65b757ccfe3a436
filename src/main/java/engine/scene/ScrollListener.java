package engine.scene;

/**
 * A scene that the scene manager steps on every update through onScroll, with the milliseconds of the step.
 */
public interface ScrollListener {

    /** One step of the engine, in milliseconds. */
    public default void onScroll(int delta) {
    }
}
