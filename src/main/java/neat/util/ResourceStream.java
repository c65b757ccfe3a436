package neat.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A stream opened on a named resource; {@link #release()} closes it.
 */
public final class ResourceStream extends FilterInputStream {

    ResourceStream(InputStream in) {
        super(in);
    }

    public void release() {
        try {
            close();
        } catch (IOException ignored) {
        }
    }
}
