/*
 * Runs an 8x8 board stage whose cell codes live in the static grid, so every instance shares one
 * board. initialize copies the template into grid and finds the head cell. update drives a
 * four-phase state machine: it moves the head, eases cell spacing, tracks the ship horizontally,
 * swaps scroll targets and fires. draw paints each cell by its code. The canPlace hit-tests go
 * through tryPlace into onHit, which clears cells and switches phases that the next update acts
 * on. Positioning, drawing and hit-testing all measure from Scene's shared origin, read as
 * the board centre.
 */
package unnamed;

/**
 * Grid stage scene.
 *
 * <p>Renders an 8x8 grid of cells from the 64-byte {@link #grid} of cell
 * states, moves a head tile across the board, and clears cells in response
 * to player hits. The board follows the player ship horizontally and
 * alternates its vertical position; its behaviour is driven by
 * {@link #state}.
 */
public final class GridStage extends Scene {

    /** Normal phase: the head tile wanders and fires. */
    private static final int STATE_SNAKE = 0;

    /** Phase entered when all but one cell have been cleared. */
    private static final int STATE_DENSE = 1;

    /** Wind-down phase after the head tile has been hit. */
    private static final int STATE_ENDING = 2;

    /** Scene has finished. */
    private static final int STATE_FINISHED = 3;

    /**
     * Static template that the runtime grid is initialised from in
     * {@link #initialize}. 64 bytes laid out as 8 rows of 8 columns; cell
     * codes mirror the {@link #grid} runtime values:
     * <ul>
     *   <li>{@code 0} -- empty / off-board</li>
     *   <li>{@code 1} -- uncleared cell</li>
     *   <li>{@code 2} -- head tile</li>
     *   <li>{@code 3} -- cleared cell</li>
     * </ul>
     */
    private static final byte[] pathPattern = {
        0, 0, 0, 1, 1, 0, 0, 0,
        0, 0, 1, 1, 1, 1, 0, 0,
        0, 1, 1, 2, 1, 1, 1, 0,
        1, 1, 0, 1, 1, 0, 1, 1,
        1, 1, 1, 1, 1, 1, 1, 1,
        0, 1, 0, 1, 1, 0, 1, 0,
        1, 0, 0, 0, 0, 0, 0, 1,
        0, 1, 0, 0, 0, 0, 1, 0,
    };

    /** Number of update ticks since {@link #initialize}. Used for sprite-anim phase parity. */
    private int frameCount;

    /** Number of non-empty {@link #grid} entries at init. */
    private int cellCount;

    /**
     * Position of the head tile in {@link #grid}; values are linearised
     * row-major 0..63.
     */
    private int headIndex;

    /** Ticks until the next head step. Decremented every {@link #update} while active. */
    private int stepTimer;

    /** Current world-pixel width of one cell. Animates toward {@link #targetSpacingX}. */
    private int spacingX;

    /** Current world-pixel height of one cell. Animates toward {@link #targetSpacingY}. */
    private int spacingY;

    /** Width that {@link #spacingX} eases toward during {@link #STATE_DENSE}. */
    private int targetSpacingX;

    /** Height that {@link #spacingY} eases toward during {@link #STATE_DENSE}. */
    private int targetSpacingY;

    /** Number of cells currently marked as cleared. */
    private int placedCount;

    /**
     * Counter decremented on each head step in state {@link #STATE_SNAKE};
     * reset to zero when no cell is cleared.
     */
    private int spawnCooldown;

    /**
     * Lifecycle phase: {@link #STATE_SNAKE}, {@link #STATE_DENSE},
     * {@link #STATE_ENDING} or {@link #STATE_FINISHED}.
     */
    private int state;

    /** Countdown between fire bursts. */
    private int phaseTimer;

    /** Frames remaining until the next camera-Y scroll target swap. */
    private int moveTimer;

    /** Current target Y for the {@link Scene#origin} auto-scroll lerp. */
    private int targetScroll;

    /** Selects which of the two alternating scroll targets is used next. */
    private boolean toggle;

    /** Frames the wind-down phase still has to run. */
    private int endTimer;

