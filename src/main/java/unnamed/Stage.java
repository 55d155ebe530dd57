/*
 * Runs one 8 by 8 board in which grid holds 0 for empty, 1 for an unconverted cell, 2 for the
 * single head and 3 for a converted cell, while placedCount tracks how many cells hold 3. Hits
 * arrive through onTap, onRelease and onDrag, which call tryPlace to turn 1s into 3s. tick moves
 * the head, drifts the board toward the host anchor and calls host.place on timers, and paint
 * draws the grid. phase goes from 0 to 1 once every cell but the head is converted, to 2 when the
 * head is then hit, and to 3 when the fade ends. grid and sharedPoint are static, so every
 * instance, and for sharedPoint every Engine, shares them.
 */
package unnamed;

public final class Stage extends Engine {

    /**
     * Starting layout that reset copies into grid, indexed row * 8 + column; reset makes the last
     * cell equal to 2 the head.
     */
    private static final byte[] spawnPattern = {0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 1, 1, 1, 1, 0, 0, 0, 1, 1, 2, 1, 1, 1, 0, 1, 1, 0, 1, 1, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 1, 0, 1, 1, 0, 1, 0, 1, 0, 0, 0, 0, 0, 0, 1, 0, 1, 0, 0, 0, 0, 1, 0};
    /**
     * Counts ticks in phases 0 and 1; paint uses it for sprite frames and blinking.
     */
    private int frameCount;
    /**
     * Number of nonzero cells in the starting layout, head included, counted by reset.
     */
    private int cellCount;
    private int headIndex;
    /**
     * Ticks until the head next moves; tryPlace sets it to 90 when the head is hit early, and
     * paint blinks the head while it is above 30.
     */
    private int stepTimer;
    /**
     * Cell width in world units, with stepY the row height; both ease toward targetStepX and
     * targetStepY in phase 1 and grow every tick in phase 2.
     */
    private int stepX;
    private int stepY;
    private int targetStepX;
    private int targetStepY;
    /**
     * Number of cells holding 3 in phase 0: tryPlace adds one per converted cell and tick removes
     * one when the head jumps outside late game.
     */
    private int placedCount;
    private int cooldown;
    private int phase;
    /**
     * Counts down every tick in phases 0 and 1 toward the next host.place call.
     */
    private int actionTimer;
    private int moveTimer;
    /**
     * Value that sharedPoint.y eases toward; it alternates between two values, with 976 added in
     * late phase 0.
     */
    private int beatTarget;
    private boolean beatFlag;
    /**
     * Ticks left in phase 2, set to 80 when the head is hit last.
     */
    private int fadeTimer;
    private static final byte[] grid = new byte[64];
    /**
     * Cells cleared during phase 2; reaching cellCount ends the fade early.
     */
    private int hitCount;

    public Stage(final Level host) {
        super(host);
    }
    
    /**
     * Restores the starting board and timers; the counting loop must follow the arraycopy because
     * it reads grid, not spawnPattern.
     */
    protected final void reset() {
        System.arraycopy(Stage.spawnPattern, 0, Stage.grid, 0, Stage.spawnPattern.length);
        this.stepTimer = 30;
        this.moveTimer = 60;
        this.targetStepX = 945;
        this.targetStepY = 630;
        this.frameCount = 0;
        this.stepX = 945;
        this.stepY = 630;
        // Moves the board center, which every Engine subclass reads through this same static
        // point.
        Engine.sharedPoint.set(0, 11718);
        this.beatTarget = 6347;
        this.beatFlag = true;
        this.placedCount = 0;
        this.cellCount = 0;
        this.phase = 0;
        for (int i = 0; i < Stage.grid.length; ++i) {
            byte cell;
            if ((cell = Stage.grid[i]) != 0) {
                ++this.cellCount;
            }
            if (cell == 2) {
                this.headIndex = i;
            }
        }
        this.actionTimer = 30;
        this.hitCount = 0;
    }

    /**
     * Multiplies before dividing, so with 30 cells 2 * 30 / 3 = 20 and late game starts at 21
     * converted cells.
     */
    private boolean isLateGame() {
        if (this.placedCount > 2 * this.cellCount / 3) {
            return true;
        }
        return false;
    }

