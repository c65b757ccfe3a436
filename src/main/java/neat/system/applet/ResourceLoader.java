/*
 * Loads a resource blob and unpacks it into a map from path to DataChunk, which callers collect
 * with takeEntries. start tries the class loader, a base URL and the file system, either on the
 * calling thread or through a named Task given this Runnable, whose run method fetches and records
 * the outcome; startFromData unpacks an in-memory archive synchronously. Fetched bytes are stored
 * whole, or unpacked as a zip; if the plain bytes give no entries they are decoded with the
 * fallback path and unpacked again. Nested archive entries are expanded recursively and delta
 * entries are applied as byte patches. The loading, loaded, failed and cancelled flags, progress
 * and the entries map are shared with the worker thread and guarded by lock.
 */
package neat.system.applet;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

import neat.util.ByteBuffers;
import neat.util.Decoder;
import neat.util.ObjectMap;
import neat.util.PooledIterator;
import neat.util.PooledText;
import neat.util.Task;
import neat.util.TextBuilder;
import neat.system.ObjectPool;
import neat.system.Poolable;

/**
 * Resource loader for async fetch and unpacking.
 */
public class ResourceLoader implements Poolable, Runnable {

    /**
     * A zip entry whose path starts with this is held back as a delta instead of being stored as
     * an ordinary entry.
     */
    public static final PooledText deltaPrefix = PooledText.of(buildString(decodeString("")));

    /**
     * Entries starting with this are nested archives, unpacked recursively with the entry's own
     * directory as their path base.
     */
    public static final PooledText archivePrefix = PooledText.of(buildString(decodeString("")));

    /**
     * Like archivePrefix, but such entries are expanded only when includeExtras is set; otherwise
     * they are stored as ordinary entries.
     */
    public static final PooledText optionalArchivePrefix = PooledText.of(buildString(decodeString("")));

    public static final PooledText signaturePrefix = PooledText.of("");

    /**
     * Entries under this prefix, or under otherExcludedPrefix, are dropped while unpacking; the
     * length guard at the check means a zero-length prefix matches nothing.
     */
    private static final PooledText excludedPrefix = PooledText.of("");

    private static final PooledText otherExcludedPrefix = PooledText.of("");

    private static ObjectPool pool;

    /**
     * Set by start or startFromData and cleared only by reset, so a second start on the same
     * instance throws until it has been reset.
     */
    private volatile boolean loading;

    /**
     * loaded and failed are the two outcomes; each completed attempt in start, startFromData and
     * run sets exactly one of them.
     */
    private volatile boolean loaded;

    private volatile boolean failed;

    /**
     * Set by release when it is called mid-load; run then returns the instance to the pool itself
     * once the fetch ends.
     */
    private volatile boolean cancelled;

    private PooledText sourcePath = null;

    private boolean zipped;

    private boolean includeExtras;

    /**
     * Passed to Decoder.decode when the fetched bytes give no zip entries; without it, such data
     * fails to load.
     */
    private PooledText fallbackPath = null;

    /**
     * Used with sourcePath alone, not with parentPath, for the URL attempt in fetch.
     */
    private URL baseUrl = null;

    /**
     * Prepended to sourcePath for the class loader and file attempts.
     */
    private PooledText parentPath = null;

    /**
     * Set only by a deferred start; while it is set, the loading loops call Thread.yield between
     * steps.
     */
    private Task worker = null;

    private Object lock = new Object();

    /**
     * Percentage from 0 to 100, written by the loading stages and read through getProgress.
     */
    private int progress;

    /**
     * Working copy of a delta's target entry; grown on demand and kept between deltas.
     */
    private byte[] scratch = null;

    /**
     * Unpacked results keyed by path; replaced by takeEntries and written from the worker thread,
     * hence every access is under lock.
     */
    private ObjectMap entries = null;

    /**
     * Fetched bytes; only the first count bytes filled by readStream are valid.
     */
    private byte[] rawData = null;

