package app.view;

/**
 * Marks the engine that the program stops through.
 */
public interface Stoppable {
}
