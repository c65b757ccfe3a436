/*
 * Converts between texts and ints, longs and booleans; readers return the default for null or
 * unparsable text, and writers give decimal or true/false text.
 */
package neat.util;

/**
 * Values kept as text: each reader takes a null or malformed text as the default.
 */
public final class Values {

    private Values() {
    }

    /** The two keys joined; either may be null. */
    public static PooledText joinKeys(PooledText first, PooledText second) {
        // build returns this builder to its pool, so it is not used after that call.
        TextBuilder builder = TextBuilder.obtain();
        if (first != null) {
            builder.append(first);
        }
        if (second != null) {
            builder.append(second);
        }
        return builder.build();
    }

    public static int toInt(PooledText text, int fallback) {
        // Parses as a long, then casts, so values beyond int range wrap: "4294967297" gives 1.
        return (int) toLong(text, fallback);
    }

    public static long toLong(PooledText text, long fallback) {
        try {
            // No trimming is done, so " 5" fails to parse and gives the default.
            return text == null ? fallback : Long.parseLong(text.toString());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    public static boolean toBool(PooledText text, boolean fallback) {
        if (text == null) {
            return fallback;
        }
        String value = text.toString();
        // Only exact lower-case "true" and "false" count; "1" or "TRUE" give the default.
        return value.equals("true") ? true : value.equals("false") ? false : fallback;
    }

    public static PooledText fromBool(boolean value) {
        return PooledText.of(String.valueOf(value));
    }

    public static PooledText fromInt(int value) {
        return PooledText.of(String.valueOf(value));
    }

    public static PooledText fromLong(long value) {
        return PooledText.of(String.valueOf(value));
    }
}