    /** Runtime cell states, copied from {@link #pathPattern} on init. */
    private static final byte[] grid = new byte[64];

    /** Cells cleared so far during {@link #STATE_ENDING}. */
    private int hitCount;

    /** Constructs the scene bound to {@code canvas}; {@link #initialize} fires automatically. */
    public GridStage(LevelScreen canvas) {
        // Scene's constructor calls initialize before returning. Instance fields here must keep no
        // initializers, because those would run after super returns and overwrite what initialize
        // set.
        super(canvas);
    }

    /**
     * Resets all runtime state, restores {@link #grid} from
     * {@link #pathPattern}, locates the head tile and counts the cells.
     * Called automatically by the constructor.
     */
    protected final void initialize() {
        // grid is static, so this copy restores every code, cleared cells included, for any new
        // scene.
        System.arraycopy(pathPattern, 0, grid, 0, pathPattern.length);
        // The first head step comes after 30 ticks, the same reload update uses before the board
        // is dense.
        stepTimer = 0x1e;
        moveTimer = 0x3c;
        targetSpacingX = 0x3b1;
        targetSpacingY = 0x276;
        frameCount = 0;
        spacingX = 0x3b1;
        spacingY = 0x276;
        // This replaces the (0, 0) that Scene set. y starts above the first targetScroll of
        // 0x18cb, and update's lerp closes one fifth of that gap each tick.
        origin.set(0, 0x2dc6);
        targetScroll = 0x18cb;
        toggle = true;
        placedCount = 0;
        cellCount = 0;
        state = STATE_SNAKE;
        // cellCount includes the head cell. "cellCount - 1" in onHit therefore means every cell
        // except the head is cleared.
        for (int i = 0; i < grid.length; i++) {
            byte v = grid[i];
            if (v != 0) {
                cellCount++;
            }
            if (v == 2) {
                // If the template held several code-2 entries, the last one in row-major order
                // would become the head.
                headIndex = i;
            }
        }
        phaseTimer = 0x1e;
        hitCount = 0;
    }

    /**
     * @return {@code true} when more than two-thirds of the cells are cleared
     */
    private boolean isDense() {
        // Integer division truncates. For example, a cellCount of 30 gives 20, so the board turns
        // dense at 21 cleared cells.
        return placedCount > 2 * cellCount / 3;
    }

    /**
     * Writes the world-pixel centre of cell {@code (col, row)} into
     * {@code out} using the current {@link #spacingX} / {@link #spacingY}
     * cell metrics and {@link Scene#origin} camera offset.
     */
    private void setCellPosition(PooledPoint out, int col, int row) {
        // Columns sit symmetrically about the centre: column 4 is half a cell right of it and
        // column 3 half a cell left. With spacingX 945, column 0 lies at centre - 3308.
        out.x = origin.x + spacingX / 2 - (4 - col) * spacingX;
        // Row 0 gets the largest y (centre + 3.5 cells) and row 7 the smallest (centre - 3.5
        // cells).
        out.y = origin.y + (4 - row) * spacingY - spacingY / 2;
    }

    /**
     * Convenience wrapper around {@link #setCellPosition} that targets the
     * {@link #headIndex head} cell.
     */
    private void setHeadPosition(PooledPoint out) {
        int row = headIndex / 8;
        // row << 3 is row * 8, so this subtraction yields the column (0..7) for a non-negative
        // index.
        setCellPosition(out, headIndex - (row << 3), row);
    }

