/*
 * Runs a multi-phase enemy fight whose body is two grids of destructible cells: a 4x4 grid with a
 * moving highlight, and a 3x3 grid that fires beams. update drives a state machine. State 0 lowers
 * the enemy into place and 1 follows a looping waypoint pattern firing broadsides. Clearing every
 * 4x4 cell starts 2, which pulses the cell size and fires paired shots and beams; 3 dives down and
 * back firing volleys. Clearing every 3x3 cell starts 4, which scores and spawns sprites, and 5
 * marks the end. The canPlace methods test a point against the live cells of the grid for the
 * current state and remove the one hit, using the same cell size and Scene.origin that update
 * moves.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class BattleScreen extends Scene
{
    /**
     * Current cell width and height, which scale the grid layout, the shot origins and the hit
     * tests.
     */
    private int cellW;
    private int cellH;
    private int targetW;
    private int targetH;
    /**
     * 3x3 grid cells at bit row*3+col; starts at -1, so only the low nine bits matter.
     */
    private int bitsB;
    /**
     * 4x4 grid cells at bit row*4+col; only the low sixteen bits are checked.
     */
    private int bitsA;
    /**
     * Phase 0 to 5, changed only through setState.
     */
    private int state;
    /**
     * Cell found by the last successful tryTarget, read by tryFire to clear its bit.
     */
    private int lastRow;
    private int lastCol;
    /**
     * Alternates 0 and 1, so the paired shots in state 2 come from columns 0 and 2, then 1 and 3.
     */
    private int side;
    /**
     * Countdown in state 1 from 1200 to the next waypoint.
     */
    private int timer;
    /**
     * Waypoint that Scene.origin eases toward; in states 2 and 3 its y of 7000 is the resting
     * height.
     */
    private PooledPoint target;
    /**
     * Waypoint index 0 to 5 into the PATTERN pairs; pattern % 3 also picks the bullet type.
     */
    private int pattern;
    /**
     * While positive, set 3x3 cells draw beams and isClear can return true.
     */
    private int cooldown;
    private int firedMask;
    /**
     * Pulses counted once charges reach 0; every fourth one resets it and adds to streak instead
     * of starting a beam burst.
     */
    private int hits;
    private int streak;
    /**
     * Shrink phases left before hits start counting; each arrival at width 1650 spends one.
     */
    private int charges;
    /**
     * Countdown in state 4 before the finish state.
     */
    private int timerA;
    /**
     * Per-cell highlight level 0 to 2 for the 4x4 sweep, faded on every grid step.
     */
    private int[] reached;
    /**
     * Sweep position and direction; row bounces between 0 and 3, and col advances at each row
     * bounce.
     */
    private int col;
    private int row;
    private int dirX;
    private int dirY;
    /**
     * Time accumulated toward the next grid step at 140.
     */
    private int tick;
    /**
     * Faded together with reached; a cell with bit 0 set draws frame 4.
     */
    private int[] flags;
    /**
     * Set to 1 when a new waypoint is taken. updateMotion holds still while it is set, and
     * updateCombo fires the full broadside and clears it.
     */
    private int flag;
    /**
     * Vertical step in state 3, applied twice per frame; starts at -50 and flips sign at y 3000.
     */
    private int speed;
    /**
     * Gap between state 3 volleys, reset to 200 after each one.
     */
    private int delay;
    /**
     * Six (x, y) waypoints read in pairs by updateMotion.
     */
    private static final int[] PATTERN = new int[] { 3000, 8000, 3000, 6000, 0, 7000, -3000, 8000, -3000, 6000, 0, 7000 };
    /**
     * Frames since the last paired shot or size reversal in state 2; a pair fires on the fifth.
     */
    private int frames;
    
    public BattleScreen(final LevelScreen level) {
        super(level);
    }
    
    @Override
    public final void draw(final Painter painter) {
        // Cells are laid out around the projected origin, with screen steps taken from the current
        // cell size; the pooled point is recycled at the end.
        final PooledPoint center = PooledPoint.obtain();
        final int stepX = this.canvas.toScreenX(this.cellW);
        final int stepY = this.canvas.toScreenHeight(this.cellH);
        this.canvas.projectPoint(Scene.origin, center);
        // firedMask is rebuilt every frame and also read by isClear, so render must run before
        // hit tests to keep beams in sync.
        this.firedMask = 0;
        int y = center.y + stepY;
        // Rows 2 down to 0 move up the screen from one step below centre. In each column the first
        // set cell met is therefore the one with the highest row index, and only it gets a beam.
        for (int i = 2; i >= 0; --i) {
            int x = center.x - stepX;
            for (int j = 0; j < 3; ++j) {
                if (this.isFlagSetB(i, j)) {
                    if (this.cooldown > 0 && (this.firedMask & 1 << j) == 0x0) {
                        // beam drawn from the cell down to the bottom of the screen
                        int beamY = y;
                        final int screenHeight = Renderer.instance.getHeight();
                        final int frameHeight = Renderer.spriteHeight(48);
                        // The beam head cycles frames 16 to 18 with the tick count; the body uses
                        // the frame three higher, repeated one sprite height at a time until past
                        // the screen bottom.
                        int frame = 16 + this.canvas.ticks % 3;
                        Renderer.drawSpriteAnchored(painter, 48, frame, x, beamY, Graphics.HCENTER | Graphics.VCENTER);
                        frame += 3;
                        while (beamY < screenHeight) {
                            beamY += frameHeight;
                            Renderer.drawSpriteAnchored(painter, 48, frame, x, beamY, Graphics.HCENTER | Graphics.VCENTER);
                        }
                        this.firedMask |= 1 << j;
                    }
                    else {
                        Renderer.drawSpriteAnchored(painter, 48, 15, x, y, Graphics.HCENTER | Graphics.VCENTER);
                    }
                }
                x += stepX;
            }
            y -= stepY;
        }
        int cellY = center.y - stepY * 3 / 2;
        for (int k = 0; k < 4; ++k) {
            int cellX = center.x - stepX * 3 / 2;
            for (int l = 0; l < 4; ++l) {
                final int index = (k << 2) + l;
                // Live cells use frame 3 and dead ones frame 7, each lowered by the highlight
                // level; for example, a dead cell at reached 2 draws frame 5.
                int cellFrame = (this.isFlagSetA(k, l) ? 3 : 7) - this.reached[index];
                if ((this.flags[index] & 0x1) != 0x0) {
                    cellFrame = 4;
                }
                Renderer.drawSpriteAnchored(painter, 48, cellFrame, cellX, cellY, Graphics.HCENTER | Graphics.VCENTER);
                cellX += stepX;
            }
            cellY += stepY;
        }
        // Fixed pieces around the grids: one above, two below at half a step from centre, and
        // three on each side two and a half steps out.
        Renderer.drawSpriteAnchored(painter, 48, 0, center.x, center.y - (stepY << 1), Graphics.HCENTER | Graphics.VCENTER);
        final int halfStepX = stepX / 2;
        final int bottomY = center.y + (stepY << 1);
        Renderer.drawSpriteAnchored(painter, 48, 14, center.x - halfStepX, bottomY, Graphics.HCENTER | Graphics.VCENTER);
        Renderer.drawSpriteAnchored(painter, 48, 14, center.x + halfStepX, bottomY, Graphics.HCENTER | Graphics.VCENTER);
        final int sideOffset = stepX * 5 / 2;
        final int rightX = center.x + sideOffset;
        Renderer.drawSpriteAnchored(painter, 48, 11, rightX, center.y - stepY, Graphics.HCENTER | Graphics.VCENTER);
        Renderer.drawSpriteAnchored(painter, 48, 12, rightX, center.y, Graphics.HCENTER | Graphics.VCENTER);
        Renderer.drawSpriteAnchored(painter, 48, 13, rightX, center.y + stepY, Graphics.HCENTER | Graphics.VCENTER);
        final int leftX = center.x - sideOffset;
        Renderer.drawSpriteAnchored(painter, 48, 8, leftX, center.y - stepY, Graphics.HCENTER | Graphics.VCENTER);
        Renderer.drawSpriteAnchored(painter, 48, 9, leftX, center.y, Graphics.HCENTER | Graphics.VCENTER);
        Renderer.drawSpriteAnchored(painter, 48, 10, leftX, center.y + stepY, Graphics.HCENTER | Graphics.VCENTER);
        center.recycle();
    }
    
    @Override
    protected final void initialize() {
        // Starts above the resting height 7000 so that state 0 can lower it. Both grids start full
        // with every bit set, and the sweep starts in a corner moving toward higher row and col.
        Scene.origin.set(0, 11718);
        this.target = new PooledPoint();
        this.target.set(Scene.origin.x, 7000);
        this.setSize(1, true);
        this.bitsA = -1;
        this.bitsB = -1;
        this.setState(0);
        this.reached = new int[16];
        this.flags = new int[16];
        this.col = 0;
        this.row = 0;
        this.dirX = 1;
        this.dirY = 1;
        this.hits = 0;
    }
    
    /**
     * Size 1 and 4 share dimensions; when immediate is false only the target changes and update grows
     * cellW/cellH toward it by 42/28 per frame.
     */
    private void setSize(final int size, final boolean immediate) {
        switch (size) {
            case 1:
            case 4: {
                this.targetW = 1230;
                this.targetH = 420;
                break;
            }
            case 2: {
                this.targetW = 1650;
                this.targetH = 700;
                break;
            }
            case 3: {
                this.targetW = 2448;
                this.targetH = 1232;
                break;
            }
        }
        if (immediate) {
            this.cellW = this.targetW;
            this.cellH = this.targetH;
        }
    }
    
    /**
     * Equals origin.y minus 1.5 cell heights, the same edge tryFire uses as the 4x4 scan start.
     */
    private int getBaseY() {
        return Scene.origin.y + this.cellH * 3 / 2 - 3 * this.cellH;
    }
    
    /**
     * Column 0 sits 1.5 cells left of origin.x, so columns 0 to 3 are centred on it.
     */
    private int getColumnX(final int column) {
        return Scene.origin.x - this.cellW * 3 / 2 + column * this.cellW;
    }
    
    /**
     * Fires one bullet from each column set in columnMask, at the base line with rise subtracted
     * from y.
     */
    private void shootBroadside(final int rise, final int type, final int columnMask) {
        new StringBuffer().append("I>qtShootBroad start ").append(type).append(", ").append(columnMask).toString();
        for (int i = 0; i < 4; ++i) {
            // columnMask covers four columns; 15 fires from all, 6 from the middle two.
            if ((columnMask & 1 << i) != 0x0) {
                final PooledPoint shot = PooledPoint.obtainAt(this.getColumnX(i), this.getBaseY());
                shot.y -= rise;
                this.canvas.addBullet(shot, type);
            }
        }
    }
    
    /**
     * In state 1, fires the full four-column broadside when updateMotion has just taken a new
     * waypoint. After the increment, pattern % 3 gives the same type as the two-column shot fired
     * near timer 400.
     */
    private void updateCombo(final int frameDelta) {
        if (this.state == 1 && this.flag == 1) {
            switch (this.pattern % 3) {
                case 0: {
                    this.shootBroadside(300, 2, 15);
                    break;
                }
                case 1: {
                    this.shootBroadside(700, 0, 15);
                    break;
                }
                case 2: {
                    this.shootBroadside(700, 1, 15);
                    break;
                }
            }
            this.flag = 0;
        }
        if (this.state == 2) {
            // Counts once per growth, when the width is two steps short of 2196 (cellW 2112) and
            // no charges remain. Hits 1 to 3 start a beam burst of 1000, and the fourth adds to
            // streak.
            if (this.targetW == 2196 && this.targetW - this.cellW == 84 && this.charges <= 0) {
                if (++this.hits == 4) {
                    this.hits = 0;
                    ++this.streak;
                }
                else {
                    this.cooldown = 1000;
                }
            }
            // cooldown also gates beam drawing and isClear, so beams show while it stays
            // positive.
            if (this.cooldown >= 0) {
                this.cooldown -= frameDelta;
            }
            else if (this.streak == 2) {
                this.streak = 0;
                this.changeState(3);
            }
        }
    }
    
    /**
     * State 1 waits while flag is set and otherwise eases origin by a fifth of the gap toward
     * target each frame; state 2 eases by half.
     */
    private void updateMotion(final int frameDelta) {
        switch (this.state) {
            case 1: {
                if (this.flag != 0) {
                    break;
                }
                this.timer -= frameDelta;
                Scene.origin.x += (this.target.x - Scene.origin.x) / 5;
                Scene.origin.y += (this.target.y - Scene.origin.y) / 5;
                // Fires the middle-two-column shot on the frame whose timer is nearest 400. For
                // example, pattern 0 gives case 1 here and, after the step to pattern 1, case 1
                // again in updateCombo.
                if (Math.abs(this.timer - 400) < frameDelta / 2) {
                    switch ((this.pattern + 1) % 3) {
                        case 0: {
                            this.shootBroadside(300, 2, 6);
                            break;
                        }
                        case 1: {
                            this.shootBroadside(700, 0, 6);
                            break;
                        }
                        case 2: {
                            this.shootBroadside(700, 1, 6);
                            break;
                        }
                    }
                }
                if (this.timer > 0) {
                    break;
                }
                // Uses PATTERN entries 2*pattern and 2*pattern+1; pattern wraps after 5.
                this.target.set(BattleScreen.PATTERN[this.pattern << 1], BattleScreen.PATTERN[(this.pattern << 1) + 1]);
                this.timer = 1200;
                if (++this.pattern >= BattleScreen.PATTERN.length / 2) {
                    this.pattern = 0;
                }
                this.flag = 1;
                break;
            }
            case 2: {
                Scene.origin.x += (this.target.x - Scene.origin.x) / 2;
                Scene.origin.y += (this.target.y - Scene.origin.y) / 2;
                break;
            }
        }
    }
    
    @Override
    public final void update(final int frameDelta) {
        // The size animation runs in every state except 3, where it continues only while both
        // dimensions are still below target.
        if (this.state != 3 || (this.cellW < this.targetW && this.cellH < this.targetH)) {
            if (this.cellW != this.targetW) {
                this.cellW += Renderer.sign(this.targetW - this.cellW) * 42;
            }
            if (this.cellH != this.targetH) {
                this.cellH += Renderer.sign(this.targetH - this.cellH) * 28;
            }
            // In state 2 the size ping-pongs between 1650x700 and 2196x1064. From 1230x420, 10
            // steps of 42 and 28 reach 1650x700 together, and 13 more reach 2196x1064, so width
            // and height arrive on the same frame.
            if (this.state == 2) {
                if (Math.abs(this.cellW - this.targetW) < 42) {
                    if (this.targetW == 1650 && this.charges > 0) {
                        --this.charges;
                    }
                    this.targetW = ((this.targetW == 1650) ? 2196 : 1650);
                    this.targetH = ((this.targetH == 700) ? 1064 : 700);
                    this.frames = 0;
                }
                else if (++this.frames == 5) {
                    final PooledPoint shot = PooledPoint.obtainAt(this.getColumnX(this.side), this.getBaseY());
                    shot.y -= 700;
                    this.canvas.addBullet(shot, 1);
                    final PooledPoint otherShot = PooledPoint.obtainAt(this.getColumnX(this.side + 2), this.getBaseY());
                    otherShot.y -= 700;
                    this.canvas.addBullet(otherShot, 1);
                    this.side = 1 - this.side;
                    this.frames = 0;
                }
            }
        }
        switch (this.state) {
            case 0: {
                // Integer division stops closing the gap once it is at most 2, so the test below
                // passes. For example, from 11718 the first frame moves to 10146.
                Scene.origin.y += (7000 - Scene.origin.y) / 3;
                if (Scene.origin.y - 7000 < 3) {
                    this.changeState(1);
                }
                this.updateGrid(frameDelta);
                return;
            }
            case 1: {
                this.updateMotion(frameDelta);
                this.updateGrid(frameDelta);
                this.updateCombo(frameDelta);
                return;
            }
            case 2: {
                this.updateMotion(frameDelta);
                this.updateGrid(frameDelta);
                this.updateCombo(frameDelta);
                return;
            }
            case 3: {
                // Volleys fire only while y is between 4000 and 6500, and the bullet type depends
                // on the direction of travel.
                if (Scene.origin.y > 4000 && Scene.origin.y < 6500) {
                    if ((this.delay -= frameDelta) <= 0) {
                        if (this.speed > 0) {
                            this.shootBroadside(300, 2, 15);
                        }
                        else {
                            this.shootBroadside(700, 1, 15);
                        }
                        this.delay = 200;
                    }
                }
                // speed is added twice, giving 100 per frame. Below 3000 the direction flips, and
                // once y passes target.y the dive ends back in state 2.
                Scene.origin.y += this.speed;
                Scene.origin.y += this.speed;
                if (Scene.origin.y <= 3000) {
                    this.speed = -this.speed;
                }
                if (Scene.origin.y > this.target.y) {
                    Scene.origin.y = this.target.y;
                    this.changeState(2);
                    // These are set after changeState, which resets charges to 2, so the return to
                    // state 2 uses one charge and the large size.
                    this.targetW = 2196;
                    this.targetH = 1064;
                    this.charges = 1;
                }
                return;
            }
            case 4: {
                // Rises 100 per frame and adds a sprite near the origin every fourth tick until
                // timerA runs out.
                Scene.origin.y -= 100;
                if (this.canvas.ticks % 4 == 0) {
                    this.canvas.addSprite(Scene.origin.x + Scene.random.nextInt() % (4 * this.cellW) - 2 * this.cellW, Scene.origin.y + Scene.random.nextInt() % (4 * this.cellH) - 2 * this.cellH, false);
                }
                if ((this.timerA -= frameDelta) <= 0) {
                    this.changeState(5);
                    break;
                }
                break;
            }
        }
    }
    
    /**
     * Every 140 of accumulated time the sweep moves one cell, all highlights fade by one, and the
     * swept cell gets 2 and its four neighbours 1. Because each row bounce shifts col, from (0,0)
     * the sweep goes up column 0, down column 1, and so on, turning back at col 3.
     */
    private void updateGrid(final int frameDelta) {
        this.tick += frameDelta;
        if (this.tick >= 140) {
            this.tick = 0;
            if ((this.row += this.dirY) >= 3 || this.row <= 0) {
                this.dirY = -this.dirY;
                this.col += this.dirX;
            }
            if (this.col >= 3 || this.col <= 0) {
                this.dirX = -this.dirX;
            }
            for (int i = 0; i < this.reached.length; ++i) {
                this.reached[i] = Math.max(this.reached[i] - 1, 0);
                this.flags[i] = Math.max(this.flags[i] - 1, 0);
            }
            this.reached[(this.col << 2) + this.row] = 2;
            if (this.row > 0) {
                this.reached[(this.col << 2) + this.row - 1] = 1;
            }
            if (this.row < 3) {
                this.reached[(this.col << 2) + this.row + 1] = 1;
            }
            if (this.col > 0) {
                this.reached[(this.col - 1 << 2) + this.row] = 1;
            }
            if (this.col < 3) {
                this.reached[(this.col + 1 << 2) + this.row] = 1;
            }
        }
    }
    
    /**
     * Checks x with range 160 and y with range 1000.
     */
    public final boolean canPlaceLarge(final PooledPoint pooledPoint) {
        return this.tryFire(pooledPoint, 160, 1000, true);
    }
    
    /**
     * Same as canPlaceLarge, with the x range widened to 260.
     */
    public final boolean canPlaceXLarge(final PooledPoint pooledPoint) {
        return this.tryFire(pooledPoint, 260, 1000, true);
    }
    
    /**
     * Tests x only, since checkY false skips the y test.
     */
    public final boolean canPlaceSmall(final PooledPoint pooledPoint) {
        return this.tryFire(pooledPoint, 160, 0, false);
    }
    
    /**
     * Finds the first column touching the shot's x, then scans rows bottom to top from startY for
     * the first live cell; the scan moves a cell per row while cellRow counts down, so row cellRow
     * sits at the cellY for index rows-1-cellRow.
     */
    private boolean tryTarget(final PooledPoint pooledPoint, final int rows, final int cols, int x, final int startY, final int rangeX, final int rangeY, final int width, final int height, final boolean checkY) {
        int lastCol = -1;
        for (int j = 0; j < cols; ++j) {
            if (Display.rangesTouch(pooledPoint.x, x, rangeX, width)) {
                lastCol = j;
                break;
            }
            x += this.cellW;
        }
        if (lastCol == -1) {
            return false;
        }
        int cellY = startY;
        int cellRow = rows - 1;
        while (cellRow >= 0) {
            // The 3x3 grid is tested in states 2 and 3, and the 4x4 grid otherwise. On a hit the
            // cell is recorded in lastRow/lastCol and a sprite is added at it.
            if (((this.state == 2 || this.state == 3) ? this.isFlagSetB(cellRow, lastCol) : this.isFlagSetA(cellRow, lastCol)) && Display.rangesTouch(pooledPoint.x, x, rangeX, width) && (!checkY || Display.rangesOverlap(pooledPoint.y, cellY - height / 2, rangeY, height))) {
                this.lastCol = lastCol;
                this.lastRow = cellRow;
                this.canvas.addSprite(x, cellY - height / 2, false);
                return true;
            }
            cellY += this.cellH;
            --cellRow;
        }
        return false;
    }
    
    private boolean tryFire(final PooledPoint pooledPoint, final int rangeX, final int rangeY, final boolean checkY) {
        // In state 1 the 4x4 grid is tested from 1.5 cells left of and above origin, with 450x500
        // cells. Clearing its last live cell starts state 2 with a size target of 1650x700.
        if (this.state == 1 && this.tryTarget(pooledPoint, 4, 4, Scene.origin.x - this.cellW * 3 / 2, Scene.origin.y - this.cellH * 3 / 2, rangeX, rangeY, 450, 500, checkY)) {
            // For example, row 2, column 1 clears bit 9.
            this.bitsA &= ~(1 << this.lastRow * 4 + this.lastCol);
            if ((this.bitsA & 0xFFFF) == 0x0) {
                this.setSize(2, false);
                this.changeState(2);
            }
            return true;
        }
        // In states 2 and 3 the 3x3 grid, starting one cell off origin each way, is tested with
        // 300x400 cells; emptying it starts state 4.
        if ((this.state == 2 || this.state == 3) && this.tryTarget(pooledPoint, 3, 3, Scene.origin.x - this.cellW, Scene.origin.y - this.cellH, rangeX, rangeY, 300, 400, checkY)) {
            this.bitsB &= ~(1 << this.lastRow * 3 + this.lastCol);
            if ((this.bitsB & 0x1FF) == 0x0) {
                this.changeState(4);
            }
            return true;
        }
        return false;
    }
    
    public final boolean isClosing() {
        return this.state == 4;
    }
    
    /**
     * True in states 1, 2 and 3.
     */
    public final boolean isPlaying() {
        return this.state != 4 && this.state != 5 && this.state != 0;
    }
    
    public final boolean isFinished() {
        return this.state == 5;
    }
    
    private boolean isFlagSetA(final int cellRow, final int cellCol) {
        return (this.bitsA & 1 << (cellRow << 2) + cellCol) != 0x0;
    }
    
    /**
     * Sets entry values for the new state; states 0 and 5 need none. Entering 4 also adds and
     * shows 400000 points and gives timerA 6000.
     */
    private void setState(final int n) {
        switch (n) {
            case 1: {
                this.pattern = 0;
                this.timer = 1200;
                this.cooldown = 0;
                this.firedMask = 0;
                this.flag = 0;
                break;
            }
            case 2: {
                this.target.set(0, 7000);
                this.cooldown = 0;
                this.bitsA = 0;
                this.side = 0;
                this.charges = 2;
                break;
            }
            case 3: {
                this.cooldown = 0;
                this.firedMask = 0;
                this.speed = -50;
                this.setSize(3, false);
                this.delay = 200;
                break;
            }
            case 4: {
                this.setSize(4, false);
                this.timerA = 6000;
                this.canvas.addScore(400000);
                this.canvas.showScore(Scene.origin, 400000);
                break;
            }
        }
        this.state = n;
    }
    
    /**
     * Skips re-entry, so entry values are not reset while a state is already active.
     */
    private void changeState(final int n) {
        if (n == this.state) {
            return;
        }
        this.setState(n);
    }
    
    private boolean isFlagSetB(final int cellRow, final int cellCol) {
        return (this.bitsB & 1 << cellRow * 3 + cellCol) != 0x0;
    }
    
    /**
     * Returns true when the point's x touches a column that drew a beam in the last draw while a
     * burst is active. The columns start one cell width left of origin.x and are one cell width
     * apart.
     */
    public final boolean isClear(final PooledPoint pooledPoint) {
        if (this.cooldown > 0) {
            int n = Scene.origin.x - this.cellW;
            for (int i = 0; i < 3; ++i) {
                if ((this.firedMask & 1 << i) != 0x0 && Display.rangesTouch(n, pooledPoint.x, 160, 433)) {
                    return true;
                }
                n += this.cellW;
            }
        }
        return false;
    }
}
