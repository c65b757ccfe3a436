package app.game;

/**
 * The pulsing button page that the game screen waits on before it goes on.
 */
public abstract class ButtonPulse extends FadeTransition {

    public boolean isOn() {
        return isRunning();
    }

    public boolean isDone() {
        return isFinishedState();
    }

    public boolean isBusy() {
        return isFading();
    }

    /** Stops the pulse. */
    public void reset() {
        stop();
    }

    public void advance() {
        play();
    }
}
