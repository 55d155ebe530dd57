/*
 * Serves entries packed inside bundled resource files as length-bounded InputStreams. The first
 * construction reads the shared index resource into static tables: each block's first entry and
 * offsets, and each entry's offset and per-column values. Each instance resolves its entry to a
 * file, a start and a length, skips to the start, and ends reads at the length. close() parks the
 * underlying stream in a one-slot static cache with its position. A later entry in the same file
 * can then skip forward on that stream instead of reopening the file, and closeCache() releases
 * the parked stream.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;

import java.io.IOException;
import java.io.InputStream;

public final class PackedResourceStream extends InputStream {
    private static final byte[] MAGIC = {(byte) 80, (byte) 76, (byte) 84, (byte) 69};
    private static boolean initialized = false;
    private static int indexCount;
    private static int idxSize;
    private static int columns;
    private static int[] blockStart;
    private static int[][] blockOffsets;
    private static int entryCount;
    private static boolean[][] presence;
    private static int[] entryOffset;
    private static int[][] entryValues;
    /**
     * Holds the one parked stream, with its block, slot and absolute file position in cachedPos;
     * the constructor takes the stream over and sets this field to null.
     */
    private static InputStream cachedStream = null;
    private static int cachedBlock = -1;
    private static int cachedPos = -1;
    private static int cachedSlot = -1;
    private InputStream stream;
    private int readPos = 0;
    private int start;
    private int length;
    private int block;
    private int slot;
    private String path;

    /**
     * Reads byteCount bytes least significant first: bytes 0x34, 0x12 with byteCount 2 give
     * 0x1234. At end of stream read() returns -1, which & 255 turns into 0xFF, so no exception is
     * raised.
     */
    private static int readLittleEndian(InputStream is, int byteCount) throws IOException {
        int result = 0;
        byteCount <<= 3;
        for (int shift = 0; shift < byteCount; shift += 8) {
            result |= (is.read() & 255) << shift;
        }
        return result;
    }

    private static void loadIndex() {
        InputStream in = SDKMIDlet.instance.getClass()
                .getResourceAsStream(new StringBuffer().append("/").append(SceneFactory.basePath).append("index").toString());
        try {
            // Layout: one skipped byte, a 2-byte block count, a 1-byte width (idxSize) used by
            // every later offset field, and a 1-byte column count. Then each block has a 2-byte
            // first entry, columns + 1 offsets, and one more offset that is read and dropped.
            PackedResourceStream.readLittleEndian(in, 1);
            PackedResourceStream.indexCount = PackedResourceStream.readLittleEndian(in, 2);
            PackedResourceStream.idxSize = PackedResourceStream.readLittleEndian(in, 1);
            PackedResourceStream.columns = PackedResourceStream.readLittleEndian(in, 1);
            PackedResourceStream.blockStart = new int[PackedResourceStream.indexCount];
            PackedResourceStream.blockOffsets = new int[PackedResourceStream.indexCount][PackedResourceStream.columns + 1];
            for (int i = 0; i < PackedResourceStream.indexCount; ++i) {
                PackedResourceStream.blockStart[i] = PackedResourceStream.readLittleEndian(in, 2);
                for (int j = 0; j < PackedResourceStream.columns + 1; ++j) {
                    PackedResourceStream.blockOffsets[i][j] = PackedResourceStream.readLittleEndian(in, PackedResourceStream.idxSize);
                }
                PackedResourceStream.readLittleEndian(in, PackedResourceStream.idxSize);
            }
            // Next comes a 2-byte entry count. Each entry then has a mask of maskBytes, its
            // offset, and one value per set bit, stored densely in entryValues in column order.
            PackedResourceStream.entryCount = PackedResourceStream.readLittleEndian(in, 2);
            // bytes needed for one presence bit per column
            int maskBytes = PackedResourceStream.columns / 8;
            if (PackedResourceStream.columns % 8 > 0) {
                // Example: 10 columns need 2 mask bytes and 8 columns need 1.
                ++maskBytes;
            }
            PackedResourceStream.presence = new boolean[PackedResourceStream.entryCount][PackedResourceStream.columns];
            PackedResourceStream.entryOffset = new int[PackedResourceStream.entryCount];
            PackedResourceStream.entryValues = new int[PackedResourceStream.entryCount][];
            for (int i = 0; i < PackedResourceStream.entryCount; ++i) {
                int mask = PackedResourceStream.readLittleEndian(in, maskBytes);
                int valueCount = 0;
                for (int column = 0; column < PackedResourceStream.columns; ++column) {
                    PackedResourceStream.presence[i][column] = (mask & (1 << column)) != 0;
                    if (PackedResourceStream.presence[i][column]) {
                        ++valueCount;
                    }
                }
                PackedResourceStream.entryOffset[i] = PackedResourceStream.readLittleEndian(in, PackedResourceStream.idxSize);
                PackedResourceStream.entryValues[i] = new int[valueCount];
                int valueIndex = 0;
                for (int column = 0; column < PackedResourceStream.columns; ++column) {
                    if (PackedResourceStream.presence[i][column]) {
                        PackedResourceStream.entryValues[i][valueIndex++] = PackedResourceStream.readLittleEndian(in, PackedResourceStream.idxSize);
                    }
                }
            }
        } catch (IOException e) {
        }
        try {
            in.close();
        } catch (IOException e) {
        }
        // Set even when an IOException cut the read short, so a partial index is kept and never
        // reloaded.
        PackedResourceStream.initialized = true;
    }

    // returns block, start offset, length and slot of an entry
    private static int[] locate(int entry) {
        // The loop picks the first index above 0 with blockStart[index-1] < entry <=
        // blockStart[index], else block 0. Example with blockStart {0, 40, 90}: entry 50 maps to
        // block 2, entry 40 to block 1, and entry 0 or 120 to block 0.
        int offset = PackedResourceStream.entryOffset[entry];
        int blockIndex = 0;
        for (int index = 0; index < PackedResourceStream.indexCount; index++) {
            if (PackedResourceStream.blockStart[index] >= entry && index > 0 && PackedResourceStream.blockStart[index - 1] < entry) {
                blockIndex = index;
                break;
            }
        }
        int size = 0;
        // An entry that starts its block ends at that block's first offset, any other entry ends
        // where the next entry begins, and the final entry gets length 0. The slot returned is
        // always 0.
        if (entry == PackedResourceStream.blockStart[blockIndex]) {
            size = PackedResourceStream.blockOffsets[blockIndex][0] - offset;
        } else {
            ++entry;
            if (entry < PackedResourceStream.entryCount) {
                size = PackedResourceStream.entryOffset[entry] - offset;
            }
        }
        return new int[]{blockIndex, offset, size, 0};
    }

    /**
     * Needed because close() parks the current stream instead of closing it.
     */
    public static void closeCache() {
        if (PackedResourceStream.cachedStream != null) {
            try {
                PackedResourceStream.cachedStream.close();
            } catch (IOException e) {
            }
            PackedResourceStream.cachedStream = null;
        }
    }

    /**
     * Allocates exactly the entry's length and returns null on IOException.
     */
    public static byte[] readBytes(int entry) {
        try {
            PackedResourceStream prs = new PackedResourceStream(entry);
            byte[] data = new byte[prs.length];
            prs.read(data);
            prs.close();
            return data;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * buffer must hold the entry's full length from index 0; IOExceptions are dropped silently.
     */
    public static void readInto(int entry, byte[] buffer) {
        try {
            final PackedResourceStream prs = new PackedResourceStream(entry);
            prs.read(buffer, 0, prs.length);
            prs.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Loads the index on first use, then builds the path /basePath + df + block + _ + slot for the
     * entry.
     */
    public PackedResourceStream(int entry) throws IOException {
        if (!PackedResourceStream.initialized) {
            PackedResourceStream.loadIndex();
        }
        int[] location;
        this.block = (location = PackedResourceStream.locate(entry))[0];
        this.start = location[1];
        this.length = location[2];
        this.slot = location[3];
        this.path = new StringBuffer().append("/").append(SceneFactory.basePath).append("df").append(this.block).append("_").append(this.slot).toString();
        // reuse the cached stream when it is still before this entry in the same file
        if (PackedResourceStream.cachedStream != null && this.block == PackedResourceStream.cachedBlock && this.slot == PackedResourceStream.cachedSlot && PackedResourceStream.cachedPos <= this.start) {
            this.stream = PackedResourceStream.cachedStream;
            // Clearing the slot hands ownership to this instance, so no other construction can
            // take the same stream.
            PackedResourceStream.cachedStream = null;
            // Skips only the gap: cachedPos 500 and start 800 skip 300 bytes instead of reopening
            // the file and skipping 800.
            SceneFactory.skip(this.stream, this.start - PackedResourceStream.cachedPos);
        } else {
            this.stream = SDKMIDlet.instance.getClass().getResourceAsStream(this.path);
            if (this.start > 0) {
                SceneFactory.skip(this.stream, this.start);
            }
        }
        this.readPos = 0;
    }

    /**
     * Closes the previously parked stream unless it is this same object, then parks this one.
     * start + readPos records the absolute file position so the stream can be reused.
     */
    public final void close() throws IOException {
        if (PackedResourceStream.cachedStream != null && PackedResourceStream.cachedStream != this.stream) {
            PackedResourceStream.cachedStream.close();
        }
        PackedResourceStream.cachedStream = this.stream;
        PackedResourceStream.cachedBlock = this.block;
        PackedResourceStream.cachedPos = this.start + this.readPos;
        PackedResourceStream.cachedSlot = this.slot;
    }

    public final int read() throws IOException {
        if (this.readPos >= this.length) {
            return -1;
        }
        ++this.readPos;
        return this.stream.read();
    }

    public final int read(byte[] buffer) throws IOException {
        return this.read(buffer, 0, buffer.length);
    }

    /**
     * Caps count at the bytes left in the entry: with length 100 and readPos 90, a count of 20
     * reads at most 10. Once readPos reaches length the method returns -1.
     */
    public final int read(byte[] buffer, int offset, int count) throws IOException {
        if (this.readPos >= this.length) {
            return -1;
        }
        if (this.readPos + count > this.length) {
            count = this.length - this.readPos;
        }
        int readCount;
        if ((readCount = SceneFactory.read(this.stream, buffer, offset, count)) != -1) {
            this.readPos += readCount;
        }
        return readCount;
    }

    public final ImageHolder toImage() {
        return SceneFactory.toImage(this);
    }

    public final int getLength() {
        return this.length;
    }

    public final int available() {
        return this.length - this.readPos;
    }

    /**
     * Adds the count SceneFactory.skip reports to readPos, so close() records the true position.
     */
    public final long skip(long count) throws IOException {
        long skipped;
        if ((skipped = SceneFactory.skip(this.stream, count)) > 0L) {
            this.readPos = (int) (this.readPos + skipped);
        }
        return skipped;
    }

    /**
     * Reopens the file and skips back to start rather than using the cache.
     */
    public final void reset() throws IOException {
        this.stream.close();
        this.stream = SDKMIDlet.instance.getClass().getResourceAsStream(this.path);
        SceneFactory.skip(this.stream, this.start);
        this.readPos = 0;
    }
}
