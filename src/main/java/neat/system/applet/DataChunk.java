package neat.system.applet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import neat.system.ObjectPool;
import neat.system.Poolable;
import neat.util.ResourceStream;

/**
 * A pooled block of bytes from the program's resources. It holds its own copy of the bytes.
 */
public class DataChunk implements Poolable {

    private static ObjectPool pool = new ObjectPool(DataChunk.class);

    private byte[] bytes;

    private int length;

    public static DataChunk wrap(byte[] data, int offset, int length) {
        DataChunk chunk = (DataChunk) pool.acquire();
        chunk.bytes = new byte[length];
        System.arraycopy(data, offset, chunk.bytes, 0, length);
        chunk.length = length;
        return chunk;
    }

    /** Reads the stream to its end; null when it cannot be read. */
    public static DataChunk read(ResourceStream in) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            byte[] data = out.toByteArray();
            return wrap(data, 0, data.length);
        } catch (IOException e) {
            return null;
        }
    }

    /** Drops the chunks kept for reuse. */
    public static void resetAll() {
        pool = new ObjectPool(DataChunk.class);
    }

    public byte[] getBytes() {
        return bytes;
    }

    public int getLength() {
        return length;
    }

    /** The loader is done with the chunk; the bytes stay for whoever holds it until it is released. */
    public void discard() {
    }

    public void release() {
        pool.release(this);
    }

    public void dispose() {
        bytes = null;
        length = 0;
    }
}
