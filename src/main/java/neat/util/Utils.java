package neat.util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;

/**
 * Text and resource helpers.
 */
public final class Utils {

    private Utils() {
    }

    /** The text in lower case, without surrounding spaces. */
    public static PooledText normalize(PooledText text) {
        return PooledText.obtain(text.toString().trim().toLowerCase());
    }

    public static String describe(Throwable error) {
        return String.valueOf(error);
    }

    /**
     * Opens a resource: relative to the base URL when there is one, else from the class path, else as a file.
     * Returns null when it is nowhere.
     */
    public static ResourceStream open(PooledText name, URL base) {
        try {
            InputStream in = null;
            if (base != null) {
                in = new URL(base, name.toString()).openStream();
            } else {
                in = Utils.class.getClassLoader().getResourceAsStream(name.toString());
                if (in == null) {
                    in = new FileInputStream(name.toString());
                }
            }
            return new ResourceStream(in);
        } catch (Exception e) {
            return null;
        }
    }

    public static ResourceStream openStream(PooledText name) {
        return open(name, null);
    }

    /** The pieces of the text between the separators; a blank text has none. */
    public static PooledList split(PooledText text, char separator) {
        PooledList pieces = PooledList.obtain();
        String source = text.toString();
        int start = 0;
        while (start < source.length()) {
            int end = source.indexOf(separator, start);
            if (end < 0) {
                end = source.length();
            }
            pieces.add(PooledText.of(source.substring(start, end)));
            start = end + 1;
        }
        return pieces;
    }
}
