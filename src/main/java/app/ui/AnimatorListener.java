package app.ui;

public interface AnimatorListener {

    /**
     * Called when the animator becomes engaged, and on registration while it is engaged.
     */
    void onStart(Animator control);

    /**
     * Called when the animator stops being engaged.
     */
    void onStop(Animator control);

    /**
     * Called on each listener when the animator clears its listeners.
     */
    void onUpdate(Animator control);

}
