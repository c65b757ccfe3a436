package neat.util;

import neat.system.ObjectPool;
import neat.system.Poolable;

/**
 * A pooled builder of {@link PooledText}; {@link #build()} returns the builder to its pool.
 */
public final class TextBuilder implements Poolable {

    private static final ObjectPool pool = new ObjectPool(TextBuilder.class);

    private final StringBuilder buffer = new StringBuilder();

    public static TextBuilder obtain() {
        return (TextBuilder) pool.acquire();
    }

    public TextBuilder append(PooledText text) {
        buffer.append(text);
        return this;
    }

    public TextBuilder append(char c) {
        buffer.append(c);
        return this;
    }

    public TextBuilder append(long value) {
        buffer.append(value);
        return this;
    }

    /** Appends 1 for true, 0 for false. */
    public TextBuilder appendBoolean(boolean value) {
        return append(value ? '1' : '0');
    }

    public TextBuilder appendInt(int value) {
        return append(value);
    }

    public TextBuilder appendChar(char c) {
        return append(c);
    }

    public TextBuilder appendText(String text) {
        return appendString(text);
    }

    public TextBuilder appendString(String text) {
        buffer.append(text);
        return this;
    }

    public void ensureCapacity(int capacity) {
        buffer.ensureCapacity(capacity);
    }

    public int length() {
        return buffer.length();
    }

    public void setLength(int length) {
        buffer.setLength(length);
    }

    /** The text so far; the builder keeps it and stays in use. */
    public PooledText takeText() {
        return PooledText.of(buffer.toString());
    }

    /** Returns the builder to its pool without building. */
    public void release() {
        pool.release(this);
    }

    public PooledText build() {
        PooledText text = PooledText.of(buffer.toString());
        pool.release(this);
        return text;
    }

    public void reset() {
        buffer.setLength(0);
    }
}
