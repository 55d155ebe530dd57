/*
 * Caches resources by id in one 120-slot array shared by bitmaps and byte arrays, loading each on
 * first request and keeping it until evict. It also reads one built-in table of fixed-width rows.
 */
package unnamed;

import java.io.IOException;

public final class ImageBank {
    
    /**
     * An id must always go through the same loader, because the casts in loadRecord and loadBytes
     * fail if the slot holds the other type.
     */
    private static final Object[] cache;
    private static final int[] sectionWords = {107, 3000, 0, 0, 0, 0, 106, 3000, 0, 0, 0, 0, 108, 3000, 0, 0, 0, 1, 109, 2000, 0, 0, 1, 0, 109, 0, 1, 0, 0, 0, 6};
    private static final int[][] sectionTable = {ImageBank.sectionWords};
    
    static {
        cache = new Object[120];
    }
    
    public static void evict(final int id) {
        ImageBank.cache[id] = null;
        System.gc();
    }

    public static Bitmap loadRecord(final int id) {
        if (ImageBank.cache[id] == null) {
            try {
                final PackedResourceStream stream;
                // Records of length 1 or less are not cached, so the method returns null and
                // retries on the next call; an IOException also leaves null.
                if ((stream = new PackedResourceStream(id)).getLength() > 1) {
                    ImageBank.cache[id] = stream.toImage();
                }
                stream.close();
            } catch (final IOException e) {
            }
        }
        return (Bitmap)ImageBank.cache[id];
    }

    public static byte[] loadBytes(final int id) {
        if (ImageBank.cache[id] == null) {
            ImageBank.cache[id] = PackedResourceStream.readBytes(id);
        }
        return (byte[])ImageBank.cache[id];
    }

    // The last word of a section holds its row length
    public static int recordCount(final int section) {
        // The section argument is unused: the single table has 31 words ending in 6, so it holds
        // (31 - 1) / 6 = 5 rows.
        final int[] words;
        return ((words = ImageBank.sectionTable[0]).length - 1) / words[words.length - 1];
    }

    public static int lookup(final int section, final int row, final int column) {
        final int[] words = ImageBank.sectionTable[0];
        // Row-major with the row length taken from the last word, so row 2, column 1 is word 13.
        return words[row * words[words.length - 1] + column];
    }
}
