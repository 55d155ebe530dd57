/*
 * Runs a game mode tuned by difficulty. reset loads per-difficulty tables for formation size, code
 * shapes, lanes, timing and spacing. setup builds each new formation from weighted draws and
 * places it using a cycling pattern of horizontal offsets. animate gives a formation a
 * side-to-side track and a firing plan. update raises game speed, adds pickup batches on a timer
 * and staggers the formations' track values, and onHit counts hits toward a growing wave target
 * that sets a flag on the game. init must run before reset, since reset uses the samplers that
 * init creates.
 */
package unnamed;

public final class WaveStage extends Mode {
    /**
     * Per-difficulty weight tables: shapes and lanes feed pickSlot, and kinds set the column count
     * in setup. Several levels share one array.
     */
    private static int[] shapesLevel0 = { 3, 1, 0 };
    private static int[] lanesLevel0 = { 2, 1, 1, 1, 0, 0, 0 };
    private static int[] kindsLevel0 = { 0, 2, 2, 1 };
    private static int[] shapesLevel1 = { 4, 2, 1 };
    private static int[] lanesLevel1 = { 2, 1, 1, 1, 0, 0, 0 };
    private static int[] kindsLevel1 = kindsLevel0;
    private static int[] shapesLevel2 = { 4, 2, 1 };
    private static int[] lanesLevel2 = { 1, 2, 2, 2, 1, 1, 0 };
    private static int[] kindsLevel2 = { 1, 4, 5, 2 };
    private static int[] shapesLevel3 = { 3, 2, 1 };
    private static int[] lanesLevel3 = { 2, 3, 3, 3, 2, 2, 1 };
    private static int[] kindsLevel3 = kindsLevel2;
    private static int[] shapesLevel4 = { 3, 2, 1 };
    private static int[] lanesLevel4 = { 1, 2, 2, 2, 2, 2, 1 };
    private static int[] kindsLevel4 = kindsLevel2;
    private WeightedRandom shapeSampler;
    private WeightedRandom laneSampler;
    /**
     * Cycle of offset choices for new formations; each entry indexes offsets2, so 0 is the left
     * side, 1 the centre and 2 the right side.
     */
    private static int[] pattern = { 0, 1, 2, 1, 0, 1, 2, 0, 1, 2, 1, 0, 2, 1 };
    private int[] offsets2;
    private int cursor;
    private int[] shapeWeights;
    private int[] laneWeights;
    private int spawnCountdown;
    private int bonusInterval;
    private int waveCountdown;
    private int waveSize;
    private int waveGrowth;
    /**
     * Even weights for the five pickup positions, and below for the three pickup values.
     */
    private static final int[] unitWeights5 = { 1, 1, 1, 1, 1 };
    private WeightedRandom kindSampler;
    private static final int[] unitWeights3 = { 1, 1, 1 };
    private WeightedRandom countSampler;
    /**
     * Static, so every WaveStage shares the table set by the most recent reset.
     */
    private static int[] kindWeights;
    private WeightedRandom pathSampler;

    public WaveStage(LevelScreen game, int difficulty) {
        super(game, difficulty, 2);
    }

    /**
     * Only feature 16 is turned off.
     */
    public final boolean canUse(int feature) {
        switch (feature) {
            case 16: {
                return false;
            }
            default: {
                return true;
            }
        }
    }

    public final void render(Painter painter) {
    }

    protected final void init() {
        shapeSampler = new WeightedRandom();
        laneSampler = new WeightedRandom();
        cursor = Display.rng.nextInt() % pattern.length;
        kindSampler = new WeightedRandom();
        countSampler = new WeightedRandom();
        countSampler.setWeights(unitWeights3, 0);
        pathSampler = new WeightedRandom();
        reset();
    }

