/*
 * Generates and draws procedurally scrolling terrain. loadMode reads four settings per mode from
 * levelTable and loads the mode's tile sheets. On first use it also sizes a ring of offscreen
 * strip images and two rows of corner flags. scroll advances scrollOffset; whenever the extent is
 * no longer covered, it renders the next strip into the oldest ring slot. Each strip's random
 * corner flags gather around two moving centres and pick cells of a 4×4 tile sheet. drawColumns
 * then blits the ring from newest to oldest, shifted sideways with the player; all state is
 * static, so one terrain exists at a time.
 */
package unnamed;

public class ScrollingTerrain implements Layer, Stepper {
    protected static GameScreen tiles;
    private static int bufferCount;
    protected static int segmentCount;
    /**
     * Ring of strip images, each segmentCount cells wide and one cell tall; strip k lives in slot
     * k % bufferCount.
     */
    private static TileImage[] columns;
    /**
     * Two rows of segmentCount + 1 corner flags, for the newest strip and the one before it,
     * chosen by the parity of columnIndex.
     */
    protected static boolean[][] cellFlags;
    /**
     * Centres of the current and previous terrain shape, picked anew every four strips.
     */
    private static int phaseA;
    private static int phaseB;
    protected static int scrollOffset;
    private static int columnWidth;
    private static int columnHeight;
    private static int threshold;
    private static int chance;
    private static WaveSequence waveSequence;
    public static RandomSource random;
    protected static int columnIndex;
    private static int tileIdA = 0xFFFFFFFF;
    private static int tileIdB = 0xFFFFFFFF;
    private static TileImage tileImage;
    private static TileImage decoImage;
    /**
     * Starts at -1 so the first loadMode always loads a mode.
     */
    private static int mode = -1;
    public static int baseSpeed;
    private static int currentSpeed;
    private static int targetSpeed;
    protected static final int[] thresholds;
    protected static final int[] periods;
    protected static final int[] durations;
    
    private static final int[] levelTable;
    
    static {
        thresholds = new int[] { 160, 160, 240 };
        periods = new int[] { 700, 700, 300 };
        durations = new int[] { 2500, 5000, 2000 };
        final int[] array = { 1590643, 2647583, 6693136, 4934989 };
        final int[] array2 = { 661299, 990985, 2034693, 1382431 };
        // Four entries per mode, read by loadMode at mode * 4: tile sheet id, decoration sheet id,
        // threshold and decoration chance in percent. Only modes 0 to 3 fit.
        levelTable = new int[] { 61, 65, 6, 90, 62, 66, 12, 30, 63, 67, 12, 50, 64, 65, 21, 0 };
    }
    
    public static void drawColumns(final Painter painter) {
        // The newest strip sits highest; each older one is drawn one cell height lower.
        int y = ScrollingTerrain.scrollOffset - ScrollingTerrain.columnIndex * ScrollingTerrain.columnHeight + GameScene.sceneInfo.getWidth();
        // Sideways parallax: player.x = 1024 gives x = -176, about a sixth of the player's offset
        // in the opposite direction.
        final int x = ScrollingTerrain.tiles.player.x * -176 >> 10;
        for (int i = ScrollingTerrain.columnIndex; i > ScrollingTerrain.columnIndex - ScrollingTerrain.bufferCount; --i) {
            final int slot = i % ScrollingTerrain.bufferCount;
            // Anchor 20 is Graphics.TOP | Graphics.LEFT.
            painter.drawImage(ScrollingTerrain.columns[slot], x, y, 20);
            y += ScrollingTerrain.columnHeight;
        }
    }
    
    public static void setTargetSpeed(final int speed, final boolean snap) {
        ScrollingTerrain.targetSpeed = speed;
        if (snap) {
            ScrollingTerrain.currentSpeed = ScrollingTerrain.targetSpeed;
        }
    }
    
    public static void step() {
        scroll(false);
    }
    