    /**
     * Advances the state machine: clears random cells while ending, eases
     * {@link #spacingX} toward its target in the dense phase, steps the head
     * tile, follows the player ship, alternates the vertical scroll and fires.
     */
    public final void update(int frameDelta) {
        // Only the snake and dense phases fall through to the shared logic below. The ending phase
        // runs its own block and returns, and the finished phase does nothing.
        switch (this.state) {
            case STATE_ENDING:
                this.endTimer--;
                // onHit sets endTimer to 80, so the wind-down lasts at most 80 ticks. It stops
                // sooner once every non-empty cell has been zeroed.
                if (this.endTimer == 0 || this.hitCount == this.cellCount) {
                    this.state = STATE_FINISHED;
                }
                // Each tick the board drifts and its cells spread apart while cells are removed.
                origin.y -= 0x64;
                origin.x += 0x1e;
                this.spacingX += 6;
                this.spacingY += 4;
                // Makes up to 20 random probes and zeroes the first non-empty cell found, spawning
                // an effect there. If every probe lands on an empty cell, nothing is removed this
                // tick.
                for (int attempt = 0; attempt < 20; attempt++) {
                    int col = random.nextInt() % 8;
                    int row = random.nextInt() % 8;
                    if (grid[(row << 3) + col] == 0) {
                        continue;
                    }
                    grid[(row << 3) + col] = 0;
                    this.hitCount++;
                    // The pooled point is borrowed only for the effect position and recycled right
                    // after.
                    PooledPoint p = PooledPoint.obtain();
                    this.setCellPosition(p, col, row);
                    this.canvas.addSprite(p.x, p.y, false);
                    p.recycle();
                    break;
                }
                return;

            case STATE_DENSE:
            case STATE_SNAKE:
                break;

            default:
                return;
        }
        // frameCount advances only in the snake and dense phases, so draw's pulse and blink timing
        // freeze during wind-down.
        this.frameCount++;
        if (this.state == STATE_DENSE) {
            // Closes half the remaining gap per tick. From 945 toward 1154 the values run 1049,
            // 1101, 1127, 1140, 1147, 1150, 1152, 1153. A gap of 1 halves to 0, so spacing settles
            // within one unit of the target.
            int dx = (this.targetSpacingX - this.spacingX) / 2;
            int dy = (this.targetSpacingY - this.spacingY) / 2;
            this.spacingX += dx;
            this.spacingY += dy;
        }
        if (this.state == STATE_DENSE) {
            // Every 5 ticks the head marks its cell cleared and moves to the next non-empty index
            // in row-major order. When nothing follows it, the head wraps to index 3, the cell
            // onHit puts it on when this phase begins.
            this.stepTimer--;
            if (this.stepTimer == 0) {
                this.stepTimer = 5;
                int prevHead = this.headIndex;
                grid[this.headIndex] = 3;
                int i;
                for (i = this.headIndex + 1; i < grid.length; i++) {
                    if (grid[i] != 0) {
                        this.headIndex = i;
                        break;
                    }
                }
                if (prevHead == this.headIndex) {
                    this.headIndex = 3;
                }
                grid[this.headIndex] = 2;
            }
        } else if (this.state == STATE_SNAKE) {
            this.stepTimer--;
            if (this.stepTimer == 0) {
                // The step period shortens from 30 to 25 ticks once more than two-thirds of the
                // cells are cleared.
                this.stepTimer = this.isDense() ? 25 : 30;
                if (this.spawnCooldown > 0) {
                    this.spawnCooldown--;
                }
                if (this.placedCount > 0) {
                    // target counts down over code-3 cells, so a target of k picks the k-th
                    // cleared cell in row-major order. For example, with placedCount 3 and target
                    // 2, the head moves to the second cleared cell.
                    int target = random.nextInt() % this.placedCount + 1;
                    for (int i = 0; i < grid.length; i++) {
                        if (grid[i] == 3 && --target == 0) {
                            grid[i] = 2;
                            // Before the board is dense, a jump undoes progress: the old head cell
                            // reverts to uncleared and placedCount drops. Once dense, the old cell
                            // becomes cleared instead, so the count is unchanged.
                            if (!this.isDense()) {
                                grid[this.headIndex] = 1;
                                this.placedCount--;
                            } else {
                                grid[this.headIndex] = 3;
                            }
                            this.headIndex = i;
                            // Resetting phaseTimer right after a jump means the next burst begins
                            // about 25 ticks later, when the countdown drops below 6.
                            this.phaseTimer = this.isDense() ? 25 : 30;
                            break;
                        }
                    }
                } else {
                    // With no cleared cells there is nowhere for the head to jump, so it stays
                    // put.
                    this.spawnCooldown = 0;
                }
            }
        }
        PooledPoint p = PooledPoint.obtain();
        setHeadPosition(p);
        // The camera moves by Renderer.easeStep of the gap plus one eightieth of it. For example,
        // a gap of 8000 adds an extra 100.
        int dx = this.canvas.shipPos.x - p.x;
        origin.x += (dx = Renderer.sign(dx) + dx / 80);
        p.recycle();
        // Limits the centre so the board stays inside ±5000. With spacingX 945 the limit is 5000 -
        // 3780 = 1220; at the dense target of 1154 it is only 384.
        int half = 0x1388 - this.spacingX * 8 / 2;
        origin.x = Renderer.clamp(origin.x, -half, half);
        this.moveTimer--;
        if (this.moveTimer == 0) {
            // toggle starts true, so the first target is 0x1312, then 0x18cb, alternating.
            this.targetScroll = this.toggle ? 0x1312 : 0x18cb;
            this.toggle = !this.toggle;
            // In the snake phase, once more than two-thirds of the cells are cleared, targets swap
            // every 30 ticks instead of 60 and sit 0x3d0 higher.
            if (this.isDense() && this.state != STATE_DENSE) {
                this.moveTimer = 0x1e;
                this.targetScroll += 0x3d0;
            } else {
                this.moveTimer = 0x3c;
            }
        }
        // Moves one fifth of the remaining gap per tick; for example, a gap of 1000 moves 200.
        origin.y += (this.targetScroll - origin.y) / 5;
        this.phaseTimer--;
        switch (this.state) {
            case STATE_SNAKE:
                // Fires on each tick while the countdown runs from 5 to 0. slot works out to -1,
                // 1, 0, -1, 1, 0, so shots go left, right, centre, twice. They are spread 320
                // apart, or 960 once dense.
                if (this.phaseTimer < 6) {
                    p = PooledPoint.obtain();
                    this.setHeadPosition(p);
                    int spread = this.isDense() ? 0x3c0 : 0x140;
                    int slot = (this.phaseTimer + 1) % 3 - 1;
                    p.x += slot * spread;
                    // Once dense, even countdown values fire kind 2 and odd ones kind 1.
                    this.canvas.addBullet(p, this.isDense() && (this.phaseTimer & 1) == 0 ? 2 : 1);
                    if (this.phaseTimer == 0) {
                        this.phaseTimer = 0x1e;
                    }
                }
                break;

            case STATE_DENSE:
                // Fires kind 2 every 10 ticks from a random column. The source is the lowest row
                // that is non-empty in the template, not in the live grid. onHit sets phaseTimer
                // to 1, so the first shot comes on the tick after entering this phase.
                if (this.phaseTimer == 0) {
                    int col = random.nextInt() % 8;
                    p = PooledPoint.obtain();
                    for (int row = 7; row >= 0; row--) {
                        if (pathPattern[(row << 3) + col] != 0) {
                            this.setCellPosition(p, col, row);
                            break;
                        }
                    }
                    this.canvas.addBullet(p, 2);
                    this.phaseTimer = 10;
                }
                break;
        }
    }

