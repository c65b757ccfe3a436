package app.ui;

import app.gfx.SceneView;
import neat.util.PooledList;
import neat.util.PooledText;

/**
 * The owner of the game screen's buttons, controllers and queues: it makes the buttons' visuals and
 * effects, plays an effect when a button engages, forgets a button that goes back to its pool, and takes
 * the events the controllers post and the slot lists the queues hand over.
 */
public interface Attachable {

    /** The view the buttons' visuals are made in. */
    public SceneView views();

    /** The effect of that name for a button (null for none). */
    public PooledText createEffect(PooledText name);

    /** A button lets go of its effect (null for none). */
    public void disposeEffect(PooledText effect);

    /** Plays a button's effect (null plays nothing). */
    public void triggerEffect(PooledText effect);

    public void removeAnimator(Animator animator);

    public void post(UiEvent event);

    /** Takes one slot's list of results. */
    public void acceptSlot(PooledList results);
}
