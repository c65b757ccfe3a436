package app.game;

/**
 * A page that an option overlay waits for: entering while it fades in, leaving while it fades out.
 */
public abstract class LayerHost extends FadeTransition {

    public boolean isEntering() {
        return isRunning() && !isFading() && !isFinishedState();
    }

    public boolean isLeaving() {
        return isRunning() && isFinishedState();
    }

    public abstract void cancel();
}
