/*
 * Holds a formation of up to 30 slots laid out in a columns-by-rows grid, where each slot has a
 * code (or -1 when empty) and a world position. It also holds two state blocks that point back at
 * the grid: aimState for movement and fireState for the plan. setSize lays the grid out around the
 * origin and fills it, fillRow and fillColumn write codes, and shift moves every slot along with
 * the origin. The canPlace tests and isBlocked look for an occupied slot near a point and call
 * fireAt, which scores the hit on the level screen and empties the slot. fireAt, clearAll, fillRow
 * and fillColumn all end in recount, which refreshes count, the bounds relative to origin, threat
 * and tier.
 */
package unnamed;

public final class TowerGrid implements Placeable, Selectable, Aimable, Tables {
    /**
     * Capacity of both slot arrays; setSize requires columns * rows to stay within it.
     */
    private int slotCount;
    /**
     * Code per slot in row-major order (index row * columns + col); -1 marks an empty slot.
     */
    public int[] slotValues;
    /**
     * World position of each slot, indexed the same way as slotValues.
     */
    PooledPoint[] slotPositions;
    public int columns;
    public int rows;
    public PooledPoint origin;
    public LevelScreen levelScreen;
    public int cursorIndex;
    /**
     * Movement state filled by applyTrack; data[0] selects its mode and is 0 after setSize.
     */
    public DataBlock aimState;
    /**
     * Plan state filled by applyPlan; data[0] selects its mode and is 0 after setSize.
     */
    public MenuScene fireState;
    /**
     * Bounds of the occupied slots relative to origin, refreshed by recount and set to the whole
     * grid by setSize.
     */
    public int minX;
    public int maxX;
    public int minY;
    private int maxY;
    public int count;
    /**
     * Half the slot count given by setSize, at least 1; at or below it recount adds threat and
     * forces tier 1.
     */
    private int minCount;
    /**
     * Highest costOf among the occupied slots, plus recount's small-formation bonus.
     */
    public int threat;
    public int tier;
    public int shots;

    public TowerGrid() {
        slotCount = 30;
        slotValues = new int[slotCount];
        slotPositions = new PooledPoint[slotCount];
        for (int i = 0; i < slotCount; ++i) {
            slotPositions[i] = new PooledPoint();
        }
        origin = new PooledPoint();
        levelScreen = Display.getLevelScreen();
        aimState = new DataBlock();
        fireState = new MenuScene();
        aimState.grid = this;
        fireState.grid = this;
    }

    /**
     * Copies a track into aimState and clears its ready flag and size. Mode 1 moves the grid so
     * its origin sits at (data[1], data[2] + 10000), and turns data[3] into an absolute time by
     * adding the level clock. Mode 2 orders the range so that data[1] <= data[2] and records a
     * swap in data[4]: (-1850, 1850) keeps data[4] = 0, while (1850, -1850) becomes (-1850, 1850)
     * with data[4] = 2. Equal ends also give 2. Other modes are copied unchanged.
     */
    public final void applyTrack(int[] data, int offset, int length) {
        aimState.copyFrom(data, offset, length);
        aimState.ready = false;
        aimState.width = 0;
        aimState.height = 0;
        switch (aimState.data[0]) {
            case 1: {
                aimState.grid.shift(aimState.data[1], aimState.data[2] + 10000);
                aimState.data[3] += aimState.grid.levelScreen.clock;
                break;
            }
            case 2: {
                if (aimState.data[1] < aimState.data[2]) {
                    aimState.data[4] = 0;
                    break;
                }
                int upper = aimState.data[1];
                aimState.data[1] = aimState.data[2];
                aimState.data[2] = upper;
                aimState.data[4] = 2;
                break;
            }
        }
    }

    /**
     * Copies a plan into fireState and sets its starting column in data[2]: modes 1, 3 and 5 start
     * at column 0, and modes 2 and 4 at the last column. Modes 1 and 2 also zero data[1]; modes 3
     * and 4 set data[3] to 2 and 0. Other modes are copied as they are.
     */
    public final void applyPlan(int[] data, int offset, int length) {
        fireState.copyFrom(data, offset, length);
        switch (fireState.data[0]) {
            case 1: {
                fireState.data[2] = 0;
                fireState.data[1] = 0;
                break;
            }
            case 2: {
                fireState.data[2] = fireState.grid.columns - 1;
                fireState.data[1] = 0;
                break;
            }
            case 3: {
                fireState.data[2] = 0;
                fireState.data[3] = 2;
                break;
            }
            case 4: {
                fireState.data[2] = fireState.grid.columns - 1;
                fireState.data[3] = 0;
                break;
            }
            case 5: {
                fireState.data[2] = 0;
                break;
            }
        }
    }

