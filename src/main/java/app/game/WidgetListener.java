/*
 * Callbacks a Widget sends when pressed, released, or its listeners cleared.
 */
package app.game;

public interface WidgetListener {
    void onActivated(Widget widget);
    void onDeactivated(Widget widget);
    void onDetached(Widget widget);
}
