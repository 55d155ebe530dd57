package unnamed;

/**
 * The 15 levels: the pack entry of each level script, and the text shown when the level is first
 * cleared. A replay shows a random text from 98 up to, but not including, that limit.
 */
public final class LevelTable {
    public static final int[] levels = {91, 92, 93, 94, 95, 96, 97, 98, 99, 100, 101, 102, 103, 104, 105};
    public static final int[] limits = {99, 100, 101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 111, 112, 120};
}
