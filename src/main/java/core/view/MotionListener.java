package core.view;

import neat.system.applet.MouseInput;
import neat.system.applet.MouseMoveInput;
import neat.system.applet.MousePressInput;
import neat.system.applet.MouseReleaseInput;

/**
 * A scene that the mouse drives: a button went down or up, the pointer moved or dragged; true when it took it.
 */
public interface MotionListener {

    public boolean handlePress(MousePressInput input);

    public boolean handleRelease(MouseReleaseInput input);

    public boolean handleMove(MouseMoveInput input);

    public boolean handleDrag(MouseInput input);
}