    /**
     * Output of fallback decoding; replaced only when the measured size reaches its length.
     */
    private byte[] decodedData = null;

    /**
     * Holds the bytes of the zip entry currently being read.
     */
    private byte[] readBuffer = null;

    private static Class loaderClass;

    private static String[] strings = {
            ResourceLoader.buildString(ResourceLoader.decodeString("")),
            ResourceLoader.buildString(ResourceLoader.decodeString("")),
            ResourceLoader.buildString(ResourceLoader.decodeString("")),
            ResourceLoader.buildString(ResourceLoader.decodeString("")),
            ResourceLoader.buildString(ResourceLoader.decodeString("")),
            ResourceLoader.buildString(ResourceLoader.decodeString("")),
            ResourceLoader.buildString(ResourceLoader.decodeString("")),
            ResourceLoader.buildString(ResourceLoader.decodeString("")),
            ResourceLoader.buildString(ResourceLoader.decodeString("")),
            ResourceLoader.buildString(ResourceLoader.decodeString(""))
    };

    static {
        pool = new ObjectPool(ResourceLoader.class);
    }

    /**
     * Begins loading sourcePath. The loading check and set happen under lock, so two callers
     * cannot both start. The paths passed in are acquired, so the caller keeps its own references.
     * With immediate set, the fetch runs on this thread and the outcome is known on return;
     * otherwise callers poll isLoaded, isFailed or getProgress.
     */
    public void start(PooledText sourcePath, boolean immediate, boolean zipped, boolean includeExtras, PooledText fallbackPath, URL baseUrl, PooledText parentPath) {
        synchronized (lock) {
            if (loading) {
                throw new RuntimeException(strings[2]);
            }

            loading = true;
            progress = 0;
        }

        // store source params
        this.sourcePath = sourcePath.acquire();
        this.zipped = zipped;
        this.includeExtras = includeExtras;

        if (fallbackPath != null) {
            this.fallbackPath = fallbackPath.acquire();
        }

        if (baseUrl != null) {
            this.baseUrl = baseUrl;
        }

        if (parentPath != null) {
            this.parentPath = parentPath.acquire();
        }

        // fetch now or in a worker task
        if (immediate) {
            // fetch right now
            try {
                // Any Throwable, including the RuntimeException fetch raises when fetched data
                // cannot be unpacked, ends as failed instead of propagating.
                fetch();

                synchronized (lock) {
                    loaded = true;
                }
            } catch (Throwable t) {
                synchronized (lock) {
                    failed = true;
                }
            }
        } else {
            // fetch data in worker thread
            TextBuilder builder = TextBuilder.obtain();
            builder.appendString(strings[3]);
            builder.append(this.sourcePath);
            PooledText taskName = builder.build();

            worker = Task.schedule(taskName);
            taskName.release();
            // Attaches this Runnable to the task so that the task can invoke run, which does the
            // fetch away from the calling thread.
            worker.attach(this);
        }
    }

    /**
     * Unpacks an in-memory archive synchronously: parentPath supplies the directory prefix for
     * entry names, and data is discarded once extracted. By the time it returns, exactly one of
     * loaded or failed is set. sourcePath, zipped and the fetch sources play no part here.
     */
    public void startFromData(PooledText parentPath, DataChunk data, boolean includeExtras) {
        synchronized (lock) {
            if (loading) {
                throw new RuntimeException(strings[2]);
            }

            loading = true;
            progress = 0;
        }

        // store source params
        this.includeExtras = includeExtras;

        try {
            extractEntry(parentPath, data);

            synchronized (lock) {
                loaded = true;
            }
        } catch (Throwable t) {
            synchronized (lock) {
                failed = true;
            }
        }
    }

    public boolean isLoading() {
        synchronized (lock) {
            return loading;
        }
    }

    public boolean isLoaded() {
        synchronized (lock) {
            return loaded;
        }
    }