    /**
     * Row-major lookup; row and col must lie within the current grid.
     */
    public final int getValue(int row, int col) {
        return slotValues[row * columns + col];
    }

    public final PooledPoint getSlot(int row, int col) {
        return slotPositions[row * columns + col];
    }

    /**
     * Scores and empties one slot. In aim mode 1 the column is scanned from row 0 down to the
     * given row and the first occupied slot found is used instead; if none is found, the code
     * stays -1 and nothing happens. Only slots with y below 10000 are hit. Points are added only
     * in level phases 0 and 1, but the slot is emptied in any phase.
     */
    final void fireAt(int row, int col) {
        int code = -1;
        if (aimState.data[0] == 1) {
            for (int r = 0; r <= row; ++r) {
                code = slotValues[r * columns + col];
                if (code != -1) {
                    row = r;
                    break;
                }
            }
        } else {
            code = slotValues[row * columns + col];
        }
        PooledPoint p = slotPositions[row * columns + col];
        if (code != -1 & p.y < 10000) {
            LevelScreen econ = levelScreen;
            
            if (econ.phase == 1 || econ.phase == 0) {
                int base = 500;
                int radius = 3000;
                int tb = 0;
                // ft keeps bits 10 to 13 of the code and picks the base score and combo time,
                // while t keeps bits 8 and 9; any ft not listed keeps 500 and 3000.
                int ft = code & (0xF << 10);
                int t = code & (0x3 << 8);
                switch (ft) {
                    case 6144:
                    case 9216:
                        base = 750;
                        radius = 3500;
                        break;
                    case 7168:
                    case 10240:
                    case 13312:
                        base = 1250;
                        radius = 4500;
                        break;
                    case 15360:
                        base = 2500;
                        radius = 6000;
                        break;
                }
                // Consecutive hits with the same t grow comboCount. With base 500 each step is
                // worth 25 + 50 = 75, so a count of 2 gives tb 150. A different t resets the combo
                // and gives no tb.
                if (t == econ.lastCombo) {
                    econ.comboCount++;
                    tb = econ.comboCount * (25 + base / 10);
                } else {
                    econ.resetCombo();
                    econ.lastCombo = t;
                }
                int fb = 0;
                // Repeated ft values follow the same scheme, counted in pendingScore.
                if (ft == econ.lastHit) {
                    econ.pendingScore++;
                    fb = econ.pendingScore * (25 + base / 10);
                } else {
                    econ.resetHit();
                    econ.lastHit = ft;
                }
                // sb uses scrollLock before the increment, so a scrollLock of 3 adds 150 and then
                // becomes 4.
                int sb = econ.scrollLock++ * 50;
                econ.comboStreak = econ.scrollLock;
                int v = econ.comboStreak;
                // Store the decimal digits of the shot count, lowest first.
                for (econ.comboLength = 0; econ.comboLength < 5;) {
                    // At most five digits are kept; 123 gives 3, 2, 1 with comboLength 3.
                    econ.comboShapes[econ.comboLength++] = v % 10;
                    if ((v /= 10) == 0) {
                        break;
                    }
                }
                econ.setComboTime(radius);
                // Example: base 750 with tb 0, fb 100 and sb 100 gives bonus 200 and total 950;
                // only the bonus part is added to econ.bonus.
                int bonus = tb + fb + sb;
                int total = base + bonus;
                econ.addScore(total);
                econ.bonus += bonus;
                econ.spawnScore(p, total, econ.scrollLock);
                if (econ.overlay != null) {
                    econ.overlay.onHit(code);
                }
            }
            slotValues[row * columns + col] = -1;
        }
        // Runs even when nothing was hit.
        recount();
    }