    /** @return the world-pixel x of the leftmost column for a board centred at {@code centerX}. */
    private int cellToScreenX(int centerX) {
        // Gives the same x that setCellPosition gives column 0. draw and tryPlace step from it by
        // spacingX per column.
        return centerX + spacingX / 2 - 4 * spacingX;
    }

    /** @return the world-pixel y of the first row for a board centred at {@code centerY}. */
    private int cellToScreenY(int centerY) {
        // Gives the same y that setCellPosition gives row 0. tryPlace subtracts spacingY per row.
        return centerY + 4 * spacingY - spacingY / 2;
    }

    /**
     * Renders each grid cell as a sprite frame chosen by its state code.
     * Uncleared cells cycle through frames 0..3 per row, offset by
     * {@link #frameCount}; the head tile blinks while {@link #stepTimer}
     * is below 10 with cells cleared, or above 30.
     *
     * @param g target painting surface
     */
    public final void draw(Painter g) {
        PooledPoint p = PooledPoint.obtain();
        // Converts the column 0, row 0 centre once, then steps in screen units instead of
        // converting each cell.
        this.canvas.projectXY(this.cellToScreenX(origin.x),
                (this.cellToScreenY(origin.y)), p);
        int sx = p.x;
        int sy = p.y;
        // Halving frameCount changes frames every other tick, and the per-row increment staggers
        // rows. For example, frameCount 6 gives pulse 3 for row 0 and 0 for row 1.
        int pulse = (this.frameCount >> 1) % 4;
        int stepX = this.canvas.toScreenX(this.spacingX);
        int stepY = this.canvas.toScreenHeight(this.spacingY);
        int idx = 0;
        for (int row = 0; row < 8; row++) {
            for (int col = 0; col < 8; col++) {
                int v = grid[idx];
                // Code 0 matches no case, so empty cells draw nothing but still advance sx.
                switch (v) {
                    case 1:
                        Renderer.drawSpriteCentered(g, 0x2f, pulse, sx, sy);
                        break;

                    case 3:
                        Renderer.drawSpriteCentered(g, 0x2f, 4, sx, sy);
                        break;

                    case 2:
                        boolean headVisible = true;
                        // Just before a head step (stepTimer below 10, once any cell is cleared),
                        // the head is hidden on even frames. While stepTimer is above 30, which
                        // follows onHit's reload to 90, it is hidden four frames out of every
                        // eight.
                        if (this.placedCount > 0 && this.stepTimer < 10
                                && (this.frameCount & 1) == 0) {
                            headVisible = false;
                        }
                        if (this.stepTimer > 30 && (this.frameCount >> 2 & 1) == 0) {
                            headVisible = false;
                        }
                        if (headVisible) {
                            Renderer.drawSpriteCentered(g, 0x2f, 5, sx, sy);
                        }
                        break;
                }
                idx++;
                sx += stepX;
            }
            sx = p.x;
            sy += stepY;
            pulse++;
            if (pulse >= 4) {
                pulse = 0;
            }
        }
        p.recycle();
    }