    /**
     * Returns 0 before any start, 100 once loaded, and otherwise the last stage value; the nested
     * isLoading and isLoaded calls re-enter lock, which Java monitors allow.
     */
    public int getProgress() {
        synchronized (lock) {
            if (isLoading()) {
                if (isLoaded()) {
                    return 100;
                } else {
                    return progress;
                }
            } else {
                return 0;
            }
        }
    }

    public boolean isFailed() {
        synchronized (lock) {
            return failed;
        }
    }

    /**
     * Tries three sources in order and stops at the first whose stream opens: the class loader
     * resource at parentPath plus sourcePath, sourcePath resolved against baseUrl, then the file
     * at parentPath plus sourcePath. For example, parentPath "gfx/" and sourcePath "a.zip" look up
     * "gfx/a.zip" but resolve just "a.zip" against the URL. A LoadException means bytes arrived
     * but could not be unpacked, so it aborts the remaining sources; any other error moves on to
     * the next source.
     */
    private void fetch() throws LoadException {
        // build full path from parent and source path
        PooledText fullPath;

        if (parentPath != null) {
            TextBuilder builder = TextBuilder.obtain();
            builder.append(parentPath);
            builder.append(sourcePath);
            fullPath = builder.build();
        } else {
            // Acquired so the single release after the attempts balances both branches.
            fullPath = sourcePath.acquire();
        }

        // try loading from class loader
        boolean valid = false;

        try {
            ClassLoader classLoader = getClass().getClassLoader();

            if (classLoader != null) {
                InputStream inputStream = classLoader.getResourceAsStream(fullPath.toString());

                if (inputStream != null) {
                    try (inputStream) {
                        readStream(inputStream, 0);
                    }
                    valid = true;
                }
            }
        } catch (LoadException e) {
            throw new RuntimeException(strings[7] + sourcePath.toString() + strings[8]  + e.toString());
        } catch (Throwable t) {
            // ignore
        }

        // try loading relative to the base URL
        if (baseUrl != null && !valid) {
            try {
                URL url = new URL(baseUrl, sourcePath.toString());
                URLConnection connection = url.openConnection();
                connection.setUseCaches(true);
                // URLConnection reports -1 when the length is unknown; readStream then scales
                // progress against a fixed ceiling of one million bytes.
                int size = connection.getContentLength();

                InputStream inputStream = connection.getInputStream();

                if (inputStream != null) {
                    try (inputStream) {
                        readStream(inputStream, size);
                    }
                    valid = true;
                }
            } catch (LoadException e) {
                throw new RuntimeException(strings[7] + sourcePath.toString() + strings[8]  + e.toString());
            } catch (Throwable t) {
                // ignore
            }
        }

        // try loading file
        if (!valid) {
            try {
                FileInputStream inputStream = new FileInputStream(fullPath.toString());

                if (inputStream != null) {
                    try (inputStream) {
                        readStream(inputStream, 0);
                    }
                    valid = true;
                }
            } catch (LoadException e) {
                throw new RuntimeException(strings[7] + sourcePath.toString() + strings[8]  + e.toString());
            } catch (Throwable t) {
                // ignore
            }
        }

        // release full path
        fullPath.release();

        // Reached only when no source produced a stream that was read through to the end.
        if (!valid) {
            throw new LoadException(strings[1]);
        }

        // complete loading
        synchronized (lock) {
            this.progress = 100;
        }

        // Yielding happens only on a worker start, giving other threads a turn.
        if (worker != null) {
            Thread.yield();
        }
    }

