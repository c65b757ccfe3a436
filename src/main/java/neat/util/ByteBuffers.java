package neat.util;

import java.util.ArrayList;

/**
 * Reuses byte arrays: {@link #allocate(int)} hands out a released array that is long enough, else a new one.
 */
public final class ByteBuffers {

    private static final int KEPT = 8;

    private static final ArrayList<byte[]> free = new ArrayList<byte[]>();

    private ByteBuffers() {
    }

    public static byte[] allocate(int size) {
        synchronized (free) {
            for (int i = 0; i < free.size(); i++) {
                if (free.get(i).length >= size) {
                    return free.remove(i);
                }
            }
        }
        return new byte[size];
    }

    public static void release(byte[] buffer) {
        if (buffer == null || buffer.length == 0) {
            return;
        }
        synchronized (free) {
            if (free.size() < KEPT) {
                free.add(buffer);
            }
        }
    }
}