    /**
     * Empties only the first row that holds an occupied slot: the outer loop stops once a slot is
     * cleared, but the inner loop finishes that row. A sprite is added at each cleared slot.
     */
    public final void clearAll() {
        boolean shotSomething = false;
        for (int row = 0; row < rows && !shotSomething; row++) {
            for (int col = 0; col < columns; col++) {
                int index = row * columns + col;
                if (slotValues[index] != -1) {
                    shotSomething = true;
                    slotValues[index] = -1;
                    PooledPoint p = slotPositions[index];
                    levelScreen.addSprite(p.x, p.y, false);
                }
            }
        }
        recount();
    }

    /**
     * Recomputes count, threat (the highest cost) and the bounding box of occupied slots relative
     * to origin in one pass. When no slot is occupied, threat and the bounds keep their earlier
     * values.
     */
    private void recount() {
        count = 0;
        boolean isFirst = true;
        int rx;
        int ry;
        for (int n = 0; n < columns * rows; ++n) {
            final int code;
            if ((code = slotValues[n]) != -1) {
                ++count;
                final PooledPoint pt = slotPositions[n];
                final int costLevel = costOf(code);
                rx = pt.x - origin.x;
                ry = pt.y - origin.y;
                if (isFirst) {
                    threat = costLevel;
                    minX = (maxX = rx);
                    maxY = (minY = ry);
                    isFirst = false;
                } else {
                    if (costLevel > threat) {
                        threat = costLevel;
                    }
                    if (rx < minX) {
                        minX = rx;
                    }
                    if (rx > maxX) {
                        maxX = rx;
                    }
                    if (ry < minY) {
                        minY = ry;
                    }
                    if (ry > maxY) {
                        maxY = ry;
                    }
                }
            }
        }
        // Tier falls as threat rises: 1000 or more gives 1, 800 or more gives 2, and anything
        // lower gives 3.
        if (threat >= 1000) {
            tier = 1;
        } else if (threat >= 800) {
            tier = 2;
        } else {
            tier = 3;
        }
        // Caps tier at tier * 3 / rows, floored to 1. Tier 3 with 4 rows gives min(3, 2) = 2,
        // while 1 to 3 rows leave tier 3 as it is.
        tier = Math.max(1, Math.min(tier, tier * 3 / rows));
        // Small formations get extra threat and tier 1. With minCount 3 and count 2, threat rises
        // by (1 + 3 - 2) * 480 / 3 = 320; with one slot or none left it rises by 720.
        if (count <= 1) {
            threat += 720;
            tier = 1;
        } else if (count <= minCount) {
            threat += (1 + minCount - count) * 480 / minCount;
            tier = 1;
        }
    }

    /**
     * Lays out a fresh, full grid with the origin reset to (0, 0), centred on x = 0. Columns are
     * 1300 apart and rows 900 apart, so 3 columns sit at x -1300, 0 and 1300. The first columns *
     * rows slots get a fixed starting code and the rest are emptied. minCount becomes half the
     * slots, e.g. 2 for a 2 by 2 grid. Positions of slots beyond the grid are left as they were.
     */
    public final void setSize(int cols, int ro) {
        columns = cols;
        rows = ro;
        origin.x = (origin.y = 0);
        count = columns * rows;
        minCount = (count * 50) / 100;
        if (minCount < 1) {
            minCount = 1;
        }
        for (int n = 0; n < slotCount; ++n) {
            slotValues[n] = ((n < count) ? 5637 : -1);
        }
        threat = 600;
        tier = 3;
        shots = 0;
        minX = -(maxX = (columns - 1) * 1300 / 2);
        minY = 0;
        maxY = (rows - 1) * 900;
        for (int row = 0; row < ro; ++row) {
            for (int col = 0; col < cols; ++col) {
                final PooledPoint p = slotPositions[col + row * columns];
                p.x = origin.x + minX + col * 1300;
                p.y = origin.y + row * 900;
            }
        }
        aimState.data[0] = 0;
        fireState.data[0] = 0;
    }

    /**
     * Sets every slot of the row to v and raises threat to v's cost before recount refreshes the
     * totals.
     */
    public final void fillRow(int row, int v) {
        for (int index = row * columns; index < row * columns + columns; index++) {
            slotValues[index] = v;
        }
        int costLevel;
        if ((costLevel = costOf(v)) > threat) {
            threat = costLevel;
        }
        recount();
    }

