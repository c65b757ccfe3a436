package neat.util;

/**
 * Text helpers.
 */
public final class TextUtil {

    private TextUtil() {
    }

    /** A new list of the parts of the text between the separators. */
    public static PooledList split(PooledText text, char separator) {
        PooledList parts = PooledList.obtain();
        int start = 0;
        for (int end; (end = text.indexOf(separator, start)) >= 0; start = end + 1) {
            parts.add(text.substring(start, end));
        }
        parts.add(text.substring(start));
        return parts;
    }
}