    /**
     * Shared body for {@link #canPlaceSmall}, {@link #canPlaceLarge} and
     * {@link #canPlaceXLarge}. Finds the column touched by {@code pos.x},
     * then scans its rows from 7 down to 0 for the first uncleared or head
     * cell under the probe, and routes a hit into {@link #onHit}.
     *
     * @param pos          probe world-pixel position
     * @param halfW        horizontal probe half-width
     * @param halfH        vertical probe half-width (only used when {@code extended})
     * @param extended     {@code true} when the probe is also tested on the y axis
     * @return {@code true} when a cell was hit, {@code false} otherwise
     */
    private boolean tryPlace(PooledPoint pos, int halfW, int halfH, boolean extended) {
        // Once the ending phase starts, no probe hits, and onHit cannot be re-entered.
        if (this.state >= STATE_ENDING) {
            return false;
        }
        int mapX = this.cellToScreenX(origin.x);
        int mapY = this.cellToScreenY(origin.y);
        // The probe counts only if it comes within 419 of column 0 or column 7. Those are the
        // centres mapX and mapX + 7 * spacingX, so 419 acts as a half-cell margin.
        boolean inX = !(pos.x + halfW < mapX - 419
                || pos.x - halfW > mapX + 7 * this.spacingX + 419);
        if (!inX) {
            return false;
        }
        if (extended) {
            // The lower bound reaches to row 7's centre and subtracts halfH. The upper bound
            // compares pos.y alone against row 0 plus 558.
            boolean inY = !(pos.y + halfH < mapY - 7 * this.spacingY
                    || pos.y > mapY + 558);
            if (!inY) {
                return false;
            }
        }
        int hitCol = -1;
        // When the probe touches two columns, the lower-indexed one takes the hit.
        for (int c = 0; c < 8; c++) {
            int wx = mapX + c * this.spacingX;
            if (Display.rangesTouch(pos.x, wx, halfW, 419)) {
                hitCol = c;
                break;
            }
        }
        if (hitCol == -1) {
            return false;
        }
        // Scanning from row 7 makes the lowest live cell in the column take the hit. Cleared and
        // empty cells are skipped, so probes pass through them. Without extended, y is never
        // tested, and any probe in the column's x band hits its lowest live cell.
        for (int r = 7; r >= 0; r--) {
            int idx = (r << 3) + hitCol;
            int code = grid[idx];
            if (code != 1 && code != 2) {
                continue;
            }
            int wx = mapX + hitCol * this.spacingX;
            if (!Display.rangesTouch(pos.x, wx, halfW, 419)) {
                continue;
            }
            int wy = mapY - r * this.spacingY;
            if (extended && !Display.rangesOverlap(pos.y, wy, halfH, 558)) {
                continue;
            }
            // onHit returns true in both branches, so any cell that reaches here counts as a hit.
            return this.onHit(idx, wx, wy);
        }
        return false;
    }

