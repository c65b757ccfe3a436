/*
 * Launches through AppBase's show with a new instance; start clears the static paused flag before
 * super.start(), and stop sets it.
 */
import app.AppBase;

public class Main extends AppBase {

    public static boolean paused;

    public static void main(String[] args) throws Exception {
        show(new Main(), args);
    }

    public void start() {
        paused = false;
        super.start();
    }

    public void stop() {
        paused = true;
    }

    protected boolean isPaused() {
        return paused;
    }
}