    public static void scroll(final boolean b) {
        if (tileImage == null) return;
        // The speed eases toward targetSpeed by steps from GameScene.stepToward, unless
        // setTargetSpeed snapped it.
        if (ScrollingTerrain.currentSpeed != ScrollingTerrain.targetSpeed) {
            ScrollingTerrain.currentSpeed += GameScene.stepToward(ScrollingTerrain.targetSpeed - ScrollingTerrain.currentSpeed);
        }
        // Passing true scrolls by baseSpeed and ignores the eased speed for this step.
        ScrollingTerrain.scrollOffset += (b ? ScrollingTerrain.baseSpeed : ScrollingTerrain.currentSpeed);
        // render new rows into the ring buffer until it covers the visible area again
        while (GameScene.sceneInfo.getWidth() + ScrollingTerrain.scrollOffset - ScrollingTerrain.columnIndex * ScrollingTerrain.columnHeight >= 0) {
            // Advancing columnIndex makes the new strip overwrite the oldest slot in the ring.
            final int n = ++ScrollingTerrain.columnIndex % ScrollingTerrain.bufferCount;
            final Painter painter = ScrollingTerrain.columns[n].painter();
            // array is the previous strip's new-row flags, written one iteration earlier as its
            // array2; array2 is filled now for this strip.
            final boolean[] array = ScrollingTerrain.cellFlags[ScrollingTerrain.columnIndex % 2];
            final boolean[] array2 = ScrollingTerrain.cellFlags[(ScrollingTerrain.columnIndex + 1) % 2];
            final int n2 = ScrollingTerrain.columnIndex % 4;
            final int n3 = 4 - n2;
            if (n2 == 0) {
                ScrollingTerrain.phaseB = ScrollingTerrain.phaseA;
                ScrollingTerrain.phaseA = ScrollingTerrain.random.next() % ScrollingTerrain.segmentCount;
            }
            // Squared steps from the four-strip boundary weigh the two centres. Just after a
            // switch n2 is 0, so the new centre gets a penalty of 16 and the old one 0. By n2 = 3
            // it is 1 against 9, so the shape slides from the old centre to the new.
            final int n4 = n2 * n2;
            final int n5 = n3 * n3;
            for (int i = 0; i < ScrollingTerrain.segmentCount + 1; ++i) {
                final int v = i - ScrollingTerrain.phaseA;
                int n6;
                // Each score is 64 minus the squared distance from the centre minus the penalty,
                // floored at 0; a cell 3 from phaseA at n2 = 2 scores 64 - 9 - 4 = 51.
                if ((n6 = 64 - v * v - n5) < 0) {
                    n6 = 0;
                }
                final int v2 = i - ScrollingTerrain.phaseB;
                int n7;
                if ((n7 = 64 - v2 * v2 - n4) < 0) {
                    n7 = 0;
                }
                final int max = Math.max(n7, n6);
                // Mode 0 compares (r % 64 + 64) >> 1, which is 32 to 63 for r % 64 from 0 to 63,
                // so cells need a high score; other modes compare r % 64 directly. Example in mode
                // 0 with threshold 6 and score 63: the flag is set when r % 64 is 51 or less.
                if (ScrollingTerrain.mode == 0) {
                    array2[i] = (ScrollingTerrain.random.next() % 64 + 64 >> 1 <= max - ScrollingTerrain.threshold);
                }
                else {
                    array2[i] = (ScrollingTerrain.random.next() % 64 <= max - ScrollingTerrain.threshold);
                }
            }
            for (int j = 0; j < ScrollingTerrain.segmentCount; ++j) {
                // The two flags of the new row give n8 in units of columnWidth and the two of the
                // previous row give n9 in units of columnHeight, each 0 to 3. Together the four
                // corners pick one of the 16 cells of the tile sheet.
                final int n8 = (array2[j + 1] ? ScrollingTerrain.columnWidth : 0) + (array2[j] ? (2 * ScrollingTerrain.columnWidth) : 0);
                final int n9 = (array[j + 1] ? ScrollingTerrain.columnHeight : 0) + (array[j] ? (2 * ScrollingTerrain.columnHeight) : 0);
                painter.setClip(j * ScrollingTerrain.columnWidth, 0, (j + 1) * ScrollingTerrain.columnWidth, ScrollingTerrain.columnHeight);
                painter.drawImage(ScrollingTerrain.tileImage, j * ScrollingTerrain.columnWidth - n9, -n8, 20);
                // Decoration goes only on uniform cells: all four corners clear in mode 0, all
                // four set in other modes. It is then drawn with chance percent probability.
                if ((ScrollingTerrain.mode == 0 && n8 == 0 && n9 == 0) || (ScrollingTerrain.mode != 0 && n8 == 3 * ScrollingTerrain.columnWidth && n9 == 3 * ScrollingTerrain.columnHeight)) {
                    if (ScrollingTerrain.random.next() % 100 < ScrollingTerrain.chance) {
                        int n10;
                        // Mode 1 takes the decoration row from waveSequence and other modes from r
                        // % 8; row n10 of the decoration sheet is reached by shifting it up n10
                        // cell heights.
                        if (ScrollingTerrain.mode == 1) {
                            n10 = ScrollingTerrain.waveSequence.next();
                        }
                        else {
                            n10 = ScrollingTerrain.random.next() % 8;
                        }
                        if (ScrollingTerrain.decoImage != null) {
                            painter.drawImage(ScrollingTerrain.decoImage, j * ScrollingTerrain.columnWidth, -n10 * ScrollingTerrain.columnHeight, 20);
                        }
                    }
                }
            }
        }
    }
    
