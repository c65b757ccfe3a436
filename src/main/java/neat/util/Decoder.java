package neat.util;

/**
 * The archive decoder. No encoding is known here: every input is reported as not encoded,
 * so a load of such data fails the way a load of bad data does.
 */
public final class Decoder {

    private Decoder() {
    }

    public static Decoder create(int blockSize) {
        return new Decoder();
    }

    /** The decoded size, or -1 when the data is not encoded. */
    public int measure(byte[] data) {
        return -1;
    }

    public boolean decode(PooledText key, byte[] in, byte[] out) {
        return false;
    }

    public void release() {
    }
}