    /**
     * Reads the whole stream into rawData, then either stores it as one entry or unpacks it as a
     * zip, decoding with fallbackPath first when the plain bytes give no entries. Progress moves
     * from 0 to 90 while reading, then to 95 and 98 on the fallback path, and ends at 100 on
     * success.
     */
    private void readStream(InputStream inputStream, int contentLength) throws IOException {
        // check if we have an input stream
        if (inputStream == null) {
            throw new IOException(strings[1]);
        }

        // allocate input buffer
        BufferedInputStream stream = new BufferedInputStream(inputStream);
        int count = 0;

        // read data from stream
        while (true) {
            // expand buffer if needed
            if (count >= rawData.length) {
                // Grows by 100000 bytes beyond the current count whenever the filled part reaches
                // the buffer's end, keeping the bytes already read.
                byte[] newBuffer = ByteBuffers.allocate(count + 100000);
                System.arraycopy(rawData, 0, newBuffer, 0, count);
                ByteBuffers.release(rawData);
                rawData = newBuffer;
            }

            // fetch chunk from input stream
            int length = rawData.length - count;
            // Reads at most 10000 bytes per call, so progress is updated at least that often.
            if (length >= 10000) {
                length = 10000;
            }

            int bytes = stream.read(rawData, count, length);

            if (bytes < 0) {
                break;
            }

            // add to number of read bytes
            count += bytes;

            // update stream loading progress
            int progress = 0;

            if (contentLength > 0) {
                // Example: 250000 of 500000 bytes gives 90 * 250000 / 500000 = 45.
                progress = 90 * count / contentLength;
            } else {
                // Without a length, progress reaches its cap of 90 at one million bytes; 250000
                // bytes gives 22 after integer division.
                progress = 90 * Math.min(count, 1000000) / 1000000;
            }

            synchronized (lock) {
                this.progress = progress;
            }

            if (worker != null) {
                Thread.yield();
            }
        }

        // update loading progress
        synchronized (lock) {
            progress = 90;
        }

        if (worker != null) {
            Thread.yield();
        }

        // check if source data is zipped
        if (!zipped) {
            // store raw data
            DataChunk rawChunk = DataChunk.wrap(rawData, 0, count);

            synchronized (lock) {
                entries.put(sourcePath.acquire(), rawChunk);
                progress = 100;
            }

            return;
        }

        // unpack zip data
        try {
            // extractZip returns false when the bytes give no entries; both that and a
            // ZipException fall through to fallback decoding.
            if (extractZip(null, rawData, count)) {
                synchronized (lock) {
                    progress = 100;
                }

                return;
            }
        } catch (ZipException e) {
            // fall through
        }

        // update loading progress
        synchronized (lock) {
            progress = 95;
        }

        if (worker != null) {
            Thread.yield();
        }

        // check for fallback decoding
        if (fallbackPath == null) {
            // Without a fallback path, data that is not a usable zip fails here.
            throw new LoadException(strings[0]);
        }

        Decoder decoder = Decoder.create(500);
        int size = decoder.measure(rawData);

        // A negative measured size means the data cannot be decoded.
        if (size < 0) {
            throw new LoadException(strings[0]);
        }

        // decodedData is replaced with a buffer of size plus 100000 bytes when the measured size
        // reaches its length.
        if (size >= decodedData.length) {
            ByteBuffers.release(decodedData);
            decodedData = ByteBuffers.allocate(size + 100000);
        }

        if (!decoder.decode(fallbackPath, rawData, decodedData)) {
            throw new LoadException(strings[0]);
        }

        // close stream and release decoder
        stream.close();
        decoder.release();

        synchronized (lock) {
            progress = 98;
        }

        if (worker != null) {
            Thread.yield();
        }

        // unpack zip data
        try {
            // After decoding, an archive with no entries or a broken zip is a hard failure, unlike
            // the first attempt.
            if (!extractZip(null, decodedData, size)) {
                throw new LoadException(strings[0]);
            }
        } catch (ZipException e) {
            throw new LoadException(strings[0]);
        }

        // resource decoding and unpacking completed
        synchronized (lock) {
            progress = 100;
        }
    }