    /**
     * Writes a cell's world center into point, centred on sharedPoint: with stepX 100, column 0
     * lands at x - 350 and column 7 at x + 350, while row 0 sits 3.5 steps above y and row 7 3.5
     * steps below.
     */
    private void setCellPosition(Point2D point, int column, int row) {
        point.x = Engine.sharedPoint.x + this.stepX / 2 - (4 - column) * this.stepX;
        point.y = Engine.sharedPoint.y + (4 - row) * this.stepY - this.stepY / 2;
    }

    /**
     * Splits headIndex into row = index / 8 and column = index - row * 8, so 19 gives row 2,
     * column 3.
     */
    private void positionAtHead(final Point2D point) {
        int row;
        this.setCellPosition(point, this.headIndex - ((row = this.headIndex / 8) << 3), row);
    }

    /**
     * Phases 0 and 1 share the movement code, phase 2 dissolves the board and phase 3 does
     * nothing.
     */
    public final void tick(final int time) {
        switch (this.phase) {
            case 0: case 1: {
                ++this.frameCount;
                if (this.phase == 1) {
                    // Closes half the gap per tick; integer halving stalls at a gap of 1, so going
                    // from 945 toward 1154 stepX stops at 1153.
                    this.stepX += (this.targetStepX - this.stepX) / 2;
                    this.stepY += (this.targetStepY - this.stepY) / 2;
                }
                if (this.phase == 1) {
                    // In phase 1 the head walks forward every 5 ticks and leaves a 3 behind; if no
                    // occupied cell follows it, it wraps to index 3.
                    if (--this.stepTimer == 0) {
                        this.stepTimer = 5;
                        final int previousHead = this.headIndex;
                        Stage.grid[this.headIndex] = 3;
                        int i;
                        for (i = this.headIndex + 1; i < Stage.grid.length; ++i) {
                            if (Stage.grid[i] != 0) {
                                this.headIndex = i;
                                break;
                            }
                        }
                        if (previousHead == this.headIndex) {
                            this.headIndex = 3;
                        }
                        Stage.grid[this.headIndex] = 2;
                    }
                } else if (this.phase == 0 && --this.stepTimer == 0) {
                    // Phase 0: every 30 ticks, or 25 in late game, the head jumps to a random
                    // converted cell.
                    this.stepTimer = (this.isLateGame() ? 25 : 30);
                    if (this.cooldown > 0) {
                        --this.cooldown;
                    }
                    if (this.placedCount > 0) {
                        // remaining picks the n-th cell holding 3, from 1 to placedCount, so the
                        // scan relies on placedCount matching the number of 3s.
                        int remaining = Engine.random.nextInt() % this.placedCount + 1;
                        for (int cell = 0; cell < Stage.grid.length; ++cell) {
                            if (Stage.grid[cell] == 3 && --remaining == 0) {
                                Stage.grid[cell] = 2;
                                // Outside late game the old head reverts to 1 and the count drops
                                // by one; in late game it becomes 3, so the count of 3s is
                                // unchanged.
                                if (!this.isLateGame()) {
                                    Stage.grid[this.headIndex] = 1;
                                    --this.placedCount;
                                }
                                else {
                                    Stage.grid[this.headIndex] = 3;
                                }
                                this.headIndex = cell;
                                // Restarts the place countdown so a burst follows each jump.
                                this.actionTimer = (this.isLateGame() ? 25 : 30);
                                break;
                            }
                        }
                    }
                    else {
                        this.cooldown = 0;
                    }
                }
                final Point2D head = Point2D.obtain();
                this.positionAtHead(head);
                // Chases the host anchor by 1/80 of the horizontal gap plus the sign term, which
                // keeps it moving once the division gives 0 for gaps under 80; a gap of 800 gives
                // 10 plus that term.
                final int shift = DigitFont.sign(this.host.anchor.x - head.x) + (this.host.anchor.x - head.x) / 80;
                Engine.sharedPoint.x += shift;
                head.release();
                // Keeps the board's four-cell half width inside plus or minus 5000: stepX 945
                // gives 5000 - 3780 = 1220.
                final int limit = 5000 - (this.stepX << 3) / 2;
                Engine.sharedPoint.x = DigitFont.clamp(Engine.sharedPoint.x, -limit, limit);
                // Every 60 ticks, or 30 in late phase 0, beatTarget swaps between its two values.
                if (--this.moveTimer == 0) {
                    this.beatTarget = (this.beatFlag ? 4882 : 6347);
                    this.beatFlag = !this.beatFlag;
                    if (this.isLateGame() && this.phase != 1) {
                        this.moveTimer = 30;
                        this.beatTarget += 976;
                    }
                    else {
                        this.moveTimer = 60;
                    }
                }
                // Closes a fifth of the vertical gap per tick, so a gap of 1000 moves 200.
                Engine.sharedPoint.y += (this.beatTarget - Engine.sharedPoint.y) / 5;
                --this.actionTimer;
                switch (this.phase) {
                    case 0: {
                        // The last six ticks of each countdown place one item per tick beside the
                        // head: side runs -1, 1, 0, -1, 1, 0 as actionTimer goes from 5 to 0,
                        // times spread. Late game uses type 2 at actionTimer 4, 2 and 0 and type 1
                        // otherwise.
                        if (this.actionTimer < 6) {
                            final Point2D target = Point2D.obtain();
                            this.positionAtHead(target);
                            final int spread = this.isLateGame() ? 960 : 320;
                            final int side = (this.actionTimer + 1) % 3 - 1;
                            target.x += side * spread;
                            this.host.place(target, this.isLateGame() && (this.actionTimer & 0x1) == 0x0 ? 2 : 1);
                            if (this.actionTimer == 0) {
                                this.actionTimer = 30;
                                break;
                            }
                            break;
                        }
                        break;
                    }
                    case 1: {
                        // In phase 1 a type 2 item is placed every 10 ticks at a random column.
                        if (this.actionTimer == 0) {
                            int column = Engine.random.nextInt() % 8;
                            final Point2D target = Point2D.obtain();
                            // Lowest occupied cell of the original pattern in this column
                            for (int row = 7; row >= 0; --row) {
                                if (Stage.spawnPattern[(row << 3) + column] != 0) {
                                    this.setCellPosition(target, column, row);
                                    break;
                                }
                            }
                            this.host.place(target, 2);
                            this.actionTimer = 10;
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            case 2: {
                // Phase 2 shifts and enlarges the board every tick and clears one random occupied
                // cell, trying up to 20 spots.
                --this.fadeTimer;
                if (this.fadeTimer == 0 || this.hitCount == this.cellCount) {
                    this.phase = 3;
                }
                Engine.sharedPoint.y -= 100;
                Engine.sharedPoint.x += 30;
                this.stepX += 6;
                this.stepY += 4;
                for (int attempt = 0; attempt < 20; ++attempt) {
                    final int column = Engine.random.nextInt() % 8;
                    final int row = Engine.random.nextInt() % 8;
                    if (Stage.grid[(row << 3) + column] != 0) {
                        Stage.grid[(row << 3) + column] = 0;
                        ++this.hitCount;
                        final Point2D burst = Point2D.obtain();
                        this.setCellPosition(burst, column, row);
                        this.host.fire(burst.x, burst.y, false);
                        burst.release();
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * World x of column 0, equal to setCellPosition's result for column 0.
     */
    private int toScreenX(final int x) {
        return x + this.stepX / 2 - 4 * this.stepX;
    }

    /**
     * World y of row 0, equal to setCellPosition's result for row 0.
     */
    private int toScreenY(final int y) {
        return y + 4 * this.stepY - this.stepY / 2;
    }
    
    /**
     * Projects only the first cell, then steps by the scaled cell size across each row and down
     * each column.
     */
    public final void paint(final Painter painter) {
        final Point2D origin = Point2D.obtain();
        this.host.project(this.toScreenX(Engine.sharedPoint.x), this.toScreenY(Engine.sharedPoint.y), origin);
        int x = origin.x;
        int y = origin.y;
        int index = 0;
        // Animation frame is frameCount / 2 cycled over 4, bumped once per row so neighbouring
        // rows are out of step.
        int frame = (this.frameCount >> 1) % 4;
        final int cellWidth = this.host.scaleX(this.stepX);
        final int cellHeight = this.host.scaleY(this.stepY);
        for (int row = 0; row < 8; ++row) {
            for (int column = 0; column < 8; ++column) {
                byte cell;
                if ((cell = Stage.grid[index]) != 0) {
                    switch (cell) {
                        case 1: {
                            DigitFont.drawSprite(painter, 47, frame, x, y);
                            break;
                        }
                        case 2: {
                            // The head blinks while waiting to move and after being hit
                            int visible = 1;
                            // The first test flickers the head on alternate frames in the last 9
                            // ticks before a jump, and only if a converted cell exists; the second
                            // covers the 90-tick stall after an early hit, on a 4-frame cycle.
                            if (this.placedCount > 0 && this.stepTimer < 10 && (this.frameCount & 0x1) == 0x0) {
                                visible = 0;
                            }
                            if (this.stepTimer > 30 && ((this.frameCount >> 2) & 0x1) == 0x0) {
                                visible = 0;
                            }
                            if (visible != 0) {
                                DigitFont.drawSprite(painter, 47, 5, x, y);
                            }
                            break;
                        }
                        case 3: {
                            DigitFont.drawSprite(painter, 47, 4, x, y);
                            break;
                        }
                    }
                }
                ++index;
                x += cellWidth;
            }
            x = origin.x;
            y += cellHeight;
            if (++frame >= 4) {
                frame = 0;
            }
        }
        origin.release();
    }
    
    /**
     * Acts on at most one cell and returns true only if one was hit. baseX and baseY are column 0
     * and row 0, reach widens the x tests, height extends the y test and checkY turns the y tests
     * on.
     */
    private boolean tryPlace(final Point2D point, final int reach, final int height, final boolean checkY) {
        if (this.phase >= 2) {
            return false;
        }
        final int baseX = this.toScreenX(Engine.sharedPoint.x);
        final int baseY = this.toScreenY(Engine.sharedPoint.y);
        // Rejects anything outside the board span plus a 419 margin on either side.
        if (point.x + reach < baseX - 419 || point.x - reach > baseX + 7 * this.stepX + 419) {
            return false;
        }
        if (checkY && (point.y + height < baseY - 7 * this.stepY || point.y > baseY + 558)) {
            return false;
        }
        // Takes the leftmost column that ScrollBackground.nearby accepts.
        int column = -1;
        for (int i = 0; i < 8; ++i) {
            final int cellX = baseX + i * this.stepX;
            if (ScrollBackground.nearby(point.x, cellX, reach, 419)) {
                column = i;
                break;
            }
        }
        if (column == -1) {
            return false;
        }
        // Scans upward from row 7, so the hit goes to the first 1 or 2 in the column whose y test
        // passes.
        for (int row = 7; row >= 0; --row) {
            final int index = (row << 3) + column;
            byte cell;
            if ((cell = Stage.grid[index]) == 1 || cell == 2) {
                final int cellX = baseX + column * this.stepX;
                if (!ScrollBackground.nearby(point.x, cellX, reach, 419)) {
                    continue;
                }
                final int cellY = baseY - row * this.stepY;
                if (checkY && !ScrollBackground.overlaps(point.y, cellY, height, 558)) {
                    continue;
                }
                // Converting the second-to-last cell starts phase 1: the head moves to index 3,
                // cells grow toward 1154 by 769, and the head starts walking after 5 ticks.
                if (cell == 1) {
                    Stage.grid[index] = 3;
                    this.host.fire(cellX, cellY, false);
                    ++this.placedCount;
                    if (this.placedCount == this.cellCount - 1) {
                        this.phase = 1;
                        Stage.grid[this.headIndex] = 3;
                        this.headIndex = 3;
                        Stage.grid[this.headIndex] = 2;
                        this.targetStepX = 1154;
                        this.targetStepY = 769;
                        this.stepTimer = 5;
                        this.actionTimer = 1;
                    }
                }
                else if (this.placedCount < this.cellCount - 1) {
                    this.stepTimer = 90;
                }
                else {
                    this.phase = 2;
                    this.fadeTimer = 80;
                    Stage.grid[this.headIndex] = 3;
                    this.host.addScore(100000);
                    this.host.finish(Engine.sharedPoint, 100000);
                }
                return true;
            }
        }
        return false;
    }

    public final boolean onTap(final Point2D point) {
        // Tap uses reach 160 and a height of 1000.
        return this.tryPlace(point, 160, 1000, true);
    }

    public final boolean onRelease(final Point2D point) {
        // Release ignores y entirely.
        return this.tryPlace(point, 160, 0, false);
    }

    public final boolean onDrag(final Point2D point) {
        // Drag widens the reach to 260.
        return this.tryPlace(point, 160 + 100, 1000, true);
    }

    public final boolean isActive() {
        // True in phases 0 and 1.
        if (this.phase != 2 && this.phase != 3) {
            return true;
        }
        return false;
    }

    public final boolean isFailing() {
        // True only during the phase 2 fade.
        if (this.phase == 2) {
            return true;
        }
        return false;
    }

    public final boolean isWinning() {
        // True once the fade has finished.
        if (this.phase == 3) {
            return true;
        }
        return false;
    }
}
