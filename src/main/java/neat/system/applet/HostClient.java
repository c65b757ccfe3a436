package neat.system.applet;

/**
 * A listener on the host's resources; it is told when it is taken off.
 */
public interface HostClient {

    public void detach();
}
