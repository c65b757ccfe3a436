package neat.system.timer;

import neat.system.Subsystem;

/**
 * The pace of the program's loop: how long the loop sleeps between two turns.
 */
public class Ticker extends Subsystem {

    public static final Object TYPE = Ticker.class;

    private long interval = 10L;

    public void setInterval(long milliseconds) {
        interval = milliseconds;
    }

    /** Takes a frame's clock: its interval in milliseconds, or 0 to keep the current one. */
    public void configure(int clockInterval) {
        if (clockInterval > 0) {
            interval = clockInterval;
        }
    }

    public long getInterval() {
        return interval;
    }
}