    /**
     * Unpacks the zip in buffer[0, size) into entries, prefixing each name with parentPath when
     * that is non-null. Entries are sorted by prefix as they are read; nested archives are
     * expanded after the scan and deltas handled last, so a delta can refer to an entry that came
     * from a nested archive. Returns false when no entry was kept, including when every entry was
     * excluded, and then nothing is expanded.
     */
    private boolean extractZip(PooledText parentPath, byte[] buffer, int size) throws ZipException, IOException {
        // collect delta entries and nested archive entries separately
        ObjectMap deltaEntries = ObjectMap.obtain();
        ObjectMap archiveEntries = ObjectMap.obtain();

        // read zip entries
        boolean empty = true;
        ZipInputStream stream = new ZipInputStream(new ByteArrayInputStream(buffer, 0, size));

        while (true) {
            // fetch next zip entry
            ZipEntry zipEntry = stream.getNextEntry();

            if (zipEntry == null) {
                // no more zip entries to decode
                break;
            }

            // build entry path
            PooledText zipPath;

            if (parentPath != null) {
                TextBuilder builder = TextBuilder.obtain();
                builder.append(parentPath);
                builder.appendString(zipEntry.getName());
                zipPath = builder.build();
            } else {
                zipPath = PooledText.of(zipEntry.getName());
            }

            // skip excluded entries
            if (excludedPrefix.length() > 0 && zipPath.startsWith(excludedPrefix) || otherExcludedPrefix.length() > 0 && zipPath.startsWith(otherExcludedPrefix)) {
                // An excluded entry is skipped without being read and does not count toward a
                // non-empty result.
                stream.closeEntry();
                zipPath.release();

                continue;
            }

            // read entry content
            int offset = 0;

            while (true) {
                // expand buffer if needed
                if (offset >= readBuffer.length) {
                    // Grows by half the current size plus 100000 bytes: at 200000 bytes read, the
                    // new request is 200000 + 100000 + 100000 = 400000.
                    byte[] newBuffer = ByteBuffers.allocate(offset + offset / 2 + 100000);
                    System.arraycopy(readBuffer, 0, newBuffer, 0, offset);
                    ByteBuffers.release(readBuffer);
                    readBuffer = newBuffer;
                }

                // read zip entry data
                int bytes = stream.read(readBuffer, offset, readBuffer.length - offset);

                if (bytes < 0) {
                    break;
                }

                offset += bytes;
            }

            // sort entry by its path prefix
            DataChunk zipChunk = DataChunk.wrap(readBuffer, 0, offset);

            // The order of the tests decides: a path matching deltaPrefix is treated as a delta
            // even if it also matches an archive prefix.
            if (deltaPrefix.length() > 0 && zipPath.startsWith(deltaPrefix)) {
                deltaEntries.put(zipPath, zipChunk);
            } else if (archivePrefix.length() > 0 && zipPath.startsWith(archivePrefix)) {
                archiveEntries.put(zipPath, zipChunk);
            } else if (optionalArchivePrefix.length() > 0 && zipPath.startsWith(optionalArchivePrefix) && includeExtras) {
                archiveEntries.put(zipPath, zipChunk);
            } else {
                synchronized (lock) {
                    entries.put(zipPath, zipChunk);
                }
            }

            if (worker != null) {
                Thread.yield();
            }

            stream.closeEntry();

            empty = false;
        }

        // process nested archives and deltas
        if (!empty) {
            // extract nested archives
            PooledText key;

            PooledIterator archiveIterator = archiveEntries.iterator();

            while (archiveIterator.hasNext()) {
                key = (PooledText)archiveIterator.next();
                DataChunk zipChunk = (DataChunk)archiveEntries.get(key);

                try {
                    // A nested archive that fails with a ZipException or IOException is skipped,
                    // and the remaining archives are still expanded.
                    extractEntry(key, zipChunk);
                } catch (ZipException ze) {
                    // fall through
                } catch (IOException io) {
                    // fall through
                }
            }

            // release iterator
            archiveIterator.release();

            // apply deltas until none remain
            boolean resolved = true;

            while (!deltaEntries.isEmpty()) {
                // Failing when a pass applies nothing turns a delta whose target never appears, or
                // deltas waiting on each other, into an error instead of an endless loop.
                if (!resolved) {
                    // no delta could be applied in the last pass: the deltas left are discarded
                    PooledIterator iterator = deltaEntries.iterator();

                    while (iterator.hasNext()) {
                        ((DataChunk)deltaEntries.get(iterator.next())).discard();
                    }

                    iterator.release();
                    iterator = deltaEntries.iterator();
                    boolean available = iterator.hasNext();

                    throw new RuntimeException(strings[5] + parentPath + strings[6] + deltaEntries.size() + strings[4] + (available ? iterator.next() : null));
                } else {
                    resolved = false;
                }

                // try each remaining delta
                PooledIterator iterator = deltaEntries.iterator();

                while (iterator.hasNext()) {
                    key = (PooledText)iterator.next();
                    DataChunk zipChunk = (DataChunk)deltaEntries.get(key);
                    byte[] chunkData = zipChunk.getBytes();
                    // A delta begins with its target entry's name, one byte per char, ending at a
                    // 0 byte.
                    int chunkSize =  zipChunk.getLength();

                    // read the target name
                    byte current;
                    TextBuilder builder;
                    PooledText targetName = null;
                    PooledText baseName = null;
                    int index = 0;
                    int parentIndex = 0;
                    // The size parameter is no longer needed once the zip stream exists, so it is
                    // reused as the target length; it stays 0 when the target is absent, which
                    // leaves the delta for a later pass.
                    size = 0;

                    builder = TextBuilder.obtain();

                    while (index < chunkSize) {
                        // fetch next data byte
                        current = chunkData[index++];

                        if (current == 0) {
                            break;
                        } else {
                            builder.append((char)current);
                        }
                    }

                    // An empty name leaves the delta unresolved, so it eventually triggers the
                    // failure above.
                    if (builder.length() != 0) {
                        targetName = builder.build();

                        // copy target data into scratch space
                        byte[] dependency = scratch;

                        synchronized (lock) {
                            // The target's bytes are copied into the scratch buffer and the target
                            // chunk is discarded; the patched copy is stored afterwards.
                            DataChunk targetChunk = (DataChunk)entries.get(targetName);

                            // check if we have target data
                            if (targetChunk != null) {
                                size = targetChunk.getLength();

                                // The scratch buffer is replaced, with 10000 bytes of headroom,
                                // only when the target is larger than it.
                                if (dependency.length < size) {
                                    // resize dependency buffer
                                    ByteBuffers.release(dependency);
                                    dependency = ByteBuffers.allocate(size + 10000);
                                }

                                System.arraycopy(targetChunk.getBytes(), 0, dependency, 0, size);
                                targetChunk.discard();
                            }
                        }

                        // A missing or zero-length target leaves the delta in deltaEntries for the
                        // next pass.
                        if (size > 0) {
                            // keep scratch space
                            scratch = dependency;

                            // find base name index
                            parentIndex = key.indexOf(deltaPrefix);

                            if (parentIndex >= 0) {
                                baseName = key.substring(0, parentIndex);

                                if (baseName.length() != 0) {
                                    // apply delta blocks to the dependency buffer
                                    int writeIndex = 0;

                                    // After the name comes a list of blocks ended by a 0 byte.
                                    // Byte 1 starts a block with a 3-byte big-endian absolute
                                    // write index and a 3-byte length. Any other byte is a step
                                    // relative to the write index, where 254 and 255 count as 0
                                    // and 1, followed by a 1-byte length. In both cases that many
                                    // bytes follow and are copied over the target copy.
                                    while (index < chunkSize) {
                                        // fetch next data byte
                                        current = chunkData[index++];
                                        int value = current & 0xff;

                                        if (current == 0) {
                                            // end of delta reached
                                            break;
                                        } else if (current == 1) {
                                            // delta block with absolute write index
                                            if ((index + 2) >= chunkSize) {
                                                // delta block index corrupted
                                                break;
                                            }

                                            // fetch write index
                                            value = ((chunkData[index++] & 0xff) << 16) + ((chunkData[index++] & 0xff) << 8) + (chunkData[index++] & 0xff);

                                            if (value < 0 || value >= size) {
                                                // write index is out of range
                                                break;
                                            }

                                            writeIndex = value;

                                            if ((index + 2) >= chunkSize) {
                                                // delta block size corrupted
                                                break;
                                            }

                                            // fetch block size
                                            value = ((chunkData[index++] & 0xff) << 16) + ((chunkData[index++] & 0xff) << 8) + (chunkData[index++] & 0xff);

                                            // A zero length, a write past the target's end or a
                                            // read past the delta's end stops reading blocks;
                                            // blocks already copied stay written and the result is
                                            // still stored.
                                            if (value <= 0 || (writeIndex + value) > size || (index + value) > chunkSize) {
                                                // delta block is corrupted
                                                break;
                                            }

                                            // write delta block
                                            System.arraycopy(chunkData, index, dependency, writeIndex, value);

                                            // adjust data read and write indexes
                                            index += value;
                                            writeIndex += value;
                                        } else {
                                            // adjust and validate write index
                                            if (value >= 254) {
                                                value -= 254;
                                            }

                                            value += writeIndex;

                                            if (value < 0 || value >= size) {
                                                // write index is out of range
                                                break;
                                            }

                                            writeIndex = value;

                                            if (index >= chunkSize) {
                                                // delta block size corrupted
                                                break;
                                            }

                                            // fetch block size
                                            value = chunkData[index++] & 0xff;

                                            if (value <= 0 || (writeIndex + value) > size || (index + value) > chunkSize) {
                                                // delta block is corrupted
                                                break;
                                            }

                                            // write delta block
                                            System.arraycopy(chunkData, index, dependency, writeIndex, value);

                                            // adjust data read and write indexes
                                            index += value;
                                            writeIndex += value;
                                        }
                                    }

                                    // wrap dependency buffer to create a data chunk
                                    DataChunk newChunk = DataChunk.wrap(dependency, 0, size);

                                    // store patched entry
                                    synchronized (lock) {
                                        entries.remove(baseName);
                                        entries.put(baseName.acquire(), newChunk);
                                    }

                                    // discard delta data
                                    zipChunk.discard();

                                    deltaEntries.remove(key);

                                    // resolved another delta
                                    resolved = true;

                                    zipChunk = null;
                                }
                            }
                        }
                    }

                    if (targetName != null) {
                        targetName.release();
                    }

                    if (baseName != null) {
                        baseName.release();
                    }
                }

                // release iterator
                iterator.release();
            }
        }

        // release entry maps
        deltaEntries.clear();
        deltaEntries.release();

        archiveEntries.clear();
        archiveEntries.release();

        // return processed status
        return !empty;
    }

