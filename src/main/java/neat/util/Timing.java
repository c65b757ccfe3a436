/*
 * Blocks the calling thread for the given milliseconds.
 */
package neat.util;

/**
 * Waits on the calling thread.
 */
public final class Timing {

    private Timing() {
    }

    public static void sleep(long milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException e) {
            // Thread.sleep clears the interrupt flag when it throws, so it is set again for
            // callers to see.
            Thread.currentThread().interrupt();
        }
    }
}
