package neat.system.applet;

import java.io.IOException;

/**
 * A resource archive that could not be read.
 */
public class LoadException extends IOException {

    public LoadException(String message) {
        super(message);
    }
}
