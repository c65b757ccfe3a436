package neat.util;

/**
 * Runs a job on a daemon thread of its own.
 */
public final class Task {

    private final String name;

    private Thread thread;

    private Task(String name) {
        this.name = name;
    }

    public static Task schedule(PooledText name) {
        return new Task(name.toString());
    }

    public void attach(Runnable job) {
        thread = new Thread(job, name);
        thread.setDaemon(true);
        thread.start();
    }

    /** Lets go of the thread; a job that still runs finishes on its own. */
    public void release() {
        thread = null;
    }
}
