/*
 * Holds resources by id in 120 static slots: loadAsset stores images and loadBytes stores byte
 * payloads. A slot is filled on its first successful load and reused until evict clears it.
 * getRecordCount and lookup read one flat int table as rows, whose width is the table's last
 * element.
 */
package unnamed;

import java.io.IOException;

/**
 * Lazy resource cache plus a static integer lookup table.
 *
 * <p>{@link #loadAsset(int)} and {@link #loadBytes(int)} load a resource on
 * first access and keep it in {@code cache} until {@link #evict(int)}.
 *
 * <p>The static {@link #indexData} table is laid out in rows whose width
 * is given by its last element.
 */
public final class ResourceCache {
  /** Lazy slot pool indexed by resource id. {@code null} = empty. */
  private static final Object[] cache = new Object[120];

  /**
   * The static lookup table. Its last element
   * {@code indexData[indexData.length - 1]} is the row width;
   * {@link #getRecordCount(int)} divides the remaining length by it.
   */
  private static final int[] indexData = {
    107, 3000,    0,    0,    0,    0,
    106, 3000,    0,    0,    0,    0,
    108, 3000,    0,    0,    0,    1,
    109, 2000,    0,    0,    1,    0,
    109,    0,    1,    0,    0,    0,
      6,
  };

  /** All lookup tables; only {@link #indexData} is present. */
  private static final int[][] indexTable = {
    indexData,
  };

  /** Drops the cached resource {@code id} and requests garbage collection. */
  public static void evict(int id) {
    cache[id] = null;
    // Clearing the slot drops the cache's reference, and the next load for this id reads the
    // resource again.
    System.gc();
  }

  /**
   * Loads the image resource {@code id} on first access. The image is only
   * read when the resource reports more than one record; read errors leave
   * the slot empty.
   *
   * @param id resource id
   * @return the cached image, or {@code null} if none was loaded
   */
  public static ImageHolder loadAsset(int id) {
    if (cache[id] == null) {
      PackedResourceStream stream = null;
      try {
        // If the resource has one record or fewer, the slot stays null, and every later call
        // reopens and rechecks it.
        if ((stream = new PackedResourceStream(id)).getLength() > 1) {
          cache[id] = stream.toImage();
        }
        stream.close();
      } catch (IOException ignored) {
        // A failed read still hands the reader back.
        try {
          if (stream != null) stream.close();
        } catch (IOException alsoIgnored) {
        }
      }
    }
    // A slot filled by loadBytes holds a byte[], and this cast would throw ClassCastException, so
    // an id must be used with one loader only.
    return (ImageHolder) cache[id];
  }

  /**
   * Reads resource {@code id}'s payload on first access.
   *
   * @param id resource id
   * @return the resource payload
   */
  public static byte[] loadBytes(int id) {
    if (cache[id] == null) {
      // If readBytes returns null, the slot stays empty and the next call reads again.
      cache[id] = PackedResourceStream.readBytes(id);
    }
    return (byte[]) cache[id];
  }

  /** Returns the row count of the lookup table. */
  public static int getRecordCount(int id) {
    int[] table;
    // id is not consulted. The 31-element table minus its width entry, divided by width 6, gives 5
    // rows.
    return ((table = indexTable[0]).length - 1) / table[table.length - 1];
  }

  /** Returns the integer cell at {@code [row][col]} in the lookup table. */
  public static int lookup(int id, int row, int col) {
    int[] table;
    // Index is row * 6 + col; for example, row 2, column 1 reads element 13. Nothing checks
    // bounds, so a column of 6 or more reads into the next row.
    return (table = indexTable[0])[row * table[table.length - 1] + col];
  }
}
