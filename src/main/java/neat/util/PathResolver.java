package neat.util;

/**
 * Resolves resource paths against a base path.
 */
public final class PathResolver {

    private PathResolver() {
    }

    /**
     * The path under the base: the path itself when there is no base or the path is absolute (it starts with
     * a slash or names a protocol), else the base's folder followed by the path.
     */
    public static PooledText resolve(PooledText path, PooledText base) {
        String name = path.toString();
        if (base == null || name.startsWith("/") || name.contains(":/")) {
            return path.copy();
        }
        String folder = base.toString();
        return PooledText.of(folder.substring(0, folder.lastIndexOf('/') + 1) + name);
    }
}
