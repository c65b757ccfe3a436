package neat.core;

import neat.util.PooledText;
import neat.util.TextBuilder;

/**
 * Resolves a resource path against a base path.
 */
public final class TextResolver {

    private TextResolver() {
    }

    /** The base followed by the path; the path alone when there is no base. */
    public static PooledText resolve(PooledText path, PooledText base) {
        TextBuilder builder = TextBuilder.obtain();
        if (base != null) {
            builder.append(base);
        }
        return builder.append(path).build();
    }
}
