package app.ui;

/**
 * Which of the board's targets has the focus: a hint page points at a target only while the focus is elsewhere.
 */
public class FocusTracker {

    private static final FocusTracker instance = new FocusTracker();

    private Object focused;

    public static FocusTracker getInstance() {
        return instance;
    }

    public Object getFocused() {
        return focused;
    }

    public void setFocused(Object focused) {
        this.focused = focused;
    }
}
