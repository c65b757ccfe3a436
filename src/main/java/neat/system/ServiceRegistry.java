package neat.system;

/**
 * Finds the services of a running program by their keys.
 */
public interface ServiceRegistry {

    public ServiceRegistry getService(Object key);
}
