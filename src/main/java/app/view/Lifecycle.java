package app.view;

import neat.system.applet.KeyPressInput;
import neat.system.applet.KeyReleaseInput;

/**
 * The hooks that the scene manager runs on a scene; a scene overrides those it needs.
 */
public interface Lifecycle {

    /** One step of the engine, in milliseconds. */
    public default void onTick(int delta) {
    }

    /** The draw pass of a turn. */
    public default void onUpdate() {
    }

    /** The end of an update pass, with its milliseconds. */
    public default void onStop(int delta) {
    }

    /** The scene is shown. */
    public default void onShow() {
    }

    /** The manager resumes. */
    public default void onResume() {
    }

    /** A frame was drawn (after onUpdate). */
    public default void onPause() {
    }

    /** A key went down; true when the scene took it. */
    public default boolean onKeyEvent(KeyPressInput event) {
        return false;
    }

    /** A key went up; true when the scene took it. */
    public default boolean onKeyRelease(KeyReleaseInput event) {
        return false;
    }
}