    /**
     * Steps down the column by adding columns to the index, from row 0 to the last row.
     */
    public final void fillColumn(int col, int v) {
        for (int index = col; index < columns * rows + col; index += columns) {
            slotValues[index] = v;
        }
        int costLevel;
        if ((costLevel = costOf(v)) > threat) {
            threat = costLevel;
        }
        recount();
    }

    /**
     * Hits the first occupied slot, in row-major order, that passes both the vertical test (1000
     * against 433) and the horizontal test (160 against 557) around p, then adds a sprite at that
     * cell. In aim mode 1, fireAt may empty a higher slot in the same column instead. Returns
     * false when no slot qualifies.
     */
    public final boolean canPlaceLarge(PooledPoint p) {
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < columns; ++c) {
                PooledPoint slot = getSlot(r, c);
                if (getValue(r, c) != -1
                        && Display.rangesOverlap(p.y, slot.y, 1000, 433)
                        && Display.rangesTouch(p.x, slot.x, 160, 557)) {
                    fireAt(r, c);
                    PooledPoint targetSlot = getSlot(r, c);
                    this.levelScreen.addSprite(targetSlot.x, targetSlot.y, false);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * For each occupied slot in vertical range of p, calls levelScreen.checkBombHit with the
     * slot's x; each hit is fired at and marked with a sprite. The scan continues only while
     * levelScreen.bombActive stays true, so one call can clear several slots. The result tells
     * whether any slot was hit.
     */
    public final boolean isBlocked(PooledPoint p) {
        boolean hit = false;
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < columns; c++) {
                int value = getValue(r, c);
                PooledPoint slotPosition = getSlot(r, c);
                boolean localHit = value != -1
                        && Display.rangesOverlap(p.y, slotPosition.y, 1000, 433)
                        ? levelScreen.checkBombHit(slotPosition.x, 557)
                        : false;
                hit = hit || localHit;
                if (localHit) {
                    fireAt(r, c);
                    PooledPoint target = getSlot(r, c);
                    levelScreen.addSprite(target.x, target.y, false);
                    if (!levelScreen.bombActive) {
                        return true;
                    }
                }
            }
        }
        return hit;
    }

    /**
     * Like canPlaceLarge but tests only the horizontal range, so a slot in any row can be hit.
     */
    public final boolean canPlaceSmall(PooledPoint p) {
        for (int r = 0; r < rows; ++r) {
            for (int c = 0; c < columns; ++c) {
                if (getValue(r, c) != -1
                        && Display.rangesTouch(p.x, getSlot(r, c).x, 160, 557)) {
                    fireAt(r, c);
                    final PooledPoint slot = getSlot(r, c);
                    this.levelScreen.addSprite(slot.x, slot.y, false);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Uses the same ranges as canPlaceLarge.
     */
    public final boolean canPlaceXLarge(PooledPoint p) {
        return canPlaceLarge(p);
    }

    /**
     * Moves all 30 slot positions, used or not, by the change in origin so the layout travels with
     * it; the bounds stay valid because they are relative to origin.
     */
    public final void shift(int cx, int cy) {
        final int dx = cx - origin.x;
        final int dy = cy - origin.y;
        for (int n = 0; n < slotCount; ++n) {
            slotPositions[n].x += dx;
            final PooledPoint pt = slotPositions[n];
            pt.y += dy;
        }
        origin.x = cx;
        origin.y = cy;
    }

    /**
     * Cost from bits 10 and 11 of a code: both set gives 1000, only bit 11 gives 800, and anything
     * else gives 600.
     */
    private static int costOf(int code) {
        switch (code & 3072) {
            case 3072:
                return 1000;
            case 2048:
                return 800;
            default:
                return 600;
        }
    }

    /**
     * Level from bits 8 and 9: both set gives 2, only bit 8 gives 1, and anything else, including
     * only bit 9, gives 0.
     */
    public static int levelOf(int code) {
        switch (code & 768) {
            case 768:
                return 2;
            case 256:
                return 1;
            default:
                return 0;
        }
    }

    /**
     * Range from bits 12 and 13: both set gives 550, only bit 13 gives 800, and anything else
     * gives 1500.
     */
    public static int rangeOf(int code) {
        switch (code & 12288) {
            case 12288:
                return 550;
            case 8192:
                return 800;
            default:
                return 1500;
        }
    }

    public final boolean hasRemaining() {
        return count > 0;
    }
}