    public static GameScreen getTiles() {
        return ScrollingTerrain.tiles;
    }
    
    public static void ensureRandom() {
        if (ScrollingTerrain.random == null) {
            ScrollingTerrain.random = new RandomSource();
        }
    }
    
    public static void loadMode(final int newMode) {
        // min(416, 352) / 88 is 4, so baseSpeed is 4 pixels a step.
        final int speed = Math.min(416, 352) / 88;
        ScrollingTerrain.baseSpeed = Math.max(1, speed);
        // Reloading the same mode only resets the speeds and keeps the terrain as it is.
        if (ScrollingTerrain.mode == newMode) {
            ScrollingTerrain.targetSpeed = (ScrollingTerrain.currentSpeed = ScrollingTerrain.baseSpeed);
            return;
        }
        ScrollingTerrain.targetSpeed = (ScrollingTerrain.currentSpeed = ScrollingTerrain.baseSpeed);
        GameScene.sceneInfo.setMode(newMode);
        final int base = newMode << 2;
        ScrollingTerrain.tileIdA = ScrollingTerrain.levelTable[base];
        ScrollingTerrain.tileIdB = ScrollingTerrain.levelTable[base + 1];
        ScrollingTerrain.threshold = ScrollingTerrain.levelTable[base + 2];
        ScrollingTerrain.chance = ScrollingTerrain.levelTable[base + 3];
        ScrollingTerrain.tileImage = ImageLoader.loadTile(ScrollingTerrain.tileIdA);
        ScrollingTerrain.decoImage = ImageLoader.loadTile(ScrollingTerrain.tileIdB);
        // Cell and buffer sizes come from the first mode's tile sheet and are kept for later
        // modes.
        if (ScrollingTerrain.columns == null) {
            ScrollingTerrain.columnWidth = ScrollingTerrain.tileImage.image.getWidth() / 4;
            ScrollingTerrain.columnHeight = ScrollingTerrain.tileImage.image.getHeight() / 4;
            ScrollingTerrain.bufferCount = GameScene.sceneInfo.getWidth() / ScrollingTerrain.columnHeight;
            // Enough strips to cover the extent plus a spare. Example: a 416 extent with 32-pixel
            // cells gives 13, and since 13 * 32 covers 416, 14. A 420 extent gives 13 + 2 = 15.
            ScrollingTerrain.bufferCount += ((ScrollingTerrain.bufferCount * ScrollingTerrain.columnHeight >= GameScene.sceneInfo.getWidth()) ? 1 : 2);
            // About 1.17 times sceneInfo.getHeight() in cells, plus one. Example: a height of 352
            // gives 412 pixels, which is 12 cells of 32, so 13 segments.
            ScrollingTerrain.segmentCount = (1200 * GameScene.sceneInfo.getHeight() >> 10) / ScrollingTerrain.columnWidth;
            ++ScrollingTerrain.segmentCount;
            ScrollingTerrain.columns = new TileImage[ScrollingTerrain.bufferCount];
            for (int i = 0; i < ScrollingTerrain.bufferCount; ++i) {
                final TileImage tileImage = ResourceFactory.createImage(ScrollingTerrain.segmentCount * ScrollingTerrain.columnWidth, ScrollingTerrain.columnHeight);
                ScrollingTerrain.columns[i] = tileImage;
            }
            // One more flag than segments, as each cell reads the corners on both sides.
            ScrollingTerrain.cellFlags = new boolean[2][ScrollingTerrain.segmentCount + 1];
            ensureRandom();
            (ScrollingTerrain.waveSequence = new WaveSequence()).setPattern(new int[] { 1, 1, 1, 1, 1, 1, 1, 1, 1 }, 0);
        }
        ScrollingTerrain.mode = newMode;
        // Restarting columnIndex at 0 makes the scroll below render strips for the new mode from
        // index 1 until the extent is covered.
        ScrollingTerrain.columnIndex = 0;
        scroll(false);
    }
    
    public static boolean isNear(final int a, final int b, final int halfA, final int halfB) {
        // True when the centres are closer than the sum of the half sizes: a = 10, b = 15 with
        // halves 3 and 2 gives 5 < 5, false, so touching does not count.
        return Math.abs(a - b) < halfA + halfB;
    }
    
    /**
     * Half-open intervals [a, a+lenA) and [b, b+lenB) overlap. Touching edges do not count.
     */
    public static boolean overlaps(final int a, final int b, final int lenA, final int lenB) {
        return a + lenA > b && a < b + lenB;
    }
}
