package neat.system.applet;

/**
 * Marks the host of the program's display layers.
 */
public interface LayerHost {
}