    /**
     * Unpacks the archive held in entryChunk, prefixing its entries with the directory part of
     * parentPath, cut after the last '/', '\\' or ':'; for example "pack/sub.zip" gives "pack/".
     * The chunk is discarded once extractZip returns normally.
     */
    private void extractEntry(PooledText parentPath, DataChunk entryChunk) throws ZipException, IOException {
        int index = parentPath.lastIndexOf('/');
        int indexBackslash = parentPath.lastIndexOf('\\');

        if (indexBackslash >= 0 && indexBackslash > index) {
            index = indexBackslash;
        }

        int indexColon = parentPath.lastIndexOf(':');

        if (indexColon >= 0 && indexColon > index) {
            index = indexColon;
        }

        PooledText basePath = null;

        // index > 0 excludes a separator at position 0, so a path such as "/x.zip", like one with
        // no separator at all, gets no prefix.
        if (index > 0) {
            if ((index + 1) < parentPath.length()) {
                basePath = parentPath.substring(0, index + 1);
            } else {
                basePath = parentPath.tail(0);
            }
        }

        // load zip entries
        extractZip(basePath, entryChunk.getBytes(), entryChunk.getLength());

        // discard entry data
        entryChunk.discard();

        if (basePath != null) {
            basePath.release();
        }
    }

