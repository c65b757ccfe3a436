/*
 * Contract a loading destination implements so callers can reach its AWT component, host context
 * and URL, register listeners and fetch paths by index.
 */
package neat.system.applet;

import java.awt.Component;
import java.net.URL;
import java.util.EventListener;

import neat.util.PooledText;

public interface LoadTarget {

    public void addListener(EventListener targetListener);

    public void removeListener(EventListener targetListener);

    public Component getComponent();

    public HostContext getState();

    public URL getUrl();

    public PooledText getPath(int index);

    public boolean isReady();

}
