package neat.system.applet;

/**
 * A service that takes the input events that the host hands on.
 */
public interface InputListener {

    public void receiveEvent(KeyPressInput event);

    public void receiveEvent(KeyReleaseInput event);

    public void receiveEvent(MousePressInput event);

    public void receiveEvent(MouseReleaseInput event);

    public void receiveEvent(MouseMoveInput event);

    public void receiveEvent(MouseWheelEvent event);
}