    /**
     * Hands over the current map and installs a fresh one under lock, so the caller must release
     * the returned map and later unpacking writes only to the new one.
     */
    public ObjectMap takeEntries() {
        synchronized (lock) {
            ObjectMap entries = this.entries;

            this.entries = ObjectMap.obtain();

            return entries;
        }
    }

    private void clearEntries() {
        synchronized (lock) {
            entries.clear();
        }
    }

    /**
     * Entry point for deferred starts: records loaded or failed, then releases the instance only
     * if release was called while loading; otherwise the owner still holds it and must release it.
     */
    public void run() {
        try {
            // fetch data in worker thread
            fetch();

            synchronized (lock) {
                loaded = true;
            }
        } catch (Throwable t) {
            synchronized (lock) {
                failed = true;
            }
        }

        synchronized (lock) {
            if (!cancelled) {
                return;
            }
        }
        release();
    }

    public static ResourceLoader getInstance() {
        return (ResourceLoader)pool.acquire();
    }

    /**
     * While a load is still running, release only sets cancelled, and run returns the instance to
     * the pool when it ends. Immediate and data starts have always finished by the time they
     * return.
     */
    public void release() {
        // defer release while still loading
        synchronized (lock) {
            if (loading && !failed && !loaded) {
                cancelled = true;

                return;
            }
        }
        pool.release(this);
    }