    /**
     * Loads the tables for difficulty 0 to 4. A higher difficulty never raises stepSize, lowers
     * pitch and limit, raises fade and uses 2, 3 or 4 formations. Any other difficulty leaves the
     * previous values in place.
     */
    public final void reset() {
        switch (super.difficulty) {
            case 0: {
                stepSize = 2500;
                fade = 500;
                kindWeights = kindsLevel0;
                slotCount = 2;
                pitch = 6000;
                limit = 1000;
                shapeWeights = shapesLevel0;
                laneWeights = lanesLevel0;
                break;
            }
            case 1: {
                stepSize = 2000;
                fade = 600;
                kindWeights = kindsLevel1;
                slotCount = 2;
                pitch = 5500;
                limit = 800;
                shapeWeights = shapesLevel1;
                laneWeights = lanesLevel1;
                break;
            }
            case 2: {
                stepSize = 2000;
                fade = 700;
                kindWeights = kindsLevel2;
                slotCount = 3;
                pitch = 5000;
                limit = 600;
                shapeWeights = shapesLevel2;
                laneWeights = lanesLevel2;
                break;
            }
            case 3: {
                stepSize = 1850;
                fade = 850;
                kindWeights = kindsLevel3;
                slotCount = 3;
                pitch = 4500;
                limit = 400;
                shapeWeights = shapesLevel3;
                laneWeights = lanesLevel3;
                break;
            }
            case 4: {
                stepSize = 1700;
                fade = 1000;
                kindWeights = kindsLevel4;
                slotCount = 4;
                pitch = 4000;
                limit = 200;
                shapeWeights = shapesLevel4;
                laneWeights = lanesLevel4;
                break;
            }
        }
        super.difficulty = super.difficulty;
        bonusInterval = 10000;
        waveGrowth = 25;
        waveSize = 50;
        spawnCountdown = 0;
        waveCountdown = waveSize;
        // The side offsets lie stepSize in from ±5000, so difficulty 0 gives -2500, 0 and 2500.
        offsets2 = new int[]{ -5000 + stepSize, 0, 5000 - stepSize };
        shapeSampler.setWeights(shapeWeights, 0);
        laneSampler.setWeights(laneWeights, 0);
        pathSampler.setWeights(kindWeights, 0);
        // Skips centre entries so the first formation after a reset starts on a side.
        while (pattern[cursor] == 1) {
            cursor = ++cursor % pattern.length;
        }
        elapsed = 0;
        lastTick = 0;
    }

    /**
     * Counts hits toward the current wave; when the count runs out, the game's pendingMask is set
     * to 16.
     */
    public final void onHit(int value) {
        waveCountdown--;
        if (waveCountdown <= 0) {
            game.pendingMask = 16;
            // The countdown is refilled with the size before it grows by 25: 50 hits, then 50,
            // then 75.
            waveCountdown += waveSize;
            waveSize += waveGrowth;
        }
    }

    /**
     * Columns are one more than the index drawn from kindWeights. Rows follow from the columns: 2
     * columns give 1 row, 3 give 1 plus a draw mod 2, and 4 give 2 plus a draw mod 2. The row
     * count is then clamped to 1..columns.
     */
    protected final void setup(TowerGrid grid) {
        int columns = 1 + pathSampler.next();
        int rowCount = 1;
        switch (columns) {
            case 2: {
                // A random value is drawn here but not used.
                Display.rng.nextInt();
                rowCount = 1 + 0;
                break;
            }
            case 3: {
                rowCount = 1 + Display.rng.nextInt() % 2;
                break;
            }
            case 4: {
                rowCount = 1 + Display.rng.nextInt() % 2 + 1;
                break;
            }
            default: {
                break;
            }
        }
        if (rowCount < 1) {
            rowCount = 1;
        } else if (rowCount > columns) {
            rowCount = columns;
        }
        grid.setSize(columns, rowCount);
        // Each row gets its own code. Then, half the time, a pair of columns mirrored about the
        // centre is overwritten with one shared code: either the inner pair or the outer pair.
        // With 3 columns the inner pair is column 1 alone.
        for (int i = 0; i < rowCount; i++) {
            grid.fillRow(i, pickSlot());
        }
        if (columns > 2 && Display.rng.nextInt() % 2 == 0) {
            int code = pickSlot();
            if (Display.rng.nextInt() % 2 == 0) {
                grid.fillColumn(1, code);
                grid.fillColumn(columns - 2, code);
            } else {
                grid.fillColumn(0, code);
                grid.fillColumn(columns - 1, code);
            }
        }
        // Places the formation at the offset picked by the current pattern entry, then advances
        // the cursor cyclically.
        offset = ((pattern[cursor] == 0) ? offsets2[0] : offsets2[pattern[cursor]]);
        cursor = ++cursor % pattern.length;
    }