    /**
     * Resolves a confirmed cell hit at index {@code cellIdx} world position
     * ({@code wx},{@code wy}). Uncleared cells ({@code 1}) become cleared
     * ({@code 3}) with an effect, and clearing all but one cell enters
     * {@link #STATE_DENSE}. A head tile ({@code 2}) hit delays the head
     * unless all but one cell are cleared, in which case the ending phase
     * starts with a large score bonus.
     */
    private boolean onHit(int cellIdx, int wx, int wy) {
        int code = grid[cellIdx];
        // Code 1 becomes cleared. When the count reaches cellCount - 1, only the head is left: the
        // dense phase starts with the head moved to index 3, wider target spacing, a 5-tick step
        // and a shot on the next tick.
        if (code == 1) {
            grid[cellIdx] = 3;
            this.canvas.addSprite(wx, wy, false);
            this.placedCount++;
            if (this.placedCount == this.cellCount - 1) {
                this.state = STATE_DENSE;
                grid[this.headIndex] = 3;
                this.headIndex = 3;
                grid[this.headIndex] = 2;
                this.targetSpacingX = 0x482;
                this.targetSpacingY = 0x301;
                this.stepTimer = 5;
                this.phaseTimer = 1;
            }
            return true;
        }
        // tryPlace passes only codes 1 and 2, so this is a head hit. Before the board is fully
        // cleared, stepTimer 90 pauses the head, and draw blinks it for the first 60 of those
        // ticks. Otherwise the head cell is cleared and the 80-tick wind-down begins.
        if (this.placedCount < this.cellCount - 1) {
            this.stepTimer = 90;
        } else {
            this.state = STATE_ENDING;
            this.endTimer = 80;
            grid[this.headIndex] = 3;
            this.canvas.addScore(100000);
            this.canvas.showScore(origin, 100000);
        }
        return true;
    }

    /** {@inheritDoc} dispatches to {@link #tryPlace} with the small-tier probe. */
    public final boolean canPlaceSmall(PooledPoint pos) {
        // The small probe tests x only, with a half-width of 160.
        return this.tryPlace(pos, 160, 0, false);
    }

    /** {@inheritDoc} dispatches to {@link #tryPlace} with the large-tier probe. */
    public final boolean canPlaceLarge(PooledPoint pos) {
        // The large probe keeps the 160 half-width and adds a y test with a half-height of 1000.
        return this.tryPlace(pos, 160, 1000, true);
    }

    /** {@inheritDoc} dispatches to {@link #tryPlace} with the xlarge-tier probe. */
    public final boolean canPlaceXLarge(PooledPoint pos) {
        // The xlarge probe widens the horizontal half-width to 260 and keeps the y test.
        return this.tryPlace(pos, 260, 1000, true);
    }

    /**
     * @return {@code true} until the scene has either
     *         {@link #STATE_ENDING started winding down} or {@link #STATE_FINISHED finished}.
     */
    public final boolean isPlaying() {
        return this.state != STATE_ENDING && this.state != STATE_FINISHED;
    }

    /** @return {@code true} while the wind-down phase is in progress. */
    public final boolean isClosing() {
        return this.state == STATE_ENDING;
    }

    /** @return {@code true} once the wind-down phase has completed. */
    public final boolean isFinished() {
        return this.state == STATE_FINISHED;
    }
}
