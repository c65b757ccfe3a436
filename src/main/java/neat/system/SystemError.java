package neat.system;

/**
 * An error that the engine passes on unchanged.
 */
public class SystemError extends RuntimeException {
}