    /**
     * Clears the flags so start may be called again, installs a fresh entries map and requests
     * empty byte buffers, which the read loops grow as needed.
     */
    public void reset() {
        loading = false;
        loaded = false;
        failed = false;
        cancelled = false;
        zipped = false;
        entries = ObjectMap.obtain();
        scratch = ByteBuffers.allocate(0);
        rawData = ByteBuffers.allocate(0);
        decodedData = ByteBuffers.allocate(0);
        readBuffer = ByteBuffers.allocate(0);
    }

    /**
     * Releases the worker task, the entries map, the acquired paths and the four byte buffers,
     * leaving the object fields null.
     */
    public void dispose() {
        // release worker task
        if (worker != null) {
            worker.release();
            worker = null;
        }

        // release entries and map
        clearEntries();

        entries.release();
        entries = null;

        // release source path
        if (sourcePath != null) {
            sourcePath.release();
            sourcePath = null;
        }

        // release fallback path
        if (fallbackPath != null) {
            fallbackPath.release();
            fallbackPath = null;
        }

        // release base url
        baseUrl = null;

        // release parent path
        if (parentPath != null) {
            parentPath.release();
            parentPath = null;
        }

        // release byte arrays
        ByteBuffers.release(scratch);
        ByteBuffers.release(rawData);
        ByteBuffers.release(decodedData);
        ByteBuffers.release(readBuffer);
    }

    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    private static char[] decodeString(String text) {
        char[] buffer = text.toCharArray();

        if (buffer.length < 2) {
            if (buffer.length == 0) {
                return buffer;
            }

            buffer[0] ^= 55;
        }

        return buffer;
    }

    private static String buildString(char[] buffer) {
        for (int n = 0; n < buffer.length; n++) {
            int mask;
            switch (n % 5) {
                case 0:
                    mask = 1;
                    break;
                case 1:
                    mask = 122;
                    break;
                case 2:
                    mask = 40;
                    break;
                case 3:
                    mask = 28;
                    break;
                default:
                    mask = 55;
                    break;
            }
            buffer[n] ^= mask;
        }

        return new String(buffer).intern();
    }
}