    /**
     * ORs a sampled shape entry with a sampled lane entry and turns the result into a slot code
     * through findCode.
     */
    private int pickSlot() {
        return findCode(widths[shapeSampler.next()] | offsets[laneSampler.next()]);
    }

    /**
     * Gives the grid a plan, which alternates between modes 3 and 4 below difficulty 2 and is mode
     * 5 from difficulty 2 up. It also gives a mode 2 track that swings about the current x, with
     * fade as data[3].
     */
    protected final void animate(TowerGrid grid) {
        grid.applyPlan(new int[] { (super.difficulty < 2) ? (toggle ? 3 : 4) : 5 }, 0, 1);
        // Narrower grids swing further: difficulty 0 with 3 columns gives 2500 - 1 * 1300 / 2 =
        // 1850. The track runs from x - swing to x + swing, clamped to ±5000. Because the sign
        // flips on each call, applyTrack records the direction in data[4].
        int reach = stepSize - (4 - grid.columns) * 1300 / 2;
        int swing = toggle ? reach : (-reach);
        toggle = !toggle;
        grid.applyTrack(new int[] { 2, Math.max(-5000, grid.origin.x - swing), Math.min(5000, grid.origin.x + swing), fade }, 0, 4);
    }

    /**
     * Each call adds 70 to elapsed whatever delta is, and frameDelta grows by 1 for every 7500:
     * after 1500 calls it is 70 + 105000 / 7500 = 84.
     */
    public final void update(int delta) {
        elapsed += 70;
        this.game.frameDelta = 70 + elapsed / 7500;
        spawnCountdown -= delta;
        // When the timer runs out and fewer than 2 pickups exist, three pickups are added. Each
        // sits at one of five x positions (-5000, -3000, -1000, 1000, 3000) and lower for a larger
        // |x|, so x = 3000 gives y 12000. Each has a value of 1, 2 or 4.
        if (spawnCountdown <= 0 && game.pickupCount < 2) {
            kindSampler.setWeights(unitWeights5, 0);
            for (int i = 0; i < 3; i++) {
                int position = kindSampler.next();
                int x = position * 10000 / unitWeights5.length - 5000;
                PooledPoint pooledPoint = PooledPoint.obtainAt(x, 10000 + (Math.abs(x) << 1) / 3);
                int next = countSampler.next();
                game.addPickup(pooledPoint, 1 << next, next);
            }
            spawnCountdown += bonusInterval;
            bonusInterval = bonusInterval;
        }
        // Finds, among the active formations, the occupied one with the smallest origin y below
        // 10000.
        int minY = 10000;
        int top = 0;
        for (int j = 0; j < slotCount; j++) {
            final TowerGrid towerGrid = this.game.formations[j];
            if (towerGrid.count > 0 && towerGrid.origin.y < minY) {
                minY = towerGrid.origin.y;
                top = j;
            }
        }
        // Caps data[5] of each mode 2 track, starting from that formation and wrapping around.
        // With pitch 6000, the first gets at most 6000, the next 7500 and the one after 9000.
        for (int k = 0; k < slotCount; ++k) {
            final TowerGrid towerGrid2 = this.game.formations[(k + top) % slotCount];
            if (towerGrid2.count > 0 && towerGrid2.aimState.data[0] == 2) {
                towerGrid2.aimState.data[5] = Math.min(towerGrid2.aimState.data[5], pitch + k * 1500);
            }
        }
        schedule();
    }

    /**
     * Reports the game score.
     */
    public final int getTimer() {
        return game.score;
    }
}
