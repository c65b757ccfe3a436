package neat.system.applet;

import java.net.URL;

import neat.util.PooledText;

/**
 * The page that hosts the program: its address, and the navigation to another page.
 */
public interface HostContext {

    public URL getDocumentBase();

    public void showDocument(URL url, PooledText target);
}
