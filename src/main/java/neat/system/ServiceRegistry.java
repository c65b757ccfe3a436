package neat.system;

/**
 * Finds the services of a running program by their keys.
 */
public interface ServiceRegistry {

    /** The key that the registry itself is found under. */
    public static final Object TYPE = ServiceRegistry.class;

    public ServiceRegistry getService(Object key);

    /** Where the program's errors are written. */
    public default java.io.PrintStream getErrorLog() {
        return System.err;
    }
}
