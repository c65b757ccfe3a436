/*
 * Widget listener that also hears each change of the widget's hover flag.
 */
package app.game;

public interface FlagListener extends WidgetListener {
    void onFlagChanged(Widget widget, boolean flag);
}
