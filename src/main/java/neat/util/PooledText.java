package neat.util;

/**
 * A piece of text that is compared by its content and can be a map key.
 * The text never changes, so holders share one instance: {@link #acquire()} hands on this one,
 * and a released text is left to the collector.
 */
public final class PooledText {

    private final String text;

    private PooledText(String text) {
        this.text = text;
    }

    public static PooledText obtain(String text) {
        return new PooledText(text);
    }

    public static PooledText of(String text) {
        return new PooledText(text);
    }

    public PooledText copy() {
        return new PooledText(text);
    }

    public PooledText acquire() {
        return this;
    }

    public void release() {
    }

    public void recycle() {
        release();
    }

    public int length() {
        return text.length();
    }

    public char charAt(int index) {
        return text.charAt(index);
    }

    /** The last position of the character, or -1. */
    public int findChar(char c) {
        return text.lastIndexOf(c);
    }

    /** The last position of the character at or before the index, or -1. */
    public int findCharBefore(char c, int from) {
        return text.lastIndexOf(c, from);
    }

    public int find(PooledText part) {
        return text.indexOf(part.text);
    }

    public int indexOf(PooledText part) {
        return text.indexOf(part.text);
    }

    /** The first position of the character at or after the index, or -1. */
    public int indexOf(char c, int from) {
        return text.indexOf(c, from);
    }

    public int lastIndexOf(char c) {
        return text.lastIndexOf(c);
    }

    public PooledText substring(int start) {
        return new PooledText(text.substring(start));
    }

    public PooledText substring(int start, int end) {
        return new PooledText(text.substring(start, end));
    }

    public PooledText tail(int start) {
        return substring(start);
    }

    public boolean startsWith(PooledText prefix) {
        return text.startsWith(prefix.text);
    }

    public boolean endsWith(PooledText suffix) {
        return text.endsWith(suffix.text);
    }

    public boolean equals(Object other) {
        return other instanceof PooledText && text.equals(((PooledText) other).text);
    }

    public int hashCode() {
        return text.hashCode();
    }

    public String toString() {
        return text;
    }
}
