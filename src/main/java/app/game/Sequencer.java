package app.game;

/**
 * The playback page that the game screen waits on: it plays while it runs, is busy while it fades, and stops
 * its playback by fading out.
 */
public abstract class Sequencer extends FadeTransition {

    public boolean isPlaying() {
        return isRunning() && !isFading();
    }

    /** Shown but not yet started. */
    public boolean isPending() {
        return !isRunning();
    }

    public boolean isBusy() {
        return isFading();
    }

    public void stopPlayback() {
        stop();
    }

    public void advance() {
        play();
    }
}
