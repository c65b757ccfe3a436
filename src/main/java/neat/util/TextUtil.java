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

    /** The decimal text of the number. */
    public static PooledText valueOf(int value) {
        return PooledText.of(Integer.toString(value));
    }

    /** The number the text spells in decimal, or the default when it spells none. */
    public static int parseInt(PooledText text, int fallback) {
        try {
            return Integer.parseInt(text.toString().trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** The flag the text spells (1 or 0, as {@link TextBuilder#appendBoolean} writes it), or the default. */
    public static boolean parseBoolean(PooledText text, boolean fallback) {
        int v = parseInt(text, -1);
        return v == 1 ? true : v == 0 ? false : fallback;
    }

    /** The number the text spells in decimal, or the default when it spells none. */
    public static long parseLong(PooledText text, long fallback) {
        try {
            return Long.parseLong(text.toString().trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
